package de.weltalor.umd.vo;

import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.util.RequestType;

/**
 * The data of an account: the back end's user id and token, the codes it was registered with,
 * its status and its vehicle registration mark.
 */
public class UserAccountDataVO {

    private Long accountId = -1L;

    private Long userId;

    private String token;

    private String hexCode;

    private String mobileNumber;

    private AccountStatus status = AccountStatus.INACTIVE;

    private AccountType accountType = AccountType.MAIN_USER;

    private long activationDate;

    private String vehicleRegistrationMark;

    private RequestType requestType;

    private String alias;

    private Long parentAccountId;

    /**
     * @return true when the back end issued the account and did not deactivate it.
     */
    public boolean isValid() {
        return userId != null && token != null && status != AccountStatus.INACTIVE;
    }

    /**
     * @return the local id of the stored account, -1 while it is not stored.
     */
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHexCode() {
        return hexCode;
    }

    public void setHexCode(String hexCode) {
        this.hexCode = hexCode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * @return when the account becomes (or became) active, in epoch milliseconds.
     */
    public long getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(long activationDate) {
        this.activationDate = activationDate;
    }

    public String getVehicleRegistrationMark() {
        return vehicleRegistrationMark;
    }

    public void setVehicleRegistrationMark(String vehicleRegistrationMark) {
        this.vehicleRegistrationMark = vehicleRegistrationMark;
    }

    /**
     * @return the request that the back end has pending for this account, null for none.
     */
    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * @return the name a guest user is known by to the main user, null for a main user.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the local id of the main user's account that a guest user belongs to, null for none.
     */
    public Long getParentAccountId() {
        return parentAccountId;
    }

    public void setParentAccountId(Long parentAccountId) {
        this.parentAccountId = parentAccountId;
    }
}

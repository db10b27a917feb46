package de.weltalor.umd.activity.data;

/**
 * A registered guest user as the registered screen shows it: alias, vehicle registration mark, the
 * back end's account id and the activation code.
 */
public class GuestUserInfo {

    private final String alias;

    private final String vehicleRegistrationMark;

    private final String userAccountId;

    private final String activationCode;

    public GuestUserInfo(String alias, String vehicleRegistrationMark, String userAccountId, String activationCode) {
        this.alias = alias;
        this.vehicleRegistrationMark = vehicleRegistrationMark;
        this.userAccountId = userAccountId;
        this.activationCode = activationCode;
    }

    public String getAlias() {
        return alias;
    }

    public String getVehicleRegistrationMark() {
        return vehicleRegistrationMark;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public String getActivationCode() {
        return activationCode;
    }
}

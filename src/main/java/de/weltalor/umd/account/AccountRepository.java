package de.weltalor.umd.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.vo.UserAccountDataVO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account state beside the accounts table: the back end's configuration answer (JSON kept in
 * the preferences) and the device's mobile number.
 */
public class AccountRepository {

    private static final String PREFERENCES = "account_repository";

    private static final String SERVER_CONFIGURATION = "server_configuration";

    private static final String DEVICE_MOBILE_NUMBER = "device_mobile_number";

    private static final String VERIFICATION_STATE = "verification_state";

    private final Context context;

    private final SharedPreferences preferences;

    public AccountRepository(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the back end's answer with the account configuration (status, activation date,
     * version codes). When it names the lowest app version it takes, posts APP_UPDATE_IS_REQUIRED
     * while the installed app's version is below it, else APP_UPDATE_IS_NOT_REQUIRED.
     */
    public void storeServerConfiguration(JSONObject configuration) throws JSONException {
        preferences.edit().putString(SERVER_CONFIGURATION, configuration.toString()).apply();
        if (configuration.has("minVersionCode")) {
            PackageInfo installed = DialogUtil.getPackageInfo(context);
            EventBus.getInstance().post(context, installed != null
                    && installed.versionCode < configuration.getInt("minVersionCode")
                    ? EventType.APP_UPDATE_IS_REQUIRED : EventType.APP_UPDATE_IS_NOT_REQUIRED);
        }
    }

    private JSONObject getServerConfiguration() throws JSONException {
        return new JSONObject(preferences.getString(SERVER_CONFIGURATION, "{}"));
    }

    /**
     * @return the app version code that the back end's configuration names, null without one.
     */
    public Integer getVersionCode() throws JSONException {
        JSONObject configuration = getServerConfiguration();
        return configuration.has("versionCode") ? configuration.getInt("versionCode") : null;
    }

    /**
     * @return the sensor firmware's lowest major version that the back end's configuration
     *         allows, 0 without one.
     */
    public int getMinMajorVersion() throws JSONException {
        return getServerConfiguration().optInt("minMajorVersion", 0);
    }

    /**
     * @return the sensor firmware's lowest minor version that the back end's configuration
     *         allows, 0 without one.
     */
    public int getMinMinorVersion() throws JSONException {
        return getServerConfiguration().optInt("minMinorVersion", 0);
    }

    public String getDeviceMobileNumber() {
        return preferences.getString(DEVICE_MOBILE_NUMBER, null);
    }

    public void setDeviceMobileNumber(String mobileNumber) {
        preferences.edit().putString(DEVICE_MOBILE_NUMBER, mobileNumber).apply();
    }

    /**
     * @return the number the phone calls from: the device's mobile number, null while none is known.
     */
    public String getPhoneNumber() {
        return getDeviceMobileNumber();
    }

    /**
     * @return how far the back end has verified the phone number, UNKNOWN before any function test.
     */
    public VerificationState getVerificationState() {
        return VerificationState.valueOf(preferences.getString(VERIFICATION_STATE, VerificationState.UNKNOWN.name()));
    }

    public void setVerificationState(VerificationState state) {
        preferences.edit().putString(VERIFICATION_STATE, state.name()).apply();
    }

    /**
     * @return the verification of the phone number as it is stored now.
     */
    public RepositoryAccount getAccount() {
        return new RepositoryAccount(getVerificationState());
    }

    /**
     * Stores the given verification of the phone number.
     */
    public void save(RepositoryAccount account) {
        setVerificationState(account.getVerificationState());
    }

    /**
     * Keeps an account status that the back end pushed in the stored configuration (its other
     * values stay) and loads it into the active account.
     */
    public void storeAccountStatus(AccountStatus status) throws JSONException {
        JSONObject configuration = getServerConfiguration();
        configuration.put("accountStatus", status.name());
        storeServerConfiguration(configuration);
        refresh();
    }

    /**
     * Loads the stored back end configuration into the active account: its status, which becomes
     * active once the activation date has passed.
     */
    public void refresh() throws JSONException {
        UserAccount account = getActiveAccount(context);
        JSONObject configuration = getServerConfiguration();
        if (account == null || !configuration.has("accountStatus")) {
            return;
        }
        AccountStatus status = AccountStatus.valueOf(configuration.getString("accountStatus"));
        long activationDate = configuration.getLong("activationDate");
        if (status == AccountStatus.NOT_VALID_YET && activationDate <= System.currentTimeMillis()) {
            status = AccountStatus.ACTIVE;
        }
        account.setStatus(status);
        account.setActivationDate(activationDate);
        AccountTable.update(context, account);
    }

    /**
     * Stores the account's data in its row.
     *
     * @return the stored account
     */
    public UserAccount saveAccount(UserAccount account) {
        AccountTable.update(context, account);
        return account;
    }

    /**
     * Takes the main user's pending request for its guest users (it is cleared in the accounts
     * table too); GuestUserLoader fetches the list from the back end.
     *
     * @return the main user, whose guests are to be loaded
     */
    public UserAccount retrieveGuestUsers(UserAccount mainUser) {
        mainUser.setRequestType(null);
        AccountTable.updateRequestType(context, mainUser.getAccountId(), null);
        return mainUser;
    }

    /**
     * Makes the stored guest users of the main user those of the back end's list: a guest that the
     * list no longer holds is removed, a new one is stored.
     */
    public void storeGuestUsers(UserAccountDataVO mainUser, JSONArray guests) throws JSONException {
        Map<Long, JSONObject> listed = new LinkedHashMap<Long, JSONObject>();
        for (int i = 0; i < guests.length(); i++) {
            listed.put(guests.getJSONObject(i).getLong("userId"), guests.getJSONObject(i));
        }
        for (UserAccount stored : AccountTable.getGuestUsers(context, mainUser.getAccountId())) {
            if (listed.remove(stored.getUserId()) == null) {
                AccountTable.delete(context, stored.getAccountId());
            }
        }
        for (JSONObject guest : listed.values()) {
            AccountManager.getInstance().createAccount(context, toGuestUser(mainUser, guest));
        }
    }

    /**
     * @param guest the back end's data of a guest user of the main user
     * @return the guest user's account data
     */
    public static UserAccountDataVO toGuestUser(UserAccountDataVO mainUser, JSONObject guest) throws JSONException {
        UserAccountDataVO data = new UserAccountDataVO();
        data.setUserId(guest.getLong("userId"));
        data.setToken(guest.getString("token"));
        data.setStatus(AccountStatus.valueOf(guest.getString("accountStatus")));
        data.setAccountType(AccountType.GUEST);
        data.setAlias(guest.getString("alias"));
        data.setVehicleRegistrationMark(guest.isNull("vehicleRegistrationMark") ? null : guest.getString("vehicleRegistrationMark"));
        data.setParentAccountId(mainUser.getAccountId());
        return data;
    }

    /**
     * @return the account as last stored, with the user id and token that the back end issued to
     *         it; null when it is not stored.
     */
    public UserAccount loadServerAccount(UserAccount account) {
        return AccountTable.findById(context, account.getAccountId());
    }

    /**
     * @return the active account, null while none is stored.
     */
    public static UserAccount getActiveAccount(Context context) {
        return AccountTable.findById(context, new AccountSettings(context).getActiveAccountId());
    }

    /**
     * @return the active account, null while none is stored.
     */
    public static UserAccount loadUserAccount(Context context) {
        return getActiveAccount(context);
    }

    /**
     * @return the sensor registered last for the account, null while it has none.
     */
    public static SensorInfo loadSensorInfo(Context context, UserAccountDataVO account) {
        return Database.getInstance(context).getSensorDao().findByAccount(account.getAccountId());
    }

    public static List<UserAccountDataVO> getAccounts(Context context, AccountType type) {
        return new ArrayList<UserAccountDataVO>(AccountTable.getAccounts(context, type));
    }
}

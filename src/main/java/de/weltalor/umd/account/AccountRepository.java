package de.weltalor.umd.account;

import android.content.Context;
import android.content.SharedPreferences;

import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.data.db.AccountTable;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.vo.UserAccountDataVO;

import java.util.ArrayList;
import java.util.List;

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

    private final Context context;

    private final SharedPreferences preferences;

    public AccountRepository(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the back end's answer with the account configuration (status, activation date,
     * version codes).
     */
    public void storeServerConfiguration(JSONObject configuration) {
        preferences.edit().putString(SERVER_CONFIGURATION, configuration.toString()).apply();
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

    public String getDeviceMobileNumber() {
        return preferences.getString(DEVICE_MOBILE_NUMBER, null);
    }

    public void setDeviceMobileNumber(String mobileNumber) {
        preferences.edit().putString(DEVICE_MOBILE_NUMBER, mobileNumber).apply();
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
     * Takes the main user's pending request for its guest users: the guests are the stored guest
     * accounts.
     *
     * @return the main user, whose guests are to be loaded
     */
    public UserAccount retrieveGuestUsers(UserAccount mainUser) {
        mainUser.setRequestType(null);
        return mainUser;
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

package de.weltalor.umd.activity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.register.account.AccountMobileNumberRegistrationActivity;
import de.weltalor.umd.common.Logger;

/**
 * Dialog, text and device information helpers of the screens.
 */
public final class DialogUtil {

    private static final String TAG = "DialogUtil";

    private DialogUtil() {
    }

    /**
     * Shows the string resource in the screen's text view.
     */
    public static void setContentText(Activity activity, int viewId, int stringId) {
        TextView view = (TextView) activity.findViewById(viewId);
        if (view != null) {
            view.setText(stringId);
        }
    }

    /**
     * Puts the string resource as the message of the dialog being built.
     */
    public static void applyDescription(Activity activity, AlertDialog.Builder builder, int stringId) {
        builder.setMessage(activity.getString(stringId));
    }

    /**
     * @return a dialog with the message and an OK button that closes it.
     */
    public static AlertDialog createMessageDialog(Activity activity, String message) {
        return new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * @return a dialog with the title, the message and an OK button that closes it.
     */
    public static AlertDialog createDialog(Activity activity, String title, String message) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Shows a dialog with the message and an OK button.
     */
    public static void showMessage(Activity activity, String message) {
        createMessageDialog(activity, message).show();
    }

    /**
     * Shows a dialog with the string resource as its message and an OK button.
     */
    public static void showErrorDialog(Activity activity, int stringId) {
        showMessage(activity, activity.getString(stringId));
    }

    /**
     * @return the app's package information, null when it can't be read.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the phone number of the SIM, null when the device does not tell it.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getLine1Number() : null;
    }

    /**
     * @return true when the SIM's phone number, in the form that the registration stores, is not the
     *         one the account was registered with.
     */
    public static boolean isMobileNumberChanged(Context context) {
        String current = AccountMobileNumberRegistrationActivity.normalizeMobileNumber(getPhoneNumber(context));
        String registered = new AccountRepository(context).getDeviceMobileNumber();
        return current != null && !current.isEmpty() && registered != null && !registered.equals(current);
    }

    /**
     * @return the bytes as two-digit hex numbers separated by spaces ("0A FF 10"), empty for none.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            hex.append(i > 0 ? " " : "").append(String.format("%02X", bytes[i]));
        }
        return hex.toString();
    }

    /**
     * @return the device's serial (its Android id), null when the device has none.
     */
    public static String getDeviceSerial(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the type of the mobile network (TelephonyManager.NETWORK_TYPE_...), null when the
     *         device has no telephony service.
     */
    public static Integer getNetworkType(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getNetworkType() : null;
    }

    /**
     * @return true when the device is connected to a network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Calls the number.
     */
    public static void dialNumber(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

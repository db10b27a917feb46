package de.weltalor.umd.activity.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.accessory.sensor.SensorAccessory;
import de.weltalor.umd.accessory.sensor.SensorConnection;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.database.dao.SensorInfoDao;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventDispatcher;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.error.RegistrationException;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.Logger;

import org.json.JSONException;

/**
 * Bundle for sensor flash screen data.
 */
public class SensorFlashDataWrapper implements Parcelable {

    /**
     * {@link EventDispatcher} to check connection state and other device
     * details.
     */
    private final EventDispatcher deviceState;

    /**
     * Access to a {@link SensorConnection}.
     */
    private final SensorConnection sensorConnection;

    /**
     * Indicates that this wrapper is used during registration.
     */
    private final boolean registrationMode;

    /**
     * Extras, may hold sensor setup information for registration.
     */
    private Bundle extras;

    /**
     * Indicates whether a sensor flash is requested by UMD.
     */
    private boolean flashRequested = false;

    /**
     * Indicates whether UMD is enabled at the time flashing is requested.
     */
    private boolean enabled = false;

    /**
     * Constructor with {@link EventDispatcher} holding current state
     * information and {@link SensorConnection} holding active connection.
     *
     * @param deviceState
     *            The {@link EventDispatcher} for receiving {@link EventType}
     *            changes.
     * @param sensorConnection
     *            The {@link SensorConnection} holding active connection.
     * @param registerMode
     *            <code>true</code> if the wrapper is used during registration.
     * @param extras
     *            Extra information depending on the wrapper's usage.
     */
    public SensorFlashDataWrapper(final EventDispatcher deviceState,
            final SensorConnection sensorConnection, final boolean registerMode,
            final Bundle extras, final boolean flashRequested) {
        // enabled always starts false, on every path including the parcel path, because it is not
        // parcelled.
        this.deviceState = deviceState;
        this.sensorConnection = sensorConnection;
        this.registrationMode = registerMode;
        this.enabled = false;
        this.extras = extras;
        this.flashRequested = flashRequested;
    }

    /**
     * Constructor using the shared {@link EventDispatcher} and the shared
     * sensor connection.
     *
     * @param registerMode
     *            <code>true</code> if the wrapper is used during registration.
     * @param extras
     *            Extra information depending on the wrapper's usage.
     */
    public SensorFlashDataWrapper(final boolean registerMode, final Bundle extras) {
        // Uses the shared event bus and sensor manager singletons, so all wrappers observe the
        // same connection.
        this(EventBus.getInstance(), SensorManager.getInstance(), registerMode,
                extras, false);
    }

    /**
     * Constructor to initialize from parcel.
     *
     * @param parcel
     *            The parcel holding the Data.
     */
    public SensorFlashDataWrapper(final Parcel parcel) {
        // Java evaluates arguments left to right, so the reads happen in writeToParcel order: mode
        // int, bundle, flash int. The parcel must not be null here.
        this(EventBus.getInstance(), SensorManager.getInstance(),
                parcel.readInt() == 1, parcel.readBundle(), parcel.readInt() == 1);
    }

    /**
     * Extracts registration mode from given {@link Bundle} or based on current
     * account status.
     *
     * @param context
     *            The {@link Context}.
     * @param extras
     *            The bundle holding the data.
     * @return True, if registration mode initialized.
     */
    public static boolean isRegistrationModeActive(final Context context, final Bundle extras) {
        boolean returnValue;
        // An explicit extra wins, even when it is false. Only when the key is absent is the mode
        // derived from the account.
        if (extras != null && extras.containsKey("IsRegistrationMode")) {
            returnValue = extras.getBoolean("IsRegistrationMode", false);
        } else {
            UserAccount account = AccountManager.getInstance().getCurrentAccount(context);
            // No account means not in registration mode. Any account whose status is not ACTIVE
            // counts as registering.
            returnValue = (account != null && account.getStatus() != AccountStatus.ACTIVE);
        }
        return returnValue;
    }

    /**
     * Indicates whether a
     * {@link SensorAccessory.SensorAction#SETUP_SENSOR_FLASH} is expected.
     *
     * @return True, if action type is set.
     */
    public boolean isSetupFlashPending() {
        try {
            // Any exception while asking the accessory is logged and treated as "no flash
            // pending".
            return (this.sensorConnection != null && this.sensorConnection.getAccessory() != null &&
                    this.sensorConnection.getAccessory().getAction() == SensorAccessory.SensorAction.SETUP_SENSOR_FLASH);
        } catch (Exception e) {
            Logger.error("SensorFlashDataWrapper", e.getMessage());
            return false;
        }
    }

    /**
     * If not already in progress, this method checks for Flash compatibility
     * and requests {@link SensorAccessory.SensorAction#SETUP_SENSOR_FLASH}.
     *
     * @param context
     *            The {@link Context}.
     */
    public void requestSetupFlash(final Context context) {
        // A new flash is only requested when none is pending, which avoids duplicate requests.
        // This call needs a non-null sensor connection, because isFlashSupported dereferences it
        // without a check.
        if (!this.isSetupFlashPending() && this.isFlashSupported(context)) {
            this.sensorConnection.requestAction(SensorAccessory.SensorAction.SETUP_SENSOR_FLASH);
        }
    }

    /**
     * Checks the current sensor's device information and returns whether
     * Flash is supported by current sensor.
     *
     * @return True, if flash supported.
     */
    public boolean isFlashSupported(final Context context) {
        // Without an accessory or device info the sensor type is unknown, so flashing counts as
        // unsupported.
        return (this.sensorConnection.getAccessory() != null
                && this.sensorConnection.getAccessory().getDeviceInfo() != null)
                ? isSensorFlashCompatible(context, this.deviceState,
                        this.sensorConnection.getAccessory().getDeviceInfo()
                                .getType())
                : false;

    }

    /**
     * Returns the registrationMode flag.
     *
     * @return true, if in registration mode.
     */
    public boolean isRegistrationMode() {
        return this.registrationMode;
    }

    /**
     * Returns the extras {@link Bundle}.
     *
     * @return Optional bundle with extras. May be <code>null</code>.
     */
    public Bundle getExtras() {
        return this.extras;
    }

    /**
     * Updates the extras bundle.
     *
     * @param extras
     *            the extras to set
     */
    public void setExtras(final Bundle extras) {
        this.extras = extras;
    }

    /**
     * Returns true/false for indicating that a sensor flash was requested.
     *
     * @return true, if a sensor flash is requested by UMD.
     */
    public boolean isFlashRequested() {
        return this.flashRequested;
    }

    /**
     * Updates the flashRequested flag.
     *
     * @param flagValue
     *            the new value.
     */
    public void setFlashRequested(final boolean flagValue) {
        this.flashRequested = flagValue;
    }

    /**
     * Updates the enabled flag.
     *
     * @param flagValue
     *            the new value.
     */
    public void setEnabled(final boolean flagValue) {
        this.enabled = flagValue;
    }

    /**
     * Returns true/false for indicating UMD is enabled or not.
     *
     * @return true, if UMD is enabled.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Checks whether configuration supports flashing or not.
     *
     * @param eventDispatcher
     *            The {@link EventDispatcher} to check connection state.
     * @param sensorType
     *            The type from {@link SensorInfo} to check version details.
     * @return True if the sensor is connected and its version is below the
     *         configured minimum, false in any other case.
     */
    public static final boolean isSensorFlashCompatible(
            final Context context, final EventDispatcher eventDispatcher,
            final String sensorType) {
        boolean returnValue;
        try {
            // An unknown sensor type (null info) or a RegistrationException from the lookup both
            // yield false.
            SensorInfo sensorInfo = SensorInfoDao.findSensorInfo(context, sensorType);
            if (sensorInfo != null) {
                returnValue = isSensorVersionSupported(context,
                        eventDispatcher, Integer.valueOf(sensorInfo.getMajorVersion()),
                        Integer.valueOf(sensorInfo.getMinorVersion()));
            } else {
                returnValue = false;
            }
        } catch (RegistrationException e) {
            Logger.error("SensorFlashDataWrapper", e.getMessage());
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Checks whether version information supports flashing or not.
     *
     * @param eventDispatcher
     *            The {@link EventDispatcher} to check connection state.
     * @param majorVersion
     *            The sensor major version.
     * @param minorVersion
     *            The sensor minor version.
     * @return True if the sensor is connected and its version is below the
     *         configured minimum, false in any other case.
     */
    public static final boolean isSensorVersionSupported(
            final Context context, final EventDispatcher eventDispatcher,
            final int majorVersion, final int minorVersion) {
        // Stays false unless the sensor is connected. In that case the repository is not consulted
        // at all.
        boolean returnValue = false;
        // check min version information
        if (EventType.isSet(eventDispatcher.getState(),
                EventType.SENSOR_CONNECTED)) {
            try {
                AccountRepository repository = new AccountRepository(context);
                // The minor version counts only within the minimum's major version. For example,
                // with a minimum of 2.2, versions 1.9 and 2.1 return true, 3.1 returns false.
                if (majorVersion < repository.getMinMajorVersion() ||
                        (majorVersion == repository.getMinMajorVersion() &&
                        minorVersion < repository.getMinMinorVersion())) {
                    returnValue = true;
                }
            } catch (JSONException e) {
                Logger.error("SensorFlashDataWrapper", e.getMessage());
                returnValue = false;
            }
        }
        return returnValue;
    }

    /* ***************************************************************************
     * Static CREATOR to recreate object from Parcel.
     ****************************************************************************/
    /**
     * Static Creator for Bundle initialization.
     */
    public static final Parcelable.Creator<SensorFlashDataWrapper> CREATOR =
            new Parcelable.Creator<SensorFlashDataWrapper>() {
                @Override
                public SensorFlashDataWrapper createFromParcel(final Parcel parcel) {
                    return new SensorFlashDataWrapper(parcel);
                }

                @Override
                public SensorFlashDataWrapper[] newArray(final int size) {
                    return new SensorFlashDataWrapper[size];
                }
            };

    /* ***************************************************************************
     * Parcel implementation.
     ****************************************************************************/
    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     * @see Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are contained.
        return 0;
    }

    /**
     * Writes the Parcelable data into the given Parcel.
     *
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Only the mode, extras and flash flag are parcelled. The order must match the parcel
        // constructor. The dispatcher and connection are taken from the singletons again on
        // restore, and enabled resets to false.
        parcel.writeInt(this.registrationMode ? 1 : 0);
        parcel.writeBundle(this.extras);
        parcel.writeInt(this.flashRequested ? 1 : 0);
    }
}

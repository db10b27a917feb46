package de.weltalor.umd.activity.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.util.AccountData;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.vo.SensorDataVO;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Simple wrapper to store registration data temporarily in an Activity.
 */
public class RegisterAccountDataWrapper implements Parcelable, AccountData {

    /**
     * Modes for validating the account data. Used in the
     * {@link RegisterAccountDataWrapper#isValid(ValidationMode)} method.
     */
    public enum ValidationMode {

        /**
         * Validates all available and relevant properties.
         */
        ALL

        ,
        /**
         * Does not take the mobile number into account.
         */
        ONLY_USER_DATA;
    }

    /**
     * The hex code.
     */
    private String hexCode;

    /**
     * The registration code.
     */
    private String registrationCode;

    /**
     * The mobile number.
     */
    private String mobileNumber;

    /**
     * The original mobile number, not written to the parcel.
     */
    private String originalMobileNumber;

    /**
     * Flag to indicate whether usage terms have been accepted or not.
     */
    private boolean usageTermsAccepted = false;

    /**
     * Flag to indicate whether security terms have been accepted or not.
     */
    private boolean securityTermsAccepted = false;

    /**
     * Flag to indicate whether consent terms have been accepted or not.
     */
    private boolean consentGiven = false;

    /**
     * The sensor's serial.
     */
    private String deviceSerial;

    /**
     * Sensor data raw value.
     */
    private SensorDataVO sensorData;

    /**
     * State information.
     */
    private int registrationState = Integer.MIN_VALUE;

    /**
     * Information about the UMD origin type.
     */
    private int registrationType = ActivityTarget.NONE.getValue();

    /**
     * Indicates whether this wrapper was newly initialized (
     * <code>true</code>) or is from parcel (see
     * {@link RegisterAccountDataWrapper#RegisterAccountDataWrapper(Parcel)} (
     * <code>false</code>).
     */
    private boolean newlyCreated;

    /**
     * Indicates that sending of user data is already initiated to mainadapter.
     */
    private boolean sendInProgress = false;

    /**
     * User registration id to identify the registration process. (Registration
     * for new accounts only!).
     */
    private Integer userRegistrationId;

    /**
     * Pattern for the hex code.
     */
    private static final Pattern hexCodePattern = Pattern
            .compile("[a-fA-F0-9]{5,8}");

    /**
     * Pattern for the registration code.
     */
    private static final Pattern registrationCodePattern = Pattern
            .compile("[23456789abcdefghjklmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ]{8}");

    /**
     * Constructor of include data holding object.
     */
    public RegisterAccountDataWrapper() {
        // This is the only place that marks an instance as newly created.
        this.newlyCreated = true;
    }

    /**
     * Constructor to reconstruct data from {@link Parcel}.
     *
     * @param parcel
     *            The Parcel to extract the data from.
     */
    public RegisterAccountDataWrapper(final Parcel parcel) {

        // A null parcel leaves every field at its default, and newlyCreated stays false because
        // only the no-argument constructor sets it.
        if (parcel != null) {
            // The read order must match writeToParcel exactly: three strings, three flag bytes,
            // serial, state, type, send flag, then sensor data. originalMobileNumber and
            // userRegistrationId are not in the parcel, so they come back null.
            this.hexCode = parcel.readString();
            this.registrationCode = parcel.readString();
            this.mobileNumber = parcel.readString();
            // Each flag is one byte, where any non-zero value reads as true.
            this.usageTermsAccepted = (parcel.readByte() != 0);
            this.securityTermsAccepted = (parcel.readByte() != 0);
            this.consentGiven = (parcel.readByte() != 0);
            this.deviceSerial = parcel.readString();
            this.registrationState = parcel.readInt();
            this.registrationType = parcel.readInt();
            // This flag is never parcelled, so every instance rebuilt from a parcel reports itself
            // as not newly created.
            this.newlyCreated = false;
            this.sendInProgress = (parcel.readByte() != 0);
            // Sensor data is read last with its own class loader so the custom Parcelable can be
            // rebuilt. A null written by writeParcelable reads back as null.
            this.sensorData = (SensorDataVO) parcel
                    .readParcelable(SensorDataVO.class.getClassLoader());
        }
    }

    /**
     * Writes the Parcelable data into the given Parcel.
     *
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {

        // The write order must match the parcel constructor field for field. Adding a field in
        // only one place shifts every later read.
        parcel.writeString(this.hexCode);
        parcel.writeString(this.registrationCode);
        parcel.writeString(this.mobileNumber);
        // Booleans are written as 1 or 0 in a single byte and read back as "!= 0".
        parcel.writeByte((byte) (this.usageTermsAccepted ? 1 : 0));
        parcel.writeByte((byte) (this.securityTermsAccepted ? 1 : 0));
        parcel.writeByte((byte) (this.consentGiven ? 1 : 0));
        parcel.writeString(this.deviceSerial);
        parcel.writeInt(this.registrationState);
        parcel.writeInt(this.registrationType);
        parcel.writeByte((byte) (this.sendInProgress ? 1 : 0));
        // A null sensor data object is written as a null marker, so it round-trips as null.
        parcel.writeParcelable(this.getSensorData(), 0);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @see Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are contained, so there are no special contents to report.
        return 0;
    }

    /**
     * Static Creator for Bundle initialization.
     */
    public static final Parcelable.Creator<RegisterAccountDataWrapper> CREATOR =
            new Parcelable.Creator<RegisterAccountDataWrapper>() {
                @Override
                public RegisterAccountDataWrapper createFromParcel(final Parcel parcel) {
                    return new RegisterAccountDataWrapper(parcel);
                }

                @Override
                public RegisterAccountDataWrapper[] newArray(final int size) {
                    return new RegisterAccountDataWrapper[size];
                }
            };

    /**
     * Validates the wrapper.
     *
     * @param validationMode
     *            Mode to define validation requirements.
     *
     * @return true/false for information whether the content is valid or not.
     */
    public boolean isValid(final ValidationMode validationMode) {
        // Both codes are always checked, whatever the mode.
        boolean hexCodeValid = isHexCodeValid();
        boolean registrationCodeValid = isRegistrationCodeValid();
        // Defaults to true so that ONLY_USER_DATA accepts any mobile number, including null.
        boolean mobileNumberValid = true;

        if (validationMode == ValidationMode.ALL) {
            mobileNumberValid = isMobileNumberValid();
        }

        // Consent is not part of validity; only the usage and security terms must be accepted.
        return (hexCodeValid && registrationCodeValid && mobileNumberValid
                && this.usageTermsAccepted && this.securityTermsAccepted);
    }

    /**
     * Updates the intern hexCode.
     *
     * @param hexCode
     *            the new hex code.
     */
    public final void setHexCode(final String hexCode) {
        // The value is trimmed and upper-cased with a fixed locale so the result does not depend
        // on the device language. For example, " ab12f " becomes "AB12F", which satisfies the 5 to
        // 8 hex digit pattern.
        this.hexCode = hexCode != null ? hexCode.trim().toUpperCase(Locale.GERMANY) : null;
    }

    /**
     * Updates the intern registration code.
     *
     * @param registrationCode
     *            the new registration code.
     */
    public final void setRegistrationCode(final String registrationCode) {
        // Upper-casing means only the upper-case letters of the pattern can ever match. For
        // example, "2a3b4c5d" becomes "2A3B4C5D", which is valid, while any I, O, 0 or 1 fails.
        this.registrationCode =
                registrationCode != null ? registrationCode.trim()
                        .toUpperCase(Locale.GERMANY) : null;
    }

    /**
     * Updates the intern mobile number.
     *
     * @param mobileNumber
     *            the new mobile number.
     */
    public final void setMobileNumber(final String mobileNumber) {
        // The number is only trimmed here; no prefix normalization happens in this class.
        this.mobileNumber =
                mobileNumber != null ? mobileNumber.trim() : null;
    }

    /**
     * Updates the intern original mobile number.
     *
     * @param mobileNumber
     *            the original mobilenumber.
     */
    public final void setOriginalMobileNumber(final String mobileNumber) {
        // This is the comparison base for hasMobileNumberChanged.
        this.originalMobileNumber =
                mobileNumber != null ? mobileNumber.trim() : null;
    }

    /**
     * Updates the intern usageTermsAccepted.
     *
     * @param usageTermsAccepted
     *            the usageTermsAccepted new value.
     */
    public final void setUsageTermsAccepted(final boolean usageTermsAccepted) {
        this.usageTermsAccepted = usageTermsAccepted;
    }

    /**
     * Updates the intern securityTermsAccepted.
     *
     * @param securityTermsAccepted
     *            the securityTermsAccepted new value.
     */
    public final void setSecurityTermsAccepted(
            final boolean securityTermsAccepted) {
        this.securityTermsAccepted = securityTermsAccepted;
    }

    /**
     * Updates the intern consentgiven flag.
     *
     * @param consentGiven
     *            the consentgiven new value.
     */
    public void setConsentGiven(final boolean consentGiven) {
        this.consentGiven = consentGiven;
    }

    /**
     * Sets the registration state of the activity.
     *
     * @param state
     *            the new state
     */
    public void setRegistrationState(final int state) {
        this.registrationState = state;
    }

    /**
     * Sets the registration type which started the UMD activitys.
     *
     * @param type
     *            the new type
     */
    public void setRegistrationType(final int type) {
        this.registrationType = type;
    }

    /**
     * Validates the hex code.
     *
     * @return true/false for information whether the hex passed the validation
     *         or not.
     */
    public final boolean isHexCodeValid() {
        // A null code is invalid. matches() requires the whole string to fit, so "ABC1" (4 chars)
        // and "ABCDEF123" (9 chars) both fail.
        return this.matchesPattern(this.hexCode, hexCodePattern);
    }

    /**
     * Validates the registration code.
     *
     * @return true/false for information whether the registrationcode passed
     *         the validation or not.
     */
    public final boolean isRegistrationCodeValid() {
        return this.matchesPattern(this.registrationCode,
                registrationCodePattern);
    }

    /**
     * Tests text, whether it matches the given pattern.
     *
     * @param text
     *            that should be tested
     * @param pattern
     *            that the text must match
     * @return true, if the text matches the pattern, else false
     */
    private final boolean matchesPattern(final String text,
            final Pattern pattern) {
        // A null text never matches, so it never throws.
        return text != null ? pattern.matcher(text).matches()
                : false;
    }

    /**
     * Validates the mobile number.
     *
     * @return true/false for information whether the mobile number validate
     *         successfully or not.
     *
     */
    public final boolean isMobileNumberValid() {
        // Uses Android's generic phone pattern and is not specific to mobile numbers. A null
        // number is invalid.
        return this.mobileNumber != null ? Patterns.PHONE.matcher(
                this.mobileNumber).matches()
                : false;

    }

    /**
     * Validates the given mobile number.
     *
     * @return true/false for information whether the number is valid or not.
     * @param number
     *            String representation of the mobile number to validate.
     */
    public final boolean isValidMobileNumber(final String number) {
        // Same check as isMobileNumberValid, but for an arbitrary string, so numbers can be tested
        // before they are stored.
        return number != null ? Patterns.PHONE.matcher(number).matches()
                : false;
    }

    /**
     * Initializes terms accepted data by some existing data and version
     * checking.
     *
     * @param context
     *            The Contexts required to check the stored data.
     * @throws JSONException
     */
    public void updateTermsFromAppVersion(final Context context)
            throws JSONException {

        // A new repository is created on each call to read the stored version code.
        AccountRepository repository = new AccountRepository(context);

        // initialize terms according application version
        PackageInfo packageInfo = DialogUtil.getPackageInfo(context);
        // The terms only count as accepted when the installed versionCode equals the stored one.
        // Missing package info or no stored version resets both flags to false, so the terms must
        // be accepted again after a version change.
        boolean appVersionEquals =
                packageInfo != null
                        && repository.getVersionCode() != null
                        && packageInfo.versionCode == repository
                                .getVersionCode();
        // The consent flag is not affected by the version check.
        this.setSecurityTermsAccepted(appVersionEquals);
        this.setUsageTermsAccepted(appVersionEquals);
    }

    /**
     * Updates the sensor data to the given specific value.
     *
     * @param sensorData
     *            the sensorData to set
     */
    public void setSensorData(final SensorDataVO sensorData) {
        this.sensorData = sensorData;
    }

    /**
     * Updates the ID which is used for correlating user registration requests.
     *
     * @param userRegistrationId
     */
    public void setUserRegistrationId(final Integer userRegistrationId) {
        this.userRegistrationId = userRegistrationId;
    }

    /**
     * Prevents multiple sending of user data.
     *
     * @param inProgress
     */
    public void setSendInProgress(final boolean inProgress) {
        // The parameter value is stored as the in-progress flag; true means sending has started.
        this.sendInProgress = inProgress;
    }

    /**********************************************************************************************
     ***************************************** GETTER *********************************************
     **********************************************************************************************/

    /**
     * Returns the internal user registration identifier.
     *
     * @return the userRegistrationId
     */
    public Integer getUserRegistrationId() {
        return userRegistrationId;
    }

    /**
     * Returns the contained hex code.
     *
     * @return the hexCode
     */
    public String getHexCode() {
        return this.hexCode;
    }

    /**
     * Returns the contained registration code.
     *
     * @return the registrationCode
     */
    public String getRegistrationCode() {
        return this.registrationCode;
    }

    /**
     * Returns the contained mobile number.
     *
     * @return the mobileNumber
     */
    public String getMobileNumber() {
        return this.mobileNumber;
    }

    /**
     * Returns the contained flag for usage terms acceptance status.
     *
     * @return the usageTermsAccepted
     */
    public boolean isUsageTermsAccepted() {
        return this.usageTermsAccepted;
    }

    /**
     * Returns the contained flag for security terms acceptance status.
     *
     * @return the securityTermsAccepted
     */
    public boolean isSecurityTermsAccepted() {
        return this.securityTermsAccepted;
    }

    /**
     * Returns the consent given flag.
     *
     * @return the consent flag
     */
    public boolean isConsentGiven() {
        return this.consentGiven;
    }

    /**
     * Returns the device serial.
     *
     * @return device serial
     */
    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    /**
     * Returns the internal registration state of the activity.
     *
     * Defaults to {@link Integer#MIN_VALUE} while the state is undefined.
     *
     * @return the state
     */
    public int getRegistrationState() {
        return this.registrationState;
    }

    /**
     * Returns the internal registration type, which tells UMD, how it was
     * started.
     *
     * The registration type is set on default to ActivityTarget.NONE.
     *
     * @return the type
     */
    public int getRegistrationType() {
        return this.registrationType;
    }

    /**
     * Indicates whether the mobile number changed during process or not.
     *
     * @return true/false for identifying this change.
     */
    public boolean hasMobileNumberChanged() {
        // With no original number this is always false. With an original number set and a null
        // current number it is true.
        return this.originalMobileNumber != null
                && !this.originalMobileNumber.equals(this.mobileNumber);
    }

    /**
     * Indicates whether this wrapper was newly initialized (
     * <code>true</code>) or is from parcel (see
     * {@link RegisterAccountDataWrapper#RegisterAccountDataWrapper(Parcel)} (
     * <code>false</code>).
     *
     * @return true, if created by instantiating new object.
     */
    public boolean isNewlyCreated() {
        return this.newlyCreated;
    }

    /**
     * Indicates that sending of user data is already initiated to mainadapter.
     *
     * @return true, if create account request was already send.
     */
    public boolean isSendInProgress() {
        return this.sendInProgress;
    }

    /**
     * Returns the sensor data used during registration.
     *
     * @return the sensorData
     */
    public SensorDataVO getSensorData() {
        return this.sensorData;
    }

}

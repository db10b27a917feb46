package de.weltalor.umd.activity.register.account;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.exception.ValidationException;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.server.request.RegistrationRequest;
import de.weltalor.umd.server.task.RegistrationResponseHandler;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.SensorType;
import de.weltalor.umd.vo.SensorDataVO;
import de.velrovan.widget.MaterialEditText;

/**
 * Activity for collecting mobile phone number for account registration.
 */
public class AccountMobileNumberRegistrationActivity extends AbstractUmdActivity
        implements View.OnClickListener, View.OnFocusChangeListener, MessageHandler {

    /**
     * {@link RegisterAccountDataWrapper} for holding data properties.
     */
    private RegisterAccountDataWrapper registrationData;

    /**
     * Overlay handling the loading and connection indication.
     */
    private static LoadingOverlay loadingIndicator;

    /**
     * MobileNumber TextField.
     */
    private MaterialEditText mobileNumberField;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_registration_mobile_number);
        
        // The wrapper must exist before initActionBar runs, because that method reads it for
        // number detection and visibility.
        this.registrationData = this.getWrapperFromIntent();
        
        // Init sending overlay
        loadingIndicator = LoadingOverlay.attach(this,
                this.findViewById(android.R.id.content),
                loadingIndicator)
                .setActive(true);
        // The overlay is held in a static field and is registered for sensor connection events
        // here. It is unregistered in onDestroy.
        EventBus.getInstance().register(loadingIndicator, EventType.SENSOR_CONNECTED);
        
        // Init ActionBar
        this.initActionBar(savedInstanceState);
    }

    /**
     * The message content is ignored; every message shows the connected dialog.
     */
    @Override
    public void handleMessage(final View caller, final Message message) {
        // handles the sensor connection message event
        this.showConnectedDialog();
    }
    
    /**
     * Generates and returns a {@link RegisterAccountDataWrapper} holding the
     * available data for registration.
     * 
     * @return A wrapper with filled properties.
     */
    private RegisterAccountDataWrapper getWrapperFromIntent() {

        RegisterAccountDataWrapper wrapper;
        
        // Without the extra a blank wrapper is used. Its codes are null, so isValid fails later
        // and the send button only shows a toast.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("AccountDataWrapper")) {
            wrapper = (RegisterAccountDataWrapper) this.getIntent().getExtras().getParcelable(
                    "AccountDataWrapper");
        } else {
            wrapper = new RegisterAccountDataWrapper();
            Toast.makeText(getApplicationContext(),
                    this.getString(R.string.account_mobile_number_registration_illegal_data_wrapper),
                    Toast.LENGTH_LONG).show();
        }

        // update data
        if (wrapper != null) {
            Bundle extras = this.getIntent() != null ? this.getIntent()
                    .getExtras() : null;

            if (extras != null) {

                // add registration data
                if (extras.containsKey("SensorData")) {
                    // Sensor data from the intent replaces whatever came with the parcelled
                    // wrapper.
                    wrapper.setSensorData((SensorDataVO) extras
                            .getParcelable("SensorData"));
                }

                // add user registration id
                if (extras.containsKey("UserRegistrationId")) {
                    // The registration id is not parcelled with the wrapper, so this extra is the
                    // only source for it.
                    wrapper.setUserRegistrationId(extras.getInt("UserRegistrationId"));
                }
            }
        }

        return wrapper;
    }

    @Override
    protected void initActionBar(final Bundle savedInstanceState) {
        super.initActionBar(savedInstanceState);

        // initialize fields
        this.mobileNumberField = findEditText(R.id.mobile_number_field,
                this);

        // register listeners
        this.setClickListenerById(R.id.send_registration_data, this);
        this.setClickListenerById(R.id.cancel_mobile_number_registration, this);
        this.setClickListenerById(R.id.mobile_number_edit, this);
        
        // Needs the field looked up above and the wrapper from onCreate. It runs before the
        // visibility update.
        this.initMobileNumberDetection();

        this.showWrapperState(this.registrationData);
    }
    
    /**
     * Updates editable fields with values from the given wrapper.
     * 
     * @param wrapper
     *            The wrapper where to update from.
     */
    private void showWrapperState(
            final RegisterAccountDataWrapper wrapper) {

        if (wrapper != null) {
            this.updateVisibility(wrapper);
        }
    }
    
    /**
     * Checks wrapper to start mode and hides fields if needed.
     * 
     * @param wrapper
     */
    private void updateVisibility(final RegisterAccountDataWrapper wrapper) {

        // Any other type, including the default NONE, means the screen was not reached from
        // account data entry. In that case only cancel is offered, and INVISIBLE keeps the layout
        // space of the hidden views.
        if (wrapper.getRegistrationType() != ActivityTarget.ACCOUNT_DATA_REGISTRATION
                .getValue()) {
            // hide complete registration and show cancel button
            this.findViewById(R.id.cancel_mobile_number_registration)
                    .setVisibility(View.VISIBLE);
            this.findViewById(R.id.mobile_number_edit).setVisibility(
                    View.INVISIBLE);
            this.findViewById(R.id.mobile_number_validation).setVisibility(
                    View.INVISIBLE);
        } else {
            // normal mode, hide cancel button and show
            this.findViewById(R.id.cancel_mobile_number_registration)
                    .setVisibility(View.INVISIBLE);
            this.findViewById(R.id.mobile_number_edit).setVisibility(
                    View.VISIBLE);
            this.findViewById(R.id.mobile_number_validation).setVisibility(
                    View.VISIBLE);
        }
    }
    
    /**
     * Determines the field enabled mode.
     */
    private final void initMobileNumberDetection() {

        // mobile number
        this.determineMobileNumber();

        // details of previous registration step
        if (registrationData.isConsentGiven()) {
            // keep the mobile number field editable
            this.setMobileFieldEnabled(registrationData.isConsentGiven());
        }

    }
    
    /**
     * Tries to determine the devices mobile number.
     */
    private final void determineMobileNumber() {

        View mobileNumberDetectedView = this
                .findViewById(R.id.mobile_number_automatic_determined_layer);
        TextView informationField = (TextView) this
                .findViewById(R.id.mobile_number_determination_result);

        // Detection runs first. The stored number is then kept as the original so
        // hasMobileNumberChanged can compare against it later.
        String mobileNumber = this.detectMobileNumber();
        this.loadDeviceMobileNumber(this.registrationData);

        // When nothing is detected, the user must type the number. When a number is detected, it
        // is locked in the field and stored normalized in the wrapper.
        if (mobileNumber == null || mobileNumber.trim().length() == 0) {
            mobileNumberDetectedView.setVisibility(View.GONE);
            this.setMobileFieldEnabled(true);
            informationField
                    .setText(this
                            .getResources()
                            .getString(
                                    R.string.account_mobile_number_registration_number_determination_failure));
        } else {
            mobileNumberDetectedView.setVisibility(View.VISIBLE);
            this.setMobileFieldEnabled(false);
            this.applyMobileNumber(mobileNumber);
            informationField
                    .setText(this
                            .getResources()
                            .getString(
                                    R.string.account_mobile_number_registration_number_determination_success));
        }

    }

    /**
     * Stores the stored device mobile number as original within the
     * registration data.
     * 
     * @param wrapper
     *            The registration data holding wrapper.
     */
    private void loadDeviceMobileNumber(
            final RegisterAccountDataWrapper wrapper) {

        try {
            AccountRepository repository =
                    new AccountRepository(getApplicationContext());
            String mobileNumber = repository.getDeviceMobileNumber();
            wrapper.setOriginalMobileNumber(mobileNumber);
        } catch (Exception e) {
            // A failed read is only logged. The original number then stays null for a fresh
            // wrapper, and hasMobileNumberChanged reports false.
            Logger.warn("RegisterAccountDataActivity", e.getMessage(), e);
        }
    }

    /**
     * Sets the enabled, focusable and focusableInTouchMode flag to the given
     * value.
     * 
     * @param enableField
     *            <code>true</code>, if field should be enabled.
     */
    private final void setMobileFieldEnabled(final boolean enableField) {
        // All three flags are needed so that a disabled field cannot gain focus by touch or
        // keyboard either.
        this.mobileNumberField.setEnabled(enableField);
        this.mobileNumberField.setFocusable(enableField);
        this.mobileNumberField.setFocusableInTouchMode(enableField);
    }

    /**
     * Detects mobile phone number.
     * 
     * @return the detected number, if available. In any other case returns
     *         <code>null</code>.
     */
    private String detectMobileNumber() {
        // Fallback order: the phone number if Patterns.PHONE accepts it, then the sensor serial
        // from the wrapper, then the number stored in the repository.
        String mobileNumber = DialogUtil.getPhoneNumber(this
                .getApplicationContext());

        // fallback to serial
        if (mobileNumber == null
                || mobileNumber.isEmpty()
                || (this.registrationData != null
                        && !this.registrationData
                                .isValidMobileNumber(mobileNumber))) {
            mobileNumber = this.registrationData.getDeviceSerial();
        }

        // use last resort
        if (mobileNumber == null || mobileNumber.isEmpty()) {
            try {
                AccountRepository repository = new AccountRepository(
                        this.getApplicationContext());
                mobileNumber = repository.getDeviceMobileNumber();
            } catch (Exception e) {
                // A failure here leaves the value null or empty, which determineMobileNumber
                // treats as "not detected".
                Logger.warn("RegisterAccountDataActivity", e.getMessage(), e);
            }
        }

        return mobileNumber;
    }

    /**
     * Processes click events depending on the called view.
     * 
     * @param caller
     *            The view that was clicked.
     */
    @Override
    public void onClick(final View caller) {
        // no null handling required.
        if (caller != null) {
            // in case of edit number button pressed
            if (caller.getId() == R.id.mobile_number_edit) {
                this.enableEditing();
                // in case of send button pressed
            } else if (caller.getId() == R.id.send_registration_data) {
                this.submitRegistration();

            } else if (caller.getId() == R.id.cancel_mobile_number_registration) {
                this.cancelRegistration();
            }
        }
    }

    /**
     * Enables the edit mode for MobileNumber field.
     */
    private void enableEditing() {
        this.setMobileFieldEnabled(true);

        try {
            // A failure to focus is ignored, because the keyboard is shown next anyway.
            this.mobileNumberField.requestFieldFocus();
        } catch (Exception e) {
            // ignored, the keyboard is shown anyway
        }

        ActivityIntents.showKeyboard(this,
                this.mobileNumberField.getEditTextDataView());
    }

    /**
     * Handles validation for updated data if field focus is lost. And updates
     * stored wrapper content.
     * 
     * @param caller
     *            The view that was clicked.
     */
    @Override
    public void onFocusChange(final View caller, final boolean newFocus) {
        if (caller != null) {

            final int id = caller.getId();

            // we need to validate data if focus is lost.
            // (and update content in wrapper)
            if (!newFocus) {
                // Only a loss of focus triggers normalization and storage into the wrapper.
                if (id == R.id.mobile_number) {
                    this.validateField(
                            id,
                            this.mobileNumberField.getText() != null ? this.mobileNumberField
                                    .getText().toString() : "");
                }
            }
        }
    }

    /**
     * Validates field referenced by the given id and shows errors in the
     * input field if needed.
     * 
     * @param id
     *            Id of the view to validate.
     * @param value
     *            The value of the field
     */
    private void validateField(final int id, final Object value) {

        // Normalizes the current field text into the wrapper; a null text is treated as an empty
        // string.
        if (id == R.id.mobile_number) {
            this.applyMobileNumber(this.mobileNumberField.getText() != null ? this.mobileNumberField
                    .getText().toString() : "");
        }
    }

    /**
     * Updates and shows the internal wrapper and the given mobileNumber.
     * 
     * @param mobileNumber
     *            The new mobile number.
     */
    private void applyMobileNumber(final String mobileNumber) {

        // update wrapper and field
        String normalizedMobileNumber = this.normalizeMobileNumber(mobileNumber);
        // Normalization happens before validation, so the check runs on the +49 form. An empty
        // input stays empty and is marked invalid.
        this.registrationData.setMobileNumber(normalizedMobileNumber);

        this.mobileNumberField
                .setError(normalizedMobileNumber != null
                        && this.registrationData.isMobileNumberValid() ? null
                        : this.getResources()
                                .getString(
                                        R.string.account_mobile_number_registration_invalid_mobilenumber));

        // Writes the normalized form back so the field shows exactly what will be sent.
        this.mobileNumberField.setText(normalizedMobileNumber);
    }

    /**
     * Starts sending the registration request after validating whether all
     * required data is available.
     */
    private void submitRegistration() {

        // Check sensor connection
        if (ActivityIntents.checkSensorConnection(this.getApplicationContext(),
                this)) {

            // Pushes the current field text into the wrapper first, so the last edit counts even
            // when the field never lost focus.
            this.validateMobileNumberField();

            // check if we have to send data
            if (this.registrationData.isValid(RegisterAccountDataWrapper.ValidationMode.ALL)) {
                try {
                    // The flag is reset before each send. The response handler gets the same
                    // wrapper and can update it.
                    this.registrationData.setSendInProgress(false);
                    RegistrationRequest request = this
                            .buildRegistrationRequest();
                    this.sendRegistrationData(request);
                } catch (ValidationException validateException) {
                    Toast.makeText(this.getApplicationContext(),
                            validateException.getMessage(), Toast.LENGTH_LONG)
                            .show();
                } catch (Exception exce) {
                    // unexpected exception, handle it with a generic text
                    Toast.makeText(
                            this.getApplicationContext(),
                            this.getResources()
                                    .getString(
                                            R.string.account_mobile_number_registration_sending_unkownerror),
                            Toast.LENGTH_LONG).show();
                    Logger.error("RegisterAccountDataActivity", exce.getMessage());
                }
            } else if (registrationData.isMobileNumberValid()) {
                // the mobile number is valid, so other data is missing
                Toast.makeText(
                        this.getApplicationContext(),
                        this.getString(R.string.account_mobile_number_registration_illegal_data_wrapper),
                        Toast.LENGTH_LONG).show();
            }
            // Otherwise the mobile number is invalid and already marked
        }
    }

    /**
     * Unlike the back key, cancelling does not disconnect the sensor.
     */
    private void cancelRegistration() {
        this.openMainActivity();
    }

    /**
     * Validates the current content of the mobile number field.
     */
    protected void validateMobileNumberField() {
        // Unlike onFocusChange, this assumes getText() is not null.
        this.validateField(R.id.mobile_number, this.mobileNumberField.getText()
                .toString());
    }

    /**
     * Sends the handed over request to the registration server and updates the
     * view accordingly to wait for the response.
     * 
     * @param request
     *            The {@link RegistrationRequest} to send.
     */
    protected void sendRegistrationData(final RegistrationRequest request) {
        try {

            RegistrationResponseHandler responseHandler = new RegistrationResponseHandler(
                    this, request, this.registrationData);

            RequestTaskBuilder.Builder<AccountMobileNumberRegistrationActivity> builder = new RequestTaskBuilder.Builder<>(this)
                    .setUri(this.getResources().getString(
                            R.string.uri_account_data_registration))
                    .setListener(responseHandler)
                    .setProgressMessage(this.getResources().getString(R.string.account_mobile_number_registration_initiating));

            // Sends the single request asynchronously, so the result arrives through the response
            // handler.
            builder.build().execute(request);
        } catch (Exception ex) {
            Logger.error("RegisterAccountDataActivity", ex.getMessage(), ex);
            // Rethrown unchecked. submitRegistration's generic catch turns it into the
            // unknown-error toast.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates and returns the {@link RegistrationRequest}.
     * 
     * @return The request to send to the server.
     * 
     * @throws ValidationException
     *             If device data could not be collected.
     */
    protected RegistrationRequest buildRegistrationRequest()
            throws ValidationException {

        PackageInfo packageInfo = DialogUtil
                .getPackageInfo(getApplicationContext());
        String identifier = ActivityIntents.getAppId();
        // Missing package info sends "unknown" as the version.
        String appVersion = packageInfo != null ? packageInfo.versionName
                : "unknown";
        // The resource must hold a decimal integer, otherwise NumberFormatException ends up in the
        // generic error toast.
        Integer companyId = Integer.valueOf(this.getString(R.string.tgiccompanyID));
        // A ValidationException from here is shown to the user with its own message.
        String deviceIdentifier = this.getDeviceIdentifier(companyId);

        return new RegistrationRequest.Builder()
                .setHexCode(this.registrationData.getHexCode())
                .setRegistrationCode(this.registrationData.getRegistrationCode())
                .setPrimarySensorType(SensorType.MAIN)
                .setSecondarySensorType(SensorType.BACKUP)
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setMobileNumber(this.registrationData.getMobileNumber())
                .setAppId(identifier)
                .setDeviceId(deviceIdentifier)
                .setAppVersion(appVersion)
                .setCompanyId(companyId)
                .setDeviceSerial(null)
                .setSecurityTermsAccepted(this.registrationData
                        .isSecurityTermsAccepted())
                .setUsageTermsAccepted(
                        this.registrationData.isUsageTermsAccepted())
                .build();
    }

    /**
     * Returns the device identifier built from the company id and the
     * device's serial number. Throws a {@link ValidationException} if the
     * serial is not available.
     * 
     * @param companyId
     *            The {@link Integer} identifying the registration company.
     * 
     * @return The device identifier.
     * 
     * @throws ValidationException
     *             If the serial could not be collected from device.
     */
    private final String getDeviceIdentifier(final Integer companyId)
            throws ValidationException {

        String deviceSerial = DialogUtil.getDeviceSerial(this
                .getApplicationContext());

        // Only null is rejected. An empty serial still yields an identifier like "G-12-".
        if (deviceSerial == null) {
            throw new ValidationException(
                    this.getResources()
                            .getString(
                                    R.string.account_mobile_number_registration_technical_device_limitation));
        }

        // For example, company id 12 and serial "ABC" give "G-12-ABC".
        return String.format(
                "G-%s-%s",
                String.valueOf(companyId), deviceSerial);
    }

    /**
     * 1. Removes all whitespace 2. Replaces a leading 0 or a German country
     * prefix (49, +49, 0049, optionally followed by 0) with +49 3. If the
     * number does not start with +49 yet, adds +49 as prefix so that the
     * server knows the international prefix for the number.
     * 
     * @param mobileNumber
     *            The string representation of the mobile number to normalize.
     * 
     * @return a normalized version of the mobile number
     */
    public static String normalizeMobileNumber(final String mobileNumber) {

        String normalizedNumber = mobileNumber;

        // Null and empty input are returned unchanged.
        if (normalizedNumber != null && !normalizedNumber.isEmpty()) {
            // Whitespace is removed first, then the first matching prefix is replaced. For
            // example, "0171 123" becomes "+49171123", "0049 0171" becomes "+49171", and "+49171"
            // stays "+49171".
            normalizedNumber = normalizedNumber.replaceAll("\\s", "")
                    .replaceAll("^([\\+]?0{0,2}49[0]?|0)", "+49");

            // Numbers without any recognized prefix get +49 added, for example "171" becomes
            // "+49171".
            if (!normalizedNumber.startsWith("+49")) {
                normalizedNumber = "+49" + normalizedNumber;
            }
        }

        return normalizedNumber;
    }

    /**
     * Opens the main activity when the user selected an option.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item, including home, leaves for the main activity.
        return openMainActivity();
    }

    /**
     * Manage button press key.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key disconnects the sensor before leaving. The event still goes to super
            // afterwards.
            SensorManager.getInstance().disconnect();
            openMainActivity();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected boolean shouldShowTitle() {
        return false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the static overlay from the event bus.
        EventBus.getInstance().unregister(loadingIndicator);
    }
}

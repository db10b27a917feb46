/*
 * Shows the outcome of the functional test and applies it to the stored data. On creation it saves
 * the account details through AccountRepository. It then reads the verification flags once to fill
 * the header, text and buttons, and once more to decide what to do. When verified, it posts
 * PHONE_NUMBER_VALIDATED and marks the SensorData sensor VALID; if that succeeds, it activates the
 * account from the extras and reconnects a disconnected sensor. Otherwise it disconnects the
 * sensor, resets the verification state to UNKNOWN and posts PHONE_NUMBER_NOT_VALIDATED. The
 * buttons lead to the main screen, a new function test with the same extras, or the change-number
 * screen.
 */
package de.weltalor.umd.activity.register.sensor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.accessory.sensor.SensorConnection;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.data.db.AccountQueries;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.error.RegistrationException;
import de.weltalor.umd.event.EventDispatcher;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.VerificationState;
import de.weltalor.umd.common.RegistrationState;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.vo.SensorDataVO;

public class FunctionTestResultActivity extends AbstractUmdActivity implements View.OnClickListener {

   private SensorConnection sensorConnection;

   private EventDispatcher eventDispatcher;

   /**
    * Set by showErrorMessage and cleared at the start of every initView.
    */
   private boolean errorShown = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.function_test_result);
      // Both singletons are fetched before initView, whose verification steps use them.
      this.sensorConnection = SensorManager.getInstance();
      this.eventDispatcher = EventBus.getInstance();

      initView(savedInstanceState, getIntent() != null ? getIntent().getExtras() : null);
   }

   protected void initView(Bundle savedInstanceState, Bundle extras) {
      this.errorShown = false;
      // If the repository cannot be built, null is passed on; setupResultViews and
      // handleVerification then fail inside their own try blocks and only log, leaving the texts
      // as the layout defines them.
      final AccountRepository registrationRepository = loadRegistration(getApplicationContext());
      setupResultViews(savedInstanceState, registrationRepository);

      handleVerification(registrationRepository, extras);
   }

   private void handleVerification(AccountRepository registrationRepository, Bundle extras) {
      try {
         // Every bit of the VERIFIED value must be set in the flags: with a VERIFIED value of
         // 0b0100, flags 0b0110 pass and flags 0b0010 do not.
         final boolean isVerified =
               (registrationRepository.getAccount().getVerificationFlags() & VerificationState.VERIFIED.getValue()) == VerificationState.VERIFIED
                     .getValue();

         if (isVerified) {
            applyVerifiedResult(extras);
         } else {
            resetVerification();
         }
      } catch (final Exception e) {
         Logger.error("FunctionTestResultActivity", e.getMessage(), e);
      }
   }

   private final AccountRepository loadRegistration(Context appContext) {
      AccountRepository registrationRepository = null;

      try {
         registrationRepository = new AccountRepository(appContext);
         // Writes the account details back through the repository before any view reads the
         // account.
         registrationRepository.save(registrationRepository.getAccount().getAccountDetails());
      } catch (final Exception e) {
         Logger.error("FunctionTestResultActivity", e.getMessage());
      }
      return registrationRepository;
   }

   private final void applyVerifiedResult(Bundle extras) {
      try {
         this.eventDispatcher.post(getApplicationContext(), EventType.PHONE_NUMBER_VALIDATED);

         // markSensorValid is false only when the extras hold no SensorData, since a failed update
         // throws. In that case the registration already stored for the account's sensor is
         // checked instead, and an error shows if it is not VALID.
         if (markSensorValid(extras)) {
            activateAccount(getApplicationContext(), extras);

            // Reconnects only if the sensor is disconnected.
            if (EventType.isSet(this.eventDispatcher.getState(), EventType.SENSOR_DISCONNECTED)) {
               this.sensorConnection.reconnect();
            }
         } else if (!isRegistrationValid(extras)) {
            showErrorMessage(R.string.function_test_result_successful_sensor_update_failure);
         }

      } catch (final Exception e) {
         // Any failure here, including the IllegalStateException from a sensor or account update
         // that changed no rows, ends in the unknown-update error dialog.
         Logger.error("FunctionTestResultActivity", e.getMessage());
         showErrorMessage(R.string.function_test_result_successful_unknown_update_failure);
      }
   }

   protected void showErrorMessage(int message) {
      DialogUtil.showErrorDialog(this, message);
      this.errorShown = true;
   }

   /**
    * Returns false when no account or sensor is found or a lookup throws; only a sensor in the
    * VALID state counts.
    */
   private boolean isRegistrationValid(Bundle extras) {
      boolean success = false;

      try {
         final UserAccount account = getUserFromBundle(extras);
         final SensorInfo sensor =
               AccountQueries.findSensorForAccount(getApplicationContext(), account);

         success =
               ((sensor != null) && (sensor.getRegistrationState() == RegistrationState.VALID));

         Logger.info(FunctionTestResultActivity.class.getSimpleName(),
               String.format("The determined user %s of sensor %s has the registration state %s.",
                     (account != null ? account.getUserName() : "<null>"),
                     (sensor != null ? sensor.getSensorName() : "<null>"), success));
      } catch (final Exception e) {
         Logger.error("FunctionTestResultActivity", e.getMessage());
      }

      return success;
   }

   private UserAccount getUserFromBundle(Bundle extras) {
      // -1 marks that no id was found. SensorData takes precedence: when it is present but has no
      // user id, UserRegistrationId is not consulted and null is returned.
      int accountId = -1;

      if (extras != null) {
         if (extras.containsKey("SensorData")) {
            final SensorDataVO sensorData = extras.getParcelable("SensorData");
            if ((sensorData != null) && (sensorData.getUserId() != null)) {
               accountId = sensorData.getUserId();
            }
         }

         else if (extras.containsKey("UserRegistrationId")) {
            accountId = extras.getInt("UserRegistrationId");
         }

         if (accountId != -1) {
            return AccountQueries.findAccountById(getApplicationContext(), accountId);
         }
      }

      return null;
   }

   private boolean markSensorValid(Bundle extras) throws RegistrationException {
      boolean success = false;
      SensorDataVO sensorData = null;

      if ((extras != null) && extras.containsKey("SensorData")) {
         sensorData = extras.getParcelable("SensorData");
      }

      if (sensorData != null) {
         // The VALID state is set on the object from the extras and then written with update; a
         // result of zero rows counts as failure.
         sensorData.setRegistrationState(RegistrationState.VALID);
         success = (Database.getInstance(getApplicationContext())
               .getSensorDao().update(sensorData) > 0);

         if (!success) {
            /* data could not have been persisted for whatever reason */
            throw new IllegalStateException("Illegal state. Sensor was not updated");
         }
      }

      return success;
   }

   private void activateAccount(Context context, Bundle extras) throws RegistrationException {
      final UserAccount account = getUserFromBundle(extras);

      if (account != null) {
         // An update affecting no rows throws, which applyVerifiedResult turns into the
         // unknown-update dialog. On success the state change is broadcast with
         // skipNotificationVisualization set to true.
         account.setStatus(AccountStatus.ACTIVE);

         final boolean activated = (Database.getInstance(getApplicationContext()).getAccountDao()
               .update(account) != 0);

         if (activated) {
            final Bundle data = new Bundle();
            data.putBoolean("skipNotificationVisualization", true);

            this.eventDispatcher.post(context, data, EventType.ACCOUNT_STATE_CHANGED_MESSAGE);
         } else {
            /* data could not have been persisted for whatever reason */
            throw new IllegalStateException("Illegal state. Account was not updated");
         }

      } else {
         // Without a resolvable account only this dialog is shown, and the sensor already marked
         // VALID stays VALID.
         DialogUtil.showErrorDialog(this, R.string.function_test_result_succesful_unknown_user_failure);
      }
   }

   private final void resetVerification() {
      // The sensor is disconnected first, and the NOT_VALIDATED event is posted even when storing
      // UNKNOWN fails.
      this.sensorConnection.disconnect();

      try {
         final AccountRepository accountRepository = new AccountRepository(getApplicationContext());
         accountRepository.setVerificationState(VerificationState.UNKNOWN);
      } catch (final Exception e) {
         Logger.error(FunctionTestResultActivity.class.getSimpleName(), e.getMessage());
      }

      this.eventDispatcher.post(getApplicationContext(), EventType.PHONE_NUMBER_NOT_VALIDATED);
   }

   protected void setupResultViews(Bundle savedInstanceState, AccountRepository registrationRepository) {
      // Calls the superclass action-bar setup directly, since this class does not override
      // initActionBar.
      super.initActionBar(savedInstanceState);

      setClickListenerById(R.id.function_test_error_change_number, this);
      setClickListenerById(R.id.function_test_result_close, this);

      try {
         final boolean isVerified =
               (registrationRepository.getAccount().getVerificationFlags() & VerificationState.VERIFIED.getValue()) == VerificationState.VERIFIED
                     .getValue();

         final String headerText = isVerified ? getString(R.string.function_test_result_header_success)
               : getString(R.string.function_test_result_header_failure);

         final String information = isVerified ? getString(R.string.function_test_result_information_success)
               : getString(R.string.function_test_result_information_failure);

         final String closeButtonText = isVerified ? getString(R.string.function_test_result_finish_success)
               : getString(R.string.function_test_result_finish_failure);

         ((TextView) findViewById(R.id.function_test_result_header)).setText(headerText);
         ((TextView) findViewById(R.id.function_test_result_information)).setText(information);

         // The retry button is visible only after a failed test, and its click listener is
         // registered only in that case.
         if (isVerified) {
            findViewById(R.id.function_test_result_retry).setVisibility(View.GONE);
         } else {
            findViewById(R.id.function_test_result_retry).setVisibility(View.VISIBLE);
            setClickListenerById(R.id.function_test_result_retry, this);
         }

         ((Button) findViewById(R.id.function_test_result_close)).setText(closeButtonText);

         // The change-number button always has its listener but is hidden after a successful test.
         findViewById(R.id.function_test_error_change_number)
               .setVisibility(isVerified ? View.GONE : View.VISIBLE);
      } catch (final Exception e) {
         Logger.error(FunctionTestResultActivity.class.getSimpleName(), e.getMessage(), e);
      }
   }

   @Override
   protected boolean shouldShowTitle() {
      return false;
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         if (v.getId() == R.id.function_test_result_close) {
            closeResult();
         } else if (v.getId() == R.id.function_test_result_retry) {
            retryFunctionTest();
         } else if (v.getId() == R.id.function_test_error_change_number) {
            changeNumber();
         }
      }
   }

   private void closeResult() {
      openMainActivity();
   }

   private void retryFunctionTest() {
      final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;

      // The original extras go back to the function test so it can resolve the same account
      // through UserRegistrationId.
      ActivityNavigator.navigate(getApplicationContext(), ActivityTarget.FUNCTION_TEST,
            Intent.FLAG_ACTIVITY_NEW_TASK, extras);

      finish();
   }

   private void changeNumber() {
      final Intent changeNumberIntent =
            IntentFactory.create(getApplicationContext(), ActivityTarget.ACCOUNT_MOBILE_NUMBER_REGISTRATION);
      changeNumberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;

      if (extras != null) {
         // Extras are forwarded only when present; the activity then finishes so back does not
         // return to this result.
         changeNumberIntent.putExtras(extras);
      }

      startActivity(changeNumberIntent);
      finish();
   }
}

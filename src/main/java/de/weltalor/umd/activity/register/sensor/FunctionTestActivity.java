/*
 * Runs a test call for the registered phone number and reacts to its outcome. A press on the send
 * button starts CallMonitoringService in test-call mode and sends a manual TEST alarm
 * RegistrationRequest through RequestTaskBuilder, with a TestCallRequest as listener. The request
 * carries the account, signal strength, locations and device data. handleMessage reacts to the
 * EventMessage types registered for the loading overlay. On success it opens the
 * awaiting-confirmation screen, on failure it shows an error dialog, and on dual-SIM devices it
 * opens the result screen when the foreground functional test ends. Each onResume stops the
 * monitoring service again, so the next press restarts it.
 */
package de.weltalor.umd.activity.register.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SignalStrength;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.data.db.AccountQueries;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.net.task.TestCallRequest;
import de.weltalor.umd.net.request.RegistrationRequest;
import de.weltalor.umd.net.SignalStrengthWrapper;
import de.weltalor.umd.env.device.AndroidDeviceEnvironment;
import de.weltalor.umd.env.device.DeviceEnvironment;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.AlarmType;
import de.weltalor.umd.common.DeviceInfo;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.vo.CallMonitorSettingsVO;
import de.weltalor.umd.vo.LocationWrapperVO;
import de.weltalor.umd.vo.UserAccountDataVO;

import org.json.JSONException;

public class FunctionTestActivity extends AbstractUmdActivity implements View.OnClickListener, MessageHandler {

   /**
    * Static, so the next instance passes the previous overlay back into LoadingOverlay.attach. The
    * same object is registered with the EventBus and unregistered in onDestroy.
    */
   private static LoadingOverlay progressHelper;

   /**
    * Set by startTest after startService and cleared in onResume after stopService, so repeated
    * presses within one visit call startService only once.
    */
   private boolean serviceStarted = false;

   /**
    * Stays null until a FUNCTIONAL_TEST_FINISHED_FOREGROUND event arrives; once set, every later
    * onResume also navigates to the result screen.
    */
   private Boolean functionalTestFinished = null;

   /**
    * Built once in onCreate and used for both startService and stopService, so both calls address
    * the same service with the same settings.
    */
   private Intent serviceIntent;

   private DeviceEnvironment environment;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.function_test);

      // Must exist before initActionBar and registerMessageListener run, because both query
      // isDualSim on it.
      this.environment = new AndroidDeviceEnvironment(getApplicationContext());

      initActionBar(savedInstanceState);
      prepareServiceIntent();

      registerMessageListener();
   }

   private void registerMessageListener() {
      progressHelper = LoadingOverlay
            .attach(this, findViewById(android.R.id.content), progressHelper)
            .setActive(true);

      // Only on dual-SIM devices does this registration include the event that makes handleMessage
      // open the result screen.
      final EventType[] type;
      if (environment.isDualSim()) {
         type = new EventType[] { EventType.TEST_CALL_SUCCESS, EventType.TEST_CALL_FAILURE,
               EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND };
      } else {
         type = new EventType[] { EventType.TEST_CALL_SUCCESS, EventType.TEST_CALL_FAILURE };
      }

      EventBus.getInstance().register(progressHelper, type);
   }

   private final void prepareServiceIntent() {
      // The TESTCALL mode and timeout travel to the service as the callMonitorSettings extra of
      // the intent.
      final CallMonitorSettingsVO callMonitorSettings = new CallMonitorSettingsVO.Builder(CallMonitorSettingsVO.Mode.TESTCALL).setTimeout(8000).build();

      this.serviceIntent = new Intent(this, CallMonitoringService.class);
      this.serviceIntent.putExtra("callMonitorSettings", callMonitorSettings);
   }

   /**
    * Saves the account's test-call details through a fresh AccountRepository before each request;
    * any exception is only logged, so startTest still goes on to build and send the request.
    */
   private final void resetVerificationState() {
      try {
         final AccountRepository accountRepository = new AccountRepository(getApplicationContext());
         accountRepository.save(accountRepository.getAccount().getTestCallDetails());
      } catch (final Exception e) {
         Logger.error("FunctionTestActivity", e.getMessage());
      }
   }

   @Override
   protected void initActionBar(Bundle savedInstanceState) {
      super.initActionBar(savedInstanceState);

      setClickListenerById(R.id.function_test_change_number, this);
      setClickListenerById(R.id.send_button, this);

      // The number is shown here and again in onResume, so a change made in the change-number
      // screen is visible on return.
      showUsedNumber();
      showDualSimWarning();
   }

   private void showDualSimWarning() {
      if (environment.isDualSim()) {
         try {
            DialogUtil.createDialog(this, getString(R.string.function_test_dual_sim_warning_header),
                  getString(R.string.function_test_dual_sim_warning_text)).show();
         } catch (final Exception e) {
            Logger.warn("FunctionTestActivity", e.getMessage(), e);
         }
      }
   }

   private void showUsedNumber() {
      final TextView view = (TextView) findViewById(R.id.function_test_used_number);

      // Falls back to the unknown-number text both when the repository has no number and when
      // reading it throws.
      try {
         final AccountRepository accountRepository = new AccountRepository(getApplicationContext());

         view.setText((accountRepository.getPhoneNumber() != null ? accountRepository.getPhoneNumber()
               : getString(R.string.function_test_unknown_number)));
      } catch (final Exception e) {
         view.setText(getString(R.string.function_test_unknown_number));
      }
   }

   @Override
   public void handleMessage(View view, Message msg) {
      // Messages whose obj is not an EventMessage are ignored, and so are event types other than
      // the three handled below.
      if ((msg.obj != null) && (msg.obj instanceof EventMessage)) {
         final EventMessage eventMessage = (EventMessage) msg.obj;

         if (eventMessage.getType() == EventType.TEST_CALL_SUCCESS) {
            openAwaitingConfirmation();
         } else if (eventMessage.getType() == EventType.TEST_CALL_FAILURE) {
            showInvalidCallDialog();
         } else if (eventMessage.getType() == EventType.FUNCTIONAL_TEST_FINISHED_FOREGROUND) {
            // Recorded so that onResume reopens the result screen if this activity comes back to
            // the foreground later.
            this.functionalTestFinished = true;
            openResultScreen(getApplicationContext());
         }
      }
   }

   private final void openAwaitingConfirmation() {
      // The current extras, such as UserRegistrationId, are forwarded to the confirmation screen,
      // and this screen then finishes.
      ActivityNavigator.navigate(getApplicationContext(), ActivityTarget.AWAITING_SERVER_CONFIRMATION,
            Intent.FLAG_ACTIVITY_NEW_TASK, getIntent() != null ? getIntent().getExtras() : null);
      finish();
   }

   private final void showInvalidCallDialog() {
      final AlertDialog dialog = buildMessageDialog(getResources().getString(R.string.function_test_invalid_call));

      try {
         // The dialog is skipped while the activity is finishing; any other failure to show it is
         // only logged.
         if (!isFinishing()) {
            dialog.show();
         }
      } catch (final Exception e) {
         Logger.error("FunctionTestActivity", e.getMessage());
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      showUsedNumber();

      try {
         // The service is stopped whenever the screen comes back to the foreground, and
         // serviceStarted is cleared so the next press starts it anew.
         stopService(serviceIntent);
         serviceStarted = false;
      } catch (final Exception e) {
         Logger.warn("FunctionTestActivity", e.getMessage(), e);
      }

      if (getFunctionalTestFinished() != null) {
         openResultScreen(getApplicationContext());
      }
   }

   private final void openResultScreen(Context appContext) {
      ActivityNavigator.navigate(getApplicationContext(), ActivityTarget.FUNCTION_TEST_RESULT, Intent.FLAG_ACTIVITY_NEW_TASK);
   }

   private Boolean getFunctionalTestFinished() {
      return functionalTestFinished;
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         if (v.getId() == R.id.send_button) {
            startTest(v);
         } else if (v.getId() == R.id.function_test_change_number) {
            openChangeNumber();
         }
      }
   }

   private void openChangeNumber() {
      final Intent intent = IntentFactory.create(getApplicationContext(), ActivityTarget.ACCOUNT_MOBILE_NUMBER_REGISTRATION);
      if (intent != null) {
         startActivity(intent);
      }
   }

   private AlertDialog buildMessageDialog(String message) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            // nothing to do here
         }
      });

      return builder.create();
   }

   /**
    * The service is started at most once per press cycle. Any failure while building or sending
    * the request, such as no account to test, is logged and shown in an error dialog.
    */
   private void startTest(View v) {
      if (!this.serviceStarted) {
         startService(this.serviceIntent);
         this.serviceStarted = true;
      }
      // sendRegistrationRequest rethrows its failures as RuntimeException, which this catch also
      // takes, so build and send failures end in the same error dialog; the service started above
      // is not stopped here.
      try {
         resetVerificationState();
         sendRegistrationRequest(buildRegistrationRequest());
      } catch (final Exception e) {
         Logger.error("FunctionTestActivity", e.getMessage(), e);
         DialogUtil.showErrorDialog(this, R.string.account_data_registration_technical_interaction_error);
      }
   }

   protected RegistrationRequest buildRegistrationRequest() throws JSONException {
      final UserAccount account = loadAccountData();
      // A null signal strength from the EventBus gives a null wrapper instead of an exception.
      final SignalStrength signalStrength = EventBus.getInstance().getSignalStrength();
      final SignalStrengthWrapper wrappedSignalStrength =
            (signalStrength != null ? new SignalStrengthWrapper(signalStrength) : null);

      final DeviceInfo deviceInfo = DeviceInfo.getInstance(getApplicationContext());
      final Integer networkType = DialogUtil.getNetworkType(getApplicationContext());
      // The same location array feeds setLocations and the cell code derived from it, so both
      // describe one snapshot.
      final LocationWrapperVO[] locationWrappers = AppInitializer.getInstance()
            .getLocationProvider().getLocations(3, false);

      final short encodedCellCode =
            CellInfoUtil.encode(CellInfoUtil.findCellCode(locationWrappers), locationWrappers);

      // The request is marked as a manually triggered TEST alarm with no server location.
      return new RegistrationRequest.Builder()
            .setUserName(account.getUserName())
            .setPhoneNumber(account.getPhoneNumber())
            .setSignalStrength(wrappedSignalStrength)
            .setLocations(locationWrappers, encodedCellCode)
            .setServerLocation(null)
            .setNetworkType(networkType)
            .setActivationMode(ActivationMode.MANUAL)
            .setAlarmType(AlarmType.TEST)
            .setDeviceInfo(deviceInfo).build();
   }

   /**
    * Prefers the account named by the UserRegistrationId extra and falls back to the default
    * account when that lookup gives null or lacks a phone number or user name. For example, an id
    * whose account has no phone number yields the default account. If getDefaultAccount also
    * returns null, buildRegistrationRequest throws and startTest shows its error dialog.
    */
   private UserAccount loadAccountData() throws JSONException {
      final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
      UserAccount account = null;

      if ((extras != null) && extras.containsKey("UserRegistrationId")) {
         final UserAccountDataVO userData =
               AccountQueries.findAccountById(getApplicationContext(),
                     extras.getInt("UserRegistrationId"));
         account = AccountManager.getInstance().createAccount(getApplicationContext(), userData);
      }

      if ((account == null) || (account.getPhoneNumber() == null) || (account.getUserName() == null)) {
         account = AccountManager.getInstance().getDefaultAccount(getApplicationContext());
      }

      return account;
   }

   protected void sendRegistrationRequest(final RegistrationRequest requestObject) {
      try {
         // TestCallRequest, built with this activity and the test-call number from resources, is
         // the listener of the request task.
         final TestCallRequest testcallObject =
               new TestCallRequest(this, getResources().getString(R.string.test_call_number));

         final String progressMessage = getResources().getString(R.string.function_test_activation_initiating);

         new RequestTaskBuilder.Builder<>(this)
                     .setUri(getResources().getString(R.string.uri_emergency_send_request))
                     .setListener(testcallObject)
                     .setProgressMessage(progressMessage)
                     .build()
                     .execute(requestObject);
      } catch (final Exception e) {
         Logger.error("FunctionTestActivity", e.getMessage(), e);
         // Rethrown unchecked so that the catch in startTest logs it again and shows the error
         // dialog.
         throw new RuntimeException(e);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The sensor is disconnected before the menu leads back to the main screen, as on the back
      // key.
      SensorManager.getInstance().disconnect();
      return openMainActivity();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back also disconnects the sensor and opens the main screen, then still passes the key to
      // super so the default back handling runs.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         SensorManager.getInstance().disconnect();
         openMainActivity();
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Unregisters the static overlay that registerMessageListener registered with the EventBus.
      EventBus.getInstance().unregister(progressHelper);
   }
}

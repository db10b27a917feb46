/*
 * Shows which sensor and vehicle are about to be registered and, on a button press, registers the
 * sensor from the SensorData extra at the server. The sensor name comes from the bonded Bluetooth
 * device with the same address, then from a name pattern, then from a fixed unknown text. The
 * vehicle mark comes from the sensor's account or from AccountQueries.findAccount. The press links
 * the sensor to its account, builds a ServerRegistrationRequest and sends it with a
 * RegistrationCallback listener. Back and the menu disconnect the sensor, and onDestroy does too
 * unless a request was started.
 */
package de.weltalor.umd.activity.register.sensor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.AbstractUmdActivity;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.data.db.model.SensorInfo;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.data.db.AccountQueries;
import de.weltalor.umd.net.task.RegistrationCallback;
import de.weltalor.umd.net.task.RequestTaskBuilder;
import de.weltalor.umd.net.request.ServerRegistrationRequest;
import de.weltalor.umd.env.device.BluetoothDevices;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.common.SensorType;
import de.weltalor.umd.vo.SensorDataVO;

import java.util.Iterator;
import java.util.Set;

public class SensorServerRegistrationActivity extends AbstractUmdActivity implements View.OnClickListener {

   /**
    * Set only once the request task has executed without an exception; onDestroy then leaves the
    * sensor connected.
    */
   private boolean requestStarted = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.sensor_registration_register_at_server);
      initActionBar(savedInstanceState);
   }

   @Override
   protected void initActionBar(Bundle savedInstanceState) {
      super.initActionBar(savedInstanceState);

      setClickListenerById(R.id.register_sensor_at_server, this);

      final Bundle extras = (getIntent() != null ? getIntent().getExtras() : null);
      SensorInfo sensor = null;
      if ((extras != null) && extras.containsKey("SensorData")) {
         // The SensorData parcel is used as a SensorInfo; when the extra is missing, null is
         // passed and showSensorInfo falls back to the unknown texts.
         sensor = (SensorDataVO) extras.getParcelable("SensorData");
      }

      showSensorInfo(sensor);
   }

   protected final void showSensorInfo(SensorInfo sensor) {
      final TextView textView = (TextView) findViewById(R.id.sensor_connected);
      final String mark = getVehicleMark(sensor);
      final String sensorName = getSensorName(sensor);

      // The pattern string receives the sensor name as its first argument and the vehicle mark as
      // its second.
      textView.setText(String.format(
            getString(R.string.sensor_registration_register_at_server_information), sensorName, mark));
   }

   private String getVehicleMark(SensorInfo sensor) {
      // Looks up the sensor's own account first; findAccount is the fallback only when the sensor
      // has no user id or no account matches it.
      UserAccount account =
            ((sensor != null) && (sensor.getUserId() != null)
                  ? AccountQueries.findAccountById(getApplicationContext(), sensor.getUserId())
                  : null);

      if (account == null) {
         try {
            account = AccountQueries.findAccount(getApplicationContext());
         } catch (final Exception e) {
            Logger.error("SensorServerRegistrationActivity", e.getMessage());
         }
      }

      String mark = (account != null ? account.getVehicleRegistrationMark() : null);
      // An empty mark counts as missing, just like a missing account.
      if ((mark == null) || mark.isEmpty()) {
         mark =
               getResources().getString(
                     R.string.sensor_registration_register_at_server_unknown_vehicle_registration_mark);
      }
      return mark;
   }

   private String getSensorName(SensorInfo sensor) {
      String sensorName = null;

      // Without a Bluetooth address, neither the bonded-device lookup nor the pattern is tried,
      // and the unknown-sensor text is used.
      if ((sensor != null) && (sensor.getBluetoothAddress() != null)
            && !sensor.getBluetoothAddress().isEmpty()) {
         sensorName = findBluetoothName(sensor);

         if ((sensorName == null) || sensorName.isEmpty()) {
            sensorName = getSensorNameFromPattern(sensor);
         }
      }

      if ((sensorName == null) || sensorName.isEmpty()) {
         sensorName =
               getResources().getString(R.string.sensor_registration_register_at_server_unknown_sensor);
      }
      return sensorName;
   }

   private String findBluetoothName(SensorInfo sensor) {
      String sensorName = null;

      try {
         final Set<BluetoothDevice> devices = new BluetoothDevices().getBondedDevices();

         if (devices != null) {
            final Iterator<BluetoothDevice> iterator = devices.iterator();

            // Stops at the first bonded device whose address equals the sensor's exactly; a
            // matching device with a null name leaves sensorName null, so the search goes on.
            while (iterator.hasNext() && (sensorName == null)) {
               final BluetoothDevice device = iterator.next();
               if ((device != null) && (device.getAddress() != null)
                     && device.getAddress().equals(sensor.getBluetoothAddress())) {
                  sensorName = device.getName();
               }
            }
         }
      } catch (final Exception e) {
         // Errors are only logged at debug level and yield null, so getSensorName falls back to
         // the pattern.
         Logger.debug("SensorServerRegistrationActivity", e.getMessage());
      }

      return sensorName;
   }

   private String getSensorNameFromPattern(SensorInfo sensor) {
      String sensorName = null;

      try {
         sensorName =
               sensor.formatName(getString(R.string.sensor_registration_register_at_server_name_pattern));
      } catch (final Exception e) {
         Logger.debug("SensorServerRegistrationActivity", e.getMessage());
      }

      return sensorName;
   }

   @Override
   public void onClick(View v) {
      if ((v != null) && (v.getId() == R.id.register_sensor_at_server)) {
         registrationRequested();
      }
   }

   private void registrationRequested() {
      final SensorDataVO sensor =
            getIntent().getExtras().getParcelable("SensorData");

      if (sensor != null) {
         final UserAccount account = linkSensorToAccount(getApplicationContext(), sensor);

         if (account != null) {
            sendRegistrationRequest(buildRegistrationRequest(account));
         } else {
            DialogUtil.showErrorDialog(this, R.string.sensor_registration_register_at_server_unkown_user);
         }
      } else {
         DialogUtil.showErrorDialog(this, R.string.sensor_registration_register_at_server_unkown_sensor);
      }
   }

   private UserAccount linkSensorToAccount(Context context, SensorInfo sensor) {
      UserAccount account = null;

      try {
         final AccountRepository accountRepository =
               new AccountRepository(context);

         // The account is looked up by the sensor's user id and saved through the repository, and
         // the saved instance gets the sensor attached. Exceptions are logged, and
         // registrationRequested shows the unknown-user dialog only when the returned value is
         // null.
         account =
               AccountQueries.findAccountById(getApplicationContext(), sensor.getUserId());
         account = accountRepository.saveAccount(account);
         account.setSensor(sensor);
      } catch (final Exception e) {
         Logger.error("SensorServerRegistrationActivity", e.getMessage());
      }

      return account;
   }

   protected void sendRegistrationRequest(ServerRegistrationRequest requestObject) {
      try {
         final RegistrationCallback callback =
               new RegistrationCallback(this, requestObject);

         new RequestTaskBuilder.Builder<>(this)
                     .setUri(getResources().getString(R.string.uri_sensor_data_registration))
                     .setListener(callback)
                     .setProgressMessage(
                           getResources().getString(
                                 R.string.sensor_registration_register_at_server_request_pending))
                     .build()
                     .execute(requestObject);
         this.requestStarted = true;
      }

      catch (final Exception e) {
         // The message includes the exception text, or an empty string when the exception has
         // none.
         DialogUtil.showMessage(
               this,
               String.format(
                     getString(R.string.sensor_registration_register_at_server_unkown_registration_error),
                     (e.getMessage() != null ? e.getMessage() : "")));
         Logger.error("SensorServerRegistrationActivity", e.getMessage(), e);
      }
   }

   public ServerRegistrationRequest buildRegistrationRequest(UserAccount account) {
      return new ServerRegistrationRequest.Builder()
            .setUserName(account.getUserName())
            .setPhoneNumber(account.getPhoneNumber())
            .setSensorType(SensorType.MAIN)
            .setSensorSubtype(SensorType.BACKUP)
            .setBluetoothAddress(account.getSensor().getBluetoothAddress())
            .setSensorName(String.format("%s.%s", account.getSensor().getProductCode(), account
                  .getSensor().getSerialNumber()))
            .setSensorIdentifier(account.getSensor().getBluetoothAddress())
            .setSensorPhoneNumber(account.getSensor().getSensorPhoneNumber()).build();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      SensorManager.getInstance().disconnect();
      return openMainActivity();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // As in the menu handler, the sensor is disconnected and the main screen opened, then the
      // key still goes to super.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         SensorManager.getInstance().disconnect();
         openMainActivity();
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Once a registration request is under way, the sensor connection is left open.
      if (!this.requestStarted) {
         SensorManager.getInstance().disconnect();
      }
   }
}

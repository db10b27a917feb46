package de.weltalor.umd.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorAccessory;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.activity.data.SensorFlashDataWrapper;
import de.weltalor.umd.activity.util.ActivityHelper;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.activity.util.LoadingOverlay;
import de.weltalor.umd.activity.util.MessageHandler;
import de.weltalor.umd.activity.util.PendingIntentHolder;
import de.weltalor.umd.activity.util.UmdApplication;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.common.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SensorFlashActivity extends AbstractUmdActivity implements
		MessageHandler {

	/**
	 * Log tag.
	 */
	private static final String TAG = "SensorFlashActivity";

	/**
	 * Value for an unknown firmware update progress.
	 */
	private static final int FIRMWARE_UPDATE_NONE = -1;

	/**
	 * Handler for events.
	 */
	private static LoadingOverlay eventHandler;

	/**
	 * Data wrapper.
	 */
	private SensorFlashDataWrapper dataWrapper;

	/**
	 * Shows messages to the user.
	 */
	private AlertDialog messageDialog;

	/**
	 * Shows the progress of the flash.
	 */
	private ProgressBar progressBar;

	/**
	 * Tells the user that there are problems with the sensor.
	 */
	private AlertDialog disconnectedDialog;

	/**
	 * Helps the user.
	 */
	private TextView userHintText;

	/**
	 * Shows an interrupt warning.
	 */
	private AlertDialog interruptDialog;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataWrapper = createDataWrapper(getIntent().getExtras());
		setContentView(R.layout.sensor_flashing);
		initActionBar(savedInstanceState);
		eventHandler = LoadingOverlay
				.attach(this, findViewById(android.R.id.content), eventHandler).setActive(
						true);
		EventBus.getInstance().register(eventHandler,
				EventType.SENSOR_DISCONNECTED, EventType.SENSOR_CONNECTED,
				EventType.SENSOR_CONNECTION_ACK,
				EventType.SENSOR_FIRMWARE_UPDATE_STATUS);
		dataWrapper.requestSetupFlash(getApplicationContext());

		if (dataWrapper.isFlashRequested()) {
			showMessageDialog(getString(R.string.sensor_init_flash_header),
					getString(R.string.sensor_init_flash_rc_update_success));
		} else if (EventType.matches(EventBus.getInstance().getLastEvent(),
				EventType.SENSOR_DISCONNECTED)) {
			showDisconnectedDialog();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(eventHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// keep the current extras for a later restart of this activity
		PendingIntentHolder.getInstance().setExtras(dataWrapper.getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// restore the extras kept in onPause()
		if (dataWrapper != null && PendingIntentHolder.getInstance().getExtras() != null) {

			dataWrapper.setExtras(PendingIntentHolder.getInstance().getExtras());

			// don't restore them again
			PendingIntentHolder.getInstance().setExtras(null);

		}

	}

	/**
	 * Creates the data wrapper.
	 * 
	 * @param bundle
	 *            the data to use.
	 * @return the data wrapper.
	 */
	protected SensorFlashDataWrapper createDataWrapper(Bundle bundle) {

		// always use the data wrapper saved before
		if (bundle != null && bundle.containsKey("DataWrapper")) {

			return bundle
					.getParcelable("DataWrapper");

		}

		// get extras of new intent that called this activity
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;

		boolean isRegistrationMode = SensorFlashDataWrapper
				.isRegistrationModeActive(getApplicationContext(), bundle);

		return new SensorFlashDataWrapper(isRegistrationMode, extras);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initActionBar(Bundle savedInstanceState) {
		super.initActionBar(savedInstanceState);
		if (dataWrapper.isRegistrationMode()) {
			setTitle(R.string.flash_accessory_activity_header_registration);
		} else {
			setTitle(R.string.flash_accessory_activity_header);
		}

		setLayoutVisibility(true,
				EventType.matches(EventBus.getInstance().getLastEvent(), EventType.SENSOR_CONNECTED));

		progressBar = (ProgressBar) findViewById(R.id.flash_progress_bar);
		progressBar.setProgress(0);

		getVersionNumbers();
		userHintText = (TextView) findViewById(R.id.flash_text_user_hint);
		userHintText.setText("");
	}

	private final int[] getVersionNumbers() {
		int[] versionNumber = new int[2];

		try {
			AccountRepository repository = new AccountRepository(
					getApplicationContext());
			versionNumber[0] = repository.getMinMajorVersion();
			versionNumber[1] = repository.getMinMinorVersion();
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage());
		}
		return versionNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMessage(View view, Message msg) {

		// check if the message is an event messsage with related data
		if (msg == null || msg.obj == null
				|| !(msg.obj instanceof EventMessage)) {
			return;
		}

		// retrieve event message and check the type
		EventMessage eventMessage = (EventMessage) msg.obj;
		if (msg.getData() == null) {
			return;
		}

		// choose action, depending on the event
		if (eventMessage.getType() == EventType.SENSOR_CONNECTION_ACK) {

			handleConnectionAck(msg);

		} else if (eventMessage.getType() == EventType.SENSOR_DISCONNECTED) {

			onSensorDisconnected();

		} else if (eventMessage.getType() == EventType.SENSOR_CONNECTED) {

			initActionBar(null);

		} else if (eventMessage.getType() == EventType.SENSOR_FIRMWARE_UPDATE_STATUS) {

			handleFirmwareUpdateStatus(msg.getData());

		}

	}

	private void handleConnectionAck(Message msg) {

		if (msg.getData().containsKey("NewFirmware")) {

			boolean isNewFirmware = msg.getData().getBoolean(
					"NewFirmware", false);
			setLayoutVisibility(isNewFirmware, true);
		}

		// the sensor has been reconnected, so the disconnection dialog is
		// no longer needed
		ActivityHelper.dismissDialog(disconnectedDialog);

		dataWrapper.requestSetupFlash(getApplicationContext());

		if (dataWrapper.isSetupFlashPending()) {
			EventBus.getInstance().post(getApplicationContext(),
					EventType.SENSOR_FIRMWARE_UPDATE_STARTED);
		}

	}

	/**
	 * Reacts on sensor diconnects.
	 */
	private void onSensorDisconnected() {

		EventBus.getInstance().post(getApplicationContext(),
				EventType.SENSOR_FIRMWARE_UPDATE_FINISHED);

		if (!UmdApplication.isActivityVisible()) {
			Map<String, Parcelable> parcels = new HashMap<String, Parcelable>();
			parcels.put("DataWrapper", dataWrapper);
			startActivityWithExtras(getApplicationContext(),
					ActivityTarget.SENSOR_FLASHING, parcels);
		} else {
			initActionBar(null);
			setLayoutVisibility(false, false);
		}

		showDisconnectedDialog();

	}

	/**
	 * Delegates the message bundle to the appropriate handler function.
	 * 
	 * @param data
	 *            the data bundle of the message.
	 */
	private void handleFirmwareUpdateStatus(Bundle data) {
		// get update type
		int updateType = FIRMWARE_UPDATE_NONE;
		if (data.containsKey("FirmwareupdateType")) {
			updateType = data.getInt("FirmwareupdateType");

		}

		switch (updateType) {
		case 1:
			showFirmwareResult(data);
			break;

		case 2:
			updateFirmwareProgress(data);
			break;

		default:
			// unknown type, log message and throw it away
			Logger.error(TAG, "Unknown firmware update type message: "
					+ updateType);
			break;
		}
	}

	private void showFirmwareResult(Bundle data) {
		if (data.containsKey("FirmwareupdateHeaderId")
				&& data.containsKey("FirmwareupdateTextId")) {
			handleFirmwareValidation(data);

			if (dataWrapper.isRegistrationMode()) {
				openRegistration();
			} else {
				showFirmwareMessage(data);
			}
			EventBus.getInstance().post(getApplicationContext(),
					EventType.SENSOR_FIRMWARE_UPDATE_FINISHED);

			try {
				AppInitializer.getInstance().refresh(getApplicationContext(),
						new AccountRepository(getApplicationContext()));
			} catch (JSONException e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}

	private void showFirmwareMessage(Bundle data) {
		String header = getString(data
				.getInt("FirmwareupdateHeaderId"));
		String text = getString(data
				.getInt("FirmwareupdateTextId"));
		if (data.containsKey("FirmwareupdateParam")) {
			Object[] param = { data
					.getString("FirmwareupdateParam") };
			text = String.format(text, param);
		}

		// only show when activity ist visible
		if (!UmdApplication.isActivityVisible()) {
			Map<String, Parcelable> parcels = new HashMap<String, Parcelable>();
			parcels.put("DataWrapper", dataWrapper);
			startActivityWithExtras(getApplicationContext(),
					ActivityTarget.SENSOR_FLASHING, parcels);
		} else {
			showMessageDialog(header, text);
		}

	}

	/**
	 * Shows the user a dialog with an OK-button.
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the dialog message.
	 */
	private void showMessageDialog(String title, String message) {

		// if alert dialog is already visible, ignore call
		if (messageDialog != null && messageDialog.isShowing()) {
			return;
		}

		messageDialog = createMessageDialog(title, message);

		try {
			messageDialog.show();
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}

	}

	/**
	 * Creates an alert dialog.
	 * 
	 * @param title
	 *            the title of the dialog.
	 * @param message
	 *            the shown message.
	 * @return the alert dialog.
	 */
	private final AlertDialog createMessageDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// we finished our work => move to main activity
				openMainActivity();
			}
		});

		builder.setCancelable(false);
		return builder.create();

	}

	/**
	 * Opens the registration screen.
	 */
	protected final void openRegistration() {

		resetFlashState();

		// start registration activity
		Intent registrationIntent = createRegistrationIntent();
		startActivity(registrationIntent);

		// finish sensor flash activity
		finish();
	}

	protected Intent createRegistrationIntent() {
		Intent registrationIntent = IntentFactory.create(
				getApplicationContext(),
				ActivityTarget.SENSOR_REGISTRATION_REGISTER_AT_SERVER);

		if (dataWrapper.getExtras() != null) {
			registrationIntent.putExtras(dataWrapper.getExtras());
		}

		// clear the kept extras as the sensor flash activity is finished
		PendingIntentHolder.getInstance().setExtras(null);

		return registrationIntent;
	}

	/**
	 * Handles the result of a validation.
	 * 
	 * @param data
	 *            the result data bundle.
	 */
	private void handleFirmwareValidation(Bundle data) {
		boolean isValid = data.getBoolean("FirmwareupdateIsValid",
				false);

		if (isValid) {
			// show validation as completed
			updateProgress(1, 1, 100);
		}

		dataWrapper.setFlashRequested(isValid);

		String helpText = isValid ? getString(R.string.flash_progress_text_finished_valid)
				: getString(R.string.flash_progress_text_finished_invalid);
		userHintText.setText(helpText);
	}

	/**
	 * Updates the progress bar when in copy mode.
	 * 
	 * @param data
	 *            the result data bundle.
	 */
	private void updateFirmwareProgress(Bundle data) {
		if (!data.containsKey("FirmwareCurrentMessage")
				|| !data.containsKey("FirmwareAllMessageCount")) {

			return;
		}

		int currentMessage = data
				.getInt("FirmwareCurrentMessage");
		short allMessages = data.getShort("FirmwareAllMessageCount");
		boolean isLastMessage = data.getBoolean(
				"FirmwareupdateIsFinished", false);

		if (isLastMessage) {

			// installation finished
			updateProgress(allMessages, allMessages, 100);

		} else {

			// don't let the progress bar be full before installation is
			// finished
			updateProgress(currentMessage, allMessages, 90);
		}

	}

	/**
	 * Updates the progress bar using the current cycle and the number of all
	 * cycles in the firmware update.
	 * 
	 * @param currentMessage
	 *            the current message count.
	 * @param allMessages
	 *            the number of all messages in progress.
	 * @param progressSize
	 *            value for the total progress bar size that should be reached
	 *            by this operation
	 */
	private void updateProgress(int currentMessage, int allMessages,
			double progressSize) {
		showProgressText(currentMessage, allMessages);
		setProgressValue(currentMessage, allMessages, progressSize);

	}

	/**
	 * Sets the progress value of the progress bar.
	 * 
	 * @param currentMessage
	 *            the current message during sensor flash.
	 * @param allMessages
	 *            the count of all messages that will be written while sensor
	 *            flash.
	 * @param progressSize
	 *            value for the total progress bar size that should be reached
	 *            by this operation
	 */
	private void setProgressValue(int currentMessage, int allMessages,
			double progressSize) {
		int progress = (int) (progressSize / allMessages * currentMessage);
		progressBar.setProgress(progress);
	}

	/**
	 * Shows the progress text for the user.
	 * 
	 * @param currentMessage
	 *            the current message.
	 * @param allMessages
	 *            the count of all messages to copy.
	 */
	private void showProgressText(int currentMessage, int allMessages) {

		if (currentMessage < allMessages - 1) {

			String progressText = String.format(
					getString(R.string.flash_progress_text_copy_files),
					currentMessage, allMessages);
			userHintText.setText(progressText);

		} else { // last message is for finishing flash, so show this text

			userHintText.setText(getString(R.string.flash_progress_text_installing));

		}

	}

	/**
	 * Updates the startup screen and the progress screen.
	 * 
	 * @param isNewFirmware
	 *            shows the progress when true.
	 * @param showCurrentConnection
	 *            shows the current connection when true.
	 */
	private final void setLayoutVisibility(boolean isNewFirmware,
			boolean showCurrentConnection) {

		int isNewFirmwareVisibility = isNewFirmware ? View.VISIBLE
				: View.GONE;
		int showCurrentConnectionVisibility = showCurrentConnection ? View.VISIBLE
				: View.GONE;

		View startupView = findViewById(R.id.sensor_update_container);
		View progressView = findViewById(R.id.flash_progress_containter);
		View finishView = findViewById(R.id.new_sensor_version_installation_message);

		View currentConnectionView = findViewById(R.id.current_connection_container);

		setViewVisibility(currentConnectionView,
				showCurrentConnectionVisibility);
		setViewVisibility(startupView, isNewFirmwareVisibility);
		setViewVisibility(progressView, isNewFirmwareVisibility);
		setViewVisibility(finishView, isNewFirmwareVisibility);

	}

	/**
	 * Shows a dialog that tells the user that the sensor is disconnected.
	 */
	private void showDisconnectedDialog() {
		if (disconnectedDialog == null) {
			disconnectedDialog = createDisconnectedDialog();
		}

		if (isFinishing() || dataWrapper.isEnabled()
				|| dataWrapper.isFlashRequested()
				|| disconnectedDialog.isShowing()) {
			return;
		}

		try {
			disconnectedDialog.show();
		} catch (Exception e) {
			Logger.debug(TAG, e.getMessage());
		}
	}

	/**
	 * Creates a dialog in case the sensor is disconnected.
	 * 
	 * @return the dialog.
	 */
	private AlertDialog createDisconnectedDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.flash_sensor_disconnected_dialog_title));

		if (dataWrapper.isRegistrationMode()) {

			builder.setMessage(getString(R.string.flash_sensor_disconnected_dialog_registration_message));

		} else {
			builder.setMessage(getString(R.string.flash_sensor_disconnected_dialog_message));
		}

		builder.setPositiveButton(
				getString(R.string.flash_sensor_disconnected_dialog_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// we finished our work => move to main activity
						openMainActivity();

					}
				});
		builder.setCancelable(false);

		return builder.create();
	}

	private final void setViewVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean shouldShowTitle() {
		return dataWrapper.isRegistrationMode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// show an interrupt warning while the sensor is being flashed
		if ((SensorManager.getInstance().getAccessory() != null)
				&& (SensorManager.getInstance().getAccessory().getStatus() == SensorAccessory.Status.SETUP_SENSOR_FLASH)) {
			showInterruptDialog();
			return true;
		}

		return openMainActivity();
	}

	@Override
	protected boolean openMainActivity() {
		boolean result = super.openMainActivity();
		resetFlashState();

		return result;
	}

	private void resetFlashState() {
		dataWrapper.setEnabled(true);
		EventBus.getInstance().post(getApplicationContext(),
				EventType.SENSOR_FIRMWARE_UPDATE_FINISHED);
		EventBus.getInstance().unregister(eventHandler);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// show an interrupt warning while the sensor is being flashed
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (SensorManager.getInstance().getAccessory() != null)
				&& (SensorManager.getInstance().getAccessory().getStatus() == SensorAccessory.Status.SETUP_SENSOR_FLASH)) {
			showInterruptDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows an interrupt dialog.
	 */
	private void showInterruptDialog() {
		if (interruptDialog == null || !interruptDialog.isShowing()) {
			interruptDialog = createInterruptDialog();
			try {
				interruptDialog.show();
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Creates an interrupt dialog.
	 * 
	 * @return the interrupt dialog.
	 */
	private AlertDialog createInterruptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (dataWrapper.isRegistrationMode()) {

			builder.setTitle(getString(R.string.flash_interrupt_dialog_title));
			builder.setMessage(getString(R.string.flash_interrupt_registration_dialog_message));
			builder.setPositiveButton(
					getString(R.string.flash_interrupt_registration_dialog_positive_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing, dialog will be closed
						}

					});
			builder.setNegativeButton(
					R.string.flash_interrupt_dialog_negative_button,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SensorManager.getInstance().abortSetup();
							// we finished our work => move to main activity
							openMainActivity();
						}

					});

		} else {
			builder.setMessage(getString(R.string.flash_interrupt_dialog_message));
			builder.setPositiveButton(
					getString(R.string.flash_interrupt_dialog_positive_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing, dialog will be closed
						}

					});

		}
		builder.setCancelable(false);
		return builder.create();
	}
}

/*
 * Base activity that hosts a navigation drawer whose list shows either a main menu built from
 * resource arrays or the stored user accounts, depending on switchMode. initActionBar looks up the
 * header views, fills the drawer through refreshDrawer, then sets up the drawer toggle and shows a
 * first fragment. A list click in menu mode goes to showFragment, which reads event bus flags and
 * the active account to either show a blocking dialog, start an activity or replace the content of
 * frame_container. In account mode a click switches the active account unless a sensor is
 * connected. Click positions are resolved against whichever list populateMenu built last, so
 * switchMode and the list contents must change together.
 */
package de.weltalor.umd.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.SensorManager;
import de.weltalor.umd.accessory.sensor.bluetooth.BluetoothSensor.BluetoothAccessState;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.account.AccountSettings;
import de.weltalor.umd.activity.util.ActivityNavigator;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.common.AccountType;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.event.EventBus;
import de.weltalor.umd.event.EventType;
import de.weltalor.umd.menu.MenuAdapter;
import de.weltalor.umd.menu.model.DrawerMenuItem;
import de.weltalor.umd.menu.model.DrawerMenuItem.MenuItemBuilder;
import de.weltalor.umd.menu.model.DrawerMenuItem.MenuItemType;
import de.weltalor.umd.navigation.intent.IntentFactory;
import de.weltalor.umd.navigation.target.ActivityTarget;
import de.weltalor.umd.vo.UserAccountDataVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity registers itself for the header views and the drawer list, so onClick and
 * onItemClick are the only entry points for drawer input.
 */
public abstract class AbstractUmdNavigationDrawActivity
		extends
			AbstractUmdActivity
		implements
			OnClickListener,
			OnItemClickListener {

	/**
	 * Assigned in setupDrawer; onOptionsItemSelected and onConfigurationChanged dereference it and
	 * so rely on initActionBar having run.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private LinearLayout menuContainer;

	/**
	 * Reassigned on every setMenuAdapter call; switchActiveUser and showFragmentForTarget use its
	 * current adapter and checked state.
	 */
	private ListView menuList;

	private ImageView accountSwitch;

	/**
	 * Holds the last title passed to setTitle; the drawer callbacks put it back on the action bar
	 * when the drawer opens or closes.
	 */
	private CharSequence title;

	private TextView titleView;
	private TextView contentView;

	private EventBus eventBus;

	/**
	 * Used by showFragment to close the drawer after a delay.
	 */
	private Handler handler = new Handler();

	/**
	 * False shows the main menu and true shows the account list. Change it only through
	 * toggleSwitchMode, and call refreshDrawer afterwards so the list is rebuilt for the new
	 * mode.
	 */
	private boolean switchMode = false;

	/**
	 * eventBus is read by onAccountClicked, showFragment and the dialog helpers, so it has to be
	 * assigned before any drawer interaction.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get initialized instance
		eventBus = EventBus.getInstance();
	}

	@Override
	protected void initActionBar(Bundle savedInstanceState) {
		super.initActionBar(savedInstanceState);

		// setHeaderText and toggleSwitchMode dereference titleView, contentView and accountSwitch,
		// so these lookups must come before refreshDrawer.
		menuContainer = (LinearLayout) findViewById(R.id.menu_container);
		accountSwitch = (ImageView) findViewById(R.id.account_switch);
		titleView = (TextView) findViewById(R.id.title);
		contentView = (TextView) findViewById(R.id.content);

		// Set onClickListener for action bar
		setClickListenerById(R.id.account_switch, this);
		// All three header views share this handler, and onClick treats them alike: each click
		// toggles between main menu and account list.
		setClickListenerById(R.id.account_container, this);
		setClickListenerById(R.id.menu_container, this);

		// The list is filled before setupDrawer, because handleShowFragmentExtra may call
		// showFragment, which marks a row checked in menuList.
		refreshDrawer();

		// Setup drawer
		setupDrawer(savedInstanceState);
		// Runs after setupDrawer, which assigns drawerLayout.
		setDrawerShadow();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The same position means different things per mode: an index into the account list, or a
		// position handed unchanged to showFragment, where section header rows also count.
		if (switchMode) {
			onAccountClicked(position);
		} else {
			showFragment(position);
		}
	}

	private void onAccountClicked(int position) {
		// The sensor connection is one flag within the bus state bit set, tested with
		// EventType.isSet.
		int state = eventBus.getState();
		if (!EventType.isSet(state, EventType.SENSOR_CONNECTED)) {

			selectAccount(position);

		} else {
			// With a sensor connected the active account is left unchanged; the drawer returns to
			// the main menu and a message is shown.
			cancelSwitchUser();
		}
	}

	/**
	 * switching the user is not possible while the sensor is connected
	 */
	private void cancelSwitchUser() {

		// Only reached from account mode, so this flips back to the main menu before refreshDrawer
		// rebuilds the list.
		toggleSwitchMode();

		refreshDrawer();

		String message = getString(R.string.switch_user_user_temp_disabled);
		DialogUtil.showMessage(AbstractUmdNavigationDrawActivity.this, message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {

		// No own cases exist, so every other item goes to the superclass.
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void setMenuAdapter(List<DrawerMenuItem> menuItems) {
		menuList = (ListView) findViewById(R.id.list_slidermenu);
		// A new adapter is built from an array copy of the items on each call; later click
		// positions index into that array.
		MenuAdapter menuAdapter = new MenuAdapter(getApplicationContext(),
				R.layout.main_drawer_menu_item,
				menuItems.toArray(new DrawerMenuItem[menuItems.size()]));
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(this);
	}

	/**
	 * Header first, then list, both from the current active account and switchMode; callers run it
	 * after every mode or account change.
	 */
	protected void refreshDrawer() {
		updateAccountHeader();
		populateMenu();
	}

	protected final void updateAccountHeader() {
		try {
			AccountSettings accountSettings = new AccountSettings(
					getApplicationContext());
			// A negative stored id means no active account, and the header then keeps whatever
			// text it already showed.
			if (accountSettings.getActiveAccountId() > -1) {

				UserAccount activeUserAccount = AccountRepository
						.getActiveAccount(getApplicationContext());
				if (activeUserAccount != null
						&& activeUserAccount.isValid()) {
					setAccountHeader(activeUserAccount);
				} else {
					// Fallback when the active account is missing or invalid: show the main
					// account, and if that is unusable too, blank the title and report that no
					// valid account exists.
					AccountManager accountManager = AccountManager.getInstance();
					UserAccount mainUserAccount = accountManager
							.getMainAccount(getApplicationContext());
					if (mainUserAccount != null
							&& mainUserAccount.isValid()) {
						setAccountHeader(mainUserAccount);
					} else {
						setHeaderText("", getString(R.string.account_no_valid_account));
					}
				}
			}
		} catch (Exception e) {
			// Any failure reading settings or accounts is only logged, so drawer setup continues
			// with the header unchanged.
			Logger.error("AbstractUmdNavigationDrawActivity", e.getMessage(), e);
		}
	}

	private final void setAccountHeader(UserAccount account) {
		// The title defaults to the guest text and changes only for MAIN_USER accounts.
		String mainGuestUserText = getString(R.string.account_management_guest_user);
		if (account.getAccountType() == AccountType.MAIN_USER) {
			mainGuestUserText = getString(R.string.account_management_main_user);
		}
		setHeaderText(mainGuestUserText, account.getVehicleRegistrationMark());
	}

	private final void setHeaderText(String title, String content) {
		titleView.setText(title);
		// A null registration mark is shown as the no-licence-plate text.
		if (content == null) {
			content = getString(R.string.account_management_no_licence_plate_number);
		}
		contentView.setText(content);
	}

	private final void populateMenu() {
		// The list type depends only on switchMode at call time, so the mode must be flipped
		// before this runs.
		setMenuAdapter((switchMode) ? buildAccountList() : buildMainMenu());
	}

	private void setupDrawer(Bundle savedInstanceState) {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Both drawer callbacks restore the stored title; opening also calls collapseSoftKeys.
		drawerToggle = new ActionBarDrawerToggle(this, // host Activity
				drawerLayout, // DrawerLayout object
				R.string.navigation_drawer_open, // "open drawer" description
													// for accessibility
				R.string.navigation_drawer_close // "close drawer" description
													// for accessibility
		) {
			@Override
			public void onDrawerClosed(View view) {
				AbstractUmdNavigationDrawActivity.this.getSupportActionBar().setTitle(
						AbstractUmdNavigationDrawActivity.this.title);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				AbstractUmdNavigationDrawActivity.this.getSupportActionBar().setTitle(
						AbstractUmdNavigationDrawActivity.this.title);
				AbstractUmdNavigationDrawActivity.this.collapseSoftKeys();
			}

		};

		// Toggle instance is the drawer listener, so the open and close callbacks above fire.
		drawerLayout.setDrawerListener(drawerToggle);

		// Once all other view reorganizations are completed,
		// synchronize the state
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		// Runs last, after drawerLayout and drawerToggle exist, because showFragment posts a
		// runnable that reads drawerLayout.
		handleShowFragmentExtra(savedInstanceState, getIntent());
	}

	protected void handleShowFragmentExtra(Bundle savedInstanceState,
			Intent intent) {
		// Priority: an intent extra "ShowFragment" (position 1 if its value is missing), then
		// position 1 on a fresh start, then a saved "ShowFragment" key. The extra or key is
		// removed after use so a later call does not apply it again. A recreated activity with
		// neither shows no fragment here.
		if (intent != null && intent.hasExtra("ShowFragment")) {
			showFragment(intent.getIntExtra("ShowFragment", 1));
			intent.removeExtra("ShowFragment");
		} else if (savedInstanceState == null) {
			showFragment(1);
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey("ShowFragment")) {
			showFragment(savedInstanceState.getInt("ShowFragment"));
			savedInstanceState.remove("ShowFragment");
		}
	}

	private void setDrawerShadow() {
		// The shadow is set only when a drawer layout was found.
		if (drawerLayout != null) {
			/* Set the drawer shadow */
			drawerLayout.setDrawerShadow(
					R.drawable.navdrawer_shadow, Gravity.START);
		}
	}

	/**
	 * Account mode list: all main-user accounts first, then all guest accounts; each row carries
	 * its group name as title and the registration mark as subtitle.
	 */
	private List<DrawerMenuItem> buildAccountList() {
		List<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
		items.addAll(buildAccountItems(AccountType.MAIN_USER,
				getString(R.string.account_management_main_user)));
		items.addAll(buildAccountItems(AccountType.GUEST,
				getString(R.string.account_management_guest_user)));
		return items;
	}

	private List<DrawerMenuItem> buildAccountItems(AccountType accountType,
			String headerTitle) {
		List<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
		List<UserAccountDataVO> userAccounts = AccountRepository
				.getAccounts(getApplicationContext(), accountType);
		// A null result or null entries are skipped, so an account type without accounts adds no
		// rows.
		if (userAccounts != null) {
			for (UserAccountDataVO userAccountDataVO : userAccounts) {
				if (userAccountDataVO != null) {
					String label = userAccountDataVO.getVehicleRegistrationMark();
					if (label == null) {
						label = getString(R.string.account_management_no_licence_plate_number);
					}
					MenuItemBuilder builder = new MenuItemBuilder()
							.setTitle(headerTitle)
							.setSubtitle(label)
							.setType(MenuItemType.SINGLE_SECTION)
							.setUserAccount(userAccountDataVO)
							.setLayoutId(R.layout.main_drawer_useraccount_item)
							.setIconId(R.drawable.account_person)
							.setInRegistrationIconId(R.drawable.in_registration_account_person)
							.setInactiveIconId(R.drawable.deactive_account_person);
					// Invalid accounts stay listed but disabled.
					if (!userAccountDataVO.isValid()) {
						builder.setEnabled(false);
					}
					items.add(builder.build());
				}
			}
		}
		return items;
	}

	/**
	 * Index order here is the position order showFragment receives. Example: with three system
	 * titles, the system header is index 0, its entries 1 to 3, and the account header index 4.
	 */
	private List<DrawerMenuItem> buildMainMenu() {
		List<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
		items.addAll(buildSystemSection());
		items.addAll(buildAccountSection());
		items.add(buildSettingsItem());
		return items;
	}

	private List<DrawerMenuItem> buildSystemSection() {
		return buildSection(R.string.system, R.array.section_system_title,
				R.array.section_system_icons);
	}

	private List<DrawerMenuItem> buildAccountSection() {
		return buildSection(R.string.account, R.array.section_account_title,
				R.array.section_account_icons);
	}

	private DrawerMenuItem buildSettingsItem() {
		return buildSingleSection(R.array.single_section_settings_title,
				R.array.single_section_settings_icon);
	}

	private List<DrawerMenuItem> buildSection(int headerRes, int titleRes,
			int iconRes) {
		List<DrawerMenuItem> items = null;
		// The TypedArray has to be recycled; the finally block does so even if building throws.
		TypedArray icons = getResources().obtainTypedArray(iconRes);
		try {
			String[] titles = getResources().getStringArray(titleRes);
			// size is only a capacity hint; the header row makes the list one longer, so three
			// titles give four items.
			int size = 0;
			if (titles != null) {
				size = titles.length;
			}
			items = new ArrayList<DrawerMenuItem>(size);

			items.add(new MenuItemBuilder()
					.setTitle(getResources().getString(headerRes))
					.setType(MenuItemType.SECTION).setLayoutId(R.layout.main_drawer_section_item).build());
			// The active account is read once per section and used for every entry.
			UserAccount activeAccount = AccountRepository.getActiveAccount(getApplicationContext());
			for (int i = 0; i < titles.length; i++) {
				MenuItemBuilder builder = new MenuItemBuilder()
						.setTitle(titles[i]).setType(MenuItemType.ENTRY)
						.setLayoutId(R.layout.main_drawer_menu_item)
						.setIconId(icons.getResourceId(i, -1));
				String bluetoothMenuItemName = getString(R.string.sensor_registration_bluetooth_linking_name);
				String guestUserMenuItemName = getString(R.string.manage_guests_user_name);
				// Entries are matched by their displayed text against localized strings; the
				// Bluetooth-linking and manage-guests entries are disabled unless a valid active
				// account with a registration mark exists.
				if(titles[i].equals(bluetoothMenuItemName) || titles[i].equals(guestUserMenuItemName)) {
					if(activeAccount == null || 
							!activeAccount.isValid() ||
							activeAccount.getVehicleRegistrationMark() == null) {
						builder.setEnabled(false);						
					}
				}
				items.add(builder.build());
			}
		} finally {
			icons.recycle();
		}
		return items;
	}

	/**
	 * Builds one settings row from the first title and the first icon; the array is expected to
	 * hold at least one entry, and extra entries only produce a warning.
	 */
	private DrawerMenuItem buildSingleSection(int titleRes, int iconRes) {
		DrawerMenuItem item = null;
		TypedArray icons = getResources().obtainTypedArray(iconRes);
		try {
			String[] titles = getResources().getStringArray(titleRes);
			if (titles.length > 1) {
				Logger.warn(
						"AbstractUmdNavigationDrawActivity",
						String.format("Illegal number of single section items: %s",
								titles.length));
			}

			item = new MenuItemBuilder().setTitle(titles[0])
					.setType(MenuItemType.SINGLE_SECTION)
					.setLayoutId(R.layout.main_drawer_singlesection_item)
					.setIconId(icons.getResourceId(0, -1)).build();
		} finally {
			icons.recycle();
		}
		return item;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The superclass result decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Hide the soft keyboard
		View view = findViewById(R.id.frame_container);
		// Preparing the options menu hides the soft keyboard, using the window token of
		// frame_container.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		return super.onPrepareOptionsMenu(menu);
	}

	private void selectAccount(int position) {
		// Switch mode is left first, so the refreshDrawer call at the end shows the main menu
		// in every outcome.
		toggleSwitchMode();
		boolean succeeded = false;
		// Without an adapter the position cannot be resolved, so the switch counts as failed.
		if (menuList != null && menuList.getAdapter() != null) {
			succeeded = switchActiveUser(position);
		}
		if (succeeded) {
			// On success the new active account decides the destination: with a registration mark
			// the system overview fragment is shown, without one the registration mark screen is
			// started as a new task.
			String licensePlateNumber = AccountRepository
					.getActiveAccount(getApplicationContext()).getVehicleRegistrationMark();
			boolean hasLicensePlateNumber = licensePlateNumber != null;
			if (hasLicensePlateNumber) {
				showFragment(ActivityTarget.SYSTEM_OVERVIEW.getPosition());
			} else {
				ActivityNavigator.navigate(
						getApplicationContext(),
						ActivityTarget.VEHICLE_REGISTRATION_MARK,
						Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else {
			// A failing Toast is only logged, so refreshDrawer below still runs.
			try {
				Toast.makeText(getApplicationContext(),
						getString(R.string.account_switching_unknown_error),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Logger.error("AbstractUmdNavigationDrawActivity", e.getMessage());
			}
		}
		// Rebuilds the main menu in every outcome, because switchMode was flipped at the start.
		refreshDrawer();
	}

	private final void toggleSwitchMode() {
		// Flips the mode and sets the matching switch icon; callers must rebuild the list
		// afterwards.
		switchMode = !switchMode;
		int switchResourceId = (switchMode) ? R.drawable.account_selected
				: R.drawable.account_not_selected;
		accountSwitch.setImageResource(switchResourceId);
	}

	private boolean switchActiveUser(int position) {
		// The position is read from the current adapter, which holds the account list in switch
		// mode; rows without a user account give false.
		DrawerMenuItem menuItem = (DrawerMenuItem) menuList.getAdapter()
				.getItem(position);
		if (menuItem != null && menuItem.getUserAccount() != null) {
			try {
				AccountManager accountManager = AccountManager.getInstance();
				accountManager.setActiveAccount(
						getApplicationContext(),
						menuItem.getUserAccount());
				// CURRENT_USER_IS_ACTIVE is posted only when the chosen account's status is
				// ACTIVE, otherwise CURRENT_USER_IS_INACTIVE. An exception from setting the
				// account or posting makes the method return false.
				EventType changedActiveUserEventType = EventType.CURRENT_USER_IS_INACTIVE;
				if (menuItem.getUserAccount().getStatus() == AccountStatus.ACTIVE) {
					changedActiveUserEventType = EventType.CURRENT_USER_IS_ACTIVE;
				}
				eventBus.post(getApplicationContext(), changedActiveUserEventType);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public void showFragment(int position) {

		UserAccount activeUserAccount = AccountRepository
				.getActiveAccount(getApplicationContext());
		// The checks below run in fixed order and the first match wins; only when none applies is
		// the target opened.
		ActivityTarget target = ActivityTarget.fromPosition(position);
		int eventState = eventBus.getState();

		boolean isRegisterSensor = (target == ActivityTarget.REGISTER_SENSOR);
		boolean isRegistrationTarget = (target == ActivityTarget.REGISTER_SENSOR || target == ActivityTarget.ACCOUNT_DATA_REGISTRATION);
		boolean isGuestUserTarget = (target == ActivityTarget.MANAGE_GUEST_USER);
		boolean withSensorConnected = (EventType.isSet(eventState,
				EventType.SENSOR_CONNECTED) || EventType.isSet(
				eventState, EventType.SENSOR_BLUETOOTH_LINK_ESTABLISHED));
		boolean isInternationalPosition = EventType.isSet(eventState,
				EventType.INTERNATIONAL_POSITION)
				&& target == ActivityTarget.REGISTER_SENSOR;

		boolean appUpdateRequired = EventType.isSet(
				eventBus.getState(), EventType.APP_UPDATE_IS_REQUIRED);

		// Status values are bit flags; this tests that all NOT_VALID_YET bits are set in the
		// active account's status, blocking sensor registration for such accounts.
		if (isRegisterSensor && activeUserAccount != null
				&& (activeUserAccount.getStatus().getValue() & AccountStatus.NOT_VALID_YET
						.getValue()) == AccountStatus.NOT_VALID_YET.getValue()) {
			showTargetDisabledDialog(target);
		} else if (isRegistrationTarget && withSensorConnected
				&& (SensorManager.getInstance().getAccessState() == BluetoothAccessState.RESTRICTED_ACCESS)) {
			// A sensor counts as connected through either flag; registration is blocked only while
			// SensorManager reports restricted access.
			showRegistrationDisabledDialog(target);
		} else if (appUpdateRequired && (isRegistrationTarget)) {
			// A required app update blocks both registration targets whether or not a sensor is
			// connected.
			showRegistrationDisabledDialog(target);
		} else if (isInternationalPosition) {
			// isInternationalPosition already includes the REGISTER_SENSOR check, so the flag
			// affects no other target.
			showInternationalPositionDialog();
		} else if (isGuestUserTarget && activeUserAccount != null
				&& (activeUserAccount.getStatus().getValue() & AccountStatus.NOT_VALID_YET
						.getValue()) == AccountStatus.NOT_VALID_YET.getValue()) {
			// Same bit test as above, here blocking guest management.
			showGuestLockedDialog();
		} else {
			// DEBUGGING opens a separate activity; every other target replaces the fragment.
			if (target == ActivityTarget.DEBUGGING) {
				startActivityForTarget(position, target);
			} else {
				showFragmentForTarget(position, target);
			}
		}
		// The drawer is closed 250 ms later in every outcome, including after a dialog, and only
		// if it is still open.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (drawerLayout.isDrawerOpen(menuContainer)) {
					drawerLayout.closeDrawer(menuContainer);
				}
			}
		}, 250);
	}

	private void showGuestLockedDialog() {
		String message = getResources().getString(
				R.string.register_guest_user_locked_user);
		try {
			AlertDialog dialog = DialogUtil.createMessageDialog(
					AbstractUmdNavigationDrawActivity.this, message);
			// No dialog on a finishing activity; if creating or showing it throws, the same
			// message appears as a Toast.
			if (!isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG).show();
		}
	}

	private void showInternationalPositionDialog() {
		String message = getResources().getString(
				R.string.register_sensor_international_position);
		try {
			AlertDialog dialog = DialogUtil.createMessageDialog(
					AbstractUmdNavigationDrawActivity.this, message);
			if (!isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG).show();
		}
	}

	private void showTargetDisabledDialog(ActivityTarget target) {
		String message;
		// Only REGISTER_SENSOR gets its own text; any other target gets the generic disabled text.
		switch (target) {
		case REGISTER_SENSOR: {
			message = getResources().getString(
					R.string.register_sensor_user_invalid);
		}
			break;
		default: {
			message = getResources().getString(
					R.string.function_temp_disabled);

		}
			break;
		}
		try {
			AlertDialog dialog = DialogUtil.createMessageDialog(
					AbstractUmdNavigationDrawActivity.this, message);
			if (!isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG).show();
		}
	}

	private void showRegistrationDisabledDialog(ActivityTarget target) {
		String message;
		// The text depends on the target and on the app-update flag, read again from the bus.
		// Example: ACCOUNT_DATA_REGISTRATION with the flag set gives the critical-update text,
		// without it the temporary-disabled text.
		switch (target) {
		case REGISTER_SENSOR: {
			if (EventType.isSet(
					eventBus.getState(), EventType.APP_UPDATE_IS_REQUIRED)) {
				message = getResources()
						.getString(
								R.string.register_sensor_disabled_critical_app_update);
			} else {
				message = getResources().getString(
						R.string.register_sensor_temp_disabled);
			}
		}
			break;
		case ACCOUNT_DATA_REGISTRATION: {
			if (EventType.isSet(
					eventBus.getState(), EventType.APP_UPDATE_IS_REQUIRED)) {
				message = getResources()
						.getString(
								R.string.register_account_disabled_critical_app_update);
			} else {
				message = getResources().getString(
						R.string.register_account_temp_disabled);
			}
		}
			break;
		default: {
			message = getResources().getString(
					R.string.function_temp_disabled);

		}
			break;
		}
		// Same dialog-or-Toast handling as the other message helpers.
		try {
			AlertDialog dialog = DialogUtil.createMessageDialog(
					AbstractUmdNavigationDrawActivity.this, message);
			if (!isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG).show();
		}
	}

	private final void startActivityForTarget(int position,
			ActivityTarget target) {
		// The activity to start comes from IntentFactory for the target alone.
		Intent intent = IntentFactory.create(
				getApplicationContext(), target);
		startActivity(intent);
	}

	private final void showFragmentForTarget(int position,
			ActivityTarget target) {
		Fragment fragment = IntentFactory.createFragment(target);
		// With no fragment for the target nothing changes: checked row, title and content stay as
		// they were.
		if (fragment != null) {
			// Marks the clicked row and sets the title before the fragment replaces the content of
			// frame_container.
			menuList.setItemChecked(position, true);
			setTitle(IntentFactory.getTitle(
					getApplicationContext(), target));
			// Insert the fragment into the frame container
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager != null && fragment != null) {
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so the drawer callbacks can restore it.
		this.title = title;
		getSupportActionBar().setTitle(title);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware menu key opens or closes the drawer and consumes the event; other keys go
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Toggle the drawer with the menu key
			if (drawerLayout.isDrawerOpen(menuContainer)) {
				drawerLayout.closeDrawer(menuContainer);
			} else {
				drawerLayout.openDrawer(menuContainer);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		// Both branches toggle the mode and rebuild the drawer; a null view is ignored.
		if (view != null) {
			if (view.getId() == R.id.account_switch) {
				toggleAndRefresh();
			} else if ((view.getId() == R.id.menu_container)
					|| (view.getId() == R.id.account_container)) {
				toggleAndRefresh();
			}
		}
	}

	/**
	 * Keeps the required order: flip the mode first, then rebuild header and list for it.
	 */
	private void toggleAndRefresh() {
		toggleSwitchMode();
		refreshDrawer();
	}
}

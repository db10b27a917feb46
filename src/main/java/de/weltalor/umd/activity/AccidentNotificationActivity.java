package de.weltalor.umd.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountRepository;
import de.weltalor.umd.activity.util.AppInitializer;
import de.weltalor.umd.activity.util.ActivityIntents;
import de.weltalor.umd.activity.util.DialogUtil;
import de.weltalor.umd.common.ActivationMode;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.data.db.Database;
import de.weltalor.umd.data.db.model.UserAccount;
import de.weltalor.umd.env.CellInfoUtil;
import de.weltalor.umd.env.EnvironmentSettings;
import de.weltalor.umd.env.audio.AudioControl;
import de.weltalor.umd.env.audio.AudioControlImpl;
import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.settings.NotificationSettings;
import de.weltalor.umd.vo.CallMonitorSettingsVO;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationMapper;
import de.weltalor.umd.vo.LocationWrapperVO;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Emergency dialog with a countdown of 10 seconds.<br>
 * Within this time, the user can start the emergency call immediately or cancel it by pressing the cancel button or the back button.<br>
 * If nothing is pressed, the emergency call is started automatically when the countdown has run out.<br>
 * <p>
 * In case of no foreign country call, a cancellation stores the current time in milliseconds as last cancellation time.<br>
 */
public class AccidentNotificationActivity extends AbstractUmdActivity implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener {
    
    /**
     * Tag for logging purposes
     */
    private static final String TAG = "AccidentProgressActivity";
    
    /**
     * The pattern of alert vibration: 100ms off, 200ms on, repeated
     */
    private static final long[] vibratePattern = new long[] {100L, 200L};
    
    /**
     * The most recent locations stored as the track points of the alarm's event
     */
    private static final int TRACK_POINTS = 10;
    
    /**
     * Handler for {@code Runnable} runnables in the UI thread
     */
    private Handler             handler;
    
    /**
     * Android power manager for acquiring the wake lock
     */
    private PowerManager        powerManager;
    
    /**
     * Wake lock held while the emergency dialog is shown
     */
    private WakeLock            wakeLock;
    
    /**
     * Start time of the countdown in milliseconds
     */
    private long                startTime         = 0;
    
    /**
     * Defining a timer scheduling mechanism
     */
    private final Timer         timer             = new Timer("Countdown Timer");
    
    /**
     * Defining TimerTask for holding timed processing autonomously
     */
    private CountdownTask       countdownTask;
    
    /**
     * Time remaining text view for the actual countdown seconds to emergency proceed or not 
     */
    private TextView            timeRemainingView;
    
    /**
     * Progress bar view for the remaining seconds and the actual progress while the countdown is running up
     */
    private ProgressBar         progressBar;
    
    /**
     * The {@code Vibrator} for the alert vibration, initialized in {@code onCreate(Bundle)}
     */
    private Vibrator            vibrator;
    
    /**
     * Amount of countdown seconds until the emergency call is started
     */
    private int                 countdownSeconds;
    
    /**
     * The mode by which this activity was activated
     */
    private ActivationMode      activationType    = ActivationMode.NONE;
    
    /**
     * The media player which hold the alert sound
     */
    private MediaPlayer         mediaPlayer;

    /**
     * Manager for controlling the audio stream
     */
    private AudioControl        audioController;
    
    /**
     * Whether the audio routing was enabled and has to be disabled on release
     */
    private boolean             routingActive     = false;
    
    /**
     * Flags whether the international emergency number is called instead of the national one.
     * <p>
     * Note: In this case, no cancellation time is stored when the user cancels the dialog.<br>
     */
    private boolean             foreignCountryCall = false;
    
    /**
     * <b>Lifecycle</b>: Initialize the user interface and start the countdown through {@link AccidentNotificationActivity#startAlert()} 
     * 
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The header text comes from the launch extras and falls back to the saved bundle only
        // when there are no extras. The activation mode and the foreign-call flag below read the
        // extras alone, and default to NONE and false.
        super.onCreate(savedInstanceState);
        this.setContentView( R.layout.accident_notification );
        
        //------------------------------------------------------------------------------------------
        // Take values from extras when given, otherwise from a loaded bundle
        //------------------------------------------------------------------------------------------
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        this.initActionBar( extras != null ? extras : savedInstanceState );
        
        //------------------------------------------------------------------------------------------
        // Determine how the emergency dialog was activated
        //------------------------------------------------------------------------------------------
        this.activationType = ActivationMode.fromCode( extras != null ? extras.getInt("Activation", ActivationMode.NONE.getCode()) : ActivationMode.NONE.getCode() );
        
        //------------------------------------------------------------------------------------------
        // Whether to call the international emergency number
        //------------------------------------------------------------------------------------------
        this.foreignCountryCall = extras != null && extras.getBoolean("ForeignCountryCall");
        
        //------------------------------------------------------------------------------------------
        // Handler for posting UI updates to the main thread
        //------------------------------------------------------------------------------------------
        this.handler       = new Handler( Looper.getMainLooper() );
        // This must be assigned before acquireWakeLock runs, because the reflective userActivity
        // call there is invoked on this field and not on the method parameter.
        this.powerManager  = (PowerManager) this.getSystemService( Context.POWER_SERVICE );
        
        //------------------------------------------------------------------------------------------
        // Keep screen active while emergency window is active
        //------------------------------------------------------------------------------------------
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // The lock is taken before the countdown, sound and vibration start. releaseResources
        // releases it again.
        this.wakeLock             = this.acquireWakeLock( powerManager, activationType );
        
        //------------------------------------------------------------------------------------------
        // Initialize counting seconds text view, vibrator and progress bar
        //------------------------------------------------------------------------------------------
        this.timeRemainingView     = (TextView) findViewById( R.id.time_remaining );
        this.vibrator              = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
        // The progress bar maximum is set to this value, so progress = max - elapsed seconds runs
        // from 10 down to 0.
        this.countdownSeconds      = 10;
        this.progressBar           = (ProgressBar) findViewById( R.id.progress_bar );
        this.progressBar.setMax( this.countdownSeconds );
        // This must be set before startAlert, because CountdownTask measures elapsed
        // wall-clock time from it. The task's constructor therefore first shows 10 seconds left.
        this.startTime             = System.currentTimeMillis();
        
        //------------------------------------------------------------------------------------------
        // Prepare for playing the alert audio
        //------------------------------------------------------------------------------------------
        this.audioController       = new AudioControlImpl( getApplicationContext() );
        
        //------------------------------------------------------------------------------------------
        // Start countdown, alert sound and vibration
        //------------------------------------------------------------------------------------------
        this.startAlert();
    }
    
    /**
     * Acquire the wake lock for the emergency dialog and signal user activity to the power manager
     * 
     * @param powerManager
     * @param type the activation mode; in automatic mode the automatic wake lock is used
     * @return the acquired {@code PowerManager.WakeLock}, or {@code null} without power manager
     * 
     * @see {@link ActivityIntents#acquireAutomaticWakeLock(AbstractUmdActivity)}
     */
    private WakeLock acquireWakeLock(PowerManager powerManager, ActivationMode type) {
        WakeLock result = null;
        if ( powerManager != null ) {
            // In automatic mode the lock comes from ActivityIntents, and releaseResources also
            // releases it through ActivityIntents.
            if ( type == ActivationMode.AUTOMATIC ) {
                result = ActivityIntents.acquireAutomaticWakeLock( this );
            }
            else {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
                // ON_AFTER_RELEASE keeps it on for a while after release.
                result = powerManager.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "EmergencyWakelock" );
            }
            result.acquire();
            // Any failure of the reflective call is only logged, whether the class or method is
            // missing, access is denied or the invocation throws. The acquired lock is returned
            // anyway.
            try {
                // Hidden API, invoked by reflection to switch the screen on
                Class<?> classRef = Class.forName("android.os.PowerManager"); 
                Method userActivity = classRef.getDeclaredMethod("userActivity", new Class[]{ long.class, boolean.class }); 
                userActivity.invoke(this.powerManager, SystemClock.uptimeMillis(), false);
            }
            catch ( Exception e ) {
                Logger.error( TAG, e.getMessage(), e );
            }
        }
        return result;
    }

    /**
     * Enable the audio routing, set the stream volume, start the countdown, the alert sound and the vibration
     */
    private final void startAlert() {
        // The result is kept so that releaseResources disables routing only when this call
        // reported it enabled.
        this.routingActive = ActivityIntents.enableAudioRouting( this.audioController, this );
        // STREAM_MUSIC is raised to the maximum the controller reports for it, before the alert sound
        // starts.
        this.audioController.setStreamVolume( AudioManager.STREAM_MUSIC, this.audioController.getStreamMaxVolume( AudioManager.STREAM_MUSIC ), 0 );
        this.countdownTask = new CountdownTask( this.countdownSeconds, this.startTime );
        // The first tick comes after one second, then one every second. Fixed-rate ticks may run
        // late or bunched, so each tick recomputes elapsed seconds from startTime instead of
        // counting ticks.
        this.timer.scheduleAtFixedRate( this.countdownTask, 1000L, 1000L );
        this.playAlertSound();
        if ( this.vibrator != null ) {
            // Repeat index 0 restarts the pattern from its beginning, so vibration continues until
            // releaseResources cancels it.
            this.vibrator.vibrate( vibratePattern, 0 );
        }
    }

    /**
     * {@inheritDoc}<br>
     * <p>
     * Sets the header text and the onClick event listener for the buttons {@code R.id.immediately_call} and {@code R.id.cancel_call_button}.<br>
     */
    @Override
    protected void initActionBar(Bundle bundle) {
        super.initActionBar( bundle );
        // Without a bundle the header view keeps its layout text. A missing key or a null value
        // shows empty text.
        if ( bundle != null ) {
            String headerText = "";
            if ( bundle.containsKey("HeaderText") ) {
                headerText = bundle.getString("HeaderText");
            }
            ((TextView) findViewById(R.id.accident_header)).setText(headerText != null ? headerText : "");
        }
        // The button listeners are set even when no bundle is given.
        this.setClickListenerById( R.id.immediately_call, this );
        this.setClickListenerById( R.id.cancel_call_button, this );
    }
    
    /**
     * The onclick event call passed in here will be checked by the id of the view and see whether the event was fired by the controls: 
     * {@code R.id.immediately_call} or {@code R.id.cancel_call_button}.
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            if ( view.getId() == R.id.immediately_call ) {
                this.onImmediatelyCallClicked( view );
            }
            else if ( view.getId() == R.id.cancel_call_button ) {
                this.onCancelCallClicked( view );
            }
        }
    }
    
    /**
     * Event is fired when the user wants to start the emergency call immediately
     * 
     * @param view the clicked view
     */
    private final void onImmediatelyCallClicked( View view ) {
        resolveAlert( true );
    }
    
    /**
     * Event is fired when the user cancelled the action. Emergency Notification Window will be forwarded to the main activity.
     * 
     * @see AccidentNotificationActivity#resolveAlert(boolean)
     */
    private final void onCancelCallClicked(View view) {
        resolveAlert( false );
    }
    
    /**
     * Handles the decision about the emergency call, releases the resources and either finishes this activity 
     * or opens the main activity.
     * 
     * @param isStart is true when the emergency call shall be started.
     */
    private void resolveAlert( boolean isStart ) {
        // Both branches finish this screen, so a tick queued before a cancel resolves nothing.
        if ( this.isFinishing() ) {
            return;
        }
        // The decision is handled first, so the call is dialled or the cancellation time stored
        // before sound, vibration, timer and locks are released.
        this.handleCallDecision( isStart );
        this.storeEvent( !isStart );
        this.releaseResources();
        // Accepting only finishes this screen, while cancelling leads to the main activity.
        if ( isStart ) {
            this.finish();
        }
        else {
            this.openMainActivity();
        }
    }
    
    /**
     * Starts the call monitoring service and dials the emergency number when accepted.<br>
     * Otherwise, without foreign country call, the current time is stored as last cancellation time.
     * 
     * @param accept whether the emergency call shall be started
     */
    private void handleCallDecision( boolean accept ) {
        if ( accept ) {
            // The monitoring service is started in ALERTCALL mode before the number is dialled.
            final CallMonitorSettingsVO callMonitorSettings = new CallMonitorSettingsVO.Builder( CallMonitorSettingsVO.Mode.ALERTCALL ).build();
            Intent alertCallService = new Intent( getApplicationContext(), CallMonitoringService.class );
            alertCallService.putExtra( "callMonitorSettings", callMonitorSettings );
            this.startService( alertCallService );
            // The international number is used only when the launch extras set ForeignCountryCall.
            String emergencyCall = this.foreignCountryCall ? this.getResources().getString( R.string.accident_int_call_number ) : this.getResources().getString( R.string.emergency_call_number );
            DialogUtil.dialNumber( this.getApplicationContext(), emergencyCall );
        }
        //-------------------------------------------------------------
        // Block further accident emergency notifications by time stamp
        //-------------------------------------------------------------
        else if ( !this.foreignCountryCall ) {
            // Cancelling a foreign country call stores no time stamp, so it does not block later
            // notifications.
            NotificationSettings.getInstance().setLastNotificationTime( System.currentTimeMillis() );
        }
    }
    
    /**
     * Stores the alarm as an emergency event: its activation mode, whether it was cancelled, the time it was raised,
     * the active account's vehicle registration mark, the phone's latest location and its recent locations as the
     * event's track points (oldest first). A failure is logged, the alarm goes on.
     * 
     * @param cancelled whether the user cancelled the alarm
     */
    private void storeEvent( boolean cancelled ) {
        try {
            EmergencyEventDataVO event = new EmergencyEventDataVO();
            event.setActivationMode( this.activationType );
            event.setCancelled( cancelled );
            event.setEventDate( this.startTime );
            UserAccount account = AccountRepository.getActiveAccount( this );
            event.setVehicleRegistrationMark( account != null ? account.getVehicleRegistrationMark() : null );
            CellInfoUtil locations = AppInitializer.getInstance().getLocationGuardian();
            Location latest = locations == null ? null : locations.getLastLocation();
            if ( latest == null && locations != null ) {
                latest = locations.getCurrentLocation();
            }
            event.setLocationData( latest != null ? LocationMapper.fromLocation( latest ) : null );
            Database database = Database.getInstance( this );
            database.getEventTable().insert( event );
            for ( LocationWrapperVO trackPoint : locations == null ? new LocationWrapperVO[0] : locations.getRecentLocations( TRACK_POINTS, true ) ) {
                database.getTrackPointTable().insert( event.getId(), LocationMapper.fromLocation( trackPoint.getLocation() ) );
            }
        }
        catch ( Exception e ) {
            Logger.error( TAG, e.getMessage(), e );
        }
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * When the BACK button is pressed the alert is cancelled and the main activity is opened.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean result = false;
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            this.resolveAlert( false );
            // Returning true consumes BACK, so the default back handling does not run as well as
            // resolveAlert.
            result = true;
        }
        else {
            super.onKeyDown( keyCode, event );
        }
        return result;
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
    
    /**
     * Plays the alert sound; falls back to {@code MediaPlayer.create} when preparing the player fails.
     */
    private final void playAlertSound() {
        mediaPlayer = new MediaPlayer();
        final Uri alertResourceUri = this.getAlertSoundUri();
        try {
            mediaPlayer.setDataSource( this.getApplicationContext(), alertResourceUri );
            // The stream type has to be set before prepare(). When the alert stream is enabled,
            // the player keeps its default stream.
            if ( !EnvironmentSettings.getInstance().isAlertStreamEnabled() ) {
                mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch ( Exception e ) {
            Logger.error( TAG, e.getMessage(), e );
            mediaPlayer.release();
            // MediaPlayer.create prepares the player itself and returns null on failure, in which
            // case no sound plays.
            mediaPlayer = MediaPlayer.create( getApplicationContext(), alertResourceUri );
            if ( mediaPlayer != null ) { 
                mediaPlayer.start();
            }
        }
    }
    
    /**
     * Determines the ringtone to get played on alert, falling back to the alarm sound
     * 
     * @return URI for the alert sound
     */
    private final Uri getAlertSoundUri() {
        Uri result = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
        // The alarm sound is used only when no default ringtone URI is returned.
        if ( result == null ) {
            result = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
        }
        return result;
    }
    
    /**
     * Stops timer, sound and vibration and releases audio routing and wake locks
     */
    private void releaseResources() {
        // A failure in this block skips its remaining steps, but the finally part still releases
        // audio routing and wake locks.
        try {
            timer.cancel();
            countdownTask.cancel();
            this.stopAlertSound();
            if ( vibrator != null ) {
                vibrator.cancel();
            }
        }
        catch ( Exception e ) {
            Logger.warn( TAG, e.getMessage(), e );
        }
        finally {
            if ( this.routingActive ) {
                ActivityIntents.disableAudioRouting( this.audioController, this );
            }
            if ( activationType == ActivationMode.AUTOMATIC ) {
                ActivityIntents.releaseAutomaticWakeLock( this );
            }
            // A failed release is logged and not rethrown.
            try {
                 if ( wakeLock != null ) {
                     wakeLock.release();
                 }
            }
            catch ( Exception e ) {
                Logger.warn( TAG, e.getMessage(), e );
            }
        }
    }
    
    /**
     * Stop playing the alert sound and release the media player
     */
    private final void stopAlertSound() {
        if ( mediaPlayer != null ) {
            try {
                // stop() is called only while the player is playing. release() in finally runs
                // even when stop or reset throws, and setting the field to null makes a second
                // call a no-op.
                if ( mediaPlayer.isPlaying() ) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
            }
            catch ( Exception e ) {
                Logger.warn( TAG, e.getMessage(), e );
            }
            finally {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
    
    /**
     * Timer task counting down the seconds and starting the emergency call when the time is up.
     * <p>
     * Note: This task runs in the timer thread, so the UI updates are posted to the {@link AccidentNotificationActivity#handler}<br>
     */
    private class CountdownTask extends TimerTask {
        
        private boolean timeUpFired = false;
        private final long totalSeconds;
        private final long startMillis;
        private long elapsedSeconds;
        
        public CountdownTask( long totalSeconds, long startMillis ) {
            this.totalSeconds = totalSeconds;
            this.startMillis = startMillis;
            // Integer division truncates, so 9,999 ms elapsed gives 9 and 10,000 ms gives 10.
            elapsedSeconds = (System.currentTimeMillis() - this.startMillis) / 1000;
            this.updateDisplay();
        }
        
        @Override
        public void run() {
            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000;
            this.updateDisplay();
            // Ticks keep firing after the time is up until releaseResources cancels the timer, so
            // several posts can be queued.
            if ( elapsedSeconds >= totalSeconds ) {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        // timeUpFired is only read and written on the main thread. It keeps a
                        // queued second post from resolving the alert again, and resolveAlert
                        // ignores a post queued before the user resolved it.
                        if ( timeUpFired == false ) {
                            resolveAlert( true );
                        }
                        timeUpFired = true;
                    }
                } );
            }
        }
        
        /**
         * Updates the view to display how much time is left
         */
        private void updateDisplay() {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // The runnable reads elapsedSeconds when it runs on the main thread, not when it
                    // was posted. For example, 3 seconds elapsed gives progress 7 of 10 and the
                    // text "7".
                    progressBar.setProgress( progressBar.getMax() - (int) elapsedSeconds );
                    long secondsLeft = totalSeconds - elapsedSeconds;
                    // Past zero the text keeps its last value instead of showing a negative count.
                    if ( secondsLeft >= 0 ) {
                        String timeString = String.valueOf( secondsLeft );
                        timeRemainingView.setText( String.format( getResources().getString( R.string.accident_detection_emergency_central_contact ), timeString ) );
                    }
                }
            } );
        }
    };

}

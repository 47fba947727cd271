/*
 * Main screen of a GPS distance tool. It binds to LocationService and polls it on a worker thread
 * every DELAY ms through DrawLocationTask, which posts DrawLocationData snapshots to AppHandler on
 * the main thread to redraw the coordinates, satellite icon, set-point button and distance texts
 * in the chosen unit system. Touching ivSetPoint sets the start point and then the end point on
 * the service, while a chronometer is started and then frozen; its state is carried across
 * recreation through the saved-instance bundle. The service connection, intent and service
 * reference are kept in the fragment's AppRefs so a recreated activity reuses them. The menu exit,
 * a double back press and the PARAM_FINISH flag all mark the service to die, stop it, and open
 * location settings if GPS is still on.
 */
package org.dallevo.instrumentx;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dallevo.instrumentx.persistence.AppRefs;
import org.dallevo.instrumentx.persistence.ConverterUtil;
import org.dallevo.instrumentx.persistence.Dialoger;
import org.dallevo.instrumentx.persistence.SnackTools;
import org.dallevo.instrumentx.persistence.TypeSystem;

public class MainActivity extends ActionBarActivity implements View.OnTouchListener {

	/**
	 * Polling interval in milliseconds handed to DrawLocationTask in onStart, so the screen
	 * refreshes about twice a second.
	 */
	private static final int DELAY = 500;
    /**
     * Preference key in "instrumentXSettings"; when true, onStart and onResume call onBackPressed,
     * which takes its finishing branch and resets the flag to false.
     */
    public static final String PARAM_FINISH = "paramFinish";
    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String CHRONOMETER_VALUE = "chronometerValue";
    private static final String CHRONOMETER_VALUE_STR = "chronometerValueStr";
    private static final String CHRONOMETER_STATE = "chronometerState";
    /**
     * Chronometer states; the current one decides which values onSaveInstanceState stores and
     * whether onRestoreInstanceState restarts ticking.
     */
    private static final int CHRONOMETER_STATE_RESET = 1;
    private static final int CHRONOMETER_STATE_PLAYING = 2;
    private static final int CHRONOMETER_STATE_END = 3;
    private Toolbar toolbar;
    private Intent intentService;
    private ServiceConnection serviceConnection;
    private LocationService locationService;
    private ImageView ivSatellite, ivSetPoint;
    private TextView tvLatitude, tvLongitude, tvPeremeschenie, tvPutS;
    private LinearLayout llMain;
    private DrawLocationTask locationTask;
    private ExecutorService executorService;
    private AppHandler handler;
    private RetainFragment retainFragment;
    /**
     * Back presses counted inside the 500 ms window of onBackPressed; a count of 2 exits.
     */
    private int countBack;
    /**
     * Unit system read in onResume (TypeSystem.TWICE by default) and used by getTxtRelocation and
     * getTxtPathLength.
     */
    private int typeSystem;
    private AnimationDrawable animDraw;
    /**
     * Written by TimerTask on a background thread and read by AppHandler on the main thread, hence
     * volatile; while true, the handler leaves the button background alone so a press or reset
     * animation is not replaced mid-play.
     */
    private volatile boolean isAnimPlaing;
    private SoundPool soundsStart;
    private int sSetPoint;
    private Chronometer chronometer;
    /**
     * Chronometer base (an elapsedRealtime value) captured when the end point is set, restored
     * after recreation.
     */
    private long chronometerValue;
    /**
     * Chronometer text frozen at the end point, so a recreated activity can show the same final
     * time.
     */
    private String chronometerValueStr;
    private int chronometerState;
    private LinearLayout llInfoBlock;

    @Override
   	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.activity_main);	
   		// Fresh defaults; onRestoreInstanceState runs later, after onStart, and overwrites
   		// chronometerState when a bundle exists.
   		isAnimPlaing = false;
        chronometerState = CHRONOMETER_STATE_RESET;
   		llMain = (LinearLayout) findViewById(R.id.llMain);
        // A new instance has this field null, so the fragment declared in the layout is looked up
        // by id; its AppRefs is the holder that lets a recreated activity reuse the connection,
        // intent and service.
        if (retainFragment == null) {
            retainFragment = (RetainFragment) getFragmentManager().findFragmentById(R.id.retain_fragment);
        }
        if (retainFragment != null && retainFragment.getAppRefs() == null) {
            retainFragment.setAppRefs(new AppRefs());
        }
        // Reusing the stored connection keeps bindService in onStart and unbindService in onStop
        // working on the same object that receives onServiceConnected.
        if (retainFragment.getAppRefs() != null && retainFragment.getAppRefs().getServiceConnection() != null && serviceConnection == null) {
            serviceConnection = retainFragment.getAppRefs().getServiceConnection();
        }
        // First creation only: make the connection and store it so later instances find it.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnectionImpl();
            retainFragment.getAppRefs().setServiceConnection(serviceConnection);
        }
        // Handler() binds to the looper of the creating thread, here the main thread, so
        // handleMessage can touch views.
        handler = new AppHandler();
        // A service already known from AppRefs makes onStart skip startService and only bind.
        if (retainFragment.getAppRefs() != null && retainFragment.getAppRefs().getLocationService() != null && locationService == null) {
            locationService = retainFragment.getAppRefs().getLocationService();
        }
        if (retainFragment.getAppRefs() != null && retainFragment.getAppRefs().getIntentService() != null && intentService == null) {
            intentService = retainFragment.getAppRefs().getIntentService();
        }
        // The intent is created once and stored, so startService, bindService and stopService all
        // use the same one.
        if (intentService == null) {
            intentService = new Intent(this, LocationService.class);
            retainFragment.getAppRefs().setIntentService(intentService);
        }
       // Up to 10 simultaneous streams; sSetPoint is the sound id played at rate 1.5 on each point
       // press.
       soundsStart = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
       sSetPoint = soundsStart.load(this, R.raw.setpoint, 1);
   		ivSetPoint = (ImageView) findViewById(R.id.ivSetPoint);
   		ivSetPoint.setOnTouchListener(this);
   		ivSatellite = (ImageView) findViewById(R.id.ivSatellite);
   		tvLatitude = (TextView) findViewById(R.id.tvLatitude);
   		tvLongitude = (TextView) findViewById(R.id.tvLongitude);
   		tvPeremeschenie = (TextView) findViewById(R.id.tvPeremeschenie);
   		tvPutS = (TextView) findViewById(R.id.tvPutS);
        llInfoBlock = (LinearLayout) findViewById(R.id.llInfoBlock);
            // nextInt(2) gives 0 or 1, so promo and rate block each get half the launches; either
            // may add nothing if its own conditions fail.
            switch (new Random().nextInt(2)) {
                case 0:

                    setPromo(llInfoBlock);

                    break;
                case 1:

                    setRate(llInfoBlock);

                    break;
            }
        // The GPS check waits 1 s normally; on first launch it waits 17 s, the length of
        // trainFirstStart's sequence (2 + 3 + 3 + 3 + 3 + 3 seconds), so the dialog appears after
        // the hints.
        int delayTime = 1 * 1000;
        // preFirstStart defaults to true and is committed as false at once, so the training
        // overlay runs on the first launch only.
        if (getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getBoolean("preFirstStart", true)) {
            SharedPreferences.Editor editor = getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).edit();
            editor.putBoolean("preFirstStart", false);
            editor.commit();
            delayTime = 17 * 1000;
            trainFirstStart();
        }
        // Created on the main thread, so the delayed check runs where showDialog may be called.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                    // LOCATION_PROVIDERS_ALLOWED lists the enabled providers. When "gps" is not
                    // among them, Dialoger's GPS_ON dialog is shown.
                    if (!Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
                        MainActivity.this.showDialog(Dialoger.TypeDialog.GPS_ON);
                    }

            }
        }, delayTime);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        // The chronometer text is drawn with a font loaded from the app's assets.
        chronometer.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/GjPs1PT3.ttf"));
   	}

    /**
     * Adds a rating bar to the info block when online and preShowRate is still true; the first
     * rating change clears the flag and opens the store page, so the block stops appearing after
     * one rating.
     */
    private void setRate(LinearLayout llInfoBlock) {



        if (llInfoBlock != null && isOnLine() && getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getBoolean("preShowRate", true)) {
            // With a non-null root, inflate attaches the layout and returns that root, so the
            // lookup below searches the whole info block.
            View result = getLayoutInflater().inflate(R.layout.rate, llInfoBlock);
            RatingBar ratingBar = (RatingBar) result.findViewById(R.id.ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    SharedPreferences.Editor editor = getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("preShowRate", false);
                    editor.commit();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.dallevo.instrumentx.new")));
                    MainActivity.this.overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
                }
            });
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network yields false.
     */
    public boolean isOnLine() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Shown only when the locale country is "RU", the device is online and preShowPromo is still
     * true; tapping the block opens the store page, and the close icon hides it and clears the
     * flag for good.
     */
    private void setPromo(final LinearLayout llInfoBlock) {
        if(getResources().getConfiguration().locale.getCountry().equals("RU") && isOnLine() && llInfoBlock != null && getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getBoolean("preShowPromo", true)) {
            llInfoBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=me.vdorogu")));
                    MainActivity.this.overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
                }
            });
            // The click listener is set on llInfoBlock itself, so a tap anywhere on the block
            // except the close icon follows the link.
            View result = getLayoutInflater ().inflate(R.layout.promo, llInfoBlock);
            ImageView ivClosePromo = (ImageView) result.findViewById(R.id.ivClosePromo);
            ivClosePromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    llInfoBlock.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("preShowPromo", false);
                    editor.commit();
                }
            });
        }
    }



    /**
     * Called from every onResume, so the toolbar is set as the action bar again on each return to
     * the screen.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Invoked by showDialog, e.g. with Dialoger.TypeDialog.GPS_ON from the delayed check in
     * onCreate; Dialoger builds the dialog for the id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return Dialoger.createDialog(MainActivity.this, id);
    } 
    
    /**
     * What is saved depends on the chronometer state: RESET stores 0 and "" so restore starts from
     * now; PLAYING stores only the base, and since elapsedRealtime keeps running the restored
     * chronometer continues from the original start; END stores the frozen base and text.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        switch (chronometerState) {
            case CHRONOMETER_STATE_RESET:
                outState.putLong(CHRONOMETER_VALUE, 0);
                outState.putString(CHRONOMETER_VALUE_STR, "");
                break;
            case CHRONOMETER_STATE_PLAYING:
                outState.putLong(CHRONOMETER_VALUE, chronometer.getBase());
                break;
            case CHRONOMETER_STATE_END:
                outState.putLong(CHRONOMETER_VALUE, chronometerValue);
                outState.putString(CHRONOMETER_VALUE_STR, chronometerValueStr);
                break;
        }
        outState.putInt(CHRONOMETER_STATE, chronometerState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        // In PLAYING state no string was saved, so chronometerValueStr is null and
        // TextUtils.isEmpty skips setting text, letting the running chronometer draw its own.
        chronometerValue = savedInstanceState.getLong(CHRONOMETER_VALUE);
        chronometerValueStr = savedInstanceState.getString(CHRONOMETER_VALUE_STR);
        chronometerState = savedInstanceState.getInt(CHRONOMETER_STATE);
        // Zero marks the RESET state; using the current time makes the chronometer show zero
        // elapsed.
        if (chronometerValue == 0) {
            chronometerValue = SystemClock.elapsedRealtime();
        }
        //установим время начала
        chronometer.setBase(SystemClock.elapsedRealtime());
        //присвоим время
        chronometer.setBase(chronometerValue);
        //отобразим тот текст который был в кнроноетре
        if (!TextUtils.isEmpty(chronometerValueStr)) {
            chronometer.setText(chronometerValueStr);
        }
        // Only PLAYING resumes ticking; stop keeps END showing the restored text and RESET showing
        // zero.
        if (chronometerState == CHRONOMETER_STATE_PLAYING) {
            chronometer.start();
        } else {
            chronometer.stop();
        }
    }

    /**
     * startService only when no service reference is known; bindService with flags 0 does not
     * create the service, so binding relies on it having been started.
     */
    @Override
   	protected void onStart() {  		
   		super.onStart();
        if (locationService == null) {
            startService(intentService);
        }
        bindService(intentService, serviceConnection, 0);
        // A new task and a new single-thread executor are made on each start because onStop shuts
        // the previous executor down.
        locationTask = new DrawLocationTask(DELAY);
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(locationTask);
        // Also checked in onResume, so a finish request is honoured on both entry points.
        if (getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getBoolean(PARAM_FINISH, false)) {
            onBackPressed();
        }
   	}

    @Override
    protected void onResume() {
        super.onResume();
        initToolbar();
        // Re-read on every resume so a unit change made in SettingsActivity applies on return.
        typeSystem = getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getInt("typeSystem", TypeSystem.TWICE);
        if (getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getBoolean(PARAM_FINISH, false)) {
            onBackPressed();
        }
    }

    @Override
   	protected void onStop() {
   		// Pairs with bindService in onStart using the same connection object.
   		unbindService(serviceConnection);
   		// The interrupt ends DrawLocationTask, so no poller outlives this start.
   		executorService.shutdownNow();
   		// Cleared so the next onStart builds a fresh task and executor.
   		locationTask = null;
   		executorService = null;   		
   		super.onStop();
   	}

	/**
	 * Returns true for every event so the view keeps receiving the gesture; without consuming
	 * ACTION_DOWN, ACTION_UP would never arrive here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
		switch (v.getId()) {
		
		case R.id.ivSetPoint:		
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// First press: no start point yet. The start point and chronometer are set only
				// when the service has a current fix, but the animation and sound play either way.
				if (locationService != null && !locationService.isSetStartPoint()) {	
					if (locationService != null && locationService.getLocationNow() != null) {
						locationService.setStartPoint();
                        // A base of now makes the chronometer count from zero.
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                        chronometerState = CHRONOMETER_STATE_PLAYING;
						SnackTools.showSnack(this, llMain, SnackTools.SNACK_SUCCESS, getString(R.string.hint_start_point_set));
					} 
					ivSetPoint.setBackgroundResource(R.drawable.btn_state1);			
					ivSetPoint.invalidate();			
					animDraw = (AnimationDrawable) ivSetPoint.getBackground();
					animDraw.start();
					// Keeps isAnimPlaing true for 130 ms so AppHandler does not overwrite the
					// animated background.
					new TimerTask().execute(130);
					soundsStart.play(sSetPoint, 1, 1, 0, 0, 1.5f);
				} else if (locationService != null && locationService.isSetStartPoint() && !locationService.isSetEndPoint()) {
					if (locationService != null && locationService.isSetStartPoint()) {
						locationService.setEndPoint();
                        // Base and shown text are captured before stopping so onSaveInstanceState
                        // can store them in END state.
                        chronometerValue = chronometer.getBase();
                        chronometerValueStr = (String) chronometer.getText();
                        chronometer.stop();
                        chronometerState = CHRONOMETER_STATE_END;
						SnackTools.showSnack(this, llMain, SnackTools.SNACK_SUCCESS, getString(R.string.hint_end_point_set));
					} 					
					ivSetPoint.setBackgroundResource(R.drawable.btn_state2);			
					animDraw = (AnimationDrawable) ivSetPoint.getBackground();
					animDraw.start();
					// The end-point animation is guarded for 120 ms.
					new TimerTask().execute(120);
					soundsStart.play(sSetPoint, 1, 1, 0, 0, 1.5f);
				}				
				break;

			// On release without a service or fix, the button returns to btn_0 and an error snack
			// is shown, undoing the animation started on press.
			case MotionEvent.ACTION_UP:
				if (locationService == null || locationService.getLocationNow() == null) {
					ivSetPoint.setBackgroundResource(R.drawable.btn_0);
					SnackTools.showSnack(this, llMain, SnackTools.SNACK_ERROR, getString(R.string.sputnik_founding));
				}			
				break;
			}	
			break;
		}	
		return true;
	}

   	@Override
   	public void onDestroy() {
   		// The sound pool is released only here, matching its creation in onCreate.
   		soundsStart.release();
   		super.onDestroy();
   	}
   	
   	/**
   	 * Formats a distance given in meters as newline-separated lines: METRIC gives meters and
   	 * kilometers, IMPERIAL miles, yards and feet, TWICE all five; each value is passed to
   	 * ConverterUtil with 2 as the second argument, and an unknown typeSystem yields "".
   	 */
   	private String getTxtRelocation(double rel) {
   		String result = "";
   		switch (typeSystem) {
   		case TypeSystem.METRIC:
   			result = ConverterUtil.cutValueStr(rel, 2) + " " + getString(R.string.metrs) + "\n"
    		+ ConverterUtil.toKmStr(rel, 2) + " " + getString(R.string.kilometers);
   			break;
   		case TypeSystem.IMPERIAL:
   	   		result = ConverterUtil.toMlStr(rel, 2) + " " + getString(R.string.miles) + "\n"
    		+ ConverterUtil.toYaStr(rel, 2) + " " + getString(R.string.yards) + "\n"
    		+ ConverterUtil.toFtStr(rel, 2) + " " + getString(R.string.foots);   		
    		break;
   		case TypeSystem.TWICE:
   	   		result = ConverterUtil.cutValueStr(rel, 2) + " " + getString(R.string.metrs) + "\n"
    		+ ConverterUtil.toKmStr(rel, 2) + " " + getString(R.string.kilometers) + "\n"
    		+ ConverterUtil.toMlStr(rel, 2) + " " + getString(R.string.miles) + "\n"
    		+ ConverterUtil.toYaStr(rel, 2) + " " + getString(R.string.yards) + "\n"
    		+ ConverterUtil.toFtStr(rel, 2) + " " + getString(R.string.foots);   		
    		break;
   		}   		
   		return result;
   	}
   	
   	/**
   	 * Same layout as getTxtRelocation, applied to the accumulated path length.
   	 */
   	private String getTxtPathLength(double pth) {
   		String result = "";
   		switch (typeSystem) {
   		case TypeSystem.METRIC:
   			result = ConverterUtil.cutValueStr(pth, 2) + " " + getString(R.string.metrs) + "\n"
    		+ ConverterUtil.toKmStr(pth, 2) + " " + getString(R.string.kilometers);
   			break;
   		case TypeSystem.IMPERIAL:
   	   		result = ConverterUtil.toMlStr(pth, 2) + " " + getString(R.string.miles) + "\n"
    		+ ConverterUtil.toYaStr(pth, 2) + " " + getString(R.string.yards) + "\n"
    		+ ConverterUtil.toFtStr(pth, 2) + " " + getString(R.string.foots);   		
    		break;
   		case TypeSystem.TWICE:
   	   		result = ConverterUtil.cutValueStr(pth, 2) + " " + getString(R.string.metrs) + "\n"
    		+ ConverterUtil.toKmStr(pth, 2) + " " + getString(R.string.kilometers) + "\n"
    		+ ConverterUtil.toMlStr(pth, 2) + " " + getString(R.string.miles) + "\n"
    		+ ConverterUtil.toYaStr(pth, 2) + " " + getString(R.string.yards) + "\n"
    		+ ConverterUtil.toFtStr(pth, 2) + " " + getString(R.string.foots);   		
    		break;
   		}
   		return result;
   	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Settings and About only set an intent that is started after the switch; Reset and Exit act
     * directly inside their cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent = null;
    	switch (item.getItemId()) {
    	case R.id.item_reset:
    		// The reset animation and its guard time depend on state: start only gives
    		// btn_state1_reset for 130 ms, start and end give btn_state2_reset for 240 ms, and
    		// with no start point the case breaks without changing anything.
    		int delayReset = 0;
    		if (locationService != null && locationService.isSetStartPoint() && !locationService.isSetEndPoint()) {
    			ivSetPoint.setBackgroundResource(R.drawable.btn_state1_reset);
    			delayReset = 130;
    		} else if (locationService != null && locationService.isSetStartPoint() && locationService.isSetEndPoint()) {
    			ivSetPoint.setBackgroundResource(R.drawable.btn_state2_reset);
    			delayReset = 240;
    		} else {
    			break;
    		}
    		if (locationService != null) {
                // The end point is cleared before the start point.
                locationService.resetEndPoint();
                locationService.resetStartPoint();
            }
    		ivSetPoint.invalidate();			
			animDraw = (AnimationDrawable) ivSetPoint.getBackground();
			animDraw.start();
			new TimerTask().execute(delayReset);
    		// The distance fields go back to their hint texts; AppHandler rewrites them only while
    		// a start point is set or an animation is playing.
    		tvPeremeschenie.setText(getResources().getString(R.string.what_is_peremeschenie));
    		tvPutS.setText(getResources().getString(R.string.what_is_put));
            // The chronometer returns to RESET with a base of now, and the frozen text is dropped
            // so a later save stores nothing stale.
            chronometer.stop();
            chronometerState = CHRONOMETER_STATE_RESET;
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometerValueStr = "";
    		break;
    	case R.id.item_settings:
    		intent = new Intent(this, SettingsActivity.class);
            break;
    	case R.id.item_about:
			intent = new Intent(this, AboutActivity.class);
			break;
    	case R.id.item_exit:

            // If GPS is still enabled, location settings are opened with a toast asking to turn it
            // off; then the service is told to die, stopped and the activity finished.
            if (Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                MainActivity.this.overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
                Toast.makeText(getApplicationContext(), getString(R.string.toast_stop_gps), Toast.LENGTH_LONG).show();
            }
            if (locationService != null) {
                locationService.setServiceMustDie(true);
            }
            if (intentService != null) {
                stopService(intentService);
            }
            MainActivity.this.finish();
    		break;
    	}
    	// Settings and About open with the same slide transition used elsewhere in the screen.
    	if (intent != null) {
    		startActivity(intent);
            overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finish mode, entered through PARAM_FINISH: exit at once, and write the flag back to
        // false so the next launch does not exit immediately.
        if (getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getBoolean(PARAM_FINISH, false)) {

                if (Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    MainActivity.this.overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_stop_gps), Toast.LENGTH_LONG).show();
                }

            SharedPreferences.Editor editor = getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).edit();
            editor.putBoolean(PARAM_FINISH, false);
            editor.commit();
            if (locationService != null) {
                locationService.setServiceMustDie(true);
            }
            if (intentService != null) {
                stopService(intentService);
            }
            super.onBackPressed();
            return;
        }
    	// E.g. presses at 0 ms and 300 ms make the count 2 and exit; a lone press leaves 1 until
    	// the thread below resets it to 0 after 500 ms.
    	countBack++;
    	// a second press within 500 ms exits, otherwise the counter is reset
    	new Thread(new Runnable() {
			public void run() {
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (countBack < 2) {
					countBack = 0;
				} 
			}			
		}).start();
    	// The second press stops the service the same way as the menu exit, before the normal back
    	// handling finishes the activity.
    	if (countBack >= 2) {
            if (locationService != null) {
                locationService.setServiceMustDie(true);
            }
            if (intentService != null) {
                stopService(intentService);
            }

            if (Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                MainActivity.this.overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
                Toast.makeText(getApplicationContext(), getString(R.string.toast_stop_gps), Toast.LENGTH_LONG).show();

            }
    		super.onBackPressed();
    	}
    	// Reached on every press outside finish mode, including the one that exits, since the exit
    	// branch does not return.
    	SnackTools.showSnack(this, llMain, SnackTools.SNACK_INFO, getString(R.string.hint_to_exit));
    }


    /**
     * Snapshot of the service state passed from DrawLocationTask to AppHandler as the message
     * object; the task creates one instance per run and refills it for every message.
     */
    public class DrawLocationData {

    	private Location location;
    	private double relocation;
    	private double pathLength;
    	private boolean isCatchSatelites;
    	private boolean isStartPoint, isEndPoint;


		public Location getLocation() {
    		return location;
    	}
    	
    	public void setLocation(Location loc) {
    		this.location = loc;
    	}

		public double getRelocation() {
			return relocation;
		}

		public void setRelocation(double relocation) {
			this.relocation = relocation;
		}

		public double getPathLength() {
			return pathLength;
		}

		public void setPathLength(double pathLength) {
			this.pathLength = pathLength;
		}

		public boolean isCatchSatelites() {
			return isCatchSatelites;
		}

		public void setCatchSatelites(boolean isCatchSatelites) {
			this.isCatchSatelites = isCatchSatelites;
		}

		public boolean isSetStartPoint() {
			return isStartPoint;
		}

		public void setIsStartPoint(boolean isStartPoint) {
			this.isStartPoint = isStartPoint;
		}

		public boolean isSetEndPoint() {
			return isEndPoint;
		}

		public void setIsEndPoint(boolean isEndPoint) {
			this.isEndPoint = isEndPoint;
		}
    }

    /**
     * Loops until onStop interrupts it, sleeping delay ms between snapshots. It posts only while
     * locationService is known. Without a fix it sends a null location and zero distances, so the
     * UI shows "searching".
     */
    public class DrawLocationTask implements Runnable {
    	 	
    	/**
    	 * Default of one second; onStart uses the other constructor with DELAY.
    	 */
    	int delay = 1 * 1000;
    	
    	/**
    	 * Reused snapshot and last message sent to AppHandler.
    	 */
    	DrawLocationData data;
    	Message msg;
    	
    	public DrawLocationTask() {
    		super();
    	}
    	
    	public DrawLocationTask(int delay) {
    		super();
    		this.delay = delay;
    	}
    	
		@Override
		public void run() {
			// One snapshot object is created per run and refilled on each loop.
			data = new DrawLocationData();
			while (true) {
				try {
					TimeUnit.MILLISECONDS.sleep(delay);
				} catch (InterruptedException e) {
					return;
				}
				// Until the service is bound nothing is posted, so the views keep their layout
				// defaults.
				if (locationService != null) {
					if (locationService.getLocationNow() != null) {
						data.setLocation(locationService.getLocationNow());
						data.setRelocation(locationService.getRelocation());
						data.setPathLength(locationService.getPathLength());
						data.setCatchSatelites(locationService.isCatchedSatelates());
						data.setIsStartPoint(locationService.isSetStartPoint());
						data.setIsEndPoint(locationService.isSetEndPoint());
						// obtainMessage takes a pooled Message with what 0 and obj set to the
						// snapshot; AppHandler reads only obj.
						msg = handler.obtainMessage(0, data);
						handler.sendMessage(msg);
					} else {
						data.setLocation(null);
						data.setRelocation(0);
						data.setPathLength(0);
						data.setCatchSatelites(locationService.isCatchedSatelates());
						data.setIsStartPoint(locationService.isSetStartPoint());
						data.setIsEndPoint(locationService.isSetEndPoint());
						msg = handler.obtainMessage(0, data);
						handler.sendMessage(msg);
					}
				}					
			}
		}  	
    }

    public class ServiceConnectionImpl implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is also stored in the retained AppRefs, so after recreation onStart
			// skips startService.
			// The connection is retained too, so the service goes to the fragment's current
			// activity, not to the one that created the connection.
			MainActivity activity = (MainActivity) retainFragment.getActivity();
			// The binder is cast to LocationService.LSBinder to reach the service instance.
			activity.locationService = ((LocationService.LSBinder) binder).getService();
            retainFragment.getAppRefs().setLocationService(activity.locationService);
		}

		/**
		 * Nothing is cleared here, so locationService keeps its last reference after a disconnect.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			
		}    	
    }
    
    /**
     * Created on the main thread in onCreate, so every snapshot is applied to views on the UI
     * thread.
     */
    public class AppHandler extends Handler {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		toDoUpdUI(msg);
    	}
    	
    	private void toDoUpdUI(Message msg) {
    		DrawLocationData data = (DrawLocationData) msg.obj;
    		// Coordinates are shown only when satellites are caught and a location exists;
    		// otherwise both fields show the searching text and the red satellite icon.
    		if (data.isCatchSatelites() && data.getLocation() != null) {
	    		tvLatitude.setText(Double.toString(data.getLocation().getLatitude()));
	    		tvLongitude.setText(Double.toString(data.getLocation().getLongitude()));
	    		ivSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satilate_green));
    		} else {
    			tvLatitude.setText(getString(R.string.sputnik_founding));
    			tvLongitude.setText(getString(R.string.sputnik_founding));
    			ivSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satilate_red));
    		}
    		// Without animation the button mirrors the service: no start gives btn_0, start only
    		// btn_12, start and end btn_23. The distance texts are updated whenever a start point
    		// exists or an animation is playing.
    		if (!data.isSetStartPoint() && !isAnimPlaing) {
    			ivSetPoint.setBackgroundResource(R.drawable.btn_0);
    		} else {
    			if (data.isSetStartPoint() && !data.isSetEndPoint() && !isAnimPlaing) {
    				ivSetPoint.setBackgroundResource(R.drawable.btn_12);
    			} else if (data.isSetStartPoint() && data.isSetEndPoint() && !isAnimPlaing) {
    				ivSetPoint.setBackgroundResource(R.drawable.btn_23);
    			}
				tvPeremeschenie.setText(getTxtRelocation(data.getRelocation()));
    			tvPutS.setText(getTxtPathLength(data.getPathLength()));
    		}
    	}
    }
   
    /**
     * Sleeps for the given milliseconds with isAnimPlaing set, only to hold off AppHandler's
     * background updates; it has no result and no UI callback.
     */
    private class TimerTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {	
			isAnimPlaing = true;
			try {
				TimeUnit.MILLISECONDS.sleep(params[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isAnimPlaing = false;
			return null;
		}    	
    }

    /**
     * Shows the flTrain overlay and, from a background thread, posts five hint snacks to the UI
     * thread after 2 s and then every 3 s, hiding the overlay 3 s after the last hint, 17 s in
     * all, which is the first-launch delay for the GPS check.
     */
    private void trainFirstStart() {
        final FrameLayout flTrain = (FrameLayout) findViewById(R.id.flTrain);
        flTrain.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Each sleep sets the gap before the next hint; changing these sums changes
                    // the 17 s total that onCreate's delayTime is tuned to.
                    TimeUnit.SECONDS.sleep(2);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackTools.showSnack(MainActivity.this, flTrain, SnackTools.SNACK_GREEN, getString(R.string.train_first_point1));
                        }
                    });
                    TimeUnit.SECONDS.sleep(3);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackTools.showSnack(MainActivity.this, flTrain, SnackTools.SNACK_GREEN, getString(R.string.train_first_point2));
                        }
                    });
                    TimeUnit.SECONDS.sleep(3);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackTools.showSnack(MainActivity.this, flTrain, SnackTools.SNACK_RED, getString(R.string.train_last_point1));
                        }
                    });
                    TimeUnit.SECONDS.sleep(3);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackTools.showSnack(MainActivity.this, flTrain, SnackTools.SNACK_RED, getString(R.string.train_last_point2));
                        }
                    });
                    TimeUnit.SECONDS.sleep(3);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackTools.showSnack(MainActivity.this, flTrain, SnackTools.SNACK_INFO, getString(R.string.train_reset));
                        }
                    });
                    TimeUnit.SECONDS.sleep(3);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flTrain.setVisibility(View.GONE);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}

/*
 * Runs a breath-hold session screen. It builds three tables (CO2, O2 and custom) from preferences
 * and LoopLab, and lets the user pick one through TablesDialog. On start it gives Timer a copy of
 * that table and polls the Timer every 100 ms through a Handler, updating the text views and
 * TimerView. A lock flag blocks pause, resume and stop while engaged. A screen-dim wake lock is
 * held when the wake preference is on, and a partial CPU lock is held otherwise. While the timer
 * is idle, leaving the screen finishes the activity.
 */
package com.dralevex.helm.apneaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralevex.helm.apneaapp.loop.LoopInfo;
import com.dralevex.helm.apneaapp.loop.LoopLab;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class RunningActivity extends Activity implements TablesDialog.NoticeDialogListener
{
    private static final String TAG = "RunningActivity";
    
	private final Context context = this;
	
	/**
	 * These indices match the order in which loadDefaultTablesNew adds tables to the tables list.
	 */
	public static final int CO2_TABLE_INDEX = 0;
	public static final int O2_TABLE_INDEX = 1;
	public static final int CUSTOM_TABLE_INDEX = 2;
	
	/**
	 * Index into tables; onCreate sets it to CO2 and dialog confirmation changes it.
	 */
	private int selectedTableIndex;
	
    private long currentTime;
    private long lastTime;
    /**
     * Wall-clock milliseconds between two display ticks, fed to the timer as its time step.
     */
    private long elapsed;
	
	ImageButton startButton;
	ImageButton pauseButton;
	ImageButton resumeButton;
	ImageButton stopButton;
	ImageButton lockButton;
	ImageButton unlockButton;
	
	LinearLayout buttonsLayout = null;
	LinearLayout startButtonLayout = null;
	
	TextView tablesSelect;
	
	List<ApneaTableNew> tables;
	
	TextView timeDisplay;
	TextView loopDisplay;
	TextView stateDisplay;
	TextView passedTimeDisplay;
	TextView remaningTimeDisplay;
	
	TimerView timerView;
	
	private Timer timer;
	
	//Handler
	private Handler mHandler = new Handler();  
	/**
	 * Delay in milliseconds between display ticks.
	 */
	private final int REFRESH_RATE = 100;
	
	/**
	 * While true, pause, resume and stop only show a "Screen locked" toast.
	 */
	private boolean lock = false;
	
	//Preferences manager
	SharedPreferences preferences;
	
	//Wake locks
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock cpuLock;
	
	//AD 
	public AdView mAdView;
	
	/**
	 * Advances the timer by real elapsed time rather than by REFRESH_RATE, so late ticks cause no
	 * drift. For example, ticks at 1000 and 1105 feed 105. When the timer reports FINISHED, it
	 * restores the start layout, dims the lock controls and clears the lock.
	 */
	private void updateDisplay() 
	{
		currentTime = System.currentTimeMillis();
	    elapsed = currentTime - lastTime;
	    lastTime = currentTime;
	    
		timer.update(elapsed);

	    timeDisplay.setText(timer.getTime());
	    loopDisplay.setText(timer.getLoop());
	    stateDisplay.setText(timer.getStateString());
	    passedTimeDisplay.setText(timer.getPassedTimeString());
	    remaningTimeDisplay.setText(timer.getRemainingTimeString());
	    
	    timerView.update(timer.getPercentage());
	    
	    if (timer.getState() == Timer.State.FINISHED)
	    {
	    	buttonsLayout.setVisibility(LinearLayout.GONE);
	    	startButtonLayout.setVisibility(LinearLayout.VISIBLE);
	    	unlockButton.setVisibility(ImageButton.GONE);
	    	lockButton.setVisibility(ImageButton.VISIBLE);
	    	lockButton.setAlpha(0.6f);
	    	unlockButton.setAlpha(0.6f);
	    	lock = false;
	    }
	}
	
	/**
	 * Reschedules itself after every tick, including after the session finishes. Only
	 * removeCallbacks in the start handler, onPause and onDestroy stop it.
	 */
	private Runnable startTimer = new Runnable() 
	{
		public void run() 
		{
			updateDisplay();
			mHandler.postDelayed(this, REFRESH_RATE);
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_running);
		
		//AD
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    //Initialize elements
	    buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
	    startButtonLayout = (LinearLayout) findViewById(R.id.startButtonLayout);
	    startButton = (ImageButton) findViewById(R.id.startButton);
		pauseButton = (ImageButton) findViewById(R.id.pauseButton);
		stopButton = (ImageButton) findViewById(R.id.stopButton);
		resumeButton = (ImageButton) findViewById(R.id.resumeButton);
		lockButton = (ImageButton) findViewById(R.id.lockButton);
		unlockButton = (ImageButton) findViewById(R.id.unlockButton);
		
		//Set layout visibility
		buttonsLayout.setVisibility(LinearLayout.GONE);
		startButtonLayout.setVisibility(LinearLayout.VISIBLE);
		
		timeDisplay = (TextView) findViewById(R.id.timeDisplay);
		loopDisplay = (TextView) findViewById(R.id.loopDisplay);
		stateDisplay = (TextView) findViewById(R.id.stateDisplay);
		passedTimeDisplay = (TextView) findViewById(R.id.passedTimeDisplay);
		remaningTimeDisplay = (TextView) findViewById(R.id.remainingTimeDisplay);
	    
		timerView = (TimerView) findViewById(R.id.timerView);
		
		//Initialize timer
	    timer = new Timer(this);
	    timer.setTimerView(timerView);
	    	    
		tablesSelect = (TextView) findViewById(R.id.tablesSelect);
	    
	    lockButton.setAlpha(0.6f);
	    unlockButton.setAlpha(0.6f);
		
		startButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// setRightTable reloads the tables from preferences first, so settings changes
				// take effect at each start.
				if (setRightTable() == true)
				{
					buttonsLayout.setVisibility(LinearLayout.VISIBLE);
					startButtonLayout.setVisibility(LinearLayout.GONE);
					
					// lastTime must be reset before the first tick; otherwise the first elapsed
					// value would include all the idle time since the last session.
					lastTime = java.lang.System.currentTimeMillis();
					timer.start();
					
					// Removing any pending tick first keeps two runnables from advancing the timer
					// twice per period.
					mHandler.removeCallbacks(startTimer);
					mHandler.postDelayed(startTimer, 0);
					
					lockButton.setAlpha(1.0f);
		    	    unlockButton.setAlpha(1.0f);
		    	    lockButton.setVisibility(LinearLayout.GONE);
		    	    unlockButton.setVisibility(LinearLayout.VISIBLE);
					
					stopButton.setAlpha(0.6f);
					pauseButton.setAlpha(0.6f);
					resumeButton.setAlpha(0.6f);
					
					// A new session starts locked, so the unlock button must be pressed before
					// pause or stop.
					lock = true;
				}
				else
				{
					showMessage("No table to set");
				}
				

			}
		});
		
		pauseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (lock == false)
				{
					pauseButton.setVisibility(ImageButton.GONE);
					resumeButton.setVisibility(ImageButton.VISIBLE);
					
					showMessage("Session paused");
					
					timer.pause();
				}
				else
				{
					showMessage("Screen locked");
				}			
			}
		});
		
		resumeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (lock == false)
				{
					resumeButton.setVisibility(ImageButton.GONE);
					pauseButton.setVisibility(ImageButton.VISIBLE);
					
					showMessage("Session resumed");
					
					timer.resume();
				}	
				else
				{
					showMessage("Screen locked");
				}		
			}
		});
		
		stopButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (lock == false)
				{
					new AlertDialog.Builder(context)
					.setMessage("Are you shure you want to stop the sesion?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{ 
							timer.stop();
							resumeButton.setVisibility(ImageButton.GONE);
							pauseButton.setVisibility(ImageButton.VISIBLE);
							buttonsLayout.setVisibility(LinearLayout.GONE);
							startButtonLayout.setVisibility(LinearLayout.VISIBLE);
							lockButton.setAlpha(0.6f);
							unlockButton.setAlpha(0.6f);
						}
					})
					.setNegativeButton("Cancel",  null).show();
				}
				else
				{
					showMessage("Screen locked");
				}		
			}
		});
		
		lockButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Locking only makes sense during a session; before start or after finish the tap
				// does nothing.
				if (timer.getState() != Timer.State.NOT_STARTED && timer.getState() != Timer.State.FINISHED)
				{
					showMessage("Screen Locked");
					
					lockButton.setVisibility(ImageButton.GONE);
					unlockButton.setVisibility(ImageButton.VISIBLE);
					
					stopButton.setAlpha(0.6f);
					pauseButton.setAlpha(0.6f);
					resumeButton.setAlpha(0.6f);
					
					lock = true;
				}
			}
		});
		
		unlockButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (timer.getState() != Timer.State.NOT_STARTED && timer.getState() != Timer.State.FINISHED)
				{
					showMessage("Screen unlocked");
					
					unlockButton.setVisibility(ImageButton.GONE);
					lockButton.setVisibility(ImageButton.VISIBLE);
					
					stopButton.setAlpha(1.0f);
					pauseButton.setAlpha(1.0f);
					resumeButton.setAlpha(1.0f);
					
					lock = false;
				}
			}
		});
		
		tablesSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The table can be changed only when unlocked and no session is in progress.
				if (lock == false && 
						(timer.getState() == Timer.State.NOT_STARTED || timer.getState() == Timer.State.FINISHED))
				{
					TablesDialog td = new TablesDialog(tables,selectedTableIndex);
					td.show(getFragmentManager(), "missiles");
				}								
			}
		});
		
		//Load tables
		tables = new ArrayList<ApneaTableNew>();
		// Tables must be loaded before the index is used; onDialogPositiveClick reads
		// tables.get(selectedTableIndex).
		loadDefaultTablesNew();
		selectedTableIndex = CO2_TABLE_INDEX;
		
		//Create ongoing notification
		setMyNotification();
		
		//Obtain shared preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		preferences.registerOnSharedPreferenceChangeListener(prefListener);
		
		//set timer preferences
		timer.setPreferences(preferences);
		
		//Wake locks
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "my tag"); 
        
        boolean wake = preferences.getBoolean(SettingsActivity.WAKE_LOCK_KEY, false);
		// Only one wake lock is held at a time: the screen-dim lock if the preference is on,
		// otherwise the CPU lock.
		if (wake == true)
		{
			wakeLock.acquire();		
		}
        
		cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpu lock tag");  
		if (wakeLock.isHeld() == false)
		{
			cpuLock.acquire();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.running_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private boolean settingsOpen = false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnValue = true;
		
		if( item.getItemId() == R.id.running_settings)
		{
			// Marks the pause caused by opening settings, so onPause does not finish this
			// activity.
			settingsOpen = true;
			Intent i = new Intent(this, com.dralevex.helm.apneaapp.SettingsActivity.class);
			startActivity(i);
		}
		else
		{
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	private void showMessage(String message)
	{
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, message, duration);
		toast.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) 
	{
		TablesDialog tDialog = (TablesDialog)dialog;
		// The selection is used directly as an index into tables, so it must be 0 to 2.
		selectedTableIndex = tDialog.getSelection();
		
		tablesSelect.setText(tables.get(selectedTableIndex).getName());
	}
	
	
	/**
	 * Returns false when the selected table has no loops, for example when the loops preference is
	 * 0. The timer gets a copy so that rebuilding tables on the next load does not affect a
	 * running session.
	 */
	private boolean setRightTable()
	{
		boolean returnVal = false;
		
		loadDefaultTablesNew();
		
		ApneaTableNew selectedTable = tables.get(selectedTableIndex);
		
		if (selectedTable.getLoopsNumber() > 0)
		{
			
			timer.setTable(new ApneaTableNew(selectedTable));
			
			returnVal =  true;
		}

		return returnVal;
	}
	
	/**
	 * Rebuilds all three tables on each call. Integer.parseInt throws NumberFormatException if a
	 * stored preference is not numeric.
	 */
	private void loadDefaultTablesNew()
	{
		//Get selected preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int c02RecoveryTime = Integer.parseInt(prefs.getString(SettingsActivity.CO2_BREATH_TIME, SettingsActivity.CO2_BREATH_TIME_DEF));
	    int c02HoldTime = Integer.parseInt(prefs.getString(SettingsActivity.CO2_HOLD_TIME, SettingsActivity.CO2_HOLD_TIME_DEF));
	    int c02Increment = Integer.parseInt(prefs.getString(SettingsActivity.CO2_INCREMENT, SettingsActivity.CO2_INCREMENT_DEF));
	    int c02LoopsNum = Integer.parseInt(prefs.getString(SettingsActivity.CO2_LOOPS, SettingsActivity.CO2_LOOPS_DEF));
	    // The CO2 increment is negated so breath time falls each loop while hold stays fixed. For
	    // example, recovery 120, increment 15 and 8 loops give 120, 105, and so on down to 15.
	    ApneaTableNew c02Table = new ApneaTableNew("CO2 Table", c02LoopsNum, c02RecoveryTime, c02HoldTime, -1*c02Increment, 0);
	    
	    
		int o2RecoveryTime = Integer.parseInt(prefs.getString(SettingsActivity.O2_BREATH_TIME, SettingsActivity.O2_BREATH_TIME_DEF));
	    int o2HoldTime = Integer.parseInt(prefs.getString(SettingsActivity.O2_HOLD_TIME, SettingsActivity.O2_HOLD_TIME_DEF));
	    int o2Increment = Integer.parseInt(prefs.getString(SettingsActivity.O2_INCREMENT, SettingsActivity.O2_INCREMENT_DEF));
	    int o2LoopsNum = Integer.parseInt(prefs.getString(SettingsActivity.O2_LOOPS, SettingsActivity.O2_LOOPS_DEF));
		// For O2 the breath time is fixed and the hold grows by o2Increment each loop.
		ApneaTableNew o2Table = new ApneaTableNew("O2 Table", o2LoopsNum, o2RecoveryTime, o2HoldTime, 0, o2Increment);
	    
		ApneaTableNew customTable = new ApneaTableNew("Custom Table",LoopLab.get(getApplication()).getLoops());
	    
		// Seeds LoopLab with one default loop when it has none.
		if (LoopLab.get(getApplication()).getLoops().size() == 0)
		{
			LoopLab.get(getApplication()).addLoop(new LoopInfo(0, 30, 20));
		}
		// Clearing first keeps the list at exactly three tables in CO2, O2, custom order, matching
		// the index constants.
		tables.clear();
		tables.add(c02Table);
		tables.add(o2Table);
		tables.add(customTable);
	}
	
	/**
	 * setOngoing keeps the notification from being swiped away. The MAIN/LAUNCHER intent returns
	 * to the app when tapped. The id passed to notify must match the one cancelled in
	 * removeNotification.
	 */
	private void setMyNotification()
	{
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.notification_icon)
			    .setContentTitle("Appnea tables")
			    .setContentText("Aplication is running")
			    .setPriority(NotificationCompat.PRIORITY_MAX)
			    .setOngoing(true);
		
		Intent resultIntent = new Intent(this, RunningActivity.class);
		
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
	
		mBuilder.setContentIntent(pIntent);
		
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(42, mBuilder.build());
	}
	
	private void removeNotification()
	{
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(42);
	}
	
	
	@Override
	protected void onDestroy() 
	{
		// The tick runnable is removed before timer.onDestroy so that no later tick touches the
		// torn-down timer.
		mHandler.removeCallbacks(startTimer);
		timer.onDestroy();
		
		preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
		
		// The isHeld checks matter because releasing an unheld reference-counted wake lock throws.
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
		
		if (cpuLock.isHeld())
		{
			cpuLock.release();
		}
		
		//AD
	    // Destroy the AdView.
	    if (mAdView != null) {
	      mAdView.destroy();
	    }
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// While the timer runs, Back sends the user to the home screen, so the activity is not
		// finished and the session keeps going.
		if (timer.isRunning() == false)
		{
			super.onBackPressed();
		}
		else
		{
			// Session running: go to the home screen instead of closing
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}
	
	@Override
	protected void onPause() 
	{
		// An idle screen finishes as soon as it is left, unless the pause came from opening
		// settings. settingsOpen is cleared below, so only that one pause is skipped.
		if (timer.isRunning() == false && settingsOpen == false)
		{
			removeNotification();
			
			mHandler.removeCallbacks(startTimer);
			
			preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
			
			finish();
		}
		
		if( settingsOpen == true )
		{
			settingsOpen = false;
		}
		
		//AD
		if (mAdView != null) {
	      mAdView.pause();
	    }
		
		super.onPause();
	}
	

	
	@Override
	protected void onResume() 
	{
		super.onResume();
	
		preferences.registerOnSharedPreferenceChangeListener(prefListener);
		
		//AD
	    if (mAdView != null) {
	      mAdView.resume();
	    }
	}
	
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = 
		      new SharedPreferences.OnSharedPreferenceChangeListener() {
		      // Runs on any preference change and rechecks only the wake flag. Turning it on takes
		      // the screen lock and drops the CPU lock. Turning it off swaps back, but only if the
		      // screen lock was held.
		      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		        boolean wake = preferences.getBoolean(SettingsActivity.WAKE_LOCK_KEY, false);
		    	
		    	if(wake == true)
				{
					if (wakeLock.isHeld() == false)
					{
						wakeLock.acquire();
					}
					
					if (cpuLock.isHeld() == true)
					{
						cpuLock.release();
					}
				}
				else
				{
					if(wakeLock.isHeld() == true)
					{
						wakeLock.release();
						
						if (cpuLock.isHeld() == false)
						{
							cpuLock.acquire();
						}
					}
				}
		      }
	    };
	    
	    public void test()
		{
	    	Log.i("\t\tTest ","Method");
		}
}

/*
 * Hosts the Cordova web app, grants geolocation to its web content, starts EmptyService and binds
 * ChatHeadService. On first start it waits for GPS before loading the launch URL. While the
 * activity is paused the overlay widget is shown, and on resume it is hidden. A handler check
 * repeated every 5 seconds ends the activity and exits the process whenever a process named
 * nameOfProcess is running. changeFace, changeText and disableWidget forward to the bound service.
 */
package com.selrirex.carmunisfree;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaApp extends CordovaActivity {

	ChatHeadService mServer;
	boolean mBounded;
	Intent service;
	Context context;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // appView does not exist until init runs, so the chrome client can only be set after it.
        super.init();
        ((SystemWebView) appView.getView()).setWebChromeClient(new GeoCordovaChromeClient((SystemWebViewEngine) appView.getEngine()));
        


    	if (getResources().getBoolean(R.bool.portrait_only)) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    		
    	}
    	
    	// Keeps the display on while this activity is visible.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must be created before the postDelayed call below and before mStatusChecker runs, since
        // both use it.
        mHandler = new Handler();
        String closeTitle;
        
        Locale current = getResources().getConfiguration().locale;
        
        // German gets its own message; every other language uses the English one.
        if (current.getLanguage().equals("de"))
        {
            closeTitle = getResources().getString(R.string.toast_close_de);
        }
        else 
        if (current.getLanguage().equals("en"))
        {
            closeTitle = getResources().getString(R.string.toast_close_en);
        }
        else
        {
            closeTitle = getResources().getString(R.string.toast_close_en);
        }

        // When the named process is already running, the toast warns first and the first check
        // runs 2.5 s later to end the app.
        if(isPremiumRunning()) Toast.makeText(CordovaApp.this, closeTitle , Toast.LENGTH_LONG).show();
        mHandler.postDelayed(mStatusChecker, mIntervalToast);
        
		context = getApplicationContext();
		service = new Intent(context, EmptyService.class);
		// EmptyService runs independently of the binding and is stopped in onDestroy.
		context.startService(service);
		
        Intent mIntent = new Intent(this, ChatHeadService.class);
		// BIND_AUTO_CREATE creates ChatHeadService if needed; mServer is set later in
		// onServiceConnected, so it is null until then.
		bindService (mIntent, mConnection, BIND_AUTO_CREATE);
		
		if(! DetectConnection.checkInternetConnection(this)) {
			Toast.makeText(getApplicationContext(), "No Internet!", Toast.LENGTH_LONG).show();
		}

		if(isFirstStart) {
			loc = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			// With GPS off, the settings screen opens and loading waits for onActivityResult;
			// otherwise the URL loads now.
			if(!loc.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Toast.makeText(this, "Please turn on GPS", Toast.LENGTH_LONG).show();
				startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), SELECT_GPS_SETTINGS);
			} else {
				this.loadUrl(launchUrl);
			}
		}

        
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	//**************************
	//***** Runnable matters
	//**************************
	
	private int mInterval = 5000; // 5 seconds by default
	private int mIntervalToast = 2500;
	private Handler mHandler;
        
	/**
	 * Reschedules itself every mInterval ms; the exit path ends the process before rescheduling.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() { 
	        if(isPremiumRunning()) {
        		Log.d("LOCALE","Killing carmunisfree");
        		// On API 21+ the task is also removed from recents.
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
        		else finish();
            	System.exit(0);        		
	        }
	        mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};
		
	public ActivityManager managerRunnable;
	public List<ActivityManager.RunningAppProcessInfo> listOfProcesses;
	public Context contextRunnable=this;
	public String nameOfProcess="com.selrirex.selrirex";
    
	void startRepeatingTask() {
		// Runs the first check immediately instead of waiting for the handler.
		mStatusChecker.run(); 
	}
	
	void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}
	
	/**
	 * Scans the running processes for an exact name match with nameOfProcess and returns false
	 * when none matches.
	 */
	public boolean isPremiumRunning() {
		managerRunnable= (ActivityManager)contextRunnable.getSystemService(Context.ACTIVITY_SERVICE);
		listOfProcesses = managerRunnable.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process: listOfProcesses) {
			if (process.processName.equals(nameOfProcess))
			{
				return true;
			}
		}
		return false;
	}	
	
	//**************************
	//************************** End of Runnable matters
	
	
	//**************************
	//***** GPS Matters
	//**************************
	LocationManager loc;
	boolean gps_enabled=false;
	boolean network_enabled=false;
	boolean isFirstStart=true;
	static final int SELECT_GPS_SETTINGS = 0;
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if(requestCode == SELECT_GPS_SETTINGS) {
			// Loads regardless of the result code or whether GPS was actually turned on.
			this.loadUrl(launchUrl);
		}
	}

	//**************************
	//***** End of GPS matters
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed()	{
		Log.i("WebView", "BACK");
		// go to the home screen instead of closing the activity
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		// Goes to the home screen instead of finishing, so the activity stays alive and onPause
		// shows the widget.
		homeIntent.addCategory( Intent.CATEGORY_HOME );
		startActivity(homeIntent);
	}

	
    public class GeoCordovaChromeClient extends SystemWebChromeClient {

        public GeoCordovaChromeClient(SystemWebViewEngine engine) {
            super(engine);
            Log.i("WebView", "GEOLOCATION CREATED");
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            Log.i("WebView", "GEOLOCATION PROMPT");
            // Grants geolocation to every origin without prompting; retain is false, so the grant
            // is not remembered.
            callback.invoke(origin, true, false);
        }
    }
    
	/**
	 * Holds the service reference; onServiceDisconnected clears it, and onResume and onPause check
	 * mBounded before using it.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBounded = false;
			mServer = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBounded = true;
			ChatHeadService.LocalBinder mLocalBinder = (ChatHeadService.LocalBinder)service;
			mServer = mLocalBinder.getServerInstance();
		}
	};
    
    public void changeFace(String face) {
    	// Uses mServer directly, which is null until the service connects.
    	mServer.changeFace(face);
    }
    

    public void changeText(String response) {
    	mServer.changeText(response);
    }

    public void disableWidget(String response) {
    	mServer.disableWidget(response);
    }

    @SuppressLint("NewApi")
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// Stops EmptyService and unbinds before ending the process.
    	context.stopService(service);
		unbindService(mConnection);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
    	else finish();
    	System.exit(0);
    	Log.d("BKGD","Service destroyed!!");
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
        // The app is in front, so the overlay is hidden; onPause shows it again.
        if (mBounded) mServer.hideWidget();

    }

    @Override
    public void onPause() {
    	super.onPause();
    	
        if (mBounded) mServer.showWidget();

    }
    
}

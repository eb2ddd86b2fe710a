/*
 * Robolectric tests that run CordovaApp through Start.launch and check what it shows, starts and
 * stores. setUp first builds the ChatHeadService whose binder the app's bindService receives, so
 * overlay is the same object the app draws into. A security manager turns System.exit into
 * ExitCalled, so tests can assert on an exit without ending the JVM, and tearDown removes it.
 * Helpers set the running process list, collect the overlay's views from the window manager's
 * shadow, and send touch drags. The tests cover start-up, the GPS and network checks, the
 * full-version check and its timing, the menu, back, the overlay, the geolocation prompt and
 * shutdown.
 */
package com.selrirex.carmunisfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

	/**
	 * Several tests require the web view's last loaded URL to equal this once start-up has
	 * finished.
	 */
	static final String START_PAGE = "file:///android_asset/www/index.html";

	/** Thrown by System.exit in place of ending the test JVM. */
	static class ExitCalled extends SecurityException {
	}

	Application application;
	/**
	 * Tests compare app.mServer with this object and read its window views.
	 */
	ChatHeadService overlay;
	/**
	 * Set by start() so that later pause, resume, stop and destroy calls act on the same activity.
	 */
	ActivityController<CordovaApp> controller;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Must run before start(), or the app's bindService would find no registered binder.
		overlay = Start.bindChatHeadService();
		// checkPermission is left empty so every other permission check passes, and only exit is
		// turned into an exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}
		});
	}

	@After
	public void tearDown() {
		// Without this, the exit-blocking manager would stay in place for later tests and for the
		// runner.
		System.setSecurityManager(null);
	}

	CordovaApp start() {
		controller = Start.launch();
		return controller.get();
	}

	void runningProcesses(String... names) {
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		// Each name becomes a process with pid 1 and no package list, and setProcesses replaces
		// the whole list, so a second call swaps out the first.
		for (String name : names) processes.add(new RunningAppProcessInfo(name, 1, null));
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	/** The overlay's views in the window, the activity's own window left out. */
	List<View> overlayViews() {
		WindowManager windowManager = (WindowManager) overlay.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
			// Only text and SVG views are kept, and the window's other views are dropped.
			if (view instanceof TextView || view instanceof SVGImageView) views.add(view);
		}
		return views;
	}

	/** Down, move by (dx, dy) and up on the view. */
	static void drag(View view, float dx, float dy) {
		// The touch starts at (10, 10) and both the move and the up land at (10 + dx, 10 + dy), so
		// the view sees a net shift of exactly (dx, dy); for example, drag(v, 100, 50) ends at
		// (110, 60).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
	}

	@Test
	public void startLoadsStartPageInPortraitKeptOnWithServices() {
		CordovaApp app = start();
		assertEquals(START_PAGE, shadowOf(Start.webView(app)).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The first started service must be EmptyService.
		assertEquals(EmptyService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
		// Same instance, so the binding resolved to the service made in setUp.
		assertSame(overlay, app.mServer);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void gpsOffOpensLocationSettingsAndLoadsStartPageOnAnyResult() {
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		CordovaApp app = start();
		assertEquals("Please turn on GPS", ShadowToast.getTextOfLatestToast());
		IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// No URL yet, so loading waits for the settings screen's result.
		assertNull(shadowOf(Start.webView(app)).getLastLoadedUrl());
		// Even a cancelled result leads to the start page being loaded.
		shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(START_PAGE, shadowOf(Start.webView(app)).getLastLoadedUrl());
	}

	@Test
	public void noNetworkShowsToastAndAppGoesOn() {
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		CordovaApp app = start();
		assertTrue(ShadowToast.showedToast("No Internet!"));
		assertEquals(START_PAGE, shadowOf(Start.webView(app)).getLastLoadedUrl());

		// A network that is present but only connecting still yields false, since both the
		// non-null and the isConnected conditions are needed.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertFalse(DetectConnection.checkInternetConnection(app));
	}

	@Test
	@Config(qualifiers = "de")
	public void fullVersionRunningShowsGermanNoticeAndEndsAppAfterTwoAndAHalfSeconds() {
		runningProcesses("com.selrirex.selrirex");
		CordovaApp app = start();
		assertEquals("Die Vollversion läuft. Diese App wird geschlossen.", ShadowToast.getTextOfLatestToast());
		// After 2400 ms the app is still open; the next 100 ms reaches the 2500 ms mark, where
		// finish and exit happen, and ExitCalled propagates out of idleFor.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertFalse(app.isFinishing());
		assertThrows(ExitCalled.class, () -> shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)));
		assertTrue(app.isFinishing());
	}

	@Test
	@Config(qualifiers = "fr")
	public void fullVersionNoticeIsEnglishOutsideGerman() {
		runningProcesses("com.selrirex.selrirex");
		start();
		assertEquals("The full version is running. This app closes.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusCheckerLooksAgainEveryFiveSecondsWhileFullVersionIsNotRunning() {
		// A name that only extends the full version's name is not taken as a match.
		runningProcesses("com.selrirex.selrirex.other");
		CordovaApp app = start();
		// 7.5 seconds covers start-up and at least one repeated check, and none of them ends the
		// app.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500 + 5000));
		assertFalse(app.isFinishing());
		// Swapping the list lets the next check, within five seconds, find the full version and
		// exit.
		runningProcesses("com.selrirex.selrirex");
		assertThrows(ExitCalled.class, () -> shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000)));
		assertTrue(app.isFinishing());
	}

	@Test
	public void settingsMenuItemIsHandled() {
		CordovaApp app = start();
		// RoboMenu lets the app inflate its menu into an object the test can search by item id.
		Menu menu = new RoboMenu(app);
		assertTrue(app.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle());
		assertTrue(app.onOptionsItemSelected(settings));
	}

	@Test
	public void backGoesHomeWithoutFinishing() {
		CordovaApp app = start();
		// Back starts the home screen instead of finishing, so the activity stays alive.
		app.onBackPressed();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(app.isFinishing());
	}

	@Test
	public void overlayShowsFaceThenTextThenNothing() {
		CordovaApp app = start();
		controller.pause();
		// Pausing alone shows nothing until a face or text has been sent.
		assertTrue(overlayViews().isEmpty());
		app.changeFace("green.svg");
		SVGImageView sign = (SVGImageView) overlayViews().get(0);
		Drawable green = sign.getDrawable();
		// An unknown file leaves the current drawable in place.
		app.changeFace("missing.svg");
		assertSame(green, sign.getDrawable());
		app.changeFace("green.svg");
		// Loading the same file again produces a new Drawable, so each successful change replaces
		// it.
		assertNotSame(green, sign.getDrawable());

		app.changeText("88 km/h");
		// Text replaces the sign instead of adding a second view, and the space becomes a line
		// break.
		assertEquals(1, overlayViews().size());
		assertEquals("88\nkm/h", ((TextView) overlayViews().get(0)).getText().toString());

		// After disableWidget, a later pause brings no view back.
		app.disableWidget("");
		assertTrue(overlayViews().isEmpty());
		controller.resume();
		controller.pause();
		assertTrue(overlayViews().isEmpty());
	}

	@Test
	public void overlayIsShownOnlyWhileAppIsPaused() {
		CordovaApp app = start();
		app.changeText("88 km/h");
		// Text sent while the app is resumed stays hidden until pause.
		assertTrue(overlayViews().isEmpty());
		controller.pause();
		TextView speed = (TextView) overlayViews().get(0);
		assertEquals(64, speed.getMaxWidth()); // 20% of the 320 px side of a 320x470 screen
		assertEquals(64, speed.getMaxHeight());
		controller.resume();
		assertTrue(overlayViews().isEmpty());
	}

	@Test
	public void dragMovesAndSavesOverlayAndTapBringsAppToFront() {
		CordovaApp app = start();
		app.changeText("88 km/h");
		controller.pause();
		drag(overlayViews().get(0), 100, 50);
		SharedPreferences place = application.getSharedPreferences(ChatHeadService.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(100, place.getInt("wX", -1));
		// The dragged position is stored as wX = 100 and wY = 200 under PREFS_NAME.
		assertEquals(200, place.getInt("wY", -1));
		// A drag this long only moves the overlay and starts no activity.
		assertNull(shadowOf(application).getNextStartedActivity());
		// A freshly created service reads the stored place into its layout params.
		ChatHeadService again = Robolectric.setupService(ChatHeadService.class);
		assertEquals(100, again.params.x);
		assertEquals(200, again.params.y);

		app.changeFace("green.svg");
		// A 4-pixel drag counts as a tap and starts CordovaApp; NEW_TASK is required because the
		// start comes from a service rather than an activity.
		drag(overlayViews().get(0), 4, 4);
		Intent front = shadowOf(application).getNextStartedActivity();
		assertEquals(CordovaApp.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void geolocationPromptIsGrantedWithoutKeepingIt() {
		CordovaApp app = start();
		WebChromeClient client = shadowOf(Start.webView(app)).getWebChromeClient();
		assertTrue(client instanceof CordovaApp.GeoCordovaChromeClient);
		List<Object> answer = new ArrayList<>();
		// The lambda acts as the permission callback and records its three arguments in order.
		client.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
		// Allowed is true and retain is false, so the grant is not remembered.
		assertEquals(List.of("file://", true, false), answer);
	}

	@Test
	public void closeStopsServicesAndEndsProcess() {
		CordovaApp app = start();
		app.changeFace("green.svg");
		controller.pause().stop();
		// destroy ends in exit; the checks below show that stopping EmptyService, unbinding and
		// finishing all happened before that call.
		assertThrows(ExitCalled.class, controller::destroy);
		assertEquals(EmptyService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(application).getUnboundServiceConnections().contains(app.mConnection));
		assertTrue(app.isFinishing());

		// Removing the task makes the service stop itself but leaves its view in the window; only
		// onDestroy removes it.
		overlay.onTaskRemoved(null);
		assertTrue(shadowOf(overlay).isStoppedBySelf());
		assertEquals(1, overlayViews().size());
		overlay.onDestroy();
		assertTrue(overlayViews().isEmpty());
	}
}

package com.selrirex.carmunisfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the Android host; not a test (the README's start command
 * runs it). Robolectric creates no service on bindService, so bindChatHeadService does that part
 * of Android's work; then CordovaApp goes through create, start and resume, and what it shows is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Creates ChatHeadService and registers its binder for CordovaApp's bindService. */
	static ChatHeadService bindChatHeadService() {
		Application app = RuntimeEnvironment.getApplication();
		ChatHeadService service = Robolectric.setupService(ChatHeadService.class);
		Intent intent = new Intent(app, ChatHeadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ChatHeadService.class), service.onBind(intent));
		return service;
	}

	/** Takes CordovaApp through create, start and resume, and lets its service connect. */
	static ActivityController<CordovaApp> launch() {
		ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return controller;
	}

	static WebView webView(CordovaApp app) {
		return (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		bindChatHeadService();
		CordovaApp app = launch().get();
		System.out.println("web view loaded: " + shadowOf(webView(app)).getLastLoadedUrl());
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println("toast: " + (toast == null ? "none" : toast));
	}
}

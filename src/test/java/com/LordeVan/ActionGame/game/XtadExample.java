package com.LordeVan.ActionGame.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: a host app's part, against the ad-server stand-in (stubs/adserver) or the
 * server that -Dxtad.base names. Not a test: run by name with -Dtest=XtadExample.
 */
@RunWith(RobolectricTestRunner.class)
public class XtadExample {
	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output to stdout so XTAD's log lines show during the run.
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String base = System.getProperty("xtad.base", "http://127.0.0.1:8765");
		Application app = RuntimeEnvironment.getApplication();
		final XTAD xtad = new XTAD(app, base + "/new.json", base + "/all.json");
		xtad.setResultForDown(xtad::showDialog);
		xtad.start();
		Intent intent = null;
		for (int i = 0; i < 250 && intent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("apps_new: " + new Gson().toJson(XTAD.apps_new));
		System.out.println("apps_all: " + new Gson().toJson(XTAD.apps_all));
		if (intent == null) {
			throw new AssertionError("no pop-up started: is the stand-in at " + base + " running?");
		}
		Dialog_Enter dialog = Robolectric.buildActivity(Dialog_Enter.class, intent).setup().get();
		System.out.println("pop-up " + intent.getComponent().getClassName() + " shown: " + !dialog.isFinishing());
	}
}

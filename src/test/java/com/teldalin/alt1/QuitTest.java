/*
 * Checks that Quit, Back and phone-call broadcasts all close the app the same way. In each case
 * stop_cmd is set, the music volume returns to its launch value, the activity is finishing and
 * System.exit(0) is called. A SecurityManager installed before each test turns the exit into a
 * SecurityException that assertThrows catches. After each test it is removed and the measuring
 * threads are stopped.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

/** Jobs 15 and 16: quitting, and a phone call closing the app. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

	/** Turns CloseMyApp's System.exit into an exception, so that the test JVM goes on. */
	static class NoExit extends SecurityManager {
		/**
		 * Every other permission check is allowed, so Robolectric and the test runner keep working
		 * while the manager is installed.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// The status goes into the message so assertClosed can check for exit 0.
			throw new SecurityException("exit " + status);
		}
	}

	@Before
	@SuppressWarnings("removal")
	public void catchExit() {
		// Installed before every test, so any exit path in the app throws instead of ending the
		// JVM.
		System.setSecurityManager(new NoExit());
	}

	@After
	@SuppressWarnings("removal")
	public void stop() {
		// Restores the default, so exits outside this class behave normally.
		System.setSecurityManager(null);
		StartApp.stop();
	}

	/** The gauge launched on a phone whose music volume is 12. */
	static FullscreenActivity launch() {
		ActivityController<FullscreenActivity> built = Robolectric.buildActivity(FullscreenActivity.class);
		// Set on the built activity before it is created, so the gauge finds 12 when it starts and
		// must restore 12 when it closes.
		built.get().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
		return StartApp.launch(built);
	}

	/** Asserts that the app closed as Quit closes it. */
	static void assertClosed(FullscreenActivity gauge, SecurityException exit) {
		assertEquals("exit 0", exit.getMessage());
		assertTrue(gauge.stop_cmd);
		assertEquals(12, Gauge.volume(gauge));
		assertTrue(gauge.isFinishing());
	}

	@Test
	public void quitAndBackStopMeasuringFreeTheMicrophoneAndEnd() {
		FullscreenActivity gauge = launch();
		StartApp.allowMicrophone(gauge);
		new Probe(gauge, 3160);
		// With the probe plugged in the volume becomes 10, so a later 12 shows it was restored.
		StartApp.run(gauge, 1500);
		AudioRecord record = gauge.mRecord;
		assertEquals(10, Gauge.volume(gauge));

		assertClosed(gauge, assertThrows(SecurityException.class, () -> Gauge.tap(gauge, R.id.quit)));
		// The recorder held from before quitting reads as uninitialized, so it was released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertTrue(gauge.measure_stopped);

		FullscreenActivity back = launch();
		// Back closes the app just as Quit does.
		assertClosed(back, assertThrows(SecurityException.class,
				() -> back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
	}

	static Intent phone(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	@Test
	public void aRingingAnsweredOrDialledCallClosesTheApp() {
		for (Intent call : new Intent[]{phone(TelephonyManager.EXTRA_STATE_RINGING), phone(TelephonyManager.EXTRA_STATE_OFFHOOK),
				new Intent(Intent.ACTION_NEW_OUTGOING_CALL)}) {
			FullscreenActivity gauge = launch();
			gauge.sendBroadcast(call);
			// The exit happens while the looper delivers the broadcast, so it surfaces from
			// StartApp.run.
			assertClosed(gauge, assertThrows(SecurityException.class, () -> StartApp.run(gauge, 100)));
		}
	}

	@Test
	public void idleAndHeadsetBroadcastsLeaveTheAppRunning() {
		FullscreenActivity gauge = StartApp.launch();
		// An idle call state, then a plug and an unplug, must not close the app.
		gauge.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		Probe.jack(gauge, 1);
		Probe.jack(gauge, 0);
		StartApp.run(gauge, 500);
		assertFalse(gauge.stop_cmd);
		assertFalse(gauge.isFinishing());
	}
}

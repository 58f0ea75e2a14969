/*
 * Drives the gauge from tests the way a user reaches it. Menu taps go through the window's own
 * options-panel menu. Opened screens are built from the exact intent the gauge started, and their
 * results are fed back with receiveResult. The waiting helpers build on StartApp.run, and the
 * setup helpers write the shared preferences the activity reads at launch, so that writing must
 * happen before StartApp.launch.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test helpers: the gauge as a user reaches it. */
class Gauge {

	/** The options menu that the window made for the action bar. */
	static Menu menu(FullscreenActivity gauge) {
		// The window keeps the action-bar menu in its options-panel state, which is reached here
		// by reflection on getPanelState and then its menu field.
		Object panel = ReflectionHelpers.callInstanceMethod(gauge.getWindow(), "getPanelState",
				from(int.class, Window.FEATURE_OPTIONS_PANEL), from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** A user taps a shown, enabled item of the options menu. */
	static void tap(FullscreenActivity gauge, int item) {
		MenuItem shown = menu(gauge).findItem(item);
		// Fails the test if the item is hidden or disabled, since a user could not tap it.
		assertTrue(shown.isVisible() && shown.isEnabled());
		menu(gauge).performIdentifierAction(item, 0);
	}

	/** A user taps the item that opens the screen; started[0] gets the intent that started it. */
	static <T extends Activity> T open(FullscreenActivity gauge, int item, Class<T> screen, Intent[] started) {
		tap(gauge, item);
		// Takes the next intent started for a result, so the tap must have started this screen;
		// the same intent is passed to back later as the request.
		started[0] = shadowOf(gauge).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	/** The screen has finished: its result goes back to the gauge. */
	static void back(FullscreenActivity gauge, Intent started, Activity screen) {
		// Replays the screen's result code and data into the gauge as the answer to the request
		// that started it.
		shadowOf(gauge).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Runs the gauge until the condition holds, for 30 s at the most. */
	static void runUntil(FullscreenActivity gauge, BooleanSupplier condition) {
		// 3000 slices of 10 ms give the 30 s cap; the condition is checked before each slice, so a
		// condition that already holds runs nothing.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) StartApp.run(gauge, 10);
		// Checked once more, so a timeout fails here rather than in a later assert.
		assertTrue(condition.getAsBoolean());
	}

	/** The music stream's volume, as the gauge's audio manager has it. */
	static int volume(FullscreenActivity gauge) {
		return gauge.mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** The gauge's saved preferences. */
	static SharedPreferences.Editor saved() {
		// Uses the file name FullscreenActivity, which getPreferences uses for that activity, so
		// values written here are what the gauge reads at launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE).edit();
	}

	/** The gauge launched, the microphone allowed and the probe plugged in air. */
	static FullscreenActivity plugged(Probe[] probe) {
		FullscreenActivity gauge = StartApp.launch();
		StartApp.allowMicrophone(gauge);
		probe[0] = new Probe(gauge, 3160);
		return gauge;
	}

	/**
	 * The gauge launched, the microphone allowed and the probe plugged in air, run until the
	 * volume setup has ended.
	 */
	static FullscreenActivity measuring(Probe[] probe) {
		FullscreenActivity gauge = plugged(probe);
		// Waits for two flags: setting_mode off and is_big_mkm_after_start on.
		runUntil(gauge, () -> !gauge.setting_mode && gauge.is_big_mkm_after_start);
		return gauge;
	}

	/** The probe laid on a coating that resonates at hz, until the gauge holds and archives the reading. */
	static void hold(FullscreenActivity gauge, Probe probe, double hz) {
		// Records are counted before the frequency changes, so the wait ends only on a record
		// added by this hold.
		int archived = records(gauge, 0).length;
		probe.resonance = hz;
		runUntil(gauge, () -> records(gauge, 0).length > archived);
	}

	/** The records archived for the element, oldest slot first. */
	static int[] records(FullscreenActivity gauge, int element) {
		// Slots holding -1 are empty; filtering them out keeps the rest in slot order.
		return Arrays.stream(gauge.myview.archiv_tolschin[element]).filter(v -> v != -1).toArray();
	}

	/** Turns expert mode on as saved settings, for the next launch. */
	static void expert() {
		// commit writes synchronously, so a launch on the next line already sees the setting.
		saved().putString("em_checkBox", "parameter").putBoolean("em_checkBox_checked", true).commit();
	}
}

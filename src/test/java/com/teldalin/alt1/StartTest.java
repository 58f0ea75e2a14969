/*
 * Launches the gauge under Robolectric and checks what it reads at start. With nothing saved, the
 * gauge shows the calibration toast, a muted stream and a built-in table of 14 rows. A saved float
 * table gives no toast and passes the saved settings on to the settings screen. An old integer
 * table is converted and shows a different toast. One test destroys the activity without quitting
 * and checks that the thread, recorder, track and headset receivers are all released.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the app starts on the gauge screen with its table and settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stop() {
		StartApp.stop();
	}

	@Test
	public void opensTheGaugeMutedWithTheBuiltInTable() {
		FullscreenActivity gauge = StartApp.launch();

		assertTrue(gauge.myview.isShown());
		Menu menu = Gauge.menu(gauge);
		// The menu state is the opposite of what the saved settings in
		// readsTheSavedTableAndSettings produce.
		assertTrue(menu.findItem(R.id.clear_max_min).isEnabled());
		assertFalse(menu.findItem(R.id.save_archiv).isVisible());
		assertEquals(0, Gauge.volume(gauge));
		assertEquals(gauge.getString(R.string.do_calibrovka_message), ShadowToast.getTextOfLatestToast());
		assertEquals(14, gauge.tabcnt);
		// Row 13 is the last of the 14 built-in rows.
		assertEquals(2307, gauge.stab2[1][0], 0);
		assertEquals(3000, gauge.stab2[13][1], 0);
		assertTrue(gauge.sndThread.isAlive());
	}

	@Test
	public void destroyedWithoutQuitTheGaugeEndsItsThreadAndFreesTheRecorderAndReceivers() throws Exception {
		// The controller is built here so that the test can drive pause, stop and destroy itself
		// instead of quitting through the app.
		ActivityController<FullscreenActivity> built = Robolectric.buildActivity(FullscreenActivity.class);
		FullscreenActivity gauge = StartApp.launch(built);
		StartApp.allowMicrophone(gauge);
		new Probe(gauge, 3160);
		StartApp.run(gauge, 1000);
		Thread thread = gauge.sndThread;
		AudioRecord record = gauge.mRecord;

		built.pause().stop().destroy();
		// join waits at most 1000 ms, so a thread that keeps running fails the next assert instead
		// of hanging the test.
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, gauge.audioTrack.getState());
		assertTrue(shadowOf(gauge.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
	}

	@Test
	public void readsTheSavedTableAndSettings() {
		// table_datatype float marks the current format, so no toast is expected; every value is
		// written beside a marker string key set to parameter.
		Gauge.saved().putString("tabcntstr", "parameter").putInt("tabcnt", 2).putString("table_datatype", "float")
				.putString("tabstr0", "parameter").putFloat("stab2[0][0]", 2100.5f).putFloat("stab2[0][1]", 0)
				.putString("tabstr1", "parameter").putFloat("stab2[1][0]", 3300).putFloat("stab2[1][1]", 1000)
				.putString("spinner1", "parameter").putInt("sensor_type", 2)
				.putString("source_spinner", "parameter").putInt("audio_source_type", 1)
				.putString("checkBox1", "parameter").putBoolean("checkBox1_checked", false)
				.putString("em_checkBox", "parameter").putBoolean("em_checkBox_checked", true).commit();

		FullscreenActivity gauge = StartApp.launch();

		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(2, gauge.tabcnt);
		assertEquals(2100.5, gauge.stab2[0][0], 0);
		assertEquals(1000, gauge.stab2[1][1], 0);
		Menu menu = Gauge.menu(gauge);
		assertFalse(menu.findItem(R.id.clear_max_min).isEnabled());
		assertTrue(menu.findItem(R.id.save_archiv).isVisible());
		Gauge.tap(gauge, R.id.settings_activity);
		Bundle settings = shadowOf(gauge).getNextStartedActivity().getExtras();
		assertEquals(2, settings.getInt("sensor_type"));
		assertEquals(1, settings.getInt("audio_source_type"));
	}

	@Test
	public void readsAnOldIntegerTableWithItsToast() {
		// Without table_datatype, the ints are the old format and must trigger the old-table
		// toast.
		Gauge.saved().putString("tabcntstr", "parameter").putInt("tabcnt", 2)
				.putString("tabstr0", "parameter").putInt("stab2[0][0]", 2100).putInt("stab2[0][1]", 0)
				.putString("tabstr1", "parameter").putInt("stab2[1][0]", 3300).putInt("stab2[1][1]", 1000)
				.putString("teststr5", "parameter").putInt("freq_a", 3300).commit();

		FullscreenActivity gauge = StartApp.launch();

		assertEquals(gauge.getString(R.string.old_calibrovka_founded_message), ShadowToast.getTextOfLatestToast());
		assertEquals(3300, gauge.stab2[1][0], 0);
		assertEquals(3300, gauge.freq_a, 0);
		// freq_m was never saved, so the value 2000 comes from the app itself.
		assertEquals(2000, gauge.freq_m, 0);
	}
}

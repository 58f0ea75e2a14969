/*
 * Checks the settings screen round trip. The gauge opens SettingsActivity, the test edits its
 * spinners and check boxes, and Gauge.back hands control back with the intent that Gauge.open
 * recorded in started. Save must finish the screen, store the choices in the gauge's private
 * preferences and apply them at once, including the recorder's sample rate. Close must finish with
 * no result and change nothing.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the settings screen, and the gauge applying what it returns. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * One-slot holder that Gauge.measuring fills, since the test later sets probe[0].resonance
	 * without assigning the slot itself.
	 */
	final Probe[] probe = new Probe[1];

	@After
	public void stop() {
		StartApp.stop();
	}

	@Test
	public void savedSettingsApplyAndCloseChangesNothing() {
		FullscreenActivity gauge = Gauge.measuring(probe);
		Intent[] started = new Intent[1];
		SettingsActivity settings = Gauge.open(gauge, R.id.settings_activity, SettingsActivity.class, started);
		Spinner type = settings.findViewById(R.id.spinner2), source = settings.findViewById(R.id.spinner3);
		CheckBox hold = settings.findViewById(R.id.checkBox2), expert = settings.findViewById(R.id.checkBox);
		// These are the first-open defaults: first entry in both spinners, hold checked and expert
		// unchecked.
		assertEquals(0, type.getSelectedItemPosition());
		assertEquals(0, source.getSelectedItemPosition());
		assertTrue(hold.isChecked());
		assertFalse(expert.isChecked());

		type.setSelection(1);
		source.setSelection(3);
		hold.setChecked(false);
		expert.setChecked(true);
		settings.findViewById(R.id.save_settings).performClick();
		assertTrue(settings.isFinishing());
		Gauge.back(gauge, started[0], settings);

		Menu menu = Gauge.menu(gauge);
		assertFalse(menu.findItem(R.id.clear_max_min).isEnabled());
		assertTrue(menu.findItem(R.id.clear_last_point).isVisible());
		assertTrue(menu.findItem(R.id.select_element_activity).isVisible());
		assertTrue(menu.findItem(R.id.save_archiv).isVisible());
		// The widgets are stored under other key names: spinner2 as sensor_type, spinner3 as
		// audio_source_type, checkBox2 as checkBox1_checked and checkBox as em_checkBox_checked.
		SharedPreferences saved = gauge.getPreferences(Activity.MODE_PRIVATE);
		assertEquals(1, saved.getInt("sensor_type", -1));
		assertEquals(3, saved.getInt("audio_source_type", -1));
		assertFalse(saved.getBoolean("checkBox1_checked", true));
		assertTrue(saved.getBoolean("em_checkBox_checked", false));
		assertEquals(20900, gauge.mRecord.getSampleRate());
		// Retuning the probe after the save shows that the new settings are live: a resonance of
		// 2515 Hz must give a depth between 180 and 220.
		probe[0].resonance = 2515;
		StartApp.run(gauge, 5000);
		assertEquals(200, gauge.depth, 20);

		settings = Gauge.open(gauge, R.id.settings_activity, SettingsActivity.class, started);
		assertEquals(3, ((Spinner) settings.findViewById(R.id.spinner3)).getSelectedItemPosition());
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBox)).isChecked());
		((Spinner) settings.findViewById(R.id.spinner3)).setSelection(0);
		// spinner3 was set back to 0 before Close, so the unchanged rate and sensor_type afterward
		// prove that Close drops the edit.
		settings.findViewById(R.id.close_settings).performClick();
		assertTrue(settings.isFinishing());
		Gauge.back(gauge, started[0], settings);
		assertNull(shadowOf(settings).getResultIntent());
		assertEquals(20900, gauge.mRecord.getSampleRate());
		assertEquals(1, gauge.getPreferences(Activity.MODE_PRIVATE).getInt("sensor_type", -1));
	}

	@Test
	public void aNewSourceChosenBeforeTheMicrophoneIsAllowedIsUsedOnceItIs() {
		FullscreenActivity gauge = StartApp.launch();
		Intent[] started = new Intent[1];
		SettingsActivity settings = Gauge.open(gauge, R.id.settings_activity, SettingsActivity.class, started);
		((Spinner) settings.findViewById(R.id.spinner2)).setSelection(1);
		((Spinner) settings.findViewById(R.id.spinner3)).setSelection(2);
		settings.findViewById(R.id.save_settings).performClick();
		Gauge.back(gauge, started[0], settings);

		// The source was saved before the microphone was allowed, and the probe is attached only
		// now; the recorder must still open at 20900 Hz, record, count no bad signal and find the
		// resonance within 80 Hz of 2515.
		StartApp.allowMicrophone(gauge);
		new Probe(gauge, 2515);
		StartApp.run(gauge, 5000);
		assertEquals(20900, gauge.mRecord.getSampleRate());
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, gauge.mRecord.getRecordingState());
		assertEquals(0, gauge.bad_sig_cnt);
		assertEquals(2515, gauge.low_f, 80);
	}
}

/*
 * Checks the live measuring flow under Robolectric. It covers the microphone request and grant,
 * headset broadcasts that count as the sensor being plugged or not, and the volume setup that runs
 * while setting_mode is on. It also covers readings in air and on a coating, hold and archive, and
 * the no-signal dialog. Each test launches through StartApp or Gauge, shapes the probe's
 * resonance, gain or depth, pumps the looper in real time and then reads the drawn texts, toasts,
 * volume and fields.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 2 to 6: permission, the sensor's jack, the live reading, hold mode and no signal. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {
	/**
	 * Filled by Gauge.plugged, so tests can change the Probe after launch.
	 */
	final Probe[] probe = new Probe[1];

	@After
	public void stop() {
		StartApp.stop();
	}

	/**
	 * Turns string ids into text so they can be matched against StartApp.shown.
	 */
	static List<String> lines(FullscreenActivity gauge, int... texts) {
		String[] lines = new String[texts.length];
		for (int i = 0; i < texts.length; i++) lines[i] = gauge.getString(texts[i]);
		return Arrays.asList(lines);
	}

	@Test
	public void asksForTheMicrophoneAndMeasuresOnceAllowed() {
		FullscreenActivity gauge = StartApp.launch();
		// Before permission is granted, the view draws the three permission lines and a
		// RECORD_AUDIO request has already been made.
		StartApp.run(gauge, 300);
		assertTrue(StartApp.shown().containsAll(lines(gauge, R.string.mView_audiopermission_text1,
				R.string.mView_audiopermission_text2, R.string.mView_audiopermission_text3)));
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
				shadowOf(gauge).getLastRequestedPermission().requestedPermissions);

		StartApp.allowMicrophone(gauge);
		StartApp.run(gauge, 300);
		// With permission granted but nothing plugged in, the plug-sensor lines show while the
		// recorder is already recording.
		assertTrue(StartApp.shown().containsAll(lines(gauge, R.string.mView_plugsensor_text1, R.string.mView_plugsensor_text2)));
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, gauge.mRecord.getRecordingState());
	}

	@Test
	public void plugAndUnplugTheSensor() {
		FullscreenActivity gauge = Gauge.plugged(probe);
		StartApp.run(gauge, 1500);
		// Plugging in sets the music volume to 10 and removes the plug-sensor prompt.
		assertEquals(gauge.getString(R.string.sensor_connected_message), ShadowToast.getTextOfLatestToast());
		assertEquals(10, Gauge.volume(gauge));
		assertFalse(StartApp.shown().contains(gauge.getString(R.string.mView_plugsensor_text1)));

		// Probe.jack with 0 unplugs, so the volume drops to 0 and the prompt returns.
		Probe.jack(gauge, 0);
		StartApp.run(gauge, 500);
		assertEquals(gauge.getString(R.string.sensor_not_connected_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Gauge.volume(gauge));
		assertTrue(StartApp.shown().containsAll(lines(gauge, R.string.mView_plugsensor_text1, R.string.mView_plugsensor_text2)));

		// a headset without a microphone is no sensor
		gauge.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
		StartApp.run(gauge, 500);
		assertEquals(gauge.getString(R.string.sensor_not_connected_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Gauge.volume(gauge));
	}

	@Test
	public void readsTheThicknessInAirThenOnACoating() {
		Gauge.saved().putString("checkBox1", "parameter").putBoolean("checkBox1_checked", false).commit();
		FullscreenActivity gauge = Gauge.plugged(probe);
		StartApp.run(gauge, 2000);
		assertTrue(StartApp.shown().containsAll(lines(gauge, R.string.mView_init_text1, R.string.mView_init_text2)));
		Gauge.runUntil(gauge, () -> !gauge.setting_mode);
		// in air the drift is pulled toward the table's last row
		assertEquals(3160, gauge.new_corrf, 15);

		probe[0].resonance = 2515;
		StartApp.run(gauge, 2000);
		// 2515 Hz reads 200 µm within 15, and the drawn frame holds both the depth and new_corrf
		// to one decimal place.
		assertEquals(200, gauge.depth, 15);
		List<String> shown = StartApp.shown();
		assertTrue(shown.contains("" + gauge.depth));
		assertTrue(shown.contains(String.format("%.1f", gauge.new_corrf)));
		assertEquals(2515, gauge.new_corrf, 20);
	}

	@Test
	public void aTooLoudProbeLowersTheVolumeUntilACheckPasses() {
		FullscreenActivity gauge = Gauge.plugged(probe);
		// Gain 1600 makes the setup lower the volume once, from 10 to 9.
		probe[0].gain = 1600;
		Gauge.runUntil(gauge, () -> !gauge.setting_mode);
		assertEquals(9, Gauge.volume(gauge));

		probe[0].gain = 2000;
		// A louder probe after setup has ended changes neither the volume nor setting_mode over
		// four seconds.
		StartApp.run(gauge, 4000);
		assertEquals(9, Gauge.volume(gauge));
		assertFalse(gauge.setting_mode);
	}

	@Test
	public void eachSensorTypeReadsItsCurve() {
		Gauge.saved().putString("checkBox1", "parameter").putBoolean("checkBox1_checked", false).commit();
		FullscreenActivity gauge = Gauge.plugged(probe);
		// With the Probe's depth at -0.6, sensor types 0 and 2 read 200 µm within 15 at 2515 Hz,
		// while type 1 reads more than 50 away.
		probe[0].depth = -0.6;
		Gauge.runUntil(gauge, () -> !gauge.setting_mode);
		probe[0].resonance = 2515;
		for (int type = 0; type < 3; type++) {
			Intent settings = new Intent().putExtra("sensor_type_back", type).putExtra("audio_source_type_back", 0)
					.putExtra("checkBox1_checked_back", false);
			// Called directly with result code 2 and the settings extras, in place of the settings
			// screen, to switch the sensor type.
			gauge.onActivityResult(0, 2, settings);
			StartApp.run(gauge, 1500);
			if (type == 1) assertNotEquals(200, gauge.depth, 50);
			else assertEquals(200, gauge.depth, 15);
		}
	}

	@Test
	public void holdsAStableReadingAndArchivesIt() {
		FullscreenActivity gauge = Gauge.measuring(probe);
		Gauge.hold(gauge, probe[0], 2515);
		// Holding at 2515 Hz fixes about 200 µm, vibrates for 50 ms and archives exactly that
		// value for element 0.
		assertEquals(200, gauge.fix_mkm, 15);
		assertEquals(50, shadowOf(gauge.getSystemService(Vibrator.class)).getMilliseconds());
		int first = (int) gauge.fix_mkm;
		assertArrayEquals(new int[]{first}, Gauge.records(gauge, 0));
		// drawn again before the next frame, as a layout drawing it does, the gauge archives nothing more
		gauge.myview.draw(new Canvas());
		assertEquals(1, Gauge.records(gauge, 0).length);
		// the held value, and the element's thinnest and thickest records
		assertTrue(Collections.frequency(StartApp.shown(), "" + first) >= 3);

		// Two more seconds at the same frequency add no record; only the new hold below does.
		StartApp.run(gauge, 2000);
		assertEquals(1, Gauge.records(gauge, 0).length);
		Gauge.hold(gauge, probe[0], 2307);
		assertEquals(100, gauge.fix_mkm, 15);
		assertEquals(2, Gauge.records(gauge, 0).length);
		List<String> shown = StartApp.shown();
		// The second value, about 100 µm, shows twice as both the held and the thinnest reading;
		// the first still shows as the thickest.
		assertEquals(2, Collections.frequency(shown, "" + (int) gauge.fix_mkm));
		assertTrue(shown.contains("" + first));
	}

	@Test
	public void aSilentProbeOpensTheNoSignalDialogOnce() {
		FullscreenActivity gauge = Gauge.plugged(probe);
		// Gain 0 silences the probe, and errdlg is set once the no-signal dialog opens.
		probe[0].gain = 0;
		Gauge.runUntil(gauge, () -> gauge.errdlg != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gauge.getString(R.string.no_signal_dlg_label), shadowOf(dialog).getTitle());
		StartApp.run(gauge, 3000);
		// Three more seconds of silence open no second dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.run(gauge, 100);
		assertFalse(dialog.isShowing());
		// Cancel dismisses the dialog and sets errdlg back to null.
		assertNull(gauge.errdlg);
	}

	@Test
	public void aProbeTooLoudAtEveryVolumeOpensTheNoSignalDialog() {
		FullscreenActivity gauge = Gauge.plugged(probe);
		// At gain 4000 no volume passes, so the dialog opens with the volume at 5, setting_mode
		// still on and bad_sig_cnt back at 0.
		probe[0].gain = 4000;
		Gauge.runUntil(gauge, () -> gauge.errdlg != null);
		// five checks of 18 frames lowered it, and the sixth would come after frame 100
		assertEquals(5, Gauge.volume(gauge));
		assertTrue(gauge.setting_mode);
		assertEquals(0, gauge.bad_sig_cnt);
	}
}

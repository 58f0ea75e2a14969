/*
 * Checks calibration end to end in Robolectric. It covers the fast flow that reads the probe on
 * metal and then in air and stores both ends of the table. It also covers the cancel path that
 * writes the frequency curve to a text file, and the exact-calibration editor whose table comes
 * back through the activity result. Most tests start from Gauge.measuring, change the probe's
 * resonance and then pump the looper with StartApp.run or Gauge.runUntil, so each reading takes
 * real measuring time.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 8 to 10: fast calibration, the curve dump and exact calibration. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	/**
	 * A one-slot array, so the Gauge helpers can hand back the Probe they create while the tests
	 * keep a final reference for changing its resonance.
	 */
	final Probe[] probe = new Probe[1];

	@After
	public void stop() {
		StartApp.stop();
	}

	/**
	 * getTitle returns a CharSequence, and toString lets assertEquals compare it with the String
	 * from getString.
	 */
	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void fastCalibrationTakesMetalThenAirAndSavesTheTable() {
		FullscreenActivity gauge = Gauge.measuring(probe);
		Gauge.tap(gauge, R.id.fast_calibrate);
		AlertDialog metal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gauge.getString(R.string.calibrovka_dlg_label), title(metal));
		StartApp.run(gauge, 1000);

		probe[0].resonance = 2200;
		// Waits up to 30 s for a dialog other than metal to become the latest; the next asserts
		// show metal closed and the new one is the air dialog.
		Gauge.runUntil(gauge, () -> ShadowAlertDialog.getLatestAlertDialog() != metal);
		assertFalse(metal.isShowing());
		AlertDialog air = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gauge.getString(R.string.calibrovka_air_dlg_label), title(air));
		// A 50 ms vibration marks the metal reading being taken.
		assertEquals(50, shadowOf(gauge.getSystemService(Vibrator.class)).getMilliseconds());
		// Captured before the air step, because it is later compared with the row that was saved
		// for metal.
		double metalHz = gauge.freq_m;

		probe[0].resonance = 3160;
		Gauge.runUntil(gauge, () -> !air.isShowing());
		assertEquals(gauge.getString(R.string.calibrovka_finished_message), ShadowToast.getTextOfLatestToast());
		// Row 1 receives the metal frequency and row 13, the last of the 14 rows, the air
		// frequency; the gap must exceed 300 Hz, well above the 100 Hz minimum tested below.
		assertEquals(metalHz, gauge.stab2[1][0], 0);
		assertEquals(gauge.freq_a, gauge.stab2[13][0], 0);
		assertTrue(gauge.freq_a - metalHz > 300);
		// A second launch reads the table back from saved preferences as a float, hence the cast
		// of freq_a before comparing.
		assertEquals((float) gauge.freq_a, StartApp.launch().stab2[13][0], 0);

		probe[0].resonance = 2200;
		StartApp.run(gauge, 2000);
		// Back at 2200 Hz, the recalibrated gauge reads 100 µm within 15.
		assertEquals(100, gauge.depth, 15);
	}

	@Test
	public void airLessThan100HzAboveMetalIsACalibrationError() {
		FullscreenActivity gauge = StartApp.launch();
		// With metal at 3000 and low_f at 3099, setAir sees a 99 Hz gap, one short of 100, so it
		// must show the error toast.
		gauge.freq_m = 3000;
		gauge.low_f = 3099;
		gauge.setAir();
		assertEquals(gauge.getString(R.string.error_calibrate_message), ShadowToast.getTextOfLatestToast());
		// Row 13 keeps the built-in 3160 Hz and no table count is saved, so the failed calibration
		// changed nothing.
		assertEquals(3160, gauge.stab2[13][0], 0);
		assertFalse(gauge.getPreferences(Activity.MODE_PRIVATE).contains("tabcntstr"));
	}

	@Test
	public void cancellingTheMetalDialogDumpsTheCurve() throws Exception {
		// The dump is written to /sdcard/Download/mas.txt on the host filesystem; the test records
		// which folders already existed so that finally removes only what it created.
		File sdcard = new File("/sdcard"), dir = new File(sdcard, "Download"), dump = new File(dir, "mas.txt");
		boolean hadSdcard = sdcard.exists(), hadDir = dir.exists();
		assertTrue(dir.isDirectory() || dir.mkdirs());
		try {
			FullscreenActivity gauge = Gauge.measuring(probe);
			Gauge.tap(gauge, R.id.fast_calibrate);
			AlertDialog metal = ShadowAlertDialog.getLatestAlertDialog();
			// Cancel on the metal dialog ends the calibration run and writes the curve.
			metal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			StartApp.run(gauge, 1000);
			assertEquals(0, gauge.is_save);
			List<String> lines = Files.readAllLines(dump.toPath());
			// The second line starts with p:, an f: line holds low_f within 10 Hz, and over 100
			// lines are integer pairs each ending in a comma.
			assertTrue(lines.get(1).startsWith("p:"));
			assertEquals(gauge.low_f, Double.parseDouble(lines.stream().filter(l -> l.startsWith("f:")).findFirst().get().substring(2)), 10);
			assertTrue(lines.stream().filter(l -> l.matches("-?\\d+,\\d+,")).count() > 100);

			// the run is over: metal gives no air dialog
			probe[0].resonance = 2200;
			StartApp.run(gauge, 3000);
			// The same metal dialog is still the latest after three seconds at 2200 Hz, so no air
			// dialog opened.
			assertSame(metal, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			dump.delete();
			if (!hadDir) dir.delete();
			if (!hadSdcard) sdcard.delete();
		}
	}

	@Test
	public void exactCalibrationAddsThePointThatTheGaugeSavesAndUses() {
		FullscreenActivity gauge = Gauge.measuring(probe);
		// 2700 Hz lies between table rows; after two seconds the exact-calibration intent carries
		// the measured value as newf.
		probe[0].resonance = 2700;
		StartApp.run(gauge, 2000);
		Intent[] started = new Intent[1];
		TabRedaktorActivity editor = Gauge.open(gauge, R.id.exact_calibrate, TabRedaktorActivity.class, started);
		EditText l = editor.findViewById(R.id.editText1), f = editor.findViewById(R.id.editText2);
		float newf = started[0].getFloatExtra("newf", 0);
		// newf is the measured frequency, so it may sit up to 20 Hz away from the probe's 2700.
		assertEquals(2700, newf, 20);
		assertEquals(String.format("%.0f", newf), f.getText().toString());
		// The editor fills L from its own spline at newf, so the two must match as strings.
		assertEquals("" + editor.my_view.getSplineMkm(newf), l.getText().toString());
		Canvas plot = new Canvas();
		editor.my_view.draw(plot);
		assertTrue(StartApp.texts(plot).contains(editor.getString(R.string.tabView_l_text)));
		// Needs more line draws than two per row for 14 rows plus one per 25 Hz step over 2000 to
		// 3160 Hz, that is more than 28 + 46 = 74.
		assertTrue(shadowOf(plot).getLinePaintHistoryCount() > 2 * 14 + (3160 - 2000) / 25);

		// the table reads about 355 here; the coating is known to be 320
		l.setText("320");
		editor.findViewById(R.id.add_butt).performClick();
		// The toast ends with the row index and L; index 4 shows the new point sorted in as the
		// fifth row.
		assertEquals(editor.getString(R.string.tabredaktor_addpoint__message) + "4 320", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.save_tab).performClick();
		Gauge.back(gauge, started[0], editor);
		assertEquals(gauge.getString(R.string.calibrovkatab_saved_message), ShadowToast.getTextOfLatestToast());
		// The table grew from 14 to 15 rows, both in memory and under tabcnt in the preferences.
		assertEquals(15, gauge.tabcnt);
		assertEquals(15, gauge.getPreferences(Activity.MODE_PRIVATE).getInt("tabcnt", 0));
		// Row 4's frequency is stored rounded, so the expected value is Math.round(newf) rather
		// than newf.
		assertEquals(Math.round(newf), gauge.stab2[4][0], 0);

		StartApp.run(gauge, 2000);
		// At the same probe frequency, the gauge now reads the 320 µm that was just entered.
		assertEquals(320, gauge.depth, 10);
	}

	@Test
	public void exactCalibrationKeepsATableOfAHundredPoints() {
		// Seeds a 100-row float table before launch, with row i at 2000 + 11·i Hz and 10·i µm, so
		// row 99 is 3089 Hz at 990 µm.
		SharedPreferences.Editor saved = Gauge.saved().putString("tabcntstr", "parameter").putInt("tabcnt", 100).putString("table_datatype", "float");
		for (int i = 0; i < 100; i++)
			saved.putString("tabstr" + i, "parameter").putFloat("stab2[" + i + "][0]", 2000 + 11 * i).putFloat("stab2[" + i + "][1]", 10 * i);
		saved.commit();
		FullscreenActivity gauge = StartApp.launch();
		Intent[] started = new Intent[1];
		TabRedaktorActivity editor = Gauge.open(gauge, R.id.exact_calibrate, TabRedaktorActivity.class, started);
		assertEquals(100, editor.tabcnt);
		assertEquals(3089, editor.tab[99][0], 0);
		// the curve's last step of 25 Hz ends past 3089 Hz
		editor.my_view.draw(new Canvas());

		// 99 taps on next land on row 99, the last; f_plus then moves it 10 Hz, from 3089 to 3099.
		for (int i = 0; i < 99; i++) editor.findViewById(R.id.next_butt).performClick();
		editor.findViewById(R.id.f_plus).performClick();
		editor.findViewById(R.id.save_tab).performClick();
		Gauge.back(gauge, started[0], editor);
		// The edited last row of a full table survives the round trip, both in memory and in
		// preferences.
		assertEquals(3099, gauge.stab2[99][0], 0);
		assertEquals(3099, gauge.getPreferences(Activity.MODE_PRIVATE).getFloat("stab2[99][0]", 0), 0);
	}

	/**
	 * Both expectations extend the last segment in a straight line: 1000 + 100·700/500 = 1140 for
	 * the editor at 3200 Hz, and 3000 + 40·1000/45 = 3888 (integer division) for the gauge.
	 */
	@Test
	public void pastTheLastRowTheTableGoesOnAlongItsLastSegment() {
		// the editor's table ends 300 µm at 2600 Hz, 1000 µm at 3100 Hz
		assertEquals(1000 + 100 * 700 / 500, Integer.parseInt(((EditText) editor(3200).findViewById(R.id.editText1)).getText().toString()), 1);
		// the built-in table ends 2000 µm at 3115 Hz, 3000 µm at 3160 Hz
		assertEquals(3000 + 40 * 1000 / 45, StartApp.launch().getSplineMkm(3200), 1);
	}

	/** The editor opened on a table of three points with a new point at newf. */
	static TabRedaktorActivity editor(float newf) {
		// The extras follow the t[i][0]/t[i][1] keys that the editor reads, plus tabcnt rows and
		// the new point's frequency.
		Intent table = new Intent().putExtra("tabcnt", 3).putExtra("newf", newf);
		float[][] points = {{2000, 0}, {2600, 300}, {3100, 1000}};
		for (int i = 0; i < 3; i++) table.putExtra("t[" + i + "][0]", points[i][0]).putExtra("t[" + i + "][1]", points[i][1]);
		return Robolectric.buildActivity(TabRedaktorActivity.class, table).setup().get();
	}

	@Test
	public void editorStepsThroughAndNudgesPoints() {
		TabRedaktorActivity editor = editor(2500);
		EditText l = editor.findViewById(R.id.editText1), f = editor.findViewById(R.id.editText2);
		// the new point first
		editor.findViewById(R.id.l_plus).performClick();
		editor.findViewById(R.id.f_minus).performClick();
		assertEquals(2490, editor.newf, 0);
		assertEquals(editor.my_view.getSplineMkm(2500) + 10, editor.newl);
		assertEquals(editor.newl + "", l.getText().toString());

		editor.findViewById(R.id.next_butt).performClick();
		// next leaves the new point and shows row 1 at 2600 Hz and 300 µm.
		assertEquals("2600", f.getText().toString());
		assertEquals("300", l.getText().toString());
		editor.findViewById(R.id.next_butt).performClick();
		editor.findViewById(R.id.next_butt).performClick();
		// pp stops at 2 after two more taps from row 1, so a tap on next at the last row keeps it
		// there.
		assertEquals(2, editor.pp);
		editor.findViewById(R.id.prev_butt).performClick();
		editor.findViewById(R.id.f_plus).performClick();
		editor.findViewById(R.id.l_minus).performClick();
		assertEquals(2610, editor.tab[1][0], 0);
		assertEquals(290, editor.tab[1][1], 0);
		assertEquals("290", l.getText().toString());
		editor.findViewById(R.id.prev_butt).performClick();
		editor.findViewById(R.id.prev_butt).performClick();
		editor.findViewById(R.id.l_minus).performClick();
		// tab[0][1] is still 0 after these taps, so no change pushed row 0's L below zero.
		assertEquals(0, editor.tab[0][1], 0);

		// a point is nudged up to its neighbours, not past them
		editor.findViewById(R.id.next_butt).performClick();
		// Eighty 10 µm steps up from 290 would reach 1090, but row 1 stops at 990, 10 below row
		// 2's 1000; 120 steps down stop at 10, 10 above row 0's 0.
		for (int i = 0; i < 80; i++) editor.findViewById(R.id.l_plus).performClick();
		assertEquals(990, editor.tab[1][1], 0);
		for (int i = 0; i < 120; i++) editor.findViewById(R.id.l_minus).performClick();
		assertEquals(10, editor.tab[1][1], 0);
	}

	@Test
	public void editorAddsChangesAndDeletesPointsByL() {
		TabRedaktorActivity editor = editor(2500);
		EditText l = editor.findViewById(R.id.editText1), f = editor.findViewById(R.id.editText2);
		// a number too long to read adds, changes or deletes nothing
		l.setText("300");
		f.setText("99999999999");
		editor.findViewById(R.id.add_butt).performClick();
		l.setText("99999999999");
		editor.findViewById(R.id.add_butt).performClick();
		editor.findViewById(R.id.del_butt).performClick();
		assertEquals(3, editor.tabcnt);
		assertEquals(2600, editor.tab[1][0], 0);

		l.setText("300");
		f.setText("2650");
		// An L already in the table changes that row instead of adding one: row 1 at 300 µm moves
		// to 2650 Hz and tabcnt stays 3.
		editor.findViewById(R.id.add_butt).performClick();
		assertEquals(editor.getString(R.string.tabredaktor_changedpoint__message) + "1 300", ShadowToast.getTextOfLatestToast());
		assertEquals(3, editor.tabcnt);
		assertEquals(2650, editor.tab[1][0], 0);

		f.setText("");
		// An empty F adds nothing.
		editor.findViewById(R.id.add_butt).performClick();
		assertEquals(3, editor.tabcnt);

		l.setText("301");
		// Delete matches by L alone: 301 finds no row, while 300 removes row 1 and the 1000 µm row
		// moves into index 1.
		editor.findViewById(R.id.del_butt).performClick();
		assertEquals(3, editor.tabcnt);
		l.setText("300");
		editor.findViewById(R.id.del_butt).performClick();
		assertEquals(editor.getString(R.string.tabredaktor_delpoint__message) + "1 300", ShadowToast.getTextOfLatestToast());
		assertEquals(2, editor.tabcnt);
		assertEquals(1000, editor.tab[1][1], 0);
		l.setText("1000");
		// With two rows left, deleting the 1000 µm row leaves tabcnt at 2.
		editor.findViewById(R.id.del_butt).performClick();
		assertEquals(2, editor.tabcnt);

		editor.findViewById(R.id.save_tab).performClick();
		Intent back = shadowOf(editor).getResultIntent();
		// save_tab sets result code 1 and returns the rows in the same extras format, so row 1 is
		// now 3100 Hz.
		assertEquals(1, shadowOf(editor).getResultCode());
		assertEquals(2, back.getIntExtra("tabcnt", 0));
		assertEquals(3100f, back.getFloatExtra("t[1][0]", 0), 0);
	}
}

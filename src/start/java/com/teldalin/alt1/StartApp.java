/*
 * Runs the launcher activity inside Robolectric the way a device host would. launch creates,
 * starts and resumes it, records its measuring thread and draws it once. run then pumps the main
 * looper in wall-clock time, moving the shadow clock along and redrawing whenever the view is
 * dirty, and shown reads back the texts of the last frame. The static frame and measuring list are
 * shared with every test class, and each must call stop afterwards.
 */
package com.teldalin.alt1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the gauge in Robolectric, its host, with the probe stand-in on the jack.
 * mvn -q test -Dtest=StartApp -Dprobe=3160,2515 [-Dseconds=10]
 * Each probe frequency (Hz) is held for the given seconds; once a second the texts that the gauge
 * draws and the toasts shown since are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Replaced by a fresh Canvas on every redraw in run, so shown reads only the latest frame's
	 * texts, never a history that builds up across frames.
	 */
	static Canvas frame;
	/**
	 * Every launched gauge's sndThread is added here, and stop ends and forgets them all, so a
	 * test that launches without calling stop leaves those threads looping.
	 */
	static final List<Thread> measuring = new ArrayList<>();

	@Test
	public void start() {
		// The finally runs stop even when show throws, for example on a probe property that is not
		// a number.
		try {
			show();
		} finally {
			stop();
		}
	}

	private void show() {
		FullscreenActivity gauge = launch();
		allowMicrophone(gauge);
		Probe probe = new Probe(gauge, 0);
		int toasts = 0;
		// With no -Dprobe the default 3160 is used; each comma-separated value is parsed as a
		// double, so "3160,2515" gives two passes.
		for (String f : System.getProperty("probe", "3160").split(",")) {
			probe.resonance = Double.parseDouble(f);
			// The default of 10 gives ten one-second slices per frequency, each followed by a
			// printout.
			for (int s = 0; s < Integer.getInteger("seconds", 10); s++) {
				run(gauge, 1000);
				List<Toast> shown = shadowOf(gauge.getApplication()).getShownToasts();
				// toasts counts the toasts already printed across all frequencies, so each toast
				// is printed exactly once.
				for (; toasts < shown.size(); toasts++)
					System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
				System.out.println("probe " + f + " Hz, gauge: " + String.join(" | ", shown()));
			}
		}
	}

	/** The launcher activity, created, started, resumed and drawn once. */
	static FullscreenActivity launch() {
		return launch(Robolectric.buildActivity(FullscreenActivity.class));
	}

	/** The same, from an activity that the caller has built and may have prepared. */
	static FullscreenActivity launch(ActivityController<FullscreenActivity> built) {
		FullscreenActivity gauge = built.setup().get();
		measuring.add(gauge.sndThread);
		frame = new Canvas();
		// Drawn before any task runs, so frame holds a picture even if nothing invalidates the
		// view during the 100 ms that follow.
		gauge.myview.draw(frame);
		run(gauge, 100);
		return gauge;
	}

	/** The user taps Allow on the microphone request. */
	static void allowMicrophone(FullscreenActivity gauge) {
		shadowOf(gauge.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		gauge.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
	}

	/**
	 * Runs the main looper in real time for ms, drawing the gauge after each task that
	 * invalidated it, as the host draws after each frame.
	 */
	static void run(FullscreenActivity gauge, long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// last is the wall time already fed to the shadow clock; end is fixed once, so ms is a
		// wall-clock budget however long the tasks take.
		long last = System.currentTimeMillis(), end = last + ms;
		while (true) {
			// Every queued task is drained before the time check, so a task posted just before the
			// deadline still runs, and the view is redrawn after each task that dirtied it.
			while (!main.isIdle()) {
				main.runOneTask();
				if (gauge.myview.isDirty()) gauge.myview.draw(frame = new Canvas());
			}
			long now = System.currentTimeMillis();
			if (now >= end) return;
			// Advances Robolectric's clock by the real time since the last pass, for example 5 ms
			// of sleep plus about 1 ms of work gives 6 ms, so delayed posts come due at device
			// pace.
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
			last = now;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The texts of the last frame that the host drew of the gauge, in order. */
	static List<String> shown() {
		return texts(frame);
	}

	/** The texts drawn on the canvas, in order. */
	static List<String> texts(Canvas canvas) {
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
		return texts;
	}

	/** Ends the measuring threads of the launched gauges, which loop until the process ends. */
	@SuppressWarnings("deprecation")
	static void stop() {
		// Thread.stop is used because these threads loop until the process ends; clearing the list
		// keeps a later stop from touching them again.
		for (Thread thread : measuring) thread.stop();
		measuring.clear();
	}
}

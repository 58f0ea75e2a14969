/*
 * Stand-in for the thickness probe on the headset jack, a device that is not rebuilt here.
 * It feeds Robolectric's recorder with what the probe sends back while the app's sweep plays:
 * a sine sweeping 1000 to 5500 Hz over 0.2 s and repeating, at the recorder's sample rate, as
 * loud as the music stream's volume, with a dip at the resonance frequency.
 */
package com.teldalin.alt1;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.HashMap;
import java.util.Map;

public class Probe implements ShadowAudioRecord.AudioRecordSourceProvider {
	private static final double WIDTH = 300; // Hz around the resonance where the dip is deep

	/** Resonance frequency, Hz: highest in air, lower the thinner the coating, lowest on bare metal. */
	public volatile double resonance;
	/** Share of the answer that the dip takes away at the resonance; negative gives a peak. */
	public volatile double depth = 0.6;
	/** Amplitude per step of the music volume. */
	public volatile double gain = 1000;

	private final AudioManager audio;
	private final Map<AudioRecord, Answer> answers = new HashMap<>();

	/** The probe plugged into the jack of the context, whose music stream it hears. */
	public Probe(Context context, double resonance) {
		this.resonance = resonance;
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioRecord.setSourceProvider(this);
		jack(context, 1);
	}

	/** Sticky ACTION_HEADSET_PLUG: state 1 plugs the probe with its microphone, 0 pulls it. */
	public static void jack(Context context, int state) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
	}

	@Override
	public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
		return answers.computeIfAbsent(record, r -> new Answer(r.getSampleRate()));
	}

	private class Answer implements ShadowAudioRecord.AudioRecordSource {
		final int rate;
		final long start = System.nanoTime();
		long n;
		double phase;

		Answer(int rate) {
			this.rate = rate;
		}

		/**
		 * isBlocking is ignored here. Every read fills all size samples and then sleeps until they
		 * would have arrived in real time. A real AudioRecord's non-blocking read returns at once
		 * with only what is buffered.
		 */
		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			double amplitude = gain * audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int sweep = rate / 5;
			for (int i = 0; i < size; i++, n++) {
				double f = 1000 + 4500. * (n % sweep) / sweep;
				phase = (phase + 2 * Math.PI * f / rate) % (2 * Math.PI);
				double x = (f - resonance) / WIDTH;
				double v = amplitude * (1 - depth * Math.exp(-x * x)) * Math.sin(phase);
				data[offset + i] = (short) Math.max(-32767, Math.min(32767, v));
			}
			long wait = start + n * 1_000_000_000L / rate - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return size;
		}
	}
}

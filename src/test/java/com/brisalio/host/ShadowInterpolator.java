/*
 * Stands in for the native side of android.graphics.Interpolator, keeping key frames in a static
 * map. Each native handle is a number from a counter that maps to its KeyFrames; reset replaces
 * the frames, set fills one frame, and time-to-values interpolates between the frames around the
 * requested time. Every method is synchronized on the class, which guards the shared map and
 * counter.
 */
package com.brisalio.host;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's graphics library part of android.graphics.Interpolator, which Robolectric's legacy
 * graphics leave out (every time reads as running): key frames in time, values linear between them,
 * frozen before the first and from the last. Without it a fading scroll bar never ends its fade, and
 * a shown window is redrawn without end.
 */
@Implements(Interpolator.class)
public class ShadowInterpolator {
	private static final int NORMAL = 0;
	private static final int FREEZE_START = 1;
	private static final int FREEZE_END = 2;

	/**
	 * Handles start at 1 and are not reused, because the counter only rises.
	 */
	private static final Map<Long, KeyFrames> instances = new HashMap<>();
	private static long lastInstance;

	private static final class KeyFrames {
		int[] times;
		float[][] values;

		KeyFrames(int frameCount) {
			times = new int[frameCount];
			values = new float[frameCount][];
		}
	}

	@Implementation
	protected static synchronized long nativeConstructor(int valueCount, int frameCount) {
		instances.put(++lastInstance, new KeyFrames(frameCount));
		return lastInstance;
	}

	@Implementation
	protected static synchronized void nativeDestructor(long instance) {
		instances.remove(instance);
	}

	@Implementation
	protected static synchronized void nativeReset(long instance, int valueCount, int frameCount) {
		instances.put(instance, new KeyFrames(frameCount));
	}

	@Implementation
	protected static synchronized void nativeSetKeyFrame(long instance, int index, int msec, float[] values, float[] blend) {
		KeyFrames frames = instances.get(instance);
		frames.times[index] = msec;
		// The values are copied, so later changes to the caller's array leave the frame alone;
		// blend is not read, so every segment is linear.
		frames.values[index] = values.clone();
	}

	@Implementation
	protected static synchronized int nativeTimeToValues(long instance, int msec, float[] values) {
		KeyFrames frames = instances.get(instance);
		int last = frames.times.length - 1;
		// Before the first frame, and from the last one on, that end frame's values are copied
		// unchanged.
		if (msec < frames.times[0]) {
			System.arraycopy(frames.values[0], 0, values, 0, values.length);
			return FREEZE_START;
		}
		if (msec >= frames.times[last]) {
			System.arraycopy(frames.values[last], 0, values, 0, values.length);
			return FREEZE_END;
		}
		int next = 1;
		while (msec >= frames.times[next]) next++;
		// Example: frames at 0 and 100 ms with values 0 and 1; at 25 ms next is 1, part is 25 /
		// 100 = 0.25, and the value is 0.25.
		float part = (msec - frames.times[next - 1]) / (float) (frames.times[next] - frames.times[next - 1]);
		for (int i = 0; i < values.length; i++) {
			values[i] = frames.values[next - 1][i] + part * (frames.values[next][i] - frames.values[next - 1][i]);
		}
		return NORMAL;
	}
}

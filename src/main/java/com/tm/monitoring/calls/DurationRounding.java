/*
 * Rounds a call duration up to a minimum, then up to whole increments past it. Settings below 1
 * count as 1, and input at or below 0 gives 0.
 */
package com.tm.monitoring.calls;

public class DurationRounding {

	private int minDuration = 1;
	private int increment = 1;

	public int getMinDuration() {
		return minDuration;
	}

	public void setMinDuration(int minDuration) {
		this.minDuration = minDuration;
	}

	public int getIncrement() {
		return increment;
	}

	public void setIncrement(int increment) {
		this.increment = increment;
	}

	public long roundDuration(long value) {
		long res = value;
		if (value <= 0) {
			res = 0;
		} else {
			int min = minDuration;
			if (min < 1) {
				min = 1;
			}

			int inc = increment;
			if (inc < 1) {
				inc = 1;
			}

			if (value <= min) {
				res = min;
			} else {
				// E.g. with min 60 and inc 30, 75 gives rest 15 and a result of 90, while 40 gives
				// 60.
				long rest = (value - min) % inc;
				if (rest > 0) {
					res = value + (inc - rest);
				}
			}

		}
		return res;
	}

}

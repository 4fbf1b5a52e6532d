/*
 * Counts accumulated delta toward a trigger threshold while running. Once the total passes the
 * threshold, it stops and stays triggered until start or reset.
 */
package com.elbevio.tossboss;

import java.util.Random;

public class DeltaTimer {
	long currentDelta = 0;
	long triggerDeltaTime = 0;
	boolean running = false;
	boolean wasTriggered = false;
	
	Random rand = new Random();

	public void reset() {
		currentDelta = 0;
		running = false;
		wasTriggered = false;
	}
	
	public DeltaTimer(long triggerDeltaTime) {
		this.triggerDeltaTime = triggerDeltaTime;
	}
	
	public void start() {
		currentDelta = 0;
		running = true;
		wasTriggered = false;
	}
	
	public void setTriggerDeltaTime(long triggerDeltaTime) {
		this.triggerDeltaTime = triggerDeltaTime;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isTriggered() {
		return wasTriggered;
	}
	
	/**
	 * Advances the timer and reports the sticky triggered flag, which stays true until the next
	 * start or reset.
	 */
	public boolean tickWasTriggered(long delta) {
		tick(delta);
		return wasTriggered;
	}
	
	/**
	 * Also advances the timer, so calling it alongside tick in the same frame counts that delta
	 * twice. The result is capped at 1.
	 */
	public float getPercentageComplete(long delta) {
		tick(delta);
		if (currentDelta > triggerDeltaTime) {
			return 1;
		}
		
		return (float) currentDelta / triggerDeltaTime;
	}

	/**
	 * Previews the progress after adding delta without changing any state, for example 80 + 30 of
	 * 100 gives 1.
	 */
	public float getPercentageCompleteNoTick(long delta) {
		long tempDelta = currentDelta;
		tempDelta += delta;
		
		if (tempDelta > triggerDeltaTime) {
			return 1;
		}
		
		return (float) tempDelta / triggerDeltaTime;
	}

	
	/**
	 * The threshold must be strictly exceeded. With a threshold of 100 and ticks of 50, the totals
	 * are 50, 100 (not triggered) and 150 (triggered).
	 */
	public boolean tick(long delta) {
		if (!running)
			return false;
		
		if (currentDelta > triggerDeltaTime) {
			running = false;
			wasTriggered = true;
			return true;			
		}
		
		currentDelta += delta;
		if (currentDelta > triggerDeltaTime) {
			running = false;
			wasTriggered = true;
			return true;			
		}
		
		return false;
	}

	
	/**
	 * nextInt needs a positive ceiling. The threshold falls in the range from the static value up
	 * to static plus ceiling minus 1.
	 */
	public void start(int triggerDeltaTimeRandomCeiling, int triggerDeltaTimeStatic) {
		triggerDeltaTime = rand.nextInt(triggerDeltaTimeRandomCeiling) + triggerDeltaTimeStatic;
		start();
	}

	/**
	 * Scales by the current threshold, so 0.5 of 200 sets 100. The running state is left as it
	 * was.
	 */
	public void setPercentComplete(float percentComplete) {
		currentDelta = (long) (percentComplete * triggerDeltaTime);
	}

	public long getTriggerDeltaTime() {
		return triggerDeltaTime;
	}
	
	
}

/*
 * Plays each Sound through a SoundItem, held in a shared instance and keyed by the Sound object,
 * and allows only one playing instance per play window. update must be called every frame, since
 * each item's DeltaTimer counts the window down in milliseconds. When the window ends the item
 * counts as not playing, so the next play call starts a new instance. A paused item whose window
 * ends is restarted and paused again. While muted, only play and pause calls are ignored.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;
import java.util.Map;

public class SoundSequencer {
	/**
	 * One item per Sound; its state carries over between calls for the same sound.
	 */
	Map<Sound, SoundItem> soundItems = new HashMap<Sound,SoundItem>();
	public static SoundSequencer getInstance(){
		return instance;
	}
	static SoundSequencer instance = new SoundSequencer();
	boolean muted = false;
	public void playSound(Sound sound){
		playSound(sound, null);
	}
	/**
	 * The name is stored only when the item is first created; later calls with another name leave
	 * it unchanged.
	 */
	public void playSound(Sound sound, String name){
		if (muted){
			return;
		}
		SoundItem item = soundItems.get(sound);
		if (item == null){
			item  = new SoundItem(sound);
			item.name = name;
			soundItems.put(sound, item );
		}
		item.play();
	}
	/**
	 * An item created here is not playing, so its pause returns at once.
	 */
	public void pauseSound(Sound sound) {
		if (muted){
			return;
		}
		SoundItem item = soundItems.get(sound);
		if (item == null){
			item  = new SoundItem(sound);
			soundItems.put(sound, item );
		}
		item.pause();		
	}
	public void setVolume(Sound sound, float volume) {

		SoundItem item = soundItems.get(sound);
		if (item == null) {
			return;			
		}
		// The volume goes only to the instance that is playing now, through its soundId.
		if (item.playing) {
			item.sound.setVolume(item.soundId, volume);
		}
	}
	public SoundItem getSoundItem(Sound sound) {
		return soundItems.get(sound);
	}

	public void update(float delta){
		// Seconds become whole milliseconds, cut short: 0.0166 s becomes 16 ms.
		long deltaInMillis = (long) (delta * 1000);
		for (SoundItem item:soundItems.values()){
			item.update(deltaInMillis);
		}
	}

	class SoundItem {
		private DeltaTimer timer = new DeltaTimer(200);
		boolean playing = false;
		boolean paused = false;
		long duration = 200;
		Sound sound;
		/**
		 * playStart is wall-clock milliseconds at the last start or resume; playSoFar is how much
		 * of the window has been used.
		 */
		long playStart;
		String name;
		long soundId;
		long playSoFar;  

		public SoundItem(Sound sound){
			this.sound = sound;
		}

		// TODO do we need to remove paused state??
		public void update(long deltaInMillis) {

			// Once the window ends, the item counts as free, so the next play call can start a new
			// instance.
			if (timer.tickWasTriggered(deltaInMillis)){
				playing = false;
				soundId = -1;
				timer.reset();
				timer.setTriggerDeltaTime(duration);
				if (paused){
					sound.stop();
					soundId = sound.play();
					timer.start();
					pause();
					print("stopping and re-playing sound");
				} else {
					print("shutting off play");
				}
			}
		}

		public void pause() {
			// An item never played, or whose play window has expired, has no sound to pause.
			if (!playing && !paused){
				return;
			}
			// Adds the time since the last start, so the timer is left with what remains: with a
			// duration of 200 and 80 ms played, 120 ms remain.
			playSoFar += System.currentTimeMillis() - playStart;
			paused = true;
			playing = true;
			sound.pause(soundId);
			timer.reset();
			timer.setTriggerDeltaTime(duration - playSoFar);
			playStart = System.currentTimeMillis();
			print("pausing");
		}

		public void play() {
			// A new instance starts only when none is playing, so repeated calls within the window
			// do not overlap. Sound.play returns -1 when it fails, and the item then stays not
			// playing.
			if (!playing){
				soundId = sound.play();
				if (soundId == -1){
					sound.stop();
					return;
				}
				playStart =  System.currentTimeMillis();
				playSoFar = 0;
				playing = true;
				timer.start();
				print("playing");
			}
			// Resumes the same instance for whatever is left of the window.
			if (paused){
				paused = false;
				playing = true;
				sound.resume(soundId);
				playStart =  System.currentTimeMillis();
				timer.reset();
				timer.setTriggerDeltaTime(duration - playSoFar);
				timer.start();
				print("resuming");
			}
		}
		/**
		 * Also sets the timer now; later resets use the stored duration.
		 */
		public void setDuration(long duration) {
			timer.setTriggerDeltaTime(duration);
			this.duration = duration;
			print("setting duration");
		}
		public void print(String message) {
			if (name == null)
				return;
		}
		/**
		 * Does nothing unless playing; clearing both flags lets the next play call start fresh.
		 */
		public void stop() {
			if (playing){
				sound.stop(soundId);
				playing = false;
				paused = false;
				soundId = -1;
				timer.reset();				
			}
		}		
	}
	/**
	 * A sound that was never played has no item, so nothing happens.
	 */
	public void stop(Sound sound) {
		SoundItem item = soundItems.get(sound);
		if (item == null){
			return;
		}
		item.stop();		
		
	}
}

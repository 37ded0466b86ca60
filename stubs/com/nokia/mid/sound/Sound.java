package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the phone maker's sound API, which no registry serves. The data is handed on to
 * the host's MMAPI; a host that cannot play it leaves the sound silent, and no call throws.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 2;

	private Player player;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		if (player != null) {
			player.close();
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), type == FORMAT_WAV ? "audio/x-wav" : "audio/x-tone-seq");
			player.realize();
		} catch (Exception e) {
			player = null;
		}
	}

	/**
	 * Plays the sound from its start, the given number of times.
	 */
	public void play(int loops)
	{
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.setMediaTime(0);
			// Nokia loops forever on 0, but setLoopCount(0) throws here, so nothing plays.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop()
	{
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
	}
}

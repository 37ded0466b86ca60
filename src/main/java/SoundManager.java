import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Contains sound methods.
 *
 */
public class SoundManager
{
	private Sound[] sounds;
	public boolean soundEnabled = true;

	/**
	 * Creates and loads the sounds
	 *
	 */
	public void load(String[] resourcePaths)
	{
		this.sounds = new Sound[resourcePaths.length];
		// load all the resources
		loadSounds(resourcePaths);
	}

	/**
	 * Loads sounds from the game's resource file (.jar file)
	 *
	 */
	private void loadSounds(String[] resourcePaths)
	{
        try {
        	// One failing resource aborts the loop, leaving that slot and all lower indices null.
        	for (int i = resourcePaths.length - 1; i >= 0; i--) {
                InputStream inputStream = this.getClass().getResourceAsStream(resourcePaths[i]);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int ch;
                while ((ch = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(ch);
                }
                inputStream.close();
                byteArrayOutputStream.close();
                // Paths containing "wav" are decoded as WAV and the rest as tone data.
                if (resourcePaths[i].indexOf("wav") != -1) {
	                this.sounds[i] = new Sound(byteArrayOutputStream.toByteArray(), Sound.FORMAT_WAV);
	                this.sounds[i].init(byteArrayOutputStream.toByteArray(), Sound.FORMAT_WAV);
                } else {
                	this.sounds[i] = new Sound(byteArrayOutputStream.toByteArray(), Sound.FORMAT_TONE);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e);
        }
	}

	/**
	 * Plays a sound
	 * @param sfx sound index
	 */
	void playSound(int sfx)
	{
		if (!soundEnabled) {
			return;
		}
		// play the sound
		try {
			// Stopping first restarts a sound already playing; errors, including a null slot, are
			// swallowed.
			sounds[sfx].stop();
    		sounds[sfx].play(1);
		} catch(Exception e) {}
	}

	/**
	 * Stops every loaded sound, skipping the slots that a failed load left null; load has to have
	 * run first.
	 */
	void stopAll()
	{
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				sounds[i].stop();
			}
		}
	}

}

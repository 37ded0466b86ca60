/*
 * Checks that the reached level and the sound setting are kept. One test finishes a level and then
 * continues or starts anew from menu 18. The other writes a record with saveSettings and reads it
 * back with loadSettings. Both end on the level briefing, which the cleanup leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class SavedGameTest extends FromMainMenu {

    @After
    public void leaveTheBriefing() {
        // The second test turns sound off, so sound is restored for later tests.
        Blade.soundManager.soundEnabled = true;
        if (Blade.state == 5 && Screens.state == 12) {
            Emulator.playBriefedLevel();
        }
    }

    @Test
    public void aCompletedLevelIsOfferedToContinueAndNewGameStartsAgain() {
        Emulator.finishLevel0();
        Emulator.playBriefedLevel();
        Emulator.quitToMainMenu();

        Emulator.choose(0);
        Emulator.waitForMenu(18);
        Emulator.choose(1);
        Emulator.waitForMenu(12);
        // Continue starts at the level after the completed level 0.
        assertEquals(1, GameScene.levelIndex);
        Emulator.playBriefedLevel();
        Emulator.quitToMainMenu();

        Emulator.choose(0);
        Emulator.waitForMenu(18);
        Emulator.choose(0);
        Emulator.waitForMenu(12);
        assertEquals(0, GameScene.levelIndex);
    }

    @Test
    public void startUpReadsTheSavedSoundSettingAndLevel() {
        // the record a completed level writes: sound off, level 3 reached
        Blade.savedSettings[0] = 1;
        Blade.savedSettings[1] = 3;
        Blade.saveSettings();
        // the defaults start-up sets before it reads the store
        Blade.savedSettings[0] = 0;
        Blade.savedSettings[1] = -1;
        // Loading sets the sound manager from the stored setting as well as filling the array.
        Blade.loadSettings();
        assertFalse(Blade.soundManager.soundEnabled);
        assertEquals(1, Blade.savedSettings[0]);
        assertEquals(3, Blade.savedSettings[1]);
        Emulator.choose(0);
        Emulator.waitForMenu(18);
        Emulator.choose(1);
        Emulator.waitForMenu(12);
        assertEquals(3, GameScene.levelIndex);
    }
}

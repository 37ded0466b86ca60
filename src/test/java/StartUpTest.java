import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void splashesEndByThemselvesOrOnAKeyThenLoadingReachesTheLanguageMenu() {
        // This class does not extend FromMainMenu, so it starts the emulator itself.
        Emulator.start();
        // the intro logo ends by itself once its beam has scrolled past
        Emulator.waitFor("the licensor splash", () -> Blade.state == 2, 15000);
        // a key skips the licensor splash at once
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Blade.state);
        // the studio splash ends by itself four seconds after it was first shown
        Emulator.waitFor("loading", () -> Blade.state == 4, 10000);
        // The four seconds count from stateStartMillis.
        assertTrue(System.currentTimeMillis() - Blade.stateStartMillis >= 4000);
        Emulator.waitForMenu(0);
        assertEquals(256, Blade.loadProgress);
        for (int i = 0; i < Blade.imagePaths.length; i++) {
            // The message names the path whose image is missing.
            assertNotNull(Blade.imagePaths[i], Blade.images[i]);
        }
        assertEquals(5, Screens.menuCount);
        // Only the first five items are compared. A shorter menuItems is padded with null and
        // fails.
        assertArrayEquals(Blade.languageNames, Arrays.copyOf(Screens.menuItems, 5));
        // nothing saved yet: the settings keep their defaults, sound on and no level to continue
        assertArrayEquals(new int[] {0, -1}, Blade.savedSettings);
        assertTrue(Blade.soundManager.soundEnabled);
    }
}

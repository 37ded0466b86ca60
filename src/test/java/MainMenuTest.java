/*
 * Drives the game from the main menu with emulated key presses and checks the sound, help, credits
 * and exit items. Each test picks an item, waits for the menu number it leads to and acts there.
 * On the way back it asserts that Screens.selection is again on the item it left from. The tests
 * read the game's static state directly, so each assertion depends on the presses made before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's items; each test starts and ends on the main menu. */
public class MainMenuTest extends FromMainMenu {

    @Test
    public void soundOffAndOnAndBackKeepTheItemHighlighted() {
        Emulator.choose(1);
        Emulator.waitForMenu(9);
        // The sound menu opens with its highlight on the stored setting, so the item index there
        // equals savedSettings[0]: 0 for on, 1 for off.
        assertEquals(Blade.savedSettings[0], Screens.selection);
        Emulator.choose(1);
        Emulator.waitForMenu(1);
        assertFalse(Blade.soundManager.soundEnabled);
        assertEquals(1, Blade.savedSettings[0]);
        assertEquals(1, Screens.selection);

        Emulator.choose(1);
        Emulator.waitForMenu(9);
        assertEquals(1, Screens.selection);
        // Moving up from item 1 to item 0 and firing turns sound back on and stores 0.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(1);
        assertTrue(Blade.soundManager.soundEnabled);
        assertEquals(0, Blade.savedSettings[0]);

        Emulator.choose(1);
        Emulator.waitForMenu(9);
        // The right soft key leaves without a choice, so sound stays on.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(1);
        assertEquals(1, Screens.selection);
        assertTrue(Blade.soundManager.soundEnabled);
    }

    @Test
    public void helpPagesScrollWithinTheirTextAndBackReturnsToTheHelpMenu() {
        Emulator.choose(2);
        Emulator.waitForMenu(3);
        Emulator.choose(0);
        Emulator.waitForMenu(14);
        assertEquals(0, Screens.scroll);
        // a held key scrolls by one step, three quarters of the text area, as up does
        int area = Blade.screenHeight - 80;
        // For example, a screen height of 208 gives an area of 128 and a step of 128 - 32 = 96.
        int step = area - (area >> 2);
        Emulator.hold(Emulator.DOWN, 600);
        // The text must be longer than one step, or the held key would stop at scrollMax rather
        // than at step.
        assertTrue(Screens.scrollMax > step);
        assertEquals(step, Screens.scroll);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Presses past the end leave scroll clamped at scrollMax.
        assertEquals(Screens.scrollMax, Screens.scroll);
        Emulator.press(Emulator.UP);
        assertTrue(Screens.scroll < Screens.scrollMax);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(0, Screens.scroll);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);
        assertEquals(0, Screens.selection);

        Emulator.choose(1);
        Emulator.waitForMenu(15);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);
        assertEquals(1, Screens.selection);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(1);
        assertEquals(2, Screens.selection);
    }

    @Test
    public void creditsReturnByThemselvesOrAtOnceOnAKey() {
        Emulator.choose(3);
        Emulator.waitForMenu(5);
        // No key is pressed here; the credits must return to the main menu by themselves within 30
        // seconds.
        Emulator.waitFor("the credits to end", () -> Screens.state == 1, 30000);
        assertEquals(3, Screens.selection);

        Emulator.waitForMenu(1);
        Emulator.choose(3);
        Emulator.waitForMenu(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(1);
        assertEquals(3, Screens.selection);
    }

    @Test
    public void exitAnsweredNoReturnsToTheMainMenu() {
        Emulator.choose(4);
        Emulator.waitForMenu(16);
        Emulator.choose(0);
        Emulator.waitForMenu(1);
        assertEquals(4, Screens.selection);
    }
}

/*
 * Opens the in-game menu with the right soft key during play, as well as by hiding the canvas or
 * pausing the MIDlet. Each test checks where every item leads and which item stays selected on
 * return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu (Screens state 7) and what opens it; each test starts a game from the main menu. */
public class InGameMenuTest extends FromMainMenu {

    @Test
    public void resumeHelpSoundAndQuitAnsweredNoThenYes() {
        Emulator.newGame(0);
        // Walking left first gives a position that resume must leave unchanged.
        Emulator.hold(Emulator.LEFT, 300);
        int x = Emulator.playerX();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
        assertEquals(4, Screens.menuCount);
        Emulator.choose(0);
        Emulator.waitFor("play", () -> Blade.state == 6, 2000);
        // No movement happened while the menu was open, so x is unchanged.
        assertEquals(x, Emulator.playerX());

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
        Emulator.choose(1);
        Emulator.waitForMenu(3);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
        // Coming back from help with the soft key keeps the highlight on the item that was chosen.
        assertEquals(1, Screens.selection);
        Emulator.choose(2);
        Emulator.waitForMenu(9);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
        assertEquals(2, Screens.selection);

        Emulator.choose(3);
        Emulator.waitForMenu(10);
        Emulator.choose(0);
        // Answering no (item 0) on confirm menu 10 returns to the in-game menu with the game still
        // running.
        Emulator.waitForMenu(7);
        assertTrue(Blade.gameRunning);
        Emulator.choose(3);
        Emulator.waitForMenu(10);
        Emulator.choose(1);
        Emulator.waitForMenu(1);
        assertFalse(Blade.gameRunning);
    }

    @Test
    public void hidingTheCanvasOrPausingTheMidletOpensTheMenu() {
        Emulator.newGame(0);
        Display display = Display.getDisplay(Blade.canvas.game);
        // Showing any other displayable hides the canvas, which opens the in-game menu.
        display.setCurrent(new Form("call"));
        Emulator.waitForMenu(7);
        display.setCurrent(Blade.canvas);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("play", () -> Blade.state == 6, 2000);

        // A platform pause of the MIDlet also opens the menu.
        MIDletBridge.getMIDletAccess(Blade.canvas.game).pauseApp();
        Emulator.waitForMenu(7);
        Emulator.choose(0);
        Emulator.waitFor("play", () -> Blade.state == 6, 2000);
    }

    @Test
    public void theDebugItemJumpsToALevelByItsDigitOrReturnsOnFire() {
        // Cheat bit 1 adds a fifth menu item, which is labelled by string 14.
        Blade.cheatBits = 1;
        Emulator.newGame(0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
        assertEquals(5, Screens.menuCount);
        assertEquals(Blade.strings[14], Screens.menuItems[4]);
        Emulator.choose(4);
        Emulator.waitForMenu(8);
        // A digit key on menu 8 loads that level; level 3 puts the player at x 96.
        Emulator.press('3');
        Emulator.waitFor("level 3", () -> Blade.state == 6, 2000);
        assertEquals(3, GameScene.levelIndex);
        assertEquals(96, Emulator.playerX());

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
        Emulator.choose(4);
        Emulator.waitForMenu(8);
        // Fire on menu 8 resumes the current level, so the level index stays 3.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> Blade.state == 6, 2000);
        assertEquals(3, GameScene.levelIndex);
    }
}

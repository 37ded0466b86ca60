import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside this JVM (one emulator a JVM; surefire
 * gives every test class a JVM of its own) and drives it through the canvas's key handlers, with
 * the key codes MicroEmulator's default device sends.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        // The system class loader makes the MIDlet's Blade the same class these tests read the
        // static fields of.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "Blade"}));
        // A daemon thread lets the JVM exit although Headless.main never returns.
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", () -> Blade.state >= 1, 20000);
    }

    /** Starts the MIDlet, skips the splashes with fire and waits for the language menu. */
    static void startToLanguageMenu() {
        start();
        // Each fire press skips a splash until Blade state 5 shows the menus.
        while (Blade.state < 5) {
            press(FIRE);
        }
        waitForMenu(0);
    }

    /** Picks a language (0 English) and waits for the main menu. */
    static void startToMainMenu(int language) {
        startToLanguageMenu();
        choose(language);
        waitForMenu(1);
    }

    /**
     * From the main menu: play, answer "new game" if a saved level is offered, and on the briefing
     * switch to the given level before fire loads it.
     */
    static void newGame(int level) {
        choose(0);
        waitFor("the briefing", () -> Screens.state == 12 || Screens.state == 18, 5000);
        // State 18 is the saved-level prompt, and item 0 answers "new game".
        if (Screens.state == 18) {
            waitForMenu(18);
            choose(0);
        }
        waitForMenu(12);
        // Fire on the briefing loads whichever levelIndex is set at that moment.
        GameScene.levelIndex = level;
        playBriefedLevel();
    }

    /** On a level's briefing: fire loads the level and play begins. */
    static void playBriefedLevel() {
        waitForMenu(12);
        press(FIRE);
        waitFor("level " + GameScene.levelIndex, () -> Blade.state == 6, 5000);
    }

    /** Plays level 0 with its objectives counted as done and walks from the spawn up to the exit, which shows the next briefing. */
    static void finishLevel0() {
        newGame(0);
        // Progress 4 counts level 0's objectives as done, so the exit lets the player out.
        whilePaused(() -> GameScene.progress = 4);
        Blade.canvas.keyPressed(UP);
        // UP is held rather than pressed, so the walk goes on until the briefing appears.
        waitFor("the next briefing", () -> Blade.state == 5 && Screens.state == 12, 8000);
        Blade.canvas.keyReleased(UP);
    }

    /** From play: the in-game menu's "quit game", answered yes. */
    static void quitToMainMenu() {
        press(SOFT_RIGHT);
        waitForMenu(7);
        choose(3);
        waitForMenu(10);
        choose(1);
        waitForMenu(1);
    }

    /** Runs a change while the in-game menu holds the game still, then resumes play. */
    static void whilePaused(Runnable change) {
        // The right soft key both opens the in-game menu and closes it.
        press(SOFT_RIGHT);
        waitForMenu(7);
        change.run();
        press(SOFT_RIGHT);
        waitFor("play", () -> Blade.state == 6, 5000);
    }

    /** Moves the player (pixels, facing 0 up to 7 clockwise) while the game is held still. */
    static void placePlayer(int x, int y, int facing) {
        whilePaused(() -> {
            movePlayer(x, y);
            GameScene.objects[GameScene.playerIndex][7] = facing;
        });
        // This lets play run a few frames at the new place before the caller goes on.
        sleep(300);
    }

    /**
     * Sets the player's position and brings the camera along, as walking there would have, so that
     * the objects near the new place become active; call it while the game is held still.
     */
    static void movePlayer(int x, int y) {
        // 8 fractional bits are stored, so x 100 becomes 25600.
        GameScene.objects[GameScene.playerIndex][5] = x << 8;
        GameScene.objects[GameScene.playerIndex][6] = y << 8;
        // The camera is offset so the player sits originX and originY pixels into the view.
        GameScene.cameraX = x - GameScene.originX;
        GameScene.cameraY = y - GameScene.originY;
    }

    /**
     * The slots of the active objects of a type that are not marked for removal. The frame loop
     * relinks the list as it runs, so the walk is bounded by the pool's size.
     */
    static List<Integer> active(int type) {
        List<Integer> slots = new ArrayList<>();
        int[][] objects = GameScene.objects;
        // Field 4 links to the next slot, and -1 ends the list. n stops a walk that loops while
        // the list is relinked.
        for (int i = GameScene.activeObjectHead, n = 0; i != -1 && n < objects.length; i = objects[i][4], n++) {
            // Bit 0 of field 10 is the removal mark.
            if (objects[i][0] == type && (objects[i][10] & 1) == 0) {
                slots.add(i);
            }
        }
        return slots;
    }

    static int playerX() {
        return GameScene.objects[GameScene.playerIndex][5] >> 8;
    }

    static int playerY() {
        return GameScene.objects[GameScene.playerIndex][6] >> 8;
    }

    /** Holds a key for a few frames, so that the frame loop sees it pressed once, then lets go. */
    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, long millis) {
        // A frame is awaited after both the press and the release, so neither edge is missed.
        Blade.canvas.keyPressed(key);
        waitForFrame();
        sleep(millis);
        Blade.canvas.keyReleased(key);
        waitForFrame();
        sleep(50);
    }

    /**
     * Waits until a frame has read the keys as they are now (bit 0x01000000 marks a repeat) and
     * has run to its end, where the canvas counts it.
     */
    static void waitForFrame() {
        // The repeat bit is masked out, since a held key sets it in keyState.
        waitFor("a frame", () -> (Blade.keyState & ~0x01000000) == Blade.canvas.keyMask, 2000);
        int frame = Blade.canvas.frameCount;
        waitFor("the frame to end", () -> Blade.canvas.frameCount != frame, 2000);
    }

    /** Moves the highlight of the current menu to an item and selects it with fire. */
    static void choose(int item) {
        // The selection does not move until any menu transition has finished.
        waitFor("the menu to settle", () -> Screens.transition == 0, 5000);
        while (Screens.selection != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForMenu(int state) {
        waitFor("menu state " + state, () -> Blade.state == 5 && Screens.state == state && Screens.transition == 0, 10000);
    }

    /** Waits for the exit screen (Screens state 19) and then for the host to destroy the MIDlet, four seconds after the exit was chosen. */
    static void assertExitScreenThenDestroyed() {
        waitFor("the exit screen", () -> Screens.state == 19, 5000);
        // MIDletBridge has no context for the MIDlet once it is destroyed.
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(Blade.canvas.game) == null, 8000);
        long after = System.currentTimeMillis() - Screens.exitRequestTime;
        // Destruction earlier than four seconds after the exit request fails the test.
        if (after < 4000) {
            fail("destroyed " + after + " ms after the exit was chosen");
        }
    }

    static void waitFor(String what, BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            // fail throws, ending the wait with the name of what never happened.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The condition is polled every 10 ms.
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}

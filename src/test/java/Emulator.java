import static org.junit.Assert.fail;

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
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "Blade"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", () -> Blade.state >= 1, 20000);
    }

    /** Starts the MIDlet, skips the splashes with fire and waits for the language menu. */
    static void startToLanguageMenu() {
        start();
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

    /** Holds a key for a few frames, so that the frame loop sees it pressed once, then lets go. */
    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, long millis) {
        Blade.canvas.keyPressed(key);
        sleep(millis);
        Blade.canvas.keyReleased(key);
        sleep(100);
    }

    /** Moves the highlight of the current menu to an item and selects it with fire. */
    static void choose(int item) {
        waitFor("the menu to settle", () -> Screens.transition == 0, 5000);
        while (Screens.selection != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForMenu(int state) {
        waitFor("menu state " + state, () -> Blade.state == 5 && Screens.state == state && Screens.transition == 0, 10000);
    }

    /** Waits for the exit screen (Screens state 19) and then for the host to destroy the MIDlet about four seconds later. */
    static void assertExitScreenThenDestroyed() {
        waitFor("the exit screen", () -> Screens.state == 19, 5000);
        long shown = System.currentTimeMillis();
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(Blade.canvas.game) == null, 8000);
        long after = System.currentTimeMillis() - shown;
        if (after < 3500) {
            fail("destroyed after " + after + " ms");
        }
    }

    static void waitFor(String what, BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

import org.junit.After;
import org.junit.BeforeClass;

/** For test classes whose tests each start on the English main menu and end back on it. */
public abstract class FromMainMenu {

    @BeforeClass
    public static void startEnglish() {
        Emulator.startToMainMenu(0);
    }

    @After
    public void backToTheMainMenu() {
        // This clears any cheat a test set, so it cannot leak into the next test.
        Blade.cheatBits = 0;
        // Only tests still in play need quitting, since others end on the main menu.
        if (Blade.state == 6) {
            Emulator.quitToMainMenu();
        }
    }
}

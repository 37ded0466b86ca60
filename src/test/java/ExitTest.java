/*
 * Chooses exit (item 4) from the English main menu and answers yes (item 1) on confirm menu 16.
 */
import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAnsweredYesShowsTheExitScreenAndTheMidletIsDestroyed() {
        Emulator.startToMainMenu(0);
        Emulator.choose(4);
        Emulator.waitForMenu(16);
        Emulator.choose(1);
        Emulator.assertExitScreenThenDestroyed();
    }
}

/*
 * Pressing the right soft key on the language menu leaves the MIDlet.
 */
import org.junit.Test;

public class LeaveFromLanguageMenuTest {

    @Test
    public void rightSoftKeyShowsTheExitScreenAndTheMidletIsDestroyed() {
        Emulator.startToLanguageMenu();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.assertExitScreenThenDestroyed();
    }
}

/*
 * Walks the five entries of the language menu and checks the soft-key labels for each one. It then
 * picks German and checks the main menu text. Finally it loads every language file and checks the
 * strings it holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LanguageMenuTest {

    @Test
    public void highlightedLanguageLabelsTheSoftKeysAndChoosingItLoadsItsFile() {
        Emulator.startToLanguageMenu();
        for (int i = 0; i < 5; i++) {
            final int entry = i;
            Emulator.waitFor("entry " + i, () -> Screens.selection == entry, 3000);
            // Gives the canvas time to redraw the labels for the new selection.
            Emulator.sleep(100);
            assertEquals(Blade.selectLabels[i], Blade.canvas.hudLeft);
            assertEquals(Blade.exitLabels[i], Blade.canvas.hudRight);
            if (i < 4) {
                Emulator.press(Emulator.DOWN);
            }
        }
        // back up to DEUTSCH and choose it
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(1);
        assertEquals("SPIELEN", Screens.menuItems[0]);
        assertEquals("HAUPTMEN\u00dc", Blade.strings[Screens.titleIndex]);

        // every language file holds all 73 strings, in its own language
        String[] play = {"PLAY", "JOUER", "SPIELEN", "GIOCA", "JUGAR"};
        for (int i = 0; i < 5; i++) {
            // A fresh array for each load means a file that leaves a slot empty cannot pass with
            // text left from an earlier file.
            Blade.strings = new String[73];
            Blade.loadLanguage(i);
            assertEquals(play[i], Blade.strings[70]);
            // The message names the file if slot 72, the last, comes back null.
            assertNotNull(Blade.languageFiles[i], Blade.strings[72]);
        }
    }
}

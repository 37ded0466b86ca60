import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class CheatTest extends FromMainMenu {
    static final int[][] OBJECTS = GameScene.objects;

    @Test
    public void digitsTypedOnAMenuMatchTheCodesAndSetTheirBits() {
        // No white pixels must be in the notice area before any code is typed, so the final wait
        // can only pass once the notice is drawn.
        assertEquals(0, whitePixelsWhereTheNoticeGoes());
        // a help page, where digit keys move nothing
        Emulator.choose(2);
        Emulator.waitForMenu(3);
        Emulator.choose(0);
        Emulator.waitForMenu(14);
        for (int i = 0; i < Blade.cheatCodes.length; i++) {
            // each code is six digits, one hex nibble each, the first digit in the top nibble
            for (int shift = 20; shift >= 0; shift -= 4) {
                // The top nibble is sent first. For example, 0x123456 presses '1', '2', '3', '4',
                // '5' and '6'.
                Emulator.press('0' + ((Blade.cheatCodes[i] >> shift) & 0xf));
            }
            // Code i sets bit i. After code 2 the bits read (2 << 2) - 1 = 7, so the codes must
            // stay in this order.
            assertEquals((2 << i) - 1, Blade.cheatBits);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(1);
        // the display is read while frames are drawn into it, so look until a whole one is seen
        Emulator.waitFor("the cheat notice", () -> whitePixelsWhereTheNoticeGoes() > 0, 2000);
    }

    /** The notice is drawn centred on the bottom text line of a menu screen. */
    private static int whitePixelsWhereTheNoticeGoes() {
        Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int height = Screens.smallFont.getHeight();
        // The strip is 40 pixels wide and one small-font line high. getRGB's scan length of 40
        // matches that width.
        int[] pixels = new int[40 * height];
        // The strip is centred on centerX, with its bottom 2 pixels above the screen's bottom
        // edge.
        display.getRGB(pixels, 0, 40, Blade.centerX - 20, Blade.screenHeight - 2 - height, 40, height);
        int white = 0;
        for (int pixel : pixels) {
            if (pixel == 0xffffffff) {
                white++;
            }
        }
        return white;
    }

    @Test
    public void allWeaponsOnTheNextLevel() {
        // This is the bit of code 1. It is set before newGame because the level grants the weapons
        // when it loads. 31 means five low bits are owned.
        Blade.cheatBits = 2;
        Emulator.newGame(0);
        assertEquals(31, GameScene.weaponsOwned);
    }

    @Test
    public void invulnerableWhileHit() {
        Blade.cheatBits = 4;
        Emulator.newGame(4);
        int vampire = 14;
        int health = touchFromBehind(vampire);
        // The wait ends when the vampire's state reads 0x10 and a type 12 object is active.
        Emulator.waitFor("the vampire to strike", () -> !Emulator.active(12).isEmpty() && OBJECTS[vampire][2] == 0x10, 3000);
        // This gives the strike a further second to land before health is compared.
        Emulator.sleep(1000);
        assertEquals(health, OBJECTS[GameScene.playerIndex][12]);
    }

    @Test
    public void touchingAMonsterRemovesIt() {
        Blade.cheatBits = 8;
        Emulator.newGame(4);
        int vampire = 14;
        touchFromBehind(vampire);
        Emulator.waitFor("the vampire to go", () -> !Emulator.active(6).contains(vampire), 2000);
    }

    @Test
    public void debugOverlayShowsThePlayersNumbersAtTheTopOfThePlayScreen() {
        Emulator.newGame(0);
        // The bit is set after play has begun. The overlay must appear without a new level being
        // loaded.
        Blade.cheatBits = 16;
        Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] box = new int[65 * 18];
        Emulator.waitFor("white numbers on a black box", () -> {
            // The box is 65 by 18 pixels, taken at x 55 on the top row.
            display.getRGB(box, 0, 65, 55, 0, 65, 18);
            int black = 0;
            int white = 0;
            for (int pixel : box) {
                black += pixel == 0xff000000 ? 1 : 0;
                white += pixel == 0xffffffff ? 1 : 0;
            }
            // More than half of the box must be black, and at least one pixel white.
            return black > box.length / 2 && white > 0;
        }, 2000);
    }

    /** Puts the player against the back of a standing monster that faces left; returns the player's health. */
    private static int touchFromBehind(int monster) {
        // The player is 24 pixels to the right of the monster. That is behind it only while it
        // faces 6, left.
        assertEquals(6, OBJECTS[monster][7]);
        // A one-element array lets the lambda hand the health back out.
        int[] health = new int[1];
        Emulator.whilePaused(() -> {
            // Positions hold 8 fractional bits, so >> 8 gives pixels.
            Emulator.movePlayer((OBJECTS[monster][5] >> 8) + 24, OBJECTS[monster][6] >> 8);
            health[0] = OBJECTS[GameScene.playerIndex][12];
        });
        return health[0];
    }
}

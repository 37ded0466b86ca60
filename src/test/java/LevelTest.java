/*
 * Tests that run level jobs on the shipped maps: walking, walls, doors, objectives, paged
 * messages, weapon grants and saving at the exit. Tests place the player through whilePaused, hold
 * keys for set times, then check positions in pixels or in 32-pixel tiles (pixel >> 5), along with
 * the door, room and progress fields of GameScene. Two helpers find a door by its tile and read
 * the saved level from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** The level jobs on the shipped maps; each test starts on the main menu and quits back to it. */
public class LevelTest extends FromMainMenu {

    @Test
    public void newGameShowsTheFirstBriefingAndFireBuildsTheLevel() {
        // A value of -1 means no level is saved, so play goes straight to briefing 12 and never
        // asks about a saved game (menu 18).
        assertEquals(-1, Blade.savedSettings[1]);
        Emulator.choose(0);
        Emulator.waitForMenu(12);
        assertEquals(0, GameScene.levelIndex);
        Emulator.playBriefedLevel();
        assertTrue(Blade.gameRunning);
        assertEquals(1057, Emulator.playerX());
        assertEquals(1182, Emulator.playerY());
        assertEquals(6, GameScene.roomCount);
        assertEquals(5, GameScene.doorCount);
        assertTrue(GameScene.verticalWallCount > 0 && GameScene.horizontalWallCount > 0 && GameScene.roofCount > 0);
        int room = GameScene.objects[GameScene.playerIndex][14];
        // roomMap is indexed by tile row, then tile column: 1182 >> 5 is row 36 and 1057 >> 5 is
        // column 33.
        assertEquals(GameScene.roomMap[1182 >> 5][1057 >> 5], room);
        // At the start, only the player's own room is revealed.
        assertEquals(1 << room, GameScene.revealedRooms);
    }

    @Test
    public void directionKeysWalkAndAWallStops() {
        Emulator.newGame(0);
        // Each row is a key and the sign of the x and y movement it must cause; digits 4, 2, 6 and
        // 8 walk like the arrows.
        int[][] moves = {
            {Emulator.LEFT, -1, 0}, {Emulator.UP, 0, -1}, {Emulator.RIGHT, 1, 0}, {Emulator.DOWN, 0, 1},
            {'4', -1, 0}, {'2', 0, -1}, {'6', 1, 0}, {'8', 0, 1},
        };
        for (int[] move : moves) {
            assertWalks(move[0], move[1], move[2]);
        }
        // With the alternate keys on, 2 walks left, 8 walks right and 6 walks down.
        Blade.canvas.useAltKeys = true;
        assertWalks('2', -1, 0);
        assertWalks('8', 1, 0);
        assertWalks('6', 0, 1);
        Blade.canvas.useAltKeys = false;

        // the bottom wall of the start room stops the player short of it; collisions test the
        // leading edge at the current speed, so a slower step may still close a few pixels
        Emulator.hold(Emulator.DOWN, 1500);
        int y = Emulator.playerY();
        Emulator.hold(Emulator.DOWN, 500);
        assertTrue(Emulator.playerY() - y < 10);
        // 39 * 32 is 1248; y + 14 must stay above that line.
        assertTrue(Emulator.playerY() + 14 < 39 * 32);
    }

    private static void assertWalks(int key, int dx, int dy) {
        int x = Emulator.playerX();
        int y = Emulator.playerY();
        Emulator.hold(key, 300);
        // The product is positive only when the player moved in dx's direction, and it must be
        // over 10 pixels in 300 ms.
        assertTrue("key " + key, (Emulator.playerX() - x) * dx > 10 || dx == 0);
        assertTrue("key " + key, (Emulator.playerY() - y) * dy > 10 || dy == 0);
        // When an axis is not the one being tested, the player must not move along it at all.
        assertTrue("key " + key, dx != 0 || Emulator.playerX() == x);
        assertTrue("key " + key, dy != 0 || Emulator.playerY() == y);
    }

    @Test
    public void walkingIntoADoorOpensItLetsThePlayerThroughAndItClosesLater() {
        Emulator.newGame(0);
        // Doors are looked up by tile; rooms[0] lies west of the door at column 23 and rooms[1]
        // lies east at column 25.
        int door = doorAt(24, 34);
        int[] rooms = {GameScene.roomMap[35][23], GameScene.roomMap[35][25]};
        assertEquals(0, GameScene.revealedRooms & (1 << rooms[0]));
        // 850 >> 5 is column 26, east of the door, with the player facing left toward it.
        Emulator.placePlayer(850, 1120, 6);
        Emulator.hold(Emulator.LEFT, 1500);
        // 24 * 32 is 768, so the player has walked through the doorway.
        assertTrue(Emulator.playerX() < 24 * 32);
        assertEquals(rooms[0], GameScene.objects[GameScene.playerIndex][14]);
        // Passing through reveals exactly the two rooms on either side of the door.
        assertEquals((1 << rooms[0]) | (1 << rooms[1]), GameScene.revealedRooms);
        assertNotEquals(0, GameScene.doors[door][2]);
        Emulator.waitFor("the door to close", () -> GameScene.doors[door][2] == 0, 5000);
        // Once closed, both door tiles in column 24, rows 34 and 35, block movement again.
        assertTrue(GameScene.tileSolid[34][24] && GameScene.tileSolid[35][24]);
    }

    @Test
    public void aDoorLockedAboveTheProgressStaysShutAndShowsTheLock() {
        Emulator.newGame(0);
        int door = doorAt(33, 32);
        // The door's unlock stage is above the current progress, which keeps it locked.
        assertTrue(GameScene.doorUnlockStage[door] > GameScene.progress);
        Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] lock = new int[1];
        int[] seen = new int[1];
        // The first pixel of image 23 is compared with one screen pixel, at x = originX and y =
        // 10.
        Blade.images[23].getRGB(lock, 0, 1, 0, 0, 1, 1);
        boolean lockShown = false;
        Blade.canvas.keyPressed(Emulator.UP);
        // This samples for about two seconds while UP is held: the door must stay shut on every
        // sample, and the lock pixel must match at least once.
        for (int i = 0; i < 40; i++) {
            Emulator.sleep(50);
            display.getRGB(seen, 0, 1, GameScene.originX, 10, 1, 1);
            lockShown |= seen[0] == lock[0];
            assertEquals(0, GameScene.doors[door][2]);
        }
        Blade.canvas.keyReleased(Emulator.UP);
        assertTrue(lockShown);
        // 33 * 32 is 1056; y - 14 stays at or below that line, so the player never enters the
        // door's tile row.
        assertTrue(Emulator.playerY() - 14 >= 33 * 32);
    }

    @Test
    public void touchingTheCurrentObjectiveOpensItsPagedMessageAndPointsTheRadarOn() {
        Emulator.newGame(0);
        // From 980,1120, walking left reaches the first objective.
        Emulator.placePlayer(980, 1120, 6);
        Blade.canvas.keyPressed(Emulator.LEFT);
        Emulator.waitFor("the message", () -> GameScene.messageOpen, 3000);
        Blade.canvas.keyReleased(Emulator.LEFT);
        assertEquals(30, GameScene.messageIndex);
        assertEquals(1, GameScene.progress);
        // Radar targets are stored shifted left by eight, so these point at pixels 713 and 408.
        assertEquals(713 << 8, GameScene.objectivePositions[2]);
        assertEquals(408 << 8, GameScene.objectivePositions[3]);
        Emulator.sleep(600);
        // A hold of 0 ms still lasts one frame pressed and one released; this turns one page after
        // the 600 ms wait.
        Emulator.hold(Emulator.FIRE, 0);
        assertEquals(1, GameScene.messagePage);
        // a second page within half a second is refused
        Emulator.hold(Emulator.FIRE, 0);
        assertEquals(1, GameScene.messagePage);
        assertTrue(GameScene.messageOpen);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the message to close", () -> !GameScene.messageOpen, 1000);
        // Closing the message does not advance progress past 1.
        assertEquals(1, GameScene.progress);
    }

    @Test
    public void anObjectiveOfALaterStepDoesNothingYet() {
        Emulator.newGame(2);
        // The player starts 80 pixels below y 667 and walks up past y 707, so it gets within 40
        // pixels of the later-step objective.
        Emulator.placePlayer(266, 667 + 80, 0);
        Emulator.hold(Emulator.UP, 1000);
        assertTrue(Emulator.playerY() < 667 + 40);
        assertEquals(0, GameScene.progress);
        assertFalse(GameScene.messageOpen);
    }

    @Test
    public void pagingPastTheArmourersMessageAddsTheWeapon() {
        Emulator.newGame(1);
        // Level 1 starts with only weapon bit 0 owned.
        assertEquals(1, GameScene.weaponsOwned);
        Blade.canvas.keyPressed(Emulator.LEFT);
        Emulator.waitFor("the message", () -> GameScene.messageOpen, 3000);
        Blade.canvas.keyReleased(Emulator.LEFT);
        assertEquals(36, GameScene.messageIndex);
        Emulator.sleep(600);
        Emulator.press(Emulator.FIRE);
        // Turning the page adds weapon bit 1, so weaponsOwned becomes 3.
        assertEquals(3, GameScene.weaponsOwned);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the message to close", () -> !GameScene.messageOpen, 1000);
    }

    @Test
    public void theExitSavesTheLevelReachedAndTheLastExitShowsTheClosingText() throws Exception {
        Emulator.finishLevel0();
        assertEquals(1, GameScene.levelIndex);
        // Reaching level 0's exit saves the next level index, which is 1.
        assertEquals(1, savedLevel());

        Emulator.waitForMenu(12);
        // The level is switched on the briefing screen, before fire builds level 5.
        GameScene.levelIndex = 5;
        Emulator.playBriefedLevel();
        Emulator.whilePaused(() -> GameScene.progress = 1);
        // below the door from the east room, where no monster has been woken yet
        Emulator.placePlayer(912, 244, 0);
        Emulator.hold(Emulator.UP, 1500);
        // 6 * 32 is 192, so the player is now through the door and north of it.
        assertTrue(Emulator.playerY() < 6 * 32);
        // 50 pixels below the exit, which walking up then reaches.
        Emulator.placePlayer(742, 124 + 50, 0);
        Blade.canvas.keyPressed(Emulator.UP);
        // The last level's exit shows the closing text (state 11) instead of another briefing.
        Emulator.waitFor("the closing text", () -> Blade.state == 5 && Screens.state == 11, 5000);
        Blade.canvas.keyReleased(Emulator.UP);
        assertFalse(Blade.gameRunning);
        assertEquals(5, savedLevel());
        Emulator.waitForMenu(11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(1);
    }

    /**
     * Columns 5 and 6 of a door row hold its tile column and row. A missing door fails the test
     * with the tile named.
     */
    private static int doorAt(int x, int y) {
        for (int i = 0; i < GameScene.doorCount; i++) {
            if (GameScene.doors[i][5] == x && GameScene.doors[i][6] == y) {
                return i;
            }
        }
        throw new AssertionError("no door at " + x + "," + y);
    }

    private static int savedLevel() throws Exception {
        // The level reached is the second int in record 1 of the btdata store; the first int is
        // skipped.
        RecordStore store = RecordStore.openRecordStore("btdata", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        in.readInt();
        return in.readInt();
    }
}

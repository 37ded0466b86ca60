/*
 * Fights on the shipped levels, driven through the emulator. Each test starts a level with
 * newGame. It then uses placeNear, which pauses the game, moves the player to a pixel offset from
 * a chosen object slot and sets its facing. After that it presses keys and polls the shared object
 * table for damage, state changes or removal. The columns read here are 0 type, 2 state, 5 and 6
 * position shifted left by eight, 7 facing, 10 flags (bit 0 marks removal), 12 health and 14 room.
 * placeNear returns the player's health as it stood while paused, so later waits compare against
 * that baseline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fights in the shipped levels. Objects take the slots of their spawn list in order, so slot n is
 * entry n of the level's stageNObjects list.
 */
public class CombatTest extends FromMainMenu {
    /**
     * This is the same array GameScene holds, so reads see the running game's values, and writes
     * made inside whilePaused change the game itself.
     */
    static final int[][] OBJECTS = GameScene.objects;

    @Test
    public void fistsHitAndKnockBackAndTheThirdHitInARowFinishes() {
        Emulator.newGame(1);
        int soldier = 2;
        assertEquals(4, OBJECTS[soldier][0]);
        // Taken before the player is placed, so the wait below can require an exact drop of 1536
        // from this value.
        int health = OBJECTS[soldier][12];
        besideFacingLeft(soldier);
        // Recorded after placing, so the knockback is measured from where the soldier stood when
        // the blow began.
        int x = OBJECTS[soldier][5];
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the first hit", () -> OBJECTS[soldier][12] == health - 1536, 2000);
        // The player stands to the right facing left (facing 6), so a knockback away from the
        // player lowers the soldier's x.
        assertTrue(OBJECTS[soldier][5] < x);
        // A hit switches the soldier to state 0x10, the value the other tests wait on as hunting.
        assertEquals(0x10, OBJECTS[soldier][2]);
        assertEquals(1, GameScene.shotChain);

        // The knockback carried the soldier away, so the player is placed again before each blow
        // to stay within the fists' reach.
        besideFacingLeft(soldier);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the second hit", () -> GameScene.shotChain == 2, 2000);

        besideFacingLeft(soldier);
        // Fire is pressed by hand and released only after the player's state reads 8, so the
        // finisher state is caught while the key is still down.
        Blade.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the finisher", () -> OBJECTS[GameScene.playerIndex][2] == 8, 1000);
        Blade.canvas.keyReleased(Emulator.FIRE);
        // The soldier first goes to state 0x11 and is later taken off the active list, so the test
        // waits for the two steps in that order.
        Emulator.waitFor("the soldier to die", () -> OBJECTS[soldier][2] == 0x11, 2000);
        Emulator.waitFor("the soldier to be removed", () -> !Emulator.active(4).contains(soldier), 2000);
    }

    @Test
    public void leftSoftKeyCyclesTheWeaponsOwnedOnTheLevelAndThePistolHitsFarther() {
        Emulator.newGame(2);
        // A value of 3 has bits 0 and 1 set, so the soft key toggles between weapons 0 and 1: the
        // presses go 0 to 1, back to 0, and the third leaves 1.
        assertEquals(3, GameScene.weaponsOwned);
        assertEquals(0, GameScene.currentWeapon);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, GameScene.currentWeapon);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, GameScene.currentWeapon);
        Emulator.press(Emulator.SOFT_LEFT);
        // a type 5 monster 100 pixels ahead, beyond the fists' reach
        int ranged = 27;
        assertEquals(5, OBJECTS[ranged][0]);
        int health = OBJECTS[ranged][12];
        // With dy -100 the player is 100 pixels above the monster, and facing 4 points it down
        // toward the monster.
        placeNear(ranged, 0, -100, 4);
        Emulator.press(Emulator.FIRE);
        // The expected drop is 2560, larger than the fists' 1536.
        Emulator.waitFor("the pistol hit", () -> OBJECTS[ranged][12] == health - 2560, 2000);
    }

    @Test
    public void theSwordHurtsWhatFistsCannotAndTheGlaiveSeeksOneTargetAtATime() {
        Emulator.newGame(4);
        int vampire = 14;
        assertEquals(6, OBJECTS[vampire][0]);
        // Neither of the 0x3000 bits is set in objectFlags for type 6, the type of the vampire.
        assertEquals(0, GameScene.objectFlags[6] & 0x3000);
        int health = OBJECTS[vampire][12];
        // Weapon 2 is used from 60 pixels below the vampire, facing up at it; weapon 3 later
        // stands 20 pixels farther off.
        armAndPlace(2, vampire, 60);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sword hit", () -> OBJECTS[vampire][12] == health - 2560, 2000);

        armAndPlace(3, vampire, 80);
        Emulator.press(Emulator.FIRE);
        // The launched glaive shows up as a single active object of type 2.
        Emulator.waitFor("the launch", () -> Emulator.active(2).size() == 1, 2000);
        // Bit 0 of playerFlags stays set while the glaive is out and is cleared once it expires.
        assertTrue((GameScene.playerFlags & 1) != 0);
        Emulator.press(Emulator.FIRE);
        // A second fire while the glaive flies adds no new object, so the count stays at one.
        assertEquals(1, Emulator.active(2).size());
        // The health is required to be below the sword-hit level, so the glaive's damage came on
        // top of the sword's.
        Emulator.waitFor("the glaive to hit", () -> OBJECTS[vampire][12] < health - 2560, 3000);
        Emulator.waitFor("the glaive to expire", () -> Emulator.active(2).isEmpty() && (GameScene.playerFlags & 1) == 0, 5000);
    }

    @Test
    public void aQuickSecondPressOfADirectionGivesTheSpecialMoveOnceOwned() {
        Emulator.newGame(5);
        // Bit 16 is the fifth weapon bit; level 5 starts with it owned.
        assertTrue((GameScene.weaponsOwned & 16) != 0);
        Blade.canvas.keyPressed(Emulator.UP);
        // Each press and release is followed by a frame, so the game reads two separate presses of
        // UP one frame apart.
        Emulator.waitForFrame();
        Blade.canvas.keyReleased(Emulator.UP);
        Emulator.waitForFrame();
        Blade.canvas.keyPressed(Emulator.UP);
        // State 7 is the special move; the key is released only after it is seen.
        Emulator.waitFor("the special move", () -> OBJECTS[GameScene.playerIndex][2] == 7, 1000);
        Blade.canvas.keyReleased(Emulator.UP);
    }

    @Test
    public void aSoldierThatSeesThePlayerHuntsAndShoots() {
        Emulator.newGame(1);
        int soldier = 2;
        // The soldier faces 0 (up), and the player is then put 80 pixels above it facing down, in
        // its line of sight.
        assertEquals(0, OBJECTS[soldier][7]);
        int health = placeNear(soldier, 0, -80, 4);
        Emulator.waitFor("the soldier to hunt", () -> OBJECTS[soldier][2] == 0x10, 2000);
        // This has the longest wait in the class, so a shot has up to 8 s to land.
        Emulator.waitFor("a shot", () -> playerHealth() < health, 8000);
    }

    @Test
    public void aMonsterThatIsTouchedHuntsAndStrikes() {
        Emulator.newGame(4);
        int vampire = 14;
        // Facing 6 (left) means that an offset of +24 in x puts the player at the vampire's back.
        assertEquals(6, OBJECTS[vampire][7]);
        // from behind, where it cannot see the player
        int health = placeNear(vampire, 24, 0, 6);
        // Only the touch can wake the vampire here, and it puts the monster into the hunting state
        // 0x10.
        Emulator.waitFor("the monster to hunt", () -> OBJECTS[vampire][2] == 0x10, 2000);
        Emulator.waitFor("a strike", () -> playerHealth() < health, 5000);
    }

    @Test
    public void theMiniBossHuntsAndHurtsOnContact() {
        Emulator.newGame(4);
        // open the door from the north-east room into the boss's room
        Emulator.placePlayer(1120, 470, 4);
        // Walking down into the door for 1.5 s opens it and takes the player into the boss's room.
        Emulator.hold(Emulator.DOWN, 1500);
        int boss = 53;
        assertEquals(8, OBJECTS[boss][0]);
        // The boss's room, column 14 of its row, must be among the revealed rooms; this proves the
        // door walk succeeded before the boss is approached.
        assertTrue((GameScene.revealedRooms & (1 << OBJECTS[boss][14])) != 0);
        int health = placeNear(boss, 0, -24, 4);
        Emulator.waitFor("the boss to hunt", () -> OBJECTS[boss][2] == 0x10, 2000);
        Emulator.waitFor("a blow", () -> playerHealth() < health, 5000);
    }

    @Test
    public void theHeavyBossHuntsAndHurtsOnContact() {
        Emulator.newGame(3);
        Emulator.placePlayer(352, 790, 0);
        Emulator.hold(Emulator.UP, 1500);
        int boss = 31;
        assertEquals(9, OBJECTS[boss][0]);
        // Kept so the last check can show that the boss moved vertically while hunting.
        int y = OBJECTS[boss][6];
        int health = placeNear(boss, 0, 24, 0);
        Emulator.waitFor("the boss to hunt", () -> OBJECTS[boss][2] == 0x10, 2000);
        Emulator.waitFor("a blow", () -> playerHealth() < health, 5000);
        assertTrue(OBJECTS[boss][6] != y);
    }

    @Test
    public void aMonsterInThePlayersLockingRoomKeepsTheDoorsShut() {
        Emulator.newGame(4);
        int room = OBJECTS[GameScene.playerIndex][14];
        // unlockMasks counts rooms from bit 15 down. For example, room 3 is tested with bit 12,
        // which is 0x1000.
        assertTrue((GameScene.unlockMasks[4] & (1 << (15 - room))) != 0);
        Emulator.placePlayer(600, 320, 2);
        // This walks right from 600,320 toward the door that lies between tile columns 21 and 22.
        Emulator.hold(Emulator.RIGHT, 1500);
        assertEquals(0, GameScene.doors[0][2]);
        assertTrue((GameScene.playerFlags & 2) != 0);
        // 21 * 32 is 672, so the player is held on the near side of the shut door.
        assertTrue(Emulator.playerX() < 21 * 32);

        Emulator.whilePaused(() -> {
            for (int i = 1; i < OBJECTS.length; i++) {
                // Types 3 to 9 are the monster types in this table. Setting bit 0 of column 10 is
                // the removal mark that active() skips, and it clears the room of monsters.
                if (OBJECTS[i][0] >= 3 && OBJECTS[i][0] <= 9 && OBJECTS[i][14] == room) {
                    OBJECTS[i][10] |= 1;
                }
            }
        });
        Emulator.hold(Emulator.RIGHT, 1500);
        // 22 * 32 is 704, so the player is now past the door.
        assertTrue(Emulator.playerX() > 22 * 32);
    }

    @Test
    public void aHealthPackHealsUpToTheMaximumAndStaysWhenHealthIsFull() {
        Emulator.newGame(1);
        // Entry 1 of objectMaxHealth is used as the player's maximum.
        int max = GameScene.objectMaxHealth[1];
        int pack = 18;
        int spare = 19;
        assertEquals(10, OBJECTS[pack][0]);
        Emulator.whilePaused(() -> {
            // Cheat bit 4 stops hits from lowering health, so only the pack can change the count
            // during the test.
            Blade.cheatBits = 4;
            OBJECTS[GameScene.playerIndex][12] = max - 1000;
        });
        placeNear(pack, 0, 40, 0);
        Emulator.hold(Emulator.UP, 400);
        // The pack brings health back to exactly the maximum and no higher.
        assertEquals(max, playerHealth());
        Emulator.waitFor("the pack to go", () -> !Emulator.active(10).contains(pack), 1000);

        placeNear(spare, 0, 40, 0);
        Emulator.hold(Emulator.UP, 400);
        // Gives the game time to take the spare pack if it were going to, before the pack is
        // looked for.
        Emulator.sleep(200);
        assertTrue(Emulator.active(10).contains(spare));
        assertEquals(max, playerHealth());
    }

    @Test
    public void deathPlaysTheDyingStateThenGameOverReturnsToTheMainMenu() {
        Emulator.newGame(4);
        // With health at 1, the strike that the touch below provokes is enough to kill the player.
        Emulator.whilePaused(() -> OBJECTS[GameScene.playerIndex][12] = 1);
        // This is the same touch from behind vampire slot 14 that wakes it in
        // aMonsterThatIsTouchedHuntsAndStrikes.
        placeNear(14, 24, 0, 6);
        Emulator.waitFor("the dying state", () -> OBJECTS[GameScene.playerIndex][2] == 9, 5000);
        // Screens state 13 is the game-over screen; after it the game leaves the main menu state 1
        // without any key being pressed.
        Emulator.waitFor("game over", () -> Blade.state == 5 && Screens.state == 13, 3000);
        assertFalse(Blade.gameRunning);
        Emulator.waitForMenu(1);
    }

    /** Puts the player 40 pixels right of a monster, facing it. */
    private static void besideFacingLeft(int monster) {
        // Facing 6 is left, toward the monster 40 pixels to the player's left.
        placeNear(monster, 40, 0, 6);
    }

    /** Chooses a weapon and puts the player below a monster, facing up at it. */
    private static void armAndPlace(int weapon, int monster, int distance) {
        // This is written during play, outside any pause; placeNear pauses only afterwards.
        GameScene.currentWeapon = weapon;
        placeNear(monster, 0, distance, 0);
    }

    /**
     * Holds the game still, puts the player at an offset (pixels) from where a monster stands
     * then, and returns the player's health at that moment.
     */
    private static int placeNear(int monster, int dx, int dy, int facing) {
        // The array lets the lambda pass the health out, since a lambda cannot assign a local
        // variable.
        int[] health = new int[1];
        Emulator.whilePaused(() -> {
            // Columns 5 and 6 hold pixels shifted left by eight, so >> 8 gives pixels before the
            // offsets are added. movePlayer shifts back and also moves the camera.
            Emulator.movePlayer((OBJECTS[monster][5] >> 8) + dx, (OBJECTS[monster][6] >> 8) + dy);
            // Facing runs from 0 up to 7 clockwise, so 0 is up, 4 down and 6 left.
            OBJECTS[GameScene.playerIndex][7] = facing;
            health[0] = playerHealth();
        });
        return health[0];
    }

    private static int playerHealth() {
        return OBJECTS[GameScene.playerIndex][12];
    }
}

/*
 * Runs one level of a top-down action game. It loads a 40x40 tile map, derives rooms by flood
 * fill, then roof rectangles, wall runs and doors from it, and spawns objects from per-level
 * tables into a 75-slot pool whose slots are chained by index into active, offscreen and free
 * lists. Each tick, tickGame either pages an open message or runs updateObjects, updateDoors,
 * resolveCollisions and updateCamera in that order. renderFrame draws a cached tile background,
 * perspective wall strips, doors and objects bucketed into 16 screen rows, then roofs and the HUD.
 * Positions carry 8 fractional bits, so >>8 gives pixels and >>13 the 32-pixel tile, and a room's
 * bit in revealedRooms gates drawing, activation and the minimap.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds one level's state at a time. initialize,
 * loadTileImages and loadLevel must run before tickGame or renderFrame. Drawing goes through the
 * static screen Graphics, which this class reads but never assigns.
 */
public class GameScene {
    /**
     * Set by the constructor. Used here only as the class whose getResourceAsStream loads map
     * files.
     */
    static Blade game;
    static Graphics screen;
    /**
     * randomBytes is filled once in initialize. Readers take randomBytes[randomIndex++ & 0xff], so
     * the index wraps and the same 256 values repeat in order for the rest of the run.
     */
    static Random random = new Random();
    static byte[] randomBytes = new byte[256];
    static int randomIndex;
    // Screen layout / projection
    static int screenHeight;        // screen height
    static int screenWidth;        // screen width
    /**
     * Screen centre copied from Blade. worldToScreenX scales distances away from originX, and
     * drawWallRowV uses it to decide which side of a vertical wall faces the viewer.
     */
    static int originX;                // horizontal center
    static int originY;                // vertical center
    /**
     * Set to originY + 80 in initialize. It is the line that worldToScreenY scales away from and
     * that horizontal wall strips step away from.
     */
    static int horizonY;              // horizon Y line

    // Level state
    static int levelIndex = 0;            // level index (0..5)
    /**
     * loadMapFile fills this with the second index varying fastest, and everything else reads it
     * as [y][x]. Valid tile ids are 0..65, which index tileTypes and tileImages.
     * buildLevelGeometry adds 66 to a tile for a short time to mark it as part of a roof rectangle
     * already emitted.
     */
    static byte[][] tileMap = new byte[40][40];    // [y][x] tile types
    /**
     * Holds the index into doors, or (byte) 0xff, which reads back as -1, when the tile has no
     * door. Double doors write the same index into both of their tiles.
     */
    static byte[][] tileDoorIndex = new byte[40][40]; // door index per tile, -1 if none
    /**
     * Collision grid read by moveWithCollision, applyVelocity, canSee and resolveCollisions. It is
     * true for roof tiles, for tiles whose type is 2, and for door tiles while the door is not
     * fully open (setDoorSolid).
     */
    static boolean[][] tileSolid = new boolean[40][40];
    /**
     * Rooms are numbered from 1, so 0 marks wall and roof tiles. Room ids are used as bit
     * positions in the short revealedRooms and in door masks, so they must stay below 16.
     */
    static byte[][] roomMap = new byte[40][40];    // room id per tile, 0 = unassigned
    static byte roomCount;
    /**
     * Bit n is set once revealRoom(n) runs. Nothing in this class clears a bit except
     * buildLevelGeometry, which resets the mask to 0 for a new level.
     */
    static short revealedRooms;
    /**
     * Heads of per-row singly linked lists built by bucketByRow, one list per 16-pixel screen
     * band, with -1 as the end marker. The links live in objects[i][16], horizontalWalls[i][5] and
     * doors[i][9]. Stored as bytes, which is enough for the 75 object slots, 100 walls and 16
     * doors.
     */
    static byte[] rowHeadObjects = new byte[16];
    static byte[] rowHeadWalls = new byte[16];
    static byte[] rowHeadDoors = new byte[16];
    /**
     * Each entry is x1, y1, x2, y2 in world pixels, with x2 and y2 exclusive tile edges. drawRoofs
     * fills them black over the scene.
     */
    static int[][] roofRects = new int[60][4];
    static int roofCount;
    /**
     * Per run: [0] x of the wall face in pixels, [1] top y, [2] side (0 when the floor lies left
     * of the wall tile, 1 when it lies right), [3] length in pixels, [4] room on the floor side.
     * [5] is left unused for vertical runs.
     */
    static short[][] verticalWalls = new short[100][6];
    static short verticalWallCount;
    /**
     * Per run: [0] start x, [1] y of the edge below the wall tile, [2] set to 1 by
     * buildLevelGeometry, [3] length in pixels, [4] floor room, [5] next entry in the row list
     * built by bucketByRow.
     */
    static short[][] horizontalWalls = new short[100][6];
    static short horizontalWallCount;
    /**
     * Up to 16 doors. The field layout is described where buildLevelGeometry fills them.
     * tileDoorIndex and the per-level doorUnlockStage rows both index this array.
     */
    static int[][] doors = new int[16][10];
    static int doorCount;        // number of doors
    // Depth strip data (66 = 22 full-size + 22 two-thirds + 22 one-third)
    static int[] depthStripWidths;
    // Camera, frame counter, tick counter
    static int cameraX;
    static int cameraY;
    static int renderedCameraX;
    static int renderedCameraY;
    static int frameCount;
    static int tickCounter;
    // Object pool
    static int[][] objects = new int[75][19];
    /**
     * The three heads share the link field [4], so a slot is on at most one list at a time.
     * loadLevel sets playerIndex to 0, which relies on the player being spawned first.
     */
    static int playerIndex;
    static int activeObjectHead;
    static int offscreenObjectHead;
    static int freeObjectHead;
    // Gameplay state
    static int weaponsOwned;
    static int currentWeapon;
    /**
     * Counts consecutive fist hits. When it reaches 2, the next fist attack becomes the finisher
     * state 8 and the count restarts.
     */
    static int shotChain;
    /**
     * Incremented once per tickGame. Its low bits pace sounds, blinking and the projectile
     * retarget interval.
     */
    static int frameTick;
    /**
     * Packed tile key of the player's last position. updatePlayer re-sorts the object lists
     * whenever it changes, and loadLevel sets it to -1 so the first player tick always sorts.
     */
    static int lastTileKey;
    /**
     * Number of objectives completed in the level. It selects the radar target in
     * objectivePositions, the message index, which doors open (doorUnlockStage) and which objects
     * may activate (field [15]).
     */
    static int progress;
    /**
     * Written by every canSee call, including calls that return false on range.
     */
    static int lastDistanceSq;
    static int angleError; // residual angle after octant decomposition
    /**
     * messageOpen pauses the simulation in tickGame. messagePage counts '$'-separated pages
     * already dismissed. messageTime stamps the last open or page turn so a page change needs 500
     * ms between presses.
     */
    static boolean messageOpen;
    static int messageIndex;
    static int messagePage;
    static long messageTime;
    /**
     * 0 while playing, 1 after the player's death sequence finishes, 2 once the last level's exit
     * is reached.
     */
    static int gameState;
    /**
     * Bit 1: a homing projectile launched by the player is still alive, which blocks launching
     * another. Bit 2: a monster shares the player's room in a room marked by unlockMasks, which
     * keeps doors shut. Bit 4: show the locked icon on this frame's HUD.
     */
    static int playerFlags;
    static Image tileset = null;
    /**
     * tileImages holds the 66 tiles cut by loadTileImages. tileCache holds an 8x8 window of tiles
     * in which world pixel p lands at p & 0xff on each axis. minimap has one pixel per tile.
     */
    static Image[] tileImages = new Image[66];        // 32x32 tile images
    static Image tileCache;    // 256x256 tile cache
    static Graphics tileCacheGraphics;        // 256x256 tile cache
    static Image minimap;
    static Graphics minimapGraphics;
    /**
     * One x,y pair per objective step, written by spawnObjects at index variant*2 for types 14, 15
     * and 16. drawRadar reads the pair at progress*2, so seven pairs cover steps 0..6.
     */
    static int[] objectivePositions = new int[14];
    /**
     * Object types allocObject may overwrite when no slot is free and no disposable one is active,
     * tried in this order.
     */
    static int[] sacrificeTypes = { 10, 20, 19 };
    /**
     * Seven shorts per object: progress step needed, type, x pixel, y pixel, variant, direction,
     * initial state. spawnObjects shifts the coordinates left by 8. The first row must be the
     * player (type 1), because it takes pool slot 0 and loadLevel sets playerIndex to 0.
     */
    static short[] stage0Objects = {
            0, 1, 1057, 1182, 0, 6, 0,
            0, 15, 917, 1120, 0, 0, 0,
            0, 21, 1005, 1168, 64, 0, 0,
            0, 21, 1140, 1168, 64, 0, 0,
            0, 17, 1100, 1140, 0, 0, 0,
            0, 19, 1104, 1190, 0, 0, 0,
            0, 19, 1100, 1104, 1, 0, 0,
            0, 21, 814, 1106, 32, 1, 0,
            0, 21, 814, 912, 32, 1, 0,
            0, 21, 814, 654, 32, 1, 0,
            0, 21, 814, 337, 32, 1, 0,
            0, 3, 669, 598, 0, 4, 10,
            0, 3, 523, 690, 0, 0, 10,
            0, 3, 437, 546, 0, 4, 11,
            0, 3, 433, 428, 0, 4, 11,
            0, 15, 713, 408, 1, 1, 0,
            0, 3, 690, 48, 0, 4, 14,
            0, 3, 645, 48, 0, 4, 14,
            0, 3, 560, 120, 0, 0, 14,
            0, 21, 434, 210, 32, 1, 0,
            0, 10, 696, 238, 0, 0, 0,
            0, 10, 596, 292, 0, 0, 0,
            0, 21, 82, 242, 32, 1, 0,
            0, 21, 338, 242, 32, 1, 0,
            0, 21, 274, 298, 32, 0, 0,
            0, 3, 316, 114, 0, 4, 11,
            0, 3, 316, 268, 0, 4, 11,
            0, 3, 120, 284, 0, 2, 12,
            0, 3, 68, 134, 0, 4, 12,
            0, 3, 172, 58, 0, 2, 13,
            0, 3, 208, 408, 0, 0, 14,
            0, 3, 316, 412, 0, 6, 13,
            0, 3, 70, 412, 0, 2, 13,
            0, 10, 326, 576, 0, 0, 0,
            0, 10, 50, 234, 0, 0, 0,
            0, 21, 82, 598, 32, 1, 0,
            0, 21, 338, 598, 32, 1, 0,
            0, 3, 152, 787, 0, 0, 14,
            0, 3, 230, 787, 0, 0, 14,
            0, 3, 320, 775, 0, 4, 11,
            0, 3, 70, 775, 0, 4, 12,
            0, 15, 61, 1120, 2, 2, 0,
            0, 10, 622, 1136, 0, 0, 0,
            0, 3, 588, 846, 0, 4, 10,
            0, 3, 702, 1020, 0, 0, 10,
            0, 15, 911, 379, 3, 0, 0,
            0, 16, 1050, 800, 4, 0, 0,
            0, 17, 650, 830, 0, 0, 0,
            0, 19, 650, 875, 0, 0, 0,
            0, 17, 650, 930, 0, 0, 0,
            0, 19, 650, 975, 1, 0, 0,
            0, 20, 512, 1010, 2, 0, 0,
            0, 17, 600, 230, 0, 0, 0,
            0, 19, 600, 275, 1, 0, 0,
            0, 17, 600, 430, 0, 0, 0,
            0, 19, 600, 475, 0, 0, 0,
            0, 17, 600, 610, 0, 0, 0,
            0, 19, 600, 655, 1, 0, 0,
            0, 20, 700, 670, 4, 0, 0,
            0, 20, 515, 285, 0, 0, 0
    };
    /**
     * Same seven-short layout as stage0Objects, spawned when levelIndex is 1.
     */
    static short[] stage1Objects = {
            0, 1, 218, 224, 0, 6, 0,
            0, 15, 158, 214, 0, 1, 0,
            0, 4, 110, 146, 0, 0, 14,
            0, 4, 70, 146, 0, 0, 14,
            0, 4, 348, 148, 0, 4, 14,
            0, 4, 348, 186, 0, 0, 14,
            0, 21, 116, 178, 32, 1, 0,
            0, 21, 368, 302, 32, 1, 0,
            0, 21, 210, 516, 32, 0, 0,
            0, 14, 232, 623, 1, 0, 0,
            0, 4, 370, 620, 0, 6, 13,
            0, 4, 375, 833, 0, 2, 13,
            0, 4, 693, 833, 0, 2, 13,
            0, 4, 845, 845, 0, 6, 11,
            0, 4, 933, 780, 0, 0, 11,
            0, 4, 933, 529, 0, 0, 13,
            0, 4, 412, 443, 0, 6, 13,
            0, 4, 646, 443, 0, 6, 13,
            0, 10, 488, 93, 0, 0, 0,
            0, 10, 552, 105, 0, 0, 0,
            0, 4, 530, 189, 0, 0, 13,
            0, 4, 496, 300, 0, 6, 13,
            0, 18, 772, 175, 1, 0, 0,
            0, 4, 742, 111, 0, 2, 13,
            0, 4, 742, 328, 0, 6, 11,
            0, 4, 804, 111, 0, 4, 11,
            0, 4, 804, 328, 0, 0, 13,
            0, 14, 928, 99, 2, 0, 0,
            0, 17, 1012, 185, 1, 0, 0,
            0, 17, 1012, 296, 1, 0, 0,
            0, 17, 1130, 185, 1, 0, 0,
            0, 17, 1130, 296, 1, 0, 0,
            0, 19, 1012, 210, 0, 0, 0,
            0, 19, 1012, 321, 1, 0, 0,
            0, 19, 1130, 210, 1, 0, 0,
            0, 19, 1130, 321, 0, 0, 0,
            0, 5, 1008, 90, 0, 6, 14,
            0, 5, 1008, 135, 0, 6, 14,
            0, 5, 1060, 477, 0, 0, 14,
            0, 5, 1160, 477, 0, 0, 14,
            0, 4, 803, 1180, 0, 6, 11,
            0, 4, 760, 1010, 0, 0, 11,
            0, 5, 1190, 869, 0, 4, 14,
            0, 5, 1025, 930, 0, 4, 14,
            0, 5, 949, 929, 0, 6, 14,
            0, 5, 937, 1160, 0, 6, 14,
            0, 15, 1200, 800, 3, 2, 0,
            0, 17, 278, 990, 1, 0, 0,
            0, 17, 278, 1026, 1, 0, 0,
            0, 5, 300, 1138, 0, 0, 14,
            0, 5, 260, 1138, 0, 0, 14,
            0, 15, 520, 926, 4, 2, 0,
            0, 4, 484, 574, 0, 2, 11,
            0, 4, 804, 574, 0, 4, 11,
            0, 10, 676, 702, 0, 0, 0,
            0, 15, 265, 683, 5, 1, 0,
            0, 16, 269, 735, 6, 0, 0
    };
    /**
     * Same layout, spawned for levelIndex 2. The rows with a leading 3 stay on the offscreen list
     * until progress reaches 3.
     */
    static short[] stage2Objects = {
            0, 1, 60, 1185, 0, 2, 0,
            0, 15, 70, 1060, 0, 1, 0,
            0, 15, 266, 667, 1, 2, 0,
            0, 15, 50, 435, 2, 0, 0,
            0, 15, 610, 1170, 3, 1, 0,
            0, 14, 860, 295, 4, 0, 0,
            0, 15, 890, 40, 5, 1, 0,
            0, 16, 702, 55, 6, 0, 0,
            0, 21, 84, 1035, 32, 1, 0,
            0, 21, 84, 800, 32, 1, 0,
            0, 21, 312, 555, 32, 0, 0,
            0, 21, 628, 337, 32, 1, 0,
            0, 21, 392, 75, 32, 0, 0,
            0, 21, 84, 240, 32, 1, 0,
            0, 21, 632, 850, 32, 1, 0,
            0, 21, 1210, 825, 32, 1, 0,
            0, 21, 932, 1200, 32, 0, 0,
            0, 21, 1214, 350, 32, 1, 0,
            0, 18, 222, 750, 1, 0, 0,
            0, 18, 222, 830, 1, 0, 0,
            0, 20, 339, 944, 5, 0, 0,
            0, 18, 470, 750, 1, 0, 0,
            0, 18, 470, 830, 1, 0, 0,
            0, 17, 250, 395, 1, 0, 0,
            0, 19, 250, 445, 1, 0, 0,
            0, 17, 380, 395, 1, 0, 0,
            0, 19, 380, 445, 1, 0, 0,
            0, 5, 67, 941, 0, 4, 14,
            0, 5, 67, 727, 0, 4, 13,
            0, 5, 200, 539, 0, 0, 13,
            0, 5, 405, 543, 1, 6, 13,
            0, 5, 613, 539, 0, 6, 13,
            0, 5, 613, 273, 1, 2, 13,
            0, 5, 543, 53, 0, 6, 13,
            0, 5, 163, 53, 1, 0, 13,
            0, 5, 601, 751, 0, 2, 13,
            0, 5, 613, 1050, 1, 0, 13,
            0, 5, 1187, 1077, 0, 2, 13,
            0, 5, 1186, 740, 1, 0, 13,
            0, 5, 1186, 385, 0, 6, 13,
            0, 5, 987, 541, 0, 0, 13,
            0, 5, 447, 348, 0, 2, 10,
            0, 5, 454, 462, 0, 6, 10,
            0, 5, 310, 388, 0, 0, 10,
            0, 5, 262, 228, 0, 2, 12,
            0, 5, 262, 192, 0, 2, 10,
            3, 6, 420, 48, 0, 6, 14,
            3, 6, 178, 48, 0, 6, 14,
            0, 5, 417, 859, 0, 0, 10,
            0, 5, 523, 877, 0, 4, 10,
            0, 5, 288, 1006, 0, 2, 10,
            0, 5, 265, 924, 0, 0, 12,
            0, 5, 177, 900, 0, 2, 10,
            0, 5, 731, 990, 0, 4, 13,
            0, 5, 780, 930, 0, 4, 13,
            0, 5, 784, 796, 0, 4, 13,
            0, 5, 730, 706, 0, 4, 13,
            0, 5, 1010, 990, 0, 4, 13,
            0, 5, 1080, 930, 0, 4, 13,
            0, 5, 1070, 796, 0, 4, 13,
            0, 5, 1010, 706, 0, 4, 13,
            0, 10, 1070, 686, 0, 0, 0,
            0, 10, 980, 686, 0, 0, 0,
            0, 10, 1190, 70, 0, 0, 0,
            0, 9, 785, 188, 0, 0, 0
    };
    /**
     * Same layout, spawned for levelIndex 3.
     */
    static short[] stage3Objects = {
            0, 1, 96, 1152, 0, 2, 0,
            0, 15, 130, 1130, 0, 0, 0,
            0, 14, 222, 506, 1, 0, 0,
            0, 16, 592, 690, 2, 0, 0,
            0, 10, 816, 628, 0, 0, 0,
            0, 10, 1044, 268, 0, 0, 0,
            0, 10, 360, 266, 0, 0, 0,
            0, 6, 430, 1128, 0, 6, 14,
            0, 6, 430, 1172, 0, 6, 14,
            0, 6, 1002, 1176, 0, 0, 12,
            0, 6, 831, 1020, 0, 4, 12,
            0, 6, 911, 1098, 0, 6, 14,
            0, 6, 1161, 842, 0, 4, 14,
            0, 6, 1131, 842, 0, 4, 14,
            0, 6, 1031, 624, 0, 4, 13,
            0, 6, 1035, 790, 0, 2, 13,
            0, 6, 1185, 676, 0, 4, 13,
            0, 6, 1105, 434, 0, 4, 14,
            0, 6, 895, 364, 0, 4, 14,
            0, 6, 843, 558, 0, 0, 14,
            0, 6, 1021, 270, 0, 0, 10,
            0, 6, 987, 270, 0, 0, 10,
            0, 6, 943, 270, 0, 0, 10,
            0, 6, 903, 270, 0, 0, 10,
            0, 7, 727, 124, 0, 0, 14,
            0, 7, 787, 124, 0, 0, 14,
            0, 6, 557, 254, 0, 2, 13,
            0, 6, 387, 238, 0, 0, 13,
            0, 6, 387, 58, 0, 2, 13,
            0, 7, 73, 162, 0, 2, 14,
            0, 7, 103, 162, 0, 6, 14,
            0, 9, 293, 584, 0, 4, 14
    };
    /**
     * Same layout, spawned for levelIndex 4.
     */
    static short[] stage4Objects = {
            0, 1, 414, 182, 0, 6, 0,
            0, 15, 1010, 218, 0, 0, 0,
            0, 14, 1170, 1103, 1, 0, 0,
            0, 15, 656, 1202, 2, 1, 0,
            0, 16, 768, 1074, 3, 0, 0,
            0, 21, 786, 880, 32, 1, 0,
            0, 21, 786, 816, 32, 1, 0,
            0, 21, 786, 752, 32, 1, 0,
            0, 21, 786, 688, 32, 1, 0,
            0, 21, 786, 624, 32, 1, 0,
            0, 21, 786, 560, 32, 1, 0,
            0, 5, 102, 94, 0, 0, 13,
            0, 6, 102, 248, 0, 0, 13,
            0, 5, 204, 322, 0, 6, 13,
            0, 6, 378, 322, 0, 6, 14,
            0, 7, 414, 458, 0, 4, 11,
            0, 7, 410, 642, 0, 6, 11,
            0, 7, 240, 624, 0, 4, 10,
            0, 7, 92, 624, 0, 0, 11,
            0, 7, 96, 454, 0, 2, 11,
            0, 10, 258, 766, 0, 0, 0,
            0, 6, 108, 812, 0, 0, 13,
            0, 6, 170, 926, 0, 6, 13,
            0, 6, 264, 976, 0, 0, 13,
            0, 6, 260, 1080, 0, 0, 13,
            0, 6, 108, 1088, 0, 2, 13,
            0, 6, 186, 1214, 0, 6, 13,
            0, 5, 416, 1232, 0, 6, 11,
            0, 6, 370, 1134, 0, 2, 11,
            0, 5, 556, 1008, 0, 6, 12,
            0, 6, 566, 1156, 0, 0, 12,
            0, 7, 640, 758, 0, 0, 10,
            0, 7, 774, 820, 0, 0, 14,
            0, 7, 774, 684, 0, 0, 14,
            0, 7, 774, 564, 0, 0, 14,
            0, 10, 708, 442, 0, 0, 0,
            0, 10, 500, 458, 0, 0, 0,
            0, 10, 516, 98, 0, 0, 0,
            0, 10, 590, 98, 0, 0, 0,
            0, 7, 916, 128, 0, 6, 14,
            0, 6, 880, 168, 0, 0, 14,
            0, 7, 880, 88, 0, 4, 14,
            0, 5, 984, 444, 0, 2, 13,
            0, 5, 910, 546, 0, 0, 13,
            0, 5, 1060, 581, 0, 2, 13,
            0, 5, 1016, 635, 0, 2, 13,
            0, 5, 972, 689, 0, 2, 13,
            0, 10, 1162, 553, 0, 0, 0,
            0, 10, 1206, 553, 0, 0, 0,
            0, 7, 922, 921, 0, 2, 14,
            0, 7, 922, 965, 0, 2, 14,
            0, 7, 1156, 921, 0, 6, 14,
            0, 7, 1156, 965, 0, 6, 14,
            0, 8, 910, 1165, 0, 2, 14
    };
    /**
     * Same layout, spawned for levelIndex 5.
     */
    static short[] stage5Objects = {
            0, 1, 418, 482, 0, 2, 0,
            0, 14, 1150, 340, 0, 0, 0,
            0, 16, 742, 124, 1, 0, 0,
            0, 10, 240, 1028, 0, 0, 0,
            0, 10, 276, 1028, 0, 0, 0,
            0, 10, 1162, 553, 0, 0, 0,
            0, 10, 1206, 553, 0, 0, 0,
            0, 9, 1036, 106, 0, 4, 14,
            0, 7, 234, 496, 0, 2, 13,
            0, 7, 234, 530, 0, 2, 13,
            0, 7, 302, 644, 0, 6, 13,
            0, 7, 98, 644, 0, 2, 13,
            0, 7, 164, 796, 0, 0, 13,
            0, 7, 252, 876, 0, 0, 13,
            0, 7, 92, 916, 0, 0, 13,
            0, 6, 92, 1058, 0, 0, 13,
            0, 7, 222, 1092, 0, 6, 13,
            0, 5, 256, 1202, 0, 6, 13,
            0, 7, 108, 1202, 0, 0, 13,
            0, 6, 366, 1246, 0, 0, 13,
            0, 7, 366, 1024, 0, 4, 13,
            0, 7, 402, 1024, 0, 4, 13,
            0, 6, 476, 1024, 0, 6, 13,
            0, 7, 532, 898, 0, 6, 13,
            0, 7, 366, 762, 0, 2, 13,
            0, 6, 524, 670, 0, 4, 13,
            0, 5, 524, 552, 0, 4, 13,
            0, 7, 640, 452, 0, 6, 13,
            0, 6, 770, 694, 0, 6, 13,
            0, 7, 770, 752, 0, 6, 13,
            0, 7, 770, 894, 0, 0, 13,
            0, 6, 770, 1152, 0, 0, 13,
            0, 5, 876, 1220, 0, 6, 13,
            0, 7, 1150, 1220, 0, 6, 13,
            0, 6, 1086, 1128, 0, 4, 13,
            0, 7, 1186, 920, 0, 4, 14,
            0, 7, 1138, 920, 0, 4, 14,
            0, 7, 1114, 968, 0, 2, 14,
            0, 7, 1050, 908, 0, 4, 14,
            0, 7, 980, 916, 0, 2, 14,
            0, 7, 980, 960, 0, 2, 14,
            0, 7, 1068, 746, 0, 4, 14,
            0, 6, 874, 746, 0, 4, 14,
            0, 7, 958, 672, 0, 4, 14,
            0, 7, 1138, 452, 0, 6, 13,
            0, 7, 1128, 570, 0, 6, 13
    };
    /**
     * Collision radius in pixels, indexed by object type. Callers shift it left by 8 to match
     * positions. Types with radius 0 are tested only at their centre.
     */
    static byte[] objectRadius = {
            0, 14, 8, 12, 12, 12, 12,
            12, 12, 12, 12, 12, 0, 0,
            20, 16, 32, 16, 16, 8,
            8, 12
    };
    /**
     * Initial flag word [10] per type. From their uses in this class: 1 delete, 2 skip collisions,
     * 4 push apart, 8 walking, 0x10 stay active out of range, 0x20 disposable, 0x40 alerted, 0x80
     * immovable, 0x100 and 0x200 draw in the first or last row, 0x400 take knockback, 0x800 hit a
     * wall.
     */
    static int[] objectFlags = {
            0, 20, 1040, 4100, 4100, 122884, 114692,
            114692, 98308, 98308, 256, 256, 546, 34,
            16, 132, 272, 132, 132, 1028,
            4, 131586
    };
    /**
     * Initial health [12] per type. drawHud shows the player's health >>9, so 32512 gives 63
     * pixels, the bar's inner width. For health packs (type 10) the value is the amount healed.
     */
    static int[] objectMaxHealth = {
            0, 32512, 2048, 4608, 4608, 4608, 5120,
            5632, 62464, 65280, 16384, 0, 0, 0,
            0, 5120, 0, 0, 0, 0,
            0, 0
    };
    /**
     * Per-type shift used by resolveCollisions, where a larger value moves the object less when
     * pushed. applyVelocity multiplies it by 0x80 as the friction step, so a value of 0 leaves
     * velocity undamped.
     */
    static byte[] objectWeightShift = {
            0, 1, 0, 3, 3, 3, 3,
            3, 3, 3, 0, 0, 0, 0,
            0, 0, 0, 3, 3, 1,
            2, 0
    };
    static String[] soundResourcePaths = {
            "/beep.wav", "/click.wav", "/clunk.wav", "/flame.wav", "/grind.wav", "/shoot.wav",
            "/swing1.wav", "/swing2.wav", "/ug.wav", "/step.wav"
    };
    /**
     * Indexed by levelIndex in buildLevelGeometry.
     */
    static String[] mapResourcePaths = {
            "/map0.MAP", "/map1.MAP", "/map2.MAP", "/map3.MAP", "/map4.MAP",
            "/map5.MAP"
    };
    /**
     * Sixteen entries per level, indexed room + (levelIndex << 4). The value is doubled into a
     * palette style, so value v picks palette pair v. Entry 0 of each level belongs to room 0.
     */
    static byte[] roomWallStyles = {
            0, 3, 2, 3, 2, 3, 3, 3,
            2, 3, 3, 3, 3, 3, 3, 3,
            0, 4, 6, 5, 6, 4, 4, 6,
            4, 4, 6, 6, 4, 4, 4, 4,
            0, 5, 2, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4,
            0, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2,
            0, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7,
            0, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7
    };
    /**
     * Read in rows of 22 colours, two rows per 44 entries. initialize overwrites the second row of
     * each pair with a half-brightness copy of the first. The low 24 bits are RGB; bits 24 and 25
     * ask the wall-slice drawers for a black notch at the strip's start or end.
     */
    static int[] colorPalette = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12632064, 12632064, 10526720, 14737408, 12632064, 12632064, 12632064,
            12632064, 12632064, 12632064, 12632064, 12632064, 12632064, 12632064, 12632064, 12632064, 12632064,
            10526720, 14737408, 12632064, 12632064, 12632064, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 14737648, 15790335, 65069296, 65069296, 65069296, 0, 12632272, 12632272, 12632272, 0, 48292080,
            48292080, 48292080, 48292080, 47239392, 46186704, 45134016, 44081328, 43028640, 41975952, 40923264,
            39870576, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14199417, 15252105, 64531065,
            64531065, 64531065, 0, 12632272, 12632272, 12632272, 0, 47753849, 47753849, 47228016, 46701161, 46172768,
            45648473, 44595785, 43543097, 42490425, 41437737, 40385065, 39332377, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 15263976, 0, 66648312, 67108863, 67108863, 58753152, 56647776, 67108863,
            67108863, 67108863, 67108863, 50331903, 50331903, 50331903, 67108863, 67108863, 66121968, 65595624,
            65069280, 64542936, 64016592, 63490248, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            15263976, 0, 66648312, 67108863, 67108863, 58753152, 56647776, 67108863, 67108863, 67108863, 67108863,
            50396928, 50396928, 50396928, 67108863, 67108863, 66121968, 65595624, 65069280, 64542936, 64016592,
            63490248, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15263976, 0, 66648312, 67108863,
            67108863, 58753152, 56647776, 67108863, 67108863, 67108863, 67108863, 67043328, 67043328, 67043328,
            67108863, 67108863, 66121968, 65595624, 65069280, 64542936, 64016592, 63490248, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14725232, 13142116, 11567192, 9991240, 6832184, 6306864, 8413248,
            11307088, 9991240, 8413248, 6832184, 6306864, 5254184, 4464674, 3937824, 3411995, 2624532, 2097160, 1048580,
            524290, 131073, 65536, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Entry d is the x part and entry d + 2 the cosine part of direction d, scaled by 256, with y
     * growing downward. The table repeats the first two values so d + 2 stays in range up to
     * direction 7. 181 is 256 divided by the square root of 2.
     */
    static int[] sineTable = { 0, 181, 256, 181, 0, -181, -256, -181, 0, 181 };
    /**
     * Indexed by the low four key bits. Single bits 1, 2, 4 and 8 give directions 6, 2, 0 and 4.
     * Combinations give -1, which keeps the current facing.
     */
    static int[] keyDirectionMap = { -1, 6, 2, -1, 0, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, -1 };
    static int[] sinFine = { 0, 10, 15, 10, 0, -10, -15, -10 };
    static int[] cosFine = { -15, -10, 0, 10, 15, 10, 0, -10 };
    static int[] sinCoarse = { 0, 8, 12, 8, 0, -8, -12, -8 };
    static int[] cosCoarse = { -12, -8, 0, 8, 12, 8, 0, -8 };
    /**
     * Tile class per tile id: 0 floor (door ids 1..5 included), 1 wall that forms roofs (only id
     * 0), 2 solid tile drawn as an image. Entries 66..69 are not 1, which buildLevelGeometry
     * relies on while tiles are marked.
     */
    static byte[] tileTypes = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0,
            0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    /**
     * Sixteen entries per level, indexed (levelIndex << 4) + door. A door opens only once progress
     * is at least its entry.
     */
    static byte[] doorUnlockStage = {0, 0, 0, 3, 0, 2, 0, 0, 0, 0, 3, 3, 0, 0, 1, 0, 0, 0, 0, 4, 0, 0, 3, 5, 4, 4, 0, 0, 3, 0, 0, 0,
            0, 5, 3, 2, 4, 2, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One mask per level. Bit (15 - room) set means a live monster in that room keeps its doors
     * shut while the player is in the same room.
     */
    static int[] unlockMasks = {
            36884, 44096, 35840, 36864, 65535, 65535
    };
    /**
     * Starting weapon mask per level. Example: level 3 gives 7, weapons 0, 1 and 2. Bit 0 is set
     * in every entry, which nextWeapon needs to terminate.
     */
    static int[] weaponMasksByLevel = {
            1, 1, 3, 7,
            15, 31
    };
    /**
     * Tile id written over door tiles once doors are built, so doors draw as floor in the tile
     * cache.
     */
    static byte[] floorTileByLevel = {
            6, 7, 7, 6,
            38, 38
    };
    /**
     * Offsets for eight directions at radii 24, 36 and 12 pixels. The cos tables are negated so
     * that adding them to a screen y moves toward the facing, since direction 0 points up.
     */
    static byte[] sinRadius24 = { 0, 16, 24, 16, 0, -16, -24, -16 };
    static byte[] cosRadius24 = { -24, -16, 0, 16, 24, 16, 0, -16 };
    static byte[] sinRadius36 = { 0, 24, 36, 24, 0, -24, -36, -24 };
    static byte[] cosRadius36 = { -36, -24, 0, 24, 36, 24, 0, -24 };
    static byte[] sinRadius12 = { 0, 9, 12, 9, 0, -9, -12, -9 };
    static byte[] cosRadius12 = { -12, -9, 0, 9, 12, 9, 0, -9 };
    /**
     * Body offset pairs during attacks, indexed by (facing >> 1) << 1 over four facings.
     */
    static byte[] animOffsets = { 0, 0, 8, 12, 0, 12, -14, 0 };
    /**
     * Offset pairs for sprite 2 under the body during attacks. The A table is used when that
     * sprite's frame is 0 (below 2 for the finisher), the B table otherwise.
     */
    static byte[] poseOffsetsA = { 0, -7, 8, 0, 0, 0, -10, 0 };
    static byte[] poseOffsetsB = { 0, -7, 9, 0, 0, 8, -11, 0 };
    /**
     * Maps the walk phase [9] >> 8 (0..7) to a body frame, so a full phase cycle plays frames
     * 0,1,0,2,3,4,3,2.
     */
    static byte[] spriteFrameSequence = { 0, 1, 0, 2, 3, 4, 3, 2 };
    /**
     * Attack tables hold one pair per timer tick: sprite-2 frame, then body frame, read at index
     * timer*2. The lengths match the state durations: fists end at tick 5 (10 entries) and the
     * finisher at tick 9 (18 entries).
     */
    static byte[] animSeqFists = {
            1, 5, 1, 6, 1, 6, 1, 7,
            0, 4
    };
    static byte[] animSeqFinisher = {
            1, 10, 1, 10, 1, 6, 1, 6,
            1, 9, 1, 9, 1, 7, 1, 7,
            0, 4
    };
    /**
     * Pistol loops ticks 0..6 (14 entries). Sword and glaive end at tick 6 (12 entries each), and
     * the stake ends at tick 4 (8 entries).
     */
    static byte[] animSeqPistol = { 0, 0, 1, 8, 1, 8, 1, 6, 1, 9, 1, 9, 1, 6 };
    static byte[] animSeqSword = { 0, 5, 1, 10, 1, 8, 1, 6, 1, 9, 1, 5 };
    static byte[] animSeqGlaive = { 0, 5, 1, 10, 1, 8, 1, 6, 1, 9, 1, 5 };
    static byte[] animSeqStake = { 0, 5, 1, 6, 1, 7, 1, 3 };

    /**
     * Per-timer direction offset for the pistol flash (A) and sword blade (B) sprites. 127 means
     * draw nothing on that tick. Lengths cover the pistol's ticks 0..6 and the sword's 0..5.
     */
    static byte[] recoilFramesA = { 127, 1, 1, 0, -1, -1, 0 };
    static byte[] recoilFramesB = { 127, 127, 1, 0, -1, 127 };

    /**
     * Only keeps the Blade reference in the static field. All other state is initialized through
     * the static methods.
     */
    GameScene(Blade blade) {
        game = blade;
    }

    /**
     * One-time setup: copies screen geometry, clears the 256x256 tile cache to black, creates the
     * 40x40 minimap, fills the random byte pool, and builds the depth-strip and darkened palette
     * tables. It must run before loadLevel, which draws into tileCache and minimap.
     */
    static void initialize() {
        screenHeight = Blade.screenHeight;
        screenWidth = Blade.screenWidth;
        originX = Blade.centerX;
        originY = Blade.centerY;
        horizonY = originY + 80;
        tileCache = Image.createImage(256, 256);
        tileCacheGraphics = tileCache.getGraphics();
        tileCacheGraphics.setColor(0);
        tileCacheGraphics.fillRect(0, 0, 256, 256);
        minimap = Image.createImage(40, 40);
        minimapGraphics = minimap.getGraphics();
        for (int i = 0; i < 256; i++)
            randomBytes[i] = (byte) random.nextInt();
        randomIndex = 0;

        // Depth strip geometry (66 entries)
        depthStripWidths = new int[66];
        // Builds three 22-entry runs of strip insets for sections one, two and three tiles wide.
        // Example: i = 0 gives 24, 16, 8, and i = 21 gives 3, 2, 1.
        for (int i = 0; i < 0x16; i++) {
            depthStripWidths[i] = 0x18 - i;
            depthStripWidths[i + 0x16] = depthStripWidths[i] * 2 / 3;
            depthStripWidths[i + 0x2c] = depthStripWidths[i] / 3;
        }

        // Palette darkening (8 rows): second half of each row is the first half at half brightness
        for (int j = 0; j < 8; j++)
            for (int k = 0; k < 0x16; k++) {
                // Each of the 8 palette pairs at j*44 gets its second 22 entries from the first.
                // Shifting right halves every channel, and the 0x7f7f7f mask drops bits that slid
                // in from the channel above. The top byte keeps the notch flags. Example:
                // 0x01C0C000 becomes 0x01606000.
                int orig = colorPalette[j * 0x2c + k];
                colorPalette[j * 0x2c + k + 0x16] = (orig & 0xff000000) + ((orig >> 1) & 0x7f7f7f);
            }

        // savedSettings[1] starts at -1 here. resolveCollisions later stores the reached level
        // index in it before saving.
        Blade.savedSettings[0] = 0;
        Blade.savedSettings[1] = -1;

        frameCount = 0;
        tickCounter = 0;
    }

    static void idle() {
    }

    // -----------------------------------------------------------------------
    // Set up the current level
    // -----------------------------------------------------------------------
    static void loadLevel() {
        // Geometry must exist before spawning, because spawnObjects reads roomMap. initObjectLists
        // must come before spawnObjects so the first table row gets slot 0, which the next lines
        // treat as the player.
        buildLevelGeometry();
        initObjectLists();
        switch (levelIndex) {
            case 0:
                spawnObjects(stage0Objects);
                break;
            case 1:
                spawnObjects(stage1Objects);
                break;
            case 2:
                spawnObjects(stage2Objects);
                break;
            case 3:
                spawnObjects(stage3Objects);
                break;
            case 4:
                spawnObjects(stage4Objects);
                break;
            case 5:
                spawnObjects(stage5Objects);
                break;
        }
        playerIndex = 0;
        // Revealing the start room also redraws the tile cache and sorts the object lists. The
        // camera is then centred on the player and eased and clamped by updateCamera.
        revealRoom(objects[playerIndex][14]);
        cameraX = (objects[playerIndex][5] >> 8) - originX;
        cameraY = (objects[playerIndex][6] >> 8) - originY;
        updateCamera();
        // Blade.cheatBits bit 2 grants all five weapon bits, including bit 4, which only the key
        // combination in updatePlayer uses.
        if ((Blade.cheatBits & 2) != 0) {
            weaponsOwned = 31;
        } else {
            weaponsOwned = weaponMasksByLevel[levelIndex];
        }
        // A weapon carried over from the last level is kept only if this level's mask owns it;
        // otherwise the player falls back to weapon 0.
        if ((weaponsOwned & (1 << currentWeapon)) == 0)
            currentWeapon = 0;
        shotChain = 0;
        messageIndex = 21 + levelIndex;
        gameState = 0;
        playerFlags = 0;
        frameTick = 0;
        lastTileKey = -1;
        progress = 0;
        messageOpen = false;
        Blade.canvas.setHud(Blade.strings[66], Blade.strings[20], 40);
        Blade.canvas.resetKeys();
    }

    // -----------------------------------------------------------------------
    // Load the map and build rooms, roofs, walls and doors
    // -----------------------------------------------------------------------
    static void buildLevelGeometry() {
        // Builds in a fixed order: map load, door-index reset, rooms by flood fill, roof
        // rectangles, solidity, wall runs, doors, door tiles turned to floor, then the minimap.
        // Wall runs read restored tile ids and room ids, so they must come after the roof and
        // solid passes.
        loadMapFile(mapResourcePaths[levelIndex]);
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                tileDoorIndex[y][x] = (byte) 0xff;
                if (tileMap[y][x] >= 66)
                    System.out.println("Tile? " + x + "," + y);
            }
        }
        // Room numbering starts at 1 so that 0 in roomMap keeps meaning "not part of a room".
        roomCount = 1;
        revealedRooms = 0;
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                roomMap[y][x] = 0;
            }
        }
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                // Each floor-type tile not yet in a room seeds a new room. floodRoom spreads the
                // id through connected floor tiles, so a later tile of the same room is skipped.
                if (tileTypes[tileMap[y][x]] == 0 && roomMap[y][x] == 0) {
                    floodRoom(x, y, roomCount, true);
                    roomCount = (byte) (roomCount + 1);
                    if (roomCount > 16)
                        System.out.println("Too many rooms");
                }
            }
        }
        System.out.println("Number of rooms = " + roomCount);
        roofCount = 0;
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                // Greedy rectangle cover of roof tiles. It extends right along the row while tiles
                // have type 1, then down while every tile in that span has type 1. Example: a 3x2
                // block starting at tile (4,5) yields pixels (128,160) to (224,224).
                if (tileTypes[tileMap[y][x]] == 1) {
                    short w = x;
                    while (w < 40 && tileTypes[tileMap[y][w]] == 1) w += 1;
                    w = (short) (w - 1);
                    short h = y;
                    while (true) {
                        boolean isRoof = true;
                        while (isRoof == true && h < 40) {
                            for (short k = x; k <= w; k += 1)
                                if (tileTypes[tileMap[h][k]] != 1) {
                                    isRoof = false;
                                    break;
                                }
                            if (isRoof == true)
                                h += 1;
                        }
                        break;
                    }
                    h = (short) (h - 1);
                    roofRects[roofCount][0] = x * 32;
                    roofRects[roofCount][1] = y * 32;
                    roofRects[roofCount][2] = (w + 1) * 32;
                    roofRects[roofCount][3] = (h + 1) * 32;
                    roofCount += 1;
                    for (short j = y; j <= h; j += 1) {
                        for (short k = x; k <= w; k += 1) {
                            // Adding 66 moves the covered tiles to ids whose tileTypes entry is
                            // not 1, so later scans of this loop do not start a second rectangle
                            // inside this one.
                            tileMap[j][k] = (byte) (tileMap[j][k] + 66);
                        }
                    }
                    if (roofCount == 60)
                        System.out.println("Too many roofs: " + roofCount);
                }
            }
        }
        System.out.println("Number of roofs = " + roofCount);
        // classify solid tiles
        // Tiles marked as roofs are solid and get their base type back.
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                // Roof tiles are found by the +66 mark, made solid and returned to their original
                // id before anything else reads tileMap.
                if (tileMap[y][x] >= 66) {
                    tileSolid[y][x] = true;
                    tileMap[y][x] = (byte) (tileMap[y][x] - 66); // restore base tile type
                } else {
                    tileSolid[y][x] = false;
                }
                // type 2 is always solid
                if (tileTypes[tileMap[y][x]] == 2)
                    tileSolid[y][x] = true;
            }
        }
        // build wall run entries from room boundaries
        horizontalWallCount = 0;
        verticalWallCount = 0;
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                // Horizontal wall: wall tile on top, floor below
                if (isWallEdge(x, y, x, y + 1) && !isWallEdge(x - 1, y, x - 1, y + 1)) {
                    short wx = x;
                    short runStart = x;
                    byte runRoom = roomMap[y + 1][wx];
                    short runLen = 0;
                    while (isWallEdge(wx, y, wx, y + 1)) {
                        while (isWallEdge(wx, y, wx, y + 1) && runRoom == roomMap[y + 1][wx]) {
                            wx += 1;
                            runLen += 32;
                        }
                        // Emit horizontal wall entry
                        horizontalWalls[horizontalWallCount][4] = runRoom;
                        horizontalWalls[horizontalWallCount][0] = (short) (runStart * 32);
                        horizontalWalls[horizontalWallCount][1] = (short) ((y + 1) * 32);
                        horizontalWalls[horizontalWallCount][2] = 1;
                        horizontalWalls[horizontalWallCount][3] = runLen;
                        horizontalWallCount += 1;
                        // isWallEdge is false past column 39, which ends the inner loop. This
                        // check stops the outer loop before roomMap is read at column 40.
                        if (wx >= 40)
                            break;
                        runLen = 0;
                        runRoom = roomMap[y + 1][wx];
                        runStart = wx;
                    }
                }

                // Vertical wall left side: wall tile on right, floor on left
                if (isWallEdge(x, y, x - 1, y) && !isWallEdge(x, y - 1, x - 1, y - 1)) {
                    short wy = y;
                    short runStart = y;
                    byte runRoom = roomMap[wy][x - 1];
                    short runLen = 0;
                    while (isWallEdge(x, wy, x - 1, wy)) {
                        while (isWallEdge(x, wy, x - 1, wy) && runRoom == roomMap[wy][x - 1]) {
                            wy += 1;
                            runLen += 32;
                        }
                        verticalWalls[verticalWallCount][4] = runRoom;
                        verticalWalls[verticalWallCount][0] = (short) (x * 32);
                        verticalWalls[verticalWallCount][1] = (short) (runStart * 32);
                        verticalWalls[verticalWallCount][2] = 0;
                        verticalWalls[verticalWallCount][3] = runLen;
                        verticalWallCount += 1;
                        if (wy >= 40)
                            break;
                        runLen = 0;
                        runRoom = roomMap[wy][x - 1];
                        runStart = wy;
                    }
                }

                // Vertical wall right side: wall tile on left, floor on right
                if (isWallEdge(x, y, x + 1, y) && !isWallEdge(x, y - 1, x + 1, y - 1)) {
                    short wy = y;
                    short runStart = y;
                    byte runRoom = roomMap[wy][x + 1];
                    short runLen = 0;
                    while (isWallEdge(x, wy, x + 1, wy)) {
                        while (isWallEdge(x, wy, x + 1, wy) && runRoom == roomMap[wy][x + 1]) {
                            wy += 1;
                            runLen += 32;
                        }
                        verticalWalls[verticalWallCount][4] = runRoom;
                        verticalWalls[verticalWallCount][0] = (short) ((x + 1) * 32);
                        verticalWalls[verticalWallCount][1] = (short) (runStart * 32);
                        verticalWalls[verticalWallCount][2] = 1;
                        verticalWalls[verticalWallCount][3] = runLen;
                        verticalWallCount += 1;
                        if (wy >= 40)
                            break;
                        runLen = 0;
                        runRoom = roomMap[wy][x + 1];
                        runStart = wy;
                    }
                }
            }
        }
        System.out.println("Number of H Walls = " + horizontalWallCount);
        System.out.println("Number of V Walls = " + verticalWallCount);
        doorCount = 0;
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                // Tile ids 1..4 make door kinds 1, 0, 3 and 2. Ids 1 and 2 are vertical doors
                // anchored on the tile's right edge, with id 2 also covering the tile below. Ids 3
                // and 4 are horizontal doors anchored on the bottom edge, with id 4 also covering
                // the tile to the right. Field [8] takes the rooms on the two sides.
                switch (tileMap[y][x]) {
                    case 1:
                        // Layout of a door entry: [0],[1] pixel anchor, [2] state (0 shut, 1
                        // opening, 2 open, 3 closing), [3] fill from 0 to 256, [4] kind,
                        // [5],[6] tile, [7] open-time counter, [8] mask of the two rooms it joins,
                        // [9] next in the per-row list.
                        tileDoorIndex[y][x] = (byte) doorCount;
                        doors[doorCount][0] = (x + 1) * 32;
                        doors[doorCount][1] = y * 32;
                        doors[doorCount][2] = 0;
                        doors[doorCount][3] = 256;
                        doors[doorCount][4] = 1;
                        doors[doorCount][5] = x;
                        doors[doorCount][6] = y;
                        doors[doorCount][7] = 0;
                        doors[doorCount][8] = 1 << roomMap[y][x - 1] | 1 << roomMap[y][x + 1];
                        // A new door starts shut, so its tiles block movement until updateDoors
                        // finishes opening it.
                        setDoorSolid(doorCount, true);
                        doorCount += 1;
                        break;
                    case 2:
                        tileDoorIndex[y][x] = (byte) doorCount;
                        tileDoorIndex[y + 1][x] = (byte) doorCount;
                        doors[doorCount][0] = (x + 1) * 32;
                        doors[doorCount][1] = y * 32;
                        doors[doorCount][2] = 0;
                        doors[doorCount][3] = 256;
                        doors[doorCount][4] = 0;
                        doors[doorCount][5] = x;
                        doors[doorCount][6] = y;
                        doors[doorCount][7] = 0;
                        doors[doorCount][8] = 1 << roomMap[y][x - 1] | 1 << roomMap[y][x + 1];
                        setDoorSolid(doorCount, true);
                        doorCount += 1;
                        break;
                    case 3:
                        tileDoorIndex[y][x] = (byte) doorCount;
                        doors[doorCount][0] = x * 32;
                        doors[doorCount][1] = (y + 1) * 32;
                        doors[doorCount][2] = 0;
                        doors[doorCount][3] = 256;
                        doors[doorCount][4] = 3;
                        doors[doorCount][5] = x;
                        doors[doorCount][6] = y;
                        doors[doorCount][7] = 0;
                        doors[doorCount][8] = 1 << roomMap[y - 1][x] | 1 << roomMap[y + 1][x];
                        setDoorSolid(doorCount, true);
                        doorCount += 1;
                        break;
                    case 4:
                        tileDoorIndex[y][x] = (byte) doorCount;
                        tileDoorIndex[y][x + 1] = (byte) doorCount;
                        doors[doorCount][0] = x * 32;
                        doors[doorCount][1] = (y + 1) * 32;
                        doors[doorCount][2] = 0;
                        doors[doorCount][3] = 256;
                        doors[doorCount][4] = 2;
                        doors[doorCount][5] = x;
                        doors[doorCount][6] = y;
                        doors[doorCount][7] = 0;
                        doors[doorCount][8] = 1 << roomMap[y - 1][x] | 1 << roomMap[y + 1][x];
                        setDoorSolid(doorCount, true);
                        doorCount += 1;
                        break;
                }
            }
        }
        System.out.println("Number of Doors = " + doorCount);
        // Replace door tiles with the level's floor tile for rendering
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                // Door ids 1..5 are replaced with the level's floor tile. Door positions are
                // already recorded in doors and tileDoorIndex, so the tile id is no longer needed.
                if (tileMap[y][x] >= 1 && tileMap[y][x] <= 5)
                    tileMap[y][x] = floorTileByLevel[levelIndex];
            }
        }

        // build minimap
        minimapGraphics.setColor(0);
        minimapGraphics.fillRect(0, 0, 40, 40);
        minimapGraphics.setColor(0x3000);
        for (short y = 0; y < 40; y += 1) {
            for (short x = 0; x < 40; x += 1) {
                if (roomMap[y][x] != 0)
                    minimapGraphics.fillRect(x, y, 1, 1);
            }
        }
    }

    // -----------------------------------------------------------------------
    // classify wall edge between (wallX,wallY) and (floorX,floorY),
    // returns true if this should generate a wall segment in the tile map or not
    // -----------------------------------------------------------------------
    static boolean isWallEdge(int wallX, int wallY, int floorX, int floorY) {
        // Out-of-range coordinates on either side give false, which is what ends the wall-run
        // loops at the map edge. The floor side only has to be something other than type 1, so a
        // type-2 tile also counts.
        if (wallX < 0 || wallX >= 40) return false;
        if (wallY < 0 || wallY >= 40) return false;
        if (floorX < 0 || floorX >= 40) return false;
        if (floorY < 0 || floorY >= 40) return false;
        if (tileTypes[tileMap[wallY][wallX]] != 1)
            return false;
        if (tileTypes[tileMap[floorY][floorX]] == 1)
            return false;
        return true;
    }

    // -----------------------------------------------------------------------
    // flood-fill to collect tiles belonging to a room
    // -----------------------------------------------------------------------
    static void floodRoom(int x, int y, byte room, boolean always) {
        // Recursive fill over floor-type tiles. Door tiles (ids 1..5) stop the spread. A door
        // reached from above or from the left, or used as the seed, gets the room id; one reached
        // moving up or left does not. So a door joins the room above or left of it, unless it was
        // already assigned.
        byte type = tileMap[y][x];
        if (type >= 1 && type <= 5) {
            if (!always)
                return;
            roomMap[y][x] = room;
            return;
        }
        roomMap[y][x] = room;
        if (y > 0 && tileTypes[tileMap[y - 1][x]] == 0 && roomMap[y - 1][x] == 0)
            floodRoom(x, y - 1, room, false);
        if (x > 0 && tileTypes[tileMap[y][x - 1]] == 0 && roomMap[y][x - 1] == 0)
            floodRoom(x - 1, y, room, false);
        if (y < 39 && tileTypes[tileMap[y + 1][x]] == 0 && roomMap[y + 1][x] == 0)
            floodRoom(x, y + 1, room, true);
        if (x < 39 && tileTypes[tileMap[y][x + 1]] == 0 && roomMap[y][x + 1] == 0)
            floodRoom(x + 1, y, room, true);
    }

    // -----------------------------------------------------------------------
    static void tickGame() {
        // While a message is open only paging runs. Keys matching 0x20e00 advance a page once 500
        // ms have passed since the last page turn. Paging past specific message indices grants
        // weapons 1 to 4. Otherwise the simulation steps: objects, doors, collisions, then the
        // camera. Key bit 0x400 hands off to Screens state 7.
        frameTick++;
        if (messageOpen) {
            if ((Blade.keyStateCurrent & 0x20e00) != 0
                    && System.currentTimeMillis() - messageTime >= 500) {
                if (messageIndex == 36)
                    weaponsOwned = weaponsOwned | 2;
                if (messageIndex == 45)
                    weaponsOwned = weaponsOwned | 4;
                if (messageIndex == 48)
                    weaponsOwned = weaponsOwned | 8;
                if (messageIndex == 54)
                    weaponsOwned = weaponsOwned | 0x10;
                Screens.resetScroll();
                Blade.soundManager.playSound(1);
                // renderFrame skips this many '$' separators to find the current page.
                messagePage += 1;
                messageTime = System.currentTimeMillis();
            }
        } else {
            updateObjects();
            updateDoors();
            resolveCollisions();
            updateCamera();
            if ((Blade.keyStateCurrent & 0x400) != 0) {
                Screens.enterState(7, 0);
                Blade.state = 5;
            }
        }
    }

    // -----------------------------------------------------------------------
    static void renderFrame() {
        // Draw order gives the layering. The tile background comes first, vertical wall runs are
        // drawn next outside the row buckets, then row by row come horizontal walls, doors and
        // objects. Roofs cover all of that, followed by the HUD and any message box.
        int hudTop = screenHeight - 100;
        bucketByRow();
        drawBackground();
        for (int i = 0; i < verticalWallCount; i++) {
            // Runs in a revealed room use the room's style from roomWallStyles doubled. Runs in
            // unrevealed rooms use style 0.
            if ((((1 << (verticalWalls[i][4])) & revealedRooms)) != 0) {
                drawWallRowV(verticalWalls[i][0] - cameraX, verticalWalls[i][1] - cameraY, verticalWalls[i][2], verticalWalls[i][3], roomWallStyles[verticalWalls[i][4] + (levelIndex << 4)] << 1);
            } else {
                drawWallRowV(verticalWalls[i][0] - cameraX, verticalWalls[i][1] - cameraY, verticalWalls[i][2], verticalWalls[i][3], 0);
            }
        }
        drawWalls();
        drawRoofs();
        drawHud();
        if (messageOpen) {
            // Page lookup, traced for "A$B$C". Page 0 skips the loop, offset 0 is turned into -1,
            // and the text runs up to the first '$', giving "A". Page 1 finds the '$' at 1 and
            // gives "B". Page 2 gives "C" up to the end of the string. Page 3 finds no further
            // '$', so offset is -1 and the message closes.
            int offset = 0;
            for (int i = 0; i < messagePage; i++) {
                // Skips messagePage separators. Once a page has no '$' after it, offset becomes
                // -1 and the message closes.
                offset = Blade.strings[messageIndex].indexOf('$', offset + 1);
            }
            if (offset == -1) {
                messageOpen = false;
                Blade.canvas.setHud(Blade.strings[66], Blade.strings[20], 40);
            } else {
                int offset2 = Blade.strings[messageIndex].indexOf('$', offset + 1);
                if (offset == 0) offset--;
                String text = offset2 == -1 ? Blade.strings[messageIndex].substring(offset + 1) : Blade.strings[messageIndex].substring(offset + 1, offset2);

                screen.setClip(0, 0, screenWidth, screenHeight);
                screen.setColor(0x2b0034);
                screen.fillRect(10, 10, screenWidth - 20, screenHeight - 90);
                screen.setColor(16777215);
                screen.drawRect(10, 10, screenWidth - 20, screenHeight - 90);
                screen.setClip(15, 15, screenWidth - 30, hudTop);

                // Text is drawn shifted up by the current scroll. scrollMax becomes the text
                // height beyond the visible height, and the indicator image is drawn only while
                // there is text to scroll to.
                int lines = Screens.drawWrappedText(text, Screens.smallFont, 15, 15 - Screens.scroll, Blade.screenWidth - 35, 999, 0, Screens.boldSmallFont.getHeight(), 0, true) + 2;
                Screens.scrollMax = (lines * Screens.boldSmallFont.getHeight()) - hudTop;
                Screens.scrollBy(hudTop);
                screen.setClip(0, 0, screenWidth, screenHeight);
                if (Screens.scrollMax > 0) {
                    screen.setClip(0, 0, screenWidth, screenHeight);
                    screen.drawImage(Blade.images[7], Blade.centerX, Blade.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // Blade.cheatBits bit 16 overlays the player's pixel position, room, progress and frame
        // rate.
        if ((Blade.cheatBits & 16) != 0) {
            screen.setColor(0);
            screen.fillRect(55, 0, 65, 18);
            screen.setFont(Blade.smallFont);
            screen.setColor(0xffffff);
            screen.drawString("" + (objects[playerIndex][5] >> 8), 60, 4, Graphics.TOP | Graphics.LEFT);
            screen.drawString("" + (objects[playerIndex][6] >> 8), 80, 4, Graphics.TOP | Graphics.LEFT);
            screen.drawString("" + objects[playerIndex][14], 100, 4, Graphics.TOP | Graphics.LEFT);
            screen.drawString("" + progress, 80, 10, Graphics.TOP | Graphics.LEFT);
            screen.drawString("" + Blade.canvas.fps, 100, 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void resetClip() {
        screen.setClip(0, 0, screenWidth, screenHeight);
    }

    // -----------------------------------------------------------------------
    static void bucketByRow() {
        // Rebuilds the row lists each frame. Each list is pushed at its head, so within a band the
        // entry pushed last is drawn first.
        for (int i = 0; i < 0x10; i += 1) {
            rowHeadObjects[i] = -1;
            rowHeadWalls[i] = -1;
            rowHeadDoors[i] = -1;
        }
        int oi = activeObjectHead;
        while (oi != -1) {
            // The band is the screen y divided by 16 and clamped to 0..15, so anything beyond 256
            // screen pixels lands in the last band. Flags 0x100 and 0x200 force an object into the
            // first or last band regardless of position.
            int row = ((objects[oi][6] >> 8) - cameraY) >> 4;
            if (row < 0)
                row = 0;
            if (row >= 0x10)
                row = 0xf;
            if ((objects[oi][10] & 0x100) != 0)
                row = 0;
            else if ((objects[oi][10] & 0x200) != 0)
                row = 0xf;
            objects[oi][0x10] = rowHeadObjects[row];
            rowHeadObjects[row] = (byte) oi;
            oi = objects[oi][4];
        }
        for (int i = 0; i < horizontalWallCount; i += 1) {
            int sy = horizontalWalls[i][1] - cameraY;
            // Horizontal walls outside the screen's height are not listed at all, so drawWalls
            // never visits them.
            if (sy <= 0 || sy >= screenHeight)
                continue;
            int row = (horizontalWalls[i][1] - cameraY) >> 4;
            if (row < 0)
                row = 0;
            if (row >= 0x10)
                row = 0xf;
            horizontalWalls[i][5] = rowHeadWalls[row];
            rowHeadWalls[row] = (byte) i;
        }
        for (int i = 0; i < doorCount; i += 1) {
            int sy = doors[i][1] - cameraY;
            // Doors may start up to 64 pixels above the screen and still be listed, since a double
            // door spans 64 pixels downward from its anchor.
            if (sy <= 0 - 0x40)
                continue;
            if (sy >= screenHeight)
                continue;
            int row = (doors[i][1] - cameraY) >> 4;
            if (row < 0)
                row = 0;
            if (row >= 0x10)
                row = 0xf;
            doors[i][9] = rowHeadDoors[row];
            rowHeadDoors[row] = (byte) i;
        }
    }

    // -----------------------------------------------------------------------
    static void drawBackground() {
        // The cache stores world pixel p at p & 0xff. Four copies anchored at one point tile
        // 512x512 around it, which covers any screen up to 256x256. Example: cameraX = 40 gives xx
        // = 216, and the RIGHT-anchored copy puts cache column 40 at screen x 0.
        int xx = -cameraX & 0xff;
        int yy = -cameraY & 0xff;
        resetClip();
        screen.drawImage(tileCache, xx, yy, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(tileCache, xx, yy, Graphics.TOP | Graphics.RIGHT);
        screen.drawImage(tileCache, xx, yy, Graphics.BOTTOM | Graphics.LEFT);
        screen.drawImage(tileCache, xx, yy, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static void drawScrollTiles() {
        // After a reveal, every cached column must be redrawn. The camera is moved 288 pixels
        // (nine tiles) away and stepped back a tile at a time, and each scrollTileCache call
        // repaints the columns it crosses. Going left when cameraX is above 640 keeps the
        // temporary camera inside the map. The real camera is restored, and the next
        // scrollTileCache closes any gap.
        int oldCameraX = cameraX;
        int c = cameraX;
        if (c > 0x280) {
            for (int i = c - 0x120; i < c; i += 32) {
                cameraX = i;
                scrollTileCache();
            }
        } else {
            for (int i = c + 0x120; i > c; i -= 32) {
                cameraX = i;
                scrollTileCache();
            }
        }
        cameraX = oldCameraX;
    }

    static void scrollTileCache() {
        tileCacheGraphics.setColor(0);
        // Compares tile-aligned positions, so the loop runs once per 32-pixel column boundary
        // crossed. Moving right draws world column renderedCameraX/32 + 8 into the cache slot of
        // the column leaving on the left. Example: renderedCameraX 64 draws column 10 (world pixel
        // 320) at cache x 64, since 320 & 0xff is 64.
        while ((cameraX & 0xffe0) > (renderedCameraX & 0xffe0)) {
            int rx = (renderedCameraX >> 5) + 8;
            int ry = renderedCameraY >> 5;
            int px = renderedCameraX & 0xff;
            int py = renderedCameraY & 0xff;
            // Stops at the map's right edge; renderedCameraX then stays behind the camera until
            // the camera comes back.
            if (rx >= 40)
                break;
            for (int counter = 0; counter < 8; counter += 1) {
                byte t = tileMap[ry][rx];
                // Solid type-2 tiles are drawn whenever they enter the cache. Floor-type tiles are
                // drawn only if their room is revealed, and every other tile becomes black.
                if (tileTypes[t] == 2 || tileTypes[t] == 0 && (revealedRooms & (1 << roomMap[ry][rx])) != 0)
                    tileCacheGraphics.drawImage(tileImages[t], px, py, Graphics.TOP | Graphics.LEFT);
                else
                    tileCacheGraphics.fillRect(px, py, 32, 32);
                // Each column holds 8 tiles down from renderedCameraY's tile row. The cache row
                // wraps at 256, and the loop stops at map row 39.
                py = py + 32 & 0xff;
                ry++;
                if (ry >= 40) break;
            }
            renderedCameraX = renderedCameraX + 32;
        }
        while ((cameraX & 0xffe0) < (renderedCameraX & 0xffe0)) {
            // Moving left draws the column just left of the current window into the slot seven
            // tiles to the right. That slot is the one the rightmost column is leaving.
            int rx = (renderedCameraX >> 5) - 1;
            int ry = renderedCameraY >> 5;
            int px = renderedCameraX + 7 * 32 & 0xff;
            int py = renderedCameraY & 0xff;
            if (rx < 0)
                break;
            for (int counter = 0; counter < 8; counter += 1) {
                byte t = tileMap[ry][rx];
                if (tileTypes[t] == 2 || tileTypes[t] == 0 && (revealedRooms & (1 << roomMap[ry][rx])) != 0)
                    tileCacheGraphics.drawImage(tileImages[t], px, py, Graphics.TOP | Graphics.LEFT);
                else
                    tileCacheGraphics.fillRect(px, py, 32, 32);
                py = py + 32 & 0xff;
                ry++;
                if (ry >= 40) break;
            }
            renderedCameraX = renderedCameraX - 32;
        }
        // Row scrolling mirrors the column case. In these two loops px holds the cache row and py
        // the cache column, so drawImage and fillRect receive (py, px).
        while ((cameraY & 0xffe0) > (renderedCameraY & 0xffe0)) {
            int ry = (renderedCameraY >> 5) + 8;
            int rx = renderedCameraX >> 5;
            int px = renderedCameraY & 0xff;
            int py = renderedCameraX & 0xff;
            if (ry >= 40)
                break;
            for (int counter = 0; counter < 8; counter += 1) {
                byte t = tileMap[ry][rx];
                if (tileTypes[t] == 2 || tileTypes[t] == 0 && (revealedRooms & (1 << roomMap[ry][rx])) != 0)
                    tileCacheGraphics.drawImage(tileImages[t], py, px, Graphics.TOP | Graphics.LEFT);
                else
                    tileCacheGraphics.fillRect(py, px, 32, 32);
                py = py + 32 & 0xff;
                rx++;
                if (rx >= 40) break;
            }
            renderedCameraY = renderedCameraY + 32;
        }
        while ((cameraY & 0xffe0) < (renderedCameraY & 0xffe0)) {
            int ry = (renderedCameraY >> 5) - 1;
            int rx = renderedCameraX >> 5;
            int px = renderedCameraY + 7 * 32 & 0xff;
            int py = renderedCameraX & 0xff;
            if (ry < 0)
                break;
            for (int counter = 0; counter < 8; counter++) {
                byte t = tileMap[ry][rx];
                if (tileTypes[t] == 2 || tileTypes[t] == 0 && (revealedRooms & (1 << roomMap[ry][rx])) != 0)
                    tileCacheGraphics.drawImage(tileImages[t], py, px, Graphics.TOP | Graphics.LEFT);
                else
                    tileCacheGraphics.fillRect(py, px, 32, 32);
                py = py + 32 & 0xff;
                rx++;
                if (rx >= 40) break;
            }
            renderedCameraY = renderedCameraY - 32;
        }
    }

    // -----------------------------------------------------------------------
    static void revealRoom(int roomNum) {
        // Does nothing if the room was already revealed. Otherwise it sets the bit, repaints the
        // tile cache so the room's floor appears, re-sorts objects so ones in the room can
        // activate, and paints the room's minimap pixels brighter. Door markers are drawn last so
        // they stay on top.
        int m = 1 << roomNum;
        if ((revealedRooms & m) != 0)
            return;
        revealedRooms = (short) (revealedRooms | m);
        drawScrollTiles();
        sortObjectLists();
        minimapGraphics.setColor(0x8000);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++)
                if (roomMap[y][x] == roomNum) {
                    minimapGraphics.fillRect(x, y, 1, 1);
                }
        }
        drawMinimapObjects();
    }

    // -----------------------------------------------------------------------
    static void drawMinimapObjects() {
        // Door tiles are coloured by whether progress has reached their unlock stage. It is called
        // again whenever progress changes, so markers switch colour as doors unlock.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                byte di = tileDoorIndex[y][x];
                if (di == (byte) 0xff)
                    continue;
                if (progress >= doorUnlockStage[(levelIndex << 4) + di]) {
                    minimapGraphics.setColor(0x808000);
                } else {
                    minimapGraphics.setColor(0xc04000);
                }
                minimapGraphics.fillRect(x, y, 1, 1);
            }
        }
    }

    // -----------------------------------------------------------------------
    static void drawHud() {
        // The health bar's length is health >> 9, so full player health (32512) fills the 63-pixel
        // inner bar. At 8 pixels or fewer the bar blinks with frameTick bit 1.
        int hbX = originX - 32;
        int hbY = screenHeight - 18;
        int hbLength = objects[playerIndex][12] >> 9;
        resetClip();
        screen.setColor(0);
        screen.drawRect(hbX, hbY - 1, 0x40, 0xc);
        screen.setColor(0x600000);
        screen.fillRect(hbX + 1, hbY + 8, 0x3f, 4);
        if (hbLength > 8 || (frameTick & 2) != 0) {
            screen.setColor(255, 0, 0);
            screen.fillRect(hbX + 1, hbY, hbLength, 8);
        }
        // The locked icon appears for one frame per request, because bit 4 is cleared right after
        // drawing. activateFacing sets it again on every tick the player keeps pushing a locked
        // door.
        if ((playerFlags & 4) != 0) {
            resetClip();
            screen.drawImage(Blade.images[23], originX - 11, 4, 0);
            playerFlags &= ~4;
        }
        drawRadar(5, 5);
        resetClip();
        int wpnX = screenWidth - 40;
        int wpnY = 5;
        screen.drawImage(Blade.images[12], wpnX - 3, wpnY - 3, 0);
        screen.setColor(0);
        // Four weapon slots eight pixels apart. Slots not owned are blacked out, and the current
        // one is marked red. Weapon 4 has no slot here.
        for (int i = 0; i < 4; i++) {
            if ((weaponsOwned & (1 << i)) == 0) {
                screen.fillRect(wpnX + 1 + (i << 3), wpnY + 3, 6, 4);
            }
        }
        screen.setColor(0xff0000);
        screen.fillRect(wpnX + 1 + (currentWeapon << 3), wpnY + 3, 6, 4);
        drawSpriteScaled(22, 32, 23, wpnX + 16, wpnY + 18, 0, currentWeapon);
    }

    // -----------------------------------------------------------------------
    static void drawRadar(int offsetX, int offsetY) {
        // objectivePositions holds one x,y pair per progress step. The radar points at the
        // objective for the current step.
        int objectiveOffset = progress << 1;
        int pPlayerX = objects[playerIndex][5];
        int pPlayerY = objects[playerIndex][6];
        int qx, qy;
        resetClip();
        screen.drawImage(Blade.images[12], offsetX - 3, offsetY - 3, 0);
        screen.setColor(0);
        screen.fillRect(offsetX, offsetY, 32, 32);
        screen.setClip(offsetX, offsetY, 32, 32);
        // The minimap has one pixel per tile, so shifting it by the player's tile puts the player
        // at (15,15) of the 32x32 window.
        int lx = pPlayerX >> 13;
        int ly = pPlayerY >> 13;
        screen.drawImage(minimap, offsetX + 15 - lx, offsetY + 15 - ly, 0);
        screen.setColor(16777215);
        screen.drawRect(offsetX + 15, offsetY + 15, 1, 1);
        // The marker's offset from the centre is the objective's position relative to the player
        // in tiles, clamped to ±14 so it stays inside the window. Example: an objective 3 tiles to
        // the right gives qx = -3 and a marker at x offset 18.
        qx = (pPlayerX - objectivePositions[objectiveOffset]) >> 13;
        qy = (pPlayerY - (objectivePositions[objectiveOffset + 1])) >> 13;
        if (qx < -14)
            qx = -14;
        else if (qx > 14)
            qx = 14;
        if (qy < -14)
            qy = -14;
        else if (qy > 14)
            qy = 14;
        if ((frameTick & 2) != 0) {
            screen.setColor(0xff00);
            screen.drawRect(offsetX + 15 - qx, offsetY + 15 - qy, 1, 1);
        }
    }

    // -----------------------------------------------------------------------
    static void updateCamera() {
        int tx, ty;
        tx = (objects[playerIndex][5]) >> 8;
        ty = (objects[playerIndex][6]) >> 8;
        // Moves the camera a quarter of the way toward centring the player, each tick. Example:
        // cameraX 100, player x 300, originX 88 give a target of 212; (100 - 300 + 88) >> 2 is
        // -28, so cameraX becomes 128.
        cameraX = (cameraX - (cameraX - tx + originX >> 2));
        cameraY = (cameraY - (cameraY - ty + originY >> 2));
        // Clamps the view to the map's pixel extent before the cache is scrolled, so
        // scrollTileCache never draws rows or columns past the map.
        if (cameraX < 0)
            cameraX = 0;
        if (cameraY < 0)
            cameraY = 0;
        if (cameraX > 1248 - screenWidth)
            cameraX = 1248 - screenWidth;
        if (cameraY > 1280 - screenHeight)
            cameraY = 1280 - screenHeight;
        scrollTileCache();
    }

    // -----------------------------------------------------------------------
    static void setDoorSolid(int doorIndex, boolean solid) {
        // Sets or clears the door's first tile and, for double doors (kinds 0 and 2), the second
        // tile below or to the right. It also notes whether the player's tile is one of them.
        int doorTileX = doors[doorIndex][5];
        int doorTileY = doors[doorIndex][6];
        int playerTileX = objects[playerIndex][5] >> 13;
        int playerTileY = objects[playerIndex][6] >> 13;
        int playerOnDoor = 0;
        tileSolid[doorTileY][doorTileX] = solid;
        if (playerTileX == doorTileX && playerTileY == doorTileY)
            playerOnDoor = 1;
        if (doors[doorIndex][4] == 0) {
            tileSolid[doorTileY + 1][doorTileX] = solid;
            if (playerTileX == doorTileX && playerTileY == doorTileY + 1)
                playerOnDoor = 1;
        } else if (doors[doorIndex][4] == 2) {
            tileSolid[doorTileY][doorTileX + 1] = solid;
            if (playerTileY == doorTileY && playerTileX == doorTileX + 1)
                playerOnDoor = 1;
        }
        // When a door shuts on the player, clearing the low 13 bits moves the player to the tile's
        // top edge (horizontal doors, kinds 2 and 3) or left edge (vertical doors). Example: y
        // 0x0A5F00 becomes 0x0A4000.
        if (solid && playerOnDoor != 0) {
            if (doors[doorIndex][4] == 3 || doors[doorIndex][4] == 2) {
                objects[playerIndex][6] = objects[playerIndex][6] & 0xffe000;
            } else {
                objects[playerIndex][5] = objects[playerIndex][5] & 0xffe000;
            }
        }
    }

    // -----------------------------------------------------------------------
    static void updateDoors() {
        // State 1 opening lowers the fill from 256 by 32 a tick, state 2 counts open time, state 3
        // raises the fill back. State 0 is left alone. The tiles are passable only in state 2 and
        // while closing, because solidity changes only at the ends of opening and closing.
        for (int i = 0; i < doorCount; i++) {
            switch (doors[i][2]) {
                case 1:
                    // Opening and closing each take 8 ticks at 32 steps per tick. The door stays
                    // open for 40 ticks in between.
                    doors[i][3] -= 32;
                    if (doors[i][3] <= 0) {
                        doors[i][2] = 2;
                        doors[i][7] = 0;
                        setDoorSolid(i, false);
                    }
                    continue;
                case 2:
                    doors[i][7]++;
                    if (doors[i][7] == 40) {
                        doors[i][2] = 3;
                        Blade.soundManager.playSound(1);
                    }
                    continue;
                case 3:
                    doors[i][3] += 32;
                    if (doors[i][3] >= 256) {
                        doors[i][2] = 0;
                        setDoorSolid(i, true);
                    }
                    continue;
            }
        }
    }

    // -----------------------------------------------------------------------
    static void initObjectLists() {
        // Chains all 75 slots into the free list 0, 1, ..., 74. The loop writes 75 into the last
        // link, and the next line ends the chain with -1.
        activeObjectHead = -1;
        offscreenObjectHead = -1;
        freeObjectHead = 0;
        for (int i = 0; i < 0x4b; i++)
            objects[i][4] = i + 1;
        objects[0x4a][4] = -1;
    }

    // -----------------------------------------------------------------------
    // Spawn objects from a flat 7-element-per-object list
    // -----------------------------------------------------------------------
    static void spawnObjects(short[] list) {
        int i;
        for (i = 0; i < list.length; i += 7) {
            // Objects go straight onto the active list. The next sortObjectLists demotes those out
            // of range, in unrevealed rooms, or ahead of progress.
            int oi = allocObject(list[i + 1], list[i + 2] << 8, list[i + 3] << 8, list[i + 4]);
            objects[oi][15] = list[i];         // progressTrigger
            objects[oi][7] = list[i + 5];         // direction
            objects[oi][2] = list[i + 6];         // state

            // Compute the room number at the object's starting position
            objects[oi][14] = roomMap[objects[oi][6] >> 13][objects[oi][5] >> 13];

            if (objects[oi][14] == 0)
                System.out.println("Object " + (i / 7) + " in wall");

            // Remember objective positions for the radar, indexed by variant
            if (list[i + 1] == 14 || list[i + 1] == 15 || list[i + 1] == 16) {
                int d = list[i + 4] << 1;
                objectivePositions[d] = objects[oi][5];
                objectivePositions[d + 1] = objects[oi][6];
            }
        }
        System.out.println("" + (i / 7) + " Objects");
    }

    // -----------------------------------------------------------------------
    // Allocate an object slot from the free list (or reuse an active one if out of slots)
    // -----------------------------------------------------------------------
    static int allocObject(int type, int x, int y, int variant) {
        int oi;
        // Pool exhausted: first reuse any active disposable object (flag 0x20), then the first
        // active object of a sacrificeTypes type in that order, and as a last resort slot 1. A
        // reused slot stays where it is in the active list.
        if (freeObjectHead == -1) {
            oi = -1;
            for (int i = activeObjectHead; i != -1; i = objects[i][4]) {
                if ((objects[i][10] & 0x20) != 0) {
                    oi = i;
                    break;
                }
            }
            if (oi == -1) {
                System.out.println("Sacrificing an object");
                for (int j = 0; j < sacrificeTypes.length; j++) {
                    for (int i = activeObjectHead; i != -1; i = objects[i][4]) {
                        if (objects[i][0] == sacrificeTypes[j]) {
                            oi = i;
                            j = sacrificeTypes.length;  // break outer
                            break;
                        }
                    }
                }
                if (oi == -1) {
                    System.out.println("Run out of objects");
                    oi = 1;  // last resort: reuse slot 1
                }
            }
        } else {
            // Normal path: pop the free head and push it onto the front of the active list.
            oi = freeObjectHead;
            freeObjectHead = objects[oi][4];
            objects[oi][4] = activeObjectHead;
            activeObjectHead = oi;
        }
        // The whole row is zeroed, but the link saved here is written back so list membership
        // survives the reset.
        int next = objects[oi][4];
        for (int i = 0; i < 19; i++)
            objects[oi][i] = 0;
        objects[oi][4] = next; // keep list link
        objects[oi][0] = type;
        objects[oi][5] = x;
        objects[oi][6] = y;
        objects[oi][1] = variant;
        objects[oi][12] = objectMaxHealth[type];
        objects[oi][10] = objectFlags[type];
        // Types with flag 0x20000 start on a tile corner, because clearing the low 13 bits rounds
        // each coordinate down to a multiple of 32 pixels.
        if ((objectFlags[type] & 0x20000) != 0) {
            objects[oi][5] = objects[oi][5] & 0xffe000;
            objects[oi][6] = objects[oi][6] & 0xffe000;
        }
        return oi;
    }

    // -----------------------------------------------------------------------
    // Unlink an object from the active list and return it to the free list
    // -----------------------------------------------------------------------
    static void freeObject(int index) {
        // unlink from active list
        if (index != activeObjectHead) {
            // The list is singly linked, so the predecessor is found by walking from the head. The
            // slot must be on the active list; otherwise nothing is unlinked but it is still
            // pushed onto the free list.
            for (int i = activeObjectHead; i != -1; i = objects[i][4]) {
                if (objects[i][4] == index) {
                    objects[i][4] = objects[index][4];
                    break;
                }
            }
        } else {
            activeObjectHead = objects[index][4];
        }
        objects[index][4] = freeObjectHead;
        freeObjectHead = index;
    }

    // -----------------------------------------------------------------------
    // Rebuild activeObjectHead/offscreenObjectHead lists based on which objects are near camera
    // -----------------------------------------------------------------------
    static void sortObjectLists() {
        // Two passes share one predecessor-tracking scheme. When the head is removed, prev is
        // moved to the new head so later unlinks stay correct. The range 0x12c00 is 300 pixels
        // from the screen centre on each axis.
        int oi, prev, next;
        int ox, oy;
        int range;

        // pass 1: scan offscreenObjectHead list — promote qualifying objects to activeObjectHead
        oi = offscreenObjectHead;
        prev = offscreenObjectHead;
        while (oi != -1) {
            next = objects[oi][4];
            ox = objects[oi][5] - (cameraX + originX << 8);
            oy = objects[oi][6] - (cameraY + originY << 8);
            range = 0x12c00;  // activation radius
            // Promotion needs all three: inside the square, progress at least the object's step,
            // and its room revealed.
            if (ox > -range && ox < range && oy > -range && oy < range
                    && objects[oi][15] <= progress
                    && (revealedRooms & (1 << objects[oi][14])) != 0) {
                if (oi == offscreenObjectHead) {
                    offscreenObjectHead = objects[oi][4];
                    prev = offscreenObjectHead;
                } else {
                    objects[prev][4] = objects[oi][4];
                }
                objects[oi][4] = activeObjectHead;
                activeObjectHead = oi;
            } else {
                prev = oi;
            }
            oi = next;
        }

        // pass 2: scan activeObjectHead list — demote objects that have gone out of range
        oi = activeObjectHead;
        prev = activeObjectHead;
        while (oi != -1) {
            next = objects[oi][4];
            ox = objects[oi][5] - (cameraX + originX << 8);
            oy = objects[oi][6] - (cameraY + originY << 8);
            // Demotion happens when out of range, unless flag 0x10 keeps the object active, or
            // when progress is below its step. Out-of-range disposable objects are freed instead
            // of parked offscreen.
            if ((objects[oi][10] & 0x10) == 0
                    && (ox <= -0x12c00 || ox >= 0x12c00 || oy <= -0x12c00 || oy >= 0x12c00)
                    || objects[oi][15] > progress) {
                // unlink from activeObjectHead
                if (oi == activeObjectHead) {
                    activeObjectHead = objects[oi][4];
                    prev = activeObjectHead;
                } else {
                    objects[prev][4] = objects[oi][4];
                }
                if ((objects[oi][10] & 0x20) != 0) {
                    // disposable objects go back to the free list
                    objects[oi][4] = freeObjectHead;
                    freeObjectHead = oi;
                } else {
                    objects[oi][4] = offscreenObjectHead;
                    offscreenObjectHead = oi;
                }
            } else {
                prev = oi;  // still active, leave in list
            }
            oi = next;
        }
    }

    // -----------------------------------------------------------------------
    // Update all active objects for this frame (top-level dispatcher)
    // -----------------------------------------------------------------------
    static void updateObjects() {
        // Objects flagged for deletion are freed before anything updates, so none of this tick's
        // code sees them. The player then updates ahead of every other object. Bit 2 of
        // playerFlags is cleared after the player runs and is rebuilt by the monster cases below.
        int oi = activeObjectHead;
        int next;

        // remove any objects flagged for deletion
        while (oi != -1) {
            next = objects[oi][4];
            if ((objects[oi][10] & 1) != 0)
                freeObject(oi);
            oi = next;
        }

        updatePlayer();
        playerFlags &= ~2;
        oi = activeObjectHead;
        while (oi != -1) {
            switch (objects[oi][0]) {
                // The projectile retargets every 8 ticks to the nearest object with flag 0x4000. A
                // target of 0 or -1 fails the > 0 test, and the projectile then steers toward the
                // player instead. directionOf gets the vector from target to projectile, so
                // negating the x part and adding the cos part pushes it toward the target.
                case 2:  // homing projectile
                    if ((frameTick & 3) == 0) Blade.soundManager.playSound(4);
                    if ((frameTick & 7) == 0)
                        objects[oi][13] = findNearestFlagged(oi, 16384);
                    if (objects[oi][13] > 0) {
                        int d = directionOf(objects[oi][5] - objects[objects[oi][13]][5],
                                objects[oi][6] - objects[objects[oi][13]][6]);
                        objects[oi][17] += -sineTable[d] << 1;
                        objects[oi][18] += sineTable[d + 2] << 1;
                    } else {
                        int d = directionOf(objects[oi][5] - objects[playerIndex][5],
                                objects[oi][6] - objects[playerIndex][6]);
                        objects[oi][17] += -sineTable[d] << 1;
                        objects[oi][18] += sineTable[d + 2] << 1;
                    }
                    // expire after 50 ticks
                    if (objects[oi][11]++ == 0x32) {
                        // Expiry also clears playerFlags bit 1, which lets the player launch
                        // another projectile.
                        objects[oi][10] |= 1;
                        playerFlags &= ~1;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // A monster in the player's room marks the room as locked when unlockMasks has
                    // bit (15 - room) set for this level. Example: room 2 checks bit 13.
                    if (objects[oi][14] == objects[playerIndex][14]) {
                        int row = 15 - objects[oi][14];
                        if ((unlockMasks[levelIndex] & (1 << row)) != 0) {
                            playerFlags |= 2;
                        }
                    }
                    updateMonster(oi);
                    break;
                case 12:
                    int d;
                    // Particles drift 2 pixels a tick in their random direction, or stay put when
                    // direction is -1. [13] is a height offset with gravity: starting at -26 with
                    // speed -3 it goes -29, -31, -32, -32, -31, -29, and the particle is deleted
                    // after 6 ticks.
                    d = objects[oi][7];
                    if (d != -1) {
                        objects[oi][5] += sineTable[d] << 1;
                        objects[oi][6] -= sineTable[d + 2] << 1;
                    }
                    objects[oi][13] += objects[oi][8];
                    objects[oi][8] += 1;
                    objects[oi][11]++;
                    if (objects[oi][11] >= 6)
                        objects[oi][10] |= 1;
                    break;
                case 10:
                case 11:
                    // In state 15 these objects move their draw offset [9] by 16 a tick and are
                    // deleted once it passes 150.
                    if (objects[oi][2] == 15) {
                        objects[oi][9] += 16;
                        if (objects[oi][9] > 0x96)
                            objects[oi][10] |= 1;
                    }
                    break;
                case 13:
                    objects[oi][11]++;
                    if (objects[oi][11] >= 6)
                        objects[oi][10] |= 1;
                    break;
            }
            // Objects with flag 0x400 or 0x40000 also move by their velocity. Hitting a wall sets
            // 0x800, which updateMiniBoss reads.
            if ((objects[oi][10] & 0x40400) != 0) {
                if (applyVelocity(oi))
                    objects[oi][10] |= 0x800;
            }
            // The room is recomputed after movement, so the reveal and draw tests use the tile the
            // object now stands on.
            objects[oi][14] = roomMap[objects[oi][6] >> 13][objects[oi][5] >> 13];
            oi = objects[oi][4];
        }
    }

    // -----------------------------------------------------------------------
    static void updatePlayer() {
        // Player state machine: 0 walking, 3 to 7 weapon attacks (3 + weapon), 8 fist finisher, 9
        // dying. The timer [11] is incremented first and reset to 0 at the end if the state
        // changed, so a new state's first handled tick sees 1.
        int targetSpeed = 0;
        int walkSpeed = 0x0a00;
        int p = playerIndex;
        int sd = objects[p][7];
        int ss = objects[p][2];
        objects[p][11]++;
        switch (objects[p][2]) {
            case 0:                                    // walking / idle
                if ((Blade.keyState & 0xf) != 0) {
                    int direction = keyDirectionMap[Blade.keyState & 0xf];
                    if (direction != -1) objects[p][7] = direction;
                    // The target speed is walkSpeed while a direction key is held.
                    targetSpeed = walkSpeed;
                }
                // digitDirection supplies an even 8-way direction from outside this class. Odd
                // values are ignored.
                if (Blade.digitDirection != -1 && (Blade.digitDirection & 0x1) == 0) {
                    objects[p][7] = Blade.digitDirection;
                    targetSpeed = walkSpeed;
                }
                // A turn of two or more steps (90 degrees or more) sets the target speed to 0, so
                // the player slows before moving off in the new direction.
                int diff = (sd - objects[p][7]) & 7;
                if (diff > 1 && diff < 7) targetSpeed = 0;
                // Acceleration is 0x400 a tick, and braking is twice that. Example: from rest to
                // 0xa00 takes three ticks, through 0x400 and 0x800.
                accelerateToward(p, targetSpeed, 0x0400);
                moveWithCollision(p, objects[p][8], objects[p][7]);
                // The walk phase advances by 3/32 of the speed and wraps within 0..0x7ff, and >> 8
                // picks the walk frame. Example: speed 0xa00 adds 0xf0 a tick, about 8.5 ticks per
                // frame.
                objects[p][9] += (objects[p][8] >> 4) + (objects[p][8] >> 5);
                if (objects[p][9] >= 0x800)
                    objects[p][9] -= 0x800;
                if (objects[p][9] < 0)
                    objects[p][9] += 0x800;
                if ((objects[p][10] & 8) != 0) {
                    if ((frameTick & 3) == 0) Blade.soundManager.playSound(9);
                }
                // While moving, the player also probes the tile ahead for a door, so walking into
                // a door opens it.
                if (targetSpeed == 0) {
                    objects[p][10] &= ~8;
                } else {
                    objects[p][10] |= 8;
                    activateFacing(objects[p][5], objects[p][6], objects[p][7]);
                }
                if ((Blade.keyStateCurrent & 0x200) != 0)
                    nextWeapon();
                // Fire starts the attack state for the current weapon. The third consecutive fist
                // hit is replaced by the finisher. A homing launch (state 6) is refused while
                // playerFlags bit 1 shows one in flight.
                if ((Blade.keyStateCurrent & 0x20800) != 0) {
                    objects[p][2] = 3 + currentWeapon;
                    if (currentWeapon == 0 && shotChain == 2) {
                        shotChain = 0;
                        objects[p][2] = 8;
                    }
                    if ((playerFlags & 1) != 0 && objects[p][2] == 6)
                        objects[p][2] = 0;
                }
                // Key bit 0x1000000 plus a direction key, with weapon bit 4 owned, enters state 7,
                // the only way that state is reached.
                if ((Blade.keyStateCurrent & 0x1000000) != 0
                        && (Blade.keyStateCurrent & 0xf) != 0
                        && (weaponsOwned & 16) != 0)
                    objects[p][2] = 7;
                break;
            case 3:
                if (objects[p][11] == 1) Blade.soundManager.playSound(6);
                if (objects[p][11] == 3) {
                    // Fists hit on tick 3: the first object with flag 0x1000 within 60 pixels
                    // (3600 squared) and in the player's facing cone. A hit knocks the target back
                    // and extends shotChain, and a miss resets it.
                    int ti = findObjectInRange(p, 0xe10, 0x1000);
                    if (ti != -1) {
                        damageObject(ti, 1536, objects[p][7]);
                        objects[ti][17] += sineTable[sd] << 3;
                        objects[ti][18] -= sineTable[sd + 2] << 3;
                        objects[ti][10] |= 0x400;
                        shotChain++;
                    } else {
                        shotChain = 0;
                    }
                }
                if (objects[p][11] == 5) objects[p][2] = 0;
                break;
            case 4:
                if ((frameTick & 1) == 0) Blade.soundManager.playSound(5);
                // The pistol fires on tick 7 at the first flag-0x2000 target within about 110
                // pixels (12000 squared). Holding fire sets the timer back to 1, so the state
                // repeats until the button is released.
                if (objects[p][11] == 7) {
                    int ti = findObjectInRange(p, 0x2ee0, 0x2000);
                    if (ti != -1) damageObject(ti, 2560, objects[p][7]);
                    if ((Blade.keyState & 0x20800) != 0) {
                        objects[p][11] = 1;
                    } else {
                        objects[p][2] = 0;
                    }
                }
                break;
            case 5:
                if (objects[p][11] == 1) Blade.soundManager.playSound(7);
                if (objects[p][11] == 3) {
                    // The sword hits on tick 3 at the first flag-0x8000 target within about 71
                    // pixels (5000 squared).
                    int ti = findObjectInRange(p, 0x1388, 0x8000);
                    if (ti != -1) damageObject(ti, 2560, objects[p][7]);
                }
                if (objects[p][11] == 6) objects[p][2] = 0;
                break;
            case 6:                                        // launch a homing projectile
                if (objects[p][11] == 1) Blade.soundManager.playSound(6);
                // The projectile is spawned on tick 3 at the player's position. Its velocity is
                // the facing's unit vector times 16.
                if (objects[p][11] == 3) {
                    int bi = allocObject(2, objects[p][5], objects[p][6], 0);
                    objects[bi][17] = sineTable[objects[p][7]] << 4;
                    objects[bi][18] = -sineTable[objects[p][7] + 2] << 4;
                    playerFlags |= 1;
                }
                if (objects[p][11] == 6) objects[p][2] = 0;
                break;
            case 7:
                if (objects[p][11] == 1) Blade.soundManager.playSound(6);
                // The stake hits on tick 4 at the first flag-0x10000 target within 50 pixels (2500
                // squared) and ends the state at once.
                if (objects[p][11] == 4) {
                    int ti = findObjectInRange(p, 0x9c4, 0x10000);
                    if (ti != -1) damageObject(ti, 6400, objects[p][7]);
                    objects[p][2] = 0;
                }
                break;
            case 8:                                        // combo finisher
                if (objects[p][11] == 1) Blade.soundManager.playSound(6);
                if (objects[p][11] == 4) {
                    int ti = findObjectInRange(p, 0xe10, 0x1000);
                    if (ti != -1) {
                        damageObject(ti, 2048, objects[p][7]);
                        objects[ti][17] += sineTable[sd] << 3;
                        objects[ti][18] -= sineTable[sd + 2] << 3;
                        objects[ti][10] |= 0x400;
                    }
                }
                if (objects[p][11] == 9) objects[p][2] = 0;
                break;
            case 9:                                        // dying
                // Twenty ticks after entering the dying state the game stops and the death screen
                // is entered.
                if (objects[p][11] == 20) {
                    Blade.gameRunning = false;
                    Screens.enterState(13, 0);
                    Blade.state = 5;
                    gameState = 1;
                }
        }
        // Combines bits of the tile row with the tile column. The key changes whenever the player
        // crosses into a neighbouring tile, which triggers one object re-sort per tile step.
        int tk = (objects[p][6] & 0xe000) + (objects[p][5] >> 13);
        if (tk != lastTileKey) {
            sortObjectLists();
            lastTileKey = tk;
        }
        objects[p][14] = roomMap[objects[p][6] >> 13][objects[p][5] >> 13];
        if (ss != objects[p][2]) objects[p][11] = 0;
    }

    // update one monster
    static void updateMonster(int index) {
        // The mini-boss (type 8) drives its own timer in updateMiniBoss, so it is not counted
        // here.
        if (objects[index][0] != 8)
            objects[index][11]++;
        if (objects[index][2] < 0x10) {
            // Any state below 16 switches to hunting (16) when the player is within about 110
            // pixels, in the monster's facing cone with no wall at the midpoint, or when flag 0x40
            // marks the monster as alerted.
            if (canSee(index, playerIndex, 0x2ee0) || (objects[index][10] & 0x40) != 0)
                objects[index][2] = 0x10;
        }
        switch (objects[index][2]) {
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d: {                        // wandering
                switch (objects[index][3]) {
                    // Sub-state 0 walks until blocked. It then steps slightly backward (a negative
                    // speed reverses direction) and stops, and the patrol state picks the turn: 10
                    // turns four steps right (180 degrees), 11 two right, 12 two left, 13 at
                    // random.
                    case 0:                    // walk until blocked, then pick a turn
                        if (advance(index, 0x500)) {
                            moveWithCollision(index, -5, objects[index][7]);
                            objects[index][10] &= ~8;
                            objects[index][11] = 0;
                            switch (objects[index][2]) {
                                case 0x0a:
                                    objects[index][3] = 1;
                                    break;
                                case 0x0b:
                                    objects[index][3] = 2;
                                    break;
                                case 0x0c:
                                    objects[index][3] = 3;
                                    break;
                                case 0x0d:                        // random turn
                                    // (byte & 3) + 1 gives 1..4, and 4 is folded into 1, so the
                                    // 180-degree turn is twice as likely as either 90-degree turn.
                                    objects[index][3] = (randomBytes[randomIndex++ & 0xff] & 3) + 1;
                                    if (objects[index][3] == 4) objects[index][3] = 1;
                                    break;
                            }
                        }
                        break;
                    case 1:                    // turn four steps, then walk again
                        // Turns happen on odd timer ticks, one 45-degree step each, and walking
                        // resumes at tick 20. The two-step variants resume at tick 10.
                        switch (objects[index][11]) {
                            case 5:
                            case 3:
                            case 1:
                            case 7:
                                objects[index][7] = (objects[index][7] + 1) & 0x7;
                                break;
                            case 0x14:
                                objects[index][3] = 0;
                                break;
                        }
                        break;
                    case 2:                    // turn two steps
                        switch (objects[index][11]) {
                            case 3:
                            case 1:
                                objects[index][7] = (objects[index][7] + 1) & 0x7;
                                break;
                            case 0x0a:
                                objects[index][3] = 0;
                                break;
                        }
                        break;
                    case 3:                    // turn two steps the other way
                        switch (objects[index][11]) {
                            case 3:
                            case 1:
                                objects[index][7] = (objects[index][7] - 1) & 0x7;
                                break;
                            case 0x0a:
                                objects[index][3] = 0;
                                break;
                        }
                        break;
                }
            }
            break;
            // After type-specific movement, a hunting monster also tries the door it faces or
            // stands on.
            case 0x10:                         // hunting the player
                switch (objects[index][0]) {
                    case 3:
                    case 4:
                        updateSoldier(index);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        updateCloseRange(index);
                        break;
                    case 8:
                        updateMiniBoss(index);
                        break;
                    case 9:
                        updateHeavy(index);
                        break;
                }
                openDoorsAt(index);
                break;
            // The dying frame counter reaches 6 and the monster is deleted. drawWalls draws frames
            // 0..5 of the death sprite for the close-range types.
            case 0x11:                         // dying
                objects[index][9]++;
                if (objects[index][9] == 6) {
                    objects[index][10] |= 1;
                }
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Soldier: approach player, shoot when in range
    // -----------------------------------------------------------------------
    static void updateSoldier(int index) {
        int inView = 1;
        int dx = (objects[playerIndex][5] - objects[index][5]) >> 8;
        int dy = (objects[playerIndex][6] - objects[index][6]) >> 8;
        // The soldier always faces the player. inView means lined up: for facings 2, 3, 6 and 7
        // the vertical offset must be within 20 pixels, otherwise the horizontal offset.
        objects[index][7] = directionOf(dx, dy);
        int distSq = dx * dx + dy * dy;
        if ((objects[index][7] & 2) != 0) {
            if (!(dy >= -20 && dy <= 20))
                inView = 0;
        } else {
            if (!(dx >= -20 && dx <= 20))
                inView = 0;
        }
        switch (objects[index][3]) {
            default:
                objects[index][11] = 0;
                objects[index][3] = 0;
                break;
            case 0:
                // Beyond about 66 pixels (4400 squared) it advances. Inside about 58 pixels (3400)
                // it backs off and starts shooting once backing is blocked. In between it
                // sidesteps across its facing to line up, and shoots once aligned.
                if (distSq > 4400) {
                    advance(index, 0x500);
                } else if (distSq < 3400) {
                    if (advance(index, -0x280)) {
                        objects[index][11] = 0;
                        objects[index][3] = 1;
                    }
                } else {
                    if ((objects[index][7] & 2) != 0) {
                        if (dy < 0)
                            moveWithCollision(index, 0x140, 0);
                        else if (dy > 0)
                            moveWithCollision(index, 0x140, 4);
                    } else {
                        if (dx < 0)
                            moveWithCollision(index, 0x140, 6);
                        else if (dx > 0)
                            moveWithCollision(index, 0x140, 2);
                    }
                    if (inView != 0) {
                        objects[index][11] = 0;
                        objects[index][3] = 1;
                    }
                }
                break;
            case 1:
                // Shooting lasts up to 24 ticks while aligned. Damage lands only on ticks where
                // frameTick is a multiple of 4: 64 for type 3 and 256 for type 4.
                if (objects[index][11] < 0x18 && inView != 0) {
                    if ((frameTick & 3) != 0) {
                        break;
                    }
                    if (objects[index][0] == 3) {
                        damageObject(playerIndex, 64, objects[index][7]);
                    } else {
                        damageObject(playerIndex, 256, objects[index][7]);
                    }
                } else {
                    objects[index][11] = 0;
                    objects[index][3] = 0;
                }
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Close-range monster: approach the player and attack periodically
    // -----------------------------------------------------------------------
    static void updateCloseRange(int index) {
        objects[index][7] = directionOf(objects[playerIndex][5] - objects[index][5],
                objects[playerIndex][6] - objects[index][6]);
        // Beyond about 53 pixels (2800 squared) it approaches and resets its lunge mode. Closer,
        // once every 8 ticks it either lunges forward fast (mode 0) or jumps back (mode 1), and on
        // that tick it always damages the player by type. On other ticks it backs off slowly.
        if (distSqToPlayer(index) > 2800) {
            advance(index, 0x500);
            objects[index][3] = 0;
        } else if ((frameTick & 7) == 1) {
            if (objects[index][3] == 0) {
                moveWithCollision(index, 0x1400, objects[index][7]);
            } else {
                // back away
                moveWithCollision(index, -0xa00, objects[index][7]);
            }
            switch (objects[index][0]) {
                case 5:
                    damageObject(playerIndex, 512, objects[index][7]);
                    break;
                case 6:
                    damageObject(playerIndex, 1024, objects[index][7]);
                    break;
                case 7:
                    damageObject(playerIndex, 2048, objects[index][7]);
                    break;
            }
        } else {
            advance(index, -0xa00);
        }
        // Within about 41 pixels (1650 squared) the next lunge becomes a jump back.
        if (distSqToPlayer(index) <= 1650)
            objects[index][3] = 1;
    }

    // -----------------------------------------------------------------------
    // Mini-boss: line up with the player vertically and charge
    // -----------------------------------------------------------------------
    static void updateMiniBoss(int index) {
        boolean atMax = distSqToPlayer(index) > 6800;
        boolean atMin = distSqToPlayer(index) < 500;
        // Flag 0x10 keeps the mini-boss active even out of range. It always faces right (direction
        // 2), so negative advance speeds move it left.
        objects[index][10] |= 0x10;
        objects[index][7] = 2;
        // Mode 0 tracks the player's y. The ±5 margin is in fixed-point units, well under a pixel.
        if (objects[index][3] == 0) {
            if (objects[index][6] > objects[playerIndex][6] + 5) {
                moveWithCollision(index, 0x280, 0);
            }
            if (objects[index][6] < objects[playerIndex][6] - 5) {
                moveWithCollision(index, 0x280, 4);
            }
        }
        // A charge stops once the boss is more than 10 pixels (0xa00) right of the player, or when
        // it is within about 22 pixels (500 squared). Beyond about 82 pixels (6800 squared) a
        // charge starts.
        if (objects[index][3] == 1)
            if (objects[index][5] > objects[playerIndex][5] + 0xa00)
                objects[index][3] = 0;
        if (atMin) {  // extremely close
            if (objects[index][3] == 1)
                objects[index][3] = 0;
        }
        if (atMax) {
            if (objects[index][3] == 0)
                objects[index][3] = 1;
        }
        if (atMax)
            if (objects[index][3] == 1)
                if (objects[index][5] > objects[playerIndex][5] + 0xa00)
                    objects[index][3] = 0;
        if ((objects[index][10] & 0x800) != 0) {
            if (objects[index][3] == 1)
                objects[index][3] = 0;
            if (objects[index][3] == 0)
                objects[index][3] = 1;
        }
        // A charge takes small steps whose direction is the timer value for its first 6 ticks,
        // then runs right at 0xa00. It ends after tick 18. Outside a charge the boss backs left
        // and its timer is held at 0.
        if (objects[index][3] == 1) {
            if (objects[index][11] > 6)
                advance(index, 0xa00);
            else {
                moveWithCollision(index, 0x140, objects[index][11]);
            }
            if (objects[index][11] > 0x12)
                objects[index][3] = 0;
            objects[index][11]++;
        } else {
            advance(index, -0x500);
            objects[index][11] = 0;
        }
    }

    // -----------------------------------------------------------------------
    // Heavy boss: line up with the player horizontally and charge
    // -----------------------------------------------------------------------
    static void updateHeavy(int index) {
        // tail: the boss is more than 80 pixels above the player, which forces a charge. close: it
        // is less than 18 pixels above the player or anywhere below, which ends a charge.
        boolean tail = objects[index][6] < objects[playerIndex][6] - 0x5000;
        boolean close = objects[index][6] > objects[playerIndex][6] - 0x1200;
        // The tile above the boss.
        boolean defensive = tileTypes[tileMap[(objects[index][6] >> 13) - 1][objects[index][5] >> 13]] == 1;
        // The y before moving is kept so the code below can tell whether this tick's movement
        // changed the boss's row position.
        int startY = objects[index][6];
        objects[index][10] |= 0x10;
        objects[index][7] = 4;
        // Facing is fixed downward (4). Mode 0 matches the player's x and backs up the screen, and
        // mode 1 charges down, with slow steps for its first 6 ticks.
        if (objects[index][3] == 0) {
            if (objects[index][5] > objects[playerIndex][5] + 5)
                moveWithCollision(index, 0x280, 6);
            if (objects[index][5] < objects[playerIndex][5] - 5)
                moveWithCollision(index, 0x280, 2);
        }
        if (close) {
            if (objects[index][3] == 1)
                objects[index][3] = 0;
        }
        if (tail)
            objects[index][3] = 1;
        if (objects[index][3] == 1) {
            if (objects[index][11] > 6)
                advance(index, 0xa00);
            else {
                moveWithCollision(index, 0x140, 4);
            }
            objects[index][11]++;
        } else {
            advance(index, -0x500);
            objects[index][11] = 0;
        }
        int endY = objects[index][6];
        // If the boss did not move vertically and the tile above it has type 1, it either closes
        // in on the player directly when close (charging if within about 45 pixels) or switches to
        // charging.
        if (endY - startY == 0 && defensive) {
            if (close) {
                if (distSqToPlayer(index) < 2000 && objects[index][3] == 0) {
                    objects[index][3] = 1;
                    moveWithCollision(index, 0x280, 4);
                }
                moveWithCollision(index, 0x500, directionOf(objects[playerIndex][5] - objects[index][5],
                        objects[playerIndex][6] - objects[index][6]));
            } else {
                objects[index][3] = 1;
            }
        }
        if (endY - startY == 0 && objects[index][3] == 1) {
            if (tileTypes[tileMap[objects[index][5] >> 13][(objects[index][6] >> 13) - 1]] != 1) {
                objects[index][3] = 0;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Open the door this object faces or stands on
    // -----------------------------------------------------------------------
    static void openDoorsAt(int index) {
        // The facing probe works for monsters as for the player, including revealing rooms and
        // honouring unlock stages.
        activateFacing(objects[index][5], objects[index][6], objects[index][7]);
        // A hunting monster standing on a door that is shut or closing starts opening it.
        byte door = tileDoorIndex[objects[index][6] >> 13][objects[index][5] >> 13];
        // Shut (0) or closing (3) doors switch to opening without the unlock-stage check used by
        // activateFacing.
        if (door != -1) {
            if (doors[door][2] == 0 || doors[door][2] == 3)
                doors[door][2] = 1;
        }
    }

    // -----------------------------------------------------------------------
    // Find active object closest to [begin] with bit [flag] in its flags
    // Returns object index of nearest match, or -1 if none
    // -----------------------------------------------------------------------
    static int findNearestFlagged(int begin, int flag) {
        // Distances are squared pixels. The starting bound 0xffffff exceeds any squared distance
        // inside the map, so any flagged active object qualifies. The object at begin can be
        // chosen if it carries the flag itself.
        int nearest = -1;
        int minDistSq = 0xffffff;
        for (int index = activeObjectHead; index != -1; index = objects[index][4]) {
            if ((objects[index][10] & flag) != 0) {
                int dx = (objects[begin][5] - objects[index][5]) >> 8;
                int dy = (objects[begin][6] - objects[index][6]) >> 8;
                int distSq = dx * dx + dy * dy;
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    nearest = index;
                }
            }
        }
        return nearest;
    }

    // -----------------------------------------------------------------------
    // Find first object within range with bit [flag] that can be seen by [index]
    // -----------------------------------------------------------------------
    static int findObjectInRange(int index, int range, int flag) {
        // Returns the first match in active-list order, not the nearest one.
        for (int i = activeObjectHead; i != -1; i = objects[i][4]) {
            if ((objects[i][10] & flag) != 0) {
                if (canSee(index, i, range))
                    return i;
            }
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    // Test whether object a can see object b within maxSq squared distance
    // -----------------------------------------------------------------------
    static boolean canSee(int a, int b, int maxSq) {
        // The distance is in pixels. maxSq is a squared pixel distance. lastDistanceSq is written
        // before the range test.
        int dx = (objects[b][5] - objects[a][5]) >> 8;
        int dy = (objects[b][6] - objects[a][6]) >> 8;
        lastDistanceSq = dx * dx + dy * dy;
        if (lastDistanceSq > maxSq)
            return false;

        // No solid tile may lie at the midpoint between a and b
        int midX = (objects[b][5] + objects[a][5]) >> 14;
        // Adding the two fixed-point positions and shifting by 14 halves the sum and converts it
        // to a tile. Only this single tile is tested, not the whole line.
        int midY = (objects[b][6] + objects[a][6]) >> 14;
        if (tileSolid[midY][midX])
            return false;

        // b must lie in a's facing direction or one step clockwise/counter-clockwise
        int diff = (objects[a][7] - directionOf(dx, dy)) & 7;
        // diff is 0 for straight ahead, 1 or 7 for one step either side. Example: facing 2 with
        // the target in direction 3 gives diff 7, which passes, while direction 4 gives diff 6,
        // which fails.
        if (diff >= 2 && diff != 7)
            return false;

        return true;
    }

    // -----------------------------------------------------------------------
    // Squared distance from object to player
    // -----------------------------------------------------------------------
    static int distSqToPlayer(int index) {
        int dx = (objects[playerIndex][5] - objects[index][5]) >> 8;
        int dy = (objects[playerIndex][6] - objects[index][6]) >> 8;
        return dx * dx + dy * dy;
    }

    // -----------------------------------------------------------------------
    // 8-way direction of a vector (0 = up, clockwise)
    // -----------------------------------------------------------------------
    static int directionOf(int dx, int dy) {
        // Eight directions clockwise from up (0), with y growing downward. An axis direction is
        // chosen when the minor component is under a quarter of the major, otherwise a diagonal.
        // Example: (10,-2) gives 1, but (10,-1) gives 2, and (-10,5) becomes 1, then 3, then 5. A
        // zero vector returns 1.
        int dir = 1, r;
        if (dx > 0) r = dx;
        else r = -dx;
        int q;
        if (dy > 0) q = dy;
        else q = -dy;
        // angleError keeps the leftover: the minor component for axis results, or the absolute
        // difference of the components for diagonals.
        angleError = r - q;
        if (r < q >> 2) {
            dir = 0;
            angleError = r;
        } else if (q < r >> 2) {
            dir = 2;
            angleError = q;
        }
        if (dy > 0) dir = 4 - dir;
        if (dx < 0) dir = 8 - dir;
        if (angleError < 0) angleError = -angleError;
        return dir & 7;
    }

    // -----------------------------------------------------------------------
    // Try to open the door in front of a position
    // -----------------------------------------------------------------------
    static void activateFacing(int x, int y, int direction) {
        // Probes the point 32 pixels ahead in the given direction (unit vector 256 times 32 in
        // fixed point). The ±16 is a sixteenth of a pixel. Positions on the map border are ignored
        // so the neighbour lookups below stay inside the grid.
        int cx = (x + (sineTable[direction] << 5) - 16) >> 13;
        int cy = (y - (sineTable[direction + 2] << 5) + 16) >> 13;
        if (cx < 1 || cx >= 39) return;
        if (cy < 1 || cy >= 39) return;
        byte ti = tileDoorIndex[cy][cx];
        if (ti == -1) {
            // With no door at the probed tile, facings 0, 1, 4 and 5 also check the tiles left and
            // right, and the other facings the tiles above and below. This catches the second half
            // of a double door and doors approached off-centre.
            if ((direction & 2) == 0) {
                ti = tileDoorIndex[cy][cx - 1];
                if (ti == -1)
                    ti = tileDoorIndex[cy][cx + 1];
            } else {
                ti = tileDoorIndex[cy - 1][cx];
                if (ti == -1)
                    ti = tileDoorIndex[cy + 1][cx];
            }
        }
        if (ti == -1)
            return;
        // An unlocked shut door opens unless a monster locks the player's room; in that case only
        // the locked icon is requested. Opening reveals both rooms the door joins.
        if (progress >= doorUnlockStage[(levelIndex << 4) + ti]) {
            if (doors[ti][2] == 0) {
                if ((playerFlags & 2) != 0) {
                    playerFlags |= 4;
                    return;
                }
                doors[ti][2] = 1;
                Blade.soundManager.playSound(1);
                for (int i = 0; i < 0x10; i += 1)
                    if ((doors[ti][8] & (1 << i)) != 0)
                        revealRoom(i);
            }
        } else {
            // A locked door requests the locked icon every tick and plays its sound only every
            // fourth tick.
            playerFlags |= 4;
            if ((frameTick & 3) == 0) {
                Blade.soundManager.playSound(2);
            }
        }
    }

    // -----------------------------------------------------------------------
    static boolean advance(int index, int speed) {
        // Used by monsters for moving in their facing. A negative speed moves backward. The walk
        // phase advances by speed/8 and wraps, flag 8 marks walking for the shadow sprite, and the
        // collision result is passed through.
        accelerateToward(index, speed, 0x400);
        objects[index][9] += objects[index][8] >> 3;
        if (objects[index][9] >= 0x800)
            objects[index][9] -= 0x800;
        if (objects[index][9] <= 0)
            objects[index][9] += 0x800;
        objects[index][10] |= 8;
        return moveWithCollision(index, objects[index][8], objects[index][7]);
    }

    // ----------------------------------------------------------------------
    // cycle to next owned weapon
    // -----------------------------------------------------------------------
    static void nextWeapon() {
        // Steps through weapons 0..3 and skips unowned ones. It loops forever unless at least one
        // of bits 0..3 is set, which every weaponMasksByLevel entry guarantees through bit 0.
        do {
            currentWeapon = (currentWeapon + 1) & 0x3;
        } while ((weaponsOwned & (1 << currentWeapon)) == 0);
    }

    // -----------------------------------------------------------------------
    // Move an object's speed toward a target speed; slowing down is twice as fast
    // -----------------------------------------------------------------------
    static void accelerateToward(int index, int target, int deadband) {
        // Moves speed [8] toward target. For a non-negative target, above-target speeds drop by
        // twice the step with a floor of 0, and lower speeds rise by one step, capped at the
        // target. Example: 0xa00 toward 0 with step 0x400 gives 0x200, then 0. Negative targets
        // mirror this.
        if (objects[index][8] == target)
            return;
        if (target >= 0) {
            if (objects[index][8] > target) {
                objects[index][8] -= deadband << 1;
                if (objects[index][8] < 0) objects[index][8] = 0;
            } else {
                objects[index][8] += deadband;
                if (objects[index][8] > target) objects[index][8] = target;
            }
        } else {
            if (objects[index][8] < target) {
                objects[index][8] += deadband << 1;
                if (objects[index][8] > 0) objects[index][8] = 0;
            } else {
                objects[index][8] -= deadband;
                if (objects[index][8] < target) objects[index][8] = target;
            }
        }
    }

    // -----------------------------------------------------------------------
    static boolean moveWithCollision(int index, int speed, int dir) {
        // Moves along one axis only: directions 0, 1, 4 and 5 move in y, the others in x, so
        // diagonals move along a single axis at 181/256 of the speed. A negative speed flips the
        // direction by 180 degrees. Zero speed returns false at once.
        int newX = objects[index][5];
        int newY = objects[index][6];
        int oldX = newX;
        int oldY = newY;
        boolean collided = false;
        int radius = objectRadius[objects[index][0]] << 8;
        if (speed == 0) return false;
        if (speed < 0) {
            speed = -speed;
            dir = (dir + 4) & 7;
        }

        // The two leading corners are probed at speed plus radius ahead. A blocked corner nudges
        // the object 4 pixels sideways, away from that corner, and cancels the forward move.
        // Example: direction 0, speed 0xa00, radius 0xe00 probes 0x1800 ahead, and if clear the
        // object moves up by 0xa00.
        if ((dir & 2) == 0) {
            // vertical step, test both horizontal edges; slide sideways when blocked
            int tmpY = newY - ((sineTable[dir + 2] * (speed + radius)) >> 8);
            if (tileSolid[tmpY >> 13][(oldX - radius) >> 13]) {
                newX += 0x400;
                collided = true;
            }
            if (tileSolid[tmpY >> 13][(oldX + radius) >> 13]) {
                newX -= 0x400;
                collided = true;
            }
            if (collided)
                newY = oldY;
            else
                newY = tmpY + ((sineTable[dir + 2] * radius) >> 8);
        } else {
            // horizontal step, test both vertical edges; slide sideways when blocked
            int tmpX = newX + ((sineTable[dir] * (speed + radius)) >> 8);
            if (tileSolid[(oldY - radius) >> 13][tmpX >> 13]) {
                newY += 0x400;
                collided = true;
            }
            if (tileSolid[(oldY + radius) >> 13][tmpX >> 13]) {
                newY -= 0x400;
                collided = true;
            }
            if (collided)
                newX = oldX;
            else
                newX = tmpX - ((sineTable[dir] * radius) >> 8);
        }
        objects[index][5] = newX;
        objects[index][6] = newY;
        return collided;
    }

    // -----------------------------------------------------------------------
    static boolean applyVelocity(int index) {
        // Each axis is tested separately: x at the old row, then y at the new column. A blocked
        // axis keeps its old coordinate and bounces at a quarter of the velocity, reversed.
        // Friction of 0x80 times the type's weight shift then pulls each component toward zero
        // without crossing it.
        int velX, velY;
        int oldX, oldY, newX, newY;
        int radius, decel;
        boolean collided = false;
        velX = objects[index][17];
        velY = objects[index][18];
        if (velX == 0 && velY == 0) return false;
        oldX = objects[index][5];
        oldY = objects[index][6];
        collided = false;
        radius = objectRadius[objects[index][0]] << 8;
        // Example: weight shift 3 gives a friction step of 0x180, so a velocity of 0x400 becomes
        // 0x280, then 0x100, then 0.
        decel = 0x80 * objectWeightShift[objects[index][0]];
        newX = oldX + velX;
        if (velX > 0) {
            if (tileSolid[oldY >> 13][(newX + radius) >> 13]) {
                velX = -(velX >> 2);
                newX = objects[index][5];
                collided = true;
            }
        } else {
            if (tileSolid[oldY >> 13][(newX - radius) >> 13]) {
                velX = -(velX >> 2);
                newX = objects[index][5];
                collided = true;
            }
        }
        newY = oldY + velY;
        if (velY > 0) {
            if (tileSolid[(newY + radius) >> 13][newX >> 13]) {
                velY = -(velY >> 2);
                newY = objects[index][6];
                collided = true;
            }
        } else {
            if (tileSolid[(newY - radius) >> 13][newX >> 13]) {
                velY = -(velY >> 2);
                newY = objects[index][6];
                collided = true;
            }
        }
        if (velX < 0) {
            velX += decel;
            if (velX > 0) velX = 0;
        } else if (velX > 0) {
            velX -= decel;
            if (velX < 0) velX = 0;
        }
        if (velY < 0) {
            velY += decel;
            if (velY > 0) velY = 0;
        } else if (velY > 0) {
            velY -= decel;
            if (velY < 0) velY = 0;
        }
        // Once both components reach zero, flag 0x40000 is cleared, so updateObjects stops calling
        // this until knockback sets it again.
        if (velX == 0 && velY == 0) objects[index][10] &= ~0x40000;
        objects[index][5] = newX;
        objects[index][6] = newY;
        objects[index][17] = velX;
        objects[index][18] = velY;
        return collided;
    }

    // -----------------------------------------------------------------------
    static void resolveCollisions() {
        // Tests every pair of active objects not flagged 2, once each, by an axis-aligned box of
        // the summed radii. The pair is ordered so goodIndex has the lower type, so the player
        // (type 1) is always the good side against items and monsters.
        int ai = activeObjectHead;
        int bi, badIndex, goodIndex;
        int reach, dx, dy, dist;
        int midX, midY, ax, ay, bx, by;
        while (ai != -1) {
            if ((objects[ai][10] & 2) != 0) {
                ai = objects[ai][4];
                continue;
            }
            bi = objects[ai][4];
            while (bi != -1) {
                if ((objects[bi][10] & 2) != 0) {
                    bi = objects[bi][4];
                    continue;
                }
                reach = (objectRadius[objects[ai][0]] + (objectRadius[objects[bi][0]])) << 8;
                dx = objects[ai][5] - objects[bi][5];
                if (dx <= -reach || dx >= reach) {
                    bi = objects[bi][4];
                    continue;
                }
                dy = objects[ai][6] - objects[bi][6];
                if (dy <= -reach || dy >= reach) {
                    bi = objects[bi][4];
                    continue;
                }
                if (objects[ai][0] < objects[bi][0]) {
                    goodIndex = ai;
                    badIndex = bi;
                } else {
                    badIndex = ai;
                    goodIndex = bi;
                }

                // player versus items
                if (objects[goodIndex][0] == 1) {
                    // Player contacts. An own projectile (type 2) is absorbed after 10 ticks of
                    // flight. A health pack heals up to the player's maximum and is consumed only
                    // if health was below it. Objectives and the exit react only when their
                    // variant equals the current progress.
                    switch (objects[badIndex][0]) {
                        case 2:
                            if (objects[badIndex][11] > 10) {
                                objects[badIndex][10] |= 1;
                                playerFlags &= ~1;
                            }
                            break;
                        case 10:
                            if (objects[playerIndex][12] < objectMaxHealth[1]) {
                                // healthPack value
                                objects[playerIndex][12] += (objects[badIndex][12]);
                                if (objects[playerIndex][12] > (objectMaxHealth[1])) {
                                    objects[playerIndex][12] = (objectMaxHealth[1]);
                                }
                                objects[badIndex][10] |= 1;
                            }
                            break;
                        case 14:
                        case 15:
                            // Reaching an objective opens message 30 + level*6 + progress and
                            // advances progress. Type 15 stays in place with flags 0xa0 (immovable
                            // and disposable), while type 14 is deleted.
                            if (progress == objects[badIndex][1]) {
                                messageOpen = true;
                                messageTime = System.currentTimeMillis();
                                Blade.canvas.setHud(Blade.strings[7], "", 40);
                                Screens.resetScroll();
                                messageIndex = 30 + (levelIndex * 6) + progress;
                                messagePage = 0;
                                progress += 1;
                                drawMinimapObjects();
                                Blade.soundManager.playSound(1);
                                if (objects[badIndex][0] == 15) {
                                    objects[badIndex][10] = 0xa0;
                                } else {
                                    objects[badIndex][10] |= 1;
                                }
                            }
                            break;
                        case 16:
                            // On the last level the exit ends the game; otherwise levelIndex
                            // advances. The level index is saved, and control passes to Screens
                            // state 11 (finished) or 12 (next level).
                            if (progress == objects[badIndex][1]) {
                                Blade.soundManager.playSound(0);
                                if (levelIndex == 5) {
                                    gameState = 2;
                                    Blade.gameRunning = false;
                                } else {
                                    levelIndex++;
                                }
                                Blade.savedSettings[1] = levelIndex;
                                Blade.saveSettings();
                                if (gameState == 2) {
                                    Screens.enterState(11, 0);
                                } else {
                                    Screens.enterState(12, 0);
                                }
                                Blade.state = 5;
                            }
                            break;
                    }
                }

                // homing projectile hits a target
                if ((objects[goodIndex][0] == 2) && ((objects[badIndex][10] & 0x4000) != 0)) {
                    // A projectile touching a flag-0x4000 object damages and alerts it. The
                    // projectile is not removed here, so it can hit again on later ticks until it
                    // expires.
                    damageObject(badIndex, 1024, -1);
                    objects[badIndex][10] |= 0x40;
                    bi = objects[bi][4];
                    continue;
                }

                // mechanical reactions
                if ((objects[goodIndex][10] & objects[badIndex][10] & 4) != 0) {
                    // Both objects that share flag 4 are pushed away from their midpoint, each by
                    // its offset >> its weight shift. Immovable ones (0x80) are skipped, and a
                    // move into a solid tile is undone per axis. The pushing repeats until the
                    // approximate distance reaches the summed radii.
                    while (true) {
                        ax = objects[goodIndex][5];
                        ay = objects[goodIndex][6];
                        bx = objects[badIndex][5];
                        by = objects[badIndex][6];
                        midX = (ax + bx) >> 1;
                        midY = (ay + by) >> 1;
                        if ((objects[goodIndex][10] & 0x80) == 0) {
                            objects[goodIndex][5] += (objects[goodIndex][5] - midX) >> (objectWeightShift[objects[goodIndex][0]]);
                            if (tileSolid[objects[goodIndex][6] >> 13][objects[goodIndex][5] >> 13])
                                objects[goodIndex][5] = ax;
                            objects[goodIndex][6] += (objects[goodIndex][6] - midY) >> (objectWeightShift[objects[goodIndex][0]]);
                            if (tileSolid[objects[goodIndex][6] >> 13][objects[goodIndex][5] >> 13])
                                objects[goodIndex][6] = ay;
                        }
                        if ((objects[badIndex][10] & 0x80) == 0) {
                            objects[badIndex][5] += (objects[badIndex][5] - midX) >> (objectWeightShift[objects[badIndex][0]]);
                            if (tileSolid[objects[badIndex][6] >> 13][objects[badIndex][5] >> 13])
                                objects[badIndex][5] = bx;
                            objects[badIndex][6] += (objects[badIndex][6] - midY) >> (objectWeightShift[objects[badIndex][0]]);
                            if (tileSolid[objects[badIndex][6] >> 13][objects[badIndex][5] >> 13])
                                objects[badIndex][6] = by;
                        }
                        dx = objects[goodIndex][5] - objects[badIndex][5];
                        if (dx < 0) dx = -dx;
                        dy = objects[goodIndex][6] - objects[badIndex][6];
                        if (dy < 0) dy = -dy;
                        // Approximate distance: the larger component plus a quarter of the
                        // smaller. Example: dx 0x1000 and dy 0x800 give 0x1200.
                        if (dx > dy) {
                            dist = (dx + (dy >> 2));
                        } else {
                            dist = (dy + (dx >> 2));
                        }
                        if (dist >= reach) break;
                    }
                    // set velocity to push apart
                    if ((objects[goodIndex][10] & 0x400) != 0) {
                        // Objects with flag 0x400 get a velocity of a quarter of their offset from
                        // the midpoint, so contact also knocks them apart.
                        objects[goodIndex][17] = (objects[goodIndex][5] - midX) >> 2;
                        objects[goodIndex][18] = (objects[goodIndex][6] - midY) >> 2;
                    }
                    if ((objects[badIndex][10] & 0x400) != 0) {
                        objects[badIndex][17] = (objects[badIndex][5] - midX) >> 2;
                        objects[badIndex][18] = (objects[badIndex][6] - midY) >> 2;
                    }
                    // player touching monster: alert it; bosses hurt the player
                    if ((objects[goodIndex][0] == 1)
                            && ((objects[badIndex][0] >= 3) && (objects[badIndex][0] <= 9))) {
                        // Touching a monster alerts it. Blade.cheatBits bit 8 deletes it instead.
                        // The two boss types also deal contact damage, and a boss hit during its
                        // charge deals extra damage, ends the charge and knocks the player back.
                        objects[badIndex][10] |= 0x40;
                        if ((Blade.cheatBits & 8) != 0)
                            objects[badIndex][10] |= 1;
                        if ((objects[badIndex][0] == 8) || (objects[badIndex][0] == 9)) {
                            damageObject(goodIndex, 300, -1);
                            if (objects[badIndex][3] == 1) {
                                if (objects[badIndex][0] == 8) {
                                    damageObject(goodIndex, 2048, -1);
                                    objects[badIndex][3] = 0;
                                } else {
                                    damageObject(goodIndex, 2560, -1);
                                    objects[badIndex][3] = 0;
                                }
                                objects[goodIndex][10] |= 0x40000;
                            }
                        }
                    }
                }
                bi = objects[bi][4];
            }
            ai = objects[ai][4];
        }
    }

    // -----------------------------------------------------------------------
    static void damageObject(int index, int amount, int dir) {
        int i;
        // Objects already flagged for deletion take no damage and spawn no particles.
        if ((objects[index][10] & 1) != 0) return;
        objects[index][12] -= amount;

        // spawn two particles at the hit object
        for (int iy = 0; iy < 2; iy++) {
            // Two particles spawn at the hit point even when the damage is undone below.
            i = allocObject(12, objects[index][5], objects[index][6], 0);
            objects[i][7] = randomBytes[randomIndex++ & 0xff] & 7;
            objects[i][8] = -3;
            objects[i][13] = -26;
        }
        // The player in the dying state ignores damage. Blade.cheatBits bit 4 restores the amount
        // at once. Health at or below 0 starts the dying state with its timer at 0.
        if (index == playerIndex) {
            if (objects[index][2] == 9) {
                // already dying: undo the damage
                objects[index][12] += amount;
                return;
            }
            if ((Blade.cheatBits & 4) != 0)
                objects[index][12] += amount;

            if (objects[index][12] <= 0) {
                // player death
                objects[index][2] = 9;
                objects[index][11] = 0;
            }
        } else {
            // A killed monster gets knockback along dir, unless dir is -1. Monster types 3..9
            // switch once to the dying state 17, drop out of collisions (flag 2) and play a sound
            // by type group. A surviving monster is flagged as alerted.
            if (objects[index][12] <= 0) {
                // monster death
                if (dir != -1) {
                    objects[index][10] |= 0x40000;
                    objects[index][17] = sineTable[dir] << 1;
                    objects[index][18] = -sineTable[dir + 2] << 1;
                }
                switch (objects[index][0]) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (objects[index][2] != 0x11) {
                            objects[index][9] = 0;                    // spriteFrame
                            objects[index][2] = 0x11;            // dying state
                            objects[index][10] |= 2;
                            if (objects[index][0] <= 4) {
                                Blade.soundManager.playSound(8);
                            } else if (objects[index][0] <= 7) {
                                Blade.soundManager.playSound(3);
                            }
                        }
                        break;
                }
            } else {
                objects[index][10] |= 0x40;
            }
        }
    }

    // -----------------------------------------------------------------------
    static void drawRoofs() {
        // Each roof is culled against the screen in camera space. Its corners are then projected,
        // so roofs grow with the same scale as the walls and cover their tops.
        int rx, ry, rx2, ry2;
        resetClip();
        screen.setColor(0);
        for (int i = 0; i < roofCount; i++) {
            rx = roofRects[i][0] - cameraX;
            ry = roofRects[i][1] - cameraY;
            rx2 = roofRects[i][2] - cameraX;
            ry2 = roofRects[i][3] - cameraY;
            if (rx2 < 0 || rx > screenWidth) continue;
            if (ry2 < 0 || ry > screenHeight) continue;
            int sx1 = worldToScreenX(rx);
            int sy1 = worldToScreenY(ry);
            int sx2 = worldToScreenX(rx2);
            int sy2 = worldToScreenY(ry2);
            screen.fillRect(sx1, sy1, sx2 - sx1 + 1, sy2 - sy1 + 1);
        }
    }

    // -----------------------------------------------------------------------
    static int worldToScreenX(int x) {
        // Scales the distance from the screen centre by 340/256, about 1.33. Example: 60 pixels
        // right of originX maps to 79 pixels right of it.
        return ((((x - originX) * 340) >> 8) + originX);
    }

    // -----------------------------------------------------------------------
    static int worldToScreenY(int y) {
        // Same scaling as worldToScreenX, but measured from horizonY instead of the vertical
        // centre.
        return ((((y - horizonY) * 340) >> 8) + horizonY);
    }

    // -----------------------------------------------------------------------
    static void drawWallRowH(int x, int y, int isAbove, int sliceW, int style) {
        // Only a face turned toward the viewer is drawn: runs flagged 1 when the edge is above the
        // horizon, runs flagged 0 when it is at or below it. Runs are cut into 96-pixel slices of
        // three tiles plus a remainder in whole tiles. Example: 224 pixels give two 3-tile slices
        // and one 1-tile slice.
        if (y < horizonY) {
            if (isAbove == 0) return;
        } else {
            if (isAbove == 1) return;
        }
        resetClip();
        while (sliceW >= 96) {
            if (x > -96 && x < screenWidth)
                drawWallSliceH(x, y, 22, 3, style);
            x += 96;
            sliceW -= 96;
        }
        if (sliceW > 0) {
            if (x > -sliceW && x < screenWidth)
                drawWallSliceH(x, y, 22, sliceW >> 5, style);
        }
    }

    // -----------------------------------------------------------------------
    static void drawWallSliceH(int x, int y, int numSections, int sectionWidth, int style) {
        // Draws a wall face as strips 2 pixels high, stepping away from the horizon from the base
        // line y. The strip index advances by 33000 / distance-to-horizon in 8.8 fixed point.
        // Example: a distance of 100 gives a step of 330, so the indices run 0, 1, 2, 3, 5, 6, 7,
        // 9.
        int accumulator = 0;
        int i = 0;
        int step, farStep;
        int faceW;
        int brightRow;
        int stepDirection = -2;
        int totalStripW = 0x30 * sectionWidth;
        // Above the horizon the odd palette row of the pair is used, the half-brightness copy made
        // in initialize.
        if (y < horizonY) style += 1;
        brightRow = style * 0x16;
        // depthRow selects the inset run for the section width: 3 tiles use the first 22 entries,
        // 2 tiles the next, 1 tile the last.
        int depthRow = (3 - sectionWidth) * 0x16;
        int start = x - depthStripWidths[0];
        int end = horizonY - y;
        // Returns when the edge is exactly on the horizon, since the step would divide by zero.
        if (end == 0)
            return;
        step = 33000 / end;
        farStep = (start << 2);
        if (step < 0) {
            step = -step;
            stepDirection = -stepDirection;
        }
        for (; i < numSections; i = accumulator >> 8) {
            // Each strip is shifted sideways by i * (start * 4) / 256, so strips lean outward as
            // they move away from the base.
            faceW = (i * farStep) >> 8;
            int color = colorPalette[brightRow + i];
            int sx = start + faceW + depthStripWidths[i];
            screen.setColor(color & 0xffffff);
            screen.fillRect(sx, y, (totalStripW - (2 * depthStripWidths[i + depthRow])), 2);
            screen.setColor(0);
            // The notch width shrinks as the strip inset grows: an inset of 24 gives 1 pixel, an
            // inset of 3 gives 7. Bit 24 notches the strip's start, and bit 25 notches its far end
            // when the section is wider than one tile.
            int notch = (0x7 - (depthStripWidths[i] >> 2));
            if ((color & 0x1000000) != 0) screen.fillRect(sx, y, notch, 2);
            if ((color & 0x2000000) != 0)
                if (sectionWidth > 1)
                    screen.fillRect(sx + 0x48 - depthStripWidths[i], y, notch, 2);
            y += stepDirection;
            // Drawing stops once the next strip would leave the screen vertically.
            if (y < 0 || y >= screenHeight) return;
            accumulator += step;
        }
    }

    //-----------------------------------------------------------------------
    static void drawWallRowV(int x, int y, int isLeft, int sliceH, int style) {
        // Vertical counterpart of drawWallRowH. Faces flagged 1 are drawn only left of the screen
        // centre, faces flagged 0 only at or right of it, and runs are cut into 3-tile slices
        // along y.
        if (x < originX) {
            if (isLeft == 0) return;
        } else {
            if (isLeft == 1) return;
        }
        resetClip();
        while (sliceH >= 96) {
            if (y > -96 && y < screenHeight)
                drawWallSliceV(x, y, 22, 3, style);
            y += 96;
            sliceH -= 96;
        }
        if (sliceH > 0) {
            if (y > -sliceH && y < screenHeight)
                drawWallSliceV(x, y, 22, sliceH >> 5, style);
        }
    }

    // -----------------------------------------------------------------------
    static void drawWallSliceV(int x, int y, int numSections, int sectionHeight, int style) {
        // Vertical counterpart of drawWallSliceH: strips 2 pixels wide step away from originX, and
        // the index step is 33000 divided by the distance to the centre line. The darker palette
        // row is used left of centre, and a face exactly on the centre line is skipped.
        int accumulator = 0;
        int i = 0;
        int step, farStep;
        int faceH;
        int brightRow;
        int stepDirection = -2;
        int totalStripH = 0x30 * sectionHeight;
        int start = horizonY - originX;
        if (x < originX) style += 1;
        brightRow = style * 0x16;
        int depthRow = (3 - sectionHeight) * 0x16;
        int end = y - depthStripWidths[0];
        int endOfStripOffset = originX - x;
        if (endOfStripOffset == 0)
            return;
        step = 33000 / endOfStripOffset;
        farStep = end - start << 2;
        if (step < 0) {
            step = -step;
            stepDirection = -stepDirection;
        }
        for (; i < numSections; i = accumulator >> 8) {
            faceH = (i * farStep) >> 8;
            int color = colorPalette[brightRow + i];
            int sy = end + faceH + depthStripWidths[i];
            screen.setColor(color & 0xffffff);
            screen.fillRect(x, sy, 2, (totalStripH - (2 * depthStripWidths[i + depthRow])));
            screen.setColor(0);
            int notch = (0x7 - (depthStripWidths[i] >> 2));
            if ((color & 0x1000000) != 0) screen.fillRect(x, sy, 2, notch);
            if ((color & 0x2000000) != 0)
                if (sectionHeight > 1)
                    screen.fillRect(x, sy + 0x48 - depthStripWidths[i], 2, notch);
            x += stepDirection;
            if (x < 0 || x >= screenWidth) return;
            accumulator += step;
        }
    }

    // -----------------------------------------------------------------------
    // Horizontal sliding door; wide doors slide as two halves
    // -----------------------------------------------------------------------
    static void drawHorizontalDoor(int x, int y, int numSlices, int filled, int trackHeight) {
        int barWidth;
        // A fill of 0 means fully open, so nothing is drawn.
        if (filled == 0) return;
        // Eases the fill over 0 to 256: quadratic in below 128, mirrored above. For example,
        // 64 becomes 32 and 192 becomes 224.
        if (filled > 0x7f) filled = 0x100 - (((0x100 - filled) * (0x100 - filled)) >> 7);
        else filled = (filled * filled) >> 7;
        resetClip();
        // A 64-pixel track splits into two 32-pixel halves that slide apart from the middle, each
        // moved by half the eased fill share. Example: fill 256 puts the halves at x+32 and x,
        // touching; fill 128 puts them at x+48 and x-16.
        if (trackHeight > 0x20) {
            barWidth = (filled * trackHeight) >> 9;
            int ex = x + trackHeight - barWidth;
            trackHeight = (trackHeight >> 1);
            if (ex >= -trackHeight && ex <= screenWidth && y >= 0 && y <= screenHeight) {
                drawWallSliceH(ex, y, numSlices, (trackHeight >> 5), 2);
                int tsx = worldToScreenX(ex);
                int tsy = worldToScreenY(y);
                int len = (trackHeight * 340) >> 8;
                screen.setColor(0xe0e080);
                screen.fillRect(tsx, tsy - 2, len, 5);
            }
            x = x - trackHeight + barWidth;
        } else {
            // A single 32-pixel door slides by the open share of its track: at an eased fill of 64
            // it is shifted 24 pixels.
            x = x + (trackHeight - ((trackHeight * filled) >> 8));
        }
        // Each visible door piece is drawn as a wall slice in palette style 2 with a light rail
        // along its projected length.
        if (x >= -trackHeight && x <= screenWidth && y >= 0 && y <= screenHeight) {
            drawWallSliceH(x, y, numSlices, (trackHeight >> 5), 2);
            int tsx = worldToScreenX(x);
            int tsy = worldToScreenY(y);
            int len = (trackHeight * 340) >> 8;
            screen.setColor(0xe0e080);
            screen.fillRect(tsx, tsy - 2, len, 5);
        }
    }

    // -----------------------------------------------------------------------
    // Vertical sliding door; wide doors slide as two halves
    // -----------------------------------------------------------------------
    static void drawVerticalDoor(int x, int y, int numSlices, int filled, int trackWidth) {
        // Same as drawHorizontalDoor along y: a 64-pixel track splits into two halves sliding up
        // and down, and a 32-pixel one slides by its open share.
        int barHeight;
        if (filled == 0) return;
        if (filled > 0x7f) filled = 0x100 - (((0x100 - filled) * (0x100 - filled)) >> 7);
        else filled = (filled * filled) >> 7;
        resetClip();
        if (trackWidth > 0x20) {
            barHeight = (filled * trackWidth) >> 9;
            int ey = y + trackWidth - barHeight;
            trackWidth = (trackWidth >> 1);
            if (x >= 0 && x <= screenWidth && ey >= -trackWidth && ey <= screenHeight) {
                drawWallSliceV(x, ey, numSlices, (trackWidth >> 5), 2);
                int tsx = worldToScreenX(x);
                int tsy = worldToScreenY(ey);
                int len = (trackWidth * 340) >> 8;
                screen.setColor(0xe0e080);
                screen.fillRect(tsx - 2, tsy, 5, len);
            }
            y = y - trackWidth + barHeight;
        } else {
            y = y + (trackWidth - ((trackWidth * filled) >> 8));
        }
        if (x >= 0 && x <= screenWidth && y >= -trackWidth && y <= screenHeight) {
            drawWallSliceV(x, y, numSlices, (trackWidth >> 5), 2);
            int tsx = worldToScreenX(x);
            int tsy = worldToScreenY(y);
            int len = (trackWidth * 340) >> 8;
            screen.setColor(0xe0e080);
            screen.fillRect(tsx - 2, tsy, 5, len);
        }
    }

    // -----------------------------------------------------------------------
    // Draw walls, doors and objects row by row (back to front)
    // -----------------------------------------------------------------------
    static void drawWalls() {
        int sx, sy, i, j;
        byte wi, di;
        // Drawing row by row from the top of the screen puts objects lower on screen over walls
        // and doors higher up. Within each band, walls come first, then doors, then objects.
        for (int row = 0; row < 0x10; row += 1) {
            wi = rowHeadWalls[row];
            while (wi != -1) {
                // Only draw in colour if the wall's room is revealed
                if ((((1 << (horizontalWalls[wi][4])) & revealedRooms)) != 0) {
                    // Walls of unrevealed rooms are still drawn, in style 0 instead of their
                    // room's style.
                    drawWallRowH(horizontalWalls[wi][0] - cameraX, horizontalWalls[wi][1] - cameraY, horizontalWalls[wi][2], horizontalWalls[wi][3], roomWallStyles[horizontalWalls[wi][4] + (levelIndex << 4)] << 1);
                } else {
                    drawWallRowH(horizontalWalls[wi][0] - cameraX, horizontalWalls[wi][1] - cameraY, horizontalWalls[wi][2], horizontalWalls[wi][3], 0);
                }
                wi = (byte) horizontalWalls[wi][5];
            }
            di = rowHeadDoors[row];
            while (di != -1) {
                // A door is drawn once either of its two rooms is revealed. Kinds 0 and 1 are
                // vertical doors and 2 and 3 horizontal, with 64-pixel tracks for the double kinds
                // 0 and 2.
                if (((doors[di][8]) & revealedRooms) != 0) {
                    switch (doors[di][4]) {
                        case 0:
                            drawVerticalDoor(doors[di][0] - cameraX, doors[di][1] - cameraY, 22, (doors[di][3]), 64);
                            break;
                        case 1:
                            drawVerticalDoor(doors[di][0] - cameraX, doors[di][1] - cameraY, 22, (doors[di][3]), 32);
                            break;
                        case 2:
                            drawHorizontalDoor(doors[di][0] - cameraX, doors[di][1] - cameraY, 22, (doors[di][3]), 64);
                            break;
                        case 3:
                            drawHorizontalDoor(doors[di][0] - cameraX, doors[di][1] - cameraY, 22, (doors[di][3]), 32);
                            break;
                    }
                    // Blade.cheatBits bit 16 labels each door with its index, in green when
                    // unlocked and red when locked, over a black offset copy.
                    if ((Blade.cheatBits & 0x10) != 0) {
                        resetClip();
                        screen.setColor(0);
                        screen.drawString("" + di, (doors[di][0] - cameraX) + 1, (doors[di][1] - cameraY) + 1, 0);
                        if (progress >= doorUnlockStage[(levelIndex << 4) + di]) {
                            screen.setColor(0xff00);
                        } else {
                            screen.setColor(0xff0000);
                        }
                        screen.drawString("" + di, (doors[di][0] - cameraX), (doors[di][1] - cameraY), 0);
                    }
                }
                di = (byte) doors[di][9];
            }
            // Objects in unrevealed rooms are skipped but still followed through the row list.
            byte oi = rowHeadObjects[row];
            while (oi != -1) {
                if (objects[oi][2] == 15) {
                    if (objects[oi][0] == 10)
                        sx = objects[oi][5] - (objects[oi][9]);
                    else
                        sx = objects[oi][5] + (objects[oi][9]);
                    sy = objects[oi][6] - (objects[oi][9]);
                } else {
                    sx = (objects[oi][5] >> 8) - cameraX;
                    sy = ((objects[oi][6]) >> 8) - cameraY;
                }
                if ((revealedRooms & (1 << objects[oi][14])) == 0) {
                    oi = (byte) objects[oi][0x10];
                    continue;
                }
                resetClip();
                switch (objects[oi][0]) {
                    case 1: { // player
                        // The player sheets have four facing rows, so the eight-way facing is
                        // halved. Attack tables are read at timer*2 for the sprite-2 frame and
                        // timer*2+1 for the body frame. During attacks the body is shifted by
                        // animOffsets.
                        int sd = (objects[oi][7] >> 1); // direction index
                        int sq = (objects[oi][11] << 1);
                        int bodyX, bodyY;
                        if (objects[oi][2] >= 3) {
                            bodyX = sx + animOffsets[sd << 1];
                            bodyY = sy + animOffsets[(sd << 1) + 1];
                        } else {
                            bodyX = sx;
                            bodyY = sy;
                        }
                        switch (objects[oi][2]) {
                            case 0:
                                drawObjectShadow(oi, sx, sy - 4);
                                // Standing shows body frame 2. Walking maps the walk phase through
                                // spriteFrameSequence.
                                if ((objects[oi][10] & 8) == 0)
                                    drawSpriteScaled(3, 52, 54, sx, sy - 26, 2, sd);
                                else
                                    drawSpriteScaled(3, 52, 54, sx, sy - 26, spriteFrameSequence[(objects[oi][9]) >> 8], sd);
                                break;
                            case 3:
                                i = (animSeqFists[sq]);
                                if (i == 0)
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsA[sd << 1], sy - 4 + poseOffsetsA[(sd << 1) + 1], i, sd);
                                else
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsB[sd << 1], sy - 4 + poseOffsetsB[(sd << 1) + 1], i, sd);
                                drawSpriteScaled(3, 52, 54, bodyX, bodyY - 26, animSeqFists[sq + 1], sd);
                                break;
                            case 4:
                                i = (animSeqPistol[sq]);
                                if (i == 0)
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsA[sd << 1], sy - 4 + poseOffsetsA[(sd << 1) + 1], i, sd);
                                else
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsB[sd << 1], sy - 4 + poseOffsetsB[(sd << 1) + 1], i, sd);
                                drawSpriteScaled(3, 52, 54, bodyX, bodyY - 26, animSeqPistol[sq + 1], sd);
                                // The pistol flash orbits 36 pixels out, at the facing rotated by
                                // the recoil offset for this tick, and alternates between two
                                // frames each tick.
                                j = recoilFramesA[objects[oi][11]];
                                if (j != 127) {
                                    i = (objects[oi][7] + j) & 7;
                                    drawSprite(27, 5, 5, sx + sinRadius36[i], sy - 20 + cosRadius36[i], frameTick & 1);
                                }
                                break;
                            case 5:
                                i = (animSeqSword[sq]);
                                if (i == 0)
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsA[sd << 1], sy - 4 + poseOffsetsA[(sd << 1) + 1], i, sd);
                                else
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsB[sd << 1], sy - 4 + poseOffsetsB[(sd << 1) + 1], i, sd);
                                drawSpriteScaled(3, 52, 54, bodyX, bodyY - 26, animSeqSword[sq + 1], sd);
                                // The sword blade sits 48 pixels out (36 + 12) at the
                                // recoil-rotated direction. Its frame comes from the low two bits
                                // of that direction.
                                j = recoilFramesB[objects[oi][11]];
                                if (j != 127) {
                                    i = (objects[oi][7] + j) & 7;
                                    drawSprite(19, 23, 23, sx + sinRadius36[i] + sinRadius12[i], sy - 20 + cosRadius36[i] + cosRadius12[i], i & 3);
                                }
                                break;
                            case 6:
                                i = (animSeqGlaive[sq]);
                                if (i == 0)
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsA[sd << 1], sy - 4 + poseOffsetsA[(sd << 1) + 1], i, sd);
                                else
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsB[sd << 1], sy - 4 + poseOffsetsB[(sd << 1) + 1], i, sd);
                                drawSpriteScaled(3, 52, 54, bodyX, bodyY - 26, animSeqGlaive[sq + 1], sd);
                                break;
                            case 7:
                                i = (animSeqStake[sq]);
                                if (i == 0)
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsA[sd << 1], sy - 4 + poseOffsetsA[(sd << 1) + 1], i, sd);
                                else
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsB[sd << 1], sy - 4 + poseOffsetsB[(sd << 1) + 1], i, sd);
                                drawSpriteScaled(3, 52, 54, bodyX, bodyY - 26, animSeqStake[sq + 1], sd);
                                // The stake sprite shows only on timer ticks 1 and 2, 24 pixels
                                // ahead of the body.
                                if ((objects[oi][11]) > 0 && (objects[oi][11]) < 3)
                                    drawSprite(25, 21, 21, bodyX + sinRadius24[sd << 1], bodyY - 26 + cosRadius24[sd << 1], sd);
                                break;
                            case 8:
                                i = (animSeqFinisher[sq]);
                                if (i < 2)
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsA[sd << 1], sy - 4 + poseOffsetsA[(sd << 1) + 1], i, sd);
                                else
                                    drawSpriteScaled(2, 34, 34, sx + poseOffsetsB[sd << 1], sy - 4 + poseOffsetsB[(sd << 1) + 1], i, sd);
                                drawSpriteScaled(3, 52, 54, bodyX, bodyY - 26, animSeqFinisher[sq + 1], sd);
                                break;
                            case 9:
                                drawSprite(26, 34, 30, sx, sy - 6, 0);
                                break;
                        }
                        break;
                    }
                    case 2:
                        drawSprite(18, 12, 12, sx, sy - 12, frameTick & 1);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Dying close-range monsters (types 5..7) play death frames from [9].
                        // Dying soldiers (types 3, 4) blink by being skipped on odd ticks.
                        if ((objects[oi][2] == 0x11) && ((objects[oi][0] != 3) && (objects[oi][0] != 4))) {
                            drawSprite(24, 35, 42, sx, sy, objects[oi][9]);
                            break;
                        }
                        if ((objects[oi][2] == 0x11) && ((frameTick & 1) != 0)) {
                            // dying soldiers blink
                            oi = (byte) objects[oi][0x10];
                            continue;
                        }
                        drawObjectShadow(oi, sx, sy - 4);
                        sy -= 12;
                        i = 0;
                        // While hunting, the sub-state picks the frame, so soldiers show their
                        // firing frame and a flash every fourth tick in sub-state 1.
                        if (objects[oi][2] == 0x10) {
                            // attack seq
                            i = objects[oi][3];
                        }
                        switch (objects[oi][0]) {
                            case 3:
                                drawSpriteScaled(13, 38, 38, sx + 1, sy + 1, 1 - i, objects[oi][7] >> 1);
                                if ((i != 0) && ((frameTick & 3) == 0)) {
                                    drawSprite(27, 5, 5, sx + sinRadius24[objects[oi][7] & 0xe], sy + cosRadius24[objects[oi][7] & 0xe], (frameTick >> 2) & 1);
                                }
                                break;
                            case 4:
                                drawSpriteScaled(14, 35, 35, sx + 1, sy + 1, 1 - i, objects[oi][7] >> 1);
                                if ((i != 0) && ((frameTick & 3) == 0)) {
                                    drawSprite(27, 5, 5, sx + sinRadius24[objects[oi][7] & 0xe], sy + cosRadius24[objects[oi][7] & 0xe], (frameTick >> 2) & 1);
                                }
                                break;
                            case 5:
                                drawSpriteScaled(15, 51, 48, sx + 1, sy + 1, 1 - i, objects[oi][7] >> 1);
                                break;
                            case 6:
                                drawSpriteScaled(16, 51, 53, sx, sy + 1, 1 - i, objects[oi][7] >> 1);
                                break;
                            case 7:
                                drawSpriteScaled(16, 51, 53, sx, sy + 1, 1 - i, objects[oi][7] >> 1);
                                break;
                        }
                        break;
                    case 8:
                    case 9:
                        // On the last level a dying boss draws its death frames and shakes the
                        // screen every frame; elsewhere it blinks.
                        if (objects[oi][2] == 0x11) {
                            if ((levelIndex) == 5) {
                                drawSprite(24, 35, 42, sx, sy, objects[oi][9]);
                                shakeDyingBoss(oi);
                                oi = (byte) objects[oi][0x10];
                                continue;
                            }
                            if ((frameTick & 1) != 0) {
                                oi = (byte) objects[oi][0x10];
                                continue;
                            }
                        }
                        sy -= 12;
                        i = 0;
                        if (objects[oi][2] == 0x10) {
                            // attack seq
                            i = objects[oi][3];
                        }
                        switch (objects[oi][0]) {
                            case 8:
                                drawSprite(21, 41, 43, sx, sy, 1 - i);
                                break;
                            case 9:
                                drawSprite(20, 30, 40, sx, sy, i);
                                break;
                        }
                        sy -= 5;
                        drawHealthBar(oi);
                        break;
                    case 10: // health pack
                        resetClip();
                        screen.drawImage(Blade.images[0], sx - 8, sy - 8, 0);
                        break;
                    case 12: // particle
                        resetClip();
                        // Particle shade comes from the slot number, so the four greys are 0, 64,
                        // 128 and 192. [13] lifts it by its simulated height.
                        i = (oi & 3) << 6;
                        screen.setColor(i, i, i);
                        screen.fillRect(sx - 1, sy + (objects[oi][13]), 3, 2);
                        break;
                    case 13: // glow
                        // The glow grows a filled disc by 5 pixels a tick for three ticks, then
                        // shrinks the disc while drawing a widening ring. Green rises with the
                        // timer, shifting from red toward yellow.
                        if ((objects[oi][11]) < 3) {
                            screen.setColor(0xff, (objects[oi][11]) * 40, 0);
                            drawCircle(sx, sy, 5 * (objects[oi][11]), true);
                        } else {
                            screen.setColor(0xff, (objects[oi][11]) * 40, 0);
                            drawCircle(sx, sy, 5 * ((6 - (objects[oi][11]))), true);
                            drawCircle(sx, sy, 5 * (objects[oi][11]), false);
                        }
                        break;
                    case 15:
                        resetClip();
                        drawSprite(6, 26, 40, sx, sy - 3, objects[oi][7]);
                        break;
                    case 16: // exit marker, pulses when active
                        // The exit pulses only while it is the current objective. Four squares
                        // shrink from 31 pixels each cycle of 32 ticks, each 8 ticks apart and
                        // each brighter red.
                        if (progress == objects[oi][1]) {
                            resetClip();
                            i = 0x1f - ((frameTick + 8) & 0x1f);
                            screen.setColor(0x400000);
                            screen.drawRect(sx - i, sy - i, i << 1, i << 1);
                            i = 0x1f - ((frameTick + 0x10) & 0x1f);
                            screen.setColor(0x800000);
                            screen.drawRect(sx - i, sy - i, i << 1, i << 1);
                            i = 0x1f - ((frameTick + 0x18) & 0x1f);
                            screen.setColor(0xc00000);
                            screen.drawRect(sx - i, sy - i, i << 1, i << 1);
                            i = 0x1f - ((frameTick + 0x20) & 0x1f);
                            screen.setColor(0xff0000);
                            screen.drawRect(sx - i, sy - i, i << 1, i << 1);
                        }
                        break;
                    case 17:
                        drawSprite(10, 61, 43, sx, sy, objects[oi][1]);
                        break;
                    case 18:
                        drawSprite(11, 31, 63, sx, sy, objects[oi][1]);
                        break;
                    case 19:
                        drawSprite(8, 25, 31, sx, sy, objects[oi][1]);
                        break;
                    case 20:
                        drawSprite(9, 31, 40, sx, sy, objects[oi][1]);
                        break;
                    case 21: // bar, vertical or horizontal
                        resetClip();
                        // Bars use their variant as length in pixels. Direction 0 draws a vertical
                        // bar ending at the object and other directions a horizontal one. The
                        // projected length is variant*340/128, twice the scaled length.
                        if ((objects[oi][7]) == 0) {
                            sx = worldToScreenX(sx);
                            i = ((objects[oi][1]) * 340) >> 7;
                            screen.setColor(0x101010);
                            screen.fillRect(sx - 4, worldToScreenY(sy - (objects[oi][1])), 8, i);
                            screen.setColor(0x404040);
                            screen.fillRect(sx - 2, worldToScreenY(sy - (objects[oi][1])), 4, i);
                            break;
                        }
                        sy = worldToScreenY(sy);
                        i = ((objects[oi][1]) * 340) >> 7;
                        screen.setColor(0x101010);
                        screen.fillRect(worldToScreenX(sx - (objects[oi][1])), sy - 4, i, 8);
                        screen.setColor(0x404040);
                        screen.fillRect(worldToScreenX(sx - (objects[oi][1])), sy - 2, i, 4);
                        break;
                }
                oi = (byte) objects[oi][0x10];
            }
        }
        screen.setClip(0, 0, (screenWidth), (screenHeight));
    }

    // -----------------------------------------------------------------------
    static void drawHealthBar(int index) {
        // The bar is 25 pixels for full health, one pixel per 1/25 of the type's maximum. Example:
        // type 8 at 62464 gives 2498 per pixel.
        int maxHealth = objectMaxHealth[objects[index][0]] / 25;
        int health = objects[index][12] / maxHealth;
        int bx = ((objects[index][5]) >> 8) - cameraX - 20;
        int by = ((objects[index][6]) >> 8) - cameraY - 30;
        screen.setClip(0, 0, (screenWidth), (screenHeight));
        screen.setColor(110, 110, 110);
        screen.drawRect(bx - 2, by - 2, 28, 3);
        screen.setColor(0);
        screen.drawRect(bx - 1, by - 1, 28, 3);
        screen.setColor(0xff, 0, 0);
        screen.fillRect(bx, by, health, 1);
    }

    // -----------------------------------------------------------------------
    static void drawCircle(int x, int y, int mag, boolean full) {
        // The circle is centred on (x, y), and mag is its diameter.
        if (full)
            screen.fillArc(x - (mag >> 1), y - (mag >> 1), mag, mag, 0, 360);
        else
            screen.drawArc(x - (mag >> 1), y - (mag >> 1), mag, mag, 0, 360);
    }

    // Shake the screen and spawn particles and a glow at a dying boss
    static void shakeDyingBoss(int index) {
        // The camera x jitters by 7 - 2 * frame, alternating sign each tick, so the shake fades as
        // the death frames advance. Example: frame 0 gives ±7, frame 3 gives ±1.
        if ((frameTick & 1) == 0)
            cameraX += 7 - ((objects[index][9]) << 1);
        else
            cameraX -= 7 - ((objects[index][9]) << 1);
        for (int i = 0; i < 2; i++) {
            int xi = allocObject(12, objects[index][5], objects[index][6], 0);
            objects[xi][7] = randomBytes[randomIndex++ & 0xff] & 7;
            objects[xi][8] = -3;
            objects[xi][13] = -26;
        }
        // Each call also adds a glow at a random offset of -63..64 pixels on each axis, which
        // draws on the pool and may force allocObject to reuse slots.
        allocObject(13, (objects[index][5]) + (((randomBytes[randomIndex++ & 0xff] & 0x7f) - 0x3f) << 8), (objects[index][6]) + (((randomBytes[randomIndex++ & 0xff] & 0x7f) - 0x3f) << 8), 0);
    }

    // -----------------------------------------------------------------------
    static void drawObjectShadow(int index, int sx, int sy) {
        // Sprite 2 shows frame 3 when standing, and the walk phase's high bits while flag 8 marks
        // walking.
        if ((objects[index][10] & 8) == 0) {
            drawSpriteScaled(2, 34, 34, sx, sy, 3, objects[index][7] >> 1);
        } else {
            drawSpriteScaled(2, 34, 34, sx, sy, (objects[index][9]) >> 8, objects[index][7] >> 1);
        }
    }

    // -----------------------------------------------------------------------
    static void drawSprite(int spriteFile, int sw, int sh, int cx, int cy, int frame) {
        // Sprite sheets lay frames side by side, sw pixels apart. The clip keeps one frame visible
        // while the whole sheet is drawn shifted left by frame * sw. Sprites entirely off-screen
        // are skipped.
        int ix = cx - (sw >> 1);
        int iy = cy - (sh >> 1);
        int xi;
        if (ix < -sw || ix > screenWidth) return;
        if (iy < -sh || iy > screenHeight) return;
        xi = frame * sw;
        if (iy < 0) {
            screen.setClip(ix, 0, (sw), (sh));
        } else {
            screen.setClip(ix, iy, (sw), (sh));
        }
        screen.drawImage(Blade.images[spriteFile], ix - xi, iy, 0);
        screen.setClip(0, 0, (screenWidth), (screenHeight));
    }

    // -----------------------------------------------------------------------
    static void drawSpriteScaled(int spriteFile, int sw, int sh, int cx, int cy, int frame, int offset) {
        // Same as drawSprite, but the sheet is a grid: frame picks the column and offset the row.
        // Nothing is resized. When the top is above the screen, the clip height is shortened to
        // the visible part.
        int ix = cx - (sw >> 1);
        int iy = cy - (sh >> 1);
        int xi, yi;
        if (ix < -sw || ix > screenWidth) return;
        if (iy < -sh || iy > screenHeight) return;
        xi = frame * sw;
        yi = offset * sh;
        if (iy < 0) {
            screen.setClip(ix, 0, (sw), sh + iy);
        } else {
            screen.setClip(ix, iy, (sw), (sh));
        }
        screen.drawImage(Blade.images[spriteFile], ix - xi, iy - yi, Graphics.TOP | Graphics.LEFT);
        screen.setClip(0, 0, (screenWidth), (screenHeight));
    }

    // -----------------------------------------------------------------------
    // Cut the tileset into 66 tile images of 32x32
    // -----------------------------------------------------------------------
    static void loadTileImages() {
        {
            try {
                tileset = Image.createImage("/tileset.png");
            } catch (Exception e) {
            }

            // Tiles are read left to right and top to bottom from the sheet, in rows of sheet
            // width / 32. Example: with 8 per row, tile 10 comes from (64, 32).
            int tilesPerRow = tileset.getWidth() / 32;
            for (int i = 0; i < 66; i++) {
                tileImages[i] = Image.createImage(32, 32);
                Graphics g = tileImages[i].getGraphics();
                int srcX = (i % tilesPerRow) * 32;
                int srcY = (i / tilesPerRow) * 32;
                g.drawImage(tileset, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
            }
            // The full sheet is released once all 66 tiles are copied, so only the per-tile images
            // stay in memory.
            tileset = null;
            System.gc();
        }
    }

    static void loadMapFile(String name) {
        int x = 0;
        int y = 0;
        try {
            // Reads 1600 bytes, 40 per first index of tileMap. The loop ends after the last byte,
            // and any read error ends the load early, leaving the remaining tiles as they were.
            InputStream is = game.getClass().getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);
            try {
                while (x < 40) {
                    tileMap[x][y] = dis.readByte();
                    y++;
                    if (y >= 40) {
                        y = 0;
                        x++;
                    }
                }
                return;
            } catch (Exception e) {
            } finally {
                // The stream is closed in the finally block whether the loop ends normally,
                // returns or throws.
                dis.close();
            }
        } catch (Exception e) {
        }
    }

}

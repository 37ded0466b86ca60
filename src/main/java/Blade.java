/*
 * Drives the game as a MIDlet through one static state value that every method here reads or sets.
 * startApp builds the canvas, menu screens, game scene and sound manager once and starts the frame
 * loop. After that, each frame calls updateState and then renderState, and both switch on that
 * value. States 1 to 3 are timed, skippable logo screens, state 4 loads the image table one image
 * per frame behind a progress bar, state 5 hands control to the menu screens and state 6 to
 * gameplay. Settings persist as two ints in a record store, and the menu text comes from UTF
 * resource files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Blade extends MIDlet
{
	static GameCanvas canvas;
	static String versionText;
	/**
	 * Top-level mode read by updateState and renderState: 0 until startApp finishes setup, then 1
	 * to 3 for the logo screens, 4 for loading, 5 for menus and 6 for gameplay.
	 */
	static int state = 0;
	static boolean gameRunning = false;
	static int screenHeight;
	static int screenWidth;
	static int centerX;
	static int centerY;
	/**
	 * Bit mask of keys held this tick, copied from the canvas by updateKeys; it also carries bit
	 * 0x01000000 while a quick repeat is still held.
	 */
	static int keyState;
	/**
	 * Keys that went down since the previous tick; the logo screens test it against 0x020e00 (the
	 * codes -5, -6, -7 and digit 5) to skip.
	 */
	static int keyStateCurrent;
	/**
	 * Held mask from the previous tick, kept only to derive keyStateCurrent.
	 */
	static int keyStateLast;
	static int digitDirection;
	/**
	 * Digit 0 to 9 that went down this tick, or -1; it feeds the cheat sequence.
	 */
	static int keyDigit;
	static Image[] images;
	/**
	 * Two persisted ints; in loadSettings, a zero at index 0 turns sound on.
	 */
	static int[] savedSettings = {0, 0};
	static Screens screens;
	static GameScene gameScene;
	static SoundManager soundManager;
	static int imageCount;
	static long stateStartMillis;
	static int logoScrollX;
	static Image[] logoImages = new Image[2];
	static int loadSubState = 0;
	static int loadProgress = 0;
	static Image splashImage = null;
	static int loadIndex;
    /**
     * Last six digits typed in the menus, one four-bit nibble per digit.
     */
    static int cheatSequence = 0;
    /**
     * Bit i is set once cheatSequence has matched cheatCodes[i]; updateState only ever sets bits.
     */
    static int cheatBits = 0;
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static String copyrightText = "\u00A92004 Sample Games Ltd.";
    static String siteUrl = "samplegames.example/blade";
    static int[] cheatCodes = new int[] {0x233284, 0x866533, 0x224273, 0x264827, 0x477477};
    /**
     * Filled by loadStrings with exactly 73 entries from the chosen language file.
     */
    static String[] strings = new String[73];
    static String[] languageNames = {"ENGLISH", "FRAN\u00C7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00D1OL"};
    /**
     * Indexed by the same language number as languageNames and languageFiles.
     */
    static String[] selectLabels = {"SELECT", "SELECT", "AUSWA.", "SELEZ.", "SELEC."};
    static String[] exitLabels = {"EXIT", "QUITT.", "VERLA.", "USCIRE", "SALIR"};
    static String[] languageFiles = {"en_utf.txt", "fr_utf.txt", "de_utf.txt", "it_utf.txt", "es_utf.txt"};

    /**
     * Indexes into this table are also the slots of images, whatever order imageOrder loads them
     * in.
     */
    static final String[] imagePaths = {
    	"/health.png", "/numbers.png", "/legs.png", "/pbody.png",		//   0-3   (0-3)
    	"/pdeath.png", "/bladelogo.png", "/contact.png", "/updown.png",	//   4-7   (4-7)
    	"/chairs.png", "/miscitems.png", "/tables_h.png", "/tables_v.png",	//   8-11  (8-11)
    	"/hud.png", "/pol1_body.png", "/pol2_body.png", "/v1_body.png",	//  12-15  (12-15)
    	"/v2_body.png", "/v3_body.png", "/sblade.png", "/sword.png",	//  16-19  (16-19)
    	"/drake_body.png", "/danica_body.png", "/weapon.png", "/doorlock.png",	//  20-23  (20-23)
    	"/bdeath.png", "/stake.png", "/defeated.png", "/muzzle.png",	//  24-27  (24-27)
    	"/curly1.png", "/curly2.png"																	//  28-29  (28-29)
    };

    // order in which the images are loaded
    static int[] imageOrder = new int[] {
    	 3,  2, 13, 14,
   		15, 16, 24,  9,
   		10, 11,  6,  5,
   		21, 20, 22, 19,
   		25, 18,  8, 26,
   		12, 23,  1,  0,
   		 7, 27, 28, 29,
   		 4, 17
    };

    /*
     * main control logic below
     *
     */

    /**
     * Game Initialization
     * Called by MIDP upon application startup
     */
	protected void startApp() throws MIDletStateChangeException
	{
		// only initialize once
		if (state == 0) {
			// Setup runs only in state 0, so resuming after pauseApp just puts the canvas back on
			// screen; the screen size is read once here and kept in the static centre values.
			canvas = new GameCanvas(this);
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			centerX = screenWidth / 2;
			centerY = screenHeight / 2;
			versionText = "v" + this.getAppProperty("MIDlet-Version");

			screens = new Screens(this);
			gameScene = new GameScene(this);
			soundManager = new SoundManager();

			gameScene.initialize();
			// Needs soundManager built first, because it sets the soundEnabled flag.
			loadSettings();
			// Setting state 1 before requestFrame means the first scheduled frame starts the intro
			// logo.
			state = 1;
			// Queues the first run on the display thread; run requeues itself after each frame.
			canvas.requestFrame();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Game Shutdown
	 * Called by MIDP upon exit
	 * @param unconditional - JVM forcing midlet to exit
	 */
	protected void destroyApp(boolean unconditional)
	{
		canvas.collectGarbage();
	}

	void exitApp()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Game Pause
	 * Alerts the game that it is no longer active
	 */
	protected void pauseApp()
	{
		pauseGame();
	}

	/**
	 * Advances one frame of logic before GameCanvas.run repaints, refreshing the key masks first
	 * so that each state handler sees this tick's presses.
	 */
	static void updateState()
	{
		// refresh input state
		canvas.updateKeys();

		// process the update appropriate to the current state
		switch (state)
		{
		case 0:
			break;
		case 1:
			updateIntroLogo();
			break;
		case 2:
			updateLicensorSplash();
			break;
		case 3:
			updateStudioSplash();
			break;
		case 4:
			updateLoading();
			break;
		case 5:
			// Cheat digits are collected only while the menus are past screen state 0.
			if (screens.state != 0) {
				if (keyDigit != -1) {
					// append the digit to the cheat sequence and compare with the known codes
					cheatSequence = ((cheatSequence << 4) + keyDigit) & 0xffffff;
					for (int i = 0; i < cheatCodes.length; i++) {
						if (cheatSequence == cheatCodes[i]) {
							// Several codes can be active at once; matching code i sets bit i.
							cheatBits |= 1 << i;
						}
					}
				}
			}
			screens.update();
			break;
		case 6:
			gameScene.tickGame();
			break;
		}
	}

	/**
	 * Delegates the rendering process appropriate to the current game state
	 * @param graphics - rendering target
	 */
	static void renderState(Graphics graphics)
	{
		// The game scene and the screens draw through these fields, so they are set before any
		// state renders.
		gameScene.screen = graphics;

		screens.graphics = graphics;

		switch (state)
		{
		case 0:
			break;
		case 1:
			renderIntroLogo(graphics);
			break;
		case 2:
			renderLicensorSplash(graphics);
			break;
		case 3:
			renderStudioSplash(graphics);
			break;
		case 4:
			renderLoading(graphics);
			break;
		case 5:
			screens.render();
			break;
		case 6:
			gameScene.renderFrame();
			break;
		}
	}

	static void pauseGame()
	{
        // Only gameplay pauses: it switches to the menus in screen state 7 and silences every
        // sound. In other states nothing changes. Both pauseApp and GameCanvas.hideNotify call
        // this method.
        if (state == 6) {
			screens.enterState(7, 0);
			state = 5;
        	soundManager.stopAll();
        }
	}

    static void updateIntroLogo()
    {
    	// The first tick of the state loads both images and starts the clock; if loading fails the
    	// images stay null and renderIntroLogo draws nothing.
    	if (logoImages[0] == null) {
    		try {
    			logoImages[0] = Image.createImage("/mforma0.png");
    			logoImages[1] = Image.createImage("/mforma1.png");
    		} catch(Exception e) {}
    		stateStartMillis = System.currentTimeMillis();
    		logoScrollX = screenWidth;
    	}
    	// scroll the logo beam
    	logoScrollX = screenWidth - (int)((System.currentTimeMillis() - stateStartMillis) >> 4) ;
        // logoScrollX drops one pixel per 16 ms from screenWidth, so the state ends once it passes
        // -screenWidth: about 5.6 s on a 176-pixel screen (2*176*16 ms), or sooner if a skip key
        // goes down. Clearing the images lets state 2 detect its own first tick.
        if (logoScrollX < -screenWidth || (keyStateCurrent & 0x020e00) != 0) {
        	logoImages[0] = null;
        	logoImages[1] = null;
        	state = 2;
        }
    }

    static void renderIntroLogo(Graphics graphics)
    {
    	int x, y, xx, ww, hh;

    	if (logoImages[0] == null) {
    		return;
    	}
    	// The scrolling part of logoImages[1] is a 35-pixel strip starting at y; hh is the height
    	// below that strip, revealed only after the scroll passes.
    	hh = logoImages[1].getHeight() - 35;
    	y = centerY - 17;
    	// x is the left edge of the centred image, and ww is its right edge less 10 pixels.
    	x = centerX - (logoImages[1].getWidth() >> 1);
    	ww = (x + logoImages[1].getWidth() - 10);
    	graphics.setColor(0x000000);
    	graphics.fillRect(0, 0, screenWidth, screenHeight);
    	// draw the logo
    	graphics.drawImage(logoImages[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    	graphics.setColor(0xffffff);
    	graphics.setFont(smallFont);
        graphics.drawString(copyrightText, centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

    	// render the second part of the logo using two clip windows
    	// so we get a scroller with a fixed center
    	graphics.setClip(0, y, screenWidth, 35);
        // While the beam is still right of the image's left edge, the image shows only to the
        // right of the 40-pixel beam column, and the column itself shows the image's left 40
        // pixels at logoScrollX.
        if (logoScrollX >= x) {
        	// draw the opening logo one part at a time, fixed in place
        	graphics.clipRect(logoScrollX + 38, y, ww - (logoScrollX + 38), 35);
            graphics.drawImage(logoImages[1], centerX, y, Graphics.TOP | Graphics.HCENTER);
        	graphics.setClip(0, y, screenWidth, 35);
        	graphics.clipRect(logoScrollX, y, 40, 35);
            graphics.drawImage(logoImages[1], logoScrollX, y, Graphics.TOP | Graphics.LEFT);
        	// draw the opening logo beam
        } else {
        	// draw the full logo, we are done scrolling
            graphics.drawImage(logoImages[1], (screenWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
            if (hh != 0) {
                graphics.setColor(0xffffff);
            	// Past the left edge, the lower part opens outward from the centre. With d = x -
            	// logoScrollX, two white lines sit d pixels either side of centerX, and the clip
            	// between them lets the image's lower rows show; e.g. d = 10 gives a 22-pixel
            	// window.
            	xx = centerX - (x - logoScrollX) - 1;
            	ww = 2 + ((x - logoScrollX) << 1);
            	graphics.setClip(xx, y + 35, ww, hh);
            	graphics.fillRect(xx, y + 35, 1, hh);
            	graphics.fillRect(centerX + (x - logoScrollX), y + 35, 1, hh);
                graphics.drawImage(logoImages[1], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    static void updateLicensorSplash()
    {
    	// Same first-tick loading as the intro; this screen lasts 4000 ms or until a skip key goes
    	// down.
    	if (logoImages[0] == null) {
    		try {
    	    	logoImages[0] = Image.createImage("/marvel.png");
    		} catch(Exception e) {}
    		stateStartMillis = System.currentTimeMillis();
    	}
    	logoScrollX = screenWidth - (int)((System.currentTimeMillis() - stateStartMillis) >> 4) ;
    	if ((System.currentTimeMillis() - stateStartMillis) > 4000 || (keyStateCurrent & 0x020e00) != 0) {
    		logoImages[0] = null;
        	state = 3;
    	}
    }

    static void renderLicensorSplash(Graphics graphics)
    {
    	if (logoImages[0] == null) {
    		return;
    	}
        graphics.setClip(0, 0, screenWidth, screenHeight);
    	graphics.setColor(0x000000);
    	graphics.fillRect(0, 0, screenWidth, screenHeight);
    	graphics.drawImage(logoImages[0], centerX, 0, Graphics.TOP | Graphics.HCENTER);
    	graphics.setColor(0xffffff);
    	screens.drawWrappedText("Northwind, Blade\\TM & \u00A9 2004 Northwind Comics Ltd.\\All rights reserved.\\www.northwind.example.\\Licensed by Northwind Comics Ltd.", smallFont, 0, logoImages[0].getHeight() + 5, screenWidth, 999, 0, smallFont.getHeight(), Graphics.HCENTER, false);
    }

    static void updateStudioSplash()
    {
    	if (logoImages[0] == null) {
    		try {
    	    	logoImages[0] = Image.createImage("/newline.png");
    		} catch(Exception e) {}
    		stateStartMillis = System.currentTimeMillis();
    	}
    	logoScrollX = screenWidth - (int)((System.currentTimeMillis() - stateStartMillis) >> 4) ;
    	if ((System.currentTimeMillis() - stateStartMillis) > 4000 || (keyStateCurrent & 0x020e00) != 0) {
    		logoImages[0] = null;
    		// load the menu resources after the splash
    		loadResources();
        	// loadResources has run by now, so images exists and loadSubState is 1 on the first
        	// loading frame.
        	state = 4;
    	}
    }

    static void renderStudioSplash(Graphics graphics)
    {
    	if (logoImages[0] == null) {
    		return;
    	}
        graphics.setClip(0, 0, screenWidth, screenHeight);
    	graphics.setColor(0x000000);
    	graphics.fillRect(0, 0, screenWidth, screenHeight);
    	graphics.drawImage(logoImages[0], centerX, 20, Graphics.TOP | Graphics.HCENTER);
    	graphics.setColor(0xffffff);
    	screens.drawWrappedText("\u00A9 MMIV\\Eastgate Pictures Ltd.\\All rights reserved.", smallFont, 0, 20 + logoImages[0].getHeight() + 25, screenWidth, 999, 0, smallFont.getHeight(), Graphics.HCENTER, false);
    }

    static void loadResources()
    {
    	gameScene.loadTileImages();
    	// create an array for all the resources we need
    	images = new Image[imagePaths.length];
    	// state machine defaults
    	try {
        	splashImage = Image.createImage("/splash.png");
    	} catch(Exception e) {}
    	// imageCount is the divisor for progress and equals the 30 entries of imageOrder.
    	imageCount = imageOrder.length;
    	// Substate 1 waits for renderLoading to draw the splash once; updateLoading does nothing
    	// until that moves it to 2.
    	loadSubState = 1;
    	loadProgress = 0;
    	loadIndex = 0;
    }

    static void updateLoading()
    {
    	switch (loadSubState) {
    	case 2:
    		// loads the character, enemy and background images
	        loadProgress = loadNextImage();
	        // Progress first passes 128 on the 16th of 30 images (16*256/30 = 136), and the sounds
	        // then load in that same frame, before the remaining images.
	        if (loadProgress > 128) {
				loadSubState = 3;
				soundManager.load(gameScene.soundResourcePaths);
	        }
	        break;
    	case 3:
    		// loads the remaining images
	        loadProgress = loadNextImage();
	        // Reaches exactly 256 only when loadIndex equals imageCount, after which state 5
	        // begins and loadNextImage is no longer called.
	        if (loadProgress == 0x100) {
				// Menus start at screen state 0, in which updateState collects no cheat digits.
				screens.enterState(0, 0);
				state = 5;
	    	}
	        break;
	    default:
	    	break;
    	}
    }

    static void renderLoading(Graphics graphics)
    {
    	int bw = screenWidth - 20;

    	// Only one frame draws the splash; it then releases the image and sets substate 2, which
    	// lets updateLoading start on the next tick.
    	if (loadSubState == 1 && splashImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
    		// render the splash background (one frame only!)
    		graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(smallFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString(versionText, 10,  187,  Graphics.BOTTOM | Graphics.LEFT);
            // release the splash screen
    		splashImage = null;
    		loadSubState = 2;
    	}
    	// The bar is bw = screenWidth - 20 wide and fills (loadProgress*bw)>>8; e.g. on a
    	// 176-pixel screen bw is 156 and progress 128 fills 78 pixels.
    	if (loadSubState > 1) {
    		// draw the load meter
	    	graphics.setColor(0, 0, 64);
	    	graphics.fillRect(10, 189, bw, 12);
	    	graphics.setColor(32, 32, 192);
	    	graphics.fillRect(10, 189, (loadProgress * bw) >> 8, 12);
	    	graphics.setColor(64, 64, 224);
	    	graphics.fillRect(10, 191, (loadProgress * bw) >> 8, 8);
	    	graphics.setColor(0x000000);
	    	graphics.drawRect(10, 189, bw, 12);
	        graphics.setColor(0xffffff);
		    graphics.setFont(largeFont);
		    // Progress is out of 256, so 128 shows 50%.
		    int n = (loadProgress * 100) >> 8;
		    graphics.drawString(n + "%", centerX, 190, Graphics.HCENTER | Graphics.TOP);
    	}
    }

    static int loadNextImage()
    {
    	// load a single image and return the loading progress
    	int n = imageOrder[loadIndex];
        try {
        	images[n] = Image.createImage(imagePaths[n]);
        } catch (Exception e) {
        	System.out.println("Missing file " + imagePaths[n]);
        }
        loadIndex++;
    	// With 30 entries, loading the 15th image returns 15*256/30 = 128.
    	return (loadIndex << 8) / imageCount;
    }

    /**
     * The index selects the language file and has to lie in 0 to 4.
     */
    static void loadLanguage(int index)
    {
		loadStrings(languageFiles[index]);
    }

    static void loadStrings(String fileName)
    {
        InputStream inputStream = null;
        try {
            // Reads exactly strings.length entries, each with readUTF's two-byte length prefix;
            // after an error the remaining entries keep their previous values.
            inputStream = canvas.getClass().getResourceAsStream(fileName);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataInputStream.readUTF();
            }
            System.gc();
        }
        catch (Exception e) {}
        finally {
            try {
                inputStream.close();
            }
            catch (Exception e) {}
        }
    }

    static void loadSettings()
    {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        byte[] record = null;
        try {
        	// Opening with create set to true makes an empty store on the first run.
        	recordStore = RecordStore.openRecordStore("btdata", true);
        }
        catch (Exception e)
        {
          System.out.println("Can't load saved data");
          return;
        }
        try
        {
          // An empty store returns early, so the sound flag keeps its current value.
          if (recordStore.getNumRecords() == 0)
          {
            recordStore.closeRecordStore();
            recordStore = null;
            System.out.println("No Save Data");
            return;
          }
          // Record 1 holds savedSettings.length ints in order, as saveSettings writes them; a
          // short record stops the read and leaves the remaining values unchanged.
          record = recordStore.getRecord(1);
          byteArrayInputStream = new ByteArrayInputStream(record);
          dataInputStream = new DataInputStream(byteArrayInputStream);
          for (int i = 0; i < savedSettings.length; i++) {
        	  savedSettings[i] = dataInputStream.readInt();
          }
        }
        catch (Exception e)
        {
          System.out.println("Load Error");
        }
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception e) {}
        // A zero at index 0 means sound on; any other value turns sound off.
        if (savedSettings[0] == 0) {
        	soundManager.soundEnabled = true;
        } else {
        	soundManager.soundEnabled = false;
      	}
    }

	static void saveSettings() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("btdata", true);
		} catch (Exception e) {
			System.out.println("Record Error");
			return;
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			for (int i = 0; i < savedSettings.length; i++) {
				dataOutputStream.writeInt(savedSettings[i]);
			}
		} catch (IOException e) {
			System.out.println("Save Error #1");
			return;
		}
		byte[] record = byteArrayOutputStream.toByteArray();
		try {
			// In a new store, the first addRecord gets ID 1, the record that loadSettings reads.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, record, 0, record.length);
			} else {
				recordStore.addRecord(record, 0, record.length);
			}
		} catch (RecordStoreException e) {
			System.out.println("Save Error #2");
			return;
		} finally {
			// The store is closed both after a successful write and after a write error.
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {}
		}
		System.out.println("Save complete");
	}

}

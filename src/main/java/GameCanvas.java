/*
 * Collects key events into a bit mask and runs the frame loop on the display thread. keyPressed
 * and keyReleased set and clear bits in keyMask: 1 left, 2 right, 4 up, 8 down, 0x200, 0x400 and
 * 0x800 for codes -6, -7 and -5, 0x1000 shifted by the digit, 0x400000 for pound and 0x800000 for
 * star. updateKeys copies that mask into the static key fields of Blade once per frame. run calls
 * Blade.updateState, paints through Blade.renderState plus a HUD text line, waits out a 50 ms
 * frame and then requeues itself with callSerially.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Handles keyboard input and rendering routines
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	Blade game;
	/**
	 * Held keys, changed only by key events and copied to Blade in updateKeys.
	 */
	int keyMask = 0;
	/**
	 * Direction 0 to 7 from the last held digit key, or -1.
	 */
	int digitDirection = -1;
	int keyDigit = -1;
	long fpsMillis = 0L;
    int fps;
    int frameCount;
    // selects the alternate digit mapping
    boolean useAltKeys = false;
    // input repeat prediction
    long lastKeyMillis;
    /**
     * Last pressed set and, with lastKeyMillis, when it came; the same set again within 300 ms
     * counts as a quick repeat.
     */
    int lastKeyState;
    /**
     * Stays true while the repeated keys are held, so keyState keeps the repeat bit.
     */
    boolean repeatFlag = false;
    // digit key to direction mapping
    int[] digitMap = new int[] {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    // alternate digit key to direction mapping
    int[] altDigitMap = new int[] {1, 7, 6, 6, 5, 4, 4, 3, 2, 2};
    // text display
    String hudLeft = "";
    String hudRight = "";
    /**
     * -1 shows the HUD text until it is replaced, values above 3 show it at full height, 1 to 3
     * slide it down and 0 hides it; paint counts it down by one per frame.
     */
    int hudTimer = 0;
    Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Sets reference to midlet
	 * @param game
	 */
	GameCanvas(Blade game)
	{
		this.game = game;
	}

	/**
	 * Copies drawing surface to the device
	 * @param graphics - rendering device
	 */
    protected void paint(Graphics graphics)
    {
    	Blade.renderState(graphics);

    	// drawing messages to the hud
    	graphics.setColor(0xffffff);
    	graphics.setFont(hudFont);
    	if (hudTimer == -1 || hudTimer > 3) {
        	graphics.drawString(hudLeft, 0, Blade.screenHeight - 2 - hudFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        	graphics.drawString(hudRight, Blade.screenWidth, Blade.screenHeight - 2 - hudFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
    	} else {
    		if (hudTimer != 0) {
	        	// The slide offset is fontHeight*hudTimer/4, e.g. a 12-pixel font at timer 2 puts
	        	// the text 6 pixels above the bottom margin.
	        	graphics.drawString(hudLeft, 0, Blade.screenHeight - 2 - ((hudFont.getHeight() * hudTimer) >> 2), Graphics.LEFT | Graphics.TOP);
	        	graphics.drawString(hudRight, Blade.screenWidth, Blade.screenHeight - 2 - ((hudFont.getHeight() * hudTimer) >> 2), Graphics.RIGHT | Graphics.TOP);
    		}
    	}
    	if (hudTimer > 0) {
    		hudTimer--;
    	}
    }

    /**
     * Time is counted in painted frames; pass -1 to keep the text shown.
     */
    void setHud(String left, String right, int time)
    {
    	hudLeft = left;
    	hudRight = right;
    	hudTimer = time;
    }

    /**
     * Interprets input states
     */
    void updateKeys()
    {
        // process regular keys
    	Blade.keyState = keyMask;
        // Bits held now but not last tick, so a held key counts as pressed only on its first tick.
        int pressed = keyMask & ~Blade.keyStateLast;
        // keys pressed since the last update
        Blade.keyStateCurrent = pressed;
        Blade.keyStateLast = keyMask;

        Blade.digitDirection = digitDirection;

        // 0x003ff000 covers the ten digit bits, so keyDigit reaches Blade only on the tick a digit
        // goes down.
        if ((pressed & 0x003ff000) != 0) {
        	Blade.keyDigit = keyDigit;
        } else {
        	Blade.keyDigit = -1;
        }

        // handle repeating at continuous presses of the same button
        if (pressed != 0) {
        	// if the same button is pressed at a quick interval send a special repeat code
        	if (pressed == lastKeyState && (System.currentTimeMillis() - lastKeyMillis) < 300) {
        		// Example: tapping 2 twice within 300 ms gives pressed 0x4000 both times, so the
        		// second tick adds 0x01000000.
        		Blade.keyStateCurrent |= 0x01000000;
        		repeatFlag  = true;
        	} else {
        		lastKeyState = pressed;
        	}
        	lastKeyMillis = System.currentTimeMillis();
		}
        // artificial key repeat handling
        if (repeatFlag) {
    		// The repeat bit stays in keyState as long as exactly the repeated keys remain held;
    		// any change clears repeatFlag.
    		if (Blade.keyState == lastKeyState) {
        		Blade.keyState |= 0x01000000;
    			return;
    		}
		}
        repeatFlag = false;
    }

    /**
     * Forgets held keys; Blade's copies change on the next updateKeys.
     */
    void resetKeys()
    {
    	digitDirection = -1;
    	keyMask = 0;
    }

    /**
     * Responds to a button key pressed event
     * @param keyCode
     */
    protected void keyPressed(int keyCode)
    {
    	// digit keys
    	if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyMask |= 0x1000 << (keyCode - KEY_NUM0);
            // digitMap numbers the keys 2, 3, 6, 9, 8, 7, 4, 1 as 0 to 7 and gives -1 for 0 and 5,
            // while altDigitMap gives every digit a direction.
            if (useAltKeys) {
                digitDirection = altDigitMap[keyCode - KEY_NUM0];
            } else {
                digitDirection = digitMap[keyCode - KEY_NUM0];
            }
    		// save for the cheat code sequence
            keyDigit = keyCode - KEY_NUM0;
            return;
    	}
    	keyDigit = -1;
        switch (keyCode) {
        case RIGHT:
        case -4:
        	// Pressing a direction clears its opposite, so key presses never leave left and right,
        	// or up and down, set together.
        	keyMask &= 0xfffffffe;
        	keyMask |= 0x00000002;
            break;
        case LEFT:
        case -3:
        	keyMask &= 0xfffffffd;
        	keyMask |= 0x00000001;
            break;
        case DOWN:
        case -2:
        	keyMask &= 0xfffffffb;
        	keyMask |= 0x00000008;
            break;
        case UP:
        case -1:
        	keyMask &= 0xfffffff7;
        	keyMask |= 0x00000004;
            break;

        case -6:
        	keyMask |= 0x00000200;
        	break;
        case -5:
        	keyMask |= 0x00000800;
            break;
        case -7:
        	keyMask |= 0x00000400;
            break;
        case KEY_STAR:
        	keyMask |= 0x00800000;
            break;
        case KEY_POUND:
        	keyMask |= 0x00400000;
            break;
        }
    }

    /**
     * Responds to a button key released event
     * @param keyCode
     */
    protected void keyReleased(int keyCode)
    {
    	// digit keys
    	if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Releasing any digit clears the direction, even if another digit is still held.
            keyMask &= ~(0x1000 << (keyCode - KEY_NUM0));
            digitDirection = -1;
            keyDigit = -1;
            return;
    	}
        switch (keyCode) {
        case -6:
        	keyMask &= ~0x00000200;
        	break;
        case -5:
        	keyMask &= ~0x00000800;
            break;
        case -7:
        	keyMask &= ~0x00000400;
            break;

        case RIGHT:
        case -4:
        	keyMask &= ~0x00000002;
            break;
        case LEFT:
        case -3:
        	keyMask &= ~0x00000001;
            break;
        case DOWN:
        case -2:
        	keyMask &= ~0x00000008;
            break;
        case UP:
        case -1:
        	keyMask &= ~0x00000004;
            break;

        case KEY_STAR:
        	keyMask &= ~0x00800000;
            break;
        case KEY_POUND:
        	keyMask &= ~0x00400000;
            break;

        }
    }

    /**
     * Garbage collection
     */
    void collectGarbage()
    {
    	System.gc();
    }

    protected void hideNotify()
    {
    	// Losing the screen pauses gameplay the same way pauseApp does.
    	game.pauseGame();
    }

    /**
     * Schedules the next frame on the display thread
     */
    synchronized void requestFrame()
    {
    	Display.getDisplay(game).callSerially(this);
    }

    /**
     * Rendering thread
     */
	public void run()
    {
		// One frame: update, then repaint and serviceRepaints, so that paint finishes before the
		// frame is timed.
		long start = System.currentTimeMillis();
		Blade.updateState();
		repaint();
		serviceRepaints();
        long now = System.currentTimeMillis();
        // fps ends up holding roughly the number of frames counted in the last one-second window.
        if (now - fpsMillis  >= 1000) {
        	fpsMillis = now;
        	fps = frameCount;
        	frameCount = 0;
        } else {
        	frameCount++;
        }

        long elapsed = now - start;
        // Frames are padded to 50 ms, which caps the loop near 20 per second; e.g. 30 ms of work
        // waits 20 ms, and an overrun waits not at all.
        int frameMillis = 50;

        if (elapsed < frameMillis) {
        	try {
        		synchronized(this) {
        			wait(frameMillis - elapsed);
        		}
        	} catch (Exception e) {
        	}
        }
        try {
	        Thread.yield();
        } catch (Exception e) {
        }

        Display.getDisplay(game).callSerially(this);
    }
}

/*
 * Menu and screen system built as a static state machine: update reads the owner's key bits once
 * per frame, moves the selection and switches screens, and render draws the current screen from
 * the same static fields. Screen changes usually go through startTransition, which makes update
 * count the transition up for a few frames before enterState rebuilds the items, title and HUD
 * labels and starts the appear animation with a negative counter. The second argument of each
 * transition becomes the selection of the next screen, which is how returning to a menu highlights
 * the item that left it. Text pages share scroll and scrollMax between drawTextPage, which
 * computes the limit while drawing, and scrollBy, which clamps key-driven scrolling to it on the
 * next update.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screens {
   // Owner
   static Blade              owner;

   /**
    * Target of every drawing call here; nothing in this class assigns it, so it has to be set
    * before render or any draw method runs.
    */
   static Graphics           graphics;

   // menu items, recreated on every state change:
   static String[]           menuItems;    // limited to 6
   /**
    * Pixel width of each item in smallFont, summed per character by addMenuItem and used by
    * drawMenu to size the transition bars; reused across menus rather than reallocated.
    */
   static int[]              menuItemWidths = new int[6];
   // string index of the screen title, -1 if there is none:
   static int                titleIndex;
   /**
    * Number of filled entries in menuItems; up and down moves wrap the selection between 0 and
    * menuCount - 1.
    */
   static int                menuCount;
   // state to enter once the running transition is over:
   static int                nextState;
   // selected menu item
   static int                selection;
   // y of the first menu item
   static int                menuTop;
   /**
    * Stored by startTransition and applied by enterState as the selection of the next state, so a
    * return path can highlight the item it came from.
    */
   static int                nextArg;
   // menu transition: negative while appearing, positive while fading out
   static int                transition;
   // intro animation step
   static int                fadeStep;

   /**
    * Pixel offset of text pages and of the credits scroller; enterState sets it back to 0 through
    * resetScroll.
    */
   static int                scroll;
   /**
    * Largest allowed scroll, written by drawTextPage while drawing and read by scrollBy on the
    * next update.
    */
   static int                scrollMax;
   // time at which the exit screen was requested
   static long               exitRequestTime;
   /**
    * Frame counter from update; bit 1 picks the blinking frame colour in drawFrame.
    */
   static int                tick;
   /**
    * Current screen number, switched on by update, render and enterState.
    */
   static int                state;

   static Font               smallFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static Font               boldSmallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   static Font               mediumFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   static Font               boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   /**
    * Credit rows drawn by the credits screen, one medium-font height apart; the first row is
    * empty, which leaves room for the version text drawn at the same y.
    */
   static String[]           creditLines    = { "", "\u00a9 2004 Sample Games Ltd.", "", "Acme, Blade and the", "distinctive likenesses", "thereof are trademarks of",
                                                  "Acme Heroes Ltd.,", "and are used with permission", "Copyright \u00a9 2004 Acme", "Heroes Ltd.", "", "All rights reserved.", "www.acme.example.",
                                                  "", "Licensed by", "Acme Heroes Ltd.", "", "\u00a9 MMIV", "Example Pictures Ltd.", "All rights reserved.",
                                                  "" };

   /**
    * All members are static, so the owner stored here is what update, render and the draw methods
    * read keys, strings, images and settings from.
    */
   Screens(Blade owner) {
      Screens.owner = owner;
   }

   /**
    * Runs once per frame: it advances the transition counter and, only when no transition runs,
    * reads keyStateCurrent to move the selection and act for the current state. While fading out
    * the counter goes 1, 2, 3 and on reaching 4 enterState is called, which sets it to -4; it then
    * climbs back to 0 over four updates, so input is ignored for seven updates after each
    * startTransition.
    */
   static void update() {
      tick++;

      // if any transition is in progress, animate it and return:
      if (transition < 0) {
         transition++;
         return;
      } else if (transition > 0) {
         transition++;
         if (transition == 4) {
            enterState(nextState, nextArg);
         }
         return;
      }

      // handle all user input for the current menu state:
      if ((owner.keyStateCurrent & 0x4004) != 0) {
         tick = 112;
         selection--;
         if (selection < 0) {
            selection = menuCount - 1;
         }
      }
      // Same for moving down, wrapping from the last item back to 0.
      if ((owner.keyStateCurrent & 0x100008) != 0) {
         tick = 112;
         selection++;
         if (selection == menuCount) {
            selection = 0;
         }
      }

      switch (state) {
         case 0:
            // select an interface language:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // The row index goes straight to loadLanguage, the same index that picked the row's
               // name from languageNames in enterState.
               owner.loadLanguage(selection);
               startTransition(1, 0);
            }
            // leave the game from the language screen:
            if ((owner.keyStateCurrent & 0x400) != 0) {
               exitRequestTime = System.currentTimeMillis();
               startTransition(19, 0);
            }
            // Refreshed every frame so the HUD labels follow the highlighted row, taken from the
            // per-language label arrays.
            owner.canvas.setHud(owner.selectLabels[selection], owner.exitLabels[selection], -1);
            break;

         case 1:
            // main menu:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // menu selection is made:
               switch (selection) {
                  // Item 0 starts play; savedSettings[1] holds a saved level index, with -1 as the
                  // no-save value.
                  case 0:
                     // check if we have anything saved:
                     if (owner.savedSettings[1] != -1) {
                        // ask whether to continue or restart:
                        startTransition(18, 0);
                     } else {
                        // nothing saved - start the first level:
                        GameScene.levelIndex = 0;
                        // Entered directly, without a fade, with owner.state switched to 5
                        // alongside.
                        enterState(12, 0);
                        owner.state = 5;
                     }
                     break;

                  case 1:
                     // The sound screen opens with the current setting, savedSettings[0], as its
                     // selected row.
                     startTransition(9, owner.savedSettings[0]);
                     break;

                  case 2:
                     startTransition(3, 0);
                     break;

                  case 3:
                     startTransition(5, 0);
                     break;

                  case 4:
                     startTransition(16, 0);
                     break;
               } // end of switch
            } // end of if
            break;

         case 3:
            // navigate to the selected text page:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Row 0 leads to state 14 and row 1 to state 15, the two text pages.
               startTransition(14 + selection, 0);
            } // end of if
            // back: to the pause menu when a game is running, to the main menu otherwise:
            if ((owner.keyStateCurrent & 0x400) != 0) {
               if (owner.gameRunning) {
                  // The second argument restores the selection on the screen returned to: item 1
                  // of the in-game menu or item 2 of the main menu, the items that open this
                  // screen.
                  startTransition(7, 1);
               } else {
                  startTransition(1, 2);
               }
            } // end of if
            break;

         case 4:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Entered at once, without the fade the other moves use.
               enterState(5, 0);
            } // end of if
            if ((owner.keyStateCurrent & 0x400) != 0) {
               // cancel:
               startTransition(1, 3);
            } // end of if
            break;

         case 5:
            // credits scroller: any of the keys returns to the main menu:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Returns with item 3 highlighted, the main menu item that opens the credits.
               startTransition(1, 3);
            } // end of if
            if ((owner.keyStateCurrent & 0x400) != 0) {
               startTransition(1, 3);
            } // end of if
            break;

         case 7:
            // in-game menu:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // menu selection is made:
               switch (selection) {
                  case 0:
                     // back to the game:
                     owner.state = 6;
                     owner.canvas.resetKeys();
                     owner.canvas.setHud(owner.strings[66], owner.strings[20], 40);
                     break;

                  case 1:
                     startTransition(3, 0);
                     break;

                  case 2:
                     startTransition(9, owner.savedSettings[0]);
                     break;

                  case 3:
                     startTransition(10, 0);
                     break;

                  case 4:
                     // Row 4 exists only when bit 0 of cheatBits is set (see enterState), so only
                     // then can the debug screen be reached.
                     startTransition(8, 0);
                     break;
               } // end of switch
            } // end of if
            // cancel: back to the game:
            if ((owner.keyStateCurrent & 0x400) != 0) {
               owner.state = 6;
               owner.canvas.resetKeys();
               owner.canvas.setHud(owner.strings[66], owner.strings[20], 40);
            } // end of if
            break;

         case 8:
            // debug screen: jump to a level by its key
            for (int i = 0; i < 6; i++) {
               if ((owner.keyStateCurrent & (4096 << i)) != 0) {
                  GameScene.levelIndex = i;
                  GameScene.loadLevel();
                  owner.state = 6;
               }
            }
            // This mask covers the confirm and back bits together, so either one returns to play
            // without loading a level.
            if ((owner.keyStateCurrent & 0x20e00) != 0) {
               owner.state = 6;
            }
            break;

         case 9:
            // sound setting:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Row 0 turns sound on and any other row turns it off; the choice is kept in
               // savedSettings[0], which also preselects the row next time.
               owner.savedSettings[0] = selection;
               if (owner.savedSettings[0] == 0) {
                  owner.soundManager.soundEnabled = true;
               } else {
                  owner.soundManager.soundEnabled = false;
               }
               // Confirm and back both return to the menu that opened this screen, with that
               // menu's sound item highlighted.
               if (owner.gameRunning) {
                  startTransition(7, 2);
               } else {
                  startTransition(1, 1);
               }
            } // end of if
            if ((owner.keyStateCurrent & 0x400) != 0) {
               if (owner.gameRunning) {
                  startTransition(7, 2);
               } else {
                  startTransition(1, 1);
               }
            } // end of if
            break;

         case 10:
            // leave the running game?
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Row 0 declines and goes back to the in-game menu on item 3; any other row clears
               // gameRunning and shows the main menu.
               if (selection == 0) {
                  startTransition(7, 3);
               } else {
                  owner.gameRunning = false;
                  startTransition(1, 0);
               }
            } // end of if
            // cancel:
            if ((owner.keyStateCurrent & 0x400) != 0) {
               startTransition(7, 3);
            } // end of if
            break;

         case 11:
            // The step is derived from the visible text height screenHeight - 80; see scrollBy.
            scrollBy(Blade.screenHeight - 80);
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               enterState(1, 0);
            }
            break;

         case 12:
            // level briefing: start the level on fire
            scrollBy(Blade.screenHeight - 80);
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Only here is the level loaded and gameRunning set; the briefing is entered from
               // the main menu or the saved-game screen with GameScene.levelIndex already chosen.
               GameScene.loadLevel();
               owner.gameRunning = true;
               owner.state = 6;
            }
            break;

         case 13:
            // The intro lasts 30 updates before the main menu appears; render uses fadeStep for
            // the closing bars.
            fadeStep++;
            if (fadeStep == 30) {
               enterState(1, 0);
            }
            break;

         case 14:
         case 15:
            scrollBy(Blade.screenHeight - 80);
            // Back goes to the text page list, where state - 14 turns 14 or 15 into the row 0 or 1
            // that opened the page.
            if ((owner.keyStateCurrent & 0x400) != 0) {
               // cancel:
               startTransition(3, state - 14);
            }
            break;

         case 16:
            // exit confirmation:
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // Row 0 returns to the main menu with item 4, the exit item, highlighted; any other
               // row stamps the time and shows the exit screen.
               if (selection == 0) {
                  startTransition(1, 4);
               } else {
                  exitRequestTime = System.currentTimeMillis();
                  startTransition(19, 0);
               }
            }
            if ((owner.keyStateCurrent & 0x400) != 0) {
               startTransition(1, 4);
            }
            break;

         case 18:
            // saved game found: new game or continue
            if ((owner.keyStateCurrent & 0x20a00) != 0) {
               // menu selection is made:
               switch (selection) {
                  // Row 0 starts from level 0 and calls GameScene.idle first; row 1 resumes at the
                  // saved level index.
                  case 0:
                     GameScene.levelIndex = 0;
                     GameScene.idle();
                     enterState(12, 0);
                     owner.state = 5;
                     break;

                  case 1:
                     GameScene.levelIndex = owner.savedSettings[1];
                     enterState(12, 0);
                     owner.state = 5;
                     break;
               } // end of switch
            } // end of if
            if ((owner.keyStateCurrent & 0x400) != 0) {
               // cancel:
               startTransition(1, 0);
            } // end of if
            break;

         case 19:
            // display the exit screen for a few seconds and exit then:
            if (System.currentTimeMillis() - exitRequestTime > 4000L) {
               owner.exitApp();
            }
            break;
      } // end of switch
   }

   /**
    * Draws the current state from the same static fields update uses; states without their own
    * case get the frame plus the menu list. The credits case advances scroll and may change state
    * from here, so its pace follows how often render runs.
    */
   static void render() {
      // render current menu state:
      switch (state) {
         case 5:
            // rolling credits:
            drawFrame();
            drawTitle();
            // The clip spans from y 20 down to screenHeight - 60, the visible credits area.
            graphics.setClip(0, 20, Blade.screenWidth, Blade.screenHeight - 80);
            graphics.setFont(mediumFont);
            graphics.setColor(0xFFFFFF);
            // Starting at screenHeight - 60 puts the first row just below the clip, so rows enter
            // from the bottom and climb 2 pixels per render.
            int y = Blade.screenHeight - 60 - scroll;

            graphics.drawString(Blade.versionText, Blade.centerX, y, Graphics.TOP | Graphics.HCENTER);

            for (int i = 0; i < creditLines.length; i++) {
               graphics.drawString(creditLines[i], Blade.centerX, y, Graphics.TOP | Graphics.HCENTER);
               y += mediumFont.getHeight();
            }

            scroll += 2;
            // Ends once every row has passed the top: 21 rows at a font height of 15 in an area of
            // 128 pixels stop at scroll 443, about 222 renders, returning with item 3 selected.
            if (scroll >= creditLines.length * mediumFont.getHeight() + (Blade.screenHeight - 80)) {
               enterState(1, 3);
            }
            // The clip goes back to the whole screen for the cheat text and later drawing.
            graphics.setClip(0, 0, Blade.screenWidth, Blade.screenHeight);
            break;

         case 8:
            drawDebug();
            break;

         case 9:
            drawFrame();
            drawMenu();
            break;

         case 11:
            drawTextPage(19);
            break;

         case 12:
            // level briefing:
            drawTextPage(21 + GameScene.levelIndex);
            break;

         case 13:
            // intro: black bars close in from top and bottom
            graphics.setColor(0);
            graphics.setClip(0, 0, Blade.screenWidth, Blade.screenHeight);
            // Both bars grow by centerY / 30 per step: at fadeStep 15 each covers half of centerY,
            // and at 30 each reaches centerY.
            graphics.fillRect(0, 0, Blade.screenWidth, Blade.centerY * fadeStep / 30);
            graphics.fillRect(0, Blade.screenHeight - Blade.centerY * fadeStep / 30, Blade.screenWidth, Blade.centerY);
            graphics.setFont(boldMediumFont);
            graphics.setColor(0);
            // Drawn first in black one pixel down and right, then in white, giving a shadow.
            graphics.drawString(Blade.strings[18], Blade.centerX + 1, Blade.centerY + 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0xffffff);
            graphics.drawString(Blade.strings[18], Blade.centerX, Blade.centerY, Graphics.BOTTOM | Graphics.HCENTER);
            break;

         case 14:
            drawTextPage(12);
            break;

         case 15:
            drawTextPage(69);
            break;

         case 19:
            drawExitScreen();
            break;

         default:
            // standard list of options:
            drawFrame();
            drawMenu();
            break;
      } // end of switch

      // display cheatcodes if available:
      if (state != 0 && owner.cheatBits != 0) {
         graphics.setFont(smallFont);
         graphics.setColor(0xffffff);
         graphics.drawString(Blade.strings[72], Blade.centerX, Blade.screenHeight - 2 - smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Switches at once to a state with the given selection: it empties the menu, clears title,
    * scroll and fadeStep, sets transition to -4 so items zoom in over four updates, blanks the
    * HUD, then fills in items, title index and HUD labels. States without a case here, such as 8,
    * 13 and 19, get no items and an empty HUD.
    */
   static void enterState(int state, int selection) {
      clearMenu();
      Screens.state = state;
      Screens.selection = selection;
      // Menu rows start 30 pixels from the top, below the 16-pixel title bar.
      menuTop = 30;
      titleIndex = -1;
      transition = -4;
      fadeStep = 0;

      owner.canvas.setHud("", "", 0);

      resetScroll();

      switch (Screens.state) {
         // Five rows from languageNames; HUD labels use index 0 of the label arrays until update
         // refreshes them from the selection.
         case 0:
            // language list:
            addMenuItem(owner.languageNames[0]);
            addMenuItem(owner.languageNames[1]);
            addMenuItem(owner.languageNames[2]);
            addMenuItem(owner.languageNames[3]);
            addMenuItem(owner.languageNames[4]);
            owner.canvas.setHud(owner.selectLabels[0], owner.exitLabels[0], -1);
            break;

         // Five rows whose order matches the selection cases 0 to 4 in update: play, sound, text
         // pages, credits and exit.
         case 1:
            // main menu:
            titleIndex = 11;
            addMenuItem(owner.strings[70]);
            addMenuItem(owner.strings[3]);
            addMenuItem(owner.strings[5]);
            addMenuItem(owner.strings[6]);
            addMenuItem(owner.strings[9]);
            owner.canvas.setHud(owner.strings[0], "", -1);
            break;

         case 2:
            titleIndex = 3;
            addMenuItem(owner.strings[10]);
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         case 3:
            titleIndex = 5;
            addMenuItem(owner.strings[67]);
            addMenuItem(owner.strings[68]);
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         case 4:
            titleIndex = 6;
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         case 5:
            titleIndex = 6;
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         case 7:
            // in-game menu:
            titleIndex = 20;
            addMenuItem(owner.strings[7]);
            addMenuItem(owner.strings[5]);
            addMenuItem(owner.strings[3]);
            addMenuItem(owner.strings[13]);
            // The fifth row, which leads to the debug screen, is added only when bit 0 of
            // cheatBits is set.
            if ((owner.cheatBits & 1) != 0) {
               addMenuItem(owner.strings[14]);
            }
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         case 9:
            // sound setting:
            titleIndex = 10;
            addMenuItem(owner.strings[15]);
            addMenuItem(owner.strings[16]);
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         // States 10 and 16 share title 27 and rows 28 and 29, but update acts on them
         // differently.
         case 10:
            titleIndex = 27;
            addMenuItem(owner.strings[28]);
            addMenuItem(owner.strings[29]);
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         case 11:
            owner.canvas.setHud(owner.strings[0], "", -1);
            break;

         case 12:
            owner.canvas.setHud(owner.strings[0], "", -1);
            break;

         case 14:
            // Titles 67 and 68 are the same strings as the two rows of state 3 that open these
            // pages.
            titleIndex = 67;
            owner.canvas.setHud("", owner.strings[8], -1);
            break;

         case 15:
            titleIndex = 68;
            owner.canvas.setHud("", owner.strings[8], -1);
            break;

         case 16:
            titleIndex = 27;
            addMenuItem(owner.strings[28]);
            addMenuItem(owner.strings[29]);
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;

         // Row 0 restarts and row 1 continues, matching the selection cases in update.
         case 18:
            // saved game found:
            titleIndex = 70;
            addMenuItem(owner.strings[2]);
            addMenuItem(owner.strings[71]);
            owner.canvas.setHud(owner.strings[0], owner.strings[8], -1);
            break;
      } // end of switch
   }

   /**
    * Fills the screen black and prints free and total heap in units of 1000 bytes, then the
    * current level index 25 pixels lower.
    */
   static void drawDebug() {
      // monitor free app memory:
      int y = 10;
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, Blade.screenWidth, Blade.screenHeight);
      graphics.setColor(0xFFFFFF);
      graphics.setFont(smallFont);

      final Runtime runtime = Runtime.getRuntime();
      final String str = "Mem Free = " + (runtime.freeMemory() / 1000L) + "k" + " / " + (runtime.totalMemory() / 1000L) + "k";
      graphics.drawString(str, Blade.centerX, y, Graphics.TOP | Graphics.HCENTER);

      // game level:
      y += 25;
      graphics.drawString("Level #" + GameScene.levelIndex, Blade.centerX, y, Graphics.TOP | Graphics.HCENTER);
   }

   // exit screen, drawn once after the images have been released
   static void drawExitScreen() {
      // Clearing images makes this block run only once. After that, drawFrame cannot be used,
      // because it indexes images.
      if (owner.images != null) {
         // return some memory:
         owner.images = null;
         // Loading errors are swallowed here, so a failed load leaves that logo slot as it was.
         try {
            owner.logoImages[0] = Image.createImage("/mforma0.png");
            owner.logoImages[1] = Image.createImage("/mforma1.png");
         } catch (Exception e) {
         }

         // This block draws a single full-screen frame; later calls find images null and draw
         // nothing.
         graphics.setClip(0, 0, Blade.screenWidth, Blade.screenHeight);

         // clear background:
         graphics.setColor(0);
         graphics.fillRect(0, 0, Blade.screenWidth, Blade.screenHeight);

         graphics.drawImage(owner.logoImages[0], Blade.centerX, Blade.centerY, Graphics.VCENTER | Graphics.HCENTER);
         graphics.drawImage(owner.logoImages[1], Blade.centerX, Blade.centerY, Graphics.VCENTER | Graphics.HCENTER);

         graphics.setColor(0xffffff);
         graphics.setFont(owner.smallFont);

         graphics.drawString(Blade.copyrightText, Blade.centerX, Blade.centerY - 80, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(Blade.siteUrl, Blade.centerX, Blade.centerY + 80, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Only records the target; update counts transition from 1 to 4 before calling enterState with
    * nextState and nextArg. Sound 0 plays on each request.
    */
   static void startTransition(int nextState, int nextArg) {
      // items will fade out, then the new state is entered:
      transition = 1;
      Screens.nextState = nextState;
      Screens.nextArg = nextArg;
      owner.soundManager.playSound(0);
   }

   static void clearMenu() {
      // A fresh array each time, so old item strings are dropped; menuItemWidths is reused and
      // overwritten row by row.
      menuItems = new String[6 /* limited */];
      menuCount = 0;
   }

   static void addMenuItem(String item) {
      // A seventh or later item is dropped with a console message, which keeps both six-slot
      // arrays in range.
      if (menuCount == 6) {
         System.out.println("Too many menu items");
         return;
      }

      menuItems[menuCount] = item;
      menuItemWidths[menuCount] = 0;
      // Width is the sum of smallFont.charWidth over the characters, the same font drawMenu uses
      // for item text.
      for (int i = 0; i < item.length(); i++) {
         menuItemWidths[menuCount] += smallFont.charWidth(item.charAt(i));
      }
      menuCount++;
   }

   static void resetScroll() {
      scroll = 0;
      scrollMax = 0;
   }

   /**
    * Moves scroll by three quarters of delta per update while bit 4 or 8 of the keys is held, both
    * also part of the up and down selection masks, then clamps it to 0..scrollMax; for delta 128
    * the step is 128 - 32 = 96. scrollMax is negative when drawTextPage finds the text shorter
    * than the area, so it is raised to 0 first; otherwise the upper clamp would push scroll below
    * 0.
    */
   static void scrollBy(int delta) {
      int step = delta - (delta >> 2);
      if (scrollMax < 0) {
         scrollMax = 0;
      }

      if ((owner.keyStateCurrent & 4) != 0) {
         scroll = scroll - step;
      }
      if ((owner.keyStateCurrent & 8) != 0) {
         scroll = scroll + step;
      }

      if (scroll < 0) {
         scroll = 0;
      }
      if (scroll >= scrollMax) {
         scroll = scrollMax;
      }
   }

   // menu background and frame
   static void drawFrame() {
      // Clears the whole screen black before the three background images, so nothing from the
      // previous frame remains.
      graphics.setColor(0);
      graphics.setClip(0, 0, Blade.screenWidth, Blade.screenHeight);
      graphics.fillRect(0, 0, Blade.screenWidth, Blade.screenHeight);

      // draw background images:
      graphics.drawImage(owner.images[28], Blade.centerX - 50, Blade.centerY - 20, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(owner.images[29], Blade.centerX + 50, Blade.centerY - 80, Graphics.TOP | Graphics.HCENTER);
      // Reads owner.images, which drawExitScreen sets to null; render sends state 19 only to
      // drawExitScreen, so this is not reached there.
      graphics.drawImage(owner.images[5], Blade.centerX, Blade.screenHeight - 38 - 17, Graphics.TOP | Graphics.HCENTER);

      // title bar:
      graphics.setColor(102, 0, 0);
      graphics.fillRect(0, 0, Blade.screenWidth, 16);

      // blinking frame lines:
      if ((tick & 2) == 0) {
         graphics.setColor(0x9c0204);
      } else {
         graphics.setColor(0xcc0000);
      }
      graphics.fillRect(0, 16, Blade.screenWidth, 1);
      graphics.fillRect(0, 4, 2, 8);
      graphics.fillRect(Blade.screenWidth - 2, 4, 2, 8);
      graphics.fillRect(0, Blade.screenHeight - 4, Blade.screenWidth, 2);
      // Three grey stripes, four pixels apart, above the bottom line.
      graphics.setColor(0x333333);
      graphics.fillRect(0, Blade.screenHeight - 8, Blade.screenWidth, 2);
      graphics.fillRect(0, Blade.screenHeight - 12, Blade.screenWidth, 2);
      graphics.fillRect(0, Blade.screenHeight - 16, Blade.screenWidth, 2);
   }

   static void drawTitle() {
      if (titleIndex == -1) {
         return;
      }

      graphics.setFont(boldMediumFont);
      // Title red falls by 28 per step of the absolute transition: 216 at rest, 104 at transition
      // -4 right after enterState.
      int color = transition;
      if (color < 0) {
         color = -color;
      }
      // title darkens while a transition runs:
      graphics.setColor(216 - 28 * color, 0, 0);
      graphics.drawString(owner.strings[titleIndex], Blade.centerX, 2, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws the title and rows 23 pixels apart from menuTop, the selected row white and the rest
    * grey. While transition is nonzero a row shows as bars of its own width: three lines at
    * magnitude 1, one line at 2 and nothing at 3 or 4, so rows appear through -2, -1, 0 and vanish
    * through 1, 2, 3.
    */
   static void drawMenu() {
      int y = menuTop;
      int transitionLeft = transition;

      if (transitionLeft < 0) {
         transitionLeft = -transitionLeft;
      }

      // draw title:
      drawTitle();

      // draw menu items:
      graphics.setFont(smallFont);
      for (int i = 0; i < menuCount; i++) {
         if (i == selection) {
            graphics.setColor(0xffffff);
         } else {
            graphics.setColor(0x808080);
         }
         final int w = menuItemWidths[i];

         if (transitionLeft == 0) {
            graphics.drawString(menuItems[i], Blade.centerX, y, Graphics.TOP | Graphics.HCENTER);
         } else if (transitionLeft == 1) {
            // zoom out:
            graphics.fillRect(Blade.centerX - (w >> 1), y + 3, w, 1);
            graphics.fillRect(Blade.centerX - (w >> 1), y + 6, w, 1);
            graphics.fillRect(Blade.centerX - (w >> 1), y + 9, w, 1);
         } else if (transitionLeft == 2) {
            graphics.fillRect(Blade.centerX - (w >> 1), y + 6, w, 1);
         }
         y += 23;
      }
   }

   /**
    * Draws a scrolling text page: string textId is wrapped and centred into a clip starting at y
    * 20 with height screenHeight - 80, shifted up by scroll, then scrollMax is set and a scroll
    * bar is drawn at the right edge.
    */
   static void drawTextPage(final int textId) {
      final int areaHeight = Blade.screenHeight - 80;

      int textHeight, thumbLength;
      drawFrame();
      drawTitle();
      graphics.setColor(0xffffff);
      graphics.setClip(0, 20, Blade.screenWidth, areaHeight);
      // The returned line count gets one extra line of room at the end; x 5 and width screenWidth
      // - 20 leave the right edge for the bar, and maxLen 999 lets every line through.
      textHeight = drawWrappedText(owner.strings[textId], smallFont, 5, 20 - scroll, Blade.screenWidth - 20, 999, 0, smallFont.getHeight(), 1, false) + 1;
      // Example: 20 lines at font height 13 give textHeight 21, 273 pixels, and with an area of
      // 128 a scrollMax of 145.
      scrollMax = textHeight * smallFont.getHeight() - areaHeight;
      // Thumb length is the area scaled by visible over total height: 128 * 128 / 13 / 21 = 60 in
      // the same example, capped at the area for short texts.
      thumbLength = (areaHeight * areaHeight) / smallFont.getHeight() / textHeight;
      if (thumbLength > areaHeight) {
         thumbLength = areaHeight;
      }
      // scroll bar:
      graphics.setClip(0, 0, Blade.screenWidth, Blade.screenHeight);
      graphics.setColor(0xff0000);
      graphics.drawRect(Blade.screenWidth - 8, 20, 6, areaHeight);
      // Thumb:
      int thumbY = 20 + (scroll * areaHeight) / (textHeight * smallFont.getHeight());
      graphics.setColor(0x990000);
      // Inset by 2 pixels at each end inside the track.
      graphics.fillRect(Blade.screenWidth - 6, thumbY + 2, 3, thumbLength - 4);
   }

   // draws text wrapped at spaces and '\' (hard break); align: 0 left, 1 centered, 2 right.
   // Returns the number of lines.
   static int drawWrappedText(String str, Font f, int x, int y, int width, int maxLen, int skipLines, int lineHeight, int align, boolean shadow) {
      // Each pass finds how many characters fit within width, stopping early at a backslash; if
      // the rest of the string fits it is drawn and the count returned. Otherwise it backs up to a
      // space or backslash, draws the part before it, drops that character and continues. Example:
      // ab cd\ef in a wide area draws ab cd, then ef, and returns 2.
      int brPos;
      int centerX = x + (width >> 1);
      int lastY = y;
      int curLine = 0;

      graphics.setFont(f);
      // One 'A' width is held back as a margin, which also shifts right-aligned text left by that
      // much.
      width -= f.charWidth('A');

      // Stops when the text is used up or maxLen lines past the skipped ones are reached; each
      // pass cuts the string just after the break character.
      for (; str.length() > 0 && curLine - skipLines < maxLen; str = str.substring(brPos + 1), curLine++) {
         brPos = 0;
         // The scan below stops when the pixel sum reaches width, at the string end or at a
         // backslash, leaving brPos on the first character not taken.
         int curLen = str.length();
         // find the largest substring length that fits into a line, stopping at a hard break:
         for (int cx = 0; cx < width && brPos < curLen && str.charAt(brPos) != '\\'; cx += f.charWidth(str.charAt(brPos)), brPos++) {
         }

         // the remaining characters fit, draw them and finish:
         if (brPos == curLen) {
            // A last line that falls inside skipLines is not drawn but is still counted in the
            // result.
            if (skipLines == 0) {
               switch (align) {
                  case 0:
                     if (!shadow) {
                        graphics.drawString(str, x, lastY, Graphics.TOP | Graphics.LEFT);
                     } else {
                        drawShadowText(str, x, lastY, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  case 1:
                     if (!shadow) {
                        graphics.drawString(str, centerX, lastY, Graphics.TOP | Graphics.HCENTER);
                     } else {
                        drawShadowText(str, centerX, lastY, Graphics.TOP | Graphics.HCENTER);
                     }
                     break;
                  case 2:
                     if (!shadow) {
                        graphics.drawString(str, x + width, lastY, Graphics.TOP | Graphics.RIGHT);
                     } else {
                        drawShadowText(str, x + width, lastY, Graphics.TOP | Graphics.RIGHT);
                     }
                     break;
               }
            }
            curLine++;
            return curLine;
         }

         // search back for the whitespace or hard break at which to break:
         for (; brPos > 0; brPos--) {
            // The search starts at brPos itself, so a space or backslash right where the scan
            // stopped is used directly.
            char ch = str.charAt(brPos);
            if (ch == ' ' || ch == '\\') {
               break;
            }
         }

         if (skipLines > 0) {
            skipLines--;
         } else {
            if (brPos != 0) {
               switch (align) {
                  case 0:
                     if (!shadow) {
                        graphics.drawString(str.substring(0, brPos), x, lastY, Graphics.TOP | Graphics.LEFT);
                     } else {
                        drawShadowText(str.substring(0, brPos), x, lastY, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  case 1:
                     if (!shadow) {
                        graphics.drawString(str.substring(0, brPos), centerX, lastY, Graphics.TOP | Graphics.HCENTER);
                     } else {
                        drawShadowText(str.substring(0, brPos), centerX, lastY, Graphics.TOP | Graphics.HCENTER);
                     }
                     break;
                  case 2:
                     if (!shadow) {
                        graphics.drawString(str.substring(0, brPos), x + width, lastY, Graphics.TOP | Graphics.RIGHT);
                     } else {
                        drawShadowText(str.substring(0, brPos), x + width, lastY, Graphics.TOP | Graphics.RIGHT);
                     }
                     break;
               }
            }
            // Only drawn lines advance y; skipped lines leave the first visible line at the given
            // y.
            lastY += lineHeight;
         }
      }
      return curLine;
   }

   /**
    * Leaves the graphics colour white after drawing.
    */
   static void drawShadowText(String str, int x, int y, int align) {
      graphics.setColor(0x000000);
      graphics.drawString(str, x + 1, y + 1, align);
      graphics.setColor(0xffffff);
      graphics.drawString(str, x, y, align);
   }
}

/*
 * Draws and drives the front-end screens: a splash title, a logo, the main menu, the settings
 * list, two help pages, and the about and credits pages. It also owns a small bitmap-font
 * renderer. The integer screenState picks what paint() draws and how key presses are handled.
 * Choosing New game or Load game builds a CityScreen, runs it on its own thread, and then forwards
 * painting and keys to it while screenState is 1. menuSelection holds both the cursor of each menu
 * and the value chosen for each setting, and the settings screen reads those values straight from
 * it. The bitmap renderer maps each character to a slice of one font strip image through the
 * glyphSourceX and glyphAdvance tables.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for every non-game screen; its Runnable run() method is the repaint loop for screen 3.
 */
public class MainMenuCanvas extends FullScreenCanvas implements Runnable {
   
   //core color scheme values
   /** Base background color (used to fill clean screen background) */
   public int bgColor;
   
   /** Text color */
   public int textColor;
   
   /** Text color of the highlighted menu row */
   public int highlightColor;
   
   /** Default text color */
   public int defaultTextColor;
   
   public int tickCounter;
   
   /** Shadow color */
   private int shadowColor;
   
   private int accentBlue;
   
   public int accentRed;
    
    public int action;
    
    /** Currently active CityBuilder instance */
    public CityBuilder builder;
    
    /** Bitmap font images */
    public Image fontImages[] = new Image[1];
   
    /** x-position of each glyph in the font image */
    public short[][] glyphSourceX = new short[1][55];
    
    /** Width of each glyph (determines cliprect) */
    public short[][] glyphAdvance = new short[1][55];
    
    /** Height of a text line of the system font */
    public int lineHeight[] = new int[1];
    
    /** Height of a bitmap font glyph */
    public int glyphHeight[] = new int[1];
    
    /** Menu strings, indexed by screen */
    public String[][] menuItems = new String[10][];
    
    /** Selected item, indexed by screen */
    public int[] menuSelection = new int[10];
    
    /** The game screen and its thread */
    public CityScreen world;
    public Thread worldThread;
    /**
     * Set to true by the Load game entry and to false by New game, just before the CityScreen is
     * created.
     */
    public boolean loadGame = false;
   
    public boolean bBusy = false;
    
    /** Current screen */
    public int screenState;

    public String statusText;
    
    public int stepCounter;
    
    public int imageIndexCache = 0;
    
   /**
    * The constructor sets this to true; when it is false, run() starts loadPhase at 1 instead of
    * 0.
    */
   public boolean skipIntro;
    
    /** Index of the title image */
    public int splashIndex = 1;
    
    public int defaultIndex = 2;
   
    /** The run loop continues while this is at most 3 */
    public int loadPhase;
    
    public int runMode = -1;

    public int animStep = 0;

    public int timeoutFrames = 0;

    public int runState = 1;

    public int lastKey = 0;

    public int lastAction = 0;

    /**
     * Set to 0 when a game starts or when screen 1 is confirmed, and to 1 when screen 2 is
     * confirmed.
     */
    public int subIndex;
    
    /** Text-input string */
    public String inputText ;
    
    public int scrollDir;
    
    /** Default menu padding */
    public byte menuPadding
      = 8;
    
    /** Soft keys */
    public int leftSoftKey = 9, rightSoftKey = 10;
    
    /** Pixel offset of the scrollable help text */
    public int scrollOffset;
    
    /** Absolute height of the scrollable help text */
    public int contentHeight;
    
    /** Height of the visible part of the help text */
    public int viewHeight;

   /**
    * Has three slots, but only the one at splashIndex is filled, by loadSplash(); the painters
    * catch the NullPointerException while that slot is still empty.
    */
   public Image splashImages[];
   
    /** Help page shown: 0 keys, 1 game description */
    public int helpPageIndex = 1;
   
   /**
    * Default constructor
    * @param midlet CityBuilder instance
    */
   public MainMenuCanvas(CityBuilder midlet)
   {
      // These key codes replace the field defaults of 9 and 10; KEYPRESSED compares raw key codes
      // against them before any game-action mapping.
      this.leftSoftKey = 21;
      this.rightSoftKey = 22;
      
      // Fonts must load here, before anything reads lineHeight[0], because the menu and help
      // layout divide and step by it.
      loadFonts();      
      
      this.bgColor = 2705779;
      this.tickCounter = 0;
      this.textColor = 16762673;
      this.highlightColor = 2705779;
      
      this.defaultTextColor = this.textColor;
      this.shadowColor = 0x333333;
      this.accentBlue = 0xff;
      this.accentRed = 0xff3300;
      this.action = 0;
      this.inputText = "";
      
      // Screen 10 has no branch in paint() or handleKeyAction(), so nothing is drawn until another
      // state is set.
      this.screenState = 10;
      this.scrollDir = 0;
      this.statusText = "";
      this.stepCounter = 0;

      this.loadPhase = 0;
      // With skipIntro true, run() leaves loadPhase at 0.
      this.skipIntro = true;
      
      this.builder = midlet;
      
      // The splash image itself is loaded later by loadSplash().
      this.splashImages = new Image[3];
   }
   
   /**
    * Sets up current application's menus
    */
   public void initMenuText()
   {
      // Must run before the first paint or key press, because the painters and adjustOption read
      // menuItems[0].length and menuItems[5].length. Slots 2 to 4 hold the possible values of each
      // setting, slot 5 holds one row per setting, and slot 6 holds the two help pages.
      menuItems[0]    = new String[6];
      
      menuItems[2]    = new String[3];
      menuItems[3]    = new String[3];
      menuItems[4]    = new String[2];
      menuItems[5]    = new String[3];

      menuItems[0][0] = "New game";
      menuItems[0][1] = "Load game";
      menuItems[0][2] = "Help";
      menuItems[0][3] = "Settings";
      menuItems[0][4] = "About";
      menuItems[0][5] = "Quit";

      menuItems[2][0] = "Easy game";
      menuItems[2][1] = "Normal game";
      menuItems[2][2] = "Hard game";

      menuItems[3][0] = "Slow time";
      menuItems[3][1] = "Normal time";
      menuItems[3][2] = "Fast time";
      menuItems[4][0] = "Sound on";
      menuItems[4][1] = "no sound";
      
      // Row labels for the settings screen. Only their count matters for layout, because
      // paintOptionsList shows menuItems[i+2] at the value chosen in menuSelection[i+2].
      menuItems[5][0] = menuItems[2][0];
      menuItems[5][1] = menuItems[3][0];
      menuItems[5][2] = menuItems[4][1];
      menuItems[6] = new String[2];
      menuItems[6][0] = "Keys left, right, up, down are used for moving "
            + "around the map. Keys * and # are used to change active building "
            + "tool. Key 0 changes the game mode (build, info, scroll, zoom). "
            + "Use phones soft keys to enter the report or options menu. "
            + "If soft keys doesn't work, use keys 1 and 3 instead. "
            + "Use key 5 (or joystick click) to initiate action (build, get info, change mode from zoom to normal).";
      menuItems[6][1] = "City Builder is a strategy game for mobile phones that "
            + "puts you in a seat of your favorite mayor. Entering your name "
            + "and name of the city you want to build the game will start. "
            + "The game has different buildings you can build: bus station, park, "
            + "entertainment, villa, house, business center, business building, "
            + "light industry, heavy industry, hi-tech industry, water reservoir, "
            + "power station, police station, hospital and school. Each building "
            + "type has its own price, build time, revenue\u2026 City income is controlled "
            + "by tax rate which can be changed from 3% to 25%. As a good mayor "
            + "you have to watch for the citizen unrest and lower the taxes sometimes. "
            + "Of course, police will help you to create a peaceful place, but not always. "
            + "Your citizens may be ill and spread diseases, so help them building hospitals. "
            + "Educated people will bring your city more income, so invest in your future "
            + "by building schools all around the city. Create buildings wisely and allow your people "
            + "to communicate. Roads will help your people to easily travel from home to work "
            + "and malls on the weekends. Remember, house with a good driveway is worth more that "
            + "a house without one. Of course, every building needs power station and water to "
            + "function properly. Select positions of power stations and water reservoirs and "
            + "create industry around them to get higher production rate. "
            + "But, watch out for the pollution, it will take your funds away because "
            + "it needs to be cleaned. Some of the buildings will collapse after 30 years of use, "
            + "so be prepared for some more costs. ";

   }
   
   /**
    * Loads the title image
    */
   public void loadSplash()
   {
      try {
         // The header height is fixed here even when the image fails to load, so the layout below
         // the header does not depend on the image.
         TextRenderer.headerHeight = 52;
         // An IOException is swallowed and leaves the slot null, which paintLogo and
         // paintBackground handle by catching the exception.
         this.splashImages[splashIndex] = Image.createImage("/img/naslov.png");
      } catch(IOException ex) {
      }
   }
   
   /**
    * Performs default operation for current menu option
    * */
   public void activateSelection() {
        // Acts on the current screen. Main menu entries switch screens or start a game. Screens 1
        // to 3 jump to other screens. Screen 5 cycles the value of the highlighted setting, and
        // screens 20 and 21 step through about, then credits, then back to the menu.
        if(screenState == 0) {
            
            if(menuSelection[0] == 0) {
                // The previous CityScreen is dropped and a collection requested before a new one
                // is built, so two worlds are never held at once.
                this.world = null;
                System.gc();
                
                loadGame = false;
                subIndex = 0;
                // screenState becomes 1 while world is still null, so the repaint shows the
                // "Creating world..." text until the CityScreen exists.
                screenState = 1;
                repaint();

                // The new screen starts in its own state 50, and this canvas reads its started
                // flag below.
                this.world = new CityScreen(this);
                world.screenState = 50;
                
                worldThread = new Thread(world);
                // Keeps calling start() until the thread reports that it is alive.
                while(!worldThread.isAlive()) {
                    worldThread.start();
                }
                // Wait until the game thread has started
                while(!world.started) {
                    System.currentTimeMillis();
                }
            }
            else if(menuSelection[0] == 1) {
                // Same start-up sequence as New game, except that loadGame is set to true.
                this.world = null;
                System.gc();
                loadGame = true;
                subIndex = 0;
                
                screenState = 1;
                repaint();

                this.world = new CityScreen(this);
                world.screenState = 50;
                
                worldThread = new Thread(world);
                while(!worldThread.isAlive()) {
                    worldThread.start();
                }
                while(!world.started) {
                    System.currentTimeMillis();
                }

            }
            else if(menuSelection[0] == 2) {
                // The help page always opens scrolled to the top.
                screenState = 6;
                scrollOffset = 0;
            }
            else if(menuSelection[0] == 3) {
              screenState = 5;
            }
            else if(menuSelection[0] == 4) {
                screenState = 20;
            }
            else if(menuSelection[0] == (menuItems[0].length - 1)) {
                builder.quit();
            }
            
        
        }
        else if(screenState == 1) {
                    // States 1, 2 and 3 lead to states 5, 5 and 4; screen 4 falls through with no
                    // change.
                    subIndex = 0;
                    screenState = 5;
                }
                else if(screenState == 2) {
                    
                    subIndex = 1;
                    screenState = 5;
                }
                else if(screenState == 3) {
                    
                    screenState = 4;
                }
                else if(screenState != 4) {
                    // menuSelection[5] is the highlighted row, and that row's value index wraps
                    // around its list. For example, time at 2 ("Fast time") becomes 3, which is at
                    // least the length 3, so it wraps to 0 ("Slow time").
                    if(screenState == 5) {
                        if(menuSelection[5] == 0) {
                            menuSelection[2]++;
                            if(menuSelection[2] >= menuItems[2].length)
                                menuSelection[2] = 0;
                        }
                        if(menuSelection[5] == 1) {
                            menuSelection[3]++;
                            if(menuSelection[3] >= menuItems[3].length)
                                menuSelection[3] = 0;
                        }
                        if(menuSelection[5] == 2) {
                            menuSelection[4]++;
                            if(menuSelection[4] >= menuItems[4].length)
                                menuSelection[4] = 0;
                        }
                    }
                    else if(screenState == 20) {
                        screenState = 21;
                    }
                    else if(screenState == 21) {
                        screenState = 0;
                    }
                }
    }
    
    /**
     * Moves the selection or scrolls the current screen
     * @param index Current screen
     * @param dir Increment/decrement amount (practically always +-1)
     */
    public void adjustOption(int index, int dir) {
        // Called with dir of -1 for UP and +1 for DOWN. Screens 0 and 5 move the cursor with
        // wrap-around, screen 6 scrolls the help text by one text line, and all other screens are
        // left alone.
        if(index == 1 || index == 2 || index == 3 || index == 33) {
            // nothing to adjust on these screens
        }
        else if(index == 5) {
            // Wraps both ways. With 3 rows, moving up from 0 gives -1, which becomes 2, and moving
            // down from 2 gives 3, which becomes 0.
            menuSelection[index] += dir;
            if(menuSelection[index] < 0) {
                menuSelection[index] = menuItems[5].length -1;
            }
            if(menuSelection[index] > (menuItems[5].length - 1)) {
                menuSelection[5] = 0;
            }
        }
        else if(index == 0) {
            menuSelection[index] += dir;
            if(menuSelection[index] < 0) {
                menuSelection[index] = menuItems[index].length -1;
            }
            if(menuSelection[index] > (menuItems[index].length - 1)) {
                menuSelection[index] = 0;
            }
        }
        else if(index == 6) {
            // Clamps the offset to the range 0 to contentHeight minus viewHeight. For example,
            // with contentHeight 300 and viewHeight 200, an offset of 110 leaves 190 visible,
            // which is less than 200, so the offset becomes 100. When the text is shorter than the
            // view, the offset stays at 0.
            scrollOffset += dir * lineHeight[0];
            if(scrollOffset < 0) {
                scrollOffset = 0;
            }
            if(contentHeight - scrollOffset < viewHeight) {
                scrollOffset = Math.max(0, contentHeight - viewHeight);
            }
        }
    }
    
    /**
     * @param keyCode Code of the pressed key.
     */
    public void KEYPRESSED(int keyCode)
    {
        
        // Key entry point for this canvas; every path ends in a repaint.
        boolean bDone = false;
        // The splash title screen ignores all keys.
        if(screenState == 15) {
            return;
        }
        
        // The game screen handles its own keys
        if(screenState == 1) {
            world.KEYPRESSED(keyCode);
            repaint();
            return;
        }
        
        // Soft keys are matched by raw code before getGameAction, so on devices where they also
        // map to a game action they are handled only once.
        if(keyCode == leftSoftKey || keyCode == rightSoftKey) {
            handleKeyAction(keyCode);
            repaint();
            return;
        }
        
        // Only UP, DOWN and FIRE act on the menu screens; LEFT and RIGHT change anything only on
        // screen 2.
        switch(getGameAction(keyCode)) {
            case UP:
                adjustOption(screenState, -1);
                bDone = true;
                break;
            case LEFT:
                if(screenState == 1) {
                    bDone = true;
                }
                else if(screenState == 2) {
                    // LEFT and RIGHT on screen 2 flip menuSelection[2] between 0 and 1 only, even
                    // though menuItems[2] has three entries.
                    menuSelection[2]--;
                    if(menuSelection[2] < 0) {
                        menuSelection[2] = 1;
                    }
                    bDone = true;
                }
                break;
            case RIGHT:
                if(screenState == 1) {
                    bDone = true;
                }
                else if(screenState == 2) {
                    menuSelection[2]++;
                    if(menuSelection[2] > 1) {
                        menuSelection[2] = 0;
                    }
                    bDone = true;
                }
                break;
            case DOWN:
                adjustOption(screenState, 1);
                bDone = true;
                break;
            case FIRE:
                activateSelection();
                bDone = true;
                break;
        }
        
        // Key 5 acts as FIRE only when no game action above has already handled the press, so a
        // device mapping 5 to FIRE does not trigger the selection twice.
        if(!bDone) {
            if(keyCode == KEY_NUM5) {
                activateSelection();
                bDone = true;
            }
        }
        
        repaint();
    }
   
   /**
    * Reacts to the soft keys
    * @param keyCode Key that was pressed
    */
   private void handleKeyAction(int keyCode) {
      // The left soft key leaves the screen (quitting the application from the main menu), and the
      // right one confirms; on help, the right key instead swaps the page.
      if (this.screenState == 0) {
            if(keyCode == leftSoftKey) {
                builder.quit();
            }
            else{
                activateSelection();
            }
	  }
      else if(screenState == 5) {
            if(keyCode == leftSoftKey) {
                screenState = 0;
            }
            else{
                activateSelection();
            }
        }
        else if(screenState == 6) {
            if(keyCode == leftSoftKey) {
                screenState = 0;
            }
            else{
                // Switching pages resets the scroll, because contentHeight differs between the two
                // pages.
                scrollOffset = 0;
                if(this.helpPageIndex == 0) {
                    helpPageIndex = 1;
                }
                else {
                    helpPageIndex = 0;
                }
            }
        }
        else if (this.screenState == 20
                || this.screenState == 21) {
            if(keyCode == leftSoftKey) {
                screenState = 0;
            }
            else{
                activateSelection();
            }
        }
   }
   
   /**
    * Repaints the user interface
    * @param g Off-screen graphics
    */
   public void paint(Graphics g) {
      // The font is set first because the system-font text helpers measure with g.getFont().
      // States without a branch here, such as 10, paint nothing.
      g.setFont(TextRenderer.fontSmall);
      
      if (screenState == 0) {
            paintMainScreen(g);
      }
      if (screenState == 1) {
            // world is null in the short window after activateSelection sets state 1 and before it
            // builds the CityScreen.
            if (world == null) {
                g.setColor(this.bgColor);
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(this.textColor);
                this.drawText(g, "Creating world...", this.getWidth() / 2, this.getHeight() / 2 - this.lineHeight[0] / 2, 0);
            }
            else {
                world.paint(g);
            }
      }
      if (screenState == 5) {
            paintMainScreen(g);
      }
      if (screenState == 6) {
            paintHelp(g);
      }
      if (screenState == 15) {
            paintSplashTitle(g);
      }
      if (screenState == 16) {
            paintLogo(g);
      }
      if (screenState == 20) {
            paintAbout(g);
      }
      if (screenState == 21) {
            paintCredits(g);
      }
    }

    
    /**
     * Paints the built-in help screen
     * @param g Off-screen graphics
     */
    public void paintHelp(Graphics g) {
    	// Draws the selected help page as wrapped, scrolled text below the header, then records
    	// the content and view heights that adjustOption(6, ...) uses to clamp scrolling.
    	int line = 0;
      //Paint background
      g.setColor(bgColor);       
      g.setClip(0, 0, getWidth(), getHeight());
      g.fillRect(0, 0, getWidth(), getHeight());
      paintBackground(g);
      
      g.setColor(textColor);
      line = TextRenderer.headerHeight + lineHeight[0];
      // The clip limits the text to the area between the header and the soft-key strip, so lines
      // scrolled above the top are hidden.
      g.setClip(5, line, getWidth() - 20, getHeight() - 20 - line);
      int helpLines = 0;
      if(this.helpPageIndex == 0) {
          // The text is drawn scrollOffset pixels higher than the top of the area, and the return
          // value is treated as a count of lines.
          helpLines = TextRenderer.drawWrapped(g, this.menuItems[6][0], 5, line - scrollOffset, getWidth() - 25, 0);
      }
      else {
          helpLines = TextRenderer.drawWrapped(g, this.menuItems[6][1], 5, line - scrollOffset, getWidth() - 25, 0);
      }
      // These values are refreshed only on paint, so a scroll key uses the heights from the last
      // frame drawn.
      contentHeight = helpLines * lineHeight[0];
      viewHeight = getHeight() - 20 - line;
      
      g.setClip(0, 0, getWidth(), getHeight());
      // The thumb position is computed from scrollOffset over the scrollable range, contentHeight
      // minus viewHeight.
      paintScrollbar(g, getWidth() - 10, line, viewHeight, scrollOffset,
            scrollOffset + viewHeight, contentHeight - viewHeight, scrollOffset);
      if(this.helpPageIndex == 0) {
          paintSoftKeys(g, "menu", "game");
      }
      else {
          paintSoftKeys(g, "menu", "keys");
      }
      
    }
    
    /**
     * Three centered lines start one line below the header; the right soft key leads to the
     * credits through activateSelection.
     */
    public void paintAbout(Graphics g)
    {
        //Paint background
        g.setColor(bgColor);       
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        paintBackground(g);
        
        g.setColor(textColor);
        
        int line = TextRenderer.headerHeight + lineHeight[0];
        drawText(g, "Copyright 2005.", getWidth()/2, line, 0);
        line += lineHeight[0];
        drawText(g, "Example Games, Croatia", getWidth()/2, line, 0);
        line += lineHeight[0];
        drawText(g, "www.games.example", getWidth()/2, line, 0);
        line += lineHeight[0];
        paintSoftKeys(g, "menu", "next");
    }
    
    /**
     * Two title-and-name pairs are separated by one blank line; both soft keys return to the main
     * menu.
     */
    public void paintCredits(Graphics g)
    {
        //Paint background
        g.setColor(bgColor);       
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        paintBackground(g);
        
        g.setColor(textColor);
        
        int line = TextRenderer.headerHeight + lineHeight[0];
        drawText(g, "Programming:", getWidth()/2, line, 0);
        line += lineHeight[0];
        drawText(g, "Jane Doe", getWidth()/2, line, 0);
        line += lineHeight[0];
        line+= lineHeight[0];
        drawText(g, "Graphics:", getWidth()/2, line, 0);
        line += lineHeight[0];
        drawText(g, "John Roe", getWidth()/2, line, 0);
        line += lineHeight[0];
        paintSoftKeys(g, "menu", "menu");
    }
   
    /**
     * Paints the presenter line on a plain background.
     * @param g Graphics
     */
    public void paintSplashTitle(Graphics g)
    {
        //Paint background
        g.setColor(bgColor);       
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(textColor);
        // Shown in state 15, during which KEYPRESSED ignores all input.
        drawText(g, "Example Games presents", getWidth()/2, getHeight()/2 - (this.lineHeight[0] / 2), 0);
    }

   /**
    * Paints the title image, or the game name if the image is missing.
    * @param g Graphics
    */
   public void paintLogo(Graphics g)
    {
        //Paint background
        g.setColor(bgColor);       
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(textColor);
        //if paint logo fails, at least paint something readable
        try {
            // If loadSplash failed or was never called, the null image throws here and the game
            // name is drawn as text instead.
            g.drawImage(this.splashImages[this.splashIndex], getWidth()/2, getHeight()/2 -(splashImages[this.splashIndex].getHeight()) / 2, (Graphics.HCENTER|Graphics.TOP));
        }
        catch(NullPointerException e){
            drawText(g, "City Builder", getWidth()/2, getHeight()/2 - (this.lineHeight[0] / 2), 0);
        }
    }
    
    /**
     * Shared backdrop: a full fill, then the title image centered at the top, then a rule along y
     * equal to headerHeight that separates the header from the content.
     */
    public void paintBackground(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        //paint background to the uttermost edge
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        try{ 
            // A missing title image is skipped silently, leaving only the fill and the rule.
            g.drawImage(splashImages[splashIndex], getWidth()/2, 0, (Graphics.HCENTER|Graphics.TOP));
        }
        catch(NullPointerException e){}
        
        g.setColor(textColor);
        g.drawLine(0, TextRenderer.headerHeight, getWidth() - 1, TextRenderer.headerHeight);
    }

    /**
     * Paints a vertical scrollbar
     * @param g Graphics
     * @param x X coordinate of the control
     * @param y Y coordinate of the control
     * @param length Length of the control
     * @param start First line index relative to entire list
     * @param end Last line index relative to entire list
     * @param total Absolute number of lines in the list
     * @param current Currently selected widget
     */
    public void paintScrollbar(Graphics g, int x, int y, int length, int start, int end, int total, int current) {
        // Maps current into the range 0 to total as a percentage, then into pixels. For example,
        // with total 6 (reduced to 5) and current 2, the result is 40 percent, which is 40 pixels
        // of a 100-pixel track.
        if(total > 1) {
            total--;
        }
        
        int offset = (current * 100 / total);
        offset = (length * offset)/100;
        
        g.setColor(textColor);
        g.setClip(0, 0, getWidth(), getHeight());
        
        g.drawLine(x, y, x, y + length);
        
        g.fillArc(x - 3, y + offset, 6, 6, 0, 360);
    }

    /**
     * Paints the main menu or the settings list
     */
    public void paintMainScreen(Graphics g)
    {
        // Both screens share the background and differ only in the list drawn; the header height
        // serves as the top of the list area.
        int xOffset = 0, yOffset = 5;
        
        paintBackground(g);
        
        // Assigned to a byte without a cast, so TextRenderer.headerHeight must itself be a
        // byte-typed constant.
        byte lineInc = TextRenderer.headerHeight;
        
        if(screenState == 0) {
            paintMenuList(g, xOffset, yOffset, lineInc);
        }
		  if(screenState == 5) {
            paintOptionsList(g, xOffset, yOffset, lineInc);
        }  
    }
    
    /**
     * Paints the main menu list
     * @param offsetX Left padding
     * @param offsetY Vertical padding
     * @param lineInc Top of the list area
     */
    public void paintMenuList(Graphics g, int offsetX, int offsetY, int lineInc)
    {
        // Shows a window of at most maxOptions rows that keeps the selection on screen. For
        // example, with maxOptions 4 and selection 5 of 6 items, firstOption is max(5-3, 0) = 2
        // and lastOption is min(6, 6) = 6, so rows 2 to 5 are shown.
        int yValue,i,
        
            //Count of how many options we draw
            maxOptions = (getHeight() - lineInc - menuPadding*2) / lineHeight[0],
                
        textY = TextRenderer.headerHeight,
        
        //Idx of first option to show
        firstOption = Math.max(menuSelection[screenState] - (maxOptions - 1), 0),
        
        //Idx of last option to show
        lastOption = Math.min(firstOption + maxOptions, menuItems[0].length),
        //Center point
        screenCX = getWidth() / 2;
       
        //Start at top
        yValue = textY + 12;
        
        //Render options
        for(i = firstOption; i < lastOption; i++, yValue += lineHeight[0])   {
            g.setColor(textColor);
            // The selected row gets a bar in the text color, inset by (menuPadding-1)*2 = 14
            // pixels on each side, and its label is drawn in highlightColor on top of the bar.
            if(i == menuSelection[0]) {
                g.setColor(textColor);
                g.fillRect((menuPadding-1) * 2, yValue, getWidth() - (menuPadding-1) * 2 * 2, this.lineHeight[0]);
                g.setColor(highlightColor);
            }
            
            drawText(g, menuItems[0][i], screenCX, yValue, 0);
        }
        
        // The track height follows the last row drawn, because yValue has already moved past it.
        paintScrollbar(g, this.getWidth() - 10, textY + menuPadding, (yValue - textY) + menuPadding*2, firstOption, lastOption, menuItems[0].length, menuSelection[0]);
        paintSoftKeys(g, "quit", "select");
    }
	 /**
     * Paints the settings list
     * @param offsetX Left padding
     * @param offsetY Vertical padding
     * @param lineInc Top of the list area
     */
    public void paintOptionsList(Graphics g, int offsetX, int offsetY, int lineInc)
    {
        // Lays out the settings rows like paintMenuList, but row i shows the current value of
        // setting i rather than a fixed label. For example, row 1 with menuSelection[3] equal to 2
        // shows "Fast time".
        int yValue,i,
        
            //Count of how many options we draw
            maxOptions = (getHeight() - lineInc - menuPadding*2) / lineHeight[0],
                
        textY = TextRenderer.headerHeight,
        
        //Idx of first option to show
        firstOption = Math.max(menuSelection[screenState] - (maxOptions - 1), 0),
        
        //Idx of last option to show
        lastOption = Math.min(firstOption + maxOptions, menuItems[5].length),
        //Center point
        screenCX = getWidth() / 2;
       
        //Start at top
        yValue = textY + 12;
        
        //Render options
        for(i = firstOption; i < lastOption; i++, yValue += lineHeight[0])   {
            g.setColor(textColor);
            if(i == menuSelection[5]) {
                g.setColor(textColor);
                g.fillRect((menuPadding-1) * 2, yValue, getWidth() - (menuPadding-1) * 2 * 2, this.lineHeight[0]);
                g.setColor(highlightColor);
            }
			// Each setting shows its currently chosen value
			drawText(g, menuItems[i+2][menuSelection[i+2]], screenCX, yValue, 0);
        }
        
        paintScrollbar(g, this.getWidth() - 10, textY + menuPadding, (yValue - textY) + menuPadding*2, firstOption, lastOption, menuItems[5].length, menuSelection[5]);
        paintSoftKeys(g, "menu", "change");
    }
    
    /**
     * Paints the two soft key labels at the bottom corners
     * @param g Graphics
     * @param left Left soft key label
     * @param right Right soft key label
     */
    public void paintSoftKeys(Graphics g, String left, String right) {
        // The clip is reset because earlier painters, such as the help text, leave a narrower one.
        // The boxes extend past the screen edges so only their inner borders show, and the labels
        // use the bitmap font centered 25 pixels from each side.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        drawTextCentered(g, left, 25, getHeight() - 6, 0);
        drawTextCentered(g, right, getWidth() - 25, getHeight() - 6, 0);
    }
    
    /**
     * Writes a message to the application output
     * @param message Message to display
     */
    public void log(String message)  {
        System.out.println(message);
    }

    /**
     * Repaint loop
     */
    public void run()
    {
        // Runs on its own thread. It loops while loadPhase is at most 3 and repaints twice, about
        // 200 ms apart, on each pass while screenState is 3.
        if(!skipIntro) {
            loadPhase = 1;
        }
        this.timeoutFrames = 10;
        this.runState = 1;
        this.runMode = 0;
        // Nothing in this class changes loadPhase after this point.
        while(loadPhase <= 3) {
            if(screenState == 3) {
                long startTime = System.currentTimeMillis();
                repaint();
                // Busy-wait 200 ms between repaints
                while(System.currentTimeMillis() - startTime < 200L) {
                }
                repaint();
            }
        }
        
        if(skipIntro) {
        }
    }
    
    /**
     * Fills the left edge of each of the 55 glyphs in the font strip, in index order: 26 letters,
     * then 10 digits, then punctuation. The advance of each glyph is derived from these edges.
     */
    private void initGlyphTables()
    {
        int i = -1;
        int ii = 0;
        glyphSourceX[ii][++i] = 0;
        glyphSourceX[ii][++i] = 7;
        glyphSourceX[ii][++i] = 14;
        glyphSourceX[ii][++i] = 21;
        glyphSourceX[ii][++i] = 28;
        glyphSourceX[ii][++i] = 35;
        glyphSourceX[ii][++i] = 42;
        glyphSourceX[ii][++i] = 49;
        glyphSourceX[ii][++i] = 56;
        glyphSourceX[ii][++i] = 59;
        glyphSourceX[ii][++i] = 66;
        glyphSourceX[ii][++i] = 73;
        glyphSourceX[ii][++i] = 80;
        glyphSourceX[ii][++i] = 89;
        glyphSourceX[ii][++i] = 96;
        glyphSourceX[ii][++i] = 103;
        glyphSourceX[ii][++i] = 110;
        glyphSourceX[ii][++i] = 117;
        glyphSourceX[ii][++i] = 124;
        glyphSourceX[ii][++i] = 131;
        glyphSourceX[ii][++i] = 138;
        glyphSourceX[ii][++i] = 145;
        glyphSourceX[ii][++i] = 152;
        glyphSourceX[ii][++i] = 161;
        glyphSourceX[ii][++i] = 168;
        glyphSourceX[ii][++i] = 175;
        glyphSourceX[ii][++i] = 182;
        glyphSourceX[ii][++i] = 189;
        glyphSourceX[ii][++i] = 193;
        glyphSourceX[ii][++i] = 200;
        glyphSourceX[ii][++i] = 207;
        glyphSourceX[ii][++i] = 214;
        glyphSourceX[ii][++i] = 221;
        glyphSourceX[ii][++i] = 228;
        glyphSourceX[ii][++i] = 235;
        glyphSourceX[ii][++i] = 242;
        glyphSourceX[ii][++i] = 249;
        glyphSourceX[ii][++i] = 252;
        glyphSourceX[ii][++i] = 255;
        glyphSourceX[ii][++i] = 258;
        glyphSourceX[ii][++i] = 261;
        glyphSourceX[ii][++i] = 264;
        glyphSourceX[ii][++i] = 271;
        glyphSourceX[ii][++i] = 278;
        glyphSourceX[ii][++i] = 284;
        glyphSourceX[ii][++i] = 291;
        glyphSourceX[ii][++i] = 298;
        glyphSourceX[ii][++i] = 304;
        glyphSourceX[ii][++i] = 309;
        glyphSourceX[ii][++i] = 314;
        glyphSourceX[ii][++i] = 321;
        glyphSourceX[ii][++i] = 329;
        glyphSourceX[ii][++i] = 336;
        glyphSourceX[ii][++i] = 344;
        glyphSourceX[ii][++i] = 352;
        
        //Each glyph is as wide as the distance to the next glyph's start
        for(i = 1; i < glyphSourceX[ii].length; i++) {
            // Each width is the distance to the next glyph's start. For example, index 8 starts at
            // 56 and index 9 at 59, so glyph 8 is 3 pixels wide; index 0 is 7 - 0 = 7.
            glyphAdvance[ii][i-1] = (short)(glyphSourceX[ii][i] - glyphSourceX[ii][i-1]);
        }
        //Last character
        glyphAdvance[ii][glyphSourceX[ii].length -1] = 3;
    }
    
    /**
     * Called from the constructor. A missing font image is swallowed, and the tables are still
     * built, so measuring keeps working.
     */
    public void loadFonts()
   {
      try {
         // Slot 0 is the only font; every glyph call here passes font index 0.
         this.fontImages[0] = Image.createImage("/fonts/0.png");
      }
      catch(IOException ex) {
      }
         
         glyphHeight[0] = 6;
         initGlyphTables();
         
         // Line spacing for system-font text comes from the small font, not from the 6-pixel
         // bitmap glyphs.
         lineHeight[0] = TextRenderer.fontSmall.getHeight();
   }
     
   /**
    * Always anchors at top-left, whatever is passed as anchor, and returns the pixel width in the
    * graphics context's current font.
    */
   public int drawTextLeft(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      
      return g.getFont().stringWidth(text);
   }
   
   /**
    * Always anchors at top-center, whatever is passed as anchor, so x is the horizontal middle of
    * the text.
    */
   public int drawText(Graphics g, String text, int x, int y, int anchor) {      
      g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
      
      return g.getFont().stringWidth(text);
   }
   
   /**
    * Walks the text as drawBitmapText does but draws nothing, and returns the total advance.
    * Spaces count as 7 pixels here but as 4 in drawBitmapText, so centered text with spaces lands
    * further left than a drawn width would suggest.
    */
   public int measureBitmapText(Graphics g, String text, int x, int y, int fontIndex)
   {
      int currentImageWidth;
      
      int currentx = x;
      
      byte[] currStr;
      
      currentImageWidth = 0;

      //Force uppercase
      currStr = text.toUpperCase().getBytes();

      // Each step first adds the previous glyph's width. For "AB", A is at x with width 7 and B is
      // at x+7 with width 7, so the method returns 14; an empty string returns 0.
      for (int i=0; i < currStr.length; i++) {
         
         //Increment x position
         currentx += currentImageWidth;
               
         if (currStr[i] != ' ')
         {
            //Measure only, nothing is drawn
            currentImageWidth = drawGlyph(currStr[i], g, currentx , y, fontIndex, false);
         }
         else
         {
            // (default space)
            currentImageWidth = 7;
         }

      }
   
      return currentx + currentImageWidth - x;
   }
   
   
   
   /**
    * Draws uppercase text one glyph at a time, left to right from x, and returns the pixel width
    * drawn. Each glyph call leaves the clip set to that glyph.
    */
   public int drawBitmapText(Graphics g, String text, int x, int y, int fontIndex)
   {
      int currentImageWidth;
      
      int currentx = x;
      
      byte[] currStr;
      
      currentImageWidth = 0;

      //Force uppercase
      currStr = text.toUpperCase().getBytes();

      for (int i=0; i < currStr.length; i++) {
         
         //Increment x position
         currentx += currentImageWidth;
               
         if (currStr[i] != ' ')
         {
            currentImageWidth = drawGlyph(currStr[i], g, currentx , y, fontIndex, true);
         }
         else
         {
            // (default space)
            currentImageWidth = 4;
         }

      }
   
      return currentx + currentImageWidth - x;
   }
   public int drawBitmapTextRight(Graphics g, String text, int x, int y, int fontIndex)
   {
      // Draws text so that it ends at x; the y passed to the measure is ignored because nothing is
      // drawn there.
      int width = measureBitmapText(g, text, x, -20, fontIndex);
      drawBitmapText(g, text, x - width, y, fontIndex);
   
      return width;
   }
   public int drawTextCentered(Graphics g, String text, int x, int y, int fontIndex)
   {
      // Centers text on x using its measured width, so drawn and measured spacing can differ when
      // the text contains spaces.
      int width = measureBitmapText(g, text, x, -20, fontIndex);
      drawBitmapText(g, text, x - (width/2), y, fontIndex);
   
      return width;
   }
   
   /**
    * Turns a character byte into a glyph index and returns that glyph's width. When draw is true,
    * it also paints the glyph by clipping to a one-glyph cell and shifting the font strip left by
    * the glyph's offset.
    */
   public int drawGlyph(byte chr, Graphics g, int x, int y, int fontIndex, boolean draw) {
      int charIndex = -1;
      int glyphWidth = 4;
      boolean isLetter = false;
      
      // Uppercase letters map from A=0 to Z=25. Every other byte except a backslash takes the
      // digit path, where '0' is 26 and '9' is 35.
      if (chr >= 'A' && chr != '\\') {
        charIndex = chr - 'A';
        isLetter = true;
      }
        else{
            //Digits follow the 26 letters
            charIndex = 26 + (chr - '0');
        }

      // Punctuation in the switch replaces the digit-path index with a fixed one, from 36 to 54.
      if (!isLetter) {
         switch (chr)
         {
            case '!':
               charIndex = 40;
               break;
            case '?':
               charIndex = 41;
               break;
            case '\\':
               charIndex = 43;
               break;
            case '/':
               charIndex = 42;
               break;
            case '+':
               charIndex = 44;
               break;
            case '-':
               charIndex = 45;
               break;
            case '*':
               charIndex = 46;
               break;
            case '(':
               charIndex = 47;
               break;
            case ')':
               charIndex = 48;
               break;
            case '=':
               charIndex = 49;
               break;
            case '#':
               charIndex = 50;
               break;
            case '$':
               charIndex = 51;
               break;
            case '%':
               charIndex = 52;
               break;
            case '&':
               charIndex = 53;
               break;
            case '\'':
               charIndex = 54;
               break;
            case ':':
               charIndex = 37;
               break;
            case ';':
               charIndex = 36;
               break;
            case ',':
               charIndex = 38;
               break;
            case '.':
               charIndex = 39;
               break;
            default:
               break;
         }
      }
      
      // A negative index, such as from a character below '0' that is not in the switch, draws
      // nothing and returns the default width of 4.
      if (charIndex >= 0) {
         glyphWidth = glyphAdvance[fontIndex][charIndex];
         short sourceX = glyphSourceX[fontIndex][charIndex];
         if (draw) {
            // For 'B' (index 1, source x 7, width 7), the strip is drawn at x-7 and clipped to x
            // through x+6, so only that glyph shows.
            g.setClip(x, y, glyphWidth, glyphHeight[fontIndex]);
            
            g.drawImage(fontImages[fontIndex], x - sourceX, y, 0);
         }
      }
      
      return glyphWidth;
      }

}

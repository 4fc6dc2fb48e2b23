/*
 * Runs one city-building session on a 50 by 50 tile grid: run loads sprites and building tables,
 * collects the mayor and city names, then advances a day counter about every two seconds while
 * paint draws the screen chosen by screenState. KEYPRESSED routes each key by screenState to
 * cursor, menu, report and letter-grid helpers, and activateSelection spends funds to place or
 * demolish buildings. Tile state lives in parallel [y][x] arrays: tileType holds 0 for empty or
 * building type plus 10, buildProgress steps through 0, 50 and 100 as refreshCoverage ages each
 * building, and tileFlags carries power and water bits. computeLandValue and computeBuildingStats
 * derive value, tax, upkeep, pollution and population figures for the info box and overview maps.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so run can drive the game clock on its own thread; that thread, key handling
 * and paint all read and write the same fields.
 */
public class CityScreen extends FullScreenCanvas implements Runnable {
    /**
     * Owning canvas: supplies soft-key codes, colours, glyph and line heights and text drawing,
     * and holds menuSelection (index 2 is the starting-funds level, 3 the speed, 4 is also saved).
     * Its screenState must stay 1 for run to keep looping.
     */
    public MainMenuCanvas midlet;
    /**
     * Map size in tiles; the per-tile arrays below are sized from these values as the fields
     * initialise, so changing them later resizes nothing. They must stay at most 127 because
     * cursorX and cursorY are bytes, and overview maps draw at 100 / mapWidth pixels per tile, 2
     * for 50.
     */
    public byte mapWidth = (byte) 50;
    public byte mapHeight = (byte) 50;
    /**
     * Construction stage per tile: 0 early, 50 past half the type's lifetime, 100 complete.
     * refreshCoverage advances it, and value, upkeep and the overview maps only count tiles at
     * 100.
     */
    public byte[][] buildProgress = new byte[this.mapHeight][this.mapWidth];
    /**
     * Value of currentDay when the tile's building was placed; refreshCoverage measures age from
     * it and the info box turns it back into a calendar date.
     */
    public int[][] buildDay = new int[this.mapHeight][this.mapWidth];
    /**
     * Reset to zero whenever a tile is placed or the map is cleared.
     */
    public short[][] buildBonus = new short[this.mapHeight][this.mapWidth];
    /**
     * Supply bits per tile, changed only through setFlag and clearFlag, which add and subtract
     * rather than OR, so a bit may be set only when clear and cleared only when set.
     */
    public byte[][] tileFlags = new byte[this.mapHeight][this.mapWidth];
    /**
     * 0 marks an empty, buildable tile; a building is stored as its TYPE_ index plus 10, so a road
     * is 11 and a house 16, and tests like > 10 mean the tile holds a placed building. Values
     * below 10 are drawn straight from images[type].
     */
    public byte[][] tileType = new byte[this.mapHeight][this.mapWidth];
    /**
     * Bit values held in tileFlags; refreshCoverage sets FLAG_POWER and FLAG_WATER around
     * completed power stations and reservoirs, and demolish removes them.
     */
    public byte FLAG_POWER = (byte) 1;
    public byte FLAG_WATER = (byte) 2;
    public byte FLAG_BIT2 = (byte) 4;
    public byte FLAG_BIT3 = (byte) 8;
    public byte FLAG_BIT4 = (byte) 16;
    /**
     * Tile edge in pixels when zoomed. tileWidth and tileHeight copy either this pair or the
     * normal pair when Zoom is toggled, and start at the zoomed size to agree with zoomed being
     * true.
     */
    public byte zoomTileWidth = (byte) 40;
    public byte zoomTileHeight = (byte) 40;
    public byte tileWidth = (byte) 40;
    public byte tileHeight = (byte) 40;
    public byte normalTileWidth = (byte) 20;
    public byte normalTileHeight = (byte) 20;
    /**
     * Width of one building button in the option-bar strip and of the arrow boxes at each end;
     * barHeight is the strip's height, which drawMap also keeps free below the map in Use mode.
     */
    public byte buttonWidth = (byte) 20;
    public byte barHeight = (byte) 20;
    /**
     * Map tile under the selection box, kept within 0..mapWidth-1 and 0..mapHeight-1 by
     * moveMapCursor so it is always a valid array index.
     */
    public byte cursorX = (byte) 0;
    public byte cursorY = (byte) 0;
    /**
     * Selects what paint draws and what keys do: 0 map, 1 options menu, 10 report menu, 2 to 8
     * overview maps, 9 report list, 20 and 21 name entry, 30 and 31 end letters, 50 wait message,
     * 51 visit screen.
     */
    public byte screenState = (byte) 0;
    public String cityName = "Citypolis";
    public boolean started = false;
    /**
     * Sprite table indexed by the IMG_ constants below and, for tileType values under 10, by the
     * tile type itself; filled by loadResources.
     */
    public Image[] images;
    public byte IMG_VAST = (byte) 0;
    public byte IMG_RESERVED = (byte) 1;
    public byte IMG_ARROWS = (byte) 2;
    public byte IMG_OPTIONBAR = (byte) 3;
    public byte IMG_COMPLETED = (byte) 4;
    public byte IMG_COMPLETED_SMALL = (byte) 5;
    public byte IMG_ROAD = (byte) 6;
    public byte IMG_ICONS = (byte) 7;
    public byte IMG_SPARE = (byte) 8;
    public byte IMG_ROAD_SMALL = (byte) 9;
    public byte IMG_ICONS_SMALL = (byte) 10;
    /**
     * Column offsets into the construction strips: drawTile shifts the image left by offset times
     * tileWidth, column 0 for progress 0 and column 1 for progress 50.
     */
    public byte SPRITE_OFFSET_NONE = (byte) 0;
    public byte SPRITE_OFFSET_HALF = (byte) 1;
    /**
     * Wall-clock milliseconds at game start; the game date is startTime + currentDay * dayMillis,
     * formatted by formatDate.
     */
    public long startTime;
    /**
     * Days elapsed in the game; run adds 1, 2 or 4 per tick depending on the speed setting.
     */
    public int currentDay;
    /**
     * Current date as dd.mm.yyyy; lastDate is the one already processed, so coverage and report
     * checks run once per date change rather than every loop pass.
     */
    public String currentDate = "";
    public String lastDate = "";
    public String yearText = "";
    public String displayYear = "";
    /**
     * Month numbers 1 to 12 parsed from currentDate; comparing them detects a new month for the
     * quarterly report.
     */
    public int currentMonth = 0;
    public int lastMonth = 0;
    /**
     * Clock switch: run adds days only while true; menus, name entry, saving, uploading and
     * reports set it false.
     */
    public boolean timeRunning = true;
    /**
     * Money balance; it can go negative, and run ends the game with the out-of-money letter once
     * it drops below -5000.
     */
    public long funds;
    /**
     * Tax percentage used by computeBuildingStats; adjustTax keeps it between 3 and 25.
     */
    public byte taxRate = (byte) 14;
    /**
     * Per-type tables indexed by the TYPE_ constants: display name, purchase cost and build
     * lifetime in days, all filled by loadResources with 17 entries.
     */
    public String[] buildingNames;
    public String[] actionNames;
    public short[] buildingCosts;
    public byte[] buildingLifetime;
    /**
     * Building type indices into the tables above; tileType stores them plus 10. TYPE_DYNAMITE is
     * the demolish tool and is never placed on a tile.
     */
    public byte TYPE_DYNAMITE = (byte) 0;
    public byte TYPE_ROAD = (byte) 1;
    public byte TYPE_BUS_STATION = (byte) 2;
    public byte TYPE_PARK = (byte) 3;
    public byte TYPE_ENTERTAINMENT = (byte) 4;
    public byte TYPE_VILLA = (byte) 5;
    public byte TYPE_HOUSE = (byte) 6;
    public byte TYPE_BUSINESS_CENTER = (byte) 7;
    public byte TYPE_BUSINESS_BUILDING = (byte) 8;
    public byte TYPE_LIGHT_INDUSTRY = (byte) 9;
    public byte TYPE_HEAVY_INDUSTRY = (byte) 10;
    public byte TYPE_HITECH_INDUSTRY = (byte) 11;
    public byte TYPE_WATER_RESERVOIR = (byte) 12;
    public byte TYPE_POWER_STATION = (byte) 13;
    public byte TYPE_POLICE_STATION = (byte) 14;
    public byte TYPE_HOSPITAL = (byte) 15;
    public byte TYPE_SCHOOL = (byte) 16;
    /**
     * Selected TYPE_ in Use mode, cycled with star and pound and wrapping over all 17 entries,
     * dynamite at 0 included.
     */
    public int buildIndex = 0;
    /**
     * Current map tool, an ACTION_ index cycled by key 0 through Use, Info, Scroll and Zoom.
     */
    public int actionIndex = 0;
    public byte ACTION_USE = (byte) 0;
    public byte ACTION_INFO = (byte) 1;
    public byte ACTION_SCROLL = (byte) 2;
    public byte ACTION_ZOOM = (byte) 3;
    /**
     * Chooses the large or small sprite strips in drawTile and, through tileWidth, how many cells
     * drawMap fits on screen.
     */
    public boolean zoomed = true;
    /**
     * Toggled from the options menu and stored in saves as 1 or 0.
     */
    public boolean autoFunds = false;
    /**
     * Two-line notice shown in the bottom panel instead of the tool text while message1 is
     * non-empty; the next non-soft key clears it.
     */
    public String message1 = "";
    public String message2 = "";
    /**
     * Milliseconds in one game day, 24 hours, used to turn day counts into calendar dates.
     */
    public long dayMillis = 86400000L;
    /**
     * Info overlay on the map; set by Info mode on a built tile and closed by whichever key comes
     * next.
     */
    public boolean showInfo = false;
    public String pendingText = "";
    /**
     * Soft-key codes copied from the canvas at construction; they open the menus or, on the name
     * screens, delete and confirm.
     */
    public int leftKeyCode;
    public int rightKeyCode;
    public boolean menuOpen = false;
    /**
     * Menu texts: row 0 is the options menu (right soft key, state 1), row 1 the report menu (left
     * soft key, state 10); menuIndex points into the open row.
     */
    public String[][] menuItems;
    public int menuIndex = 0;
    /**
     * Visible grid size in cells, recomputed by each map paint; moveMapCursor uses it as the
     * Scroll step and refreshCoverage to size its scan window. Both stay 0 until the map has been
     * painted once.
     */
    public int cellsAcross;
    public int cellsDown;
    public int mapOriginX;
    /**
     * Side in tiles of the square a power station or reservoir covers; half of it, 8, is taken on
     * each side of the building.
     */
    public byte supplySize = (byte) 16;
    /**
     * Three band colours, low to high, for the pollution, land value and population maps and their
     * legend.
     */
    public int[] legendColors = new int[3];
    /**
     * Lines listed in state 9; reportIndex is the highlighted one, scrolled with wraparound.
     */
    public String[] reportLines;
    public int reportIndex;
    /**
     * Text shown by drawMessageScreen while screenState is 50.
     */
    public String waitMessage = "";
    public int spareCount = 0;
    public String uploadReply = "";
    /**
     * Letter-grid selection: column 0 to 12 and row 0 or 1, so row * 13 + col picks one of A to Z.
     */
    public int keyboardCursorCol = 0;
    public int keyboardCursorRow = 0;
    /**
     * Letters typed so far on the name screens, at most 10.
     */
    public StringBuffer nameBuffer = new StringBuffer();
    /**
     * Mayor name; it keeps this default if the name screen is confirmed with nothing typed.
     */
    public String mayorName = "Mayor";
    /**
     * Menu state, 1 or 10, to go back to when fire is pressed on an overview map or the report
     * list.
     */
    public byte returnState = (byte) 0;
    public int mapOriginY;
    /**
     * run ends the game as a win once this exceeds 99 percent of the tiles, 2475 for a 50 by 50
     * map.
     */
    public int builtCount = 0;
    public long lastPaintTime = 0;
    /**
     * Final screen, 30 or 31, once run has ended the game, otherwise 0; Continue in either menu
     * returns here instead of to the map.
     */
    public byte endState = (byte) 0;
    public int collapsedX = -1;
    public int collapsedY = -1;
    public long population = 0;
    public boolean isBusy = false;

    /**
     * Stores the owning canvas and copies its soft-key codes; images and tables are not loaded
     * until run.
     */
    public CityScreen(MainMenuCanvas mc) {
        this.midlet = mc;
        this.leftKeyCode = this.midlet.leftSoftKey;
        this.rightKeyCode = this.midlet.rightSoftKey;
    }

    /**
     * Routes one key press. An open info box swallows the key. Soft keys, except on the end
     * letters and the wait screen, either edit names or pause time and open a menu. All other keys
     * clear any notice, apply direction keys by screenState, then handle number, star and pound
     * keys unless fire already took the press.
     */
    public void KEYPRESSED(int keyCode) {
        int action = getGameAction(keyCode);
        boolean consumed = false;
        if (this.showInfo) {
            this.showInfo = false;
        } else if ((keyCode == this.leftKeyCode || keyCode == this.rightKeyCode) && this.screenState != (byte) 30 && this.screenState != (byte) 31 && this.screenState != (byte) 50) {
            // soft keys edit the name on the entry screens, otherwise they open the menus
            if (this.screenState == (byte) 20 || this.screenState == (byte) 21) {
                handleTextKey(keyCode);
                return;
            }
            // Opening either menu pauses the clock; the right soft key opens options (1), the left
            // the report menu (10), and returnState remembers which one for the overview screens.
            this.menuOpen = true;
            this.timeRunning = false;
            if (keyCode == this.leftKeyCode) {
                this.screenState = (byte) 10;
                this.returnState = (byte) 10;
            }
            if (keyCode == this.rightKeyCode) {
                this.screenState = (byte) 1;
                this.returnState = (byte) 1;
            }
            // Each menu opens on its first entry, Continue.
            this.menuIndex = 0;
        } else {
            // Any ordinary key dismisses a pending notice before it acts.
            if (this.message1.length() > 0) {
                setMessage("", "");
            }
            switch (action) {
                case UP:
                    // Arrow keys act per screen: map cursor on 0, menu selection on 1 and 10,
                    // report scrolling on 9, letter cursor on 20 and 21; left and right on the
                    // report menu change the tax instead.
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(0, -1);
                    }
                    if (this.screenState == (byte) 1 || this.screenState == (byte) 10) {
                        moveMenuSelection(-1);
                    }
                    if (this.screenState == (byte) 9) {
                        scrollReport(-1);
                    }
                    if (this.screenState == (byte) 20 || this.screenState == (byte) 21) {
                        moveKeyboardCursor(0, -1);
                    }
                    break;
                case LEFT:
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(-1, 0);
                    }
                    if (this.screenState == (byte) 10) {
                        adjustTax(-1);
                    }
                    if (this.screenState == (byte) 20 || this.screenState == (byte) 21) {
                        moveKeyboardCursor(-1, 0);
                    }
                    break;
                case RIGHT:
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(1, 0);
                    }
                    if (this.screenState == (byte) 10) {
                        adjustTax(1);
                    }
                    if (this.screenState == (byte) 20 || this.screenState == (byte) 21) {
                        moveKeyboardCursor(1, 0);
                    }
                    break;
                case DOWN:
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(0, 1);
                    }
                    if (this.screenState == (byte) 1 || this.screenState == (byte) 10) {
                        moveMenuSelection(1);
                    }
                    if (this.screenState == (byte) 9) {
                        scrollReport(1);
                    }
                    if (this.screenState == (byte) 20 || this.screenState == (byte) 21) {
                        moveKeyboardCursor(0, 1);
                    }
                    break;
                case FIRE:
                    // Fire marks the press handled so that, where the device maps key 5 to FIRE,
                    // the key-5 branch below does not run activateSelection a second time.
                    activateSelection();
                    consumed = true;
                    break;
                default:
                    break;
            }
            if (!consumed) {
                // Diagonal moves on 1, 3, 7 and 9 act only on the map, but the key is marked
                // handled in every state.
                if (keyCode == KEY_NUM1) {
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(-1, -1);
                    }
                    consumed = true;
                }
                if (keyCode == KEY_NUM3) {
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(1, -1);
                    }
                    consumed = true;
                }
                if (keyCode == KEY_NUM7) {
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(-1, 1);
                    }
                    consumed = true;
                }
                if (keyCode == KEY_NUM9) {
                    if (this.screenState == (byte) 0) {
                        moveMapCursor(1, 1);
                    }
                    consumed = true;
                }
                if (keyCode == KEY_NUM5) {
                    activateSelection();
                    consumed = true;
                }
                // Key 0 cycles the map tool in any state, wrapping from Zoom back to Use.
                if (keyCode == KEY_NUM0) {
                    this.actionIndex++;
                    if (this.actionIndex >= this.actionNames.length) {
                        this.actionIndex = 0;
                    }
                    consumed = true;
                }
                // Star and pound step the building choice backwards and forwards, only in Use
                // mode; for example star at index 0 wraps to 16, the school.
                if (keyCode == KEY_STAR) {
                    if (this.actionIndex == this.ACTION_USE) {
                        this.buildIndex--;
                        if (this.buildIndex < 0) {
                            this.buildIndex = this.buildingNames.length - 1;
                        }
                    }
                    consumed = true;
                }
                if (keyCode == KEY_POUND) {
                    if (this.actionIndex == this.ACTION_USE) {
                        this.buildIndex++;
                        if (this.buildIndex >= this.buildingNames.length) {
                            this.buildIndex = 0;
                        }
                    }
                    consumed = true;
                }
            }
            // Only this branch requests a repaint.
            this.midlet.repaint();
        }
    }

    /**
     * Soft keys on the name screens: left deletes the last letter, right confirms. Confirming the
     * mayor name moves to the city-name screen with the letter cursor back on A; confirming the
     * city name starts the clock on the map. An empty buffer keeps the existing name.
     */
    private void handleTextKey(int keyCode) {
        if (keyCode == this.leftKeyCode) {
            if (this.nameBuffer.length() > 0) {
                this.nameBuffer.deleteCharAt(this.nameBuffer.length() - 1);
            }
        } else if (this.screenState == (byte) 20) {
            if (this.nameBuffer.length() > 0) {
                this.mayorName = this.nameBuffer.toString();
            }
            // A fresh buffer makes the city-name screen start empty.
            this.nameBuffer = new StringBuffer();
            this.screenState = (byte) 21;
            this.keyboardCursorCol = 0;
            this.keyboardCursorRow = 0;
        } else if (this.screenState == (byte) 21) {
            if (this.nameBuffer.length() > 0) {
                this.cityName = this.nameBuffer.toString();
            }
            this.screenState = (byte) 0;
            this.menuOpen = false;
            this.timeRunning = true;
        }
    }

    /**
     * Columns wrap over the 13 letters of a row, so column 12 moved right becomes 0, while rows
     * stop at 0 and 1.
     */
    private void moveKeyboardCursor(int dx, int dy) {
        this.keyboardCursorCol += dx;
        if (this.keyboardCursorCol < 0) {
            this.keyboardCursorCol = 12;
        }
        if (this.keyboardCursorCol > 12) {
            this.keyboardCursorCol = 0;
        }
        this.keyboardCursorRow += dy;
        if (this.keyboardCursorRow < 0) {
            this.keyboardCursorRow = 0;
        }
        if (this.keyboardCursorRow > 1) {
            this.keyboardCursorRow = 1;
        }
    }

    /**
     * Acts only while the Tax row, menuIndex 1, is selected, and is called only from the report
     * menu. For example 24 + 1 gives 25, and 25 + 1 is clamped back to 25.
     */
    private void adjustTax(int d) {
        if (this.menuIndex == 1) {
            this.taxRate = (byte) (this.taxRate + d);
            if (this.taxRate < 3) {
                this.taxRate = (byte) 3;
            }
            if (this.taxRate > 25) {
                this.taxRate = (byte) 25;
            }
        }
    }

    /**
     * Wraps within the open menu, row 1 for the report menu and row 0 otherwise; up from index 0
     * in the 6-entry options menu lands on 5.
     */
    private void moveMenuSelection(int d) {
        this.menuIndex += d;
        int ms = 0;
        if (this.screenState == (byte) 10) {
            ms = 1;
        }
        if (this.menuIndex < 0) {
            this.menuIndex = this.menuItems[ms].length - 1;
        }
        if (this.menuIndex >= this.menuItems[ms].length) {
            this.menuIndex = 0;
        }
    }

    /**
     * Wraps the highlighted report line; down past the last line returns to 0.
     */
    private void scrollReport(int d) {
        this.reportIndex += d;
        if (this.reportIndex < 0) {
            this.reportIndex = this.reportLines.length - 1;
        }
        if (this.reportIndex >= this.reportLines.length) {
            this.reportIndex = 0;
        }
    }

    /**
     * Moves the map cursor and clamps it to the grid. In Scroll mode a step is a whole screen:
     * with 6 cells across, right from x 40 gives 46, and from x 47 gives 53, clamped to 49.
     */
    private void moveMapCursor(int dx, int dy) {
        // in scroll mode the cursor jumps a whole screen
        if (this.actionIndex == this.ACTION_SCROLL) {
            this.cursorX = (byte) (this.cursorX + (dx * this.cellsAcross));
            this.cursorY = (byte) (this.cursorY + (dy * this.cellsDown));
        } else {
            this.cursorX = (byte) (this.cursorX + dx);
            this.cursorY = (byte) (this.cursorY + dy);
        }
        // Clamping after the move keeps the cursor a valid index into the [y][x] arrays whatever
        // the step size.
        if (this.cursorX >= this.mapWidth) {
            this.cursorX = (byte) (this.mapWidth - 1);
        }
        if (this.cursorY >= this.mapHeight) {
            this.cursorY = (byte) (this.mapHeight - 1);
        }
        if (this.cursorX < 0) {
            this.cursorX = (byte) 0;
        }
        if (this.cursorY < 0) {
            this.cursorY = (byte) 0;
        }
    }

    /**
     * Fire or key 5: acts on the map tool, the selected menu entry or the current screen according
     * to screenState.
     */
    private void activateSelection() {
        if (this.screenState == (byte) 0) {
            // Use: an empty tile gets the selected building, while dynamite does nothing there; an
            // occupied tile can only be cleared with dynamite.
            if (this.actionIndex == this.ACTION_USE) {
                if (this.tileType[this.cursorY][this.cursorX] == (byte) 0) {
                    if (this.buildIndex != this.TYPE_DYNAMITE) {
                        placeBuilding(this.buildIndex, this.cursorX, this.cursorY, this.currentDay, false, false, (byte) 0, true);
                    }
                } else if (this.buildIndex == this.TYPE_DYNAMITE) {
                    demolish(this.cursorX, this.cursorY);
                } else {
                    setMessage("Use dinamite 1st", "to remove that");
                }
            } else if (this.actionIndex == this.ACTION_INFO) {
                // Info opens the overlay only on a placed building, tileType above 10.
                if (this.tileType[this.cursorY][this.cursorX] > (byte) 10) {
                    this.showInfo = true;
                }
            } else if (this.actionIndex == this.ACTION_ZOOM) {
                // Zoom swaps between 40 and 20 pixel tiles, so the next map paint fits fewer or
                // more cells.
                this.zoomed = !this.zoomed;
                if (this.zoomed) {
                    this.tileWidth = this.zoomTileWidth;
                    this.tileHeight = this.zoomTileHeight;
                } else {
                    this.tileWidth = this.normalTileWidth;
                    this.tileHeight = this.normalTileHeight;
                }
            }
        } else if (this.screenState == (byte) 1) {
            // Continue resumes the clock, unless the game has ended, in which case it goes back to
            // the final letter with time stopped.
            if (this.menuIndex == 0) {
                this.timeRunning = true;
                this.menuOpen = false;
                this.screenState = (byte) 0;
                if (this.endState != (byte) 0) {
                    this.screenState = this.endState;
                    this.timeRunning = false;
                    this.menuOpen = false;
                }
            }
            if (this.menuIndex == 1) {
                // Save and upload show the wait screen, then return to the map with the clock
                // paused and menuOpen set, handing this object to a worker thread; the notice text
                // is set before the thread starts.
                showWaitMessage("Saving game...");
                setMessage("Game", "Saved");
                this.timeRunning = false;
                this.menuOpen = true;
                this.screenState = (byte) 0;
                // StorageThread gets mode 1 here; run passes 0 when a saved game is to be loaded.
                new StorageThread(this, 1).start();
            }
            if (this.menuIndex == 2) {
                showWaitMessage("Uploading city...");
                setMessage("City", "Uploaded");
                this.timeRunning = false;
                this.menuOpen = true;
                this.screenState = (byte) 0;
                new UploadThread(this).start();
            }
            if (this.menuIndex == 3) {
                // Speed cycles the canvas's selection, wrapping by the length of its speed menu;
                // run reads it each loop as 1, 2 or 4 days per tick.
                this.midlet.menuSelection[3]++;
                if (this.midlet.menuSelection[3] >= this.midlet.menuItems[3].length) {
                    this.midlet.menuSelection[3] = 0;
                }
            }
            if (this.menuIndex == 4) {
                this.autoFunds = !this.autoFunds;
            }
            // Exit puts the canvas back in state 0, which also makes run's loop return on its next
            // check.
            if (this.menuIndex == 5) {
                this.midlet.screenState = (byte) 0;
                this.midlet.repaint();
            }
        } else if (this.screenState == (byte) 10) {
            if (this.menuIndex == 0) {
                this.timeRunning = true;
                this.menuOpen = false;
                this.screenState = (byte) 0;
                if (this.endState != (byte) 0) {
                    this.screenState = this.endState;
                    this.timeRunning = false;
                    this.menuOpen = false;
                }
            }
            // Report pauses time and starts a report worker; entries 3 to 9 open overview states 2
            // to 8. Fire on the Tax row does nothing.
            if (this.menuIndex == 2) {
                showWaitMessage("Preparing report...");
                startReport(false);
            }
            if (this.menuIndex == 3) {
                showWaitMessage("Preparing assets...");
                this.screenState = (byte) 2;
            }
            if (this.menuIndex == 4) {
                showWaitMessage("Preparing power...");
                this.screenState = (byte) 3;
            }
            if (this.menuIndex == 5) {
                showWaitMessage("Preparing water...");
                this.screenState = (byte) 4;
            }
            if (this.menuIndex == 6) {
                showWaitMessage("Preparing roads...");
                this.screenState = (byte) 5;
            }
            if (this.menuIndex == 7) {
                showWaitMessage("Preparing pollution...");
                this.screenState = (byte) 6;
            }
            if (this.menuIndex == 8) {
                showWaitMessage("Preparing land...");
                this.screenState = (byte) 7;
            }
            if (this.menuIndex == 9) {
                showWaitMessage("Preparing population...");
                this.screenState = (byte) 8;
            }
        } else if (this.screenState == (byte) 2 || this.screenState == (byte) 3 || this.screenState == (byte) 4 || this.screenState == (byte) 5 || this.screenState == (byte) 6 || this.screenState == (byte) 7 || this.screenState == (byte) 8 || this.screenState == (byte) 9) {
            // Any overview map or the report list returns to the menu it was opened from.
            this.screenState = this.returnState;
        } else if (this.screenState == (byte) 20 || this.screenState == (byte) 21) {
            // Appends the letter under the cursor, for example row 1, column 2 gives 13 + 2 = 15,
            // the letter P; input stops at 10 letters.
            if (this.nameBuffer.length() < 10) {
                this.nameBuffer.append((char) ((this.keyboardCursorRow * 13) + this.keyboardCursorCol + 'A'));
            }
        } else if (this.screenState == (byte) 30 || this.screenState == (byte) 31) {
            // On the end letters fire leaves to the main menu.
            this.midlet.screenState = (byte) 0;
            this.midlet.repaint();
        } else if (this.screenState == (byte) 51) {
            this.screenState = (byte) 1;
        }
    }

    /**
     * True when every bit of flag is set on the tile.
     */
    private boolean hasFlag(int x, int y, byte flag) {
        return (this.tileFlags[y][x] & flag) == flag;
    }

    /**
     * Subtracts the bit, so the caller must know it is set; clearing a clear bit would borrow from
     * the other bits.
     */
    private void clearFlag(int x, int y, byte flag) {
        this.tileFlags[y][x] -= flag;
    }

    /**
     * Adds the bit, so the caller must know it is clear; adding FLAG_POWER (1) twice gives 2,
     * which reads as FLAG_WATER.
     */
    private void setFlag(int x, int y, byte flag) {
        this.tileFlags[y][x] += flag;
    }

    /**
     * Sets the two-line bottom-panel notice; an empty first line hides it.
     */
    public void setMessage(String msg1, String msg2) {
        this.message1 = msg1;
        this.message2 = msg2;
    }

    /**
     * Clears a tile for the dynamite cost. That cost is 0, so the funds check fails only when
     * funds are negative. Only a placed building is charged, and demolishing a power station or
     * reservoir first removes its bit from the 16 by 16 square it covered. Type, progress and
     * build day are reset; flags on the tile itself are left as they are.
     */
    public void demolish(int x, int y) {
        if (this.funds >= this.buildingCosts[this.TYPE_DYNAMITE]) {
            if (this.tileType[y][x] > (byte) 10) {
                this.funds -= this.buildingCosts[this.TYPE_DYNAMITE];
                if (this.tileType[y][x] - 10 == this.TYPE_POWER_STATION || this.tileType[y][x] - 10 == this.TYPE_WATER_RESERVOIR) {
                    // remove the supply this building gave to its surroundings
                    int startX = Math.max(0, x - (this.supplySize / 2));
                    int startY = Math.max(0, y - (this.supplySize / 2));
                    int endX = Math.min(this.mapWidth, x + (this.supplySize / 2));
                    int endY = Math.min(this.mapHeight, y + (this.supplySize / 2));
                    for (int i = startY; i < endY; i++) {
                        for (int j = startX; j < endX; j++) {
                            if (this.tileType[y][x] - 10 == this.TYPE_POWER_STATION && hasFlag(j, i, this.FLAG_POWER)) {
                                clearFlag(j, i, this.FLAG_POWER);
                            }
                            if (this.tileType[y][x] - 10 == this.TYPE_WATER_RESERVOIR && hasFlag(j, i, this.FLAG_WATER)) {
                                clearFlag(j, i, this.FLAG_WATER);
                            }
                        }
                    }
                }
            }
            // Reached for any tile while funds allow, so the tile becomes empty whether or not it
            // held a building.
            this.tileType[y][x] = (byte) 0;
            this.buildProgress[y][x] = (byte) 0;
            this.buildDay[y][x] = 0;
            return;
        }
        // Only reached when funds are negative.
        setMessage("Not enough funds!", "");
    }

    /**
     * Places type at (x, y) as type + 10 with progress 0 and the given build day. With costs true
     * the price is taken from funds first, and placement is refused with a notice if funds are
     * short; a house, costing 3000, needs funds of at least 3000.
     */
    private void placeBuilding(int type, int x, int y, int day, boolean inst, boolean road, byte level, boolean costs) {
        if (costs) {
            if (this.funds >= this.buildingCosts[type]) {
                this.tileType[y][x] = (byte) (type + 10);
                this.buildProgress[y][x] = (byte) 0;
                this.buildDay[y][x] = day;
                this.buildBonus[y][x] = (short) 0;
                this.funds -= this.buildingCosts[type];
            } else {
                setMessage("Not enough funds!", "");
            }
        } else {
            this.tileType[y][x] = (byte) (type + 10);
            this.buildProgress[y][x] = (byte) 0;
            this.buildDay[y][x] = day;
            this.buildBonus[y][x] = (short) 0;
        }
    }

    /**
     * Scores a tile: 40 for power, 20 for water, 5 for each road and 10 for each bus station in
     * the 3 by 3 block around it, the tile itself included and clipped at map edges, plus one
     * point per 100 days of age. A powered, watered tile with two road neighbours, 250 days old,
     * scores 40 + 20 + 10 + 2 = 72.
     */
    public short computeLandValue(int x, int y) {
        short score = (short) 0;
        if (hasFlag(x, y, this.FLAG_POWER)) {
            score = (short) (0 + 40);
        }
        if (hasFlag(x, y, this.FLAG_WATER)) {
            score = (short) (score + 20);
        }
        int startX = Math.max(0, x - 1);
        int startY = Math.max(0, y - 1);
        int endX = Math.min(this.mapWidth - 1, x + 1);
        int endY = Math.min(this.mapHeight - 1, y + 1);
        for (int i = startY; i <= endY; i++) {
            for (int j = startX; j <= endX; j++) {
                if (this.tileType[i][j] - 10 == this.TYPE_ROAD || this.tileType[i][j] - 10 == this.TYPE_BUS_STATION) {
                    if (this.tileType[i][j] - 10 == this.TYPE_ROAD) {
                        score = (short) (score + 5);
                    }
                    if (this.tileType[i][j] - 10 == this.TYPE_BUS_STATION) {
                        score = (short) (score + 10);
                    }
                }
            }
        }
        // Age is currentDay - buildDay integer-divided by 100, so it adds nothing for the first 99
        // days.
        short score2 = (short) (score + ((short) (((short) (this.currentDay - ((short) this.buildDay[y][x]))) / 100)));
        // The score is computed first but returned only for a complete building; anything
        // unfinished scores 0.
        if (this.buildProgress[y][x] != 100) {
            return (short) 0;
        }
        return score2;
    }

    /**
     * Returns six figures for a tile: [0] land value, [1] value, [2] tax, [3] upkeep, [4]
     * pollution, [5] population. For a complete house with land value 72 and 14 percent tax: value
     * 3000 * 72 / 100 / 5 = 432, tax 432 * 14 / 100 = 60 then / 6 = 10, upkeep 3000 * 2 / 100 / 4
     * = 15, pollution 72 / 20 = 3, population 72 * 18 = 1296.
     */
    public int[] computeBuildingStats(int x, int y) {
        int landValue = computeLandValue(x, y);
        int[] result = new int[6];
        result[0] = landValue;
        if (this.tileType[y][x] < (byte) 10) {
            result[1] = 0;
        } else {
            // Value scales the purchase cost by land value taken as a percentage.
            result[1] = (this.buildingCosts[this.tileType[y][x] - 10] * landValue) / 100;
        }
        result[1] = result[1] / 5;
        // Tax is taxRate percent of value, then raised 30 percent for business and hi-tech, 20
        // percent for heavy industry and 10 percent for light industry and villas.
        result[2] = (result[1] * this.taxRate) / 100;
        if (this.tileType[y][x] - 10 == this.TYPE_BUSINESS_BUILDING || this.tileType[y][x] - 10 == this.TYPE_BUSINESS_CENTER || this.tileType[y][x] - 10 == this.TYPE_HITECH_INDUSTRY) {
            result[2] = (result[2] * 13) / 10;
        }
        if (this.tileType[y][x] - 10 == this.TYPE_LIGHT_INDUSTRY) {
            result[2] = (result[2] * 11) / 10;
        }
        if (this.tileType[y][x] - 10 == this.TYPE_HEAVY_INDUSTRY) {
            result[2] = (result[2] * 12) / 10;
        }
        if (this.tileType[y][x] - 10 == this.TYPE_VILLA) {
            result[2] = (result[2] * 11) / 10;
        }
        // The raised tax is then divided by a per-type count: 4 for business, villas and hi-tech,
        // 6 for houses and the other industries, 8 for everything else.
        int i = result[2];
        if (this.tileType[y][x] - 10 == this.TYPE_BUSINESS_CENTER || this.tileType[y][x] - 10 == this.TYPE_BUSINESS_BUILDING) {
            result[2] = i / 4;
        } else if (this.tileType[y][x] - 10 == this.TYPE_HOUSE) {
            result[2] = i / 6;
        } else if (this.tileType[y][x] - 10 == this.TYPE_VILLA) {
            result[2] = i / 4;
        } else if (this.tileType[y][x] - 10 == this.TYPE_LIGHT_INDUSTRY || this.tileType[y][x] - 10 == this.TYPE_HEAVY_INDUSTRY) {
            result[2] = i / 6;
        } else if (this.tileType[y][x] - 10 == this.TYPE_HITECH_INDUSTRY) {
            result[2] = i / 4;
        } else {
            result[2] = i / 8;
        }
        // Upkeep factor as a percent of cost: 5 for parks and entertainment, 4 for industry, 3 for
        // business, 2 for housing, 1 otherwise, and 0 while unfinished.
        int factor = 1;
        if (this.tileType[y][x] - 10 == this.TYPE_PARK || this.tileType[y][x] - 10 == this.TYPE_ENTERTAINMENT) {
            factor = 5;
        }
        if (this.tileType[y][x] - 10 == this.TYPE_LIGHT_INDUSTRY || this.tileType[y][x] - 10 == this.TYPE_HEAVY_INDUSTRY || this.tileType[y][x] - 10 == this.TYPE_HITECH_INDUSTRY) {
            factor = 4;
        }
        if (this.tileType[y][x] - 10 == this.TYPE_BUSINESS_CENTER || this.tileType[y][x] - 10 == this.TYPE_BUSINESS_BUILDING) {
            factor = 3;
        }
        if (this.tileType[y][x] - 10 == this.TYPE_HOUSE || this.tileType[y][x] - 10 == this.TYPE_VILLA) {
            factor = 2;
        }
        if (this.buildProgress[y][x] != 100) {
            factor = 0;
        }
        int maintainCost = 0;
        if (this.tileType[y][x] >= (byte) 10) {
            maintainCost = (this.buildingCosts[this.tileType[y][x] - 10] * factor) / 100;
        }
        result[3] = maintainCost / 4;
        // Pollution is a fraction of land value chosen by type; parks and entertainment give a
        // negative figure, so land value 60 gives -20.
        if (this.tileType[y][x] - 10 == this.TYPE_LIGHT_INDUSTRY) {
            result[4] = result[0] / 8;
        } else if (this.tileType[y][x] - 10 == this.TYPE_HEAVY_INDUSTRY) {
            result[4] = result[0] / 4;
        } else if (this.tileType[y][x] - 10 == this.TYPE_HITECH_INDUSTRY) {
            result[4] = result[0] / 12;
        } else if (this.tileType[y][x] - 10 == this.TYPE_BUS_STATION) {
            result[4] = result[0] / 10;
        } else if (this.tileType[y][x] - 10 == this.TYPE_PARK || this.tileType[y][x] - 10 == this.TYPE_ENTERTAINMENT) {
            result[4] = (-result[0]) / 3;
        } else {
            result[4] = result[0] / 20;
        }
        // Population multiplies land value: 18 for houses, 10 for villas, 7 for business, 1 for
        // every other type.
        if (this.tileType[y][x] - 10 == this.TYPE_VILLA) {
            result[5] = result[0] * 10;
        } else if (this.tileType[y][x] - 10 == this.TYPE_HOUSE) {
            result[5] = result[0] * 18;
        } else if (this.tileType[y][x] - 10 == this.TYPE_BUSINESS_BUILDING || this.tileType[y][x] - 10 == this.TYPE_BUSINESS_CENTER) {
            result[5] = result[0] * 7;
        } else {
            result[5] = result[0];
        }
        return result;
    }

    /**
     * Ages buildings and spreads supply, but only within the visible cells plus 3 tiles on each
     * side of the cursor, so tiles far from the view are not updated. run calls it once per new
     * date.
     */
    private void refreshCoverage() {
        int startX = Math.max(0, (this.cursorX - (this.cellsAcross / 2)) - 3);
        int startY = Math.max(0, (this.cursorY - (this.cellsDown / 2)) - 3);
        int endX = Math.min(this.mapWidth, (this.cursorX + (this.cellsAcross / 2)) + 3);
        int endY = Math.min(this.mapHeight, (this.cursorY + (this.cellsDown / 2)) + 3);
        for (int i = startY; i < endY; i++) {
            for (int j = startX; j < endX; j++) {
                if (this.buildProgress[i][j] < (byte) 100) {
                    // Age in days decides the stage against the type's lifetime: below half gives
                    // 0, at least the full lifetime gives 100, between gives 50. A house, lifetime
                    // 15, stays 0 on days 0 to 6, shows 50 on days 7 to 14 and completes from day
                    // 15; roads, lifetime 0, complete on the first update.
                    short buildDays = (short) (this.currentDay - this.buildDay[i][j]);
                    if (this.tileType[i][j] > (byte) 10) {
                        if (buildDays < this.buildingLifetime[this.tileType[i][j] - 10] / 2) {
                            this.buildProgress[i][j] = (byte) 0;
                        } else if (buildDays < this.buildingLifetime[this.tileType[i][j] - 10] / 2 || buildDays >= this.buildingLifetime[this.tileType[i][j] - 10]) {
                            this.buildProgress[i][j] = (byte) 100;
                        } else {
                            this.buildProgress[i][j] = (byte) 50;
                        }
                    }
                } else if (this.tileType[i][j] - 10 == this.TYPE_POWER_STATION) {
                    int aroundX = Math.max(0, j - (this.supplySize / 2));
                    int aroundY = Math.max(0, i - (this.supplySize / 2));
                    int right = Math.min(this.mapWidth, j + (this.supplySize / 2));
                    int bottom = Math.min(this.mapHeight, i + (this.supplySize / 2));
                    for (int y = aroundY; y < bottom; y++) {
                        for (int x = aroundX; x < right; x++) {
                            if (!hasFlag(x, y, this.FLAG_POWER)) {
                                setFlag(x, y, this.FLAG_POWER);
                            }
                        }
                    }
                } else if (this.tileType[i][j] - 10 == this.TYPE_WATER_RESERVOIR) {
                    int aroundX2 = Math.max(0, j - (this.supplySize / 2));
                    int aroundY2 = Math.max(0, i - (this.supplySize / 2));
                    int right2 = Math.min(this.mapWidth, j + (this.supplySize / 2));
                    int bottom2 = Math.min(this.mapHeight, i + (this.supplySize / 2));
                    for (int y2 = aroundY2; y2 < bottom2; y2++) {
                        for (int x2 = aroundX2; x2 < right2; x2++) {
                            if (!hasFlag(x2, y2, this.FLAG_WATER)) {
                                setFlag(x2, y2, this.FLAG_WATER);
                            }
                        }
                    }
                }
            }
        }
    }

    // picks the road sprite column from the neighbouring road tiles
    private byte roadSprite(int x, int y) {
        // Interior tiles pick one of 11 road-strip columns from which of their four neighbours are
        // roads; roads only to the left and below give column 1. Unmatched patterns and border
        // tiles fall back to straight pieces: 4 for a horizontal neighbour, 5 for a vertical one,
        // vertical winning when both exist, and 4 when isolated. The four map corners then
        // override with their own checks.
        int sprite = -1;
        byte left = (byte) (x - 1);
        byte right = (byte) (x + 1);
        byte up = (byte) (y - 1);
        byte down = (byte) (y + 1);
        // The four-neighbour table is used only where all neighbours exist, so border tiles never
        // index outside the arrays.
        if (left >= (byte) 0 && up >= (byte) 0 && down < this.mapHeight && right < this.mapWidth) {
            boolean roadLeft = this.tileType[y][x - 1] == this.TYPE_ROAD + 10;
            boolean roadRight = this.tileType[y][x + 1] == this.TYPE_ROAD + 10;
            boolean roadBelow = this.tileType[y + 1][x] == this.TYPE_ROAD + 10;
            boolean roadAbove = this.tileType[y - 1][x] == this.TYPE_ROAD + 10;
            if (!roadLeft && !roadAbove && roadBelow && roadRight) {
                sprite = 0;
            } else if (roadLeft && !roadAbove && roadBelow && !roadRight) {
                sprite = 1;
            } else if (roadLeft && roadAbove && !roadBelow && !roadRight) {
                sprite = 2;
            } else if (!roadLeft && roadAbove && !roadBelow && roadRight) {
                sprite = 3;
            } else if (roadLeft && !roadAbove && !roadBelow && roadRight) {
                sprite = 4;
            } else if (!roadLeft && roadAbove && roadBelow && !roadRight) {
                sprite = 5;
            } else if (roadLeft && roadAbove && roadBelow && roadRight) {
                sprite = 6;
            } else if (roadLeft && roadAbove && roadBelow && !roadRight) {
                sprite = 7;
            } else if (!roadLeft && roadAbove && roadBelow && roadRight) {
                sprite = 8;
            } else if (roadLeft && roadAbove && !roadBelow && roadRight) {
                sprite = 9;
            } else if (roadLeft && !roadAbove && roadBelow && roadRight) {
                sprite = 10;
            }
        }
        // (byte) 11 is TYPE_ROAD + 10; each neighbour is bounds-checked before it is read.
        if (sprite == -1) {
            if (left >= (byte) 0 && this.tileType[y][x - 1] == (byte) 11) {
                sprite = 4;
            }
            if (right < this.mapWidth && this.tileType[y][x + 1] == (byte) 11) {
                sprite = 4;
            }
            if (up >= (byte) 0 && this.tileType[y - 1][x] == (byte) 11) {
                sprite = 5;
            }
            if (down < this.mapHeight && this.tileType[y + 1][x] == (byte) 11) {
                sprite = 5;
            }
        }
        if (sprite == -1) {
            sprite = 4;
        }
        // Corners have only two neighbours; the top-left corner with roads below and to the right
        // becomes the column-0 bend.
        if (x == 0 && y == 0) {
            if (this.tileType[y + 1][x] == (byte) 11 && this.tileType[y][x + 1] == (byte) 11) {
                sprite = 0;
            }
            if (this.tileType[y + 1][x] != (byte) 11 && this.tileType[y][x + 1] == (byte) 11) {
                sprite = 4;
            }
            if (this.tileType[y + 1][x] == (byte) 11 && this.tileType[y][x + 1] != (byte) 11) {
                sprite = 5;
            }
        } else if (x == this.mapWidth - 1 && y == 0) {
            if (this.tileType[y][x - 1] == (byte) 11 && this.tileType[y + 1][x] == (byte) 11) {
                sprite = 1;
            }
            if (this.tileType[y][x - 1] == (byte) 11 && this.tileType[y + 1][x] != (byte) 11) {
                sprite = 4;
            }
            if (this.tileType[y][x - 1] != (byte) 11 && this.tileType[y + 1][x] == (byte) 11) {
                sprite = 5;
            }
        } else if (x == 0 && y == this.mapHeight - 1) {
            if (this.tileType[y - 1][x] == (byte) 11 && this.tileType[y][x + 1] == (byte) 11) {
                sprite = 3;
            }
            if (this.tileType[y - 1][x] != (byte) 11 && this.tileType[y][x + 1] == (byte) 11) {
                sprite = 4;
            }
            if (this.tileType[y - 1][x] == (byte) 11 && this.tileType[y][x + 1] != (byte) 11) {
                sprite = 5;
            }
        } else if (x == this.mapWidth - 1 && y == this.mapHeight - 1) {
            if (this.tileType[y][x - 1] == (byte) 11 && this.tileType[y - 1][x] == (byte) 11) {
                sprite = 2;
            }
            if (this.tileType[y][x - 1] == (byte) 11 && this.tileType[y - 1][x] != (byte) 11) {
                sprite = 4;
            }
            if (this.tileType[y][x - 1] != (byte) 11 && this.tileType[y - 1][x] == (byte) 11) {
                sprite = 5;
            }
        }
        return (byte) sprite;
    }

    /**
     * Pauses the clock and starts a report worker; run passes true for the quarterly report, the
     * report menu false.
     */
    private void startReport(boolean refresh) {
        this.menuOpen = true;
        this.timeRunning = false;
        new ReportThread(this, refresh).start();
    }

    /**
     * Splits on separator, keeping empty pieces: the text is wrapped in separators and each piece
     * between two of them is taken in turn. For example "a#b#" becomes "#a#b##" and yields "a",
     * "b" and a final empty piece.
     */
    public String[] splitText(String original, String separator) {
        String str = separator + original + separator;
        Vector nodes = new Vector();
        while (str.length() > 0) {
            int startIndex = str.indexOf(separator) + separator.length();
            int endIndex = str.substring(startIndex).indexOf(separator);
            nodes.addElement(str.substring(startIndex, startIndex + endIndex));
            str = str.substring(startIndex + endIndex);
            // A lone separator left over means the last piece has been taken.
            if (str.compareTo(separator) == 0) {
                str = "";
            }
        }
        String[] result = new String[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            result[i] = (String) nodes.elementAt(i);
        }
        return result;
    }

    /**
     * Joins ten fields with '#' in the order loadState reads them, plus a trailing '#'. Names come
     * only from the A to Z letter grid or their defaults, so they hold no '#'. The tile arrays are
     * not part of this string.
     */
    public String saveState() {
        return this.cityName + "#" + this.mayorName + "#" + Long.toString(this.startTime) + "#" + Long.toString(this.currentDay) + "#" + Long.toString(this.funds) + "#" + Integer.toString(this.taxRate) + "#" + Integer.toString(this.midlet.menuSelection[2]) + "#" + Integer.toString(this.midlet.menuSelection[3]) + "#" + Integer.toString(this.midlet.menuSelection[4]) + "#" + (this.autoFunds ? "1#" : "0#");
    }

    /**
     * Reads the fields written by saveState by position, ignoring the extra empty piece produced
     * by the trailing '#', then rebuilds the date strings and month from startTime plus currentDay
     * days.
     */
    public void loadState(String data) {
        String[] atts = splitText(data, "#");
        this.cityName = atts[0];
        this.mayorName = atts[1];
        this.startTime = Long.parseLong(atts[2]);
        this.currentDay = Integer.parseInt(atts[3]);
        this.funds = Long.parseLong(atts[4]);
        this.taxRate = (byte) Integer.parseInt(atts[5]);
        this.midlet.menuSelection[2] = Integer.parseInt(atts[6]);
        this.midlet.menuSelection[3] = Integer.parseInt(atts[7]);
        this.midlet.menuSelection[4] = Integer.parseInt(atts[8]);
        this.autoFunds = atts[9].compareTo("1") == 0;
        // dayMillis is a long, so currentDay * dayMillis is computed in long arithmetic and large
        // day counts do not overflow.
        this.currentDate = formatDate(this.startTime + this.currentDay * this.dayMillis);
        // formatDate yields dd.mm.yyyy, so characters 6 to 9 are the year and 3 to 4 the month.
        this.yearText = this.currentDate.substring(6, 10);
        this.displayYear = this.yearText;
        this.currentMonth = Integer.parseInt(this.currentDate.substring(3, 5));
        // Setting lastMonth to the loaded month stops the next tick from treating it as a new
        // quarter.
        this.lastMonth = this.currentMonth;
    }

    /**
     * Switches to state 50 with msg as the text and requests a repaint.
     */
    public void showWaitMessage(String msg) {
        this.screenState = (byte) 50;
        this.waitMessage = msg;
        this.midlet.repaint();
    }

    // one character per tile; roads carry their sprite index instead of the type
    public String encodeCityMap() {
        // Row-major, one byte per tile: tileType + 'A', so empty is 'A' and a house (16) is 'Q'.
        // Roads store their sprite column + 40, bytes 40 to 50, which lie below 'A' and never
        // clash with other tiles. The index mapHeight * i + j is row-major only because the map is
        // square.
        String result = "";
        byte[] t = new byte[(this.mapHeight * this.mapWidth)];
        for (int i = 0; i < this.mapHeight; i++) {
            for (int j = 0; j < this.mapWidth; j++) {
                byte tileNum = (byte) (this.tileType[i][j] + 'A');
                if (this.tileType[i][j] - 10 == this.TYPE_ROAD) {
                    tileNum = (byte) (roadSprite(j, i) + 40);
                }
                t[(this.mapHeight * i) + j] = tileNum;
            }
        }
        return new String(t);
    }

    /**
     * Clears the whole screen and draws the framed header: city name with date, then funds, each
     * row 1.5 glyph heights apart. Returns the y just below the second row, where callers start
     * their content.
     */
    private int drawHeader(Graphics g) {
        int y = 1 + 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(0, 0, getWidth() - 1, (this.midlet.glyphHeight[0] * 3) + 2);
        this.midlet.drawTextCentered(g, this.cityName + " " + this.currentDate, getWidth() / 2, y, 0);
        y += this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2);
        this.midlet.drawTextCentered(g, "Funds: " + Long.toString(this.funds), getWidth() / 2, y, 0);
        return y + (this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2));
    }

    /**
     * Draws the visible part of the map below y and returns the y under it. Cell counts come from
     * the screen size, so 240 pixels wide with 40-pixel tiles gives 6 across. The window is
     * centred on the cursor and pushed back at the right and bottom edges so it stays full; the
     * cursor box and two position dots are drawn on top.
     */
    private int drawMap(Graphics g, int y) {
        g.setClip(0, 0, getWidth(), getHeight());
        byte barSpace = (byte) 0;
        if (this.actionIndex == this.ACTION_USE) {
            barSpace = this.barHeight;
        }
        // cellsAcross and cellsDown are stored for moveMapCursor and refreshCoverage; the height
        // leaves room for the option bar in Use mode plus 28 more pixels.
        this.cellsAcross = getWidth() / this.tileWidth;
        int cellsLeft = this.cellsAcross / 2;
        if (this.cellsAcross % 2 == 1) {
            cellsLeft++;
        }
        this.cellsDown = ((getHeight() - y) - (barSpace + 28)) / this.tileHeight;
        int cellsUp = this.cellsDown / 2;
        if (this.cellsDown % 2 == 1) {
            cellsUp++;
        }
        int cellsRight = this.cellsAcross / 2;
        if (this.cellsAcross % 2 == 1 && this.zoomed) {
            cellsRight++;
        }
        int originX = (getWidth() - (this.tileWidth * this.cellsAcross)) / 2;
        int originY = y + (((getHeight() - y) - (barSpace + 28)) - (this.tileHeight * this.cellsDown)) / 2;
        // With 6 across and the cursor at 49: startX 46, endX 50 reaches mapWidth, so startX
        // becomes 44 and columns 44 to 49 show. With the cursor at 0, endX 3 is widened to 6, so
        // columns 0 to 5 show.
        int startX = Math.max(0, this.cursorX - (this.cellsAcross / 2));
        int startY = Math.max(0, this.cursorY - (this.cellsDown / 2));
        int endX = Math.min(this.mapWidth, this.cursorX + cellsRight);
        int endY = Math.min(this.mapHeight, this.cursorY + cellsUp);
        int endX2 = Math.max(this.cellsAcross, endX);
        int endY2 = Math.max(this.cellsDown, endY);
        if (endX2 == this.mapWidth) {
            startX = endX2 - this.cellsAcross;
        }
        if (endY2 == this.mapHeight) {
            startY = endY2 - this.cellsDown;
        }
        this.mapOriginX = originX;
        this.mapOriginY = y - originY;
        for (int i = startY; i < endY2; i++) {
            for (int j = startX; j < endX2; j++) {
                drawTile(g, this.tileType[i][j], originX + ((j - startX) * this.tileWidth), originY + ((i - startY) * this.tileHeight), j, i);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(originX - 1, originY - 1, (this.cellsAcross * this.tileWidth) + 1, (this.cellsDown * this.tileHeight) + 1);
        g.setColor(this.midlet.accentRed);
        // The cursor box sits at the cursor's offset from the window's first column and row, in
        // the accent colour.
        g.drawRect(((this.cursorX - startX) * this.tileWidth) + originX, ((this.cursorY - startY) * this.tileHeight) + originY, this.tileWidth - 1, this.tileHeight - 1);
        g.setColor(0);
        drawScrollMarkerV(g, originX + (this.cellsAcross * this.tileWidth), originY, this.cellsDown * this.tileHeight, startY, endY2, this.mapHeight, this.cursorY);
        drawScrollMarkerH(g, originX, originY + (this.cellsDown * this.tileHeight), this.cellsAcross * this.tileWidth, startX, endX2, this.mapWidth, this.cursorX);
        return y + (this.cellsDown * this.tileHeight);
    }

    /**
     * Places a dot along the map's right edge in proportion to loc over max - 1. For loc 25 of 50
     * on a 240-pixel edge: 2500 / 49 = 51 percent, so the dot sits 122 pixels down.
     */
    public void drawScrollMarkerV(Graphics g, int x, int y, int height, int on, int off, int max, int loc) {
        if (max > 1) {
            max--;
        }
        int addY = (height * ((loc * 100) / max)) / 100;
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillArc(x - 3, (y + addY) - 3, 6, 6, 0, 360);
    }

    /**
     * Horizontal twin of drawScrollMarkerV, placing the dot along the bottom edge.
     */
    public void drawScrollMarkerH(Graphics g, int x, int y, int width, int on, int off, int max, int loc) {
        if (max > 1) {
            max--;
        }
        int addX = (width * ((loc * 100) / max)) / 100;
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillArc((x + addX) - 3, y - 3, 6, 6, 0, 360);
    }

    /**
     * Draws one tile at a screen position. Each sprite strip holds one tile-width column per
     * variant; clipping to the tile and shifting the image left by column times tileWidth shows
     * only that column. Types under 10 use images[type], roads their roadSprite column, unfinished
     * buildings column 0 or 1 of the construction strip, complete buildings column type - 12 of
     * the icon strip.
     */
    private void drawTile(Graphics g, byte type, int posX, int posY, int x, int y) {
        byte sprite;
        if (type < (byte) 10) {
            g.setClip(posX, posY, this.tileWidth, this.tileHeight);
            g.drawImage(this.images[type], posX, posY, Graphics.TOP | Graphics.LEFT);
        } else if (type - 10 == this.TYPE_ROAD) {
            sprite = roadSprite(x, y);
            g.setClip(posX, posY, this.tileWidth, this.tileHeight);
            if (this.zoomed) {
                g.drawImage(this.images[this.IMG_ROAD], posX - (this.tileWidth * sprite), posY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.images[this.IMG_ROAD_SMALL], posX - (this.tileWidth * sprite), posY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.buildProgress[y][x] == (byte) 0) {
            g.setClip(posX, posY, this.tileWidth, this.tileHeight);
            if (this.zoomed) {
                g.drawImage(this.images[this.IMG_COMPLETED], posX - (this.SPRITE_OFFSET_NONE * this.tileWidth), posY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.images[this.IMG_COMPLETED_SMALL], posX - (this.SPRITE_OFFSET_NONE * this.tileWidth), posY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.buildProgress[y][x] == (byte) 50) {
            g.setClip(posX, posY, this.tileWidth, this.tileHeight);
            if (this.zoomed) {
                g.drawImage(this.images[this.IMG_COMPLETED], posX - (this.SPRITE_OFFSET_HALF * this.tileWidth), posY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.images[this.IMG_COMPLETED_SMALL], posX - (this.SPRITE_OFFSET_HALF * this.tileWidth), posY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setClip(posX, posY, this.tileWidth, this.tileHeight);
            if (this.zoomed) {
                // Column type - 12 puts the bus station (12) at column 0; roads (11) never reach
                // this branch.
                g.drawImage(this.images[this.IMG_ICONS], posX - ((type - 12) * this.tileWidth), posY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.images[this.IMG_ICONS_SMALL], posX - ((type - 12) * this.tileWidth), posY, Graphics.TOP | Graphics.LEFT);
            }
            // Complete buildings other than roads, parks, reservoirs and power stations get a text
            // label when their tile lacks the power bit.
            if (this.tileType[y][x] - 10 != this.TYPE_ROAD && this.tileType[y][x] - 10 != this.TYPE_PARK && this.tileType[y][x] - 10 != this.TYPE_WATER_RESERVOIR && this.tileType[y][x] - 10 != this.TYPE_POWER_STATION && !hasFlag(x, y, this.FLAG_POWER)) {
                g.setClip(0, 0, getWidth(), getHeight());
                this.midlet.drawTextCentered(g, "power!", (this.tileWidth / 2) + posX, ((this.tileHeight / 2) + posY) - (this.midlet.glyphHeight[0] / 2), 0);
                g.setClip(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * Draws the tool area and soft-key labels at the bottom. In Use mode the option bar is shifted
     * left by buildIndex button widths so the selected building lies under the highlight box at
     * width / 2 - 10, with copies drawn on either side and arrow boxes covering both ends. Below
     * it a framed box shows the tool details, or the notice while message1 is set.
     */
    private int drawBottomPanel(Graphics g, int y) {
        g.setClip(0, 0, getWidth(), getHeight());
        int y2 = (((getHeight() - 30) - this.midlet.glyphHeight[0]) - this.midlet.glyphHeight[0]) - this.midlet.glyphHeight[0];
        int y3 = y2;
        int x = (getWidth() / 2) - 10;
        int x2 = x - (this.buildIndex * this.buttonWidth);
        if (this.actionIndex == this.ACTION_USE) {
            int y4 = y2 - 1;
            g.drawImage(this.images[this.IMG_OPTIONBAR], x2, y4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.images[this.IMG_OPTIONBAR], x2 - this.images[this.IMG_OPTIONBAR].getWidth(), y4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.images[this.IMG_OPTIONBAR], x2 + this.images[this.IMG_OPTIONBAR].getWidth(), y4, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, y4, this.buttonWidth, this.barHeight);
            g.setColor(this.midlet.bgColor);
            g.fillRect(0, y4, this.buttonWidth, this.barHeight);
            g.drawImage(this.images[this.IMG_ARROWS], 0, y4 + 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(getWidth() - this.buttonWidth, y4, this.buttonWidth, this.barHeight);
            g.setColor(this.midlet.bgColor);
            g.fillRect(getWidth() - this.buttonWidth, y4, this.buttonWidth, this.barHeight);
            g.drawImage(this.images[this.IMG_ARROWS], (getWidth() - this.buttonWidth) - (1 * this.buttonWidth), y4 + 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(this.midlet.accentRed);
            g.drawRect(x, y4, this.buttonWidth, this.barHeight);
            y2 = y4 + 1;
        }
        int y5 = y2 + this.barHeight + (this.midlet.glyphHeight[0] / 2);
        if (this.actionIndex != this.ACTION_USE) {
            y3 = y5;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(0, y5 - 3, getWidth() - 1, (this.midlet.glyphHeight[0] * 3) + 1);
        if (this.message1.length() == 0) {
            if (this.actionIndex == this.ACTION_USE) {
                this.midlet.drawTextCentered(g, this.buildingNames[this.buildIndex], getWidth() / 2, y5, 0);
                this.midlet.drawTextCentered(g, "Cost: " + this.buildingCosts[this.buildIndex], getWidth() / 2, y5 + this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2), 0);
            } else if (this.actionIndex == this.ACTION_INFO) {
                this.midlet.drawTextCentered(g, this.actionNames[this.actionIndex], getWidth() / 2, y5, 0);
                this.midlet.drawTextCentered(g, this.tileType[this.cursorY][this.cursorX] < (byte) 10 ? "" : this.buildingNames[this.tileType[this.cursorY][this.cursorX] - 10], getWidth() / 2, y5 + this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2), 0);
            } else if (this.actionIndex == this.ACTION_SCROLL) {
                this.midlet.drawTextCentered(g, this.actionNames[this.actionIndex], getWidth() / 2, y5 + this.midlet.glyphHeight[0], 0);
            } else if (this.actionIndex == this.ACTION_ZOOM) {
                if (this.zoomed) {
                    this.midlet.drawTextCentered(g, "Zoom view", getWidth() / 2, y5 + this.midlet.glyphHeight[0], 0);
                } else {
                    this.midlet.drawTextCentered(g, "normal view", getWidth() / 2, y5 + this.midlet.glyphHeight[0], 0);
                }
            }
        } else {
            this.midlet.drawTextCentered(g, this.message1, getWidth() / 2, y5, 0);
            this.midlet.drawTextCentered(g, this.message2, getWidth() / 2, y5 + this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2), 0);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
        return y3;
    }

    /**
     * Clears the screen and draws the screen chosen by screenState, then the info overlay on the
     * map if it is open. The overlay shows the building name, its build date, its value or NOT
     * COMPLETED, and its land value as points.
     */
    public void paint(Graphics g) {
        g.setColor(this.midlet.bgColor);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.screenState == (byte) 0) {
            drawBottomPanel(g, drawMap(g, drawHeader(g)));
        }
        if (this.screenState == (byte) 1 || this.screenState == (byte) 10) {
            drawMenu(g);
        }
        if (this.screenState == (byte) 2) {
            drawAssetsMap(g);
        }
        if (this.screenState == (byte) 3) {
            drawPowerMap(g);
        }
        if (this.screenState == (byte) 4) {
            drawWaterMap(g);
        }
        if (this.screenState == (byte) 5) {
            drawRoadMap(g);
        }
        if (this.screenState == (byte) 6) {
            drawPollutionMap(g);
        }
        if (this.screenState == (byte) 7) {
            drawLandValueMap(g);
        }
        if (this.screenState == (byte) 8) {
            drawPopulationMap(g);
        }
        if (this.screenState == (byte) 9) {
            drawBuildingList(g);
        }
        if (this.screenState == (byte) 20) {
            drawNameEntry(g);
        }
        if (this.screenState == (byte) 21) {
            drawCityNameEntry(g);
        }
        if (this.screenState == (byte) 30 || this.screenState == (byte) 31) {
            drawEndLetter(g);
        }
        if (this.screenState == (byte) 50) {
            drawMessageScreen(g);
        }
        if (this.screenState == (byte) 51) {
            drawVisitScreen(g);
        }
        // The overlay appears only on the map screen and only over a placed building;
        // computeBuildingStats supplies the value line.
        if (this.showInfo && this.screenState == (byte) 0) {
            if (this.tileType[this.cursorY][this.cursorX] > (byte) 10) {
                g.setColor(this.midlet.bgColor);
                g.setClip(0, 0, getWidth(), getHeight());
                g.fillRect(10, 20, getWidth() - 20, 70);
                g.setColor(this.midlet.textColor);
                g.drawRect(10, 20, getWidth() - 20, 70);
                int[] stats = computeBuildingStats(this.cursorX, this.cursorY);
                int x = 10 + 3;
                int y = 20 + 3;
                this.midlet.drawBitmapText(g, this.buildingNames[this.tileType[this.cursorY][this.cursorX] - 10], x, y, 0);
                int y2 = y + this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2);
                this.midlet.drawBitmapText(g, formatDate(this.startTime + this.buildDay[this.cursorY][this.cursorX] * this.dayMillis), x, y2, 0);
                int y3 = y2 + this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2);
                if (this.buildProgress[this.cursorY][this.cursorX] != 100) {
                    this.midlet.drawBitmapText(g, "NOT COMPLETED", x, y3, 0);
                    y3 += this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2);
                } else {
                    this.midlet.drawBitmapText(g, "Value: " + Integer.toString(stats[1]), x, y3, 0);
                    y3 += this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2);
                }
                this.midlet.drawBitmapText(g, "Points: " + Integer.toString(computeLandValue(this.cursorX, this.cursorY)), x, y3, 0);
            }
        }
        this.lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Draws the out-of-money letter for state 30 or the full-city letter for 31 below the header,
     * addressed to the mayor by name.
     */
    private void drawEndLetter(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        if (this.screenState == (byte) 30) {
            this.midlet.drawTextLeft(g, "Dear " + this.mayorName + ", ", 10, y, 0);
            int y2 = y + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "You run out of money.", 10, y2, 0);
            int y3 = y2 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "Do not let it", 10, y3, 0);
            int y4 = y3 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "happen during your", 10, y4, 0);
            int y5 = y4 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "next term.", 10, y5, 0);
            y = y5 + this.midlet.lineHeight[0];
        }
        if (this.screenState == (byte) 31) {
            this.midlet.drawTextLeft(g, "Dear " + this.mayorName + ", ", 10, y, 0);
            int y6 = y + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "You've managed to ", 10, y6, 0);
            int y7 = y6 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "raise this city", 10, y7, 0);
            int y8 = y7 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "skies high.", 10, y8, 0);
            int y9 = y8 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "Can you do it", 10, y9, 0);
            int y10 = y9 + this.midlet.lineHeight[0];
            this.midlet.drawTextLeft(g, "again?", 10, y10, 0);
        }
    }

    /**
     * First name screen: splash image, prompt, letter grid and the typed text, with DELETE and
     * NEXT over the soft keys. A missing splash image is tolerated by catching the
     * NullPointerException so the rest still draws.
     */
    private void drawNameEntry(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(this.midlet.splashImages[this.midlet.splashIndex], getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        } catch (NullPointerException e) {
        }
        g.setColor(this.midlet.textColor);
        g.drawLine(0, TextRenderer.headerHeight, getWidth() - 1, TextRenderer.headerHeight);
        int y = TextRenderer.headerHeight + 10;
        this.midlet.drawTextCentered(g, "Enter your name:", getWidth() / 2, y, 0);
        int y2 = drawKeyboard(g, y + this.midlet.glyphHeight[0] + this.midlet.glyphHeight[0]) + (this.midlet.glyphHeight[0] * 2);
        this.midlet.drawTextCentered(g, this.nameBuffer.toString(), getWidth() / 2, y2, 0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "DELETE", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "NEXT", getWidth() - 25, getHeight() - 6, 0);
    }

    /**
     * Second name screen, addressed to the mayor by name, with START on the right soft key, which
     * begins the game.
     */
    private void drawCityNameEntry(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(this.midlet.splashImages[this.midlet.splashIndex], getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        } catch (NullPointerException e) {
        }
        g.setColor(this.midlet.textColor);
        g.drawLine(0, TextRenderer.headerHeight, getWidth() - 1, TextRenderer.headerHeight);
        int y = TextRenderer.headerHeight + 10;
        this.midlet.drawTextCentered(g, this.mayorName + ", please", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0] + (this.midlet.glyphHeight[0] / 2);
        this.midlet.drawTextCentered(g, "Enter city name:", getWidth() / 2, y2, 0);
        int y3 = drawKeyboard(g, y2 + this.midlet.glyphHeight[0] + this.midlet.glyphHeight[0]) + (this.midlet.glyphHeight[0] * 2);
        this.midlet.drawTextCentered(g, this.nameBuffer.toString(), getWidth() / 2, y3, 0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "DELETE", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "START", getWidth() - 25, getHeight() - 6, 0);
    }

    // draws the A-Z letter grid in two rows of 13 and the selection box
    private int drawKeyboard(Graphics g, int y) {
        // Letters sit 9 pixels apart, 13 per row, with rows two glyph heights apart; the selection
        // box uses the same spacing, so column 3 of row 0 is at keyboardStartX + 27. Returns the y
        // below the grid plus 5.
        int y2 = y + this.midlet.glyphHeight[0];
        int x = (getWidth() / 2) - 58;
        int keyboardStartX = x;
        int keyboardStartY = y2;
        byte[] letter = new byte[1];
        for (int i = 0; i < 26; i++) {
            letter[0] = (byte) (i + 'A');
            this.midlet.drawBitmapText(g, new String(letter), x, y2, 0);
            x += 9;
            if (i == 12) {
                y2 += this.midlet.glyphHeight[0] * 2;
                x = keyboardStartX;
            }
        }
        int y3 = y2 + (this.midlet.glyphHeight[0] * 2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect((keyboardStartX + (this.keyboardCursorCol * 9)) - 2, (keyboardStartY + ((this.midlet.glyphHeight[0] * 2) * this.keyboardCursorRow)) - 2, 10, 10);
        return y3 + 5;
    }

    /**
     * Draws the open menu under the header with the selected row highlighted. Once the selection
     * passes the last visible row, the list scrolls so it stays on the bottom row: with 6 visible
     * rows, index 8 shows entries 3 to 8. Some rows show live values: the speed label, auto funds
     * ON or OFF, and the tax as "Tax: 14%".
     */
    private void drawMenu(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        int visibleLines = ((getHeight() - y) - (this.midlet.menuPadding * 2)) / this.midlet.lineHeight[0];
        int ms = 0;
        if (this.screenState == (byte) 10) {
            ms = 1;
        }
        int startIndex = Math.max(this.menuIndex - (visibleLines - 1), 0);
        int stopIndex = Math.min(startIndex + visibleLines, this.menuItems[ms].length);
        int cursorX = getWidth() / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        int listTop2 = y + this.midlet.menuPadding + 2;
        int y2 = listTop2;
        for (int i = startIndex; i < stopIndex; i++) {
            g.setColor(this.midlet.textColor);
            if (i == this.menuIndex) {
                g.setColor(this.midlet.textColor);
                g.fillRect((this.midlet.menuPadding - 1) * 2, listTop2, getWidth() - ((this.midlet.menuPadding - 1) * 2 * 2), this.midlet.lineHeight[0]);
                g.setColor(this.midlet.highlightColor);
            }
            String text = this.menuItems[ms][i];
            if (i == 3 && ms == 0) {
                text = this.midlet.menuItems[3][this.midlet.menuSelection[3]];
            }
            if (i == 4 && ms == 0) {
                if (this.autoFunds) {
                    text = text + " ON";
                } else {
                    text = text + " OFF";
                }
            }
            if (i == 1 && ms == 1) {
                text = text + Integer.toString(this.taxRate) + "%";
            }
            this.midlet.drawText(g, text, cursorX, listTop2, 0);
            listTop2 += this.midlet.lineHeight[0];
        }
        this.midlet.paintScrollbar(g, getWidth() - 10, y2, (getHeight() - (this.midlet.menuPadding * 2)) - y2, startIndex, stopIndex, this.menuItems[ms].length, this.menuIndex);
        this.midlet.paintSoftKeys(g, "report", "options");
    }

    /**
     * Draws the frame and cross-hair lines through the cursor on the 100-pixel overview map, 2
     * pixels per tile for a 50-tile map, using the same placement formula as the map screens.
     */
    private void drawOverviewCursor(Graphics g, int y) {
        int mapY = (getHeight() - y) - 100;
        int mapY2 = Math.max(mapY / 2, y);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        byte scale = (byte) (100 / this.mapWidth);
        g.drawRect(mapX - 1, mapY2 - 1, 101, 101);
        g.drawLine(mapX, mapY2 + (this.cursorY * scale), mapX + 100, mapY2 + (this.cursorY * scale));
        g.drawLine(mapX + (this.cursorX * scale), mapY2, mapX + (this.cursorX * scale), mapY2 + 100);
        g.setColor(this.midlet.textColor);
    }

    /**
     * Marks each complete building other than roads as a scale-sized square; tile (10, 20) lands
     * at mapX + 20, mapY + 40.
     */
    private void drawAssetsMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Assets map", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                // tileType - 10 > TYPE_ROAD selects bus stations and every type after them.
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 > this.TYPE_ROAD) {
                    g.fillRect(mapX + (x * scale), mapY + (y3 * scale), scale, scale);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
    }

    /**
     * Fills the square each complete power station covers, in map pixels and clipped to the map. A
     * station at (3, 3): left max(0, 6 - 16) = 0, width min(98, 6 + 16) - 0 = 22.
     */
    private void drawPowerMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Power map", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(mapX - 1, mapY - 1, 101, 101);
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 == this.TYPE_POWER_STATION) {
                    int left = Math.max(0, (x * scale) - ((scale * (this.supplySize / 2)) * 1));
                    int up = Math.max(0, (y3 * scale) - ((scale * (this.supplySize / 2)) * 1));
                    int width = Math.min((this.mapWidth - 1) * scale, (x * scale) + ((scale * (this.supplySize / 2)) * 1)) - left;
                    g.fillRect(mapX + left, mapY + up, width, Math.min((this.mapHeight - 1) * scale, (y3 * scale) + ((scale * (this.supplySize / 2)) * 1)) - up);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
    }

    /**
     * Same as drawPowerMap, for complete water reservoirs.
     */
    private void drawWaterMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Water map", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(mapX - 1, mapY - 1, 101, 101);
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 == this.TYPE_WATER_RESERVOIR) {
                    int left = Math.max(0, (x * scale) - ((scale * (this.supplySize / 2)) * 1));
                    int up = Math.max(0, (y3 * scale) - ((scale * (this.supplySize / 2)) * 1));
                    int width = Math.min((this.mapWidth - 1) * scale, (x * scale) + ((scale * (this.supplySize / 2)) * 1)) - left;
                    g.fillRect(mapX + left, mapY + up, width, Math.min((this.mapHeight - 1) * scale, (y3 * scale) + ((scale * (this.supplySize / 2)) * 1)) - up);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
    }

    /**
     * Marks each complete road tile as a scale-sized square.
     */
    private void drawRoadMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Road map", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(mapX - 1, mapY - 1, 101, 101);
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 == this.TYPE_ROAD) {
                    g.fillRect(mapX + (x * scale), mapY + (y3 * scale), scale, scale);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
    }

    /**
     * Colours each complete building by its pollution figure: below 10 band 0, 23 or more band 2,
     * otherwise band 1; parks and entertainment give negative figures and fall in band 0.
     */
    private void drawPollutionMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Pollution map", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(mapX - 1, mapY - 1, 101, 101);
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 > this.TYPE_ROAD) {
                    int p = computeBuildingStats(x, y3)[4];
                    if (p < 10) {
                        g.setColor(this.legendColors[0]);
                    } else if (p < 10 || p >= 23) {
                        g.setColor(this.legendColors[2]);
                    } else {
                        g.setColor(this.legendColors[1]);
                    }
                    g.fillRect(mapX + (x * scale), mapY + (y3 * scale), scale, scale);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
        drawLegend(g, mapX, 105 + mapY);
    }

    /**
     * Colours complete buildings by land value: below 50 band 0, 95 or more band 2, 50 to 94 band
     * 1.
     */
    private void drawLandValueMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Land value", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(mapX - 1, mapY - 1, 101, 101);
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 > this.TYPE_ROAD) {
                    short s = computeLandValue(x, y3);
                    if (s < 50) {
                        g.setColor(this.legendColors[0]);
                    } else if (s < 50 || s >= 95) {
                        g.setColor(this.legendColors[2]);
                    } else {
                        g.setColor(this.legendColors[1]);
                    }
                    g.fillRect(mapX + (x * scale), mapY + (y3 * scale), scale, scale);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
        drawLegend(g, mapX, 105 + mapY);
    }

    /**
     * Colours complete buildings by population figure: below 500, 500 to 949, and 950 or more; a
     * house with land value 72 has 1296 and lands in the top band.
     */
    private void drawPopulationMap(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        this.midlet.drawTextCentered(g, "Population map", getWidth() / 2, y, 0);
        int y2 = y + this.midlet.glyphHeight[0];
        if (getHeight() <= 130) {
            y2 += this.midlet.glyphHeight[0];
        }
        int mapY = Math.max(((getHeight() - y2) - 100) / 2, y2);
        int mapX = (getWidth() - 100) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(mapX - 1, mapY - 1, 101, 101);
        g.setColor(this.midlet.textColor);
        byte scale = (byte) (100 / this.mapWidth);
        for (int y3 = 0; y3 < this.mapHeight; y3++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (this.buildProgress[y3][x] == (byte) 100 && this.tileType[y3][x] - 10 > this.TYPE_ROAD) {
                    int p = computeBuildingStats(x, y3)[5];
                    if (p < 500) {
                        g.setColor(this.legendColors[0]);
                    } else if (p < 500 || p >= 950) {
                        g.setColor(this.legendColors[2]);
                    } else {
                        g.setColor(this.legendColors[1]);
                    }
                    g.fillRect(mapX + (x * scale), mapY + (y3 * scale), scale, scale);
                }
            }
        }
        drawOverviewCursor(g, y2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        g.drawRect(-1, getHeight() - 9, 50, 25);
        g.drawRect(getWidth() - 50, getHeight() - 9, 55, 25);
        this.midlet.drawTextCentered(g, "REPORT", 25, getHeight() - 6, 0);
        this.midlet.drawTextCentered(g, "OPTIONS", getWidth() - 25, getHeight() - 6, 0);
        drawLegend(g, mapX, 105 + mapY);
    }

    /**
     * Three 33-pixel bands in the map colours across a 99-pixel span, labelled min and max.
     */
    private void drawLegend(Graphics g, int x, int y) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(this.legendColors[0]);
        g.fillRect(x, y, 33, 5);
        g.setColor(this.legendColors[1]);
        g.fillRect(x + 33, y, 33, 5);
        g.setColor(this.legendColors[2]);
        g.fillRect(x + 66, y, 33, 5);
        this.midlet.drawBitmapText(g, "min", x, y + 7, 0);
        this.midlet.drawBitmapTextRight(g, "max", x + 99, y + 7, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Lists reportLines below the header like drawMenu, keeping reportIndex on the last visible
     * row once scrolled and highlighting it.
     */
    private void drawBuildingList(Graphics g) {
        int y = drawHeader(g) + this.midlet.glyphHeight[0];
        int y2 = y;
        int visibleLines = (getHeight() - y) / this.midlet.lineHeight[0];
        int startIndex = Math.max(this.reportIndex - (visibleLines - 1), 0);
        int stopIndex = Math.min(startIndex + visibleLines, this.reportLines.length);
        int x = 0 + 10;
        g.setClip(0, 0, getWidth(), getHeight());
        int i = startIndex;
        while (i < stopIndex) {
            g.setColor(this.midlet.textColor);
            if (i == this.reportIndex) {
                g.setColor(this.midlet.textColor);
                g.fillRect(1, y, getWidth() - 16, this.midlet.lineHeight[0]);
                g.setColor(this.midlet.highlightColor);
            }
            this.midlet.drawTextLeft(g, this.reportLines[i], x, y, 0);
            y += this.midlet.lineHeight[0];
            i++;
        }
        this.midlet.paintScrollbar(g, getWidth() - 10, y2, y - y2, startIndex, stopIndex, this.reportLines.length, this.reportIndex);
    }

    /**
     * Wait screen: waitMessage centred on a cleared background.
     */
    public void drawMessageScreen(Graphics g) {
        g.setColor(this.midlet.bgColor);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        this.midlet.drawText(g, this.waitMessage, getWidth() / 2, (getHeight() / 2) - (this.midlet.lineHeight[0] / 2), 0);
    }

    /**
     * Fixed three-line text screen for state 51; fire returns to the options menu.
     */
    public void drawVisitScreen(Graphics g) {
        g.setColor(this.midlet.bgColor);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(this.midlet.textColor);
        this.midlet.drawText(g, "Please visit:", getWidth() / 2, (getHeight() / 2) - ((this.midlet.lineHeight[0] / 2) * 3), 0);
        this.midlet.drawText(g, "city.upload.example", getWidth() / 2, (getHeight() / 2) - (this.midlet.lineHeight[0] / 2), 0);
        this.midlet.drawText(g, "to see your city", getWidth() / 2, (getHeight() / 2) + (this.midlet.lineHeight[0] / 2), 0);
    }

    /**
     * Game thread. Shows the wait screen, loads resources, sets starting funds by difficulty and
     * the start date, optionally starts loading a save, then opens the name screens and runs the
     * clock loop until the canvas leaves state 1 or the game ends; an ended game shows the
     * out-of-money or win letter.
     */
    public void run() {
        this.waitMessage = "Preparing world...";
        this.started = true;
        // Marking the canvas state 1 keeps the loop below running; any other value makes run
        // return.
        this.midlet.screenState = (byte) 1;
        this.screenState = (byte) 50;
        this.midlet.repaint();
        long waitStart = System.currentTimeMillis();
        // Repaints continuously for half a second before loading starts.
        while (System.currentTimeMillis() - waitStart < 500) {
            this.midlet.repaint();
        }
        loadResources();
        long previousMillis = System.currentTimeMillis();
        int timeFactor = 1;
        // Difficulty 0, 1 and 2 start with 600000, 450000 and 300000; any other value leaves funds
        // at 1.
        this.funds = 1;
        switch (this.midlet.menuSelection[2]) {
            case 0:
                this.funds = 600000;
                break;
            case 1:
                this.funds = 450000;
                break;
            case 2:
                this.funds = 300000;
                break;
            default:
                break;
        }
        // Day 0 is the device's current date, so game dates follow on from it.
        this.startTime = Calendar.getInstance().getTime().getTime();
        this.currentDay = 0;
        this.currentDate = formatDate(this.startTime + this.currentDay * this.dayMillis);
        this.yearText = this.currentDate.substring(6, 10);
        this.displayYear = this.yearText;
        this.currentMonth = Integer.parseInt(this.currentDate.substring(3, 5));
        this.lastMonth = this.currentMonth;
        // A saved game is loaded by a worker with mode 0 that receives this object; the name
        // screens still follow. A new game centres the cursor at (25, 25).
        if (this.midlet.loadGame) {
            this.timeRunning = false;
            this.waitMessage = "Loading game...";
            this.midlet.repaint();
            new StorageThread(this, 0).start();
        } else {
            this.cursorX = (byte) (this.mapWidth / 2);
            this.cursorY = (byte) (this.mapHeight / 2);
        }
        // Time stays paused on the name screens; confirming the city name starts it.
        this.screenState = (byte) 20;
        this.timeRunning = false;
        this.menuOpen = true;
        this.midlet.repaint();
        boolean running = true;
        // game clock: every two seconds advance the day by the selected speed
        while (running) {
            if (this.midlet.screenState != 1) {
                return;
            }
            // The game is over when funds fall below -5000 or more than 99 percent of tiles are
            // built; the loop exits at its next check.
            if (this.funds < -5000 || this.builtCount > (((this.mapHeight * this.mapWidth) * 99) / 100)) {
                running = false;
            }
            // Speed setting 0, 1 or 2 advances 1, 2 or 4 days per tick; other values keep the
            // previous factor.
            switch (this.midlet.menuSelection[3]) {
                case 0:
                    timeFactor = 1;
                    break;
                case 1:
                    timeFactor = 2;
                    break;
                case 2:
                    timeFactor = 4;
                    break;
                default:
                    break;
            }
            // A tick is more than 2000 ms of real time with the clock running.
            if (this.timeRunning && System.currentTimeMillis() - previousMillis > 2000) {
                if (System.currentTimeMillis() - previousMillis > 2000) {
                    this.currentDay += timeFactor;
                    previousMillis = System.currentTimeMillis();
                    this.currentDate = formatDate(this.startTime + this.currentDay * this.dayMillis);
                }
                // Runs once per new date: aging and supply near the cursor, year and month
                // updates, and a report when the month changes to 1, 4, 7 or 10, so 3 to 4
                // triggers one but 4 to 4 does not.
                if (this.currentDate.compareTo(this.lastDate) != 0) {
                    refreshCoverage();
                    this.lastDate = this.currentDate;
                    this.yearText = this.currentDate.substring(6, 10);
                    this.currentMonth = Integer.parseInt(this.currentDate.substring(3, 5));
                    if (this.currentMonth % 3 == 1 && this.currentMonth != this.lastMonth) {
                        startReport(true);
                    }
                    if (this.currentMonth != this.lastMonth) {
                        this.lastMonth = this.currentMonth;
                    }
                    this.midlet.repaint();
                }
            }
        }
        // endState makes Continue in the menus return to the letter.
        if (this.funds < -5000) {
            this.screenState = (byte) 30;
            this.endState = this.screenState;
            return;
        }
        this.screenState = (byte) 31;
        this.endState = this.screenState;
    }

    /**
     * Resets every tile to empty with no flags, progress or build day, then loads the sprite
     * strips and fills the building, action and menu tables and the legend colours. An IOException
     * while loading images stops at that image, leaving it and later ones null, and is only
     * logged.
     */
    private void loadResources() {
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                this.tileType[y][x] = (byte) 0;
                this.tileFlags[y][x] = (byte) 0;
                this.buildProgress[y][x] = (byte) 0;
                this.buildDay[y][x] = 0;
                this.buildBonus[y][x] = 0;
            }
        }
        // Fourteen slots; nine are loaded here.
        this.images = new Image[14];
        try {
            this.images[this.IMG_VAST] = Image.createImage("/img/vast.png");
            this.images[this.IMG_OPTIONBAR] = Image.createImage("/img/optionbar.png");
            this.images[this.IMG_COMPLETED] = Image.createImage("/img/completed.png");
            this.images[this.IMG_ARROWS] = Image.createImage("/img/arrows.png");
            this.images[this.IMG_ROAD] = Image.createImage("/img/road.png");
            this.images[this.IMG_ICONS] = Image.createImage("/img/icons.png");
            this.images[this.IMG_COMPLETED_SMALL] = Image.createImage("/img/completedsmall.png");
            this.images[this.IMG_ROAD_SMALL] = Image.createImage("/img/roadsmall.png");
            this.images[this.IMG_ICONS_SMALL] = Image.createImage("/img/iconssmall.png");
            this.midlet.log("Loaded images");
        } catch (IOException e) {
            this.midlet.log("Images error");
        }
        this.buildingNames = new String[17];
        this.buildingCosts = new short[this.buildingNames.length];
        this.buildingLifetime = new byte[this.buildingNames.length];
        this.buildingNames[this.TYPE_DYNAMITE] = "dinamite";
        this.buildingNames[this.TYPE_ROAD] = "road";
        this.buildingNames[this.TYPE_BUS_STATION] = "bus station";
        this.buildingNames[this.TYPE_PARK] = "park";
        this.buildingNames[this.TYPE_ENTERTAINMENT] = "entertainement";
        this.buildingNames[this.TYPE_VILLA] = "villa";
        this.buildingNames[this.TYPE_HOUSE] = "house";
        this.buildingNames[this.TYPE_BUSINESS_CENTER] = "business center";
        this.buildingNames[this.TYPE_BUSINESS_BUILDING] = "business building";
        this.buildingNames[this.TYPE_LIGHT_INDUSTRY] = "light industry";
        this.buildingNames[this.TYPE_HEAVY_INDUSTRY] = "heavy industry";
        this.buildingNames[this.TYPE_HITECH_INDUSTRY] = "hi-tech industry";
        this.buildingNames[this.TYPE_WATER_RESERVOIR] = "water reservoir";
        this.buildingNames[this.TYPE_POWER_STATION] = "power station";
        this.buildingNames[this.TYPE_POLICE_STATION] = "police station";
        this.buildingNames[this.TYPE_HOSPITAL] = "hospital";
        this.buildingNames[this.TYPE_SCHOOL] = "school";
        // Costs are in funds units; dynamite costs 0, so demolishing takes nothing from funds.
        this.buildingCosts[this.TYPE_DYNAMITE] = (short) 0;
        this.buildingCosts[this.TYPE_ROAD] = (short) 100;
        this.buildingCosts[this.TYPE_BUS_STATION] = (short) 5000;
        this.buildingCosts[this.TYPE_PARK] = (short) 1000;
        this.buildingCosts[this.TYPE_ENTERTAINMENT] = (short) 10000;
        this.buildingCosts[this.TYPE_VILLA] = (short) 20000;
        this.buildingCosts[this.TYPE_HOUSE] = (short) 3000;
        this.buildingCosts[this.TYPE_BUSINESS_CENTER] = (short) 15000;
        this.buildingCosts[this.TYPE_BUSINESS_BUILDING] = (short) 10000;
        this.buildingCosts[this.TYPE_LIGHT_INDUSTRY] = (short) 10000;
        this.buildingCosts[this.TYPE_HEAVY_INDUSTRY] = (short) 15000;
        this.buildingCosts[this.TYPE_HITECH_INDUSTRY] = (short) 20000;
        this.buildingCosts[this.TYPE_WATER_RESERVOIR] = (short) 15000;
        this.buildingCosts[this.TYPE_POWER_STATION] = (short) 10000;
        this.buildingCosts[this.TYPE_POLICE_STATION] = (short) 30000;
        this.buildingCosts[this.TYPE_HOSPITAL] = (short) 30000;
        this.buildingCosts[this.TYPE_SCHOOL] = (short) 30000;
        // Lifetimes are the days refreshCoverage waits before marking a building complete; 0 for
        // roads completes them on the next update.
        this.buildingLifetime[this.TYPE_DYNAMITE] = (byte) 0;
        this.buildingLifetime[this.TYPE_ROAD] = (byte) 0;
        this.buildingLifetime[this.TYPE_BUS_STATION] = (byte) 15;
        this.buildingLifetime[this.TYPE_PARK] = (byte) 5;
        this.buildingLifetime[this.TYPE_ENTERTAINMENT] = (byte) 50;
        this.buildingLifetime[this.TYPE_VILLA] = (byte) 50;
        this.buildingLifetime[this.TYPE_HOUSE] = (byte) 15;
        this.buildingLifetime[this.TYPE_BUSINESS_CENTER] = (byte) 25;
        this.buildingLifetime[this.TYPE_BUSINESS_BUILDING] = (byte) 20;
        this.buildingLifetime[this.TYPE_LIGHT_INDUSTRY] = (byte) 40;
        this.buildingLifetime[this.TYPE_HEAVY_INDUSTRY] = (byte) 60;
        this.buildingLifetime[this.TYPE_HITECH_INDUSTRY] = (byte) 80;
        this.buildingLifetime[this.TYPE_WATER_RESERVOIR] = (byte) 30;
        this.buildingLifetime[this.TYPE_POWER_STATION] = (byte) 20;
        this.buildingLifetime[this.TYPE_POLICE_STATION] = (byte) 50;
        this.buildingLifetime[this.TYPE_HOSPITAL] = (byte) 80;
        this.buildingLifetime[this.TYPE_SCHOOL] = (byte) 50;
        this.actionNames = new String[4];
        this.actionNames[this.ACTION_USE] = "Use";
        this.actionNames[this.ACTION_INFO] = "Info";
        this.actionNames[this.ACTION_SCROLL] = "Scroll";
        this.actionNames[this.ACTION_ZOOM] = "Zoom";
        // activateSelection, adjustTax and drawMenu refer to these entries by position, so their
        // order must stay as it is.
        this.menuItems = new String[2][];
        this.menuItems[0] = new String[6];
        this.menuItems[0][0] = "Continue";
        this.menuItems[0][1] = "Save game";
        this.menuItems[0][2] = "Upload city";
        this.menuItems[0][3] = "Speed";
        this.menuItems[0][4] = "Auto funds";
        this.menuItems[0][5] = "Exit to menu";
        this.menuItems[1] = new String[10];
        this.menuItems[1][0] = "Continue";
        this.menuItems[1][1] = "Tax: ";
        this.menuItems[1][2] = "Report";
        this.menuItems[1][3] = "Assets map";
        this.menuItems[1][4] = "Power map";
        this.menuItems[1][5] = "Water map";
        this.menuItems[1][6] = "Road map";
        this.menuItems[1][7] = "Pollution map";
        this.menuItems[1][8] = "Land value";
        this.menuItems[1][9] = "Population map";
        this.legendColors[0] = 16440069;
        this.legendColors[1] = 16421381;
        this.legendColors[2] = 16397829;
    }

    /**
     * Formats a time as dd.mm.yyyy using the default calendar, padding day and month to two
     * digits; day 5 of month 3 gives "05.03." followed by the year. Callers rely on these fixed
     * positions to cut out month and year.
     */
    public String formatDate(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(millis));
        String dayText = Integer.toString(date.get(Calendar.DAY_OF_MONTH));
        String monthText = Integer.toString(date.get(Calendar.MONTH) + 1);
        String yearText = Integer.toString(date.get(Calendar.YEAR));
        if (dayText.length() == 1) {
            dayText = "0" + dayText;
        }
        if (monthText.length() == 1) {
            monthText = "0" + monthText;
        }
        if (yearText.length() == 1) {
            yearText = "0" + yearText;
        }
        return dayText + "." + monthText + "." + yearText;
    }
}

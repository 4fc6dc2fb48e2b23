/*
 * Exercises a running city game through the emulated phone: tests press buttons with Phone, let
 * the world thread run the clock, or call CityScreen and ReportThread methods directly, then
 * compare the game's fields with worked numbers. The @Before method reuses the game left by the
 * previous test while it is still live, or starts a new one. It then resets clock, difficulty,
 * menus, funds, tax, date, cursor and all 2500 tiles, so every test starts from the same state.
 * build and cursor write buildings and the cursor straight into the world, which is how most tests
 * lay out a map without pressing keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;

/** A game in play: new game, building, modes, clock, REPORT and OPTIONS menus, endings (jobs 7-12). */
public class CityTest {
    /**
     * Build-menu indexes; a tile stores its index plus 10, so a road is 11, a park 13, a house 16
     * and a power station 23.
     */
    static final int ROAD = 1, BUS_STATION = 2, PARK = 3, HOUSE = 6, BUSINESS_CENTER = 7, HEAVY_INDUSTRY = 10,
            POWER_STATION = 13;

    MainMenuCanvas menu;
    /**
     * Reassigned after any new game, since each game gets its own CityScreen.
     */
    CityScreen world;

    /** A running game on the map, its clock stopped, the map empty, the date the 15th of May. */
    @Before
    public void inTheCity() {
        Phone.start();
        menu = Phone.menu;
        // A new game is started only when the menu is off the map, the game has ended or its
        // thread has stopped, as after the OPTIONS exit test; otherwise the existing world is
        // reused.
        if (menu.screenState != 1 || menu.world.endState != 0 || !menu.worldThread.isAlive()) {
            Phone.newGame();
        }
        world = menu.world;
        // The clock is stopped first so the world thread does not move days or build while the
        // state below is rewritten.
        world.timeRunning = false;
        menu.screenState = 1;
        // Difficulty 0; the report test reads its totals at this setting and then at 2, where they
        // are divided by three.
        menu.menuSelection[2] = 0;
        world.screenState = 0;
        world.returnState = 0;
        world.menuOpen = false;
        world.showInfo = false;
        world.actionIndex = 0;
        world.buildIndex = 0;
        world.taxRate = 14;
        world.funds = 600000;
        world.setMessage("", "");
        // A fixed start time makes currentDate depend only on currentDay, as the clock test
        // checks.
        world.startTime = new GregorianCalendar(2026, Calendar.MAY, 15, 12, 0).getTimeInMillis();
        world.currentDay = 0;
        // Current and last month are equal so no quarter is pending; the quarter test sets
        // lastMonth apart to force one.
        world.currentMonth = 5;
        world.lastMonth = 5;
        world.cursorX = 25;
        world.cursorY = 25;
        // Type, progress, flags and start day of every tile are cleared, leaving an empty 50 by 50
        // map.
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                world.tileType[y][x] = 0;
                world.buildProgress[y][x] = 0;
                world.tileFlags[y][x] = 0;
                world.buildDay[y][x] = 0;
            }
        }
        // Lets the event queue handle whatever the reset or a new game queued before the test
        // presses keys.
        Phone.settle();
    }

    /**
     * Places a building of a build-menu kind directly, without funds; progress is a percentage
     * where 100 means complete, and the start day is today, so its age is zero. Example:
     * build(HOUSE, 3, 3, 0) stores 16 at tileType[3][3].
     */
    void build(int type, int x, int y, int progress) {
        world.tileType[y][x] = (byte) (type + 10);
        world.buildProgress[y][x] = (byte) progress;
        world.buildDay[y][x] = world.currentDay;
    }

    /**
     * The cursor fields are bytes, so the casts hold map coordinates 0 to 49.
     */
    void cursor(int x, int y) {
        world.cursorX = (byte) x;
        world.cursorY = (byte) y;
    }

    /**
     * From the main menu at difficulty 1, a new game starts with 450000. On the name grid, SELECT
     * adds the highlighted letter and RIGHT moves the highlight. SOFT1 removes the last letter, so
     * AB becomes A. Twelve more SELECTs on O stop at ten letters. SOFT2 stores the mayor and opens
     * the city name screen 21, whose SOFT2 starts the clock on the map.
     */
    @Test
    public void newGameAsksForMayorAndCityThenStartsWithTheFundsOfTheDifficulty() {
        menu.screenState = 0;
        menu.menuSelection[0] = 0;
        menu.menuSelection[2] = 1;
        Phone.press("SELECT");
        assertEquals(1, menu.screenState);
        // The name grid appears some time after the key event, so the test polls for it instead of
        // settling.
        Phone.waitFor("the mayor's name grid", () -> menu.world.screenState == 20);
        world = menu.world;
        assertEquals(450000, world.funds);
        Phone.press("SELECT");
        Phone.press("RIGHT");
        Phone.press("SELECT");
        assertEquals("AB", world.nameBuffer.toString());
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("SELECT", 12);
        assertEquals("ten letters at most", "AOOOOOOOOO", world.nameBuffer.toString());
        Phone.press("SOFT2");
        assertEquals("AOOOOOOOOO", world.mayorName);
        assertEquals(21, world.screenState);
        Phone.press("LEFT");
        Phone.press("SELECT");
        Phone.press("SOFT2");
        assertEquals("the left of A wraps to M", "M", world.cityName);
        assertEquals(0, world.screenState);
        assertTrue(world.timeRunning);
    }

    /**
     * Number keys move the cursor in eight directions. From 25,25, RIGHT gives 26,25, 2 gives
     * 26,24, and each 7 moves one left and one down, ending at 24,26. Moves past the edges are
     * clamped. * and # step the build index with wrap-around: * takes 0 back to 16, and two # take
     * 16 to 1. Key 5 builds like SELECT.
     */
    @Test
    public void buildingMovesChoosesBuildsAndDemolishes() {
        Phone.press("RIGHT");
        Phone.press("2");
        Phone.press("7");
        Phone.press("7");
        assertEquals(24, world.cursorX);
        assertEquals(26, world.cursorY);
        cursor(0, 0);
        Phone.press("1");
        Phone.press("LEFT");
        assertEquals("clamped at the top left", 0, world.cursorX + world.cursorY);
        cursor(49, 49);
        Phone.press("9");
        Phone.press("DOWN");
        assertEquals(49, world.cursorX);
        assertEquals(49, world.cursorY);
        Phone.press("3");
        assertEquals(48, world.cursorY);

        Phone.press("ASTERISK");
        assertEquals("the * wraps to the school", 16, world.buildIndex);
        Phone.press("POUND", 2);
        assertEquals(ROAD, world.buildIndex);
        Phone.press("5");
        assertEquals(11, world.tileType[48][49]);
        // A road costs 100.
        assertEquals(600000 - 100, world.funds);
        Phone.press("SELECT");
        // An occupied tile must be cleared with dynamite before anything else is built on it.
        assertEquals("Use dinamite 1st", world.message1);
        Phone.press("POUND", 5);
        Phone.press("LEFT");
        world.funds = 2999;
        Phone.press("SELECT");
        // A house costs more than 2999, so nothing is built and the tile stays empty.
        assertEquals("Not enough funds!", world.message1);
        assertEquals(0, world.tileType[48][48]);
        Phone.press("RIGHT");
        Phone.press("ASTERISK", 6);
        assertEquals("dynamite", 0, world.buildIndex);
        Phone.press("SELECT");
        assertEquals(0, world.tileType[48][49]);
        // Dynamite at index 0 clears the road without taking any funds.
        assertEquals(2999, world.funds);
    }

    /**
     * Key 0 steps the action through use, info, scroll and zoom and back to use. In info mode,
     * SELECT opens the building box and the next key only closes it. In scroll mode, each arrow
     * moves the cursor a screen's worth: 4 tiles across or 3 down. In zoom mode, each SELECT
     * toggles between 20 px and 40 px tiles.
     */
    @Test
    public void keyZeroCyclesUseInfoScrollAndZoom() {
        build(HOUSE, 25, 25, 50);
        Phone.press("0");
        Phone.press("SELECT");
        assertTrue("the building box", world.showInfo);
        Phone.press("DOWN");
        assertFalse(world.showInfo);
        assertEquals("the key only closed the box", 25, world.cursorY);
        Phone.press("0");
        Phone.press("RIGHT");
        Phone.press("DOWN");
        assertEquals("a screen of 40 px tiles across", 29, world.cursorX);
        assertEquals(28, world.cursorY);
        Phone.press("0");
        Phone.press("SELECT");
        assertFalse(world.zoomed);
        assertEquals(20, world.tileWidth);
        Phone.press("SELECT");
        assertEquals(40, world.tileHeight);
        Phone.press("0");
        assertEquals(0, world.actionIndex);
    }

    /**
     * At speed 2, one clock step takes day 100 to 104. The house started on day 96 shows half of
     * its 15 build days, and the road completes. The complete power station at the corner powers
     * the diagonal tiles 0 to 7 but not 8 or 9.
     */
    @Test
    public void clockAdvancesBuildsAndPowersTheMap() {
        menu.menuSelection[3] = 2;
        cursor(0, 0);
        world.currentDay = 100;
        build(HOUSE, 3, 3, 0);
        world.buildDay[3][3] = 96;
        build(ROAD, 4, 3, 0);
        build(POWER_STATION, 0, 0, 100);
        world.timeRunning = true;
        // The day changes before the map is refreshed, so both are awaited before the clock is
        // stopped again.
        Phone.waitFor("a day", () -> world.currentDay != 100);
        Phone.waitFor("the map to refresh", () -> world.buildProgress[3][4] == 100);
        world.timeRunning = false;
        assertEquals("fast time: four days every two seconds", 104, world.currentDay);
        assertEquals("half of its 15 days built", 50, world.buildProgress[3][3]);
        assertEquals("27.08.2026", world.currentDate);
        for (int i = 0; i < 10; i++) {
            assertEquals("powered inside the square at the map's corner", i < 8, (world.tileFlags[i][i] & 1) == 1);
        }
        // With the cursor on the station and dynamite selected, SELECT removes it and clears the
        // flags of the tiles it powered.
        Phone.press("SELECT");
        assertEquals("dynamite removes the supply", 0, world.tileFlags[7][7]);
    }

    /**
     * A completed house with power and water (flags 3) beside a road gives tax 9, upkeep 15 and
     * pollution 3. That is a net of 9 - 15 - 3 = -9, so funds go from 1000 to 991. Day 45, with
     * lastMonth 6 and an empty lastDate, makes the running clock start a quarter. With autoFunds
     * off, report screen 9 opens; with it on, only a message shows.
     */
    @Test
    public void quarterStartAddsTheReportsFundsShownOrAsAMessage() {
        menu.menuSelection[3] = 2;
        build(HOUSE, 11, 10, 100);
        world.tileFlags[10][11] = 3;
        build(ROAD, 10, 10, 100);
        for (int autoFunds = 0; autoFunds < 2; autoFunds++) {
            world.autoFunds = autoFunds == 1;
            world.currentDay = 45;
            world.lastMonth = 6;
            world.lastDate = "";
            world.funds = 1000;
            world.timeRunning = true;
            // The condition follows the mode of each pass, since only one of the two signals
            // appears.
            Phone.waitFor("the report", () -> world.autoFunds ? world.message1.length() > 0 : world.screenState == 9);
            assertEquals("tax 9 less upkeep 15 and pollution 3", 1000 - 9, world.funds);
            if (world.autoFunds) {
                assertEquals(0, world.screenState);
                assertEquals("Added funds", world.message1);
            } else {
                assertEquals(9, world.screenState);
                assertEquals("Added funds: ", world.reportLines[19]);
            }
            world.timeRunning = false;
        }
    }

    /**
     * SOFT1 opens the REPORT menu (screen 10) and stops the clock. Arrows change the tax only on
     * the tax row, within 3 to 25: 24 plus two steps stops at 25, and 4 less two stops at 3. The
     * next rows open the report, which shows the new rate, and the seven map screens 2 to 8, each
     * closed by SELECT. The last row continues the game.
     */
    @Test
    public void reportMenuSetsTaxAndShowsTheReportAndMaps() {
        Phone.press("SOFT1");
        assertEquals(10, world.screenState);
        assertFalse(world.timeRunning);
        Phone.press("RIGHT");
        assertEquals("tax only on its row", 14, world.taxRate);
        Phone.press("DOWN");
        world.taxRate = 24;
        Phone.press("RIGHT", 2);
        assertEquals(25, world.taxRate);
        world.taxRate = 4;
        Phone.press("LEFT", 2);
        assertEquals(3, world.taxRate);
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor("the report", () -> world.screenState == 9);
        assertEquals("Tax collected (3%): ", world.reportLines[6]);
        Phone.press("UP");
        // UP from the first report line wraps to the last.
        assertEquals("scrolls round to the school count", world.reportLines.length - 1, world.reportIndex);
        Phone.press("SELECT");
        assertEquals(10, world.screenState);
        for (int map = 2; map <= 8; map++) {
            Phone.press("DOWN");
            Phone.press("SELECT");
            assertEquals(map, world.screenState);
            Phone.press("SELECT");
            assertEquals(10, world.screenState);
        }
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertEquals("Continue", 0, world.screenState);
        assertTrue(world.timeRunning);
    }

    @Test
    public void optionsMenuSetsSpeedAndAutoFundsAndExits() {
        menu.menuSelection[3] = 0;
        Phone.press("SOFT2");
        assertEquals(1, world.screenState);
        Phone.press("DOWN", 3);
        Phone.press("SELECT");
        assertEquals(1, menu.menuSelection[3]);
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(world.autoFunds);
        Phone.press("SELECT");
        assertFalse(world.autoFunds);
        Phone.press("UP", 4);
        Phone.press("SELECT");
        assertEquals(0, world.screenState);
        assertTrue(world.timeRunning);
        Phone.press("SOFT2");
        Phone.press("UP");
        Phone.press("SELECT");
        assertEquals("exit to the main menu", 0, menu.screenState);
        Phone.waitFor("the game's thread to end", () -> !menu.worldThread.isAlive());
    }

    /**
     * A completed house with no supply is worth 0; power gives 40 and water adds 20 (flags 1 and
     * 3). A road and a bus station nearby add 15, 250 days of age add 2, and a house only half
     * built counts 0.
     */
    @Test
    public void landValueCountsPowerWaterRoadsBusStationsAndAge() {
        build(HOUSE, 20, 20, 100);
        assertEquals(0, world.computeLandValue(20, 20));
        world.tileFlags[20][20] = 1;
        assertEquals(40, world.computeLandValue(20, 20));
        world.tileFlags[20][20] = 3;
        assertEquals(60, world.computeLandValue(20, 20));
        build(ROAD, 21, 21, 0);
        build(BUS_STATION, 19, 20, 0);
        build(ROAD, 22, 20, 100);
        assertEquals("next to a road and a bus station", 75, world.computeLandValue(20, 20));
        world.currentDay = 250;
        assertEquals(77, world.computeLandValue(20, 20));
        world.buildProgress[20][20] = 50;
        assertEquals("not completed", 0, world.computeLandValue(20, 20));
    }

    /**
     * Each row holds a kind and the six values computeBuildingStats returns for it on a powered,
     * watered tile beside a road; an unfinished building returns six zeros.
     */
    @Test
    public void buildingStatsDependOnTheKind() {
        int[][] expected = {
                {HOUSE, 65, 390, 9, 15, 3, 1170},
                {HEAVY_INDUSTRY, 65, 1950, 54, 150, 16, 65},
                {BUSINESS_CENTER, 65, 1950, 88, 112, 3, 455},
                {PARK, 65, 130, 2, 12, -21, 65}};
        build(ROAD, 10, 10, 100);
        world.tileFlags[10][11] = 3;
        for (int[] kind : expected) {
            build(kind[0], 11, 10, 100);
            int[] stats = world.computeBuildingStats(11, 10);
            assertArrayEquals(world.buildingNames[kind[0]], Arrays.copyOfRange(kind, 1, 7), stats);
        }
        world.buildProgress[10][11] = 50;
        assertArrayEquals(new int[6], world.computeBuildingStats(11, 10));
    }

    /**
     * ReportThread.run is called on the test thread with funding off, so the lines are final on
     * return and funds stay the same. House and heavy industry add tax 9 + 54 = 63, upkeep 15 +
     * 150 = 165 and pollution 3 + 16 = 19, a net of 63 - 165 - 19 = -121. At difficulty 2 the net
     * is -121 / 3, which integer division makes -40.
     */
    @Test
    public void reportSumsTheCityAndDividesByDifficulty() {
        build(ROAD, 10, 10, 100);
        build(HOUSE, 11, 10, 100);
        build(HEAVY_INDUSTRY, 9, 10, 100);
        world.tileFlags[10][11] = 3;
        world.tileFlags[10][9] = 3;
        new ReportThread(world, false).run();
        assertEquals("     1240", world.reportLines[3]);
        assertEquals("     2341", world.reportLines[5]);
        assertEquals("     63", world.reportLines[7]);
        assertEquals("     165", world.reportLines[9]);
        assertEquals("     19", world.reportLines[11]);
        assertEquals("     -121", world.reportLines[20]);
        assertEquals("HOUSE:", world.reportLines[32]);
        assertEquals("     1", world.reportLines[33]);
        assertEquals("HEAVY INDUSTRY:", world.reportLines[40]);
        assertEquals(3, world.builtCount);
        assertEquals("without adding", 600000, world.funds);
        menu.menuSelection[2] = 2;
        new ReportThread(world, false).run();
        assertEquals("hard: a third", "     -40", world.reportLines[20]);
    }

    /**
     * A funded report on day 12000 finds buildings started on day 500 and collapses only the first
     * old one in the scan. The park at x 4 is passed over, the house at x 5 goes and its x is
     * kept, and the house at x 6 stays.
     */
    @Test
    public void fundedReportCollapsesOneOldBuilding() {
        world.currentDay = 12000;
        build(HOUSE, 5, 5, 100);
        build(HOUSE, 6, 5, 100);
        build(PARK, 4, 5, 100);
        for (int x = 4; x <= 6; x++) {
            world.buildDay[5][x] = 500;
        }
        new ReportThread(world, true).run();
        assertEquals("Building Collapsed!", world.reportLines[22]);
        assertEquals("the first old house", 0, world.tileType[5][5]);
        assertEquals(5, world.collapsedX);
        assertEquals(16, world.tileType[5][6]);
        assertEquals("parks stay", 13, world.tileType[5][4]);
    }

    /**
     * Dynamite is refused while funds are below zero, even at -1, and the house stays.
     */
    @Test
    public void dynamiteNeedsFundsNotBelowZero() {
        build(HOUSE, 25, 25, 100);
        world.funds = -1;
        Phone.press("SELECT");
        assertEquals("Not enough funds!", world.message1);
        assertEquals(16, world.tileType[25][25]);
    }

    /**
     * Funds of -5001 make the world show the lost letter (30); soft keys stay on it, and SELECT
     * goes back to the main menu. In a new game, a builtCount of 2476 shows the won letter and
     * sets endState to 31.
     */
    @Test
    public void gameEndsWhenFundsRunOutOrTheMapIsBuilt() {
        world.funds = -5001;
        Phone.waitFor("the lost letter", () -> world.screenState == 30);
        Phone.press("SOFT2");
        assertEquals("soft keys don't leave the letter", 30, world.screenState);
        Phone.press("SELECT");
        assertEquals(0, menu.screenState);
        world = Phone.newGame();
        world.builtCount = 2476;
        Phone.waitFor("the won letter", () -> world.screenState == 31);
        assertEquals(31, world.endState);
    }
}

/*
 * Tests saving and loading through the emulator's record stores, each starting with every record
 * store deleted. playUntilDay200 starts a hard, fast, silent game with mayor A and city B, then
 * fixes its day, funds, tax and auto funds. saveWithTheOptionsMenu and loadFromTheMainMenu drive
 * the menus and wait for the storage work to end before stopping the clock again. One test swaps
 * in a record store manager with no free space to make the save fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Save game and Load game through the phone's record stores (jobs 13, 14). */
public class StorageTest {
    MainMenuCanvas menu;
    CityScreen world;

    @Before
    public void nothingSaved() throws Exception {
        Phone.start();
        menu = Phone.menu;
        // listRecordStores returns null when no store exists, which the loop guard allows for.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** A hard, fast, silent game of mayor A in city B on day 200, with funds, tax and auto funds set. */
    void playUntilDay200() {
        // These three selections are saved with the game; the first test resets them to 0 before
        // loading to show that they come back.
        menu.menuSelection[2] = 2;
        menu.menuSelection[3] = 2;
        menu.menuSelection[4] = 1;
        world = Phone.newGame();
        world.timeRunning = false;
        world.startTime = new GregorianCalendar(2026, Calendar.MAY, 15, 12, 0).getTimeInMillis();
        world.currentDay = 200;
        world.funds = 123456;
        world.taxRate = 20;
        world.autoFunds = true;
    }

    /**
     * The second OPTIONS row saves. The clock running again marks the save as finished, after
     * which it is stopped so the state stays fixed.
     */
    void saveWithTheOptionsMenu() {
        world.timeRunning = false;
        Phone.press("SOFT2");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor("the save", () -> world.timeRunning);
        world.timeRunning = false;
    }

    void loadFromTheMainMenu(String message) {
        menu.screenState = 0;
        menu.menuSelection[0] = 1;
        Phone.press("SELECT");
        world = menu.world;
        // Loading is done when the clock runs on the map screen and no StorageThread is left, so
        // message2 holds the load result.
        Phone.waitFor("the load", () -> world.timeRunning && world.screenState == 0
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof StorageThread));
        world.timeRunning = false;
        assertEquals(message, world.message2);
    }

    @Test
    public void savedCityComesBackWithLoadGame() {
        playUntilDay200();
        CityScreen saved = world;
        // Builds a road at 25,25, a house at 26,25 and a power station at 27,25. They cost 100,
        // 3000 and 10000, which leaves 123456 - 13100 = 110356.
        Phone.press("POUND");
        Phone.press("SELECT");
        Phone.press("RIGHT");
        Phone.press("POUND", 5);
        Phone.press("SELECT");
        Phone.press("RIGHT");
        Phone.press("POUND", 7);
        Phone.press("SELECT");
        // Progress, flags and bonus are set directly to values a build would not give, so their
        // round trip through the save is visible.
        saved.buildProgress[25][25] = 100;
        saved.buildProgress[25][26] = 50;
        saved.buildProgress[25][27] = 100;
        saved.tileFlags[20][20] = 1;
        saved.tileFlags[26][27] = 3;
        saved.buildBonus[25][25] = 200;
        saveWithTheOptionsMenu();
        assertEquals("Saved", saved.message2);

        menu.menuSelection[2] = 0;
        menu.menuSelection[3] = 0;
        menu.menuSelection[4] = 0;
        loadFromTheMainMenu("loaded");
        // The load builds a new CityScreen rather than refilling the old one.
        assertTrue(world != saved);
        assertEquals("B", world.cityName);
        assertEquals("A", world.mayorName);
        assertEquals(200, world.currentDay);
        assertEquals("123456 less 100, 3000 and 10000", 110356, world.funds);
        assertEquals(20, world.taxRate);
        assertEquals(2, menu.menuSelection[2]);
        assertEquals(2, menu.menuSelection[3]);
        assertEquals(1, menu.menuSelection[4]);
        assertTrue(world.autoFunds);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                String tile = x + "," + y;
                assertEquals(tile, saved.tileType[y][x], world.tileType[y][x]);
                assertEquals(tile, saved.buildProgress[y][x], world.buildProgress[y][x]);
                assertEquals(tile, saved.tileFlags[y][x], world.tileFlags[y][x]);
                assertEquals(tile, saved.buildDay[y][x], world.buildDay[y][x]);
            }
        }
        assertEquals("road, house, power station", 11 + 16 + 23, world.tileType[25][25] + world.tileType[25][26]
                + world.tileType[25][27]);
        // The half-built house keeps day 200, the day it was started.
        assertEquals("the day they were started", 200, world.buildDay[25][26]);
        assertEquals(200, world.buildBonus[25][25]);
    }

    @Test
    public void aFullPhoneSaysTheGameWasNotSaved() {
        playUntilDay200();
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager memory = phone.getRecordStoreManager();
        // The replacement manager reports 0 bytes free, so writing the save fails; the finally
        // block restores the earlier manager for later tests.
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            saveWithTheOptionsMenu();
        } finally {
            phone.setRecordStoreManager(memory);
        }
        assertEquals("not saved", world.message2);
    }

    @Test
    public void saveAfterDay3000IsRefusedAndKeepsTheEarlierSave() throws Exception {
        playUntilDay200();
        saveWithTheOptionsMenu();
        // A save after day 3000 is refused with a message. The stored record still holds day 200
        // and funds 123456 from the first save. The record is text whose '#'-separated fields
        // start with the city and the mayor.
        world.currentDay = 3001;
        world.funds = 1;
        saveWithTheOptionsMenu();
        assertEquals("Version", world.message1);
        assertEquals("limited", world.message2);
        RecordStore data = RecordStore.openRecordStore("data", false);
        String saved = new String(data.getRecord(data.enumerateRecords(null, null, false).nextRecordId()));
        data.closeRecordStore();
        assertTrue(saved, saved.startsWith("B#A#") && saved.contains("#200#123456#"));
    }

    @Test
    public void loadWithNothingSavedLeavesAPlayableEmptyCity() {
        // At difficulty 1, a load with nothing saved reports a failure and leaves a new empty city
        // with 450000, where a road can still be built at the cursor.
        menu.menuSelection[2] = 1;
        loadFromTheMainMenu("not loaded");
        assertEquals(450000, world.funds);
        assertEquals(0, world.tileType[0][0]);
        Phone.press("POUND");
        Phone.press("SELECT");
        assertEquals(11, world.tileType[world.cursorY][world.cursorX]);
    }
}

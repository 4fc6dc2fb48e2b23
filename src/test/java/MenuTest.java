/*
 * Checks the main menu canvas and its screens by pressing keys through Phone and reading
 * MainMenuCanvas fields. Each test begins on the main list (screen 0) with its first item
 * selected. menuSelection holds one selection per list: index 0 is the main list, 2 to 4 are
 * difficulty, speed and sound, and 5 is the row on the settings screen. painted() renders the
 * canvas into a RecordingGraphics, so a test can check which strings were drawn and where.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The main menu and the screens it leads to (jobs 1-5). */
public class MenuTest {
    MainMenuCanvas menu;

    @Before
    public void toMainMenu() {
        Phone.start();
        menu = Phone.menu;
        menu.screenState = 0;
        menu.menuSelection[0] = 0;
    }

    /**
     * startMillis covers both start screens, so it is at least 6000 ms.
     */
    @Test
    public void startShowsSplashAndLogoThenTheMainMenu() {
        assertTrue("splash 2 s and logo 4 s", Phone.startMillis >= 6000);
        assertSame(menu, Phone.midlet.display.getCurrent());
        assertEquals(0, menu.screenState);
        assertEquals("New game", menu.menuItems[0][0]);
        assertEquals("Quit", menu.menuItems[0][5]);
    }

    /**
     * Key 8 moves down like DOWN, taking 0 to 2. UP three times from 2 passes 0 and wraps to 5,
     * the last item, and DOWN from 5 wraps to 0.
     */
    @Test
    public void upAndDownMoveAndWrap() {
        Phone.press("DOWN");
        Phone.press("8");
        assertEquals(2, menu.menuSelection[0]);
        Phone.press("UP", 3);
        assertEquals(5, menu.menuSelection[0]);
        Phone.press("DOWN");
        assertEquals(0, menu.menuSelection[0]);
    }

    /**
     * SELECT and SOFT2 both advance difficulty modulo 3, so three presses in all bring it back.
     * Key 5 advances speed modulo 3, SELECT toggles sound between 0 and 1 and the painted row
     * follows it, and DOWN from the last row wraps to the first.
     */
    @Test
    public void settingsCycleDifficultySpeedAndSound() {
        menu.menuSelection[0] = 3;
        Phone.press("SELECT");
        assertEquals(5, menu.screenState);
        int difficulty = menu.menuSelection[2];
        Phone.press("SELECT");
        assertEquals((difficulty + 1) % 3, menu.menuSelection[2]);
        Phone.press("SOFT2", 2);
        assertEquals((difficulty + 3) % 3, menu.menuSelection[2]);
        Phone.press("DOWN");
        int speed = menu.menuSelection[3];
        Phone.press("5");
        assertEquals((speed + 1) % 3, menu.menuSelection[3]);
        Phone.press("DOWN");
        int sound = menu.menuSelection[4];
        assertTrue("the sound row shows its value", painted().texts.contains(menu.menuItems[4][sound]));
        Phone.press("SELECT");
        assertEquals(1 - sound, menu.menuSelection[4]);
        assertTrue(painted().texts.contains(menu.menuItems[4][1 - sound]));
        Phone.press("DOWN");
        assertEquals("wraps to difficulty", 0, menu.menuSelection[5]);
        Phone.press("SOFT1");
        assertEquals(0, menu.screenState);
    }

    /**
     * Help opens on page 1. Each DOWN scrolls one line height, UP stops at 0, and scrolling ends
     * at contentHeight - viewHeight. contentHeight is the number of distinct y positions drawn
     * times the line height. SOFT2 switches page and resets the scroll.
     */
    @Test
    public void helpScrollsAndSwitchesPages() {
        menu.menuSelection[0] = 2;
        Phone.press("SELECT");
        assertEquals(6, menu.screenState);
        assertEquals("game page", 1, menu.helpPageIndex);
        Phone.press("DOWN", 2);
        assertEquals(2 * menu.lineHeight[0], menu.scrollOffset);
        Phone.press("UP", 3);
        assertEquals(0, menu.scrollOffset);
        Phone.press("DOWN", 100);
        assertEquals("stops at the end", menu.contentHeight - menu.viewHeight, menu.scrollOffset);
        assertEquals("the height of the lines drawn", new HashSet<>(painted().ys).size() * menu.lineHeight[0],
                menu.contentHeight);
        Phone.press("SOFT2");
        assertEquals("keys page", 0, menu.helpPageIndex);
        assertEquals(0, menu.scrollOffset);
        Phone.press("SOFT2");
        assertEquals(1, menu.helpPageIndex);
        Phone.press("SOFT1");
        assertEquals(0, menu.screenState);
    }

    /**
     * drawWrapped returns the number of lines drawn. A single word is one line. Two words that fit
     * in width 100 with alignment 2 stay on one line, drawn as separate strings with cd to the
     * right of ab.
     */
    @Test
    public void wrappedTextKeepsOneWordAndTheWordOrder() {
        RecordingGraphics screen = new RecordingGraphics();
        assertEquals(1, TextRenderer.drawWrapped(screen, "City", 0, 0, 100, 0));
        assertEquals("City", screen.texts.get(0));
        screen = new RecordingGraphics();
        assertEquals("one line", 1, TextRenderer.drawWrapped(screen, "ab cd", 100, 0, 100, 2));
        assertEquals("cd", screen.texts.get(1));
        assertTrue("right-aligned, cd comes after ab", screen.xs.get(1) > screen.xs.get(0));
    }

    /**
     * Pausing and resuming through the emulator's MIDlet access keeps the same loader thread and
     * the screen that was showing.
     */
    @Test
    public void resumeKeepsTheScreenAndStartsNothingAgain() throws Exception {
        menu.screenState = 20;
        Thread loader = Phone.midlet.loader;
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        access.startApp();
        assertSame(loader, Phone.midlet.loader);
        assertEquals(20, menu.screenState);
    }

    /**
     * Collects every string drawn during one full paint, in drawing order.
     */
    RecordingGraphics painted() {
        RecordingGraphics screen = new RecordingGraphics();
        menu.paint(screen);
        return screen;
    }

    /**
     * About (20) leads to credits (21) on SELECT; from credits, either soft key returns to the
     * main menu.
     */
    @Test
    public void aboutThenCreditsThenMenu() {
        menu.menuSelection[0] = 4;
        Phone.press("SELECT");
        assertEquals(20, menu.screenState);
        Phone.press("SELECT");
        assertEquals(21, menu.screenState);
        Phone.press("SOFT2");
        assertEquals(0, menu.screenState);
        menu.screenState = 21;
        Phone.press("SOFT1");
        assertEquals(0, menu.screenState);
    }
}

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit, the menu item or the left soft key on the main menu, ends the MIDlet (job 6). */
public class QuitTest {
    static void waitForTheEnd() {
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void quitEndsTheMidlet() {
        Phone.start();
        // UP from New game wraps to Quit. push skips settle, and waitForTheEnd does the waiting.
        Phone.press("UP");
        Phone.push("SELECT");
        waitForTheEnd();
        Phone.midlet = null;
        Phone.start();
        Phone.push("SOFT1");
        waitForTheEnd();
    }
}

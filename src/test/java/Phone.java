import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts City Builder once per test JVM the way MicroEmulator's Headless host does
 * (in-memory record stores, the stand-in phone of stubs/), and presses the phone's buttons.
 */
public class Phone {
    static CityBuilder midlet;
    static MainMenuCanvas menu;
    /** How long the MIDlet took to come up */
    static long startMillis;

    /** Starts the MIDlet (once) and waits until it shows the main menu. */
    static synchronized void start() {
        // The MIDlet starts only once per JVM. Clearing midlet makes the next call launch a fresh
        // one.
        if (midlet == null) {
            long begin = System.currentTimeMillis();
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "CityBuilder"});
            // Measured around Headless.main, so it includes the splash and logo.
            startMillis = System.currentTimeMillis() - begin;
            midlet = (CityBuilder) MIDletBridge.getCurrentMIDlet();
            menu = midlet.canvas;
        }
        settle();
    }

    /** Starts a new game from the main menu and enters the mayor and city names on the letter grid. */
    static CityScreen newGame() {
        start();
        menu.screenState = 0;
        menu.menuSelection[0] = 0;
        press("SELECT");
        // The world appears only after the new game is set up, so this polls instead of settling.
        waitFor("the name grid", () -> menu.world.screenState == 20);
        // SELECT picks A and SOFT2 confirms mayor "A". RIGHT, SELECT and SOFT2 then give city "B".
        press("SELECT");
        press("SOFT2");
        press("RIGHT");
        press("SELECT");
        press("SOFT2");
        return menu.world;
    }

    /** Presses and releases a button of the device descriptor, then waits until the game has handled it. */
    static void press(String name) {
        push(name);
        settle();
    }

    /** Presses and releases a button of the device descriptor. */
    static void push(String name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object each : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) each;
            if (button.getName().equals(name)) {
                // No character goes with the key: the game reacts only to the button.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    static void press(String name, int times) {
        for (int i = 0; i < times; i++) {
            press(name);
        }
    }

    /** Waits until the event queue has run what was put on it, and the repaints that asked for. */
    static void settle() {
        // Two rounds: the first waits for the events already queued, the second for the repaints
        // those events asked for.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            midlet.display.callSerially(done::countDown);
            try {
                if (!done.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError("event queue stuck");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Polls every 20 ms, for up to 30 s, for work done on other threads.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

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
    interface Condition {
        boolean holds();
    }

    static CityBuilder midlet;
    static MainMenuCanvas menu;

    static synchronized void start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "CityBuilder"});
            midlet = (CityBuilder) MIDletBridge.getCurrentMIDlet();
            menu = midlet.canvas;
        }
    }

    /** Presses and releases a button of the device descriptor, then waits until the game has handled it. */
    static void press(String name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object each : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) each;
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                settle();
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

    /** Waits until the event queue has run everything put on it before this call. */
    static void settle() {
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

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }
}

/*
 * Stand-in for the Motorola phone that City Builder was written for: a MicroEmulator device
 * (named by stubs/resources/phone/device.xml) whose event queue survives the race that
 * MicroEmulator 2.0.4's own EventDispatcher loses under the game's repaint loops.
 */
package phone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class MotorolaDevice extends J2SEDevice {

    /**
     * put() reads the pending paint event twice while the dispatch thread may clear it in
     * between; the NullPointerException comes before the queue is touched, so the event is
     * simply put again, now as a new paint event.
     */
    static class RaceFreeEventDispatcher extends EventDispatcher {
        public void put(Event event) {
            while (true) {
                try {
                    super.put(event);
                    return;
                } catch (NullPointerException lostRace) {
                }
            }
        }
    }

    private final UIFactory factory = new UIFactory() {
        public EventDispatcher createEventDispatcher(Display display) {
            EventDispatcher dispatcher = new RaceFreeEventDispatcher();
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert) {
            return MotorolaDevice.super.getUIFactory().createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return MotorolaDevice.super.getUIFactory().createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return MotorolaDevice.super.getUIFactory().createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return MotorolaDevice.super.getUIFactory().createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return MotorolaDevice.super.getUIFactory().createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return MotorolaDevice.super.getUIFactory().createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return factory;
    }
}

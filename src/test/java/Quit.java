import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.microemu.MIDletBridge;

/** Ends the game from a screen and checks that MicroEmulator's MIDlet is gone. */
final class Quit {
    private Quit() {
    }

    static void quitsOn(int key) {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.frames(1);
        Phone.send(key);
        within(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse("the frames stop", (Boolean) Phone.get(midlet, "running"));
    }

    /** Waits up to three seconds for what comes after the game's last frame. */
    static void within(Phone.Condition condition) {
        for (int wait = 0; wait < 300 && !condition.holds(); wait++) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void toTitleEntry(int entry) {
        Phone.press('5');
        for (int idx = 0; idx < entry; idx++) {
            Phone.press('6');
        }
        Phone.press('5');
    }

    static void assertState(int state) {
        assertEquals(state, Phone.state());
    }
}

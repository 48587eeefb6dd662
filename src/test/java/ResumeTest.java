import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: hidden during play, the canvas asks for a key on return; that key only dismisses it. */
public class ResumeTest {
    @Test
    public void firstKeyAfterHidingOnlyDismissesThePrompt() {
        Phone.start();
        Phone.leadAfterBidding();
        Phone.call(Phone.canvas(), "hideNotify");
        assertTrue((Boolean) Phone.get("MainCanvas", "resumePending"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("MainCanvas", "resumePending"));
        assertEquals("the key did not open the status panel", 2, Phone.phase());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.phase());
    }
}

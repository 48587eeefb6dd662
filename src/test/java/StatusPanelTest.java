/*
 * Reaches play after bidding through the Phone helper, then drives the panel only by key presses
 * and reads the phase after each one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: -7 during play shows the status panel, -7 again returns. */
public class StatusPanelTest {
    @Test
    public void rightSoftKeyOpensAndClosesThePanel() {
        Phone.start();
        Phone.leadAfterBidding();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.phase());
        Phone.press('5');
        assertEquals("only -7 closes it", 6, Phone.phase());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.phase());
    }
}

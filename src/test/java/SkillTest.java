/*
 * Drives the emulated game through the Phone helper to the lead after bidding. The first cancel
 * must leave energy at 4, and only the confirmed use spends it to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: with full energy, 0 opens the target menu, -7 cancels, 5 uses the skill. */
public class SkillTest {
    @Test
    public void cancelThenUseTheSkill() {
        Phone.start();
        Phone.leadAfterBidding();
        Object player = Phone.player(0);
        assertEquals("full energy", 4, Phone.integer(player, "energy"));
        Phone.press('0');
        assertEquals(4, Phone.phase());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.phase());
        assertEquals(4, Phone.integer(player, "energy"));
        // Reopens the menu, then presses 8 and 5. The finale phase and the spent energy are
        // checked at once, before waiting up to 200 steps for phase 2.
        Phone.press('0', '8', '5');
        assertEquals("the finale", 8, Phone.phase());
        assertEquals(0, Phone.integer(player, "energy"));
        assertEquals("the lowest tile is given up", 19, Phone.integer(player, "handSize"));
        Phone.until("back to play", 200, () -> Phone.phase() == 2);
    }
}

/*
 * Pauses during the player's lead and walks the four pause entries. Each screen must return to the
 * pause menu, and the last entry leads out to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the pause menu from play: resume, help, about and back to the main menu. */
public class PauseMenuTest {
    private static void pause() {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(16, Phone.state());
    }

    @Test
    public void pauseMenuEntries() {
        Phone.start();
        Phone.leadAfterBidding();
        pause();
        Phone.press('2');
        assertEquals("up from resume wraps to the last entry", 3, Phone.integer("MainCanvas", "count"));
        Phone.press('8');
        assertEquals(0, Phone.integer("MainCanvas", "count"));
        Phone.press('5');
        assertEquals("resumed", 7, Phone.state());
        // Resuming leaves the round in phase 2, where it was paused.
        assertEquals(2, Phone.phase());
        pause();
        Phone.press('8', '5');
        assertEquals(5, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("help returns to the pause menu", 16, Phone.state());
        Phone.press('8', '8', '5');
        assertEquals(15, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        // The menu reopens on entry 0, so '2' wraps to entry 3, which asks to confirm in state 40.
        // There the right soft key goes back and '5' leaves for the title.
        Phone.press('2', '5');
        assertEquals(40, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        Phone.press('2', '5', '5');
        assertEquals("back to the title", 2, Phone.state());
    }
}

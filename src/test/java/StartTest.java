import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: MicroEmulator starts GameMIDlet on the splash, and any key leads to the title. */
public class StartTest {
    @Test
    public void splashThenAnyKeyShowsTheTitle() {
        Phone.start();
        assertNotNull("the one canvas is made at start", Phone.get("MainCanvas", "instance"));
        assertEquals(-1, Phone.state());
        Phone.frames(3);
        assertEquals("the splash stays until a key", -1, Phone.state());
        Phone.press('1');
        assertEquals(2, Phone.state());
    }
}

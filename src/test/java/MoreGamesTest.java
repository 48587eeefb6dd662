/*
 * Checks the more-games screen, title entry 3: the right soft key returns to the title, and the
 * left soft key quits while MicroEmulator reports the URL request.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 15: more games: -7 returns to the title, -6 asks the phone to open the link and quits. */
public class MoreGamesTest {
    @Test
    public void leftSoftKeyOpensTheLinkAndQuits() {
        List<String> messages = new ArrayList<String>();
        // Listening from before start catches the message posted while the MIDlet quits.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.start();
        Quit.toTitleEntry(3);
        Quit.assertState(45);
        Phone.press(Phone.RIGHT_SOFT);
        Quit.assertState(2);
        Phone.press('5');
        Quit.assertState(45);
        Quit.quitsOn(Phone.LEFT_SOFT);
        Quit.within(() -> !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://games.example/more", messages.get(0));
    }
}

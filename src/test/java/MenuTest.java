/*
 * Drives the title menu, and each screen it opens, through key presses, reading the selection from
 * MainCanvas fields after every press. Each test starts at the title with entry 0 selected, so
 * entry numbers below count '6' presses from there. '4' and '6' move on the title and on paged
 * screens; '2' and '8' move on the mode and player-count menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 7: the title menu and the screens it leads to, each entered from the title. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.press('5');
    }

    @Before
    public void title() {
        // Setting state 2 directly and waiting a frame gives every test the title, whatever screen
        // the previous test ended on; '6' then wraps the selection round to entry 0.
        Phone.call("MainCanvas", "setScreen", (byte) 2);
        Phone.frames(1);
        while (Phone.integer("MainCanvas", "titleMenuIndex") != 0) {
            Phone.press('6');
        }
    }

    private static int index() {
        return Phone.integer("MainCanvas", "titleMenuIndex");
    }

    private static int count() {
        return Phone.integer("MainCanvas", "count");
    }

    @Test
    public void titleMenuWrapsAndLeadsToItsFiveScreens() {
        Phone.press('4');
        assertEquals("left from the first entry wraps to the last", 4, index());
        Phone.press('6');
        assertEquals(0, index());
        // Entry i opens state screens[i] when confirmed with confirm[i], so '5', fire and the left
        // soft key are all seen to confirm. The right soft key returns each screen to the title,
        // and '6' moves on to the next entry.
        int[] screens = {26, 5, 15, 45, 38};
        int[] confirm = {'5', Phone.FIRE, Phone.LEFT_SOFT, '5', '5'};
        for (int entry = 0; entry < 5; entry++) {
            Phone.press(confirm[entry]);
            assertEquals("entry " + entry, screens[entry], Phone.state());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(2, Phone.state());
            Phone.press('6');
        }
    }

    @Test
    public void helpTurnsFourPagesAndReturns() {
        Phone.press('6', '5');
        assertEquals(5, Phone.state());
        Phone.press('4');
        assertEquals("no page before the first", 0, count());
        // Unlike the title, the pages do not wrap: the count stops at 0 and at 3.
        Phone.press('6', '6', '6', '6');
        assertEquals("four pages", 4, Phone.integer(Phone.canvas(), "helpPageCount"));
        assertEquals("no page after the last", 3, count());
        Phone.press('5');
        assertEquals(2, Phone.state());
    }

    @Test
    public void aboutReturnsOnTheSoftKeysOnly() {
        Phone.press('6', '6', '5');
        assertEquals(15, Phone.state());
        Phone.press('5');
        assertEquals(15, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void modeMenuLeadsToThePlayerCountOrTheCharacters() {
        Phone.press('5');
        assertEquals(26, Phone.state());
        Phone.press('2');
        assertEquals("up from the first mode wraps", 1, count());
        Phone.press('5');
        assertEquals(12, Phone.state());
        assertEquals(2, Phone.integer(Phone.canvas(), "gameMode"));
        // setScreen reopens the mode menu on its first entry, so '5' now picks mode 1 and leads to
        // the player count, state 11.
        Phone.call("MainCanvas", "setScreen", (byte) 26);
        Phone.press('5');
        assertEquals(11, Phone.state());
        assertEquals(1, Phone.integer(Phone.canvas(), "gameMode"));
        Phone.call("MainCanvas", "setScreen", (byte) 26);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void characterScreenPicksOneOfFourCards() {
        // '8' moves down to mode 2, which opens the character screen rather than the player count.
        Phone.press('5', '8', '5');
        assertEquals(12, Phone.state());
        Phone.press('4');
        assertEquals(0, count());
        Phone.press('6', '6', '6', '6');
        assertEquals("four cards", 3, count());
        Phone.press('5');
        assertEquals(11, Phone.state());
        assertEquals(3, Phone.integer("MainCanvas", "chosenRole"));
        Phone.call("MainCanvas", "setScreen", (byte) 12);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void playerCountMenuStartsAGameOfThatSize() {
        Phone.press('5', '5');
        assertEquals(11, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
        // The player count opens on 3 players, so '2' wraps up to 4.
        Phone.press('5', '5', '2');
        assertEquals("up from 3 players wraps to 4", 1, count());
        // Confirming shows state 1 first; the game state 7 follows within 100 frames with a table
        // of four players.
        Phone.press('5');
        assertEquals(1, Phone.state());
        Phone.until("the game", 100, () -> Phone.state() == 7);
        assertEquals(4, ((Object[]) Phone.get("GameScreen", "players")).length);
        assertTrue(Phone.phase() == 7 || Phone.phase() == 0);
    }
}

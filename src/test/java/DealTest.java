/*
 * Starts a 4-player mode-1 game and skips the deal animation with a key once the deal has ticked
 * past 5. It then checks that the four hands and the bottom together hold exactly two of every
 * tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the deck is shuffled and dealt, and a key after the first ticks skips the animation. */
public class DealTest {
    @Test
    public void fourPlayersGetTwentyFiveEachAndAKeySkipsTheDeal() {
        Phone.start();
        Phone.newGame(4, 1);
        Phone.until("the first deal ticks", 100, () -> Phone.integer(Phone.game(), "tick") > 5);
        Phone.press('5');
        Phone.until("the bidding", 5, () -> Phone.phase() == 1);
        assertTrue("skipped before all 100 tiles were shown", Phone.integer(Phone.game(), "tick") < 100);
        byte[] deck = (byte[]) Phone.get("GameScreen", "deck");
        int[] copies = new int[54];
        for (int seat = 0; seat < 4; seat++) {
            Object player = Phone.player(seat);
            assertEquals(25, Phone.integer(player, "handSize"));
            byte[][] hand = (byte[][]) Phone.get(player, "hand");
            for (int idx = 0; idx < 25; idx++) {
                // Element 0 of a hand slot is the tile id.
                copies[hand[idx][0]]++;
            }
        }
        // The 4 x 25 = 100 dealt tiles leave deck indexes 100 to 107 as the bottom, 108 in all:
        // two of each of 54.
        for (int idx = 100; idx < 108; idx++) {
            copies[deck[idx]]++;
        }
        for (int tile = 0; tile < 54; tile++) {
            assertEquals("two copies of tile " + tile + " between the hands and the bottom", 2, copies[tile]);
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the player's bid is placed on key release; the top bidder takes the bottom tiles and leads. */
public class BidTest {
    @Test
    public void bidOfThreeTakesTheBottomTilesAndTheLead() {
        Phone.start();
        Phone.leadAfterBidding();
        Object player = Phone.player(0);
        assertEquals(3, Phone.integer(player, "bid"));
        assertEquals(3, Phone.integer("GameScreen", "topBid"));
        assertEquals("the landlord's team", 0, Phone.integer(player, "team"));
        assertEquals(20, Phone.integer(player, "handSize"));
        assertEquals(17, Phone.integer(Phone.player(1), "handSize"));
        assertEquals(17, Phone.integer(Phone.player(2), "handSize"));
        assertTrue("the bottom tiles are shown", (Boolean) Phone.get(Phone.game(), "shuffling"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: a refused combination shows a hint, a single is played, and an empty selection passes. */
public class PlayTest {
    @Test
    public void refusedPlayThenSingleThenPass() {
        Phone.start();
        Phone.leadAfterBidding();
        Object player = Phone.player(0);
        // The highest and the lowest tile never make a combination.
        Phone.press('2', '4', '2', '5');
        assertEquals("出牌不符合规则", Phone.get(Phone.game(), "message"));
        assertEquals(20, Phone.integer(player, "handSize"));
        Phone.press('8', '6', '5');
        assertEquals(19, Phone.integer(player, "handSize"));
        byte[] played = (byte[]) Phone.get(Phone.game(), "lastMove");
        assertEquals("a single", 3, played[0]);
        assertEquals(1, Phone.integer(player, "discardCount"));
        // Lead singles until a computer player follows one, then pass on it. Each look comes right
        // after a frame, so that no frame runs through it.
        for (int frame = 0; frame < 2000; frame++) {
            Phone.frames(1);
            if (Phone.phase() == 2 && Phone.integer(Phone.game(), "currentPlayer") == 0) {
                if (Phone.get(Phone.game(), "lastMove") == null) {
                    Phone.press('2', '5');
                } else if (Phone.integer(Phone.game(), "lastMoveSeat") != 0) {
                    break;
                }
            }
        }
        int held = Phone.integer(player, "handSize");
        Phone.press('5');
        assertEquals("a pass plays nothing", 0, Phone.integer(player, "discardCount"));
        assertEquals(held, Phone.integer(player, "handSize"));
        assertTrue(Phone.integer(Phone.game(), "currentPlayer") != 0);
    }
}

/*
 * Plays a 3-player round as the landlord until state 21 and checks the zero-sum coin change. It
 * then waits for the next deal to see that the totals are unchanged, and reloads the saved
 * records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the round is settled once, zero-sum; the next round is dealt and the records are saved. */
public class RoundEndTest {
    @Test
    public void settledOnceThenNextRoundAndRecordsSaved() {
        Phone.start();
        Phone.leadAfterBidding();
        int[] before = totals();
        Phone.playRound();
        assertEquals(21, Phone.state());
        int[] after = totals();
        int bet = Phone.integer("GameScreen", "bet");
        int landlordGain = after[0] - before[0];
        // With bet 2, the landlord moves 12 and each of the other two seats moves 6 the other way.
        assertEquals("the landlord wins or loses bet x 3 from each", bet * 3 * 2, Math.abs(landlordGain));
        assertEquals(-landlordGain / 2, after[1] - before[1]);
        assertEquals(-landlordGain / 2, after[2] - before[2]);
        Phone.until("the next round", 100, () -> Phone.state() == 7);
        assertEquals("settled once", after[0], totals()[0]);
        assertTrue("a new deal", Phone.phase() == 7 || Phone.phase() == 0);
        // Mode 1 writes the totals to the row of the player's mode.
        short[][] stats = (short[][]) Phone.get("GameScreen", "modeAStats");
        int row = Phone.integer(Phone.player(0), "role");
        // Zeroing the value in memory first makes the last assertion prove that loadStats read it
        // back; column 8 holds the coin total of that row.
        stats[row][8] = 0;
        assertTrue("records read back from MM2", (Boolean) Phone.call(Phone.game(), "loadStats"));
        assertEquals(after[0], ((short[][]) Phone.get("GameScreen", "modeAStats"))[row][8]);
    }

    private static int[] totals() {
        int[] totals = new int[3];
        for (int seat = 0; seat < 3; seat++) {
            totals[seat] = Phone.integer(Phone.player(seat), "coins");
        }
        return totals;
    }
}

/*
 * Forces a stage clear by setting coins: player 0 gets 1000 and the two others -1000, then one
 * round is played and the test waits for state 8. It checks that the stage counter rose by one and
 * that modeAStats keeps the new stage through a reload by loadStats. It then repeats the clear in
 * a four-player game, where modeBStats gets the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 13: both opponents out of coins after a result clears the stage, and the new stage is saved
 * in the records of the player count.
 */
public class StageClearTest {
    @Test
    public void opponentsOutOfCoinsClearTheStage() {
        Phone.start();
        Phone.leadAfterBidding();
        int role = Phone.integer("MainCanvas", "selectedRole");
        int stage = Phone.integer("GameScreen", "stage");
        Phone.set(Phone.player(0), "coins", 1000);
        Phone.set(Phone.player(1), "coins", -1000);
        Phone.set(Phone.player(2), "coins", -1000);
        Phone.playRound();
        Phone.until("the stage cleared", 100, () -> Phone.state() == 8);
        assertEquals(stage + 1, Phone.integer("GameScreen", "stage"));
        short[][] stats = (short[][]) Phone.get("GameScreen", "modeAStats");
        assertEquals(stage + 1, stats[role][1]);
        // Zeroing the stored stage first means the next assert passes only if loadStats reads the
        // value back instead of leaving the in-memory one.
        stats[role][1] = 0;
        Phone.call(Phone.game(), "loadStats");
        assertEquals("the stage read back from MM2", stage + 1, ((short[][]) Phone.get("GameScreen", "modeAStats"))[role][1]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back to the title", 2, Phone.state());
        // Four players: the stage goes to the four-player records and leaves the three-player ones.
        Phone.newGameFromTitle(4, 1);
        Phone.bidThreeAndLead();
        role = Phone.integer("MainCanvas", "selectedRole");
        stats = (short[][]) Phone.get("GameScreen", "modeAStats");
        // Column 0xB of the three-player records is read before the four-player round, so the last
        // assert can show that the clear left it unchanged.
        short threePlayerBonus = stats[role][0xB];
        Phone.set(Phone.player(0), "coins", 1000);
        Phone.set(Phone.player(1), "coins", -1000);
        Phone.set(Phone.player(2), "coins", -1000);
        Phone.playRound();
        Phone.until("the four-player stage cleared", 100, () -> Phone.state() == 8);
        short[][] fourPlayerStats = (short[][]) Phone.get("GameScreen", "modeBStats");
        assertEquals(Phone.integer("GameScreen", "stage"), fourPlayerStats[role][1]);
        assertEquals(0, fourPlayerStats[role][0x9]);
        assertEquals(0, fourPlayerStats[role][0xB]);
        assertEquals("the three-player record kept", threePlayerBonus, stats[role][0xB]);
    }
}

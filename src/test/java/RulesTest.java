/*
 * Checks the round's rules by calling GameScreen and Player methods on the live game, with their
 * fields planted by reflection. counts builds a rank histogram, which evaluateCombo turns into a
 * combination whose leading bytes are kind, rank and length. plays plants a hand and a last move
 * and presses 5 for the player, and follows does the same for seat 1's computer turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the round rests on, called in the running game's own GameScreen and Player while
 * the title shows: combinations, beating, the bet, the settlement and the computer's follow.
 */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.press('5');
        assertEquals(2, Phone.state());
    }

    /** A new table of 3 or 4 players from the game's own setup, as state 1 and 0x14 make it. */
    private static void table(int players) {
        // playerCount is set before setupPlayers and startGame build the table; the tests below
        // see different rules for 3 and 4 players.
        Phone.set("GameScreen", "playerCount", (byte) players);
        Phone.call(Phone.game(), "setupPlayers", false, players, 0);
        Phone.call(Phone.game(), "startGame");
    }

    /** A rank histogram from pairs of rank and count. */
    private static byte[] counts(int... rankAndCount) {
        // Ranks run from 0 to 14; the rocket tests show 13 and 14 to be the jokers.
        byte[] counts = new byte[15];
        for (int idx = 0; idx < rankAndCount.length; idx += 2) {
            counts[rankAndCount[idx]] = (byte) rankAndCount[idx + 1];
        }
        return counts;
    }

    private static byte[] combo(int... rankAndCount) {
        byte[] combo = (byte[]) Phone.call(Phone.game(), "evaluateCombo", counts(rankAndCount));
        // Keeps at most three leading bytes: the kind, then the rank and length where the kind has
        // them; kind 0 is a refusal.
        byte[] head = new byte[Math.min(3, combo.length)];
        System.arraycopy(combo, 0, head, 0, head.length);
        return head;
    }

    @Test
    public void threePlayerCombinations() {
        table(3);
        assertArrayEquals(new byte[] {3, 5}, combo(5, 1));
        assertArrayEquals(new byte[] {4, 5}, combo(5, 2));
        assertArrayEquals("the rocket", new byte[] {1}, combo(13, 1, 14, 1));
        assertArrayEquals(new byte[] {6, 5}, combo(5, 3));
        // Kickers do not name the combination: a triple of 5 with a single 9 gives kind 10, rank
        // 5.
        assertArrayEquals(new byte[] {10, 5}, combo(5, 3, 9, 1));
        assertArrayEquals(new byte[] {7, 5}, combo(5, 3, 9, 2));
        assertArrayEquals(new byte[] {2, 5, 4}, combo(5, 4));
        // A straight of ranks 2 to 6 is named by its highest rank, 6, followed by its length, 5;
        // the runs of pairs and triples below do the same.
        assertArrayEquals(new byte[] {12, 6, 5}, combo(2, 1, 3, 1, 4, 1, 5, 1, 6, 1));
        assertEquals("a straight does not reach rank 12", 0, combo(8, 1, 9, 1, 10, 1, 11, 1, 12, 1)[0]);
        assertArrayEquals(new byte[] {5, 5, 3}, combo(3, 2, 4, 2, 5, 2));
        assertArrayEquals(new byte[] {8, 5, 2}, combo(4, 3, 5, 3));
        assertArrayEquals(new byte[] {11, 7, 2}, combo(6, 3, 7, 3, 0, 1, 9, 1));
        assertArrayEquals(new byte[] {9, 5, 2}, combo(4, 3, 5, 3, 0, 2, 9, 2));
        // Four of a kind with two kickers, singles or pairs, is kind 13 or 14, not a bomb.
        assertArrayEquals(new byte[] {13, 5}, combo(5, 4, 1, 1, 2, 1));
        assertArrayEquals(new byte[] {14, 5}, combo(5, 4, 1, 2, 2, 2));
        assertEquals(0, combo(1, 1, 2, 1)[0]);
        assertEquals(0, combo()[0]);
    }

    @Test
    public void fourPlayerCombinations() {
        table(4);
        // In a 4-player game every tile has two copies, so a joker pair is two of rank 13, and
        // five of one rank make a bomb of length 5.
        assertEquals("one of each joker is no pair", 0, combo(13, 1, 14, 1)[0]);
        assertArrayEquals(new byte[] {4, 13}, combo(13, 2));
        assertArrayEquals("the rocket is four jokers", new byte[] {1}, combo(13, 2, 14, 2));
        assertArrayEquals(new byte[] {2, 5, 5}, combo(5, 5));
        assertEquals("no triple with a single", 0, combo(5, 3, 9, 1)[0]);
        assertEquals("no straight of singles", 0, combo(2, 1, 3, 1, 4, 1, 5, 1, 6, 1)[0]);
    }

    /** The player selects these tiles and presses 5 after lastMove; true when they are played. */
    private static boolean plays(byte[] lastMove, int... tiles) {
        Object game = Phone.game();
        Object player = Phone.player(0);
        // Each slot holds a tile id and a selection flag. One unselected tile, 51, follows the
        // chosen ones, so a play leaves handSize at 1 and a refusal at tiles.length + 1. For
        // example, plays(single5, 28) starts at 2 and ends at 1, so it returns true.
        byte[][] hand = new byte[33][2];
        for (int idx = 0; idx < tiles.length; idx++) {
            hand[idx][0] = (byte) tiles[idx];
            hand[idx][1] = 1;
        }
        hand[tiles.length][0] = 51;
        Phone.set(player, "hand", hand);
        Phone.set(player, "handSize", (byte) (tiles.length + 1));
        // Opposite teams and lastMoveSeat 1 make the last move an opponent's, which the player has
        // to beat rather than lead.
        Phone.set(player, "team", (byte) 1);
        Phone.set(Phone.player(1), "team", (byte) 0);
        Phone.set(game, "lastMoveSeat", (byte) 1);
        Phone.set(game, "lastMove", lastMove);
        // 53 is the key code of '5', the key that plays the selection.
        Phone.call(player, "keyPressed", 53);
        return Phone.integer(player, "handSize") <= tiles.length;
    }

    @Test
    public void beatingRules() {
        table(3);
        byte[] single5 = {3, 5};
        assertTrue(plays(single5, 28));
        assertFalse("a lower single", plays(single5, 12));
        assertEquals("出牌不符合规则", Phone.get(Phone.game(), "message"));
        assertFalse("another kind", plays(single5, 36, 37));
        assertTrue("a bomb beats any kind", plays(single5, 8, 9, 10, 11));
        assertTrue("the rocket beats any kind", plays(single5, 52, 53));
        byte[] bomb5 = {2, 5, 4};
        assertTrue(plays(bomb5, 24, 25, 26, 27));
        assertFalse("a lower bomb", plays(bomb5, 16, 17, 18, 19));
        // A four-tile bomb of rank 12 falls to the five-tile bomb selected here.
        assertTrue("a longer bomb", plays(new byte[] {2, 12, 4}, 0, 1, 2, 3, 0));
        assertFalse("no bomb beats the rocket", plays(new byte[] {1}, 24, 25, 26, 27));
        byte[] pairs = {5, 5, 3};
        assertTrue(plays(pairs, 16, 17, 20, 21, 24, 25));
        assertFalse("a run of another length", plays(pairs, 16, 17, 20, 21, 24, 25, 28, 29));
        assertFalse("a straight of another length", plays(new byte[] {12, 6, 5}, 12, 16, 20, 24, 28, 32));
        Phone.set(Phone.game(), "lastMove", null);
        // With lastMove null the player leads, so an empty selection is refused with a prompt
        // instead of passing.
        assertFalse("leading, nothing selected is no pass", plays(null));
        assertEquals("请选择要出的牌", Phone.get(Phone.game(), "message"));
    }

    private static short bet(byte[]... combos) {
        // bet starts at 1 for each batch, so each assertion sees only the raises of its own
        // combinations.
        Phone.set("GameScreen", "bet", (short) 1);
        for (byte[] combo : combos) {
            Phone.call(Phone.game(), "updateBet", combo);
        }
        return (Short) Phone.get("GameScreen", "bet");
    }

    @Test
    public void bombsAndTheRocketRaiseTheBet() {
        table(3);
        assertEquals(4, bet(new byte[] {2, 5, 4}, new byte[] {1}));
        assertEquals("no other kind", 1, bet(new byte[] {12, 6, 5}));
        table(4);
        // In a 4-player game, bombs of 4 or 5 tiles leave the bet as it is, while bombs of 6, 7 or
        // 8 tiles and the rocket raise it.
        assertEquals("4 or 5 tiles", 1, bet(new byte[] {2, 5, 4}, new byte[] {2, 5, 5}));
        assertEquals(2, bet(new byte[] {2, 5, 6}));
        assertEquals(4, bet(new byte[] {2, 5, 6}, new byte[] {2, 5, 7}));
        assertEquals(3, bet(new byte[] {2, 5, 8}));
        assertEquals(3, bet(new byte[] {1}));
    }

    @Test
    public void anItemCardIsUsedUp() {
        table(3);
        short[] cards = (short[]) Phone.get("GameScreen", "cards");
        int before = cards[0];
        Phone.call(Phone.game(), "useItem", 0);
        assertEquals(before - 1, cards[0]);
        assertEquals("the count saved in the stats row", before - 1, ((short[][]) Phone.get("GameScreen", "modeAStats"))[0][2]);
    }

    private static int[] settle(int players, int landlord, int winner) {
        table(players);
        // A fixed bet and topBid, with 100 coins each, make the results comparable. Every seat off
        // the landlord's team moves 6, and the landlord moves 6 for each of them the other way, so
        // each result sums to zero.
        Phone.set("GameScreen", "bet", (short) 2);
        Phone.set("GameScreen", "topBid", (byte) 3);
        int[] change = new int[players];
        for (int seat = 0; seat < players; seat++) {
            Phone.set(Phone.player(seat), "team", (byte) (seat == landlord ? 0 : 1));
            Phone.set(Phone.player(seat), "coins", 100);
        }
        Phone.call(Phone.game(), "settleRound", winner);
        for (int seat = 0; seat < players; seat++) {
            change[seat] = Phone.integer(Phone.player(seat), "coins") - 100;
        }
        return change;
    }

    @Test
    public void settlementIsZeroSum() {
        assertArrayEquals("the landlord wins", new int[] {12, -6, -6}, settle(3, 0, 0));
        assertArrayEquals("a peasant goes out first", new int[] {6, -12, 6}, settle(3, 1, 2));
        assertArrayEquals(new int[] {6, 6, -18, 6}, settle(4, 2, 0));
    }

    /** Seat 1 follows the player's lastMove with this hand; returns what it played, or null. */
    private static byte[] follows(byte[] lastMove, int... tiles) {
        table(3);
        Object computer = Phone.player(1);
        // Only the tile ids are set; the computer's selection flags stay 0.
        byte[][] hand = new byte[33][2];
        for (int idx = 0; idx < tiles.length; idx++) {
            hand[idx][0] = (byte) tiles[idx];
        }
        Phone.set(computer, "hand", hand);
        Phone.set(computer, "handSize", (byte) tiles.length);
        // The player is on team 0 and seat 1 on team 1, so seat 1 answers an opponent's lastMove
        // from seat 0; seats 0 and 2 hold 10 tiles each.
        Phone.set(Phone.player(0), "handSize", (byte) 10);
        Phone.set(Phone.player(2), "handSize", (byte) 10);
        Phone.set(Phone.player(0), "team", (byte) 0);
        Phone.set(computer, "team", (byte) 1);
        Phone.set(Phone.player(2), "team", (byte) 3);
        Phone.set(Phone.game(), "lastMoveSeat", (byte) 0);
        Phone.set(Phone.game(), "lastMove", lastMove);
        Phone.call(computer, "playTurn");
        // An unchanged handSize means that seat 1 passed.
        return Phone.integer(computer, "handSize") == tiles.length ? null : (byte[]) Phone.get(Phone.game(), "lastMove");
    }

    @Test
    public void computerFollowsWithAKickerOrPasses() {
        byte[] tripleWithPair = {7, 2, 0};
        byte[] played = follows(tripleWithPair, 20, 21, 22, 36, 37, 48);
        assertEquals("a triple with a pair", 7, played[0]);
        assertEquals(5, played[1]);
        assertNull("no pair for the kicker: a pass", follows(tripleWithPair, 20, 21, 22, 40, 48));
        assertEquals(0, Phone.integer(Phone.player(1), "discardCount"));
        // findMeld reads four of rank 5 with singles of ranks 1 and 2 as kind 13, rank 5, count 4,
        // followed by the two kicker ranks.
        byte[] meld = (byte[]) Phone.call(Phone.player(1), "findMeld", counts(5, 4, 1, 1, 2, 1));
        assertArrayEquals("the hand seen as a bomb with two singles", new byte[] {13, 5, 4, 1, 2}, meld);
    }
}

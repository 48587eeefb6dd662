/*
 * Runs one table of a card game for three or four seats: the deal, bidding for the bottom tiles,
 * trick play, scoring and the effect animations around them. The host calls update to advance game
 * logic, render to draw a frame and advance frame-timed effects, and onKeyPressed and
 * confirmSelection for input. Each of these branches on phase, and a phase requested through
 * setNextPhase only takes effect at the start of the next update. Players, deck, bids and bet sit
 * in static fields, and the Player objects are built with a reference to this screen. startGame
 * reads the players array that setupPlayers creates, so setupPlayers runs first. Per-role stats
 * and win counters live in four short tables, which saveStats writes to a single record store
 * record and loadStats reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameScreen {
    MainCanvas canvas;
    /**
     * Shared generator for the shuffle in startGame and for the first-bidder draw.
     */
    static Random random = new Random();
    /**
     * One Player per seat, rebuilt by setupPlayers with length playerCount. Seat 0 is driven by
     * keys, because onKeyPressed forwards to players[0], and its role picks the stats row.
     */
    static Player[] players;
    /**
     * Three-player stats, with one row per value of the human seat's role. setupPlayers reads it,
     * and setupStats, markSlotUsed and settleRound write it.
     */
    static short[][] modeAStats = new short[10][12];
    /**
     * Four-player counterpart of modeAStats, one column wider for the fourth seat's total.
     */
    static short[][] modeBStats = new short[10][13];
    /**
     * Three-player counters used when MainCanvas.characterMode is on. settleRound fills them, and
     * setupStats with clear set zeroes every column except 0.
     */
    private static short[][] modeACounts = new short[10][6];
    /**
     * Four-player counterpart of modeACounts.
     */
    private static short[][] modeBCounts = new short[10][6];
    /**
     * Remaining count per item slot. setupPlayers loads it from stats columns 2 to 7, and each use
     * lowers it by one.
     */
    private static short[] cards = new short[6];
    /**
     * Uses of each item slot in the current deal, zeroed by startGame. Slot 4 may be used five
     * times and the others once.
     */
    private static short[] slotUsage = new short[6];
    /**
     * Loaded from the stats row's last column by setupPlayers. Phase 7 in update tests it for
     * non-zero before its pairing check.
     */
    static byte stageState;    
    /**
     * Either 3 or 4; it selects deck size, the stats table, deal counts and the combo rules
     * throughout.
     */
    static byte playerCount;      
    /**
     * Active state: 7 is pre-deal, 0 dealing, 1 bidding, 2 play, 3 the end screen with restart and
     * exit keys, and 4 the computer-seat target list. Phase 5 bounces back to play, 6 shows the
     * status panel, 8 the finale and 9 the tile-change effect.
     */
    private static byte phase;
    /**
     * Requested phase. update copies it into phase at its start, so a change made during render or
     * key handling shows up one update later.
     */
    private static byte nextPhase;
    /**
     * Bids placed in the current bidding round; bidding closes once it reaches playerCount.
     */
    private static byte turnCount;
    static byte stage;
    /**
     * Highest bid so far, from 0 (no bid) to 3. After bidding it multiplies the coin transfer in
     * settleRound.
     */
    static byte topBid;
    /**
     * Round multiplier. It starts at 1 and is doubled or tripled by bombs, items and the
     * end-of-round bonuses.
     */
    private static short bet;
    /**
     * Multiplier shown on screen. render copies bet into it nine frames after updateBet changes
     * bet, while item 4 and the end-of-round doublings set both at once.
     */
    private static short lastBet;
    /**
     * Seat of the highest bidder; it receives the bottom tiles and becomes team 0.
     */
    private static byte topBidderSeat;
    /**
     * Tile values 0 to 53: one set of 54 for three players and two sets for four. Values 52 and 53
     * are drawn from the joker image.
     */
    private static byte[] deck;
    /**
     * Deal step in phase 0; each advanceTick call shows one tile and increments it.
     */
    private int tick;
    /**
     * Random draw taken modulo playerCount to choose the first bidder. Item slot 1 forces it to 0.
     */
    private int firstBidderDraw;
    private static byte mode;
    /**
     * Bid menu entries {x, y, bid value}, rebuilt by buildMenuItems whenever topBid may have
     * changed.
     */
    private short[][] menuItems;
    /**
     * Selection in the bid menu and in the target list, and the step counter of phase 7.
     * setNextPhase resets it to 0.
     */
    private static byte menuIndex;
    /**
     * Set by the confirm key during bidding. confirmSelection places the bid and clears it, and
     * meanwhile drawMenuItems shows the pressed frame.
     */
    private static boolean selectPending;
    /**
     * Set true when the end screen is left with key -7, and false on the other exits to screen 21.
     */
    boolean returnToMenu;
    private boolean animating;
    /**
     * Three 34x34 glow frames from image 7. drawDiscards cycles all three with frameCounter, and
     * phase 9 uses only the first two.
     */
    private int[][] glowFrames;
    private byte frameCounter;
    private byte markIndex;
    private boolean showResults;
    private byte currentPlayer;
    /**
     * Combination on the table; startGame and resetRound set it to null.
     */
    byte[] lastMove;  
    /**
     * Seat that made the last move, or -1. Play clears the table when the turn comes back to this
     * seat, and the chest and piece effects skip it.
     */
    byte lastMoveSeat;         
    /**
     * betChanged and betTimer delay the on-screen multiplier by nine frames after a change.
     */
    private static boolean betChanged;
    private static byte betTimer;
    /**
     * Level-up banner flag; settleRound sets it and drawStatusPanel animates it.
     */
    private boolean bonusActive;
    /**
     * Updates since the last automatic action. The seat to move acts once it reaches 10, which
     * gives a pause between moves.
     */
    private int idleCounter;
    /**
     * Once the bottom tiles are handed out, drawBackground shows them face up instead of as backs.
     */
    private boolean shuffling;
    /**
     * Becomes false on every setNextPhase. The first key in phase 3 only sets it and resets the
     * banner, so the next key chooses an action.
     */
    private static boolean introShown;
    /**
     * bonusX and bonusY are the x positions of the two banner halves sliding in from opposite
     * edges. bonusFrames counts the hold once they meet.
     */
    private int bonusX;
    private int bonusY;
    private byte bonusFrames;
    /**
     * animKind picks the frame list in render and animStep counts frames into it. animationRunning
     * stays set until the list ends.
     */
    private int animKind;
    private boolean animationRunning;
    private byte animStep;
    /**
     * Alternates between 0 and 1 in drawPieces to pick a piece layout.
     */
    private byte panelIndex;
    /**
     * Burst stages of the chest effect; each runs from 1 to 4 after the chest lands.
     */
    private byte stepA;
    private byte stepB;
    private byte stepC;
    /**
     * Set by evaluateCombo when it recognises a bomb. Animation kind 5 in render then drops the
     * chest.
     */
    private boolean chestOpened;
    /**
     * Chest y position, which rises by 20 per frame from 0 while the chest falls.
     */
    private int chestY;
    /**
     * Origin of the three markers in animation kind 6, moved 35 px up and left each frame.
     */
    int charX;
    int charY;
    /**
     * Frame counter, visibility and text of the centre message band drawn by drawAnnouncement.
     */
    private int messageTimer;
    public boolean messageVisible;
    private String message;
    /**
     * Speech bubble state. setAnnouncement sets it, and render draws the bubble for announceTimer
     * frames.
     */
    private static String announcement;
    private static int announceLength;
    private static int announceTimer;
    private static int announceWidth;
    private static int announceHeight;
    private static int lineHeight;
    private static int announceAlign;
    private static int announceX;
    private static int announceY;
    private static String announceLine;
    /**
     * Bubble tail clips {x, y, w, h} from image 9, indexed by layout code minus 1.
     */
    private static byte[][] labelSprites;
    /**
     * Per-seat coin copy used when restarting in character mode.
     */
    private static int[] savedStates;
    /**
     * Handle to the record store, opened and closed within each save or load.
     */
    private RecordStore recordStore;
    /**
     * Finale counters. spinFrame cycles the seat icons, scrollX moves the strip and stageA to
     * stageC run the bursts. slideX and slideY move the two banners, and shakeCount times the
     * final hold.
     */
    private int spinFrame;
    private int scrollX;
    private int shakeCount;
    private int slideX;
    private int slideY;
    private int stageA;
    private int stageB;
    private int stageC;
    private int finishCounter;
    private boolean finalStage;
    /**
     * Banner image ids for the finale, indexed by Player.lastPlayed.
     */
    private short[] iconIds1;
    private short[] iconIds2;
    /**
     * Clips {x, y, w, h} in image 31, used by drawPieces.
     */
    private int[][] pieceSprites;
    /**
     * Set when the chest effect reaches the seats, and cleared after two drawPieces calls.
     */
    boolean eventPending;
    /**
     * Anchor position of the seat being decorated in drawPieces.
     */
    private int targetX;
    private int targetY;
    /**
     * Frame count of the phase 9 effect, from 0 to 19.
     */
    private byte dealFrame;
    /**
     * Set by the role 0 action so that the finale continues into phase 9 instead of returning to
     * play.
     */
    private boolean extraRound;
    private byte frameIndex;
    /**
     * Card-flip clips in image 39, shown in the order 0, 1, 2, 3, 2, 1, 0 during phase 9.
     */
    private int[][] cardSprites;
    private byte cardIndex;

    static {
        // Stats rows: column 1 is read as stage and columns 2 to 7 as item card counts. Seat
        // totals start at column 8, three seats for modeAStats and four for modeBStats. The last
        // column is read as stageState. Counts rows use column 1 for the human total and columns 2
        // to 5 for win and loss counters.
        modeAStats[0][0] = modeBStats[0][0] = modeACounts[0][0] = modeBCounts[0][0] = 1;
        // Only row 1 starts with stage 1 in column 1; the other rows keep 0.
        modeAStats[1][1] = modeBStats[1][1] = 1;
        // Every row starts its seat totals at 10, except row 1, where column 10 is 20. Column 11
        // sets stageState to 1.
        for (int idx = 0; idx < modeAStats.length; idx++) {
            modeAStats[idx][8] = 10;
            modeAStats[idx][10] = (short) (idx == 1 ? 20 : 10);
            modeAStats[idx][11] = 1;
        }
        // Same for four players, with stageState in column 12. Columns 9 and 11 keep their array
        // default of 0.
        for (int idx = 0; idx < modeBStats.length; idx++) {
            modeBStats[idx][8] = 10;
            modeBStats[idx][10] = (short) (idx == 1 ? 20 : 10);
            modeBStats[idx][12] = 1;
        }
        for (int idx = 0; idx < modeACounts.length; idx++) {
            modeACounts[idx][0] = 1;
        }
        for (int idx = 0; idx < modeBCounts.length; idx++) {
            modeBCounts[idx][0] = 1;
        }
        // The game starts in phase 7, the pre-deal state, with bet 1 and no bid.
        stageState = 1;
        playerCount = 4;
        phase = 7;
        nextPhase = 7;
        topBid = 0;
        bet = 1;
        lastBet = 1;
        mode = 0;
        menuIndex = 0;
        betChanged = false;
        betTimer = 0;
        introShown = false;
        // One clip per bubble alignment, 1 to 3.
        labelSprites = new byte[][]{{0, 0, 5, 5}, {5, 0, 7, 5}, {12, 0, 5, 5}};
        savedStates = new int[4];
    }

    /**
     * Resets per-instance animation state. The screen is laid out as 240 by 320, so the values 240
     * and 320 here place effects just off the right or bottom edge.
     */
    public GameScreen() {
        tick = 0;
        showResults = true;
        bonusActive = false;
        idleCounter = 0;
        bonusX = 0;
        bonusY = 240;
        bonusFrames = 0;
        stepA = 1;
        stepB = 1;
        stepC = 1;
        chestOpened = false;
        chestY = 0;
        charX = 240;
        charY = 320;
        messageTimer = 0;
        spinFrame = 0;
        scrollX = 0;
        shakeCount = 0;
        slideX = 0;
        slideY = 240;
        stageA = 0;
        stageB = 0;
        stageC = 0;
        finishCounter = 0;
        finalStage = false;
        iconIds1 = new short[]{32, 29, 36, 44, 44, 29};
        iconIds2 = new short[]{19, 33, 6, 34, 42, 43};
        pieceSprites = new int[][]{{0, 0, 18, 19}, {18, 0, 10, 10}, {18, 10, 6, 7}, {24, 10, 5, 5}};
        eventPending = false;
        dealFrame = 0;
        extraRound = false;
        frameIndex = 0;
        cardSprites = new int[][]{{0, 0, 20, 29}, {0, 6, 16, 23}, {0, 13, 11, 16}, {0, 22, 5, 7}};
        cardIndex = 0;
        // Takes the canvas singleton, which must already exist, because settleRound and
        // drawStatusPanel read and write its counters.
        canvas = MainCanvas.instance;
        animating = true;
        glowFrames = new int[][]{{0, 0, 34, 34}, {34, 0, 34, 34}, {68, 0, 34, 34}};
        frameCounter = 0;
        markIndex = 0;
    }

    /**
     * Copies the slot's card count into column slot + 2 of the human's role row. setupPlayers
     * reads that column back into cards. The three-player table is modeAStats and the four-player
     * table is modeBStats.
     */
    private static void markSlotUsed(int slot) {
        slotUsage[slot]++;
        cards[slot]--;
        if (playerCount == 3) {
            modeAStats[players[0].role][slot + 2] = cards[slot];
        } else {
            modeBStats[players[0].role][slot + 2] = cards[slot];
        }
    }

    /**
     * Applies item slot 0 to 5 for the human. A successful use is recorded through markSlotUsed
     * and falls through to the message at the end. A refused use of slot 0, 1, 3 or 4 shows the
     * same message and returns, slot 2 returns silently, and slot 5 reaches the message either
     * way.
     */
    public final void useItem(int slot) {
        switch (slot) {
            case 0:
                if (slotUsage[slot] == 0) {
                    // The human's energy gain becomes 2 instead of the 1 that startGame sets.
                    players[0].energyGain = 2;
                    markSlotUsed(slot);
                    break;
                }
                showMessage("已装备");
                return;
            case 1:
                if (slotUsage[slot] == 0) {
                    // With firstBidderDraw 0, the first bidder chosen in phase 0 (firstBidderDraw %
                    // playerCount) is always seat 0.
                    firstBidderDraw = 0;
                    markSlotUsed(slot);
                    break;
                }
                showMessage("已装备");
                return;
            case 2:
                if (slotUsage[slot] == 0) {
                    markSlotUsed(slot);
                    break;
                }
                return;
            case 3:
                if (slotUsage[slot] == 0) {
                    byte count = 0;
                    // There is one joker pair per 54-tile set: two jokers with three players, four
                    // with four.
                    byte[] positions = new byte[playerCount == 3 ? 2 : 4];
                    // Scans in deck order, so positions ends up ascending.
                    for (int idx = 0; idx < deck.length; idx++) {
                        if (deck[idx] == 52 || deck[idx] == 53) {
                            positions[count] = (byte) idx;
                            count++;
                        }
                    }
                    // move the jokers to deck positions that are dealt to the first player
                    byte swapPos = 0;
                    for (int idx = 0; idx < positions.length; idx++) {
                        byte tmp = deck[swapPos];
                        deck[swapPos] = deck[positions[idx]];
                        deck[positions[idx]] = tmp;
                        // Steps by playerCount because phase 7 hands deck[sub] to seat sub %
                        // playerCount. With three players the targets are 0 and 3; with four they
                        // are 0, 4, 8 and 12. This must run before phase 7 deals.
                        swapPos += playerCount;
                    }
                    markSlotUsed(slot);
                    break;
                }
                showMessage("已装备");
                return;
            case 4:
                if (slotUsage[slot] < 5) {
                    // Each use doubles bet and shows it at once, so five uses take the multiplier
                    // from 1 to 32.
                    lastBet = bet = (short) (bet << 1);
                    markSlotUsed(slot);
                    break;
                }
                showMessage("已装备");
                return;
            case 5:
                if (slotUsage[slot] == 0) {
                    // Seat 0 keeps its skill; every other seat loses skillReady.
                    for (int idx = 1; idx < players.length; idx++) {
                        players[idx].skillReady = false;
                    }
                    markSlotUsed(slot);
                }
                break;
            default:
                return;
        }
        showMessage("已装备");
    }

    /**
     * clear zeroes counts columns 1 to 5 of the row and keeps column 0. Otherwise canvas.coinTier 0, 1
     * or 2 resets every seat's total to 100, 200 or 300. Any other phase leaves totals untouched.
     */
    public final void setupStats(boolean clear, int kind, int slot) {
        // The clear path touches only that row of the counts table, then returns.
        if (clear) {
            if (kind == 3) {
                for (int col = 1; col < modeACounts[slot].length; col++) {
                    modeACounts[slot][col] = 0;
                }
            } else {
                for (int col = 1; col < modeBCounts[slot].length; col++) {
                    modeBCounts[slot][col] = 0;
                }
            }
            return;
        }
        // kind 3 picks the three-player table; any other value picks the four-player one.
        switch (kind) {
            case 3:
                // Runs once and sets the row's stage to 1.
                for (int col = 1; col < 2; col++) {
                    modeAStats[slot][1] = 1;
                }
                switch (canvas.coinTier) {
                    case 2:
                        modeAStats[slot][10] = modeAStats[slot][9] = modeAStats[slot][8] = 300;
                        break;
                    case 1:
                        modeAStats[slot][10] = modeAStats[slot][9] = modeAStats[slot][8] = 200;
                        break;
                    case 0:
                        modeAStats[slot][10] = modeAStats[slot][9] = modeAStats[slot][8] = 100;
                        break;
                }
                break;
            default:
                // Four-player rows get stage 1 only in row 1, and 0 elsewhere.
                for (int col = 1; col < 2; col++) {
                    if (slot == 1) {
                        modeBStats[slot][1] = 1;
                    } else {
                        modeBStats[slot][1] = 0;
                    }
                }
                switch (canvas.coinTier) {
                    case 2:
                        modeBStats[slot][11] = modeBStats[slot][10] = modeBStats[slot][9] = modeBStats[slot][8] = 300;
                        break;
                    case 1:
                        modeBStats[slot][11] = modeBStats[slot][10] = modeBStats[slot][9] = modeBStats[slot][8] = 200;
                        break;
                    case 0:
                        modeBStats[slot][11] = modeBStats[slot][10] = modeBStats[slot][9] = modeBStats[slot][8] = 100;
                        break;
                }
                break;
        }
    }

    /**
     * Starts a new deal with the current seats: a fresh deck and hands, reset per-game player
     * fields and item uses, and phase 7. Coins are left as they are, so totals carry into the next
     * deal.
     */
    public final void startGame() {
        System.gc();
        shuffling = false;
        announceTimer = 0;
        // Per-rank tracking on Player, with 15 entries covering ranks 0 to 12 and the two joker
        // values.
        Player.remaining = new byte[15];
        deck = new byte[playerCount == 3 ? 54 : 108];
        for (int idx = 0; idx < players.length; idx++) {
            // 33 slots fit the largest hand, 25 dealt tiles plus 8 bottom tiles. Column 0 holds
            // the tile and column 1 the raised flag.
            players[idx].hand = new byte[33][2];
            players[idx].handSize = 0;
        }
        for (int idx = 0; idx < deck.length; idx++) {
            // idx % 54 gives each value from 0 to 53 once per set, so the four-player deck holds
            // every tile twice.
            deck[idx] = (byte) (idx % 54);
        }
        for (int idx = 0; idx < deck.length; idx++) {
            // The >>> 1 shift clears the sign bit so the modulo is never negative. Each position
            // then swaps with a random one.
            int swap = (random.nextInt() >>> 1) % deck.length;
            byte tmp = deck[idx];
            deck[idx] = deck[swap];
            deck[swap] = tmp;
        }
        // firstBidderDraw modulo playerCount later picks the first bidder in phase 0. The range is
        // 10..39 for three players and 25..74 for four.
        if (playerCount == 3) {
            firstBidderDraw = (random.nextInt() >>> 1) % 30 + 10;
        } else {
            firstBidderDraw = (random.nextInt() >>> 1) % 50 + 25;
        }
        bet = 1;
        lastBet = 1;
        // Clears the table in the same way resetRound does.
        lastMove = null;
        lastMoveSeat = (byte) -1;
        for (int idx = 0; idx < players.length; idx++) {
            players[idx].layoutPlayerSprite();
            players[idx].needsRefresh = false;
            players[idx].actionPending = false;
            players[idx].discardCount = 0;
            players[idx].moveCount = 0;
            players[idx].coinChange = 0;
            players[idx].dealtCount = 0;
            players[idx].team = -1;
            players[idx].lastCombo = 3;
            setSeatBase(idx, 1, 1);
            players[idx].energyGain = 1;
            players[idx].energy = 0;
        }
        // The human starts each deal with energy 4; the other seats start at 0.
        players[0].energy = 4;
        for (int idx = 0; idx < slotUsage.length; idx++) {
            slotUsage[idx] = 0;
        }
        // Set directly rather than through setNextPhase, so the pre-deal steps in update begin at
        // step 0 on the next call.
        phase = 7;
        nextPhase = 7;
        menuIndex = 0;
        tick = 0;
        messageVisible = false;
        messageTimer = 0;
    }

    /**
     * Deals one tile visually per call: seat tick % playerCount shows one more tile. render calls
     * this each frame in phase 0 with a limit of 51 (3 × 17) or 100 (4 × 25). Reaching the limit
     * finishes the deal through onKeyPressed(0). Example with three players: tick 4 goes to seat
     * 1, which then shows two tiles.
     */
    private void advanceTick(int limit) {
        players[tick % playerCount].dealtCount = (byte) (players[tick % playerCount].dealtCount + 1);
        players[tick % playerCount].layoutHand(players[tick % playerCount].dealtCount);
        tick++;
        if (tick >= limit) {
            onKeyPressed(0);
        }
    }

    /**
     * Records a bid from any seat. A pass (0), or any bid not above topBid, leaves the top bidder
     * alone. Example: with topBid 1, a bid of 2 from seat 2 makes seat 2 the top bidder. turnCount
     * rises before advanceTurn, which keeps currentPlayer in place once bidding is closed.
     */
    public final void placeBid(int seat, int bid) {
        if (bid > topBid) {
            topBidderSeat = (byte) seat;
            topBid = (byte) bid;
        }
        players[seat].bid = bid;
        players[seat].needsRefresh = true;
        turnCount++;
        advanceTurn();
        setSeatBase(seat, 1, 0);
        // topBid may have risen, so the human's menu is rebuilt to offer only higher bids.
        if (currentPlayer == 0) {
            buildMenuItems();
        }
        if (seat != 0) {
            // Computer seats announce their bid in a speech bubble, indexed by the bid value from
            // 0 to 3.
            setAnnouncement(new String[]{"不叫", "1分", "2分", "3分！"}[bid], players[seat]);
        }
    }

    /**
     * The menu offers a pass (0) plus only bids above topBid. Each item holds {x, y, bid}.
     */
    private void buildMenuItems() {
        // With topBid 3, no case matches and the old menu stays. Bidding is closed then, and the
        // menu is not drawn.
        switch (topBid) {
            case 0:
                menuItems = new short[][]{{48, 260, 0}, {86, 260, 1}, {124, 260, 2}, {160, 260, 3}};
                break;
            case 1:
                menuItems = new short[][]{{67, 260, 0}, {105, 260, 2}, {143, 260, 3}};
                break;
            case 2:
                menuItems = new short[][]{{86, 260, 0}, {124, 260, 3}};
                break;
        }
    }

    /**
     * Draws the seat panels. sorted is true while dealing, so the count shown is dealtCount rather
     * than handSize.
     */
    private void drawPlayers(boolean sorted) {
        for (int idx = 0; idx < players.length; idx++) {
            // Team 0, the top bidder after bidding, gets an extra marker above its panel.
            if (players[idx].team == 0) {
                SpriteDraw.drawSprite(8, players[idx].x, players[idx].y - 43, 36, (byte) 0, 30);
            }
            if (idx != 0) {
                // Layout code 3 places the panel 39 px to the right, capped so it stays on screen.
                if (Player.layoutTable[Player.playerCount - 3][players[idx].seat] == 3) {
                    SpriteDraw.drawSprite(24, players[idx].x + 39 > 200 ? 200 : players[idx].x + 39, players[idx].y, 20, (byte) 0, 100);
                } else {
                    SpriteDraw.drawSprite(24, players[idx].x, players[idx].y, 20, (byte) 0, 100);
                }
                // A seat whose top flag is 0 shows its bid chip; any other seat shows its tile
                // count.
                if (players[idx].top == 0) {
                    if (Player.layoutTable[Player.playerCount - 3][players[idx].seat] == 3) {
                        drawChip(players[idx].x + 5 + 39 > 205 ? 205 : players[idx].x + 5 + 39, players[idx].y + 7, players[idx].bid, 100);
                    } else {
                        drawChip(players[idx].x + 5, players[idx].y + 7, players[idx].bid, 100);
                    }
                } else {
                    byte shownCount = sorted ? players[idx].dealtCount : players[idx].handSize;
                    if (Player.layoutTable[Player.playerCount - 3][players[idx].seat] == 3) {
                        drawNumber((short) 16, shownCount, players[idx].x + 15 + 39 > 205 ? 205 : players[idx].x + 5 + 39, players[idx].y + 7, 1, 100, 20);
                    } else {
                        drawNumber((short) 16, shownCount, players[idx].x + 5, players[idx].y + 7, 1, 100, 20);
                    }
                }
                // lastCombo steps one toward 3 while baseX is 0, and toward 0 otherwise, clamped
                // to 0..3. update applies pending setSeatBase values when it reaches an end, so a
                // full panel switch takes three calls.
                players[idx].lastCombo += players[idx].baseX == 0 ? 1 : -1;
                players[idx].lastCombo = Math.min(3, players[idx].lastCombo);
                players[idx].lastCombo = Math.max(0, players[idx].lastCombo);
            }
        }
    }

    /**
     * Requests panel values rather than applying them. update copies left into top when lastCombo
     * is 3, and copies baseY into baseX when lastCombo is 3 or 0.
     */
    private static void setSeatBase(int seat, int baseY, int left) {
        players[seat].baseY = baseY;
        players[seat].left = left;
    }

    /**
     * Bid chip from image 2, one 23x12 row per value, so value 2 uses the row at y 24.
     */
    private static void drawChip(int x, int y, int value, int depth) {
        SpriteDraw.drawSpriteClip(2, x, y, 0, value * 12, 23, 12, 20, (byte) 0, depth);
    }

    /**
     * Draws the human's bid options. While selectPending is set, the selected item uses the
     * pressed background row.
     */
    private void drawMenuItems() {
        for (int idx = 0; idx < menuItems.length; idx++) {
            short posX = menuItems[idx][0];
            short posY = menuItems[idx][1];
            short value = menuItems[idx][2];
            int size = 40;
            byte[][] markFrames = {{0, 0, 29, 20}, {29, 0, 29, 20}, {0, 20, 29, 20}, {29, 20, 29, 20}};
            // Selection is matched by bid value, which is unique within a menu.
            short selectedValue = menuItems[menuIndex][2];
            SpriteDraw.drawSpriteClip(1, posX, posY, 0, 22 * (selectPending && selectedValue == value ? 1 : 0), 31, 22, 20, (byte) 0, size);
            drawChip(posX + 5, posY + 4, value, size);
            if (selectedValue == value) {
                SpriteDraw.drawSpriteClip(11, posX, posY, markFrames[markIndex][0], markFrames[markIndex][1], markFrames[markIndex][2], markFrames[markIndex][3], 20, (byte) 0, size);
                // The mark animation advances one of its four frames each time the selected item
                // is drawn.
                markIndex++;
                if (markIndex >= markFrames.length) {
                    markIndex = 0;
                }
            }
        }
    }

    /**
     * Routes a key by phase. Digit codes 50, 52, 53, 54 and 56 (keys 2, 4, 5, 6 and 8) are
     * accepted alongside the negative device codes in each case.
     */
    public final void onKeyPressed(int key) {
        keyEnd:
        switch (phase) {
            case 0:
                // Ignored until six tiles are out. After that, this call completes the deal at
                // once, whether it comes from a key or from advanceTick at the limit: every hand
                // is laid out in full and sorted.
                if (tick <= 5) {
                    return;
                }
                for (int idx = 0; idx < players.length; idx++) {
                    players[idx].layoutHand(players[idx].handSize);
                    sortHand(players[idx]);
                }
                topBid = 0;
                // topBidderSeat starts at the first bidder; the top bidder later gets the bottom
                // tiles.
                topBidderSeat = (byte) (firstBidderDraw % playerCount);
                // Example: a draw of 22 with three players gives 22 % 3 = 1, so seat 1 bids first.
                currentPlayer = topBidderSeat;
                turnCount = 0;
                setNextPhase((byte) 1);
                buildMenuItems();
                for (int idx = 0; idx < players.length; idx++) {
                    setSeatBase(idx, 0, 0);
                }
                break;
            case 1:
                // Keys count only on the human's turn and while bidding is open, meaning fewer
                // than playerCount bids and no bid of 3 yet.
                if (currentPlayer != 0 || turnCount == playerCount || topBid == 3) {
                    break;
                }
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // The bid itself is placed later by confirmSelection.
                        selectPending = true;
                        break;
                    case -4:
                    case 54:
                        // Moves within the menu, clamped to its ends.
                        menuIndex = (byte) Math.min(menuIndex + 1, menuItems.length - 1);
                        break;
                    case -3:
                    case 52:
                        menuIndex = (byte) Math.max(menuIndex - 1, 0);
                        break;
                }
                idleCounter = 0;
                break;
            case 2:
                // Play keys go to the human's Player only on its turn and only while every seat
                // still holds tiles.
                if (currentPlayer == 0 && findEmptyPlayer() == -1) {
                    players[0].keyPressed(key);
                    idleCounter = 0;
                }
                break;
            case 3:
                // The first key after entering the phase only resets the level-up banner state.
                if (!introShown) {
                    introShown = true;
                    bonusFrames = 0;
                    bonusX = 0;
                    bonusY = 240;
                    bonusActive = false;
                    break;
                }
                switch (key) {
                    // Leaves to screen 21 with returnToMenu set.
                    case -7:
                        MainCanvas.setScreen((byte) 21);
                        returnToMenu = true;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Seat totals (coins) are not reset by startGame, so the next game
                        // continues from the current totals.
                        if (MainCanvas.characterMode) {
                            for (int idx = 0; idx < players.length; idx++) {
                                savedStates[idx] = players[idx].coins;
                            }
                            for (int idx = 0; idx < players.length; idx++) {
                                players[idx].coins = savedStates[idx];
                            }
                            startGame();
                            break;
                        }
                        MainCanvas.setScreen((byte) 21);
                        returnToMenu = false;
                        break;
                }
                break;
            case 4:
                switch (key) {
                    case -7:
                        setNextPhase((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Role 0 performs action 1 and then action 0 on seat menuIndex + 1, the
                        // computer seat chosen in the list, and arms the phase 9 effect. Other
                        // roles perform only action 1.
                        switch (MainCanvas.chosenRole) {
                            case 0:
                                players[0].performAction(1, -1);
                                players[0].performAction(0, menuIndex + 1);
                                extraRound = true;
                                break;
                            default:
                                players[0].performAction(1, -1);
                                break;
                        }
                        // Using the action spends all energy and starts the finale.
                        players[0].energy = 0;
                        setNextPhase((byte) 8);
                        break keyEnd;
                    case -2:
                    case 56:
                        // menuIndex ranges over the computer seats, from 0 to players.length - 2,
                        // matching drawModeLabels.
                        menuIndex = (byte) Math.min(menuIndex + 1, players.length - 2);
                        break keyEnd;
                    case -1:
                    case 50:
                        menuIndex = (byte) Math.max(menuIndex - 1, 0);
                        break keyEnd;
                }
                break;
            case 5:
                // Any confirm key or -7 returns to play; render also requests this every frame in
                // phase 5.
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        setNextPhase((byte) 2);
                        break;
                }
                break;
            case 6:
                switch (key) {
                    // Only -7 leaves the status panel.
                    case -7:
                        setNextPhase((byte) 2);
                        break;
                }
                break;
        }
    }

    /**
     * Places the human's pending bid. It acts only in phase 1, after a confirm key has set
     * selectPending. Resetting idleCounter gives the next seat the full pause before it bids.
     */
    public final void confirmSelection() {
        if (phase != 1) {
            return;
        }
        if (selectPending) {
            placeBid(0, menuItems[menuIndex][2]);
            idleCounter = 0;
            selectPending = false;
        }
    }

    /**
     * Lists the computer seats by role label, 25 px apart starting at y 135. The selected row is
     * drawn 10 px further left.
     */
    private static void drawModeLabels() {
        for (int idx = 0; idx < players.length - 1; idx++) {
            SpriteDraw.drawSprite(22, 80 - (menuIndex == idx ? 10 : 0), 135 + idx * 25, 20, (byte) 0, 120);
            SpriteDraw.drawText((byte) 4, Player.labels[players[idx + 1].role], 80 - (menuIndex == idx ? 10 : 0) + 40, 135 + idx * 25 + 4, 17, 16777215, 120);
        }
    }

    /**
     * Draws one frame and also drives the frame-based effects: the bet display delay, the speech
     * bubble countdown and the one-shot animations. It also runs the deal in phase 0, the finale
     * in phase 8 and the phase 9 sequence.
     */
    public final void render() {
        // After updateBet, the shown multiplier catches up with bet on the ninth frame.
        if (betChanged) {
            betTimer++;
            if (betTimer == 9) {
                betChanged = false;
                betTimer = 0;
                lastBet = bet;
            }
        }
        // The bubble is hidden while phase 5 is active or requested. Otherwise it shows for the 10
        // frames set by setAnnouncement.
        if (animating && phase != 5 && nextPhase != 5 && announceTimer > 0) {
            announceTimer--;
            final int av = announceAlign;
            final int w = announceWidth;
            final int h = announceHeight;
            int x = announceX;
            int y = announceY;
            int offX = 0;
            int offY = 0;
            // Tail offset per alignment: 1 on the left side, 2 centred on the top edge, 3 on the
            // right edge.
            switch (av) {
                case 1:
                    offX = -4;
                    offY = 5;
                    break;
                case 2:
                    offX = (w / 2) - 4;
                    offY = -4;
                    break;
                case 3:
                    offX = w;
                    offY = 5;
                    break;
            }
            SpriteDraw.fillRegion((byte) 0, x, y, w, h, true, 20, 9201529, 600);
            SpriteDraw.fillRegion((byte) 0, x, y, w, h, false, 20, 16777215, 600);
            // av - 1 indexes labelSprites, so the layout code must be 1 to 3 here.
            SpriteDraw.drawSpriteClip(9, x + offX, y + offY, labelSprites[av - 1][0], labelSprites[av - 1][1], labelSprites[av - 1][2], labelSprites[av - 1][3], 20, (byte) 0, 600);
            int start = 0;
            int row = 0;
            int end;
            // Draws five characters per row. Example: a 7-character text gives rows of 5 and 2
            // characters, matching announceHeight.
            do {
                end = Math.min(start + 5, announceLength);
                announceLine = announcement.substring(start, end);
                SpriteDraw.drawText((byte) 4, announceLine, announceX + 2, announceY + row * lineHeight + 2, 20, 16777215, 600);
                start = end;
                row++;
            } while (end < announceLength);
        }
        if (animationRunning) {
            byte[] seq = null;
            byte[] dx = null;
            byte[] dy = null;
            // The length of seq sets how many frames the animation runs; kind 5 runs 18 frames and
            // kind 6 runs 15.
            switch (animKind) {
                case 0:
                    seq = new byte[]{0, 1, 2, 3};
                    dx = new byte[]{0, 0, -23, -40};
                    dy = new byte[]{0, 0, 22, 52};
                    break;
                case 1:
                    seq = new byte[]{0, 1, 2, 3};
                    break;
                case 2:
                    seq = new byte[]{0, 1, 2};
                    dx = new byte[]{0, -4, 3};
                    dy = new byte[]{0, 13, 4};
                    break;
                case 3:
                    seq = new byte[]{0, 1, 0, 1, 0};
                    dx = new byte[]{0, 0, 16, 48, 96};
                    dy = new byte[]{0, 0, 0, 0, 0};
                    break;
                case 4:
                    seq = new byte[]{0, 1, 2, 3};
                    dx = new byte[]{0, -24, -44, -16};
                    dy = new byte[]{0, 3, 36, 40};
                    break;
                case 5:
                    seq = new byte[]{0, 0, 0, 0, 0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4};
                    // The chest appears only after evaluateCombo has recognised a bomb.
                    if (!chestOpened) {
                        break;
                    }
                    int[][] chestFrames = {{0, 0, 24, 25}, {0, 0, 34, 35}, {34, 0, 60, 56}, {94, 0, 63, 59}, {157, 0, 68, 52}};
                    // The chest falls 20 px per frame and is drawn at y 20 to 160 over eight
                    // frames. On the ninth frame the bursts begin.
                    if ((chestY += 20) <= 160) {
                        SpriteDraw.drawSpriteRect(35, 120, chestY, chestFrames[0], 3, (byte) 0, 900);
                        stepA = 1;
                        stepB = 1;
                        stepC = 1;
                    } else {
                        // Bursts A, B and C each show chestFrames 2 and 3 at (120,151), (100,179)
                        // and (140,179). Each starts one frame after the previous, and the finish
                        // runs on the frame after C's last burst frame.
                        if (++stepA < chestFrames.length - 1) {
                            SpriteDraw.drawSpriteRect(0, 120, 151, chestFrames[stepA], 3, (byte) 0, 900);
                        }
                        if (stepA >= chestFrames.length - 2) {
                            if (++stepB < chestFrames.length - 1) {
                                SpriteDraw.drawSpriteRect(0, 100, 179, chestFrames[stepB], 3, (byte) 0, 900);
                            }
                            if (stepB >= chestFrames.length - 2) {
                                // When the last burst ends, every seat except lastMoveSeat goes to
                                // state 4. The images are released and the chest is re-armed for
                                // the next bomb.
                                if (++stepC >= chestFrames.length - 1) {
                                    for (int idx = 0; idx < players.length; idx++) {
                                        if (idx != lastMoveSeat) {
                                            eventPending = true;
                                            players[idx].setState(4);
                                        }
                                    }
                                    chestY = 0;
                                    stepA = 1;
                                    stepB = 1;
                                    stepC = 1;
                                    SpriteDraw.releaseImage(35);
                                    SpriteDraw.releaseImage(0);
                                    chestOpened = false;
                                } else {
                                    SpriteDraw.drawSpriteRect(0, 140, 179, chestFrames[stepC], 3, (byte) 0, 900);
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    seq = new byte[]{0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0};
                    // Three markers at fixed offsets drift 35 px up and left per frame from charX,
                    // charY.
                    drawMarker(charX, charY);
                    drawMarker(charX + 93, charY + 12);
                    drawMarker((charX - 12), charY + 93);
                    charX -= 35;
                    charY -= 35;
                    break;
            }
            // Ends the animation once every entry of seq has been used.
            animStep++;
            if (animStep >= seq.length) {
                animStep = 0;
                animationRunning = false;
            }
        }
        // With three players every seat draws its panel; with four, seat 0 is skipped.
        if (Player.playerCount - 3 == 0) {
            for (int idx = 0; idx < players.length; idx++) {
                players[idx].drawPanel();
            }
        } else {
            for (int idx = 1; idx < players.length; idx++) {
                players[idx].drawPanel();
            }
        }
        // Cycles through 0, 1 and 2 to pick the discard glow frame.
        frameCounter++;
        if (frameCounter > 2) {
            frameCounter = 0;
        }
        switch (phase) {
            case 0:
                drawBackground();
                drawPlayers(true);
                drawHands(true);
                // Shows one more tile per frame until all 51 or 100 dealt tiles are out.
                advanceTick(playerCount == 3 ? 51 : 100);
                break;
            case 1:
                drawBackground();
                drawPlayers(false);
                // Hands are not drawn while a change back to phase 0 is pending.
                if (nextPhase != 0) {
                    drawHands(false);
                }
                // The bid menu appears only on the human's turn while bidding is open.
                if (currentPlayer == 0 && nextPhase == 1 && topBid != 3 && turnCount != playerCount) {
                    drawMenuItems();
                }
                break;
            case 2:
                drawBackground();
                drawPlayers(false);
                drawHands(false);
                drawDiscards();
                break;
            case 3:
                drawBackground();
                drawPlayers(false);
                drawHands(false);
                drawDiscards();
                drawStatusPanel(120, 160);
                break;
            case 4:
                drawBackground();
                drawPlayers(false);
                drawHands(false);
                drawDiscards();
                drawModeLabels();
                break;
            case 5:
                drawBackground();
                drawPlayers(false);
                drawHands(false);
                drawDiscards();
                // Requests play again on the first frame drawn in phase 5.
                setNextPhase((byte) 2);
                break;
            case 6:
                drawBackground();
                drawPlayers(false);
                drawHands(false);
                drawDiscards();
                drawStatusPanel(120, 160);
                break;
            case 7:
                drawBackground();
                break;
            case 8:
                drawFinale(Player.lastPlayed, Player.lastPlayed);
                break;
            case 9:
                // Phase 9 runs 20 frames: frames 0 to 9 show Player.drawnTile, 10 to 16 the flip
                // sequence, and 17 to 19 Player.lastPicked.
                int fromTile = Player.drawnTile;
                int toTile = Player.lastPicked;
                MainCanvas.clearScreen(0);
                if (dealFrame < 10) {
                    drawTile(120, 240, fromTile, 300, 3);
                }
                if (dealFrame >= 10 && dealFrame < 17) {
                    // Seven entries for the seven flip frames; cardIndex is reset when the phase
                    // ends.
                    byte[] order = {0, 1, 2, 3, 2, 1, 0};
                    SpriteDraw.drawSpriteRect(39, 120, 240, cardSprites[order[cardIndex]], 3, (byte) 0, 299);
                    cardIndex++;
                }
                if (dealFrame >= 17) {
                    drawTile(120, 240, toTile, 300, 3);
                }
                SpriteDraw.drawSpriteRect(7, 120, 240, glowFrames[frameIndex], 3, (byte) 0, 299);
                frameIndex++;
                // Only glow frames 0 and 1 alternate here.
                if (frameIndex >= 2) {
                    frameIndex = 0;
                }
                dealFrame++;
                // After frame 19 the counters and extraRound reset, and play resumes.
                if (dealFrame >= 20) {
                    dealFrame = 0;
                    frameIndex = 0;
                    cardIndex = 0;
                    extraRound = false;
                    setNextPhase((byte) 2);
                }
                break;
        }
    }

    /**
     * Draws the corner pieces, edge strips and tiled fill for a 240x320 screen, then the table
     * badge and the bid and bet numbers.
     */
    private void drawBackground() {
        SpriteDraw.drawSpriteClip(37, 0, 0, 0, 0, 25, 21, 20, (byte) 0, 200);
        SpriteDraw.drawSpriteClip(37, 240, 0, 0, 0, 25, 21, 24, (byte) 1, 200);
        SpriteDraw.drawSpriteClip(37, 0, 320, 0, 23, 25, 21, 36, (byte) 0, 200);
        SpriteDraw.drawSpriteClip(37, 240, 320, 0, 23, 25, 21, 40, (byte) 1, 200);
        for (int idx = 0; idx < 19; idx++) {
            SpriteDraw.drawSpriteClip(37, 0 + idx * 13, 0, 25, 14, 13, 8, 20, (byte) 0, 199);
            SpriteDraw.drawSpriteClip(37, 0 + idx * 13, 320, 25, 14, 13, 8, 36, (byte) 2, 199);
        }
        for (int idx = 0; idx < 25; idx++) {
            SpriteDraw.drawSpriteClip(37, 0, 0 + idx * 13, 26, 0, 8, 13, 20, (byte) 0, 199);
            SpriteDraw.drawSpriteClip(37, 240, 0 + idx * 13, 26, 0, 8, 13, 24, (byte) 1, 199);
        }
        // One extra column and row cover the remainder when the screen size is not a multiple of
        // the tile image.
        for (int col = 0; col < 240 / SpriteDraw.getImage(38).getWidth() + 1; col++) {
            for (int row = 0; row < 320 / SpriteDraw.getImage(38).getHeight() + 1; row++) {
                SpriteDraw.drawSprite(38, 0 + col * SpriteDraw.getImage(38).getWidth(), 0 + row * SpriteDraw.getImage(38).getHeight(), 20, (byte) 0, 0);
            }
        }
        if (playerCount == 3) {
            SpriteDraw.drawSprite(12, 19, 40, 36, (byte) 0, 100);
        } else {
            SpriteDraw.drawSprite(13, 19, 40, 36, (byte) 0, 100);
        }
        // Shows topBid and the delayed lastBet, not bet.
        drawNumber((short) 16, topBid, 55, 18, 0, 102, 20);
        drawNumber((short) 16, lastBet, 126, 18, 0, 102, 20);
        // The three-player table shows the three bottom tiles, deck[51] to deck[53]. They appear
        // face up once handed out and as backs before that.
        if (playerCount == 3) {
            for (int idx = 0; idx < 3; idx++) {
                if (shuffling) {
                    drawTile(161 + idx * 21, 10, deck[idx + 51], 100, 20);
                } else {
                    SpriteDraw.drawSpriteClip(5, 161 + idx * 21, 10, 40, 0, 20, 29, 20, (byte) 0, 100);
                }
            }
        }
    }

    /**
     * Tiles 0 to 51 map to ranks 0 to 12, four tiles per rank, and 52 and 53 map to 13 and 14.
     * Example: tile 27 has rank 6.
     */
    public static byte rankOf(int tile) {
        switch (tile) {
            case 52:
                return 13;
            case 53:
                return 14;
            default:
                return (byte) (tile / 4);
        }
    }

    /**
     * Only seat 0's tiles are drawn, in two rows. The first 10 tiles (three players) or 17 (four
     * players) start from startX/startY, and the rest from endX/endY. A raised tile (column 1 set)
     * is drawn 5 px higher.
     */
    private void drawHands(boolean sorted) {
        for (int idx = 0; idx < players.length; idx++) {
            byte total;
            byte shown;
            total = shown = sorted ? players[idx].dealtCount : players[idx].handSize;
            if (idx != 0) {
                if (Player.playerCount - 3 == 0) {
                    shown = (byte) Math.min(idx == 2 ? 25 : 10, total);
                } else {
                    shown = (byte) Math.min(idx == 2 ? 25 : 17, total);
                }
            }
            for (int tileIdx = 0; tileIdx < shown; tileIdx++) {
                if (idx == 0) {
                    int x;
                    int y;
                    int depth;
                    if (playerCount == 3) {
                        if (tileIdx >= 10) {
                            // Example with three players: tile 12 lands at endX + 2 × stepX in the
                            // second row.
                            x = players[idx].endX + players[idx].stepX * (tileIdx - 10);
                            y = players[idx].endY + players[idx].stepY * (tileIdx - 10) - players[idx].hand[tileIdx][1] * 5;
                            depth = 9 + (idx == 0 ? 5 : 0);
                        } else {
                            x = players[idx].startX + players[idx].stepX * tileIdx;
                            y = players[idx].startY + players[idx].stepY * tileIdx - players[idx].hand[tileIdx][1] * 5;
                            depth = 10 + (idx == 0 ? 5 : 0);
                        }
                    } else {
                        if (tileIdx >= 17) {
                            x = players[idx].endX + players[idx].stepX * (tileIdx - 17);
                            y = players[idx].endY + players[idx].stepY * (tileIdx - 17) - players[idx].hand[tileIdx][1] * 5;
                            depth = 9 + (idx == 0 ? 5 : 0);
                        } else {
                            x = players[idx].startX + players[idx].stepX * tileIdx;
                            y = players[idx].startY + players[idx].stepY * tileIdx - players[idx].hand[tileIdx][1] * 5;
                            depth = 10 + (idx == 0 ? 5 : 0);
                        }
                    }
                    drawTile(x, y, players[idx].hand[tileIdx][0], depth, 36);
                    if (tileIdx == players[idx].cursor) {
                        // The cursor marker bobs by one pixel, switching with GameMIDlet.gameIndex
                        // % 4 / 2.
                        SpriteDraw.drawSprite(21, x - 1, y - 29 - (GameMIDlet.gameIndex % 4 / 2 == 0 ? 1 : 2), 36, (byte) 0, depth);
                    }
                }
            }
        }
    }

    /**
     * For each seat flagged needsRefresh, draws its discarded tiles with a glow, 17 per row before
     * wrapping. A flagged seat with no discards gets sprite 41 above its panel instead.
     */
    private void drawDiscards() {
        for (int idx = 0; idx < players.length; idx++) {
            if (players[idx].needsRefresh) {
                if (players[idx].discardCount != 0) {
                    for (int sub = 0; sub < players[idx].discardCount; sub++) {
                        int x, y, depth;
                        if (sub >= 17) {
                            x = players[idx].discardX + players[idx].discardStep * (sub - 17);
                            y = players[idx].discardEndX + 0 * (sub - 17);
                            depth = 102;
                        } else {
                            x = players[idx].discardStartX + players[idx].discardStep * sub;
                            y = players[idx].discardStartY + sub * 0;
                            depth = 101;
                        }
                        drawTile(x, y, players[idx].discard[sub], depth, 36);
                        SpriteDraw.drawSpriteRect(7, x - 7, y + 2, glowFrames[frameCounter], 36, (byte) 0, 100);
                    }
                } else {
                    SpriteDraw.drawSprite(41, players[idx].x + 32, players[idx].y - 50, 3, (byte) 0, 100);
                }
            }
        }
    }

    /**
     * Tiles 52 and 53 come from image 5, with 53 at x 0 and 52 at x 20. Other tiles come from
     * image 3, with the rank as the column and tile % 4 as the row. Example: tile 9 is clipped at
     * (40, 29).
     */
    private static void drawTile(int x, int y, int tile, int depth, int alpha) {
        switch (tile) {
            case 52:
            case 53:
                SpriteDraw.drawSpriteClip(5, x, y, (53 - tile) * 20, 0, 20, 29, alpha, (byte) 0, depth);
                return;
            default:
                SpriteDraw.drawSpriteClip(3, x, y, (tile / 4) * 20, (tile % 4) * 29, 20, 29, alpha, (byte) 0, depth);
        }
    }

    /**
     * Lowers every tile in the hand by zeroing its raised flag.
     */
    public static void clearHandCounts(Player player) {
        for (int idx = 0; idx < player.handSize; idx++) {
            player.hand[idx][1] = 0;
        }
    }

    /**
     * Orders a hand by tile value, or by group, then lowers all tiles. With showResults set, as
     * the constructor leaves it, tiles sort by value in descending order, so 53 and 52 come first
     * and tiles of equal rank sit together.
     */
    public final void sortHand(Player player) {
        if (showResults) {
            Player target = player;
            for (int idx = 1; idx < target.handSize; idx++) {
                // Only column 0 moves. clearHandCounts then zeroes column 1, so no raised flag
                // stays attached to a different tile.
                if (target.hand[idx][0] > target.hand[idx - 1][0]) {
                    byte key = target.hand[idx][0];
                    int pos = idx - 1;
                    // The first shift needs no check, because the if has already found this tile
                    // larger than its left neighbour.
                    do {
                        target.hand[pos + 1][0] = target.hand[pos][0];
                    } while (--pos >= 0 && key > target.hand[pos][0]);
                    target.hand[pos + 1][0] = key;
                }
            }
        } else {
            // Groups by rank, with larger groups first and higher rank first on ties. Example:
            // three tiles of rank 5 and one of rank 12 put the rank-5 group first.
            Player target = player;
            byte[][] groups = new byte[15][2];
            for (int idx = 0; idx < target.handSize; idx++) {
                byte rank = rankOf(target.hand[idx][0]);
                groups[rank][0] = rank;
                groups[rank][1]++;
            }
            for (int idx = 1; idx < groups.length; idx++) {
                if (groups[idx][1] > groups[idx - 1][1] || (groups[idx][1] == groups[idx - 1][1] && groups[idx][0] > groups[idx - 1][0])) {
                    byte[] key = groups[idx];
                    int pos = idx - 1;
                    do {
                        groups[pos + 1] = groups[pos];
                    } while (--pos >= 0 && (key[1] > groups[pos][1] || (key[1] == groups[pos][1] && key[0] > groups[pos][0])));
                    groups[pos + 1] = key;
                }
            }
            // Builds a new 33x2 array and replaces the hand with it, so column 1 starts at 0.
            byte[][] sorted = new byte[33][2];
            byte outIdx = 0;
            // Empty groups sort to the end and are skipped.
            for (int idx = 0; idx < groups.length; idx++) {
                if (groups[idx][1] > 0) {
                    for (int sub = 0; sub < target.handSize; sub++) {
                        if (rankOf(target.hand[sub][0]) == groups[idx][0]) {
                            sorted[outIdx][0] = target.hand[sub][0];
                            outIdx++;
                        }
                    }
                }
            }
            target.hand = sorted;
        }
        clearHandCounts(player);
    }

    /**
     * Draws the panel with the chosen role's portrait cell and badge, using cell 0 for any role
     * outside 1 to 3. It then shows level, morale and experience and advances the level-up banner.
     */
    private void drawStatusPanel(int panelX, int panelY) {
        // The displayed morale is clamped to 0..100.
        if (canvas.morale <= 0) {
            canvas.morale = 0;
        } else if (canvas.morale > 100) {
            canvas.morale = 100;
        }
        SpriteDraw.drawSprite(20, 120, 160, 3, (byte) 0, 300);
        int cellIndex;
        if (MainCanvas.chosenRole != 0) {
            if (MainCanvas.chosenRole == 1) {
                cellIndex = 1;
            } else if (MainCanvas.chosenRole == 2) {
                cellIndex = 2;
            } else if (MainCanvas.chosenRole == 3) {
                cellIndex = 3;
            } else {
                cellIndex = 0;
            }
        } else {
            cellIndex = 0;
        }
        SpriteDraw.drawSpriteClip(59, 70, 104, cellIndex * 40, 0, 40, 39, 3, (byte) 0, 300);
        int spriteId;
        if (MainCanvas.chosenRole != 0) {
            if (MainCanvas.chosenRole == 1) {
                spriteId = 65;
            } else if (MainCanvas.chosenRole == 2) {
                spriteId = 66;
            } else if (MainCanvas.chosenRole == 3) {
                spriteId = 67;
            } else {
                spriteId = 64;
            }
        } else {
            spriteId = 64;
        }
        SpriteDraw.drawSprite(spriteId, 173, 112, 3, (byte) 0, 300);
        drawNumber((short) 16, canvas.level, 174, 83, 3, 301, 20);
        drawNumber((short) 16, canvas.morale, 107, 160, 3, 301, 20);
        drawNumber((short) 16, canvas.experience, 107, 202, 3, 301, 20);
        // The two halves move 15 px per frame toward each other from x 0 and x 240 until bonusX
        // minus the image width reaches bonusY. bonusY then snaps to that value, and the pair
        // holds for 20 frames before resetting. Example with a 124-px-wide image: after 13 frames
        // bonusX is 195 and bonusY 45, so bonusY snaps to 71.
        if (bonusActive) {
            SpriteDraw.drawSpriteClip(15, bonusX, 80, 0, 0, 124, 21, 24, (byte) 0, 500);
            SpriteDraw.drawSpriteClip(15, bonusY, 81, 0, 21, 124, 21, 20, (byte) 0, 500);
            if (bonusX - SpriteDraw.getImage(15).getWidth() >= bonusY) {
                bonusY = bonusX - SpriteDraw.getImage(15).getWidth();
                bonusFrames++;
                if (bonusFrames >= 20) {
                    bonusFrames = 0;
                    bonusX = 0;
                    bonusY = 240;
                    bonusActive = false;
                }
            } else {
                bonusX += 15;
                bonusY -= 15;
            }
        }
    }

    /**
     * Returns the first seat with no tiles, or -1 while every seat still holds some. An empty seat
     * ends the round in update.
     */
    private static byte findEmptyPlayer() {
        for (int idx = 0; idx < players.length; idx++) {
            if (players[idx].handSize == 0) {
                return (byte) idx;
            }
        }
        return -1;
    }

    /**
     * Takes effect at the next update. Resetting menuIndex and introShown gives the new phase a
     * fresh selection and first-key handling.
     */
    public static void setNextPhase(byte next) {
        nextPhase = next;
        menuIndex = 0;
        introShown = false;
    }

    /**
     * Draws an integer with digit cells from image 16, left to right from x, with gap pixels
     * between digits. Example: 305 is split into 5, 0 and 3, then drawn as 3, 0, 5. Zero draws a
     * single digit, and a negative value draws the sign cell just left of x.
     */
    private static void drawNumber(short digitSprite, int value, int x, int y, int gap, int depth, int alpha) {
        int sign = 1;
        if (value < 0) {
            sign = 0;
            value = Math.abs(value);
        }
        int count = 0;
        // Ten slots hold every digit of an int.
        int[] digits = new int[10];
        do {
            digits[count] = value % 10;
            value /= 10;
            count++;
        } while (value > 0);
        int digitWidth = SpriteDraw.getImage(16).getWidth() / 10;
        int digitHeight = SpriteDraw.getImage(16).getHeight();
        if (sign == 0) {
            SpriteDraw.drawSpriteClip(16, x - digitWidth, y, digitWidth * 10, 0, digitWidth, digitHeight, 20, (byte) 0, depth);
        }
        int pos = count - 1;
        while (pos >= 0) {
            SpriteDraw.drawSpriteClip(16, x, y, digits[pos] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, depth);
            pos--;
            x += gap + digitWidth;
        }
    }

    /**
     * Starts or restarts animation kind from its first frame; -1 means none.
     */
    public final void startAnimation(int kind) {
        if (kind != -1) {
            animationRunning = true;
            animStep = 0;
            animKind = kind;
        }
    }

    private static void drawMarker(int x, int y) {
        SpriteDraw.drawSprite(10, x, y, 3, (byte) 0, 900);
    }

    /**
     * Restarts the message band from its first frame with the new text.
     */
    public final void showMessage(String text) {
        messageTimer = 0;
        messageVisible = true;
        message = text;
    }

    /**
     * Draws the message band over 11 frames. As messageTimer goes from 0 to 10, the height goes 0,
     * 7, 14, 21 (held through frame 7), 14, 7, 0. The text shows only in frames 3 to 7.
     */
    public final void drawAnnouncement(int ignoredX, int ignoredY) {
        int offset = 7 * (messageTimer < 3 ? messageTimer : (messageTimer < 8 ? 3 : 10 - messageTimer));
        SpriteDraw.fillRegion((byte) 1, 0, 160 - offset / 2, 240, offset, true, 20, 5795269, 150);
        SpriteDraw.fillRegion((byte) 1, -1, 160 - offset / 2, 241, offset - 1, false, 20, 16777215, 150);
        if (messageTimer >= 3 && messageTimer < 8) {
            SpriteDraw.drawText((byte) 4, message, 120, 152, 17, 16777215, 150);
        }
        messageTimer++;
        if (messageTimer >= 11) {
            messageVisible = false;
            messageTimer = 0;
        }
    }

    // Shows a speech bubble next to a computer player; text wraps every five characters.
    static void setAnnouncement(String text, Player speaker) {
        // The human seat never gets a bubble.
        if (speaker.seat == 0) {
            return;
        }
        announcement = text;
        announceLength = text.length();
        announceTimer = 10;
        lineHeight = MainCanvas.font.getHeight() + 1;
        // Width is up to five wide characters plus 4 px of padding. Height is one line per five
        // characters, rounded up, plus 2. Example: a 3-character bid text gives one row, three
        // character widths plus 4 wide.
        announceWidth = Math.min(announceLength, 5) * MainCanvas.font.charWidth('\u5b57') + 4;
        announceHeight = (announceLength + 5 - 1) / 5 * lineHeight + 2;
        // The seat's layout code sets both the tail side and the position: a left bubble at x 89,
        // a centred bubble at x 120, or a right bubble ending at x 151.
        switch (announceAlign = Player.layoutTable[playerCount - 3][speaker.seat]) {
            case 1:
                announceX = 89;
                announceY = 141;
                break;
            case 2:
                announceX = 120 - announceWidth / 2;
                announceY = 150;
                break;
            case 3:
                announceX = 151 - announceWidth;
                announceY = 141;
                break;
        }
    }

    /**
     * Raises bet for a combination from evaluateCombo. Type 2 (four or more of a rank) doubles it
     * with three players; with four players it doubles for 6 or 7 tiles, triples for 8 and leaves
     * 4 or 5 unchanged. Type 1 doubles with three players and triples with four. Example: bet 2
     * and an 8-tile type 2 at a four-player table give 6.
     */
    public final void updateBet(byte[] combo) {
        short previous = bet;
        if (combo[0] == 2) {
            if (playerCount == 3) {
                bet = (short) (bet << 1);
            } else {
                switch (combo[2]) {
                    case 6:
                    case 7:
                        bet = (short) (bet << 1);
                        break;
                    case 8:
                        bet = (short) (bet * 3);
                        break;
                }
            }
        } else if (combo[0] == 1) {
            if (playerCount == 3) {
                bet = (short) (bet << 1);
            } else {
                bet = (short) (bet * 3);
            }
        }
        // Only a real change starts the nine-frame display delay.
        if (previous != bet) {
            betChanged = true;
            betTimer = 0;
        }
    }

    /**
     * Coin transfer is zero-sum around the seat returned by Player.findLandlordSeat. That seat gains
     * or loses bet * topBid * (playerCount - 1), and every other seat gets the opposite bet *
     * topBid. Example: bet 4, bid 3, three players gives +24 against -12 and -12.
     */
    private void settleRound(int winner) {
        // Morale and experience follow the human's side. They rise by 10 each when the human was
        // the winning leader, or a non-leader on the side that beat the leader. Otherwise morale
        // drops by 10 and experience rises by 5.
        byte leader = Player.findLandlordSeat();
        if (winner == 0 && leader == 0) {
            canvas.morale += 10;
            canvas.experience += 10;
        } else {
            if (winner != leader && leader != 0) {
                canvas.morale += 10;
                canvas.experience += 10;
            } else {
                canvas.morale -= 10;
                canvas.experience += 5;
            }
        }
        // At most one level is gained per round, and the excess carries over. Example: 55
        // experience gives one more level with 5 left and starts the banner.
        if (canvas.experience >= 50) {
            canvas.level++;
            canvas.experience = canvas.experience - 50;
            bonusActive = true;
        }
        if (winner == leader) {
            players[leader].coinChange = bet * topBid * (playerCount - 1);
            players[leader].coins += players[leader].coinChange;
            // Walks the other seats by offset from the leader, wrapping with the modulo.
            for (int sub = 1; sub < playerCount; sub++) {
                players[(leader + sub) % playerCount].coinChange = -bet * topBid;
                players[(leader + sub) % playerCount].coins += players[(leader + sub) % playerCount].coinChange;
            }
        } else {
            players[leader].coinChange = -bet * topBid * (playerCount - 1);
            players[leader].coins += players[leader].coinChange;
            for (int sub = 1; sub < playerCount; sub++) {
                players[(leader + sub) % playerCount].coinChange = bet * topBid;
                players[(leader + sub) % playerCount].coins += players[(leader + sub) % playerCount].coinChange;
            }
        }
        // With characterMode, only the human's total and win/loss counters go to the counts
        // table. Columns 2 and 3 count rounds where the human had team 0 (the top bidder after
        // update assigns teams), and columns 4 and 5 count the other rounds. Without
        // characterMode, every seat's total is written to stats columns 8 onward.
        if (MainCanvas.characterMode) {
            if (playerCount == 3) {
                modeACounts[players[0].role][1] = (short) players[0].coins;
                if (players[0].team == 0) {
                    if (players[0].coinChange > 0) {
                        modeACounts[players[0].role][2]++;
                    } else {
                        modeACounts[players[0].role][3]++;
                    }
                } else if (players[0].coinChange > 0) {
                    modeACounts[players[0].role][4]++;
                } else {
                    modeACounts[players[0].role][5]++;
                }
            } else {
                modeBCounts[players[0].role][1] = (short) players[0].coins;
                if (players[0].team == 0) {
                    if (players[0].coinChange > 0) {
                        modeBCounts[players[0].role][2]++;
                    } else {
                        modeBCounts[players[0].role][3]++;
                    }
                } else if (players[0].coinChange > 0) {
                    modeBCounts[players[0].role][4]++;
                } else {
                    modeBCounts[players[0].role][5]++;
                }
            }
        } else if (playerCount == 3) {
            for (int idx = 0; idx < players.length; idx++) {
                modeAStats[players[0].role][idx + 8] = (short) players[idx].coins;
            }
        } else {
            for (int idx = 0; idx < players.length; idx++) {
                modeBStats[players[0].role][idx + 8] = (short) players[idx].coins;
            }
        }
    }

    /**
     * Advances game logic by one step. It applies the requested phase, settles panel transitions
     * and runs the bidding, play or pre-deal logic of the current phase. Finally it advances each
     * seat's animation.
     */
    public final void update() {
        if (phase != nextPhase) {
            phase = nextPhase;
        }
        // Applies to computer seats only; pending setSeatBase values take effect at the ends of
        // the lastCombo transition.
        for (int idx = 1; idx < players.length; idx++) {
            if (players[idx].lastCombo == 3) {
                players[idx].top = players[idx].left;
            }
            if (players[idx].lastCombo == 3 || players[idx].lastCombo == 0) {
                players[idx].baseX = players[idx].baseY;
            }
        }
        switch (phase) {
            case 1:
                // An automatic step runs once idleCounter reaches 10, so each step comes on the
                // eleventh update after the previous reset.
                if (idleCounter >= 10) {
                    boolean openingDealResult;
                    // Bidding closes after every seat has bid once or someone bids 3. If all
                    // passed (topBid 0), startGame redeals and the phase returns to 7.
                    if (turnCount == playerCount || topBid == 3) {
                        if (topBid == 0) {
                            startGame();
                            openingDealResult = true;
                        } else {
                            topBid = (byte) Math.max(1, topBid);
                            byte seatOffset = topBidderSeat;
                            // Team numbers run 0, 1, 2, 3 from the top bidder through the
                            // following seat indexes. With three players, the seat two after the
                            // top bidder gets 3 instead of 2. Example: top bidder seat 1 of three
                            // gives seat 1 team 0, seat 2 team 1 and seat 0 team 3.
                            for (int sub = 0; sub < playerCount; sub++) {
                                players[(seatOffset + sub) % playerCount].team = (byte) sub;
                            }
                            if (playerCount == 3) {
                                players[(seatOffset + 2) % playerCount].team = 3;
                            }
                            // The bottom tiles follow the dealt ones. Three players take
                            // deck[51..53] into slots 17 to 19; four players take deck[100..107]
                            // into slots 25 to 32.
                            byte seat = topBidderSeat;
                            int count = playerCount == 3 ? 3 : 8;
                            int start = playerCount == 3 ? 17 : 25;
                            for (int sub = 0; sub < count; sub++) {
                                players[seat].hand[start + sub][0] = deck[start * playerCount + sub];
                                players[seat].handSize++;
                            }
                            sortHand(players[seat]);
                            players[topBidderSeat].layoutHand(players[topBidderSeat].handSize);
                            currentPlayer = topBidderSeat;
                            for (int sub = 0; sub < players.length; sub++) {
                                players[sub].needsRefresh = false;
                                setSeatBase(sub, 0, 1);
                            }
                            shuffling = true;
                            setNextPhase((byte) 2);
                            openingDealResult = true;
                        }
                    } else {
                        openingDealResult = false;
                    }
                    if (openingDealResult) {
                        return;
                    }
                    idleCounter = 0;
                    // Otherwise the seat whose turn it is gets rateHand.
                    players[currentPlayer].rateHand();
                    break;
                } else {
                    idleCounter++;
                    break;
                }
            case 2:
                // When every computer panel has finished its transition to 3, base 1 is requested
                // for all of them.
                boolean ready = true;
                for (int idx = 0; idx < players.length; idx++) {
                    if (idx != 0 && players[idx].lastCombo != 3) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    for (int sub = 1; sub < players.length; sub++) {
                        setSeatBase(sub, 1, 1);
                    }
                }
                byte emptySeat;
                // While no hand is empty, the table clears once the turn returns to the seat that
                // made the last move.
                if ((emptySeat = findEmptyPlayer()) == -1) {
                    if (currentPlayer == lastMoveSeat) {
                        resetRound();
                    }
                }
                if (idleCounter >= 10) {
                    if (emptySeat != -1) {
                        // True when every team-0 seat has emptied its hand while no other seat has
                        // made a move, and then bet doubles. Example: the top bidder goes out and
                        // the others never played.
                        boolean playerHasHand = true;
                        for (int sub = 0; sub < players.length; sub++) {
                            if (players[sub].team == 0) {
                                if (players[sub].handSize != 0) {
                                    playerHasHand = false;
                                    break;
                                }
                            } else {
                                if (players[sub].moveCount > 0) {
                                    playerHasHand = false;
                                    break;
                                }
                            }
                        }
                        if (playerHasHand) {
                            lastBet = bet = (short) (bet << 1);
                        }
                        byte leader = Player.findLandlordSeat();
                        boolean lastCardDoubling = false;
                        // A second doubling applies when the leader still holds tiles after
                        // exactly one move and some other seat has gone out.
                        if (players[leader].handSize > 0 && players[leader].moveCount == 1) {
                            for (int step = 1; step < playerCount; step++) {
                                if (players[(leader + step) % playerCount].handSize == 0) {
                                    lastCardDoubling = true;
                                    break;
                                }
                            }
                        }
                        if (lastCardDoubling) {
                            lastBet = bet = (short) (bet << 1);
                        }
                        settleRound(emptySeat);
                        // Game mode 0 shows the end screen in phase 3; modes 1 and 2 leave to
                        // screen 21.
                        switch (canvas.gameMode) {
                            case 0:
                                setNextPhase((byte) 3);
                                return;
                            case 1:
                                MainCanvas.setScreen((byte) 21);
                                returnToMenu = false;
                                return;
                            case 2:
                                MainCanvas.setScreen((byte) 21);
                                returnToMenu = false;
                                break;
                        }
                        return;
                    } else {
                        idleCounter = 0;
                        // Otherwise the seat whose turn it is plays.
                        players[currentPlayer].playTurn();
                    }
                } else {
                    idleCounter++;
                }
                break;
            case 7:
                // menuIndex works as a step counter here, one step per update, and step 3 deals.
                switch (menuIndex) {
                    case 0:
                        boolean specialPairing;
                        if (!MainCanvas.characterMode && stageState != 0) {
                            // Every branch of this switch assigns false, so step 0 always moves on
                            // to 1.
                            switch (players[0].skillType) {
                                case 0:
                                    specialPairing = false;
                                    break;
                                case 1:
                                    switch (players[2].skillType) {
                                        case 9:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (players[2].skillType) {
                                        case 5:
                                            specialPairing = false;
                                            break;
                                        case 8:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (players[2].skillType) {
                                        case 6:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (players[2].skillType) {
                                        case 6:
                                            specialPairing = false;
                                            break;
                                        case 8:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (players[2].skillType) {
                                        case 2:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 6:
                                    switch (players[2].skillType) {
                                        case 3:
                                            specialPairing = false;
                                            break;
                                        case 4:
                                            specialPairing = false;
                                            break;
                                        case 8:
                                            specialPairing = false;
                                            break;
                                        case 9:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 7:
                                    specialPairing = false;
                                    break;
                                case 8:
                                    switch (players[2].skillType) {
                                        case 2:
                                            specialPairing = false;
                                            break;
                                        case 4:
                                            specialPairing = false;
                                            break;
                                        case 6:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                case 9:
                                    switch (players[2].skillType) {
                                        case 1:
                                            specialPairing = false;
                                            break;
                                        case 6:
                                            specialPairing = false;
                                            break;
                                        default:
                                            specialPairing = false;
                                            break;
                                    }
                                    break;
                                default:
                                    specialPairing = false;
                                    break;
                            }
                        } else {
                            specialPairing = false;
                        }
                        if (!specialPairing) {
                            menuIndex = 1;
                        }
                        break;
                    case 1:
                        menuIndex = 2;
                        break;
                    case 2:
                        menuIndex = 3;
                        break;
                    case 3:
                        // Deals all but the bottom tiles round-robin: tile sub goes to seat sub %
                        // playerCount, slot sub / playerCount. Example with three players: 51
                        // tiles give 17 each, seat 0 gets deck[0], deck[3] and so on, and
                        // deck[51..53] stay as bottom tiles. handSize must start at 0, as
                        // startGame leaves it.
                        int count = playerCount == 3 ? 3 : 8;
                        for (int sub = 0; sub < deck.length - count; sub++) {
                            players[sub % playerCount].hand[sub / playerCount][0] = deck[sub];
                            players[sub % playerCount].handSize++;
                        }
                        setNextPhase((byte) 0);
                        break;
                }
                break;
        }
        // Seat animations advance on every update, whatever the phase.
        for (int idx = 0; idx < players.length; idx++) {
            players[idx].updateAnimation();
        }
    }

    /**
     * Clears the table and every seat's discard display, so the next move is made onto an empty
     * table.
     */
    public final void resetRound() {
        lastMove = null;
        lastMoveSeat = (byte) -1;
        for (int idx = 0; idx < players.length; idx++) {
            players[idx].needsRefresh = false;
            players[idx].actionPending = false;
        }
    }

    /**
     * Passes the turn to the next seat, wrapping to 0. It does not pass in phase 1 once bidding is
     * closed, or in phase 2 once a seat has gone out; currentPlayer then stays where it is. The
     * new seat's cursor and turn flags are reset.
     */
    public final void advanceTurn() {
        switch (phase) {
            case 1:
                if (turnCount == playerCount || topBid == 3) {
                    return;
                }
                break;
            case 2:
                if (findEmptyPlayer() != -1) {
                    return;
                }
                break;
        }
        currentPlayer++;
        if (currentPlayer >= playerCount) {
            currentPlayer = 0;
        }
        players[currentPlayer].needsRefresh = false;
        players[currentPlayer].cursor = 0;
        players[currentPlayer].needsRefresh = false;
        players[currentPlayer].turnOver = false;
    }

    public final void setLastMoveSeat(int index) {
        lastMoveSeat = (byte) index;
    }

    /**
     * Counts the first count tiles per rank, with 15 entries as in rankOf. Example: tiles 8, 9 and
     * 52 give ranks[2] = 2 and ranks[13] = 1. This is the input that evaluateCombo expects.
     */
    public static byte[] countRanks(byte[] tiles, byte count) {
        byte[] ranks = new byte[15];
        for (int idx = 0; idx < count; idx++) {
            switch (tiles[idx]) {
                case 52:
                    ranks[13]++;
                    break;
                case 53:
                    ranks[14]++;
                    break;
                default:
                    ranks[tiles[idx] / 4]++;
                    break;
            }
        }
        return ranks;
    }

    /**
     * Returns {1} when the counts hold exactly the full set of values 52 and 53: one of each with
     * three players, two of each with four. Otherwise it returns {0}.
     */
    private static byte[] checkSpecialPair(byte[] counts) {
        if (playerCount == 3) {
            if (counts[13] == 1 && counts[14] == 1) {
                return new byte[]{1};
            }
        } else {
            if (counts[13] == 2 && counts[14] == 2) {
                return new byte[]{1};
            }
        }
        return new byte[]{0};
    }

    /**
     * Returns the first count tiles in sortHand's group order, larger groups first and then higher
     * ranks. The result always has 33 entries. Entries past count are 0, which is also a real tile
     * value, so callers must keep count.
     */
    public static byte[] groupTiles(byte[] tiles, int count) {
        byte[][] groups = new byte[15][2];
        for (int idx = 0; idx < count; idx++) {
            byte rank = rankOf(tiles[idx]);
            groups[rank][0] = rank;
            groups[rank][1]++;
        }
        for (int idx = 1; idx < groups.length; idx++) {
            if (groups[idx][1] > groups[idx - 1][1] || (groups[idx][1] == groups[idx - 1][1] && groups[idx][0] > groups[idx - 1][0])) {
                byte[] row = groups[idx];
                int pos = idx - 1;
                do {
                    groups[pos + 1] = groups[pos];
                } while (--pos >= 0 && (row[1] > groups[pos][1] || (row[1] == groups[pos][1] && row[0] > groups[pos][0])));
                groups[pos + 1] = row;
            }
        }
        byte[] sorted = new byte[33];
        byte outIdx = 0;
        for (int idx = 0; idx < groups.length; idx++) {
            if (groups[idx][1] > 0) {
                for (int sub = 0; sub < count; sub++) {
                    if (rankOf(tiles[sub]) == groups[idx][0]) {
                        sorted[outIdx] = tiles[sub];
                        outIdx++;
                    }
                }
            }
        }
        return sorted;
    }

    // Classifies a set of rank counts; the first element is the combination type, 0 meaning invalid.
    public final byte[] evaluateCombo(byte[] counts) {
        // Results are {type, key rank, length}. Types are 3 single, 4 pair, 6 triple, 2 bomb, 1
        // joker set, 7 triple with pair, 5 pair run, 8 triple run and 9 triples with pairs.
        // Three-player tables add 10 triple with single, 11 triples with singles, 12 straight, 13
        // four with two singles and 14 four with two pairs. Checks run in that order, and the
        // first match wins.
        byte[] copy = counts;
        byte total = 0;
        for (int idx = 0; idx < copy.length; idx++) {
            total += copy[idx];
        }
        byte size = total;
        if (total == 0) {
            return new byte[]{0};
        }
        if (size == 1) {
            byte[] arr = counts;
            int pos = 0;
            // With one tile, the first count of 1 is that tile's rank.
            for (int sub = 0; sub < arr.length; sub++) {
                if (arr[sub] == 1) {
                    pos = sub;
                    break;
                }
            }
            return new byte[]{3, (byte) pos};
        } else if (size == 2) {
            byte[] pair;
            // With three players, the two values 52 and 53 form the joker set before the pair
            // check. The four-player set needs four tiles.
            if (playerCount == 3 && (pair = checkSpecialPair(counts))[0] == 1) {
                return pair;
            }
            byte[] arr = counts;
            for (int pos = 0; pos < arr.length; pos++) {
                if (arr[pos] == 2) {
                    return new byte[]{4, (byte) pos};
                }
            }
            return new byte[]{0, 0};
        } else if (size == 3) {
            byte[] arr = counts;
            for (int pos = 0; pos < arr.length; pos++) {
                if (arr[pos] == 3) {
                    return new byte[]{6, (byte) pos};
                }
            }
            return new byte[]{0, 0};
        }
        byte[] special;
        if (size == 4 && playerCount == 4 && (special = checkSpecialPair(counts))[0] == 1) {
            return special;
        }
        // A bomb must use every tile, so four of a kind with extras falls through to the later
        // checks. Recognising a bomb also arms the chest animation.
        if (size >= 4) {
            byte[] arr = counts;
            int pos = 0;
            byte[] result;
            while (true) {
                if (pos >= arr.length) {
                    result = new byte[]{0, 0, 0};
                    break;
                }
                if (arr[pos] >= 4) {
                    result = new byte[]{2, (byte) pos, arr[pos]};
                    break;
                }
                pos++;
            }
            byte[] candidate = result;
            if (result[0] == 2 && candidate[2] == size) {
                chestOpened = true;
                return candidate;
            }
        }
        if (size == 5) {
            byte[] arr = counts;
            byte first = -1;
            byte second = -1;
            // Keeps the highest rank with three tiles, among ranks 0 to 12.
            for (int pos = 0; pos < 13; pos++) {
                if (arr[pos] == 3) {
                    first = (byte) pos;
                }
            }
            byte[] result;
            if (first < 0) {
                result = new byte[]{0, 0};
            } else {
                for (int pos = 0; pos < arr.length; pos++) {
                    if (arr[pos] == 2) {
                        second = (byte) pos;
                    }
                }
                result = second < 0 ? new byte[]{0, 0} : new byte[]{7, first};
            }
            byte[] chosen = result;
            if (result[0] == 7) {
                return chosen;
            }
        }
        if (size >= 6 && size % 2 == 0) {
            byte[] arr = counts;
            byte first = 0;
            byte count = 0;
            // Scans ranks 0 to 11 only, so rank 12 and the joker ranks never join a run. A break
            // resets the count unless a run of at least three is already found, and first ends on
            // the run's highest rank. Example: pairs of ranks 2, 3 and 4 give {5, 4, 3}, and size
            // must equal twice the run.
            for (int pos = 0; pos < 12; pos++) {
                if (arr[pos] == 2) {
                    first = (byte) pos;
                    count++;
                } else {
                    if (count >= 3) {
                        break;
                    }
                    if (count > 0) {
                        count = 0;
                    }
                }
            }
            byte[] candidate;
            if ((candidate = count >= 3 ? new byte[]{5, first, count} : new byte[]{0, first, count})[0] == 5 && candidate[2] << 1 == size) {
                return candidate;
            }
        }
        if (size >= 6 && size % 3 == 0) {
            byte[] arr = counts;
            byte first = 0;
            byte count = 0;
            // Same scan for triples; it needs two or more in a row, and size must be three times
            // the run. Example: three tiles each of ranks 7 and 8 give {8, 8, 2}.
            for (int pos = 0; pos < 12; pos++) {
                if (arr[pos] == 3) {
                    first = (byte) pos;
                    count++;
                } else {
                    if (count >= 2) {
                        break;
                    }
                    if (count > 0) {
                        count = 0;
                    }
                }
            }
            byte[] candidate;
            if ((candidate = count >= 2 ? new byte[]{8, first, count} : new byte[]{0, first, count})[0] == 8 && candidate[2] * 3 == size) {
                return candidate;
            }
        }
        if (size >= 10 && size % 5 == 0) {
            byte[] arr = counts;
            byte first = 0;
            byte count = 0;
            byte other = 0;
            // Stops at the first gap after a run of triples starts. The run then needs as many
            // pair ranks as triples, and size must be five times the run.
            for (int pos = 0; pos < 12; pos++) {
                if (arr[pos] == 3) {
                    first = (byte) pos;
                    count++;
                } else {
                    if (count > 1 || count > 0) {
                        break;
                    }
                }
            }
            byte[] candidate;
            if (count != 0 && count != 1) {
                for (int pos = 0; pos < arr.length; pos++) {
                    if (arr[pos] == 2) {
                        other++;
                    }
                }
                candidate = other != count ? new byte[]{0, 0, 0} : new byte[]{9, first, count};
            } else {
                candidate = new byte[]{0, 0, 0};
            }
            byte[] chosen = candidate;
            if (candidate[0] == 9 && chosen[2] * 5 == size) {
                return chosen;
            }
        }
        if (playerCount == 3) {
            // Three of a rank plus one single, keyed by the triple's rank.
            if (size == 4) {
                byte[] arr = counts;
                byte first = -1;
                byte second = -1;
                for (int pos = 0; pos < 13; pos++) {
                    if (arr[pos] == 3) {
                        first = (byte) pos;
                    }
                }
                byte[] result;
                if (first < 0) {
                    result = new byte[]{0, 0};
                } else {
                    for (int pos = 0; pos < arr.length; pos++) {
                        if (arr[pos] == 1) {
                            second = (byte) pos;
                        }
                    }
                    result = second < 0 ? new byte[]{0, 0} : new byte[]{10, first};
                }
                byte[] chosen = result;
                if (result[0] == 10) {
                    return chosen;
                }
            }
            // A triple run with as many single ranks as triples; size must be four times the run.
            if (size >= 8 && size % 4 == 0) {
                byte[] arr = counts;
                byte first = 0;
                byte count = 0;
                byte other = 0;
                for (int pos = 0; pos < 12; pos++) {
                    if (arr[pos] == 3) {
                        first = (byte) pos;
                        count++;
                    } else {
                        if (count > 1 || count > 0) {
                            break;
                        }
                    }
                }
                byte[] candidate;
                if (count != 0 && count != 1) {
                    for (int pos = 0; pos < arr.length; pos++) {
                        if (arr[pos] == 1) {
                            other++;
                        }
                    }
                    candidate = other != count ? new byte[]{0, 0, 0} : new byte[]{11, first, count};
                } else {
                    candidate = new byte[]{0, 0, 0};
                }
                byte[] chosen = candidate;
                if (candidate[0] == 11 && chosen[2] << 2 == size) {
                    return chosen;
                }
            }
            if (size >= 5) {
                byte[] arr = counts;
                byte first = 0;
                byte count = 0;
                // A straight of five or more single ranks within 0 to 11 that uses every tile.
                // Example: one tile each of ranks 3 to 7 gives {12, 7, 5}.
                for (int pos = 0; pos < 12; pos++) {
                    if (arr[pos] == 1) {
                        first = (byte) pos;
                        count++;
                    } else {
                        if (count >= 5) {
                            break;
                        }
                        if (count > 0) {
                            count = 0;
                        }
                    }
                }
                byte[] candidate;
                if ((candidate = count >= 5 ? new byte[]{12, first, count} : new byte[]{0, first, count})[0] == 12 && candidate[2] == size) {
                    return candidate;
                }
            }
            // Four of a rank plus exactly two singles.
            if (size == 6) {
                byte[] arr = counts;
                byte first = -1;
                byte count = 0;
                for (int pos = 0; pos < 13; pos++) {
                    if (arr[pos] == 4) {
                        first = (byte) pos;
                    }
                }
                byte[] result;
                if (first < 0) {
                    result = new byte[]{0, 0};
                } else {
                    for (int pos = 0; pos < arr.length; pos++) {
                        if (arr[pos] == 1) {
                            count++;
                        }
                    }
                    result = count != 2 ? new byte[]{0, 0} : new byte[]{13, first};
                }
                byte[] chosen = result;
                if (result[0] == 13) {
                    return chosen;
                }
            }
            // Four of a rank plus exactly two pair ranks.
            if (size == 8) {
                byte[] arr = counts;
                byte first = -1;
                byte count = 0;
                for (int pos = 0; pos < 13; pos++) {
                    if (arr[pos] == 4) {
                        first = (byte) pos;
                    }
                }
                byte[] result;
                if (first < 0) {
                    result = new byte[]{0, 0};
                } else {
                    for (int pos = 0; pos < arr.length; pos++) {
                        if (arr[pos] == 2) {
                            count++;
                        }
                    }
                    result = count != 2 ? new byte[]{0, 0} : new byte[]{14, first};
                }
                byte[] chosen = result;
                if (result[0] == 14) {
                    return chosen;
                }
            }
        }
        return new byte[]{0};
    }

    /**
     * kind 3 selects the three-player tables. fromCounts restores only the human's total from
     * counts column 1. Otherwise stage, stageState, the six card counts and every seat's
     * total (columns 8 onward) come from the stats row.
     */
    public final void setupPlayers(boolean fromCounts, int kind, int slot) {
        short[] row;
        if (fromCounts) {
            if (kind == 3) {
                row = modeACounts[slot];
            } else {
                row = modeBCounts[slot];
            }
        } else {
            if (kind == 3) {
                row = modeAStats[slot];
            } else {
                row = modeBStats[slot];
            }
            stage = (byte) row[1];
            stageState = (byte) row[kind == 3 ? 11 : 12];
            for (int idx = 0; idx < 6; idx++) {
                cards[idx] = row[idx + 2];
            }
        }
        // Creates new Player objects on each call, replacing any earlier seats.
        players = new Player[playerCount];
        // chosenRole -1 and 0 give each seat its own index as the third argument. Other picks give
        // seat 0 the picked value.
        switch (MainCanvas.chosenRole) {
            case -1:
            case 0:
                for (int idx = 0; idx < players.length; idx++) {
                    players[idx] = new Player(this, idx, idx);
                }
                break;
            case 1:
                // The other seats take the remaining values in ascending order. Example:
                // chosenRole 2 with four seats gives 2, 0, 1, 3.
                players[0] = new Player(this, 0, 1);
                if (playerCount == 3) {
                    players[1] = new Player(this, 1, 0);
                    players[2] = new Player(this, 2, 2);
                } else {
                    players[1] = new Player(this, 1, 0);
                    players[2] = new Player(this, 2, 2);
                    players[3] = new Player(this, 3, 3);
                }
                break;
            case 2:
                players[0] = new Player(this, 0, 2);
                if (playerCount == 3) {
                    players[1] = new Player(this, 1, 0);
                    players[2] = new Player(this, 2, 1);
                } else {
                    players[1] = new Player(this, 1, 0);
                    players[2] = new Player(this, 2, 1);
                    players[3] = new Player(this, 3, 3);
                }
                break;
            case 3:
                players[0] = new Player(this, 0, 3);
                if (playerCount == 3) {
                    players[1] = new Player(this, 1, 0);
                    players[2] = new Player(this, 2, 1);
                } else {
                    players[1] = new Player(this, 1, 0);
                    players[2] = new Player(this, 2, 1);
                    players[3] = new Player(this, 3, 2);
                }
                break;
        }
        // Player keeps its own copy of the seat count for its layout table lookups.
        Player.playerCount = playerCount;
        if (fromCounts) {
            players[0].coins = row[1];
        } else {
            for (int idx = 0; idx < players.length; idx++) {
                players[idx].coins = row[idx + 8];
            }
        }
    }

    /**
     * Opens the "MM2" store, creating it if it is missing. On failure the exception is printed,
     * and recordStore keeps its previous value.
     */
    private void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("MM2", true);
        } catch (Exception ex) {
            Exception error = ex;
            error.printStackTrace();
        }
    }

    /**
     * Rewrites the store so it holds one record: it closes the handle, deletes the store, reopens
     * it empty and adds the four tables plus MainCanvas.spareState.
     */
    public final void saveStats() {
        try {
            // Closing comes first because the record store API will not delete a store that is
            // still open. A failure here is printed and ignored.
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            Exception error = ex;
            error.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("MM2");
        } catch (Exception ex) {
            Exception error = ex;
            error.printStackTrace();
        }
        // In a newly created store, the first added record gets id 1, which is the id loadStats
        // reads.
        openRecordStore();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Write order and sizes must match loadStats: 120 + 130 + 60 + 60 shorts and one byte,
            // 741 bytes in all.
            for (int row = 0; row < modeAStats.length; row++) {
                for (int col = 0; col < modeAStats[row].length; col++) {
                    out.writeShort(modeAStats[row][col]);
                }
            }
            for (int row = 0; row < modeBStats.length; row++) {
                for (int col = 0; col < modeBStats[row].length; col++) {
                    out.writeShort(modeBStats[row][col]);
                }
            }
            for (int row = 0; row < modeACounts.length; row++) {
                for (int col = 0; col < modeACounts[row].length; col++) {
                    out.writeShort(modeACounts[row][col]);
                }
            }
            for (int row = 0; row < modeBCounts.length; row++) {
                for (int col = 0; col < modeBCounts[row].length; col++) {
                    out.writeShort(modeBCounts[row][col]);
                }
            }
            out.writeByte(MainCanvas.spareState);
            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            Exception error = ex;
            error.printStackTrace();
        }
    }

    /**
     * Reads the tables back from record 1 in the order saveStats wrote them. Any failure, such as
     * a missing record or short data, closes the store and returns false. Rows read before the
     * failure stay overwritten.
     */
    public final boolean loadStats() {
        openRecordStore();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            for (int row = 0; row < modeAStats.length; row++) {
                for (int col = 0; col < modeAStats[row].length; col++) {
                    modeAStats[row][col] = in.readShort();
                }
            }
            for (int row = 0; row < modeBStats.length; row++) {
                for (int col = 0; col < modeBStats[row].length; col++) {
                    modeBStats[row][col] = in.readShort();
                }
            }
            for (int row = 0; row < modeACounts.length; row++) {
                for (int col = 0; col < modeACounts[row].length; col++) {
                    modeACounts[row][col] = in.readShort();
                }
            }
            for (int row = 0; row < modeBCounts.length; row++) {
                for (int col = 0; col < modeBCounts[row].length; col++) {
                    modeBCounts[row][col] = in.readShort();
                }
            }
            MainCanvas.spareState = in.readByte();
            bytes.close();
            in.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Plays the finale on a cleared screen. It shows a spinning icon over each seat (skipped when
     * the icon entry for iconIndex is 18), then three staggered bursts, then a scrolling strip
     * with two banners sliding in. When done it releases the images and continues with phase 9 or
     * play.
     */
    private void drawFinale(int iconIndex, int textIndex) {
        MainCanvas.clearScreen(0);
        int[][] frames = {{23, 22, 16, 16}, {62, 5, 56, 52}, {122, 2, 56, 56}, {180, 0, 60, 60}};
        byte[] icons;
        if ((icons = new byte[]{18, 47, 45, 46, 18, 18})[iconIndex] != 18) {
            for (int idx = 0; idx < players.length; idx++) {
                int px = players[idx].x + 9;
                int py = players[idx].y - 46;
                int iconWidth = SpriteDraw.getImage(icons[iconIndex]).getWidth();
                int iconHeight = SpriteDraw.getImage(icons[iconIndex]).getHeight();
                int spinValue = spinFrame;
                byte iconCopy = icons[iconIndex];
                int duration = 1000;
                byte drawId = iconCopy;
                int spinCopy = spinValue;
                int heightCopy = iconHeight;
                int widthCopy = iconWidth;
                int yCopy = py;
                int xCopy = px;
                int[][] parts = {{0, 0, widthCopy, heightCopy}};
                byte[] seq = null;
                switch (spinCopy) {
                    case 0:
                        // Each five-byte group supplies a part index, an x offset and a y offset
                        // in its first three bytes, and in its fifth byte the transform passed to
                        // drawSpriteClip.
                        seq = new byte[]{0, 44, -11, 0, 0, 0, 0, -10, 44, 0, 0, 21, 0, 23, 0, 0, 21, -23, 23, 0};
                        break;
                    case 1:
                        seq = new byte[]{0, 24, -24, 8, 0, 0, 32, -4, 0, 0, 0, 0, -17, 32, 0, 0, 9, 0, 23, 0};
                        break;
                    case 2:
                        seq = new byte[]{0, 7, -22, 24, 0, 0, 0, -3, 31, 0, 0, 22, 0, 9, 0, 0, 31, -17, 0, 0};
                        break;
                }
                for (int sub = 0; sub < seq.length; sub += 5) {
                    SpriteDraw.drawSpriteClip(drawId, xCopy + seq[sub + 1], yCopy + seq[sub + 2], parts[seq[sub]][0], parts[seq[sub]][1], parts[seq[sub]][2], parts[seq[sub]][3], 36, seq[sub + 4], 1000);
                }
            }
        }
        // spinFrame cycles through 0, 1 and 2, choosing one of three icon poses per frame.
        spinFrame++;
        if (spinFrame > 2) {
            spinFrame = 0;
        }
        // Burst timing: stageA shows frames 1 to 3, stageB starts once stageA reaches 3, and
        // stageC starts once stageB does. finalStage begins when stageC passes the last frame.
        stageA++;
        if (stageA < frames.length) {
            SpriteDraw.drawSpriteRect(28, 120, 151, frames[stageA], 3, (byte) 0, 900);
        }
        if (stageA >= frames.length - 1) {
            stageB++;
            if (stageB < frames.length) {
                SpriteDraw.drawSpriteRect(28, 100, 179, frames[stageB], 3, (byte) 0, 900);
            }
        }
        if (stageB >= frames.length - 1) {
            stageC++;
            if (stageC < frames.length) {
                SpriteDraw.drawSpriteRect(28, 140, 179, frames[stageC], 3, (byte) 0, 900);
            } else {
                finalStage = true;
            }
        }
        if (finalStage) {
            for (int idx = 0; idx < 240 / SpriteDraw.getImage(27).getWidth() + 3; idx++) {
                SpriteDraw.drawSprite(27, scrollX + idx * SpriteDraw.getImage(27).getWidth(), 140, 17, (byte) 0, 700);
            }
            // The strip scrolls left by half an image width per frame and wraps after a full
            // width.
            scrollX -= SpriteDraw.getImage(27).getWidth() / 2;
            if (scrollX <= 0 - SpriteDraw.getImage(27).getWidth()) {
                scrollX = 0;
            }
            SpriteDraw.drawSprite(iconIds1[iconIndex], slideX, 140, 24, (byte) 0, 800);
            SpriteDraw.drawSprite(iconIds2[textIndex], slideY, 160 + SpriteDraw.getImage(iconIds2[textIndex]).getHeight() / 2 / 2 - 20, 20, (byte) 0, 800);
            // The first banner slides in from the left at 20 px per frame. The second moves in
            // from x 240 at 15 px per frame until its right edge is on screen, and then a 10-frame
            // hold starts.
            if (slideX <= SpriteDraw.getImage(iconIds1[iconIndex]).getWidth() - 10) {
                slideX += 20;
            }
            if (slideY < 240 - SpriteDraw.getImage(iconIds2[textIndex]).getWidth()) {
                shakeCount++;
                if (shakeCount >= 10) {
                    stageA = 0;
                    stageB = 0;
                    stageC = 0;
                    shakeCount = 0;
                    slideX = 0;
                    finalStage = false;
                    slideY = 240;
                    SpriteDraw.releaseImage(iconIds1[iconIndex]);
                    SpriteDraw.releaseImage(iconIds2[textIndex]);
                    SpriteDraw.releaseImage(27);
                    // extraRound, set by the role 0 action, routes the finale on to the phase 9
                    // effect.
                    if (extraRound) {
                        setNextPhase((byte) 9);
                    } else {
                        setNextPhase((byte) 2);
                    }
                }
            } else {
                slideY -= 15;
            }
        }
    }

    /**
     * Draws piece clusters 50 px above each seat's anchor, except for lastMoveSeat, with the
     * anchor taken from the layout code. Each call alternates between layouts 0 and 1. The second
     * call clears eventPending, which render sets when the chest effect reaches the seats.
     */
    public final void drawPieces() {
        for (int idx = 0; idx < players.length; idx++) {
            switch (Player.layoutTable[Player.playerCount - 3][players[idx].seat]) {
                case 0:
                    if (Player.playerCount - 3 == 0) {
                        targetX = 9;
                        targetY = 303;
                        break;
                    } else {
                        targetX = 9;
                        targetY = 303;
                        break;
                    }
                case 1:
                    if (Player.playerCount - 3 == 0) {
                        targetX = 9;
                        targetY = 141;
                        break;
                    } else {
                        targetX = 9;
                        targetY = 183;
                        break;
                    }
                case 2:
                    targetX = 81;
                    targetY = 120;
                    break;
                case 3:
                    if (Player.playerCount - 3 == 0) {
                        targetX = 151;
                        targetY = 141;
                        break;
                    } else {
                        targetX = 151;
                        targetY = 183;
                        break;
                    }
            }
            byte[] order = new byte[]{0, 1, 2};
            if (idx != lastMoveSeat) {
                int baseX = targetX;
                int baseY = targetY - 50;
                byte pieceKind = order[panelIndex];
                int duration = 200;
                int unusedFlag = 1;

                byte drawKind = pieceKind;
                int yCopy = baseY;
                int xCopy = baseX;
                byte[] seq = null;
                switch (drawKind) {
                    case 0:
                        // The loop reads each five-byte group as a clip index into pieceSprites,
                        // then a y offset from the third byte, an x offset from the fourth and a
                        // transform from the fifth that is flipped by XOR 1.
                        seq = new byte[]{0, 6, -14, 26, 0, 0, 32, -26, 0, 0, 1, 0, -29, 40, 0, 1, 29, 0, 11, 0, 3, 38, -7, 7, 0};
                        break;
                    case 1:
                        seq = new byte[]{1, 7, -16, 26, 0, 2, 0, -27, 37, 0, 2, 28, -38, 9, 0, 3, 24, -28, 14, 0, 1, 22, -5, 11, 0, 3, 22, 0, 16, 0, 2, 2, -13, 35, 0, 1, 33, -33, 0, 0};
                        break;
                    case 2:
                        seq = new byte[]{3, 0, -15, 37, 0, 3, 8, -7, 29, 0, 3, 31, -32, 6, 0, 3, 27, -22, 10, 0, 3, 35, -2, 2, 0, 3, 23, 0, 14, 0, 2, 36, -25, 0, 0};
                        break;
                }
                for (int sub = 0; sub < seq.length; sub += 5) {
                    SpriteDraw.drawSpriteClip(31, xCopy + seq[sub + 3], yCopy + seq[sub + 2], pieceSprites[seq[sub]][0], pieceSprites[seq[sub]][1], pieceSprites[seq[sub]][2], pieceSprites[seq[sub]][3], 36, (byte) (seq[sub + 4] ^ 1), 200);
                }
            }
        }
        panelIndex++;
        if (panelIndex >= 2) {
            panelIndex = 0;
            eventPending = false;
        }
    }

}

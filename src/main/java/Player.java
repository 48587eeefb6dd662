/**
 * Runs one seat of a shedding game played with 15 ranks, for three or four players. Seat 0 is
 * driven by keyPressed and is skipped by the automatic play and bidding methods. The hand is kept
 * as tile values in hand and turned into per-rank counts. findMeld greedily splits those counts
 * into typed byte-array melds; chooseDiscard scores computer leads and answers by how many melds
 * they leave, and keyPressed checks a human selection against the table's last move. Both paths
 * move the chosen tiles into discard, add them to the shared static remaining tally, re-lay the
 * seat and hand the turn back to the GameScreen table, while performAction applies skills and
 * setState/updateAnimation drive a small animation state machine that drawPanel renders.
 */
public final class Player {
	/**
	 * Set by another seat's skill (performAction cases 3, 5 and 7). The next playTurn spends it on
	 * a pass, and keyPressed refuses both a play and the skill key while it is set.
	 */
	boolean actionPending;
    int baseX;
    int baseY;
    /**
     * Announcement strings indexed by skillType, then by situation: column 0 when leading a play
     * ranked above 7, column 1 when answering a move, column 2 for the seat whose move was just
     * beaten.
     */
    static String[][] messageTable;
	private GameScreen table;
	static String[] labels = { "貂蝉", "大乔", "小乔", "孙尚香", "甄姬" };

	/**
	 * Skill charge from 0 to 4. A skill needs 4, every performAction resets it to 0, and being
	 * beaten adds energyGain, clamped to 4 outside character mode.
	 */
	byte energy;
	/**
	 * playTurn lets a computer seat fire its skill only while this is true, energy is full and
	 * skillType is nonzero.
	 */
	boolean skillReady = true;
	/**
	 * Set after each play or pass by this seat; skill 4 clears it on the seat whose play it takes
	 * over.
	 */
	boolean needsRefresh;
	int top;
	int coins;
	byte energyGain = 1;
	/**
	 * Incremented once per play, by both playTurn and keyPressed.
	 */
	byte moveCount = 0;
	/**
	 * Only roles 0 to 3 map to a skillType in the constructor; playTurn draws a random action for
	 * role 12.
	 */
	byte role;
	byte skillType;
	byte handSize;
	
	/**
	 * While false, a computer seat with a usable skill fires it instead of playing. playTurn sets
	 * it true whenever the skill is skipped or used, so later calls go straight to playing.
	 */
	boolean turnOver;
	
	/**
	 * Up to 33 tiles. [i][0] is the tile value, and -1 marks a slot emptied during a play; [i][1]
	 * is the selection flag, 1 when picked by the human cursor. Only the first handSize rows are
	 * live.
	 */
	byte[][] hand = new byte[33][2];
    /**
     * Output of layoutHand: first tile position and per-tile step, plus the start of a second row
     * (endX, endY) when the bottom seat overflows one row.
     */
    int startX;
    int startY;
    int stepX;
    int stepY;
    int endX;
    int endY;
    /**
     * Output of layoutDiscard for the pile of this seat's latest play.
     */
    int discardStartX;
    int discardStartY;
    int discardStep;
    int discardX;
    int discardEndX;
	byte discardCount;
	/**
	 * Tiles of this seat's latest play. Only the first discardCount entries are valid, and
	 * GameScreen.groupTiles regroups them after each play.
	 */
	byte[] discard = new byte[33];
	int bid = 0;
	int lastCombo = 0;
	int coinChange;
	int left;
	byte seat;
	/**
	 * Team 0 is the seat findLandlordSeat reports; chooseDiscard has a separate strategy for each
	 * of teams 0 to 3.
	 */
	byte team;
	
	/**
	 * Animation state machine. setState only records nextState, and updateAnimation adopts it on
	 * its next call and restarts frameTick; frame is the sprite frame chosen for the current
	 * state.
	 */
	private byte state;
	private byte nextState;
	private byte frame;
	private byte frameTick;
	public int x;
	public int y;
	/**
	 * Together with tipIndex, these drive the bouncing walk through tipIds that drawPanel uses for
	 * the skill hint.
	 */
	private boolean scrollBack = false;
	private byte tipIndex = 0;
	private int[] tipIds = { 0xFFFFFF, 0xFFFF00, 0xFF8000, 0xFF0000 };
	static byte playerCount;
	byte dealtCount;
	/**
	 * Screen position code per seat, indexed by playerCount - 3. Judging by the coordinates
	 * layoutHand and layoutPlayerSprite use, code 0 draws along the bottom, codes 1 and 3 as left
	 * and right columns, and code 2 as a row higher up.
	 */
	static byte[][] layoutTable = { { 0, 3, 1 }, { 0, 3, 2, 1 } };
	/**
	 * Shared by all seats and written only by layoutHand for seats other than 0 (14 with three
	 * players, 10 with four). Seat 0's layout therefore depends on another seat having been laid
	 * out first.
	 */
	private static int tileWidth = 0;
	
	/**
	 * Per-rank totals of every tile played so far (15 ranks), added to by accumulateCounts.
	 * isSafeDiscard subtracts it from the full deck to see what may still be held elsewhere.
	 */
	static byte[] remaining;
	/**
	 * Scratch result of countMelds. countMeldsOf, filterMelds, rateHand and chooseDiscard all
	 * reset and reread it, so any of them overwrites the value another left.
	 */
	private int meldCount = 0;
	/**
	 * findMeld sets this to 2 for the rank 13 and 14 pair and to 1 for a bomb, and updateAnimation
	 * clears it when state 2 or 4 ends. While it is nonzero, plays and passes by this seat use
	 * state 4 where they would otherwise use state 2.
	 */
	private int bombHeld = 0;
	/**
	 * Hand slot under the human cursor, kept within 0 to handSize - 1 by the wrap-around in
	 * keyPressed and reset to 0 after each play.
	 */
	int cursor = 0;
	/**
	 * Values published for the skill phase: lastPlayed is the skillType that fired, randomTile a
	 * random 0 to 9, and drawnTile and lastPicked the tiles handled by skills 1 and 0.
	 */
	static byte lastPlayed = 0;
	static int randomTile = 0;
	static int drawnTile = 0;
	static int lastPicked = 0;
	
	
	/**
	 * Roles 0 to 3 give the same skillType. Any other role leaves skillType at 0, which playTurn
	 * treats as having no skill.
	 */
	public Player(GameScreen table, int seat, int type) {
		this.table = table;
		this.seat = (byte) seat;
		this.role = (byte) type;
		switch (role) {
		case 0:
			skillType = 0;
			break;
		case 1:
            skillType = 1;
			break;
		case 2:
            skillType = 2;
			break;
		case 3:
            skillType = 3;
			break;
		}
	}
	
	/**
	 * Computes where this seat's hand is drawn from its tile count and position code. Example for
	 * the bottom seat with three players, 17 tiles and tileWidth 14: the first row holds min(10,
	 * 17) = 10 tiles, so startX = 160 - (9*14 + 20)/2 = 87. Because 17 > 10, the second row gets
	 * endX = 160 + 73 - 6*14 - 20 = 129 at y 285.
	 */
	public final void layoutHand(int count) {
		int n = count;
		// Only the other seats have their displayed tile count capped.
		if (seat != 0) {
			if (playerCount - 3 == 0) {
				tileWidth = 14;
				n = (byte) Math.min(seat == 2 ? 25 : 10, n);
			} else {
				tileWidth = 10;
				n = (byte) Math.min(seat == 2 ? 25 : 17, n);
			}
		}
		// The position code selects the geometry. Each branch sets only the fields its orientation
		// needs, so the others keep earlier values.
		int positionCode = layoutTable[playerCount - 3][seat];
		switch (positionCode) {
		case 0:
			if (playerCount - 3 == 0) {
                this.startX = 160 - ((Math.min(10, n) - 1) * tileWidth + 20) / 2;
                this.startY = 304;
                this.stepX = tileWidth;
				// endX right-aligns the second row with the first: endX plus its (n - 11) steps
				// and the 20-pixel last tile reaches the first row's right edge.
				if (n > 10) {
                    this.endX = 160 + (9 * tileWidth + 20) / 2 - ((n - 10 - 1) * tileWidth) - 20;
                    this.endY = 285;
				}
				return;
			}
            // With four players the bottom row is centred on x 120 and wraps after 17 tiles in the
            // same way.
            this.startX = 120 - ((Math.min(17, n) - 1) * tileWidth + 20) / 2;
            this.startY = 304;
            this.stepX = tileWidth;
			if (n > 17) {
                this.endX = 120 + (16 * tileWidth + 20) / 2 - ((n - 17 - 1) * tileWidth) - 20;
                this.endY = 285;
			}
			break;
		case 1:
            // Vertical column: each tile moves 2 left and 4 down, and starting half the count back
            // centres it on (36, 240). For 10 tiles, startX = 36 + 10 = 46 and startY = 240 - 20 =
            // 220.
            this.stepX = -2;
            this.stepY = 4;
            this.startX = 36 - n / 2 * this.stepX;
            this.startY = 240 - n / 2 * this.stepY;
			break;
		case 2:
            // Horizontal row with 4-pixel steps centred on x 113; stepY is not set here.
            this.stepX = 4;
            this.startX = 113 - n / 2 * this.stepX;
            this.startY = 181;
			break;
		case 3:
            // Mirror of case 1, centred on x 172 and stepping right as it goes down.
            this.stepX = 2;
            this.stepY = 4;
            this.startX = 172 - n / 2 * this.stepX;
            this.startY = 240 - n / 2 * this.stepY;
			break;
		}
	}
	
	/**
	 * Places the pile of the latest play, centring on at most 17 tiles. With three players each
	 * position code has its own anchor; with four, every seat centres on x 113 and y 233. It reads
	 * the static tileWidth that layoutHand sets. Example: 5 tiles at width 14 centred on 120 start
	 * at 120 - (4*14 + 20)/2 = 82.
	 */
	private void layoutDiscard(int count) {
		byte n = (byte) Math.min(17, count);
		if (playerCount - 3 == 0) {
			int positionCode = layoutTable[playerCount - 3][seat];
			switch (positionCode) {
			case 0:
                this.discardStartX = 120 - ((n - 1) * tileWidth + 20) / 2;
                this.discardStartY = 237;
                this.discardStep = tileWidth;
				break;
			case 1:
                this.discardStartX = 50;
                this.discardStartY = 195;
                this.discardStep = tileWidth;
				break;
			case 2:
                this.discardStartX = 113 - ((n - 1) * tileWidth + 20) / 2;
                this.discardStartY = 233;
                this.discardStep = tileWidth;
				break;
			case 3:
                // The right-hand pile ends at x 215, so its start is pushed left by the full pile
                // width.
                this.discardStartX = 215 - ((n - 1) * tileWidth + 20);
                this.discardStartY = 195;
                this.discardStep = tileWidth;
				break;
			}
			
		} else {
            this.discardStartX = 113 - ((n - 1) * tileWidth + 20) / 2;
            this.discardStartY = 233;
            this.discardStep = tileWidth;

		}
		if (count > 17) {
            this.discardX = this.discardStartX;
            this.discardEndX = this.discardStartY + 11;
		}
	}
	
	/**
	 * Runs one computer turn. A pending skip becomes a pass. Otherwise a ready skill fires instead
	 * of a play and control passes to phase 8. Otherwise chooseDiscard picks a meld or null; a
	 * chosen meld is turned into per-rank counts, moved from the hand into discard, and recorded
	 * as the table's last move before the turn advances.
	 */
	public final void playTurn() {
		// Seat 0 plays through keyPressed.
		if (seat == 0) {
			return;
		}
		// A skip from another seat's skill costs exactly this turn; the flag is cleared first so
		// the next turn plays normally.
		if (actionPending) {
			actionPending = false;
			passTurn();
			table.advanceTurn();
			return;
		}
		int action;
        // Role 12 draws a random action from 1 to 8; the unsigned shift keeps the random int
        // non-negative before the modulus.
        if (role == 12) {
            action = (GameScreen.random.nextInt() >>> 1) % 8 + 1;
		} else {
			action = skillType;
		}
        // Action 4 copies the last play, so it is dropped when nobody has played yet or when this
        // seat and the last mover are both outside team 0. If the basic skill conditions fail, the
        // skill is also marked spent for this turn.
        if (skillReady && energy >= 4 && skillType != 0) {
            if (action == 4 && (table.lastMoveSeat == -1 || (team != 0 && GameScreen.players[table.lastMoveSeat].team != 0))) {
				turnOver = true;
			}
		} else {
            turnOver = true;
		}
        // Reaching here with turnOver false means the skill fires now. In modes 0 and 1 it targets
        // seat 0 when this seat is team 0, otherwise the team-0 seat, and action 4 also advances
        // the turn at once.
        if (!turnOver) {
            if (table.canvas.gameMode == 0 || table.canvas.gameMode == 1) {
                performAction(action, team == 0 ? 0 : findLandlordSeat());
                if (action == 4) {
                    table.advanceTurn();
                }
            }
            // lastPlayed, randomTile and the last mover's state 1 are set before phase 8 is
            // requested and the method returns without playing.
            turnOver = true;
            lastPlayed = skillType;
            randomTile = (GameScreen.random.nextInt() >>> 1) % 10;
            GameScreen.players[table.lastMoveSeat].setState(1);
            GameScreen.setNextPhase((byte) 8);
            return;
        }
        // chooseDiscard works on the per-rank counts of the live hand, not on tile values.
        byte[] tiles = new byte[this.handSize];
        for (int i = 0; i < this.handSize; i++) {
            tiles[i] = this.hand[i][0];
        }
        byte[] play = this.chooseDiscard(GameScreen.countRanks(tiles, this.handSize));
        // play[0] is the meld type. Types 1 (the rank 13 and 14 pair) and 2 (bomb) start their own
        // animations, and the announcement depends on whether this play leads (no last move) or
        // answers one.
        if (play != null) {
            switch (play[0]) {
                case 1: {
                    this.table.charX = 240;
                    this.table.charY = 320;
                    this.table.startAnimation(6);
                    break;
                }
                case 2: {
                    this.table.startAnimation(5);
                    break;
                }
            }
            if (this.table.lastMove == null) {
                switch (play[0]) {
                    case 1: {
                        GameScreen.setAnnouncement("王炸！", this);
                        break;
                    }
                    case 2: {
                        GameScreen.setAnnouncement("\u6254\u4e2a\u70b8\u5f39\u73a9\u73a9", this);
                        break;
                    }
                    case 5: {
                        GameScreen.setAnnouncement("连对来了", this);
                        break;
                    }
                    case 8: {
                        GameScreen.setAnnouncement("飞机起飞！", this);
                        break;
                    }
                    case 9:
                    case 11: {
                        GameScreen.setAnnouncement("飞机带翅膀！", this);
                        break;
                    }
                    case 13:
                    case 14: {
                        GameScreen.setAnnouncement("四带二，接得住吗", this);
                        break;
                    }
                    default: {
                        // Other types are announced only for ranks above 7, using the seat's
                        // leading line from messageTable.
                        if (play[1] <= 7) break;
                        GameScreen.setAnnouncement(messageTable[this.skillType][0], this);
                        break;
                    }
                }
            } else {
                switch (play[0]) {
                    case 1: {
                        GameScreen.setAnnouncement("王炸伺候！", this);
                        break;
                    }
                    case 2: {
                        switch (this.table.lastMove[0]) {
                            case 2: {
                                GameScreen.setAnnouncement("炸弹压炸弹！", this);
                                break;
                            }
                            case 13:
                            case 14: {
                                GameScreen.setAnnouncement("炸掉你的四带二", this);
                                break;
                            }
                            default: {
                                GameScreen.setAnnouncement("炸你没商量", this);
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        if (play[1] <= 7) break;
                        GameScreen.setAnnouncement(messageTable[this.skillType][1], this);
                    }
                }
                // When this seat is team 0, or the beaten seat is the team-0 seat, this seat shows
                // state 1. The beaten seat shows state 2, or state 4 while this seat's bombHeld is
                // nonzero, and says its beaten line for ranks above 7. Answers between two
                // non-team-0 seats change no state.
                if (this.team == 0) {
                    this.setState(1);
                    if (this.bombHeld == 0) {
                        GameScreen.players[this.table.lastMoveSeat].setState(2);
                    } else {
                        GameScreen.players[this.table.lastMoveSeat].setState(4);
                    }
                    if (this.table.lastMove[1] > 7) {
                        GameScreen.setAnnouncement(messageTable[GameScreen.players[this.table.lastMoveSeat].skillType][2], GameScreen.players[this.table.lastMoveSeat]);
                    }
                } else if (this.table.lastMoveSeat == Player.findLandlordSeat()) {
                    this.setState(1);
                    if (this.bombHeld == 0) {
                        GameScreen.players[this.table.lastMoveSeat].setState(2);
                    } else {
                        GameScreen.players[this.table.lastMoveSeat].setState(4);
                    }
                    if (this.table.lastMove[1] > 7) {
                        GameScreen.setAnnouncement(messageTable[GameScreen.players[this.table.lastMoveSeat].skillType][2], GameScreen.players[this.table.lastMoveSeat]);
                    }
                }
                // The beaten seat gains energyGain toward its skill in modes 0 and 1, and its
                // energy is clamped to 4 in any mode unless character mode is on.
                if (!MainCanvas.characterMode) {
                    if (this.table.canvas.gameMode == 0 || this.table.canvas.gameMode == 1) {
                        GameScreen.players[this.table.lastMoveSeat].energy += GameScreen.players[this.table.lastMoveSeat].energyGain;
                    }
                    if (GameScreen.players[this.table.lastMoveSeat].energy > 4) {
                        GameScreen.players[this.table.lastMoveSeat].energy = 4;
                    }
                }
            }
            // Expands the meld into counts over the 15 ranks. Runs are stored by their highest
            // rank and length, so they fill downwards: {5, 8, 3} gives two tiles each at ranks 8,
            // 7 and 6. Kicker ranks start at index 3, and the rank 13 and 14 pair uses one tile
            // each with three players and two each with four.
            byte[] mValue = new byte[15];
            switch (play[0]) {
                case 1: {
                    if (Player.playerCount == 3) {
                        mValue[13] = 1;
                        mValue[14] = 1;
                        break;
                    }
                    mValue[13] = 2;
                    mValue[14] = 2;
                    break;
                }
                case 2: {
                    mValue[play[1]] = play[2];
                    break;
                }
                case 3: {
                    mValue[play[1]] = 1;
                    break;
                }
                case 4: {
                    mValue[play[1]] = 2;
                    break;
                }
                case 5: {
                    for (int i = play[1]; i > play[1] - play[2]; --i) {
                        mValue[i] = 2;
                    }
                    break;
                }
                case 6: {
                    mValue[play[1]] = 3;
                    break;
                }
                case 7: {
                    mValue[play[1]] = 3;
                    mValue[play[2]] = 2;
                    break;
                }
                case 8: {
                    for (int i = play[1]; i > play[1] - play[2]; --i) {
                        mValue[i] = 3;
                    }
                    break;
                }
                case 9: {
                    for (int i = play[1]; i > play[1] - play[2]; --i) {
                        mValue[i] = 3;
                    }
                    for (int i3 = 3; i3 < play.length; ++i3) {
                        mValue[play[i3]] = 2;
                    }
                    break;
                }
                case 10: {
                    mValue[play[1]] = 3;
                    mValue[play[2]] = 1;
                    break;
                }
                case 11: {
                    for (int i = play[1]; i > play[1] - play[2]; --i) {
                        mValue[i] = 3;
                    }
                    for (int i3 = 3; i3 < play.length; ++i3) {
                        mValue[play[i3]] = 1;
                    }
                    break;
                }
                case 12: {
                    for (int i = play[1]; i > play[1] - play[2]; --i) {
                        mValue[i] = 1;
                    }
                    break;
                }
                case 13: {
                    mValue[play[1]] = 4;
                    for (int i3 = 3; i3 < play.length; ++i3) {
                        mValue[play[i3]] = 1;
                    }
                    break;
                }
                case 14: {
                    mValue[play[1]] = 4;
                    for (int i3 = 3; i3 < play.length; ++i3) {
                        mValue[play[i3]] = 2;
                    }
                    break;
                }
            }
            // The tally is added before the removal loop below, which counts mValue down to zero
            // as tiles are taken.
            Player.accumulateCounts(mValue);
            ++this.moveCount;
            this.discardCount = 0;
            // Each hand tile is taken while its rank still has a count left; it goes into discard
            // and its slot becomes -1.
            for (int i = 0; i < this.handSize; i++) {
                for (int n = 0; n < mValue.length; n++) {
                    if (mValue[n] > 0 && GameScreen.rankOf(this.hand[i][0]) == n) {
                        this.discard[this.discardCount] = this.hand[i][0];
                        ++this.discardCount;
                        this.hand[i][0] = -1;
                        mValue[n]--;
                    }
                }
            }
            // Compacts the hand by sliding each live tile left over the -1 slots, so the first
            // handSize - discardCount rows stay contiguous.
            for (int a = 0; a < this.handSize; a++) {
                if (a > 0) {
                    for (int i3 = a; i3 > 0 && this.hand[i3 - 1][0] == -1; --i3) {
                        this.hand[i3 - 1][0] = this.hand[i3][0];
                        this.hand[i3][0] = -1;
                    }
                }
            }
            this.handSize -= this.discardCount;
            // The table's last move is recomputed from the tiles actually discarded, while
            // updateBet still receives play.
            this.table.lastMove = this.table.evaluateCombo(GameScreen.countRanks(this.discard, this.discardCount));
            this.discard = GameScreen.groupTiles(this.discard, this.discardCount);
            this.layoutHand(this.handSize);
            this.layoutDiscard(this.discardCount);
            this.needsRefresh = true;
            // This seat becomes the one to beat, and sortHand then reorders the shortened hand.
            this.table.setLastMoveSeat(this.seat);
            this.table.updateBet(play);
            this.table.sortHand(this);
        } else {
            // chooseDiscard returned null, so this seat passes.
            this.passTurn();
        }
		table.advanceTurn();
	}
	
	/**
	 * True when the rank at index holds exactly a pair that cannot belong to any run of three
	 * consecutive pairs: none of the windows (i-2, i-1), (i-1, i+1) and (i+1, i+2) are all pairs.
	 * Ranks 0, 1, 10 and 11 check only windows inside 0 to 11, and ranks 12 to 14 are never
	 * isolated. Example: pairs at ranks 4, 5 and 6 make rank 5 not isolated, while a lone pair at
	 * rank 9 is isolated.
	 */
	private static boolean isIsolatedTile(byte[] tiles, int index) {
		if ( tiles[index] != 2) {
			return false;
        }
		switch (index) {
		case 0:
            return tiles[1] != 2 || tiles[2] != 2;
		case 1:
            return (tiles[2] != 2 || tiles[3] != 2) && (tiles[0] != 2 || tiles[2] != 2);
		case 10:
            return (tiles[9] != 2 || tiles[11] != 2) && (tiles[8] != 2 || tiles[9] != 2);
		case 11:
            return tiles[9] != 2 || tiles[10] != 2;
		case 12:
			return false;
			case 13:
				return false;
			case 14:
				return false;
		}
		return (tiles[index - 1] != 2 || tiles[index - 2] != 2)
				&& (tiles[index - 1] != 2 || tiles[index + 1] != 2)
				&& (tiles[index + 1] != 2 || tiles[index + 2] != 2);
	}
	
	/**
	 * Greedily peels melds off the counts with findMeld until none remain, adding one to meldCount
	 * per meld; callers zero meldCount first. rateHand bids higher for lower counts, and
	 * chooseDiscard compares counts before and after candidate plays.
	 */
	private void countMelds(byte[] tiles) {
		byte[] meld;
		while ( ( meld = this.findMeld(tiles)) != null) {
			meldCount++;
			tiles = applyMeld(tiles, meld);
		}
	}
	
	// Melds are byte arrays whose first element is the meld type.
	private byte[] findMeld(byte[] tiles) {
		byte[] meld = null;
		// Returns the first hit in a fixed order. The order is: rank 13 and 14 pair (one each with
		// three players, two each with four); with three players, four-with-two-singles and
		// four-with-two-pairs; any bomb; with three players, a straight and a triple run with
		// singles; then a triple run with isolated pairs, a plain triple run and a pair run; with
		// three players, a triple with a single; then a triple with a pair, a triple, a pair and a
		// single. Layout: {type, rank or run end, count or run length, kicker ranks...}.
		if (playerCount == 3) {
			if (tiles[13] == 1 && tiles[14] == 1) {
				meld = new byte[] { 1 };
			}
		} else if (tiles[13] == 2 && tiles[14] == 2) {
			meld = new byte[] { 1 };
		}
		if (meld != null) {
			// bombHeld is a side effect of every findMeld call that reaches these branches, so
			// counting scans in countMelds and chooseDiscard also set it.
			bombHeld = 2;
			return meld;
		}
		if (playerCount == 3) {
			// Four-with-two-singles uses the lowest rank with exactly four tiles plus the two
			// lowest single ranks. Example: 4 tiles at rank 2 and single tiles at ranks 0 and 7
			// give {13, 2, 4, 0, 7}.
			int bombValue = -1;
			byte[] singles = new byte[15];
			byte singleCount = 0;
			for (int i = 0; i < tiles.length; i++) {
				if (tiles[i] == 4) {
					bombValue = i;
					break;
				}
			}
			if( bombValue >= 0) {
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] == 1) {
                    singles[singleCount] = (byte) i;
                    singleCount++;
                }
            }
            if (singleCount >= 2) {
                meld = new byte[5];
                meld[0] = 13;
                meld[1] = (byte) bombValue;
                meld[2] = 4;
                for (int i = 0; i < 2; i++) {
                    meld[i + 3] = singles[i];
                }
            }
			}
			if (meld != null) {
				return meld;
			}
			// Four-with-two-pairs uses the same four but takes only isolated pairs as kickers, so
			// pairs that could extend a pair run are kept.
			int pairBombValue = -1;
			byte[] pairs = new byte[15];
			byte pairCount = 0;
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] == 4) {
                    pairBombValue = i;
                    break;
                }
            }
            if( pairBombValue >= 0) {
            for (int i = 0; i < tiles.length; i++) {
				if (isIsolatedTile(tiles, i)) {
					pairs[pairCount] = (byte) i;
					pairCount++;
				}
			}
			if (pairCount >= 2) {
				meld = new byte[5];
				meld[0] = 14;
				meld[1] = (byte) pairBombValue;
				meld[2] = 4;
				for (int i = 0; i < 2; i++) {
					meld[i + 3] = pairs[i];
				}
			}
        }
			if (meld != null) {
				return meld;
			}
		}
        // Any rank with four or more tiles is a bomb. Its tile count goes in slot 2 because bomb
        // comparisons rank a larger count above a higher rank.
        int bombValue = -1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] >= 4) {
                bombValue = i;
                break;
            }
        }
        if (bombValue >= 0) {
            meld = new byte[]{2, (byte) bombValue, tiles[bombValue]};
        }
		if (meld != null) {
			bombHeld = 1;
			return meld;
		}
		// Straight scan over ranks 0 to 11 counts singles and isolated pairs. A gap resets a short
		// run but ends the scan once five ranks are collected, and the run is stored by its last
		// rank. Example: ranks 3 to 8 once each, then a gap, give {12, 8, 6}.
		if (playerCount == 3) {
			byte run = 0;
			byte runEnd = 0;
			for (int i = 0; i < 12; i++) {
				if (tiles[i] == 1 || isIsolatedTile(tiles, i)) {
					run++;
					runEnd =(byte) i;
				} else if ( run > 4 ) {
					break;
				}else if ( run > 0 ) {
					run = 0;
				}
			}
			if (run >= 5) {
				return new byte[] { 12, runEnd, run };
            }
		}
		if (playerCount == 3) {
			byte tripleEnd = 0;
			byte tripleLen = 0;
			byte[] kickers = new byte[15];
			byte kickerCount = 0;
            // Triple run with singles: the first stretch of two or more consecutive exact triples
            // below rank 12, needing at least one single below rank 12 per triple as kickers.
            for (int i = 0; i < 12; i++) {
                if (tiles[i] == 3) {
                    tripleLen++;
                    tripleEnd = (byte) i;
                } else if (tripleLen > 1) {
                    break;
                } else if (tripleLen > 0) {
                    tripleLen = 0;
                }
            }
			if ( tripleLen != 0 && tripleLen != 1) {
                for (int i = 0; i < tiles.length; i++) {
                    if ((tiles[i] == 1) && (i < 12)) {
                        kickers[kickerCount] = (byte) i;
                        kickerCount++;
                    }
                }
				if (kickerCount < tripleLen) {
					meld = null;
				} else {
					meld = new byte[tripleLen + 3];
					meld[0] = 11;
					meld[1] = tripleEnd;
					meld[2] = tripleLen;
					for (int i = 0; i < tripleLen; i++) {
						meld[i + 3] = kickers[i];
					}
				}
			} else {
				meld = null;
			}
			if (meld != null) {
				return meld;
			}
		}
		// The same triple-run search, this time taking isolated pairs as kickers and yielding type
		// 9.
		byte tripleEnd = 0;
		byte tripleLen = 0;
		byte[] kickers = new byte[15];
		byte kickerCount = 0;
        for (int i = 0; i < 12; i++) {
            if (tiles[i] == 3) {
                tripleLen++;
                tripleEnd = (byte) i;
            } else if (tripleLen > 1) {
                break;
            } else if (tripleLen > 0) {
                tripleLen = 0;
            }
        }
		if ( tripleLen != 0 && tripleLen != 1) {
            for (int i = 0; i < tiles.length; i++) {
                if (isIsolatedTile(tiles, i)) {
                    kickers[kickerCount] = (byte) i;
                    kickerCount++;
                }
            }
			if (kickerCount < tripleLen) {
				meld = null;
			} else {
				meld = new byte[tripleLen + 3];
				meld[0] = 9;
				meld[1] = tripleEnd;
				meld[2] = tripleLen;
				for (int i = 0; i < tripleLen; i++) {
					meld[i + 3] = kickers[i];
				}
			}
		} else {
			meld = null;
		}
		if (meld != null) {
			return meld;
		}
        // Plain triple run of two or more ranks, reported by its last rank; a lone triple followed
        // by a gap restarts the count.
        byte doubleTripleEnd = 0;
        byte run = 0;
		for (int i = 0; i < 12; i++) {
			if (tiles[i] == 3) {
				doubleTripleEnd = (byte) i;
				run++;
			} else if ( run > 1) {
				break;
			} else {
				run = 0;
			}
		}
		if (run > 1) {
			return new byte[] { 8, doubleTripleEnd, run };
		}
		// Pair run of three or more consecutive exact pairs below rank 12 (type 5). Example: pairs
		// at ranks 4, 5 and 6 give {5, 6, 3}.
		byte tripleSeqEnd = 0;
		byte tripleCount = 0;
		for (int i = 0; i < 12; i++) {
            if (tiles[i] == 2) {
                tripleCount++;
                tripleSeqEnd =(byte) i;
            } else if (tripleCount > 2) {
                break;
            } else if ( tripleCount > 0) {
                tripleCount = 0;
            }
        }
		if (tripleCount >= 3) {
			return new byte[] { 5, tripleSeqEnd, tripleCount };
		}
        // With three players a triple first looks for a single kicker below rank 12 (type 10).
        // Otherwise, or if that fails, it takes an isolated pair (type 7), and failing both it
        // goes out alone (type 6).
        if (playerCount == 3) {
            int tripleValue = -1;
			for (int i = 0; i < tiles.length; i++) {
				if (tiles[i] == 3) {
					tripleValue = i;
					break;
				}
			}
			if( tripleValue >= 0) {
				int kickerValue = -1;
	            for (int i = 0; i < tiles.length; i++) {
	                if (tiles[i] == 1 && i < 12) {
						kickerValue = i;
	                    break;
	                }
	            }
				meld = kickerValue >= 0 ? new byte[] { 10, (byte) tripleValue, (byte) kickerValue } : null;
			}
			if (meld != null) {
				return meld;
			}
        }
		int tripleValue = -1;
		for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == 3) {
				tripleValue = i;
				break;
			}
        }
		if (tripleValue >= 0) {
			int kickerValue = -1;
            for (int i = 0; i < tiles.length; i++) {
                if (isIsolatedTile(tiles, i)) {
					kickerValue = i;
					break;
				}
			}
			meld = kickerValue >= 0 ? new byte[] { 7, (byte) tripleValue, (byte) kickerValue } : null;
		}
		if (meld != null) {
			return meld;
		}
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == 3) {
                meld = new byte[]{6, (byte) i};
                break;
            }
		}
		if (meld != null) {
			return meld;
		}
        // Then the lowest exact pair and finally the lowest single. Reaching null means no rank
        // has a positive count left.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != 2) {
                continue;
            }
            meld = new byte[]{4,(byte) i};
            break;
		}
		if (meld != null) {
			return meld;
		}
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != 1) {
                continue;
            }
            meld = new byte[]{3,(byte) i};
            break;
		}
		if (meld != null) {
			return meld;
		}
		return null;
	}
	
	/**
	 * Returns a new count array with the meld's tiles subtracted and leaves the input untouched,
	 * so callers can try candidates without losing the hand; a null meld yields a plain copy. Runs
	 * subtract from the end rank downwards for the stored length, and kicker types subtract 1 or 2
	 * at each rank from index 3 on. Example: {9, 5, 2, 0, 1} takes three tiles at ranks 5 and 4
	 * and two at ranks 0 and 1.
	 */
	private static byte[] applyMeld(byte[] tiles, byte[] meld) {
		byte[] updated = new byte[tiles.length];
		for (int i = 0; i < tiles.length; i++) {
			updated[i] = tiles[i];
		}
		if (meld == null) {
			return updated;
		}
		switch (meld[0]) {
		case 1:
			updated[13] = 0;
			updated[14] = 0;
			break;
		case 2:
			updated[meld[1]] = (byte) (updated[meld[1]] - meld[2]);
			break;
		case 3:
			updated[meld[1]] = (byte) (updated[meld[1]] - 1);
			break;
		case 4:
			updated[meld[1]] = (byte) (updated[meld[1]] - 2);
			break;
		case 5:
			for (int i = meld[1]; i > meld[1] - meld[2]; i--) {
				updated[i] = (byte) (updated[i] - 2);
			}
			break;
		case 6:
			updated[meld[1]] = (byte) (updated[meld[1]] - 3);
			break;
		case 7:
			updated[meld[1]] = (byte) (updated[meld[1]] - 3);
			updated[meld[2]] = (byte) (updated[meld[2]] - 2);
			break;
		case 8:
			for (int i = meld[1]; i > meld[1] - meld[2]; i--) {
				updated[i] = (byte) (updated[i] - 3);
			}
			break;
		case 9:
			for (int i = meld[1]; i > meld[1] - meld[2]; i--) {
				updated[i] = (byte) (updated[i] - 3);
			}
			for (int i = 3; i < meld.length; i++) {
				updated[meld[i]] = (byte) (updated[meld[i]] - 2);
			}
			break;
		case 10:
			updated[meld[1]] = (byte) (updated[meld[1]] - 3);
			updated[meld[2]] = (byte) (updated[meld[2]] - 1);
			break;
		case 11:
			for (int i = meld[1]; i > meld[1] - meld[2]; i--) {
				updated[i] = (byte) (updated[i] - 3);
			}
			for (int i = 3; i < meld.length; i++) {
				updated[meld[i]] = (byte) (updated[meld[i]] - 1);
			}
			break;
		case 12:
			for (int i = meld[1]; i > meld[1] - meld[2]; i--) {
				updated[i] = (byte) (updated[i] - 1);
			}
			break;
		case 13:
                updated[meld[1]] = (byte) (updated[meld[1]] - 4);
			for (int i = 3; i < meld.length; i++) {
				updated[meld[i]] = (byte) (updated[meld[i]] - 1);
			}
			break;
		case 14:
			updated[meld[1]] = (byte) (updated[meld[1]] - 4);
			for (int i = 3; i < meld.length; i++) {
				updated[meld[i]] = (byte) (updated[meld[i]] - 2);
		    }
		}
		return updated;
	}
	
	/**
	 * Handles the human seat's keys. -7 requests phase 6 and -6 switches to screen 16. -5 or '5'
	 * plays the selected tiles, -4/'6' and -3/'4' move the cursor with wrap-around, -1/'2' and
	 * -2/'8' set or clear the selection under it, and '0' triggers the skill.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -7:
			GameScreen.setNextPhase((byte) 6);
			return;
		case -6:
			MainCanvas.setScreen((byte) 16);
			return;
		case -5:
		case 53: {
			// A play with nothing selected counts as a pass when there is a move to answer. When
			// leading, passing is not allowed and a prompt is shown instead.
			boolean noneSelected = true;
			for (int i = 0; i < handSize; i++) {
				if (hand[i][1] == 1) {
					noneSelected = false;
					break;
				}
			}
			if (noneSelected) {
				if (table.lastMove != null) {
					needsRefresh = true;
					discardCount = 0;
					GameScreen.clearHandCounts(this);
					table.advanceTurn();
					return;
				}
				table.showMessage("请选择要出的牌");
				return;
			}
			if (actionPending) {
				table.showMessage("本回合不能出牌");
				return;
			}
			// Counts all 33 slots. Slots past handSize add their selection flag, which is reset to
			// 0 when a tile is played out.
			discardCount = 0;
			byte[] counts = new byte[15];
			for (int i = 0; i < hand.length; i++) {
				counts[GameScreen.rankOf(hand[i][0])] += hand[i][1];
			}
			// A lead needs any recognised type (nonzero), and nothing answers the rank 13 and 14
			// pair. A bomb is answered by that pair, a bomb with more tiles, or as many tiles at a
			// higher rank. Any other move accepts the pair or any bomb, else the same type at a
			// higher rank, and runs (5, 8, 9, 11, 12) also need the same length. Example: against
			// {5, 6, 3}, {5, 7, 3} is valid but {5, 7, 4} is not.
			byte[] selected = table.evaluateCombo(counts);
			boolean valid;
			if (table.lastMove == null) {
				valid = selected[0] != 0;
			} else {
				switch (table.lastMove[0]) {
				case 1:
					valid = false;
					break;
				case 2:
					switch (selected[0]) {
					case 1:
						valid = true;
						break;
					case 2:
						valid = selected[2] > table.lastMove[2]
								|| selected[2] == table.lastMove[2] && selected[1] > table.lastMove[1];
						break;
					default:
						valid = false;
						break;
					}
					break;
				default:
					switch (selected[0]) {
					case 1:
					case 2:
						valid = true;
						break;
					case 5:
					case 8:
					case 9:
					case 11:
					case 12:
						valid = selected[0] == table.lastMove[0] && selected[2] == table.lastMove[2]
								&& selected[1] > table.lastMove[1];
						break;
					default:
						valid = selected[0] == table.lastMove[0] && selected[1] > table.lastMove[1];
						break;
					}
					break;
				}
			}
			if (valid) {
				// Moves every selected slot to discard and, in the same pass, slides unselected
				// tiles left over the emptied slots so the hand stays contiguous.
				for (int i = 0; i < hand.length; i++) {
					if (hand[i][1] == 1) {
						discard[discardCount] = hand[i][0];
						hand[i][0] = -1;
						hand[i][1] = 0;
						discardCount++;
					} else if (i > 0) {
						for (int k = i; k > 0 && hand[k - 1][0] == -1; k--) {
							hand[k - 1][0] = hand[k][0];
							hand[k][0] = -1;
						}
					}
				}
				// The same beaten-seat state, announcement and energy rules as a computer play
				// apply, except that this seat's own state is left unchanged.
				if (table.lastMove != null) {
					if (team == 0) {
						if (bombHeld == 0) {
							GameScreen.players[table.lastMoveSeat].setState(2);
						} else {
							GameScreen.players[table.lastMoveSeat].setState(4);
						}
						if (table.lastMove[1] > 7) {
							GameScreen.setAnnouncement(messageTable[GameScreen.players[table.lastMoveSeat].skillType][2], GameScreen.players[table.lastMoveSeat]);
						}
					} else if (table.lastMoveSeat == findLandlordSeat()) {
						if (bombHeld == 0) {
							GameScreen.players[table.lastMoveSeat].setState(2);
						} else {
							GameScreen.players[table.lastMoveSeat].setState(4);
						}
						if (table.lastMove[1] > 7) {
							GameScreen.setAnnouncement(messageTable[GameScreen.players[table.lastMoveSeat].skillType][2], GameScreen.players[table.lastMoveSeat]);
						}
					}
					if (!MainCanvas.characterMode) {
						if (table.canvas.gameMode == 0 || table.canvas.gameMode == 1) {
							GameScreen.players[table.lastMoveSeat].energy += GameScreen.players[table.lastMoveSeat].energyGain;
						}
						if (GameScreen.players[table.lastMoveSeat].energy > 4) {
							GameScreen.players[table.lastMoveSeat].energy = 4;
						}
					}
				}
				// lastMove is re-evaluated from the same counts; the turn advances before sortHand
				// runs, and the cursor returns to the first tile.
				table.lastMove = table.evaluateCombo(counts);
				switch (table.lastMove[0]) {
				case 1:
					table.charX = 240;
					table.charY = 320;
					table.startAnimation(6);
					break;
				case 2:
					table.startAnimation(5);
					break;
				}
				discard = GameScreen.groupTiles(discard, discardCount);
				handSize -= discardCount;
				layoutHand(handSize);
				layoutDiscard(discardCount);
				needsRefresh = true;
				// Adds this play to the shared remaining tally that isSafeDiscard reads.
				accumulateCounts(counts);
				table.setLastMoveSeat(seat);
				table.advanceTurn();
				table.sortHand(this);
				cursor = 0;
				moveCount++;
				table.updateBet(table.lastMove);
			}
			// discardCount was zeroed before validation and grows only for a valid play, so 0 here
			// means the selection was rejected.
			if (discardCount == 0) {
				table.showMessage("出牌不符合规则");
				return;
			}
			break;
		}
		case -4:
		case 54:
			// The cursor wraps: past the last tile it returns to 0, and before the first it jumps
			// to handSize - 1.
			cursor++;
			if (cursor >= handSize) {
				cursor = 0;
				return;
			}
			break;
		case -3:
		case 52:
			cursor--;
			if (cursor < 0) {
				cursor = handSize - 1;
				return;
			}
			break;
		case -2:
		case 56:
			// Clears or sets the selection flag under the cursor; the play key later takes every
			// flagged slot.
			hand[cursor][1] = 0;
			return;
		case -1:
		case 50:
			hand[cursor][1] = 1;
			return;
		// The skill key does nothing in game mode 2, below full energy or while this seat must
		// skip. Otherwise it publishes the same values as a computer skill and requests phase 4.
		case 48:
			if (table.canvas.gameMode != 2) {
				if (energy < 4) {
					return;
				}
				if (actionPending) {
					return;
				}
				lastPlayed = skillType;
				randomTile = (GameScreen.random.nextInt() >>> 1) % 10;
				setState(1);
				GameScreen.setNextPhase((byte) 4);
			}
			break;
		}
	}
	
	/**
	 * Returns true with roughly the given percent chance. The percent is clamped to 0..100 and
	 * compared with a non-negative random int taken modulo 100, so chance(100) is always true and
	 * chance(0) always false.
	 */
	private static boolean chance(int percent) {
		if (percent > 100) {
			percent = 100;
		}
		if (percent < 0) {
			percent = 0;
		}
		return (GameScreen.random.nextInt() >>> 1) % 100 < percent;
	}
	
	/**
	 * Chooses this computer seat's bid through table.placeBid. With three players the greedy meld
	 * count decides: under 7 bids 3. From 7 to 9 it bids 2, or flips a coin between 3 and 0 when
	 * the top bid is 2. From 10 to 13 it bids 1 over no bid, flips between 2 and 0 over a bid of
	 * 1, and bids 0 otherwise; 14 or more bids 0. With four players the number of bomb ranks
	 * decides, as below.
	 */
	public final void rateHand() {
		if (seat == 0) {
			return;
		}
		byte[] tiles = new byte[handSize];
		for (int i = 0; i < handSize; i++) {
			tiles[i] = hand[i][0];
		}
		byte[] counts = GameScreen.countRanks(tiles, handSize);
		// Fewer melds means the hand can be shed in fewer plays, so lower counts bid higher.
		if (playerCount == 3) {
			meldCount = 0;
			countMelds(counts);
			if (meldCount < 7) {
				table.placeBid(seat, 3);
				return;
			}
			if (meldCount >= 7 && meldCount < 10) {
				if (GameScreen.topBid == 2) {
					if (chance(50)) {
						table.placeBid(seat, 3);
						return;
					}
					table.placeBid(seat, 0);
					return;
				}
				table.placeBid(seat, 2);
				return;
			}
			if (meldCount >= 10 && meldCount < 14) {
				if (GameScreen.topBid == 1) {
					if (chance(50)) {
						table.placeBid(seat, 2);
						return;
					}
					table.placeBid(seat, 0);
					return;
				}
				if (GameScreen.topBid == 0) {
					table.placeBid(seat, 1);
					return;
				}
				table.placeBid(seat, 0);
				return;
			}
			table.placeBid(seat, 0);
			return;
		}
		// No bomb bids one above the top bid (at least 1) a quarter of the time. One bomb bids at
		// least 2 half the time, and two or more bid at least 3 every time.
		byte[][] bombs = findHighTiles(counts);
		if (bombs == null) {
			if (chance(25)) {
				table.placeBid(seat, Math.max(1, GameScreen.topBid + 1));
				return;
			}
			table.placeBid(seat, 0);
			return;
		}
		int length = bombs.length;
		if (length == 1) {
			if (chance(50)) {
				table.placeBid(seat, Math.max(2, GameScreen.topBid + 1));
				return;
			}
			table.placeBid(seat, 0);
			return;
		}
		if (length >= 2) {
			if (chance(100)) {
				table.placeBid(seat, Math.max(3, GameScreen.topBid + 1));
				return;
			}
			table.placeBid(seat, 0);
			return;
		}
		table.placeBid(seat, 0);
	}
	
	/**
	 * Announces a pass and clears this seat's shown discard. State 2, or state 4 while bombHeld is
	 * nonzero, is set only when this seat is team 0 or the unanswered move came from the team-0
	 * seat.
	 */
	private void passTurn() {
		GameScreen.setAnnouncement("不要", this);
		discardCount = 0;
		needsRefresh = true;
		if (team == 0) {
			if (bombHeld == 0) {
				setState(2);
				return;
			}
			setState(4);
			return;
		}
		if (table.lastMoveSeat == findLandlordSeat()) {
			if (bombHeld == 0) {
				setState(2);
				return;
			}
			setState(4);
		}
	}
	
	/**
	 * Applies skill effect 0 to 9 against targetSeat, then empties energy. Skills 0 and 8 take the
	 * target's highest tile, 1 drops this seat's lowest tile and 2 gives it to the target. Skills
	 * 3 and 5 make the target skip, and 5 also zeroes its energy. Skill 4 takes over the last
	 * play, 6 removes one tile of the target's most common rank, 7 causes skips and 9 resets the
	 * round. No skill here takes a hand's last tile.
	 */
	public final void performAction(int skill, int targetSeat) {
	    int tile;

		switch (skill) {
			case 0:
			{
				byte stolenTile;
				// lastPicked records the target's highest tile even when the target is too small
				// to lose it.
				lastPicked = stolenTile = (byte) GameScreen.players[targetSeat].pickHighestTile();
				if (GameScreen.players[targetSeat].handSize > 1) {
					GameScreen.players[targetSeat].removeTile(stolenTile);
					addTile(stolenTile);
				}
				break;
			}

			case 1:
				// drawnTile records this seat's lowest tile, which is dropped from the hand rather
				// than given away.
				drawnTile = tile = pickLowestTile();
				if (handSize > 1) {
					removeTile(tile);
				}
				break;

			case 2:
			{
				byte passTile = (byte) pickLowestTile();
				// The transfer needs at least two tiles here and room for one more at the target.
				if (handSize > 1 && GameScreen.players[targetSeat].handSize < 33) {
					removeTile(passTile);
					GameScreen.players[targetSeat].addTile(passTile);
				}
				break;
			}

			case 3:
				GameScreen.players[targetSeat].actionPending = true;
				break;

			case 4:
				// Copies the last mover's discard as this seat's own, clears the original's
				// needsRefresh and makes this seat the last mover.
				discardCount = GameScreen.players[table.lastMoveSeat].discardCount;
				for (int i = 0; i < discardCount; i++) {
					discard[i] = GameScreen.players[table.lastMoveSeat].discard[i];
				}
				layoutDiscard(discardCount);
				GameScreen.players[table.lastMoveSeat].needsRefresh = false;
				needsRefresh = true;
				table.setLastMoveSeat(seat);
				break;

			case 5:
				GameScreen.players[targetSeat].actionPending = true;
				GameScreen.players[targetSeat].energy = 0;
				break;

			case 6:
			{
				Player target = GameScreen.players[targetSeat];
				byte[] targetTiles = new byte[target.handSize];
				for (int i = 0; i < target.handSize; i++) {
					targetTiles[i] = target.hand[i][0];
				}
				byte[] counts = GameScreen.countRanks(targetTiles, target.handSize);
				// Picks the most frequent rank. Using >= lets later, higher ranks win ties: two
				// tiles each at ranks 3 and 9 selects 9. The first hand tile of that rank is then
				// removed.
				int bestIndex = -1;
				byte bestFreq = 0;
				for (int i = 0; i < counts.length; i++) {
					if (counts[i] >= bestFreq) {
						bestFreq = counts[i];
						bestIndex = i;
					}
				}
				tile = -1;
				for (int i = 0; i < target.handSize; i++) {
					if (GameScreen.rankOf(target.hand[i][0]) == bestIndex) {
						tile = target.hand[i][0];
						break;
					}
				}
				if (GameScreen.players[targetSeat].handSize > 1) {
					GameScreen.players[targetSeat].removeTile((byte) tile);
				}
				break;
			}

			case 7:
				if (team == 0) {
					int idx = 0;
					while (idx < GameScreen.players.length) {
						if (idx != seat) {
							GameScreen.players[idx].actionPending = true;
						}
						idx++;
					}
				} else {
					GameScreen.players[findLandlordSeat()].actionPending = true;
				}
				break;

			case 8:
			{
				byte stolenTile = (byte) GameScreen.players[targetSeat].pickHighestTile();
				if (GameScreen.players[targetSeat].handSize > 1) {
					GameScreen.players[targetSeat].removeTile(stolenTile);
					addTile(stolenTile);
				}
				break;
			}

			case 9:
				table.resetRound();
				break;
		}
		energy = 0;
	}
	
	/**
	 * Returns the first hand tile of the lowest rank held, or -1 for an empty hand.
	 */
	private int pickLowestTile() {
        byte[] tiles = new byte[handSize];
        for (int i = 0; i < handSize; i++) {
            tiles[i] = hand[i][0];
        }
        byte[] counts = GameScreen.countRanks(tiles, handSize);
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                for (int j = 0; j < handSize; j++) {
                    if (GameScreen.rankOf(hand[j][0]) == i) {
                        return hand[j][0];
                    }
                }
            }
        }
        return -1;
    }
	
	/**
	 * Returns the first hand tile of the highest rank held, or -1 for an empty hand.
	 */
	private int pickHighestTile() {
        byte[] tiles = new byte[handSize];
        for (int i = 0; i < handSize; i++) {
            tiles[i] = hand[i][0];
        }
		byte[] counts = GameScreen.countRanks(tiles, handSize);
        for (int i = 14; i >= 0; i--) {
			if (counts[i] > 0) {
                for (int j = 0; j < handSize; j++) {
					if (GameScreen.rankOf(hand[j][0]) == i) {
						return hand[j][0];
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Removes the first tile with this value by shifting later tiles down one slot, then re-lays
	 * and re-sorts the hand. It ignores -1 and refuses to shrink a one-tile hand.
	 */
	private void removeTile(int tileValue) {
		if (tileValue == -1) {
			return;
		}
        if (handSize <= 1) {
            return;
        }
		int removeIndex = 0;
        while (removeIndex < handSize) {
            if (hand[removeIndex][0] == tileValue) {
				break;
			}
			removeIndex++;
		}
        while (removeIndex < handSize - 1) {
            hand[removeIndex][0] = hand[removeIndex + 1][0];
			removeIndex++;
		}
        handSize = (byte)(handSize - 1);
        layoutHand(handSize);
        table.sortHand(this);
	}
	/**
	 * Appends a tile with its selection flag set to 1, then re-lays and re-sorts the hand; it
	 * ignores -1 and a full 33-slot hand.
	 */
	private void addTile(int tileValue) {
        if (tileValue == -1) {
            return;
        }
		if (handSize >= 33) {
			return;
		}
		hand[handSize][0] = (byte) tileValue;
		hand[handSize][1] = 1;
		handSize++;
		layoutHand(handSize);
		table.sortHand(this);
	}
	
	/**
	 * Adds a 15-rank count vector into the static remaining tally; counts needs at least
	 * remaining.length entries.
	 */
	private static void accumulateCounts(byte[] counts) {
		for (int i = 0; i < remaining.length; i++) {
			remaining[i] = (byte) (remaining[i] + counts[i]);
		}
	}
	
	/**
	 * Maps an opponent's tiles left to the meld type chooseDiscard avoids leading: 1 tile gives
	 * singles (3), 2 gives pairs (4), and anything else gives 0 for no restriction.
	 */
	private static byte groupTypeFor(int strategy) {
		switch (strategy) {
		case 1:
			return 3;
		case 2:
			return 4;
		}
		return 0;
	}
	
	/**
	 * Returns the first seat whose team is 0, or -1 when none is.
	 */
	public static byte findLandlordSeat() {
		for (int i = 0; i < GameScreen.players.length; i++) {
			if (GameScreen.players[i].team == 0) {
				return (byte) i;
			}
		}
		return -1;
	}
	
	/**
	 * Resets meldCount, runs countMelds and returns the greedy meld count of tiles.
	 */
	private int countMeldsOf(byte[] tiles) {
		meldCount = 0;
		countMelds(tiles);
		return meldCount;
	}
	
	/**
	 * True when a seat other than seat made the last move and that move was the rank 13 and 14
	 * pair, a bomb, or a play whose rank index is above 7. table.lastMove must be non-null.
	 */
	private boolean isThreatened(int seat) {
		if (table.lastMoveSeat != seat) {
			switch (table.lastMove[0]) {
			case 1:
			case 2:
				return true;
			}
			if ( table.lastMove[1] > 7 ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lowest rank with a positive count, or -1.
	 */
	private static byte firstPositiveIndex(byte[] counts) {
		for ( int i = 0; i < counts.length; i++ ) {
			if ( counts[i] > 0 ) {
				return (byte) i;
			}
		}
		return -1;
	}
	/**
	 * chooseDiscard passes when this returns true while the team-0 seat is low on tiles. A single
	 * returns true only at rank 14, and a pair when seat holds exactly one tile or the pair is
	 * above rank 12. A triple returns true when seat holds fewer than three tiles or the rank is
	 * 12, and every other type returns true.
	 */
	private boolean canYieldTo(int seat) {
		byte seatHand = GameScreen.players[seat].handSize;
        switch (table.lastMove[0]) {
            case 3:
                return table.lastMove[1] == 14;
            case 4:
                return seatHand == 1 || table.lastMove[1] > 12;
            case 6:
                return seatHand < 3 || table.lastMove[1] == 12;
        }
        return true;
	}
	
	/**
	 * Single-tile meld of the highest rank held, or null if every count is zero.
	 */
	private static byte[] lastTileOf(byte[] counts) {
		for (int i = counts.length - 1; i >= 0; i--) {
			if (counts[i] > 0) {
				return new byte[] { 3, (byte) i };
			}
		}
		return null;
	}
	
	/**
	 * Returns the meld a computer seat plays, or null to pass; tiles holds the hand's per-rank
	 * counts. When leading, it decomposes the hand with findMeld, sorts the melds and picks by
	 * team rules. When following, it compares the meld count left by candidate answers with the
	 * current count and weighs how few tiles the team-0 seat, the next seat or the last mover
	 * hold. It reads and overwrites the shared meldCount many times.
	 */
	private byte[] chooseDiscard(byte[] tiles) {
		byte[] decision = null;
		byte preferredType = 0;
		int threshold = 0;
		if (table.lastMove == null) {
			switch (team) {
			case 0:
			{
				// Team 0 leading: the fewest tiles held by any other seat picks the type to avoid,
				// singles at 1 and pairs at 2.
				byte smallestRival = 100;
				for (int i = 0; i < GameScreen.players.length; i++) {
					if (i != seat && GameScreen.players[i].handSize < smallestRival) {
						smallestRival = GameScreen.players[i].handSize;
					}
				}
				preferredType = groupTypeFor(smallestRival);
				threshold = -1;
				break;
			}
			case 1: {
				// Teams 1 and 2 lead their lowest single when the next seat has under three tiles
				// and the hand needs more than one play. Otherwise they avoid the type matching
				// the team-0 seat's tiles left.
				Player next = GameScreen.players[(seat + 1) % Player.playerCount];
				if ( next.handSize < 3 && countMeldsOf(tiles) > 1) {
					return new byte[] { 3, firstPositiveIndex(tiles) };
				}
				preferredType = groupTypeFor(GameScreen.players[findLandlordSeat()].handSize);
				threshold = -1;
				break;
			}
			case 2: {
				Player next = GameScreen.players[(seat + 1) % Player.playerCount];
				if ( next.handSize < 3 && countMeldsOf(tiles) > 1) {
					return new byte[] { 3, firstPositiveIndex(tiles) };
				}
				preferredType = groupTypeFor(GameScreen.players[findLandlordSeat()].handSize);
				threshold = -1;
				break;
			}
			case 3: {
				// Team 3 checks the seat two places on and skips the single lead when singles are
				// the type to avoid. It uses a rank breakpoint of 4 with three players or 7 with
				// four.
				preferredType = groupTypeFor(GameScreen.players[findLandlordSeat()].handSize);
				Player next = GameScreen.players[(seat + 2) % Player.playerCount];
				if (next.handSize < 3 && countMeldsOf(tiles) > 1 && preferredType != 3) {
					return new byte[] { 3, firstPositiveIndex(tiles) };
				}
				threshold = (playerCount == 3) ? 4 : 7;
				break;
			}
			}
			byte groupType = preferredType;
			int breakpoint = threshold;
            // The meld list is rebuilt with the same greedy order used to count it, so exactly
            // meldCount entries fill melds.
            meldCount = 0;
            countMelds(tiles);
            int n = meldCount;
            byte[][] melds = new byte[n][];
            byte k = 0;
            byte[] meld;
            for (byte[] cur = applyMeld(tiles, null); (meld = findMeld(cur)) != null; cur = applyMeld(cur, meld)) {
                melds[k] = meld;
                ++k;
            }
            // sortMelds moves bombs and the rank 13 and 14 pair toward the end and orders the
            // other melds by rank.
            melds = sortMelds(melds);
            // With three players, fewer than three melds and a last meld that isSafeDiscard
            // accepts, that meld is led at once. Otherwise the choice runs in passes: when a type
            // is avoided, the first meld of another type; else the lowest non-bomb meld ranked
            // above the breakpoint and below 11; else the highest non-bomb meld at or below the
            // breakpoint; else the first meld. With breakpoint -1 the third pass never matches.
            if (playerCount != 3 || meldCount >= 3 || !isSafeDiscard(melds[melds.length - 1])) {
                for (int i = 0; i < melds.length; i++) {
                    byte type = melds[i][0];
                    if (groupType != 0 && type != groupType) {
                        decision = melds[i];
                        break;
                    }
                }
                if (decision == null) {
                    for (int i = 0; i < melds.length; i++) {
                        if (melds[i][0] == 2 || melds[i][0] == 1 || melds[i][0] == 13 || melds[i][0] == 14 || melds[i][1] <= breakpoint || melds[i][1] >= 11) {
                            continue;
                        }
                        decision = melds[i];
                        break;
                    }
                }
                if (decision == null) {
                    for (int i = melds.length - 1; i >= 0; i--) {
                        if (melds[i][0] == 2 || melds[i][0] == 1 || melds[i][0] == 13 || melds[i][0] == 14 || melds[i][1] > breakpoint) {
                            continue;
                        }
                        decision = melds[i];
                        break;
                    }
                }
                if (decision == null) {
                    decision = melds[0];
                }
            } else {
                decision = melds[melds.length - 1];
            }
            // If singles were to be avoided but a single is still chosen, the highest single is
            // led instead.
            if (preferredType == 3 && decision[0] == 3) {
                decision = lastTileOf(tiles);
            }
            return decision;
        }
		else {
			// Following: totalMelds is the meld count before answering, the baseline each option
			// is measured against.
			int totalMelds = countMeldsOf(tiles);
			switch (team) {
			case 0:
			{
				byte smallestRival = 100;
				for (int i = 0; i < GameScreen.players.length; i++) {
					if (i != seat && GameScreen.players[i].handSize < smallestRival) {
						smallestRival = GameScreen.players[i].handSize;
					}
				}
				// Team 0 plays any answer that leaves at most one meld. It passes when a same-type
				// answer is missing or would not cut the meld count while every other seat holds
				// over 10 tiles (three players) or 15 (four). Otherwise it answers, preferring
				// singles or pairs above rank 13 when the next seat holds under three tiles.
				byte[] candidate = findBestMeld(tiles, table.lastMove, 0);
				if (candidate != null && countMeldsOf(applyMeld(tiles, candidate)) <= 1) {
					return candidate;
				}
				int remainLengthFollow = countMeldsOf(applyMeld(tiles, findMeldOfType(tiles, table.lastMove, 0)));
				if ( remainLengthFollow >= totalMelds && smallestRival > ((playerCount == 3) ? 10 : 15) ) {
					decision = null;
					break;
				}
				Player next = GameScreen.players[(seat + 1) % playerCount];
				decision = findBestMeld(tiles, table.lastMove, (next.handSize < 3) ? 13 : 0);
				break;
			}
			case 1: {
				byte[] candidate = findBestMeld(tiles, table.lastMove, 0);
				// empty holds the team-0 seat for the rest of this branch.
				byte empty = findLandlordSeat();
				byte otherTeam = GameScreen.players[table.lastMoveSeat].team;
				// Team 1 passes when a team 2 or 3 seat made the last move and holds one tile.
				// With three players, when the team-0 seat made the last move and the next seat
				// holds one tile, it answers with a high answer only if isSafeDiscard accepts it,
				// else with any bomb or the rank 13 and 14 pair if held.
				if ((otherTeam == 2 || otherTeam == 3) && GameScreen.players[table.lastMoveSeat].handSize == 1) {
					return null;
				}
				if (playerCount == 3 && otherTeam == 0 && GameScreen.players[(seat + 1) % playerCount].handSize == 1) {
					byte[] forced = findBestMeld(tiles, table.lastMove, 13);
					if (forced != null) {
						if (isSafeDiscard(forced)) {
							return forced;
						}
					}
					byte[] fallback = findBestMeld(tiles, new byte[] { 2, -1, 0 }, 0);
					if (fallback != null) {
						return fallback;
					}
				}
				// An answer that empties the hand is always played. One that leaves a single meld
				// is played with three players only when isSafeDiscard accepts it, and with four
				// only when it is the rank 13 and 14 pair or a bomb of more than five tiles.
				if (candidate != null) {
					int afterCount = countMeldsOf(applyMeld(tiles, candidate));
					if ( afterCount == 0 ) {
						return candidate;
					}
					if ( afterCount == 1 ) {
						if ( playerCount == 3 ) {
							if ( isSafeDiscard(candidate) ) {
								return candidate;
							}
						} else if ( candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5 ) {
							return candidate;
						}
					}
				}
				// When isThreatened holds for the team-0 seat, this seat passes if it would still
				// hold a meld after its best answer.
				if ( isThreatened(empty) ) {
					byte[] nextMove = findMeld(applyMeld(tiles, candidate));
					if ( nextMove != null ) {
						return null;
					}
				}
				// Passes when a same-type answer would not reduce the meld count while the team-0
				// seat still holds more than 15 tiles (three players) or 20 (four).
				int afterCount = countMeldsOf(applyMeld(tiles, findMeldOfType(tiles, table.lastMove, 0)));
				if ( afterCount >= totalMelds && GameScreen.players[empty].handSize > ((playerCount == 3) ? 15 : 20) ) {
					decision = null;
					break;
				}
				// With the team-0 seat under four tiles, a move from another seat that canYieldTo
				// accepts is left alone; otherwise the best answer is played.
				if ( GameScreen.players[empty].handSize < 4 ) {
					if ( table.lastMoveSeat != empty && canYieldTo(empty) ) {
						return null;
					}
					decision = findBestMeld(tiles, table.lastMove, 0);
					break;
				}
				decision = findBestMeld(tiles, table.lastMove, 0);
				break;
			}
			case 2: {
				byte[] candidate = findBestMeld(tiles, table.lastMove, 0);
				byte empty = findLandlordSeat();
				byte otherTeam = GameScreen.players[table.lastMoveSeat].team;
				// Team 2 follows the same steps as team 1. Its pass rule is a team 3 last mover
				// holding one tile, and it uses a flat 10-tile threshold for the team-0 seat.
				if ( otherTeam == 3 && GameScreen.players[table.lastMoveSeat].handSize == 1 ) {
					return null;
				}
				if (candidate != null) {
					int afterCount = countMeldsOf(applyMeld(tiles, candidate));
					if ( afterCount == 0 ) {
						return candidate;
					}
					if ( afterCount == 1 ) {
						if ( playerCount == 3 ) {
							if ( isSafeDiscard(candidate) ) {
								return candidate;
							}
						} else if ( candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5 ) {
							return candidate;
						}
					}
				}
				if ( isThreatened(empty) ) {
					byte[] nextMove = findMeld(applyMeld(tiles, candidate));
					if ( nextMove != null ) {
						return null;
					}
				}
				int afterCount = countMeldsOf(applyMeld(tiles, findMeldOfType(tiles, table.lastMove, 0)));
				if ( afterCount >= totalMelds && GameScreen.players[empty].handSize > 10 ) {
					decision = null;
					break;
				}
				if ( GameScreen.players[empty].handSize < 4 ) {
					if ( table.lastMoveSeat != empty && canYieldTo(empty) ) {
						return null;
					}
					decision = findBestMeld(tiles, table.lastMove, 0);
					break;
				}
				decision = findBestMeld(tiles, table.lastMove, 0);
				break;
			}
			case 3: {
				// Team 3 uses support 7 with four players or 4 with three, reading
				// GameScreen.playerCount, so single and pair answers prefer ranks above that
				// value.
				byte[] candidate = findBestMeld(tiles, table.lastMove, GameScreen.playerCount == 4 ? 7 : 4);
				if (candidate != null) {
					int afterCount = countMeldsOf(applyMeld(tiles, candidate));
					if ( afterCount == 0 ) {
						return candidate;
					}
					if ( afterCount == 1 ) {
						if ( playerCount == 3 ) {
							if ( isSafeDiscard(candidate) ) {
								return candidate;
							}
						} else if ( candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5 ) {
							return candidate;
						}
					}
				}
				byte empty = findLandlordSeat();
				// Passes when a non-team-0 seat made the last move and holds one tile, unless that
				// seat's last play had as many tiles as the team-0 seat holds.
				if ( GameScreen.players[table.lastMoveSeat].team != 0 && GameScreen.players[table.lastMoveSeat].handSize == 1 ) {
					if (GameScreen.players[table.lastMoveSeat].discardCount != GameScreen.players[findLandlordSeat()].handSize) {
						return null;
					}
				}
				if ( GameScreen.players[empty].handSize < 4 ) {
					if ( table.lastMoveSeat != empty && canYieldTo(empty) ) {
						return null;
					}
					decision = findBestMeld(tiles, table.lastMove, GameScreen.playerCount == 4 ? 7 : 4);
				} else {
					if ( isThreatened(empty) ) {
						byte[] nextMove = findMeld(applyMeld(tiles, candidate));
						if ( nextMove != null ) {
							return null;
						}
					}
					// When the team-0 seat holds under 15 tiles and made the last move, bombs and
					// the rank 13 and 14 pair may be used; otherwise only a same-type answer is
					// tried.
					if ( GameScreen.players[empty].handSize < 15 && table.lastMoveSeat == empty ) {
						decision = findBestMeld(tiles, table.lastMove, GameScreen.playerCount == 4 ? 7 : 4);
					} else {
						decision = findMeldOfType(tiles, table.lastMove, GameScreen.playerCount == 4 ? 7 : 4);
					}
				}
				// A single chosen while the team-0 seat holds one tile is replaced by the best
				// answer that prefers ranks above 13.
				if ( decision != null && GameScreen.players[empty].handSize == 1 && decision[0] == 3 ) {
					decision = findBestMeld(tiles, table.lastMove, 13);
				}
				break;
			}
			}
		}
		return decision;
	}
	
	/**
	 * Returns true outright for bombs, the rank 13 and 14 pair and multi-part types. Singles,
	 * pairs, triples and triples with a kicker are checked against the tiles that may be outside
	 * this hand; the result is true when no same-type meld beating this one can be formed from
	 * those. Example: for a single at rank 11, if every tile of ranks 12 to 14 has been played or
	 * is held here, the result is true.
	 */
	private boolean isSafeDiscard(byte[] meld) {
		switch (meld[0]) {
		case 1:
		case 2:
		case 5:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
			return true;
		case 3:
		case 4:
		case 6:
		case 7:
		case 10:
		{
	        byte[] remainCountsA = new byte[this.handSize];
	        for (int i = 0; i < this.handSize; i++) {
	            remainCountsA[i] = this.hand[i][0];
	        }
	        byte[] counts = GameScreen.countRanks(remainCountsA, handSize);
	        // Tiles of each rank that are still held by the other players.
	        byte[] ownedExternal = new byte[remaining.length];
	        for (int i = 0; i < remaining.length; i++) {
	            ownedExternal[i] = (byte) ((i < 13 ? 4 : 1) - remaining[i] - counts[i]);
	        }
			if (findMeldOfType(ownedExternal, meld, 0) == null) {
				return true;
			}
			break;
		}
		}
		return false;
	}
	
	/**
	 * Exchange sort in place, comparing each new entry against all earlier ones. The rank 13 and
	 * 14 pair moves after everything. Bombs move after everything but that pair, ordered by tile
	 * count then rank; types 13 and 14 follow ordinary melds when they come first in a comparison;
	 * and ordinary melds ascend by rank.
	 */
	private byte[][] sortMelds(byte[][] melds) {
		for (int i = 1; i < melds.length; i++) {
			for (int j = i - 1; j >= 0; j--) {
				byte[] previous = melds[j];
				byte[] current = melds[j + 1];
				boolean shouldSwap;
				switch (previous[0]) {
				case 1:
					shouldSwap = true;
					break;
				case 2:
					switch (current[0]) {
					case 1:
						shouldSwap = false;
						break;
					case 2:
						shouldSwap = previous[2] >= current[2] && (previous[2] != current[2] || previous[1] >= current[1]);
						break;
					default:
						shouldSwap = true;
						break;
					}
					break;
				case 13:
				case 14:
					switch (current[0]) {
					case 1:
					case 2:
						shouldSwap = false;
						break;
					case 13:
					case 14:
						shouldSwap = previous[1] >= current[1];
						break;
					default:
						shouldSwap = true;
						break;
					}
					break;
				default:
					switch (current[0]) {
					case 1:
					case 2:
						shouldSwap = false;
						break;
					default:
						shouldSwap = previous[1] >= current[1];
						break;
					}
					break;
				}
				if (shouldSwap) {
					byte[] temp = melds[j + 1];
					melds[j + 1] = melds[j];
					melds[j] = temp;
				}
			}
		}
		return melds;
	}
	
	/**
	 * Orders melds ascending by slot 2 (the tile count for bombs), then by rank, so findMeldAbove
	 * meets the smallest beating bomb first. Example: {2, 9, 4} sorts before {2, 3, 5}.
	 */
	private static byte[][] sortMeldsByValue(byte[][] melds) {
		for (int i = 1; i < melds.length; i++) {
			for (int j = i - 1; j >= 0; j--) {
				if (melds[j + 1][2] < melds[j][2] || melds[j + 1][2] == melds[j][2] && melds[j + 1][1] < melds[j][1]) {
					byte[] temp = melds[j + 1];
					melds[j + 1] = melds[j];
					melds[j] = temp;
				}
			}
		}
		return melds;
	}
	
	/**
	 * Returns the first meld in the list that beats reference by slot 2, or by rank when slot 2 is
	 * equal; null if none does.
	 */
	private static byte[] findMeldAbove(byte[][] melds, byte[] reference) {
		for (int i = 0; i < melds.length; i++) {
			if (melds[i][2] > reference[2] || melds[i][2] == reference[2] && melds[i][1] > reference[1]) {
				return melds[i];
			}
		}
		return null;
	}
	
	/**
	 * Nothing answers the rank 13 and 14 pair. A bomb is answered by a larger bomb, else by that
	 * pair. Any other move is answered by the same type, else the smallest bomb, else the pair.
	 * The reference {2, -1, 0} is beaten by any bomb because its count slot is 0.
	 */
	private byte[] findBestMeld(byte[] tiles, byte[] reference, int support) {
		byte[] meld = null;
        switch (reference[0]) {
            case 1: {
                break;
            }
            case 2: {
                meld = findMeldOfType(tiles, reference, support);
                if (meld != null || findPairs(tiles) == null) break;
                meld = findPairs(tiles)[0];
                break;
            }
            default: {
                meld = findMeldOfType(tiles, reference, support);
                if (meld == null) {
                    meld = findMeldOfType(tiles, new byte[]{2, -1, 0}, support);
                }
                if (meld != null || findPairs(tiles) == null) break;
                meld = findPairs(tiles)[0];
            }
        }
		return meld;
	}
	
	/**
	 * Finds an answer of exactly the reference's type, and for runs its length, that beats its
	 * rank without using bombs. Kicker types first pick the main part among the options leaving
	 * the fewest melds, then take kickers one at a time from what remains. support matters only
	 * for singles and pairs.
	 */
	private byte[] findMeldOfType(byte[] tiles, byte[] reference, int support) {
		byte[] meld = null;
		switch (reference[0]) {
		case 2: {
            byte[][] bombs = enumerateMelds(tiles, reference[0]);
            if (bombs == null) {
				return null;
			}
            bombs = sortMeldsByValue(bombs);
            meld = findMeldAbove(bombs, reference);
			break;
		}
		case 7: {
            byte[][] tripleMelds = filterMelds(tiles, new byte[]{6, reference[1]});
            if (tripleMelds == null) {
				return null;
			}
            byte[] firstTriple = tripleMelds[0];
            byte[][] pairs = filterMelds(applyMeld(tiles, firstTriple), new byte[]{4, -1});
            // A pair kicker above rank 11 rejects the whole answer rather than trying another
            // triple.
            if (pairs == null || pairs[0][1] > 11) {
				return null;
			}
            meld = new byte[]{7, firstTriple[1], pairs[0][1]};
            break;
		}
		case 9: {
            byte[][] runs = filterMelds(tiles, new byte[]{8, reference[1], reference[2]});
            if (runs == null) {
				return null;
			}
            byte[] firstRun = runs[0];
            // reference[2] is the run length, so one pair kicker is drawn per triple, each from
            // the counts left after the previous pick.
            byte[] extra = new byte[reference[2]];
            byte[] after = applyMeld(tiles, firstRun);
            for (int i = 0; i < reference[2]; i++) {
                byte[][] nextOptions = filterMelds(after, new byte[]{4, -1});
                if (nextOptions == null) {
                    return null;
                }
                extra[i] = nextOptions[0][1];
                after = applyMeld(after, nextOptions[0]);
            }
            meld = new byte[3 + reference[2]];
            meld[0] = 9;
            meld[1] = firstRun[1];
            meld[2] = firstRun[2];
            for (int i = 0; i < reference[2]; i++) {
                meld[i + 3] = extra[i];
            }
            break;
		}
		case 10: {
            byte[][] tripleMelds = filterMelds(tiles, new byte[]{6, reference[1]});
            if (tripleMelds == null) {
				return null;
			}
            byte[] firstTriple = tripleMelds[0];
            byte[][] singles = filterMelds(applyMeld(tiles, firstTriple), new byte[]{3, -1});
            if (singles == null || singles[0][1] > 11) {
				return null;
			}
            meld = new byte[]{10, firstTriple[1], singles[0][1]};
            break;
		}
		case 11: {
            byte[][] runs = filterMelds(tiles, new byte[]{8, reference[1], reference[2]});
            if (runs == null) {
				return null;
			}
            byte[] firstRun = runs[0];
            byte[] pick = new byte[reference[2]];
            byte[] after = applyMeld(tiles, firstRun);
            for (int i = 0; i < reference[2]; i++) {
                byte[][] complements = filterMelds(after, new byte[]{3, -1});
                if (complements == null) {
                    return null;
                }
                pick[i] = complements[0][1];
                after = applyMeld(after, complements[0]);
            }
            meld = new byte[3 + reference[2]];
            meld[0] = 11;
            meld[1] = firstRun[1];
            meld[2] = firstRun[2];
            for (int i = 0; i < reference[2]; i++) {
                meld[i + 3] = pick[i];
            }
            break;
		}
		case 13: {
            byte[][] bombs = enumerateMelds(tiles, reference[0]);
            if (bombs == null) {
				return null;
			}
            bombs = sortMeldsByValue(bombs);
            byte[] firstBomb = findMeldAbove(bombs, reference);
            if (firstBomb == null) {
				return null;
			}
            byte[] pick = new byte[2];
            byte[] after = applyMeld(tiles, firstBomb);
            for (int i = 0; i < reference[2]; i++) {
                byte[][] complements = filterMelds(after, new byte[]{3, -1});
                if (complements == null) {
					return null;
				}
                pick[i] = complements[0][1];
                after = applyMeld(after, complements[0]);
            }
            meld = new byte[5];
            meld[0] = 13;
            meld[1] = firstBomb[1];
            meld[2] = firstBomb[2];
            for (int i = 0; i < 2; i++) {
                meld[i + 3] = pick[i];
            }
            break;
		}
		case 14: {
            byte[][] bombs = enumerateMelds(tiles, reference[0]);
            if (bombs == null) {
				return null;
			}
            bombs = sortMeldsByValue(bombs);
            byte[] firstBomb = findMeldAbove(bombs, reference);
            if (firstBomb == null) {
				return null;
			}
            byte[] pick = new byte[2];
            byte[] after = applyMeld(tiles, firstBomb);
            for (int i = 0; i < reference[2]; i++) {
                byte[][] complements = filterMelds(after, new byte[]{4, -1});
                if (complements == null) {
					return null;
				}
                pick[i] = complements[0][1];
                after = applyMeld(after, complements[0]);
            }
            meld = new byte[5];
            meld[0] = 14;
            meld[1] = firstBomb[1];
            meld[2] = firstBomb[2];
            for (int i = 0; i < 2; i++) {
                meld[i + 3] = pick[i];
            }
            break;
		}
            default: {
				byte[][] options = filterMelds(tiles, reference);
				if (options == null) {
					return null;
				}
				switch (reference[0]) {
				case 3:
                case 4:
                    // Options arrive in ascending rank order, so without support the lowest
                    // qualifying option wins. With support, the first option above it is taken,
                    // else the highest: with support 13 and singles at ranks 5, 9 and 14, 14 is
                    // returned; with only 5 and 9, 9 is returned.
                    if (support > 0) {
                        for (int i = 0; i < options.length; i++) {
                            if (options[i][1] > support) {
                                return options[i];
							}
						}
                        return options[options.length - 1];
                    }
                    meld = options[0];
                    break;
				default:
					meld = options[0];
					break;
				}
			}
		}
		return meld;
	}
	
	/**
	 * Lists the melds of the reference type that beat reference[1], keeping only those that leave
	 * the fewest melds behind; it returns null when none qualify. Runs of types 5, 8 and 12 are
	 * first cut to the reference length.
	 */
	private byte[][] filterMelds(byte[] tiles, byte[] reference) {
		byte[][] candidates = enumerateMelds(tiles, reference[0]);
        if (reference[0] == 12 || reference[0] == 5 || reference[0] == 8) {
            // Example: a straight {12, 9, 7} against a 5-long reference gives 1 + 7 - 5 = 3
            // windows, ending at ranks 7, 8 and 9.
            byte minLength = reference[2];
            byte[][] resampled = candidates;
            if (candidates != null) {
                int total = 0;
                for (int i = 0; i < resampled.length; i++) {
                    if (resampled[i][2] < minLength) {
                        continue;
                    }
                    total += 1 + resampled[i][2] - minLength;
                }
                if (total == 0) {
                    resampled = null;
                } else {
                    // Split each run into every sub-run of the required length.
                    byte[][] subsequences = new byte[total][];
                    int index = 0;
                    for (int i = 0; i < resampled.length; i++) {
                        for (int j = 0; j < 1 + resampled[i][2] - minLength; j++) {
                            subsequences[index] = new byte[]{resampled[i][0], (byte) (resampled[i][1] - resampled[i][2] + minLength + j), (byte) minLength};
                            index++;
                        }
                    }
                    resampled = subsequences;
                }
            }
            candidates = resampled;
        }
        if (candidates == null) {
			return null;
		}
        // A rank equal to the reference does not beat it; kicker types filter their main part by
        // rank the same way.
        byte referenceValue = reference[1];
        byte[][] simulated = candidates;
        byte[][] filtered = null;
		int count = 0;
        for (int i = 0; i < simulated.length; i++) {
            if (simulated[i][1] <= referenceValue) {
                continue;
            }
            ++count;
        }
        if (count != 0) {
            filtered = new byte[count][];
            int index = 0;
            for (int i = 0; i < simulated.length; i++) {
                if (simulated[i][1] <= referenceValue) {
                    continue;
                }
                filtered[index] = simulated[i];
                ++index;
            }
        }
		if (filtered == null) {
			return null;
		}
        // Keep only the candidates that leave the fewest melds in hand.
        int bestLeft = 100;
        byte[][] simulations = filtered;
        byte[] leftovers = new byte[simulations.length];
        // Each candidate is scored by countMelds on the hand without it, which overwrites
        // meldCount.
        for (int i = 0; i < simulations.length; i++) {
            meldCount = 0;
            countMelds(applyMeld(tiles, simulations[i]));
            leftovers[i] = (byte)meldCount;
            if (meldCount < bestLeft) {
                bestLeft = meldCount;
            }
        }
		count = 0;
        for (int i = 0; i < leftovers.length; i++) {
            if (leftovers[i] != bestLeft) {
                continue;
            }
            ++count;
        }
        byte[][] result = new byte[count][];
        byte index = 0;
        for (int i = 0; i < leftovers.length; i++) {
            if (leftovers[i] != bestLeft) {
                continue;
            }
            result[index] = simulations[i];
            ++index;
        }
		return result;
	}
	
	/**
	 * Lists every meld of one type present in the counts, in ascending rank order, or returns null
	 * when there are none. Singles accept counts 1 to 3 and pairs 2 to 3, so bomb ranks are not
	 * split, and triples need exactly 3. Runs use only ranks 0 to 11: pair runs need 3 or more
	 * ranks, triple runs 2 or more, and straights 5 or more, each stored once by its last rank and
	 * full length.
	 */
	private byte[][] enumerateMelds(byte[] tiles, int reference) {
		byte[][] allMelds = null;
        switch (reference) {
            case 1: {
                allMelds = findPairs(tiles);
                break;
            }
            case 2: {
                allMelds = findHighTiles(tiles);
                break;
            }
            case 3: {
                int count = 0;
                for (int n = 0; n < tiles.length; n++) {
                    if (tiles[n] > 0 && tiles[n] < 4) {
                        ++count;
                    }
                }
                if (count == 0) {
                    return null;
                }
                allMelds = new byte[count][];
                int i = 0;
                for (int n = 0; n < tiles.length; n++) {
                    if (tiles[n] > 0 && tiles[n] < 4) {
                        allMelds[i] = new byte[]{3, (byte) n};
                        ++i;
                    }
                }
                break;
            }
            case 4: {
                int count = 0;
                for (int n = 0; n < tiles.length; n++) {
                    if (tiles[n] > 1 && tiles[n] < 4) {
                        ++count;
                    }
                }
                if (count == 0) {
                    return null;
                }
                allMelds = new byte[count][];
                int i = 0;
                for (int n = 0; n < tiles.length; n++) {
                    if (tiles[n] > 1 && tiles[n] < 4) {
                        allMelds[i] = new byte[]{4, (byte) n};
                        ++i;
                    }
                }
                break;
            }
            case 5: {
                byte count = 0;
                byte end = 0;
                byte run = 0;
                // Scanning to index 12, which always fails the n < 12 test, closes a run that
                // reaches rank 11. The counting and filling passes use identical tests so the
                // array size matches.
                for (int n = 0; n < 13; n++) {
                    if (tiles[n] >= 2 && tiles[n] < 4 && n < 12) {
                        ++run;
                    } else {
                        if (run > 2) {
                            ++count;
                        }
                        run = 0;
                    }
                }
                if (count == 0) {
                    return null;
                }
                allMelds = new byte[count][];
                byte index = 0;
                run = 0;
                for (int i = 0; i < 13; i++) {
                    if (tiles[i] >= 2 && tiles[i] < 4 && i < 12) {
                        end = (byte) i;
                        ++run;
                    } else {
                        if (run > 2) {
                            allMelds[index] = new byte[]{5, end, run};
                            ++index;
                        }
                        run = 0;
                    }
                }
                break;
            }
            case 6: {
                int count = 0;
                for (int n = 0; n < tiles.length; n++) {
                    if (tiles[n] == 3) {
                        ++count;
                    }
                }
                if (count == 0) {
                    return null;
                }
                allMelds = new byte[count][];
                int i = 0;
                for (int n = 0; n < tiles.length; n++) {
                    if (tiles[n] == 3) {
                        allMelds[i] = new byte[]{6, (byte) n};
                        ++i;
                    }
                }
                break;
            }
            case 8: {
                byte count = 0;
                byte end = 0;
                byte run = 0;
                for (int n = 0; n < 13; n++) {
                    if (tiles[n] == 3 && n < 12) {
                        ++run;
                    } else {
                        if (run > 1) {
                            ++count;
                        }
                        run = 0;
                    }
                }
                if (count == 0) {
                    return null;
                }
                allMelds = new byte[count][];
                byte index = 0;
                run = 0;
                for (int i = 0; i < 13; i++) {
                    if (tiles[i] == 3 && i < 12) {
                        end = (byte) i;
                        ++run;
                    } else {
                        if (run > 1) {
                            allMelds[index] = new byte[]{8, end, run};
                            ++index;
                        }
                        run = 0;
                    }
                }
                break;
            }
            case 12: {
                byte count = 0;
                byte end = 0;
                byte run = 0;
                for (int n = 0; n < 13; n++) {
                    if (tiles[n] > 0 && tiles[n] < 4 && n < 12) {
                        ++run;
                    } else {
                        if (run > 4) {
                            ++count;
                        }
                        run = 0;
                    }
                }
                if (count == 0) {
                    return null;
                }
                allMelds = new byte[count][];
                byte index = 0;
                run = 0;
                for (int i = 0; i < 13; i++) {
                    if (tiles[i] > 0 && tiles[i] < 4 && i < 12) {
                        end = (byte) i;
                        ++run;
                    } else {
                        if (run > 4) {
                            allMelds[index] = new byte[]{12, end, run};
                            ++index;
                        }
                        run = 0;
                    }
                }
                break;
            }
        }
		return allMelds;
	}
	
	/**
	 * Returns one bomb record {2, rank, count} for each rank with more than three tiles, ascending
	 * by rank, or null when there are none.
	 */
	private static byte[][] findHighTiles(byte[] tiles) {
		int count = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] > 3) {
                ++count;
            }
        }
        if ( count == 0 ) {
			return null;
		}
        byte[][] allMelds = new byte[count][];
		int index = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] > 3) {
                allMelds[index] = new byte[]{ 2, (byte) i, tiles[i]};
				index++;
			}
        }
		return allMelds;
	}
	
	/**
	 * Returns a one-entry list holding the type 1 meld when ranks 13 and 14 each have exactly one
	 * tile (three players) or exactly two (four).
	 */
	private static byte[][] findPairs(byte[] tiles) {
        if ( playerCount == 3 ) {
            if (tiles[13] != 1 || tiles[14] != 1) {
                return null;
            }
        } else if (tiles[13] != 2 || tiles[14] != 2) {
				return null;
			}
        byte[][] allMelds = new byte[][]{{1}};
		return allMelds;
	}

	/**
	 * Sets the avatar position for this seat's position code; codes 2 and 3 use the width of image
	 * 70 to centre or right-align it.
	 */
	public final void layoutPlayerSprite() {
		int positionCode = layoutTable[playerCount - 3][seat];
		switch (positionCode) {
		case 0:
			if (playerCount - 3 == 0) {
				x = 9;
				y = 303;
				return;
			}
			x = 9;
			y = 320;
			return;
		case 1:
			if (playerCount - 3 == 0) {
				x = 9;
				y = 141;
				return;
			}
			x = 9;
			y = 183;
			return;
		case 2:
			x = 120 - SpriteDraw.getImage(70).getWidth() / 2;
            y = 120;
			return;
		case 3:
			if (playerCount - 3 == 0) {
				x = 240 - SpriteDraw.getImage(70).getWidth() - 10;
				y = 141;
				return;
			}
			x = 240 - SpriteDraw.getImage(70).getWidth() - 10;
			y = 183;
			return;
		}
	}

	/**
	 * Advances the animation one tick, first adopting a pending setState with frameTick reset.
	 * State 0 is idle and switches to a one-tick frame 1 (state 3) on about one call in 20. States
	 * 1 and 2 hold frames 2 and 3 for 9 ticks, and state 4 plays a 10-step sequence of frames 4
	 * and 5. States 2 and 4 clear bombHeld when they end, and every finished state returns to 0.
	 */
	public final void updateAnimation() {
		if ( state != nextState ) {
			state = nextState;
			frameTick = 0;
		}
		switch (state) {
		case 0:
                frame = 0;
                if ((GameScreen.random.nextInt() >>> 1) % 20 == 6) {
				this.setState(3);
			}
			break;
		case 1:
			frame = 2;
			if (++ frameTick >= 9) {
				this.setState(0);
			}
			break;
		case 2:
			frame = 3;
			if (++ frameTick >= 9) {
				bombHeld = 0;
				this.setState(0);
			}
			break;
		case 3:
			frame = 1;
			this.setState(0);
			break;
		case 4:
		{
			byte[] animationFrames = new byte[] { 4, 4, 4, 4, 5, 5, 4, 4, 4, 4 };
			frame = animationFrames[frameTick];
			if (++frameTick >= animationFrames.length) {
				this.setState(0);
				bombHeld = 0;
				frameTick = 0;
			}
			break;
		}
		}
	}
	
	/**
	 * Only queues the state. It takes effect on the next updateAnimation, which resets frameTick
	 * again.
	 */
	public final void setState(int newState) {
        nextState = (byte) newState;
		frameTick = 0;
	}
	
	/**
	 * Draws this seat's panel at x, y: a two-part frame, energy pips and the avatar chosen by
	 * skillType. While seat 0's energy is full, tipIndex steps 0, 1, 2, 3, 2, 1, 0 across calls,
	 * and in modes 0 and 1 a hint text is drawn with that tipIds entry.
	 */
	public final void drawPanel() {
		if ( GameScreen.players[0].energy == 4 ) {
			switch (table.canvas.gameMode) {
			case 0:
			case 1:
				SpriteDraw.drawText((byte) 4, "\u63090\u53f7\u952e\u4f7f\u7528\u6280\u80fd", 120, 180, 17, tipIds[tipIndex], 100);
				break;
			}
			if ( scrollBack == false ) {
				if ( ++tipIndex >= tipIds.length - 1 ) {
					scrollBack = true;
				}
			} else {
				if ( -- tipIndex <= 0 ) {
					scrollBack = false;
				}
			}
		}
		int px = this.x;
		int py = this.y;
		byte type = this.skillType;
		SpriteDraw.drawSpriteClip(18, px - 2, py, 0, 0, 42, 9, 36, (byte) 0, 22);
		SpriteDraw.drawSpriteClip(18, px - 2 + SpriteDraw.getImage(18).getWidth() - 7, py, 0, 0, 42, 9, 36, (byte) 1, 22);
        // Two pips per energy point, 8 pixels apart. At full energy the pip source x switches
        // between 8 and 0 on alternate gameIndex values, so the pips flash.
        for (int idx = 0; idx < (this.energy << 1); idx++) {
            SpriteDraw.drawSpriteClip(18, px + 5 + (idx << 3), py - 3, (this.energy == 4) && (GameMIDlet.gameIndex % 2 == 0) ? 8 : 0, 9, 8, 3, 36, (byte) 0, 22);
		}
		// skillType 0 to 3 picks the avatar image; other values draw none.
		switch (type) {
		case 0:
            SpriteDraw.drawSprite(70, px, py, 36, (byte) 0, 19);
			break;
		case 1:
            SpriteDraw.drawSprite(71, px, py, 36, (byte) 0, 19);
			break;
		case 2:
            SpriteDraw.drawSprite(69, px, py, 36, (byte) 0, 19);
			break;
		case 3:
            SpriteDraw.drawSprite(72, px, py, 36, (byte) 0, 19);
			break;
		}
	}
}

package jp.ralrerel.musashi;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine engine;
    private int frameCount;
    private int forcedFromMove;
    private int historyIndex;
    private boolean forcedMode;
    private int currentTurn;
    private int savedScene;
    private boolean sideArrowShown;
    private int lineTypeFirst;
    private boolean inputLocked;
    private boolean paused;
    private int lineTypeSecond;
    private int rankResult;
    private boolean buttonPressed;
    private int riskCount;
    private boolean moveLimitEnabled;
    private int cursorX;
    private boolean thinking;
    private boolean soundOn;
    private boolean vibrationOn;
    private long lastFrameTime;
    private int selectedOption;
    private int cursorY;
    private int menuCursor;
    private boolean showHint;
    private boolean autoPlay;
    Sprite cellPiece;
    private int scrollX;
    private int scrollY;
    private int waitTimer;
    private boolean running;
    private int blinkCounter;
    Sprite backgroundImage;
    private int dialogState;
    private int dialogCursor;
    private int effectTimer;
    private int effectKind;
    private int messageIndex;
    private int rankCategory;
    private int soundId;
    private float scaleFactor;
    private boolean initialized;
    private int stageNumber;
    private int touchedArea;
    private boolean redrawAll;
    private int moveCount;
    private int hintCount;
    private boolean dialogOpen;
    private boolean needsRedraw;
    private int posX;
    private int lastKey;
    private boolean rankEntry;
    private int posY;
    private int selectedX;
    private boolean resultShown;
    private int turnNumber;
    private boolean gameCleared;
    private int selectedY;
    private int capturedCount;
    private boolean undone;
    private int level;
    private int phase;
    private int ownPieceCount;
    private int enemyTotal;
    private int touchedMenu;
    private int labelCount;
    private boolean demoMode;
    private int roundCount;
    /**
     * Board is indexed [row][column], 7 rows by 5 columns. 0 is empty, 1 own and 2 enemy.
     */
    private int[][] board;
    private int[][] boardBackup;
    private int[][] terrain;
    private int[][] cellLevels;
    private byte[][][] boardCache;
    private int scene;
    private int[][] rankScores;
    private int[] bestScores;
    private int[] rankDigits;
    private final int[][] neighborMasks;
    private int[][] displayOwner;
    private int[][] displayKind;
    /**
     * One snapshot per move, each a 7x5 grid of packed cell bytes.
     */
    private byte[][][] history;
    private boolean[] cpuPlayers;
    private int[] keyStates;
    private int[] keyRepeat;
    private int rankCount;
    private long[] keyTimes;
    private StringBuffer textBuffer;
    private boolean[] slotUsed;
    private int[] pressedButtons;
    private int[] buttonKeys;
    private int[] touchX;
    private int[] touchY;
    private int[] buttonStates;
    private int[] effectX;
    private int[] effectY;
    private int[] labelX;
    private int[] labelY;
    private int[] labelWidth;
    private int[] labelHeight;
    private int[] labelKind;
    private int[] labelFontHeight;
    private String[] labelText;
    private String[] labelSubText;
    private int[] soundQueue;

    // Draws the text four times offset by one pixel in the outline colour, then once on top.
    private void drawOutlinedString(String text, int x, int y, int color, int outlineColor) {
        drawString(text, x, y + 1, outlineColor);
        drawString(text, x + 1, y, outlineColor);
        drawString(text, x, y - 1, outlineColor);
        drawString(text, x - 1, y, outlineColor);
        drawString(text, x, y, color);
    }

    private void undoMove() {
        int mode = undoMode();
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    historyIndex--;
                    // A round is two moves, so the round count drops only when the move count
                    // becomes even again, e.g. 5 to 4.
                    if (--moveCount % 2 == 0) {
                        this.roundCount--;
                    }
                }
            } else {
                // Step back until it is a human player's turn again.
                boolean[] cpu = cpuPlayers;
                int target = !cpu[0] ? 0 : -1;
                if (!cpu[1]) {
                    target = 1;
                }
                int index;
                do {
                    index = --historyIndex;
                    moveCount--;
                } while (((history[index][0][0] & 8) != 0 ? 0 : 1) != target);
                this.roundCount--;
                undone = true;
            }
            int index = historyIndex;
            int rounds = this.roundCount;
            // Keeps the round count from going negative after stepping back several moves.
            this.roundCount = rounds <= 0 ? 0 : rounds;
            int forcedFrom = forcedFromMove;
            // Undoing to before the move where forced mode began leaves forced mode.
            if (forcedFrom != 0 && moveCount < forcedFrom) {
                forcedMode = false;
            }
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int[] owners = displayOwner[row];
                    byte cell = history[index][row][col];
                    owners[col] = cell & 3;
                    // History cell layout: bits 0-1 owner, bit 3 turn flag, bits 4-7 piece kind.
                    displayKind[row][col] = cell >> 4 & 0xf;
                    // Every cell carries the same turn bit, so the value left by the last cell,
                    // row 6 column 4, becomes the turn.
                    currentTurn = (cell & 8) != 0 ? 0 : 1;
                }
            }
            selectedX = -1;
            selectedY = -1;
            redrawBoard();
            return;
        }
        redrawBoard();
    }

    private int evaluateMove(int column, int pieceType, int moveType, int moveKind) {
        simulateMove(moveType, moveKind);
        int threats = countThreats();
        int moves = countMoves(moveType, moveKind);
        int gain = enemyTotal - capturedCount;
        // Material gain counts double once four or more moves remain, e.g. gain 2 with 5 moves
        // gives 240 + 55.
        int score = (moves >= 4 ? gain * 120 : gain * 60) + 0;
        if (threats == 1) {
            score += 30;
        } else if (threats >= 2) {
            score += 120;
        }
        // One remaining move costs 88, two cost 44, zero adds nothing, and more add 11 each.
        if (moves != 1) {
            if (moves != 2) {
                score += moves * 11;
            } else {
                score -= 44;
            }
        } else {
            score -= 88;
        }
        if (moveType != 1) {
            if (moveType == 2) {
                score += 24;
            } else if (moveType == 3) {
                score += 12;
            }
        } else {
            score += 12;
        }
        int bonus = 96;
        switch (moveKind) {
            case 1:
            case 3:
                score += 12;
                break;
            case 2:
                score += 24;
                break;
            case 4:
                score += pieceType != 5 ? 0 : bonus;
                break;
            case 5:
                if (this.level <= 3) {
                    score += random(128);
                    break;
                }
                if (pieceType == 4) {
                    if (ownPieceCount <= 4) {
                        score += 48;
                    }
                    // For example, turn 60 with the limit on leaves 17 turns (under 24), so this
                    // adds 96 instead of subtracting it.
                    if ((moveLimitEnabled ? 77 : 999999) - this.turnNumber < 24) {
                        score += 96;
                        break;
                    }
                    score -= 96;
                }
                break;
            case 6:
                score -= 256;
                break;
            default:
                break;
        }
        int level = this.level;
        int base = 100;
        int noise;
        int range;
        if (level != 1) {
            if (level != 2) {
                if (level != 3) {
                    if (level != 4) {
                        if (level != 5) {
                            // Levels outside 1-5 get the raw score with no noise.
                            return score;
                        }
                        int turn = this.turnNumber;
                        if (turn == 1 && moveKind == 3) {
                            score += 32;
                        }
                        if (turn == 3 && moveKind == 4) {
                            score += 32;
                        }
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 5; col++) {
                                displayOwner[row][col] = board[row][col];
                            }
                        }
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 5; col++) {
                                displayOwner[row][col] = boardBackup[row][col];
                            }
                        }
                        int turnNow = this.turnNumber;
                        if (turnNow != 1) {
                            base = score;
                        }
                        // On turn 1 the level 5 score is reset to 100 before noise. Noise of up to
                        // 10 applies before turn 6, up to 5 from turn 6 to 11, and none from turn
                        // 12.
                        score = turnNow < 6 ? base + random(10) : base;
                        if (this.turnNumber >= 12) {
                            return score;
                        }
                        noise = random(5);
                    } else {
                        // Levels 1-4 start turn 1 at 100. Their noise range shrinks from 1000 to
                        // 80 as the level rises, so lower levels play more randomly.
                        if (this.turnNumber == 1) {
                            score = 100;
                        }
                        range = 80;
                        noise = random(range);
                    }
                } else {
                    if (this.turnNumber == 1) {
                        score = 100;
                    }
                    range = 250;
                    noise = random(range);
                }
            } else {
                if (this.turnNumber == 1) {
                    score = 100;
                }
                range = 500;
                noise = random(range);
            }
        } else {
            if (this.turnNumber == 1) {
                score = 100;
            }
            range = 1000;
            noise = random(range);
        }
        score += noise;
        return score;
    }

    private boolean areBothOwn(int x1, int y1, int x2, int y2) {
        int[][] board = this.board;
        return board[y1][x1] == 1 && board[y2][x2] == 1;
    }

    // Inserts the score into the stored top-ten list of the category and returns its rank (0 if not ranked).
    private int insertRanking(int score, int category) {
        // Each category owns a 48-byte block after a 4-byte header; its ten ints fill the first 40
        // bytes. For example, category 2 starts at byte 100.
        int offset = category * 48 + 4;
        int index = 0;
        DataOutputStream out;
        int slot;
        int inserted;
        int source;
        int rank;
        try {
            out = Storage.openOutput("0", offset);
            slot = 0;
            inserted = 0;
            source = 0;
            rank = 0;
        } catch (Exception e) {
            rank = index;
            return rank;
        }
        try {
            for (; slot < 10; slot++) {
                int[] scores = rankScores[category];
                // Using >= places a new score above equal older ones. The source index advances
                // only on copies, so once the score is inserted the old tenth entry falls off.
                if (score >= scores[slot] && inserted == 0) {
                    out.writeInt(score);
                    rank = slot + 1;
                    inserted = 1;
                } else {
                    out.writeInt(scores[source]);
                    source++;
                }
            }
            out.close();
            Storage.commit();
            // Reads the committed list back so rankScores matches what is stored.
            DataInputStream in = Storage.openInput("0", offset);
            for (; index < 10; index++) {
                rankScores[category][index] = in.readInt();
            }
            in.close();
            return rank;
        } catch (Exception e) {
            // A failure after the insertion point still returns the 1-based rank already found. A
            // failure before it, or when opening, returns 0.
            index = rank;
        }
        rank = index;
        return rank;
    }

    private void handleTouch(int x, int y, int pointer) {
        if (inputLocked) {
            return;
        }
        int[] pressed = this.pressedButtons;
        pressed[pointer] = -1;
        this.touchedArea = -1;
        this.touchedMenu = -1;
        // The slot is cleared first so a miss leaves -1 for this pointer.
        if ((pressed[pointer] = findButtonAt(x, y, pointer)) != -1) {
            setButtonHighlight(this.pressedButtons[pointer], pointer, true);
            buttonPressed = true;
            engine.beginDraw();
            drawButton(this.pressedButtons[pointer], true);
            engine.endDraw();
            int button = this.pressedButtons[pointer];
            int sendKey;
            // Buttons 13-16, 18 and 20 only record key 8 and send nothing now.
            if (button != 18 && button != 20) {
                switch (button) {
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        buttonKeys[pointer] = 8;
                        sendKey = 0;
                        break;
                    default:
                        switch (button) {
                            // Buttons 31-34 send key 4 or 5 immediately, then also send key 2 or 3
                            // through the common path below.
                            case 31:
                                handleKey(4);
                                buttonKeys[pointer] = 2;
                                break;
                            case 32:
                                handleKey(5);
                                buttonKeys[pointer] = 2;
                                break;
                            case 33:
                                handleKey(4);
                                buttonKeys[pointer] = 3;
                                break;
                            case 34:
                                handleKey(5);
                                buttonKeys[pointer] = 3;
                                break;
                            default:
                                buttonKeys[pointer] = buttonToKey(button);
                                break;
                        }
                        sendKey = 1;
                        break;
                }
            } else {
                buttonKeys[pointer] = 8;
                sendKey = 0;
            }
            if (sendKey != 0) {
                handleKey(buttonKeys[pointer]);
            }
        }
        // Only the first pointer can hit touch areas and menus.
        if (pointer != 0) {
            return;
        }
        int area = findTouchArea(x, y);
        this.touchedArea = area;
        if (area != -1) {
            pressArea(area);
            needsRedraw = true;
        }
        if ((this.touchedMenu = findMenuAt(x, y, true)) != -1) {
            engine.beginDraw();
            drawMenuItem(this.touchedMenu, true);
            engine.endDraw();
            int menu = this.touchedMenu;
            switch (menu) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // In scene 13, menus 7-15 pick option 0-8 instead of opening a menu.
                    if (scene == 13) {
                        menu -= 7;
                        selectedOption = menu;
                        needsRedraw = true;
                        break;
                    }
                    selectMenu(menu);
                    break;
                default:
                    break;
            }
        }
    }

    private void addArrowLabel(int x, int y, int kind, boolean large) {
        // Large labels in the right half of the 240-pixel screen move 8 pixels left to make room
        // for their extra width.
        if (large && x > 120) {
            x -= 8;
        }
        String arrow;
        // Kinds 3-6 are left, right, up and down arrows; any other kind gets an empty label.
        if (kind != 3) {
            if (kind != 4) {
                if (kind != 5) {
                    if (kind != 6) {
                        arrow = "";
                    } else {
                        arrow = "\u2193";
                    }
                } else {
                    arrow = "\u2191";
                }
            } else {
                arrow = "\u2192";
            }
        } else {
            arrow = "\u2190";
        }
        int[] xs = this.labelX;
        int count = this.labelCount;
        xs[count] = x;
        labelY[count] = y;
        labelText[count] = arrow;
        labelSubText[count] = null;
        int[] widths = this.labelWidth;
        int width = engine.stringWidth(arrow) + 8;
        boolean highlighted = false;
        widths[count] = width + (!large ? 0 : 8);
        labelFontHeight[this.labelCount] = engine.fontHeight();
        int[] heights = labelHeight;
        int index = this.labelCount;
        heights[index] = labelFontHeight[index] + 4 + (large ? 4 : 0);
        labelKind[index] = kind;
        // Side arrows remember the scene they were shown in.
        if (kind == 3 || kind == 4) {
            savedScene = scene;
            sideArrowShown = true;
        }
        this.labelCount = index + 1;
        // Drawn highlighted when the first touch is already over this label.
        drawMenuItem(kind, findMenuAt(touchX[0], touchY[0], false) == kind ? true : highlighted);
    }

    private void submitRanking() {
        // Stays -1 when registration fails, 1 for a cleared game's best score, 0 otherwise.
        rankResult = -1;
        resetInput(0);
        if (gameCleared) {
            int[][] scores = this.rankScores;
            int category = this.rankCategory;
            if (registerRanking(scores[category][0], category)) {
                int[] best = this.bestScores;
                int current = this.rankCategory;
                best[current] = this.rankScores[current][0];
                saveRanking();
                rankResult = 1;
            }
        } else if (registerRanking(-1, this.rankCategory)) {
            rankResult = 0;
        }
        resetInput(0);
        changeScene(0);
        updateScreen();
    }

    private void drawCenteredString(String text, int y, int color, int outlineColor) {
        // Centres within a 240-pixel width, e.g. text 100 wide starts at x 70.
        drawOutlinedString(text, (240 - textWidth(text)) / 2, y, color, outlineColor);
    }

    private void startGame(int firstPlayer, int level, int[] setup) {
        this.level = level;
        // A first player of 0 means the human moves first.
        if (firstPlayer == 0) {
            setupPlayerFirst(setup);
        } else {
            setupComputerFirst(setup);
        }
    }

    // Scores a move for the computer player; -99999999 rejects the move.
    private int evaluatePosition(int fromX, int fromY, int toX, int toY, int mode) {
        int posY = this.posY;
        // From row 5 downward, levels 3 and up, outside forced mode, hand the move to the deeper
        // evaluation.
        if (posY >= 5 && this.level >= 3 && !forcedMode) {
            return evaluateDeep(fromX, fromY, toX, toY);
        }
        int reject;
        if (!forcedMode) {
            int posX = this.posX;
            // Manhattan distances from the current position to the source and target squares.
            int fromDistance = (fromX - posX > 0 ? fromX - posX : -(fromX - posX)) + (fromY - posY > 0 ? fromY - posY : -(fromY - posY));
            int dx = toX - posX;
            int dy = toY - posY;
            int toDistance = (toX - posX <= 0 ? -dx : dx) + (toY - posY <= 0 ? -dy : dy);
            // In mode 0, a move that ends farther away is rejected at once. One that ends at the
            // same distance is only marked; a loss of two or more pieces with six or fewer left,
            // or an empty neighbourhood, can clear the mark.
            if (fromDistance <= toDistance && mode == 0) {
                if (fromDistance != toDistance) {
                    return -99999999;
                }
                reject = 1;
            } else {
                reject = 0;
            }
            // Mode 1 rejects only moves that end strictly farther away.
            if (fromDistance < toDistance && mode == 1) {
                return -99999999;
            }
        } else {
            reject = 0;
        }
        int ownLeft = countOwnPieces();
        int maxLoss;
        // Outside forced mode the credited drop in own pieces is capped at 3 on a safe target and
        // 1 elsewhere. Each unit adds 20.
        if (isSafeCell(toX, toY)) {
            maxLoss = 3;
        } else {
            maxLoss = 1;
        }
        restoreEval();
        int score;
        if (this.level < 4 && !forcedMode) {
            score = 0;
        } else {
            score = capturedCount * 10 + 0;
        }
        if (forcedMode) {
            maxLoss = this.ownPieceCount - ownLeft;
            score += maxLoss * 20;
        } else {
            int own = this.ownPieceCount;
            if (ownLeft < own) {
                if (own - ownLeft < maxLoss) {
                    maxLoss = own - ownLeft;
                }
                score += maxLoss * 20;
            }
        }
        if (this.ownPieceCount - ownLeft >= 2 && ownLeft <= 6) {
            reject = 0;
        }
        int cell = terrain[toY][toX];
        int total = (1 <= cell && cell <= 5 ? score + 11 : score) - countAttackers() * 4;
        if (isGuarded(this.posX, this.posY) && cellLevels[this.posY][this.posX] <= 2) {
            total -= 25;
        }
        int threats = countThreats();
        int level = this.level;
        // For level 1 this is chance(100) and for level 2 chance(20). The threat analysis is
        // skipped whenever that chance hits, but always runs from level 3 up.
        if (level > 2 || !chance(180 - level * 80)) {
            if (phase >= 2) {
                int adjust = 0 - threats * 25;
                int px = this.posX;
                if (1 <= px && px <= 3) {
                    int py = this.posY;
                    // Extra penalty when the position sits in the ring around the centre, the
                    // centre holds an enemy piece and can be reached.
                    if (1 <= py && py <= 3 && (px != 2 || py != 2) && this.board[2][2] == 2 && canReach(2, 2)) {
                        adjust -= 45;
                    }
                }
                if (this.turnNumber >= 8 && threats == 1) {
                    int first = lineTypeFirst;
                    int second;
                    // Line types 0 and 4 on either side count as open (+45, or +145 once at least
                    // 12 pieces are captured). Types 1 and 3 on both sides add 25. Any type 2
                    // costs 25, or 45 when both are 2, and mode 1 rejects such moves.
                    if (first != 0 && first != 4 && (second = lineTypeSecond) != 0 && second != 4) {
                        if (first == 1 && second == 1 || first == 3 && second == 1 || first == 1 && second == 3 || first == 3 && second == 3) {
                            adjust += 25;
                        } else if (first == 2 && first == 2 && second == 2 && second == 2) {
                            if (mode == 1) {
                                return -99999999;
                            }
                            adjust -= 45;
                        } else if (first == 2 || second == 2) {
                            if (mode == 1) {
                                return -99999999;
                            }
                            adjust -= 25;
                        }
                    } else {
                        adjust += 45;
                        if (capturedCount >= 12) {
                            adjust += 100;
                        }
                    }
                    // Fine adjustment from the second line type: 0 gives +12, 1 gives +6, 3 gives
                    // -6, 4 gives -12.
                    int side = lineTypeSecond;
                    if (side != 0) {
                        if (side != 1) {
                            if (side != 3) {
                                if (side == 4) {
                                    adjust -= 12;
                                }
                            } else {
                                adjust -= 6;
                            }
                        } else {
                            adjust += 6;
                        }
                    } else {
                        adjust += 12;
                    }
                }
                // Each risk beyond the first costs 100.
                total += adjust - (riskCount - 1) * 100;
            } else if (threats >= 1) {
                // Before phase 2, any threat rejects the move in mode 0 from level 4 up.
                if (mode == 0 && this.level >= 4) {
                    return -99999999;
                }
                int turn = this.turnNumber;
                int basePenalty = 25;
                int adjust;
                if (turn >= 8 && threats == 1) {
                    int first = lineTypeFirst;
                    int second;
                    if (first != 0 && first != 4 && (second = lineTypeSecond) != 0 && second != 4) {
                        if (first == 1 && second == 1 || first == 3 && second == 1 || first == 1 && second == 3 || first == 3 && second == 3) {
                            adjust = 25;
                        } else if (first == 2 && first == 2 && second == 2 && second == 2) {
                            if (mode == 1) {
                                return -99999999;
                            }
                            adjust = -45;
                        } else if (first != 2 && second != 2) {
                            adjust = 0;
                        } else {
                            if (mode == 1) {
                                return -99999999;
                            }
                            adjust = -25;
                        }
                    } else if (capturedCount >= 12) {
                        adjust = 145;
                    } else {
                        adjust = 45;
                    }
                    int side = lineTypeSecond;
                    if (side != 0) {
                        if (side != 1) {
                            if (side != 3) {
                                if (side == 4) {
                                    adjust -= 12;
                                }
                            } else {
                                adjust -= 6;
                            }
                        } else {
                            adjust += 6;
                        }
                    } else {
                        adjust += 12;
                    }
                } else {
                    adjust = 0;
                }
                if (threats >= 2) {
                    int px = this.posX;
                    if (1 <= px && px <= 3) {
                        int py = this.posY;
                        if (1 <= py && py <= 3 && (px != 2 || py != 2) && this.board[2][2] == 2 && canReach(2, 2)) {
                            adjust -= 45;
                        }
                    }
                    if (mode == 1 && this.level >= 5) {
                        return -99999999;
                    }
                }
                // Base penalty is 150 while 10 or fewer pieces are captured, then 25, plus 100 per
                // risk.
                total += adjust - riskCount * 100 - (capturedCount <= 10 ? 150 : basePenalty);
            } else if (isThreatened()) {
                total -= 100;
            }
        }
        // Own pieces close to the current position raise the score.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if (this.board[row][col] == 1) {
                    int px = this.posX;
                    int py = this.posY;
                    int dx = col - px;
                    if (col - px <= 0) {
                        dx = -dx;
                    }
                    int dy = row - py;
                    if (row - py <= 0) {
                        dy = -dy;
                    }
                    // The farthest cell on the 7x5 board is 6+4=10 away, so every own piece adds
                    // at least 10. A piece 3 away adds (12-3)*5 = 45.
                    total += (12 - (dx + dy)) * 5;
                }
            }
        }
        if (this.level >= 5 && this.turnNumber >= 12 && !forcedMode) {
            int target = terrain[toY][toX];
            if (1 <= target && target <= 5) {
                distanceToGoal(toX, toY);
                distanceToGoal(fromX, fromY);
                // Moving one step closer to the goal gives 20+5 = 25; one step away gives 15.
                total += 20 - (distanceToGoal(toX, toY) - distanceToGoal(fromX, fromY)) * 5;
            }
        }
        // With the move limit on, play ends at turn 77; otherwise the limit is effectively
        // unreachable.
        int limit = moveLimitEnabled ? 77 : 999999;
        int turn = this.turnNumber;
        // Near the limit, e.g. turn 50 of 77 (27 left), not holding cell row 4 column 2 costs 64.
        if (limit - turn < 28 && this.board[4][2] != 1) {
            total -= 64;
        }
        // Count enemy pieces on the eight neighbouring cells; the mask tells which neighbours exist.
        int[][] masks = neighborMasks;
        int py = this.posY;
        int[] maskRow = masks[py];
        int px = this.posX;
        int mask = maskRow[px];
        int enemies;
        if ((mask & 1) != 0 && this.board[py + 0][px - 1] == 2) {
            enemies = 1;
        } else {
            enemies = 0;
        }
        int upLeft = mask & 2;
        if (upLeft != 0 && this.board[py - 1][px - 1] == 2) {
            enemies++;
        }
        if ((mask & 4) != 0 && this.board[py - 1][px + 0] == 2) {
            enemies++;
        }
        int upRight = mask & 8;
        if (upRight != 0 && this.board[py - 1][px + 1] == 2) {
            enemies++;
        }
        if ((mask & 0x10) != 0 && this.board[py + 0][px + 1] == 2) {
            enemies++;
        }
        int downRight = mask & 0x20;
        if (downRight != 0 && this.board[py + 1][px + 1] == 2) {
            enemies++;
        }
        if ((mask & 0x40) != 0 && this.board[py + 1][px + 0] == 2) {
            enemies++;
        }
        int downLeft = mask & 0x80;
        if (downLeft != 0 && this.board[py + 1][px - 1] == 2) {
            enemies++;
        }
        if (enemies == 0) {
            // A position with no adjacent enemy gets a large bonus and clears any pending
            // rejection.
            total += 2000;
            reject = 0;
        }
        diagonal: {
            int[][] upLeftBoard;
            int[][] upRightBoard;
            int[][] downRightBoard;
            // Matches an enemy on a diagonal whose two shared orthogonal neighbours are both own
            // pieces. At level 5 and up any such diagonal costs 45.
            if ((upLeft == 0 || (upLeftBoard = this.board)[py - 1][px - 1] != 2 || upLeftBoard[py - 1][px] != 1 || upLeftBoard[py][px - 1] != 1) && ((upRight == 0
                    || (upRightBoard = this.board)[py - 1][px + 1] != 2 || upRightBoard[py - 1][px] != 1 || upRightBoard[py][px + 1] != 1)
                    && (downRight == 0 || (downRightBoard = this.board)[py + 1][px + 1] != 2 || downRightBoard[py + 1][px] != 1 || downRightBoard[py][px + 1] != 1))) {
                if (downLeft == 0) {
                    break diagonal;
                }
                int[][] downLeftBoard = this.board;
                if (downLeftBoard[py + 1][px - 1] != 2 || downLeftBoard[py + 1][px] != 1 || downLeftBoard[py][px - 1] != 1) {
                    break diagonal;
                }
            }
            if (this.level >= 5) {
                total -= 45;
            }
        }
        if (turn >= 12) {
            if (enemies <= 3) {
                // From turn 12, adjacent enemies cost 20 each, capped at 80 for four or more.
                total -= enemies * 20;
            } else {
                total -= 80;
            }
        }
        int currentLevel = this.level;
        int noise;
        int range;
        if (currentLevel != 1) {
            if (currentLevel != 2) {
                if (currentLevel != 3) {
                    if (currentLevel != 4) {
                        if (currentLevel == 5) {
                            if (turn == 2) {
                                int[][] board = this.board;
                                int[] middleRow = board[3];
                                if (middleRow[1] == 0 || middleRow[3] == 0) {
                                    // At level 5 on turn 2, if row 3 has an empty cell at column 1
                                    // or 3, holding row 4 column 2 decides a swing of plus or
                                    // minus 300.
                                    total += board[4][2] == 1 ? 300 : -300;
                                }
                            }
                            if (turn < 6) {
                                total += random(4);
                            }
                            if (this.turnNumber < 12) {
                                noise = random(2);
                                total += noise;
                            }
                        }
                    } else {
                        range = 55;
                        noise = random(range);
                        total += noise;
                    }
                } else {
                    range = 100;
                    noise = random(range);
                    total += noise;
                }
            } else {
                range = 50;
                noise = random(range);
                total += noise;
            }
        } else {
            range = 1000;
            noise = random(range);
            total += noise;
        }
        // Rejection is checked only after the noise is drawn, so rejected moves still consume
        // random numbers.
        if (reject != 0) {
            return -99999999;
        }
        return total;
    }

    private boolean isAvailable() {
        return true;
    }
}

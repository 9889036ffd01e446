package jp.ralrerel.musashi;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private GameImage boardImage;
    private int winner;
    private int capturedCount;
    private boolean muted;
    private boolean gameOver;
    private int turn;
    private boolean settingsOpen;
    private boolean initialized;
    private boolean keyHandled;
    private boolean running;
    private int frameCount;
    private boolean surfaceReady;
    private GameImage musashiImage;
    private boolean needsRedraw;
    GameResource resourceMain;
    private int settingTarget;
    private boolean soundEnabled;
    private GameImage soldierImage;
    private boolean vibrationEnabled;
    GameResource resourceSub;
    private float scale;
    private boolean areaInPlay;
    private int levelSetting;
    private GameGraphics graphics;
    GameImage backgroundImage;
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    GameImage logoImage;
    private int offsetY;
    private int areaX;
    private int modeIndex;
    private int menuIndex;
    private int areaY;
    private int menuCursor;
    private int areaWidth;
    private float textScale;
    private boolean loaded;
    private int touchX;
    private int touchY;
    private int areaHeight;
    private int humanSide;
    private boolean areaShown;
    private int moveNumber;
    private int lastKey;
    private boolean keyDown;
    private boolean touchForced;
    private int cursorCol;
    private boolean touchLocked;
    private GameImage markImage;
    private int musashiCol;
    private int cursorRow;
    private boolean touchDown;
    private int waitState;
    private int musashiRow;
    private int selectedCol;
    private boolean dragging;
    private int waitFrames;
    private int selectedRow;
    private boolean pieceMoved;
    private int turnCount;
    private boolean customSetting;
    private int delayFrames;
    private int delayState;
    private int repeatCount;
    private String blankText = "\u3000\u3000";
    private int[][] board;
    private int[][] distanceMap;
    final int[][][] musashiPatterns;
    final int[][][] soldierPatterns;
    private int gameState;
    GameImage[] images;
    private int[] cpuLevel;
    private final int[][] initialPieces;
    private final int[][] cellMask;
    private final int[][] linkMasks;
    private int[][] pieces;
    private int[][] marks;
    private boolean[] cpuPlayer;
    private int[] history;
    private final String[] playerOptions;
    private int historyCount;
    private boolean[] timerRunning;
    private int[] timerStart;
    private int[] timerValue;
    private boolean[] keyPressed;
    private boolean[] keyReleased;
    private boolean[] soundLoaded;
    private int[] lineX;
    private int[] lineY;
    private int[] lineColor;

    // 空きマス(2)をたどって各マスまでの距離を distanceMap に書き込む
    private void fillDistance(int col, int row, int distance) {
        // A cell already holding a value from 1 up to distance was reached by an equal or shorter
        // path, so the walk stops there. A value of 0, or one larger than distance, is
        // overwritten. A revisited cell is therefore re-expanded whenever a shorter path reaches
        // it.
        int[] distanceRow = distanceMap[row];
        int current = distanceRow[col];
        if (current >= 1 && current <= distance) {
            return;
        }
        // linkMasks の各ビットは線でつながった 8 方向の隣接マスを表す
        int links = linkMasks[row][col];
        distanceRow[col] = distance;
        // Only cells equal to 2 are spread into. The starting cell itself is never checked against
        // board.
        if ((links & 1) != 0 && board[row][col - 1] == 2) {
            fillDistance(col - 1, row, distance + 1);
        }
        if ((links & 2) != 0 && board[row - 1][col - 1] == 2) {
            fillDistance(col - 1, row - 1, distance + 1);
        }
        if ((links & 4) != 0 && board[row - 1][col] == 2) {
            fillDistance(col, row - 1, distance + 1);
        }
        if ((links & 8) != 0 && board[row - 1][col + 1] == 2) {
            fillDistance(col + 1, row - 1, distance + 1);
        }
        if ((links & 0x10) != 0 && board[row][col + 1] == 2) {
            fillDistance(col + 1, row, distance + 1);
        }
        if ((links & 0x20) != 0 && board[row + 1][col + 1] == 2) {
            fillDistance(col + 1, row + 1, distance + 1);
        }
        if ((links & 0x40) != 0 && board[row + 1][col] == 2) {
            fillDistance(col, row + 1, distance + 1);
        }
        if ((links & 0x80) != 0 && board[row + 1][col - 1] == 2) {
            fillDistance(col - 1, row + 1, distance + 1);
        }
    }

    // 駒を各方向へ仮に動かして countThreats() の最大値を調べ、そのたびに元の位置へ戻す
    private boolean hasDoubleThreat() {
        // Expects the Musashi cell to hold 0 on board on entry, because every undo writes 0 back
        // there. The bit directions match those in fillDistance.
        int links = linkMasks[musashiRow][musashiCol];
        int best = 0;
        int row;
        int col;
        if ((links & 1) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row][col - 1] == 2) {
                // Each block empties the old cell, puts 0 on the target, and moves
                // musashiCol/musashiRow there before countThreats runs. It then reverses all
                // three, so board and position are unchanged when the method returns.
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 2) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row - 1][col - 1] == 2) {
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row + 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 4) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row - 1][col] == 2) {
                board[row][col] = 2;
                musashiCol = col;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col;
                musashiRow = row + 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 8) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row - 1][col + 1] == 2) {
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row + 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 0x10) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row][col + 1] == 2) {
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 0x20) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row + 1][col + 1] == 2) {
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row + 1;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 0x40) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row + 1][col] == 2) {
                board[row][col] = 2;
                musashiCol = col;
                musashiRow = row + 1;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        if ((links & 0x80) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row + 1][col - 1] == 2) {
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row + 1;
                board[musashiRow][musashiCol] = 0;
                if (countThreats() > best) {
                    best = countThreats();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        // True when at least one single step leaves Musashi in a position where countThreats
        // reports two or more.
        return best >= 2;
    }

    private void handleGameKey(int key) {
        // Keys 9, 12 and 13 work even while the current side is computer-controlled. Key 10 and
        // key 6 both end in onMenuKey.
        if (key == 9) {
            startNewGame();
            return;
        }
        if (key != 10) {
            if (key == 12) {
                // settingTarget 2 or 3 is later turned into player index 0 or 1 by subtracting 2.
                // The cursor opens on the current level (levels 1-5 map to rows 0-4), or on row 5
                // when the side is human.
                settingTarget = 2;
                if (!cpuPlayer[0]) {
                    menuCursor = 5;
                } else {
                    menuCursor = cpuLevel[0] - 1;
                }
                gameState = 102;
                return;
            }
            if (key == 13) {
                settingTarget = 3;
                if (!cpuPlayer[1]) {
                    menuCursor = 5;
                } else {
                    menuCursor = cpuLevel[1] - 1;
                }
                gameState = 102;
                return;
            }
            if (key == 19) {
                onExtraKey();
                return;
            }
            switch (key) {
                case 1:
                    {
                        int side = turn;
                        // On a computer side, the select key only clears the message and lets the
                        // computer move.
                        if (!cpuPlayer[side]) {
                            if (selectedCol == -1) {
                                int[] position = new int[2];
                                boolean picked = false;
                                if (side != 0) {
                                    // Side 1 only selects its own piece (value 1) here. picked
                                    // stays false, so the move waits for a second press.
                                    if (side == 1 && pieces[cursorRow][cursorCol] == 1) {
                                        if (!muted) {
                                            playSelectSound();
                                        }
                                        markMoves(cursorCol, cursorRow);
                                        selectedCol = cursorCol;
                                        selectedRow = cursorRow;
                                    }
                                } else {
                                    findMusashi(position);
                                    markMoves(position[0], position[1]);
                                    // For side 0, pressing directly on a marked destination of
                                    // Musashi selects and moves in one press, because picked lets
                                    // the code fall through to the move.
                                    if ((marks[cursorRow][cursorCol] & 2) != 0) {
                                        selectedCol = position[0];
                                        selectedRow = position[1];
                                        picked = true;
                                    } else {
                                        clearMarks();
                                        if (pieces[cursorRow][cursorCol] == 0) {
                                            if (!muted) {
                                                playSelectSound();
                                            }
                                            markMoves(cursorCol, cursorRow);
                                            selectedCol = cursorCol;
                                            selectedRow = cursorRow;
                                        }
                                    }
                                }
                                if (!picked) {
                                    return;
                                }
                            } else if (selectedCol == cursorCol && selectedRow == cursorRow) {
                                clearMarks();
                                selectedCol = -1;
                                selectedRow = -1;
                                return;
                            }
                            // Bit 2 of marks flags a legal destination. Any other cell drops the
                            // selection instead of moving.
                            if ((marks[cursorRow][cursorCol] & 2) == 0) {
                                clearMarks();
                                selectedCol = -1;
                                selectedRow = -1;
                                return;
                            }
                            setMessage("", "");
                            clearMarks();
                            doMove();
                            // After a human move, the computer is started only if the game
                            // continues and the side now to move is computer-controlled.
                            if (checkGameOver() || !cpuPlayer[turn]) {
                                return;
                            }
                        } else {
                            setMessage("", "");
                        }
                        startComputerTurn();
                        return;
                    }
                case 2:
                    {
                        // 盤上のマスに当たるまでカーソルを上へ移動する(端で折り返す)
                        int row;
                        do {
                            row = cursorRow;
                            if (row <= 0) {
                                row = 6;
                            } else {
                                row--;
                            }
                            cursorRow = row;
                        } while (cellMask[row][cursorCol] == 0);
                        return;
                    }
                case 3:
                    {
                        int row;
                        do {
                            row = cursorRow;
                            if (row >= 6) {
                                row = 0;
                            } else {
                                row++;
                            }
                            cursorRow = row;
                        } while (cellMask[row][cursorCol] == 0);
                        return;
                    }
                case 4:
                    {
                        // Columns wrap from 0 to 4 and back, skipping cells with a cellMask of 0.
                        // This loop and the row loops never end if the current row or column has
                        // no cell with a nonzero mask.
                        int col;
                        do {
                            col = cursorCol;
                            if (col <= 0) {
                                col = 4;
                            } else {
                                col--;
                            }
                            cursorCol = col;
                        } while (cellMask[cursorRow][col] == 0);
                        return;
                    }
                case 5:
                    {
                        int col;
                        do {
                            col = cursorCol;
                            if (col >= 4) {
                                col = 0;
                            } else {
                                col++;
                            }
                            cursorCol = col;
                        } while (cellMask[cursorRow][col] == 0);
                        return;
                    }
                case 6:
                    break;
                case 7:
                    gameState = 103;
                    return;
                default:
                    keyHandled = false;
                    return;
            }
        }
        onMenuKey();
    }

    private void startNewGame() {
        resetBoard();
        turn = 0;
        boolean custom = hasCustomSetting();
        customSetting = custom;
        moveNumber = 1;
        int side;
        // Modes 0-4 give the human side 0. Every other mode gives the human side 1.
        if (modeIndex >= 0 && modeIndex <= 4) {
            side = 0;
        } else {
            side = 1;
        }
        humanSide = side;
        // Level is always 1-5 for a non-negative levelSetting. For example, levelSetting 7 gives
        // level 3.
        cpuLevel[0] = levelSetting % 5 + 1;
        cpuLevel[1] = levelSetting % 5 + 1;
        // With a custom setting, neither side is computer-controlled here.
        cpuPlayer[0] = side == 1 && !custom;
        cpuPlayer[1] = side == 0 && !custom;
        // Pieces and marks must be reset before startComputerTurn below, since the computer's
        // first move is made on this board.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                pieces[row][col] = initialPieces[row][col];
                marks[row][col] = 0;
            }
        }
        capturedCount = 0;
        repeatCount = 0;
        gameOver = false;
        winner = -1;
        resetHistory();
        // Side 0 moves first (turn is 0), so the computer is started immediately only when it
        // plays side 0.
        if (cpuPlayer[0]) {
            setMessage("", "");
            startComputerTurn();
        }
        pieceMoved = false;
        cursorCol = 2;
        cursorRow = 2;
    }

    private void drawLogo() {
        graphics.drawImage(logoImage, 4, 0);
    }

    private void drawStringRight(String text, int x, int y) {
        // x is the right edge of the text, so the string ends at x.
        drawString(text, x - graphics.stringWidth(text), y);
    }

    private boolean findMusashiPatternMove(int[] result) {
        // Patterns are skipped until turnCount reaches 5.
        if (turnCount < 5) {
            return false;
        }
        syncBoard();
        // The pattern list ends at an entry whose [0][0] is -1. Cell codes: 1 requires board 0, 2
        // requires 1, 3 requires anything but 0, 4 requires anything but 1. Any other code matches
        // anything.
        for (int pattern = 0; musashiPatterns[pattern][0][0] != -1; pattern++) {
            int mismatch = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int cell = musashiPatterns[pattern][row][col];
                    int miss;
                    if (cell == 1) {
                        miss = board[row][col] == 0 ? 0 : 1;
                    } else if (cell == 2) {
                        miss = board[row][col] == 1 ? 0 : 1;
                    } else if (cell == 3) {
                        miss = board[row][col] != 0 ? 0 : 1;
                    } else if (cell == 4) {
                        miss = board[row][col] != 1 ? 0 : 1;
                    } else {
                        continue;
                    }
                    mismatch |= miss;
                }
            }
            if (mismatch == 0) {
                // Row 7 of a pattern holds the target as col, row. It is used only if that cell is
                // still 2. Only result[2] and result[3] are written.
                int[] target = musashiPatterns[pattern][7];
                int row = target[1];
                int col = target[0];
                if (board[row][col] == 2) {
                    result[2] = col;
                    result[3] = row;
                    return true;
                }
            }
            // 左右反転したパターンでも照合する
            int mirroredMismatch = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int cell = musashiPatterns[pattern][row][col];
                    int miss;
                    if (cell == 1) {
                        // The mirrored check reads column 4 - col. For example, pattern column 1
                        // is tested against board column 3.
                        miss = board[row][4 - col] == 0 ? 0 : 1;
                    } else if (cell == 2) {
                        miss = board[row][4 - col] == 1 ? 0 : 1;
                    } else if (cell == 3) {
                        miss = board[row][4 - col] != 0 ? 0 : 1;
                    } else if (cell == 4) {
                        miss = board[row][4 - col] != 1 ? 0 : 1;
                    } else {
                        continue;
                    }
                    mirroredMismatch |= miss;
                }
            }
            if (mirroredMismatch == 0) {
                int[] target = musashiPatterns[pattern][7];
                int row = target[1];
                int col = target[0];
                if (board[row][4 - col] == 2) {
                    result[2] = 4 - col;
                    result[3] = row;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isReady() {
        return true;
    }

    private void handleSettingsKey(int key) {
        if (key != 1) {
            if (key == 2) {
                // The cursor wraps: moving up from 0 goes to the last option, and moving down from
                // the last goes to 0.
                menuCursor = (menuCursor <= 0 ? playerOptions.length : menuCursor) - 1;
                return;
            }
            if (key == 3) {
                menuCursor = menuCursor < playerOptions.length - 1 ? menuCursor + 1 : 0;
                return;
            }
            // Key 7 closes the settings without changing anything. Other keys are reported as
            // unhandled and leave the settings open.
            if (key != 7) {
                keyHandled = false;
                return;
            }
        } else {
            int option = menuCursor;
            // Options 0-4 make the chosen side computer-controlled at level option + 1. Option 5
            // makes it human. Any confirmed option marks the setting as custom.
            if (option >= 0 && option <= 4) {
                cpuPlayer[settingTarget - 2] = true;
                cpuLevel[settingTarget - 2] = option + 1;
            } else if (option == 5) {
                cpuPlayer[settingTarget - 2] = false;
            }
            customSetting = true;
        }
        closeSettings();
    }

    private void startTimer(int index) {
        timerRunning[index] = true;
        // Restarting always reloads the value from timerStart instead of continuing from the
        // previous value.
        timerValue[index] = timerStart[index];
    }

    private void drawBackground() {
        graphics.drawImage(backgroundImage, 0, 0);
    }

    private void drawStringRightColored(String text, int x, int y, int color) {
        drawStringColored(text, x - graphics.stringWidth(text), y, color);
    }

    private boolean findSoldierPatternMove(int[] result) {
        if (turnCount < 5) {
            return false;
        }
        syncBoard();
        for (int pattern = 0; soldierPatterns[pattern][0][0] != -1; pattern++) {
            int mismatch = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int cell = soldierPatterns[pattern][row][col];
                    int miss;
                    if (cell == 1) {
                        miss = board[row][col] == 0 ? 0 : 1;
                    } else if (cell == 2) {
                        miss = board[row][col] == 1 ? 0 : 1;
                    } else if (cell == 3) {
                        miss = board[row][col] != 0 ? 0 : 1;
                    } else if (cell == 4) {
                        miss = board[row][col] != 1 ? 0 : 1;
                    } else {
                        continue;
                    }
                    mismatch |= miss;
                }
            }
            if (mismatch == 0) {
                // Row 7 here holds from-col, from-row, to-col, to-row. All four are written to
                // result.
                int[] move = soldierPatterns[pattern][7];
                int row = move[3];
                int col = move[2];
                if (board[row][col] == 2) {
                    result[0] = move[0];
                    result[1] = move[1];
                    result[2] = col;
                    result[3] = row;
                    return true;
                }
            }
            // 左右反転したパターンでも照合する
            int mirroredMismatch = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int cell = soldierPatterns[pattern][row][col];
                    int miss;
                    if (cell == 1) {
                        miss = board[row][4 - col] == 0 ? 0 : 1;
                    } else if (cell == 2) {
                        miss = board[row][4 - col] == 1 ? 0 : 1;
                    } else if (cell == 3) {
                        miss = board[row][4 - col] != 0 ? 0 : 1;
                    } else if (cell == 4) {
                        miss = board[row][4 - col] != 1 ? 0 : 1;
                    } else {
                        continue;
                    }
                    mirroredMismatch |= miss;
                }
            }
            if (mirroredMismatch == 0) {
                int[] move = soldierPatterns[pattern][7];
                int row = move[3];
                int col = move[2];
                if (board[row][4 - col] == 2) {
                    // Mirroring flips both columns and keeps both rows. For example, a move from
                    // column 0 to column 1 becomes 4 to 3.
                    result[0] = 4 - move[0];
                    result[1] = move[1];
                    result[2] = 4 - col;
                    result[3] = row;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean acceptsTouch(int x, int y) {
        // touchLocked overrides everything, then touchForced. The wait and delay counters only
        // block touches while gameState is still the state they were started in.
        if (touchLocked) {
            return false;
        }
        if (touchForced) {
            return true;
        }
        if (waitFrames > 0 && waitState == gameState) {
            return false;
        }
        if (delayFrames > 0 && delayState == gameState) {
            return false;
        }
        // Touches inside the area rectangle are refused in states -10399 and 0 while areaInPlay is
        // set, and in any state while areaShown is set.
        if ((gameState == -10399 || gameState == 0) && areaInPlay) {
            if (inRect(areaX, areaX + areaWidth, areaY, areaY + areaHeight, x, y)) {
                return false;
            }
        }
        if (areaShown) {
            if (inRect(areaX, areaX + areaWidth, areaY, areaY + areaHeight, x, y)) {
                return false;
            }
        }
        return true;
    }
}

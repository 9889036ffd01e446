package jp.ralrerel.musashi;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private boolean hasPendingAction;
    private boolean awaitingAck;
    private int depthLimit;
    private int frameCounter;
    private boolean isMenuOpen;
    private boolean dirty;
    private int cellSize;
    private boolean hasMoved;
    private int gridSize;
    private Sprite backgroundImage;
    private boolean hasSelection;
    private Sprite overlayImage;
    private boolean animating;
    private int losses;
    private int bestScore;
    private int levelCount;
    private boolean flagB;
    private int menuIndex;
    private int boardBase;
    public int bestScore2;
    private int boardWidth;
    public int configFlags;
    private volatile boolean running;
    private boolean commentFlag;
    private int stageCount;
    Sprite baseImage;
    private int cursorRow;
    private int frameDelay;
    private int dragCount;
    private int depth;
    private int cellOffset;
    private boolean has10Key;
    private boolean autoPlay;
    private int index;
    private float scale;
    private boolean redrawFlag;
    private int hintY;
    private int animStep;
    private int alphaLevel;
    private int buttonState;
    private int buttonCount;
    private int cursorIndex;
    private int cursorCol;
    private boolean keyDownA;
    private int boardWidth2;
    private int answerCount;
    private boolean redrawPending;
    private int currentStage;
    private int boardHeight2;
    private int prevBoardIndex;
    private int blockStamp;
    private int moveLimit;
    private boolean confirmed;
    private int pointsB;
    private int columnCount;
    private boolean boardChanged;
    private boolean blinking;
    private boolean hasSaveFile;
    private int moveLimitLeft;
    private int currentBoard;
    private long effectEndTime;
    private int moveNumber;
    private int lastKey;
    private int scrollOffset;
    private int boardIndex;
    private int pointsA;
    private boolean fileDirty;
    private int extra;
    private boolean animating4;
    private int zoomLevel;
    private boolean cancelled;
    private boolean autoPlay2;
    private String indent = "\u3000\u3000";
    private String blankText2 = "\u3000\u3000";
    private int[][] board;
    private int[][] boardOverlay;
    private byte[][][] cellStates;
    private byte[] boardBytes;
    private byte[] cacheBytes;
    private byte[] dataBytes;
    private byte[] encodedBytes;
    private int gameState;
    private int[][] colorIds;
    private int[] menuIndices;
    private int[] hintX;
    final int[] stageIds;
    private int[] buttonIds;
    private final int[][] neighborMask;
    private int[][] boardCopy;
    private int[][] boardExtra;
    private byte[][][] cellBytes;
    private boolean[] cellRevealed;
    private int[] cellWidths;
    private int[] cellHeights;
    private Thread gameThread;
    private int moveTotal;
    private boolean[] slotFlags;
    private StringBuffer textBuffer;
    private boolean[] enabledSlots;
    private int[] lastSlotIds;
    private int[] itemX;
    private int[] touchX;
    private int[] touchY;
    private int[] touchStartX;
    private int[] touchStartY;
    private int[] slotX;
    private int[] slotY;
    private String[] messages;

    // Writes the whole game state to save slot "0".
    private void saveState() {
        DataOutputStream dos = null;
        try {
            dos = FileStore.openOutput("0", 0);
            // These four header bytes and every write after them fix the file layout. Whatever
            // reads slot "0" must read the same fields in the same order and count, repeats
            // included.
            dos.writeByte(5);
            dos.writeByte(1);
            dos.writeByte(1);
            dos.writeByte(1);
            // 30 rows of 10 colour ids plus two ints each: 30 × 12 × 4 = 1440 bytes after the
            // 4-byte header.
            for(int i = 0; i < 30; i++) {
                for(int j = 0; j < 10; j++) {
                    dos.writeInt(colorIds[i][j]);
                }

                dos.writeInt(menuIndices[i]);
                dos.writeInt(hintX[i]);
            }

            dos.writeInt(losses);
            dos.writeInt(levelCount);
            dos.writeInt(boardWidth);
            dos.writeInt(cellOffset);
            dos.writeInt(currentBoard);
            dos.writeInt(currentBoard);
            dos.writeInt(currentBoard);
            dos.writeInt(currentBoard);
            dos.writeBoolean(cancelled);
            dos.writeBoolean(flagB);
            dos.writeBoolean(hasPendingAction);
            dos.writeBoolean(hasPendingAction);
            for(int i = 0; i < 7; i++) {
                for(int j = 0; j < 5; j++) {
                    dos.writeInt(boardCopy[i][j]);
                    dos.writeInt(boardExtra[i][j]);
                    // The index order here is cellBytes[k][i][j], the reverse of the cellStates
                    // loop below. Each of the 35 cells writes 4 + 4 + 100 = 108 bytes, 3780 in
                    // all.
                    for(int idx2 = 0; idx2 < 100; idx2++) {
                        dos.writeByte(cellBytes[idx2][i][j]);
                    }
                }
            }

            // 100 entries of 35 cell bytes plus 4 single bytes: 100 × 39 = 3900 bytes.
            for(int k = 0; k < 100; k++) {
                for(int i = 0; i < 7; i++) {
                    for(int j = 0; j < 5; j++) {
                        dos.writeByte(cellStates[k][i][j]);
                    }
                }

                dos.writeByte(boardBytes[k]);
                dos.writeByte(cacheBytes[k]);
                dos.writeByte(dataBytes[k]);
                dos.writeByte(encodedBytes[k]);
            }

            dos.writeInt(zoomLevel);
            for(int i = 0; i < 30; i++) {
                dos.writeInt(cellWidths[i]);
                dos.writeInt(cellHeights[i]);
            }

            dos.writeInt(cursorCol);
            dos.writeInt(answerCount);
            dos.writeInt(cellSize);
            dos.writeInt(frameCounter);
            dos.writeInt(cursorIndex);
            dos.writeInt(buttonState);
            dos.writeInt(buttonIds[0]);
            dos.writeInt(buttonIds[1]);
            dos.writeInt(depthLimit);
            dos.writeInt(currentBoard);
            dos.writeInt(currentBoard);
            dos.writeInt(currentBoard);
            dos.writeBoolean(boardChanged);
            dos.writeBoolean(cellRevealed[0]);
            dos.writeBoolean(cellRevealed[1]);
            dos.writeBoolean(blinking);
            dos.writeBoolean(dirty);
            dos.writeBoolean(hasPendingAction);
            dos.writeInt(pointsA);
            dos.writeInt(extra);
            for(int i = 0; i < 20; i++) {
                // writeUTF throws on a null entry and on text longer than 65535 encoded bytes.
                // Either one sends control to the catch below with the file cut short.
                dos.writeUTF(messages[i]);
            }

            dos.close();
            FileStore.commit();
        } catch(Exception e) {
            // A failed save still closes and commits whatever was written. If openOutput itself
            // failed, dos is null, and the NullPointerException from close is swallowed, so commit
            // is skipped.
            try {
                dos.close();
                FileStore.commit();
            } catch(Exception e1) {
            }
        }
    }

    private void processEvent(int x, int y, int slot) {
        if(!enabledSlots[slot]) {
            return;
        }
        int nextKey = 0;
        // A slot remembers the key pressed in it. Releasing it fires that key's action once, and
        // setting the slot back to -1 below keeps the release from repeating.
        if(lastSlotIds[slot] != -1) {
            setDragging(lastSlotIds[slot], slot, false);
            display.beginDraw();
            setKeyPressed(lastSlotIds[slot], false);
            display.endDraw();
            playKeyEffect(lastSlotIds[slot]);
            if(lastSlotIds[slot] == 13){
                openUrl("https://developer.example/");
            }
            if(lastSlotIds[slot] == 14) {
                confirmed = true;
                configFlags ^= 32;
            }
            if(lastSlotIds[slot] == 15) {
                confirmed = true;
                configFlags ^= 64;
            }
            if(lastSlotIds[slot] == 16) {
                confirmed = true;
                configFlags ^= 128;
            }
            if(lastSlotIds[slot] == 19) {
                confirmed = true;
                configFlags ^= 1024;
            }
            if(lastSlotIds[slot] == 18) {
                confirmed = true;
                if(has10Key) {
                    // Cycles through the three states of bits 256 and 512
                    if((configFlags & 512) != 0) {
                        configFlags = (configFlags | 256) & ~512;
                    } else
                    if((configFlags & 256) != 0) {
                        configFlags &= ~256;
                    } else {
                        configFlags = configFlags | 512;
                    }
                } else {
                    configFlags ^= 256;
                }
                hasSaveFile = false;
                // Changing bits 256/512 shows its effect for 2.5 s. Changing bestScore2 below
                // shows it for 4 s, and hasSaveFile tells the two apart.
                effectEndTime = System.currentTimeMillis() + 2500L;
            }
            if(lastSlotIds[slot] == 20) {
                confirmed = true;
                bestScore2 = cycleValue(bestScore2);
                hasSaveFile = true;
                effectEndTime = System.currentTimeMillis() + 4000L;
            }
            lastSlotIds[slot] = -1;
            if(!isSlotBlocked(itemX[slot])) {
                releaseKey(itemX[slot]);
            }
            if(boardBase == 0) {
                animating = false;
            }
        }
        // Only slot 0 goes on to the pending step and key handling. Other slots stop after
        // releasing their key.
        if(slot != 0) {
            return;
        }
        int pendingStep = animStep;
        if(pendingStep != -1) {
            int defaultKey = getStepSize(pendingStep);
            if(defaultKey != 0) {
                // The pending step is cleared only when it maps to a non-zero key. Otherwise it
                // stays pending for the next event.
                animStep = -1;
                blockStamp = -1;
                tapKey(defaultKey);
            }
        }
        int curKey = lastKey;
        if(curKey != -1) {
            if(autoPlay) {
                switch(curKey) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Keys 7–15 become menu items 0–8. The switch below reads lastKey, so this
                    // subtraction does not reach it.
                    curKey -= 7;
                    handleMenuItem(curKey);
                    break;
                default:
                    break;
                }
            }
            display.beginDraw();
            drawEntry(lastKey, false);
            display.endDraw();
            switch(lastKey) {
            case 0:
                commentFlag = true;
                nextKey = 1;
                break;
            case 1:
                commentFlag = false;
                nextKey = 1;
                break;
            case 3:
                nextKey = 4;
                break;
            case 4:
                nextKey = 5;
                break;
            case 5:
                nextKey = 2;
                break;
            case 6:
                nextKey = 3;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // During autoPlay, keys 7–15 leave nextKey at 0, so no follow-up key is tapped.
                if(!autoPlay) {
                    if(gameState == 13) {
                        nextKey = 5;
                    } else {
                        nextKey = getFlag();
                    }
                }
                break;
            // Key 2 and any id without a case lead to key 1.
            default:
                nextKey = 1;
                break;
            }
            lastKey = -1;
            if(nextKey != 0) {
                tapKey(nextKey);
            }
        }
    }

    private void reset() {
        resetState(false);
    }

    private void initGame() {
        clearHighlights();
        startStage();
    }

    private void drawCenteredText(String text, int x, int y, int width, int height) {
        int textWidth = textWidth(text);
        // x is moved left by the whole measured width, not half of it.
        drawOutlinedText(text, x - textWidth, y, width, height);
    }

    private void trySearch(int[] moves) {
        for(int i = 0; i < 7; i++)
            for(int j = 0; j < 5; j++)
                boardOverlay[i][j] = boardCopy[i][j];

        resetBoard();
        menuIndex = bestScore;
        moveLimitLeft = countFilledCells();
        moveNumber = columnCount;
        // When findLeftMatch succeeds, this returns before the restore below. boardCopy then keeps
        // whatever the search left in it, not the snapshot in boardOverlay.
        if(findLeftMatch(moves))
            return;
        searchBestMove(moves);
        for(int i = 0; i < 7; i++)
            for(int j = 0; j < 5; j++)
                boardCopy[i][j] = boardOverlay[i][j];

    }

    // Heuristic score of the board after moving from (fromCol, fromRow) to (toCol, toRow).
    private int evaluatePosition(int fromCol, int fromRow, int toCol, int toRow) {
        int colDiff = toCol - 2;
        int rowDiff = toRow - 4;
        // Rewards nearness to column 2, row 4, counting row distance twice. For example, (2,5)
        // gives (12 − 1) × 10 − 10 = 100, and (0,4) gives (12 − 2) × 10 − 0 = 100.
        int score = (12 - (Math.abs(colDiff) + Math.abs(rowDiff))) * 10 + 0 - Math.abs(rowDiff) * 10;
        int enemyName = 2;
        int right = board[3][3];
        if(right == enemyName || board[4][4] == enemyName)
            score -= Math.abs(toCol - 4) * 10;
        int left = board[3][1];
        if(left == enemyName || board[4][0] == enemyName)
            score -= Math.abs(0 - toCol) * 10;
        int center = board[4][2];
        if(center == 1)
            score += 300;
        if(center == enemyName)
            score -= 300;
        if(left == 1)
            score += board[3][2] == 1 ? 150 : 250;
        if(right == 1)
            score += board[3][2] == 1 ? 150 : 250;
        int backLeft = board[4][0];
        if(backLeft == 1)
            score += board[4][1] == 1 ? -50 : 200;
        int backRight = board[4][4];
        if(backRight == 1)
            score += board[4][3] != 1 ? 200 : -50;
        int front = board[2][2];
        if(front == 1)
            score += 200;
        int middle = board[3][2];
        if(middle == 1)
            score += 150;
        int innerLeft = board[4][1];
        if(innerLeft == 1)
            score -= board[4][3] == 1 ? -150 : 50;
        int innerRight = board[4][3];
        if(innerRight == 1)
            score -= 150;
        if(boardCopy[4][1] == enemyName && boardCopy[4][0] == enemyName && boardCopy[3][0] == enemyName && board[2][0] == 1)
            score += 50;
        if(boardCopy[4][3] == enemyName && boardCopy[4][4] == enemyName && boardCopy[3][1] == enemyName && board[2][4] == 1)
            score += 50;
        boolean rightCovered = innerRight == 1 || backRight == 1 || board[3][4] == 1
                || board[2][3] == 1 || board[2][4] == 1 || board[1][3] == 1 || board[1][4] == 1;
        boolean leftCovered = innerLeft == 1 || backLeft == 1 || board[3][0] == 1
                || board[2][1] == 1 || board[2][0] == 1 || board[1][1] == 1 || board[1][0] == 1;
        // Unless 4,2, 3,1 and 3,3 all hold 1 and the finer pattern matches, this block costs 100
        // points.
        if(center == 1 && left == 1 && right == 1) {
            if(!rightCovered) {
                score -= 100;
            } else if(!leftCovered) {
                score -= 100;
            } else if((innerLeft == 2 || innerRight == 2) && front == 1 && middle == 2) {
                score += 100;
            } else {
                score -= 100;
            }
        } else {
            score -= 100;
        }
        if(left == 1 && right == 1 && rightCovered && leftCovered
                && (innerLeft == 2 || innerRight == 2) && front == 1 && middle == 2 && toCol == 2 && toRow == 5)
            score += 1500;
        if(left == 1 && right == 1 && boardHeight2 == 6 && toCol == 2 && toRow == 5)
            score += 1000;
        int deepCenter = board[5][2];
        if(deepCenter == 1 && right == 1 && fromCol == 1 && fromRow == 3 && toCol == 2 && toRow == 4)
            score += 1500;
        if(deepCenter == 1 && right == 1 && boardHeight2 == 6 && fromCol == 2 && fromRow == 4 && toCol == 1 && toRow == 5)
            score += 1500;
        // Scoring this pattern also sets dirty and depthLimit, so evaluating a position changes
        // game state.
        if(deepCenter == 1 && board[5][1] == 1 && fromCol == 3 && fromRow == 3 && toCol == 2 && toRow == 4) {
            dirty = true;
            depthLimit = moveLimit;
            score += 1500;
        }
        return score;
    }

    // Tries every neighbouring cell that holds a 2 and stores the best target in moves[2] and moves[3].
    private boolean searchBestMove(int[] moves) {
        int maxValue = -99999999;
        int actionType = 1;
        int enemyPieceName = 2;
        resetBoard();
        int currentCol = boardWidth2;
        int currentRow = boardHeight2;
        // Bits by neighbour: 1 left, 2 previous row left, 4 previous row, 8 previous row right,
        // 0x10 right, 0x20 next row right, 0x40 next row, 0x80 next row left. A bit may only be
        // set where that neighbour lies inside boardCopy, or the index below goes out of range.
        int attacks = neighborMask[currentRow][currentCol];
        if((attacks & actionType) != 0) {
            // The test uses currentCol and currentRow captured above. The move itself steps
            // boardWidth2 and boardHeight2 from the values resetBoard() leaves, so each branch
            // relies on that reset.
            if(boardCopy[currentRow + 0][currentCol - 1] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2--;
                boardHeight2 += 0;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 + 1, boardHeight2 + 0, boardWidth2, boardHeight2);
                // Strict comparison, so on a tie the earlier direction in bit order keeps the
                // target. If no neighbour holds a 2, moves[2] and moves[3] stay unchanged.
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 2) != 0) {
            if(boardCopy[currentRow - 1][currentCol - 1] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2--;
                boardHeight2--;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 + 1, boardHeight2 + 1, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 4) != 0) {
            if(boardCopy[currentRow - 1][currentCol + 0] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2 += 0;
                boardHeight2--;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 + 0, boardHeight2 + 1, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 8) != 0) {
            if(boardCopy[currentRow - 1][currentCol + 1] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2++;
                boardHeight2--;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 - 1, boardHeight2 + 1, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 0x10) != 0) {
            if(boardCopy[currentRow + 0][currentCol + 1] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2++;
                boardHeight2 += 0;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 - 1, boardHeight2 + 0, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 0x20) != 0) {
            if(boardCopy[currentRow + 1][currentCol + 1] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2++;
                boardHeight2++;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 - 1, boardHeight2 - 1, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 0x40) != 0) {
            if(boardCopy[currentRow + 1][currentCol + 0] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2 += 0;
                boardHeight2++;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 + 0, boardHeight2 - 1, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        if((attacks & 0x80) != 0) {
            if(boardCopy[currentRow + 1][currentCol - 1] == enemyPieceName) {
                resetBoard();
                board[boardHeight2][boardWidth2] = enemyPieceName;
                boardWidth2--;
                boardHeight2++;
                board[boardHeight2][boardWidth2] = 0;
                int val = scoreMove(boardWidth2 + 1, boardHeight2 - 1, boardWidth2, boardHeight2);
                if(maxValue < val) {
                    moves[2] = boardWidth2;
                    moves[3] = boardHeight2;
                    maxValue = val;
                }
            }
        }
        // Returns true whether or not any move was found.
        return true;
    }

    private void drawCell(int x, int y) {
        // A true result from handleKeyAction consumes the event, and the pad never sees it.
        if(handleKeyAction(x, y)) {
            return;
        }
        onPadEvent(x, y);
    }

    private void flushRedraws() {
        // Each flag maps to one button, fileDirty to 7 up to awaitingAck to 10. With none set,
        // nothing is drawn.
        if(!fileDirty && !animating4 && !autoPlay2 && !awaitingAck)
            return;
        hasMoved = true;
        synchronized(RenderLock.LOCK)
        {
            if(display.isDrawing()) {
                if(fileDirty)
                    redrawButton(7);
                if(animating4)
                    redrawButton(8);
                if(autoPlay2)
                    redrawButton(9);
                if(awaitingAck)
                    redrawButton(10);
            } else if(display.isSurfaceReady()) {
                // Only the game thread may draw here; others leave it pending
                if(Thread.currentThread().getId() != gameThread.getId()) {
                    redrawPending = true;
                    return;
                }
                // The canvas is locked and unlocked here only if it was not already locked, so a
                // lock held by the caller stays held.
                if(!display.isCanvasLocked())
                    display.lockCanvas();
                if(fileDirty)
                    redrawButton(7);
                if(animating4)
                    redrawButton(8);
                if(autoPlay2)
                    redrawButton(9);
                if(awaitingAck)
                    redrawButton(10);
                if(!display.isCanvasLocked())
                    display.unlockCanvas();
            } else {
                display.beginDraw();
                if(fileDirty)
                    redrawButton(7);
                if(animating4)
                    redrawButton(8);
                if(autoPlay2)
                    redrawButton(9);
                if(awaitingAck)
                    redrawButton(10);
                display.endDraw();
            }
            // The flags are cleared only after one of the three drawing paths has run, so no
            // pending redraw is lost.
            fileDirty = false;
            animating4 = false;
            autoPlay2 = false;
            awaitingAck = false;
        }
        hasMoved = false;
    }

    private void resetState(boolean menuOpen) {
        blockStamp = 0;
        currentStage = -1;
        scrollOffset = 0;
        // The board index starts from the current game state. Selection, scroll and stage are
        // cleared together.
        boardIndex = gameState;
        isMenuOpen = menuOpen;
        gridSize = -1;
        hasSelection = false;
    }
}

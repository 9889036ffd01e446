package jp.ralrerel.musashi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * Screen logic is keyed on gameState, and each state reads keys through handleKey or
 * handleMenuKey. Layout math assumes a 240 px square.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameEngine display;
    private boolean touchActive;
    private int countdown;
    private int rankPoints;
    private Sprite panelImage;
    private int frameCount;
    private int dialogResult;
    private String dialogText;
    private boolean soundReady;
    private int rankMode;
    private int losses;
    private Sprite cursorImage;
    private long lastKeyTime;
    private int levelCount;
    private boolean flagB;
    private Sprite menuImage;
    private long lastDrawTime;
    private boolean initialized;
    private int scrollOffset;
    private Sprite titleImage;
    private int nextAiMove;
    private int noticeIndex;
    private boolean noticeShown;
    private Sprite boardImage;
    private long startTime;
    private int titleProgress;
    private boolean optionFlag;
    private Sprite pieceImage;
    private boolean pauseRequested;
    private int pageIndex;
    Random random;
    private int fireCooldown;
    private Sprite frameImage;
    private boolean loopRunning;
    private int cursorX;
    private int itemIndex;
    private Sprite iconImage;
    private int cursorY;
    private Sprite statusImage;
    private int cellCol;
    private int cellRow;
    private int boardLeft;
    public int bestScore2;
    private int boardWidth;
    private GameEngine painter;
    public int currentLevel;
    private int hintTarget;
    private int boardHeight;
    private Sprite backBuffer;
    private String playerName;
    private Musashi activity;
    private String extraText;
    private Sprite resultImage;
    private boolean commentFlag;
    public int alphaValue;
    private boolean initDone;
    private int boardRows;
    private int selectedRow;
    private int bestLevel;
    private int baseY2;
    private int cellCursor;
    private int bestMoves;
    private int dragX;
    private boolean dailyRewardReady;
    private int cellOffset;
    private int dragY;
    private int handIndex;
    private int levelSelection;
    private boolean resumeRequested;
    private float scaleX;
    private boolean redrawNeeded;
    private int tickCount;
    private int animCounter;
    private int blinkCounter;
    private int boxX;
    private float scaleY;
    private boolean introSeen;
    private int cursorIndex2;
    private boolean hintShown;
    private boolean sensorEnabled;
    private int boardWidth2;
    private int currentStage;
    private int boardHeight2;
    private int blockStamp;
    private NoEmojiEditText nameEditor;
    private int boxLeft;
    private byte musicVolume;
    private boolean boardChanged;
    private int boxTop;
    /**
     * -99 marks a stage opened from browsing (title page 2 or state 2); state 5 then skips
     * showAdIfDue and key 7 returns to state 2.
     */
    private int resultCode;
    private boolean blinking;
    private boolean focusFlag;
    private int boxWidth;
    private boolean dialogOpen2;
    private int fadeTimer;
    private boolean scrolling;
    private int boxHeight;
    private byte colorTone;
    private byte dragState;
    private boolean touchDown;
    private long pressTime;
    private int buttonCount;
    private long releaseTime;
    private int boardIndex;
    private byte byteMode;
    private int messageIndex;
    private boolean cancelled;
    private int[][] boardCounts;
    private int gameState;
    private int[][] cellColors2;
    private int[] menuIndices;
    private int[] levelLimits;
    private int[][] scoreTable;
    private boolean[] cellRevealed;
    private int[] cellWidths;
    private int[] cellHeights;
    private final String[] labels2;
    private final String[] descLines;
    private final String[] aiNames;
    private final String[][] helpText;
    private int[] rankValues;
    private int[] rankDates;
    private int rankCount;
    private int[] accelX;
    private int[] accelY;
    private StringBuffer textBuffer;
    private int lineHeight;
    private boolean[] enabledSlots;
    private int[] animTable;
    private int[] animTable2;
    private boolean[] cellFilled;
    private int[] areaX;
    private int[] areaY;
    private int[] areaW;
    private int[] areaH;
    private int[] buttonIds;
    private String[] buttonLabels;
    private int[] colorIndex;
    private int[] colorIds;
    final int[][] colorTable;
    private String[] messages;

    private void handleKey(int key) {
        switch (gameState) {
            case -4:
                if (key == 1) {
                    closeNotice();
                } else if (key == 6) {
                    openUrl(messages[messageIndex + 1]);
                }
                break;
            case -3:
                handleSplashKey();
                break;
            case 5:
                switch (key) {
                    case 1: // Enter
                        if (resultCode != -99)
                            showAdIfDue();
                        resultCode = 0;
                        fadeTimer = 0;
                        gameState = 0;
                        break;
                    case 4: // Up
                        // Stages 0..10 wrap in both directions, so Up on 0 gives 10.
                        if (boardWidth > 0)
                            boardWidth--;
                        else
                            boardWidth = 10;
                        break;
                    case 5: // Down
                        if (boardWidth < 10)
                            boardWidth++;
                        else
                            boardWidth = 0;
                        break;
                    case 6:
                        gameState = 14;
                        handIndex = 0;
                        break;
                    case 7:
                        if (resultCode != -99)
                            showAdIfDue();

                        gameState = (resultCode != -99) ? 0 : 2;
                        resultCode = 0;
                        fadeTimer = 0;
                        break;
                }
                updateCellPosition();
                break;
            case 7:
                if (key != 1 && key != 7)
                    return;

                // A failed ranked run goes to the confirm screen only while countdown is 1..100
                // and below rankPoints / 50 + 3. For example, rankPoints 200 gives a limit of 7,
                // so countdown 1 to 6 qualifies.
                if (rankMode == 1 && 1 <= countdown && countdown <= 100
                        && countdown < rankPoints / 50 + 3) {
                    gameState = 14;
                    handIndex = 1;
                    return;
                }
                gameState = 5;
                break;
            case 10:
                if (key == 1 || key == 7) {
                    gameState = 5;
                }
                break;
            case 12:
                switch (key) {
                    case 7:
                        gameState = 0;
                        break;
                    case 4:
                        // boardRows cycles over 1..4; Enter and Down both advance it.
                        boardRows = boardRows > 1 ? boardRows - 1 : 4;
                        break;
                    case 1:
                    case 5:
                        boardRows = boardRows < 4 ? boardRows + 1 : 1;
                        break;
                }
                break;
            case 14:
                switch (key) {
                    case 1: // Enter
                        switch (handIndex) {
                            case 0:
                                gameState = commentFlag ? 6 : 5;
                                break;
                            case 1:
                                if (commentFlag) {
                                    gameState = 9;
                                    resumeRequested = true;
                                } else {
                                    gameState = 5;
                                }
                                break;
                            case 2:
                                if (commentFlag) {
                                    startNewGame();
                                } else {
                                    gameState = 1;
                                }
                                break;
                        }
                        break;
                    case 7:
                        if (handIndex == 0 || handIndex == 1) {
                            gameState = 5;
                        } else if (handIndex == 2) {
                            gameState = 1;
                        }
                        break;
                    case 4: // Up
                    case 5: // Down
                        // The confirm screen has two choices, so Up and Down both just flip
                        // commentFlag.
                        commentFlag = !commentFlag;
                        break;
                }
                break;
            default:
                handleMenuKey(key);
                break;
        }
    }

    private void showNameDialog(String text) {
        if(dialogOpen2) return;
        dialogOpen2 = true;
        nameEditor = new NoEmojiEditText(appContext);
        nameEditor.setText(text);
        AlertDialog.Builder listDlg = new AlertDialog.Builder(activity);
        listDlg.setTitle("内容を入力してください");
        listDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen2 = false;
                // 2 means OK and 1 means Cancel. The listeners run on the UI thread, so dialogText
                // is set there, not in the game loop.
                dialogResult = 2;
                dialogText = nameEditor.getText().toString();
            }
        });

        listDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen2 = false;
                dialogResult = 1;
                dialogText = "";
            }
        });

        listDlg.setCancelable(false);
        listDlg.setView(nameEditor);

        listDlg.create();
        listDlg.show();
    }
    private void drawBrightText(String text, int x, int y) {
        drawTextWithColor(text, x, y, true);
    }
    private void drawCenteredPlainText(String text, int y) {
        // Centering assumes a 240 px wide layout; for example, text 100 px wide starts at x 70.
        drawMultilineText(text, (240 - textWidth(text)) / 2, y);
    }
    private int findHitSlot(int id) {
        for(int i = 0; i < buttonCount; ++i) {
            if(buttonIds[i] == id) {
                return i;
            }
        }
        return -1;
    }
    private void resetGame() {
        refreshAnimation();
        // The volume is taken before writeRecord and refreshAnimation run and is put back
        // afterwards, so it survives the reset.
        byte b = musicVolume;
        if(colorTone != 5) {
            writeRecord(0, 32000, 0);
            refreshAnimation();
            losses = 3;
            levelCount = 3;
            flagB = true;
            musicVolume = b;
            saveState();
            // -1 forces the next block to zero the tables, which the loop below then fills with
            // 300.
            dragState = -1;
        }

        if(dragState != 1) {
            for(int i = 0; i < 11; i++) {
                for(int j = 0; j < 10; j++) {
                    cellColors2[i][j] = 0;
                }
                menuIndices[i] = 0;
            }
            saveState();
        }

        // empty entries default to 300
        for(int i = 0; i < 11; i++) {
            for(int j = 0; j < 10; j++) {
                if(cellColors2[i][j] == 0) {
                    cellColors2[i][j] = 300;
                }
            }
            if(menuIndices[i] == 0) {
                menuIndices[i] = 300;
            }
        }
        saveState();

        // cancelled survives only when byteMode is 1. When it is still set, pageIndex starts on
        // page 1.
        if(byteMode != 1) {
            cancelled = false;
            saveState();
        }
        setSlot(0, 100, true);
        setSlot(1, 50, true);
        random = new Random();
        gameState = -2;
        updateCellPosition();

        if(cancelled) {
            pageIndex = 1;
        }
    }
    private void handleMenuKey(int keyCode) {
        // Keys are dropped while nextAiMove is pending, and initialized is cleared.
        if(nextAiMove > 0)
        {
            initialized = false;
            return;
        }
        switch(gameState) {
            case 0:
                if(titleProgress < 2)
                    return;

                switch(keyCode) {
                    case 2: // Left
                        // Page 1 is skipped in both directions until cancelled is set, for example
                        // by option item 5.
                        do {
                            if(--pageIndex < 0) {
                                pageIndex = labels2.length-1;
                            }
                        } while(!cancelled && pageIndex == 1);

                        return;
                    case 3: // Right
                    {
                        do {
                            if(++pageIndex > labels2.length-1)
                                pageIndex = 0;
                        } while(!cancelled && pageIndex == 1);
                    }
                    return;

                    case 7:
                        finishProcessing();
                        break;
                    case 1: // Enter
                        // The first Enter only dismisses the intro; the page action needs a second
                        // press.
                        if (!introSeen) {
                            introSeen = true;
                        } else {
                            switch (pageIndex) {
                                case 0:
                                    gameState = 1;
                                    break;
                                case 1:
                                    initGame();
                                    break;
                                case 2:
                                    // Only rows 0 and 1 are allowed here, so the stage index
                                    // boardWidth stays within 0..9.
                                    if (cellRow >= 2)
                                        cellRow = 0;
                                    resultCode = -99;
                                    gameState = 4;
                                    // Index is row * 5 + column; for example, row 1, column 3
                                    // gives 8.
                                    boardWidth = cellCol + cellRow * 5;
                                    break;
                                case 3:
                                    gameState = 12;
                                    boardRows = 1;
                                    break;
                                case 4:
                                    gameState = 13;
                                    break;
                                case 5:
                                    String[] urls = new String[]{
                                            "http://studio.example/"
                                    };
                                    openUrl(urls[0]);
                                    break;
                            }
                        }
                        break;
                }
                break;
            case 1:
                switch(keyCode) {
                    case 4: // Up
                        if(cellRow > 0)
                            cellRow--;
                        else
                            cellRow = 2;
                        // The column resets because each row can hold a different slot count
                        // (getSlotCount). Left wraps to the last slot of the row.
                        cellCol = 0;
                        break;
                    case 5: // Down
                        if(cellRow < 2)
                            cellRow++;
                        else
                            cellRow = 0;
                        cellCol = 0;
                        break;
                    case 2: // Left
                        cellCol = (cellCol > 0 ? cellCol : getSlotCount(cellRow)) - 1;
                        break;
                    case 3: // Right
                        cellCol = (cellCol < getSlotCount(cellRow) - 1) ? (cellCol + 1) : 0;
                        break;
                    case 1: // Enter
                        cellOffset = getStageId(boardWidth = cellCol + cellRow * 5);
                        // When cancelled is set, Enter opens confirm screen 14 (handIndex 2)
                        // instead of starting the stage. boardWidth and cellOffset are already set
                        // above.
                        if (cancelled) {
                            gameState = 14;
                            handIndex = 2;
                            break;
                        }
                        startNewGame();
                        break;
                    case 7:
                        gameState = 0;
                        break;
                }
                break;
            case 2:
                switch(keyCode) {
                    case 4: // Up
                        if(cursorY > 0)
                            cursorY--;
                        else
                            cursorY = 2;
                        cursorX = 0;
                        break;
                    case 5: // Down
                        if(cursorY < 2)
                            cursorY++;
                        else
                            cursorY = 0;
                        cursorX = 0;
                        break;
                    case 2: // Left
                        cursorX = (cursorX > 0 ? cursorX : getSlotCount(cursorY)) - 1;
                        break;
                    case 3: // Right
                        cursorX = (cursorX < getSlotCount(cursorY) - 1) ? (cursorX +1) : 0;
                        break;
                    case 1: // Enter
                        cellOffset = getStageId(boardWidth = cursorX + cursorY * 5);
                        resultCode = -99;
                        gameState = 5;
                        break;
                    case 7:
                        gameState = 0;
                        break;
                }
                break;
            case 4:
                handleStageKey(keyCode);
                break;
            case 13:
                switch(keyCode) {
                    case 2: // Left
                        boardLeft = boardLeft > 0 ? boardLeft - 1 : 2;
                        break;
                    case 3: // Right
                        boardLeft = boardLeft < 2 ? boardLeft + 1 : 0;
                        break;
                    case 4:
                    case 5:
                        switch(boardLeft) {
                            case 0:
                                if (keyCode == 4)
                                    losses = losses > 0 ? losses - 1 : 5;
                                else if (keyCode == 5)
                                    losses = losses < 5 ? losses + 1 : 0;

                                // playOrStop runs after every change to losses.
                                playOrStop(true);
                                break;
                            case 1:
                                if (keyCode == 4)
                                    levelCount = levelCount > 0 ? levelCount - 1 : 5;
                                else if (keyCode == 5)
                                    levelCount = levelCount < 5 ? levelCount + 1 : 0;

                                break;
                            case 2:
                                flagB = !flagB;
                                break;
                        }
                        break;
                    case 1: // Enter
                    case 7:
                        saveState();
                        gameState = 0;
                        break;
                }
                break;
            case 101:
                handleSubMenuKey(keyCode);
                break;
            case 102:
                handleLevelSelectKey(keyCode);
                break;
            case 103:
                handleOptionKey(keyCode);
                break;
            case 104:
                handleResultKey(keyCode);
                break;
            default:
                break;
        }
    }

    private void sleepMillis(int i) {
        try {
            // Any exception, including an interrupt, just ends the sleep early. The thread's
            // interrupt flag is cleared when that happens.
            Thread.sleep(i);
        }
        catch(Exception e) {
        }
    }
    private void drawTextWithColor(String text, int x, int y, boolean bright) {
        // Bright text is white and dim text is grey 170, both with a black shadow.
        int grey = bright ? 255 : 170;
        drawShadowText(text, x, y, Color.rgb(grey, grey, grey), Color.rgb(0, 0, 0));
    }
    private void drawCenteredOutlinedText(String text, int y, int color) {
        drawColoredText(text, (240 - textWidth(text)) / 2, y, color);
    }
    /**
     * The exact pass runs first, so a touch near two buttons goes to the one it lands on. Only
     * then is the wider margin tried. The result is the button id, not its slot index.
     */
    private int hitTestSlot(int x, int y, boolean bigHit) {
        if(gameState == boardIndex && enabledSlots[0]) {
            for(int i = 0; i < buttonCount; i++) {
                // The tight pass allows 4 px on each side, none above and 2 px below.
                if(areaX[i] - 4 <= x && x <= areaX[i] + areaW[i] + 4) {
                    if(areaY[i] <= y && y <= areaY[i] + areaH[i] + 2) {
                        return buttonIds[i];
                    }
                }
            }
            // retry with a wider margin
            if(bigHit) {
                // The wide pass allows 12 px on each side, 4 px above and 6 px below. The first
                // slot in array order that matches wins.
                for(int i = 0; i < buttonCount; i++) {
                    if(areaX[i] - 12 <= x && x <= areaX[i] + areaW[i] + 12) {
                        if(areaY[i] - 4 <= y && y <= areaY[i] + areaH[i] + 6) {
                            return buttonIds[i];
                        }
                    }
                }
            }
        }
        return -1;
    }
    private void updateDailyStreak() {
        currentLevel = bestScore2;

        // Whole days since the epoch in UTC (86400000 ms per day), so the day rolls over at UTC
        // midnight, not local midnight.
        int now = (int) (System.currentTimeMillis() / 86400000L);

        if (++alphaValue > 3) {
            bestMoves++;
            if (now - bestLevel >= 5) {
                bestMoves = 0;
                dailyRewardReady = true;
            }
        } else {
            // For the first three calls bestMoves becomes alphaValue - 3, which is -2, -1 and then
            // 0.
            bestMoves = alphaValue - 3;
        }
        // A stamp of 0 means no day was ever stored, so the reward is granted on the first run.
        if (bestLevel == 0)
            dailyRewardReady = true;

        bestLevel = now;
        saveSettings();
    }
    private void updateTiltInput(int key) {
        initDone = false;
        boolean proceed = false;

        switch (key) {
            case 6:
                // A count of 0 clears the calibration and saves it, but proceed stays false, so
                // the screen does not leave the paused state. Counts 1 to 8 do nothing.
                if (baseY2 == 0) {
                    initDone = true;
                    for (int n = 0; n < 3; ++n) {
                        accelX[n] = 0;
                        accelY[n] = 0;
                    }
                    saveSettings();
                } else if (baseY2 >= 9) {
                    // average the nine samples per axis, clamped to +-16
                    accelX[0] = (colorIndex[0] + colorIndex[3] + colorIndex[6]) / 3;
                    // The Y averages take consecutive triples (0-2, 3-5, 6-8), while the X
                    // averages above take every third sample.
                    accelY[0] = (colorIds[0] + colorIds[1] + colorIds[2]) / 3;
                    accelX[1] = (colorIndex[1] + colorIndex[4] + colorIndex[7]) / 3;
                    accelY[1] = (colorIds[3] + colorIds[4] + colorIds[5]) / 3;
                    accelX[2] = (colorIndex[2] + colorIndex[5] + colorIndex[8]) / 3;
                    accelY[2] = (colorIds[6] + colorIds[7] + colorIds[8]) / 3;

                    // Integer division truncates toward zero: -5 / 3 is -1. Sums above 50 clamp to
                    // 16; for example 60 / 3 = 20 becomes 16.
                    for (int n = 0; n < 3; n++) {
                        accelX[n] = Math.min(accelX[n], 0x10);
                        accelY[n] = Math.min(accelY[n], 0x10);

                        accelX[n] = Math.max(accelX[n], -0x10);
                        accelY[n] = Math.max(accelY[n], -0x10);
                    }
                    saveSettings();
                    proceed = true;
                }
                break;
            case 7:
                proceed = true;
                break;
        }

        if (!proceed)
            return;

        // This returns to the state that pauseGame2 stored in hintTarget.
        gameState = hintTarget;

        clearSeenFlags();
        fireCooldown = 3;
        // resultImage is copied into backBuffer before the display mode changes and the status
        // texts are set.
        new GameEngine(backBuffer).drawImage(resultImage, 0, 0);
        display.setMode(3);

        setStatusText(1, playerName);
        setStatusText(2, extraText);

        flushPendingDraws();
    }
    private void drawBrightCenteredText(String text, int y) {
        drawCenteredTextWithColor(text, y, true);
    }
    /**
     * Centers on the given width rather than the measured text width.
     */
    private void drawCenteredTextWidth(String text, int y, int color, int width) {
        drawTextBlock(text, (240 - width) / 2, y, color, width);
    }
    private int hitTestGridCell(int x, int y) {

        if(gameState != currentStage || !enabledSlots[0]) {
            return -1;
        }

        // The bottom edge is exclusive, so index stays below blockStamp; the right edge is
        // inclusive. cellFilled must hold at least blockStamp entries.
        if(boxLeft <= x && x <= boxLeft + boxWidth && boxTop <= y && y < boxTop + blockStamp * boxHeight) {
            // For example, boxTop 40, boxHeight 20 and y 75 give row (75 - 40) / 20 = 1.
            int index = (y - boxTop) / boxHeight;
            if(cellFilled[index]) {
                return index;
            }
        }

        return -1;
    }
    private boolean isConfirmKey(int key) {
        switch(key) {
            case 0:
            case 4:
            case 5:
            // -10399 counts as a confirm key along with 0, 4 and 5.
            case -10399:
                return true;
            default:
                return false;
        }
    }
    private void handleResultKey(int key) {
        switch(key) {
            case 6:
                // Undo is offered only when computeStatus reports 1 or 2.
                int status = computeStatus();
                if (status == 1 || status == 2) {
                    undoMove();
                }
                break;
            case 7:
                // The move is copied into boardHeight before any branch, so the early returns
                // below keep it too.
                int move = boardWidth;
                boardHeight = move;

                // The blinking path still falls through to the pageIndex reset and saveState. The
                // boardChanged returns below skip both, and they skip the counter increment too.
                if (blinking) {
                    gameState = 0;
                } else {
                    int stage = cellOffset;
                    switch (cursorIndex2) {
                        case 0:
                        case 1:
                            if (boxX == 0) {
                                // For cursorIndex2 0 and 1 a result with boxX 0 counts in
                                // cellWidths. For cursorIndex2 2 the same happens with boxX 1, and
                                // it also needs flagB. Any other boxX counts in cellHeights.
                                if (boardChanged) {
                                    gameState = 0;
                                    return;
                                }
                                ++cellWidths[stage];
                            } else {
                                ++cellHeights[stage];
                            }
                            break;
                        case 2:
                            if (boxX == 1) {
                                if (boardChanged || !flagB) {
                                    gameState = 0;
                                    return;
                                }
                                ++cellWidths[stage];
                            } else {
                                ++cellHeights[stage];
                            }
                            break;
                    }
                    resultCode = move;
                    gameState = 4;
                    // For example, move 13 gives cellCursor 1.
                    cellCursor = move / 10;
                }
                pageIndex = 0;
                saveState();
                break;
            default:
                initialized = false;
                break;
        }
    }

    private void sleepFor(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch(Exception e)
        {
        }
    }
    private void drawCenteredTextWithColor(String text, int y, boolean bright) {
        drawTextWithColor(text, (240 - textWidth(text)) / 2, y, bright);
    }
    private void drawFormattedText(String text, int x, int y, int limit) {
        drawMultilineText(formatText(text, limit), x, y);
    }
    private int countFilledCells() {
        for(int i = 0; i < 7; i++) {
            for(int j = 0; j < 5; j++) {
                // boardCounts is indexed [row 0..6][column 0..4].
                boardCounts[i][j] = 0;
            }
        }
        // Cleared first because markReachable only marks cells, so earlier marks would be counted
        // again.
        markReachable(boardWidth2, boardHeight2, 1);
        int count = 0;
        for(int i = 0; i < 7; i++) {
            for(int j = 0; j < 5; j++) {
                // rows 5 and 6 only count when the board is at least 5 high
                if(boardHeight2 < 5 && i >= 5)
                    continue;
                if(boardCounts[i][j] >= 1)
                    count++;
            }
        }
        return count;
    }
    /**
     * The argument order is left, right, top, bottom, then the point; all four edges are
     * inclusive.
     */
    private boolean isInsideRect(int left, int right, int top, int bottom, int x, int y) {
        return left <= x && x <= right && top <= y && y <= bottom;
    }
    private void handleOptionKey(int keyCode) {
        switch(keyCode) {
            case 2: // Left
                itemIndex = (itemIndex > 0 ? itemIndex : descLines.length) - 1;
                break;
            case 3: // Right
                itemIndex = (itemIndex < descLines.length - 1) ? (itemIndex + 1) : 0;
                break;
            case 1: // Enter
                switch(itemIndex)
                {
                    case 0:
                        startNewGame();
                        break;
                    case 6:
                        cancelled = true;
                        finishProcessing();
                        break;
                    case 5:
                        // Together with cancelled, this makes title page 1 selectable and
                        // selected.
                        pageIndex = 1;
                        cancelled = true;
                        saveState();
                        gameState = 0;
                        break;
                    case 1:
                        undoMove();
                        break;
                    case 4:
                        saveAndReport();
                        break;
                    case 2:
                    case 3:
                        // Items 2 and 3 read cellRevealed and levelLimits at index 0 and 1. When
                        // the item is revealed, selection starts at its limit - 1; otherwise it
                        // starts at 5.
                        levelSelection = cellRevealed[itemIndex-2] ? (levelLimits[itemIndex-2]-1) : 5;
                        gameState = 102;
                        break;
                }
                break;
            case 7:
                gameState = 101;
                break;
            default:
                initialized = false;
                break;
        }
    }

    private void pauseGame2()
    {
        activity.setRunning(false);
        // Resets the sample count read by updateTiltInput, so calibration starts over on each
        // pause.
        baseY2 = 0;
        // The current state is kept so updateTiltInput can restore it. -10340 is the sentinel
        // state used while paused.
        hintTarget = gameState;
        initDone = false;
        gameState = -10340;
        hintShown = true;
    }
    private int drawMessageBox(String text, int lineGap, int dlgWidth, boolean dark) {
        int lineCount = countChar(text, '\n');
        // For example, text with one '\n', lineGap 0 and width 200 gives a 64 px box at (20, 88).
        // The returned y is 88 + 8 + 2 * 16 + 4 = 132.
        int dlgHeight = lineCount * 16 + 48 + lineGap;

        int dlgX = (240 - dlgWidth) / 2;
        int dlgY = (240 - dlgHeight) / 2;

        drawYesNoAuto(dlgX, dlgY, dlgWidth, dlgHeight, dark);

        dlgY += 8;
        drawBrightCenteredText(text, dlgY);

        // returns the y just below the message text
        dlgY += (countChar(text, '\n') + 1) * 16 + 4;

        return dlgY;
    }
    private void drawTextBlock(String text, int x, int y, int color, int limit) {
        // The color stays set on painter after this call.
        painter.setColor(color);
        drawFormattedText(text, x, y, limit);
    }

}

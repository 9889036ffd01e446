package jp.ralrerel.musashi;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean pauseRequested;
    private int netRank;
    private int recentRank;
    private boolean netRankOrLower;
    private int registeredCount;
    private boolean menuVisible;
    private int fieldOffset;
    private int netFirstScore;
    private int frameCounter;
    private boolean historyLoaded;
    private boolean firstMove;
    private int netSecondScore;
    private int cellSize;
    private int netThirdScore;
    private boolean aiStarted;
    private Sprite backgroundImage;
    private int boxX;
    private Sprite backImage;
    private int targetResult;
    private Sprite baseImage;
    private boolean optionEnabled;
    private boolean initialized;
    private boolean exitRequested;
    private int nextAiMove;
    private int difficulty;
    private int cursorX;
    private int menuIndex;
    private boolean keyRepeat;
    private int cursorY;
    private float scale;
    private int scrollPosition;
    Sprite pieceImage;
    private Sprite upImage;
    private boolean touchEnabled;
    private Sprite downImage;
    private int selectedMode;
    private GameEngine painter;
    private int rankedMode;
    public int configFlags;
    private Musashi activity;
    public int terminalMode;
    private String statusText;
    private boolean touchStartedInside;
    private boolean softKeyTapped;
    Sprite markImage;
    private int dragMode;
    Sprite cellPiece;
    private int depth;
    private int bootState;
    private int currentMenu;
    private int score;
    private boolean autoPlay;
    private int touchStartX;
    private boolean exitFlag;
    private float scale2;
    private boolean menuHidden;
    private int touchStartY;
    private int heldKey;
    private String joinedText;
    private int moveDistanceX;
    private int turnNumber;
    private boolean clampToScreen;
    private int moveDistanceY;
    private boolean hasSelection2;
    private boolean dragLocked;
    private int cursorCol;
    private boolean popupShown;
    private int musashiX;
    private boolean blinkOn;
    private int answerCount;
    private boolean confirmPending2;
    private long touchStartTime;
    private int musashiY;
    private int lastMove;
    private boolean finished2;
    private int savedTurnNumber;
    private boolean canRegister;
    private boolean loading;
    private int catcherCount;
    private boolean pageChanged;
    private boolean netAvailable;
    private int newRankPosition;
    private boolean rankingLoaded;
    private int stepCount;
    private boolean flashing3;
    private boolean saved;
    private boolean soundPlaying;
    private int timerCount;
    private int updateCount;
    private long lastUpdateTime;
    private byte inputMode;
    private int waitCount;
    private boolean waiting;
    private boolean resumed;
    private long lastTouchTime;
    private int animStep;
    private byte outputMode;
    private int scrollY;
    private boolean scrolling;
    private boolean dragStarted;
    private boolean fileDirty;
    private boolean hasSaveFile;
    private int moveLimit;
    private boolean cleared;
    private boolean boardChanged;
    private boolean awaitingAck;
    private Sprite frameImage;
    private int[][] board;
    private int[][] pieceStates;
    private int[][] boardBackup;
    private int[][] stateBackup;
    private int gameState;
    private int[] scoreList;
    final int[] modeOrder;
    final String[][] modeNames;
    private int[] areaWs;
    private final int[][] moveOffsets;
    private final int[][] jumpOffsets;
    private final int[][] neighborMasks;
    private int[][] boardCopy;
    private int[][] boardExtra;
    private byte[][][] cellBytes;
    private boolean[] cellRevealed;
    private int[] levelValues;
    private final String[] menuLabels;
    private final String[] helpLabels;
    private boolean[] slotFlags;
    private int[] slotValues;
    private String messageText;
    private boolean[] pointerTracking;
    private boolean[] pointerReleased;
    private boolean[] pointerLongPressed;
    private boolean[] pointerDown;
    private int[] touchX;
    private int[] touchY;
    private int[] touchDownX;
    private int[] touchDownY;
    private int[] historyX;
    private int[] historyY;
    private int[] historyTurn;
    private SurfaceHolder surfaceHolder;

    /**
     * Outside state 101, codes 22 and 23 become 4 and 5. In state 101, codes 2 to 5 pass through
     * unchanged but clear firstMove, while 20, 21, 22 and 23 become 9, 19, 12 and 13. All other
     * codes pass through unchanged.
     */
    private int mapButtonCode(int code) {
        if (gameState != 101) {
            if (code == 22) {
                code = 4;
            } else if (code == 23) {
                code = 5;
            }
        } else {
            if (code == 2 || code == 3 || code == 4 || code == 5) {
                firstMove = false;
            } else {
                switch (code) {
                    case 20:
                        code = 9;
                        break;
                    case 21:
                        code = 19;
                        break;
                    case 22:
                        code = 12;
                        break;
                    case 23:
                        code = 13;
                        break;
                    default:
                        break;
                }
            }
        }
        return code;
    }

    // 一番長い項目に合わせた幅でメニューを中央に描画する
    private void drawAutoWidthMenu(String[] labels, int top, int cursor, boolean[] enabled) {
        int count = labels.length;
        int maxWidth = 0;
        // With no labels, maxWidth stays 0 and the box is 36 wide.
        for (int i = 0; i < count; i++) {
            if (maxWidth <= painter.textWidth(labels[i])) {
                maxWidth = painter.textWidth(labels[i]);
            }
        }
        // The box is the widest label plus 36, centred on the 240-pixel screen. A widest label of
        // 100 gives a 136-wide box at x = 52.
        int boxWidth = maxWidth + 36;
        drawMenuBox(labels, (240 - boxWidth) / 2, top, cursor, boxWidth, enabled);
    }

    private void drawCursor() {
        // The cursor is updated even while confirmPending2 suppresses drawing it.
        updateCursor();
        if (confirmPending2) {
            return;
        }
        painter.drawSprite(cellPiece, rowY(cursorCol)+10, rowY2(answerCount)+16);
    }

    private String getTerminalSettingLabel() {
        return terminalMode == 0 ? "端末設定" : "しない";
    }

    private int getListTop() {
        if (isCompactLayout()) {
            return 83;
        }
        return 100;
    }

    private void setSlot(int index, int value, boolean flag) {
        slotValues[index] = value;
        slotFlags[index] = flag;
    }

    /**
     * Stores the 7x5 boardCopy and boardExtra into slot frameCounter of cellBytes, then advances
     * frameCounter, so each call fills the next slot.
     */
    private void saveBoardSnapshot() {
        for (int yi = 0; yi < 7; yi++) {
            for (int xi = 0; xi < 5; xi++) {
                cellBytes[frameCounter][yi][xi] = (byte) boardCopy[yi][xi];  // 盤面
                // Each snapshot byte packs three fields: the board value in the low bits, the mark
                // shifted into the high nibble, and 0x08 when cellSize is 0. For example, board 2,
                // mark 2 and cellSize 0 give 0x02 | 0x20 | 0x08 = 0x2A. Board values of 8 or more
                // would collide with the 0x08 bit.
                cellBytes[frameCounter][yi][xi] |= (byte) (boardExtra[yi][xi] << 4);  // マーク
                cellBytes[frameCounter][yi][xi] |= (cellSize == 0 ? 0x08 : 0x00);  // 手番
            }
        }
        frameCounter++;
    }

    private String getLabel(int index, String label) {
        return label;
    }

    private void drawMessageBox(String message, int width) {
        int left = (240 - width) / 2;
        int textWidth = width - 24;
        // Height is wrapped lines x 16 + 13. Three lines give 61, so top = 89. Text wraps 24
        // pixels narrower than the box.
        int height = countLines(wrapText(message, textWidth), '\n') * 16 + 13;
        int top = (240 - height) / 2;
        drawFrame(left, top, width, height);
        drawCenteredLines(wrapText(message, textWidth), top + 8);
    }

    private void drawTopBar() {
        // Indexes 0 and 1 of cellRevealed are the two sides. cellSize is used as the side index,
        // so it must be 0 or 1 (0 = 武蔵).
        String engineStatus = cellRevealed[0] ? "LV" + areaWs[0]
                : "YOU";
        String userStatus = cellRevealed[1] ? "LV" + areaWs[1]
                : "YOU";
        String turnLabelBase = (cellRevealed[cellSize] ? "AI" : "あなた");
        String better;

        if (gameState == 104) {
            better = "ゲーム終了";
        } else if (cellRevealed[cellSize] && !flashing3 && !aiStarted) {
            String extra = "";
            if (!confirmPending2 && !finished2) {
                extra = "決定で\nAI開始";
            } else {
                extra = "画面タップ\nでAI開始\n";
            }
            extra += (cellSize == 0 ? "\n(武蔵)" : "\n(捕り手)");
            better = extra;
        } else {
            if (!cellRevealed[0] && !cellRevealed[1]) {
                turnLabelBase = (cellSize == 0 ? "武蔵" : "捕り手");
            }

            if ((cellRevealed[0] || cellRevealed[1])) {
                if (!cellRevealed[cellSize]) {
                    turnLabelBase += "\n";
                }
                turnLabelBase += (cellSize == 0 ? "(武蔵)" : "(捕り手)");
            }
            better = turnLabelBase + "\nの手番";
        }
        drawOutlinedText(engineStatus, 8, 8, Color.rgb(136, 136, 255), Color.rgb(0, 0, 0));
        drawOutlinedText("-", 28, 8, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawOutlinedText(userStatus, 36, 8, Color.rgb(255, 136, 136), Color.rgb(0, 0, 0));
        drawColoredText(better, 8, 30, Color.rgb(0, 0, 0));
        painter.setFontSize(24);
        drawColoredText("" + countOccupiedCells(), 31, 193, Color.rgb(0xAA, 0x22, 0x22));
        painter.setFontSize(12);
        drawColoredText("捕：", 8, 204, Color.rgb(0xAA, 0x22, 0x22));
        // "人" is shifted right when the count has two digits.
        drawColoredText("人", (countOccupiedCells() >= 10 ? 56 : 44), 204, Color.rgb(0xAA, 0x22, 0x22));
        drawColoredText(turnNumber + "手目", 8, 220, Color.rgb(0x11, 0x55, 0x11));
    }

    private String getSideLabel() {
        // configFlags bit 0 selects the first option label, bit 1 the second (a set bit shows
        // "しない"), and bit 2 the side.
        return (configFlags & 4) != 0 ? "下側" : "上側";
    }

    // 周囲8方向のうち、値が2で条件を満たすマスの数
    private int countAdjacentTargets() {
        // Mask bits, going clockwise from the left: bit 0 left, bit 1 up-left, bit 2 up, bit 3
        // up-right, bit 4 right, bit 5 down-right, bit 6 down, bit 7 down-left. board is indexed
        // without a bounds check, so a cell's mask must never set a bit that points off the 7x5
        // board.
        int mask = neighborMasks[musashiY][musashiX];
        int count = 0;
        targetResult = 0;
        if ((mask & 1) != 0 && board[musashiY][musashiX - 1] == 2 && isTargetCell(musashiX - 1, musashiY)) {
            count++;
        }
        if ((mask & 2) != 0 && board[musashiY - 1][musashiX - 1] == 2 && isTargetCell(musashiX - 1, musashiY - 1)) {
            count++;
        }
        if ((mask & 4) != 0 && board[musashiY - 1][musashiX] == 2 && isTargetCell(musashiX, musashiY - 1)) {
            count++;
        }
        if ((mask & 8) != 0 && board[musashiY - 1][musashiX + 1] == 2 && isTargetCell(musashiX + 1, musashiY - 1)) {
            count++;
        }
        if ((mask & 0x10) != 0 && board[musashiY][musashiX + 1] == 2 && isTargetCell(musashiX + 1, musashiY)) {
            count++;
        }
        if ((mask & 0x20) != 0 && board[musashiY + 1][musashiX + 1] == 2 && isTargetCell(musashiX + 1, musashiY + 1)) {
            count++;
        }
        if ((mask & 0x40) != 0 && board[musashiY + 1][musashiX] == 2 && isTargetCell(musashiX, musashiY + 1)) {
            count++;
        }
        if ((mask & 0x80) != 0 && board[musashiY + 1][musashiX - 1] == 2 && isTargetCell(musashiX - 1, musashiY + 1)) {
            count++;
        }
        return count;
    }

    /**
     * The board is rebuilt from boardCopy, and Musashi's position is recovered from the cell
     * holding 0. If several cells hold 0, the last one in row-major order wins. If none does,
     * musashiX and musashiY keep their previous values.
     */
    private void restoreBoard() {
        catcherCount = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                board[row][col] = boardCopy[row][col];
                int piece = boardCopy[row][col];
                if (piece == 0) {
                    musashiX = col;
                    musashiY = row;
                } else if (piece == 1) {
                    catcherCount++;
                }
            }
        }
        savedTurnNumber = turnNumber;
    }

    private int getHeldKey() {
        // Returns -1 unless pointer 0 is being tracked.
        if (pointerTracking[0]) {
            return heldKey;
        }
        return -1;
    }

    private void drawMenu(String[] labels, int cursor) {
        drawCenteredMenu(labels, cursor, null);
    }

    private void drawCursorAtSelection() {
        drawPage(cursorX, cursorY);
    }

    private String getSecondOptionLabel() {
        return (configFlags & 2) != 0 ? "しない" : "する";
    }

    private int countTargetCells() {
        int count = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if (board[row][col] == 2) {
                    // Only cells holding 2 whose state is in 1..5 are counted.
                    int state = pieceStates[row][col];
                    if (1 <= state && state <= 5 && isTargetCell(col, row)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private void markNeighbors(int col, int row) {
        // Uses the same bit layout as countAdjacentTargets. markCell bounds-checks again, so here
        // the mask only decides which directions are marked.
        int mask = neighborMasks[row][col];
        if ((mask & 1) != 0) {
            markCell(col - 1, row);
        }
        if ((mask & 2) != 0) {
            markCell(col - 1, row - 1);
        }
        if ((mask & 4) != 0) {
            markCell(col, row - 1);
        }
        if ((mask & 8) != 0) {
            markCell(col + 1, row - 1);
        }
        if ((mask & 0x10) != 0) {
            markCell(col + 1, row);
        }
        if ((mask & 0x20) != 0) {
            markCell(col + 1, row + 1);
        }
        if ((mask & 0x40) != 0) {
            markCell(col, row + 1);
        }
        if ((mask & 0x80) != 0) {
            markCell(col - 1, row + 1);
        }
    }

    private int getStepCount(int index) {
        return 1;
    }

    private void drawCenteredMenu(String[] labels, int cursor, boolean[] enabled) {
        // Menu height is rows x text size + 11, centred vertically. Four rows at size 12 give 59,
        // so top = (240 - 59) / 2 = 90.
        drawAutoWidthMenu(labels, (240 - (labels.length * getTextSize() + 11)) / 2, cursor, enabled);
    }

    private void drawBestRankingContent() {
        initUiMessage();
        drawTitle("ベスト５（" + modeNames[modeOrder[selectedMode]][0] + "）", 12);
        painter.setColor(Color.rgb(255, 255, 255));
        drawText("1位", 40, 38);
        drawTextRight(formatScore(score, 0), 200, 38);
        drawText("2位", 40, 54);
        drawTextRight(formatScore(score, 1), 200, 54);
        drawText("3位", 40, 70);
        drawTextRight(formatScore(score, 2), 200, 70);
        drawText("4位", 40, 86);
        drawTextRight(formatScore(score, 3), 200, 86);
        drawText("5位", 40, 102);
        drawTextRight(formatScore(score, 4), 200, 102);

        switch (gameState) {
            case 5:
                if (blinkOn) {
                    String text;
                    if (canRegister) {
                        text = "ネットランキング登録可能";
                    } else {
                        text = "ネットランキング見れます";
                    }
                    drawCenteredOutlinedText(text, 142, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));

                    int rankIndex = newRankPosition - 1;
                    // The new rank is highlighted only for ranks 1 to 5, and only while the mode
                    // it was earned in is shown. Rows are 16 apart from y = 38, so rank 3 is at
                    // 70.
                    if (1 <= newRankPosition && newRankPosition <= 5 && rankedMode == selectedMode) {
                        int lineY = rankIndex * 16 + 38;
                        drawOutlinedText(newRankPosition + "位", 40, lineY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawOutlinedTextRight(formatScore(score, rankIndex), 200, lineY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawCenteredText("ランキングIN!", 128, Color.rgb(255, 0, 0));
                    }
                }
                break;
            case 7:
                if (boxX == -1) {
                    drawCenteredText("エラー", 138, Color.rgb(255, 0, 0));
                    drawWrappedText("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性があります。\n",
                            160, Color.rgb(255, 255, 255), 196);
                } else {
                    if (boxX == 1) {
                        drawCenteredText("ネットランキング", 118, Color.rgb(255, 255, 255));
                        drawCenteredLine(netRank + "位" + (netRankOrLower ? "以下" : "") + "です", 136);
                        drawCenteredLine("最新100人中" + recentRank + "位", 220);
                    } else {
                        drawCenteredText("ネットランキング", 132, Color.rgb(255, 255, 255));
                    }
                    drawText("1位", 40, 152);
                    drawTextRight(formatNetScore(score, netFirstScore), 200, 152);
                    drawText("2位", 40, 168);
                    drawTextRight(formatNetScore(score, netSecondScore), 200, 168);
                    drawText("3位", 40, 184);
                    drawTextRight(formatNetScore(score, netThirdScore), 200, 184);
                    drawCenteredLine("登録者数 " + registeredCount + "人", 206);

                    // 点滅部分
                    if (boxX == 1 && blinkOn && 1 <= netRank && netRank <= 3) {
                        switch (netRank) {
                            case 1:
                                drawOutlinedText("1位", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                drawOutlinedTextRight(formatNetScore(score, netFirstScore), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                break;
                            case 2:
                                drawOutlinedText("2位", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                drawOutlinedTextRight(formatNetScore(score, netSecondScore), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                break;
                            case 3:
                                drawOutlinedText("3位", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                drawOutlinedTextRight(formatNetScore(score, netThirdScore), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                break;
                        }
                    }
                }
                break;
        }
    }

    private String getFirstOptionLabel() {
        return (configFlags & 1) != 0 ? "有り" : "無し";
    }

    // 特定の画面では「終了」を「ﾒﾆｭｰ」に置き換える
    private String getSoftKeyLabel(int index, String label) {
        // The label is replaced only in states 0, 1 and -1 when it is "終了". In other states equals
        // is never reached, so a null label is returned as it is.
        if (gameState != 0 && gameState != 1 && gameState != -1 || !label.equals("終了")) {
            return label;
        }
        return menuHidden ? "" : "ﾒﾆｭｰ";
    }

    private void onTouchDown(int rawX, int rawY, int pointer) {
        int x = toScreenX(rawX);
        int y = toScreenY(rawY);
        // When clamping, x is pinned to 0..239 before the inside test. y is only range-checked
        // when clamping is on.
        boolean clamp = clampToScreen;
        if (clamp) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        touchX[pointer] = x;
        touchY[pointer] = y;
        boolean inside = x >= 0 && x <= 240 && (!clamp || y >= 0 && y <= 240);
        // A repeated down on a pointer that is already down updates its position but keeps the
        // original start point and time.
        if (pointerDown[pointer]) {
            return;
        }
        pointerDown[pointer] = true;
        touchDownX[pointer] = touchX[pointer];
        touchDownY[pointer] = touchY[pointer];
        pointerLongPressed[pointer] = false;
        // These two flags are reset for every pointer, but touchStartedInside is only set again
        // for pointer 0.
        touchStartedInside = false;
        softKeyTapped = false;
        if (pointer == 0) {
            touchStartX = touchX[pointer];
            touchStartY = touchY[pointer];
            touchStartTime = System.currentTimeMillis();
            moveDistanceX = 0;
            moveDistanceY = 0;
            touchStartedInside = inside;
        }
        // Order of precedence: overlay first, then the board (pointer 0 only, and never while
        // locked, showing a popup or in auto play), then the soft key, then a drag.
        if (handleOverlayTouch(touchX[pointer], touchY[pointer], inside)) {
            return;
        }
        if (!dragLocked && !popupShown && !autoPlay && pointer == 0 && handleBoardTouch(touchX[pointer], touchY[pointer], inside)) {
            return;
        }
        if (isSoftKeyArea(x, y) && inside) {
            onSoftKey(1);
            softKeyTapped = true;
        } else if (gameState != -4 || clampToScreen || x >= 0 && 240 > x) {
            pointerReleased[pointer] = false;
            pointerTracking[pointer] = true;
            startDrag(touchX[pointer], touchY[pointer], pointer);
        }
    }

    private void markCell(int col, int row) {
        if (col >= 0 && row >= 0 && col < 5 && row < 7) {
            // Only cells whose boardCopy value is 2 are marked. OR-ing in bit value 2 means
            // marking the same cell twice changes nothing and leaves other mark bits intact.
            if (boardCopy[row][col] != 2) {
                return;
            }
            boardExtra[row][col] |= 2;
        }
    }

    public void onPadEvent(int event, int code) {
        // Each event starts with no redraw pending. Events 0 and 3 force one, and onTimerTick may
        // set one. Event 0 also records the key in depth and restarts the repeat counter.
        initialized = false;
        switch (event) {
            case 0:
                initialized = true;
                bootState = 0;
                depth = code;
                handleKey(code);
                break;
            case 1:
                if (exitFlag) {
                    exitFlag = false;
                    scheduleMessage("", 0);
                }
                break;
            case 2:
                onTimerTick(code);
                break;
            case 3:
                initialized = true;
                break;
        }
        if (initialized) {
            drawScene();
            hasSelection2 = false;
        }
    }

    public void onNetworkReply(int requestCode, String data) {
        if (requestCode == 2 || requestCode == 1) {
            joinedText = data;

            if (data != "") {
                gameState = 8;
            } else {
                gameState = 10;
                currentMenu = 0;
            }

            drawScene();
        }
    }

    // 0.5秒ごとに確認し、約24時間経過したら終了する
    public void watchIdle() {
        int count = 0;
        while (Musashi.running) {
            if (count++ >= 172800) {
                finishApp();
                break;
            }
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
        }
    }

    public void onTimerTick(int key) {
        if (key == 0) {
            // The countdown stops at 0 and never goes negative.
            if (nextAiMove > 0) {
                nextAiMove--;
            }

            if (canContinue()) {
                switch (depth) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // bootState counts ticks while the key stored in depth stays set in the
                        // bit mask (1 << depth). The key repeats on tick 3 and on every tick from
                        // 5 onward, which gives a short pause before fast repeat.
                        int pressed = updateTimeout();
                        if ((pressed & 1 << depth) != 0) {
                            bootState++;// 同じキーが押され続けている
                            if (bootState == 3 || bootState >= 5) {
                                initialized = true; // 再描画要求
                                handleKey(depth); // キーリピートとして処理
                            }
                        } else {// キーが離された
                            bootState = 0;
                        }
                        break;
                }
            }

            // difficulty is used here as a tick counter. The blink state flips on ticks 0, 5, 10,
            // and so on. Only the listed states ask for a redraw.
            if ((difficulty++ % 5) == 0) {// 5回に1回
                blinkOn ^= true; // 点滅状態を切り替え、一部の画面では再描画要求
                switch (gameState) {
                    case 0:
                    case 7:
                    case 4:
                    case 5:
                        initialized = true;
                        break;
                }
            }
        } else {
            onSceneKey(key);
        }
    }

    public boolean isInteractive() {
        switch (gameState) {
            // State -4 stays interactive even during auto play. Otherwise auto play blocks input,
            // and only states 0 and -10399 accept it.
            case -4:
                return true;
        }
        if (autoPlay) {
            return false;
        }
        switch (gameState) {
            case -10399:
            case 0:
                return true;
            default:
                return false;
        }
    }
}

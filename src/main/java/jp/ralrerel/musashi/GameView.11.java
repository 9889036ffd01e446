package jp.ralrerel.musashi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static DrawContext display;
    private boolean active;
    private boolean isPaused;
    private int loadStep;
    private boolean canUndo;
    private boolean confirmFlag;
    private Sprite titleSprite;
    private int stageIndex;
    private boolean monochromePanels;
    private boolean hasMoved;
    private int gridSize;
    private boolean hasSelection;
    private boolean cursorHidden;
    private int waitCounter;
    private int boardBase;
    private long deadlineMillis;
    private boolean soundOn;
    Random random;
    private boolean confirmPending;
    private boolean checkEnabled;
    private boolean dragging;
    private DrawContext painter;
    public int configFlags;
    Sprite overlaySprite;
    private Musashi activity;
    private String extraText;
    private boolean commentFlag;
    public int alphaValue;
    private boolean initDone;
    private int tapCount;
    private boolean started;
    private int bestMoves;
    private int scrollX;
    private int boardLeft2;
    private int frameCount;
    private int scrollY;
    private int dialogY;
    private int screenWidth;
    private int screenHeight;
    private int dialogW;
    private float scaleX;
    private boolean dirty;
    private int touchCount;
    private int holdFrames;
    private int alphaLevel;
    private boolean running;
    private String statusText;
    private int lineHeight;
    private float scaleY;
    private boolean layoutChanged;
    private int rotationMode;
    private boolean surfaceReady;
    private int drawOffsetX;
    private boolean compactLayout;
    private boolean gameStarted;
    private boolean vibrationOn;
    private int drawOffsetY;
    private int menuCursor;
    private boolean saveRequested;
    private boolean hasSelection2;
    private boolean keyLocked;
    private int retryCount;
    private int menuTop;
    private boolean redrawRequested;
    private boolean loadFailed;
    private boolean pausedByUser;
    private Sprite cursorSprite;
    private int elapsedFrames;
    private boolean quitRequested;
    private int pressedSlot;
    private boolean finished2;
    private boolean hintShown;
    private boolean cleared;
    private boolean soundLoaded;
    private byte inputMode;
    private boolean boardLocked;
    private int boxTop;
    private boolean clearedAll;
    private int tickCount;
    private boolean threadAlive;
    private boolean arrowsActive;
    private int buttonCount;
    private int messageIndex;
    private String leftSoftLabel = "\u3000\u3000";
    private String rightSoftLabel = "\u3000\u3000";
    private int[][] grid;
    private int[][] gridBackup;
    private int gameState;
    private int[][] pieceTable;
    Sprite[] buttons;
    private int[] scoreTable;
    private int[][] slotRects;
    private int[] keyCodes;
    private final String[] textTable;
    private int[] recordValues;
    private int[] counters;
    private boolean[] colLocked;
    private long[] hashKeys;
    private StringBuffer textBuffer;
    private boolean[] enabledSlots;
    private int[] touchX;
    private int[] touchY;
    private int[] cellX;
    private int[] cellY;
    private int[] cellWidth;
    private int[] cellHeight;
    private int[] slotColors;
    private int[] slotTypes;
    private boolean[] cellEnabled;
    private boolean[] cellActive;
    private StringBuffer[] cellLabels;
    private int[] areaX;
    private int[] areaY;
    private int[] areaW;
    private int[] areaH;
    private int[] areaIds;
    private int[] buttonStates;
    private String[] buttonLabels;
    private String[] labels;
    final int[][] colorTable;
    private String[] messages;

    private void finishProcessing() {
        this.commentFlag = false;
        this.clearedAll = false;
        int gameState = this.gameState;
        boolean showing = gameState == 0 || gameState == 1 || gameState == -1;
        if (showing) {
            // clearedAll is set only in those states and only when dirty is false.
            if (!dirty) this.clearedAll = true;
        }

        // In states 0, 1 and -1, a false runGame() leaves here before anything is drawn or saved.
        if (showing) {
            if (runGame()) {
                playOrStop(false);
            } else {
                return;
            }
        } else {
            playOrStop(false);
        }

        painter.beginFrame();
        fillScreenRect(0, 0, 240, 240, Color.rgb(0,0,0));
        drawCenteredOutlinedText("終了処理中...", 60, Color.rgb(255, 255, 255));
        painter.endFrame();

        // The short pause gives the progress frame time to be shown before saveState runs.
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        saveState();
        this.painter.beginFrame();
        this.painter.setFontSize(12);
        // For non-negative bestMoves this gives an even index from 0 to 18, five pairs on from the
        // popup's pick; bestMoves 3 gives 16. The even entry is message text, as in showPopup.
        int index = ((this.bestMoves + 5) % 10) * 2;
        this.messageIndex = index;
        setStatusText(1, "ｱｸｾｽ");
        setStatusText(2, "");
        flushPendingDraws();
        fillScreenRect(0, 0, 240, 240, Color.rgb(0,0,0));
        drawCenteredOutlinedText("アプリを終了しました", 60, Color.rgb(255, 255, 255));
        drawCenteredOutlinedText("ミニお知らせ", 120, Color.rgb(255, 255, 255));
        showMessage(messages[this.messageIndex], 150, Color.rgb(255, 255, 255));
        this.painter.endFrame();
        // -4 is set only after the final frame has been drawn.
        this.gameState = -4;
        drawBoard();
    }

    private int cycleValue(int value) {
        int[] values = new int[]{1, 2, 4, 6};
        int index = -1;

        for(int i = 0; i < 4; ++i) {
            if (values[i] == value) {
                index = i;
                break;
            }
        }

        // Only 1 or 2 can come out, because 4 and 6 are skipped. 1 goes to 2, and 2 wraps back to
        // 1. An input of 4, 6 or any value not in the table (start index -1) also yields 1.
        do {
            ++index;
            if (index >= 4) {
                index = 0;
            }

            value = values[index];
        } while(value == 4 || value == 6);

        return value;
    }

    private void checkTimeout2() {
        this.checkTimeout();
        if (this.dragging) {
            return;
        }
        // The popup closes eight seconds after it first appeared. From then on, dragging makes the
        // check above return at once, so this runs only once.
        if (this.checkEnabled && System.currentTimeMillis() - deadlineMillis >= 8000L) {
            this.checkEnabled = false;
            this.dragging = true;
            this.hasSelection2 = true;
        }

        final int gs2 = this.gameState;
        if (gs2 != -10399 && gs2 != 0) {
            return;
        }

        // A tap is taken only while the popup is still open and the state is 0 or -10399. It opens
        // the link paired with the shown message.
        if (this.enabledSlots[0] && this.checkEnabled) {
            int x = touchX[0];
            int y = touchY[0];
            if (this.isInsideRect(this.boardLeft2, this.boardLeft2 + this.dialogW,
                    this.dialogY, this.dialogY + this.alphaLevel, x, y)) {
                this.openUrl(this.messages[this.messageIndex + 1]);
            }
        }

        // The popup also closes in state -10399 or after gameStarted, once finished2 or cleared is
        // set or boxTop is 82 or less.
        if ((this.gameState == -10399 || this.gameStarted)
                && (this.finished2 || this.cleared || this.boxTop <= 82)) {
            this.checkEnabled = false;
            this.dragging = true;
            this.hasSelection2 = true;
        }
    }

    private void reservedHook(int value) {
    }

    private void drawGradientBox(int x, int y, int w, int h) {
        fillRect(x, y, w, h, Color.rgb(0,0,0));
        int w1 = w - 1;
        int h1 = h - 1;
        for(int i = 0; i < h1; i++) {
            // h must be at least 3, since h - 2 is the divisor; h of 2 divides by zero. c runs
            // from 50 to 85, and the shade is about 3200 / c: gray 64 at the top down to 37 at the
            // bottom. The last row and column keep the black fill.
            int c = 50 + 35 * i / (h1 -1);
            c = 160 * 20 * 255 / (c * 255);
            fillRect(x, y+i, w1, 1, Color.rgb(c, c, c));
        }
    }

    private void drawButton(int gameState, boolean flag) {
        int buttonIndex = indexOfSlot(gameState);
        if (buttonIndex < 0) {
            return;
        }

        // An enabled cell is drawn with its label and its pressed flag is recorded. Otherwise,
        // unless boardLocked, the cell is covered with a tile.
        if (cellEnabled[buttonIndex]) {
            drawSlotButton(gameState, new String(cellLabels[buttonIndex]), cellX[buttonIndex] - scrollX,
                    cellY[buttonIndex] - scrollY, cellWidth[buttonIndex], cellHeight[buttonIndex], flag);
            cellActive[buttonIndex] = flag;
        } else if (!boardLocked) {
            // Disabled cells are covered only when their condition holds: 4 needs active, 21 to 30
            // need isPaused, 11 and 12 need confirmFlag or canUndo, and 7 to 10 need hasMoved.
            // Other ids are always covered.
            switch (gameState) {
                case 4:
                    if (!active) {
                        return;
                    }
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    if (!isPaused) {
                        return;
                    }
                    break;
                case 11:
                case 12:
                    if (!confirmFlag && !canUndo) {
                        return;
                    }
                    break;
            }

            if (gameState == 12 && !canUndo && !confirmFlag) {
                return;
            }

            if (7 <= gameState && gameState <= 10 && !hasMoved) {
                return;
            }

            final int x1;
            final int y1;
            final int w1;
            final int h1;

            // The covered area grows by one pixel on each side, except in compact layout for ids
            // outside 14 to 20 when neither finish flag nor config bit 0x400 is set.
            if (!compactLayout || finished2 || cleared || (configFlags & 0x400) != 0) {
                x1 = cellX[buttonIndex] - 1;
                y1 = cellY[buttonIndex] - 1;
                w1 = cellWidth[buttonIndex] + 2;
                h1 = cellHeight[buttonIndex] + 2;
            } else {
                if (14 <= gameState && gameState <= 20) {
                    x1 = cellX[buttonIndex] - 1;
                    y1 = cellY[buttonIndex] - 1;
                    w1 = cellWidth[buttonIndex] + 2;
                    h1 = cellHeight[buttonIndex] + 2;
                } else {
                    x1 = cellX[buttonIndex];
                    y1 = cellY[buttonIndex];
                    w1 = cellWidth[buttonIndex];
                    h1 = cellHeight[buttonIndex];
                }
            }

            drawTile(x1, y1, w1, h1);
            cellActive[buttonIndex] = false;
        }
    }

    private void refreshState() {
        stopGame();
    }

    private String padLeftSpaces(int value, int width) {
        String text = "";
        text = text + value;

        // Same padding with spaces: (42,5) gives "   42".
        for(int pad = width - text.length(); pad > 0; --pad) {
            text = " " + text;
        }

        return text;
    }

    private void updateMenuState() {
        if (finished2 || cleared) {
            int slot7 = indexOfSlot(7);
            int slot8 = indexOfSlot(8);
            int slot9 = indexOfSlot(9);
            int slot10 = indexOfSlot(10);

            // The 前へ/次へ labels are loaded only when the state saved by saveMenuState matches
            // gameState and cells 7 to 10 all exist and are disabled.
            if (gridSize == gameState && hasSelection) {
                if (slot7 >= 0 && !cellEnabled[slot7]) {
                    if (slot8 >= 0 && !cellEnabled[slot8]) {
                        if (slot9 >= 0 && !cellEnabled[slot9]) {
                            if (slot10 >= 0 && !cellEnabled[slot10]) {
                                loadFlags("", "", "前へ", "次へ");
                                cursorHidden = true;
                            }
                        }
                    }
                }
            } else if (cursorHidden) {
                // After leaving that state, the labels are cleared only if cells 9 and 10 still
                // show 前へ and 次へ. The saved state is reset either way.
                if (slot7 >= 0 && !cellEnabled[slot7]) {
                    if (slot8 >= 0 && !cellEnabled[slot8]) {
                        if (slot9 >= 0 && cellEnabled[slot9] && cellLabels[slot9].toString().equals("前へ")) {
                            if (slot10 >= 0 && cellEnabled[slot10] && cellLabels[slot10].toString().equals("次へ")) {
                                cursorHidden = false;
                                loadFlags("", "", "", "");
                            }
                        }
                    }
                }

                gridSize = -1;
                hasSelection = false;
                cursorHidden = false;
            }
        }
    }

    private void addYesNoEntry(int depth, int index, int choice) {
        String text;
        if (choice == 0) {
            text = "はい";
        } else {
            text = "いいえ";
        }

        // This fills the entry at buttonCount, which must be below the array lengths. The area
        // starts 4 px above and to the left of the given point.
        this.areaX[this.buttonCount] = depth - 4;
        this.areaY[this.buttonCount] = index - 4;
        this.buttonLabels[this.buttonCount] = text;
        this.labels[this.buttonCount] = null;
        this.areaW[this.buttonCount] = display.stringWidth(text) + 8 + this.zeroUnlessActive(8);
        this.buttonStates[this.buttonCount] = display.getFontSize();
        this.areaH[this.buttonCount] = this.buttonStates[this.buttonCount] + 4 + this.zeroUnlessActive(4);
        this.areaIds[this.buttonCount] = choice;
        boolean highlighted;
        // commentFlag true means はい is the current choice, and false means いいえ. The current choice
        // gets a double yellow border.
        if (this.commentFlag && choice == 0 || !this.commentFlag && choice == 1) {
            highlighted = true;
        } else {
            highlighted = false;
        }

        if (highlighted) {
            drawRect(depth - 5, index - 5, this.areaW[this.buttonCount] + 1, this.areaH[this.buttonCount] + 1, Color.rgb(255, 255, 0));
            drawRect(depth - 6, index - 6, this.areaW[this.buttonCount] + 3, this.areaH[this.buttonCount] + 3, Color.rgb(255, 255, 0));
        }

        ++this.buttonCount;
        // depth is reused as the pressed flag. It becomes 1 when the first touch point lies on
        // this entry.
        depth = 0;
        if (this.entryAt(this.touchX[0], this.touchY[0], false) == choice) {
            highlighted = true;
        } else {
            highlighted = false;
        }

        if (highlighted) {
            depth = 1;
        }

        this.drawEntry(choice, depth != 0);
    }

    private void fillColorRect(int x, int y, int w, int h, int color) {
        display.setColor(color);
        display.paintRect(x, y, w, h);
    }

    private void redrawButton(int cellId) {
        int buttonIndex = indexOfSlot(cellId);
        if (buttonIndex >= 0) {
            drawButton(cellId, cellActive[buttonIndex]);
        }
    }

    private String[] splitByChar(char separator, String text) {
        // the appended separators pad the result with empty entries
        for(int i = 0; i < 22; ++i) {
            text = text + separator;
        }

        int pos = text.indexOf(separator);

        int count = 0;
        while (pos >= 0) {
            ++count;
            pos = text.indexOf(separator, pos + 1);
        }

        // The padded text always ends with a separator, so the number of separators equals the
        // number of parts and every array slot gets filled. For "a,b" with ',' there are 23
        // separators, giving "a", "b" and 21 empty strings; the result always has at least 22
        // entries.
        String[] parts = new String[count];
        pos = text.indexOf(separator);
        int start = 0;

        for(int n = 0; pos >= 0; pos = text.indexOf(separator, start)) {
            parts[n] = text.substring(start, pos);
            start = pos + 1;
            ++n;
        }

        return parts;
    }

    private String padLeftZeros(int value, int width) {
        String text = "";
        text = text + value;

        // The width counts every character, including a minus sign, and longer values are never
        // cut. (7,3) gives "007", (1234,3) gives "1234", and (-5,3) gives "0-5".
        for(int pad = width - text.length(); pad > 0; --pad) {
            text = "0" + text;
        }

        return text;
    }

    private void saveMenuState() {
        if (this.running) {
            this.gridSize = this.gameState;
            this.hasSelection = true;
        } else {
            this.gridSize = -1;
            this.hasSelection = false;
        }
    }

    private void addYesNoEntryAt(int depth , int index , int w , int h , int flag) {
        String text;
        if (flag == 0) {
            text = "はい";
        } else {
            text = "いいえ";
        }

        // Same as addYesNoEntry, but the area is inset 2 px inside the given rectangle; a w of 60
        // gives 56.
        this.areaX[buttonCount] = depth + 2;
        this.areaY[buttonCount] = index + 2;
        this.buttonLabels[buttonCount] = text;
        this.labels[buttonCount] = null;
        this.areaW[buttonCount] = w - 4;
        this.buttonStates[buttonCount] = display.getFontSize();
        this.areaH[buttonCount] = h - 4;
        this.areaIds[buttonCount] = flag;

        boolean highlighted;
        if (commentFlag && flag == 0) {
            highlighted = true;
        } else if (!commentFlag && flag == 1) {
            highlighted = true;
        } else {
            highlighted = false;
        }

        if (highlighted) {
            drawRect(depth + 1, index + 1, this.areaW[buttonCount] + 1, this.areaH[buttonCount] + 1, Color.rgb(255, 255, 0));
            drawRect(depth , index , this.areaW[buttonCount] + 3, this.areaH[buttonCount] + 3, Color.rgb(255, 255, 0));
        }

        ++this.buttonCount;
        depth = 0;
        highlighted = entryAt(this.touchX[0], this.touchY[0], false) == flag;

        if (highlighted) {
            depth = 1;
        }
        drawEntry(flag, depth != 0);
    }

    private void drawInitScreen() {
        painter.setFontSize(12);

        String leftSoft = "";
        // tapCount runs from 0 to 9. The left key reads 初期化 before any tap, 設定 after all nine, and
        // is blank in between.
        if (this.tapCount >= 9) {
            leftSoft = "設定";
        } else if (this.tapCount == 0) {
            leftSoft = "初期化";
        }

        setStatusText(1, leftSoft);
        setStatusText(2, "戻る");
        flushPendingDraws();

        fillScreenRect(0, 0, 240, 240, Color.rgb(64,64,64));
        drawColoredText2("9つの□の中心を左上から順にタップ。", 12, Color.rgb(255, 255, 255));
        if (this.initDone) {
            fillScreenRect(40, 152, 160, 28, Color.rgb(0,0,0));
            drawColoredText2("初期化しました。", 160, Color.rgb(255, 255, 255));
        } else if (this.tapCount >= 9) {
            fillScreenRect(10, 144, 220, 44, Color.rgb(0,0,0));
            drawColoredText2("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。", 152, Color.rgb(255, 255, 255));
        }

        for(int slot = 0; slot < 9; ++slot) {
            int x = this.colorTable[slot][0];
            int y = this.colorTable[slot][1];
            int taps = this.tapCount;
            int left = x - 5;
            int top = y - 5;
            // Each target is a 10 px square centred on its colorTable point. Untapped targets are
            // drawn as an outline; tapped ones are filled yellow.
            if (slot >= taps) {
                drawRect(left, top, 10, 10, Color.rgb(255, 255, 255));
            } else {
                fillScreenRect(left, top, 10, 10, Color.rgb(255, 255, 0));
            }

            String number = "" + (slot + 1);
            drawColoredText(number, x - 3, y + 8, Color.rgb(255, 255, 255));
        }
    }

    private void drawPanel(int x, int y, int w, int h, boolean dark) {
        if (monochromePanels) {
            if (dark) {
                fillScreenRect(x, y, w, h, Color.rgb(255, 255, 0));
            } else {
                fillScreenRect(x, y, w, h, Color.rgb(0,0,0));
                int w1 = w - 1;
                int h1 = h - 1;
                for(int i = 0; i < h1; ++i) {
                    // h must be at least 3 here as well. The gray runs from 238 at the top to 183
                    // at the bottom (11900 / 50 to 11900 / 65).
                    int c = 15 * i / (h1 - 1);
                    c = 50 + c;
                    c = 11900 / c;
                    fillScreenRect(x, y + i, w1, 1, Color.rgb(c, c, c));
                }
            }
        } else if (dark) {
            fillScreenRect(x, y, w, h, Color.rgb(255, 255, 0));
        } else {
            fillScreenRect(x, y, w, h, Color.rgb(0,0,0));
            int w1 = w - 1;
            int h1 = h - 1;
            for(int i = 0; i < h1; ++i) {
                // c runs from 50 to 85, giving rgb(80,160,255) at the top fading to rgb(47,94,150)
                // at the bottom.
                int c = 50 + 35 * i / (h1 - 1);
                fillScreenRect(x, y + i, w1, 1, Color.rgb(4000 / c, 8000 / c, 12750 / c));
            }
        }
    }

    private void fillRect(int x, int y, int w, int h, int color) {
        display.setColor(color);
        display.fillRect(x, y, w, h);
    }

    private String orientationLabel(int rotation) {
        String text = "画面\n回転";
        switch (rotation) {
            case 1:
                text = "向き\n(横)";
                break;
            case 2:
                text = "向き\n(縦)";
                break;
            case 6:
                text = " 向き\n(自動)";
                break;
        }

        return text;
    }

    private void expireTimers(long now) {
        for(int slot = 1; slot < 26; ++slot) {
            // A zero key means no timer. The break handles at most one expired slot per call,
            // leaving the rest for later calls. Slot 0 is never checked, and slots up to 25 keep
            // the bit shift inside an int.
            if (hashKeys[slot] != 0L && hashKeys[slot] <= now) {
                this.colLocked[slot] = true;
                this.hashKeys[slot] = 0L;
                this.boardBase &= ~(1 << slot);
                break;
            }
        }
    }

    private void drawIcon(int x, int y, int width, int height, int color) {
        this.drawIconAt(x, y, width, height, color, 0);
    }

    private void showPopup(int x, int y) {
        this.resetOverlay();

        int val;
        // Once dragging is set, the popup is never drawn again. It also stays hidden while dirty
        // and until alphaValue reaches 3.
        if (this.dragging || this.alphaValue < 3) {
            return;
        }

        if (this.dirty) {
            return;
        }

        // The message and start time are picked only on the first call. Later calls redraw the
        // same notice, and the 8-second limit in checkTimeout2 counts from here.
        if (!this.confirmPending) {
            this.confirmPending = true;
            val = this.bestMoves;
            int remainder = val % 10;
            int digit = val % 10;
            // For a negative bestMoves the remainder is negative and gets flipped, so messageIndex
            // is always even, 0 to 18. For example, 47 gives 14 and -23 gives 6. The even entry is
            // the notice text, and the next entry is the link that checkTimeout2 opens.
            if (remainder <= 0) digit = -digit;
            this.messageIndex = digit * 2;
            this.deadlineMillis = System.currentTimeMillis();
        }

        val = display.getFontSize();
        display.setFontSize(12);
        String msg = this.messages[this.messageIndex];

        int lineCount = 0;
        for(int i = 0; i < msg.length(); ++i) {
            if (msg.charAt(i) == '\n') {
                ++lineCount;
            }
        }

        int boxWidth = this.textWidth(msg) + 24;
        // Each text line takes 16 px. A message with one '\n' gets a 64 px high box, 24 px wider
        // than its text.
        int boxHeight = 32 + (lineCount + 1) * 16;

        fillScreenRect(x, y, boxWidth, boxHeight, Color.argb(176,0,0,0));
        // The box bounds are kept so that checkTimeout2 can hit-test a tap against them.
        this.boardLeft2 = x;
        this.dialogY = y;
        this.dialogW = boxWidth;
        this.alphaLevel = boxHeight;
        drawColoredText("ミニお知らせ", x + 8, y + 6, Color.rgb(255,255,0));
        drawColoredText(this.messages[this.messageIndex], x + 12, y + 24, Color.rgb(255,255,255));
        // Restores the caller's font size, which was switched to 12 above.
        display.setFontSize(val);
        this.checkEnabled = true;
    }

    private void drawLabeledButton(String text, String subText, int x, int y, int w, int h, int fontSize, boolean selected) {
        int savedSize = display.getFontSize();
        display.setFontSize(fontSize);
        int mainWidth = measureText(text);
        drawPanel(x, y, w, h, selected);
        // Without a sub-label the text is centred. With one, the main text sits 8 px from the left
        // edge and the sub-label 8 px from the right edge.
        if (subText == null) {
            int textX = x + (w - mainWidth) / 2;
            int textY = y + (h - fontSize) / 2;
            if (selected) {
                drawTextAt(text, textX, textY, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(text, textX, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            int subWidth = measureText(subText);
            if (selected) {
                int textY = y + (h - fontSize) / 2;
                drawTextAt(text, x + 8, textY, Color.rgb(0, 0, 0));
                drawTextAt(subText, x + w - subWidth - 8, textY, Color.rgb(0, 0, 0));
            } else {
                int textY = y + (h - fontSize) / 2;
                drawOutlinedText(text, x + 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(subText, x + w - subWidth - 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }
        display.setFontSize(savedSize);
    }

    private void fillScreenRect(int x, int y, int w, int h, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, w, h);
    }

    private int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        // Dividing first keeps the magnitude at or below about 21.5 million, so negating never
        // overflows. The result is 0 to bound-1; for example, -12345 becomes 123, which is 3 for
        // bound 10.
        int value = random.nextInt() / 100;
        return (value < 0 ? value * -1 : value) % bound;
    }

    private void openUrl(String url) {
        // An empty string opens nothing.
        if (url.length() <= 0) {
            return;
        }
        String target = replaceText(url, "//pt.gamehouse.example/", "//android.gamehouse.example/app/");
        Uri uri = Uri.parse(target.equals("http://android.gamehouse.example/") || target.equals("https://android.gamehouse.example/")
                ? "https://gamehouse.example/" : target);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        activity.startActivity(intent);
    }

    private void setSoftKeys(String left, String right) {
        leftSoftLabel = left;
        this.rightSoftLabel = right;
        setStatusText(1, left);
        setStatusText(2, right);
        flushPendingDraws();
    }

    private void drawIconAt(int x, int y, int width, int direction, int offsetX, int offsetY) {
        boolean highlighted;
        if (!arrowsActive && !finished2 && !cleared) {
            highlighted = false;
        } else {
            highlighted = true;
        }
        int state = this.gameState;
        if (state == 4 || state == 5 || state == 12) {
            highlighted = true;
        }
        // Direction 0 draws arrow 3 twenty px to the left, and 1 draws arrow 4. Other values draw
        // nothing.
        if (direction != 0) {
            if (direction == 1) {
                drawArrow(x + offsetX, y + offsetY - 7, 4, highlighted);
            }
        } else {
            drawArrow(x - 20 + offsetX, y + offsetY - 7, 3, highlighted);
        }
    }

    private void unusedHook() {
    }

    private void drawEntry(int id, boolean selected) {
        int index = this.findHitSlot(id);
        if (index == -1) {
            Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.buttonCount);
        } else {
            this.drawLabeledButton(this.buttonLabels[index], this.labels[index], this.areaX[index], this.areaY[index], this.areaW[index], this.areaH[index], this.buttonStates[index], selected);
        }
    }

    private void drawTextLine(String text, int x, int y, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, textWidth(text), painter.getFontSize());
    }

    private boolean chancePercent(int percent) {
        // 0 never succeeds; 100 or more always does.
        return this.randomBelow(100) < percent;
    }
}

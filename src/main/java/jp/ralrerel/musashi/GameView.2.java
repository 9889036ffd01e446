package jp.ralrerel.musashi;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean softKey4Changed;
    private int touchColumn;
    private int scrollPosition;
    private int frameCounter;
    private boolean paused;
    private Sprite backgroundImage;
    private int touchRow;
    private int waitTicks;
    private int blinkTimer;
    private boolean soundLoaded;
    private Sprite titleImage;
    private int selectedColumn;
    private boolean dataLoaded;
    private int animationStep;
    private boolean redrawRequested;
    private Sprite pieceImage;
    private int selectedRow;
    private int turnCount;
    private int scoreValue;
    private boolean saveRequested;
    private Sprite boardImage;
    private boolean selectionLocked;
    private int stageIndex;
    private int nextState;
    private int timerCount;
    private int hitResult;
    private boolean moveConfirmed;
    private int messageTimer;
    private Sprite iconImage;
    private boolean pieceHeld;
    private boolean connecting;
    private boolean inputBlocked;
    private boolean longPressPending;
    private boolean softKeysFixed;
    private int loadProgress;
    private int previousState;
    private int keyCode;
    private int soundVolume;
    private int effectLevel;
    private boolean keyPressed;
    SoundPlayer soundPlayer;
    private boolean exitRequested;
    private int playerIndex;
    Sprite topMarkImage;
    Sprite sideMarkImage;
    private GameEngine painter;
    private int buttonCount;
    public int configFlags;
    private boolean dragEnabled;
    private boolean dialogOpen;
    private int nameSetIndex;
    private int windowX;
    private int messageBoxX;
    private int windowY;
    private int messageBoxY;
    private int windowWidth;
    private boolean menuOpen;
    private int messageBoxWidth;
    private int windowHeight;
    private float scaleFactor;
    private boolean initialized;
    private int levelIndex;
    private int resultValue;
    private int messageBoxHeight;
    private boolean showTopMark;
    private int hintCount;
    private boolean messageShown;
    private boolean showSideMark;
    private boolean touchMode;
    private boolean gameOver;
    private boolean menuDirty;
    private boolean endKeyHidden;
    private boolean pieceSelected;
    private boolean animating;
    private boolean dragMoved;
    private int pickedColumn;
    private boolean messageVisible;
    private boolean confirmOpen;
    private boolean highlightEnabled;
    private int pickedRow;
    private boolean listStyle;
    private int menuOwnerState;
    private int heldPiece;
    private boolean panelStyle;
    private int menuItemCount;
    private boolean vibrationEnabled;
    private int menuX;
    private int menuY;
    private int highlightedIndex;
    private boolean networkBusy;
    private int menuWidth;
    private int menuRowSpacing;
    private byte colorIndex;
    private int menuScroll;
    private boolean leftLabelChanged;
    private boolean rightLabelChanged;
    private boolean softKey1Changed;
    private boolean softKey2Changed;
    private int savedStateCount;
    private boolean secondItemEnabled;
    private boolean softKey3Changed;
    private String indent = "\u3000\u3000";
    private int[][] board;
    private int[][] moveTable;
    private int[][] scoreTable;
    private byte[][][] savedBoards;
    private byte[] historyFirst;
    private byte[] historySecond;
    private byte[] historyThird;
    private byte[] historyFourth;
    private int screenState;
    private int[] stageScores;
    private final int[][] selectableCells;
    private final int[][] directionTable;
    private int[][] pathTable;
    private int[][] markTable;
    private byte[][][] stageBoards;
    private int[] wins;
    private int[] losses;
    private final String[] menuLabels;
    private final String[][] playerNames;
    private int recordCount;
    private int[] horizontalCurve;
    private int[] verticalCurve;
    private StringBuffer leftLabel;
    private StringBuffer rightLabel;
    private boolean[] touchActive;
    private boolean[] touchHeld;
    private boolean[] touchMoved;
    private int[] touchTargets;
    private int[] touchX;
    private int[] touchY;
    private int[] buttonIds;
    private boolean[] menuItemEnabled;
    private int[] buttonX;
    private int[] buttonY;
    private String[] buttonLabels;
    private String[] defaultButtonLabels;
    private int[] buttonWidths;
    private int[] buttonHeights;
    final int[][] buttonAreas;

    private void drawMenu(String[] items, int x, int y, int cursor, boolean[] enabled, int cursorOffset) {
        int length = items.length;
        int screenState = this.screenState;
        if (screenState != 0) {
            int left = x + 20;
            int top = y + 7;
            int width = maxTextWidth(items);
            int rowHeight = menuRowHeight();
            if (screenState != 1) {
                setupMenu(left, top, width, rowHeight, length, true, true, true);
            } else {
                // State 1 reads enabled[0..4], so callers in that state must pass an array of at
                // least five flags. Other nonzero states enable every item. State 0 disables the
                // second item when secondItemEnabled is false.
                setupMenuWithFlags(left, top, width, rowHeight, length, enabled[0], enabled[1], enabled[2], enabled[3], enabled[4]);
            }
        } else {
            setupMenu(x + 20, y + 7, maxTextWidth(items), menuRowHeight(), length, true, secondItemEnabled, true);
        }
        for (int index = 0; index < length; index++) {
            int offset = textOffset(6);
            if (listStyle || panelStyle) {
                // y has already advanced by one row height per item, so the panel strip and
                // highlight box follow the current row.
                fillBox(x + 6, y + 6, windowWidth - 12, 26, Color.rgb(51, 51, 51));
            }
            if (enabled != null && !enabled[index]) {
                drawMenuText(items[index], x + 36 - 12, y + offset + 7, false);
            } else {
                drawMenuText(items[index], x + 36 - 12, y + offset + 7, true);
            }
            if (index == cursor) {
                drawCursor(x + 10 + cursorOffset, y + offset + 7);
            }
            if (selectedMenuIndex() == index) {
                int boxX;
                int boxY;
                int boxWidth;
                int boxHeight;
                if (!listStyle && !panelStyle) {
                    boxX = x + 36 - 12 - 2;
                    boxY = y + offset + 7 - 1;
                    boxWidth = maxTextWidth(items) + 4;
                    boxHeight = painter.fontHeight() + 2;
                } else {
                    boxX = x + 6;
                    boxY = y + 6;
                    boxWidth = windowWidth - 12;
                    boxHeight = 26;
                }
                // The selected item is drawn twice: first normally, then in black on a yellow box
                // laid over it.
                fillBox(boxX, boxY, boxWidth, boxHeight, Color.rgb(255, 255, 0));
                drawText(items[index], x + 36 - 12, offset + y + 7, Color.rgb(0, 0, 0));
            }
            y += menuRowHeight();
        }
        // The top mark is a one-shot flag, so every menu draw clears it.
        showTopMark = false;
    }

    private void drawRecordRow(int index, int row) {
        // Record rows are 16 apart from y 62.
        int y = row * 16 + 62;
        String ratio;
        if (wins[index] + losses[index] > 0) {
            int winCount = wins[index];
            // Integer division, so the whole part is 1 only when there are no losses and 0
            // otherwise.
            int whole = winCount / (losses[index] + winCount);
            int won = wins[index];
            // Thousandths of the win ratio, padded to three digits. 3 wins and 1 loss give 3000/4
            // = 750, so "0.750". 5 wins and 0 losses give 1000 % 1000 = 0, so "1.000".
            ratio = whole + "." + padNumber(won * 1000 / (won + losses[index]) % 1000, 3);
        } else {
            ratio = "-.---";
        }
        int rgb;
        if (highlightedIndex == index && highlightEnabled) {
            // Names wrap every ten entries, so index 12 shows the name at 2.
            drawText(playerNames[nameSetIndex][index % 10], 20, y, Color.rgb(255, 255, 0));
            drawRightAlignedText(wins[index] + "\u52dd", 150, y, Color.rgb(255, 255, 0));
            drawRightAlignedText(losses[index] + "\u6557", 182, y, Color.rgb(255, 255, 0));
            rgb = Color.rgb(255, 255, 0);
        } else {
            drawText(playerNames[nameSetIndex][index % 10], 20, y, Color.rgb(255, 255, 255));
            drawRightAlignedText(wins[index] + "\u52dd", 150, y, Color.rgb(255, 255, 255));
            drawRightAlignedText(losses[index] + "\u6557", 182, y, Color.rgb(255, 255, 255));
            rgb = Color.rgb(255, 255, 255);
        }
        drawRightAlignedText(ratio, 220, y, rgb);
    }

    // Builds a code from random digits and the value, framed by a digit-sum checksum.
    private String generateCode(int value) {
        Random random = new Random();
        // nextInt() can be negative, so these remainders can be negative too; the sign is removed
        // below rather than by the modulo.
        int multiplier = random.nextInt() / 10 % 9;
        int offset = random.nextInt() / 10 % 90;
        int leadDigit = random.nextInt() / 10 % 10;
        int tailDigit = random.nextInt() / 10 % 10;
        if (multiplier < 0) {
            multiplier *= -1;
        }
        if (offset < 0) {
            offset *= -1;
        }
        int tail = tailDigit < 0 ? tailDigit * -1 : tailDigit;
        multiplier++;
        offset += 10;
        // Multiplier is always 1..9 and offset always 10..99, so the code has a fixed layout: one
        // lead digit, one multiplier digit, the encoded value, two offset digits and one tail
        // digit. Only the encoded part varies in length.
        int encoded = (value * 2 + offset) * multiplier;
        String s = "" + (leadDigit < 0 ? leadDigit * -1 : leadDigit);
        String s1 = s + multiplier;
        String s2 = s1 + encoded;
        String s3 = s2 + offset;
        String code = s3 + tail;
        int digitSum = 0;
        // Every character is counted as a digit (char minus '0'). For value 5 with lead 3,
        // multiplier 2, offset 10 and tail 4: encoded is (10+10)*2 = 40, code "3240104", sum 14,
        // result "4DY3240104XU1".
        for (int pos = 0; pos < code.length(); pos++) {
            digitSum += code.charAt(pos) - 48;
        }
        return digitSum % 10 + "DY" + code + "XU" + digitSum / 10;
    }

    // Subtracts an offset interpolated between the three curve points at 40, 120 and 200.
    private int adjustX(int value) {
        // Piecewise linear: curve[0] up to 40, blending to curve[1] at 120, then to curve[2] at
        // 200 and beyond. With curve {4, 8, 0} and value 80: (8*40 + 4*40)/80 = 6, so 74 is
        // returned. Division truncates toward zero.
        int shift;
        if (value < 40) {
            shift = horizontalCurve[0];
        } else {
            int first;
            int second;
            int weight;
            if (value < 120) {
                int[] curve = horizontalCurve;
                first = curve[1] * (value - 40);
                second = curve[0];
                weight = 120 - value;
                shift = (first + second * weight) / 80;
            } else if (value >= 200) {
                shift = horizontalCurve[2];
            } else {
                int[] curve = horizontalCurve;
                first = curve[1] * (200 - value);
                second = curve[2];
                weight = value - 120;
                shift = (first + second * weight) / 80;
            }
        }
        return value - shift;
    }

    private void handleTouchRelease(int rawX, int rawY, int pointer) {
        int x = toLogicalX(rawX);
        int y = toLogicalY(rawY);
        // In touch mode x is clamped to the 240-wide logical screen (0..239); y is never clamped.
        if (touchMode) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        touchX[pointer] = x;
        touchY[pointer] = y;
        touchMoved[pointer] = false;
        longPressPending = false;
        if (pointer == 0) {
            onPrimaryRelease();
        }
        // Conditions are evaluated left to right, so checkBoardTouch runs only for pointer 0 with
        // no animation, confirm, dialog or menu open. On this path handleTap is skipped and
        // touchHeld and dragMoved keep their values.
        if (!animating && !confirmOpen && !dialogOpen && !menuOpen && pointer == 0 && checkBoardTouch(touchX[pointer], touchY[pointer], dragEnabled) && touchTargets[pointer] == -1) {
            touchActive[pointer] = false;
            return;
        }
        handleTap(touchX[pointer], touchY[pointer], pointer);
        touchHeld[pointer] = false;
        touchActive[pointer] = false;
        dragMoved = false;
    }

    private void idleStep() {}

    private void setupMenuWithFlags(int x, int y, int width, int rowHeight, int count, boolean enabled0, boolean enabled1, boolean enabled2, boolean enabled3, boolean enabled4) {
        menuOwnerState = screenState;
        this.menuX = x;
        this.menuY = y;
        this.menuWidth = width;
        this.menuRowSpacing = rowHeight;
        this.menuItemCount = count;
        // Items beyond the fifth keep the default true. menuItemEnabled must hold at least count
        // entries.
        for (int index = 0; index < count; index++) {
            menuItemEnabled[index] = true;
        }
        if (count > 0) {
            menuItemEnabled[0] = enabled0;
        }
        if (1 < count) {
            menuItemEnabled[1] = enabled1;
        }
        if (2 < count) {
            menuItemEnabled[2] = enabled2;
        }
        if (3 < count) {
            menuItemEnabled[3] = enabled3;
        }
        if (4 < count) {
            menuItemEnabled[4] = enabled4;
        }
        refreshMenu();
    }

    private void drawWindow(int x, int y, int width, int height) {
        int rgb;
        int dark = rgb = Color.rgb(32, 32, 32);
        fillRoundRect(x, y, width, height, rgb);
        fillRoundRect(x + 1, y + 1, width - 2, height - 2, Color.rgb(255, 255, 255));
        fillRoundRect(x + 2, y + 2, width - 4, height - 4, dark);
        int innerWidth = width - 6;
        int innerHeight = height - 8;
        // Band height grows with the window so there are at most about 40 bands. For height 100:
        // inner 92, band 3, 30 bands. Below height 9 no band is drawn.
        int band = innerHeight / 40 + 1;
        int bands = innerHeight / band;
        int left = x + 4;
        // Start and end colours are equal, so every band gets the same colour.
        int[] startColor = {0, 0, 0};
        int[] endColor = {0, 0, 0};
        int top = y + 3;
        for (int step = 0; step < bands; step++) {
            int red = startColor[0];
            int r = red + (endColor[0] - red) * step / bands;
            int green = startColor[1];
            int g = green + (endColor[1] - green) * step / bands;
            int blue = startColor[2];
            int bandColor = Color.rgb(r, g, blue + (endColor[2] - blue) * step / bands);
            if (step == 0) {
                fillBox(left + 1, top, innerWidth - 2, 1, bandColor);
                top++;
            }
            fillBox(left, top, innerWidth, band, bandColor);
            top += band;
            if (step == bands - 1) {
                // Covers rows the whole bands did not fill. For height 100: 100 - 90 - 7 = 3, so
                // two extra rows are drawn before the bottom edge row.
                int rest = height - bands * band - 7;
                if (rest > 1) {
                    int fill = rest - 1;
                    fillBox(left, top, innerWidth, fill, bandColor);
                    top += fill;
                }
                fillBox(left + 1, top, innerWidth - 2, 1, bandColor);
            }
        }
        // The marks are one-shot: each is drawn once and its flag cleared.
        if (showTopMark) {
            showTopMark = false;
            painter.drawRegion(topMarkImage, x + width - 28, y, 0, 0, 22, 5);
        }
        if (showSideMark) {
            showSideMark = false;
            painter.drawImage(sideMarkImage, x + width - 2, height / 2 + y - 3);
        }
        // Window geometry is kept for later drawing; drawMenu uses windowWidth for the highlight
        // strip.
        windowX = x;
        this.windowY = y;
        windowWidth = width;
        windowHeight = height;
    }

    private void fillPlainRect(int x, int y, int width, int height, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, width, height);
    }

    private byte[] readAll(InputStream stream) throws IOException {
        byte[] buffer = new byte[65535];
        int total = 0;
        while (true) {
            // Once the buffer is full the length passed is 0, read returns 0 and the loop ends.
            // Input is therefore cut at 65535 bytes. End of stream (-1) ends it the same way.
            int read = stream.read(buffer, total, 65535 - total);
            if (read <= 0) {
                // The result is trimmed to the bytes actually read; an empty stream gives a
                // zero-length array.
                byte[] result = new byte[total];
                System.arraycopy(buffer, 0, result, 0, total);
                return result;
            }
            total += read;
        }
    }

    // Subtracts an offset interpolated between the three curve points at 40, 120 and 200.
    private int adjustY(int value) {
        int shift;
        if (value < 40) {
            shift = verticalCurve[0];
        } else {
            int first;
            int second;
            int weight;
            if (value < 120) {
                int[] curve = verticalCurve;
                first = curve[1] * (value - 40);
                second = curve[0];
                weight = 120 - value;
                shift = (first + second * weight) / 80;
            } else if (value >= 200) {
                shift = verticalCurve[2];
            } else {
                int[] curve = verticalCurve;
                first = curve[1] * (200 - value);
                second = curve[2];
                weight = value - 120;
                shift = (first + second * weight) / 80;
            }
        }
        return value - shift;
    }

    private void playSelectSound() {
        playEffect(0, effectLevel * 20);
    }

    // Stores the current board and four state values as the next history entry.
    private void pushHistory(int[] values) {
        // Only the 7x5 board area is saved, and each cell is narrowed to a byte. values needs at
        // least four entries.
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 5; column++) {
                savedBoards[this.savedStateCount][row][column] = (byte) board[row][column];
            }
        }
        byte[] first = historyFirst;
        int count = this.savedStateCount;
        first[count] = (byte) values[0];
        historySecond[count] = (byte) values[1];
        historyThird[count] = (byte) values[2];
        historyFourth[count] = (byte) values[3];
        // The count has no bound check, so the caller must keep savedStateCount below the length
        // of the history arrays.
        this.savedStateCount = count + 1;
    }

    private int maxTextWidth(String[] items) {
        // An empty item array gives width 0.
        int widest = 0;
        for (int index = 0; index < items.length; index++) {
            if (widest <= painter.stringWidth(items[index])) {
                widest = painter.stringWidth(items[index]);
            }
        }
        return widest;
    }

    private void drawFrame(int x, int y, int width, int height) {
        if (!listStyle && !panelStyle) {
            drawWindow(x, y, width, height);
            return;
        }
        drawFlatWindow(x, y, width, height);
    }

    private void drawShadowedText(String s, int x, int y, int color, int shadowColor) {
        // Shadow first, one pixel down and right, so the main text is drawn over it.
        drawText(s, x + 1, y + 1, shadowColor);
        drawText(s, x, y, color);
    }

    private int findButtonIndex(int id) {
        for (int index = 0; index < buttonCount; index++) {
            if (buttonIds[index] == id) {
                return index;
            }
        }
        // Only the first buttonCount entries are searched; -1 means the id is not present.
        return -1;
    }

    private String fetchText(String url) {
        // The flag is appended only when the URL already has a query; URLs without "?" are fetched
        // unchanged.
        byte[] bytes = downloadBytes(url.indexOf("?") >= 0 ? url + "&android=on" : url);
        try {
            // Decoded as Shift_JIS with CRs removed, so lines end in "\n" alone. Any failure here,
            // including a null byte array, gives an empty string.
            return replaceText(new String(bytes, 0, bytes.length, "SJIS"), "\r", "");
        } catch (Exception e) {
            return "";
        }
    }

    private void playConfirmSound() {
        playEffect(2, effectLevel * 10);
    }

    private void setSoftKeyLabels(String s, String s1, String s2, String s3) {
        // Labels are left alone in fixed list or panel style, in state -4, and in touch mode with
        // config bit 2 set, except in the listed states.
        if (softKeysFixed && (listStyle || panelStyle)) {
            return;
        }
        int screenState = this.screenState;
        if (screenState == -4) {
            return;
        }
        if (!listStyle && touchMode && (configFlags & 2) != 0 && screenState != -10399 && screenState != 0 && screenState != 4 && screenState != 5) {
            return;
        }
        // Slots 7 to 10 hold the four soft keys. Each flag records whether its label changed.
        softKey1Changed = setSoftKeyLabel(7, s);
        softKey2Changed = setSoftKeyLabel(8, s1);
        softKey3Changed = setSoftKeyLabel(9, s2);
        softKey4Changed = setSoftKeyLabel(10, s3);
        redrawSoftKeys();
    }

    private void updateSoftKeys() {
        if (screenState != 101) {
            setSoftKeyLabels("", "", "", "");
        } else {
            setSoftKeyLabels("\u6700\u521d\n\u304b\u3089", "\u4fdd\u5b58\n\u7d99\u7d9a", "\u6b66\u8535\n\u5909\u66f4",
                    "\u6355\u308a\u624b\n \u5909\u66f4");
        }
    }

    private void drawYesNoDialog(int x, int y, int width, int height, boolean yesSelected) {
        drawWindow(x, y, width, height);
        int buttonY;
        if (yesSelected) {
            buttonY = y + height - 20;
            // Both buttons sit at fixed x 80 and 132 whatever the dialog x, one row above the
            // bottom edge.
            drawHighlightedText("\u306f\u3044", 80, buttonY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
            drawText("\u3044\u3044\u3048", 132, buttonY, Color.rgb(255, 255, 255));
        } else {
            buttonY = y + height - 20;
            drawText("\u306f\u3044", 80, buttonY, Color.rgb(255, 255, 255));
            drawHighlightedText("\u3044\u3044\u3048", 132, buttonY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
        }
        // Touch areas are replaced; area 0 is yes and area 1 is no.
        clearTouchAreas();
        addTouchArea(80, buttonY, 0);
        addTouchArea(132, buttonY, 1);
    }

    private void fillRoundRect(int x, int y, int width, int height, int color) {
        int left = x + 2;
        int topWidth = width - 2;
        // The top and bottom rows are shorter than the body, which cuts the corners.
        fillBox(left, y, topWidth, 1, color);
        int bodyX = left - 1;
        int bodyY = y + 1;
        int bodyWidth = topWidth + 2;
        int bodyHeight = height - 2;
        fillBox(bodyX, bodyY, bodyWidth, bodyHeight, color);
        fillBox(bodyX + 1, bodyY + bodyHeight, bodyWidth - 2, 1, color);
    }

    private int hitTestIfActive(int x, int y, int pointer) {
        if (!touchActive[pointer]) {
            // Inactive pointers never hit anything.
            return -1;
        }
        return hitTest(x, y, pointer);
    }

    private int itemTop(int index) {
        // Rows are 32 apart from 78, so index 2 starts at 142.
        return index * 32 + 78;
    }

    private void updateSound(boolean enabled) {
        int volume = soundVolume;
        // A volume of zero stops playback even when enabled. Volume is scaled by 20 for the
        // player.
        if (volume > 0 && enabled) {
            soundPlayer.setVolume(volume * 20);
            soundPlayer.play();
        } else {
            soundPlayer.stop();
        }
    }

    private void setSideLabel(int side, String s) {
        String label = formatLabel(side, resolveLabel(side, s));
        int buttonIndex;
        if (side != 1) {
            // Only sides 1 (button 5) and 2 (button 6) are handled. An unchanged label returns
            // early.
            if (side != 2 || rightLabel.toString().equals(label)) {
                return;
            }
            rightLabel = new StringBuffer(label);
            rightLabelChanged = true;
            buttonIndex = 6;
            // With no matching button the new label is still stored and marked changed, but no
            // button is updated.
            if (findButtonIndex(6) < 0) {
                return;
            }
            if (!label.equals("")) {
                setButtonVisible(buttonIndex, true);
                setButtonLabel(buttonIndex, label);
                return;
            }
        } else {
            if (leftLabel.toString().equals(label)) {
                return;
            }
            leftLabel = new StringBuffer(label);
            leftLabelChanged = true;
            buttonIndex = 5;
            if (findButtonIndex(5) < 0) {
                return;
            }
            if (!label.equals("")) {
                setButtonVisible(buttonIndex, true);
                setButtonLabel(buttonIndex, label);
                return;
            }
        }
        // An empty label hides the button instead of showing blank text.
        setButtonVisible(buttonIndex, false);
    }

    private boolean handleBoardTap(int x, int y, boolean enabled) {
        if (!enabled) {
            return false;
        }
        // Cleared first so that callers see -1 when the tap lands on no cell.
        touchColumn = -1;
        touchRow = -1;
        if (screenState != 101 || inputBlocked) {
            return false;
        }
        if (locateCell(x, y)) {
            int[][] cells = this.selectableCells;
            int row = touchRow;
            int[] rowCells = cells[row];
            int column = touchColumn;
            // Only cells marked 1 in selectableCells can be picked. While selectionLocked is set
            // the pick is recorded, but the current selection stays unchanged.
            if (rowCells[column] == 1) {
                pickedColumn = column;
                pickedRow = row;
                pieceSelected = true;
                if (!selectionLocked) {
                    moveConfirmed = false;
                    // startAction(1) runs only when no piece is held (heldPiece -1).
                    if (heldPiece == -1) {
                        startAction(1);
                        pieceHeld = false;
                    } else {
                        pieceHeld = true;
                    }
                    selectedColumn = touchColumn;
                    selectedRow = touchRow;
                }
            }
        }
        // Returns true for any tap while enabled in state 101 and unblocked, whether or not a cell
        // was picked.
        return true;
    }

    private void drawConfirmDialog(int x, int y, int width, int height, boolean yesSelected) {
        if (!listStyle && !panelStyle) {
            drawYesNoDialog(x, y, width, height, yesSelected);
            return;
        }
        drawFlatYesNoDialog(x, y, width, height, yesSelected);
    }

    private void showMessage(String s, int x, int y) {
        messageShown = true;
        // The right-side label is set unless the end key is hidden.
        if (!endKeyHidden) {
            setSideLabel(2, "\u7d42\u4e86");
            redrawLabels();
        }
        int lineBreaks = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            if (s.charAt(pos) == '\n') {
                lineBreaks++;
            }
        }
        int left = (240 - textWidth(s)) / 2 - 12;
        messageBoxX = left;
        messageBoxY = 142;
        // Width is textWidth + 24, centred on the 240-wide screen. Text width 120 gives left 48
        // and width 144. Height is 16 per line plus 14, so two lines give 46.
        drawMessageBox(left, 142, messageBoxWidth = 240 - left * 2, messageBoxHeight = (lineBreaks + 1) * 16 + 14);
        drawCenteredText(s, 150, Color.rgb(255, 255, 255));
    }
}

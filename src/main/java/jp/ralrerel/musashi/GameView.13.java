package jp.ralrerel.musashi;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.util.Calendar;

/**
 * Holds the game state and layout, and draws through the shared static display and the painter.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private boolean spareFlag;
    private int cellCount;
    private int scrollOffset;
    private boolean isAnimating;
    private int selectedIndex;
    private boolean hasPendingAction;
    private int cursorStep;
    private int gamePhase;
    private int selectY;
    private boolean paused;
    private boolean resumeFlag;
    private int selectX;
    private String dialogText;
    private long lastLeftTime;
    private int fontSize2;
    private Sprite andYBase2Image;
    private int rowSpacing;
    private int bonusAmount;
    private int bonusCount;
    private boolean dirty;
    Asset primaryAsset;
    private int itemIndex;
    Asset secondaryAsset;
    Sprite bitmap2;
    Sprite bufferPiece;
    private int boardLeft;
    public int bestScore2;
    private int boardTop;
    private int playLevel;
    private GameEngine painter;
    private int dragging2;
    public int configFlags;
    private int viewWidth;
    private int endTime;
    private boolean animating3;
    private int boardWidth;
    private int boardHeight;
    private int playSpeed;
    private boolean has10Key;
    private int cellHeight;
    private float scaleFactor;
    private boolean dragging;
    private int dragPixels;
    private int zoomLevel;
    private int buttonCount;
    private int turnIndex;
    private boolean clockMasked;
    private int gameMode;
    private boolean clampBounds;
    private boolean animating2;
    private int cursorX;
    private boolean fullScreen;
    private Sprite bitmap3;
    private int cursorY;
    private boolean optionOneHidden;
    private int gameState2;
    private boolean optionOneBlocked;
    private int accumulator;
    private int animFrame2;
    private boolean confirmPending;
    private boolean confirmPending2;
    private boolean finishedFlag;
    private boolean confirmed;
    private boolean startedFlag;
    private boolean cancelled;
    private int animStep;
    private int extra;
    private int activeRow;
    private boolean boardChanged;
    private boolean touchActive;
    private boolean keyHeld;
    private int moveLimitLeft;
    private int alphaLevel;
    private int spareInt;
    private int answerCount2;
    private long startTime;
    private boolean menuOpen;
    private int answerCount3;
    private byte dirtyMask;
    private int currentBoard;
    private boolean bonusEnabled2;
    private long lastTouchTime;
    private int frameCounter;
    private int tickCount;
    private byte colorTone;
    private int scrollSpeed;
    private boolean needsLayout;
    private boolean resumed;
    private long lastFrameTime;
    private int blinkTimer;
    private byte formatByte;
    private boolean soundReady;
    private int answerCount;
    private byte versionByte;
    private int lastKey;
    private boolean enhancedMode;
    private int depthLimit;
    private boolean bonusFlag;
    private int moveCount;
    private boolean optionFlag;
    private boolean isZipped;
    private byte[][][] boardHistory;
    private byte[] boardBytes;
    private byte[] dataBytes;
    private byte[] encodedBytes;
    private byte[] cacheBytes;
    private int[][] records;
    private int[] recordTotals;
    private int[] recordScores;
    private int[] playerTypes;
    private int[][] boardCells;
    private int[][] boardMarks;
    private byte[][][] markHistory;
    private boolean[] bonusEnabled;
    private int[] moveListX;
    private int[] moveListY;
    private final String[] descLines;
    private int cellTop;
    private StringBuffer logBuffer;
    private StringBuffer textBuffer;
    private boolean[] scaledFlags;
    private int[] scaledX;
    private int[] scaledY;
    private int[] scaledWidth;
    private int[] scaledHeight;
    private int[] cellWidth;
    private int[] boxWidth;
    private int[] boxHeight;
    private int[] bonusAmounts;
    private int[] cursorIndex;
    private boolean[] cellEnabled;
    private StringBuffer[] cellLabels;
    private boolean[] itemVisible;
    private int[] menuKinds;
    private String[] messages;

    /**
     * The read order fixes the file layout, so any change must keep the writer in the same order.
     * If a read fails, every field read before it keeps its new value and the rest keep their old
     * ones.
     */
    private void loadSettings() {
        DataInputStream stream = null;
        try {
            int i = 0;
            stream = DataStore.openInput("0", 0);
            dirtyMask = stream.readByte();
            colorTone = stream.readByte();
            formatByte = stream.readByte();
            versionByte = stream.readByte();
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 10; col++) {
                    records[row][col] = stream.readInt();
                }
                recordTotals[row] = stream.readInt();
                recordScores[row] = stream.readInt();
            }
            bonusAmount = stream.readInt();
            bonusCount = stream.readInt();
            playLevel = stream.readInt();
            playSpeed = stream.readInt();
            // These reads only skip reserved ints to keep later fields aligned. The values are
            // overwritten.
            spareInt = stream.readInt();
            spareInt = stream.readInt();
            spareInt = stream.readInt();
            spareInt = stream.readInt();
            optionFlag = stream.readBoolean();
            dirty = stream.readBoolean();
            spareFlag = stream.readBoolean();
            spareFlag = stream.readBoolean();
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    boardCells[row][col] = stream.readInt();
                    boardMarks[row][col] = stream.readInt();
                    // markHistory is read per cell with the step innermost, while boardHistory
                    // below is read step by step. Swapping either loop order would misplace every
                    // byte.
                    for (int step = 0; step < 100; step++) {
                        markHistory[step][row][col] = stream.readByte();
                    }
                }
            }
            for (int step = 0; step < 100; step++) {
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 5; col++) {
                        boardHistory[step][row][col] = stream.readByte();
                    }
                }
                boardBytes[step] = stream.readByte();
                dataBytes[step] = stream.readByte();
                encodedBytes[step] = stream.readByte();
                cacheBytes[step] = stream.readByte();
            }
            moveCount = stream.readInt();
            for (int row = 0; row < 30; row++) {
                moveListX[row] = stream.readInt();
                moveListY[row] = stream.readInt();
            }
            cursorX = stream.readInt();
            cursorY = stream.readInt();
            selectX = stream.readInt();
            selectY = stream.readInt();
            gameMode = stream.readInt();
            turnIndex = stream.readInt();
            playerTypes[0] = stream.readInt();
            playerTypes[1] = stream.readInt();
            gamePhase = stream.readInt();
            spareInt = stream.readInt();
            spareInt = stream.readInt();
            spareInt = stream.readInt();
            finishedFlag = stream.readBoolean();
            bonusEnabled[0] = stream.readBoolean();
            bonusEnabled[1] = stream.readBoolean();
            startedFlag = stream.readBoolean();
            resumeFlag = stream.readBoolean();
            spareFlag = stream.readBoolean();
            answerCount = stream.readInt();
            depthLimit = stream.readInt();
            for (; i < 20; i++) {
                messages[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e1) {}
        }
    }

    /**
     * Returns whether the shown label changed. An unknown slot gives false. Empty text disables
     * the item and reports true only if it was enabled. Other text reports false only when the
     * item was already enabled with the same text.
     */
    private boolean setSlotLabel(int slot, String text) {
        int flagChanged = indexOfSlot(slot);
        boolean flagChanged2 = false;
        if (flagChanged < 0) {
            return false;
        }
        if (!text.equals("")) {
            if (cellEnabled[flagChanged] && text.equals(cellLabels[flagChanged].toString())) {
                flagChanged2 = false;
            } else {
                flagChanged2 = true;
            }
            setItemFlag(slot, true);
            setSlotText(slot, text);
        } else {
            flagChanged2 = cellEnabled[flagChanged];
            setItemFlag(slot, false);
        }
        return flagChanged2;
    }

    private int lookupSlot(int targetIndex) {
        return -1;
    }

    private void drawClock(boolean flagChanged) {
        if (clampBounds) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE.
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        // The hour is padded with a space and the minute with a zero, so 9 hours 5 minutes becomes
        // " 9:05".
        String timeStr = (hour < 10 ? " " : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        synchronized (GameLock.lock) {
            display.lockCanvas();
            // The clock strip is cleared first, so passing false just erases the clock.
            display.drawRegion(andYBase2Image, 240, 0, 0, 0, endTime, 14);
            if (flagChanged) {
                // The text starts half of (endTime - 30) into the strip, which centres a 30-pixel
                // span.
                drawOutlinedText2(clockMasked ? "*LMW*" : timeStr, 240 + (endTime - 30) / 2, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
            display.unlockCanvas();
        }
    }

    private void drawOptionsMenu() {
        drawBackground2();
        drawCenteredMessage("オプション", 15);
        drawOptionRow("音楽", padLeftSpaces(bonusAmount, 4),
                "音楽を鳴らすかと、鳴らす場合の音量設定です。",
                0);
        drawOptionRow("効果音", padLeftSpaces(bonusCount, 4),
                "効果音の音量設定です。",
                1);
        drawOptionRow("77手上限", dirty ? "  入" : "  切",
                "武蔵側が77手以上逃げても勝利としない場合は、「切」にしてください（この場合、捕り手側の勝利成績は残りません）。",
                2);
    }

    private int countChar(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    private void unusedHook() {}

    private void addItem(int kind, int x, int y, int width, int height, boolean flagChanged, String label) {
        // A null label adds nothing, while an empty label still registers a slot.
        if (label == null) {
            return;
        }
        String itemLabel = label;
        int[] offset = getHitEffect(kind, x, y);
        boolean[] flip = new boolean[1];
        int actualKind = kind;
        int actualX = x + offset[0];
        int actualY = y + offset[1];
        actualX = adjustItemY(actualKind, actualX, actualY, flip);
        if (clampBounds && animating2 && !flip[0]) {
            int w;
            Sprite image = selectButtonImage(actualKind);
            if (image == null && width != -1 && height != -1) {
                w = width;
            } else {
                w = image.getWidth();
            }
            // Mirroring swaps the members of each pair, so a button keeps the role of its side
            // after the flip. Kinds 22/24, 25/27 and 28/30 also swap their labels, as "1"/"3",
            // "4"/"6" and "7"/"9".
            switch (actualKind) {
                case 2:
                    itemLabel = label;
                    actualKind = 3;
                    break;
                case 3:
                    itemLabel = label;
                    actualKind = 2;
                    break;
                case 7:
                    if (bonusFlag) {
                        actualKind = 8;
                        break;
                    }
                    break;
                case 8:
                    if (bonusFlag) {
                        actualKind = 7;
                        break;
                    }
                    break;
                case 9:
                    // This reduces to !isZipped && enhancedMode && (configFlags & 4) == 0. In that
                    // case kinds 9 and 10 are not swapped.
                    if (!isZipped && (!enhancedMode || (configFlags & 4) == 0) && enhancedMode) {
                        break;
                    }
                    actualKind = 10;
                    break;
                case 10:
                    if (!isZipped && (!enhancedMode || (configFlags & 4) == 0) && enhancedMode) {
                        break;
                    }
                    actualKind = 9;
                    break;
                case 11:
                    if (paused) {
                        actualKind = 12;
                        break;
                    }
                    break;
                case 12:
                    if (paused) {
                        actualKind = 11;
                        break;
                    }
                    break;
                case 22:
                    itemLabel = "3";
                    actualKind = 24;
                    break;
                case 24:
                    itemLabel = "1";
                    actualKind = 22;
                    break;
                case 25:
                    itemLabel = "6";
                    actualKind = 27;
                    break;
                case 27:
                    itemLabel = "4";
                    actualKind = 25;
                    break;
                case 28:
                    itemLabel = "9";
                    actualKind = 30;
                    break;
                case 30:
                    itemLabel = "7";
                    actualKind = 28;
                    break;
            }
            // The mirror flips within a 240-wide area. For example, x 34 with width 20 becomes 240
            // - 54 = 186.
            int reverseX = 240 - (actualX + w);
            if (bonusEnabled2) {
                if (actualKind == 0 || actualKind == 1) {
                    actualX = reverseX + 12;
                } else {
                    actualX = reverseX;
                }
            } else {
                actualX = reverseX;
            }
        } else {
            itemLabel = label;
        }
        int index = indexOfSlot(actualKind);
        int outW = width;
        int outH = height;
        if (outW == -1 || outH == -1) {
            Sprite btnImage = selectButtonImage(actualKind);
            outW = btnImage.getWidth();
            // Only half the image height is used as the button height.
            outH = btnImage.getHeight() / 2;
        }
        boolean newItem = false;
        // A kind that has no slot yet is appended at dragging2. The counter is raised only after
        // all arrays for that slot are filled.
        if (index == -1) {
            index = dragging2;
            newItem = true;
        }
        // These four arrays keep the position and size before screen scaling. The scaled copies
        // are stored separately below.
        cellWidth[index] = actualX;
        boxWidth[index] = actualY;
        boxHeight[index] = outW;
        bonusAmounts[index] = outH;
        // scale the stored layout to the current screen
        if (!clampBounds && isScaledLayout()) {
            if (actualX < 200) {
                actualX = actualX * getScalePercent() / 100;
            } else {
                // Points at or past x 200 keep their distance from the right edge of a 400-wide
                // layout, scaled by the percentage. For example, viewWidth 400, x 300 and 150
                // percent give 400 - 100 * 150 / 100 = 250.
                actualX = viewWidth - (viewWidth - (actualX - (400 - viewWidth))) * getScalePercent() / 100;
            }
        }
        int drawX = isScaledLayout() && 21 <= actualKind && actualKind <= 30 ? actualX + 2 : actualX;
        actualY -= 132;
        // Y is scaled around row 132. For example, y 200 at 150 percent gives (200 - 132) * 150 /
        // 100 + 132 = 234.
        int drawY = actualY * getScalePercent() / 100 + 132;
        int drawW = scaleByScreen(outW);
        int drawH = scaleByScreen(outH);
        scaledX[index] = drawX;
        scaledY[index] = drawY;
        scaledWidth[index] = drawW;
        scaledHeight[index] = drawH;
        cursorIndex[index] = actualKind;
        cellEnabled[index] = flagChanged;
        cellLabels[index] = new StringBuffer(itemLabel);
        if (newItem) {
            dragging2++;
        }
    }

    private boolean isLocked(int targetIndex) {
        return false;
    }

    private void drawFrameLines(String[] lines, int idx, int viewH, int h, int n, boolean[] flags) {
        // The frame height is one text line per entry plus 11. For example, 3 lines at size 12
        // give 47.
        drawFrameAuto(idx, viewH, n, lines.length * getTextSize() + 11);
        drawStringLines(lines, idx, viewH, h, flags);
    }

    private void drawOptionRow(String label, String value, String desc, int row) {
        // When zeroUnlessActive returns 0, the rows sit at y 36, 54 and 72.
        int y = 36 + row * (18 + zeroUnlessActive(10));
        drawColoredText(label, 40, y, Color.rgb(255, 255, 255));
        drawTextAt(value, 212, y, Color.rgb(255, 255, 255));
        if (row == 0) {
            redraw();
        }
        addEntry(36, y, 180, 16 + zeroUnlessActive(10), row, label, value);
        // The arrow and description are drawn only for the row equal to boardLeft.
        if (boardLeft == row) {
            y += 6;
            drawArrowIcon(24, zeroUnlessActive(5) + y, Color.rgb(255, 255, 0), 1);
            drawCenteredTextWidth(desc, 166, Color.rgb(255, 255, 255), 200);
        }
    }

    private String getModeDescription(boolean flagChanged) {
        String s = "";
        if (flagChanged) {
            switch (bestScore2) {
                case 1:
                    return "横向き表示でプレイ";
                case 2:
                    if ((configFlags & 256) != 0) {
                        return "縦向き表示でプレイ（推奨）";
                    }
                    if ((configFlags & 512) != 0) {
                        return "縦向き表示（ガラケー風操作）";
                    }
                    return "縦向き表示でプレイ";
                case 3:
                default:
                    return s;
                case 4:
                    return "縦向き表示（ガラケー風操作）";
                case 5:
                    return s;
                case 6:
                    return has10Key ? "場面に応じて自動回転表示" : "場面に応じて自動回転表示（推奨）";
            }
        } else if ((configFlags & 256) != 0 && !has10Key) {
            return "タッチ操作（推奨）";
        } else {
            if ((configFlags & 512) != 0 && has10Key) {
                return "ガラケー風操作（推奨）";
            }
            return "キー/タッチ操作併用";
        }
    }

    /**
     * Refreshes the 20 messages at most once per month. It returns true when no fetch is needed or
     * the fetch succeeded, and false when the reply is not "OK".
     */
    private boolean checkUpdate(boolean flagChanged) {
        Calendar calendar = Calendar.getInstance();
        // The value is year * 100 + month. Calendar months start at 0, so 1 is added to give
        // months 1 to 12.
        int newValue = calendar.get(1) * 100 + calendar.get(2) + 1;
        if (newValue == answerCount && !animating3) {
            return true;
        }
        // Skipping the fetch before depthLimit applies only when flagChanged is set. A zero
        // depthLimit never skips.
        if (newValue < depthLimit && depthLimit != 0 && flagChanged && !animating3) {
            return true;
        }
        int i = 0;
        if (flagChanged) {
            painter.setLayer(12);
            fillScreenRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            painter.flushLayer();
        }
        // While the request runs, a black screen is drawn on layer 12 and restored afterwards, but
        // only when flagChanged is set.
        String[] lines = splitByChar('|', fetchText("http://info.example/common/getinfo.php?last=" + answerCount + "&app=Musashi&type=2"));
        if (flagChanged) {
            painter.restoreLayer();
        }
        // The reply is '|'-separated: "OK", the next depthLimit, then the 20 messages. That makes
        // at least 22 fields.
        if (lines[0].equals("OK")) {
            while (i < 20) {
                messages[i] = lines[i + 2];
                i++;
            }
            // Only a successful reply advances answerCount, so a failed fetch is tried again on
            // the next call.
            answerCount = newValue;
            depthLimit = parseLeadingNumber(lines[1]);
            saveState();
            return true;
        }
        return false;
    }

    /**
     * Fills menuKinds from index 0 and leaves the entry count in boardTop. Kind 0 needs
     * !clampBounds and kinds 1 and 2 need clampBounds, so at most one of them is added.
     */
    private void buildMenuKinds() {
        boardTop = 0;
        if (!clampBounds) {
            int[] kinds = menuKinds;
            int n = boardTop;
            boardTop = n + 1;
            kinds[n] = 0;
        }
        boolean hasLounge = clampBounds;
        boolean adventuresOrBossExists = optionOneHidden;
        boolean ninjaOrKnightExists = optionOneBlocked;
        if (!hasLounge || enhancedMode || adventuresOrBossExists || ninjaOrKnightExists || (configFlags & 1024) == 0) {
            if (hasLounge && enhancedMode && (configFlags & 1024) != 0) {
                int n3 = boardTop;
                boardTop = n3 + 1;
                menuKinds[n3] = 2;
            }
        } else {
            int n4 = boardTop;
            boardTop = n4 + 1;
            menuKinds[n4] = 1;
        }
        // Kinds 3 to 6 are always appended, so the count is 4 or 5.
        int n5 = boardTop;
        int n6 = n5 + 1;
        menuKinds[n5] = 3;
        int n7 = n6 + 1;
        menuKinds[n6] = 4;
        int n8 = n7 + 1;
        menuKinds[n7] = 5;
        boardTop = n8 + 1;
        menuKinds[n8] = 6;
    }

    private void spareHook() {}

    private int findIndex(int targetIndex) {
        return -1;
    }

    private void drawBufferPiece(int idx, int viewH) {
        painter.drawRegion(bufferPiece, idx, viewH, 0, 0, 11, 11);
    }

    private void drawAll() {
        drawMenuIcon();
        drawBackground();
        drawPlayerStatus();
        drawBoard2();
    }

    private String getDeviceName() {
        return Build.PRODUCT + " " + Build.MODEL;
    }

    /**
     * Returns the width of the widest '\n'-separated line. A string without a newline is measured
     * whole.
     */
    private int maxLineWidth(String str) {
        int width2;
        int maxWidth = 0;
        int index = 0;
        while (true) {
            int index2 = str.indexOf(10, index);
            if (index2 == -1) {
                break;
            }
            int width = painter.stringWidth(str.substring(index, index2));
            if (width >= maxWidth) {
                maxWidth = width;
            }
            index = index2 + 1;
        }
        int lastWidth = painter.stringWidth(str.substring(index));
        if (lastWidth >= maxWidth) {
            width2 = lastWidth;
        } else {
            width2 = maxWidth;
        }
        return width2;
    }

    private void layoutButtons(int idx, int viewH) {
        int[] offset = getHitEffect(-1, idx, viewH);
        // With this set, a mirrored layout shifts kinds 0 and 1 a further 12 pixels right.
        bonusEnabled2 = true;
        cellCount = offset[0] + idx;
        scrollOffset = offset[1] + viewH;
        selectedIndex = scaleByScreen(88);
        cursorStep = scaleByScreen(88);
        if (clampBounds && animating2) {
            // The pad origin is mirrored in the same 240-wide area as its buttons.
            cellCount = 240 - (cellCount + 94);
        }
        addItem(0, idx + 34, viewH, 20, 38, true, "");
        addItem(1, idx + 34, viewH + 50, 20, 38, true, "");
        addItem(2, idx, viewH + 34, 38, 26, true, "");
        addItem(3, idx + 50, viewH + 34, 38, 26, true, "");
    }

    private void setSlotText(int slot, String text) {
        int targetIdx = indexOfSlot(slot);
        if (targetIdx >= 0) {
            cellLabels[targetIdx] = new StringBuffer(text);
        }
    }

    private int identity(int n) {
        return n;
    }

    private void drawMenuBoxDefault(String[] lines, int x, int y) {
        drawMenuBox(lines, x, y, null);
    }

    private void drawBackMenu() {
        setMessages("", "戻る");
        drawLines(descLines, itemIndex);
    }

    private String getDisplayLabel() {
        if ((configFlags & 4096) != 0) {
            return "表示無し";
        }
        return "有り";
    }

    /**
     * Returns 0 for gameMode 0 or 1. In mode 2, it returns 0 when only bonusEnabled[0] is set and
     * 1 when only bonusEnabled[1] is set. In other modes, it returns 1 when exactly one is set.
     * When both flags match, it returns 2.
     */
    private int getStateKind() {
        if (gameMode > 1) {
            switch (gameMode) {
                case 2:
                    if (!bonusEnabled[0] || bonusEnabled[1]) {
                        return (bonusEnabled[0] == bonusEnabled[1]) ? 2 : 1;
                    }
                    return 0;
                default:
                    boolean z = bonusEnabled[0];
                    return (z && bonusEnabled[1]) ? 2 : (!(z || bonusEnabled[1])) ? 2 : 1;
            }
        }
        return 0;
    }

    /**
     * Breaks str into lines no wider than maxWidth and returns them joined, with every line, the
     * last one included, ending in "\n". An empty str gives "". Explicit newlines are kept. A line
     * is wrapped only when the text up to the next newline is too wide, or when no newline is
     * left.
     */
    private String wrapText(String str, int maxWidth) {
        String newText = "";
        int start = 0;
        int idx = 0;
        int nl = 0;
        while (idx < str.length()) {
            // after a wrapped line, skip one leading space
            if (nl == -1) {
                boolean isCtrl = true;
                if (str.charAt(start) != ' ' && str.charAt(start) != 12288) {
                    isCtrl = false;
                }
                if (isCtrl) {
                    start++;
                    idx++;
                }
            }
            nl = str.indexOf(10, start);
            if (nl == -1 || maxLineWidth(str.substring(start, nl)) > maxWidth) {
                // A <G>, <Y> or </> tag advances idx by three in one go, so a tag is never cut at
                // a break. The width is still measured over text that includes the tags.
                while (idx < str.length() && maxLineWidth(str.substring(start, idx + 1)) <= maxWidth) {
                    if (idx <= str.length() - 3) {
                        String seg = str.substring(idx, idx + 3);
                        if (seg.equals("<G>") || seg.equals("<Y>")) {
                            idx += 2;
                        }
                        if (str.substring(idx, idx + 3).equals("</>")) {
                            idx += 2;
                        }
                    }
                    idx++;
                }
                nl = -1;
            } else {
                idx = nl;
            }
            if (idx < str.length()) {
                char ch = str.charAt(idx);
                switch (ch) {
                    // closing punctuation stays on the current line
                    case 65281:
                    case 65311:
                    case 65438:
                    case 65439:
                    case 12289:
                    case 12290:
                    case 12301:
                    case 8230:
                        int n = idx + 1;
                        idx = n;
                        if (idx <= str.length() - 3) {
                            String seg2 = str.substring(idx, idx + 3);
                            if (seg2.equals("<G>") || seg2.equals("<Y>") || seg2.equals("</>")) {
                                idx = n + 3;
                                break;
                            }
                        }
                        break;
                    default:
                        // do not split a number of up to five digits
                        if (Character.isDigit(ch)) {
                            // For example, breaking "ab123" at '3' moves idx back to 2, so "123"
                            // starts the next line. At most five digits are pulled back. A longer
                            // run of digits is split.
                            int k = 5;
                            while (true) {
                                idx--;
                                char prev = str.charAt(idx);
                                int k2 = k - 1;
                                if (k == 0 || !Character.isDigit(prev)) {
                                    break;
                                }
                                k = k2;
                            }
                            idx++;
                            break;
                        }
                        break;
                }
            }
            newText = newText + str.substring(start, idx);
            // On an explicit newline, idx steps past the '\n' so it is not copied into the next
            // line.
            if (nl != -1) {
                idx++;
            }
            start = idx;
            if (nl == -1) {
                newText = newText + "\n";
                // A newline directly after a wrapped break is consumed, so the wrap does not leave
                // an empty line.
                if (idx < str.length() && str.charAt(idx) == '\n') {
                    start++;
                    idx++;
                }
            } else {
                newText = newText + "\n";
            }
        }
        return newText;
    }

    private void setStatusMessage(String text) {
        String status;
        switch (getStateKind()) {
            case 0:
                status = "";
                break;
            case 1:
                status = "待った";
                break;
            case 2:
                status = "1手戻";
                break;
            // getStateKind only yields 0 to 2, so no message is set only if that changes.
            default:
                return;
        }
        setMessages(status, text);
    }
}

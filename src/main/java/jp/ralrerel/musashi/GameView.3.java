package jp.ralrerel.musashi;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private int selectedColumn;
    private int panelX;
    private int selectedRow;
    private int messageTimer;
    private int panelY;
    private int animationFrame;
    private boolean paused;
    private boolean dragging;
    private int lastTouchX;
    private int lastTouchY;
    private boolean touchActive;
    private Sprite backgroundSprite;
    private boolean resumed;
    private boolean needsRedraw;
    private int menuCursor;
    private int menuScroll;
    private String messageText;
    private boolean messageVisible;
    private Sprite boardSprite;
    private int stageNumber;
    private boolean autoConfirm;
    private boolean surfaceReady;
    private int menuItemCount;
    private long startTime;
    private boolean sidePanelVisible;
    private Sprite pieceSprite;
    private boolean saved;
    private int viewWidth;
    private boolean inputLocked;
    private long elapsedTime;
    private boolean stageCleared;
    private boolean running;
    private int viewHeight;
    private int menuSelection;
    private boolean gameOver;
    private int comboCount;
    private int moveCount;
    private int bestIndex;
    private long pauseTime;
    private int soundVolume;
    private long frameTime;
    private Sprite cursorSprite;
    private long lastFrameTime;
    private boolean threadRunning;
    private int resultStep;
    private GameEngine graphics;
    private int touchAreaCount;
    public int layoutFlags;
    private Musashi activity;
    private int surfaceOffsetX;
    private int surfaceOffsetY;
    private int rightEdge;
    private int shiftRowLimit;
    private boolean drawing;
    private int touchRight;
    private int boxX;
    private int offsetX;
    private int popupX;
    private int boxY;
    private int modeIndex;
    private int offsetY;
    private int popupY;
    private int boxWidth;
    private float surfaceWidth;
    private int popupWidth;
    private int boxHeight;
    private float surfaceHeight;
    private boolean initialized;
    private int scrollOffset;
    private int selectedItem;
    private int popupHeight;
    private float scale;
    private int turnCount;
    private boolean popupVisible;
    private boolean landscape;
    private int score;
    private boolean edgeTouched;
    private SoundPool soundPool;
    private boolean musicEnabled;
    private Sprite splashSprite;
    private boolean tallLayout;
    private boolean newRecord;
    private boolean wideLayout;
    private int stepCounter;
    private String inputText;
    private int lastKeyCode;
    private int inputRequestCode;
    private int rank;
    private boolean dataLoaded;
    private boolean hintVisible;
    private boolean arrowsVisible;
    private int buttonCount;
    private boolean fixedLayout;
    private boolean exitRequested;
    private byte keyState;
    private boolean compactButtons;
    private int waitCount;
    private boolean resultShown;
    private String indent = "\u3000\u3000";
    private int[][] cells;
    private int[][] neighborCounts;
    private int state;
    private int[][] highScores;
    private int[] scoreHistory;
    private int[] stageScores;
    private final int[][] neighborMasks;
    private boolean[] cellFlags;
    private int[] historyX;
    private int[] historyY;
    private boolean[] optionFlags;
    private boolean[] settingFlags;
    private StringBuffer textBuffer;
    private String savedText;
    private boolean[] slotHasTarget;
    private boolean[] slotLocked;
    private boolean[] dragModes;
    private int[] slotTargetIds;
    private int[] slotValues;
    private int[] areaX;
    private int[] areaY;
    private int[] areaWidth;
    private int[] areaHeight;
    private int[] areaStates;
    private int[] areaImages;
    private int[] areaIds;
    private boolean[] areaEnabled;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonIds;
    private String[] messages;
    final int[][] layoutTable;
    private int[] soundIds;
    private long[] lastPlayTimes;

    // Returns the id of the touch area under the given point, or -1 if none
    private int findTouchArea(int x, int y, int slot) {
        if (popupVisible) {
            int left = this.popupX;
            int right = left + popupWidth;
            int top = this.popupY;
            if (contains(left, right, top, top + this.popupHeight, x, y)) {
                return 7;
            }
        }
        int px = x + offsetX;
        int py = y + offsetY;
        if (sidePanelVisible) {
            int left = panelX;
            int right = left + scaled(47);
            int top = panelY - scaled(20);
            int bottomBase = panelY - scaled(20);
            // First half of the side panel, width scaled(47) and height scaled(134), starting
            // scaled(20) above panelY. At scalePercent 100 that is panelX..panelX+47 by
            // panelY-20..panelY+114.
            if (contains(left, right, top, scaled(134) + bottomBase, px, py) && areaEnabled[2]) {
                return 2;
            }
            int secondLeftBase = panelX;
            int secondLeft = scaled(47) + secondLeftBase;
            int secondRightBase = panelX;
            int secondRight = scaled(96) + secondRightBase;
            int secondTop = panelY - scaled(20);
            int secondBottomBase = panelY - scaled(20);
            if (contains(secondLeft, secondRight, secondTop, scaled(134) + secondBottomBase, px, py) && areaEnabled[3]) {
                return 3;
            }
        }
        // While edgeTouched is set, the per-area pass is skipped, so later touches resolve only
        // through the edge extensions and arrow zones below.
        if (!edgeTouched) {
            for (int index = 0; index < touchAreaCount; index++) {
                int id = areaIds[index];
                // Only id 1 grows upward (top moves up 2). Id 0's bottom shrinks by 2, and every
                // other area's bottom grows by 8.
                int topMargin = -2;
                int bottomMargin = id == 0 ? -2 : 8;
                if (id != 1) {
                    topMargin = 0;
                }
                boolean landscape = this.landscape;
                if (!landscape && 21 <= id && id <= 30) {
                    bottomMargin = 2;
                }
                int rightMargin;
                if (!landscape) {
                    rightMargin = id == 11 ? 8 : 0;
                    // This tests the touch point, not the area, so the wider right margin applies
                    // to any area once the touch is past x=200.
                    if (200 < px) {
                        rightMargin = compactButtons && (id == 5 || id == 6) ? 6 : 24;
                    }
                } else {
                    rightMargin = 0;
                }
                int left = areaX[index];
                int right = areaWidth[index] + left;
                // Margins pass through scaled(), so they grow with scalePercent. Where areas
                // overlap, the first enabled entry in array order wins.
                if (contains(left, scaled(rightMargin) + right, areaY[index] + scaled(topMargin), areaY[index] + areaHeight[index] + scaled(bottomMargin), px, py) && areaEnabled[index]) {
                    return areaIds[index];
                }
            }
        }
        // Some areas also react to touches near the screen edges
        for (int index = 0; index < touchAreaCount; index++) {
            int id = areaIds[index];
            boolean extendable;
            switch (id) {
                case 4:
                    extendable = !this.landscape;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Ids 7–10 extend to the edge only in portrait, and only when placed at least
                    // 88 below their getAreaYOffset (0 or 6).
                    if (!this.landscape && areaY[index] >= getAreaYOffset(id) + 88) {
                        extendable = true;
                        break;
                    }
                    extendable = false;
                    break;
                case 11:
                case 12:
                    extendable = true;
                    break;
                default:
                    extendable = false;
                    break;
            }
            // When the slot is locked, only its target id can be reached through an edge
            // extension.
            if (extendable && (!slotLocked[slot] || slotHasTarget[slot] && id == slotTargetIds[slot])) {
                int left = areaX[index];
                int rightBase = areaWidth[index] + left;
                int top = areaY[index];
                int bottom = areaHeight[index] + top;
                int right;
                // Landscape grows the area by an unscaled 32 on every side. In portrait the
                // horizontal range ignores the area's width: left-side areas span
                // -scaled(32)..offsetX, and right-side areas span
                // offsetX+240..rightEdge+scaled(32).
                if (this.landscape) {
                    left -= 32;
                    right = rightBase + 32;
                    top -= 32;
                    bottom += 32;
                } else if (left < 200) {
                    left = -scaled(32);
                    right = offsetX;
                    top -= scaled(16);
                    bottom += scaled(32);
                } else {
                    top -= scaled(16);
                    bottom += scaled(32);
                    left = offsetX + 240;
                    right = rightEdge + scaled(32);
                }
                if (contains(left, right, top, bottom, px, py) && areaEnabled[index]) {
                    // Latches edge mode so following calls skip the per-area pass.
                    edgeTouched = true;
                    return areaIds[index];
                }
            }
        }
        if (arrowsVisible) {
            scaled(32);
            int reach = scaled(26);
            // These checks index the area arrays by 0–3 directly and return the same number, so
            // the first four entries must be areas 0–3 in that order.
            if (!this.landscape && !Musashi.narrowSideAreas) {
                int leftRight = areaX[2] + 20;
                int leftTop = areaY[2];
                if (contains(-8, leftRight, leftTop - 8, leftTop + areaHeight[2] + 8, px, py) && areaEnabled[2]) {
                    return 2;
                }
                int rightLeft = areaX[3] + areaWidth[3] - 20;
                int touchRight = this.touchRight;
                int rightTop = areaY[3];
                if (contains(rightLeft, touchRight, rightTop - 8, rightTop + areaHeight[3] + 8, px, py) && areaEnabled[3]) {
                    return 3;
                }
            } else {
                int leftX = areaX[2];
                int leftTop = areaY[2];
                if (contains(leftX - 4, leftX + 20, leftTop - 8, leftTop + areaHeight[2] + 8, px, py) && areaEnabled[2]) {
                    return 2;
                }
                int rightX = areaX[3];
                int rightWidth = areaWidth[3];
                int rightTop = areaY[3];
                if (contains(rightX + rightWidth - 20, rightX + rightWidth + 4, rightTop - 8, rightTop + areaHeight[3] + 8, px, py) && areaEnabled[3]) {
                    return 3;
                }
            }
            // A narrow 20-px strip at the top of area 0 or the bottom of area 1 is tested first.
            // The wider zones further down are tested after it.
            int upX = areaX[0];
            int upRight = upX + areaWidth[0] + 8;
            int upY = areaY[0];
            if (contains(upX - 8, upRight, upY, upY + 20, px, py) && areaEnabled[0]) {
                return 0;
            }
            int downX = areaX[1];
            int downRight = downX + areaWidth[1] + 8;
            int downY = areaY[1];
            int downHeight = areaHeight[1];
            if (contains(downX - 8, downRight, downY + downHeight - 20, downY + downHeight, px, py) && areaEnabled[1]) {
                return 1;
            }
            // In landscape the wide up zone starts at a fixed, unscaled y of 240.
            int upTop = this.landscape ? 240 : areaY[0] - scaled(26);
            int wideUpX = areaX[0];
            if (contains(wideUpX - 24, wideUpX + areaWidth[0] + 24, upTop, areaY[0] + reach, px, py) && areaEnabled[0]) {
                return 0;
            }
            int wideDownX = areaX[1];
            int wideDownRight = wideDownX + areaWidth[1] + 24;
            int wideDownY = areaY[1];
            int wideDownHeight = areaHeight[1];
            if (contains(wideDownX - 24, wideDownRight, wideDownY + wideDownHeight - reach, wideDownY + wideDownHeight + 32, px, py) && areaEnabled[1]) {
                return 1;
            }
            // Fallback panel zone starts at scaled(40), overlapping the second-half test above,
            // and can only yield area 3.
            int panelLeftBase = panelX;
            int panelLeft = scaled(40) + panelLeftBase;
            int panelRightBase = panelX;
            int panelRight = scaled(96) + panelRightBase;
            int panelTop = panelY - scaled(20);
            int panelBottomBase = panelY - scaled(20);
            if (contains(panelLeft, panelRight, panelTop, scaled(134) + panelBottomBase, px, py) && areaEnabled[3]) {
                return 3;
            }
        }
        return -1;
    }

    private int rowToY(int row) {
        // Rows are 32 px apart. Row 0 gives 14 and row 6 gives 206.
        return row * 32 + 14;
    }

    private void playTapSound() {
        // soundVolume 0 gives volume 0, which playSound drops.
        playSound(1, soundVolume * 10);
    }

    private void showMessageAndRefresh(int kind, String message) {
        setMessage(kind, message);
        refresh();
    }

    private boolean handleDrag(int x, int y, boolean active) {
        if (!active) {
            return false;
        }
        if (state != 101) {
            return false;
        }
        // dragging is true only for the duration of this handleTouch call. The touch counts as
        // consumed in state 101 even when dragModes[0] is off.
        if (dragModes[0]) {
            dragging = true;
            handleTouch(x, y, active);
            dragging = false;
        }
        return true;
    }

    private void drawMessageBox(String text, int x, int y) {
        // Height is 16 px per '\n' plus 26: two lines (one newline) give 42.
        drawFrame(x, y, textWidth(text) + 20, countChar(text, '\n') * 16 + 26);
        drawText(text, x + 10, y + 7);
    }

    private void fillGray(int x, int y, int width, int height) {
        // Draws one 1-px row per line, so height 0 draws nothing.
        for (int line = 0; line < height; line++) {
            fillRect(x, y + line, width, 1, Color.rgb(48, 48, 48));
        }
    }

    private int[] getAreaOffset(int id, int x, int y) {
        int[] offset = new int[2];
        // A fresh array each call. offset[0] is always 0, and only ids 7–10 at x 4 or 52 get a y
        // offset of 6.
        if (id == -1) {
            return offset;
        }
        if (Musashi.shiftArrowAreas && !landscape) {
            switch (id) {
                case 7:
                case 8:
                case 9:
                case 10:
                    if (x != 4 && x != 52) {
                        break;
                    }
                    offset[1] = 6;
                    break;
                default:
                    break;
            }
        }
        return offset;
    }

    private boolean beginPaint() {
        // The drawing flag stops nested frames. A true result means this call opened the frame and
        // must close it.
        if (!drawing) {
            drawing = true;
            graphics.beginFrame();
            return true;
        }
        return false;
    }

    // Plays a sound; the same sound is not replayed within 50 ms
    private void playSound(int index, int volume) {
        // Returns before the throttle check, so a silent call does not restart the 50 ms window.
        if (volume == 0) {
            return;
        }
        // Squared curve in integer math: 50 gives 25 and plays at 0.25. Any volume below 10 gives
        // 0 yet still plays, at zero volume.
        int level = volume * volume / 100;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastPlayTimes[index] < 50L) {
            return;
        }
        SoundPool soundPool = this.soundPool;
        int soundId = soundIds[index];
        float leftVolume;
        float rightVolume = leftVolume = level / 100.0F;
        // Priority 0, no loop, normal rate.
        soundPool.play(soundId, leftVolume, rightVolume, 0, 0, 1.0F);
        lastPlayTimes[index] = currentTimeMillis;
    }

    private void loadSound(int index, int resId) {
        soundIds[index] = soundPool.load(activity.getApplicationContext(), resId, 1);
    }

    private boolean handleRelease(int x, int y, boolean active) {
        if (!active) {
            return false;
        }
        if (state != 101 || inputLocked) {
            return false;
        }
        if (selectedColumn != -1 && (dragModes[0] || autoConfirm)) {
            confirmSelection(1);
        }
        return true;
    }

    private void drawCenteredMessageBox(String text, int y) {
        drawMessageBox(text, (240 - (textWidth(text) + 20)) / 2, y);
    }

    private void drawSplash() {
        ImageData image = ImageLoader.open("AndSplash.png");
        image.decode();
        splashSprite = image.createSprite();
        display.lockCanvas();
        float surfaceWidth = this.surfaceWidth;
        float scale = this.scale;
        // Surface size and offsets are divided by scale into layout units, then a 200×33 rectangle
        // is centred within them.
        int height = (int) (this.surfaceHeight / scale);
        int shiftX = (int) (surfaceOffsetX / scale);
        int shiftY = (int) (surfaceOffsetY / scale);
        display.drawImage(splashSprite, ((int) (surfaceWidth / scale) - 200) / 2 - shiftX - offsetX, (height - 33) / 2 - shiftY - offsetY);
        display.unlockCanvas();
        // The sprite is released right after drawing. The 250 ms sleep keeps the splash on screen
        // without holding it.
        splashSprite.release();
        splashSprite = null;
        sleepMillis(250L);
    }

    private int getAreaYOffset(int id) {
        int index = indexOfArea(id);
        return getAreaOffset(id, areaX[index], areaY[index])[1];
    }

    private void showResult() {
        // Re-entry guard: a second call while state is 104 neither re-saves nor re-renders.
        if (state == 104) {
            return;
        }
        state = 104;
        newRecord = false;
        int score = this.score;
        int[][] highScores = this.highScores;
        int modeIndex = this.modeIndex;
        // Strictly greater, so tying the top score is not a new record.
        if (score > highScores[modeIndex][0]) {
            newRecord = true;
        }
        rank = 0;
        rank = computeRank(score, modeIndex);
        render();
        // The first render shows the rank before saving. resultShown and resultStep are reset
        // afterwards, so the second render starts the sequence at step 0.
        saveScores();
        updateRecords();
        resultShown = false;
        resultStep = 0;
        render();
    }

    private boolean handleMenuKey(int key, int item) {
        boolean handled = true;
        boolean selected = false;
        if (key != 0) {
            if (key == 3 && state == -10340) {
                graphics.beginFrame();
                drawMenu();
                graphics.endFrame();
                return true;
            }
            handled = false;
        } else {
            if (state == -10340) {
                selectMenu(item);
                selected = true;
            }
            // selectMenu may change state. If it left the menu, the key counts as handled. If it
            // stayed, the menu is redrawn.
            if (state == -10340) {
                graphics.beginFrame();
                drawMenu();
                graphics.endFrame();
            } else {
                handled = selected;
            }
        }
        return handled;
    }

    private void startPlay() {
        state = 101;
    }

    private boolean handleMotion(int action, float x, float y, int pointer) {
        return false;
    }

    private void showFittedPopup(String text) {
        showPopup(text, textWidth(text) + 24);
    }

    private void drawLines(String text, int x, int y) {
        // y is the top of the text. The first baseline sits at fontHeight - descent below it, and
        // later lines are a fixed 16 px apart regardless of font height.
        int lineY = y + (graphics.getFontHeight() - graphics.getFontDescent());
        int start = 0;
        while (true) {
            // 10 is '\n'. A trailing newline draws an empty final line.
            int newline = text.indexOf(10, start);
            if (newline == -1) {
                graphics.drawString(text.substring(start), x, lineY);
                return;
            }
            graphics.drawString(text.substring(start, newline), x, lineY);
            start = newline + 1;
            lineY += 16;
        }
    }

    // Moves an area's x position for the current layout; adjusted[0] is set when it was moved
    private int adjustAreaX(int id, int x, int row, boolean[] adjusted) {
        // Side-swapped landscape returns early and skips the row shifting below. adjusted[0] is
        // set even when flag 0x80 is clear and x is unchanged.
        if (landscape && !tallLayout && !wideLayout && (layoutFlags & 0x400) == 0 && canSwapSides()) {
            switch (id) {
                case 5:
                case 6:
                    adjusted[0] = true;
                    return (layoutFlags & 0x80) != 0 ? x - 140 : x;
                case 7:
                case 8:
                case 9:
                case 10:
                    adjusted[0] = true;
                    return (layoutFlags & 0x80) != 0 ? x + 98 : x;
                default:
                    switch (id) {
                        case 16:
                        case 17:
                        case 19:
                        case 20:
                            adjusted[0] = true;
                            if ((layoutFlags & 0x80) != 0) {
                                // Net shift is +102.
                                x += 240;
                                x -= 138;
                            }
                            return x;
                        default:
                            return x;
                    }
            }
        }
        int shiftRowLimit = this.shiftRowLimit;
        int result = 8;
        // Rows up to shiftRowLimit get fixed x positions per id. Ids not listed keep x but are
        // still marked adjusted.
        if (shiftRowLimit > 0 && row <= shiftRowLimit && (layoutFlags & 0x20) == 0 && !wideLayout) {
            if (id != 5 && id != 6) {
                if (id != 13) {
                    if (id != 14 && id != 18) {
                        if (id != 20) {
                            if (7 <= id && id <= 10) {
                                x = shiftedX(id, x);
                            } else if (21 <= id && id <= 30) {
                                x += 64;
                            }
                        } else {
                            x = 132;
                        }
                    } else {
                        x = 186;
                    }
                } else {
                    x = 8;
                }
            } else {
                x = 4;
            }
            adjusted[0] = true;
        }
        // Applied after the row shift and overrides it: id 5 goes to 186, and id 6 takes result's
        // initial value 8.
        if (!fixedLayout && tallLayout && (layoutFlags & 0x40) != 0) {
            if (id == 5) {
                adjusted[0] = true;
                return 186;
            }
            if (id == 6) {
                adjusted[0] = true;
                return result;
            }
        }
        result = x;
        return result;
    }

    private boolean endPaint() {
        if (drawing) {
            drawing = false;
            graphics.endFrame();
            return true;
        }
        return false;
    }

    // Counts for every cell how many occupied cells point at it
    private void countNeighbors() {
        // Counts are cleared first because the second pass only increments.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                neighborCounts[row][col] = 0;
            }
        }
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if (cells[row][col] == 1) {
                    // No bounds checks: edge cells' masks must not point off the 7×5 board. Bits
                    // 1..0x80 go left, up-left, up, up-right, right, down-right, down, down-left
                    // (up is row-1). Only cells holding exactly 1 contribute.
                    int mask = neighborMasks[row][col];
                    if ((mask & 1) != 0) {
                        neighborCounts[row][col - 1]++;
                    }
                    if ((mask & 2) != 0) {
                        neighborCounts[row - 1][col - 1]++;
                    }
                    if ((mask & 4) != 0) {
                        neighborCounts[row - 1][col]++;
                    }
                    if ((mask & 8) != 0) {
                        neighborCounts[row - 1][col + 1]++;
                    }
                    if ((mask & 0x10) != 0) {
                        neighborCounts[row][col + 1]++;
                    }
                    if ((mask & 0x20) != 0) {
                        neighborCounts[row + 1][col + 1]++;
                    }
                    if ((mask & 0x40) != 0) {
                        neighborCounts[row + 1][col]++;
                    }
                    if ((mask & 0x80) != 0) {
                        neighborCounts[row + 1][col - 1]++;
                    }
                }
            }
        }
    }

    private int layoutOffset(int value) {
        // Only tall or wide layouts use the offset; all others get 0.
        return !tallLayout && !wideLayout ? 0 : value;
    }

    private void drawBox(int x, int y, int width, int height) {
        fillRect(x, y, width, height, Color.rgb(0, 0, 0));
        // The stored geometry is read back by drawYesNoBox.
        boxX = x;
        this.boxY = y;
        boxWidth = width;
        boxHeight = height;
    }

    private void drawColoredLines(String text, int x, int y, int color) {
        graphics.setColor(color);
        drawLines(text, x, y);
    }

    private int shiftedX(int id, int x) {
        int shift = areaShift(id);
        // A shift of -3 mirrors across the 240-wide layout (x=4 gives 186). -2 and -1 both mean
        // +136, and any other value is added to x.
        return shift != -3 ? shift != -2 && shift != -1 ? x + areaShift(id) : x + 136 : 240 - x - 50;
    }

    private boolean endPaintAndWait(int frames) {
        if (drawing) {
            drawing = false;
            graphics.endFrame();
            waitFrame(frames);
            return true;
        }
        // Waits the frames whether or not a frame was open.
        waitFrame(frames);
        return false;
    }

    // Selects the board cell under the given point
    private boolean selectCellAt(int x, int y) {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                int cellX = columnToX(col);
                int edgeY = rowToY(row);
                // Hit box is columnToX-5 to +27 and rowToY+2 to +34, inclusive. Row 0 covers y
                // 16..48 and row 1 covers 48..80, so a shared edge goes to the earlier row in the
                // scan.
                int edgeX = cellX - 5;
                if (edgeX <= x) {
                    edgeX += 32;
                    if (x <= edgeX) {
                        edgeY += 2;
                        if (edgeY <= y) {
                            edgeY += 32;
                            if (y <= edgeY) {
                                selectedColumn = col;
                                selectedRow = row;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private int scaled(int value) {
        // Multiplies before dividing and truncates: 47 at 150 % gives 70.
        return value * scalePercent() / 100;
    }

    private void drawYesNoBox(int x, int y, int width, int height, boolean unused) {
        drawBox(x, y, width, height);
        int yesX = x + 6;
        int boxWidth = this.boxWidth;
        // Each button is half the width minus 8. For width 120 the buttons span 6..58 and 62..114,
        // with a bottom margin of 6. Labels are centred as if 24 px wide.
        int noX = x + boxWidth / 2 + 2;
        int buttonWidth = boxWidth / 2 - 8;
        int buttonY = y + height - 32;
        fillRect(yesX, buttonY, buttonWidth, 26, Color.rgb(51, 51, 51));
        fillRect(noX, buttonY, buttonWidth, 26, Color.rgb(51, 51, 51));
        int textOffset = (buttonWidth - 24) / 2;
        int textY = buttonY + 7;
        drawColoredLines("\u306f\u3044", yesX + textOffset, textY, Color.rgb(255, 255, 255));
        drawColoredLines("\u3044\u3044\u3048", textOffset + noX, textY, Color.rgb(255, 255, 255));
        // Clears earlier buttons so only these two, ids 0 and 1, can be hit.
        clearButtons();
        addButton(yesX, buttonY, buttonWidth, 26, 0);
        addButton(noX, buttonY, buttonWidth, 26, 1);
    }

    private void drawOutlinedLines(String text, int x, int y, int color, int outlineColor) {
        // The outline is drawn first so the main text lies on top.
        drawTextOutline(text, x, y, outlineColor);
        graphics.setColor(color);
        drawLines(text, x, y);
    }

    private int findButtonAt(int x, int y) {
        for (int index = 0; index < buttonCount; index++) {
            int left = buttonX[index];
            // Each button accepts touches up to 12 px outside its edges. Overlaps go to the
            // earliest added button.
            if (left - 12 <= x && x <= left + buttonWidth[index] + 12) {
                int top = buttonY[index];
                if (top - 12 <= y && y <= top + buttonHeight[index] + 12) {
                    return buttonIds[index];
                }
            }
        }
        return -1;
    }

    private void requestTextInput(String inputText, int inputRequestCode) {
        display.beginFrame();
        display.setFontSize(12);
        // Stored in fields because the posted Runnable reads them only when it runs. A second call
        // before then replaces the text.
        this.inputText = inputText;
        this.inputRequestCode = inputRequestCode;
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                GameView view = GameView.this;
                view.openTextInput(view.inputText);
            }
        });
    }
}

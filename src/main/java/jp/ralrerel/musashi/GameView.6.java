package jp.ralrerel.musashi;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private int countdown;
    private int boardTop;
    private int comboCount;
    private boolean drawSkipped;
    private int boardLeft;
    private boolean checkEnabled;
    private int rankPoints;
    private int dialogStyle;
    private int levelIndex;
    private boolean bonusFlag;
    private int fontSize;
    private boolean busy;
    private boolean initialized;
    private int boardBase;
    private long highScoreMs;
    Random random;
    private Sprite backBuffer;
    private boolean hasMoved;
    private int moveLimit;
    Sprite baseImage;
    private float zoomScale;
    private boolean canUndo;
    private int selectedIndex;
    Sprite bufferPiece;
    private long frameTime;
    private Sprite flash;
    private int cellRow;
    Sprite cursorImage;
    private volatile boolean surfaceReady;
    public int bestScore2;
    private Sprite backSprite;
    private int bootState;
    Sprite frameImage;
    private GameEngine painter;
    public int configFlags;
    private int boardBase2;
    private int boardHeight;
    Sprite overlayImage;
    private Sprite closeImage;
    public int drawOpacity;
    private String playerName;
    private Musashi activity;
    private boolean initDone;
    private int baseY2;
    private int alphaLevel;
    private int lastKeyCode;
    private int animFrame;
    private int hitCount;
    private int fontHeight;
    private int handIndex;
    private float heightScale;
    private int dragValue;
    private int cellCount;
    private float scale2;
    private boolean hasSaveFile;
    private int dragValueY;
    private int accumulator;
    private int rowCount;
    private int hintTarget;
    private int dragCount;
    private int dragTarget;
    private boolean completed;
    private int keyCode;
    private boolean dragActive;
    private int cursorX;
    private boolean enhancedMode;
    private boolean dimmed;
    private boolean hintShown;
    private Sprite iconImage;
    private long touchTime2;
    private int previousState;
    private int cursorY;
    private boolean isZipped;
    private int columnCount;
    private int resultCode;
    private boolean confirmed;
    private boolean animating;
    private boolean isTextVisible;
    private int cellSize;
    private int textOffset;
    private boolean bgmPlaying;
    private long deadlineMillis;
    private int columnLimit;
    private int buttonState;
    private boolean clampX;
    private boolean clampY;
    private boolean clampBounds;
    private int zoomLevel;
    private boolean drawn;
    private String indent = "\u3000\u3000";
    private int[][] board;
    private int[][] boardOverlay;
    private int[][] cellKinds;
    private int[][] cellOwners;
    private byte[][][] cellStates;
    private byte[] boardBytes;
    private byte[] cacheBytes;
    private byte[] dataBytes;
    private byte[] encodedBytes;
    private int gameState;
    private int[] boardX;
    private int[] hintX;
    private int[] boardY;
    // Direction bits: 1 = W, 2 = NW, 4 = N, 8 = NE, 16 = E, 32 = SE, 64 = S, 128 = SW
    private final int[][] neighborMask;
    private int[][] boardCopy;
    private int[][] boardExtra;
    private final String[] aiNames;
    private Thread gameThread;
    private boolean[] slotFilled;
    private boolean[] keyStates;
    private boolean[] keyPressed;
    private boolean[] colLocked;
    private long[] hashKeys;
    private StringBuffer logBuffer;
    private StringBuffer textBuffer;
    private boolean[] pieceMoved;
    private boolean[] enabledSlots;
    private boolean[] isTouchActive;
    private int[] touchX;
    private int[] touchY;
    private int[] cellCounts;
    private boolean[] cellEnabled;
    private boolean[] cellActive;
    private StringBuffer[] cellLabels;
    private int[] areaY;
    private int[] areaH;
    private int[] menuKinds;
    private int[] colorIndex;
    private int[] colorIds;
    final int[][] colorTable;
    private SurfaceHolder holder;
    private CanvasPainter drawer;

    /**
     * Only options 1 and 7 reset. The ad check runs only when resultCode was not already -99, so
     * repeated resets call it once.
     */
    private void handleMenuReset(int i) {
        if (i == 1 || i == 7) {
            if (resultCode != -99) {
                showAdIfDue();
            }
            resultCode = -99;
            gameState = 0;
        }
    }

    private void clearSlotFlag(int i) {
        slotFilled[i] = false;
    }

    private boolean handleTouch2(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        int gameState = this.gameState;
        // In this state a touch calibrates offsets for up to nine targets from colorTable. Only a
        // touch within 32 px of the target on both axes is stored and advances baseY2; a miss
        // returns false and leaves the index unchanged. For a target at (100, 50), a touch at
        // (110, 40) stores 10 and -10.
        if (gameState == -10340) {
            initDone = false;
            int i = baseY2;
            if (i < 9) {
                int[] iArr = colorTable[i];
                int i2 = x - iArr[0];
                int i3 = y - iArr[1];
                Log.i("MyTrace", "andSetTPosTimes = " + baseY2 + " xzure = " + i2 + " yzure = " + i3);
                int i4 = i2 > 0 ? i2 : -i2;
                int i5 = i3 > 0 ? i3 : -i3;
                if (i4 <= 32 && i5 <= 32) {
                    colorIndex[baseY2] = i2;
                    colorIds[baseY2] = i3;
                    this.baseY2++;
                    hintShown = true;
                    return true;
                }
            }
        } else if (gameState == 4 || gameState == 5) {
            // In states 4 and 5, a tap outside every region acts as key 1, but only when the state
            // differs from previousState.
            if (findRegionAt(x, y) == -1 && this.gameState != previousState) {
                tapKey(1);
                return true;
            }
        }
        return false;
    }

    private void drawBackground2() {
        fillScreenRect(0, 0, 240, 240, Color.rgb(34, 34, 34));
    }

    private void drawMessage(String content, int x, int y) {
        drawShadowText(content, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
    }

    /**
     * Counts how many of the eight direction bits are set. For example, a mask of 1 + 4 + 16 gives
     * 3.
     */
    private int countWallBits(int x, int y) {
        int sum = 0;
        int i = neighborMask[y][x];
        if ((i & 1) != 0) {
            sum = 0 + 1;
        }
        if ((i & 2) != 0) {
            sum++;
        }
        if ((i & 4) != 0) {
            sum++;
        }
        if ((i & 8) != 0) {
            sum++;
        }
        if ((i & 16) != 0) {
            sum++;
        }
        if ((i & 32) != 0) {
            sum++;
        }
        if ((i & 64) != 0) {
            sum++;
        }
        return (i & 128) != 0 ? sum + 1 : sum;
    }

    /**
     * Slot i on page stage is enabled while its overall index stage * 5 + i is below 11. Pages 0
     * and 1 are fully enabled, and page 2 enables only its first slot.
     */
    private boolean[] buildStageMask(int stage) {
        boolean[] mask = new boolean[5];
        for (int i = 0; i < mask.length; ++i) {
            mask[i] = stage * 5 + i < 11;
        }
        return mask;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right, recursing once per match. The
     * remainder is only processed when text follows the match.
     */
    private String replaceAll(String text, String target, String replacement) {
        int index;
        StringBuffer out;
        index = text.indexOf(target);
        if (index == -1) {
            return text;
        }
        out = new StringBuffer();
        out.append(text.substring(0, index) + replacement);
        if ((index + target.length()) < text.length()) {
            out.append(replaceAll(text.substring(index + target.length(), text.length()), target, replacement));
        }
        return out.toString();
    }

    /**
     * Turns the drag since the last sample into a speed scaled by how fast it was. Elapsed time is
     * clamped to at least 1 ms. Within 100 ms the displacement is multiplied by the time left in
     * that window: 10 px in 20 ms gives 10 * 80 = 800. A pause of 100 ms or more zeroes the speed.
     * The sample and time are stored in every case.
     */
    private void updateScrollSpeed() {
        long now;
        long elapsed;
        now = System.currentTimeMillis();
        if ((elapsed = now - touchTime2) < 1) {
            elapsed = 1;
        }
        if (elapsed < ((long) (1000 / 10))) {
            // Only a move of more than two pixels on either axis sets a new speed
            if ((touchX[0] - dragValue > 0 ? touchX[0] - dragValue : -(touchX[0] - dragValue)) > 2 ||
                    (touchY[0] - dragValueY > 0 ? touchY[0] - dragValueY : -(touchY[0] - dragValueY)) > 2) {
                int remaining = 1000 / 10 - (int) elapsed;
                dragCount = (touchX[0] - dragValue) * remaining;
                keyCode = (touchY[0] - dragValueY) * remaining;
            }
        } else {
            dragCount = 0;
            keyCode = 0;
        }
        dragValue = touchX[0];
        dragValueY = touchY[0];
        touchTime2 = System.currentTimeMillis();
    }

    private void handleSceneAction() {
        switch (gameState) {
            case 101:
                showHeader("ﾒﾆｭｰ");
                drawCursor();
                break;
            case 102:
                setMessages("", "戻る");
                drawLines(aiNames, handIndex);
                break;
            case 103:
                showEndScreen();
                break;
            case 4:
                setMessages("", "戻る");
                drawBattleRecord();
                break;
        }
    }

    private void showTitle(String text, int height) {
        showMessage(text, height, true);
    }

    /**
     * Codes 0 to 12 and 21 to 30 map to key numbers, and anything else gives -1.
     */
    private int mapKeyCode(int code) {
        int key;
        switch (code) {
            case 0:
                key = 2;
                break;
            case 1:
                key = 3;
                break;
            case 2:
                key = 4;
                break;
            case 3:
                key = 5;
                break;
            case 4:
                key = 1;
                break;
            case 5:
                key = 6;
                break;
            case 6:
                key = 7;
                break;
            case 7:
                key = 20;
                break;
            case 8:
                key = 21;
                break;
            case 9:
                key = 22;
                break;
            case 10:
                key = 23;
                break;
            case 11:
                key = 24;
                break;
            case 12:
                key = 25;
                break;
            default:
                switch (code) {
                    case 21:
                        key = 8;
                        break;
                    case 22:
                        key = 9;
                        break;
                    case 23:
                        key = 10;
                        break;
                    case 24:
                        key = 11;
                        break;
                    case 25:
                        key = 12;
                        break;
                    case 26:
                        key = 13;
                        break;
                    case 27:
                        key = 14;
                        break;
                    case 28:
                        key = 15;
                        break;
                    case 29:
                        key = 16;
                        break;
                    case 30:
                        key = 17;
                        break;
                    default:
                        key = -1;
                        break;
                }
                break;
        }
        return key;
    }

    private void onSceneKey(int code) {
        if (code != 1) {
            return;
        }
        if (gameState == 101) {
            confirmMenu();
        }
    }

    /**
     * Links the two cells on either side of (x, y) for each opposite pair of directions the mask
     * allows: W/E, N/S, NW/SE and NE/SW.
     */
    private void joinPieces(int x, int y) {
        int mask = neighborMask[y][x];
        if ((mask & 1) != 0 && (mask & 16) != 0) {
            linkCells(x - 1, y, x + 1, y);
        }
        if ((mask & 4) != 0 && (mask & 64) != 0) {
            linkCells(x, y - 1, x, y + 1);
        }
        if ((mask & 2) != 0 && (mask & 32) != 0) {
            linkCells(x - 1, y - 1, x + 1, y + 1);
        }
        if ((mask & 8) != 0 && (mask & 128) != 0) {
            linkCells(x + 1, y - 1, x - 1, y + 1);
        }
    }

    /**
     * Blocks the calling thread until the new layout is in place. Orientation 1 or -1 means
     * landscape and any other value portrait. If the current configuration disagrees, it requests
     * the other orientation. Otherwise it lays out again and, while text is visible, has the
     * activity apply the orientation on its handler. Either way it finishes by resetting touch,
     * buffers and all 31 cell slots and redrawing the menu.
     */
    private void onOrientationChanged(int orientation) {
        Log.i("MyTrace", "orient = " + orientation + " andConfigOrient = " + bestScore2);
        Configuration configuration = getResources().getConfiguration();
        bestScore2 = orientation;
        surfaceReady = false;
        if (!isTextVisible) {
            sleepFor(250L);
        }
        int timeout = 0;
        // Waits until updateTimeout reports zero, for at most 50 rounds of 50 ms, so roughly 2.5
        // s, then carries on regardless.
        while (updateTimeout() != 0 && timeout++ < 50) {
            sleepFor(50L);
        }
        sleepFor(50L);
        if ((bestScore2 == 1 || bestScore2 == -1) && configuration.orientation != Configuration.ORIENTATION_LANDSCAPE ||
            (bestScore2 != 1 && bestScore2 != -1) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bestScore2 = orientation;
            if (bestScore2 == -1 || bestScore2 == 1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            layoutForOrientation(bestScore2, (int) heightScale, (int) scale2);
        } else {
            layoutForOrientation(bestScore2, (int) heightScale, (int) scale2);
            if (isTextVisible) {
                Musashi.orientationPending = true;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.applyOrientation(bestScore2);
                    }
                });
                // The posted runnable runs on the activity's handler, so this thread spins until
                // Musashi.orientationPending is cleared there.
                while (Musashi.orientationPending) {
                    sleepFor(50L);
                }
            }
            setupSurface(getWidth(), getHeight());
        }
        // surfaceReady was cleared at the start of this method, so this waits with no timeout for
        // the surface to report ready again.
        while (!surfaceReady) {
            sleepFor(50L);
        }

        initialized = true;
        logBuffer = null;
        textBuffer = null;
        logBuffer = new StringBuffer("");
        textBuffer = new StringBuffer("");
        boardBase2 = 0;
        boardBase = 0;
        isTouchActive[0] = false;
        isTextVisible = false;
        clearTouchState();
        for (int i = 0; i < 31; i++) {
            cellCounts[i] = 0;
            cellEnabled[i] = false;
            cellActive[i] = false;
        }
        drawMenu();
    }

    private void showConnecting() {
        drawTitleText("通信中…");
        painter.finishDraw();
        painter.present();
    }

    private void showMessage(String text, int height, boolean isTitle) {
        drawCenteredMessage(text, height);
        if (isTitle) {
            reset();
            // The icons at x 20 and 220 sit 5 px below the text's y.
            height += 5;
            drawIcon(20, height, Color.rgb(255, 255, 0), 0, 0);
            drawIcon(220, height, Color.rgb(255, 255, 0), 1, 0);
        }
    }

    /**
     * Slot 0 is never considered; the scan covers 1 to 25.
     */
    private int firstSelectedSlot() {
        for (int i = 1; i < 26; i++) {
            if (keyPressed[i]) {
                return i;
            }
        }
        return -1;
    }

    // Mode 0: true when at most five cells hold 1; otherwise true when marking from the empty cell flags no cell with bit 2
    private boolean isBoardSolved(int mode) {
        if (mode == 0) {
            int count = 0;
            for (int imitation = 0; imitation < 7; imitation++) {
                for (int j = 0; j < 5; j++) {
                    if (boardCopy[imitation][j] == 1) {
                        count++;
                    }
                }
            }
            return count <= 5;
        } else {
            int[] center = new int[2];
            findEmptyCell(center);
            markNeighbors(center[0], center[1]);
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    if ((boardExtra[i][j] & 2) != 0) {
                        clearHighlights();
                        return false;
                    }
                }
            }
            clearHighlights();
            return true;
        }
    }

    /**
     * The comment is cut to 20 characters before encoding. index is 0-based and selects
     * hintX[index] as the id. Success means the first '|' field of the reply is exactly "OK".
     */
    private boolean submitRanking(int score, int stageId, String controller, int index) {
        String comment;
        String url;
        int rankId = index + 1;
        if (controller.length() > 20) {
            controller = controller.substring(0, 20);
        }
        comment = urlEncode(controller);
        url = "http://ranking.example/app/Musashi/rankingreg.php?app=Musashi_" + rankId + "&score=" + makeCode(score) + "&id=" + hintX[rankId - 1]
                + "&comment=" + comment;
        url += "&ver=1";
        String response = fetchText(url);
        return splitByChar('|', response)[0].equals("OK");
    }

    /**
     * Both cells must hold 1. They become 2 together and columnCount drops by two, so a pair is
     * never half-linked. The board is indexed [y][x].
     */
    private void linkCells(int i, int i2, int i3, int i4) {
        if (board[i2][i] == 1 && board[i4][i3] == 1) {
            board[i2][i] = 2;
            board[i4][i3] = 2;
            columnCount -= 2;
        }
    }

    /**
     * Only types 0 to 3 and 31 to 34 start a drag; other types leave the drag state as it was.
     * Passing false always ends the drag.
     */
    private void setDragging(int type, int value, boolean drag) {
        if (drag) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 31:
                case 32:
                case 33:
                case 34:
                    dragActive = true;
                    dragTarget = value;
                    break;
                default:
                    return;
            }
            return;
        }
        dragActive = false;
    }

    private void showLabel(String text, int height, boolean isTitle) {
        String out = wrapText(text, height);
        // The box is placed 24 px below the given height, at x 0.
        drawMessageBox(out, 0, height + 24, isTitle);
    }

    private void drawCenteredMessage(String text, int baseY) {
        // Centres the text across a 240-px width. Text 100 px wide starts at x 70.
        drawMessage(text, (240 - textWidth(text)) / 2, baseY);
    }

    private int firstReadySlot() {
        for (int i = 1; i < 26; i++) {
            if (colLocked[i]) {
                return i;
            }
        }
        return -1;
    }

    // True when, among the neighbours allowed by the mask, one is empty and one has kind 2 or more
    private boolean hasFreeNeighbor(int x, int y) {
        boolean nand = false;
        boolean nfl = false;
        int flag = neighborMask[y][x];
        if ((flag & 1) != 0) {
            if (board[y][x - 1] == 0) {
                nand = true;
            }
            if (cellKinds[y][x - 1] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 2) != 0) {
            if (board[y - 1][x - 1] == 0) {
                nand = true;
            }
            if (cellKinds[y - 1][x - 1] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 4) != 0) {
            if (board[y - 1][x] == 0) {
                nand = true;
            }
            if (cellKinds[y - 1][x] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 8) != 0) {
            if (board[y - 1][x + 1] == 0) {
                nand = true;
            }
            if (cellKinds[y - 1][x + 1] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 16) != 0) {
            if (board[y][x + 1] == 0) {
                nand = true;
            }
            if (cellKinds[y][x + 1] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 32) != 0) {
            if (board[y + 1][x + 1] == 0) {
                nand = true;
            }
            if (cellKinds[y + 1][x + 1] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 64) != 0) {
            if (board[y + 1][x] == 0) {
                nand = true;
            }
            if (cellKinds[y + 1][x] >= 2) {
                nfl = true;
            }
        }
        if ((flag & 128) != 0) {
            if (board[y + 1][x - 1] == 0) {
                nand = true;
            }
            if (cellKinds[y + 1][x - 1] >= 2) {
                nfl = true;
            }
        }
        return nand && nfl;
    }

    /**
     * A score of -1 only reads the ranking without registering a score. The reply is split on '|'.
     * Field 0 decides success and fields 1 to 8 are read into state, so the reply needs at least
     * nine fields. Stage is 0-based and the request uses stage + 1.
     */
    private boolean fetchRanking(int score, int stage) {
        int rank = stage + 1;
        int i = rank - 1;
        String code = makeCode(score);
        String url = "http://ranking.example/app/Musashi/rankingreg.php?app=Musashi_" + rank + "&score=" + code + "&id=" + hintX[i];
        url += "&ver=1";
        if (score == -1) {
            url = url + "&getonly=on";
        }
        clearLog(false);
        String response = fetchText(url);
        String[] fields = splitByChar('|', response);
        countdown = parseLeadingNumber(fields[1]);
        drawSkipped = parseLeadingNumber(fields[2]) == 1;
        rankPoints = parseLeadingNumber(fields[3]);
        dialogStyle = parseLeadingNumber(fields[4]);
        levelIndex = parseLeadingNumber(fields[5]);
        fontSize = parseLeadingNumber(fields[6]);
        hintX[i] = parseLeadingNumber(fields[7]);
        comboCount = parseLeadingNumber(fields[8]);
        // An id of 0 from the reply is replaced with a negative random id, so the next request
        // sends a nonzero id.
        if (hintX[i] == 0) {
            hintX[i] = -randomBelow(1073741823);
        }
        return fields[0].equals("OK");
    }

    /**
     * The four opposite pairs allowed by the mask are each tried with a non-short-circuit |=, so
     * every pair is checked even after an earlier match.
     */
    private void checkLinks(int x, int y) {
        boolean matched = false;
        int mask = neighborMask[y][x];
        if ((mask & 1) != 0 && (mask & 16) != 0) {
            matched |= tryMatch(x - 1, y, x + 1, y);
        }
        if ((mask & 4) != 0 && (mask & 64) != 0) {
            matched |= tryMatch(x, y - 1, x, y + 1);
        }
        if ((mask & 2) != 0 && (mask & 32) != 0) {
            matched |= tryMatch(x - 1, y - 1, x + 1, y + 1);
        }
        if ((mask & 8) != 0 && (mask & 128) != 0) {
            matched |= tryMatch(x + 1, y - 1, x - 1, y + 1);
        }
        if (matched) {
            pauseGame();
            resetPieces();
            togglePauseAt(500);
            // After a match, every cell flagged with bit 4 in boardExtra becomes 2 in boardCopy.
            // clearMarks runs only after this copy.
            for (int i0 = 0; i0 < 7; i0++) {
                for (int j0 = 0; j0 < 5; j0++) {
                    if ((boardExtra[i0][j0] & 4) != 0) {
                        boardCopy[i0][j0] = 2;
                    }
                }
            }
            clearMarks();
        }
    }

    /**
     * Redraws only when the label text changed and the slot is enabled. Drawing happens under
     * GameLock.lock, between beginDraw and endDraw.
     */
    private void setSlotLabel(int slot, String label) {
        int idx = indexOfSlot(slot);
        if (idx >= 0) {
            boolean changed = !cellLabels[idx].toString().equals(label);
            cellLabels[idx] = new StringBuffer(label);
            if (changed && cellEnabled[idx]) {
                synchronized (GameLock.lock) {
                    display.beginDraw();
                    drawButton(slot, false);
                    display.endDraw();
                }
            }
        }
    }

    private void drawMenuItem(int index, int y) {
        String title;
        String state;
        int kind = menuKinds[index];
        state = "";
        switch (kind) {
            case 0:
                title = "時計表示";
                state = getFlagLabel();
                break;
            case 1:
                title = "サブキー使用";
                state = getConfirmLabel();
                break;
            case 2:
                title = "サブキー位置";
                state = getSideLabel();
                break;
            case 3:
                title = "画面スリープ" + (dimmed ? "(#)" : state);
                state = getTerminalSetting();
                break;
            case 4:
                title = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                state = getSpeedLabel();
                break;
            case 5:
                title = "タッチ位置";
                state = "調整する";
                break;
            case 6:
                title = "\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70";
                state = "確認する";
                break;
            default:
                title = "";
                break;
        }
        // '\377' is 255 and '\000' is 0, so the title is drawn in white with a black outline.
        drawOutlinedText2(title, 28, y + 6, Color.rgb('\377', '\377', '\377'), Color.rgb('\000', '\000', '\000'));
        addLabel(128, y, 80, 22, index, state);
    }

    /**
     * Percent-encodes every byte, letters included, as two lowercase hex digits, using the
     * platform default charset. "A" becomes "%41", and byte -61 is shifted to 195 and becomes
     * "%c3".
     */
    private String urlEncode(String s) {
        byte[] raw = s.getBytes();
        String enc = "";
        for (int i = 0; i < raw.length; i++) {
            String hex = enc + "%";
            int b = raw[i];
            // Java bytes are signed, so this shift keeps the hex at two digits instead of a
            // sign-extended value.
            if (b < 0) {
                b += 256;
            }
            hex = hex + (b >= 16 ? "" : "0") + Integer.toHexString(b);
            enc = hex;
        }
        return enc;
    }

    /**
     * Once the touch is released with boardBase nonzero, the first call stamps frameTime and a
     * call 3 s or more later clears boardBase. The caller waits on the returned value.
     */
    private int updateTimeout() {
        long now = System.currentTimeMillis();
        expireTimers(now);

        if (!isTouchActive[0] && boardBase != 0) {
            if (frameTime == 0L) {
                frameTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - frameTime >= 3000L) {
                boardBase = 0;
                frameTime = 0L;
            }
        }
        return boardBase;
    }

    /**
     * Compares the current state with the first zoomLevel saved entries and stops at the first
     * whole match. Every board cell and parameter is narrowed to a byte before comparing. So 300
     * and 44 compare equal, because (byte) 300 is 44.
     */
    private boolean matchesSavedPattern(int id, int type, int category, int extent) {
        boolean match;
        for (int i = 0; i < zoomLevel; i++) {
            match = true;
            label:
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if (cellStates[i][row][col] != (byte) board[row][col]) {
                        match = false;
                        break label;
                    }
                }
            }

            // A mismatch in any of the four parameters rejects the entry even when all 7 x 5 cells
            // matched.
            if (
                    (boardBytes[i] != (byte) id) ||
                            (cacheBytes[i] != (byte) type) ||
                            (dataBytes[i] != (byte) category) ||
                            (encodedBytes[i] != (byte) extent))
                match = false;
            if (match) {
                return true;
            }
        }
        return false;
    }

}

package jp.ralrerel.musashi;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * Surface view that runs the game on its own thread (Runnable) and reacts to surface lifecycle
 * callbacks. Text goes through the static display engine and sprites through graphics.
 */
class GameView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private boolean controlsHidden;
    private Sprite andUpImage;
    private Sprite andDownImage;
    private int layoutWidth;
    private Sprite andLeftImage;
    private int layoutHeight;
    private Sprite andRightImage;
    private boolean surfaceReady;
    private Sprite andLabel2Image;
    private boolean threadRunning;
    private Sprite andLabel3Image;
    private Sprite andLabel4Image;
    private int soundIndex;
    private int messageTimer;
    private Sprite andEnterImage;
    private Sprite andYBase1Image;
    private int frameCount;
    private Sprite andYBase2Image;
    private Sprite andYUpImage;
    private Sprite andYDownImage;
    private Sprite andYLeftImage;
    private Sprite andYRightImage;
    private Sprite andYLabel2Image;
    private int titleMenuCursor;
    Random random;
    private Sprite andYEnterImage;
    private int anchorColumn;
    SoundPlayer musicPlayer;
    private Sprite andMGamesImage;
    private boolean soundReady;
    private int anchorRow;
    private Sprite andYMiniImage;
    private int cursorColumn;
    Sprite titleImage;
    private float scaleX;
    private Sprite andType21Image;
    private int cursorRow;
    Sprite menuArrowImage;
    private Sprite andType22Image;
    Sprite rightArrowImage;
    public int configOrient;
    private Sprite andType23Image;
    private int cursorIndex;
    Sprite balloonImage;
    private GameEngine graphics;
    Sprite baseImage;
    public int configFlags;
    Sprite newMarkImage;
    public int configSwitch;
    /**
     * Volatile so that a request set from the input side is seen by the thread that runs the loop.
     */
    private volatile boolean externalRequested;
    public int configExtra;
    Sprite backgroundImage;
    private int layoutOffsetY;
    private int savedProgress;
    Sprite cellPiece;
    private int savedRecord;
    private int cursorCellValue;
    private boolean hintShown;
    private float scaleY;
    private boolean clearShown;
    private int touchX;
    private int touchY;
    private int touchState;
    private boolean stageMenuShown;
    private boolean clockForced;
    private boolean standardPad;
    private boolean titleMenuOpen;
    private boolean keyHeld;
    private int moveCount;
    private boolean paused;
    private boolean resumePending;
    private boolean blinkOn;
    private boolean thirdLabelMode;
    private long startTime;
    private int scene;
    private boolean touchActive;
    private int selectedCol;
    private boolean fourthLabelMode;
    private boolean dialogOpen;
    private boolean scoreSaved;
    private int stageIndex;
    private int nextScene;
    private boolean undoAvailable;
    private int selectedRow;
    private boolean fadeActive;
    private boolean vibrateOn;
    private boolean adVisible;
    private int fadeLevel;
    private int sceneTimer;
    private byte keyCode;
    private boolean cleared;
    private boolean gameOver;
    private boolean loading;
    private boolean resetPending;
    private int clearTime;
    private int menuIndex;
    private int keyRepeat;
    private boolean soundOn;
    private boolean musicOn;
    private boolean redrawAll;
    private int stageCount;
    private int lastKey;
    private int pageIndex;
    private int optionCursor;
    private int dragPixels;
    private int gridRow;
    private boolean forceYPad;
    private byte touchPhase;
    private int gridCol;
    private boolean holdStarted;
    private int targetCol;
    private boolean releaseStarted;
    private int targetRow;
    private boolean menuChanged;
    private boolean controlsRedraw;
    private boolean controlsRefresh;
    private Sprite andBaseImage;
    private int gameState;
    private int[][] scoreTable;
    Sprite[] komaImages;
    Sprite[] buttons;
    Sprite[] iconImages;
    final int[] stageOrder;
    final int[][] stageFlags;
    final String[][] stageTexts;
    private int[] levelTable;
    /**
     * Indexed board[row][col], with 7 rows and 5 columns as drawBoard walks it.
     */
    private int[][] board;
    private int[][] infoArray;
    private final String[] titleMenuItems;
    private int[] padOffsetX;
    private int[] padOffsetY;
    private StringBuffer inputText;
    private int lastClockMinute;
    private int[] buttonIds;
    private int[] buttonX;
    private boolean[] buttonEnabled;
    private StringBuffer[] buttonLabels;
    private String[] optionLabels;
    private int[] optionIds;
    private int[] savedStats;
    private long[] savedTimes;

    /**
     * Any read failure is swallowed, so fields read before the failure keep their new values and
     * later ones keep what they held. The normalisation below still runs in every case.
     */
    private void loadConfig() {
        int switchValue = 1;
        try {
            // The read order is the file layout: six ints, three x/y pad offset pairs, the model
            // string, 15 longs, then 50 ints. Changing the order breaks existing saves.
            DataInputStream stream = FileStore.openInput("config", 0);
            configOrient = stream.readInt();
            configFlags = stream.readInt();
            configSwitch = stream.readInt();
            configExtra = stream.readInt();
            savedProgress = stream.readInt();
            savedRecord = stream.readInt();
            for (int i = 0; i < 3; i++) {
                padOffsetX[i] = stream.readInt();
                padOffsetY[i] = stream.readInt();
            }
            String kishu = stream.readUTF();
            for (int i = 0; i < 15; i++) {
                savedTimes[i] = stream.readLong();
            }
            for (int i = 0; i < 50; i++) {
                savedStats[i] = stream.readInt();
            }
            stream.close();
            Log.i("MyTrace", "andConfigOrient = " + configOrient + " kishu = " + kishu + " getConfigKishu() = " + getConfigKishu());
            // a config saved on another device model loses its layout settings
            if (Build.VERSION.SDK_INT >= 23
                    && !kishu.equals("")
                    && !kishu.equals(getConfigKishu())) {
                Log.i("MyTrace", "Init Config!");
                configOrient = 0;
                for (int i = 0; i < 3; i++) {
                    padOffsetX[i] = 0;
                    padOffsetY[i] = 0;
                }
            }
        } catch (Exception e) {
        }

        // older orientation values are mapped to a flag plus a current orientation
        switch (configOrient) {
            case 5:
                configFlags |= 0x100;
                configOrient = 2;
                break;
            case 7:
                configFlags |= 0x80;
                configOrient = 6;
                break;
            case 3:
                configFlags |= 0x80;
                configOrient = 2;
                break;
            case 4:
                configFlags |= 0x200;
                configOrient = 2;
                break;
            default:
                break;
        }

        // Clamps the orientation to 0..8 after legacy mapping, so 3, 4, 5 and 7 are converted
        // before this range check sees them.
        int orient = configOrient;
        if (orient >= 8) {
            orient = 8;
        }
        configOrient = orient;
        configOrient = orient <= 0 ? 0 : orient;
        // Leaves configSwitch as 0 or 1 only: 5 becomes 1, while 0 and -3 become 0. toggleOption
        // flips bit 0 and relies on this.
        int value = configSwitch;
        if (value < 1) {
            switchValue = value;
        }
        configSwitch = switchValue;
        configSwitch = switchValue <= 0 ? 0 : switchValue;
        // A pad offset whose magnitude is over 16 is reset to 0, so 12 and -16 are kept but 17 and
        // -20 are cleared.
        for (int i = 0; i < 3; i++) {
            int[] offsetsX = padOffsetX;
            int dx = offsetsX[i];
            if (dx <= 0) {
                dx = -dx;
            }
            if (dx > 16) {
                offsetsX[i] = 0;
            }
            int[] offsetsY = padOffsetY;
            int dy = offsetsY[i];
            if (dy <= 0) {
                dy = -dy;
            }
            if (dy > 16) {
                offsetsY[i] = 0;
            }
        }
    }

    private Sprite padOverlayImage(int button, Sprite image) {
        if (standardPad && !thirdLabelMode && !fourthLabelMode && (configFlags & 0x400) == 0 && isReady()) {
            switch (button) {
                case 4:
                    image = andYEnterImage;
                    break;
                case 5:
                case 6:
                    image = andYLabel2Image;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = andType23Image;
                    break;
                default:
                    break;
            }
        }
        return image;
    }

    /**
     * Draws text split on '\n'. A trailing newline produces an empty last line.
     */
    private void drawMultiline(String text, int x, int y) {
        // The first baseline sits one ascent below y, that is font height minus descent.
        int lineY = y + (display.getFontHeight() - display.getFontDescent());
        int start = 0;
        while (true) {
            int newline = text.indexOf(10, start);
            if (newline == -1) {
                display.drawString(text.substring(start), x, lineY);
                return;
            }
            display.drawString(text.substring(start, newline), x, lineY);
            start = newline + 1;
            // Line spacing is a fixed 16 px whatever the font height. multilineWidth measures the
            // same split.
            lineY += 16;
        }
    }

    /**
     * Draws the 7x5 grid, sliding the moving piece along its path and overlaying cell markers.
     */
    private void drawBoard() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                int x = rowY(col);
                int y = rowY2(row);
                // The column is compared with gridRow and the row with gridCol, so gridRow holds a
                // column index here.
                if (this.dragPixels > 0 && col == gridRow && row == gridCol) {
                    // piece sliding towards its target, dragPixels counts from 0 to 12
                    int targetX = rowY(targetCol);
                    int targetY = rowY2(targetRow);
                    // The per-step offset is scaled by 100 to keep fractions. For 24 px of travel,
                    // stepX is 200 and step 6 gives 6 * 200 / 100 = 12 px. For 22 px, stepX is 183
                    // and step 12 gives 21 px.
                    int stepX = (targetX - x) * 100 / 12;
                    int stepY = (targetY - y) * 100 / 12;
                    int step = this.dragPixels;
                    graphics.drawImage(komaImages[board[row][col]], x + stepX * step / 100, y + stepY * step / 100);
                } else {
                    int pieceId = board[row][col];
                    // Piece id 2 draws no sprite, but the marker overlay below is still drawn for
                    // that cell.
                    if (pieceId != 2) {
                        Sprite sprite;
                        // Bit 4 of infoArray selects the dark icon over the selection highlight,
                        // and the highlight wins over the normal sprite.
                        if ((infoArray[row][col] & 4) != 0) {
                            sprite = iconImages[pieceId];
                        } else if (selectedCol == col && selectedRow == row) {
                            sprite = buttons[pieceId];
                        } else {
                            sprite = komaImages[pieceId];
                        }
                        graphics.drawImage(sprite, x, y);
                    }
                    int info = infoArray[row][col];
                    // Bit 2 draws an outlined square and takes precedence over bit 1's filled
                    // square.
                    if ((info & 2) != 0) {
                        drawRect(x + 8, y + 8, 5, 5, Color.rgb(255, 255, 0));
                    } else if ((info & 1) != 0) {
                        fillScreenRect(x + 9, y + 9, 4, 4, Color.rgb(255, 255, 0));
                    }
                }
            }
        }
    }

    /**
     * Returns the width of the widest '\n'-separated line, the same split that drawMultiline
     * draws.
     */
    private int multilineWidth(String text) {
        int start = 0;
        int maxWidth = 0;
        while (true) {
            int newline = text.indexOf(10, start);
            if (newline == -1) {
                break;
            }
            int width = display.stringWidth(text.substring(start, newline));
            if (width >= maxWidth) {
                maxWidth = width;
            }
            start = newline + 1;
        }
        int width = display.stringWidth(text.substring(start));
        return width >= maxWidth ? width : maxWidth;
    }

    private int randomBelow(int bound) {
        // A bound of zero or less returns 0 instead of reaching the modulo.
        if (bound <= 0) {
            return 0;
        }
        return random.nextInt() % bound;
    }

    /**
     * Loading stops at the first failure without reporting it, so later sprites and the music stay
     * unset. Both pages are still initialised.
     */
    private void resetImgArry() {
        try {
            ImageResource title = ImageLoader.loadImage("Title.gif");
            title.decode();
            titleImage = title.toImage();
            ImageResource menuArrow = ImageLoader.loadImage("MenuArrow.gif");
            menuArrow.decode();
            menuArrowImage = menuArrow.toImage();
            ImageResource rightArrow = ImageLoader.loadImage("RightArrow.gif");
            rightArrow.decode();
            rightArrowImage = rightArrow.toImage();
            ImageResource balloon = ImageLoader.loadImage("Fukidashi.gif");
            balloon.decode();
            balloonImage = balloon.toImage();
            ImageResource base = ImageLoader.loadImage("Base.gif");
            base.decode();
            baseImage = base.toImage();
            ImageResource newMark = ImageLoader.loadImage("NewC.gif");
            newMark.decode();
            newMarkImage = newMark.toImage();
            // Files _1 and _2 fill sprite slots 0 and 1 of the normal, light and dark piece
            // arrays.
            for (int i = 1; i <= 2; i++) {
                ImageResource koma = ImageLoader.loadImage("Koma_" + i + ".gif");
                koma.decode();
                Sprite[] sprites = komaImages;
                int index = i - 1;
                sprites[index] = koma.toImage();
                ImageResource komaLight = ImageLoader.loadImage("KomaL_" + i + ".gif");
                komaLight.decode();
                buttons[index] = komaLight.toImage();
                ImageResource komaDark = ImageLoader.loadImage("KomaD_" + i + ".gif");
                komaDark.decode();
                iconImages[index] = komaDark.toImage();
            }
            ImageResource boardResource = ImageLoader.loadImage("Board.gif");
            boardResource.decode();
            backgroundImage = boardResource.toImage();
            ImageResource finger = ImageLoader.loadImage("Finger.gif");
            finger.decode();
            cellPiece = finger.toImage();
            SoundData music = ImageLoader.loadSound("Main.mld");
            music.decode();
            musicPlayer = SoundPlayer.getInstance(0);
            musicPlayer.setSound(music);
            musicPlayer.setLoop(true);
            setMusicEnabled(true);
        } catch (Exception e) {
        }
        initPage(0);
        initPage(1);
    }

    private void setButtonEnabled(int button, boolean enabled) {
        // Buttons without a slot are ignored.
        int slot = buttonSlot(button);
        if (slot >= 0) {
            buttonEnabled[slot] = enabled;
        }
    }

    private void idleHook() {
    }

    private void drawColoredText(String text, int x, int y, int color) {
        display.setColor(color);
        drawMultiline(text, x, y);
    }

    /**
     * Draws five 2 px strips of height 10, 8, 6, 4 and 2. Direction 0 steps them left so the tip
     * points left, and 1 points right. Any other value stacks all strips at x as a single bar.
     */
    private void drawArrow(int x, int y, int color, int direction) {
        int step;
        if (direction != 0) {
            if (direction != 1) {
                step = 0;
            } else {
                step = 2;
            }
        } else {
            step = -2;
        }
        fillScreenRect(x, y - 5, 2, 10, color);
        int x2 = x + step;
        fillScreenRect(x2, y - 4, 2, 8, color);
        int x3 = x2 + step;
        fillScreenRect(x3, y - 3, 2, 6, color);
        int x4 = x3 + step;
        fillScreenRect(x4, y - 2, 2, 4, color);
        fillScreenRect(x4 + step, y - 1, 2, 2, color);
    }

    /**
     * Label modes need 28 px of header instead of 16.
     */
    private int headerHeight() {
        if (!thirdLabelMode && !fourthLabelMode) {
            return 16;
        }
        return 28;
    }

    /**
     * Takes the leading run of digits and signs. Integer.parseInt throws NumberFormatException
     * when that run is not one valid int, for example "-" alone or "1-2", or a value beyond int
     * range.
     */
    private int parseLeadingNumber(String text) {
        if (text.length() == 0) {
            return 0;
        }
        int end;
        for (end = 0; end < text.length()
                && ('0' <= text.charAt(end) && text.charAt(end) <= '9' || text.charAt(end) == '-' || text.charAt(end) == '+'); end++) {
        }
        if (end > 0) {
            return Integer.parseInt(text.substring(0, end));
        }
        return 0;
    }

    /**
     * Both the standard and the Y image sets are always loaded, so padButtonImage can switch
     * between them without reloading.
     */
    private void loadPadImages() {
        if (!standardPad) {
            int orient = configOrient;
        }
        ImageResource base = ImageLoader.loadImage("AndBase.png");
        base.decode();
        andBaseImage = base.toImage();
        ImageResource up = ImageLoader.loadImage("AndUp.png");
        up.decode();
        andUpImage = up.toImage();
        ImageResource down = ImageLoader.loadImage("AndDown.png");
        down.decode();
        andDownImage = down.toImage();
        ImageResource left = ImageLoader.loadImage("AndLeft.png");
        left.decode();
        andLeftImage = left.toImage();
        ImageResource right = ImageLoader.loadImage("AndRight.png");
        right.decode();
        andRightImage = right.toImage();
        ImageResource type21 = ImageLoader.loadImage("AndType21.png");
        type21.decode();
        andType21Image = type21.toImage();
        ImageResource type22 = ImageLoader.loadImage("AndType22.png");
        type22.decode();
        andType22Image = type22.toImage();
        ImageResource type23 = ImageLoader.loadImage("AndType23.png");
        type23.decode();
        andType23Image = type23.toImage();
        ImageResource label2 = ImageLoader.loadImage("AndLabel2.png");
        label2.decode();
        andLabel2Image = label2.toImage();
        ImageResource label3 = ImageLoader.loadImage("AndLabel3.png");
        label3.decode();
        andLabel3Image = label3.toImage();
        ImageResource label4 = ImageLoader.loadImage("AndLabel4.png");
        label4.decode();
        andLabel4Image = label4.toImage();
        ImageResource enter = ImageLoader.loadImage("AndEnter.png");
        enter.decode();
        andEnterImage = enter.toImage();
        if (standardPad) {
            int orient = configOrient;
        }
        ImageResource yBase1 = ImageLoader.loadImage("AndYBase1.png");
        yBase1.decode();
        andYBase1Image = yBase1.toImage();
        ImageResource yBase2 = ImageLoader.loadImage("AndYBase2.png");
        yBase2.decode();
        andYBase2Image = yBase2.toImage();
        ImageResource yUp = ImageLoader.loadImage("AndYUp.png");
        yUp.decode();
        andYUpImage = yUp.toImage();
        ImageResource yDown = ImageLoader.loadImage("AndYDown.png");
        yDown.decode();
        andYDownImage = yDown.toImage();
        ImageResource yLeft = ImageLoader.loadImage("AndYLeft.png");
        yLeft.decode();
        andYLeftImage = yLeft.toImage();
        ImageResource yRight = ImageLoader.loadImage("AndYRight.png");
        yRight.decode();
        andYRightImage = yRight.toImage();
        ImageResource yEnter = ImageLoader.loadImage("AndYEnter.png");
        yEnter.decode();
        andYEnterImage = yEnter.toImage();
        ImageResource yLabel2 = ImageLoader.loadImage("AndYLabel2.png");
        yLabel2.decode();
        andYLabel2Image = yLabel2.toImage();
        ImageResource miniGames = ImageLoader.loadImage("AndMGames.png");
        miniGames.decode();
        andMGamesImage = miniGames.toImage();
        ImageResource yMini = ImageLoader.loadImage("AndYMini.png");
        yMini.decode();
        andYMiniImage = yMini.toImage();
        // Marks the control area for a full redraw with the new images.
        controlsRedraw = true;
        controlsRefresh = true;
        controlsHidden = false;
    }

    /**
     * Flips the setting behind the option at index and refreshes its label so the menu shows the
     * new state.
     */
    private void toggleOption(int index) {
        int option = optionIds[index];
        switch (option) {
            case 0:
                configFlags ^= 1;
                // Zeroing the stored minute makes the next refreshClock redraw the clock even if
                // the minute has not changed.
                lastClockMinute = 0;
                optionLabels[index] = clockOptionLabel();
                updateClock((configFlags & 1) != 0);
                break;
            case 1:
                configFlags ^= 2;
                optionLabels[index] = secondOptionLabel();
                break;
            case 2:
                configFlags ^= 4;
                optionLabels[index] = thirdOptionLabel();
                break;
            case 3:
                // configSwitch is kept at 0 or 1 by loadConfig, so flipping bit 0 toggles it.
                configSwitch ^= 1;
                optionLabels[index] = switchOptionLabel();
                break;
            case 4:
                configFlags ^= 0x1000;
                optionLabels[index] = extraOptionLabel();
                break;
            case 5:
                // Only raises the request here. The thread that reads externalRequested acts on
                // it.
                externalRequested = true;
                break;
            case 6:
                openUrl("https://publisher.example/privacy.phtml?app=Musashi");
                break;
            default:
                break;
        }
    }

    /**
     * Every y position is relative to layoutOffsetY. Nothing is placed until isReady() is true.
     */
    private void layoutButtons() {
        if (!isReady()) {
            return;
        }
        setButton(5, 146, layoutOffsetY + 244, -1, -1, false, "");
        setButton(6, 192, layoutOffsetY + 244, -1, -1, false, "");
        setButton(7, 4, layoutOffsetY + 244, -1, -1, false, "");
        setButton(8, 38, layoutOffsetY + 244, -1, -1, false, "");
        setButton(9, 72, layoutOffsetY + 244, -1, -1, false, "");
        setButton(10, 106, layoutOffsetY + 244, -1, -1, false, "");
        setButton(4, 170, layoutOffsetY + 296, -1, -1, true, "");
        setButton(20, 8, layoutOffsetY + 244, 38, 26, false, orientLabel(configOrient));
        setButton(19, 48, layoutOffsetY + 244, 38, 26, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
        setButton(16, 88, layoutOffsetY + 244, 38, 26, false, optionButtonLabel());
        setButton(0, 60, layoutOffsetY + 286, -1, -1, true, "");
        setButton(1, 60, layoutOffsetY + 326, -1, -1, true, "");
        setButton(2, 14, layoutOffsetY + 308, -1, -1, true, "");
        setButton(3, 106, layoutOffsetY + 308, -1, -1, true, "");
    }

    private void drawCenteredText(String text, int y, int color) {
        display.setColor(color);
        // Centres within a 240 px width. Text wider than that gets a negative x.
        drawMultiline(text, (240 - multilineWidth(text)) / 2, y);
    }

    /**
     * Shows five stages per page. A stage whose first flag is 1 gets the new mark beside its
     * label.
     */
    private void drawStageMenu(int cursor, int page) {
        graphics.drawImage(titleImage, 0, 0);
        stageMenuShown = true;
        drawMenu(pageItems(page), 56, 102 - titleOffset(68), cursor, 128, pageEnabledFlags(page));
        int index = page * 5;
        if (!thirdLabelMode && !fourthLabelMode) {
            drawPageLabel(page + 1 + "/3", 72);
        }
        drawOutlinedText("(C)Example Works Ver.1.4", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        for (int row = 0; row < 5; row++) {
            // Only 11 stages exist, so the last page shows a single row and the guard keeps index
            // inside stageOrder.
            if (index < 11) {
                int[][] flags = this.stageFlags;
                int stage = stageOrder[index];
                if (flags[stage][0] == 1) {
                    int x = labelWidth(stageTexts[stage][0]) + 80;
                    // The mark follows the 16 px row spacing, starting at y 109 and placed 80 px
                    // right of the label width.
                    graphics.drawImage(newMarkImage, x, row * 16 + 109);
                }
            }
            index++;
        }
    }

    /**
     * Picks the standard or Y image for a pad button. Buttons not listed get null.
     */
    private Sprite padButtonImage(int button) {
        Sprite image = null;
        if (standardPad) {
            switch (button) {
                case 0:
                    image = andUpImage;
                    break;
                case 1:
                    image = andDownImage;
                    break;
                case 2:
                    image = andLeftImage;
                    break;
                case 3:
                    image = andRightImage;
                    break;
                case 4:
                    image = andEnterImage;
                    break;
                case 5:
                case 6:
                    image = thirdLabelMode ? andLabel3Image : andLabel2Image;
                    if (fourthLabelMode) {
                        image = andLabel4Image;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = andLabel4Image;
                    break;
                case 11:
                case 12:
                    image = andYEnterImage;
                    break;
                case 13:
                    image = andMGamesImage;
                    break;
                default:
                    switch (button) {
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            image = andYMiniImage;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (button) {
                case 0:
                    image = andYUpImage;
                    break;
                case 1:
                    image = andYDownImage;
                    break;
                case 2:
                    image = andYLeftImage;
                    break;
                case 3:
                    image = andYRightImage;
                    break;
                case 4:
                case 11:
                case 12:
                    image = andYEnterImage;
                    break;
                case 5:
                case 6:
                    image = andYLabel2Image;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = andLabel4Image;
                    break;
                case 13:
                    image = andMGamesImage;
                    break;
                default:
                    break;
            }
        }
        // forceYPad replaces the four arrows and the enter button with the Y set whichever pad is
        // active.
        if (forceYPad) {
            if (button != 0) {
                if (button != 1) {
                    if (button != 2) {
                        if (button != 3) {
                            if (button == 4) {
                                image = andYEnterImage;
                            }
                        } else {
                            image = andYRightImage;
                        }
                    } else {
                        image = andYLeftImage;
                    }
                } else {
                    image = andYDownImage;
                }
            } else {
                image = andYUpImage;
            }
        }
        // A null image skips the overlay, so unlisted buttons stay null.
        return image != null ? padOverlayImage(button, image) : image;
    }

    private String formatScore(int row, int value) {
        return "" + value;
    }

    private void loadSoundEffects() {
        loadSoundEffect(0, R.raw.se_hit);
        loadSoundEffect(1, R.raw.se_move);
        loadSoundEffect(2, R.raw.se_hold);
    }

    private void updateCursorPosition() {
        int index = cursorIndex;
        // Five columns per row, so index 12 gives column 2 and row 2. The anchor starts on the
        // same cell.
        int column = cursorColumn = index % 5;
        int row = cursorRow = index / 5;
        anchorColumn = column;
        anchorRow = row;
        cursorCellValue = cellValueAt(index);
    }

    /**
     * Returns the draw scale in percent. Only buttons 7 to 10 shrink, to 75, and only under the
     * same conditions as padOverlayImage.
     */
    private int buttonScale(int button) {
        if (standardPad && !thirdLabelMode && !fourthLabelMode && (configFlags & 0x400) == 0 && isReady()) {
            int slot = buttonSlot(button);
            // A single-line label no wider than 24 px keeps full size.
            if (slot >= 0 && buttonLabels[slot].indexOf("\n") < 0 && multilineWidth(new String(buttonLabels[slot])) <= 24) {
                return 100;
            }
            if (button != 5 && button != 6) {
                switch (button) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        return 75;
                    default:
                        break;
                }
            }
        }
        return 100;
    }

    /**
     * Redraws the clock when the minute of the day changes, or on demand after lastClockMinute is
     * zeroed.
     */
    private void refreshClock() {
        int flags = configFlags;
        boolean showClock = true;
        if ((flags & 1) == 0 && !clockForced) {
            showClock = false;
        }
        // With the standard pad, updates happen only when forced by a zeroed minute. Game state -4
        // suppresses updates entirely.
        if ((!standardPad && showClock || lastClockMinute == 0) && gameState != -4) {
            Calendar now = Calendar.getInstance();
            // Minute of the day runs 0..1439, so 13:05 gives 785.
            int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int last = lastClockMinute;
            // Zero marks a forced update. At 00:00 the minute is also 0, so every call in that
            // minute updates.
            if (last != minuteOfDay || last == 0) {
                lastClockMinute = minuteOfDay;
                updateClock(showClock);
            }
        }
    }

    private void drawTitle() {
        graphics.drawImage(titleImage, 0, 0);
        if (titleMenuOpen) {
            drawTitleMenu(titleMenuItems, 108 - titleOffset(68), titleMenuCursor);
        } else if (blinkOn) {
            drawOutlinedText("TAP SCREEN!", 140, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        drawOutlinedText("(C)Example Works Ver.1.4", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        if (!thirdLabelMode && !fourthLabelMode) {
            drawCornerIcon(4, 4);
        }
    }

    // Old http addresses are moved to https; query URLs get the app's extra parameters.
    private byte[] download(String url) {
        String fixedUrl = replaceText(replaceText(url, "http://android.publisher.example/", "https://publisher.example/sp/android/"), "http://publisher.example/",
                "https://publisher.example/");
        // Only URLs that already carry a query get the extra parameters.
        if (fixedUrl.indexOf("?") >= 0) {
            fixedUrl = fixedUrl + "&android=on";
        }
        // The version parameter is added once, and not when the URL already has one.
        String requestUrl = fixedUrl.indexOf("?") >= 0 && fixedUrl.indexOf("nvl=") < 0 ? fixedUrl + "&nvl=" + versionParam() : fixedUrl;
        try {
            // A blocking call, so it must run off the UI thread, where Android rejects network
            // access.
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            byte[] data = readBytes(inputStream);
            inputStream.close();
            connection.disconnect();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private String formatValue(int row, int col) {
        return formatScore(row, scoreTable[row][col]);
    }
}

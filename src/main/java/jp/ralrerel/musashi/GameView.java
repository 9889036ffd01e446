package jp.ralrerel.musashi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * Implements SurfaceHolder.Callback to follow the surface's lifecycle, and Runnable so that a
 * separate thread can run its work.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static Context appContext;
	public static GameEngine display;
	private boolean soundEnabled;
	private boolean bgmEnabled;
	private boolean vibrateEnabled;
	private Sprite titleImage;
	private int frameCount;
	private int menuOriginX;
	private int menuOriginY;
	private boolean menuVisible;
	private Sprite boardImage;
    private float screenWidth;
    private float screenHeight;
	private int viewWidth;
	private boolean viewReady;
	private Sprite musashiImage;
	private int viewHeight;
	private boolean gameOver;
	private int offsetX;
	private boolean saved;
	private Sprite catcherImage;
	private int offsetY;
	private int winner;
	private int scaledWidth;
	private boolean loaded;
	private Sprite cursorImage;
	private boolean scaleReady;
	private int turn;
	private int moveCount;
	private int historyIndex;
	private int scaledHeight;
	private boolean aiThinking;
	private Sprite markImage;
	private boolean dialogOpen;
	private boolean keyboardShown;
	private boolean playerTurn;
	private int selectedX;
	private int historyCount;
	private String playerName;
	private boolean moveAnimating;
	private Sprite frameImage;
	private int dialogResult;
	private boolean nameEntered;
	private boolean musashiTurn;
	private int selectedY;
	private long startTime;
	private boolean undoAllowed;
	private Sprite buttonImage;
	private boolean dialogConfirmed;
	private int musashiX;
	private boolean historyFull;
	private long elapsedTime;
	private boolean sceneRedrawRequested;
	private Sprite buttonPressedImage;
	private boolean dialogCancelled;
	private int musashiY;
	private int targetX;
	private boolean resultShown;
	private Sprite backgroundImage;
	private int dialogType;
	private int catcherCount;
	private int targetY;
	private Sprite panelImage;
	private long dialogTime;
	private int captureCount;
	private int moveDirection;
	private boolean recordsChanged;
	private Sprite arrowImage;
	private long lastTapTime;
	private int moveLimit;
	private boolean moveValid;
	private int textScroll;
	private Sprite iconImage;
	private boolean doubleTap;
	private int animFrame;
	private int helpPage;
	private boolean helpOpen;
	private Sprite logoImage;
	private long pressTime;
	private int animStep;
	private boolean optionsOpen;
	private Sprite winImage;
	private boolean longPress;
	private int titleCursor;
	Random random;
	private int helpLineCount;
	private boolean optionsChanged;
	private Sprite loseImage;
	private boolean backPressed;
	private int musashiLevel;
	Layer mainLayer;
	private int settingsCursor;
	private boolean recordsOpen;
	private Sprite savedScreenImage;
	private boolean menuPressed;
	private int catcherLevel;
	Layer backLayer;
	private float scaleX;
	private Sprite levelImage;
	private boolean exitRequested;
	private int gameMenuCursor;
	Sprite screenImage;
	private float scaleY;
	private Sprite numberImage;
	private boolean surfaceAvailable;
	private int currentPlayer;
	Sprite bufferImage;
	private long timeoutStartTime;
	private boolean multiTouchEnabled;
	private Sprite shadowImage;
	private int aiLevel;
	Sprite pieceImage;
	/**
	 * This flag is volatile so that a write made on one thread is seen by the thread running
	 * run().
	 */
	private volatile boolean running;
	public int musashiWins;
	private Sprite highlightImage;
	private int keyRepeat;
	private int aiStep;
	Sprite catcherPieceImage;
	private GameEngine engine;
	public int musashiLosses;
	private int imageCount;
	private int scrollSpeedY;
	private int aiResult;
	Sprite emptyImage;
	private Sprite overlayImage;
	public int catcherWins;
	private String saveName;
	Sprite selectImage;
	private Musashi activity;
	public int catcherLosses;
	private String saveData;
	private int textColor;
	private Sprite dialogImage;
	private int backColor;
	/**
	 * This flag is volatile for the same reason as running.
	 */
	private volatile boolean paused;
	private boolean thinking;
	private int fontSize;
	public int gamesPlayed;
	private boolean touchLocked;
	private boolean firstFrame;
	private int thinkTimer;
	Sprite boardFrameImage;
	private int lineHeight;
	private int recordTotal;
	private int waitFrames;
	private boolean initialized;
	private int recordPage;
	Sprite boardBackImage;
	private int textX;
	private int resultCode;
	private int lastMoveX;
	private int textY;
	private int resultTimer;
	private int lastMoveY;
	private int textWidth;
	private boolean resultPending;
	private int gameMode;
	private int textHeight;
	private int inputLength;
	private int playerSide;
	private int fromX;
    private int[] rankingIds;
	private int menuLineHeight;
	private boolean showHint;
	private int inputMax;
	private int opponentSide;
	private int fromY;
	private int optionCursor;
	private float touchScale;
	private boolean dragging;
	private int dragPointer;
	private int editorX;
	private int winnerSide;
	private boolean moveMade;
	private float touchOffsetX;
	private boolean cancelRequested;
	private int dragStartX;
	private int blinkTimer;
	private int editorY;
	private boolean continueAvailable;
	private String message;
	private int hintY;
	private float touchOffsetY;
	private boolean confirmShown;
	private int dragStartY;
	private int blinkState;
	private boolean editorVisible;
	private boolean gameStarted;
	private int hintTimer;
	private boolean clampTouchX;
	private boolean saveRequested;
	private int dragPiece;
	private boolean menuLaidOut;
	private boolean editorDone;
	private int messageTimer;
	private int undoCount;
	private boolean titleShown;
	private boolean quitRequested;
	private boolean dialogActive;
	private boolean menuDirty;
	private SoundPool soundPool;
	private int messageColor;
	private int redoCount;
	private boolean redrawRequested;
	private boolean titleRequested;
	private boolean menuActive;
	private Sprite menuImage;
	private int selectedOptionRow;
	private boolean aiEnabled;
	private int lastResult;
	private boolean clearRequested;
	private boolean pauseRequested;
	private long pauseTime;
	private int menuScreenState;
	private int menuKindCount;
	private boolean musashiIsAi;
	private int streak;
	private boolean layoutDone;
	private boolean resumeRequested;
	private boolean longPressed;
	private int menuItemCount;
	private NoEmojiEditText nameEditor;
	private int cellSize;
	private boolean catcherIsAi;
	private int bestStreak;
	private boolean fontReady;
	private boolean finishRequested;
	private boolean keyHeld;
	private int menuX;
	private String editorText;
	private int pieceSize;
	private byte boardState;
	private boolean winFlag;
	private boolean imagesLoaded;
	private boolean saveFailed;
	private boolean trackballUsed;
	private int menuY;
	private int soundId;
	private int boardRight;
	private int evaluation;
	private boolean loseFlag;
	private boolean soundsLoaded;
	private boolean saveSucceeded;
	private boolean keyUp;
	private int menuWidth;
	private boolean soundPlaying;
	private int boardBottom;
	private int bestEvaluation;
	private boolean drawFlag;
	private boolean layoutChanged;
	private boolean exitConfirmed;
	private boolean keyDown;
	private int menuItemHeight;
	private int gridWidth;
	private int searchDepth;
	private int hintDirection;
	private long lastKeyTime;
	private boolean repeatKey;
	private boolean vibrationAvailable;
	private int gridHeight;
	private byte musashiState;
	private int resultX;
	private boolean focusLost;
	private long repeatTime;
	private int menuSelection;
	private int pieceOffset;
	private byte catcherState;
	private int resultY;
	private boolean focusGained;
	private boolean recordsLoaded;
	private long keyDownTime;
	private int menuScroll;
	private boolean bannerVisible;
	private byte turnState;
	private int resultWidth;
	private boolean surfaceResized;
	private boolean optionsLoaded;
	private long keyUpTime;
	private int menuHover;
	private int bannerHeight;
	private byte nextState;
	private int resultHeight;
	private boolean needsRedraw;
	private boolean helpLoaded;
	private long lastDrawTime;
	private int bannerWidth;
	private boolean orientationChanged;
	private boolean quitConfirmed;
	private int bannerTop;
	private int aiDelay;
	private boolean captureMade;
	private boolean sizeKnown;
	private boolean pendingSave;
	private Sprite splashImage;
	private String nameMargin = "\u3000\u3000";
	private String levelMargin = "\u3000\u3000";
	private int[][] cells;
	private int[][] startDistances;
	private int[][] cellOwners;
	private int[][] cellMarks;
	private int[][] cellScores;
	private byte[][][] boardHistory;
	private byte[] moveFromX;
	private byte[] moveFromY;
	private byte[] moveToX;
	private byte[] moveToY;
	final int[][][] musashiPatterns;
	final int[][][] catcherPatterns;
	private int state;
	private int[][] candidateMoves;
	private int[] candidateScores;
	private int[] candidateCounts;
	Sprite[] playerImages;
	Sprite[] playerIcons;
	Sprite[] playerFrames;
	final int[] levelIds;
	final int[][] newMarkFlags;
	final String[][] levelNames;
	private int[] selectedLevels;
	private final int[][] initialBoard;
	private final int[][] boardMask;
	private final int[][] directions;
	private int[][] board;
	private int[][] savedBoard;
	private byte[][][] savedHistory;
	private boolean[] aiPlayers;
	private int[] candidateX;
	private int[] candidateY;
	private final String[] titleMenuItems;
	private final String[] gameMenuItems;
	private final String[] playerLabels;
	private int sdkVersion;
	private Thread thread;
	private boolean[] soundLoaded;
	private boolean[] soundQueued;
	private int[] soundIds;
	private int[] streamIds;
	private int soundCount;
	private boolean[] keyPressed;
	private boolean[] keyReleased;
	private long[] keyPressTimes;
	private int[] fromPoint;
	private int[] toPoint;
	private boolean playersCustomized;
	private StringBuffer inputBuffer;
	private StringBuffer outputBuffer;
	private String statusText;
	private int statusTimer;
	private boolean[] pointerActive;
	private boolean[] pointerDown;
	private boolean[] pointerMoved;
	private boolean[] pointerUp;
	private int[] pointerTargets;
	private int[] pointerIds;
	private int[] pointerX;
	private int[] pointerY;
	private int[] pointerStartX;
	private int[] pointerStartY;
	int[] keyMap;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private int[] buttonColor;
	private int[] buttonTextColor;
	private int[] buttonKey;
	private int[] buttonImageIndex;
	private int[] buttonState;
	private boolean[] buttonVisible;
    private boolean buttonPressed;
	private StringBuffer[] buttonLabels;
	private boolean[] menuItemEnabled;
	private int[] menuItemX;
	private int[] menuItemY;
	private int[] menuItemWidth;
	private int[] menuItemHeights;
	private int[] menuItemColor;
	private int[] menuItemKey;
	private String[] menuItemLabels;
	private String[] menuItemHints;
	private int[] effectIds;
	private int[] tileStates;
	private int[] tileTimers;
	private int[] eventCodes;
	private long[] eventTimes;
	private int[] scratch;
	private long[] timers;
	private String[] textLines;
	private SurfaceHolder holder;
	private MultiTouchHelper multiTouchHelper;
    private boolean softKey4Changed;
    private int touchColumn;
    private int scrollPosition;
    private int snapshotCount;
    private int touchRow;
    private int waitTicks;
    private int selectedColumn;
    private boolean dataLoaded;
    private int animationStep;
    private int selectedRow;
    private int turnCount;
    private int scoreValue;
    private boolean selectionLocked;
    private int stageIndex;
    private int timerCount;
    private int hitResult;
    private boolean moveConfirmed;
    private boolean pieceHeld;
    private boolean connecting;
    private boolean inputBlocked;
    private boolean longPressPending;
    private boolean softKeysFixed;
    private int loadProgress;
    private int previousState;
    private int musicLevel;
    private int effectLevel;
    SoundPlayer soundPlayer;
    private int playerIndex;
    Sprite topMarkImage;
    Sprite sideMarkImage;
    private GameEngine painter;
    private int buttonCount;
    public int configFlags;
    private boolean dragEnabled;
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
    private int levelIndex;
    private int resultValue;
    private int messageBoxHeight;
    private boolean showTopMark;
    private int hintCount;
    private boolean messageShown;
    private boolean showSideMark;
    private boolean touchMode;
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
    private boolean panelStyle;
    private boolean vibrationEnabled;
    private int highlightedIndex;
    private boolean networkBusy;
    private int menuRowSpacing;
    private int[] tapOffsetX;
    private boolean leftLabelChanged;
    private boolean rightLabelChanged;
    private boolean softKey1Changed;
    private boolean softKey2Changed;
    private int savedStateCount;
    private boolean secondItemEnabled;
    private boolean softKey3Changed;
    private String indent = "\u3000\u3000";
    private int[][] moveTable;
    private int[][] scoreTable;
    private byte[][][] savedBoards;
    private byte[] historyFirst;
    private byte[] historySecond;
    private byte[] historyThird;
    private byte[] historyFourth;
    private int screenState;
    private int[] stageScores;
    private int[][] pathTable;
    private int[][] markTable;
    private byte[][][] stageBoards;
    private int[] wins;
    private int[] losses;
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
    private String[] defaultButtonLabels;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int panelX;
    private int panelY;
    private int animationFrame;
    private int lastTouchX;
    private int lastTouchY;
    private Sprite backgroundSprite;
    private boolean resumed;
    private int menuCursor;
    private String messageText;
    private Sprite boardSprite;
    private int stageNumber;
    private boolean autoConfirm;
    private boolean surfaceReady;
    private boolean sidePanelVisible;
    private Sprite pieceSprite;
    private boolean inputLocked;
    private boolean stageCleared;
    private int comboCount;
    private int bestIndex;
    private Sprite cursorSprite;
    private long lastFrameTime;
    private boolean threadRunning;
    private int resultStep;
    private GameEngine graphics;
    private int touchAreaCount;
    public int layoutFlags;
    private int surfaceOffsetX;
    private int surfaceOffsetY;
    private int rightEdge;
    private int shiftRowLimit;
    private boolean drawing;
    private int touchRight;
    private int boxX;
    private int popupX;
    private int boxY;
    private int modeIndex;
    private int popupY;
    private int boxWidth;
    private float surfaceWidth;
    private int popupWidth;
    private int boxHeight;
    private float surfaceHeight;
    private int scrollOffset;
    private int selectedItem;
    private int popupHeight;
    private float scale;
    private boolean popupVisible;
    private boolean landscape;
    private int score;
    private boolean edgeTouched;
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
    private boolean hintVisible;
    private boolean arrowsVisible;
    private boolean fixedLayout;
    private byte keyState;
    private boolean compactButtons;
    private int waitCount;
    private int[][] neighborCounts;
    private int[][] highScores;
    private int[] scoreHistory;
    private boolean[] cellFlags;
    private int[] historyX;
    private int[] historyY;
    private boolean[] optionFlags;
    private boolean[] settingFlags;
    private StringBuffer rightSoftKeyLabel;
    private String savedLeftSoftKeyLabel;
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
    private String[] messages;
    private long[] lastPlayTimes;
    private int netRankPosition;
    private int netRegistrantCount;
    private String dialogText;
    private boolean soundReady;
    private int rankMode;
    private int levelCount;
    private boolean flagB;
    private int keyLockTicks;
    private int noticeIndex;
    private boolean noticeShown;
    private int titleProgress;
    private boolean optionFlag;
    private int pageIndex;
    private int fireCooldown;
    private boolean loopRunning;
    private int cursorX;
    private int itemIndex;
    private int cursorY;
    private Sprite statusImage;
    private int cellCol;
    private int cellRow;
    public int bestScore2;
    private int playMode;
    public int currentLevel;
    private int calibrationReturnState;
    private int lastPlayMode;
    private Sprite backBuffer;
    private String savedRightSoftKeyLabel;
    private boolean yesChosen;
    public int launchCount;
    private boolean initDone;
    private int helpPageNumber;
    private int lastLaunchDay;
    private int baseY2;
    private int cellCursor;
    private int noticeCounter;
    private int dragX;
    private boolean dailyRewardReady;
    private int levelId;
    private int dragY;
    private int handIndex;
    private int levelSelection;
    private boolean redrawNeeded;
    private int tickCount;
    private int animCounter;
    private int blinkCounter;
    private boolean introSeen;
    private int gameResult;
    private boolean sensorEnabled;
    private int boardWidth2;
    private int currentStage;
    private int boardHeight2;
    private int blockStamp;
    private int boxLeft;
    private byte spareHeaderByte;
    private int boxTop;
    private boolean undoUsed;
    private boolean focusFlag;
    private boolean nameDialogOpen;
    private int fadeTimer;
    private boolean scrolling;
    private byte saveFormatVersion;
    private byte rankingFormatVersion;
    private boolean touchDown;
    private long releaseTime;
    private int entryOwnerState;
    private byte savedGameFormatVersion;
    private int messageIndex;
    private boolean hasSavedGame;
    private int[][] musashiDistances;
    private int gameState;
    private int[][] cellColors2;
    private int[] menuIndices;
    private int[] levelLimits;
    private boolean[] cellRevealed;
    private int[] cellWidths;
    private int[] cellHeights;
    private int[] rankValues;
    private int[] rankDates;
    private int rankCount;
    private int[] accelX;
    private int[] accelY;
    private boolean[] enabledSlots;
    private int[] animTable;
    private int[] animTable2;
    private boolean[] cellFilled;
    private int[] areaW;
    private int[] areaH;
    private int[] tapOffsetY;
    final int[][] calibrationTargets;
    private int capturedCount;
    private boolean muted;
    private boolean settingsOpen;
    private boolean eventNeedsRedraw;
    Layer resourceMain;
    private int settingTarget;
    private Sprite soldierImage;
    Layer resourceSub;
    private boolean areaInPlay;
    private int levelSetting;
    private int menuIndex;
    private float textScale;
    private int humanSide;
    private boolean areaShown;
    private int moveNumber;
    private int pressedEntry;
    private boolean touchForced;
    private int cursorCol;
    private int musashiCol;
    private int cursorRow;
    private int waitState;
    private int musashiRow;
    private int selectedCol;
    private boolean pieceMoved;
    private boolean customSetting;
    private int delayFrames;
    private int delayState;
    private int repeatCount;
    private String blankText = "\u3000\u3000";
    private int[][] distanceMap;
    Sprite[] images;
    private int[] cpuLevel;
    private int[][] pieces;
    private int[][] marks;
    private boolean[] cpuPlayer;
    private int[] history;
    private boolean[] timerRunning;
    private int[] timerStart;
    private int[] timerValue;
    private int[] lineX;
    private int[] lineY;
    private int[] lineColor;
    private boolean rankIsLowerBound;
    private boolean noticePopupOpen;
    private int dialogStyle;
    private boolean bonusFlag;
    private boolean busy;
    private int heldKeyBits;
    private long highScoreMs;
    private boolean softKeysRedrawing;
    Sprite baseImage;
    private float zoomScale;
    private boolean canUndo;
    private int selectedIndex;
    Sprite bufferPiece;
    private Sprite flash;
    private Sprite backSprite;
    private int keyRepeatTicks;
    private int boardBase2;
    private Sprite closeImage;
    public int drawOpacity;
    private int noticeBoxHeight;
    private int hitCount;
    private int fontHeight;
    private float heightScale;
    private int scrollSampleX;
    private int dpadOriginX;
    private float scale2;
    private boolean orientationNotice;
    private int scrollSampleY;
    private int accumulator;
    private int rowCount;
    private int scrollSpeedX;
    private int dragTarget;
    private boolean completed;
    private boolean dragActive;
    private boolean enhancedMode;
    private boolean dimmed;
    private long scrollSampleTime;
    private boolean isZipped;
    private int columnCount;
    private boolean configChanged;
    private boolean isTextVisible;
    private int textOffset;
    private boolean bgmPlaying;
    private long noticeStartMillis;
    private int columnLimit;
    private boolean clampX;
    private boolean clampY;
    private boolean isPortrait;
    private int zoomLevel;
    private boolean drawn;
    private int[][] boardSnapshot;
    private byte[][][] cellStates;
    private byte[] boardBytes;
    private byte[] cacheBytes;
    private byte[] dataBytes;
    private byte[] encodedBytes;
    private int[] boardX;
    private int[] boardY;
    // Direction bits: 1 = W, 2 = NW, 4 = N, 8 = NE, 16 = E, 32 = SE, 64 = S, 128 = SW
    private final int[][] neighborMask;
    private int[][] gameBoard;
    private int[][] cellMarkBits;
    private Thread gameThread;
    private boolean[] slotFilled;
    private boolean[] keyStates;
    private boolean[] colLocked;
    private long[] hashKeys;
    private StringBuffer leftSoftKeyLabel;
    private boolean[] isTouchActive;
    private int[] cellCounts;
    private boolean[] slotEnabled;
    private boolean[] slotActive;
    private StringBuffer[] slotLabels;
    private int[] menuKinds;
    private MultiTouchHelper drawer;
	private int selectedSlot;
	private boolean slotChanged;
	private int threatCol;
	private boolean moveInProgress;
	private boolean started;
	private Sprite leftPanelImage;
	private int threatRow;
	private Sprite rightPanelImage;
	private int threatLineCount;
	private int linkCount;			// 親アプリケーション
	public int configLevel;
	private volatile boolean touchAdjustRequested;
	private int zoom;
	private boolean finished;
	private int screenMode;
	private boolean dialogShown;
	private boolean keyLocked;
	private float density;
	private int animFrame2;
	private int frameIndex;
	private int level;
	private boolean hasSelection2;
	private boolean vibrating;
	private int cursorY2;
	private int activeRow;
	private int highlightRow;
	private boolean settingsMode;
	private int slideStep;
	private int inputMode;
	private int moveFromCol;
	private int moveFromRow;
	private int moveToCol;
	private boolean autoPlay;
	private int bonusEnabledIndex;
	private int moveToRow;
	Sprite[] komaImages;
	Sprite[] numberImages;
	Sprite[] effectImages;
	private boolean[] computerPlayer;					// このビューのスレッド
	private int[] moveHistory;
	private int[] accelXArr;
	private int[] accelYArr;
	private boolean[] touchEnabled;
	private boolean[] slotUsed;
	private int[] lastSlotIdsArr;
	private int[] cellXArr2;
	private int[] keyCodes;
	int[] gamepadKeys;
	private int[] slotX;
	private int[] slotY;
	private int[] slotWidth;
	private int[] slotHeight;
	private int[] slotKeys;
	private boolean[] slotVisible;
	private int[] scores;
	private long[] configLongs;
    private int forcedFromMove;
    private boolean forcedMode;
    private int currentTurn;
    private int savedScene;
    private boolean sideArrowShown;
    private int rankResult;
    private boolean moveLimitEnabled;
    private boolean soundOn;
    private boolean vibrationOn;
    Sprite fingerImage;
    private int waitTimer;
    private int dialogState;
    private int dialogCursor;
    private int effectTimer;
    private int effectKind;
    private int rankCategory;
    private int touchedArea;
    private boolean redrawAll;
    private int posX;
    private boolean rankEntry;
    private int posY;
    private int turnNumber;
    private boolean gameCleared;
    private int adjacentCatcherCount;
    private int musashiReachCount;
    private int touchedMenu;
    private int labelCount;
    private boolean demoMode;
    private int roundCount;
    private int[][] boardBackup;
    private byte[][][] boardCache;
    private int scene;
    private int[][] rankScores;
    private int[] bestScores;
    private int[] rankDigits;
    private int[][] displayOwner;
    private int[][] displayKind;
    private boolean[] cpuPlayers;
    private long[] keyTimes;
    private int[] pressedButtons;
    private int[] buttonKeys;
    private int[] buttonStates;
    private int[] effectX;
    private int[] effectY;
    private int[] labelX;
    private int[] labelY;
    private int[] labelWidth;
    private int[] labelHeight;
    private int[] labelKind;
    private int[] labelFontHeight;
    private String[] labelText;
    private String[] labelSubText;
    private int[] soundQueue;
    private boolean reservedFlag;
    private boolean awaitingAck;
    private int nextFetchMonth;
    private boolean isMenuOpen;
    private boolean dirty;
    private int savedMenuState;
    private boolean menuStateSaved;
    private int bestScore;
    private int stageCount;
    private int frameDelay;
    private int repeatingKey;
    private boolean has10Key;
    private int index;
    private boolean redrawFlag;
    private int cursorIndex;
    private boolean keyDownA;
    private int lastFetchMonth;
    private boolean redrawPending;
    private int prevBoardIndex;
    private int pointsB;
    private int bestMoveScore;
    private boolean popupClosed;
    private int bannerX;
    private int bannerY;
    private float trackballX;
    private float trackballY;
    private boolean trackballHeld;
    private int lastDrawnState;
    private int startCatcherCount;
    private int reservedInt;
    private long effectEndTime;
    private int pointsA;
    private boolean fileDirty;
    private int extra;
    private boolean animating4;
    private boolean autoPlay2;
    private String blankText2 = "\u3000\u3000";
    private byte[][][] cellBytes;
    private int moveTotal;
    private boolean[] timerRepeats;
    private int[] lastSlotIds;
    private int[] itemX;
    private int touchStartX;
    private int touchStartY;
	private static final int CONFIG_AD_OFF = 0x10;		// 広告非表示の設定ビット
	private static final int kScreenW = 240;
	private static final int kLowestScore = -99999999;
	private static final int kMaxMoveCount = 77;
	private static final int kUnlimitedMoveCount = 999999;
	private static final int kDspTime = 2000;
	private boolean gameOverShown;
	private boolean flashing;
	private boolean fullScreen;
	private boolean isAnimating;
	private int andOrigX;
	private int andOrigY;
	private int virtualWidth;
	private int topStripHeight;
	private int padHeight;
	private int leftStripWidth;
	private int rightStripWidth;
	private int andScreenX;
	private int andScreenY;
	private float andWidth;
	private float andHeight;
	private int displayTime;
	private int separatorY;
	private float andScale;
	private boolean shortPadLayout;
	private boolean hasPendingRedraw;
	private boolean halfPadLayout;
	private boolean handlingKeyEvent;
	private boolean pageLabelsShown;
	private boolean fastMode;
	private int musashiEmptyNeighbors;
	private boolean layer5Dirty;
	private int sfxVolume;
	private boolean layer6Dirty;
	private boolean hideHud;
	private String blank = "\u3000\u3000";
	private int[] candidateToX;
	private int[] candidateToY;
	private String[] labels;
	private int[] counts;
    private boolean active;
    private boolean isPaused;
    private int loadStep;
    private boolean confirmFlag;
    private Sprite titleSprite;
    private boolean monochromePanels;
    private int waitCounter;
    private boolean noticeChosen;
    Sprite overlaySprite;
    private int tapCount;
    private int noticeBoxX;
    private int noticeBoxY;
    private int noticeBoxWidth;
    private int touchCount;
    private int holdFrames;
    private int rotationMode;
    private int drawOffsetX;
    private boolean compactLayout;
    private int drawOffsetY;
    private int retryCount;
    private int menuTop;
    private boolean loadFailed;
    private boolean pausedByUser;
    private int elapsedFrames;
    private int pressedSlot;
    private boolean cleared;
    private boolean boardLocked;
    private boolean threadAlive;
    private boolean arrowsActive;
    private String leftSoftLabel = "\u3000\u3000";
    private String rightSoftLabel = "\u3000\u3000";
    private int[][] grid;
    private int[][] gridBackup;
    private int[][] pieceTable;
    Sprite[] komaLightImages;
    private int[][] slotRects;
    private int[] recordValues;
    private int[] counters;
    private int[] cellX;
    private int[] cellY;
    private int[] cellWidth;
    private int[] cellHeight;
    private int[] slotColors;
    private int[] slotTypes;
    private boolean controlsHidden;
    private Sprite andUpImage;
    private Sprite andDownImage;
    private int layoutWidth;
    private Sprite andLeftImage;
    private int layoutHeight;
    private Sprite andRightImage;
    private Sprite andLabel2Image;
    private Sprite andLabel3Image;
    private Sprite andLabel4Image;
    private int soundIndex;
    private Sprite andEnterImage;
    private Sprite andYBase1Image;
    private Sprite andYBase2Image;
    private Sprite andYUpImage;
    private Sprite andYDownImage;
    private Sprite andYLeftImage;
    private Sprite andYRightImage;
    private Sprite andYLabel2Image;
    private int titleMenuCursor;
    private Sprite andYEnterImage;
    private int anchorColumn;
    SoundPlayer musicPlayer;
    private Sprite andMGamesImage;
    private int anchorRow;
    private Sprite andYMiniImage;
    private int cursorColumn;
    private Sprite andType21Image;
    Sprite menuArrowImage;
    private Sprite andType22Image;
    Sprite rightArrowImage;
    public int configOrient;
    private Sprite andType23Image;
    Sprite balloonImage;
    Sprite newMarkImage;
    public int keepScreenOn;
    /**
     * Volatile so that a request set from the input side is seen by the thread that runs the loop.
     */
    public int configExtra;
    private int layoutOffsetY;
    private int savedProgress;
    private int savedRecord;
    private int cursorCellValue;
    private boolean clearShown;
    private int touchState;
    private boolean stageMenuShown;
    private boolean clockForced;
    private boolean standardPad;
    private boolean titleMenuOpen;
    private boolean resumePending;
    private boolean blinkOn;
    private boolean thirdLabelMode;
    private boolean fourthLabelMode;
    private boolean scoreSaved;
    private int nextScene;
    private boolean undoAvailable;
    private boolean fadeActive;
    private boolean vibrateOn;
    private boolean adVisible;
    private int fadeLevel;
    private int sceneTimer;
    private boolean loading;
    private boolean resetPending;
    private int clearTime;
    private boolean musicOn;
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
    Sprite[] komaDarkImages;
    private int[] levelTable;
    private int[][] infoArray;
    private int[] padOffsetX;
    private int[] padOffsetY;
    private int lastClockMinute;
    private boolean[] buttonEnabled;
    private String[] optionLabels;
    private int[] savedStats;
    private long[] savedTimes;
    private boolean spareFlag;
    private int cursorStep;
    private int gamePhase;
    private int selectY;
    private boolean resumeFlag;
    private int selectX;
    private long lastLeftTime;
    private int fontSize2;
    private int rowSpacing;
    private int bonusAmount;
    private int bonusCount;
    Layer primaryAsset;
    Layer secondaryAsset;
    Sprite bitmap2;
    private int playLevel;
    private int dragging2;
    private boolean forceMessageFetch;
    private int playSpeed;
    private int turnIndex;
    private boolean clockMasked;
    private boolean padMirrored;
    private Sprite bitmap3;
    private boolean optionOneHidden;
    private int gameState2;
    private boolean optionOneBlocked;
    private boolean finishedFlag;
    private boolean startedFlag;
    private int spareInt;
    private int answerCount2;
    private int answerCount3;
    private byte dirtyMask;
    private boolean bonusEnabled2;
    private long lastTouchTime;
    private int scrollSpeed;
    private boolean needsLayout;
    private byte formatByte;
    private byte versionByte;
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
    private int cellTop;
    private boolean[] scaledFlags;
    private int[] scaledX;
    private int[] scaledY;
    private int[] bonusAmounts;
    private boolean[] itemVisible;
    private int netRank;
    private int recentRank;
    private boolean netRankOrLower;
    private int registeredCount;
    private int fieldOffset;
    private int netFirstScore;
    private boolean historyLoaded;
    private boolean firstMove;
    private int netSecondScore;
    private int netThirdScore;
    private Sprite backImage;
    private boolean optionEnabled;
    private int blinkTicks;
    private Sprite upImage;
    private Sprite downImage;
    private int selectedMode;
    private int rankedMode;
    public int terminalMode;
    private boolean touchStartedInside;
    private boolean softKeyTapped;
    private int dragMode;
    private int registrationResult;
    private boolean exitFlag;
    private boolean menuHidden;
    private int heldKey;
    private String rankingComment;
    private int moveDistanceX;
    private boolean clampToScreen;
    private int moveDistanceY;
    private boolean dragLocked;
    private boolean popupShown;
    private long touchStartTime;
    private int lastMove;
    private boolean canRegister;
    private boolean pageChanged;
    private boolean netAvailable;
    private int newRankPosition;
    private boolean rankingLoaded;
    private int stepCount;
    private boolean flashing3;
    private int updateCount;
    private long lastUpdateTime;
    private boolean waiting;
    private byte outputMode;
    private boolean dragStarted;
    private int[][] pieceStates;
    private int[][] stateBackup;
    private int[] scoreList;
    private int[] areaWs;
    private int[] levelValues;
    private boolean[] pointerTracking;
    private boolean[] pointerReleased;
    private boolean[] pointerLongPressed;
    private int[] touchDownX;
    private int[] touchDownY;
    private int[] historyTurn;
    private SurfaceHolder surfaceHolder;
    private long lastAutoFire;
    private long lastTrackballTime;
    private int adInterCnt;
    private long andInterTimePrev;
    private int lastKeyDownCode;
    private boolean mediaPrepared;
    private boolean volumeUpPressed;
    private boolean volumeDownPressed;
    private float fontScale;
    Sprite bgImage;
    private long idleTime;
    private Sprite typeImage;
    Sprite timeImage;
    private int colorId;
    private int areaId;
    private int offsetX2;
    private int sortKey;
    private int gridOffset;
    private int offsetY2;
    private int dialogChoice;
    private int aiType;
    private boolean backQuitRequested;
    private int keyBehavior;
    private float scale3;
    private int labelId;
    private int modelIndex;
    private int paletteLookup;
    private int dialogX;
    private boolean useWideLayout;
    private boolean redrawAfterQuit;
    private boolean choiceMade;
    private boolean useDpadLayout;
    private boolean isInitialized;
    private boolean useRotatedLayout;
    private long deadlineMs;
    private int replayFrame;
    private boolean redrawButtonsOnResume;
    private boolean fireHeld;
    private boolean usePortraitLayout;
    private boolean lastPadKeyWasB;
    private boolean frameCleared;
    private boolean backHeld;
    private boolean hasRoom2;
    private boolean dispatchingTimerEvent;
    private int lastSubKey;
    private boolean isVariant;
    private int[][] hitMap;
    private int[] entryIndex;
    private int[] answerValues;
    private int lastTrackballDirection;
    private long[] keyReleaseTimes;
    private int[] cellSpeeds;
    private boolean[] soundLoadedFlags;
    private String[] labelTexts;
    private int[] pendingReplays;
    Layer gameSequence;
    Layer renderer;
    private int drawBase;
    private long lastAcceptedTime;

	public GameView(Context context) {
		super(context);
		// int[7][5] is 7 rows of 5 columns.
		cells = new int[7][5];
		startDistances = new int[7][5];
		musashiDistances = new int[7][5];
		cellMarkBits = new int[7][5];
		neighborCounts = new int[7][5];
		// History and the four move arrays all hold 100 entries. Any index of 100 or more throws
		// ArrayIndexOutOfBoundsException.
		boardHistory = new byte[100][7][5];
		moveFromX = new byte[100];
		moveFromY = new byte[100];
		moveToX = new byte[100];
		moveToY = new byte[100];
		// Each pattern is seven rows of five cells plus one trailing row of two values;
		// catcherPatterns uses four values in that row. Both lists end with {{-1}}, which has a
		// single row, so reading any row but the first of that entry throws.
		musashiPatterns = new int[][][]{{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 2, 2, 2, 0}, {0, 0, 1, 0, 0},
				{0, 0, 2, 0, 0}, {0, 0, 0, 0, 0}, {3, 5}},
				{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 2, 2, 1, 0},
				{0, 0, 0, 0, 0}, {3, 6}}, {{-1}}};
		catcherPatterns = new int[][][]{{{0, 0, 1, 2, 0}, {0, 0, 2, 0, 0}, {2, 2, 2, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {3, 0, 3, 1}},
				{{0, 0, 2, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 2, 2, 1}, {0, 0, 0, 0, 2}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {4, 3, 3, 3}},
				{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 2}, {0, 0, 2, 2, 1}, {0, 0, 2, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {4, 1, 3, 1}},
				{{0, 0, 1, 2, 0}, {2, 0, 0, 2, 4}, {2, 2, 2, 2, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {3, 1, 2, 1}},
				{{0, 0, 0, 4, 0}, {0, 0, 2, 2, 2}, {0, 0, 2, 0, 1}, {0, 0, 2, 0, 0}, {0, 0, 2, 2, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {3, 4, 3, 3}},
				{{0, 0, 2, 2, 0}, {0, 0, 2, 0, 0}, {0, 0, 2, 0, 1}, {0, 0, 2, 2, 2}, {0, 0, 0, 4, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {3, 0, 3, 1}},
				{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {2, 2, 2, 2, 0}, {2, 0, 0, 2, 4}, {0, 0, 1, 2, 0}, {0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0}, {0, 3, 1, 3}},
				{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 2, 0, 0}, {0, 2, 0, 2, 0}, {0, 0, 1, 0, 0}, {0, 0, 2, 0, 0},
				{0, 0, 0, 0, 0}, {2, 2, 2, 3}}, {{-1}}};
		gameState = -10341;
		// Up to 30 candidates with 10 values each. rankScores, bestScores and rankingIds
		// share that 30-entry limit.
		rankScores = new int[30][10];
		bestScores = new int[30];
		rankingIds = new int[30];
		komaImages = new Sprite[2];
		komaLightImages = new Sprite[2];
		komaDarkImages = new Sprite[2];
		levelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		// Eleven rows, one per entry of levelIds.
		newMarkFlags = new int[][]{{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
		// Eleven pairs of two strings, aligned by index with levelIds 0 to 10.
		levelNames = new String[][]{{"\u6b66\u8535\u3000\u3000\u3000  LV1", "\u6b66\u8535\u62c5\u5f53\u3002AI-LV1"},
				{"\u6b66\u8535\u3000\u3000\u3000  LV2", "\u6b66\u8535\u62c5\u5f53\u3002AI-LV2"},
				{"\u6b66\u8535\u3000\u3000\u3000  LV3", "\u6b66\u8535\u62c5\u5f53\u3002AI-LV3"},
				{"\u6b66\u8535\u3000\u3000\u3000  LV4", "\u6b66\u8535\u62c5\u5f53\u3002AI-LV4"},
				{"\u6b66\u8535\u3000\u3000\u3000  LV5", "\u6b66\u8535\u62c5\u5f53\u3002AI-LV5"},
				{"\u6355\u308a\u624b\u3000\u3000  LV1", "\u6355\u308a\u624b\u62c5\u5f53\u3002AI-LV1"},
				{"\u6355\u308a\u624b\u3000\u3000  LV2", "\u6355\u308a\u624b\u62c5\u5f53\u3002AI-LV2"},
				{"\u6355\u308a\u624b\u3000\u3000  LV3", "\u6355\u308a\u624b\u62c5\u5f53\u3002AI-LV3"},
				{"\u6355\u308a\u624b\u3000\u3000  LV4", "\u6355\u308a\u624b\u62c5\u5f53\u3002AI-LV4"},
				{"\u6355\u308a\u624b\u3000\u3000  LV5", "\u6355\u308a\u624b\u62c5\u5f53\u3002AI-LV5"},
				{"\u5bfe\u4eba\u30e2\u30fc\u30c9", "\u5bfe\u4eba\u7528\u3067\u3059\u3002"}};
		cpuLevel = new int[2];
		// Rows are the first index and columns the second, as in the loops of countCatchers and
		// findMusashi. With this layout, findMusashi would report column 2, row 2. countCatchers
		// would return 16: five cells in each of rows 0 and 4, plus two in each of rows 1 to 3.
		initialBoard = new int[][]{{1, 1, 1, 1, 1}, {1, 2, 2, 2, 1}, {1, 2, 0, 2, 1}, {1, 2, 2, 2, 1}, {1, 1, 1, 1, 1},
				{2, 2, 2, 2, 2}, {2, 2, 2, 2, 2}};
		// Same 7 by 5 shape as the board. The only zeros are columns 0 and 4 of row 5.
		boardMask = new int[][]{{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1},
				{0, 1, 1, 1, 0}, {1, 1, 1, 1, 1}};
		neighborMask = new int[][]{{112, 81, 241, 81, 193}, {84, 255, 85, 255, 69}, {124, 85, 255, 85, 199},
				{84, 255, 85, 255, 69}, {28, 21, 255, 21, 7}, {0, 248, 85, 227, 0}, {24, 21, 31, 21, 3}};
		// Each entry: direction bit, x step, y step
		directions = new int[][]{{1, -1, 0}, {2, -1, -1}, {4, 0, -1}, {8, 1, -1}, {16, 1, 0}, {32, 1, 1}, {64, 0, 1},
				{128, -1, 1}};
		board = new int[7][5];
		gameBoard = new int[7][5];
		// Same shape as boardHistory, so one can be copied into the other entry for entry.
		cellBytes = new byte[100][7][5];
		computerPlayer = new boolean[2];
		wins = new int[30];
		losses = new int[30];
		titleMenuItems = new String[]{"\u30b2\u30fc\u30e0\u958b\u59cb", "\u7d9a\u304d\u304b\u3089", "\u6210\u7e3e\u8868\u793a",
				"\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3", "\u30b5\u30a4\u30c8"};
		gameMenuItems = new String[]{"\u6700\u521d\u304b\u3089(1)", "\u5f85\u3063\u305f(2)",
				"\u6b66\u8535\u62c5\u5f53\u5909\u66f4(4)", "\u6355\u308a\u624b\u62c5\u5f53\u5909\u66f4(5)",
				"\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)", "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb",
				"\u4fdd\u5b58\u3057\u3066\u7d42\u4e86"};
		playerLabels = new String[]{"AI-LV1", "AI-LV2", "AI-LV3", "AI-LV4", "AI-LV5", "\u3042\u306a\u305f"};
		playerNames = new String[][]{{"\u6b66\u8535 LV1", "\u6b66\u8535 LV2", "\u6b66\u8535 LV3", "\u6b66\u8535 LV4",
				"\u6b66\u8535 LV5", "\u6355\u308a\u624b LV1", "\u6355\u308a\u624b LV2", "\u6355\u308a\u624b LV3",
				"\u6355\u308a\u624b LV4", "\u6355\u308a\u624b LV5"}};
		sdkVersion = Build.VERSION.SDK_INT;
		gameThread = null;
		timerRunning = new boolean[7];
		timerRepeats = new boolean[7];
		soundIds = new int[7];
		timerValue = new int[7];
		soundCount = 0;
		keyPressed = new boolean[26];
		keyReleased = new boolean[26];
		keyReleaseTimes = new long[26];
		horizontalCurve = new int[3];
		verticalCurve = new int[3];
		playersCustomized = false;
		leftSoftKeyLabel = new StringBuffer("");
		rightSoftKeyLabel = new StringBuffer("");
		statusText = "";
		statusTimer = 0;
		pointerTracking = new boolean[4];
		pointerDown = new boolean[4];
		pointerMoved = new boolean[4];
		pointerReleased = new boolean[4];
		pressedButtons = new int[4];
		buttonKeys = new int[4];
		touchX = new int[4];
		touchY = new int[4];
		touchDownX = new int[4];
		touchDownY = new int[4];
		gamepadKeys = new int[]{7, 1, 6, 20};
		buttonX = new int[31];
		buttonY = new int[31];
		buttonWidth = new int[31];
		buttonHeight = new int[31];
		areaIds = new int[31];
		areaX = new int[31];
		areaY = new int[31];
		areaWidth = new int[31];
		areaHeight = new int[31];
		slotEnabled = new boolean[31];
		slotActive = new boolean[31];
		slotLabels = new StringBuffer[31];
		menuItemEnabled = new boolean[16];
		labelX = new int[16];
		labelY = new int[16];
		labelWidth = new int[16];
		labelHeight = new int[16];
		labelFontHeight = new int[16];
		labelKind = new int[16];
		labelText = new String[16];
		labelSubText = new String[16];
		timerStart = new int[7];
		tapOffsetX = new int[9];
		tapOffsetY = new int[9];
		// Nine points on a 3 by 3 grid, starting at 40 with a spacing of 80 on both axes.
		calibrationTargets = new int[][]{{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
				{200, 200}};
		eventCodes = new int[25];
		eventTimes = new long[25];
		savedStats = new int[50];
		savedTimes = new long[15];
		messages = new String[20];
		java.util.Arrays.fill(messages, "");
		for (int i = 0; i < 31; i++) {
			slotLabels[i] = new StringBuffer("");
		}
		boardSnapshot = new int[7][5];
		boardBackup = new int[7][5];
		pieceStates = new int[7][5];
		menuKinds = new int[7];
		optionLabels = new String[7];
		dragModes = new boolean[]{true};
		slotLocked = new boolean[4];
		slotHasTarget = new boolean[4];
		slotTargetIds = new int[4];
		pointerLongPressed = new boolean[4];
		lastPlayTimes = new long[7];
		java.util.Arrays.fill(pressedButtons, -1);
		pressedEntry = -1;
		touchedArea = -1;
		selectedCol = -1;
		selectedRow = -1;
		menuScreenState = -1;
		savedMenuState = -1;
		// This field is static, so the most recently constructed view's context replaces any
		// earlier one.
		appContext = context;
		holder = getHolder();
		// Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed on its own
		// holder.
		holder.addCallback(this);
		// Both focus calls are needed for key events to keep reaching the view, including after
		// the user has touched the screen.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// MotionEvent multi-touch support starts at API level 5. Below that, multiTouchHelper
		// stays null, so every use of it needs a null check.
		if (sdkVersion >= 5) {
			multiTouchHelper = new MultiTouchHelper();
		}
	}

	// Stores the cursor position for the menu of the current state
	private void setCursor(int cursor) {
		// States other than 0, 1, 102 and 103 leave every cursor unchanged.
		int gameState = this.gameState;
		if (gameState != 0) {
			if (gameState != 1) {
				if (gameState != 102) {
					if (gameState == 103) {
						itemIndex = cursor;
					}
				} else {
					menuCursor = cursor;
				}
			} else {
				cellCol = cursor;
			}
		} else {
			titleCursor = cursor;
		}
	}

	private void drawMenu(String[] items, int x, int y, int cursor, boolean[] enabled) {
		drawMenu(items, x, y, cursor, enabled, 0);
	}

	private void drawRecords() {
		drawDarkBackground();
		showTitle("\u5bfe\u6226\u6210\u7e3e", 12);
		drawColoredText("\u52dd\u6570", 150, 42, Color.rgb(255, 255, 255));
		drawColoredText("\u8ca0\u6570", 182, 42, Color.rgb(255, 255, 255));
		drawColoredText("\u52dd\u7387", 220, 42, Color.rgb(255, 255, 255));
		// Ten rows per page, so the record index is recordPage * 10 + i. Page 1 shows records 10
		// to 19 in screen slots 0 to 9.
		for (int i = 0; i < 10; i++) {
			drawRecordRow(recordPage * 10 + i, i);
		}
	}

	/**
	 * No bounds check is done: indices outside 0 to 10 throw.
	 */
	private int levelIdAt(int index) {
		return levelIds[index];
	}

	// Counts the board cells holding 1
	private int countCatchers() {
		int count = 0;
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 5; col++) {
				if (gameBoard[row][col] == 1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Converts raw coordinates to view coordinates and records them per pointer. pointer must be 0
	 * to 3, because every pointer array holds 4 entries.
	 */
	private void onTouchMove(int rawX, int rawY, int pointer) {
		int x = toViewX(rawX);
		int y = toViewY(rawY);
		if (clampToScreen) {
			// When clampToScreen is set, x is kept within 0 to 239, so a touch past either edge
			// reads as the edge column.
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		int[] touchX = this.touchX;
		touchX[pointer] = x;
		touchY[pointer] = y;
		int startX = touchDownX[pointer];
		int currentX = touchX[pointer];
		int dx = startX - currentX;
		// A pointer counts as moved once it leaves its start point by more than 12 pixels
		if ((startX - currentX <= 0 ? -dx : dx) <= 12) {
			// The y distance is checked only when x stayed within 12 pixels, so either axis going
			// past 12 sets the flag. Example: a start of (100,100) and a current point of
			// (105,113) give dy = 13, which counts as moved. Nothing in this method clears the
			// flag again.
			int startY = touchDownY[pointer];
			int dy = startY - y;
			if ((startY - y <= 0 ? -dy : dy) > 12) {
				pointerMoved[pointer] = true;
			}
		} else {
			pointerMoved[pointer] = true;
		}
		if (pointer == 0) {
			onPrimaryPointer();
		}
		// A primary-pointer touch that lands on the board with no target is dropped here while no
		// dialog, menu or drag is active. Its position is still stored above, but it is not marked
		// down and never reaches handlePointer.
		if (!dialogActive && !menuActive && !dragging && pointer == 0 && handleDrag(this.touchX[pointer], touchY[pointer], touchStartedInside) && pressedButtons[pointer] == -1) {
			return;
		}
		pointerDown[pointer] = true;
		handlePointer(this.touchX[pointer], touchY[pointer], pointer);
	}

	// Writes the column and row of the first cell holding 0 into position
	private void findMusashi(int[] position) {
		// The scan is row-major, row 0 first, so the first cell found wins. If no cell holds 0,
		// position is left unchanged. position needs at least two entries.
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 5; col++) {
				if (gameBoard[row][col] == 0) {
					position[0] = col;
					position[1] = row;
					return;
				}
			}
		}
	}

	private void openMenu(int menuX, int menuY, int menuWidth, int menuItemHeight, int menuItemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
		// The current state is saved before any field changes, so the menu can return to the
		// screen that opened it.
		menuScreenState = gameState;
		this.menuX = menuX;
		this.menuY = menuY;
		this.menuWidth = menuWidth;
		this.menuItemHeight = menuItemHeight;
		this.menuItemCount = menuItemCount;
		// Every item is enabled first, then the three flags override only items 0, 1 and 2, so
		// items from index 3 on are always enabled. menuItemCount must not exceed 16, the length
		// of menuItemEnabled. With a count of zero nothing is enabled, but layoutMenu still runs.
		for (int i = 0; i < menuItemCount; i++) {
			menuItemEnabled[i] = true;
		}
		if (menuItemCount > 0) {
			menuItemEnabled[0] = firstEnabled;
		}
		if (1 < menuItemCount) {
			menuItemEnabled[1] = secondEnabled;
		}
		if (2 < menuItemCount) {
			menuItemEnabled[2] = thirdEnabled;
		}
		// Layout runs last because it depends on the position, size and count set above.
		layoutMenu();
	}

    private void drawMenu(String[] items, int x, int y, int cursor, boolean[] enabled, int cursorOffset) {
        int length = items.length;
        int gameState = this.gameState;
        if (gameState != 0) {
            int left = x + 20;
            int top = y + 7;
            int width = maxTextWidth(items);
            int rowHeight = menuRowHeight();
            if (gameState != 1) {
                openMenu(left, top, width, rowHeight, length, true, true, true);
            } else {
                // State 1 reads enabled[0..4], so callers in that state must pass an array of at
                // least five flags. Other nonzero states enable every item. State 0 disables the
                // second item when hasSavedGame is false.
                setupMenuWithFlags(left, top, width, rowHeight, length, enabled[0], enabled[1], enabled[2], enabled[3], enabled[4]);
            }
        } else {
            openMenu(x + 20, y + 7, maxTextWidth(items), menuRowHeight(), length, true, hasSavedGame, true);
        }
        for (int index = 0; index < length; index++) {
            int offset = textOffset(6);
            if (listStyle || panelStyle) {
                // y has already advanced by one row height per item, so the panel strip and
                // highlight box follow the current row.
                fillPlainRect(x + 6, y + 6, windowWidth - 12, 26, Color.rgb(51, 51, 51));
            }
            if (enabled != null && !enabled[index]) {
                drawBrightOrDimText(items[index], x + 36 - 12, y + offset + 7, false);
            } else {
                drawBrightOrDimText(items[index], x + 36 - 12, y + offset + 7, true);
            }
            if (index == cursor) {
                drawMenuArrow(x + 10 + cursorOffset, y + offset + 7);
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
                    boxHeight = display.getFontHeight() + 2;
                } else {
                    boxX = x + 6;
                    boxY = y + 6;
                    boxWidth = windowWidth - 12;
                    boxHeight = 26;
                }
                // The selected item is drawn twice: first normally, then in black on a yellow box
                // laid over it.
                fillPlainRect(boxX, boxY, boxWidth, boxHeight, Color.rgb(255, 255, 0));
                drawColoredText(items[index], x + 36 - 12, offset + y + 7, Color.rgb(0, 0, 0));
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
            ratio = whole + "." + padLeftZeros(won * 1000 / (won + losses[index]) % 1000, 3);
        } else {
            ratio = "-.---";
        }
        int rgb;
        if (highlightedIndex == index && highlightEnabled) {
            // Names wrap every ten entries, so index 12 shows the name at 2.
            drawColoredText(playerNames[nameSetIndex][index % 10], 20, y, Color.rgb(255, 255, 0));
            drawStringRightColored(wins[index] + "\u52dd", 150, y, Color.rgb(255, 255, 0));
            drawStringRightColored(losses[index] + "\u6557", 182, y, Color.rgb(255, 255, 0));
            rgb = Color.rgb(255, 255, 0);
        } else {
            drawColoredText(playerNames[nameSetIndex][index % 10], 20, y, Color.rgb(255, 255, 255));
            drawStringRightColored(wins[index] + "\u52dd", 150, y, Color.rgb(255, 255, 255));
            drawStringRightColored(losses[index] + "\u6557", 182, y, Color.rgb(255, 255, 255));
            rgb = Color.rgb(255, 255, 255);
        }
        drawStringRightColored(ratio, 220, y, rgb);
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
        int x = toViewX(rawX);
        int y = toViewY(rawY);
        // In touch mode x is clamped to the 240-wide logical screen (0..239); y is never clamped.
        if (clampToScreen) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        touchX[pointer] = x;
        touchY[pointer] = y;
        pointerMoved[pointer] = false;
        longPressPending = false;
        edgeTouched = false;
        if (pointer == 0) {
            onPrimaryRelease();
        }
        // Conditions are evaluated left to right, so handleRelease runs only for pointer 0 with
        // no animation, confirm, dialog or menu open. On this path handleTouchUp is skipped and
        // pointerTracking and dragMoved keep their values.
        if (!animating && !confirmOpen && !dialogOpen && !menuOpen && pointer == 0 && handleRelease(touchX[pointer], touchY[pointer], touchStartedInside) && pressedButtons[pointer] == -1) {
            pointerDown[pointer] = false;
            return;
        }
        handleTouchUp(touchX[pointer], touchY[pointer], pointer);
        pointerTracking[pointer] = false;
        pointerDown[pointer] = false;
        dragMoved = false;
    }

    private void idleStep() {}

    private void setupMenuWithFlags(int x, int y, int width, int rowHeight, int count, boolean enabled0, boolean enabled1, boolean enabled2, boolean enabled3, boolean enabled4) {
        menuScreenState = gameState;
        this.menuX = x;
        this.menuY = y;
        this.menuWidth = width;
        this.menuItemHeight = rowHeight;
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
        layoutMenu();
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
                fillPlainRect(left + 1, top, innerWidth - 2, 1, bandColor);
                top++;
            }
            fillPlainRect(left, top, innerWidth, band, bandColor);
            top += band;
            if (step == bands - 1) {
                // Covers rows the whole bands did not fill. For height 100: 100 - 90 - 7 = 3, so
                // two extra rows are drawn before the bottom edge row.
                int rest = height - bands * band - 7;
                if (rest > 1) {
                    int fill = rest - 1;
                    fillPlainRect(left, top, innerWidth, fill, bandColor);
                    top += fill;
                }
                fillPlainRect(left + 1, top, innerWidth - 2, 1, bandColor);
            }
        }
        // The marks are one-shot: each is drawn once and its flag cleared.
        if (showTopMark) {
            showTopMark = false;
            display.drawRegion(topMarkImage, x + width - 28, y, 0, 0, 22, 5);
        }
        if (showSideMark) {
            showSideMark = false;
            display.drawImage(sideMarkImage, x + width - 2, height / 2 + y - 3);
        }
        // Window geometry is kept for later drawing; drawMenu uses windowWidth for the highlight
        // strip.
        windowX = x;
        this.windowY = y;
        windowWidth = width;
        windowHeight = height;
    }

    private void fillPlainRect(int x, int y, int width, int height, int color) {
        display.setColor(color);
        display.fillRect(x, y, width, height);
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
        playSound(0, effectLevel * 20);
    }

    // Stores the current board and four state values as the next history entry.
    private void pushHistory(int[] values) {
        // Only the 7x5 board area is saved, and each cell is narrowed to a byte. values needs at
        // least four entries.
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 5; column++) {
                boardHistory[this.savedStateCount][row][column] = (byte) board[row][column];
            }
        }
        int count = this.savedStateCount;
        moveFromX[count] = (byte) values[0];
        moveFromY[count] = (byte) values[1];
        moveToX[count] = (byte) values[2];
        moveToY[count] = (byte) values[3];
        // The count has no bound check, so the caller must keep savedStateCount below the length
        // of the history arrays.
        this.savedStateCount = count + 1;
    }

    private int maxTextWidth(String[] items) {
        // An empty item array gives width 0.
        int widest = 0;
        for (int index = 0; index < items.length; index++) {
            if (widest <= display.stringWidth(items[index])) {
                widest = display.stringWidth(items[index]);
            }
        }
        return widest;
    }

    private void drawFrame(int x, int y, int width, int height) {
        if (!listStyle && !panelStyle) {
            drawWindow(x, y, width, height);
            return;
        }
        drawBox(x, y, width, height);
    }

    private void drawShadowedText(String s, int x, int y, int color, int shadowColor) {
        // Shadow first, one pixel down and right, so the main text is drawn over it.
        drawColoredText(s, x + 1, y + 1, shadowColor);
        drawColoredText(s, x, y, color);
    }

    private int findButtonIndex(int id) {
        for (int index = 0; index < touchAreaCount; index++) {
            if (areaIds[index] == id) {
                return index;
            }
        }
        // Only the first touchAreaCount entries are searched; -1 means the id is not present.
        return -1;
    }

    private String fetchText(String url) {
        // download appends "&android=on" to a URL with a query.
        byte[] bytes = download(url);
        try {
            // Decoded as Shift_JIS with CRs removed, so lines end in "\n" alone. Any failure here,
            // including a null byte array, gives an empty string.
            return replaceAll(new String(bytes, 0, bytes.length, "SJIS"), "\r", "");
        } catch (Exception e) {
            return "";
        }
    }

    private void playConfirmSound() {
        playSound(2, effectLevel * 10);
    }

    private void setSoftKeyLabels(String label1, String label2, String label3, String label4) {
        // Labels are left alone in fixed list or panel style, in state -4, and in touch mode with
        // config bit 2 set, except in the listed states.
        if (softKeysFixed && (listStyle || panelStyle)) {
            return;
        }
        int gameState = this.gameState;
        if (gameState == -4) {
            return;
        }
        if (!listStyle && clampToScreen && (configFlags & 2) != 0 && gameState != -10399 && gameState != 0 && gameState != 4 && gameState != 5) {
            return;
        }
        // Slots 7 to 10 hold the four soft keys. Each flag records whether its label changed.
        softKey1Changed = setSlotLabel(7, label1);
        softKey2Changed = setSlotLabel(8, label2);
        softKey3Changed = setSlotLabel(9, label3);
        softKey4Changed = setSlotLabel(10, label4);
        flushRedraws();
    }

    private void updateSoftKeys() {
        // On the title the option buttons 20, 19 and 16 take the place of the soft keys 7-10; off
        // the title they are emptied and covered before the keys are drawn over their places.
        boolean title = gameState == 0;
        if (setSlotLabel(20, title ? orientationLabel(configOrient) : "") | setSlotLabel(19, title ? "\u30dc\u30bf\u30f3\n \u914d\u7f6e" : "")
                | setSlotLabel(16, title ? getFlipLabel() : "")) {
            synchronized (GameLock.lock) {
                display.beginFrame();
                drawButton(20, false);
                drawButton(19, false);
                drawButton(16, false);
                display.endFrame();
            }
        }
        if (gameState != 101) {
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
            drawColoredText("\u3044\u3044\u3048", 132, buttonY, Color.rgb(255, 255, 255));
        } else {
            buttonY = y + height - 20;
            drawColoredText("\u306f\u3044", 80, buttonY, Color.rgb(255, 255, 255));
            drawHighlightedText("\u3044\u3044\u3048", 132, buttonY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
        }
        // Touch areas are replaced; area 0 is yes and area 1 is no.
        clearButtons();
        addYesNoEntry(80, buttonY, 0);
        addYesNoEntry(132, buttonY, 1);
    }

    private void fillRoundRect(int x, int y, int width, int height, int color) {
        int left = x + 2;
        int topWidth = width - 2;
        // The top and bottom rows are shorter than the body, which cuts the corners.
        fillPlainRect(left, y, topWidth, 1, color);
        int bodyX = left - 1;
        int bodyY = y + 1;
        int bodyWidth = topWidth + 2;
        int bodyHeight = height - 2;
        fillPlainRect(bodyX, bodyY, bodyWidth, bodyHeight, color);
        fillPlainRect(bodyX + 1, bodyY + bodyHeight, bodyWidth - 2, 1, color);
    }

    private int hitTestIfActive(int x, int y, int pointer) {
        if (!pointerDown[pointer]) {
            // Inactive pointers never hit anything.
            return -1;
        }
        return findTouchArea(x, y, pointer);
    }

    private int itemTop(int index) {
        // Rows are 32 apart from 78, so index 2 starts at 142.
        return index * 32 + 78;
    }

    private void updateMusic(boolean enabled) {
        int volume = musicLevel;
        // A volume of zero stops playback even when enabled. Volume is scaled by 20 for the
        // player.
        if (volume > 0 && enabled) {
            musicPlayer.setVolume(volume * 20);
            musicPlayer.play();
        } else {
            musicPlayer.stop();
        }
    }

    private void setSideLabel(int side, String s) {
        String label = getLabel(side, getSoftKeyLabel(side, s));
        int buttonIndex;
        if (side != 1) {
            // Only sides 1 (button 5) and 2 (button 6) are handled. An unchanged label returns
            // early.
            if (side != 2 || rightSoftKeyLabel.toString().equals(label)) {
                return;
            }
            rightSoftKeyLabel = new StringBuffer(label);
            rightLabelChanged = true;
            buttonIndex = 6;
            // With no matching button the new label is still stored and marked changed, but no
            // button is updated.
            if (findButtonIndex(6) < 0) {
                return;
            }
            if (!label.equals("")) {
                setButtonEnabled(buttonIndex, true);
                setButtonLabel(buttonIndex, label);
                return;
            }
        } else {
            if (leftSoftKeyLabel.toString().equals(label)) {
                return;
            }
            leftSoftKeyLabel = new StringBuffer(label);
            leftLabelChanged = true;
            buttonIndex = 5;
            if (findButtonIndex(5) < 0) {
                return;
            }
            if (!label.equals("")) {
                setButtonEnabled(buttonIndex, true);
                setButtonLabel(buttonIndex, label);
                return;
            }
        }
        // An empty label hides the button instead of showing blank text.
        setButtonEnabled(buttonIndex, false);
    }

    private boolean handleBoardTap(int x, int y, boolean enabled) {
        if (!enabled) {
            return false;
        }
        // Cleared first so that callers see -1 when the tap lands on no cell.
        touchColumn = -1;
        touchRow = -1;
        if (gameState != 101 || inputBlocked) {
            return false;
        }
        if (selectCellAt(x, y)) {
            int[][] mask = this.boardMask;
            int row = touchRow;
            int[] maskRow = mask[row];
            int column = touchColumn;
            // Only cells marked 1 in boardMask can be picked. While selectionLocked is set
            // the pick is recorded, but the current selection stays unchanged.
            if (maskRow[column] == 1) {
                pickedColumn = column;
                pickedRow = row;
                pieceSelected = true;
                if (!selectionLocked) {
                    moveConfirmed = false;
                    // The select key goes only when no piece is selected (selectedCol -1); a piece
                    // already selected is held, and the release drops it (handleRelease).
                    if (selectedCol == -1) {
                        tapKey(1);
                        pieceHeld = false;
                    } else {
                        pieceHeld = true;
                    }
                    cursorCol = touchColumn;
                    cursorRow = touchRow;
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
        drawYesNoBox(x, y, width, height, yesSelected);
    }

    private void showEndMessage(String s, int x, int y) {
        messageShown = true;
        // The right-side label is set unless the end key is hidden.
        if (!endKeyHidden) {
            setSideLabel(2, "\u7d42\u4e86");
            flushPendingDraws();
        }
        int lineBreaks = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            if (s.charAt(pos) == '\n') {
                lineBreaks++;
            }
        }
        int left = (kScreenW - multilineWidth(s)) / 2 - 12;
        messageBoxX = left;
        messageBoxY = 142;
        // Width is multilineWidth(s) + 24, centred on the 240-wide screen. Text width 120 gives left 48
        // and width 144. Height is 16 per line plus 14, so two lines give 46.
        drawFrame(left, 142, messageBoxWidth = kScreenW - left * 2, messageBoxHeight = (lineBreaks + 1) * 16 + 14);
        drawCenteredText(s, 150, Color.rgb(255, 255, 255));
    }

    // Returns the id of the touch area under the given point, or -1 if none
    private int findTouchArea(int x, int y, int pointer) {
        if (popupVisible) {
            int left = this.popupX;
            int right = left + popupWidth;
            int top = this.popupY;
            if (isInsideRect(left, right, top, top + this.popupHeight, x, y)) {
                return 7;
            }
        }
        int px = x + andScreenX;
        int py = y + andScreenY;
        if (sidePanelVisible) {
            int left = panelX;
            int right = left + scaled(47);
            int top = panelY - scaled(20);
            int bottomBase = panelY - scaled(20);
            // First half of the side panel, width scaled(47) and height scaled(134), starting
            // scaled(20) above panelY. At scalePercent 100 that is panelX..panelX+47 by
            // panelY-20..panelY+114.
            if (isInsideRect(left, right, top, scaled(134) + bottomBase, px, py) && slotEnabled[2]) {
                return 2;
            }
            int secondLeftBase = panelX;
            int secondLeft = scaled(47) + secondLeftBase;
            int secondRightBase = panelX;
            int secondRight = scaled(96) + secondRightBase;
            int secondTop = panelY - scaled(20);
            int secondBottomBase = panelY - scaled(20);
            if (isInsideRect(secondLeft, secondRight, secondTop, scaled(134) + secondBottomBase, px, py) && slotEnabled[3]) {
                return 3;
            }
        }
        // While edgeTouched is set, the per-area pass is skipped, so the rest of that touch resolves
        // only through the edge extensions and arrow zones below (handleTouchRelease clears it).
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
                boolean isPortrait = this.isPortrait;
                if (!isPortrait && 21 <= id && id <= 30) {
                    bottomMargin = 2;
                }
                int rightMargin;
                if (!isPortrait) {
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
                if (isInsideRect(left, scaled(rightMargin) + right, areaY[index] + scaled(topMargin), areaY[index] + areaHeight[index] + scaled(bottomMargin), px, py) && slotEnabled[index]) {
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
                    extendable = !this.isPortrait;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Ids 7–10 extend to the edge only in landscape, and only when placed at least
                    // 88 below their getAreaYOffset (0 or 6).
                    if (!this.isPortrait && areaY[index] >= getAreaYOffset(id) + 88) {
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
            // When the pointer is locked, only its target id can be reached through an edge
            // extension.
            if (extendable && (!slotLocked[pointer] || slotHasTarget[pointer] && id == slotTargetIds[pointer])) {
                int left = areaX[index];
                int rightBase = areaWidth[index] + left;
                int top = areaY[index];
                int bottom = areaHeight[index] + top;
                int right;
                // Portrait grows the area by an unscaled 32 on every side. In landscape the
                // horizontal range ignores the area's width: left-side areas span
                // -scaled(32)..andScreenX, and right-side areas span
                // andScreenX+240..rightEdge+scaled(32).
                if (this.isPortrait) {
                    left -= 32;
                    right = rightBase + 32;
                    top -= 32;
                    bottom += 32;
                } else if (left < 200) {
                    left = -scaled(32);
                    right = andScreenX;
                    top -= scaled(16);
                    bottom += scaled(32);
                } else {
                    top -= scaled(16);
                    bottom += scaled(32);
                    left = andScreenX + kScreenW;
                    right = rightEdge + scaled(32);
                }
                if (isInsideRect(left, right, top, bottom, px, py) && slotEnabled[index]) {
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
            if (!this.isPortrait && !Musashi.narrowSideAreas) {
                int leftRight = areaX[2] + 20;
                int leftTop = areaY[2];
                if (isInsideRect(-8, leftRight, leftTop - 8, leftTop + areaHeight[2] + 8, px, py) && slotEnabled[2]) {
                    return 2;
                }
                int rightLeft = areaX[3] + areaWidth[3] - 20;
                int touchRight = this.touchRight;
                int rightTop = areaY[3];
                if (isInsideRect(rightLeft, touchRight, rightTop - 8, rightTop + areaHeight[3] + 8, px, py) && slotEnabled[3]) {
                    return 3;
                }
            } else {
                int leftX = areaX[2];
                int leftTop = areaY[2];
                if (isInsideRect(leftX - 4, leftX + 20, leftTop - 8, leftTop + areaHeight[2] + 8, px, py) && slotEnabled[2]) {
                    return 2;
                }
                int rightX = areaX[3];
                int rightWidth = areaWidth[3];
                int rightTop = areaY[3];
                if (isInsideRect(rightX + rightWidth - 20, rightX + rightWidth + 4, rightTop - 8, rightTop + areaHeight[3] + 8, px, py) && slotEnabled[3]) {
                    return 3;
                }
            }
            // A narrow 20-px strip at the top of area 0 or the bottom of area 1 is tested first.
            // The wider zones further down are tested after it.
            int upX = areaX[0];
            int upRight = upX + areaWidth[0] + 8;
            int upY = areaY[0];
            if (isInsideRect(upX - 8, upRight, upY, upY + 20, px, py) && slotEnabled[0]) {
                return 0;
            }
            int downX = areaX[1];
            int downRight = downX + areaWidth[1] + 8;
            int downY = areaY[1];
            int downHeight = areaHeight[1];
            if (isInsideRect(downX - 8, downRight, downY + downHeight - 20, downY + downHeight, px, py) && slotEnabled[1]) {
                return 1;
            }
            // In portrait the wide up zone starts at a fixed, unscaled y of 240.
            int upTop = this.isPortrait ? 240 : areaY[0] - scaled(26);
            int wideUpX = areaX[0];
            if (isInsideRect(wideUpX - 24, wideUpX + areaWidth[0] + 24, upTop, areaY[0] + reach, px, py) && slotEnabled[0]) {
                return 0;
            }
            int wideDownX = areaX[1];
            int wideDownRight = wideDownX + areaWidth[1] + 24;
            int wideDownY = areaY[1];
            int wideDownHeight = areaHeight[1];
            if (isInsideRect(wideDownX - 24, wideDownRight, wideDownY + wideDownHeight - reach, wideDownY + wideDownHeight + 32, px, py) && slotEnabled[1]) {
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
            if (isInsideRect(panelLeft, panelRight, panelTop, scaled(134) + panelBottomBase, px, py) && slotEnabled[3]) {
                return 3;
            }
        }
        return -1;
    }

    private int rowToY(int row) {
        // Rows are 32 px apart. Row 0 gives 14 and row 6 gives 206.
        return row * 32 + 14;
    }

    private void playMoveSound() {
        // effectLevel 0 gives volume 0, which playSound drops.
        playSound(1, effectLevel * 10);
    }

    private void showMessageAndRefresh(int side, String message) {
        setSideLabel(side, message);
        flushPendingDraws();
    }

    private boolean handleDrag(int x, int y, boolean active) {
        if (!active) {
            return false;
        }
        if (gameState != 101) {
            return false;
        }
        // dragging is true only for the duration of this handleBoardTap call. The touch counts as
        // consumed in state 101 even when dragModes[0] is off.
        if (dragModes[0]) {
            dragging = true;
            handleBoardTap(x, y, active);
            dragging = false;
        }
        return true;
    }

    private void drawMessageBox(String text, int x, int y) {
        // Height is 16 px per '\n' plus 26: two lines (one newline) give 42.
        drawFrame(x, y, multilineWidth(text) + 20, countChar(text, '\n') * 16 + 26);
        drawMultiline(text, x + 10, y + 7);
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
        if (Musashi.shiftArrowAreas && !isPortrait) {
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
            display.beginFrame();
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
        if (gameState != 101 || inputLocked) {
            return false;
        }
        if (touchColumn != -1 && pieceHeld && (dragModes[0] || autoConfirm)) {
            tapKey(1);
        }
        return true;
    }

    private void drawCenteredMessageBox(String text, int y) {
        drawMessageBox(text, (kScreenW - (multilineWidth(text) + 20)) / 2, y);
    }

    private void drawSplash() {
        ImageResource image = ImageLoader.loadImage("AndSplash.png");
        image.decode();
        splashSprite = image.toImage();
        display.beginPartial();
        float andWidth = this.andWidth;
        float andScale = this.andScale;
        // Surface size and offsets are divided by scale into layout units, then a 200×33 rectangle
        // is centred within them.
        int height = (int) (this.andHeight / andScale);
        int shiftX = (int) (andOrigX / andScale);
        int shiftY = (int) (andOrigY / andScale);
        display.drawImage(splashSprite, ((int) (andWidth / andScale) - 200) / 2 - shiftX - andScreenX, (height - 33) / 2 - shiftY - andScreenY);
        display.endPartial();
        // The sprite is released right after drawing. The 250 ms sleep keeps the splash on screen
        // without holding it.
        splashSprite.release();
        splashSprite = null;
        sleepFor(250L);
    }

    private int getAreaYOffset(int id) {
        int index = findButtonIndex(id);
        return getAreaOffset(id, areaX[index], areaY[index])[1];
    }

    private void enterResultState() {
        // Re-entry guard: a second call while state is 104 neither re-saves nor re-renders.
        if (gameState == 104) {
            return;
        }
        gameState = 104;
        newRecord = false;
        int score = this.score;
        int[][] rankScores = this.rankScores;
        int modeIndex = this.modeIndex;
        // Strictly greater, so tying the top score is not a new record.
        if (score > rankScores[modeIndex][0]) {
            newRecord = true;
        }
        newRankPosition = 0;
        newRankPosition = insertRanking(score, modeIndex);
        drawScene();
        // The first render shows the rank before saving. resultShown and resultStep are reset
        // afterwards, so the second render starts the sequence at step 0.
        saveScores();
        updateRecords();
        resultShown = false;
        resultStep = 0;
        drawScene();
    }

    private boolean handleKeyAction(int key, int item) {
        boolean handled = true;
        boolean selected = false;
        if (key != 0) {
            if (key == 3 && gameState == -10340) {
                display.beginFrame();
                drawTouchAdjustScreen();
                display.endFrame();
                return true;
            }
            handled = false;
        } else {
            if (gameState == -10340) {
                handleCalibrationKey(item);
                selected = true;
            }
            // handleCalibrationKey may change state. If it left the menu, the key counts as handled. If it
            // stayed, the menu is redrawn.
            if (gameState == -10340) {
                display.beginFrame();
                drawTouchAdjustScreen();
                display.endFrame();
            } else {
                handled = selected;
            }
        }
        return handled;
    }

    private void startPlay() {
        gameState = 101;
    }

    private boolean handleMotion(int action, float x, float y, int pointer) {
        return false;
    }

    private void showFittedPopup(String text) {
        showPopup(text, multilineWidth(text) + 24);
    }

    private void drawLines(String text, int x, int y) {
        // y is the top of the text. The first baseline sits at getFontHeight() - descent below it, and
        // later lines are a fixed 16 px apart regardless of font height.
        int lineY = y + (display.getFontHeight() - display.getFontDescent());
        int start = 0;
        while (true) {
            // 10 is '\n'. A trailing newline draws an empty final line.
            int newline = text.indexOf(10, start);
            if (newline == -1) {
                display.drawString(text.substring(start), x, lineY);
                return;
            }
            display.drawString(text.substring(start, newline), x, lineY);
            start = newline + 1;
            lineY += 16;
        }
    }

    // Moves an area's x position for the current layout; adjusted[0] is set when it was moved
    private int adjustAreaX(int id, int x, int row, boolean[] adjusted) {
        // Side-swapped portrait returns early and skips the row shifting below. adjusted[0] is
        // set even when flag 0x80 is clear and x is unchanged.
        if (isPortrait && !tallLayout && !useWideLayout && (configFlags & 0x400) == 0 && canSwapSides()) {
            switch (id) {
                case 5:
                case 6:
                    adjusted[0] = true;
                    return (configFlags & 0x80) != 0 ? x - 140 : x;
                case 7:
                case 8:
                case 9:
                case 10:
                    adjusted[0] = true;
                    return (configFlags & 0x80) != 0 ? x + 98 : x;
                default:
                    switch (id) {
                        case 16:
                        case 17:
                        case 19:
                        case 20:
                            adjusted[0] = true;
                            if ((configFlags & 0x80) != 0) {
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
        if (shiftRowLimit > 0 && row <= shiftRowLimit && (configFlags & 0x20) == 0 && !useWideLayout) {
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
        if (!fixedLayout && tallLayout && (configFlags & 0x40) != 0) {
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
            display.endFrame();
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
                if (board[row][col] == 1) {
                    // No bounds checks: edge cells' masks must not point off the 7×5 board. Bits
                    // 1..0x80 go left, up-left, up, up-right, right, down-right, down, down-left
                    // (up is row-1). Only cells holding exactly 1 contribute.
                    int mask = neighborMask[row][col];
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
        return !tallLayout && !useWideLayout ? 0 : value;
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
        display.setColor(color);
        drawLines(text, x, y);
    }

    private int shiftedX(int id, int x) {
        int shift = areaShift(id);
        // A shift of -3 mirrors across the 240-wide layout (x=4 gives 186). -2 and -1 both mean
        // +136, and any other value is added to x.
        return shift != -3 ? shift != -2 && shift != -1 ? x + areaShift(id) : x + 136 : kScreenW - x - 50;
    }

    private boolean endPaintAndWait(int delayMillis) {
        if (drawing) {
            drawing = false;
            display.endFrame();
            sleepMillis(delayMillis);
            return true;
        }
        // Waits delayMillis whether or not a frame was open.
        sleepMillis(delayMillis);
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
                                touchColumn = col;
                                touchRow = row;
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
        int labelWidth = boxWidth / 2 - 8;
        int labelY = y + height - 32;
        fillRect(yesX, labelY, labelWidth, 26, Color.rgb(51, 51, 51));
        fillRect(noX, labelY, labelWidth, 26, Color.rgb(51, 51, 51));
        int textOffset = (labelWidth - 24) / 2;
        int textY = labelY + 7;
        drawColoredLines("\u306f\u3044", yesX + textOffset, textY, Color.rgb(255, 255, 255));
        drawColoredLines("\u3044\u3044\u3048", textOffset + noX, textY, Color.rgb(255, 255, 255));
        // Clears earlier buttons so only these two, ids 0 and 1, can be hit.
        clearButtons();
        addYesNoEntryAt(yesX, labelY, labelWidth, 26, 0);
        addYesNoEntryAt(noX, labelY, labelWidth, 26, 1);
    }

    private void drawOutlinedLines(String text, int x, int y, int color, int outlineColor) {
        // The outline is drawn first so the main text lies on top.
        drawTextOutline(text, x, y, outlineColor);
        display.setColor(color);
        drawLines(text, x, y);
    }

    private int findButtonAt(int x, int y) {
        for (int index = 0; index < labelCount; index++) {
            int left = labelX[index];
            // Each button accepts touches up to 12 px outside its edges. Overlaps go to the
            // earliest added button.
            if (left - 12 <= x && x <= left + labelWidth[index] + 12) {
                int top = labelY[index];
                if (top - 12 <= y && y <= top + labelHeight[index] + 12) {
                    return labelKind[index];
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
                view.showNameDialog(view.inputText);
            }
        });
    }

    private void handleKey(int key) {
        switch (gameState) {
            case -4:
                if (key == 1) {
                    stopGame();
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
                            checkInterstitialAd();
                        resultCode = 0;
                        fadeTimer = 0;
                        gameState = 0;
                        break;
                    case 4: // Up
                        // Stages 0..10 wrap in both directions, so Up on 0 gives 10.
                        if (playMode > 0)
                            playMode--;
                        else
                            playMode = 10;
                        break;
                    case 5: // Down
                        if (playMode < 10)
                            playMode++;
                        else
                            playMode = 0;
                        break;
                    case 6:
                        gameState = 14;
                        dialogChoice = 0;
                        break;
                    case 7:
                        if (resultCode != -99)
                            checkInterstitialAd();

                        gameState = (resultCode != -99) ? 0 : 2;
                        resultCode = 0;
                        fadeTimer = 0;
                        break;
                }
                updateCursorPosition();
                break;
            case 7:
                if (key != 1 && key != 7)
                    return;

                // A failed ranked run goes to the confirm screen only while netRankPosition is 1..100
                // and below netRegistrantCount / 50 + 3. For example, netRegistrantCount 200 gives a limit of 7,
                // so netRankPosition 1 to 6 qualifies.
                if (rankMode == 1 && 1 <= netRankPosition && netRankPosition <= 100
                        && netRankPosition < netRegistrantCount / 50 + 3) {
                    gameState = 14;
                    dialogChoice = 1;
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
                        // helpPageNumber cycles over 1..4; Enter and Down both advance it.
                        helpPageNumber = helpPageNumber > 1 ? helpPageNumber - 1 : 4;
                        break;
                    case 1:
                    case 5:
                        helpPageNumber = helpPageNumber < 4 ? helpPageNumber + 1 : 1;
                        break;
                }
                break;
            case 14:
                switch (key) {
                    case 1: // Enter
                        switch (dialogChoice) {
                            case 0:
                                gameState = yesChosen ? 6 : 5;
                                break;
                            case 1:
                                if (yesChosen) {
                                    gameState = 9;
                                    resumeRequested = true;
                                } else {
                                    gameState = 5;
                                }
                                break;
                            case 2:
                                if (yesChosen) {
                                    hasSavedGame = false;
                                    saveState();
                                    startNewGame();
                                } else {
                                    gameState = 1;
                                }
                                break;
                        }
                        break;
                    case 7:
                        if (dialogChoice == 0 || dialogChoice == 1) {
                            gameState = 5;
                        } else if (dialogChoice == 2) {
                            gameState = 1;
                        }
                        break;
                    case 4: // Up
                    case 5: // Down
                        // The confirm screen has two choices, so Up and Down both just flip
                        // yesChosen.
                        yesChosen = !yesChosen;
                        break;
                }
                break;
            default:
                handleMenuKey(key);
                break;
        }
    }

    private void showNameDialog(String text) {
        if(nameDialogOpen) return;
        nameDialogOpen = true;
        nameEditor = new NoEmojiEditText(appContext);
        nameEditor.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("内容を入力してください");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nameDialogOpen = false;
                // 2 means OK and 1 means Cancel. The listeners run on the UI thread, so dialogText
                // is set there, not in the game loop.
                dialogResult = 2;
                dialogText = nameEditor.getText().toString();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nameDialogOpen = false;
                dialogResult = 1;
                dialogText = "";
            }
        });

        builder.setCancelable(false);
        builder.setView(nameEditor);

        builder.create();
        builder.show();
    }
    private void drawBrightText(String text, int x, int y) {
        drawBrightOrDimText(text, x, y, true);
    }
    private void drawCenteredPlainText(String text, int y) {
        // Centering assumes a 240 px wide layout; for example, text 100 px wide starts at x 70.
        drawMultiline(text, (kScreenW - multilineWidth(text)) / 2, y);
    }
    private int findEntryIndex(int id) {
        for(int i = 0; i < labelCount; ++i) {
            if(labelKind[i] == id) {
                return i;
            }
        }
        return -1;
    }
    private void resetGame() {
        loadState();
        // spareHeaderByte is taken before writeRecord and loadState run and is put back
        // afterwards, so it survives the reset.
        byte b = spareHeaderByte;
        if(saveFormatVersion != 5) {
            writeRecord(0, 32000, 0);
            loadState();
            musicLevel = 3;
            effectLevel = 3;
            moveLimitEnabled = true;
            spareHeaderByte = b;
            saveState();
            // -1 forces the next block to zero the tables, which the loop below then fills with
            // 300.
            rankingFormatVersion = -1;
        }

        if(rankingFormatVersion != 1) {
            for(int i = 0; i < 11; i++) {
                for(int j = 0; j < 10; j++) {
                    rankScores[i][j] = 0;
                }
                bestScores[i] = 0;
            }
            saveState();
        }

        // empty entries default to 300
        for(int i = 0; i < 11; i++) {
            for(int j = 0; j < 10; j++) {
                if(rankScores[i][j] == 0) {
                    rankScores[i][j] = 300;
                }
            }
            if(bestScores[i] == 0) {
                bestScores[i] = 300;
            }
        }
        saveState();

        // hasSavedGame survives only when savedGameFormatVersion is 1. When it is still set, titleCursor starts on
        // item 1.
        if(savedGameFormatVersion != 1) {
            hasSavedGame = false;
            saveState();
        }
        setTimer(0, 100, true);
        setTimer(1, 50, true);
        random = new Random();
        gameState = -2;
        updateCursorPosition();

        if(hasSavedGame) {
            titleCursor = 1;
        }
    }
    private void handleMenuKey(int keyCode) {
        // Keys are dropped while keyLockTicks is pending, and eventNeedsRedraw is cleared.
        if(keyLockTicks > 0)
        {
            eventNeedsRedraw = false;
            return;
        }
        switch(gameState) {
            case 0:
                if(titleProgress < 2)
                    return;

                switch(keyCode) {
                    case 2: // Left
                        // Page 1 is skipped in both directions until hasSavedGame is set, for example
                        // by option item 5.
                        do {
                            if(--titleCursor < 0) {
                                titleCursor = titleMenuItems.length-1;
                            }
                        } while(!hasSavedGame && titleCursor == 1);

                        return;
                    case 3: // Right
                    {
                        do {
                            if(++titleCursor > titleMenuItems.length-1)
                                titleCursor = 0;
                        } while(!hasSavedGame && titleCursor == 1);
                    }
                    return;

                    case 7:
                        finishProcessing();
                        break;
                    case 1: // Enter
                        // The first Enter only dismisses the intro; the page action needs a second
                        // press.
                        if (!titleMenuOpen) {
                            titleMenuOpen = true;
                        } else {
                            switch (titleCursor) {
                                case 0:
                                    gameState = 1;
                                    break;
                                case 1:
                                    continueSavedGame();
                                    break;
                                case 2:
                                    // Only rows 0 and 1 are allowed here, so the stage index
                                    // playMode stays within 0..9.
                                    if (cellRow >= 2)
                                        cellRow = 0;
                                    resultCode = -99;
                                    gameState = 4;
                                    // Index is row * 5 + column; for example, row 1, column 3
                                    // gives 8.
                                    playMode = cellCol + cellRow * 5;
                                    break;
                                case 3:
                                    gameState = 12;
                                    helpPageNumber = 1;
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
                        levelId = levelIdAt(playMode = cellCol + cellRow * 5);
                        // When hasSavedGame is set, Enter opens confirm screen 14 (dialogChoice 2)
                        // instead of starting the stage. playMode and levelId are already set
                        // above.
                        if (hasSavedGame) {
                            gameState = 14;
                            dialogChoice = 2;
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
                        levelId = levelIdAt(playMode = cursorX + cursorY * 5);
                        resultCode = -99;
                        gameState = 5;
                        break;
                    case 7:
                        gameState = 0;
                        break;
                }
                break;
            case 4:
                handleRecordsKey(keyCode);
                break;
            case 13:
                switch(keyCode) {
                    case 2: // Left
                        selectedOptionRow = selectedOptionRow > 0 ? selectedOptionRow - 1 : 2;
                        break;
                    case 3: // Right
                        selectedOptionRow = selectedOptionRow < 2 ? selectedOptionRow + 1 : 0;
                        break;
                    case 4:
                    case 5:
                        switch(selectedOptionRow) {
                            case 0:
                                if (keyCode == 4)
                                    musicLevel = musicLevel > 0 ? musicLevel - 1 : 5;
                                else if (keyCode == 5)
                                    musicLevel = musicLevel < 5 ? musicLevel + 1 : 0;

                                // updateMusic runs after every change to musicLevel.
                                updateMusic(true);
                                break;
                            case 1:
                                if (keyCode == 4)
                                    effectLevel = effectLevel > 0 ? effectLevel - 1 : 5;
                                else if (keyCode == 5)
                                    effectLevel = effectLevel < 5 ? effectLevel + 1 : 0;

                                break;
                            case 2:
                                moveLimitEnabled = !moveLimitEnabled;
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
                handleGameKey(keyCode);
                break;
            case 102:
                handleSettingsKey(keyCode);
                break;
            case 103:
                handleGameMenuKey(keyCode);
                break;
            case 104:
                handleResultKey(keyCode);
                break;
            default:
                break;
        }
    }

    private void sleepMillis(int millis) {
        try {
            // Any exception, including an interrupt, just ends the sleep early. The thread's
            // interrupt flag is cleared when that happens.
            Thread.sleep(millis);
        }
        catch(Exception e) {
        }
    }
    private void drawBrightOrDimText(String text, int x, int y, boolean bright) {
        // Bright text is white and dim text is grey 170, both with a black shadow.
        int grey = bright ? 255 : 170;
        drawShadowedText(text, x, y, Color.rgb(grey, grey, grey), Color.rgb(0, 0, 0));
    }
    private void drawCenteredColoredText(String text, int y, int color) {
        drawColoredText(text, (kScreenW - multilineWidth(text)) / 2, y, color);
    }
    /**
     * The exact pass runs first, so a touch near two buttons goes to the one it lands on. Only
     * then is the wider margin tried. The result is the button id, not its slot index.
     */
    private int hitTestSlot(int x, int y, boolean bigHit) {
        if(gameState == entryOwnerState && pointerDown[0]) {
            for(int i = 0; i < labelCount; i++) {
                // The tight pass allows 4 px on each side, none above and 2 px below.
                if(labelX[i] - 4 <= x && x <= labelX[i] + labelWidth[i] + 4) {
                    if(labelY[i] <= y && y <= labelY[i] + labelHeight[i] + 2) {
                        return labelKind[i];
                    }
                }
            }
            // retry with a wider margin
            if(bigHit) {
                // The wide pass allows 12 px on each side, 4 px above and 6 px below. The first
                // slot in array order that matches wins.
                for(int i = 0; i < labelCount; i++) {
                    if(labelX[i] - 12 <= x && x <= labelX[i] + labelWidth[i] + 12) {
                        if(labelY[i] - 4 <= y && y <= labelY[i] + labelHeight[i] + 6) {
                            return labelKind[i];
                        }
                    }
                }
            }
        }
        return -1;
    }
    private void updateDailyStreak() {
        currentLevel = configOrient;

        // Whole days since the epoch in UTC (86400000 ms per day), so the day rolls over at UTC
        // midnight, not local midnight.
        int now = (int) (System.currentTimeMillis() / 86400000L);

        if (++launchCount > 3) {
            noticeCounter++;
            if (now - lastLaunchDay >= 5) {
                noticeCounter = 0;
                dailyRewardReady = true;
            }
        } else {
            // For the first three calls noticeCounter becomes launchCount - 3, which is -2, -1 and then
            // 0.
            noticeCounter = launchCount - 3;
        }
        // A stamp of 0 means no day was ever stored, so the reward is granted on the first run.
        if (lastLaunchDay == 0)
            dailyRewardReady = true;

        lastLaunchDay = now;
        saveConfig();
    }
    private void handleCalibrationKey(int key) {
        initDone = false;
        boolean proceed = false;

        switch (key) {
            case 6:
                // A count of 0 clears the calibration and saves it, but proceed stays false, so
                // the screen does not leave the paused state. Counts 1 to 8 do nothing.
                if (tapCount == 0) {
                    initDone = true;
                    for (int n = 0; n < 3; ++n) {
                        horizontalCurve[n] = 0;
                        verticalCurve[n] = 0;
                    }
                    saveConfig();
                } else if (tapCount >= 9) {
                    // average the nine samples per axis, clamped to +-16
                    horizontalCurve[0] = (tapOffsetX[0] + tapOffsetX[3] + tapOffsetX[6]) / 3;
                    // The Y averages take consecutive triples (0-2, 3-5, 6-8), while the X
                    // averages above take every third sample.
                    verticalCurve[0] = (tapOffsetY[0] + tapOffsetY[1] + tapOffsetY[2]) / 3;
                    horizontalCurve[1] = (tapOffsetX[1] + tapOffsetX[4] + tapOffsetX[7]) / 3;
                    verticalCurve[1] = (tapOffsetY[3] + tapOffsetY[4] + tapOffsetY[5]) / 3;
                    horizontalCurve[2] = (tapOffsetX[2] + tapOffsetX[5] + tapOffsetX[8]) / 3;
                    verticalCurve[2] = (tapOffsetY[6] + tapOffsetY[7] + tapOffsetY[8]) / 3;

                    // Integer division truncates toward zero: -5 / 3 is -1. Sums above 50 clamp to
                    // 16; for example 60 / 3 = 20 becomes 16.
                    for (int n = 0; n < 3; n++) {
                        horizontalCurve[n] = Math.min(horizontalCurve[n], 0x10);
                        verticalCurve[n] = Math.min(verticalCurve[n], 0x10);

                        horizontalCurve[n] = Math.max(horizontalCurve[n], -0x10);
                        verticalCurve[n] = Math.max(verticalCurve[n], -0x10);
                    }
                    saveConfig();
                    proceed = true;
                }
                break;
            case 7:
                proceed = true;
                break;
        }

        if (!proceed)
            return;

        // This returns to the state that startTouchCalibration stored in calibrationReturnState.
        gameState = calibrationReturnState;

        clearKeyFlags();
        fireCooldown = 3;
        // savedScreenImage is copied into backBuffer before the display mode changes and the status
        // texts are set.
        new GameEngine(backBuffer).drawImage(savedScreenImage, 0, 0);
        display.markDirty(3);

        setSideLabel(1, savedLeftSoftKeyLabel);
        setSideLabel(2, savedRightSoftKeyLabel);

        flushPendingDraws();
    }
    private void drawBrightCenteredText(String text, int y) {
        drawCenteredBrightOrDimText(text, y, true);
    }
    /**
     * Centers on the given width rather than the measured text width.
     */
    private void drawCenteredTextWidth(String text, int y, int color, int width) {
        drawTextBlock(text, (kScreenW - width) / 2, y, color, width);
    }
    private int hitTestMenuItem(int x, int y) {

        if(gameState != menuScreenState || !pointerDown[0]) {
            return -1;
        }

        // The bottom edge is exclusive, so index stays below menuItemCount; the right edge is
        // inclusive. menuItemEnabled must hold at least menuItemCount entries.
        if(menuX <= x && x <= menuX + menuWidth && menuY <= y && y < menuY + menuItemCount * menuItemHeight) {
            // For example, menuY 40, menuItemHeight 20 and y 75 give row (75 - 40) / 20 = 1.
            int index = (y - menuY) / menuItemHeight;
            if(menuItemEnabled[index]) {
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
                // Undo is offered only when getUndoKind reports 1 or 2.
                int status = getUndoKind();
                if (status == 1 || status == 2) {
                    undoMove();
                }
                break;
            case 7:
                // The mode is copied into lastPlayMode before any branch, so the early returns
                // below keep it too.
                int mode = playMode;
                lastPlayMode = mode;

                // The undoUsed path still falls through to the titleCursor reset and saveState. The
                // playersCustomized returns below skip both, and they skip the counter increment too.
                if (undoUsed) {
                    gameState = 0;
                } else {
                    int stage = levelId;
                    switch (gameResult) {
                        case 0:
                        case 1:
                            if (humanSide == 0) {
                                // For gameResult 0 and 1 a result with humanSide 0 counts in
                                // wins. For gameResult 2 the same happens with humanSide 1, and
                                // it also needs moveLimitEnabled. Any other humanSide counts in losses,
                                // except in a two-player game (isTwoPlayerMode).
                                if (playersCustomized) {
                                    gameState = 0;
                                    return;
                                }
                                ++wins[stage];
                            } else {
                                if (isTwoPlayerMode()) {
                                    gameState = 0;
                                    return;
                                }
                                ++losses[stage];
                            }
                            break;
                        case 2:
                            if (humanSide == 1) {
                                if (playersCustomized || !moveLimitEnabled) {
                                    gameState = 0;
                                    return;
                                }
                                ++wins[stage];
                            } else {
                                ++losses[stage];
                            }
                            break;
                    }
                    resultCode = mode;
                    gameState = 4;
                    // For example, mode 13 gives recordPage 1.
                    recordPage = mode / 10;
                }
                titleCursor = 0;
                hasSavedGame = false;
                saveState();
                break;
            default:
                eventNeedsRedraw = false;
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
    private void drawCenteredBrightOrDimText(String text, int y, boolean bright) {
        drawBrightOrDimText(text, (kScreenW - multilineWidth(text)) / 2, y, bright);
    }
    private void drawFormattedText(String text, int x, int y, int limit) {
        drawMultiline(wrapText(text, limit), x, y);
    }
    private int countReachableCells() {
        for(int i = 0; i < 7; i++) {
            for(int j = 0; j < 5; j++) {
                // musashiDistances is indexed [row 0..6][column 0..4].
                musashiDistances[i][j] = 0;
            }
        }
        // Cleared first because fillDistance only marks cells, so earlier marks would be counted
        // again.
        fillDistance(musashiCol, musashiRow, 1);
        int count = 0;
        for(int i = 0; i < 7; i++) {
            for(int j = 0; j < 5; j++) {
                // rows 5 and 6 only count when the board is at least 5 high
                if(musashiRow < 5 && i >= 5)
                    continue;
                if(musashiDistances[i][j] >= 1)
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
    private void handleGameMenuKey(int keyCode) {
        switch(keyCode) {
            case 2: // Left
                itemIndex = (itemIndex > 0 ? itemIndex : gameMenuItems.length) - 1;
                break;
            case 3: // Right
                itemIndex = (itemIndex < gameMenuItems.length - 1) ? (itemIndex + 1) : 0;
                break;
            case 1: // Enter
                switch(itemIndex)
                {
                    case 0:
                        startNewGame();
                        break;
                    case 6:
                        hasSavedGame = true;
                        finishProcessing();
                        break;
                    case 5:
                        // Together with hasSavedGame, this makes title page 1 selectable and
                        // selected.
                        titleCursor = 1;
                        hasSavedGame = true;
                        saveState();
                        gameState = 0;
                        break;
                    case 1:
                        undoMove();
                        break;
                    case 4:
                        saveAndContinue();
                        break;
                    case 2:
                    case 3:
                        // Items 2 and 3 read computerPlayer and cpuLevel at index 0 and 1. When
                        // computerPlayer is set, selection starts at its cpuLevel - 1; otherwise it
                        // starts at 5.
                        menuCursor = computerPlayer[itemIndex-2] ? (cpuLevel[itemIndex-2]-1) : 5;
                        settingTarget = itemIndex;
                        gameState = 102;
                        break;
                }
                break;
            case 7:
                gameState = 101;
                break;
            default:
                eventNeedsRedraw = false;
                break;
        }
    }

    private void startTouchCalibration()
    {
        activity.setRunning(false);
        // Resets the sample count read by handleCalibrationKey, so calibration starts over on each
        // pause.
        tapCount = 0;
        // The current state is kept so handleCalibrationKey can restore it. -10340 is the sentinel
        // state used while paused.
        calibrationReturnState = gameState;
        initDone = false;
        gameState = -10340;
        sceneRedrawRequested = true;
    }
    private int drawConfirmBox(String text, int lineGap, int dlgWidth, boolean yesSelected) {
        int lineCount = countChar(text, '\n');
        // For example, text with one '\n', lineGap 0 and width 200 gives a 64 px box at (20, 88).
        // The returned y is 88 + 8 + 2 * 16 + 4 = 132.
        int dlgHeight = lineCount * 16 + 48 + lineGap;

        int dlgX = (kScreenW - dlgWidth) / 2;
        int dlgY = (240 - dlgHeight) / 2;

        drawConfirmDialog(dlgX, dlgY, dlgWidth, dlgHeight, yesSelected);

        dlgY += 8;
        drawBrightCenteredText(text, dlgY);

        // returns the y just below the message text
        dlgY += (countChar(text, '\n') + 1) * 16 + 4;

        return dlgY;
    }
    private void drawTextBlock(String text, int x, int y, int color, int limit) {
        // The color stays set on display after this call.
        display.setColor(color);
        drawFormattedText(text, x, y, limit);
    }

    // 空きマス(2)をたどって各マスまでの距離を musashiDistances に書き込む
    private void fillDistance(int col, int row, int distance) {
        // A cell already holding a value from 1 up to distance was reached by an equal or shorter
        // path, so the walk stops there. A value of 0, or one larger than distance, is
        // overwritten. A revisited cell is therefore re-expanded whenever a shorter path reaches
        // it.
        int[] distanceRow = musashiDistances[row];
        int current = distanceRow[col];
        if (current >= 1 && current <= distance) {
            return;
        }
        // neighborMask の各ビットは線でつながった 8 方向の隣接マスを表す
        int links = neighborMask[row][col];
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

    // 駒を各方向へ仮に動かして countAdjacentTargets() の最大値を調べ、そのたびに元の位置へ戻す
    private boolean hasDoubleThreat() {
        // Expects the Musashi cell to hold 0 on board on entry, because every undo writes 0 back
        // there. The bit directions match those in fillDistance.
        int links = neighborMask[musashiRow][musashiCol];
        int best = 0;
        int row;
        int col;
        if ((links & 1) != 0) {
            row = musashiRow;
            col = musashiCol;
            if (board[row][col - 1] == 2) {
                // Each block empties the old cell, puts 0 on the target, and moves
                // musashiCol/musashiRow there before countAdjacentTargets runs. It then reverses all
                // three, so board and position are unchanged when the method returns.
                board[row][col] = 2;
                musashiCol = col - 1;
                musashiRow = row;
                board[musashiRow][musashiCol] = 0;
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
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
                if (countAdjacentTargets() > best) {
                    best = countAdjacentTargets();
                }
                row = musashiRow;
                col = musashiCol;
                board[row][col] = 2;
                musashiCol = col + 1;
                musashiRow = row - 1;
                board[musashiRow][musashiCol] = 0;
            }
        }
        // True when at least one single step leaves Musashi in a position where countAdjacentTargets
        // reports two or more.
        return best >= 2;
    }

    private void handleGameKey(int key) {
        // Keys 9, 12 and 13 work even while the current side is computer-controlled. Key 10 and
        // key 6 both end in undoMove.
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
                if (!computerPlayer[0]) {
                    menuCursor = 5;
                } else {
                    menuCursor = cpuLevel[0] - 1;
                }
                gameState = 102;
                return;
            }
            if (key == 13) {
                settingTarget = 3;
                if (!computerPlayer[1]) {
                    menuCursor = 5;
                } else {
                    menuCursor = cpuLevel[1] - 1;
                }
                gameState = 102;
                return;
            }
            if (key == 19) {
                saveAndContinue();
                return;
            }
            switch (key) {
                case 1:
                    {
                        int side = turn;
                        // On a computer side, the select key only clears the message and lets the
                        // computer move.
                        if (!computerPlayer[side]) {
                            if (selectedCol == -1) {
                                int[] position = new int[2];
                                boolean picked = false;
                                if (side != 0) {
                                    // Side 1 only selects its own piece (value 1) here. picked
                                    // stays false, so the move waits for a second press.
                                    if (side == 1 && gameBoard[cursorRow][cursorCol] == 1) {
                                        if (!muted) {
                                            playSelectSound();
                                        }
                                        markNeighbors(cursorCol, cursorRow);
                                        selectedCol = cursorCol;
                                        selectedRow = cursorRow;
                                    }
                                } else {
                                    findMusashi(position);
                                    markNeighbors(position[0], position[1]);
                                    // For side 0, pressing directly on a marked destination of
                                    // Musashi selects and moves in one press, because picked lets
                                    // the code fall through to the move.
                                    if ((cellMarkBits[cursorRow][cursorCol] & 2) != 0) {
                                        selectedCol = position[0];
                                        selectedRow = position[1];
                                        picked = true;
                                    } else {
                                        clearMarks();
                                        if (gameBoard[cursorRow][cursorCol] == 0) {
                                            if (!muted) {
                                                playSelectSound();
                                            }
                                            markNeighbors(cursorCol, cursorRow);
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
                            // Bit 2 of cellMarkBits flags a legal destination. Any other cell drops the
                            // selection instead of moving.
                            if ((cellMarkBits[cursorRow][cursorCol] & 2) == 0) {
                                clearMarks();
                                selectedCol = -1;
                                selectedRow = -1;
                                return;
                            }
                            setSoftKeys("", "");
                            clearMarks();
                            boolean ended = confirmMove();
                            // After a human move, the computer is started only if the game
                            // continues and the side now to move is computer-controlled.
                            if (ended || !computerPlayer[turn]) {
                                return;
                            }
                        } else {
                            setSoftKeys("", "");
                        }
                        playLoop();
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
                        } while (boardMask[row][cursorCol] == 0);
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
                        } while (boardMask[row][cursorCol] == 0);
                        return;
                    }
                case 4:
                    {
                        // Columns wrap from 0 to 4 and back, skipping cells with a boardMask of 0.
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
                        } while (boardMask[cursorRow][col] == 0);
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
                        } while (boardMask[cursorRow][col] == 0);
                        return;
                    }
                case 6:
                    break;
                case 7:
                    gameState = 103;
                    return;
                default:
                    eventNeedsRedraw = false;
                    return;
            }
        }
        undoMove();
    }

    private void startNewGame() {
        gameState = 101;
        restoreBoard();
        turn = 0;
        boolean twoPlayerMode = isTwoPlayerMode();
        playersCustomized = twoPlayerMode;
        moveNumber = 1;
        int side;
        // Modes 0-4 give the human side 0. Every other mode gives the human side 1.
        if (playMode >= 0 && playMode <= 4) {
            side = 0;
        } else {
            side = 1;
        }
        humanSide = side;
        // Level is always 1-5 for a non-negative levelId. For example, levelId 7 gives
        // level 3.
        cpuLevel[0] = levelId % 5 + 1;
        cpuLevel[1] = levelId % 5 + 1;
        // In twoPlayerMode neither side is computer-controlled here.
        computerPlayer[0] = side == 1 && !twoPlayerMode;
        computerPlayer[1] = side == 0 && !twoPlayerMode;
        // Pieces and marks must be reset before playLoop below, since the computer's
        // first move is made on this board.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                gameBoard[row][col] = initialBoard[row][col];
                cellMarkBits[row][col] = 0;
            }
        }
        capturedCount = 0;
        repeatCount = 0;
        gameOver = false;
        winner = -1;
        resetHistory();
        // Side 0 moves first (turn is 0), so the computer is started immediately only when it
        // plays side 0.
        if (computerPlayer[0]) {
            setSoftKeys("", "");
            playLoop();
        }
        pieceMoved = false;
        cursorCol = 2;
        cursorRow = 2;
    }

    private void drawLogo() {
        display.drawImage(baseImage, 4, 0);
    }

    private void drawStringRight(String text, int x, int y) {
        // x is the right edge of the text, so the string ends at x.
        drawMultiline(text, x - display.stringWidth(text), y);
    }

    private boolean findMusashiPatternMove(int[] result) {
        // Patterns are skipped until turnCount reaches 5.
        if (turnCount < 5) {
            return false;
        }
        restoreBoard();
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
                menuCursor = (menuCursor <= 0 ? playerLabels.length : menuCursor) - 1;
                return;
            }
            if (key == 3) {
                menuCursor = menuCursor < playerLabels.length - 1 ? menuCursor + 1 : 0;
                return;
            }
            // Key 7 closes the settings without changing anything. Other keys are reported as
            // unhandled and leave the settings open.
            if (key != 7) {
                eventNeedsRedraw = false;
                return;
            }
        } else {
            int option = menuCursor;
            // Options 0-4 make the chosen side computer-controlled at level option + 1. Option 5
            // makes it human. Any confirmed option marks the setting as custom.
            if (option >= 0 && option <= 4) {
                computerPlayer[settingTarget - 2] = true;
                cpuLevel[settingTarget - 2] = option + 1;
            } else if (option == 5) {
                computerPlayer[settingTarget - 2] = false;
            }
            playersCustomized = true;
        }
        startPlay();
    }

    private void startTimer(int index) {
        timerRunning[index] = true;
        // Restarting always reloads the value from timerStart instead of continuing from the
        // previous value.
        timerValue[index] = timerStart[index];
    }

    private void drawBackground() {
        display.drawImage(backgroundImage, 0, 0);
    }

    private void drawStringRightColored(String text, int x, int y, int color) {
        drawColoredText(text, x - display.stringWidth(text), y, color);
    }

    private boolean findSoldierPatternMove(int[] result) {
        if (turnCount < 5) {
            return false;
        }
        restoreBoard();
        for (int pattern = 0; catcherPatterns[pattern][0][0] != -1; pattern++) {
            int mismatch = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int cell = catcherPatterns[pattern][row][col];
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
                int[] move = catcherPatterns[pattern][7];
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
                    int cell = catcherPatterns[pattern][row][col];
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
                int[] move = catcherPatterns[pattern][7];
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
            if (isInsideRect(bannerX, bannerX + bannerWidth, bannerY, bannerY + bannerHeight, x, y)) {
                return false;
            }
        }
        if (areaShown) {
            if (isInsideRect(bannerX, bannerX + bannerWidth, bannerY, bannerY + bannerHeight, x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only options 1 and 7 reset. The ad check runs only when resultCode was not already -99, so
     * repeated resets call it once.
     */
    private void handleRecordsKey(int key) {
        if (key == 1 || key == 7) {
            if (resultCode != -99) {
                checkInterstitialAd();
            }
            resultCode = -99;
            gameState = 0;
        }
    }

    private void stopTimer(int index) {
        timerRunning[index] = false;
    }

    private boolean handleScreenTap(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        int gameState = this.gameState;
        // In this state a touch calibrates offsets for up to nine targets from calibrationTargets. Only a
        // touch within 32 px of the target on both axes is stored and advances tapCount; a miss
        // returns false and leaves the index unchanged. For a target at (100, 50), a touch at
        // (110, 40) stores 10 and -10.
        if (gameState == -10340) {
            initDone = false;
            int i = tapCount;
            if (i < 9) {
                int[] target = calibrationTargets[i];
                int dx = x - target[0];
                int dy = y - target[1];
                Log.i("MyTrace", "andSetTPosTimes = " + tapCount + " xzure = " + dx + " yzure = " + dy);
                int distX = dx > 0 ? dx : -dx;
                int distY = dy > 0 ? dy : -dy;
                if (distX <= 32 && distY <= 32) {
                    tapOffsetX[tapCount] = dx;
                    tapOffsetY[tapCount] = dy;
                    this.tapCount++;
                    sceneRedrawRequested = true;
                    return true;
                }
            }
        } else if (gameState == 4 || gameState == 5) {
            // In states 4 and 5, a tap outside every region acts as key 1, but only when the state
            // differs from previousState.
            if (hitTestSlot(x, y, true) == -1 && this.gameState != previousState) {
                tapKey(1);
                return true;
            }
        } else if (gameState == 0 && !titleMenuOpen && !dialogShown) {
            // "TAP SCREEN!": a tap on the title opens its menu, as Enter does.
            tapKey(1);
            return true;
        }
        return false;
    }

    private void drawDarkBackground() {
        fillScreenRect(0, 0, kScreenW, 240, Color.rgb(34, 34, 34));
    }

    private void drawMessage(String content, int x, int y) {
        drawShadowedText(content, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
    }

    /**
     * Counts how many of the eight direction bits are set. For example, a mask of 1 + 4 + 16 gives
     * 3.
     */
    private int countLineDirections(int x, int y) {
        int sum = 0;
        int mask = neighborMask[y][x];
        if ((mask & 1) != 0) {
            sum = 0 + 1;
        }
        if ((mask & 2) != 0) {
            sum++;
        }
        if ((mask & 4) != 0) {
            sum++;
        }
        if ((mask & 8) != 0) {
            sum++;
        }
        if ((mask & 16) != 0) {
            sum++;
        }
        if ((mask & 32) != 0) {
            sum++;
        }
        if ((mask & 64) != 0) {
            sum++;
        }
        return (mask & 128) != 0 ? sum + 1 : sum;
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
        if ((elapsed = now - scrollSampleTime) < 1) {
            elapsed = 1;
        }
        if (elapsed < 1000 / 10) {
            // Only a move of more than two pixels on either axis sets a new speed
            if ((touchX[0] - scrollSampleX > 0 ? touchX[0] - scrollSampleX : -(touchX[0] - scrollSampleX)) > 2 ||
                    (touchY[0] - scrollSampleY > 0 ? touchY[0] - scrollSampleY : -(touchY[0] - scrollSampleY)) > 2) {
                int remaining = 1000 / 10 - (int) elapsed;
                scrollSpeedX = (touchX[0] - scrollSampleX) * remaining;
                scrollSpeedY = (touchY[0] - scrollSampleY) * remaining;
            }
        } else {
            scrollSpeedX = 0;
            scrollSpeedY = 0;
        }
        scrollSampleX = touchX[0];
        scrollSampleY = touchY[0];
        scrollSampleTime = System.currentTimeMillis();
    }

    private void drawOtherScenes() {
        switch (gameState) {
            case 101:
                setSoftKeysWithUndo("ﾒﾆｭｰ");
                drawCursor();
                break;
            case 102:
                setSoftKeys("", "戻る");
                drawMenu(playerLabels, menuCursor);
                break;
            case 103:
                drawGameMenu();
                break;
            case 4:
                setSoftKeys("", "戻る");
                drawRecords();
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

    private void onRedrawTimerTick(int code) {
        if (code != 1) {
            return;
        }
        if (gameState == 101) {
            redrawBoardAndCursor();
        }
    }

    /**
     * Links the two cells on either side of (x, y) for each opposite pair of directions the mask
     * allows: W/E, N/S, NW/SE and NE/SW.
     */
    private void captureFlankingCatchers(int x, int y) {
        int mask = neighborMask[y][x];
        if ((mask & 1) != 0 && (mask & 16) != 0) {
            capturePair(x - 1, y, x + 1, y);
        }
        if ((mask & 4) != 0 && (mask & 64) != 0) {
            capturePair(x, y - 1, x, y + 1);
        }
        if ((mask & 2) != 0 && (mask & 32) != 0) {
            capturePair(x - 1, y - 1, x + 1, y + 1);
        }
        if ((mask & 8) != 0 && (mask & 128) != 0) {
            capturePair(x + 1, y - 1, x - 1, y + 1);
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
        Log.i("MyTrace", "orient = " + orientation + " andConfigOrient = " + configOrient);
        Configuration configuration = getResources().getConfiguration();
        configOrient = orientation;
        surfaceReady = false;
        if (!isTextVisible) {
            sleepFor(250L);
        }
        int timeout = 0;
        // Waits until pollHeldKeys reports zero, for at most 50 rounds of 50 ms, so roughly 2.5
        // s, then carries on regardless.
        while (pollHeldKeys() != 0 && timeout++ < 50) {
            sleepFor(50L);
        }
        sleepFor(50L);
        if ((configOrient == 1 || configOrient == -1) && configuration.orientation != Configuration.ORIENTATION_LANDSCAPE ||
            (configOrient != 1 && configOrient != -1) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            configOrient = orientation;
            if (configOrient == -1 || configOrient == 1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            updateScreenLayout(configOrient, (int) screenWidth, (int) screenHeight);
        } else {
            updateScreenLayout(configOrient, (int) screenWidth, (int) screenHeight);
            if (isTextVisible) {
                Musashi.orientationPending = true;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.applyOrientation(configOrient);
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

        eventNeedsRedraw = true;
        leftSoftKeyLabel = null;
        rightSoftKeyLabel = null;
        leftSoftKeyLabel = new StringBuffer("");
        rightSoftKeyLabel = new StringBuffer("");
        boardBase2 = 0;
        heldKeyBits = 0;
        pointerDown[0] = false;
        isTextVisible = false;
        clearTouchState();
        for (int i = 0; i < 31; i++) {
            areaIds[i] = 0;
            slotEnabled[i] = false;
            slotActive[i] = false;
        }
        registerOnScreenButtons();
    }

    private void showConnecting() {
        drawMessageBox("通信中…", 200);
        display.flushLayer();
    }

    private void showMessage(String text, int height, boolean isTitle) {
        drawCenteredMessage(text, height);
        if (isTitle) {
            reset();
            // The icons at x 20 and 220 sit 5 px below the text's y.
            height += 5;
            addSideArrow(20, height, Color.rgb(255, 255, 0), 0, 0);
            addSideArrow(220, height, Color.rgb(255, 255, 0), 1, 0);
        }
    }

    /**
     * Slot 0 is never considered; the scan covers 1 to 25.
     */
    private int firstPressedKey() {
        for (int i = 1; i < 26; i++) {
            if (keyPressed[i]) {
                return i;
            }
        }
        return -1;
    }

    // Mode 0: true when at most five cells hold 1; otherwise true when marking from the empty cell flags no cell with bit 2
    private boolean hasSideWon(int mode) {
        if (mode == 0) {
            int count = 0;
            for (int row = 0; row < 7; row++) {
                for (int j = 0; j < 5; j++) {
                    if (gameBoard[row][j] == 1) {
                        count++;
                    }
                }
            }
            return count <= 5;
        } else {
            int[] center = new int[2];
            findMusashi(center);
            markNeighbors(center[0], center[1]);
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    if ((cellMarkBits[i][j] & 2) != 0) {
                        clearSelectMarks();
                        return false;
                    }
                }
            }
            clearSelectMarks();
            return true;
        }
    }

    /**
     * The comment is cut to 20 characters before encoding. index is 0-based and selects
     * rankingIds[index] as the id. Success means the first '|' field of the reply is exactly "OK".
     */
    private boolean submitRanking(int score, int rankPosition, String commentText, int index) {
        String comment;
        String url;
        int rankId = index + 1;
        if (commentText.length() > 20) {
            commentText = commentText.substring(0, 20);
        }
        comment = urlEncode(commentText);
        url = "http://ranking.example/app/Musashi/rankingreg.php?app=Musashi_" + rankId + "&score=" + generateCode(score) + "&id=" + rankingIds[rankId - 1]
                + "&comment=" + comment;
        url += "&ver=1";
        String response = fetchText(url);
        return splitByChar('|', response)[0].equals("OK");
    }

    /**
     * Both cells must hold 1. They become 2 together and catcherCount drops by two, so a pair is
     * never half-linked. The board is indexed [y][x].
     */
    private void capturePair(int col1, int row1, int col2, int row2) {
        if (board[row1][col1] == 1 && board[row2][col2] == 1) {
            board[row1][col1] = 2;
            board[row2][col2] = 2;
            catcherCount -= 2;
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
        drawConfirmBox(out, 0, height + 24, isTitle);
    }

    private void drawCenteredMessage(String text, int baseY) {
        // Centres the text across a 240-px width. Text 100 px wide starts at x 70.
        drawMessage(text, (kScreenW - multilineWidth(text)) / 2, baseY);
    }

    private int firstReleasedKey() {
        for (int i = 1; i < 26; i++) {
            if (keyReleased[i]) {
                return i;
            }
        }
        return -1;
    }

    // True when, among the neighbours allowed by the mask, one is empty and one has kind 2 or more
    private boolean hasFreeNeighbor(int x, int y) {
        boolean besideMusashi = false;
        boolean besideFarCell = false;
        int mask = neighborMask[y][x];
        if ((mask & 1) != 0) {
            if (board[y][x - 1] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y][x - 1] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 2) != 0) {
            if (board[y - 1][x - 1] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y - 1][x - 1] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 4) != 0) {
            if (board[y - 1][x] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y - 1][x] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 8) != 0) {
            if (board[y - 1][x + 1] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y - 1][x + 1] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 16) != 0) {
            if (board[y][x + 1] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y][x + 1] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 32) != 0) {
            if (board[y + 1][x + 1] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y + 1][x + 1] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 64) != 0) {
            if (board[y + 1][x] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y + 1][x] >= 2) {
                besideFarCell = true;
            }
        }
        if ((mask & 128) != 0) {
            if (board[y + 1][x - 1] == 0) {
                besideMusashi = true;
            }
            if (startDistances[y + 1][x - 1] >= 2) {
                besideFarCell = true;
            }
        }
        return besideMusashi && besideFarCell;
    }

    /**
     * A score of -1 only reads the ranking without registering a score. The reply is split on '|'.
     * Field 0 decides success, and only a successful reply's fields 1 to 8 are read into state.
     * Stage is 0-based and the request uses stage + 1.
     */
    private boolean fetchRanking(int score, int stage) {
        int requestStage = stage + 1;
        int i = requestStage - 1;
        String code = generateCode(score);
        String url = "http://ranking.example/app/Musashi/rankingreg.php?app=Musashi_" + requestStage + "&score=" + code + "&id=" + rankingIds[i];
        url += "&ver=1";
        if (score == -1) {
            url = url + "&getonly=on";
        }
        clearSideLabels(false);
        String response = fetchText(url);
        String[] fields = splitByChar('|', response);
        if (!fields[0].equals("OK")) {
            return false;
        }
        netRankPosition = parseLeadingNumber(fields[1]);
        rankIsLowerBound = parseLeadingNumber(fields[2]) == 1;
        netRegistrantCount = parseLeadingNumber(fields[3]);
        recentRank = parseLeadingNumber(fields[4]);
        netFirstScore = parseLeadingNumber(fields[5]);
        netSecondScore = parseLeadingNumber(fields[6]);
        rankingIds[i] = parseLeadingNumber(fields[7]);
        netThirdScore = parseLeadingNumber(fields[8]);
        // An id of 0 from the reply is replaced with a negative random id, so the next request
        // sends a nonzero id.
        if (rankingIds[i] == 0) {
            rankingIds[i] = -randomBelow(1073741823);
        }
        return fields[0].equals("OK");
    }

    /**
     * The four opposite pairs allowed by the mask are each tried with a non-short-circuit |=, so
     * every pair is checked even after an earlier match.
     */
    private void capturePairsAround(int x, int y) {
        boolean matched = false;
        int mask = neighborMask[y][x];
        if ((mask & 1) != 0 && (mask & 16) != 0) {
            matched |= markPair(x - 1, y, x + 1, y);
        }
        if ((mask & 4) != 0 && (mask & 64) != 0) {
            matched |= markPair(x, y - 1, x, y + 1);
        }
        if ((mask & 2) != 0 && (mask & 32) != 0) {
            matched |= markPair(x - 1, y - 1, x + 1, y + 1);
        }
        if ((mask & 8) != 0 && (mask & 128) != 0) {
            matched |= markPair(x + 1, y - 1, x - 1, y + 1);
        }
        if (matched) {
            beginPaint();
            drawAll();
            endPaintAndWait(500);
            // After a match, every cell flagged with bit 4 in cellMarkBits becomes 2 in gameBoard.
            // clearMarks runs only after this copy.
            for (int i0 = 0; i0 < 7; i0++) {
                for (int j0 = 0; j0 < 5; j0++) {
                    if ((cellMarkBits[i0][j0] & 4) != 0) {
                        gameBoard[i0][j0] = 2;
                    }
                }
            }
            clearMarks();
        }
    }

    /**
     * Redraws only when the label text changed and the slot is enabled. Drawing happens under
     * GameLock.lock, between beginFrame and endFrame.
     */
    private void setButtonLabel(int slot, String label) {
        int idx = findButtonIndex(slot);
        if (idx >= 0) {
            boolean changed = !slotLabels[idx].toString().equals(label);
            slotLabels[idx] = new StringBuffer(label);
            if (changed && slotEnabled[idx]) {
                synchronized (GameLock.lock) {
                    display.beginFrame();
                    drawButton(slot, false);
                    display.endFrame();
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
                state = getClockLabel();
                break;
            case 1:
                title = "サブキー使用";
                state = getSubKeyLabel();
                break;
            case 2:
                title = "サブキー位置";
                state = getSideLabel();
                break;
            case 3:
                title = "画面スリープ" + (dimmed ? "(#)" : state);
                state = getTerminalSettingLabel();
                break;
            case 4:
                title = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                state = getNavigationBarLabel();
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
        drawOutlinedString(title, 28, y + 6, Color.rgb('\377', '\377', '\377'), Color.rgb('\000', '\000', '\000'));
        addEntry(128, y, 80, 22, index, state);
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
     * Once the touch is released with heldKeyBits nonzero, the first call stamps timeoutStartTime and a
     * call 3 s or more later clears heldKeyBits. The caller waits on the returned value. While the
     * touch is down or heldKeyBits is clear, timeoutStartTime is cleared, so keys cleared elsewhere leave no
     * old stamp for the next press.
     */
    private int pollHeldKeys() {
        long now = System.currentTimeMillis();
        expireTimers(now);

        if (!pointerDown[0] && heldKeyBits != 0) {
            if (timeoutStartTime == 0L) {
                timeoutStartTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - timeoutStartTime >= 3000L) {
                heldKeyBits = 0;
                timeoutStartTime = 0L;
            }
        } else {
            timeoutStartTime = 0L;
        }
        return heldKeyBits;
    }

    /**
     * Compares the current state with the first savedStateCount saved entries and stops at the first
     * whole match. Every board cell and parameter is narrowed to a byte before comparing. So 300
     * and 44 compare equal, because (byte) 300 is 44.
     */
    private boolean matchesSavedPattern(int fromCol, int fromRow, int toCol, int toRow) {
        boolean match;
        for (int i = 0; i < savedStateCount; i++) {
            match = true;
            label:
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if (boardHistory[i][row][col] != (byte) board[row][col]) {
                        match = false;
                        break label;
                    }
                }
            }

            // A mismatch in any of the four parameters rejects the entry even when all 7 x 5 cells
            // matched.
            if (
                    (moveFromX[i] != (byte) fromCol) ||
                            (moveFromY[i] != (byte) fromRow) ||
                            (moveToX[i] != (byte) toCol) ||
                            (moveToY[i] != (byte) toRow))
                match = false;
            if (match) {
                return true;
            }
        }
        return false;
    }


	// 音再生終了
	private void releaseSoundPool() {
		SoundPool pool = this.soundPool;
		if (pool != null) {
			pool.release();
		}
	}


	// 2マスが両方とも1ならマーク
	private boolean markPair(int col1, int row1, int col2, int row2) {
		// Sets mark bit 4 only when both cells hold 1.
		if (gameBoard[row1][col1] == 1 && gameBoard[row2][col2] == 1) {
			cellMarkBits[row1][col1] |= 4;
			cellMarkBits[row2][col2] |= 4;
			return true;
		}
		return false;
	}


	// キー状態クリア
	private void clearKeyFlags() {
		// Clears indices 1 to 25. Index 0 is left as it is.
		for (int i=1; i<26; i++) {
			keyPressed[i] = false;
			keyReleased[i] = false;
		}
	}


	// パネル部分の再描画
	private void drawPanelBackground(int x, int y, int w, int h) {
		Sprite image;
		int destX, destY, srcX, srcY;
		if (isPortrait) {
			// In vertical layout, y from 240 upward is the lower panel, read from the lower half
			// of andBaseImage. A strip of no height (padHeight, topStripHeight) is not drawn.
			if (y >= 240) {
				if (padHeight <= 0) return;
				image = andBaseImage;
				destX = x;
				destY = y - andScreenY;
				srcX = x;
				srcY = y - andScreenY - 240;
			} else {
				if (topStripHeight <= 0) return;
				image = andBaseImage;
				destX = x;
				destY = y - andScreenY;
				srcX = x;
				srcY = y;
			}
		} else {
			// In horizontal layout, x from 240 upward comes from the right panel image, with the
			// source x moved back by 240.
			if (x >= 240) {
				image = andYBase2Image;
				destX = x - andScreenX;
				srcX = x - andScreenX - kScreenW;
			} else {
				image = andYBase1Image;
				destX = x - andScreenX;
				srcX = x;
			}
			destY = y;
			srcY = y;
		}
		display.drawRegion(image, destX, destY, srcX, srcY, w, h);
	}


	// ボタン反転
	private String getFlipLabel() {
		String button = "ボタン";
		return button + "\n " + "反転";
	}


	// 文字列置換
	private String replaceAllText(String text, String from, String to) {
		// Replaces every match by recursing on the text after each hit, so the inserted text is
		// never scanned again. For example, ("aXbX", "X", "-") gives "a-b-". When the match ends
		// the text, the recursion stops.
		int i = text.indexOf(from);
		if (i == -1) return text;
		StringBuffer rs = new StringBuffer();
		rs.append(text.substring(0, i)+to);
		if (from.length()+i < text.length())
			rs.append(replaceAllText(text.substring(i+from.length(),text.length()), from, to));
		return rs.toString();
	}


	// ゲーム終了
	private void stopGame() {
		// State -4 is set before the exit call.
		gameState = -4;
		activity.exitApp();	// 終了
		gameThread = null;
	}

	// ボードマーク初期化
	private void clearMarks() {
		// The board is 7 rows by 5 columns. Bit 1 marks the last move's cells, bit 2 the selection
		// and bit 4 pair marks.
		for (int r=0; r<7; r++)
			for (int c=0; c<5; c++)
				cellMarkBits[r][c] = 0;
	}


	// ダイアログ表示
	private void drawDialog() {
		if (settingsMode) {
			// 設定メニュー表示
			buildMenuKinds();
			int h = menuKindCount*26 + 44;
			int y = (240-h)/2;

			display.beginFrame();
			drawGradientBox(10, y, 220, h);
			drawDialogFrame();

			y += 14;
			for (int i=0; i<menuKindCount; i++) {
				drawMenuItem(i, y);
				y += 26;
			}
			y += 8;
			drawCenteredString("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
					y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		} else {
			// 「終了する？」表示
			display.beginFrame();
			drawGradientBox(10, 80, 220, 80);
			drawCenteredString("本当にアプリを終了しますか？", 90, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			drawDialogFrame();
			// Only these two entries, owned by this state, are hit (hitTestSlot).
			clearButtons();
			entryOwnerState = gameState;
			addYesNoEntryAt(40, 120, 70, 26, 0);  // はい
			addYesNoEntryAt(130, 120, 70, 26, 1); // いいえ
		}

		display.endFrame();
	}


	// 自動対局ループ
	private void playLoop() {
		running = true;

		// 開始
		stopTimer(0);

		do {
			// Only when both sides are computers can key 6 (中断) break the loop between moves,
			// held (bit 0x40) or pressed since the last move. Its press is taken here, so it is
			// not handled as 1手戻 after the loop.
			if (computerPlayer[0] && computerPlayer[1]) {
				setSoftKeys("中断", "");
				if ((pollHeldKeys() & 0x40) != 0 || keyPressed[6]) {
					keyPressed[6] = false;
					break;
				}
			}

			// 手の取得
			int[] chosenMove = new int[4];
			findMusashi(chosenMove);

			// 表示
			chooseComputerMove(turn, cpuLevel[turn], chosenMove);
			// chosenMove holds fromCol, fromRow, toCol, toRow. The source cell is highlighted
			// during the 200 pause.
			selectedCol = chosenMove[0];
			selectedRow  = chosenMove[1];

			beginPaint();
			drawAll();
			endPaintAndWait(200);

			selectedCol = -1;
			selectedRow  = -1;
			clearCursor();

			playMove(chosenMove[0], chosenMove[1], chosenMove[2], chosenMove[3]);

			if (gameState == 101) {
				beginPaint();
				drawCursor();
				endPaint();
			}

			// 次もコンピュータの番なら繰り返し (and, as run's loop, only while gameThread is set)
		} while (gameState == 101 && computerPlayer[turn] && gameThread != null);

		running = false;
		stopTimer(0);

		// 終了下準備
		startTimer(0);
		playTurnEndSound();
	}


	// キー→キーコード変換
	private int mapAndroidKeyCode(int keyCode) {
		// Returning -1 leaves the volume keys to the system. Any other unmapped key also yields
		// -1.
		if (keyCode == 24 || keyCode == 25) return -1;		// 音量キー

		int result = mapKeyToButton(keyCode);
		if (result != -1) return result;

		// The back key means button 1 only on devices that have a gamepad start key (108). On
		// other devices it falls through to 7.
		if (KeyCharacterMap.deviceHasKey(108) && keyCode == 4) {
			return 1;
		}

		switch (keyCode) {
		case 1:		return 6;
		case 2:
		case 4:
		case 27:	return 7;
		case 7:		return 8;
		case 8:		return 9;
		case 9:		return 10;
		case 10:	return 11;
		case 11:	return 12;
		case 12:	return 13;
		case 13:	return 14;
		case 14:	return 15;
		case 15:	return 16;
		case 16:	return 17;
		case 17:	return 18;
		case 18:	return 19;
		case 19:	return 2;
		case 20:	return 3;
		case 21:	return 4;
		case 22:	return 5;
		case 23:	return 1;
		case 29:	return 6;
		case 30:	return 19;
		case 32:	return 20;
		case 34:	return 21;
		case 37:	return 2;
		case 38:	return 4;
		case 39:
		case 40:	return 5;
		case 41:	return 3;
		case 44:	return 5;
		case 45:	return 4;
		case 47:	return 7;
		case 50:	return 18;
		case 52:	return 23;
		case 54:	return 22;
		case 62:	return 1;
		case 65:	return 6;
		case 66:	return 1;
		case 82:	return 6;
		case 94:	return 6;
		case 95:	return 7;
		// ゲームパッドのボタンは割り当て設定による
		case 96:	return gamepadKeys[0];
		case 97:	return gamepadKeys[1];
		case 98:
		case 104:	return 22;
		case 99:	return gamepadKeys[2];
		case 100:	return gamepadKeys[3];
		case 101:
		case 105:	return 23;
		case 102:	return 20;
		case 103:	return 21;
		case 108:	return 19;
		case 109:	return 18;
		case 131:
		case 133:	return 6;
		case 132:
		case 134:	return 7;
		default:	return -1;
		}
	}


	private boolean isFinishedState() {
		return (gameState == 10);
	}


	// タッチ移動
	private void handlePointer( int x, int y, int fingerIndex) {
		if (!pointerDown[fingerIndex]) return;

		if (!checkSlot( x, y, fingerIndex)) {
			// タッチの移動・追従
			int key = findTouchArea( x, y, fingerIndex);
			if (key != -1) {
				// When a finger slides onto a different button, the old one is redrawn, released,
				// and its key let go before the new one is handled.
				if (key != pressedButtons[fingerIndex]) {
					if (pressedButtons[fingerIndex] != -1) {
						display.beginPartial();
						drawButton(pressedButtons[fingerIndex], false);
						display.endPartial();
						releaseDiagonalKey(pressedButtons[fingerIndex]);
						releaseKey(buttonKeys[fingerIndex]);
					}
					handleTouchDown( x, y, fingerIndex);
				}
			} else if (pressedButtons[fingerIndex] != -1) {
				display.beginPartial();
				drawButton(pressedButtons[fingerIndex], false);
				display.endPartial();
				releaseDiagonalKey(pressedButtons[fingerIndex]);
				releaseKey(buttonKeys[fingerIndex]);
				pressedButtons[fingerIndex] = -1;
			}
		}

		// Grid and slot tracking follow only the first finger.
		if (fingerIndex != 0) return;

		int key = hitTestMenuItem( x, y);
		if (key != -1) {
			if (key != touchedArea) {
				handleTouchDown( x, y, 0);
			}
		} else if (touchedArea != -1) {
			needsRedraw = true;
			touchedArea = -1;
		}

		key = hitTestSlot( x, y, true);
		if (key != -1) {
			if (key != pressedEntry) {
				if (pressedEntry != -1) {
					display.beginPartial();
					drawEntry(pressedEntry, false);
					display.endPartial();
				}
				handleTouchDown( x, y, 0);
			}
		} else if (pressedEntry != -1) {
			display.beginPartial();
			drawEntry(pressedEntry, false);
			display.endPartial();
			pressedEntry = -1;
		}
	}


	// 選択マーク解除
	private void clearSelectMarks() {
		for (int r=0; r<7; r++)
			for (int c=0; c<5; c++)
				cellMarkBits[r][c] &= ~2;
	}


	// 終了確認/設定ダイアログ
	private boolean runQuitDialog() {
		// Before dimming, the two status texts and the whole screen are copied aside. They are put
		// back afterwards unless a restart was requested.
		if (Musashi.dialogMode) activity.setDialogMode(true);

		dialogShown = true;
		yesChosen = true;
		touchAdjustRequested = false;
		updateKeyStates();

		savedLeftSoftKeyLabel = new String(leftSoftKeyLabel);		// 退避
		savedRightSoftKeyLabel = new String(rightSoftKeyLabel);

		if (settingsMode) setSideLabel(1, "OK");
		else			setSideLabel(1, "");
		setSideLabel(2, "");
		flushPendingDraws();

		// 画面を退避
		savedScreenImage = Sprite.create(getWidth(), getHeight());
		new GameEngine(savedScreenImage).drawImage(backBuffer, 0, 0);

		flushPendingDraws();

		display.setLayer(12);

		// The dialog's rows and Yes/No are the only entries, and they belong to this state.
		reset();
		clearButtons();
		drawDialog();
		while (pollHeldKeys() != 0) { updateKeyStates(); sleepFor(15L); }

		// 選択まちループ
		if (settingsMode) {
			// touchAdjustRequested is volatile because it can be set from another thread while this
			// loop polls.
			while (!touchAdjustRequested && (pollHeldKeys() & 0x40) == 0) {
				if ((pollHeldKeys() & 0x80000) != 0) {
					keepScreenOn ^= 1;
					optionLabels[2] = getTerminalSettingLabel();
					drawDialog();
					while (pollHeldKeys() != 0) { updateKeyStates(); sleepFor(15L); }
				}
			}
			while ((pollHeldKeys() & 0x40) != 0) sleepFor(15L);
		}
		else {
			while ((pollHeldKeys() & 2) == 0) {
				if ((pollHeldKeys() & 0x10) == 0 && (pollHeldKeys() & 0x20) == 0) {
					sleepFor(15L);
					continue;
				}
				yesChosen ^= true;			// はい/いいえ切替
				drawDialog();
				while (pollHeldKeys() != 0) { updateKeyStates(); sleepFor(15L); }
			}
		}

		// 回復
		reset();
		clearKeyFlags();
		// Gives a short cooldown so the key that closed the dialog does not act in the game
		// straight away.
		fireCooldown = 3;

		if (!touchAdjustRequested) {
			new GameEngine(backBuffer).drawImage(savedScreenImage, 0, 0);
			display.markDirty(3);

			setSideLabel(1, savedLeftSoftKeyLabel);
			setSideLabel(2, savedRightSoftKeyLabel);
			flushPendingDraws();
		}

		dialogShown = false;

		saveConfig();

		if (settingsMode) {
			activity.setDialogMode(false);
			saveConfig();

			if (touchAdjustRequested) startTouchCalibration();

			return false;
		}

		if (!yesChosen) {
			activity.setDialogMode(false);
		}
		saveConfig();

		// Returns the final state of the toggle, which starts as true. When it ends false, dialog
		// mode is switched off.
		return yesChosen;
	}


	// コマ移動
	private boolean playMove(int fromCol, int fromRow, int toCol, int toRow) {
		moveInProgress = true;
		// The undo history holds 100 snapshots; as with pushHistory, the caller keeps within it.
		if (snapshotCount < 100) saveBoardSnapshot();

		clearMarks();

		playMoveStartSound();
		beginPaint();
		drawAll();
		endPaint();
		moveFromCol = fromCol;
		moveFromRow = fromRow;
		moveToCol = toCol;
		moveToRow = toRow;


		// 初期設定
		final int SLIDE_CNT = 12;		// スライド数

		long nowTime = 0;
		// Twelve slide frames, each at least 30 ms apart. On the first pass nowTime is 0, so there
		// is no wait.
		for (int cnt=0; cnt<SLIDE_CNT; cnt++) {
			// 経過時間
			long tmpTime = System.currentTimeMillis();
			long elapsed = tmpTime-nowTime;
			if (elapsed < 30L) sleepMillis(30-(int)elapsed);
			nowTime = tmpTime;

			slideStep = cnt + 1;
			int xend1 = columnToX( fromCol);
			int yend1 = rowToY( fromRow);
			int xend2 = columnToX( toCol);
			int yend2 = rowToY( toRow);

			// 表示
			beginPaint();

			// The redraw is clipped to a 72x72 box that starts 18 px up and left of the nearer
			// cell. This covers both cells while a piece slides between adjacent squares.
			display.setClip((xend1 < xend2 ? xend1 : xend2) - 18, (yend1 < yend2 ? yend1 : yend2) - 18, 72, 72);

			drawAll();
			display.resetClip();

			endPaint();
		}
		playLandingSound();
		slideStep=0;


		// 移動
		gameBoard[fromRow][fromCol] = 2;
		gameBoard[toRow][toCol] = turn;

		beginPaint();
		drawAll();
		endPaintAndWait(30);

		// スコア
		if (turn == 0) capturePairsAround( toCol, toRow);

		moveNumber++;

		// When hasSideWon holds, the turn does not change, so showResult reports the player who
		// just moved. Otherwise the turn passes to the other player.
		boolean sideWon = hasSideWon(turn);
		if (!sideWon) turn ^= 1;

		clearMarks();
		cellMarkBits[fromRow][fromCol] |= 1;
		cellMarkBits[toRow][toCol] |= 1;

		beginPaint();
		drawAll();
		endPaintAndWait(30);

		moveInProgress = false;

		if (sideWon) {
			showResult(turn != 0 ? 2 : 0);
		}
		else {
			// 手数制限
			if (moveNumber >= (moveLimitEnabled ?  kMaxMoveCount:  kUnlimitedMoveCount)) {
				showResult(1);
				return true;
			}
		}

		return sideWon;

	}


	private String[] getLevelNames(int level) {
		final String[] names = new String[5];

		for (int i=0; i<5; i++) {
			if (i < getSlotCount( level)) {
				// levelIds keeps five entries per level whatever the slot count. Unused slots get
				// empty names.
				int ptr = levelIds[level*5+i];
				names[i] = levelNames[ptr][0];
			} else {
				names[i] = "";
			}
		}

		return names;
	}


	// ボードチェック
	private boolean checkCaptureAt( int col, int row) {
		boolean found = false;
		int linkCount = 0;

		// Bit k and bit k+4 of the mask mark opposite neighbours. 0x01/0x10 is horizontal,
		// 0x04/0x40 vertical, 0x02/0x20 the down-right diagonal and 0x08/0x80 the other diagonal.
		// A line is checked only when both ends exist on the board.
		int mask = neighborMask[row][col];
		if ((mask & 0x01) != 0 && (mask & 0x10) != 0) {
			if (areBothCatchers( col - 1, row, col + 1, row)) {
				threatCol = col;
				this.threatRow = row;
				linkCount++;
				found = true;
			}
		}
		if ((mask & 0x04) != 0 && (mask & 0x40) != 0) {
			if (areBothCatchers( col, row - 1, col, row + 1)) {
				threatCol = col;
				this.threatRow = row;
				linkCount++;
				found = true;
			}
		}
		if ((mask & 0x02) != 0 && (mask & 0x20) != 0) {
			if (areBothCatchers( col - 1, row - 1, col + 1, row + 1)) {
				threatCol = col;
				this.threatRow = row;
				linkCount++;
				found = true;
			}
		}
		if ((mask & 0x08) != 0 && (mask & 0x80) != 0) {
			if (areBothCatchers( col + 1, row - 1, col - 1, row + 1)) {
				threatCol = col;
				this.threatRow = row;
				linkCount++;
				found = true;
			}
		}

		// The local linkCount hides the field of the same name. threatLineCount keeps the most lines
		// (0 to 4) found through any one checked cell. threatCol and threatRow hold the
		// centre of the last line found.
		if (linkCount > threatLineCount) threatLineCount = linkCount;
		return found;
	}


	// 音再生初期設定
	private void initSoundPool() {
		// Before Lollipop, the older constructor is used. Both paths allow 25 streams.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			soundPool = new SoundPool( 25, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes audioAttr = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			soundPool = new SoundPool.Builder()
					.setAudioAttributes(audioAttr)
					.setMaxStreams(25)
					.build();
		}
		loadSoundEffects();
	}


	// ボタンに対応するキーを離す
	private void releaseDiagonalKey( int button) {
		// Buttons 31 and 33 release key 4, and buttons 32 and 34 release key 5. All other buttons
		// release nothing extra.
		switch (button) {
		case 31:
		case 33:
			releaseKey(4);
			break;
		case 32:
		case 34:
			releaseKey(5);
			break;
		default:
			break;
		}
	}


	// レコード書込(0で埋める)
	private void writeRecord(int recordType, int entryCount, int offset) {
		// The record is named by the decimal recordType and holds entryCount zero bytes. A count
		// of 0 or less leaves it empty.
		DataOutputStream stream = null;
		try {
			stream = FileStore.openOutput( ""+recordType, offset);
			while (entryCount-- > 0) stream.writeByte(0);
			stream.close();
			FileStore.commit();		// 保存
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception e1) {}
		}
	}


	// フェード表示
	private void drawFadeIn() {
		setSideLabel(1, "");
		setSideLabel(2, "");
		flushPendingDraws();
		int frame = 0;
		int width = 0;
		// Eight frames (frame goes 0 to 28 in steps of 4), with 25 ms between them.
		while (frame < 32) {

			display.beginFrame();

			int size = 5;
			int band = 0;
			// Twelve bands, at size 5, 15, ... 115. Each one is mirrored at 240-size and drawn
			// both as a column and as a row.
			while (size < 120) {
				// Each band lags the growing width by band/2. For example, at width 4, band 0 is 8
				// px wide and band 9 is 0, so it is skipped. This makes the outer stripes fill in
				// before the inner ones.
				int w = (width - band/2)*2;
				int half = w/2;
				int p1 = size - half;
				int p2 = 240 - size - half;

				if (w > 0) {
					fillScreenRect( p1, 0, w, 240, Color.rgb(0, 0, 0));
					fillScreenRect( p2, 0, w, 240, Color.rgb(0, 0, 0));
					fillScreenRect( 0, p1, kScreenW, w, Color.rgb(0, 0, 0));
					fillScreenRect( 0, p2, kScreenW, w, Color.rgb(0, 0, 0));
				}
				size += 10;
				band++;
			}

			display.endFrame();

			sleepMillis(25);

			frame += 4;
			width += 2;
		}
	}


	// 選択中の手を確定
	private boolean confirmMove() {
		stopTimer(0);

		boolean result = playMove( selectedCol, selectedRow, cursorCol, cursorRow);

		selectedCol = -1;
		selectedRow  = -1;
		stopTimer(0);
		startTimer(0);
		playTurnEndSound();

		return result;
	}


	private int getSlotCount(int level) {
		// Levels 0 and 1 have five slots, and every later level has one.
		if (level < 2) {
			return 5;
		}
		return 1;
	}


	// 並びがあるか
	private boolean canCaptureAt(int col, int row) {
		// Runs the same four line checks as checkCaptureAt, but without touching any score fields.
		int mask = neighborMask[row][col];
		boolean found = (mask & 0x01) != 0 && (mask & 0x10) != 0 && areBothCatchers( col - 1, row, col + 1, row);
		if ((mask & 0x04) != 0 && (mask & 0x40) != 0 && areBothCatchers( col, row - 1, col, row + 1)) found = true;
		if ((mask & 0x02) != 0 && (mask & 0x20) != 0 && areBothCatchers( col - 1, row - 1, col + 1, row + 1)) found = true;
		if ((mask & 0x08) != 0 && (mask & 0x80) != 0 && areBothCatchers( col + 1, row - 1, col - 1, row + 1)) found = true;
		return found;
	}


	// 設定保存
	private void saveConfig() {
		DataOutputStream stream = null;
		try {
			// The write order is the file layout: six ints, three accel pairs, a UTF label, 15
			// longs and 50 ints. Any exception is swallowed, so a failed save is silent.
			stream = FileStore.openOutput( "config", 0);

			int orient = configOrient; if (configOrient == currentLevel) orient = currentLevel;
			stream.writeInt( orient);

			stream.writeInt( configFlags);
			stream.writeInt( keepScreenOn);
			stream.writeInt( launchCount);
			stream.writeInt( lastLaunchDay);
			stream.writeInt( noticeCounter);

			for (int i=0; i<3; i++) {
				stream.writeInt( horizontalCurve[i]);
				stream.writeInt( verticalCurve[i]);
			}

			stream.writeUTF( getDeviceName());

			for (int i=0; i<15; i++) {
				stream.writeLong( savedTimes[i]);
			}

			for (int i=0; i<50; i++) {
				stream.writeInt( savedStats[i]);
			}

			stream.close();
			FileStore.commit();
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception e1) {}
		}
	}


	// キーチェック
	private boolean checkSlot(int x, int y, int fingerIndex) {
		findTouchArea( x, y, fingerIndex);
		int button = pressedButtons[fingerIndex];
		return false;
	}


	//// ゲーム制御
	// 再スタート準備
	private void reset() {
		labelCount = 0;
		touchedArea = -1;
		menuKindCount = 0;
		bonusEnabledIndex = -1;
		pressedEntry = -1;
		selectedSlot = -1;
		slotChanged = false;
		resetState(false);
	}


	// ステージ開始
	private void resumeLoadedGame() {

		levelId = 0;
		// State 101 is the in-play state that playLoop tests, and it is set before initLoadedGame runs.
		gameState = 101;

		selectedCol = -1;
		selectedRow  = -1;

		running = false;
		hasSavedGame = false;

		initLoadedGame();
	}

    // Draws the text four times offset by one pixel in the outline colour, then once on top.
    private void drawOutlinedString(String text, int x, int y, int color, int outlineColor) {
        drawColoredText(text, x, y + 1, outlineColor);
        drawColoredText(text, x + 1, y, outlineColor);
        drawColoredText(text, x, y - 1, outlineColor);
        drawColoredText(text, x - 1, y, outlineColor);
        drawColoredText(text, x, y, color);
    }

    private void undoMove() {
        int mode = getUndoKind();
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    snapshotCount--;
                    // A round is two moves, so the round count drops only when the move count
                    // becomes even again, e.g. 5 to 4.
                    if (--moveNumber % 2 == 0) {
                        this.roundCount--;
                    }
                }
            } else {
                // Step back until it is a human player's turn again.
                boolean[] cpu = computerPlayer;
                int target = !cpu[0] ? 0 : -1;
                if (!cpu[1]) {
                    target = 1;
                }
                int index;
                do {
                    index = --snapshotCount;
                    moveNumber--;
                } while (((cellBytes[index][0][0] & 8) != 0 ? 0 : 1) != target);
                this.roundCount--;
                undoUsed = true;
            }
            int index = snapshotCount;
            int rounds = this.roundCount;
            // Keeps the round count from going negative after stepping back several moves.
            this.roundCount = rounds <= 0 ? 0 : rounds;
            int forcedFrom = forcedFromMove;
            // Undoing to before the move where forced mode began leaves forced mode.
            if (forcedFrom != 0 && moveNumber < forcedFrom) {
                forcedMode = false;
            }
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int[] owners = gameBoard[row];
                    byte cell = cellBytes[index][row][col];
                    owners[col] = cell & 3;
                    // History cell layout: bits 0-1 owner, bit 3 turn flag, bits 4-7 mark bits.
                    cellMarkBits[row][col] = cell >> 4 & 0xf;
                    // Every cell carries the same turn bit, so the value left by the last cell,
                    // row 6 column 4, becomes the turn.
                    turn = (cell & 8) != 0 ? 0 : 1;
                }
            }
            selectedCol = -1;
            selectedRow = -1;
            drawAll();
            return;
        }
        drawAll();
    }

    private int evaluateMove(int fromCol, int fromRow, int toCol, int toRow) {
        captureFlankingCatchers(toCol, toRow);
        int threats = countAdjacentTargets();
        int moves = countEmptyNeighbors(toCol, toRow);
        int gain = startCatcherCount - catcherCount;
        // Material gain counts double once four or more moves remain, e.g. gain 2 with 5 moves
        // gives 240 + 55.
        int score = (moves >= 4 ? gain * 120 : gain * 60) + 0;
        if (threats == 1) {
            score += 30;
        } else if (threats >= 2) {
            score += 120;
        }
        // One remaining move costs 88, two cost 44, zero adds nothing, and more add 11 each.
        if (moves != 1) {
            if (moves != 2) {
                score += moves * 11;
            } else {
                score -= 44;
            }
        } else {
            score -= 88;
        }
        if (toCol != 1) {
            if (toCol == 2) {
                score += 24;
            } else if (toCol == 3) {
                score += 12;
            }
        } else {
            score += 12;
        }
        int bonus = 96;
        switch (toRow) {
            case 1:
            case 3:
                score += 12;
                break;
            case 2:
                score += 24;
                break;
            case 4:
                score += fromRow != 5 ? 0 : bonus;
                break;
            case 5:
                if (this.level <= 3) {
                    score += randomBelow(128);
                    break;
                }
                if (fromRow == 4) {
                    if (musashiReachCount <= 4) {
                        score += 48;
                    }
                    // For example, turn 60 with the limit on leaves 17 turns (under 24), so this
                    // adds 96 instead of subtracting it.
                    if ((moveLimitEnabled ? kMaxMoveCount : kUnlimitedMoveCount) - this.moveNumber < 24) {
                        score += 96;
                        break;
                    }
                    score -= 96;
                }
                break;
            case 6:
                score -= 256;
                break;
            default:
                break;
        }
        int level = this.level;
        int base = 100;
        int noise;
        int range;
        if (level != 1) {
            if (level != 2) {
                if (level != 3) {
                    if (level != 4) {
                        if (level != 5) {
                            // Levels outside 1-5 get the raw score with no noise.
                            return score;
                        }
                        int currentMove = this.moveNumber;
                        if (currentMove == 1 && toRow == 3) {
                            score += 32;
                        }
                        if (currentMove == 3 && toRow == 4) {
                            score += 32;
                        }
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 5; col++) {
                                gameBoard[row][col] = board[row][col];
                            }
                        }
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 5; col++) {
                                gameBoard[row][col] = boardSnapshot[row][col];
                            }
                        }
                        int turnNow = this.moveNumber;
                        if (turnNow != 1) {
                            base = score;
                        }
                        // On turn 1 the level 5 score is reset to 100 before noise. Noise of up to
                        // 10 applies before turn 6, up to 5 from turn 6 to 11, and none from turn
                        // 12.
                        score = turnNow < 6 ? base + randomBelow(10) : base;
                        if (this.moveNumber >= 12) {
                            return score;
                        }
                        noise = randomBelow(5);
                    } else {
                        // Levels 1-4 start turn 1 at 100. Their noise range shrinks from 1000 to
                        // 80 as the level rises, so lower levels play more randomly.
                        if (this.moveNumber == 1) {
                            score = 100;
                        }
                        range = 80;
                        noise = randomBelow(range);
                    }
                } else {
                    if (this.moveNumber == 1) {
                        score = 100;
                    }
                    range = 250;
                    noise = randomBelow(range);
                }
            } else {
                if (this.moveNumber == 1) {
                    score = 100;
                }
                range = 500;
                noise = randomBelow(range);
            }
        } else {
            if (this.moveNumber == 1) {
                score = 100;
            }
            range = 1000;
            noise = randomBelow(range);
        }
        score += noise;
        return score;
    }

    private boolean areBothCatchers(int x1, int y1, int x2, int y2) {
        int[][] board = this.board;
        return board[y1][x1] == 1 && board[y2][x2] == 1;
    }

    // Inserts the score into the stored top-ten list of the category and returns its rank (0 if not ranked).
    private int insertRanking(int score, int category) {
        // Each category owns a 48-byte block after a 4-byte header; its ten ints fill the first 40
        // bytes. For example, category 2 starts at byte 100.
        int offset = category * 48 + 4;
        int index = 0;
        DataOutputStream out;
        int slot;
        int inserted;
        int source;
        int rank;
        try {
            out = FileStore.openOutput("0", offset);
            slot = 0;
            inserted = 0;
            source = 0;
            rank = 0;
        } catch (Exception e) {
            rank = index;
            return rank;
        }
        try {
            for (; slot < 10; slot++) {
                int[] scores = rankScores[category];
                // Using >= places a new score above equal older ones. The source index advances
                // only on copies, so once the score is inserted the old tenth entry falls off.
                if (score >= scores[slot] && inserted == 0) {
                    out.writeInt(score);
                    rank = slot + 1;
                    inserted = 1;
                } else {
                    out.writeInt(scores[source]);
                    source++;
                }
            }
            out.close();
            FileStore.commit();
            // Reads the committed list back so rankScores matches what is stored.
            DataInputStream in = FileStore.openInput("0", offset);
            for (; index < 10; index++) {
                rankScores[category][index] = in.readInt();
            }
            in.close();
            return rank;
        } catch (Exception e) {
            // A failure after the insertion point still returns the 1-based rank already found. A
            // failure before it, or when opening, returns 0.
            index = rank;
        }
        rank = index;
        return rank;
    }

    private void handleTouchDown(int x, int y, int pointer) {
        if (inputLocked) {
            return;
        }
        int[] pressed = this.pressedButtons;
        pressed[pointer] = -1;
        this.touchedArea = -1;
        this.pressedEntry = -1;
        // The slot is cleared first so a miss leaves -1 for this pointer.
        if ((pressed[pointer] = findTouchArea(x, y, pointer)) != -1) {
            setDragging(this.pressedButtons[pointer], pointer, true);
            buttonPressed = true;
            display.beginFrame();
            drawButton(this.pressedButtons[pointer], true);
            display.endFrame();
            int button = this.pressedButtons[pointer];
            int sendKey;
            // Buttons 13-16, 18 and 20 only record key 8 and send nothing now.
            if (button != 18 && button != 20) {
                switch (button) {
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        buttonKeys[pointer] = 8;
                        sendKey = 0;
                        break;
                    default:
                        switch (button) {
                            // Buttons 31-34 send key 4 or 5 immediately, then also send key 2 or 3
                            // through the common path below.
                            case 31:
                                pressKey(4);
                                buttonKeys[pointer] = 2;
                                break;
                            case 32:
                                pressKey(5);
                                buttonKeys[pointer] = 2;
                                break;
                            case 33:
                                pressKey(4);
                                buttonKeys[pointer] = 3;
                                break;
                            case 34:
                                pressKey(5);
                                buttonKeys[pointer] = 3;
                                break;
                            default:
                                buttonKeys[pointer] = mapKeyCode(button);
                                break;
                        }
                        sendKey = 1;
                        break;
                }
            } else {
                buttonKeys[pointer] = 8;
                sendKey = 0;
            }
            if (sendKey != 0) {
                pressKey(buttonKeys[pointer]);
            }
        }
        // Only the first pointer can hit touch areas and menus.
        if (pointer != 0) {
            return;
        }
        int area = hitTestMenuItem(x, y);
        this.touchedArea = area;
        if (area != -1) {
            pressArea(area);
            needsRedraw = true;
        }
        if ((this.pressedEntry = hitTestSlot(x, y, true)) != -1) {
            display.beginFrame();
            drawEntry(this.pressedEntry, true);
            display.endFrame();
            int menu = this.pressedEntry;
            switch (menu) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // In scene 13, menus 7-15 pick option 0-8 instead of opening a menu.
                    if (gameState == 13) {
                        menu -= 7;
                        selectedOptionRow = menu;
                        needsRedraw = true;
                        break;
                    }
                    setCursor(menu - 7);
                    break;
                default:
                    break;
            }
        }
    }

    private void addArrowLabel(int x, int y, int kind, boolean large) {
        // Large labels in the right half of the 240-pixel screen move 8 pixels left to make room
        // for their extra width.
        if (large && x > 120) {
            x -= 8;
        }
        String arrow;
        // Kinds 3-6 are left, right, up and down arrows; any other kind gets an empty label.
        if (kind != 3) {
            if (kind != 4) {
                if (kind != 5) {
                    if (kind != 6) {
                        arrow = "";
                    } else {
                        arrow = "\u2193";
                    }
                } else {
                    arrow = "\u2191";
                }
            } else {
                arrow = "\u2192";
            }
        } else {
            arrow = "\u2190";
        }
        int[] xs = this.labelX;
        int count = this.labelCount;
        xs[count] = x;
        labelY[count] = y;
        labelText[count] = arrow;
        labelSubText[count] = null;
        int[] widths = this.labelWidth;
        int width = display.stringWidth(arrow) + 8;
        boolean highlighted = false;
        widths[count] = width + (!large ? 0 : 8);
        labelFontHeight[this.labelCount] = display.getFontHeight();
        int[] heights = labelHeight;
        int index = this.labelCount;
        heights[index] = labelFontHeight[index] + 4 + (large ? 4 : 0);
        labelKind[index] = kind;
        // Side arrows remember the scene they were shown in.
        if (kind == 3 || kind == 4) {
            savedScene = gameState;
            sideArrowShown = true;
        }
        this.labelCount = index + 1;
        // Drawn highlighted when the first touch is already over this label.
        drawEntry(kind, hitTestSlot(touchX[0], touchY[0], false) == kind ? true : highlighted);
    }

    private void finishRanking() {
        // Stays -1 when registration fails, 1 for a cleared game's best score, 0 otherwise.
        registrationResult = -1;
        clearKeyFlags();
        if (gameCleared) {
            int[][] scores = this.rankScores;
            int category = this.rankCategory;
            if (fetchRanking(scores[category][0], category)) {
                int current = this.rankCategory;
                this.bestScores[current] = this.rankScores[current][0];
                saveState();
                registrationResult = 1;
            }
        } else if (fetchRanking(-1, this.rankCategory)) {
            registrationResult = 0;
        }
        clearKeyFlags();
        changeScene(0);
        drawScene();
    }

    private void drawCenteredString(String text, int y, int color, int outlineColor) {
        // Centres within a 240-pixel width, e.g. text 100 wide starts at x 70.
        drawOutlinedString(text, (kScreenW - multilineWidth(text)) / 2, y, color, outlineColor);
    }

    private void chooseComputerMove(int sideToMove, int level, int[] move) {
        this.level = level;
        // Side 0 is Musashi, side 1 the catchers.
        if (sideToMove == 0) {
            findMusashiMove(move);
        } else {
            chooseCatcherMove(move);
        }
    }

    // Scores a move for the computer player; -99999999 rejects the move.
    private int evaluatePosition(int fromX, int fromY, int toX, int toY, int mode) {
        int musashiRow = this.musashiRow;
        // From row 5 downward, levels 3 and up, outside forced mode, hand the move to the mountain
        // evaluation.
        if (musashiRow >= 5 && this.level >= 3 && !forcedMode) {
            return evaluateMountainMove(fromX, fromY, toX, toY);
        }
        int reject;
        if (!forcedMode) {
            int musashiCol = this.musashiCol;
            // Manhattan distances from the current position to the source and target squares.
            int fromDistance = (fromX - musashiCol > 0 ? fromX - musashiCol : -(fromX - musashiCol)) + (fromY - musashiRow > 0 ? fromY - musashiRow : -(fromY - musashiRow));
            int dx = toX - musashiCol;
            int dy = toY - musashiRow;
            int toDistance = (toX - musashiCol <= 0 ? -dx : dx) + (toY - musashiRow <= 0 ? -dy : dy);
            // In mode 0, a move that ends farther away is rejected at once. One that ends at the
            // same distance is only marked; cutting the points Musashi can reach by two or more,
            // to six or fewer, or an empty neighbourhood, can clear the mark.
            if (fromDistance <= toDistance && mode == 0) {
                if (fromDistance != toDistance) {
                    return kLowestScore;
                }
                reject = 1;
            } else {
                reject = 0;
            }
            // Mode 1 rejects only moves that end strictly farther away.
            if (fromDistance < toDistance && mode == 1) {
                return kLowestScore;
            }
        } else {
            reject = 0;
        }
        int reachableAfter = countReachableCells();
        int maxLoss;
        // Outside forced mode the credited drop in the points Musashi can reach (musashiReachCount before
        // the move) is capped at 3 on a safe target and 1 elsewhere. Each unit adds 20.
        if (isSafeCell(toX, toY)) {
            maxLoss = 3;
        } else {
            maxLoss = 1;
        }
        int score;
        if (this.level < 4 && !forcedMode) {
            score = 0;
        } else {
            score = catcherCount * 10 + 0;
        }
        if (forcedMode) {
            maxLoss = this.musashiReachCount - reachableAfter;
            score += maxLoss * 20;
        } else {
            int reachableBefore = this.musashiReachCount;
            if (reachableAfter < reachableBefore) {
                if (reachableBefore - reachableAfter < maxLoss) {
                    maxLoss = reachableBefore - reachableAfter;
                }
                score += maxLoss * 20;
            }
        }
        if (this.musashiReachCount - reachableAfter >= 2 && reachableAfter <= 6) {
            reject = 0;
        }
        int cell = startDistances[toY][toX];
        int total = (1 <= cell && cell <= 5 ? score + 11 : score) - countCapturableCatchers() * 4;
        if (hasSafeExit(this.musashiCol, this.musashiRow) && neighborCounts[this.musashiRow][this.musashiCol] <= 2) {
            total -= 25;
        }
        int threats = countAdjacentTargets();
        int level = this.level;
        // For level 1 this is chance(100) and for level 2 chance(20). The threat analysis is
        // skipped whenever that chance hits, but always runs from level 3 up.
        if (level > 2 || !chancePercent(180 - level * 80)) {
            if (adjacentCatcherCount >= 2) {
                int adjust = 0 - threats * 25;
                int px = this.musashiCol;
                if (1 <= px && px <= 3) {
                    int py = this.musashiRow;
                    // Extra penalty when the position sits in the ring around the centre, the
                    // centre is an empty point and can be reached.
                    if (1 <= py && py <= 3 && (px != 2 || py != 2) && this.board[2][2] == 2 && canReach(2, 2)) {
                        adjust -= 45;
                    }
                }
                if (this.moveNumber >= 8 && threats == 1) {
                    // The one point where Musashi could take (column threatCol, row threatRow):
                    // on column 0 or 4 or row 0 or 4 it adds 45, or 145 while 12 or more catchers
                    // are left. At column 1 or 3 and row 1 or 3 it adds 25. On column or row 2 it
                    // costs 25, or 45 at the centre, and mode 1 rejects such moves.
                    if (threatCol != 0 && threatCol != 4 && threatRow != 0 && threatRow != 4) {
                        if (threatCol == 1 && threatRow == 1 || threatCol == 3 && threatRow == 1 || threatCol == 1 && threatRow == 3 || threatCol == 3 && threatRow == 3) {
                            adjust += 25;
                        } else if (threatCol == 2 && threatRow == 2) {
                            if (mode == 1) {
                                return kLowestScore;
                            }
                            adjust -= 45;
                        } else if (threatCol == 2 || threatRow == 2) {
                            if (mode == 1) {
                                return kLowestScore;
                            }
                            adjust -= 25;
                        }
                    } else {
                        adjust += 45;
                        if (catcherCount >= 12) {
                            adjust += 100;
                        }
                    }
                    // Fine adjustment from that point's row: 0 gives +12, 1 gives +6, 3 gives -6, 4
                    // gives -12.
                    if (threatRow != 0) {
                        if (threatRow != 1) {
                            if (threatRow != 3) {
                                if (threatRow == 4) {
                                    adjust -= 12;
                                }
                            } else {
                                adjust -= 6;
                            }
                        } else {
                            adjust += 6;
                        }
                    } else {
                        adjust += 12;
                    }
                }
                // Each line that one point takes beyond the first costs 100.
                total += adjust - (threatLineCount - 1) * 100;
            } else if (threats >= 1) {
                // While adjacentCatcherCount is below 2, any threat rejects the move in mode 0 from level 4 up.
                if (mode == 0 && this.level >= 4) {
                    return kLowestScore;
                }
                int currentMove = this.moveNumber;
                int basePenalty = 25;
                int adjust;
                if (currentMove >= 8 && threats == 1) {
                    if (threatCol != 0 && threatCol != 4 && threatRow != 0 && threatRow != 4) {
                        if (threatCol == 1 && threatRow == 1 || threatCol == 3 && threatRow == 1 || threatCol == 1 && threatRow == 3 || threatCol == 3 && threatRow == 3) {
                            adjust = 25;
                        } else if (threatCol == 2 && threatRow == 2) {
                            if (mode == 1) {
                                return kLowestScore;
                            }
                            adjust = -45;
                        } else if (threatCol != 2 && threatRow != 2) {
                            adjust = 0;
                        } else {
                            if (mode == 1) {
                                return kLowestScore;
                            }
                            adjust = -25;
                        }
                    } else if (catcherCount >= 12) {
                        adjust = 145;
                    } else {
                        adjust = 45;
                    }
                    if (threatRow != 0) {
                        if (threatRow != 1) {
                            if (threatRow != 3) {
                                if (threatRow == 4) {
                                    adjust -= 12;
                                }
                            } else {
                                adjust -= 6;
                            }
                        } else {
                            adjust += 6;
                        }
                    } else {
                        adjust += 12;
                    }
                } else {
                    adjust = 0;
                }
                if (threats >= 2) {
                    int px = this.musashiCol;
                    if (1 <= px && px <= 3) {
                        int py = this.musashiRow;
                        if (1 <= py && py <= 3 && (px != 2 || py != 2) && this.board[2][2] == 2 && canReach(2, 2)) {
                            adjust -= 45;
                        }
                    }
                    if (mode == 1 && this.level >= 5) {
                        return kLowestScore;
                    }
                }
                // Base penalty is 150 while 10 or fewer catchers are left, then 25, plus 100 per
                // line that one point takes.
                total += adjust - threatLineCount * 100 - (catcherCount <= 10 ? 150 : basePenalty);
            } else if (hasDoubleThreat()) {
                total -= 100;
            }
        }
        // Own pieces close to the current position raise the score.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if (this.board[row][col] == 1) {
                    int px = this.musashiCol;
                    int py = this.musashiRow;
                    int dx = col - px;
                    if (col - px <= 0) {
                        dx = -dx;
                    }
                    int dy = row - py;
                    if (row - py <= 0) {
                        dy = -dy;
                    }
                    // The farthest cell on the 7x5 board is 6+4=10 away, so every own piece adds
                    // at least 10. A piece 3 away adds (12-3)*5 = 45.
                    total += (12 - (dx + dy)) * 5;
                }
            }
        }
        if (this.level >= 5 && this.moveNumber >= 12 && !forcedMode) {
            int target = startDistances[toY][toX];
            if (1 <= target && target <= 5) {
                distanceToGoal(toX, toY);
                distanceToGoal(fromX, fromY);
                // Moving one step closer to the goal gives 20+5 = 25; one step away gives 15.
                total += 20 - (distanceToGoal(toX, toY) - distanceToGoal(fromX, fromY)) * 5;
            }
        }
        // With the move limit on, play ends at turn 77; otherwise the limit is effectively
        // unreachable.
        int limit = moveLimitEnabled ? kMaxMoveCount : kUnlimitedMoveCount;
        int turn = this.moveNumber;
        // Near the limit, e.g. turn 50 of 77 (27 left), not holding cell row 4 column 2 costs 64.
        if (limit - turn < 28 && this.board[4][2] != 1) {
            total -= 64;
        }
        // Count the empty points on the eight neighbouring cells; the mask tells which neighbours exist.
        int[][] masks = neighborMask;
        int py = this.musashiRow;
        int[] maskRow = masks[py];
        int px = this.musashiCol;
        int mask = maskRow[px];
        int emptyNeighbors;
        if ((mask & 1) != 0 && this.board[py + 0][px - 1] == 2) {
            emptyNeighbors = 1;
        } else {
            emptyNeighbors = 0;
        }
        int upLeft = mask & 2;
        if (upLeft != 0 && this.board[py - 1][px - 1] == 2) {
            emptyNeighbors++;
        }
        if ((mask & 4) != 0 && this.board[py - 1][px + 0] == 2) {
            emptyNeighbors++;
        }
        int upRight = mask & 8;
        if (upRight != 0 && this.board[py - 1][px + 1] == 2) {
            emptyNeighbors++;
        }
        if ((mask & 0x10) != 0 && this.board[py + 0][px + 1] == 2) {
            emptyNeighbors++;
        }
        int downRight = mask & 0x20;
        if (downRight != 0 && this.board[py + 1][px + 1] == 2) {
            emptyNeighbors++;
        }
        if ((mask & 0x40) != 0 && this.board[py + 1][px + 0] == 2) {
            emptyNeighbors++;
        }
        int downLeft = mask & 0x80;
        if (downLeft != 0 && this.board[py + 1][px - 1] == 2) {
            emptyNeighbors++;
        }
        if (emptyNeighbors == 0) {
            // A position with no empty neighbour gets a large bonus and clears any pending
            // rejection.
            total += 2000;
            reject = 0;
        }
        diagonal: {
            int[][] upLeftBoard;
            int[][] upRightBoard;
            int[][] downRightBoard;
            // Matches an empty point on a diagonal whose two shared orthogonal neighbours are both
            // catchers. At level 5 and up any such diagonal costs 45.
            if ((upLeft == 0 || (upLeftBoard = this.board)[py - 1][px - 1] != 2 || upLeftBoard[py - 1][px] != 1 || upLeftBoard[py][px - 1] != 1) && ((upRight == 0
                    || (upRightBoard = this.board)[py - 1][px + 1] != 2 || upRightBoard[py - 1][px] != 1 || upRightBoard[py][px + 1] != 1)
                    && (downRight == 0 || (downRightBoard = this.board)[py + 1][px + 1] != 2 || downRightBoard[py + 1][px] != 1 || downRightBoard[py][px + 1] != 1))) {
                if (downLeft == 0) {
                    break diagonal;
                }
                int[][] downLeftBoard = this.board;
                if (downLeftBoard[py + 1][px - 1] != 2 || downLeftBoard[py + 1][px] != 1 || downLeftBoard[py][px - 1] != 1) {
                    break diagonal;
                }
            }
            if (this.level >= 5) {
                total -= 45;
            }
        }
        if (turn >= 12) {
            if (emptyNeighbors <= 3) {
                // From turn 12, each empty neighbour costs 20, capped at 80 for four or more.
                total -= emptyNeighbors * 20;
            } else {
                total -= 80;
            }
        }
        int currentLevel = this.level;
        int noise;
        int range;
        if (currentLevel != 1) {
            if (currentLevel != 2) {
                if (currentLevel != 3) {
                    if (currentLevel != 4) {
                        if (currentLevel == 5) {
                            if (turn == 2) {
                                int[][] board = this.board;
                                int[] middleRow = board[3];
                                if (middleRow[1] == 0 || middleRow[3] == 0) {
                                    // At level 5 on turn 2, if row 3 has an empty cell at column 1
                                    // or 3, holding row 4 column 2 decides a swing of plus or
                                    // minus 300.
                                    total += board[4][2] == 1 ? 300 : -300;
                                }
                            }
                            if (turn < 6) {
                                total += randomBelow(4);
                            }
                            if (this.moveNumber < 12) {
                                noise = randomBelow(2);
                                total += noise;
                            }
                        }
                    } else {
                        range = 55;
                        noise = randomBelow(range);
                        total += noise;
                    }
                } else {
                    range = 100;
                    noise = randomBelow(range);
                    total += noise;
                }
            } else {
                range = 50;
                noise = randomBelow(range);
                total += noise;
            }
        } else {
            range = 1000;
            noise = randomBelow(range);
            total += noise;
        }
        // Rejection is checked only after the noise is drawn, so rejected moves still consume
        // random numbers.
        if (reject != 0) {
            return kLowestScore;
        }
        return total;
    }

    private boolean isAvailable() {
        return true;
    }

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
                    dos.writeInt(rankScores[i][j]);
                }

                dos.writeInt(bestScores[i]);
                dos.writeInt(rankingIds[i]);
            }

            dos.writeInt(musicLevel);
            dos.writeInt(effectLevel);
            dos.writeInt(playMode);
            dos.writeInt(levelId);
            dos.writeInt(reservedInt);
            dos.writeInt(reservedInt);
            dos.writeInt(reservedInt);
            dos.writeInt(reservedInt);
            dos.writeBoolean(hasSavedGame);
            dos.writeBoolean(moveLimitEnabled);
            dos.writeBoolean(reservedFlag);
            dos.writeBoolean(reservedFlag);
            for(int i = 0; i < 7; i++) {
                for(int j = 0; j < 5; j++) {
                    dos.writeInt(gameBoard[i][j]);
                    dos.writeInt(cellMarkBits[i][j]);
                    // The index order here is cellBytes[k][i][j], the reverse of the boardHistory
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
                        dos.writeByte(boardHistory[k][i][j]);
                    }
                }

                dos.writeByte(moveFromX[k]);
                dos.writeByte(moveFromY[k]);
                dos.writeByte(moveToX[k]);
                dos.writeByte(moveToY[k]);
            }

            dos.writeInt(savedStateCount);
            for(int i = 0; i < 30; i++) {
                dos.writeInt(wins[i]);
                dos.writeInt(losses[i]);
            }

            dos.writeInt(cursorCol);
            dos.writeInt(cursorRow);
            dos.writeInt(turn);
            dos.writeInt(snapshotCount);
            dos.writeInt(moveNumber);
            dos.writeInt(roundCount);
            dos.writeInt(cpuLevel[0]);
            dos.writeInt(cpuLevel[1]);
            dos.writeInt(forcedFromMove);
            dos.writeInt(reservedInt);
            dos.writeInt(reservedInt);
            dos.writeInt(reservedInt);
            dos.writeBoolean(playersCustomized);
            dos.writeBoolean(computerPlayer[0]);
            dos.writeBoolean(computerPlayer[1]);
            dos.writeBoolean(undoUsed);
            dos.writeBoolean(forcedMode);
            dos.writeBoolean(reservedFlag);
            dos.writeInt(lastFetchMonth);
            dos.writeInt(nextFetchMonth);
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

    private void handleTouchUp(int x, int y, int slot) {
        if(!pointerDown[slot]) {
            return;
        }
        int nextKey = 0;
        // A slot remembers the key pressed in it. Releasing it fires that key's action once, and
        // setting the slot back to -1 below keeps the release from repeating.
        if(pressedButtons[slot] != -1) {
            setDragging(pressedButtons[slot], slot, false);
            display.beginFrame();
            drawButton(pressedButtons[slot], false);
            display.endFrame();
            releaseDiagonalKey(pressedButtons[slot]);
            if(pressedButtons[slot] == 13){
                openUrl("https://developer.example/");
            }
            if(pressedButtons[slot] == 14) {
                configChanged = true;
                configFlags ^= 32;
            }
            if(pressedButtons[slot] == 15) {
                configChanged = true;
                configFlags ^= 64;
            }
            if(pressedButtons[slot] == 16) {
                configChanged = true;
                configFlags ^= 128;
            }
            if(pressedButtons[slot] == 19) {
                configChanged = true;
                configFlags ^= 1024;
            }
            if(pressedButtons[slot] == 18) {
                configChanged = true;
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
                orientationNotice = false;
                // Changing bits 256/512 shows its effect for 2.5 s. Changing configOrient below
                // shows it for 4 s, and orientationNotice tells the two apart.
                effectEndTime = System.currentTimeMillis() + 2500L;
            }
            if(pressedButtons[slot] == 20) {
                configChanged = true;
                configOrient = cycleValue(configOrient);
                orientationNotice = true;
                effectEndTime = System.currentTimeMillis() + 4000L;
            }
            pressedButtons[slot] = -1;
            if(!isKeyHeldByOtherPointer(buttonKeys[slot])) {
                releaseKey(buttonKeys[slot]);
            }
            if(heldKeyBits == 0) {
                animating = false;
            }
        }
        // Only slot 0 goes on to the pending step and key handling. Other slots stop after
        // releasing their key.
        if(slot != 0) {
            return;
        }
        int area = touchedArea;
        if(area != -1) {
            int defaultKey = getAreaKey(area);
            if(defaultKey != 0) {
                // The pending step is cleared only when it maps to a non-zero key. Otherwise it
                // stays pending for the next event.
                touchedArea = -1;
                menuItemCount = -1;
                tapKey(defaultKey);
            }
        }
        int entry = pressedEntry;
        if(entry != -1 && dialogShown && settingsMode) {
            // A row of the settings dialog (runQuitDialog) changes its option and is drawn again.
            pressedEntry = -1;
            pointerDown[slot] = false;
            toggleOption(entry);
            drawDialog();
            return;
        }
        if(entry != -1) {
            if(autoPlay) {
                switch(entry) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Keys 7–15 become menu items 0–8. The switch below reads pressedEntry, so this
                    // subtraction does not reach it.
                    entry -= 7;
                    setCursor(entry);
                    break;
                default:
                    break;
                }
            }
            display.beginFrame();
            drawEntry(pressedEntry, false);
            display.endFrame();
            switch(pressedEntry) {
            case 0:
                yesChosen = true;
                nextKey = 1;
                break;
            case 1:
                yesChosen = false;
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
                        nextKey = getEntrySelectKey();
                    }
                }
                break;
            // Key 2 and any id without a case lead to key 1.
            default:
                nextKey = 1;
                break;
            }
            pressedEntry = -1;
            if(nextKey != 0) {
                tapKey(nextKey);
            }
        }
    }

    private void continueSavedGame() {
        loadState();
        clearSelectMarks();
        resumeLoadedGame();
    }

    private void drawOutlinedTextRight(String text, int x, int y, int width, int height) {
        int textWidth = multilineWidth(text);
        // x is moved left by the whole measured width, not half of it.
        drawOutlinedString(text, x - textWidth, y, width, height);
    }

    private void findMusashiMove(int[] moves) {
        for(int i = 0; i < 7; i++)
            for(int j = 0; j < 5; j++)
                boardSnapshot[i][j] = gameBoard[i][j];

        restoreBoard();
        menuIndex = bestScore;
        musashiReachCount = countReachableCells();
        startCatcherCount = catcherCount;
        // When findMusashiPatternMove succeeds, this returns before the restore below. gameBoard then keeps
        // whatever the search left in it, not the snapshot in boardSnapshot.
        if(findMusashiPatternMove(moves))
            return;
        searchBestMove(moves);
        for(int i = 0; i < 7; i++)
            for(int j = 0; j < 5; j++)
                gameBoard[i][j] = boardSnapshot[i][j];

    }

    // Heuristic score of the board after moving from (fromCol, fromRow) to (toCol, toRow).
    private int evaluateMountainMove(int fromCol, int fromRow, int toCol, int toRow) {
        int colDiff = toCol - 2;
        int rowDiff = toRow - 4;
        // Rewards nearness to column 2, row 4, counting row distance twice. For example, (2,5)
        // gives (12 − 1) × 10 − 10 = 100, and (0,4) gives (12 − 2) × 10 − 0 = 100.
        int score = (12 - (Math.abs(colDiff) + Math.abs(rowDiff))) * 10 + 0 - Math.abs(rowDiff) * 10;
        int emptyCell = 2;
        int right = board[3][3];
        if(right == emptyCell || board[4][4] == emptyCell)
            score -= Math.abs(toCol - 4) * 10;
        int left = board[3][1];
        if(left == emptyCell || board[4][0] == emptyCell)
            score -= Math.abs(0 - toCol) * 10;
        int center = board[4][2];
        if(center == 1)
            score += 300;
        if(center == emptyCell)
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
        if(gameBoard[4][1] == emptyCell && gameBoard[4][0] == emptyCell && gameBoard[3][0] == emptyCell && board[2][0] == 1)
            score += 50;
        if(gameBoard[4][3] == emptyCell && gameBoard[4][4] == emptyCell && gameBoard[3][1] == emptyCell && board[2][4] == 1)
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
        if(left == 1 && right == 1 && musashiRow == 6 && toCol == 2 && toRow == 5)
            score += 1000;
        int deepCenter = board[5][2];
        if(deepCenter == 1 && right == 1 && fromCol == 1 && fromRow == 3 && toCol == 2 && toRow == 4)
            score += 1500;
        if(deepCenter == 1 && right == 1 && musashiRow == 6 && fromCol == 2 && fromRow == 4 && toCol == 1 && toRow == 5)
            score += 1500;
        // Scoring this pattern also sets forcedMode and forcedFromMove, so evaluating a position changes
        // game state.
        if(deepCenter == 1 && board[5][1] == 1 && fromCol == 3 && fromRow == 3 && toCol == 2 && toRow == 4) {
            forcedMode = true;
            forcedFromMove = moveNumber;
            score += 1500;
        }
        return score;
    }

    // Tries every neighbouring cell that holds a 2 and stores the best target in moves[2] and moves[3].
    private boolean searchBestMove(int[] moves) {
        int maxValue = kLowestScore;
        int emptyCell = 2;
        restoreBoard();
        int currentCol = musashiCol;
        int currentRow = musashiRow;
        // Bits by neighbour: 1 left, 2 previous row left, 4 previous row, 8 previous row right,
        // 0x10 right, 0x20 next row right, 0x40 next row, 0x80 next row left. A bit may only be
        // set where that neighbour lies inside gameBoard, or the index below goes out of range.
        int neighborBits = neighborMask[currentRow][currentCol];
        if((neighborBits & 1) != 0) {
            // The test uses currentCol and currentRow captured above. The move itself steps
            // musashiCol and musashiRow from the values restoreBoard() leaves, so each branch
            // relies on that reset.
            if(gameBoard[currentRow + 0][currentCol - 1] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol--;
                musashiRow += 0;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol + 1, musashiRow + 0, musashiCol, musashiRow);
                // Strict comparison, so on a tie the earlier direction in bit order keeps the
                // target. If no neighbour holds a 2, moves[2] and moves[3] stay unchanged.
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 2) != 0) {
            if(gameBoard[currentRow - 1][currentCol - 1] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol--;
                musashiRow--;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol + 1, musashiRow + 1, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 4) != 0) {
            if(gameBoard[currentRow - 1][currentCol + 0] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol += 0;
                musashiRow--;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol + 0, musashiRow + 1, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 8) != 0) {
            if(gameBoard[currentRow - 1][currentCol + 1] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol++;
                musashiRow--;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol - 1, musashiRow + 1, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 0x10) != 0) {
            if(gameBoard[currentRow + 0][currentCol + 1] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol++;
                musashiRow += 0;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol - 1, musashiRow + 0, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 0x20) != 0) {
            if(gameBoard[currentRow + 1][currentCol + 1] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol++;
                musashiRow++;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol - 1, musashiRow - 1, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 0x40) != 0) {
            if(gameBoard[currentRow + 1][currentCol + 0] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol += 0;
                musashiRow++;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol + 0, musashiRow - 1, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        if((neighborBits & 0x80) != 0) {
            if(gameBoard[currentRow + 1][currentCol - 1] == emptyCell) {
                restoreBoard();
                board[musashiRow][musashiCol] = emptyCell;
                musashiCol--;
                musashiRow++;
                board[musashiRow][musashiCol] = 0;
                int val = evaluateMove(musashiCol + 1, musashiRow - 1, musashiCol, musashiRow);
                if(maxValue < val) {
                    moves[2] = musashiCol;
                    moves[3] = musashiRow;
                    maxValue = val;
                }
            }
        }
        // Returns true whether or not any move was found.
        return true;
    }

    private void sendPadEvent(int x, int y) {
        // A true result from handleKeyAction consumes the event, and the pad never sees it.
        if(handleKeyAction(x, y)) {
            return;
        }
        onPadEvent(x, y);
    }

    private void flushRedraws() {
        // Each flag maps to one button, softKey1Changed to 7 up to softKey4Changed to 10. With none set,
        // nothing is drawn.
        if(!softKey1Changed && !softKey2Changed && !softKey3Changed && !softKey4Changed)
            return;
        softKeysRedrawing = true;
        synchronized(GameLock.lock)
        {
            if(display.isDrawing()) {
                if(softKey1Changed)
                    redrawButton(7);
                if(softKey2Changed)
                    redrawButton(8);
                if(softKey3Changed)
                    redrawButton(9);
                if(softKey4Changed)
                    redrawButton(10);
            } else if(display.isSurfaceReady()) {
                // Only the game thread may draw here; others leave it pending
                if(Thread.currentThread().getId() != gameThread.getId()) {
                    hasPendingRedraw = true;
                    return;
                }
                // The canvas is locked and unlocked here only if it was not already locked, so a
                // lock held by the caller stays held.
                boolean locked = display.isLocked();
                if(!locked)
                    display.beginPartial();
                if(softKey1Changed)
                    redrawButton(7);
                if(softKey2Changed)
                    redrawButton(8);
                if(softKey3Changed)
                    redrawButton(9);
                if(softKey4Changed)
                    redrawButton(10);
                if(!locked)
                    display.endPartial();
            } else {
                display.beginFrame();
                if(softKey1Changed)
                    redrawButton(7);
                if(softKey2Changed)
                    redrawButton(8);
                if(softKey3Changed)
                    redrawButton(9);
                if(softKey4Changed)
                    redrawButton(10);
                display.endFrame();
            }
            // The flags are cleared only after one of the three drawing paths has run, so no
            // pending redraw is lost.
            softKey1Changed = false;
            softKey2Changed = false;
            softKey3Changed = false;
            softKey4Changed = false;
        }
        softKeysRedrawing = false;
    }

    private void resetState(boolean menuOpen) {
        menuItemCount = 0;
        menuScreenState = -1;
        menuScroll = 0;
        // entryOwnerState starts from the current game state. Selection, scroll and stage are
        // cleared together.
        entryOwnerState = gameState;
        isMenuOpen = menuOpen;
        savedMenuState = -1;
        menuStateSaved = false;
    }

	/**
	 * Fits a 240x368 virtual screen in portrait or 400x240 in landscape, keeping the aspect ratio
	 * and centring the leftover. A 720x1280 portrait surface without an ad gives fitHeight 1104
	 * and scale 3.0, and the 176 spare pixels split to y = 88.
	 */
	private void setupSurface(int width, int height)
	{
		Log.i("MyTrace", "createSurface is called!");
		Log.i("MyTrace", "width = " + width + " height = " + height + " Musashi.isAlwaysAd = " + Musashi.isAlwaysAd
				+ " Musashi.isAdNoVisible = " + Musashi.isAdNoVisible
				);
		
		topStripHeight = 0;
		padHeight = 128;
		leftStripWidth = 100;
		rightStripWidth = 60;
		
		String Model = Build.MODEL;//タブや機種を判別させる
		
		if(Model.indexOf("Kindle Fire") >= 0)
		{
			width = (int)andWidth;
			height = (int)andHeight;
		} 
		
		//画面の向きに合わせて幅と高さを入れ替える
		if((isPortrait == true) && (width > height) || (isPortrait == false) && (width < height))
		{
			int temp = height;
			height = width;
			width = temp;
		}
		
		int y;
		float scale;
		int x;
		int surfaceHeight;
		
		if(width < height)
		{
			int ratio = (height * 100 / width);
			int adHeight;
			
			//広告表示時は広告の高さ分を上に空ける
			if((Musashi.isAlwaysAd == true) && ((configFlags & CONFIG_AD_OFF) == 0) && (Musashi.isAdNoVisible == false))
			{
				// The ad strip grows on tall screens. At 720x1600, ratio 222 adds (222 - 178) *
				// 1600 / 320 = 220 pixels, plus 16 from height / 100.
				adHeight = Musashi.adHeight + height / 100;
				if(ratio >= 178)
				{
					adHeight += (ratio - 178) * height / 320;
				}
				height -= adHeight;
				y = 0 + adHeight;
			}
			else
			{
				y = 0;
				adHeight = 0;
			}
			
			// If the full width fits, width sets the scale. Otherwise height does and the board is
			// centred horizontally.
			int fitHeight = width * 368 / 240;
			if(fitHeight <= height)
			{
				scale = width / 240.0f;
				boolean noAd = ((configFlags & CONFIG_AD_OFF) != 0) || (Musashi.isAdNoVisible == true);
				if((height * 100 / width >= 168) && (noAd == true))
				{
					adHeight = (height - fitHeight) / 2;
					height -= adHeight;
					y += adHeight;
				}
				x = 0;
			}
			else
			{
				int fitWidth = height * 240 / 368;
				x = (width - fitWidth) / 2;
				scale = fitWidth / 240.0f;
			}
			
			// Adds the top offset back, so the back buffer also covers the ad or margin strip.
			surfaceHeight = height + adHeight;
			
			// These set andScreenY; drawAdFrame paints that many virtual pixels above the board
			// black.
			if(shortPadLayout == true)
			{
				topStripHeight = 86;
				padHeight = 42;
			}
			else if(halfPadLayout == true)
			{
				topStripHeight = 64;
				padHeight = 64;
			}
			
			Log.i("MyTrace", "y = " + y + " adheight = " + adHeight + " height = " + surfaceHeight);
			
			andScreenX = 0;
			andScreenY = topStripHeight;
			virtualWidth = 240;
		}
		else
		{
			if(Model.indexOf("Kindle Fire") >= 0)
			{
				height -= 20;
			}
			
			// At 1280x720, fitWidth 1200 fits, so x = 40 and scale = 3.0.
			int fitWidth = height * 400 / 240;
			int marginY;
			if(fitWidth <= width)
			{
				x = (width - fitWidth) / 2;
				scale = height / 240.0f;
				marginY = 0;
			}
			else
			{
				int fitHeight = width * 240 / 400;
				marginY = (height - fitHeight) / 2;
				scale = fitHeight / 240.0f;
				x = 0;
			}
			
			y = marginY + 0;
			surfaceHeight = height + 0;
			
			// 100 + 240 + rightStripWidth (60) = 400, the landscape virtual width. drawAdFrame paints the
			// 100 on the left and the 60 on the right as black bars.
			andScreenX = 100;
			andScreenY = 0;
			virtualWidth = 400;
		}
		
		Log.i("MyTrace", "Musashi.adWidth = " + Musashi.adWidth + " Musashi.adHeight = " + Musashi.adHeight);
		Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + width + " height = " + surfaceHeight);
		
		andOrigX = x;
		andOrigY = y;
		andScale = scale;
		andWidth = width;
		andHeight = surfaceHeight;
		
		backBuffer = null;
		display = null;
		display = null;
		
		backBuffer = Sprite.create(width, surfaceHeight);
		backBuffer.bitmap.eraseColor(Color.BLACK);
		
		GameEngine engine = new GameEngine(backBuffer, holder, activity);
		// display is static, so every GameView shares the engine built last.
		display = engine;
		display = engine;
		
		engine.setViewport(andOrigX, andOrigY, andScreenX, andScreenY, andScale);
		
		Log.i("MyTrace", "andOrigX = " + andOrigX + " andOrigY = " + andOrigY + " andScreenX = " + andScreenX + " andScreenY = " + andScreenY);
		
		// Set last: surfaceReady is volatile, so a thread that reads true also sees the new engine
		// and viewport.
		surfaceReady = true;
	}

	private void drawStageSelect()
	{
		int row = cellRow;
		int col = cellCol;
		// levelIds is row-major with 5 columns: row 1, column 2 reads index 7.
		int nameIndex = levelIds[row * 5 + col];
		drawStageMenu(col, row);
		drawCenteredPlainText(levelNames[nameIndex][1], 198);
	}
	
	private void chooseCatcherMove(int[] moves)
	{
		restoreBoard();
		countNeighbors();
		adjacentCatcherCount = countAdjacentEnemies();
		musashiReachCount = countReachableCells();

		musashiEmptyNeighbors = countEmptyNeighbors(musashiCol, musashiRow);
		
		for(int i = 0; i < 7; i++){
			for(int j = 0; j < 5; j++)
			{
				startDistances[i][j] = musashiDistances[i][j];
			}
		}
		
		// A hit here returns before the final restoreBoard() and pushHistory().
		if(findSoldierPatternMove(moves) == true)
		{
			return;
		}
		
		//モード0,1で見つからなければモード2で探索
		if((findBestMove(moves, 0) == false) && (findBestMove(moves, 1) == false))
		{
			findBestMove(moves, 2);
		}
		
		restoreBoard();
				
		if(flashing == false)
		{
			pushHistory(moves);
		}
	}
		
	/**
	 * Counts cells equal to 2 around board[y][x]. Each mask bit guards one direction, so cells off
	 * the 7x5 board are never indexed: 0x01 left, 0x02 up-left, 0x04 up, 0x08 up-right, 0x10
	 * right, 0x20 down-right, 0x40 down, 0x80 down-left.
	 */
	private int countEmptyNeighbors(int x, int y)
	{
		int count = 0;
		int mask = neighborMask[y][x];
		if ((mask & 0x01) != 0 && board[y][x - 1] == 2) count++;
		if ((mask & 0x02) != 0 && board[y - 1][x - 1] == 2) count++;
		if ((mask & 0x04) != 0 && board[y - 1][x] == 2) count++;
		if ((mask & 0x08) != 0 && board[y - 1][x + 1] == 2) count++;
		if ((mask & 0x10) != 0 && board[y][x + 1] == 2) count++;
		if ((mask & 0x20) != 0 && board[y + 1][x + 1] == 2) count++;
		if ((mask & 0x40) != 0 && board[y + 1][x] == 2) count++;
		if ((mask & 0x80) != 0 && board[y + 1][x - 1] == 2) count++;
		return count;
	}

	/**
	 * Tries every swap of a 1 in gameBoard with an adjacent 2 along a masked direction, scoring
	 * each on board with evaluatePosition. The best goes to moves as {fromX, fromY, toX, toY} and its
	 * score to bestMoveScore. gameBoard is only read, so trial swaps on board do not disturb the scan.
	 */
	private boolean findBestMove(int[] moves, int mode)
	{
		// Sentinel below any real score. If nothing beats it, the method returns false and moves[]
		// is left untouched.
		int bestScore = kLowestScore;
		
		//全ての駒について、経路のある8方向への移動を評価する
		for(int i = 0; i < 7; i++){
			for(int j = 0; j < 5; j++)
			{
				if(gameBoard[i][j] == 1)
				{
					int mask = neighborMask[i][j];
					
					if( 0 != (mask & 0x01) )
					{
						int ny = i + 0;
						int nx = j - 1;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								// Strict comparison: on equal scores the first candidate in scan
								// order (row by row, then bits 0x01 to 0x80) is kept.
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x02) )
					{
						int ny = i - 1;
						int nx = j - 1;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x04) )
					{
						int ny = i - 1;
						int nx = j + 0;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x08) )
					{
						int ny = i - 1;
						int nx = j + 1;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x10) )
					{
						int ny = i + 0;
						int nx = j + 1;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x20) )
					{
						int ny = i + 1;
						int nx = j + 1;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x40) )
					{
						int ny = i + 1;
						int nx = j + 0;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
					
					if( 0 != (mask & 0x80) )
					{
						int ny = i + 1;
						int nx = j - 1;
						if( gameBoard[ny][nx] == 2 )
						{
							restoreBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int evalScore = evaluatePosition(j, i, nx, ny, mode);
								
								if(bestScore < evalScore)
								{
									bestMoveScore = evalScore;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = evalScore;
								}
							}
						}
					}
				}
			}
		}
		
		if(bestScore == kLowestScore)
		{
			return false;
		}
		
		int limit = (moveLimitEnabled == true)? kMaxMoveCount: kUnlimitedMoveCount;
		
		//手数上限が近い時は中央(4,2)に関わる手を制限する
		if( limit - moveNumber < 28)
		{
			int center = gameBoard[4][2];
			if(((center == 1 && moves[0] == 2 && moves[1] == 4) || (center != 1 && (moves[2] != 2 || moves[3] != 4))) && mode != 2)
			{
				return false;
			}
		}
		
		return true;
	}


	private void drawAdFrame()
	{
		if((isPortrait == true) && (Musashi.isAlwaysAd == true))
		{
			return;
		}

		activity.updateAdView(true);
		setSideLabel(1, "");		
		setSideLabel(2, "");		

		flushPendingDraws();

		//画面外の余白を黒で塗る
		if(isPortrait == true)
		{
			// Portrait with topStripHeight 0 has no top strip to paint, so return after flushing.
			if((shortPadLayout == false) && (halfPadLayout == false))
			{
				return;
			}
			
			display.beginFrame();
			int screenY = andScreenY;
			fillRect(0, -screenY, kScreenW, screenY, Color.rgb(0, 0, 0));
		}
		else
		{
			display.beginFrame();
			int screenX = andScreenX;
			fillRect(-screenX, 0, screenX, 240, Color.rgb(0, 0, 0));
			fillRect(kScreenW, 0, rightStripWidth, 240, Color.rgb(0, 0, 0));
		}
		display.endFrame();
	}

	private void flushPendingDraws()
	{
		if((leftLabelChanged == false) && (rightLabelChanged == false))
		{
			return;
		}
		
		synchronized (GameLock.lock)
		{
			if(display.isDrawing())
			{
				// Layer 6 is always drawn before layer 5.
				if(rightLabelChanged)
				{
					redrawButton(6);
				}
				if(leftLabelChanged)
				{
					redrawButton(5);
				}
			}
			else if(display.isSurfaceReady())
			{
				//描画スレッド以外からは後回しにする
				if(Thread.currentThread().getId() != gameThread.getId())
				{
					hasPendingRedraw = true;
					return;
				}
				// While the display is holding, the partial bracket is already open, so begin and
				// end are skipped.
				boolean locked = display.isLocked();
				if(!locked)
				{
					display.beginPartial();
				}
				if(rightLabelChanged)
				{
					redrawButton(6);
				}
				if(leftLabelChanged)
				{
					redrawButton(5);
				}
				if(!locked)
				{
					display.endPartial();
				}
			}
			else
			{
				display.beginFrame();
				if(rightLabelChanged)
				{
					redrawButton(6);
				}
				if(leftLabelChanged)
				{
					redrawButton(5);
				}
				display.endFrame();
			}
			// The flags are cleared only after drawing, still under the lock.
			leftLabelChanged = false;
			rightLabelChanged = false;
		}
	}
	
	private void clearMenuEntries()
	{
		resetState(false);
	}

	private void doNothing()
	{
		// 何もしない
	}

	private void showHelp()
	{

		setSoftKeys("","戻る");

		drawDarkBackground();
		
		String str = "";

		// helpPageNumber is the help page, 1 to 4. Any other value shows the header with empty text.
		showMessage("遊び方 "  + helpPageNumber + "/4", 12, true);
		switch(helpPageNumber){
			case 1:
				str = "";			
				str += "■ゲーム説明\n";
				str += "十六武蔵は、少なくとも江戸時代から遊ばれていた日本の伝統的なボードゲームです。武蔵側と捕り手側でルールが異なるのが特徴です。\n\n";
				str += "■ルール\n";
				
				//共通
				str += "[共通]\n";		
				str += "・1手づつ交互に動かします。\n";
				str += "・経路がある場所にのみ移動可能。\n";
				str += "・武蔵が先手です。\n";
				str += "・パスは出来ません。\n\n";
				break;
				
			case 2:
				str = "";
				str += "[武蔵側]\n";		
				str += "捕り手に挟まれる場所に移動すると、挟んでいる捕り手が取り除かれます。捕り手を5人以下とするか、77手逃げ切ると武蔵の勝ちです。\n\n";
				str += "[捕り手側]\n";		
				str += "武蔵を77手以内に動けなくすると、勝ちです。\n\n";
				break;

			case 3:
				str = "";
				str += "■カスタマイズ\n";
				str += "このアプリでは、対戦中に武蔵・捕り手それぞれの手番とAI-LVを自由に設定可能です。\n\n";
				
				str += "■成績について\n";
				str += "AI-LVごとに勝敗が記録されます。ただし「待った」を使って勝った場合や途中にカスタマイズを行った場合、77手上限をなしにした場合の捕り手側勝利には成績は残りません。\n\n";
				break;
			case 4:
				str = "";
				str += "■補足\n";
				str += "十六武蔵は、慣れてくると捕り手側の方が有利なゲームです。同じAIの強さでも、捕り手と対戦する方が強く感じると思います。\n\n";
				break;
		}

		
		drawTextBlock(str, 12, 34, Color.rgb(255, 255, 255), 216);
				
		return;
	}
		
	
	private void showResult(int result)
	{
		gameState = 104;
		
		gameResult = result;		
		setSoftKeysWithUndo("次へ");
		beginPaint();
		drawDarkBackground();
		endPaintAndWait(200);
		beginPaint();
		
		String str;
		// result is 0, 1 or 2. Other values draw no title but still pause and enter the result
		// state.
		switch(result){
			case 0:
				str = "捕り手が5人以下になりました！\n武蔵の勝ちです！";
				drawMessageBox(str, 200);
				break;
				
			case 1:
				// The count follows moveLimitEnabled: 77 or 999999.
				str = (moveLimitEnabled ? kMaxMoveCount : kUnlimitedMoveCount) + "手逃げ切りました！\n武蔵の勝ちです！";
				drawMessageBox(str, 200);
				break;
				
			case 2:
				str = "武蔵が動けなくなりました！\n捕り手の勝ちです！";
				drawMessageBox(str, 200);
				break;
		}
				
		endPaint();		
		// The result message stays up for kDspTime (2000) passed to sleepMillis.
		sleepMillis(kDspTime);
		beginPaint();
		drawDarkBackground();
		endPaint();		
		enterResultState();
	}

    private void finishProcessing() {
        this.yesChosen = false;
        this.settingsMode = false;
        int gameState = this.gameState;
        boolean showing = gameState == 0 || gameState == 1 || gameState == -1;
        if (showing) {
            // The settings dialog is shown only in those states, and not for BACK (backQuitRequested), which
            // asks to quit. The question then takes keys.
            if (!backQuitRequested) this.settingsMode = true;
        }
        this.backQuitRequested = false;

        // In states 0, 1 and -1, a false runQuitDialog() leaves here before anything is drawn or saved.
        if (showing) {
            if (runQuitDialog()) {
                updateMusic(false);
            } else {
                return;
            }
        } else {
            updateMusic(false);
        }

        display.beginFrame();
        fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0,0,0));
        drawCenteredColoredText("終了処理中...", 60, Color.rgb(255, 255, 255));
        display.endFrame();

        // The short pause gives the progress frame time to be shown before saveState runs.
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        saveState();
        this.display.beginFrame();
        this.display.setFontSize(12);
        // For non-negative noticeCounter this gives an even index from 0 to 18, five pairs on from the
        // popup's pick; noticeCounter 3 gives 16. The even entry is message text, as in showPopup.
        int index = ((this.noticeCounter + 5) % 10) * 2;
        this.messageIndex = index;
        setSideLabel(1, "ｱｸｾｽ");
        setSideLabel(2, "");
        flushPendingDraws();
        fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0,0,0));
        drawCenteredColoredText("アプリを終了しました", 60, Color.rgb(255, 255, 255));
        drawCenteredColoredText("ミニお知らせ", 120, Color.rgb(255, 255, 255));
        drawCenteredText(messages[this.messageIndex], 150, Color.rgb(255, 255, 255));
        this.display.endFrame();
        // -4 is set only after the final frame has been drawn.
        this.gameState = -4;
        drawAdFrame();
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

    private void updateNoticePopup() {
        this.checkMessageTimeout();
        if (this.popupClosed) {
            return;
        }
        // The popup closes eight seconds after it first appeared. From then on, popupClosed makes the
        // check above return at once, so this runs only once.
        if (this.noticePopupOpen && System.currentTimeMillis() - noticeStartMillis >= 8000L) {
            this.noticePopupOpen = false;
            this.popupClosed = true;
            this.needsRedraw = true;
        }

        final int state = this.gameState;
        if (state != -10399 && state != 0) {
            return;
        }

        // A tap is taken only while the popup is still open and the state is 0 or -10399. It opens
        // the link paired with the shown message.
        if (this.pointerDown[0] && this.noticePopupOpen) {
            int x = touchX[0];
            int y = touchY[0];
            if (this.isInsideRect(this.noticeBoxX, this.noticeBoxX + this.noticeBoxWidth,
                    this.noticeBoxY, this.noticeBoxY + this.noticeBoxHeight, x, y)) {
                this.openUrl(this.messages[this.messageIndex + 1]);
            }
        }

        // The popup also closes in state -10399 or after gameStarted, once halfPadLayout or shortPadLayout is
        // set or boxTop is 82 or less.
        if ((this.gameState == -10399 || this.gameStarted)
                && (this.halfPadLayout || this.shortPadLayout || this.boxTop <= 82)) {
            this.noticePopupOpen = false;
            this.popupClosed = true;
            this.needsRedraw = true;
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

    private void drawButton(int buttonId, boolean flag) {
        int buttonIndex = findButtonIndex(buttonId);
        if (buttonIndex < 0) {
            return;
        }

        // An enabled cell is drawn with its label and its pressed flag is recorded. Otherwise,
        // unless boardLocked, the cell is covered with a tile.
        if (slotEnabled[buttonIndex]) {
            drawSlotButton(buttonId, new String(slotLabels[buttonIndex]), areaX[buttonIndex] - andScreenX,
                    areaY[buttonIndex] - andScreenY, areaWidth[buttonIndex], areaHeight[buttonIndex], flag);
            slotActive[buttonIndex] = flag;
        } else if (!boardLocked) {
            // Disabled cells are covered only when their condition holds: 4 needs active, 21 to 30
            // need isPaused, 11 and 12 need confirmFlag or canUndo, and 7 to 10 need softKeysRedrawing.
            // Other ids are always covered.
            switch (buttonId) {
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

            if (buttonId == 12 && !canUndo && !confirmFlag) {
                return;
            }

            if (7 <= buttonId && buttonId <= 10 && !softKeysRedrawing) {
                return;
            }

            final int x1;
            final int y1;
            final int w1;
            final int h1;

            // The covered area grows by one pixel on each side, except in compact layout for ids
            // outside 14 to 20 when neither finish flag nor config bit 0x400 is set.
            if (!compactLayout || halfPadLayout || shortPadLayout || (configFlags & 0x400) != 0) {
                x1 = areaX[buttonIndex] - 1;
                y1 = areaY[buttonIndex] - 1;
                w1 = areaWidth[buttonIndex] + 2;
                h1 = areaHeight[buttonIndex] + 2;
            } else {
                if (14 <= buttonId && buttonId <= 20) {
                    x1 = areaX[buttonIndex] - 1;
                    y1 = areaY[buttonIndex] - 1;
                    w1 = areaWidth[buttonIndex] + 2;
                    h1 = areaHeight[buttonIndex] + 2;
                } else {
                    x1 = areaX[buttonIndex];
                    y1 = areaY[buttonIndex];
                    w1 = areaWidth[buttonIndex];
                    h1 = areaHeight[buttonIndex];
                }
            }

            drawPanelBackground(x1, y1, w1, h1);
            slotActive[buttonIndex] = false;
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
        if (halfPadLayout || shortPadLayout) {
            int slot7 = findButtonIndex(7);
            int slot8 = findButtonIndex(8);
            int slot9 = findButtonIndex(9);
            int slot10 = findButtonIndex(10);

            // The 前へ/次へ labels are loaded only when the state saved by saveMenuState matches
            // gameState and cells 7 to 10 all exist and are disabled.
            if (savedMenuState == gameState && menuStateSaved) {
                if (slot7 >= 0 && !slotEnabled[slot7]) {
                    if (slot8 >= 0 && !slotEnabled[slot8]) {
                        if (slot9 >= 0 && !slotEnabled[slot9]) {
                            if (slot10 >= 0 && !slotEnabled[slot10]) {
                                setSoftKeyLabels("", "", "前へ", "次へ");
                                pageLabelsShown = true;
                            }
                        }
                    }
                }
            } else if (pageLabelsShown) {
                // After leaving that state, the labels are cleared only if cells 9 and 10 still
                // show 前へ and 次へ. The saved state is reset either way.
                if (slot7 >= 0 && !slotEnabled[slot7]) {
                    if (slot8 >= 0 && !slotEnabled[slot8]) {
                        if (slot9 >= 0 && slotEnabled[slot9] && slotLabels[slot9].toString().equals("前へ")) {
                            if (slot10 >= 0 && slotEnabled[slot10] && slotLabels[slot10].toString().equals("次へ")) {
                                pageLabelsShown = false;
                                setSoftKeyLabels("", "", "", "");
                            }
                        }
                    }
                }

                savedMenuState = -1;
                menuStateSaved = false;
                pageLabelsShown = false;
            }
        }
    }

    private void addYesNoEntry(int x, int y, int choice) {
        String text;
        if (choice == 0) {
            text = "はい";
        } else {
            text = "いいえ";
        }

        // This fills the entry at labelCount, which must be below the array lengths. The area
        // starts 4 px above and to the left of the given point.
        this.labelX[this.labelCount] = x - 4;
        this.labelY[this.labelCount] = y - 4;
        this.labelText[this.labelCount] = text;
        this.labelSubText[this.labelCount] = null;
        this.labelWidth[this.labelCount] = display.stringWidth(text) + 8 + this.touchLayoutExtra(8);
        this.labelFontHeight[this.labelCount] = display.getFontSize();
        this.labelHeight[this.labelCount] = this.labelFontHeight[this.labelCount] + 4 + this.touchLayoutExtra(4);
        this.labelKind[this.labelCount] = choice;
        boolean highlighted;
        // yesChosen true means はい is the current choice, and false means いいえ. The current choice
        // gets a double yellow border.
        if (this.yesChosen && choice == 0 || !this.yesChosen && choice == 1) {
            highlighted = true;
        } else {
            highlighted = false;
        }

        if (highlighted) {
            drawRect(x - 5, y - 5, this.labelWidth[this.labelCount] + 1, this.labelHeight[this.labelCount] + 1, Color.rgb(255, 255, 0));
            drawRect(x - 6, y - 6, this.labelWidth[this.labelCount] + 3, this.labelHeight[this.labelCount] + 3, Color.rgb(255, 255, 0));
        }

        ++this.labelCount;
        // x is reused as the pressed flag. It becomes 1 when the first touch point lies on
        // this entry.
        x = 0;
        if (this.hitTestSlot(this.touchX[0], this.touchY[0], false) == choice) {
            highlighted = true;
        } else {
            highlighted = false;
        }

        if (highlighted) {
            x = 1;
        }

        this.drawEntry(choice, x != 0);
    }

    private void drawRect(int x, int y, int w, int h, int color) {
        display.setColor(color);
        display.drawRect(x, y, w, h);
    }

    private void redrawButton(int cellId) {
        int buttonIndex = findButtonIndex(cellId);
        if (buttonIndex >= 0) {
            drawButton(cellId, slotActive[buttonIndex]);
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
            this.savedMenuState = this.gameState;
            this.menuStateSaved = true;
        } else {
            this.savedMenuState = -1;
            this.menuStateSaved = false;
        }
    }

    private void addYesNoEntryAt(int x , int y , int w , int h , int choice) {
        String text;
        if (choice == 0) {
            text = "はい";
        } else {
            text = "いいえ";
        }

        // Same as addYesNoEntry, but the area is inset 2 px inside the given rectangle; a w of 60
        // gives 56.
        this.labelX[labelCount] = x + 2;
        this.labelY[labelCount] = y + 2;
        this.labelText[labelCount] = text;
        this.labelSubText[labelCount] = null;
        this.labelWidth[labelCount] = w - 4;
        this.labelFontHeight[labelCount] = display.getFontSize();
        this.labelHeight[labelCount] = h - 4;
        this.labelKind[labelCount] = choice;

        boolean highlighted;
        if (yesChosen && choice == 0) {
            highlighted = true;
        } else if (!yesChosen && choice == 1) {
            highlighted = true;
        } else {
            highlighted = false;
        }

        if (highlighted) {
            drawRect(x + 1, y + 1, this.labelWidth[labelCount] + 1, this.labelHeight[labelCount] + 1, Color.rgb(255, 255, 0));
            drawRect(x , y , this.labelWidth[labelCount] + 3, this.labelHeight[labelCount] + 3, Color.rgb(255, 255, 0));
        }

        ++this.labelCount;
        x = 0;
        highlighted = hitTestSlot(this.touchX[0], this.touchY[0], false) == choice;

        if (highlighted) {
            x = 1;
        }
        drawEntry(choice, x != 0);
    }

    private void drawTouchAdjustScreen() {
        display.setFontSize(12);

        String leftSoft = "";
        // tapCount runs from 0 to 9. The left key reads 初期化 before any tap, 設定 after all nine, and
        // is blank in between.
        if (this.tapCount >= 9) {
            leftSoft = "設定";
        } else if (this.tapCount == 0) {
            leftSoft = "初期化";
        }

        setSideLabel(1, leftSoft);
        setSideLabel(2, "戻る");
        flushPendingDraws();

        fillScreenRect(0, 0, kScreenW, 240, Color.rgb(64,64,64));
        drawCenteredText("9つの□の中心を左上から順にタップ。", 12, Color.rgb(255, 255, 255));
        if (this.initDone) {
            fillScreenRect(40, 152, 160, 28, Color.rgb(0,0,0));
            drawCenteredText("初期化しました。", 160, Color.rgb(255, 255, 255));
        } else if (this.tapCount >= 9) {
            fillScreenRect(10, 144, 220, 44, Color.rgb(0,0,0));
            drawCenteredText("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。", 152, Color.rgb(255, 255, 255));
        }

        for(int slot = 0; slot < 9; ++slot) {
            int x = this.calibrationTargets[slot][0];
            int y = this.calibrationTargets[slot][1];
            int taps = this.tapCount;
            int left = x - 5;
            int top = y - 5;
            // Each target is a 10 px square centred on its calibrationTargets point. Untapped targets are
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
            if (keyReleaseTimes[slot] != 0L && keyReleaseTimes[slot] <= now) {
                this.keyReleased[slot] = true;
                this.keyReleaseTimes[slot] = 0L;
                this.heldKeyBits &= ~(1 << slot);
                break;
            }
        }
    }

    private void addSideArrow(int x, int y, int arrowColor, int direction, int offsetX) {
        this.addSideArrowAt(x, y, arrowColor, direction, offsetX, 0);
    }

    private void showPopup(int x, int y) {
        this.resetOverlay();

        int val;
        // Once popupClosed is set, the popup is never drawn again. It also stays hidden while backQuitRequested
        // and until launchCount reaches 3.
        if (this.popupClosed || this.launchCount < 3) {
            return;
        }

        if (this.backQuitRequested) {
            return;
        }

        // The message and start time are picked only on the first call. Later calls redraw the
        // same notice, and the 8-second limit in updateNoticePopup counts from here.
        if (!this.noticeChosen) {
            this.noticeChosen = true;
            val = this.noticeCounter;
            int remainder = val % 10;
            int digit = val % 10;
            // For a negative noticeCounter the remainder is negative and gets flipped, so messageIndex
            // is always even, 0 to 18. For example, 47 gives 14 and -23 gives 6. The even entry is
            // the notice text, and the next entry is the link that updateNoticePopup opens.
            if (remainder <= 0) digit = -digit;
            this.messageIndex = digit * 2;
            this.noticeStartMillis = System.currentTimeMillis();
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

        int boxWidth = this.multilineWidth(msg) + 24;
        // Each text line takes 16 px. A message with one '\n' gets a 64 px high box, 24 px wider
        // than its text.
        int boxHeight = 32 + (lineCount + 1) * 16;

        fillScreenRect(x, y, boxWidth, boxHeight, Color.argb(176,0,0,0));
        // The box bounds are kept so that updateNoticePopup can hit-test a tap against them.
        this.noticeBoxX = x;
        this.noticeBoxY = y;
        this.noticeBoxWidth = boxWidth;
        this.noticeBoxHeight = boxHeight;
        drawColoredText("ミニお知らせ", x + 8, y + 6, Color.rgb(255,255,0));
        drawColoredText(this.messages[this.messageIndex], x + 12, y + 24, Color.rgb(255,255,255));
        // Restores the caller's font size, which was switched to 12 above.
        display.setFontSize(val);
        this.noticePopupOpen = true;
    }

    private void drawLabeledButton(String text, String subText, int x, int y, int w, int h, int fontSize, boolean selected) {
        int savedSize = display.getFontSize();
        display.setFontSize(fontSize);
        int mainWidth = multilineWidth(text);
        drawPanel(x, y, w, h, selected);
        // Without a sub-label the text is centred. With one, the main text sits 8 px from the left
        // edge and the sub-label 8 px from the right edge.
        if (subText == null) {
            int textX = x + (w - mainWidth) / 2;
            int textY = y + (h - fontSize) / 2;
            if (selected) {
                drawColoredText(text, textX, textY, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedString(text, textX, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            int subWidth = multilineWidth(subText);
            if (selected) {
                int textY = y + (h - fontSize) / 2;
                drawColoredText(text, x + 8, textY, Color.rgb(0, 0, 0));
                drawColoredText(subText, x + w - subWidth - 8, textY, Color.rgb(0, 0, 0));
            } else {
                int textY = y + (h - fontSize) / 2;
                drawOutlinedString(text, x + 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedString(subText, x + w - subWidth - 8, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }
        display.setFontSize(savedSize);
    }

    private void fillScreenRect(int x, int y, int w, int h, int color) {
        display.setColor(color);
        display.fillRect(x, y, w, h);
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
        String target = replaceAll(url, "//pt.gamehouse.example/", "//android.gamehouse.example/app/");
        Uri uri = Uri.parse(target.equals("http://android.gamehouse.example/") || target.equals("https://android.gamehouse.example/")
                ? "https://gamehouse.example/" : target);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        activity.startActivity(intent);
    }

    private void setSoftKeys(String left, String right) {
        leftSoftLabel = left;
        this.rightSoftLabel = right;
        setSideLabel(1, left);
        setSideLabel(2, right);
        flushPendingDraws();
    }

    private void addSideArrowAt(int x, int y, int arrowColor, int direction, int offsetX, int offsetY) {
        boolean highlighted;
        if (!arrowsActive && !halfPadLayout && !shortPadLayout) {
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
                addArrowLabel(x + offsetX, y + offsetY - 7, 4, highlighted);
            }
        } else {
            addArrowLabel(x - 20 + offsetX, y + offsetY - 7, 3, highlighted);
        }
    }

    private void unusedHook() {
    }

    private void drawEntry(int id, boolean selected) {
        int index = this.findEntryIndex(id);
        if (index == -1) {
            Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.labelCount);
        } else {
            this.drawLabeledButton(this.labelText[index], this.labelSubText[index], this.labelX[index], this.labelY[index], this.labelWidth[index], this.labelHeight[index], this.labelFontHeight[index], selected);
        }
    }

    private void fillTextBackground(String text, int x, int y, int color) {
        display.setColor(color);
        display.fillRect(x, y, multilineWidth(text), display.getFontSize());
    }

    private boolean chancePercent(int percent) {
        // 0 never succeeds; 100 or more always does.
        return this.randomBelow(100) < percent;
    }

    /**
     * Any read failure is swallowed, so fields read before the failure keep their new values and
     * later ones keep what they held. The normalisation below still runs in every case.
     */
    private void loadConfig() {
        int switchValue = 1;
        DataInputStream stream = null;
        try {
            // The read order is the file layout: six ints, three x/y pad offset pairs, the model
            // string, 15 longs, then 50 ints. Changing the order breaks existing saves.
            stream = FileStore.openInput("config", 0);
            configOrient = stream.readInt();
            configFlags = stream.readInt();
            keepScreenOn = stream.readInt();
            launchCount = stream.readInt();
            lastLaunchDay = stream.readInt();
            noticeCounter = stream.readInt();
            for (int i = 0; i < 3; i++) {
                horizontalCurve[i] = stream.readInt();
                verticalCurve[i] = stream.readInt();
            }
            String kishu = stream.readUTF();
            for (int i = 0; i < 15; i++) {
                savedTimes[i] = stream.readLong();
            }
            for (int i = 0; i < 50; i++) {
                savedStats[i] = stream.readInt();
            }
            stream.close();
            Log.i("MyTrace", "andConfigOrient = " + configOrient + " kishu = " + kishu + " getConfigKishu() = " + getDeviceName());
            // a config saved on another device model loses its layout settings
            if (Build.VERSION.SDK_INT >= 23
                    && !kishu.equals("")
                    && !kishu.equals(getDeviceName())) {
                Log.i("MyTrace", "Init Config!");
                configOrient = 0;
                for (int i = 0; i < 3; i++) {
                    horizontalCurve[i] = 0;
                    verticalCurve[i] = 0;
                }
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e1) {}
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
        // Leaves keepScreenOn as 0 or 1 only: 5 becomes 1, while 0 and -3 become 0. toggleOption
        // flips bit 0 and relies on this.
        int value = keepScreenOn;
        if (value < 1) {
            switchValue = value;
        }
        keepScreenOn = switchValue;
        keepScreenOn = switchValue <= 0 ? 0 : switchValue;
        // A pad offset whose magnitude is over 16 is reset to 0, so 12 and -16 are kept but 17 and
        // -20 are cleared.
        for (int i = 0; i < 3; i++) {
            int[] offsetsX = horizontalCurve;
            int dx = offsetsX[i];
            if (dx <= 0) {
                dx = -dx;
            }
            if (dx > 16) {
                offsetsX[i] = 0;
            }
            int[] offsetsY = verticalCurve;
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
                int x = columnToX(col);
                int y = rowToY(row);
                // The column is compared with moveFromCol and the row with moveFromRow, so moveFromCol holds a
                // column index here.
                if (this.slideStep > 0 && col == moveFromCol && row == moveFromRow) {
                    // piece sliding towards its target, slideStep counts from 0 to 12
                    int targetX = columnToX(moveToCol);
                    int targetY = rowToY(moveToRow);
                    // The per-step offset is scaled by 100 to keep fractions. For 24 px of travel,
                    // stepX is 200 and step 6 gives 6 * 200 / 100 = 12 px. For 22 px, stepX is 183
                    // and step 12 gives 21 px.
                    int stepX = (targetX - x) * 100 / 12;
                    int stepY = (targetY - y) * 100 / 12;
                    int step = this.slideStep;
                    display.drawImage(komaImages[gameBoard[row][col]], x + stepX * step / 100, y + stepY * step / 100);
                } else {
                    int pieceId = gameBoard[row][col];
                    // Piece id 2 draws no sprite, but the marker overlay below is still drawn for
                    // that cell.
                    if (pieceId != 2) {
                        Sprite sprite;
                        // Bit 4 of cellMarkBits selects the dark icon over the selection highlight,
                        // and the highlight wins over the normal sprite.
                        if ((cellMarkBits[row][col] & 4) != 0) {
                            sprite = komaDarkImages[pieceId];
                        } else if (selectedCol == col && selectedRow == row) {
                            sprite = komaLightImages[pieceId];
                        } else {
                            sprite = komaImages[pieceId];
                        }
                        display.drawImage(sprite, x, y);
                    }
                    int markBits = cellMarkBits[row][col];
                    // Bit 2 draws an outlined square and takes precedence over bit 1's filled
                    // square.
                    if ((markBits & 2) != 0) {
                        drawRect(x + 8, y + 8, 5, 5, Color.rgb(255, 255, 0));
                    } else if ((markBits & 1) != 0) {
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

    /**
     * Loading stops at the first failure without reporting it, so later sprites and the music stay
     * unset. Both pages are still initialised.
     */
    private void loadImages() {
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
                komaLightImages[index] = komaLight.toImage();
                ImageResource komaDark = ImageLoader.loadImage("KomaD_" + i + ".gif");
                komaDark.decode();
                komaDarkImages[index] = komaDark.toImage();
            }
            ImageResource boardResource = ImageLoader.loadImage("Board.gif");
            boardResource.decode();
            backgroundImage = boardResource.toImage();
            ImageResource finger = ImageLoader.loadImage("Finger.gif");
            finger.decode();
            fingerImage = finger.toImage();
            SoundData music = ImageLoader.loadSound("Main.mld");
            music.decode();
            musicPlayer = SoundPlayer.getInstance(0);
            musicPlayer.setSound(music);
            musicPlayer.setLoop(true);
            updateMusic(true);
        } catch (Exception e) {
        }
        initPage(0);
        initPage(1);
    }

    private void setButtonEnabled(int button, boolean enabled) {
        // Buttons without a slot are ignored.
        int slot = findButtonIndex(button);
        if (slot >= 0) {
            slotEnabled[slot] = enabled;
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
        int option = menuKinds[index];
        switch (option) {
            case 0:
                configFlags ^= 1;
                // Zeroing the stored minute makes the next refreshClock redraw the clock even if
                // the minute has not changed.
                lastClockMinute = 0;
                optionLabels[index] = getClockLabel();
                drawClock((configFlags & 1) != 0);
                break;
            case 1:
                configFlags ^= 2;
                optionLabels[index] = getSubKeyLabel();
                break;
            case 2:
                configFlags ^= 4;
                optionLabels[index] = getSideLabel();
                break;
            case 3:
                // keepScreenOn is kept at 0 or 1 by loadConfig, so flipping bit 0 toggles it.
                keepScreenOn ^= 1;
                optionLabels[index] = getTerminalSettingLabel();
                break;
            case 4:
                configFlags ^= 0x1000;
                optionLabels[index] = getNavigationBarLabel();
                break;
            case 5:
                // Only raises the request here: the settings dialog (runQuitDialog) closes on it and
                // opens the touch-position adjustment.
                touchAdjustRequested = true;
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
        addItem(5, 146, layoutOffsetY + 244, -1, -1, false, "");
        addItem(6, 192, layoutOffsetY + 244, -1, -1, false, "");
        addItem(7, 4, layoutOffsetY + 244, -1, -1, false, "");
        addItem(8, 38, layoutOffsetY + 244, -1, -1, false, "");
        addItem(9, 72, layoutOffsetY + 244, -1, -1, false, "");
        addItem(10, 106, layoutOffsetY + 244, -1, -1, false, "");
        addItem(4, 170, layoutOffsetY + 296, -1, -1, true, "");
        addItem(20, 8, layoutOffsetY + 244, 38, 26, false, orientationLabel(configOrient));
        addItem(19, 48, layoutOffsetY + 244, 38, 26, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
        addItem(16, 88, layoutOffsetY + 244, 38, 26, false, getFlipLabel());
        addItem(0, 60, layoutOffsetY + 286, -1, -1, true, "");
        addItem(1, 60, layoutOffsetY + 326, -1, -1, true, "");
        addItem(2, 14, layoutOffsetY + 308, -1, -1, true, "");
        addItem(3, 106, layoutOffsetY + 308, -1, -1, true, "");
    }

    private void drawCenteredText(String text, int y, int color) {
        display.setColor(color);
        // Centres within a 240 px width. Text wider than that gets a negative x.
        drawMultiline(text, (kScreenW - multilineWidth(text)) / 2, y);
    }

    /**
     * Shows five stages per page. A stage whose first flag is 1 gets the new mark beside its
     * label.
     */
    private void drawStageMenu(int cursor, int page) {
        display.drawImage(titleImage, 0, 0);
        stageMenuShown = true;
        drawFrameLines(getLevelNames(page), 56, 102 - layoutOffset(68), cursor, 128, buildStageMask(page));
        int index = page * 5;
        if (!thirdLabelMode && !fourthLabelMode) {
            drawCenteredPlainText(page + 1 + "/3", 72);
        }
        drawCenteredString("(C)Example Works Ver.1.4", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        for (int row = 0; row < 5; row++) {
            // Only 11 stages exist, so the last page shows a single row and the guard keeps index
            // inside levelIds.
            if (index < 11) {
                int[][] flags = this.newMarkFlags;
                int stage = levelIds[index];
                if (flags[stage][0] == 1) {
                    int x = multilineWidth(levelNames[stage][0]) + 80;
                    // The mark follows the 16 px row spacing, starting at y 109 and placed 80 px
                    // right of the label width.
                    display.drawImage(newMarkImage, x, row * 16 + 109);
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
        loadSound(0, R.raw.se_hit);
        loadSound(1, R.raw.se_move);
        loadSound(2, R.raw.se_hold);
    }

    private void updateCursorPosition() {
        int index = cursorIndex;
        // Five columns per row, so index 12 gives column 2 and row 2. The anchor starts on the
        // same cell.
        int column = cursorCol = index % 5;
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
            int slot = findButtonIndex(button);
            // A single-line label no wider than 24 px keeps full size.
            if (slot >= 0 && slotLabels[slot].indexOf("\n") < 0 && multilineWidth(new String(slotLabels[slot])) <= 24) {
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
                drawClock(showClock);
            }
        }
    }

    private void drawTitle() {
        display.drawImage(titleImage, 0, 0);
        if (titleMenuOpen) {
            drawAutoWidthMenu(titleMenuItems, 108 - layoutOffset(68), titleCursor, new boolean[]{true, hasSavedGame, true, true, true, true});
        } else if (blinkOn) {
            drawCenteredString("TAP SCREEN!", 140, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
        drawCenteredString("(C)Example Works Ver.1.4", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        if (!thirdLabelMode && !fourthLabelMode) {
            drawLogo();
        }
    }

    // Old http addresses are moved to https; query URLs get the app's extra parameters.
    private byte[] download(String url) {
        String fixedUrl = replaceAll(replaceAll(url, "http://android.publisher.example/", "https://publisher.example/sp/android/"), "http://publisher.example/",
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
            byte[] data = readAll(inputStream);
            inputStream.close();
            connection.disconnect();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private String formatValue(int row, int col) {
        return formatScore(row, rankScores[row][col]);
    }

    /**
     * The read order fixes the file layout, so any change must keep the writer in the same order.
     * If a read fails, every field read before it keeps its new value and the rest keep their old
     * ones.
     */
    private void loadState() {
        DataInputStream stream = null;
        try {
            int i = 0;
            stream = FileStore.openInput("0", 0);
            saveFormatVersion = stream.readByte();
            rankingFormatVersion = stream.readByte();
            savedGameFormatVersion = stream.readByte();
            spareHeaderByte = stream.readByte();
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 10; col++) {
                    rankScores[row][col] = stream.readInt();
                }
                bestScores[row] = stream.readInt();
                rankingIds[row] = stream.readInt();
            }
            musicLevel = stream.readInt();
            effectLevel = stream.readInt();
            playMode = stream.readInt();
            levelId = stream.readInt();
            // These reads only skip reserved ints to keep later fields aligned. The values are
            // overwritten.
            reservedInt = stream.readInt();
            reservedInt = stream.readInt();
            reservedInt = stream.readInt();
            reservedInt = stream.readInt();
            hasSavedGame = stream.readBoolean();
            moveLimitEnabled = stream.readBoolean();
            reservedFlag = stream.readBoolean();
            reservedFlag = stream.readBoolean();
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    gameBoard[row][col] = stream.readInt();
                    cellMarkBits[row][col] = stream.readInt();
                    // cellBytes is read per cell with the step innermost, while boardHistory
                    // below is read step by step. Swapping either loop order would misplace every
                    // byte.
                    for (int step = 0; step < 100; step++) {
                        cellBytes[step][row][col] = stream.readByte();
                    }
                }
            }
            for (int step = 0; step < 100; step++) {
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 5; col++) {
                        boardHistory[step][row][col] = stream.readByte();
                    }
                }
                moveFromX[step] = stream.readByte();
                moveFromY[step] = stream.readByte();
                moveToX[step] = stream.readByte();
                moveToY[step] = stream.readByte();
            }
            savedStateCount = stream.readInt();
            for (int row = 0; row < 30; row++) {
                wins[row] = stream.readInt();
                losses[row] = stream.readInt();
            }
            cursorCol = stream.readInt();
            cursorRow = stream.readInt();
            turn = stream.readInt();
            snapshotCount = stream.readInt();
            moveNumber = stream.readInt();
            roundCount = stream.readInt();
            cpuLevel[0] = stream.readInt();
            cpuLevel[1] = stream.readInt();
            forcedFromMove = stream.readInt();
            reservedInt = stream.readInt();
            reservedInt = stream.readInt();
            reservedInt = stream.readInt();
            playersCustomized = stream.readBoolean();
            computerPlayer[0] = stream.readBoolean();
            computerPlayer[1] = stream.readBoolean();
            undoUsed = stream.readBoolean();
            forcedMode = stream.readBoolean();
            reservedFlag = stream.readBoolean();
            lastFetchMonth = stream.readInt();
            nextFetchMonth = stream.readInt();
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
        int index = findButtonIndex(slot);
        boolean changed = false;
        if (index < 0) {
            return false;
        }
        if (!text.equals("")) {
            if (slotEnabled[index] && text.equals(slotLabels[index].toString())) {
                changed = false;
            } else {
                changed = true;
            }
            setButtonEnabled(slot, true);
            setSlotText(slot, text);
        } else {
            changed = slotEnabled[index];
            setButtonEnabled(slot, false);
        }
        return changed;
    }

    private int lookupSlot(int targetIndex) {
        return -1;
    }

    private void drawClock(boolean showClock) {
        if (isPortrait) {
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
            display.beginPartial();
            // The clock strip is cleared first, so passing false just erases the clock.
            display.drawRegion(andYBase2Image, kScreenW, 0, 0, 0, rightStripWidth, 14);
            if (showClock) {
                // The text starts half of (rightStripWidth - 30) into the strip, which centres a 30-pixel
                // span.
                drawOutlinedString(clockMasked ? "*LMW*" : timeStr, kScreenW + (rightStripWidth - 30) / 2, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
            display.endPartial();
        }
    }

    private void drawOptionsMenu() {
        drawDarkBackground();
        drawCenteredMessage("オプション", 15);
        drawOptionRow("音楽", padLeftSpaces(musicLevel, 4),
                "音楽を鳴らすかと、鳴らす場合の音量設定です。",
                0);
        drawOptionRow("効果音", padLeftSpaces(effectLevel, 4),
                "効果音の音量設定です。",
                1);
        drawOptionRow("77手上限", moveLimitEnabled ? "  入" : "  切",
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


    private void addItem(int kind, int x, int y, int width, int height, boolean enabled, String label) {
        // A null label adds nothing, while an empty label still registers a slot.
        if (label == null) {
            return;
        }
        String itemLabel = label;
        int[] offset = getAreaOffset(kind, x, y);
        boolean[] flip = new boolean[1];
        int actualKind = kind;
        int actualX = x + offset[0];
        int actualY = y + offset[1];
        actualX = adjustAreaX(actualKind, actualX, actualY, flip);
        if (isPortrait && padMirrored && !flip[0]) {
            int w;
            Sprite image = padButtonImage(actualKind);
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
            int reverseX = kScreenW - (actualX + w);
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
        int index = findButtonIndex(actualKind);
        int outW = width;
        int outH = height;
        if (outW == -1 || outH == -1) {
            Sprite btnImage = padButtonImage(actualKind);
            outW = btnImage.getWidth();
            // Only half the image height is used as the button height.
            outH = btnImage.getHeight() / 2;
        }
        boolean newItem = false;
        // A kind that has no slot yet is appended at touchAreaCount. The counter is raised only after
        // all arrays for that slot are filled.
        if (index == -1) {
            index = touchAreaCount;
            newItem = true;
        }
        // These four arrays keep the position and size before screen scaling. The scaled copies
        // are stored separately below.
        buttonX[index] = actualX;
        buttonY[index] = actualY;
        buttonWidth[index] = outW;
        buttonHeight[index] = outH;
        // scale the stored layout to the current screen
        if (!isPortrait && isScaledLayout()) {
            if (actualX < 200) {
                actualX = actualX * scalePercent() / 100;
            } else {
                // Points at or past x 200 keep their distance from the right edge of a 400-wide
                // layout, scaled by the percentage. For example, viewWidth 400, x 300 and 150
                // percent give 400 - 100 * 150 / 100 = 250.
                actualX = viewWidth - (viewWidth - (actualX - (400 - viewWidth))) * scalePercent() / 100;
            }
        }
        int drawX = isScaledLayout() && 21 <= actualKind && actualKind <= 30 ? actualX + 2 : actualX;
        actualY -= 132;
        // Y is scaled around row 132. For example, y 200 at 150 percent gives (200 - 132) * 150 /
        // 100 + 132 = 234.
        int drawY = actualY * scalePercent() / 100 + 132;
        int drawW = scaled(outW);
        int drawH = scaled(outH);
        areaX[index] = drawX;
        areaY[index] = drawY;
        areaWidth[index] = drawW;
        areaHeight[index] = drawH;
        areaIds[index] = actualKind;
        slotEnabled[index] = enabled;
        slotLabels[index] = new StringBuffer(itemLabel);
        if (newItem) {
            touchAreaCount++;
        }
    }

    private boolean isLocked(int targetIndex) {
        return false;
    }

    private void drawFrameLines(String[] lines, int x, int y, int cursor, int width, boolean[] enabled) {
        // The frame height is one text line per entry plus 11. For example, 3 lines at size 12
        // give 47.
        drawFrame(x, y, width, lines.length * getTextSize() + 11);
        drawMenu(lines, x, y, cursor, enabled);
    }

    private void drawOptionRow(String label, String value, String desc, int row) {
        // When touchLayoutExtra returns 0, the rows sit at y 36, 54 and 72.
        int y = 36 + row * (18 + touchLayoutExtra(10));
        drawColoredText(label, 40, y, Color.rgb(255, 255, 255));
        drawColoredText(value, 212, y, Color.rgb(255, 255, 255));
        if (row == 0) {
            clearMenuEntries();
        }
        addEntry(36, y, 180, 16 + touchLayoutExtra(10), row + 7, label, value);
        // The arrow and description are drawn only for the row equal to selectedOptionRow.
        if (selectedOptionRow == row) {
            y += 6;
            drawArrow(24, touchLayoutExtra(5) + y, Color.rgb(255, 255, 0), 1);
            drawCenteredTextWidth(desc, 166, Color.rgb(255, 255, 255), 200);
        }
    }

    private String getModeDescription(boolean forOrientation) {
        String s = "";
        if (forOrientation) {
            switch (configOrient) {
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
    private boolean checkUpdate(boolean startupCheck) {
        Calendar calendar = Calendar.getInstance();
        // The value is year * 100 + month. Calendar months start at 0, so 1 is added to give
        // months 1 to 12.
        int yearMonth = calendar.get(1) * 100 + calendar.get(2) + 1;
        if (yearMonth == lastFetchMonth && !forceMessageFetch) {
            return true;
        }
        // Skipping the fetch before nextFetchMonth applies only when startupCheck is set. A zero
        // nextFetchMonth never skips.
        if (yearMonth < nextFetchMonth && nextFetchMonth != 0 && startupCheck && !forceMessageFetch) {
            return true;
        }
        int i = 0;
        if (startupCheck) {
            display.setLayer(12);
            fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0, 0, 0));
            display.flushLayer();
        }
        // While the request runs, a black screen is drawn on layer 12 and restored afterwards, but
        // only when startupCheck is set.
        String[] lines = splitByChar('|', fetchText("http://info.example/common/getinfo.php?last=" + lastFetchMonth + "&app=Musashi&type=2"));
        if (startupCheck) {
            display.restoreLayer();
        }
        // The reply is '|'-separated: "OK", the next nextFetchMonth, then the 20 messages. That makes
        // at least 22 fields.
        if (lines[0].equals("OK")) {
            while (i < 20) {
                messages[i] = lines[i + 2];
                i++;
            }
            // Only a successful reply advances lastFetchMonth, so a failed fetch is tried again on
            // the next call.
            lastFetchMonth = yearMonth;
            nextFetchMonth = parseLeadingNumber(lines[1]);
            saveState();
            return true;
        }
        return false;
    }

    /**
     * Fills menuKinds from index 0 and leaves the entry count in menuKindCount. Kind 0 needs
     * !isPortrait and kinds 1 and 2 need isPortrait, so at most one of them is added.
     */
    private void buildMenuKinds() {
        menuKindCount = 0;
        if (!isPortrait) {
            menuKinds[menuKindCount++] = 0;
        }
        if (!isPortrait || enhancedMode || optionOneHidden || optionOneBlocked || (configFlags & 1024) == 0) {
            if (isPortrait && enhancedMode && (configFlags & 1024) != 0) {
                menuKinds[menuKindCount++] = 2;
            }
        } else {
            menuKinds[menuKindCount++] = 1;
        }
        // Kinds 3 to 6 are always appended, so the count is 4 or 5.
        menuKinds[menuKindCount++] = 3;
        menuKinds[menuKindCount++] = 4;
        menuKinds[menuKindCount++] = 5;
        menuKinds[menuKindCount++] = 6;
    }

    private void spareHook() {}

    private int findIndex(int targetIndex) {
        return -1;
    }

    private void drawMenuArrow(int x, int y) {
        display.drawRegion(menuArrowImage, x, y, 0, 0, 11, 11);
    }

    private void drawAll() {
        clearGameArea();
        drawBackground();
        drawPlayerStatus();
        drawBoard();
    }

    private String getDeviceName() {
        return Build.PRODUCT + " " + Build.MODEL;
    }

    /**
     * Returns the width of the widest '\n'-separated line. A string without a newline is measured
     * whole.
     */
    private int maxLineWidth(String str) {
        int widest;
        int maxWidth = 0;
        int start = 0;
        while (true) {
            int newline = str.indexOf(10, start);
            if (newline == -1) {
                break;
            }
            int width = display.stringWidth(str.substring(start, newline));
            if (width >= maxWidth) {
                maxWidth = width;
            }
            start = newline + 1;
        }
        int lastWidth = display.stringWidth(str.substring(start));
        if (lastWidth >= maxWidth) {
            widest = lastWidth;
        } else {
            widest = maxWidth;
        }
        return widest;
    }

    private void layoutDpad(int x, int y) {
        int[] offset = getAreaOffset(-1, x, y);
        // With this set, a mirrored layout shifts kinds 0 and 1 a further 12 pixels right.
        bonusEnabled2 = true;
        dpadOriginX = offset[0] + x;
        scrollOffset = offset[1] + y;
        selectedIndex = scaled(88);
        cursorStep = scaled(88);
        if (isPortrait && padMirrored) {
            // The pad origin is mirrored in the same 240-wide area as its buttons.
            dpadOriginX = kScreenW - (dpadOriginX + 94);
        }
        addItem(0, x + 34, y, 20, 38, true, "");
        addItem(1, x + 34, y + 50, 20, 38, true, "");
        addItem(2, x, y + 34, 38, 26, true, "");
        addItem(3, x + 50, y + 34, 38, 26, true, "");
    }

    private void setSlotText(int slot, String text) {
        int targetIdx = findButtonIndex(slot);
        if (targetIdx >= 0) {
            slotLabels[targetIdx] = new StringBuffer(text);
        }
    }

    private int identity(int n) {
        return n;
    }

    private void drawMenuBoxDefault(String[] lines, int x, int y) {
        drawFrameLines(lines, x, y, -1, maxTextWidth(lines) + 36, null);
    }

    private void drawGameMenu() {
        setSoftKeys("", "戻る");
        drawMenu(gameMenuItems, itemIndex);
    }

    private String getNavigationBarLabel() {
        if ((configFlags & 4096) != 0) {
            return "表示無し";
        }
        return "有り";
    }

    /**
     * Returns 0 for moveNumber 0 or 1. At move 2, it returns 0 when only computerPlayer[0] is set and
     * 1 when only computerPlayer[1] is set. At later moves, it returns 1 when exactly one is set.
     * When both flags match, it returns 2.
     */
    private int getUndoKind() {
        if (moveNumber > 1) {
            switch (moveNumber) {
                case 2:
                    if (!computerPlayer[0] || computerPlayer[1]) {
                        return (computerPlayer[0] == computerPlayer[1]) ? 2 : 1;
                    }
                    return 0;
                default:
                    boolean musashiIsComputer = computerPlayer[0];
                    return (musashiIsComputer && computerPlayer[1]) ? 2 : (!(musashiIsComputer || computerPlayer[1])) ? 2 : 1;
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
                boolean isSpace = true;
                if (str.charAt(start) != ' ' && str.charAt(start) != 12288) {
                    isSpace = false;
                }
                if (isSpace) {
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

    private void setSoftKeysWithUndo(String text) {
        String status;
        switch (getUndoKind()) {
            case 0:
                status = "";
                break;
            case 1:
                status = "待った";
                break;
            case 2:
                status = "1手戻";
                break;
            // getUndoKind only yields 0 to 2, so no message is set only if that changes.
            default:
                return;
        }
        setSoftKeys(status, text);
    }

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
            if (maxWidth <= display.stringWidth(labels[i])) {
                maxWidth = display.stringWidth(labels[i]);
            }
        }
        // The box is the widest label plus 36, centred on the 240-pixel screen. A widest label of
        // 100 gives a 136-wide box at x = 52.
        int boxWidth = maxWidth + 36;
        drawFrameLines(labels, (kScreenW - boxWidth) / 2, top, cursor, boxWidth, enabled);
    }

    private void drawCursor() {
        // The board is redrawn even while shortPadLayout suppresses drawing the cursor.
        drawAll();
        if (shortPadLayout) {
            return;
        }
        display.drawImage(fingerImage, columnToX(cursorCol)+10, rowToY(cursorRow)+16);
    }

    private String getTerminalSettingLabel() {
        return keepScreenOn == 0 ? "端末設定" : "しない";
    }

    private int getListTop() {
        if (isCompactLayout()) {
            return 83;
        }
        return 100;
    }

    private void setTimer(int index, int value, boolean repeats) {
        timerStart[index] = value;
        timerRepeats[index] = repeats;
    }

    /**
     * Stores the 7x5 gameBoard and cellMarkBits into slot snapshotCount of cellBytes, then advances
     * snapshotCount, so each call fills the next slot.
     */
    private void saveBoardSnapshot() {
        for (int yi = 0; yi < 7; yi++) {
            for (int xi = 0; xi < 5; xi++) {
                cellBytes[snapshotCount][yi][xi] = (byte) gameBoard[yi][xi];  // 盤面
                // Each snapshot byte packs three fields: the board value in the low bits, the mark
                // shifted into the high nibble, and 0x08 when turn is 0. For example, board 2,
                // mark 2 and turn 0 give 0x02 | 0x20 | 0x08 = 0x2A. Board values of 8 or more
                // would collide with the 0x08 bit.
                cellBytes[snapshotCount][yi][xi] |= (byte) (cellMarkBits[yi][xi] << 4);  // マーク
                cellBytes[snapshotCount][yi][xi] |= (turn == 0 ? 0x08 : 0x00);  // 手番
            }
        }
        snapshotCount++;
    }

    private String getLabel(int index, String label) {
        return label;
    }

    private void drawMessageBox(String message, int width) {
        int left = (kScreenW - width) / 2;
        int textWidth = width - 24;
        // Height is wrapped lines x 16 + 13. Three lines give 61, so top = 89. Text wraps 24
        // pixels narrower than the box.
        int height = countChar(wrapText(message, textWidth), '\n') * 16 + 13;
        int top = (240 - height) / 2;
        drawFrame(left, top, width, height);
        drawCenteredText(wrapText(message, textWidth), top + 8, Color.rgb(255, 255, 255));
    }

    private void drawPlayerStatus() {
        // Indexes 0 and 1 of computerPlayer are the two sides. turn is used as the side index,
        // so it must be 0 or 1 (0 = 武蔵).
        String musashiStatus = computerPlayer[0] ? "LV" + cpuLevel[0]
                : "YOU";
        String catcherStatus = computerPlayer[1] ? "LV" + cpuLevel[1]
                : "YOU";
        String turnLabelBase = (computerPlayer[turn] ? "AI" : "あなた");
        String statusText;

        if (gameState == 104) {
            statusText = "ゲーム終了";
        } else if (computerPlayer[turn] && !flashing3 && !moveInProgress) {
            String extra = "";
            if (!shortPadLayout && !halfPadLayout) {
                extra = "決定で\nAI開始";
            } else {
                extra = "画面タップ\nでAI開始\n";
            }
            extra += (turn == 0 ? "\n(武蔵)" : "\n(捕り手)");
            statusText = extra;
        } else {
            if (!computerPlayer[0] && !computerPlayer[1]) {
                turnLabelBase = (turn == 0 ? "武蔵" : "捕り手");
            }

            if ((computerPlayer[0] || computerPlayer[1])) {
                if (!computerPlayer[turn]) {
                    turnLabelBase += "\n";
                }
                turnLabelBase += (turn == 0 ? "(武蔵)" : "(捕り手)");
            }
            statusText = turnLabelBase + "\nの手番";
        }
        drawOutlinedString(musashiStatus, 8, 8, Color.rgb(136, 136, 255), Color.rgb(0, 0, 0));
        drawOutlinedString("-", 28, 8, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawOutlinedString(catcherStatus, 36, 8, Color.rgb(255, 136, 136), Color.rgb(0, 0, 0));
        drawColoredText(statusText, 8, 30, Color.rgb(0, 0, 0));
        display.setFontSize(24);
        drawColoredText("" + countCatchers(), 31, 193, Color.rgb(0xAA, 0x22, 0x22));
        display.setFontSize(12);
        drawColoredText("捕：", 8, 204, Color.rgb(0xAA, 0x22, 0x22));
        // "人" is shifted right when the count has two digits.
        drawColoredText("人", (countCatchers() >= 10 ? 56 : 44), 204, Color.rgb(0xAA, 0x22, 0x22));
        drawColoredText(moveNumber + "手目", 8, 220, Color.rgb(0x11, 0x55, 0x11));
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
        int mask = neighborMask[musashiRow][musashiCol];
        int count = 0;
        threatLineCount = 0;
        if ((mask & 1) != 0 && board[musashiRow][musashiCol - 1] == 2 && checkCaptureAt(musashiCol - 1, musashiRow)) {
            count++;
        }
        if ((mask & 2) != 0 && board[musashiRow - 1][musashiCol - 1] == 2 && checkCaptureAt(musashiCol - 1, musashiRow - 1)) {
            count++;
        }
        if ((mask & 4) != 0 && board[musashiRow - 1][musashiCol] == 2 && checkCaptureAt(musashiCol, musashiRow - 1)) {
            count++;
        }
        if ((mask & 8) != 0 && board[musashiRow - 1][musashiCol + 1] == 2 && checkCaptureAt(musashiCol + 1, musashiRow - 1)) {
            count++;
        }
        if ((mask & 0x10) != 0 && board[musashiRow][musashiCol + 1] == 2 && checkCaptureAt(musashiCol + 1, musashiRow)) {
            count++;
        }
        if ((mask & 0x20) != 0 && board[musashiRow + 1][musashiCol + 1] == 2 && checkCaptureAt(musashiCol + 1, musashiRow + 1)) {
            count++;
        }
        if ((mask & 0x40) != 0 && board[musashiRow + 1][musashiCol] == 2 && checkCaptureAt(musashiCol, musashiRow + 1)) {
            count++;
        }
        if ((mask & 0x80) != 0 && board[musashiRow + 1][musashiCol - 1] == 2 && checkCaptureAt(musashiCol - 1, musashiRow + 1)) {
            count++;
        }
        return count;
    }

    /**
     * The board is rebuilt from gameBoard, and Musashi's position is recovered from the cell
     * holding 0. If several cells hold 0, the last one in row-major order wins. If none does,
     * musashiCol and musashiRow keep their previous values.
     */
    private void restoreBoard() {
        catcherCount = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                board[row][col] = gameBoard[row][col];
                int piece = gameBoard[row][col];
                if (piece == 0) {
                    musashiCol = col;
                    musashiRow = row;
                } else if (piece == 1) {
                    catcherCount++;
                }
            }
        }
        turnCount = moveNumber;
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
        drawStageMenu(cursorX, cursorY);
    }

    private String getSubKeyLabel() {
        return (configFlags & 2) != 0 ? "しない" : "する";
    }

    private int countTargetCells() {
        int count = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if (board[row][col] == 2) {
                    // Only cells holding 2 whose state is in 1..5 are counted.
                    int state = pieceStates[row][col];
                    if (1 <= state && state <= 5 && checkCaptureAt(col, row)) {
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
        int mask = neighborMask[row][col];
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

    private int getAreaKey(int index) {
        return 1;
    }

    private void drawCenteredMenu(String[] labels, int cursor, boolean[] enabled) {
        // Menu height is rows x text size + 11, centred vertically. Four rows at size 12 give 59,
        // so top = (240 - 59) / 2 = 90.
        drawAutoWidthMenu(labels, (240 - (labels.length * getTextSize() + 11)) / 2, cursor, enabled);
    }

    private void drawBestRankingContent() {
        drawDarkBackground();
        showTitle("ベスト５（" + levelNames[levelIds[rankCategory]][0] + "）", 12);
        display.setColor(Color.rgb(255, 255, 255));
        drawMultiline("1位", 40, 38);
        drawStringRight(formatValue(score, 0), 200, 38);
        drawMultiline("2位", 40, 54);
        drawStringRight(formatValue(score, 1), 200, 54);
        drawMultiline("3位", 40, 70);
        drawStringRight(formatValue(score, 2), 200, 70);
        drawMultiline("4位", 40, 86);
        drawStringRight(formatValue(score, 3), 200, 86);
        drawMultiline("5位", 40, 102);
        drawStringRight(formatValue(score, 4), 200, 102);

        switch (gameState) {
            case 5:
                if (blinkOn) {
                    String text;
                    if (canRegister) {
                        text = "ネットランキング登録可能";
                    } else {
                        text = "ネットランキング見れます";
                    }
                    drawCenteredString(text, 142, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));

                    int rankIndex = newRankPosition - 1;
                    // The new rank is highlighted only for ranks 1 to 5, and only while the mode
                    // it was earned in is shown. Rows are 16 apart from y = 38, so rank 3 is at
                    // 70.
                    if (1 <= newRankPosition && newRankPosition <= 5 && rankedMode == rankCategory) {
                        int lineY = rankIndex * 16 + 38;
                        drawOutlinedString(newRankPosition + "位", 40, lineY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawOutlinedTextRight(formatValue(score, rankIndex), 200, lineY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawCenteredText("ランキングIN!", 128, Color.rgb(255, 0, 0));
                    }
                }
                break;
            case 7:
                if (rankMode == -1) {
                    drawCenteredText("エラー", 138, Color.rgb(255, 0, 0));
                    drawCenteredTextWidth("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性があります。\n",
                            160, Color.rgb(255, 255, 255), 196);
                } else {
                    if (rankMode == 1) {
                        drawCenteredText("ネットランキング", 118, Color.rgb(255, 255, 255));
                        drawCenteredPlainText(netRankPosition + "位" + (rankIsLowerBound ? "以下" : "") + "です", 136);
                        drawCenteredPlainText("最新100人中" + recentRank + "位", 220);
                    } else {
                        drawCenteredText("ネットランキング", 132, Color.rgb(255, 255, 255));
                    }
                    drawMultiline("1位", 40, 152);
                    drawStringRight(formatScore(score, netFirstScore), 200, 152);
                    drawMultiline("2位", 40, 168);
                    drawStringRight(formatScore(score, netSecondScore), 200, 168);
                    drawMultiline("3位", 40, 184);
                    drawStringRight(formatScore(score, netThirdScore), 200, 184);
                    drawCenteredPlainText("登録者数 " + netRegistrantCount + "人", 206);

                    // 点滅部分
                    if (rankMode == 1 && blinkOn && 1 <= netRankPosition && netRankPosition <= 3) {
                        switch (netRankPosition) {
                            case 1:
                                drawOutlinedString("1位", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                drawOutlinedTextRight(formatScore(score, netFirstScore), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                break;
                            case 2:
                                drawOutlinedString("2位", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                drawOutlinedTextRight(formatScore(score, netSecondScore), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                break;
                            case 3:
                                drawOutlinedString("3位", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                drawOutlinedTextRight(formatScore(score, netThirdScore), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                                break;
                        }
                    }
                }
                break;
        }
    }

    private String getClockLabel() {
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
        int x = toViewX(rawX);
        int y = toViewY(rawY);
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
        boolean inside = x >= 0 && x <= kScreenW && (!clamp || y >= 0 && y <= 240);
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
        if (handleScreenTap(touchX[pointer], touchY[pointer], inside)) {
            return;
        }
        if (!dragLocked && !popupShown && !autoPlay && pointer == 0 && handleBoardTap(touchX[pointer], touchY[pointer], inside)) {
            return;
        }
        if (isSoftKeyArea(x, y) && inside) {
            onSoftKey(1);
            softKeyTapped = true;
        } else if (gameState != -4 || clampToScreen || x >= 0 && kScreenW > x) {
            pointerReleased[pointer] = false;
            pointerTracking[pointer] = true;
            handleTouchDown(touchX[pointer], touchY[pointer], pointer);
        }
    }

    private void markCell(int col, int row) {
        if (col >= 0 && row >= 0 && col < 5 && row < 7) {
            // Only cells whose gameBoard value is 2 are marked. OR-ing in bit value 2 means
            // marking the same cell twice changes nothing and leaves other mark bits intact.
            if (gameBoard[row][col] != 2) {
                return;
            }
            cellMarkBits[row][col] |= 2;
        }
    }

    public void onPadEvent(int event, int code) {
        // Each event starts with no redraw pending. Events 0 and 3 force one, and onTimerTick may
        // set one. Event 0 also records the key in repeatingKey and restarts the repeat counter.
        eventNeedsRedraw = false;
        switch (event) {
            case 0:
                eventNeedsRedraw = true;
                keyRepeatTicks = 0;
                repeatingKey = code;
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
                eventNeedsRedraw = true;
                break;
        }
        if (eventNeedsRedraw) {
            drawScene();
            needsRedraw = false;
        }
    }

    public void onNetworkReply(int requestCode, String data) {
        if (requestCode == 2 || requestCode == 1) {
            rankingComment = data;

            if (!data.equals("")) {
                gameState = 8;
            } else {
                gameState = 10;
                registrationResult = 0;
            }

            drawScene();
        }
    }

    // 0.5秒ごとに確認し、約24時間経過したら終了する
    public void watchIdle() {
        int count = 0;
        while (Musashi.running) {
            if (count++ >= 172800) {
                stopGame();
                break;
            }
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
        }
    }

    public void onTimerTick(int key) {
        if (key == 0) {
            // keyLockTicks stops at 0 and never goes negative.
            if (keyLockTicks > 0) {
                keyLockTicks--;
            }

            if (canContinue()) {
                switch (repeatingKey) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // keyRepeatTicks counts ticks while the key stored in repeatingKey stays set in the
                        // bit mask (1 << repeatingKey). The key repeats on tick 3 and on every tick from
                        // 5 onward, which gives a short pause before fast repeat.
                        int pressed = pollHeldKeys();
                        if ((pressed & 1 << repeatingKey) != 0) {
                            keyRepeatTicks++;// 同じキーが押され続けている
                            if (keyRepeatTicks == 3 || keyRepeatTicks >= 5) {
                                eventNeedsRedraw = true; // 再描画要求
                                handleKey(repeatingKey); // キーリピートとして処理
                            }
                        } else {// キーが離された
                            keyRepeatTicks = 0;
                        }
                        break;
                }
            }

            // blinkTicks is used here as a tick counter. The blink state flips on ticks 0, 5, 10,
            // and so on. Only the listed states ask for a redraw.
            if ((blinkTicks++ % 5) == 0) {// 5回に1回
                blinkOn ^= true; // 点滅状態を切り替え、一部の画面では再描画要求
                switch (gameState) {
                    case 0:
                    case 7:
                    case 4:
                    case 5:
                        eventNeedsRedraw = true;
                        break;
                }
            }
        } else {
            onRedrawTimerTick(key);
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

    /**
     * ゲーム状態に応じて画面を描画します。<br>
     */
    public void drawScene() {
        this.display.lock();
        this.display.setFontSize(12);
        switch (this.gameState) {
            // When the update check fails on the variant, an error is shown and the state becomes
            // -3. Otherwise the screen is cleared, the title prepared, and the frame pushed with
            // unlock/lock. Then control falls through into case 0 so the title draws in the same
            // pass.
            case -2: {
                // Each colour is written as a hex RGB split into channels (>>16, >>8 & 0xff, &
                // 0xff). For example, 0xffffff gives 255, 255, 255.
                fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0x000000>>16, 0x000000>>8&0xff, 0x000000&0xff));
                if (!checkUpdate(true)) {
                    if (this.isVariant) {
                        fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0x000000>>16, 0x000000>>8&0xff, 0x000000&0xff));
                        drawColoredText("通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。", 15, 76, Color.rgb(0xffffff>>16, 0xffffff>>8&0xff, 0xffffff&0xff));
                        this.gameState = -3;
                        break;
                    }
                }
                fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0x000000>>16, 0x000000>>8&0xff, 0x000000&0xff));
                prepareTitle();
                this.scrollSampleX = 0;
                this.display.unlock();
                this.display.lock();
                this.gameState = 0;
            }

            case 0: {
                setSideLabel(1, "");
                setSideLabel(2, "終了");
                flushPendingDraws();
            	drawTitle();
                break;
            }
            case 13: {
                setSideLabel(1, "");
                setSideLabel(2, "戻る");
                flushPendingDraws();
                drawOptionsMenu();
                break;
            }
            // Falls through into case 7 so the ranking is drawn right after connecting.
            case 6: {
                showConnecting();
                fetchRanking(canRegister ? rankScores[rankCategory][0] : -1, rankCategory);
                this.gameState = 7;

            }
            case 7: {
                setSideLabel(1, "");
                setSideLabel(2, "戻る");
                flushPendingDraws();
                drawBestRankingContent();
                break;
            }
            case 14: {
                setSideLabel(1, "");
                setSideLabel(2, "戻る");
                flushPendingDraws();
                switch (this.dialogChoice) {
                    case 0: {
                        String label;
                        int wrapWidth;
                        if (this.canRegister) {
                            label = "ネットランキングに登録(通信)しますか？ ※スコアはのネットでのランキングとして使用されます。";
                        } else {
                            label = "ネットランキングを表示(通信)しますか？";
                        }
                        wrapWidth = 212;

                        showLabel(label, wrapWidth, this.yesChosen);

                        break;
                    }
                    case 1: {
                        String label;
                        int wrapWidth;
                        label = "上位なのでコメント残せます。コメント残しますか？\n(20文字以内 絵文字不可)";
                        wrapWidth = 220;

                        showLabel(label, wrapWidth, this.yesChosen);

                        break;
                    }
                    case 2: {
                        String label;
                        int wrapWidth;
                        label = "セーブ中データが消えますが本当に良いですか？";
                        wrapWidth = 180;

                        showLabel(label, wrapWidth, this.yesChosen);

                        break;
                    }
                }
                break;
            }
            case 5: {
                // Registering is offered only when bestScores[rankCategory] is below
                // rankScores[rankCategory][0]. Otherwise the left key only displays the ranking.
                this.canRegister = this.bestScores[this.rankCategory] < this.rankScores[this.rankCategory][0];
                setSideLabel(1, this.canRegister ? "登録" : "表示");
                setSideLabel(2, "戻る");
                drawBestRankingContent();
                break;
            }
            // Falls through into case 10 so the result shows at once. registrationResult is 1 on success
            // and -1 on failure; 0 displays as not registered.
            case 8: {
                setSideLabel(1, "");
                setSideLabel(2, "");
                flushPendingDraws();

				showConnecting();

				String str = this.rankingComment;
				int topScore = this.rankScores[this.rankCategory][0];
				int netRank = this.netRankPosition;
				int rankIdx = this.rankCategory;

				if (submitRanking(topScore, netRank, str, rankIdx)){
					this.registrationResult = 1;
				}else
					this.registrationResult = -1;

                this.gameState = 10;
            }
            case 10: {
                setSideLabel(1, "");
                setSideLabel(2, "");
                flushPendingDraws();
                String text;
                switch (this.registrationResult) {
                    case -1:{
                        text = "登録できませんでした";
                    	drawMessageBox(text, 200);
                        break;
                    }
                    case 0:{
                        text = "登録しませんでした";
                    	drawMessageBox(text, 200);
                        break;
                    }
                    case 1:{
                        text = "登録しました";
                    	drawMessageBox(text, 200);
                        break;
                    }
                }

                break;
            }
            case 2:
                setSideLabel(1, "");
                setSideLabel(2, "戻る");
                flushPendingDraws();
                drawCursorAtSelection();
                break;
            case 1:
                setSideLabel(1, "");
                setSideLabel(2, "戻る");
                flushPendingDraws();
                drawStageSelect();
                break;
            case 12:
                showHelp();
                break;
            default:{
            	drawOtherScenes();
            	break;
            }
        }
        // The notice of the layout (orientationNotice false) or orientation button stays on the screen
        // while its effectEndTime runs.
        if (this.effectEndTime != 0L) {
            drawMessageBox(getModeDescription(this.orientationNotice), 200);
        }
        // Every case draws inside one lock/unlock pair. Only case -2 unlocks and relocks partway.
        this.display.unlock();
    }



	public boolean canUseSound(){

		if (!Musashi.soundAvailable){
			return false;
		}
		// Sound is off whenever isPortrait is set. updateScreenLayout sets it for every
		// orientation other than 1.
		if (isPortrait){
			return false;
		}
		return true;
	}


	public void resumeAfterPause() {
        releasePointer(0);
        releasePointer(0);
        releasePointer(1);
        releasePointer(1);
        // State 101 adds 10000 to the score when the game resets.
        if (gameState == 101){
        	score = score + 10000;
        }
        scrollSpeedX = 0;
        updateMusic(true);

	}

    /**
     * 一定回数ごとに、前回から10分以上経っていれば全画面広告を表示し、閉じられるまで待ちます。<br>
     */
    void checkInterstitialAd() {
        int count = adInterCnt;
        boolean toDisp;
        // The ad is due on the 3rd call and every 6th after that (9, 15, 21 ...), counting calls
        // from adInterCnt 0. If less than 600000 ms (10 minutes) have passed since the last ad,
        // the method returns before adInterCnt++, so the counter stays on the due value and the
        // next call checks again.
        if (count + 1 != 3 && (count + 1 - 3) % 6 != 0) {
            toDisp = false;
        } else {
            Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = " + (System.currentTimeMillis() - andInterTimePrev));
            if (System.currentTimeMillis() - andInterTimePrev < 600000L) {
                return;
            }
            andInterTimePrev = System.currentTimeMillis();
            toDisp = true;
        }
        if (toDisp) {
            activity.showInterstitial();
            display.lock();
            fillScreenRect(0, 0, kScreenW, 240, Color.rgb(0, 0, 0));
            display.unlock();
            // Blocks this thread until the activity clears interstitialShowing, polling every 30
            // ms. The screen is blanked first so no stale frame shows behind the ad.
            while (Musashi.interstitialShowing) {
                sleepFor(30L);
            }
        }
        adInterCnt++;
        Log.i("MyTrace", "adInterCnt = " + adInterCnt + " todisp = " + toDisp);
    }

    public void pressKey(int key) {
        int index = identity(key);
        idleTime = 0L;
        if (index == -1) {
            return;
        }
        // Sets bit index in heldKeyBits. idleTime is reset even for keys that map to -1.
        heldKeyBits |= 1 << index;
        keyPressed[index] = true;
    }

    public void releaseKey(int key) {
        int index = identity(key);
        if (index == -1) {
            return;
        }
        // Clears only bit index. 0xffffffff ^ (1 << index) equals ~(1 << index); index 3 gives
        // 0xfffffff7. keyReleased queues the release for the main loop.
        heldKeyBits = (0xffffffff ^ 1 << index) & heldKeyBits;
        keyReleased[index] = true;
    }

    public void tapKey(int key) {
        pressKey(key);
        scheduleKeyRelease(key);
    }

    public void scheduleKeyRelease(int key) {
        int index = identity(key);
        // The release time is set to 100 ms from now.
        keyReleaseTimes[index] = System.currentTimeMillis() + 100L;
    }

    public void setActivity(Musashi musashi) {
        activity = musashi;
    }

    /**
     * 画面の向きと大きさから表示レイアウトのフラグを決めます。<br>
     */
    public void updateScreenLayout(int orient, int width, int height) {
        Log.i("MyTrace", "orient = " + orient + " width = " + width + " height = " + height);
        // Orientation 1 is landscape and any other value is portrait. Flag 0x200 (d-pad) takes
        // priority over 0x100 (rotated), which takes priority over 0x80 (wide). usePortraitLayout is
        // also set for rotated, or for portrait without fixedLayout and without 0x400, but never
        // with the d-pad layout.
        boolean portrait = orient != 1;
        isPortrait = clampToScreen = standardPad = portrait;
        boolean dpadLayout = portrait && (configFlags & 0x200) != 0;
        useDpadLayout = dpadLayout;
        boolean rotatedLayout = !dpadLayout && portrait && (configFlags & 0x100) != 0;
        useRotatedLayout = rotatedLayout;
        useWideLayout = portrait && !dpadLayout && !rotatedLayout && (configFlags & 0x80) != 0;
        usePortraitLayout = !dpadLayout && (orient == 1 || rotatedLayout || portrait && !rotatedLayout && !fixedLayout && (configFlags & 0x400) == 0);
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * アイドルループです。<br>
     */
    @Override
    public void run() {
        // Setup waits until gameThread is assigned, because the loop below runs only while it is
        // non-null.
        while (gameThread == null) {
            sleepFor(50);
        }

    	drawSplash();

        FileStore.create("0", 32000);

        resetGame();



        initGameData();

        if ((this.configFlags & CONFIG_AD_OFF) != 0) {
        	activity.applyScreenOption(true);
        }

        loadPadImages();

        loadImages();

        initSoundPool();

        loadState();
        registerOnScreenButtons();
        drawScene();



        int sleepTime = 35;
        while (gameThread != null) {
            long frameStart = System.currentTimeMillis();
            sleepFor(sleepTime);
            waitWhilePaused();

            // lastDrawnState holds the last state seen, so markDirty(1) fires once per state change.
            if (this.lastDrawnState != this.gameState) {
                this.lastDrawnState = this.gameState;
                this.display.markDirty(1);

            }
            refreshClock();
            updateLongPress();
            updateNoticePopup();
            // States 0 and -10399 read key states after updateMenuState, and every other state
            // reads them before. The two conditions exclude each other, so each frame reads once.
            if (this.gameState != 0 && this.gameState != -10399) {
                updateKeyStates();
            }



            updateSoftKeysPerFrame();
            updateMenuState();

            if (this.gameState == 0 || this.gameState == -10399) {
                updateKeyStates();
            }
            int n;
            n = 0;


            if (this.fireCooldown > 0) {
                this.fireCooldown--;
            }
            if (this.dialogResult != 0) {
                this.display.markDirty(3);
                onNetworkReply(this.dialogResult, this.dialogText);
                this.dialogResult = 0;
            }
            n = firstPressedKey();
            if (n != -1) {
                this.keyPressed[n] = false;
                // In the selection state, slots 22 and 23 act as 4 and 5.
                if (this.savedMenuState == this.gameState && this.menuStateSaved) {
                    if (n == 22) {
                        n = 4;
                    } else if (n == 23) {
                        n = 5;
                    }
                }
                int buttonCode = mapButtonCode(n);
                // During fireCooldown the press is still cleared from keyPressed, so it is dropped
                // rather than delayed.
                if (buttonCode != -1 && this.fireCooldown == 0) {

                    this.handlingKeyEvent = true;
                    sendPadEvent(0, buttonCode);
                    this.handlingKeyEvent = false;

                }
            }
            n = firstReleasedKey();
            if (n != -1) {
                this.keyReleased[n] = false;

                this.handlingKeyEvent = true;
                sendPadEvent(1, n);
                this.handlingKeyEvent = false;

            }
            // backQuitRequested sends pad event 3 (a redraw) and finishes, then sets redrawAfterQuit
            // so event 3 is sent again in the same frame. It is cleared again after it so a BACK
            // pressed while finishing does not ask again; while the question is up (dialogShown),
            // onKeyDown leaves it unset.
            if (this.backQuitRequested) {
                sendPadEvent(3, 0);
                finishProcessing();
                this.backQuitRequested = false;
                this.redrawAfterQuit = true;
            }
            if (this.redrawAfterQuit || this.sceneRedrawRequested) {

                this.redrawAfterQuit = false;
                this.sceneRedrawRequested = false;
                sendPadEvent(3, 0);
            }
            if (this.hasPendingRedraw) {
                this.hasPendingRedraw = false;
                flushPendingDraws();
                flushRedraws();
            }
            this.frameCleared = false;
            if (this.configChanged) {
                this.configChanged = false;
                saveConfig();
                onOrientationChanged(configOrient);
            }
            if (this.redrawButtonsOnResume) {
                this.redrawButtonsOnResume = false;
                synchronized (GameLock.lock) {
                    this.display.beginFrame();
                    drawButton(4, false);
                    drawButton(5, false);
                    drawButton(6, false);
                    this.display.endFrame();

                }
            }
            long afterDraw = System.currentTimeMillis();
            long elapsed = afterDraw - frameStart;
            n = 35;
            // Each slot timer counts down by the real time the frame took. Below 15 ms, a held
            // slot (timerRepeats) is clamped to at least -100 and reloaded by timerStart[i]. For
            // example, -130 becomes -100, and with timerStart 200 it becomes 100. A slot that is
            // not held is switched off instead.
            for (int i = 0; i < 7; i++) {
                if (this.timerRunning[i]) {
                    this.timerValue[i] = (int)(this.timerValue[i] - elapsed);
                    if (this.timerValue[i] < 15) {
                        if (this.timerRepeats[i]) {
                            if (this.timerValue[i] < -100) {
                                this.timerValue[i] = -100;
                            }
                            this.timerValue[i] = this.timerValue[i] + this.timerStart[i];
                        } else {
                            this.timerRunning[i] = false;
                        }

                        this.dispatchingTimerEvent = true;
                        sendPadEvent(2, i);
                        this.dispatchingTimerEvent = false;

                    }
                    n = n <= this.timerValue[i] ? n : this.timerValue[i];
                }

            }
            // The next sleep is the smallest remaining slot timer, kept within 15 to 35 ms. A
            // timer at 22 gives a 22 ms sleep, one at 8 gives 15, and no active slot gives 35.
            sleepTime = n < 15 ? 15 : n;
            long afterCheck = System.currentTimeMillis();
            long elapsed2 = afterCheck - afterDraw;
            // The time spent drawing slot cells is also taken off the timers, so a slow frame does
            // not lengthen them.
            for (int i = 0; i < 7; ++i) {
                if (!this.timerRunning[i]) continue;
                this.timerValue[i] = (int)(this.timerValue[i] - elapsed2);
            }
            expireTimers(afterCheck);
        }



    }


    /**
     * 端末のキーボード構成から画面の向きを決めます。<br>
     */
	public int detectOrientation() {
    	loadConfig();

        Configuration configuration = this.getResources().getConfiguration();
        int keyboardType = configuration.keyboard;
    	boolean orientUnset = false;
    	int savedOrient = this.configOrient;

    	if (this.configOrient == 0){
    		orientUnset = true;
    	}

        // Configuration.KEYBOARD_QWERTY (2), or a device with KEYCODE_BUTTON_START (108), picks
        // orientation 1. This only happens when no orientation was saved (configOrient 0).
        if ((keyboardType == 2 && !Musashi.ignoreKeyboard) ||
        		KeyCharacterMap.deviceHasKey(108)) {
        	if (this.configOrient == 0){
                Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
        		this.configOrient = 1;
        	}
        } else {
            // KEYBOARD_12KEY marks has10Key even when an orientation was already saved, because
            // the 0x200 check below depends on it.
            if (keyboardType == 3) {
          	  has10Key = true;
            	if (this.configOrient == 0){
            		this.configOrient = 2;
                	// NAVIGATION_DPAD on a 12-key device turns on the 0x200 layout flag.
                	if (configuration.navigation == 2){
                		configFlags |= 0x0200;
                		this.configOrient = 2;
                		}
                    Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
            		}
            } else {
            	if (this.configOrient == 0){
            		this.configOrient = 2;
                    Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
            	}
                  	  }
              	}


        // 前回向きが0かつ、今回向きが2または6のとき
        if (savedOrient == 0 &&
        		(this.configOrient == 2 || this.configOrient == 6)){
        	this.configFlags |= 0x0100;
        	}

        // 0x200 is kept only on 12-key devices, and 0x100 always overrides it. Change this order
        // and both layouts can end up enabled.
        if ((this.configFlags & 0x0200) != 0 && !has10Key){
       		this.configFlags &= (~0x0200);
        	}
        if ((this.configFlags & 0x0100) != 0){
        	this.configFlags &= (~0x0200);
        	}

        resetState(false);
        // The orientation is saved only on first detection, so a saved choice is never overwritten
        // here.
        if (orientUnset)
        	saveConfig();

    	// This ORs into the existing value and never clears it. The orientation goes in bits 16
    	// and up, and the flags in bits 5 to 11 (mask 0xfe0). For example, orientation 2 with
    	// flags 0x300 adds 0x20300.
    	this.savedStats[0] |= (this.configOrient<<0x10) | (this.configFlags & 0xfe0);
        Log.i("MyTrace", "andConfigSts = " + this.configFlags + " andConfigOrient = " + this.configOrient + " conteConfigOrient[0] = " + this.savedStats[0]);
        updateDailyStreak();
        return this.configOrient;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("MyTrace", "surfaceChanged is called!");

		// Only the first surfaceChanged sets up the surface. Once surfaceReady is set, later calls
		// are ignored.
		if (surfaceReady)
			return;

		setupSurface(width, height);
	}
//=========================================================================
// キーイベント系
//=========================================================================

    /**
     * <p>キーを押したときに呼ばれます。<br>
     * QWERTY/10ｷｰ/ｼﾞｮｲﾊﾟｯﾄﾞを対象にします。</p>
     * @param keyCode 押されたキーのコードです。
     * @param event   入力イベントを保持するオブジェクトです。
     * @return        BACK/MENUキーでは true、それ以外はスーパークラスの結果を返します。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.backPressed = true;
        if (keyCode == KeyEvent.KEYCODE_MENU)
            this.menuPressed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            this.volumeUpPressed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            this.volumeDownPressed = true;

        if ((this.gameState == -10399 || this.gameState == 0)
        		&& (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
        		&& (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK){
        	if (keyCode == KeyEvent.KEYCODE_BACK){
             	if (!this.autoPlay && !this.dialogShown){
            		this.backQuitRequested = true;
             	}
        	}
        }

        // 同キーカットは除く
        if (!this.backQuitRequested && this.lastKeyDownCode != keyCode) {
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
        			(event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK){
                Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode + ",isPrevFire=" + this.lastPadKeyWasB);
            	// While a gamepad BACK is held, its repeats are consumed here.
            	if (this.backHeld){
            		if (keyCode == KeyEvent.KEYCODE_BACK){
            			return true;
            		}
            	}
            	if (keyCode == KeyEvent.KEYCODE_BACK){
            		this.backHeld = true;
            	}
            	// A gamepad DPAD_CENTER is dropped unless the previous gamepad key was B or BACK
            	// (lastPadKeyWasB). Once it gets through, it is handled as B.
            	if (!this.lastPadKeyWasB && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD){
            		return true;
        		}
            	// BACKとゲームパッドの決定キーはBボタンとして扱う
            	if (keyCode == KeyEvent.KEYCODE_BACK
                    || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
            	}

            	switch(keyCode){
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_Y:{
                		this.fireHeld = true;
                    	break;
                    	}
                    default:
                    	break;
            	}

            	if (keyCode == KeyEvent.KEYCODE_BUTTON_B) this.lastPadKeyWasB = true;
            	else this.lastPadKeyWasB = false;

                // After a face button has set fireHeld, only direction, shoulder and thumb keys
                // reach pressKey. Every other gamepad key is consumed.
                if (this.fireHeld
                		&& keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_BUTTON_B
                		&& keyCode != KeyEvent.KEYCODE_BUTTON_X && keyCode != KeyEvent.KEYCODE_BUTTON_Y){
                	switch(keyCode){
		                case KeyEvent.KEYCODE_DPAD_UP:
		                case KeyEvent.KEYCODE_DPAD_DOWN:
		                case KeyEvent.KEYCODE_DPAD_LEFT:
		                case KeyEvent.KEYCODE_DPAD_RIGHT:
		                case KeyEvent.KEYCODE_BUTTON_L1:
		                case KeyEvent.KEYCODE_BUTTON_R1:
		                case KeyEvent.KEYCODE_BUTTON_L2:
		                case KeyEvent.KEYCODE_BUTTON_R2:
		                case KeyEvent.KEYCODE_BUTTON_THUMBL:
		                case KeyEvent.KEYCODE_BUTTON_THUMBR:
		                	break;
		                default:{
				        	return true;

		                	}
                	}
                }
            }

            this.lastKeyDownCode = keyCode;
            pressKey(mapAndroidKeyCode(keyCode));
        }
        // Returning true for BACK (a gamepad's too, taken as B) and MENU consumes them, so the
        // system's default handling does not run.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * <p>キーを離したときに呼ばれます。<br>
     * QWERTY/10ｷｰ/ｼﾞｮｲﾊﾟｯﾄﾞを対象にします。</p>
     * @param keyCode 離されたキーのコードです。
     * @param event   入力イベントを保持するオブジェクトです。
     * @return        BACK/MENUキーでは true、それ以外はスーパークラスの結果を返します。
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.backPressed = false;
        if (keyCode == KeyEvent.KEYCODE_MENU)
            this.menuPressed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            this.volumeUpPressed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            this.volumeDownPressed = false;

        this.lastKeyDownCode = -1;
        // Every key-up releases its mapped key, a gamepad's BACK and DPAD_CENTER as B. A BACK
        // key-up also clears every bit of heldKeyBits below.
        if (
        		((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
        		(event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)){
            Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);
			if (keyCode == KeyEvent.KEYCODE_BACK){
				this.backHeld = false;
			}

            if (keyCode == KeyEvent.KEYCODE_BACK
                    || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
                keyCode = KeyEvent.KEYCODE_BUTTON_B;
            }
        }
        releaseKey(mapAndroidKeyCode(keyCode));

    	this.pressedEntry = -1;
        this.lastSubKey = -1;
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.heldKeyBits = 0;
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (this.display == null) {
        	return true;
        }
        int action = 0;			// action 押下：0  スライド：2 開放押下：1
        int pointerCount = 1;			// マルチタッチ数
        int pointerIndex = 0;

        // effectEndTime is refreshed only when a timed effect is already running; a value of 0
        // stays 0.
        if (this.effectEndTime != 0L){
        	this.effectEndTime = System.currentTimeMillis();
        }

        float xA[] = new float[4];
        float yA[] = new float[4];

        action = event.getAction();
        xA[0] = event.getX();
        yA[0] = event.getY();


		// Multi-touch tracking is used only when sdkVersion is at least 5. The point arrays hold
		// at most 4 pointers.
		if (this.sdkVersion >= 5){
	        action=this.multiTouchHelper.handleEvent(event);		// マルチタッチ用
	        if (action == MotionEvent.ACTION_CANCEL) return true;			 // タッチイベントインターセプト
	        pointerCount = this.multiTouchHelper.getPointerCount();
	        pointerIndex = this.multiTouchHelper.getPointerIndex();
	        this.multiTouchHelper.getPoints(xA, yA);
		}

        for (int i = 0; i < pointerCount; i++){
        	// Maps screen pixels to game coordinates. For example, x 500 with andOrigX 20, andScreenX
        	// 10 and andScale 2 gives (500 - 20 - 20) / 2 = 230. Y is moved up by a further 2.
        	xA[i] = ( xA[i] - this.andOrigX - this.andScreenX * this.andScale ) / this.andScale;  // 中央合わせ＆スケール補正
            yA[i] = ( yA[i] - this.andOrigY - this.andScreenY * this.andScale ) / this.andScale - 2.0f;

            if (this.gameState != -10340) {
            	xA[i] = adjustX((int)xA[i]);
            	yA[i] = adjustY((int)yA[i]);
            }
        }
        int loopTime = 0;
        // Waits in 5 ms steps for the display lock. After 180 polls (about 900 ms) it is
        // force-unlocked on every poll until free.
        while (display.isLocked()){
            sleepFor(5);

            // 180*5ms 待ってもUnlockならデッドロックに入ったとみなす
        	if (loopTime > 180){
        		Log.i("MyTrace", "Force unlock!!!");
        		display.unlock();  // 強制Unlock
        	}
            loopTime++;
        }

        loopTime = 0;
        // handleTouch gets up to four attempts, 25 ms apart. The event is consumed either way.
        while(!handleTouch(action, pointerIndex, pointerCount, xA, yA)){
        	sleepFor(25);
        	if (loopTime > 2){
        		break;
        	}
            loopTime++;
        }

        return true;
    }

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
        this.trackballX = event.getX();
        this.trackballY = event.getY();
        int direction = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
            	this.trackballHeld = true;
                int id = 1;
                pressKey(id);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = this.trackballX;
                float absDx = dx > 0.0f ? dx : -dx;
                float dy = this.trackballY;
                float absDy = dy > 0.0f ? dy : -dy;
                if (absDx > absDy) {
                    if (dx > 0.0f) {
                        direction = 5;
                    } else if (dx < -0.0f) {
                        direction = 4;
                    }
                } else {
                    if (dy > 0.0f) {
                        direction = 3;
                    } else if (dy < -0.0f) {
                        direction = 2;
                    }
                }
                long now = System.currentTimeMillis();
                long interval = now - this.lastTrackballTime;
                // A change of direction is treated as a 1000 ms gap, and gaps are floored at 25
                // ms. repeat = 100 / gap + 1: 25 ms gives 5, 50 ms gives 3, and 1000 ms gives 1.
                if (direction != this.lastTrackballDirection) {
                    interval = 1000;
                }
                int minInterval = 25;
                if (interval <= minInterval) {
                    interval = minInterval;
                }
                int repeat = 100 / (int) interval;
                repeat++;
                if (isTrackballMoveConsumed(direction, this.trackballX, this.trackballY, repeat)) {
                    this.lastTrackballDirection = direction;
                    this.lastTrackballTime = now;
                } else {
                    this.lastTrackballTime = now;
                    // If isTrackballMoveConsumed does not take the move, it falls back to one tap at most
                    // every 100 ms. A zero move gives direction 0.
                    if (now - this.lastAutoFire > 100) {
                        tapKey(direction);
                        this.lastTrackballDirection = direction;
                        this.lastAutoFire = now;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
            	this.trackballHeld = false;
            	int id = 1;
            	releaseKey(id);
            	break;
            }
        }
        return true;
	}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceCreated is called!");
        // Only the first call sets up the surface and starts the loop thread; later calls, as when
        // the surface is created again, keep the running thread and only call display.resumeSurface().
        if (gameThread == null) {
            setupSurface(getWidth(), getHeight());
            // The game loop runs on its own thread with a 1 MiB stack
            gameThread = new Thread(new ThreadGroup("main"), this, "name", (long) 1024 * 1024);
            gameThread.start();
        } else {
            display.resumeSurface();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceDestroyed is called!");
    }

    public void onActivityResume() {
        if (timerRepeats [0]) {
            display.markDirty(3);
            // At gameState -4 this returns early, skipping resumeAfterPause, resetInput and the
            // heldKeyBits and redrawButtonsOnResume updates.
            if (gameState == -4) {
                return;
            }
            resumeAfterPause();
        }
        resetInput();
        heldKeyBits = 0;
        redrawButtonsOnResume = gameState != -4 && active;
    }

    public void releaseLayers() {
        // Either layer may be null; releaseSoundPool still runs.
        if (gameSequence != null) {
            gameSequence.release();
        }
        if (renderer != null) {
            renderer.release();
        }
        releaseSoundPool();
    }

    // Draws the outline pass of drawOutlinedLines: the text four times, one pixel off each way,
    // in the outline colour. Multi-line like drawLines.
    private void drawTextOutline(String text, int x, int y, int outlineColor) {
        drawColoredLines(text, x, y + 1, outlineColor);
        drawColoredLines(text, x + 1, y, outlineColor);
        drawColoredLines(text, x, y - 1, outlineColor);
        drawColoredLines(text, x - 1, y, outlineColor);
    }

    private void drawHighlightedText(String text, int x, int y, int color, int background) {
        // The box is the text plus 2 px at each side and 1 px above and below, like the
        // highlight box in drawMenu.
        fillPlainRect(x - 2, y - 1, multilineWidth(text) + 4, display.getFontHeight() + 2, background);
        drawColoredText(text, x, y, color);
    }

    private void drawSlotButton(int id, String label, int x, int y, int w, int h, boolean pressed) {
        Sprite image = padButtonImage(id);
        if (image != null) {
            // The image holds the normal look in its top half and the pressed look in the bottom
            // half, as addItem assumes when it takes half the height.
            int half = image.getHeight() / 2;
            display.drawRegion(image, x, y, 0, pressed ? half : 0, image.getWidth(), half);
        } else {
            // Buttons without an image (16, 19 and 20) get a panel, yellow when pressed.
            drawPanel(x, y, w, h, pressed);
        }
        if (label.length() == 0) {
            return;
        }
        int savedSize = display.getFontSize();
        // buttonScale shrinks a long label on the small soft keys 7 to 10 to 75 %.
        int size = savedSize * buttonScale(id) / 100;
        display.setFontSize(size);
        // Lines are 16 px apart (drawMultiline), so the block is centred on its whole height.
        int textX = x + (w - multilineWidth(label)) / 2;
        int textY = y + (h - countChar(label, '\n') * 16 - size) / 2;
        // Two lines reach past a 26 px panel: the label is kept inside what drawButton covers.
        display.setClip(x - 1, y - 1, w + 2, h + 2);
        if (image == null && !pressed) {
            // White with a black outline on the blue panel, as in drawLabeledButton.
            drawOutlinedString(label, textX, textY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            // Black on the grey/orange pad images and on the yellow pressed panel.
            drawColoredText(label, textX, textY, Color.rgb(0, 0, 0));
        }
        display.resetClip();
        display.setFontSize(savedSize);
    }

    private void drawDialogFrame() {
        // The box drawDialog has just filled with drawGradientBox: the settings list (menuKindCount
        // rows of 26 px) or the fixed quit box at y 80. The frame runs round the gradient and
        // leaves the black shadow column and row outside.
        int h = settingsMode ? menuKindCount * 26 + 44 : 80;
        int y = settingsMode ? (240 - h) / 2 : 80;
        drawRect(10, y, 218, h - 2, Color.rgb(255, 255, 255));
    }

    private void clearGameArea() {
        // First step of drawAll: clear the game area before Board.gif is drawn over it.
        drawDarkBackground();
    }

    private int columnToX(int col) {
        // Board.gif has its vertical lines at x 56, 88, ..., 184 (32 apart) and its horizontal
        // lines at y 25, 57, ..., 217. A 22 px piece at rowToY (row * 32 + 14) is centred on a
        // line, so the column x is the line minus 11.
        return col * 32 + 45;
    }

    private int getTextSize() {
        // The height of one text line in menus and frames: the current font size, 12 in play.
        return display.getFontSize();
    }

    private int menuRowHeight() {
        // drawFrameLines sizes its frame as rows * getTextSize() + 11, so the rows must match.
        return getTextSize();
    }

    private int textOffset(int offset) {
        // Only the list and panel styles draw each row as a 26 px strip; the text then moves
        // down by offset (6 centres 12 px text in the strip). Plain rows are one line high.
        return listStyle || panelStyle ? offset : 0;
    }

    private int cellValueAt(int index) {
        // index runs row by row over the 7x5 board shown on screen: 12 is column 2, row 2.
        return gameBoard[index / 5][index % 5];
    }

    private int scalePercent() {
        // 100 unless the scaled landscape layout is on; then the pad grows with the view width
        // over the 400 px landscape layout.
        return isScaledLayout() ? viewWidth * 100 / 400 : 100;
    }

    private boolean isScaledLayout() {
        // Landscape (isPortrait false) with a view wider than the 400 px layout.
        return !isPortrait && viewWidth > 400;
    }

    private boolean isCompactLayout() {
        return compactLayout;
    }

    private boolean canSwapSides() {
        // Only the full portrait pad can swap sides. The short pads (halfPadLayout 64 px,
        // shortPadLayout 42 px, set up in setupSurface) keep their places.
        return !halfPadLayout && !shortPadLayout;
    }

    private int areaShift(int id) {
        // Only soft keys 7 to 10 ask (through shiftedX). In the shifted row keys 5 and 6 move to
        // x 4, so the soft keys are mirrored to the right half (-3): 4 becomes 186 and 106
        // becomes 84. A +136 shift would push key 10 past the 240 px edge.
        return 7 <= id && id <= 10 ? -3 : 0;
    }

    private int touchLayoutExtra(int n) {
        // The touch-only layouts (short pad, "画面タップ" in drawPlayerStatus) get larger entries.
        return halfPadLayout || shortPadLayout ? n : 0;
    }

    private void resetOverlay() {
        // Forgets the box of the last mini notice, so a tap in updateNoticePopup only opens a link
        // when showPopup has drawn the box again. A width of -1 makes the box empty.
        noticeBoxX = 0;
        noticeBoxY = 0;
        noticeBoxWidth = -1;
        noticeBoxHeight = -1;
    }

    /**
     * Registers the on-screen buttons afresh and draws them released. The orientation change has
     * just cleared the old slots, and at start-up there are none yet.
     */
    private void registerOnScreenButtons() {
        touchAreaCount = 0;
        if (isPortrait) {
            layoutButtons();
        } else {
            // Landscape, x in the 400-wide layout: the pad on the left panel with the soft keys
            // 7-10 (on the title the option buttons) at least 88 below it, and the soft keys 5, 6
            // and enter on the right panel under the clock strip.
            layoutDpad(6, 4);
            addItem(7, 12, 100, -1, -1, false, "");
            addItem(8, 56, 100, -1, -1, false, "");
            addItem(9, 12, 136, -1, -1, false, "");
            addItem(10, 56, 136, -1, -1, false, "");
            addItem(20, 8, 100, 38, 26, false, orientationLabel(configOrient));
            addItem(19, 54, 100, 38, 26, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
            addItem(16, 8, 136, 38, 26, false, getFlipLabel());
            addItem(5, 348, 20, -1, -1, false, "");
            addItem(6, 348, 56, -1, -1, false, "");
            addItem(4, 342, 176, -1, -1, true, "");
        }
        boolean opened = beginPaint();
        // The surface is new and black: the panels are drawn under the buttons, and the clock
        // again at once.
        if (isPortrait) {
            drawPanelBackground(0, 240, kScreenW, 128);
        } else {
            drawPanelBackground(0, 0, 100, 240);
            drawPanelBackground(340, 0, 60, 240);
        }
        lastClockMinute = 0;
        for (int index = 0; index < touchAreaCount; index++) {
            if (slotEnabled[index]) {
                drawButton(areaIds[index], false);
            }
        }
        if (opened) {
            endPaint();
        }
    }

    private void layoutMenu() {
        // The touch rows follow from the fields openMenu has just set: hitTestMenuItem takes row i
        // as menuY + i * menuItemHeight, menuItemHeight high, menuX to menuX + menuWidth, while
        // menuItemEnabled[i]. A touched row that the new menu no longer has, or has disabled, is
        // dropped.
        if (touchedArea >= menuItemCount || touchedArea >= 0 && !menuItemEnabled[touchedArea]) {
            touchedArea = -1;
        }
    }

    private int selectedMenuIndex() {
        // The row under the first finger, set on touch down and cleared when the finger leaves
        // it or is lifted (-1).
        return touchedArea;
    }

    private void clearButtons() {
        labelCount = 0;
    }

    private void addEntry(int x, int y, int w, int h, int id, String label, String value) {
        // An id already registered keeps its slot, so redrawing a screen does not use up the 16
        // slots. A new id is appended.
        int index = findEntryIndex(id);
        if (index == -1) {
            index = labelCount++;
        }
        labelX[index] = x;
        labelY[index] = y;
        labelWidth[index] = w;
        labelHeight[index] = h;
        labelFontHeight[index] = display.getFontSize();
        labelText[index] = label;
        labelSubText[index] = value;
        labelKind[index] = id;
        // Drawn pressed when the first touch already lies on it, as in addArrowLabel.
        drawEntry(id, hitTestSlot(touchX[0], touchY[0], false) == id);
    }

    private void addEntry(int x, int y, int w, int h, int id, String text) {
        addEntry(x, y, w, h, id, text, null);
    }

    private void showPopup(String text, int width) {
        // Same box as showEndMessage: centred, at y 142, 16 px per line plus 14. findTouchArea
        // reports a touch on it as button 7 while popupVisible is set.
        popupX = (kScreenW - width) / 2;
        popupY = 142;
        popupWidth = width;
        popupHeight = (countChar(text, '\n') + 1) * 16 + 14;
        popupVisible = true;
        drawFrame(popupX, popupY, popupWidth, popupHeight);
        drawCenteredText(text, popupY + 8, Color.rgb(255, 255, 255));
    }

    private int getEntrySelectKey() {
        // The touch has already put the cursor on the item (handleTouchDown), so the release
        // selects it: key 1, as for any entry without its own key.
        return 1;
    }

    private void pressArea(int area) {
        // The cursor of the current list follows the touched row. The release then taps the
        // select key (handleTouchUp).
        setCursor(area);
    }

    private void initPage(int page) {
        // The surface shows two alternating pages; each call blanks one (black game area) and
        // shows it, so neither still holds the splash once the images are in. page 0 and 1 only
        // count the calls.
        boolean opened = beginPaint();
        fillRect(0, 0, kScreenW, 240, Color.rgb(0, 0, 0));
        if (opened) {
            endPaint();
        }
    }

    // Takes one MotionEvent from onTouchEvent. xs/ys already hold layout coordinates for count
    // pointers; action is the helper's 0 down / 1 up / 2 move, or a raw getAction() value below
    // SDK 5. While the game thread is dispatching a key or timer event, a down or move returns
    // false so that onTouchEvent retries it (four tries at most), unless that key has opened the
    // quit/settings dialog (runQuitDialog) or started a computer-against-computer game (playLoop, whose
    // 中断 soft key is read between moves), which wait for touches; an up or cancel is always
    // handled, so no pointer is left held down.
    private boolean handleTouch(int action, int pointerIndex, int count, float[] xs, float[] ys) {
        int act = action & MotionEvent.ACTION_MASK;
        boolean release = act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP
                || act == MotionEvent.ACTION_CANCEL;
        if (!release && (handlingKeyEvent || dispatchingTimerEvent) && !dialogShown && !(running && computerPlayer[0] && computerPlayer[1])) {
            return false;
        }
        // Only 4 pointers are tracked
        int n = count < pointerDown.length ? count : pointerDown.length;
        if (pointerIndex < 0 || pointerIndex >= pointerDown.length) {
            return true;
        }
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onTouchDown((int) xs[pointerIndex], (int) ys[pointerIndex], pointerIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < n; i++) {
                    onTouchMove((int) xs[i], (int) ys[i], i);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchRelease((int) xs[pointerIndex], (int) ys[pointerIndex], pointerIndex);
                break;
        }
        return true;
    }

    // onTouchEvent has already removed the surface offset and scale and applied the touch
    // calibration, so the x is already in the 240-wide layout (0 = left edge of the game screen).
    private int toViewX(int x) {
        return x;
    }

    // Same as toViewX for y (0 = top edge of the game screen).
    private int toViewY(int y) {
        return y;
    }

    // Pointer 0 moved: sample the drag speed (scrollSpeedX / scrollSpeedY) for list scrolling.
    private void onPrimaryPointer() {
        updateScrollSpeed();
    }

    // Pointer 0 lifted: the lift point is the last sample, so a pause of 100 ms or more before
    // lifting leaves no scroll speed.
    private void onPrimaryRelease() {
        updateScrollSpeed();
    }

    // On the "app closed" screen (-4) the soft keys are cleared by drawAdFrame, so the mini
    // notice itself (drawn from y 120 down) stands for the left soft key "ｱｸｾｽ".
    private boolean isSoftKeyArea(int x, int y) {
        return gameState == -4 && isInsideRect(0, kScreenW, 112, 240, x, y);
    }

    // Soft key 1 is the left one (button 5, key 6), soft key 2 the right one (button 6, key 7).
    private void onSoftKey(int softKey) {
        tapKey(softKey == 1 ? 6 : 7);
    }

    // Forgets every pointer after the buttons were laid out again: nothing is held, pressed,
    // tracked or pending, so the old button ids are never released against the new layout.
    private void clearTouchState() {
        for (int i = 0; i < pointerDown.length; i++) {
            pointerDown[i] = false;
            pointerMoved[i] = false;
            pointerTracking[i] = false;
            pointerLongPressed[i] = false;
            pressedButtons[i] = -1;
        }
        touchedArea = -1;
        pressedEntry = -1;
        dragActive = false;
        longPressPending = false;
    }

    // On resume: lets go of whatever the pointer still holds, without running its action (unlike
    // handleTouchUp). The button is drawn released and its key let go, and for pointer 0 the
    // touched list row and dialog entry are dropped. A second call does nothing.
    private void releasePointer(int pointer) {
        int button = pressedButtons[pointer];
        if (pointerDown[pointer] && button != -1) {
            pressedButtons[pointer] = -1;
            setDragging(button, pointer, false);
            display.beginFrame();
            drawButton(button, false);
            display.endFrame();
            if (!isKeyHeldByOtherPointer(buttonKeys[pointer])) {
                releaseKey(buttonKeys[pointer]);
            }
        }
        if (pointer == 0) {
            if (pressedEntry != -1) {
                display.beginFrame();
                drawEntry(pressedEntry, false);
                display.endFrame();
                pressedEntry = -1;
            }
            touchedArea = -1;
        }
        pointerDown[pointer] = false;
        pointerMoved[pointer] = false;
        pointerTracking[pointer] = false;
    }

    // No key assignment can be set by the user in this game (the gamepad A/B/X/Y keys are in
    // gamepadKeys, which mapAndroidKeyCode reads itself), so every key goes to the default table.
    private int mapKeyToButton(int keyCode) {
        return -1;
    }

    // A trackball move with no direction (0) is taken here, so no empty tap is queued; so is any
    // move while the computer is playing, so no stale cursor moves wait for the player. Every
    // other move falls back to one tapKey in onTrackballEvent.
    private boolean isTrackballMoveConsumed(int direction, float dx, float dy, int repeat) {
        return direction == 0 || running;
    }

    // True while another pointer still holds a pad button that sends the same key, so the key
    // must stay held. The pointer being released has already set its pressedButtons to -1.
    private boolean isKeyHeldByOtherPointer(int key) {
        for (int i = 0; i < pointerDown.length; i++) {
            if (pointerDown[i] && pressedButtons[i] != -1 && buttonKeys[i] == key) {
                return true;
            }
        }
        return false;
    }

    // Per frame: pointer 0 held down for a second without moving more than 12 px (pointerMoved),
    // after starting inside the game screen, counts as a long press, once per touch.
    private void updateLongPress() {
        if (!pointerDown[0] || pointerMoved[0] || pointerLongPressed[0] || !touchStartedInside) {
            return;
        }
        if (System.currentTimeMillis() - touchStartTime >= 1000L) {
            pointerLongPressed[0] = true;
            longPressPending = true;
        }
    }

    // Once no key is down any more (lastKeyDownCode is -1 after every key-up, 0 before the first
    // key), every key still held in heldKeyBits is released except those still held by a touch
    // (isKeyHeldByOtherPointer) or the trackball, and taps that expireTimers releases itself.
    private void updateKeyStates() {
        if (lastKeyDownCode > 0) {
            return;
        }
        for (int key = 1; key < 26; key++) {
            if ((heldKeyBits & 1 << key) == 0 || keyReleaseTimes[key] != 0L) {
                continue;
            }
            if (key == 1 && trackballHeld || isKeyHeldByOtherPointer(key)) {
                continue;
            }
            releaseKey(key);
        }
    }

    // Key repeat is off while the computer plays and during the cooldown after a dialog, so the
    // key that closed the dialog does not repeat into the game.
    private boolean canContinue() {
        return !running && fireCooldown == 0;
    }

    // A key on the "communication failed" screen (-3) tries the update check again: drawScene,
    // which follows the key, runs state -2, which goes on to the title or back to -3.
    private void handleSplashKey() {
        gameState = -2;
    }

    // Before the computer's piece slides, the board is drawn once more without the cursor and
    // the source highlight (selectedCol/selectedRow were just reset).
    private void clearCursor() {
        beginPaint();
        drawAll();
        endPaint();
    }

    // Timer 1 tick in play: while the player is to move, the board and the cursor are drawn
    // again, as playLoop does after a move.
    private void redrawBoardAndCursor() {
        if (running || computerPlayer[turn]) {
            return;
        }
        beginPaint();
        drawAll();
        drawCursor();
        endPaint();
    }

    // On resume (onActivityResume): clears the input that may be left from before the pause: every
    // pointer, the queued key presses and releases, the key-up tracking and the trackball
    // button. onActivityResume then clears heldKeyBits.
    private void resetInput() {
        clearTouchState();
        clearKeyFlags();
        lastKeyDownCode = -1;
        trackballHeld = false;
    }

    // Per frame before updateMenuState: the in-play soft keys 7-10 follow the state (labels in
    // 101, empty and disabled elsewhere, which updateMenuState checks before it shows 前へ/次へ).
    private void updateSoftKeysPerFrame() {
        updateSoftKeys();
    }

    // Holds the game loop while the activity is paused; it goes on at once when the activity or
    // the loop is ending.
    private void waitWhilePaused() {
        while (paused && Musashi.running && gameThread != null) {
            sleepFor(50L);
        }
    }

    // Per frame: ends a timed notice (effectEndTime, set for 2.5 or 4 s by the layout and
    // orientation buttons, or by scheduleMessage; a touch moves it to now) and has the screen
    // drawn again without it.
    private void checkMessageTimeout() {
        if (effectEndTime != 0L && System.currentTimeMillis() >= effectEndTime) {
            effectEndTime = 0L;
            sceneRedrawRequested = true;
        }
    }

    // Shows text in a centred box for millis ms (0 = until the next redraw); an empty text
    // clears the message by having the screen drawn again.
    private void scheduleMessage(String text, int millis) {
        if (text.length() == 0) {
            sceneRedrawRequested = true;
            return;
        }
        effectEndTime = millis > 0 ? System.currentTimeMillis() + millis : 0L;
        display.lock();
        drawCenteredMessageBox(text, (240 - (countChar(text, '\n') * 16 + 26)) / 2);
        display.unlock();
    }

    // Game flow

    // Sets up play for resumeLoadedGame (title item 1, 続きから): continueSavedGame has read the saved game of record "0" again
    // (loadState), as the title's screens reuse playMode, so the board, marks, turn, cursor, players, mode, move
    // number and histories are in place. What the save does not keep follows from them, as in startNewGame.
    private void initLoadedGame() {
        levelId = levelIdAt(playMode);
        humanSide = playMode >= 0 && playMode <= 4 ? 0 : 1;
        gameOver = false;
        winner = -1;
        pieceMoved = false;
    }

    // Mode 10 (対人モード) is two players: startNewGame makes no side a computer, and its games stay out of the
    // records (playersCustomized).
    private boolean isTwoPlayerMode() {
        return playMode == 10;
    }

    // Empties the histories of the game: the undo snapshots (cellBytes, snapshotCount), the repetition history
    // that matchesSavedPattern checks (savedStateCount), and the undo/forced-mode bookkeeping.
    private void resetHistory() {
        snapshotCount = 0;
        savedStateCount = 0;
        roundCount = 0;
        undoUsed = false;
        forcedMode = false;
        forcedFromMove = 0;
    }

    // Switches to the screen and clears the touch/selection state of the old one (reset sets entryOwnerState to the new
    // state, which hitTestSlot reads).
    private void changeScene(int scene) {
        gameState = scene;
        reset();
    }

    // "保存して継続": key 19 in play, item 4 of the in-game menu. The game goes into record "0" and play goes on;
    // hasSavedGame makes title item 1 (続きから) selectable, as "保存してタイトル" does.
    private void saveAndContinue() {
        hasSavedGame = true;
        saveState();
        gameState = 101;
        beginPaint();
        drawAll();
        drawMessageBox("保存しました", 200);
        endPaintAndWait(1000);
        beginPaint();
        drawAll();
        endPaint();
    }

    // AI evaluation helpers (work board `board`: 0 Musashi, 1 catcher, 2 empty; Musashi at musashiCol/musashiRow)

    // Whether Musashi can walk along empty points from his point to (col, row). Same flood fill as countReachableCells.
    private boolean canReach(int col, int row) {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 5; j++) {
                musashiDistances[i][j] = 0;
            }
        }
        fillDistance(musashiCol, musashiRow, 1);
        return musashiDistances[row][col] >= 1;
    }

    // Number of catchers that Musashi's next step could take.
    private int countCapturableCatchers() {
        int count = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if (board[row][col] == 1 && !isSafeCell(col, row)) {
                    count++;
                }
            }
        }
        return count;
    }

    // Steps along the lines from (col, row) to row 4 column 2, the only point that leads into the mountain (rows 5
    // and 6), pieces ignored. On this board the step count equals the larger of the column and row distances.
    private int distanceToGoal(int col, int row) {
        int dx = Math.abs(col - 2);
        int dy = Math.abs(row - 4);
        return dx > dy ? dx : dy;
    }

    // Whether (col, row) keeps a safe way out: an empty point next to it with no catcher next to that point, so the
    // catchers cannot close it with their next move.
    private boolean hasSafeExit(int col, int row) {
        int mask = neighborMask[row][col];
        for (int d = 0; d < 8; d++) {
            int x = col + directions[d][1];
            int y = row + directions[d][2];
            if ((mask & directions[d][0]) == 0 || board[y][x] != 2) {
                continue;
            }
            int around = neighborMask[y][x];
            boolean watched = false;
            for (int e = 0; e < 8; e++) {
                if ((around & directions[e][0]) != 0 && board[y + directions[e][2]][x + directions[e][1]] == 1) {
                    watched = true;
                }
            }
            if (!watched) {
                return true;
            }
        }
        return false;
    }

    // Whether the catcher at (col, row) is out of Musashi's reach: no empty point next to him has it at one end of
    // a line whose other end is also a catcher.
    private boolean isSafeCell(int col, int row) {
        int mask = neighborMask[musashiRow][musashiCol];
        for (int d = 0; d < 8; d++) {
            int x = musashiCol + directions[d][1];
            int y = musashiRow + directions[d][2];
            if ((mask & directions[d][0]) == 0 || board[y][x] != 2) {
                continue;
            }
            int lines = neighborMask[y][x];
            for (int a = 0; a < 4; a++) {
                int x1 = x + directions[a][1];
                int y1 = y + directions[a][2];
                int x2 = x - directions[a][1];
                int y2 = y - directions[a][2];
                if ((lines & directions[a][0]) != 0 && (lines & directions[a + 4][0]) != 0
                        && (x1 == col && y1 == row || x2 == col && y2 == row) && areBothCatchers(x1, y1, x2, y2)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Catchers next to Musashi, read from the counts countNeighbors has just made for the position.
    private int countAdjacentEnemies() {
        return neighborCounts[musashiRow][musashiCol];
    }

    // Save

    // insertRanking has already written the mode's top-ten row; this writes the rest of record "0" with it.
    private void saveScores() {
        saveState();
    }

    // Counts the finished game for its mode (levelId) in wins/losses and saves. The rules are those of the Next
    // key in handleResultKey: result (gameResult) 0 or 1 is a Musashi win, 2 a catcher win; a game flagged
    // undoUsed is not counted, nor a human win after a changed player setting (playersCustomized), nor a human catcher
    // win without the 77-move limit.
    private void updateRecords() {
        if (undoUsed) {
            return;
        }
        boolean musashiWon = gameResult != 2;
        if (musashiWon == (humanSide == 0)) {
            if (playersCustomized || !musashiWon && !moveLimitEnabled) {
                return;
            }
            wins[levelId]++;
        } else {
            losses[levelId]++;
        }
        saveState();
    }

    // Start-up, after resetGame. The play fields that record "0" does not keep start as for a new game, and the
    // 100 ms tick that resetGame set up (setTimer(0, 100, true)) starts: it blinks "TAP SCREEN!", repeats held keys
    // and counts down keyLockTicks. Before this, only the end of a move (playLoop, confirmMove) started it.
    private void initGameData() {
        moveNumber = 1;
        humanSide = playMode >= 0 && playMode <= 4 ? 0 : 1;
        startTimer(0);
    }

    // Sound (SoundPool effects: 0 se_hit select, 1 se_move tap, 2 se_hold confirm)

    // End of a turn (confirmMove, playLoop): the other side may now select, so the select sound (se_hit).
    private void playTurnEndSound() {
        playSelectSound();
    }

    // Start of a move in playMove, right after it is confirmed: the confirm sound (se_hold).
    private void playMoveStartSound() {
        playConfirmSound();
    }

    // The piece lands after the slide in playMove: the tap sound (se_move).
    private void playLandingSound() {
        playMoveSound();
    }

    // Network

    // Blanks both soft-key texts (leftSoftKeyLabel, rightSoftKeyLabel) before a blocking request, since no key works until it
    // returns. With redraw set they are drawn at once; otherwise the next flushPendingDraws draws them.
    private void clearSideLabels(boolean redraw) {
        setSideLabel(1, "");
        setSideLabel(2, "");
        if (redraw) {
            flushPendingDraws();
        }
    }

    // App version for "&nvl=", as on the title ("Ver.1.4") and in the manifest (versionName 1.4).
    private String versionParam() {
        return "1.4";
    }

    // Screens

    // After the start-up info check, before the first title (state 0): the title opens on "TAP SCREEN!" and takes
    // keys from now on (handleMenuKey ignores them while titleProgress is below 2).
    private void prepareTitle() {
        titleMenuOpen = false;
        titleProgress = 2;
    }
}

package jp.ralrerel.musashi;
import android.content.Context;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.lang.reflect.Array;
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
	private int screenWidth;
	private int screenHeight;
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
	private boolean hintShown;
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
	private Sprite resultImage;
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
	private long frameTime;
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
	private int keyCode;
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
	private boolean boardTouchMode;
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
	private int hintX;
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
	private int boardLeft;
	private boolean aiEnabled;
	private int lastResult;
	private boolean clearRequested;
	private boolean pauseRequested;
	private long pauseTime;
	private int menuReturnState;
	private int boardTop;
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
	private int menuHeight;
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
	private int[][] cellKinds;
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
	final int[][] levelResults;
	final String[][] levelNames;
	private int[] selectedLevels;
	private final int[][] initialBoard;
	private final int[][] boardMask;
	private final int[][] linkMasks;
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
	private final String[][] opponentNames;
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
	private boolean boardChanged;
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
	private boolean[] buttonPressed;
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
	final int[][] tilePositions;
	private int[] eventCodes;
	private long[] eventTimes;
	private int[] scratch;
	private long[] timers;
	private String[] textLines;
	private SurfaceHolder holder;
	private MultiTouchHelper multiTouchHelper;

	public GameView(Context context) {
		super(context);
		Class intType = int.class;
		// Array.newInstance(int.class, 7, 5) yields int[7][5], which is 7 rows of 5 columns.
		cells = (int[][]) Array.newInstance(intType, 7, 5);
		cellKinds = (int[][]) Array.newInstance(intType, 7, 5);
		cellOwners = (int[][]) Array.newInstance(intType, 7, 5);
		cellMarks = (int[][]) Array.newInstance(intType, 7, 5);
		cellScores = (int[][]) Array.newInstance(intType, 7, 5);
		// History and the four move arrays all hold 100 entries. Any index of 100 or more throws
		// ArrayIndexOutOfBoundsException.
		boardHistory = (byte[][][]) Array.newInstance(byte.class, 100, 7, 5);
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
		state = -10341;
		// Up to 30 candidates with 10 values each. candidateScores, candidateCounts, candidateX
		// and candidateY share that 30-entry limit.
		candidateMoves = (int[][]) Array.newInstance(intType, 30, 10);
		candidateScores = new int[30];
		candidateCounts = new int[30];
		playerImages = new Sprite[2];
		playerIcons = new Sprite[2];
		playerFrames = new Sprite[2];
		levelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		// Eleven rows, one per entry of levelIds.
		levelResults = new int[][]{{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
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
		selectedLevels = new int[2];
		// Rows are the first index and columns the second, as in the loops of countCatchers and
		// findMusashi. With this layout, findMusashi would report column 2, row 2. countCatchers
		// would return 16: five cells in each of rows 0 and 4, plus two in each of rows 1 to 3.
		initialBoard = new int[][]{{1, 1, 1, 1, 1}, {1, 2, 2, 2, 1}, {1, 2, 0, 2, 1}, {1, 2, 2, 2, 1}, {1, 1, 1, 1, 1},
				{2, 2, 2, 2, 2}, {2, 2, 2, 2, 2}};
		// Same 7 by 5 shape as the board. The only zeros are columns 0 and 4 of row 5.
		boardMask = new int[][]{{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1},
				{0, 1, 1, 1, 0}, {1, 1, 1, 1, 1}};
		linkMasks = new int[][]{{112, 81, 241, 81, 193}, {84, 255, 85, 255, 69}, {124, 85, 255, 85, 199},
				{84, 255, 85, 255, 69}, {28, 21, 255, 21, 7}, {0, 248, 85, 227, 0}, {24, 21, 31, 21, 3}};
		// Each entry: direction bit, x step, y step
		directions = new int[][]{{1, -1, 0}, {2, -1, -1}, {4, 0, -1}, {8, 1, -1}, {16, 1, 0}, {32, 1, 1}, {64, 0, 1},
				{128, -1, 1}};
		board = (int[][]) Array.newInstance(intType, 7, 5);
		savedBoard = (int[][]) Array.newInstance(intType, 7, 5);
		// Same shape as boardHistory, so one can be copied into the other entry for entry.
		savedHistory = (byte[][][]) Array.newInstance(byte.class, 100, 7, 5);
		aiPlayers = new boolean[2];
		candidateX = new int[30];
		candidateY = new int[30];
		titleMenuItems = new String[]{"\u30b2\u30fc\u30e0\u958b\u59cb", "\u7d9a\u304d\u304b\u3089", "\u6210\u7e3e\u8868\u793a",
				"\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3", "\u30b5\u30a4\u30c8"};
		gameMenuItems = new String[]{"\u6700\u521d\u304b\u3089(1)", "\u5f85\u3063\u305f(2)",
				"\u6b66\u8535\u62c5\u5f53\u5909\u66f4(4)", "\u6355\u308a\u624b\u62c5\u5f53\u5909\u66f4(5)",
				"\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)", "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb",
				"\u4fdd\u5b58\u3057\u3066\u7d42\u4e86"};
		playerLabels = new String[]{"AI-LV1", "AI-LV2", "AI-LV3", "AI-LV4", "AI-LV5", "\u3042\u306a\u305f"};
		opponentNames = new String[][]{{"\u6b66\u8535 LV1", "\u6b66\u8535 LV2", "\u6b66\u8535 LV3", "\u6b66\u8535 LV4",
				"\u6b66\u8535 LV5", "\u6355\u308a\u624b LV1", "\u6355\u308a\u624b LV2", "\u6355\u308a\u624b LV3",
				"\u6355\u308a\u624b LV4", "\u6355\u308a\u624b LV5"}};
		sdkVersion = Build.VERSION.SDK_INT;
		thread = null;
		soundLoaded = new boolean[7];
		soundQueued = new boolean[7];
		soundIds = new int[7];
		streamIds = new int[7];
		soundCount = 0;
		keyPressed = new boolean[26];
		keyReleased = new boolean[26];
		keyPressTimes = new long[26];
		fromPoint = new int[3];
		toPoint = new int[3];
		boardChanged = false;
		inputBuffer = new StringBuffer("");
		outputBuffer = new StringBuffer("");
		statusText = "";
		statusTimer = 0;
		pointerActive = new boolean[4];
		pointerDown = new boolean[4];
		pointerMoved = new boolean[4];
		pointerUp = new boolean[4];
		pointerTargets = new int[4];
		pointerIds = new int[4];
		pointerX = new int[4];
		pointerY = new int[4];
		pointerStartX = new int[4];
		pointerStartY = new int[4];
		keyMap = new int[]{7, 1, 6, 20};
		buttonX = new int[31];
		buttonY = new int[31];
		buttonWidth = new int[31];
		buttonHeight = new int[31];
		buttonColor = new int[31];
		buttonTextColor = new int[31];
		buttonKey = new int[31];
		buttonImageIndex = new int[31];
		buttonState = new int[31];
		buttonVisible = new boolean[31];
		buttonPressed = new boolean[31];
		buttonLabels = new StringBuffer[31];
		menuItemEnabled = new boolean[16];
		menuItemX = new int[16];
		menuItemY = new int[16];
		menuItemWidth = new int[16];
		menuItemHeights = new int[16];
		menuItemColor = new int[16];
		menuItemKey = new int[16];
		menuItemLabels = new String[16];
		menuItemHints = new String[16];
		effectIds = new int[7];
		tileStates = new int[9];
		tileTimers = new int[9];
		// Nine points on a 3 by 3 grid, starting at 40 with a spacing of 80 on both axes.
		tilePositions = new int[][]{{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
				{200, 200}};
		eventCodes = new int[25];
		eventTimes = new long[25];
		scratch = new int[50];
		timers = new long[15];
		textLines = new String[20];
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
		int state = this.state;
		if (state != 0) {
			if (state != 1) {
				if (state != 102) {
					if (state == 103) {
						settingsCursor = cursor;
					}
				} else {
					optionCursor = cursor;
				}
			} else {
				gameMenuCursor = cursor;
			}
		} else {
			titleCursor = cursor;
		}
	}

	private void drawMenu(String[] items, int x, int y, int cursor, boolean[] enabled) {
		drawMenuItems(items, x, y, cursor, enabled, 0);
	}

	private void drawRecords() {
		clearScreen();
		drawHeader("\u5bfe\u6226\u6210\u7e3e", 12);
		drawText("\u52dd\u6570", 150, 42, Color.rgb(255, 255, 255));
		drawText("\u8ca0\u6570", 182, 42, Color.rgb(255, 255, 255));
		drawText("\u52dd\u7387", 220, 42, Color.rgb(255, 255, 255));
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
				if (board[row][col] == 1) {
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
	private void onTouch(int rawX, int rawY, int pointer) {
		int x = toViewX(rawX);
		int y = toViewY(rawY);
		if (clampTouchX) {
			// When clampTouchX is set, x is kept within 0 to 239, so a touch past either edge
			// reads as the edge column.
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		int[] pointerX = this.pointerX;
		pointerX[pointer] = x;
		pointerY[pointer] = y;
		int startX = pointerStartX[pointer];
		int currentX = pointerX[pointer];
		int dx = startX - currentX;
		// A pointer counts as moved once it leaves its start point by more than 12 pixels
		if ((startX - currentX <= 0 ? -dx : dx) <= 12) {
			// The y distance is checked only when x stayed within 12 pixels, so either axis going
			// past 12 sets the flag. Example: a start of (100,100) and a current point of
			// (105,113) give dy = 13, which counts as moved. Nothing in this method clears the
			// flag again.
			int startY = pointerStartY[pointer];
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
		if (!dialogActive && !menuActive && !dragging && pointer == 0 && isBoardHit(this.pointerX[pointer], pointerY[pointer], boardTouchMode) && pointerTargets[pointer] == -1) {
			return;
		}
		pointerDown[pointer] = true;
		handlePointer(this.pointerX[pointer], pointerY[pointer], pointer);
	}

	// Writes the column and row of the first cell holding 0 into position
	private void findMusashi(int[] position) {
		// The scan is row-major, row 0 first, so the first cell found wins. If no cell holds 0,
		// position is left unchanged. position needs at least two entries.
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 5; col++) {
				if (board[row][col] == 0) {
					position[0] = col;
					position[1] = row;
					return;
				}
			}
		}
	}

	private void openMenu(int menuX, int menuY, int menuWidth, int menuHeight, int menuItemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
		// The current state is saved before any field changes, so the menu can return to the
		// screen that opened it.
		menuReturnState = state;
		this.menuX = menuX;
		this.menuY = menuY;
		this.menuWidth = menuWidth;
		this.menuHeight = menuHeight;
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
}

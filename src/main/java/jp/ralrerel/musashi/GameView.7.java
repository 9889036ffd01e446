package jp.ralrerel.musashi;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// ゲーム画面
//
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameEngine display;
	private Sprite titleImage;
	private int frameCount;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private Sprite boardImage;
	private int turn;
	private boolean paused;
	private int selectedSlot;
	private boolean slotChanged;
	private int bonusScore;
	private boolean aiStarted;
	private boolean started;
	private Sprite leftPanelImage;
	private int bonusScoreRow;
	private boolean initialized;
	private Sprite rightPanelImage;
	private int adjacentCount;
	private boolean hasMoved;
	private long startTime;
	private int score;
	private long lastFrameTime;
	private boolean surfaceReady;
	private int fireCooldown;
	private int cellOffset;
	private boolean needsRedraw;
	private boolean touchActive;
	public int currentLevel;
	private int menuItemCount;
	private GameEngine painter;
	public int bestScore2;
	private int linkCount;
	Sprite pieceImage;
	private Sprite backBuffer;
	public int configFlags;
	private String savedText;
	Sprite markImage;
	private Musashi activity;			// 親アプリケーション
	public int configLevel;
	private String extraText;
	private int viewWidth;
	private Sprite resultImage;
	private int viewHeight;
	private boolean gameOver;
	private volatile boolean restartRequested;
	private boolean commentFlag;
	private int zoom;
	public int alphaValue;
	private boolean loaded;
	private boolean finished;
	private int stageNumber;
	private int upperButtonCount;
	private int bestLevel;
	private int soundVolume;
	private int lowerButtonCount;
	private int bestMoves;
	private int panelOffsetX;
	private int screenMode;
	private int panelOffsetY;
	private boolean dialogShown;
	private boolean keyLocked;
	private float density;
	private boolean landscape;
	private int keyState;
	private int animFrame2;
	private int frameIndex;
	private String statusText;
	private int moveNumber;
	private boolean verticalLayout;
	private int level;
	private boolean hasSelection2;
	private SoundPool soundPool;
	private int cursorCol;
	private boolean vibrating;
	private Sprite iconImage;
	private int cursorY2;
	private int animStep;
	private int activeRow;
	private int bonusTimes;
	private int highlightRow;
	private boolean soundLoaded;
	private boolean settingsMode;
	private boolean running;
	private int dragPixels;
	private int inputMode;
	private int moveFromCol;
	private boolean nameEntered;
	private int lastKey;
	private int moveFromRow;
	private int boardTop;
	private int moveToCol;
	private boolean autoPlay;
	private int bonusEnabledIndex;
	private int moveToRow;
	private boolean cancelled;
	private Sprite panelImage;
	private String	indent = "　　";
	private int[][] history;
	private int gameState;
	Sprite[] komaImages;
	Sprite[] numberImages;
	Sprite[] effectImages;
	final int[] stageIds;
	final String[][] stageNames;
	private int[] buttonIds;
	private final int[][] neighborMask;
	private int[][] board;
	private int[][] boardExtra;
	private boolean[] computerPlayer;
	private Thread			gameThread;					// このビューのスレッド
	private int[] moveHistory;
	private boolean[] keyPressed;
	private boolean[] keyReleased;
	private int[] accelXArr;
	private int[] accelYArr;
	private StringBuffer logBuffer;
	private StringBuffer textBuffer;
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
	private String[] buttonLabels;
	private String[] messages;
	final int[][] directions;
	private int[] candidateScores;
	private long[] configLongs;
	private GameRecord gameRecord;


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
		if (board[row1][col1] == 1 && board[row2][col2] == 1) {
			boardExtra[row1][col1] |= 4;
			boardExtra[row2][col2] |= 4;
			return true;
		}
		return false;
	}


	// キー状態クリア
	private void clearSeenFlags() {
		// Clears indices 1 to 25. Index 0 is left as it is.
		for (int i=1; i<26; i++) {
			keyPressed[i] = false;
			keyReleased[i] = false;
		}
	}


	// パネル部分の再描画
	private void drawPanel(int x, int y, int w, int h) {
		Sprite image;
		int destX, destY, srcX, srcY;
		if (verticalLayout) {
			// In vertical layout, y from 240 upward is the lower panel, read from the lower half
			// of panelImage. A panel with no buttons is not drawn.
			if (y >= 240) {
				if (lowerButtonCount <= 0) return;
				image = panelImage;
				destX = x;
				destY = y - panelOffsetY;
				srcX = x;
				srcY = y - panelOffsetY - 240;
			} else {
				if (upperButtonCount <= 0) return;
				image = panelImage;
				destX = x;
				destY = y - panelOffsetY;
				srcX = x;
				srcY = y;
			}
		} else {
			// In horizontal layout, x from 240 upward comes from the right panel image, with the
			// source x moved back by 240.
			if (x >= 240) {
				image = rightPanelImage;
				destX = x - panelOffsetX;
				srcX = x - panelOffsetX - 240;
			} else {
				image = leftPanelImage;
				destX = x - panelOffsetX;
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
				boardExtra[r][c] = 0;
	}


	// ダイアログ表示
	private void drawDialog() {
		if (settingsMode) {
			// 設定メニュー表示
			int h = menuItemCount*26 + 44;
			int y = (240-h)/2;

			display.begin();
			drawGradientBox(10, y, 220, h);
			drawDialogFrame();

			y += 14;
			for (int i=0; i<menuItemCount; i++) {
				drawMenuItem(i, y);
				y += 26;
			}
			y += 8;
			drawCenteredText2("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
					y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		} else {
			// 「終了する？」表示
			display.begin();
			drawGradientBox(10, 80, 220, 80);
			drawCenteredText2("本当にアプリを終了しますか？", 90, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			drawDialogFrame();
			addYesNoEntryAt(40, 120, 70, 26, 0);  // はい
			addYesNoEntryAt(130, 120, 70, 26, 1); // いいえ
		}

		display.end();
	}


	// 自動対局ループ
	private void playLoop() {
		running = true;

		// 開始
		checkEnabled(0);

		do {
			// Only when both sides are computers can key bit 0x40 break the loop between moves.
			if (computerPlayer[0] && computerPlayer[1]) {
				setMessages("中断", "");
				if ((getKeyState() & 0x40) != 0) break;
			}

			// 手の取得
			int[] movesList = new int[4];
			findEmptyCell(movesList);

			// 表示
			loadBoardState(turn, buttonIds[turn], movesList);
			// movesList holds fromCol, fromRow, toCol, toRow. The source cell is highlighted
			// during the 200 pause.
			activeRow = movesList[0];
			highlightRow  = movesList[1];

			pauseGame();
			redrawBoard();
			togglePauseAt(200);

			activeRow = -1;
			highlightRow  = -1;
			clearCursor();

			playMove(movesList[0], movesList[1], movesList[2], movesList[3]);

			if (gameState == 101) {
				pauseGame();
				drawCursor();
				resumeGame();
			}

			// 次もコンピュータの番なら繰り返し
		} while (gameState == 101 && computerPlayer[turn]);

		running = false;
		checkEnabled(0);

		// 終了下準備
		markSlotFilled(0);
		playDefaultSound();
	}


	// キー→キーコード変換
	private int mapKeyCode2(int keyCode) {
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
		return (screenMode == 10);
	}


	// タッチ移動
	private void handleTouch( int x, int y, int fingerIndex) {
		if (!touchEnabled[fingerIndex]) return;

		if (!checkSlot( x, y, fingerIndex)) {
			// タッチの移動・追従
			int key = getValueIfSet( x, y, fingerIndex);
			if (key != -1) {
				// When a finger slides onto a different button, the old one is redrawn, released,
				// and its key let go before the new one is handled.
				if (key != lastSlotIdsArr[fingerIndex]) {
					if (lastSlotIdsArr[fingerIndex] != -1) {
						display.beginPartial();
						drawButton(lastSlotIdsArr[fingerIndex], false);
						display.endPartial();
						playKeyEffect(lastSlotIdsArr[fingerIndex]);
						releaseKey(cellXArr2[fingerIndex]);
					}
					handleTouch2( x, y, fingerIndex);
				}
			} else if (lastSlotIdsArr[fingerIndex] != -1) {
				display.beginPartial();
				drawButton(lastSlotIdsArr[fingerIndex], false);
				display.endPartial();
				playKeyEffect(lastSlotIdsArr[fingerIndex]);
				releaseKey(cellXArr2[fingerIndex]);
				lastSlotIdsArr[fingerIndex] = -1;
			}
		}

		// Grid and slot tracking follow only the first finger.
		if (fingerIndex != 0) return;

		int key = hitTestGridCell( x, y);
		if (key != -1) {
			if (key != animFrame2) {
				handleTouch2( x, y, 0);
			}
		} else if (animFrame2 != -1) {
			hasSelection2 = true;
			animFrame2 = -1;
		}

		key = hitTestSlot( x, y, true);
		if (key != -1) {
			if (key != lastKey) {
				if (lastKey != -1) {
					display.beginPartial();
					setKeyPressed(lastKey, false);
					display.endPartial();
				}
				handleTouch2( x, y, 0);
			}
		} else if (lastKey != -1) {
			display.beginPartial();
			setKeyPressed(lastKey, false);
			display.endPartial();
			lastKey = -1;
		}
	}


	// 選択マーク解除
	private void clearSelectMarks() {
		for (int r=0; r<7; r++)
			for (int c=0; c<5; c++)
				boardExtra[r][c] &= ~2;
	}


	// 終了確認/設定ダイアログ
	private boolean runGame() {
		// Before dimming, the two status texts and the whole screen are copied aside. They are put
		// back afterwards unless a restart was requested.
		if (Musashi.dialogMode) activity.setDialogMode(true);

		dialogShown = true;
		commentFlag = true;
		restartRequested = false;
		updateKeyStates();

		savedText = new String(logBuffer);		// 退避
		extraText = new String(textBuffer);

		if (settingsMode) setStatusText(1, "OK");
		else			setStatusText(1, "");
		setStatusText(2, "");
		flushPendingDraws();

		// 画面を退避
		resultImage = Sprite.create(getWidth(), getHeight());
		new GameEngine(resultImage).drawImage(backBuffer, 0, 0);

		flushPendingDraws();

		display.dim(12);

		drawDialog();
		while (getKeyState() != 0) sleepFor(15L);

		// 選択まちループ
		if (settingsMode) {
			// restartRequested is volatile because it can be set from another thread while this
			// loop polls.
			while (!restartRequested && (getKeyState() & 0x40) == 0) {
				if ((getKeyState() & 0x80000) != 0) {
					configLevel ^= 1;
					buttonLabels[2] = getTerminalSetting();
					drawDialog();
					while (getKeyState() != 0) sleepFor(15L);
				}
			}
			while ((getKeyState() & 0x40) != 0) sleepFor(15L);
		}
		else {
			while ((getKeyState() & 2) == 0) {
				if ((getKeyState() & 0x10) == 0 && (getKeyState() & 0x20) == 0) {
					sleepFor(15L);
					continue;
				}
				commentFlag ^= true;			// はい/いいえ切替
				drawDialog();
				while (getKeyState() != 0) sleepFor(15L);
			}
		}

		// 回復
		reset();
		clearSeenFlags();
		// Gives a short cooldown so the key that closed the dialog does not act in the game
		// straight away.
		fireCooldown = 3;

		if (!restartRequested) {
			new GameEngine(backBuffer).drawImage(resultImage, 0, 0);
			display.brighten(3);

			setStatusText(1, savedText);
			setStatusText(2, extraText);
			flushPendingDraws();
		}

		dialogShown = false;

		saveState();

		if (settingsMode) {
			activity.setDialogMode(false);
			saveState();

			if (restartRequested) stopGame2();

			return false;
		}

		if (!commentFlag) {
			activity.setDialogMode(false);
		}
		saveState();

		// Returns the final state of the toggle, which starts as true. When it ends false, dialog
		// mode is switched off.
		return commentFlag;
	}


	// コマ移動
	private boolean playMove(int fromCol, int fromRow, int toCol, int toRow) {
		aiStarted = true;

		clearMarks();

		releaseSound2();
		pauseGame();
		redrawBoard();
		resumeGame();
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

			dragPixels = cnt + 1;
			int xend1 = rowY( fromCol);
			int yend1 = rowY2( fromRow);
			int xend2 = rowY( toCol);
			int yend2 = rowY2( toRow);

			// 表示
			pauseGame();

			// The redraw is clipped to a 72x72 box that starts 18 px up and left of the nearer
			// cell. This covers both cells while a piece slides between adjacent squares.
			painter.setClip((xend1 < xend2 ? xend1 : xend2) - 18, (yend1 < yend2 ? yend1 : yend2) - 18, 72, 72);

			redrawBoard();
			painter.resetClip();

			resumeGame();
		}
		scrollToTop();
		dragPixels=0;


		// 移動
		board[fromRow][fromCol] = 2;
		board[toRow][toCol] = turn;

		pauseGame();
		redrawBoard();
		togglePauseAt(30);

		// スコア
		if (turn == 0) checkLinks( toCol, toRow);

		moveNumber++;

		// When isBoardSolved holds, the turn does not change, so showResult reports the player who
		// just moved. Otherwise the turn passes to the other player.
		boolean valid = isBoardSolved(turn);
		if (!valid) turn ^= 1;

		clearMarks();
		boardExtra[fromRow][fromCol] |= 1;
		boardExtra[toRow][toCol] |= 1;

		pauseGame();
		redrawBoard();
		togglePauseAt(30);

		aiStarted = false;

		if (valid) {
			showResult(turn != 0 ? 2 : 0);
		}
		else {
			// 手数制限
			if (moveNumber >= (hasMoved ?  77:  999999)) {
				showResult(1);
				return true;
			}
		}

		return valid;

	}


	private String[] getLevelNames(int level) {
		final String[] names = new String[5];

		for (int i=0; i<5; i++) {
			if (i < getSlotCount( level)) {
				// stageIds keeps five entries per level whatever the slot count. Unused slots get
				// empty names.
				int ptr = stageIds[level*5+i];
				names[i] = stageNames[ptr][0];
			} else {
				names[i] = "";
			}
		}

		return names;
	}


	// ボードチェック
	private boolean checkLinks2( int col, int row) {
		boolean found = false;
		int linkCount = 0;

		// Bit k and bit k+4 of the mask mark opposite neighbours. 0x01/0x10 is horizontal,
		// 0x04/0x40 vertical, 0x02/0x20 the down-right diagonal and 0x08/0x80 the other diagonal.
		// A line is checked only when both ends exist on the board.
		int mask = neighborMask[row][col];
		if ((mask & 0x01) != 0 && (mask & 0x10) != 0) {
			if (isCellPairOccupied( col - 1, row, col + 1, row)) {
				bonusScore = col;
				this.bonusScoreRow = row;
				linkCount++;
				found = true;
			}
		}
		if ((mask & 0x04) != 0 && (mask & 0x40) != 0) {
			if (isCellPairOccupied( col, row - 1, col, row + 1)) {
				bonusScore = col;
				this.bonusScoreRow = row;
				linkCount++;
				found = true;
			}
		}
		if ((mask & 0x02) != 0 && (mask & 0x20) != 0) {
			if (isCellPairOccupied( col - 1, row - 1, col + 1, row + 1)) {
				bonusScore = col;
				this.bonusScoreRow = row;
				linkCount++;
				found = true;
			}
		}
		if ((mask & 0x08) != 0 && (mask & 0x80) != 0) {
			if (isCellPairOccupied( col + 1, row - 1, col - 1, row + 1)) {
				bonusScore = col;
				this.bonusScoreRow = row;
				linkCount++;
				found = true;
			}
		}

		// The local linkCount hides the field of the same name. adjacentCount keeps the most lines
		// (0 to 4) found through any one checked cell. bonusScore and bonusScoreRow hold the
		// centre of the last line found.
		if (linkCount > adjacentCount) adjacentCount = linkCount;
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
		loadSounds();
	}


	// ボタンに対応するキーを離す
	private void playKeyEffect( int keyCode) {
		// Buttons 31 and 33 release key 4, and buttons 32 and 34 release key 5. All other buttons
		// release nothing extra.
		switch (keyCode) {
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
	private void writeRecord(int recordType, int entryCount, int recordIndex) {
		// The record is named by the decimal recordType and holds entryCount zero bytes. A count
		// of 0 or less leaves it empty.
		try {
			DataOutputStream stream = FileStore.openOutput( ""+recordType, recordIndex);
			while (entryCount-- > 0) stream.writeByte(0);
			stream.close();
			FileStore.commit();		// 保存
		} catch (Exception e) {
		}
	}


	// フェード表示
	private void drawFadeIn() {
		setStatusText(1, "");
		setStatusText(2, "");
		flushPendingDraws();
		int frame = 0;
		int width = 0;
		// Eight frames (frame goes 0 to 28 in steps of 4), with 25 ms between them.
		while (frame < 32) {

			painter.begin();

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
					fillScreenRect( 0, p1, 240, w, Color.rgb(0, 0, 0));
					fillScreenRect( 0, p2, 240, w, Color.rgb(0, 0, 0));
				}
				size += 10;
				band++;
			}

			painter.end();

			sleepMillis(25);

			frame += 4;
			width += 2;
		}
	}


	// 選択中の手を確定
	private boolean confirmMove() {
		checkEnabled(0);

		boolean result = playMove( activeRow, highlightRow, cursorCol, cursorY2);

		activeRow = -1;
		highlightRow  = -1;
		checkEnabled(0);
		markSlotFilled(0);
		playDefaultSound();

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
	private boolean hasLink(int col, int row) {
		// Runs the same four line checks as checkLinks2, but without touching any score fields.
		int mask = neighborMask[row][col];
		boolean found = (mask & 0x01) != 0 && (mask & 0x10) != 0 && isCellPairOccupied( col - 1, row, col + 1, row);
		if ((mask & 0x04) != 0 && (mask & 0x40) != 0 && isCellPairOccupied( col, row - 1, col, row + 1)) found = true;
		if ((mask & 0x02) != 0 && (mask & 0x20) != 0 && isCellPairOccupied( col - 1, row - 1, col + 1, row + 1)) found = true;
		if ((mask & 0x08) != 0 && (mask & 0x80) != 0 && isCellPairOccupied( col + 1, row - 1, col - 1, row + 1)) found = true;
		return found;
	}


	// 設定保存
	private void saveState() {
		try {
			// The write order is the file layout: six ints, three accel pairs, a UTF label, 15
			// longs and 50 ints. Any exception is swallowed, so a failed save is silent.
			DataOutputStream stream = FileStore.openOutput( "config", 0);

			int tmpScore = bestScore2; if (bestScore2 == currentLevel) tmpScore = currentLevel;
			stream.writeInt( tmpScore);

			stream.writeInt( configFlags);
			stream.writeInt( configLevel);
			stream.writeInt( alphaValue);
			stream.writeInt( bestLevel);
			stream.writeInt( bestMoves);

			for (int i=0; i<3; i++) {
				stream.writeInt( accelXArr[i]);
				stream.writeInt( accelYArr[i]);
			}

			stream.writeUTF( readLabel());

			for (int i=0; i<15; i++) {
				stream.writeLong( configLongs[i]);
			}

			for (int i=0; i<50; i++) {
				stream.writeInt( candidateScores[i]);
			}

			stream.close();
			FileStore.commit();
		} catch (Exception e) {
		}
	}


	// キーチェック
	private boolean checkSlot(int x, int y, int s) {
		getValueIfSet( x, y, s);
		int key = lastSlotIdsArr[s];
		return false;
	}


	//// ゲーム制御
	// 再スタート準備
	private void reset() {
		bonusTimes = 0;
		animStep = -1;
		boardTop = 0;
		bonusEnabledIndex = -1;
		lastKey = -1;
		selectedSlot = -1;
		slotChanged = false;
	}


	// ステージ開始
	private void startStage() {

		cellOffset = 0;
		// State 101 is the in-play state that playLoop tests, and it is set before initBoard runs.
		gameState = 101;

		activeRow = -1;
		highlightRow  = -1;

		running = false;
		cancelled = false;

		initBoard();
	}

}

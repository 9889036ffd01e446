package jp.ralrerel.musashi;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private static final int CONFIG_AD_ON = 0x10;		// 広告非表示の設定ビット
	private static final int kScreenW = 240;
	private static final int kFinalState = -99999999;
	private static final int kMaxMoveCount = 77;
	private static final int kFinalScore = 999999;
	private static final int kDspTime = 2000;

	public static GameEngine display;
	private boolean gameOverShown;
	private boolean flashing;
	private int alphaLevel;
	private boolean fullScreen;
	private boolean isAnimating;
	private boolean dirty;
	private boolean hasSaveFile;
	private int bestMoves;
	private boolean moveLimitEnabled;
	private int cellCol;
	Sprite flash;
	private int cellRow;
	private volatile boolean surfaceReady;
	private GameEngine painter;
	private Sprite backBuffer;
	public int configFlags;
	private Musashi activity;
	private int andOrigX;
	private int andOrigY;
	private int virtualWidth;
	private int boardRows;
	private int baseY;
	private int boardSize;
	private int animStep;
	private int dropCount;
	private int accumulator;
	private int endTime;
	private boolean fileDirty;
	private int bootState;
	private int andScreenX;
	private int andScreenY;
	private float andWidth;
	private int fontSize;
	private float andHeight;
	private boolean boardChanged;
	private int animFrame;
	private int displayTime;
	private int separatorY;
	private float andScale;
	private int gameMode;
	private boolean clampBounds;
	private int cursorIndex2;
	private boolean dimmed;
	private Sprite backSprite;
	private int boardWidth2;
	private boolean confirmPending2;
	private boolean hasPendingRedraw;
	private int boardHeight2;
	private boolean finished2;
	private int moveLimit;
	private boolean isShowingResult;
	private int score;
	private boolean hasMoved;
	private boolean cursorHidden;
	private boolean fastMode;
	private int offsetX;
	private int moveLimitLeft;
	private int offsetY;
	private int lastValue;
	private boolean layer5Dirty;
	private int sfxVolume;
	private boolean layer6Dirty;
	private boolean hideHud;
	private String blank = "\u3000\u3000";
	private int[][] board;
	private int[][] boardCounts;
	private int[][] cellKinds;
	private int gameState;
	private int[] hintX;
	final int[] distanceTable;
	final int[][] colorTable;
	final String[][] stageNames;
	private int[] hintY;
	private final int[][] neighborMask;
	private int[][] boardCopy;
	private final String[][] helpText;
	private Thread gameThread;
	private int cursorIndex;
	private boolean[] pieceMoved;
	private boolean[] colLocked;
	private int[] candidateToX;
	private int[] candidateToY;
	private int[] candidateScores;
	private int[] cellCounts;
	private String[] labels;
	final int[][] positionTable;
	private int[] counts;
	private SurfaceHolder holder;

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
		
		baseY = 0;
		boardSize = 128;
		dropCount = 100;
		endTime = 60;
		
		String Model = Build.MODEL;//タブや機種を判別させる
		
		if(Model.indexOf("Kindle Fire") >= 0)
		{
			width = (int)andWidth;
			height = (int)andHeight;
		} 
		
		//画面の向きに合わせて幅と高さを入れ替える
		if((clampBounds == true) && (width > height) || (clampBounds == false) && (width < height))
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
			if((Musashi.isAlwaysAd == true) && ((configFlags & CONFIG_AD_ON) == 0) && (Musashi.isAdNoVisible == false))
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
				boolean noAd = ((configFlags & CONFIG_AD_ON) != 0) || (Musashi.isAdNoVisible == true);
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
			
			// These set andScreenY; drawBoard paints that many virtual pixels above the board
			// black.
			if(confirmPending2 == true)
			{
				baseY = 86;
				boardSize = 42;
			}
			else if(finished2 == true)
			{
				baseY = 64;
				boardSize = 64;
			}
			
			Log.i("MyTrace", "y = " + y + " adheight = " + adHeight + " height = " + surfaceHeight);
			
			andScreenX = 0;
			andScreenY = baseY;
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
			
			// 100 + 240 + endTime (60) = 400, the landscape virtual width. drawBoard paints the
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
		painter = null;
		display = null;
		
		backBuffer = Sprite.create(width, surfaceHeight);
		backBuffer.bitmap.eraseColor(Color.BLACK);
		
		GameEngine engine = new GameEngine(backBuffer, holder, activity);
		// display is static, so every GameView shares the engine built last.
		display = engine;
		painter = engine;
		
		engine.setViewport(andOrigX, andOrigY, andScreenX, andScreenY, andScale);
		
		Log.i("MyTrace", "andOrigX = " + andOrigX + " andOrigY = " + andOrigY + " andScreenX = " + andScreenX + " andScreenY = " + andScreenY);
		
		// Set last: surfaceReady is volatile, so a thread that reads true also sees the new engine
		// and viewport.
		surfaceReady = true;
	}

	private void selectCell()
	{
		int row = cellRow;
		int col = cellCol;
		// distanceTable is row-major with 5 columns: row 1, column 2 reads index 7.
		int count = distanceTable[row * 5 + col];
		drawPage(col, row);
		drawCenteredText(stageNames[count][1], 198);
	}
	
	private void analyzeBoard(int[] moves)
	{
		resetBoard();
		countNeighbors();
		score = countAdjacentEnemies();
		moveLimitLeft = countFilledCells();

		lastValue = countAdjacentPieces(boardWidth2, boardHeight2);
		
		for(int i = 0; i < 7; i++){
			for(int j = 0; j < 5; j++)
			{
				cellKinds[i][j] = boardCounts[i][j];
			}
		}
		
		// A hit here returns before the final resetBoard() and saveSlot().
		if(findRightMatch(moves) == true)
		{
			return;
		}
		
		//モード0,1で見つからなければモード2で探索
		if((findBestMove(moves, 0) == false) && (findBestMove(moves, 1) == false))
		{
			findBestMove(moves, 2);
		}
		
		resetBoard();
				
		if(flashing == false)
		{
			saveSlot(moves);
		}
	}
		
	/**
	 * Counts cells equal to 2 around board[y][x]. Each mask bit guards one direction, so cells off
	 * the 7x5 board are never indexed: 0x01 left, 0x02 up-left, 0x04 up, 0x08 up-right, 0x10
	 * right, 0x20 down-right, 0x40 down, 0x80 down-left.
	 */
	private int countAdjacentPieces(int x, int y)
	{
		int count = 0;
		int i = neighborMask[y][x];
		if ((i & 0x01) != 0 && board[y][x - 1] == 2) count++;
		if ((i & 0x02) != 0 && board[y - 1][x - 1] == 2) count++;
		if ((i & 0x04) != 0 && board[y - 1][x] == 2) count++;
		if ((i & 0x08) != 0 && board[y - 1][x + 1] == 2) count++;
		if ((i & 0x10) != 0 && board[y][x + 1] == 2) count++;
		if ((i & 0x20) != 0 && board[y + 1][x + 1] == 2) count++;
		if ((i & 0x40) != 0 && board[y + 1][x] == 2) count++;
		if ((i & 0x80) != 0 && board[y + 1][x - 1] == 2) count++;
		return count;
	}

	/**
	 * Tries every swap of a 1 in boardCopy with an adjacent 2 along a masked direction, scoring
	 * each on board with evaluateMove. The best goes to moves as {fromX, fromY, toX, toY} and its
	 * score to bestMoves. boardCopy is only read, so trial swaps on board do not disturb the scan.
	 */
	private boolean findBestMove(int[] moves, int mode)
	{
		// Sentinel below any real score. If nothing beats it, the method returns false and moves[]
		// is left untouched.
		int bestScore = kFinalState;
		
		//全ての駒について、経路のある8方向への移動を評価する
		for(int i = 0; i < 7; i++){
			for(int j = 0; j < 5; j++)
			{
				if(boardCopy[i][j] == 1)
				{
					int n = neighborMask[i][j];
					
					if( 0 != (n & 0x01) )
					{
						int ny = i + 0;
						int nx = j - 1;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								// Strict comparison: on equal scores the first candidate in scan
								// order (row by row, then bits 0x01 to 0x80) is kept.
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x02) )
					{
						int ny = i - 1;
						int nx = j - 1;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x04) )
					{
						int ny = i - 1;
						int nx = j + 0;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x08) )
					{
						int ny = i - 1;
						int nx = j + 1;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x10) )
					{
						int ny = i + 0;
						int nx = j + 1;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x20) )
					{
						int ny = i + 1;
						int nx = j + 1;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x40) )
					{
						int ny = i + 1;
						int nx = j + 0;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
					
					if( 0 != (n & 0x80) )
					{
						int ny = i + 1;
						int nx = j - 1;
						if( boardCopy[ny][nx] == 2 )
						{
							resetBoard();
							if(matchesSavedPattern(j,i,nx,ny) == false)
							{
								board[i][j] = 2;
								board[ny][nx] = 1;
								
								int score = evaluateMove(j, i, nx, ny, mode);
								
								if(bestScore < score)
								{
									bestMoves = score;
									moves[0] = j;
									moves[1] = i;
									moves[2] = nx;
									moves[3] = ny;
									bestScore = score;
								}
							}
						}
					}
				}
			}
		}
		
		if(bestScore == kFinalState)
		{
			return false;
		}
		
		int maxScore = (moveLimitEnabled == true)? kMaxMoveCount: kFinalScore;
		
		//手数上限が近い時は中央(4,2)に関わる手を制限する
		if( maxScore - moveLimit < 28)
		{
			int center = boardCopy[4][2];
			if(((center == 1 && moves[0] == 2 && moves[1] == 4) || (center != 1 && (moves[2] != 2 || moves[3] != 4))) && mode != 2)
			{
				return false;
			}
		}
		
		return true;
	}


	private void drawBoard()
	{
		if((clampBounds == true) && (Musashi.isAlwaysAd == true))
		{
			return;
		}

		activity.updateAdView(true);
		setStatusText(1, "");		
		setStatusText(2, "");		

		flushPendingDraws();

		//画面外の余白を黒で塗る
		if(clampBounds == true)
		{
			// Portrait with baseY 0 has no top strip to paint, so return after flushing.
			if((confirmPending2 == false) && (finished2 == false))
			{
				return;
			}
			
			painter.beginDraw();
			int screenY = andScreenY;
			fillRect(0, -screenY, kScreenW, screenY, Color.rgb(0, 0, 0));
		}
		else
		{
			painter.beginDraw();
			int screenX = andScreenX;
			fillRect(-screenX, 0, screenX, 240, Color.rgb(0, 0, 0));
			fillRect(kScreenW, 0, endTime, 240, Color.rgb(0, 0, 0));
		}
		painter.endDraw();
	}

	private void flushPendingDraws()
	{
		if((layer5Dirty == false) && (layer6Dirty == false))
		{
			return;
		}
		
		synchronized (RenderLock.lock)
		{
			if(display.isDrawing())
			{
				// Layer 6 is always drawn before layer 5.
				if(layer6Dirty)
				{
					drawLayer(6);
				}
				if(layer5Dirty)
				{
					drawLayer(5);
				}
			}
			else if(display.isWaiting())
			{
				//描画スレッド以外からは後回しにする
				if(Thread.currentThread().getId() != gameThread.getId())
				{
					hasPendingRedraw = true;
					return;
				}
				// While the display is holding, the partial bracket is already open, so begin and
				// end are skipped.
				if(!display.isHolding())
				{
					display.beginPartial();
				}
				if(layer6Dirty)
				{
					drawLayer(6);
				}
				if(layer5Dirty)
				{
					drawLayer(5);
				}
				if(!display.isHolding())
				{
					display.endPartial();
				}
			}
			else
			{
				display.beginDraw();
				if(layer6Dirty)
				{
					drawLayer(6);
				}
				if(layer5Dirty)
				{
					drawLayer(5);
				}
				display.endDraw();
			}
			// The flags are cleared only after drawing, still under the lock.
			layer5Dirty = false;
			layer6Dirty = false;
		}
	}
	
	private void redraw()
	{
		resetState(false);
	}

	private void doNothing()
	{
		// 何もしない
	}

	private void showHelp()
	{

		setMessages("","戻る");

		drawBackground2();
		
		String str = "";

		// boardRows is the help page, 1 to 4. Any other value shows the header with empty text.
		showMessage("遊び方 "  + boardRows + "/4", 12, true);
		switch(boardRows){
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
		
		cursorIndex2 = result;		
		setButtonLabel("次へ");
		pauseGame();
		clearScreen();
		togglePauseAt(200);
		pauseGame();
		
		String str;
		// result is 0, 1 or 2. Other values draw no title but still pause and enter the result
		// state.
		switch(result){
			case 0:
				str = "捕り手が5人以下になりました！\n武蔵の勝ちです！";
				drawTitleText(str);
				break;
				
			case 1:
				// The count follows moveLimitEnabled: 77 or 999999.
				str = (moveLimitEnabled ? kMaxMoveCount : kFinalScore) + "手逃げ切りました！\n武蔵の勝ちです！";
				drawTitleText(str);
				break;
				
			case 2:
				str = "武蔵が動けなくなりました！\n捕り手の勝ちです！";
				drawTitleText(str);
				break;
		}
				
		resumeGame();		
		// The result message stays up for kDspTime (2000) passed to runTurns.
		runTurns(kDspTime);
		pauseGame();
		clearScreen();
		resumeGame();		
		enterResultState();
	}
}

package jp.ralrerel.musashi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 *  <p>メインビューです。<br>
 *  サーフェスビューを持って、画面表示、ユーザーの入力受付を担います。</p>
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameEngine display;
    private int countdown;
    private boolean isPaused;
    private boolean blinkOn;
    private Sprite cursorImage;
    private int dialogResult;
    private boolean busy;
    private String dialogText;
    private int gridSize;
    private long lastAutoFire;
    private boolean hasSelection2;
    private int menuCursor;
    private long elapsedMillis;
    private Sprite closeImage;
    private int adInterCnt;
    private long andInterTimePrev;
    private int frameCounter3;
    private boolean mediaPrepared;
    private int dragCount;
    private int boardBase;
    private boolean backPressed;
    private long deadlineMillis;
    private int dragValue;
    private boolean menuPressed;
    private int fireCooldown;
    private boolean bonusActive;
    private boolean hasRoom;
    private boolean cleared;
    private float scale;
    private boolean blinking;
    private float fontScale;
    Sprite bgImage;
    private long idleTime;
    private boolean hasSelection;
    Sprite boardImage;
    private volatile boolean surfaceReady;
    public int bestScore2;
    private Sprite typeImage;
    Sprite timeImage;
    private GameEngine painter;
    public int screenMode;
    public int configFlags;
    private Musashi activity;
    private int offsetX;
    private int offsetY;
    private boolean commentFlag;
    private int colorId;
    private int delayFrames;
    private int areaId;
    private int offsetX2;
    private int sortKey;
    private int currentMenu;
    private int gridOffset;
    private int offsetY2;
    private boolean has10Key;
    private int dialogChoice;
    private float screenWidth;
    private boolean autoPlay;
    private int aiType;
    private float screenHeight;
    private boolean isDirty;
    private int boardIndex;
    private int lastKey;
    private int keyBehavior;
    private String joinedText;
    private float scale3;
    private int labelId;
    private int modelIndex;
    private boolean clampBounds;
    private int paletteLookup;
    private int dialogX;
    private boolean useWideLayout;
    private boolean inputCount2;
    private boolean isMenuOpen;
    private boolean choiceMade;
    private int score;
    private boolean useDpadLayout;
    private boolean hintShown;
    private boolean isInitialized;
    private boolean useRotatedLayout;
    private boolean hasPendingRedraw;
    private long deadlineMs;
    private int replayFrame;
    private boolean fixedLayout;
    private boolean endMode;
    private boolean fireHeld;
    private boolean canRegister;
    private boolean usePortraitLayout;
    private boolean confirmed;
    private boolean adsShown;
    private boolean frameCleared;
    private boolean backHeld;
    private int alphaLevel;
    private boolean hasRoom2;
    private boolean isShowingResult;
    private int hitCount;
    private boolean dimmed;
    private boolean isShowingResult2;
    private boolean soundPlaying;
    private long effectEndTime;
    private boolean flashing;
    private int lastSubKey;
    private boolean isVariant;
    private int[][] hitMap;
    private int[][] distanceTable;
    private byte[] encodedBytes;
    private int gameState;
    private int[][] colorTable;
    private int[] menuIndices;
    private int[] hintX;
    final int[][] stageTable;
    final String[][] stageNames;
    private int[] labels;
    private final int[][] patternTable;
    private final int[][] offsetTable;
    private boolean[] cellRevealed;
    private int[] cellWidths;
    private int rowSpacing;
    private Thread gameThread;
    private boolean[] slotFilled;
    private boolean[] keyStates;
    private int[] entryIndex;
    private int[] answerValues;
    private int lastEvaluation;
    private boolean[] keyPressed;
    private boolean[] colLocked;
    private long[] keyReleaseTimes;
    private int[] cellHeights;
    private boolean soundLoaded;
    private StringBuffer logBuffer;
    private int frameCounter;
    private boolean[] cellFilled;
    private int[] areaIds;
    private int[] cellSpeeds;
    private int[] buttonIds;
    private boolean[] cellEnabled;
    private boolean[] cellActive;
    private boolean[] soundLoadedFlags;
    private int[] colorIds;
    private String[] labelTexts;
    private int[] pendingReplays;
    final int[][] accelTable;
    private int[] candidateScores;
    private MultiTouch drawer;

    /**
     * ゲーム状態に応じて画面を描画します。<br>
     */
    public void drawScene() {
        this.painter.lock();
        this.painter.setFontSize(12);
        switch (this.gameState) {
            // When the update check fails on the variant, an error is shown and the state becomes
            // -3. Otherwise the screen is cleared, the title prepared, and the frame pushed with
            // unlock/lock. Then control falls through into case 0 so the title draws in the same
            // pass.
            case -2: {
                // Each colour is written as a hex RGB split into channels (>>16, >>8 & 0xff, &
                // 0xff). For example, 0xffffff gives 255, 255, 255.
                fillScreenRect(0, 0, 240, 240, Color.rgb(0x000000>>16, 0x000000>>8&0xff, 0x000000&0xff));
                if (!checkUpdateInfo(true)) {
                    if (this.isVariant) {
                        fillScreenRect(0, 0, 240, 240, Color.rgb(0x000000>>16, 0x000000>>8&0xff, 0x000000&0xff));
                        drawColoredText("通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。", 15, 76, Color.rgb(0xffffff>>16, 0xffffff>>8&0xff, 0xffffff&0xff));
                        this.gameState = -3;
                        break;
                    }
                }
                fillScreenRect(0, 0, 240, 240, Color.rgb(0x000000>>16, 0x000000>>8&0xff, 0x000000&0xff));
                prepareTitle();
                this.dragValue = 0;
                this.painter.unlock();
                this.painter.lock();
                this.gameState = 0;
            }

            case 0: {
                setStatusText(1, "");
                setStatusText(2, "終了");
                flushPendingDraws();
            	drawTitle();
                break;
            }
            case 13: {
                setStatusText(1, "");
                setStatusText(2, "戻る");
                flushPendingDraws();
                drawInfoScreen();
                break;
            }
            // Falls through into case 7 so the ranking is drawn right after connecting.
            case 6: {
                showConnecting();
                beginTurn();
                this.gameState = 7;

            }
            case 7: {
                setStatusText(1, "");
                setStatusText(2, "戻る");
                flushPendingDraws();
                drawRankingScreen();
                break;
            }
            case 14: {
                setStatusText(1, "");
                setStatusText(2, "戻る");
                flushPendingDraws();
                switch (this.dialogChoice) {
                    case 0: {
                        String label;
                        int labelColor;
                        if (this.canRegister) {
                            label = "ネットランキングに登録(通信)しますか？ ※スコアはのネットでのランキングとして使用されます。";
                        } else {
                            label = "ネットランキングを表示(通信)しますか？";
                        }
                        labelColor = 212;

                        showLabel(label, labelColor, this.commentFlag);

                        break;
                    }
                    case 1: {
                        String label;
                        int labelColor;
                        label = "上位なのでコメント残せます。コメント残しますか？\n(20文字以内 絵文字不可)";
                        labelColor = 220;

                        showLabel(label, labelColor, this.commentFlag);

                        break;
                    }
                    case 2: {
                        String label;
                        int labelColor;
                        label = "セーブ中データが消えますが本当に良いですか？";
                        labelColor = 180;

                        showLabel(label, labelColor, this.commentFlag);

                        break;
                    }
                }
                break;
            }
            case 5: {
                // Registering is offered only when menuIndices[gridOffset] is below
                // colorTable[gridOffset][0]. Otherwise the left key only displays the ranking.
                this.canRegister = this.menuIndices[this.gridOffset] < this.colorTable[this.gridOffset][0];
                showMessage(1, this.canRegister ? "登録" : "表示");
                showMessage(2, "戻る");
                drawRankingScreen();
                break;
            }
            // Falls through into case 10 so the result shows at once. currentMenu is 1 on success
            // and -1 on failure; 0 displays as not registered.
            case 8: {
                setStatusText(1, "");
                setStatusText(2, "");
                flushPendingDraws();

				showConnecting();

				String str = this.joinedText;
				int topScore = this.colorTable[this.gridOffset][0];
				int timeLeft = this.countdown;
				int rankIdx = this.gridOffset;

				if (submitRanking(topScore, timeLeft, str, rankIdx)){
					this.currentMenu = 1;
				}else
					this.currentMenu = -1;

                this.gameState = 10;
            }
            case 10: {
                setStatusText(1, "");
                setStatusText(2, "");
                flushPendingDraws();
                String text;
                switch (this.currentMenu) {
                    case -1:{
                        text = "登録できませんでした";
                    	drawTitleText(text);
                        break;
                    }
                    case 0:{
                        text = "登録しませんでした";
                    	drawTitleText(text);
                        break;
                    }
                    case 1:{
                        text = "登録しました";
                    	drawTitleText(text);
                        break;
                    }
                }

                break;
            }
            case 2:
                setStatusText(1, "");
                setStatusText(2, "戻る");
                flushPendingDraws();
                drawCursorAtSelection();
                break;
            case 1:
                setStatusText(1, "");
                setStatusText(2, "戻る");
                flushPendingDraws();
                selectCell();
                break;
            case 12:
                showHelp();
                break;
            default:{
            	handleSceneAction();
            	break;
            }
        }
        // Every case draws inside one lock/unlock pair. Only case -2 unlocks and relocks partway.
        this.painter.unlock();
    }



	public boolean canUseSound(){

		if (!Musashi.soundAvailable){
			return false;
		}
		// Sound is off whenever clampBounds is set. updateScreenLayout sets it for every
		// orientation other than 1.
		if (clampBounds){
			return false;
		}
		return true;
	}


	public void resetGame2() {
        releaseKeyAll(0);
        releaseKeyAll2(0);
        releaseKeyAll(1);
        releaseKeyAll2(1);
        // State 101 adds 10000 to the score when the game resets.
        if (gameState == 101){
        	score = score + 10000;
        }
        dragCount = 0;
        playOrStop(true);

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
            painter.lock();
            fillScreenRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            painter.unlock();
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
        int index = keyIndex(key);
        idleTime = 0L;
        if (index == -1) {
            return;
        }
        // Sets bit index in boardBase. idleTime is reset even for keys that map to -1.
        boardBase |= 1 << index;
        keyPressed[index] = true;
    }

    public void releaseKey(int key) {
        int index = keyIndex(key);
        if (index == -1) {
            return;
        }
        // Clears only bit index. 0xffffffff ^ (1 << index) equals ~(1 << index); index 3 gives
        // 0xfffffff7. colLocked queues the release for the main loop.
        boardBase = (0xffffffff ^ 1 << index) & boardBase;
        colLocked[index] = true;
    }

    public void tapKey(int key) {
        pressKey(key);
        scheduleKeyRelease(key);
    }

    public void scheduleKeyRelease(int key) {
        int index = keyIndex(key);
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
        // Orientation 1 is portrait and any other value is landscape. Flag 0x200 (d-pad) takes
        // priority over 0x100 (rotated), which takes priority over 0x80 (wide). Portrait layout is
        // also used for rotated, or for landscape without fixedLayout and without 0x400, but never
        // with the d-pad layout.
        boolean landscape = orient != 1;
        clampBounds = landscape;
        boolean dpadLayout = landscape && (configFlags & 0x200) != 0;
        useDpadLayout = dpadLayout;
        boolean rotatedLayout = !dpadLayout && landscape && (configFlags & 0x100) != 0;
        useRotatedLayout = rotatedLayout;
        useWideLayout = landscape && !rotatedLayout && (configFlags & 0x80) != 0;
        usePortraitLayout = !dpadLayout && (orient == 1 || rotatedLayout || landscape && !rotatedLayout && !fixedLayout && (configFlags & 0x400) == 0);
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

    	drawSplashScreen();

        FileStore.create("0", 32000);

        resetGame();



        initGameData();

        if ((this.configFlags & 0x10) != 0) {
        	activity.applyScreenOption(true);
        }

        loadAndroidImages();

        loadImages();

        initSoundPool();

        loadSettings();
        drawMenu();
        drawScene();



        int sleepTime = 35;
        while (gameThread != null) {
            long frameStart = System.currentTimeMillis();
            sleepFor(sleepTime);
            waitForGameEnd();

            // delayFrames holds the last state seen, so markDirty(1) fires once per state change.
            if (this.delayFrames != this.gameState) {
                this.delayFrames = this.gameState;
                this.display.markDirty(1);

            }
            checkTimeUpdate();
            updateLongPress();
            checkTimeout2();
            // States 0 and -10399 read key states after updateMenuState, and every other state
            // reads them before. The two conditions exclude each other, so each frame reads once.
            if (this.gameState != 0 && this.gameState != -10399) {
                updateKeyStates();
            }



            updateDailyStreak2();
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
            n = firstSelectedSlot();
            if (n != -1) {
                this.keyPressed[n] = false;
                // In the selection state, slots 22 and 23 act as 4 and 5.
                if (this.gridSize == this.gameState && this.hasSelection2) {
                    if (n == 22) {
                        n = 4;
                    } else if (n == 23) {
                        n = 5;
                    }
                }
                int cell = mapButtonCode(n);
                // During fireCooldown the press is still cleared from keyPressed, so it is dropped
                // rather than delayed.
                if (cell != -1 && this.fireCooldown == 0) {

                    this.isShowingResult = true;
                    drawCell(0, cell);
                    this.isShowingResult = false;

                }
            }
            n = firstReadySlot();
            if (n != -1) {
                this.colLocked[n] = false;

                this.isShowingResult = true;
                drawCell(1, n);
                this.isShowingResult = false;

            }
            // isDirty draws cell 3 and finishes, then sets inputCount2 so cell 3 is drawn again in
            // the same frame.
            if (this.isDirty) {
                drawCell(3, 0);

                finishProcessing();
                this.isDirty = false;
                this.inputCount2 = true;
            }
            if (this.inputCount2 || this.hintShown) {

                this.inputCount2 = false;
                this.hintShown = false;
                drawCell(3, 0);
            }
            if (this.hasPendingRedraw) {
                this.hasPendingRedraw = false;
                flushPendingDraws();
                flushRedraws();
            }
            this.frameCleared = false;
            if (this.confirmed) {
                this.confirmed = false;
                resetGame2Pending();
            }
            if (this.endMode) {
                this.endMode = false;
                synchronized (GameLock.lock) {
                    this.display.beginFrame();
                    clearSlotFlagsAll(4, false);
                    clearSlotFlagsAll(5, false);
                    clearSlotFlagsAll(6, false);
                    this.display.endFrame();

                }
            }
            long afterDraw = System.currentTimeMillis();
            long elapsed = afterDraw - frameStart;
            n = 35;
            // Each slot timer counts down by the real time the frame took. Below 15 ms, a held
            // slot (keyStates) is clamped to at least -100 and reloaded by entryIndex[i]. For
            // example, -130 becomes -100, and with entryIndex 200 it becomes 100. A slot that is
            // not held is switched off instead.
            for (int i = 0; i < 7; i++) {
                if (this.slotFilled[i]) {
                    this.answerValues[i] = (int)((long)this.answerValues[i] - elapsed);
                    if (this.answerValues[i] < 15) {
                        if (this.keyStates[i]) {
                            if (this.answerValues[i] < -100) {
                                this.answerValues[i] = -100;
                            }
                            int[] nArray = this.answerValues;
                            nArray[i] = nArray[i] + this.entryIndex[i];
                        } else {
                            this.slotFilled[i] = false;
                        }

                        this.isShowingResult2 = true;
                        drawCell(2, i);
                        this.isShowingResult2 = false;

                    }
                    n = n <= this.answerValues[i] ? n : this.answerValues[i];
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
                if (!this.slotFilled[i]) continue;
                int[] nArray = this.answerValues;
                int n2 = i;
                nArray[n2] = (int)((long)nArray[n2] - elapsed2);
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
        int config = configuration.keyboard;
    	boolean hasMukiFlag = false;
    	int savedOrient = this.bestScore2;

    	if (this.bestScore2 == 0){
    		hasMukiFlag = true;
    	}

        // Configuration.KEYBOARD_QWERTY (2), or a device with KEYCODE_BUTTON_START (108), picks
        // orientation 1. This only happens when no orientation was saved (bestScore2 0).
        if ((config == 2 && !Musashi.ignoreKeyboard) ||
        		KeyCharacterMap.deviceHasKey(108)) {
        	if (this.bestScore2 == 0){
                Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
        		this.bestScore2 = 1;
        	}
        } else {
            // KEYBOARD_12KEY marks has10Key even when an orientation was already saved, because
            // the 0x200 check below depends on it.
            if (config == 3) {
          	  has10Key = true;
            	if (this.bestScore2 == 0){
            		this.bestScore2 = 2;
                	// NAVIGATION_DPAD on a 12-key device turns on the 0x200 layout flag.
                	if (configuration.navigation == 2){
                		configFlags |= 0x0200;
                		this.bestScore2 = 2;
                		}
                    Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
            		}
            } else {
            	if (this.bestScore2 == 0){
            		this.bestScore2 = 2;
                    Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
            	}
                  	  }
              	}


        // 前回向きが0かつ、今回向きが2または6のとき
        if (savedOrient == 0 &&
        		(this.bestScore2 == 2 || this.bestScore2 == 6)){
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

        resetState();
        // The orientation is saved only on first detection, so a saved choice is never overwritten
        // here.
        if (hasMukiFlag)
        	saveOrientation();

    	// This ORs into the existing value and never clears it. The orientation goes in bits 16
    	// and up, and the flags in bits 5 to 11 (mask 0xfe0). For example, orientation 2 with
    	// flags 0x300 adds 0x20300.
    	this.candidateScores[0] |= (this.bestScore2<<0x10) | (this.configFlags & 0xfe0);
        Log.i("MyTrace", "andConfigSts = " + this.configFlags + " andConfigOrient = " + this.bestScore2 + " conteConfigOrient[0] = " + this.candidateScores[0]);
        updateDailyStreak();
        return this.bestScore2;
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
            this.bonusActive = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            this.hasRoom = true;

        if ((this.gameState == -10399 || this.gameState == 0)
        		&& (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
        		&& (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK){
        	if (keyCode == KeyEvent.KEYCODE_BACK){
             	if (!this.autoPlay){
            		this.isDirty = true;
             	}
        	}
        }

        // 同キーカットは除く
        if (!this.isDirty && this.frameCounter3 != keyCode) {
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
        			(event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK){
                Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode + ",isPrevFire=" + this.adsShown);
            	if (keyCode == KeyEvent.KEYCODE_BACK){
            		this.backHeld = true;
            	}
            	// While a gamepad BACK is held, its repeats are consumed here.
            	if (this.backHeld){
            		if (keyCode == KeyEvent.KEYCODE_BACK){
            			return true;
            		}
            	}
            	// A gamepad DPAD_CENTER is dropped unless the previous gamepad key was B or BACK
            	// (adsShown). Once it gets through, it is handled as B.
            	if (!this.adsShown && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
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

            	if (keyCode == KeyEvent.KEYCODE_BUTTON_B) this.adsShown = true;
            	else this.adsShown = false;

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

            this.frameCounter3 = keyCode;
            pressKey(mapKey2(keyCode));
        }
        // Returning true for BACK and MENU consumes them, so the system's default handling does
        // not run.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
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
            this.bonusActive = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            this.hasRoom = false;

        this.frameCounter3 = -1;
        // Only gamepad and joystick key-ups release a mapped key here. A BACK key-up also clears
        // every bit of boardBase below.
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

        	releaseKey(mapKey2(keyCode));
        }

    	this.lastKey = -1;
        this.lastSubKey = -1;
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.boardBase = 0;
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
        int iAct = 0;			// iAct 押下：0  スライド：2 開放押下：1
        int nCnt = 1;			// マルチタッチ数
        int pointerIndex = 0;

        // effectEndTime is refreshed only when a timed effect is already running; a value of 0
        // stays 0.
        if (this.effectEndTime != 0L){
        	this.effectEndTime = System.currentTimeMillis();
        }

        float xA[] = new float[4];
        float yA[] = new float[4];

        iAct = event.getAction();
        xA[0] = event.getX();
        yA[0] = event.getY();


		// Multi-touch tracking is used only when rowSpacing is at least 5. The point arrays hold
		// at most 4 pointers.
		if (this.rowSpacing >= 5){
	        iAct=this.drawer.handleEvent(event);		// マルチタッチ用
	        if (iAct == MotionEvent.ACTION_CANCEL) return true;			 // タッチイベントインターセプト
	        nCnt = this.drawer.getPointerCount();
	        pointerIndex = this.drawer.getPointerIndex();
	        this.drawer.getPoints(xA, yA);
		}

        for (int i = 0; i < nCnt; i++){
        	// Maps screen pixels to game coordinates. For example, x 500 with offsetX 20, offsetX2
        	// 10 and scale3 2 gives (500 - 20 - 20) / 2 = 230. Y is moved up by a further 2.
        	xA[i] = ( xA[i] - this.offsetX - this.offsetX2 * this.scale3 ) / this.scale3;  // 中央合わせ＆スケール補正
            yA[i] = ( yA[i] - this.offsetY - this.offsetY2 * this.scale3 ) / this.scale3 - 2.0f;

            if (this.gameState != -10340) {
            	xA[i] = scaleByCurveA((int)xA[i]);
            	yA[i] = scaleByCurveB((int)yA[i]);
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
        while(!handleTouch(iAct, pointerIndex, nCnt, xA, yA)){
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
        this.scale = event.getX();
        this.fontScale = event.getY();
        int direction = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
            	this.hasSelection = true;
                int id = 1;
                pressKey(id);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float ax1 = this.scale;
                float ax2 = ax1 > 0.0f ? ax1 : -ax1;
                float ay1 = this.fontScale;
                float ay2 = ay1 > 0.0f ? ay1 : -ay1;
                if (ax2 > ay2) {
                    if (ax1 > 0.0f) {
                        direction = 5;
                    } else if (ax1 < -0.0f) {
                        direction = 4;
                    }
                } else {
                    if (ay1 > 0.0f) {
                        direction = 3;
                    } else if (ay1 < -0.0f) {
                        direction = 2;
                    }
                }
                long now = System.currentTimeMillis();
                long delta = now - this.elapsedMillis;
                long itv = delta;
                // A change of direction is treated as a 1000 ms gap, and gaps are floored at 25
                // ms. repeat = 100 / gap + 1: 25 ms gives 5, 50 ms gives 3, and 1000 ms gives 1.
                if (direction != this.lastEvaluation) {
                    itv = 1000;
                }
                int minInterval = 25;
                if (itv <= (long) minInterval) {
                    itv = minInterval;
                }
                int repeat = 100 / (int) itv;
                repeat++;
                if (isTouchConsumed(direction, this.scale, this.fontScale, repeat)) {
                    this.lastEvaluation = direction;
                    this.elapsedMillis = now;
                } else {
                    this.elapsedMillis = now;
                    // If isTouchConsumed does not take the move, it falls back to one tap at most
                    // every 100 ms. A zero move gives direction 0.
                    if (now - this.lastAutoFire > 100) {
                        tapKey(direction);
                        this.lastEvaluation = direction;
                        this.lastAutoFire = now;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
            	this.hasSelection = false;
            	int id = 1;
            	releaseKey(id);
            	break;
            }
        }
        return true;
	}
}

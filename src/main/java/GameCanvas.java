/*
 * Drives one race screen for four runners in side-by-side lanes, plus the ranking screen shown
 * between heats. The constructor and init() load shared images, and loadStage() loads the scenery
 * for the chosen level. startRace() and reset() set up per-race state. updateRunner() advances one
 * lane at a time through its numbered states and scrolls the camera offset gameBgY, and paint()
 * and drawLane() draw everything shifted by that offset. keyPressed() starts the player's runner,
 * advances its state, cycles heats on the ranking screen, and hands control back to the menu
 * canvas through the shared game object.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    /**
     * Shared game object; gives access to the screen size, fonts, sound players, display and menu
     * canvas.
     */
    BaseJumping game;

    /**
     * Percentage from 0 to 100: it sets the visible width of the HUD energy bar, drops to 0 on a
     * crash and is lowered when the player's runner lands short in state 3.
     */
    int energy;
    int activeRunner; //선수번호
    /**
     * Screen x of each lane's runner, set by reset() as base positions plus laneOffset.
     */
    int[] laneX;
    int[] runnerPos; //선수의 현재 y 좌표
    /**
     * Per-lane state read by drawLane() and updateRunner(): 0 idle, 1 run, 2 and 3 the two phases
     * drawn with the jump image, 4 fall, 5 finished, 6 the player's jump animation.
     */
    int[] runnerState;
    int[] runnerSpeed; //선수의 달리기 속도
    /**
     * Per-lane tick counter; each state uses it differently (two ticks in state 2, capped at 10 in
     * state 3, 8 in state 4 and 16 in state 5).
     */
    private int[] runnerTimer;
    int[] finishOrder; //결승선을 통과한 선수의 정보를 담은 배열
    /**
     * Per-lane totals drawn on the ranking screen, indexed by lane; allocated only in startRace(),
     * so reset() between heats leaves them in place.
     */
    int[] rankScores;
    /**
     * Maps ranking row j to the lane drawn in that row; row 0 is checked in keyPressed() to decide
     * whether the level is won.
     */
    int[] rankOrder;
    /**
     * While true, updateRunner() leaves gameBgY unchanged for every lane and state.
     */
    boolean scrollLocked;
    /**
     * Chooses between the ready/go messages and the fail message in paint(), and decides what FIRE
     * does from state 0.
     */
    boolean failed;
    boolean lastFinished;
    boolean levelWon;
    boolean raceOver;
    boolean restarted;
    boolean paused;
    boolean resumed;
    int score;
    /**
     * Lane the camera follows in state 6; -1 means none, and reset() sets that value.
     */
    int leaderRunner;
    /**
     * Distance the player's runner has covered while in states 2 and 3; compared with 140 on
     * landing to work out the energy penalty.
     */
    private int runDistance;
    int playerX;
    int playerY;
    /**
     * The value 20 switches paint() and FIRE handling to the ranking screen.
     */
    int screenState;
    /**
     * Message clock read by paint(): ready shows for 10–19, go for 30–39, and fail for values
     * under 10.
     */
    int messageTimer;
    /**
     * Animation clock for the player jump in state 6; each band of five values selects one sprite,
     * and 20 or more draws none.
     */
    int frame;
    /**
     * Heat counter for the ranking screen: FIRE adds one and restarts the race until it reaches 2,
     * when the level is decided.
     */
    private int heat;
    /**
     * Non-player runners switch from running to state 2 when their y lies strictly between this
     * value and ten more.
     */
    private int triggerY;
    int stepSize;
    int stepDelay;
    int playerSpeed;
    int bgShift;
    /**
     * Vertical camera offset in world pixels; every scenery and runner y is drawn minus this
     * value.
     */
    private int gameBgY;
    /**
     * World y where runners stop.
     */
    int finishY;
    /**
     * Horizontal shift added to lane positions, clouds and the player start x.
     */
    private int laneOffset;
    /**
     * Extra scroll range for screens shorter than 320; with a 300-pixel screen it is 20, so
     * scrolling continues until y 400 and then pins gameBgY at 330.
     */
    private int cameraOffset;
    /**
     * Horizontal distance between the centres of adjacent score digits on the ranking screen.
     */
    private int digitSpacing;

    Image readyMessage;
    Image goMessage;
    Image failMessage;

    Image lane0Idle;
    Image lane0Run;
    Image lane0Win;
    Image lane0Fall;
    Image lane0Jump;
    Image lane0Slide;

    Image lane1Idle;
    Image lane1Run;
    Image lane1Win;
    Image lane1Fall;
    Image lane1Jump;
    Image lane1Slide;

    Image lane2Idle;
    Image lane2Run;
    Image lane2Win;
    Image lane2Fall;
    Image lane2Jump;
    Image lane2Slide;

    Image lane3Idle;
    Image lane3Run;
    Image lane3Win;
    Image lane3Fall;
    Image lane3Jump;
    Image lane3Slide;

    Image bgStage0;
    Image terrainBgA;
    Image terrainBgB;
    Image cloudA;
    Image cloudB;
    Image cloudC;
    Image cloudD;
    Image levelThreeBg;
    Image levelThreeBase;
    Image levelThreeBottom;
    Image levelThreeTop;
    Image foolBgBack;
    Image foolBgFront;
    Image playerJumpStart;
    Image playerJumpRise;
    Image playerJumpPeak;
    Image bgStage1;
    Image bgStage2;
    Image rockSmall;
    Image rockLarge;
    Image wall;
    Image bgStage3;
    Image tree;
    Image sprayWet;
    Image sprayDry;
    Image buildingTall;
    Image buildingMid;
    Image buildingLow;
    Image skyBg;
    Image hudIcon;
    Image hudFrame;
    Image energyBar;
    Image finishMarker0;
    Image finishMarker1;
    Image finishMarker2;
    Image finishMarker3;
    Image portrait0;
    Image portrait1;
    Image portrait2;
    Image portrait3;
    Image selectionMarker;
    Image bgStage4;

    /**
     * Digit sprites 0–9, indexed by the digit they draw.
     */
    Image[] digits;

    Random random;

    /**
     * Must run after game.screenHeight is set, because cameraOffset is derived from it here.
     */
    GameCanvas(BaseJumping game) {
        digits = new Image[10];
        finishY = 590;
        laneOffset = 40;
        digitSpacing = 28;
        this.game = game;
        cameraOffset = 320 - game.screenHeight;
        random = new Random();
    }


    /**
     * Loads the images used on every level. If one load throws, the rest of this try block is
     * skipped, so every image after it stays null. It then loads the current level's scenery.
     */
    public final void init(){
        try{
            lane0Idle = Image.createImage("/lane0Idle.png");
            lane0Run = Image.createImage("/lane0Run.png");
            lane0Win = Image.createImage("/lane0Win.png");
            lane0Fall = Image.createImage("/lane0Fall.png");
            lane0Jump = Image.createImage("/lane0Jump.png");
            lane0Slide = Image.createImage("/lane0Slide.png");
            lane1Idle = Image.createImage("/lane1Idle.png");
            lane1Run = Image.createImage("/lane1Run.png");
            lane1Win = Image.createImage("/lane1Win.png");
            lane1Fall = Image.createImage("/lane1Fall.png");
            lane1Jump = Image.createImage("/lane1Jump.png");
            lane1Slide = Image.createImage("/lane1Slide.png");
            lane2Idle = Image.createImage("/lane2Idle.png");
            lane2Run = Image.createImage("/lane2Run.png");
            lane2Win = Image.createImage("/lane2Win.png");
            lane2Fall = Image.createImage("/lane2Fall.png");
            lane2Jump = Image.createImage("/lane2Jump.png");
            lane2Slide = Image.createImage("/lane2Slide.png");
            lane3Idle = Image.createImage("/lane3Idle.png");
            lane3Run = Image.createImage("/lane3Run.png");
            lane3Win = Image.createImage("/lane3Win.png");
            lane3Fall = Image.createImage("/lane3Fall.png");
            lane3Jump = Image.createImage("/lane3Jump.png");
            lane3Slide = Image.createImage("/lane3Slide.png");
            // Digit images are named by their value, so digits[i] always draws the digit i.
            for(int i = 0; i < 10; i++)
                digits[i] = Image.createImage("/" + i + ".png");
            readyMessage = Image.createImage("/ready.png");
            goMessage = Image.createImage("/go.png");
            failMessage = Image.createImage("/fail.png");
            skyBg = Image.createImage("/sky.png");
            playerJumpStart = Image.createImage("/jump1.png");
            playerJumpRise = Image.createImage("/jump2.png");
            playerJumpPeak = Image.createImage("/jump3.png");
            hudIcon = Image.createImage("/hudIcon.png");
            hudFrame = Image.createImage("/hudFrame.png");
            energyBar = Image.createImage("/energy.png");
            finishMarker0 = Image.createImage("/finish1.png");
            finishMarker1 = Image.createImage("/finish2.png");
            finishMarker2 = Image.createImage("/finish3.png");
            finishMarker3 = Image.createImage("/finish4.png");
            portrait0 = Image.createImage("/portrait1.png");
            portrait1 = Image.createImage("/portrait2.png");
            portrait2 = Image.createImage("/portrait3.png");
            portrait3 = Image.createImage("/portrait4.png");
            selectionMarker = Image.createImage("/select.png");
        }catch(IOException ex){
            ex.printStackTrace();
        }
        // Uses the level chosen in the menu canvas, so that index must be set before init() runs.
        loadStage(game.menuCanvas.levelIndex);
    }

    /**
     * Loads only the scenery images that paint() uses for the given level; a stage outside 0–3
     * loads nothing. Fields filled by an earlier call are not cleared, and a failed load stops the
     * rest of that case.
     */
    public final void loadStage(int stage){
        try{
            switch(stage){
            case 0:
                cloudA = Image.createImage("/cloud1.png");
                cloudB = Image.createImage("/cloud2.png");
                cloudC = Image.createImage("/cloud3.png");
                cloudD = Image.createImage("/cloud4.png");
                foolBgBack = Image.createImage("/bgFool1.png");
                foolBgFront = Image.createImage("/bgFool2.png");
                bgStage0 = Image.createImage("/gamgBg1.png");
                terrainBgA = Image.createImage("/bgTerra2.png");
                break;
            case 1:
                cloudA = Image.createImage("/cloud1.png");
                cloudB = Image.createImage("/cloud2.png");
                cloudC = Image.createImage("/cloud3.png");
                cloudD = Image.createImage("/cloud4.png");
                foolBgBack = Image.createImage("/bgFool1.png");
                foolBgFront = Image.createImage("/bgFool2.png");
                bgStage1 = Image.createImage("/gamgBg2.png");
                terrainBgA = Image.createImage("/bgTerra2.png");
                buildingTall = Image.createImage("/build3.png");
                buildingMid = Image.createImage("/build4.png");
                buildingLow = Image.createImage("/build5.png");
                break;
            case 2:
                cloudA = Image.createImage("/cloud1.png");
                cloudB = Image.createImage("/cloud2.png");
                terrainBgB = Image.createImage("/bgTerra3.png");
                levelThreeBg = Image.createImage("/bg_L3.png");
                levelThreeBase = Image.createImage("/bg_L3base.png");
                levelThreeBottom = Image.createImage("/bg_L3btm.png");
                levelThreeTop = Image.createImage("/bg_L3top.png");
                bgStage2 = Image.createImage("/gamgBg3.png");
                break;
            case 3:
                bgStage3 = Image.createImage("/gamgBg4.png");
                bgStage4 = Image.createImage("/gamgBg5.png");
                tree = Image.createImage("/tree.png");
                wall = Image.createImage("/wall4.png");
                sprayWet = Image.createImage("/spray1.png");
                sprayDry = Image.createImage("/spray2.png");
                cloudA = Image.createImage("/cloud1.png");
                cloudB = Image.createImage("/cloud2.png");
                cloudC = Image.createImage("/cloud3.png");
                rockSmall = Image.createImage("/rock1.png");
                rockLarge = Image.createImage("/rock2.png");
                terrainBgB = Image.createImage("/bgTerra3.png");
                break;
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Puts the four runners back at the start for a new heat. Energy, score, heat, rankScores and
     * the level tuning stay untouched, so heats in one race share them.
     */
    private void reset() {
        // Starting world y for each lane; with a speed of 10 these values keep each runner's y
        // ending in 2, 4 or 6, which the triggerY window in updateRunner() relies on to catch it.
        runnerPos = (new int[]{
            54, 52, 52, 56
        });

        // With laneOffset 40 the lanes sit at x 97, 132, 171 and 213.
        laneX = (new int[]{
            57 + laneOffset, 92 + laneOffset, 131 + laneOffset, 173 + laneOffset
        });

        runnerState = (new int[4]);
        runnerTimer = (new int[4]);
        runnerSpeed = (new int[]{
            10, 10, 10, 10
        });
        // -1 marks a finishing slot as free; slots fill in order of arrival.
        finishOrder = (new int[]{
            -1, -1, -1, -1
        });

        // Identity order until the ranking is filled in elsewhere.
        rankOrder = (new int[]{
            0, 1, 2, 3
        });

        gameBgY = 0;
        runDistance = 0;
        messageTimer = 0;
        scrollLocked = false;
        failed = false;
        lastFinished = false;
        levelWon = false;
        raceOver = false;
        screenState = 0;
        leaderRunner = -1;
        // The player sprite starts at x -40, off the left edge, with the default laneOffset.
        playerX = -80 + laneOffset;
        playerY = 140;
        frame = 0;
    }

    /**
     * Starts a new race, as opposed to a new heat: runs reset(), clears the accumulated
     * rankScores, then applies level and runner tuning. A level or runner index outside 0–3 keeps
     * the previous values.
     */
    public final void startRace() {
        reset();
        rankScores = new int[4];
        // Harder levels move the trigger point further down the track and raise stepSize while
        // lowering stepDelay.
        switch (game.menuCanvas.levelIndex) {
            case 0:
                triggerY = 420;
                stepSize = 6;
                stepDelay = 12;
                break;

            case 1:
                triggerY = 440;
                stepSize = 7;
                stepDelay = 10;
                break;

            case 2:
                triggerY = 460;
                stepSize = 8;
                stepDelay = 8;
                break;

            case 3:
                triggerY = 480;
                stepSize = 9;
                stepDelay = 6;
                break;
        }
        heat = 0;
        // The selected runner sets playerSpeed, from 14 for runner 0 up to 25 for runner 3.
        switch (activeRunner) {
            case 0:
                playerSpeed = 14;
                break;

            case 1:
                playerSpeed = 17;
                break;

            case 2:
                playerSpeed = 21;
                break;

            case 3:
                playerSpeed = 25;
                break;
        }

    }


    /**
     * Draws one of three views: the pause band, the ranking screen when screenState is 20, or the
     * race scene. Anchors 20, 17 and 6 are the MIDP TOP|LEFT, TOP|HCENTER and VCENTER|LEFT values.
     */
    public final void paint(Graphics g) {

        // Only the grey band and the label are drawn while paused.
        if(paused) {
        	g.setColor(0x9e, 0x9e, 0x9e);
        	g.fillRect(0 , game.screenHeight/2, game.screenWidth, 20);
        	game.boldFont.drawString(g, "pause", game.screenWidth/2, game.screenHeight/2-2, 17);
        }else {

        	// Each row is 45 pixels tall: the marker goes at x 0 for the player's lane, the
        	// portrait at x 70, and the score is centred on x 210.
        	if(screenState == 20){

        		g.drawImage(game.menuCanvas.rankingBackground, 0, 0, 20);
        		g.drawImage(game.menuCanvas.buttonImage, game.screenWidth/2, 10, 17);
        		game.boldFont.drawString(g, "Ranking", game.screenWidth/2, 15, 17);

        		for(int j = 0; j < 4; j++){
        			// The four cases differ only in the lane index and the portrait drawn.
        			switch(rankOrder[j]){
        			case 0:
        				if(activeRunner == 0) g.drawImage(selectionMarker, 0, 36 + j * 45, 20);
        				g.drawImage(portrait0, 70, 37 + j * 45, 20);
        				// Scores are split into decimal digits: one digit sits at 210, two at
        				// 210∓14, and three at 182, 210 and 238. For example, 57 draws 5 at 196
        				// and 7 at 224. A score of 1000 or more draws no digits.
        				if(rankScores[0] < 10){
        					g.drawImage(digits[rankScores[0]], 210, 47 + j * 45, 17);
        				} else if(rankScores[0] >= 10 && rankScores[0] < 100) {
        					// Converts the score to text so that each character can be parsed back
        					// into an index into digits.
        					String scoreBonus = (new StringBuffer()).append(rankScores[0]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing / 2, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1))], 210 + digitSpacing / 2, 47 + j * 45, 17);
        				} else if(rankScores[0] >= 100 && rankScores[0] < 1000) {
        					String scoreBonus = (new StringBuffer()).append(rankScores[0]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1, 2))], 210, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(2))], 210 + digitSpacing, 47 + j * 45, 17);
        				}
        				break;

        			case 1:
        				if(activeRunner == 1) g.drawImage(selectionMarker, 0, 36 + j * 45, 20);
        				g.drawImage(portrait1, 70, 37 + j * 45, 20);
        				if(rankScores[1] < 10){
        					g.drawImage(digits[rankScores[1]], 210, 47 + j * 45, 17);
        				}else if(rankScores[1] >= 10 && rankScores[1] < 100) {
        					String scoreBonus = (new StringBuffer()).append(rankScores[1]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing / 2, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1))], 210 + digitSpacing / 2, 47 + j * 45, 17);
        				} else if(rankScores[1] >= 100 && rankScores[1] < 1000) {
        					String scoreBonus = (new StringBuffer()).append(rankScores[1]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1, 2))], 210, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(2))], 210 + digitSpacing, 47 + j * 45, 17);
        				}
        				break;

        			case 2:
        				if(activeRunner == 2) g.drawImage(selectionMarker, 0, 36 + j * 45, 20);
        				g.drawImage(portrait2, 70, 37 + j * 45, 20);
        				if(rankScores[2] < 10) {
        					g.drawImage(digits[rankScores[2]], 210, 47 + j * 45, 17);
        				}else if(rankScores[2] >= 10 && rankScores[2] < 100){
        					String scoreBonus = (new StringBuffer()).append(rankScores[2]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing / 2, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1))], 210 + digitSpacing / 2, 47 + j * 45, 17);
        				}else if(rankScores[2] >= 100 && rankScores[2] < 1000) {
        					String scoreBonus = (new StringBuffer()).append(rankScores[2]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1, 2))], 210, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(2))], 210 + digitSpacing, 47 + j * 45, 17);
        				}
        				break;

        			case 3:
        				if(activeRunner == 3) g.drawImage(selectionMarker, 0, 36 + j * 45, 20);
        				g.drawImage(portrait3, 70, 37 + j * 45, 20);
        				if(rankScores[3] < 10){
        					g.drawImage(digits[rankScores[3]], 210, 47 + j * 45, 17);
        				}else if(rankScores[3] >= 10 && rankScores[3] < 100) {
        					String scoreBonus = (new StringBuffer()).append(rankScores[3]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing / 2, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1))], 210 + digitSpacing / 2, 47 + j * 45, 17);
        				} else if(rankScores[3] >= 100 && rankScores[3] < 1000) {
        					String scoreBonus = (new StringBuffer()).append(rankScores[3]).toString();
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(0, 1))], 210 - digitSpacing, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(1, 2))], 210, 47 + j * 45, 17);
        					g.drawImage(digits[Integer.parseInt(scoreBonus.substring(2))], 210 + digitSpacing, 47 + j * 45, 17);
        				}
        				break;
        			}
        		}
        	}else{
        		// Layers are drawn back to front: sky, clouds, level scenery, the level's main
        		// background, then the terrain strip. All of them except the sky subtract gameBgY,
        		// so they scroll together.
        		g.drawImage(skyBg, 0, 0, 20);

        		switch (game.menuCanvas.levelIndex) {
        		case 0:
                    g.drawImage(cloudC, 66 + laneOffset, 22 - gameBgY, 20);
                    g.drawImage(cloudB, 134 + laneOffset, 44 - gameBgY, 20);
                    g.drawImage(cloudD, 143 + laneOffset, 167 - gameBgY, 20);
                    g.drawImage(cloudB, 56 + laneOffset, 189 - gameBgY, 20);
                    g.drawImage(cloudC, 125 + laneOffset, 214 - gameBgY, 20);
                    g.drawImage(cloudA, 74 + laneOffset, 259 - gameBgY, 20);
                    g.drawImage(cloudD, 37 + laneOffset, 310 - gameBgY, 20);
                    g.drawImage(cloudC, 123 + laneOffset, 336 - gameBgY, 20);
                    g.drawImage(cloudB, 63 + laneOffset, 370 - gameBgY, 20);
                    g.drawImage(cloudB, 136 + laneOffset, 393 - gameBgY, 20);
                    // Level 0 places its two layered foreground images above the terrain strip
                    // drawn at 607.
                    g.drawImage(foolBgBack, 0, 545 - gameBgY, 20);
                    g.drawImage(foolBgFront, 0, 520 - gameBgY, 20);
                    g.drawImage(bgStage0, 0, 0 - gameBgY, 20);
                    g.drawImage(terrainBgA, game.screenWidth/2, 607 - gameBgY, 17);
                    break;
                case 1:
                    g.drawImage(cloudC, 66 + laneOffset, 22 - gameBgY, 20);
                    g.drawImage(cloudB, 134 + laneOffset, 44 - gameBgY, 20);
                    g.drawImage(cloudD, 143 + laneOffset, 167 - gameBgY, 20);
                    g.drawImage(cloudB, 56 + laneOffset, 189 - gameBgY, 20);
                    g.drawImage(cloudC, 125 + laneOffset, 214 - gameBgY, 20);
                    g.drawImage(cloudA, 74 + laneOffset, 259 - gameBgY, 20);
                    g.drawImage(cloudD, 37 + laneOffset, 310 - gameBgY, 20);
                    g.drawImage(cloudC, 123 + laneOffset, 336 - gameBgY, 20);
                    g.drawImage(cloudB, 63 + laneOffset, 370 - gameBgY, 20);
                    g.drawImage(cloudB, 136 + laneOffset, 393 - gameBgY, 20);
                    g.drawImage(foolBgBack, 0, 565 - gameBgY, 20);
                    g.drawImage(foolBgFront, 0, 540 - gameBgY, 20);
                    // The tall building image is repeated every 15 pixels down the right side, and
                    // the mid one under the low one on the left, to form columns.
                    g.drawImage(buildingTall, game.screenWidth/2 + 62, 546 - gameBgY, 20);
                    g.drawImage(buildingTall, game.screenWidth/2 + 62, 561 - gameBgY, 20);
                    g.drawImage(buildingTall, game.screenWidth/2 + 62, 576 - gameBgY, 20);
                    g.drawImage(buildingTall, game.screenWidth/2 + 62, 591 - gameBgY, 20);

                    g.drawImage(buildingLow, -12, 516 - gameBgY, 20);
                    g.drawImage(buildingMid, -12 + 1, 516 + 15 - gameBgY, 20);
                    g.drawImage(buildingMid, -12 + 1, 516 + 30 - gameBgY, 20);
                    g.drawImage(buildingMid, -12 + 1, 516 + 45 - gameBgY, 20);
                    g.drawImage(buildingMid, -12 + 1, 516 + 60 - gameBgY, 20);
                    g.drawImage(buildingMid, -12 + 1, 516 + 75 - gameBgY, 20);

                    g.drawImage(bgStage1, 0, 0 - gameBgY, 20);
                    g.drawImage(terrainBgA, game.screenWidth/2, 607 - gameBgY, 17);
                    break;
                case 2:
                    // Level 2 uses its own layered images instead of clouds.
                    g.drawImage(levelThreeBg, game.screenWidth/2, 238 - gameBgY, 17);
                    g.drawImage(levelThreeTop, game.screenWidth/2, 259 - gameBgY, 17);
                    g.drawImage(levelThreeBottom, game.screenWidth/2, 492 - gameBgY, 17);
                    g.drawImage(levelThreeBottom, game.screenWidth/2, 370 - gameBgY, 17);
                    g.drawImage(levelThreeBase, game.screenWidth/2, 515 - gameBgY, 17);
                    g.drawImage(bgStage2, 0, 0 - gameBgY, 20);
                    g.drawImage(terrainBgB, game.screenWidth/2, 607 - gameBgY, 17);
                    break;
                case 3:
                    g.drawImage(cloudC, 66 + laneOffset, 22 - gameBgY, 20);
                    g.drawImage(cloudB, 132 + laneOffset, 44 - gameBgY, 20);
                    g.drawImage(bgStage3, 0, 0 - gameBgY, 20);
                    // Repeats the wall every 255 pixels, at y 137, 392 and 647 before scrolling.
                    for(int k = 0; k < 3; k++)
                        g.drawImage(wall, 0, 137 + k * 255 - gameBgY, 20);

                    // bgShift moves this layer vertically and also chooses the spray image: the
                    // dry one below 4, the wet one from 4 up.
                    g.drawImage(bgStage4, game.screenWidth/2, 122 - gameBgY + bgShift, 17);
                    if(bgShift < 4) {
                        g.drawImage(sprayDry, 14, 137 - gameBgY, 20);
                        g.drawImage(sprayDry, game.screenWidth - 14 - 11, 137 - gameBgY, 20);
                    } else {
                        g.drawImage(sprayWet, 14, 137 - gameBgY, 20);
                        g.drawImage(sprayWet, game.screenWidth - 14 - 11, 137 - gameBgY, 20);
                    }
                    g.drawImage(rockLarge, game.screenWidth/2 + 7, 220 - gameBgY, 20);
                    g.drawImage(rockSmall, game.screenWidth/2 - 68, 296 - gameBgY, 20);
                    g.drawImage(rockLarge, game.screenWidth/2 + 36, 347 - gameBgY, 20);
                    g.drawImage(tree, 20, 351 - gameBgY, 20);

                    g.drawImage(terrainBgB, game.screenWidth/2, 606 - gameBgY, 17);
                    break;
        		}

                // Lanes are drawn in order 0 to 3, so a higher lane overlaps a lower one; the HUD
                // is drawn afterwards and stays on top.
                drawLane(g, laneX[0], runnerPos[0], runnerState[0], runnerTimer[0], lane0Idle, lane0Run, lane0Win, lane0Fall, lane0Jump, lane0Slide, 0);
                drawLane(g, laneX[1], runnerPos[1], runnerState[1], runnerTimer[1], lane1Idle, lane1Run, lane1Win, lane1Fall, lane1Jump, lane1Slide, 1);
                drawLane(g, laneX[2], runnerPos[2], runnerState[2], runnerTimer[2], lane2Idle, lane2Run, lane2Win, lane2Fall, lane2Jump, lane2Slide, 2);
                drawLane(g, laneX[3], runnerPos[3], runnerState[3], runnerTimer[3], lane3Idle, lane3Run, lane3Win, lane3Fall, lane3Jump, lane3Slide, 3);

                g.drawImage(hudFrame, 73, 18, 6);
                // Clips the bar to energy percent of its width; a 100-pixel bar at energy 40 shows
                // 40 pixels. The clip's top is y 18 minus half the bar's height, matching the
                // vertically centred anchor.
                g.setClip(82, 18 - energyBar.getHeight() / 2, energyBar.getWidth() * energy / 100, energyBar.getHeight());
                g.drawImage(energyBar, 82, 18, 6);
                // Restores the full-screen clip so the icon, the logo and the messages are not cut
                // off.
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(hudIcon, 64, 18, 6);
                g.drawImage(game.menuCanvas.panelLogoImage, 2, 2, 20);

                // Messages depend only on messageTimer, which reset() zeroes.
                if(!failed){
                    if(messageTimer >= 10 && messageTimer < 20) {
                    	g.drawImage(readyMessage, game.screenWidth/2, 130, 17);
                    } else if(messageTimer >= 30 && messageTimer < 40) {
                        g.drawImage(goMessage, game.screenWidth/2, 130, 17);
                    }
                }else if(messageTimer < 10) {
                	g.drawImage(failMessage, game.screenWidth/2, 130, 17);
                }
        	}
        }
    }

    /**
     * Draws one lane's runner for its state at world y minus gameBgY. Lane-specific images are
     * passed in, and lane selects small per-lane offsets and the finishing slot.
     */
    private void drawLane(Graphics g, int x, int y, int state, int timer, Image idle,
        Image run, Image win, Image fall, Image jump, Image slide, int lane) {
        switch(state) {
            case 0:
                g.drawImage(idle, x, y - gameBgY, 17);
                break;

            case 1:
                g.drawImage(run, x, y - gameBgY, 17);
                break;

            // The jump image sits 4 pixels above the runner; the run image is drawn last, so it
            // covers the overlap. Every lane case uses the same offset.
            case 2:
                switch(lane) {
                    case 0:
                        g.drawImage(jump, x, (y - 4) - gameBgY, 17);
                        break;

                    case 1:
                        g.drawImage(jump, x, (y - 4) - gameBgY, 17);
                        break;

                    case 2:
                        g.drawImage(jump, x, (y - 4) - gameBgY, 17);
                        break;

                    case 3:
                        g.drawImage(jump, x, (y - 4) - gameBgY, 17);
                        break;
                }
                g.drawImage(run, x, y - gameBgY, 17);
                break;

            // Raises the overlay to 28 pixels above the runner; the jump image shows on the
            // state's first tick (timer 0), and the slide image afterwards.
            case 3:
                int jumpOffset = 28;
                if(timer < 1) {
                    switch(lane) {
                        case 0:
                            g.drawImage(jump, x, (y - jumpOffset) - gameBgY, 17);
                            break;

                        case 1:
                            g.drawImage(jump, x, (y - jumpOffset) - gameBgY, 17);
                            break;

                        case 2:
                            g.drawImage(jump, x, (y - jumpOffset) - gameBgY, 17);
                            break;

                        case 3:
                            g.drawImage(jump, x, (y - jumpOffset) - gameBgY, 17);
                            break;
                    }
                } else {
                    g.drawImage(slide, x, (y - jumpOffset) - gameBgY, 17);
                }
                g.drawImage(run, x, y - gameBgY, 17);
                break;

            // The fall image is drawn 15 pixels lower (17 for lane 2), and lane 0 also 4 pixels to
            // the left.
            case 4:
                switch(lane) {
                    case 0:
                        g.drawImage(fall, x - 4, (y + 15) - gameBgY, 17);
                        break;

                    case 1:
                        g.drawImage(fall, x, ((y + 15) - gameBgY), 17);
                        break;

                    case 2:
                        g.drawImage(fall, x, ((y + 17) - gameBgY), 17);
                        break;

                    case 3:
                        g.drawImage(fall, x, ((y + 15) - gameBgY), 17);
                        break;
                }
                break;

            // Finds the lane's slot in finishOrder and draws the matching marker. The marker rises
            // 2 pixels per timer tick, up to 32 pixels once the timer stops at 16.
            case 5:
                g.drawImage(win, x, y - gameBgY, 17);
                for(int i = 0; i < 4; i++)
                    if(finishOrder[i] == lane)
                        switch(i) {
                            case 0:
                                g.drawImage(finishMarker0, x, (y - gameBgY) - (runnerTimer[lane] << 1), 17);
                                break;

                            case 1:
                                g.drawImage(finishMarker1, x, (y - gameBgY) - (runnerTimer[lane] << 1), 17);
                                break;

                            case 2:
                                g.drawImage(finishMarker2, x, (y - gameBgY) - (runnerTimer[lane] << 1), 17);
                                break;

                            case 3:
                                g.drawImage(finishMarker3, x, (y - gameBgY) - (runnerTimer[lane] << 1), 17);
                                break;
                        }
                break;

            // Draws the runner plus the player sprite at playerX, playerY. Frame bands 0–4, 5–9,
            // 10–14 and 15–19 give offsets of 0, -6, -27 and -6, so the sprite rises and falls
            // back.
            case 6:
                g.drawImage(run, x, y - gameBgY, 17);
                if(frame < 5) {
                    g.drawImage(playerJumpStart, playerX, playerY - gameBgY, 17);
                } else if(frame >= 5 && frame < 10) {
                    g.drawImage(playerJumpRise, playerX, (playerY - 6) - gameBgY, 17);
                } else if(frame >= 10 && frame < 15) {
                    g.drawImage(playerJumpPeak, playerX, (playerY - 27) - gameBgY, 17);
                } else if(frame >= 15 && frame < 20) {
                    g.drawImage(playerJumpRise, playerX, (playerY - 6) - gameBgY, 17);
                }
                break;
        }
    }

    /**
     * Advances one lane by one tick; movement, finishing, scoring and camera scrolling all happen
     * here. Each case moves the position first and checks it afterwards, so triggers and finishing
     * react to the new y.
     */
    public final void updateRunner(int lane) {
        switch(runnerState[lane]) {
            case 1:
                // A runner past finishY while still in state 1 only stops if it is the player's:
                // it falls, the crash sound plays, and energy drops to 0. Other lanes in state 1
                // keep their position.
                if(runnerPos[lane] < finishY) {
                    runnerPos[lane] += runnerSpeed[lane];
                } else if(activeRunner == lane) {
                    runnerPos[lane] = finishY;
                    runnerState[lane] = 4;
                    if(game.menuCanvas.musicStopped == 0) {
                        try {
                            game.crashPlayer.start();
                        }
                        catch(Exception ex) {
                        }
                    }
                    runnerTimer[lane] = 0;
                    energy = 0;
                }
                // Example: lane 0 starts at 54 and moves 10 per tick, landing on 414 and then 424;
                // with triggerY 420 that is inside 421–429, so it switches to state 2 there.
                if(activeRunner != lane && runnerPos[lane] > triggerY && runnerPos[lane] < triggerY + 10) {
                    runnerState[lane] = 2;
                    runnerTimer[lane] = 0;
                }
                // The camera follows the player's lane while it is between 80 and 380 plus
                // cameraOffset. Past that it pins gameBgY at 310 plus cameraOffset, so it stays 70
                // above the lower bound of that test.
                if(activeRunner == lane && !scrollLocked) {
                    if(runnerPos[lane] >= 80 && runnerPos[lane] < 380 + cameraOffset) {
                        gameBgY += runnerSpeed[lane];
                    } else if(runnerPos[lane] >= 380 + cameraOffset) {
                    	System.out.println("gameBgY="+gameBgY);
                        gameBgY = 310 + cameraOffset;
                    }
                }
                break;

            // Lasts exactly two ticks, then moves to state 3 with a cleared timer; only the
            // player's ticks add to runDistance.
            case 2:
                if(runnerPos[lane] < finishY) {
                    runnerPos[lane] += runnerSpeed[lane];
                    if(activeRunner == lane) {
                        runDistance += runnerSpeed[lane];
                    }
                }
                if(activeRunner == lane && !scrollLocked) {
                    if(runnerPos[lane] >= 80 && runnerPos[lane] < 380 + cameraOffset) {
                        gameBgY += runnerSpeed[lane];
                    } else if(runnerPos[lane] >= 380 + cameraOffset) {
                    	System.out.println("gameBgY="+gameBgY);
                        gameBgY = 310 + cameraOffset;
                    }
                }
                runnerTimer[lane]++;
                if(runnerTimer[lane] == 2) {
                    runnerState[lane] = 3;
                    runnerTimer[lane] = 0;
                }
                break;

            // Keeps moving until finishY, then resolves the finish. The timer and speed steps
            // below still run in the same call after a switch to 4 or 5, so the first finishing
            // tick also moves the runner 2 pixels past finishY.
            case 3:
                if(runnerPos[lane] < finishY) {
                    runnerPos[lane] += runnerSpeed[lane];
                    if(activeRunner == lane) {
                        runDistance += runnerSpeed[lane];
                    }
                } else {
                    runnerPos[lane] = finishY;
                    if(activeRunner == lane) {
                        // Landing short costs energy: with runDistance 100, energy drops by 40,
                        // and it is never left below 0.
                        if(runDistance < 140) {
                            energy -= 140 - runDistance;
                            if(energy < 0) {
                                energy = 0;
                            }
                        }
                        // The runner crashes only when energy is exactly 0 here; any positive
                        // energy means it finishes.
                        if(energy == 0) {
                            runnerState[lane] = 4;
                            if(game.menuCanvas.musicStopped == 0) {
                                try {
                                    game.crashPlayer.start();
                                }
                                catch(Exception ex) {
                                }
                            }
                            runnerTimer[lane] = 0;
                        } else {
                            // The player takes the first free slot, scoring 100, 50 or 25 for the
                            // first three places; taking the last slot instead sets lastFinished.
                            runnerState[lane] = 5;
                            runnerTimer[lane] = 0;
                            if(finishOrder[0] != lane && finishOrder[0] == -1) {
                                finishOrder[0] = lane;
                                score += 100;
                            } else if(finishOrder[1] != lane && finishOrder[1] == -1) {
                                finishOrder[1] = lane;
                                score += 50;
                            } else if(finishOrder[2] != lane && finishOrder[2] == -1) {
                                finishOrder[2] = lane;
                                score += 25;
                            } else if(finishOrder[3] != lane && finishOrder[3] == -1) {
                                finishOrder[3] = lane;
                                lastFinished = true;
                            }
                        }
                    } else {
                        // Other runners take the first free slot without scoring. Taking the third
                        // slot while the fourth already holds the player's lane, as FIRE sets from
                        // state 0, also sets lastFinished.
                        runnerState[lane] = 5;
                        runnerTimer[lane] = 0;
                        if(finishOrder[0] != lane && finishOrder[0] == -1) {
                            finishOrder[0] = lane;
                        } else if(finishOrder[1] != lane && finishOrder[1] == -1) {
                            finishOrder[1] = lane;
                        } else if(finishOrder[2] != lane && finishOrder[2] == -1) {
                            if(finishOrder[3] == activeRunner) {
                                finishOrder[2] = lane;
                                lastFinished = true;
                            } else {
                                finishOrder[2] = lane;
                            }
                        } else if(finishOrder[3] != lane && finishOrder[3] == -1) {
                            finishOrder[3] = lane;
                            lastFinished = true;
                        }
                    }
                }
                if(activeRunner == lane && !scrollLocked) {
                    if(runnerPos[lane] >= 80 && runnerPos[lane] < 380 + cameraOffset) {
                        gameBgY += runnerSpeed[lane];
                    } else if(runnerPos[lane] >= 380 + cameraOffset) {
                    	System.out.println("gameBgY="+gameBgY);
                        gameBgY = 310 + cameraOffset;
                    }
                }
                // The timer stops at 10. The +2 on tick 1 and the -2 on tick 9 cancel out as a
                // short bob.
                if(runnerTimer[lane] < 10) {
                    runnerTimer[lane]++;
                }
                if(runnerTimer[lane] == 1) {
                    runnerPos[lane] += 2;
                }
                if(runnerTimer[lane] == 9) {
                    runnerPos[lane] -= 2;
                }
                // On even ticks the speed drops by 2, with a floor of 5: from 10 it goes to 8, 6,
                // then 5 on tick 6. Once the timer holds at 10, every later tick tries again and
                // stays at 5.
                if(runnerTimer[lane] % 2 == 0) {
                    runnerSpeed[lane] -= 2;
                    if(runnerSpeed[lane] < 5) {
                        runnerSpeed[lane] = 5;
                        return;
                    }
                }
                break;

            // Waits 8 ticks after a crash, then sets raceOver on every later tick.
            case 4:
                if(runnerTimer[lane] < 8) {
                    runnerTimer[lane]++;
                } else {
                    raceOver = true;
                }
                break;

            // Counts up to 16 to drive the rising finish marker in drawLane().
            case 5:
                if(runnerTimer[lane] < 16) {
                    runnerTimer[lane]++;
                }
                break;

            // Scrolls the camera after leaderRunner with the same range and pinning as the other
            // states, and does nothing while leaderRunner is -1 or scrolling is locked.
            case 6:
                if(leaderRunner != -1) {
                    if(runnerPos[leaderRunner] >= 80 && runnerPos[leaderRunner] < 380 + cameraOffset && !scrollLocked) {
                        gameBgY += runnerSpeed[leaderRunner];
                    }
                    if(runnerPos[leaderRunner] >= 380 + cameraOffset && !scrollLocked) {
                    	System.out.println("gameBgY="+gameBgY);
                        gameBgY = 310 + cameraOffset;
                    }
                }
                break;
        }
    }

    /**
     * Maps the key to a game action. Directional actions do nothing; FIRE either steps through
     * heats on the ranking screen or advances the player's runner, and the remaining keys return
     * to the menu or toggle pause.
     */
    public final void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                break;

            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                break;

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                break;

            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // On the ranking screen each FIRE before the third one starts another heat; the
                // third one decides the level.
                if(screenState == 20) {
                    if(heat == 2) {
                        // If the player's lane heads the ranking, the level is won and energy is
                        // refilled; otherwise the whole race restarts and control returns to the
                        // menu.
                        if(rankOrder[0] == activeRunner) {
                            levelWon = true;
                            energy = 100;
                        } else {
                            heat = 0;
                            // startRace() also clears rankScores, so the next race starts with
                            // empty totals.
                            startRace();
                            energy = 100;
                            restarted = true;
                            if(game.menuCanvas.musicStopped == 0) {
                                try {
                                    game.introPlayer.start();
                                }
                                catch(Exception ex) {
                                }
                            }
                            game.menuCanvas.introState = 21;
                            game.menuCanvas.gameOverImage = null;
                            if(game.menuCanvas.gameOverImage == null) {
                                // A random variant picks the file; either branch loads the image
                                // from "/gameover.png".
                                int variant = Math.abs(random.nextInt() % 2);
                                try {
                                    if(variant == 0) {
                                        game.menuCanvas.gameOverImage = Image.createImage("/gameover.png");
                                    } else {
                                        game.menuCanvas.gameOverImage = Image.createImage("/gameover.png");
                                    }
                                }
                                catch(IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // The main menu's first item becomes "Start Game" before the menu
                            // canvas is shown again.
                            game.renderTask.state = 0;
                            game.menuCanvas.menuIndex = 0;
                            game.menuCanvas.mainMenuItems[0] = "Start Game";
                            game.display.setCurrent(game.menuCanvas);
                        }
                    } else {
                        heat++;
                        // A new heat keeps rankScores and score, because reset() leaves them
                        // alone.
                        reset();
                    }
                } else{
                    // From idle, FIRE either starts the jump sequence (state 6), which locks
                    // scrolling and puts the player in the last finishing slot, or, after a
                    // failure, just starts running. While running, FIRE moves to state 2.
                    if(runnerState[activeRunner] == 0) {
                        if(!failed){
                            scrollLocked = true;
                            finishOrder[3] = activeRunner;
                            runnerState[activeRunner] = 6;
                        } else{
                            runnerState[activeRunner] = 1;
                        }
                    } else if(runnerState[activeRunner] == 1) {
                        runnerState[activeRunner] = 2;
                    }
                    break;
                }
                break;

            default:
                // Star returns to the menu with "Continue Game" as its first item and sets
                // resumed; the intro sound plays unless music is stopped.
                if(keyCode == Canvas.KEY_STAR || keyCode == -6) {
                    if(game.menuCanvas.musicStopped == 0) {
                        try {
                            game.introPlayer.start();
                        }
                        catch(Exception ex) {
                        }
                    }
                    resumed = true;
                    game.menuCanvas.menuIndex = 0;
                    game.menuCanvas.mainMenuItems[0] = "Continue Game";
                    game.menuCanvas.introState = 3;
                    game.renderTask.state = 0;
                    game.display.setCurrent(game.menuCanvas);
                } else if(keyCode == Canvas.KEY_POUND || keyCode == -7) {
                    paused = !paused;
                    repaint();
                }
                break;
        }
    }
}

/*
 * Runs on every timer tick and does one job chosen by state. 0 repaints the menu, 1 advances the
 * race on the game canvas and repaints it, 3 submits the score, and 4 loads the global table; any
 * other value does nothing. In state 1, raceOver or levelWon leads back to the menu with state 0,
 * after restarting the intro music and, for a won level, releasing that level's images. While the
 * race runs, the step moves the player and starts the other runners at random. After the last
 * runner finishes, it scores the places and ranks the runners. All data lives on the game and menu
 * canvases, and this task only reads and changes their fields.
 */
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

final class ScoreUpdateTask extends TimerTask
{
    private BaseJumping midlet;
    /**
     * Set to 3 by ScoreSubmitForm.commandAction, and set back to 0 after a submit, a fetch, or the
     * end of a race or level.
     */
    int state;
    
    public ScoreUpdateTask(final BaseJumping midlet) {
        this.midlet = midlet;
    }
    
    /**
     * Runs on the Timer thread, not the UI thread, and Timer runs its tasks one after another, so
     * the network calls in states 3 and 4 hold back later ticks until they return.
     */
    public final void run() {
        switch (this.state) {
            // Menu screens need only a repaint on each tick.
            case 0: {
                this.midlet.menuCanvas.repaint();
                return;
            }
            case 1: {
                final GameCanvas gameCanvas = this.midlet.gameCanvas;
                // While paused nothing advances, but the canvas is still repainted below.
                if (!gameCanvas.paused) {
                    // Checked in order: raceOver, then levelWon, then normal play.
                    if (gameCanvas.raceOver) {
                        // The intro player is started only when musicStopped is 0, and any
                        // exception from start is ignored.
                        if (gameCanvas.game.menuCanvas.musicStopped == 0) {
                            try {
                                gameCanvas.game.introPlayer.start();
                            }
                            catch (Exception ex) {}
                        }
                        gameCanvas.game.menuCanvas.menuIndex = 0;
                        gameCanvas.game.menuCanvas.gameOverImage = null;
                        if (gameCanvas.game.menuCanvas.gameOverImage == null) {
                            final int variant = Math.abs(gameCanvas.random.nextInt() % 3);
                            try {
                                if (variant == 0) {
                                    gameCanvas.game.menuCanvas.gameOverImage = Image.createImage("/gameover.png");
                                }
                                else {
                                    gameCanvas.game.menuCanvas.gameOverImage = Image.createImage("/gameover.png");
                                }
                            }
                            catch (IOException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        gameCanvas.game.menuCanvas.mainMenuItems[0] = "Start Game";
                        // State 0 makes later ticks repaint the menu instead of advancing the
                        // race. energy goes back to 100 and restarted is set.
                        gameCanvas.game.menuCanvas.introState = 21;
                        gameCanvas.game.renderTask.state = 0;
                        gameCanvas.restarted = true;
                        gameCanvas.energy = 100;
                        gameCanvas.game.display.setCurrent(gameCanvas.game.menuCanvas);
                    }
                    else if (gameCanvas.levelWon) {
                        // Levels 0 to 2 move on to the next level; from level 3 on, the else
                        // branch ends the game.
                        if (gameCanvas.game.menuCanvas.levelIndex < 3) {
                            switch (gameCanvas.game.menuCanvas.levelIndex) {
                                // Clearing these references lets the finished level's images be
                                // garbage-collected. Level 0 drops clouds, backgrounds and
                                // terrain, level 1 also drops its three buildings, and level 2
                                // drops its own background set.
                                case 0: {
                                    gameCanvas.cloudA = null;
                                    gameCanvas.cloudB = null;
                                    gameCanvas.cloudC = null;
                                    gameCanvas.cloudD = null;
                                    gameCanvas.foolBgBack = null;
                                    gameCanvas.foolBgFront = null;
                                    gameCanvas.bgStage0 = null;
                                    gameCanvas.terrainBgA = null;
                                    break;
                                }
                                case 1: {
                                    gameCanvas.cloudA = null;
                                    gameCanvas.cloudB = null;
                                    gameCanvas.cloudC = null;
                                    gameCanvas.cloudD = null;
                                    gameCanvas.foolBgBack = null;
                                    gameCanvas.foolBgFront = null;
                                    gameCanvas.bgStage1 = null;
                                    gameCanvas.terrainBgA = null;
                                    gameCanvas.buildingTall = null;
                                    gameCanvas.buildingMid = null;
                                    gameCanvas.buildingLow = null;
                                    break;
                                }
                                case 2: {
                                    gameCanvas.terrainBgB = null;
                                    gameCanvas.levelThreeBg = null;
                                    gameCanvas.levelThreeBase = null;
                                    gameCanvas.levelThreeBottom = null;
                                    gameCanvas.levelThreeTop = null;
                                    gameCanvas.bgStage2 = null;
                                    break;
                                }
                                case 3: {
                                    gameCanvas.terrainBgB = null;
                                    gameCanvas.bgStage3 = null;
                                    gameCanvas.bgStage4 = null;
                                    gameCanvas.tree = null;
                                    gameCanvas.wall = null;
                                    gameCanvas.sprayWet = null;
                                    gameCanvas.sprayDry = null;
                                    gameCanvas.cloudB = null;
                                    gameCanvas.cloudC = null;
                                    gameCanvas.rockSmall = null;
                                    gameCanvas.rockLarge = null;
                                    break;
                                }
                            }
                            if (gameCanvas.game.menuCanvas.musicStopped == 0) {
                                try {
                                    gameCanvas.game.introPlayer.start();
                                }
                                catch (Exception ex3) {}
                            }
                            // levelIndex grows by one and stageCount restarts at 0 for the new
                            // level, and the menu canvas is given introState 22.
                            ++gameCanvas.game.menuCanvas.levelIndex;
                            gameCanvas.game.menuCanvas.menuIndex = 0;
                            gameCanvas.game.menuCanvas.mainMenuItems[0] = "Start Game";
                            gameCanvas.game.menuCanvas.introState = 22;
                            gameCanvas.game.menuCanvas.stageCount = 0;
                            gameCanvas.game.renderTask.state = 0;
                            gameCanvas.game.display.setCurrent(gameCanvas.game.menuCanvas);
                        }
                        else {
                            // After the last level, the shared sprites, digits, runner animations
                            // and HUD images are released as well.
                            gameCanvas.selectionMarker = null;
                            gameCanvas.portrait0 = null;
                            gameCanvas.portrait1 = null;
                            gameCanvas.portrait2 = null;
                            gameCanvas.portrait3 = null;
                            gameCanvas.digits[0] = null;
                            gameCanvas.digits[1] = null;
                            gameCanvas.digits[2] = null;
                            gameCanvas.digits[3] = null;
                            gameCanvas.digits[4] = null;
                            gameCanvas.digits[5] = null;
                            gameCanvas.digits[6] = null;
                            gameCanvas.digits[7] = null;
                            gameCanvas.digits[8] = null;
                            gameCanvas.digits[9] = null;
                            gameCanvas.lane0Idle = null;
                            gameCanvas.lane0Run = null;
                            gameCanvas.lane0Win = null;
                            gameCanvas.lane0Fall = null;
                            gameCanvas.lane0Jump = null;
                            gameCanvas.lane0Slide = null;
                            gameCanvas.lane1Idle = null;
                            gameCanvas.lane1Run = null;
                            gameCanvas.lane1Win = null;
                            gameCanvas.lane1Fall = null;
                            gameCanvas.lane1Jump = null;
                            gameCanvas.lane1Slide = null;
                            gameCanvas.lane2Idle = null;
                            gameCanvas.lane2Run = null;
                            gameCanvas.lane2Win = null;
                            gameCanvas.lane2Fall = null;
                            gameCanvas.lane2Jump = null;
                            gameCanvas.lane2Slide = null;
                            gameCanvas.lane3Idle = null;
                            gameCanvas.lane3Run = null;
                            gameCanvas.lane3Win = null;
                            gameCanvas.lane3Fall = null;
                            gameCanvas.lane3Jump = null;
                            gameCanvas.lane3Slide = null;
                            gameCanvas.readyMessage = null;
                            gameCanvas.goMessage = null;
                            gameCanvas.failMessage = null;
                            gameCanvas.skyBg = null;
                            gameCanvas.playerJumpStart = null;
                            gameCanvas.playerJumpRise = null;
                            gameCanvas.playerJumpPeak = null;
                            gameCanvas.buildingTall = null;
                            gameCanvas.buildingMid = null;
                            gameCanvas.buildingLow = null;
                            gameCanvas.hudIcon = null;
                            gameCanvas.hudFrame = null;
                            gameCanvas.energyBar = null;
                            gameCanvas.finishMarker0 = null;
                            gameCanvas.finishMarker1 = null;
                            gameCanvas.finishMarker2 = null;
                            gameCanvas.finishMarker3 = null;
                            if (gameCanvas.game.menuCanvas.musicStopped == 0) {
                                try {
                                    gameCanvas.game.introPlayer.start();
                                }
                                catch (Exception ex4) {}
                            }
                            gameCanvas.game.menuCanvas.menuIndex = 0;
                            gameCanvas.game.menuCanvas.overlayImage = null;
                            if (gameCanvas.game.menuCanvas.overlayImage == null) {
                                // The end image is picked at random from three. Math.abs before %
                                // keeps the variant in 0 to 2 for every nextInt value except
                                // Integer.MIN_VALUE, which gives -2 and lands in the last branch.
                                final int variant = Math.abs(gameCanvas.random.nextInt()) % 3;
                                try {
                                    if (variant == 0) {
                                        gameCanvas.game.menuCanvas.overlayImage = Image.createImage("/end_2.png");
                                    }
                                    else if (variant == 1) {
                                        gameCanvas.game.menuCanvas.overlayImage = Image.createImage("/end_3.png");
                                    }
                                    else {
                                        gameCanvas.game.menuCanvas.overlayImage = Image.createImage("/end_4.png");
                                    }
                                }
                                catch (IOException ex6) {
                                    ex6.printStackTrace();
                                }
                            }
                            gameCanvas.game.menuCanvas.mainMenuItems[0] = "Start Game";
                            // Same return to the menu as a won level, but with introState 23
                            // instead of 22.
                            gameCanvas.game.menuCanvas.introState = 23;
                            gameCanvas.game.menuCanvas.stageCount = 0;
                            gameCanvas.game.renderTask.state = 0;
                            gameCanvas.game.display.setCurrent(gameCanvas.game.menuCanvas);
                        }
                    }
                    else {
                        // On level 3, bgShift cycles from 0 to 7, one step per tick.
                        if (gameCanvas.game.menuCanvas.levelIndex == 3) {
                            ++gameCanvas.bgShift;
                            if (gameCanvas.bgShift == 8) {
                                gameCanvas.bgShift = 0;
                            }
                        }
                        // While scrolling is locked, the player moves right by playerSpeed on each
                        // tick until x reaches screenWidth + 40 (360 on the 320-pixel screen), and
                        // frame cycles from 0 to 19.
                        if (gameCanvas.scrollLocked && gameCanvas.playerX < gameCanvas.game.screenWidth + 40) {
                            ++gameCanvas.frame;
                            if (gameCanvas.frame == 20) {
                                gameCanvas.frame = 0;
                            }
                            gameCanvas.playerX += gameCanvas.playerSpeed;
                            // The active runner's laneX moves with the player while it is at most
                            // playerX + 103 and runnerPos is greater than playerY + 5. Otherwise
                            // runnerPos grows by that runner's speed until it reaches finishY.
                            if (gameCanvas.laneX[gameCanvas.activeRunner] <= gameCanvas.playerX + 103 && gameCanvas.runnerPos[gameCanvas.activeRunner] > gameCanvas.playerY + 5) {
                                gameCanvas.laneX[gameCanvas.activeRunner] += gameCanvas.playerSpeed;
                            }
                            else if (gameCanvas.runnerPos[gameCanvas.activeRunner] < gameCanvas.finishY) {
                                gameCanvas.runnerPos[gameCanvas.activeRunner] += gameCanvas.runnerSpeed[gameCanvas.activeRunner];
                            }
                        }
                        else if (gameCanvas.failed) {
                            // messageTimer counts up to 10 and then stays there.
                            if (gameCanvas.messageTimer < 10) {
                                ++gameCanvas.messageTimer;
                            }
                            for (int i = 0; i < 4; ++i) {
                                // On each tick, every idle runner (state 0) other than the active
                                // one starts with a chance of about 1 in stepDelay. nextInt can be
                                // negative, but a remainder of 0 is equally likely either way. The
                                // first runner to start is recorded as leader and clears
                                // scrollLocked.
                                if (gameCanvas.runnerState[i] == 0 && i != gameCanvas.activeRunner && gameCanvas.random.nextInt() % gameCanvas.stepDelay == 0) {
                                    gameCanvas.runnerState[i] = 1;
                                    if (gameCanvas.leaderRunner == -1) {
                                        gameCanvas.leaderRunner = i;
                                        gameCanvas.scrollLocked = false;
                                    }
                                }
                            }
                            for (int j = 0; j < 4; ++j) {
                                // updateRunner is called for all four runners on every tick of
                                // this branch.
                                gameCanvas.updateRunner(j);
                            }
                            // After the last runner finishes, screenState counts ticks up to 20,
                            // so the scoring below runs exactly once, on the tick it reaches 5.
                            if (gameCanvas.lastFinished && gameCanvas.screenState < 20) {
                                ++gameCanvas.screenState;
                                if (gameCanvas.screenState == 5) {
                                    // Award points by finishing place, then order runners by total points.
                                    for (int k = 0; k < 4; ++k) {
                                        // Place k earns 10 - 3k points, that is 10, 7, 4 and 1.
                                        // The switch adds them to rankScores[finishOrder[k]] and
                                        // ignores codes outside 0 to 3.
                                        switch (gameCanvas.finishOrder[k]) {
                                            case 0: {
                                                gameCanvas.rankScores[0] += 10 - k * 3;
                                                break;
                                            }
                                            case 1: {
                                                gameCanvas.rankScores[1] += 10 - k * 3;
                                                break;
                                            }
                                            case 2: {
                                                gameCanvas.rankScores[2] += 10 - k * 3;
                                                break;
                                            }
                                            case 3: {
                                                gameCanvas.rankScores[3] += 10 - k * 3;
                                                break;
                                            }
                                        }
                                    }
                                    // Exchange sort of rankOrder into descending rankScores.
                                    // Example: rankScores {4, 10, 1, 7} with rankOrder {0, 1, 2,
                                    // 3} ends as {1, 3, 0, 2}.
                                    for (int first = 0; first < 3; ++first) {
                                        for (int second = first + 1; second < 4; ++second) {
                                            if (gameCanvas.rankScores[gameCanvas.rankOrder[first]] < gameCanvas.rankScores[gameCanvas.rankOrder[second]]) {
                                                final int swap = gameCanvas.rankOrder[first];
                                                gameCanvas.rankOrder[first] = gameCanvas.rankOrder[second];
                                                gameCanvas.rankOrder[second] = swap;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // Until failed is set, messageTimer counts every tick. After 51 ticks
                            // (about 3 seconds at 60 ms), each tick sets failed with a chance of
                            // about 1 in stepSize and resets messageTimer for the branch above.
                            ++gameCanvas.messageTimer;
                            if (gameCanvas.messageTimer > 50 && gameCanvas.random.nextInt() % gameCanvas.stepSize == 0) {
                                gameCanvas.failed = true;
                                gameCanvas.messageTimer = 0;
                            }
                        }
                    }
                }
                // Repaints even while paused, so the canvas stays current.
                gameCanvas.repaint();
                return;
            }
            case 3: {
                System.out.println("11111111111111111111111111111111111");
                // submitScore sets state 0 itself on success; on failure the next tick calls it
                // again.
                this.midlet.scoreForm.submitScore();
                return;
            }
            case 4: {
                // loadGlobalScores sets state 0 whether the fetch succeeds or fails, so it runs
                // only once.
                this.midlet.scoreForm.loadGlobalScores();
                break;
            }
            default: {}
        }
    }
}

/*
 * Drives the game inside the headless emulator, pressing keys through keyPressed and setting
 * fields of the menu canvas, race canvas, render task and score table directly. Phone.game reuses
 * the running MIDlet and starts a new one only after a test has ended it, so state carries over
 * between tests. Each test therefore first sets the fields it depends on, such as introState,
 * menuIndex or renderTask.state. Changes that happen on other threads are polled with
 * Phone.waitFor, which fails after 30 seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BaseJumpingTest
{
    @Test
    public void startAsksForSoundThenShowsIntroStoryAndMenu() throws Exception {
        final BaseJumping game = Phone.game();
        // State 110 is the sound question; it is set again because an earlier test may have left
        // the menu elsewhere. POUND answers no and stops the music, STAR answers yes.
        game.menuCanvas.introState = 110;
        game.menuCanvas.keyPressed(Phone.POUND);
        assertEquals(1, game.menuCanvas.musicStopped);
        // POUND moved the menu on, so the question is set up again before answering yes.
        game.menuCanvas.introState = 110;
        game.menuCanvas.keyPressed(Phone.STAR);
        assertEquals(0, game.menuCanvas.musicStopped);
        assertEquals(Player.STARTED, game.introPlayer.getState());
        assertEquals(1, game.menuCanvas.introState);
        // FIRE steps from state 1 to 111 and then to the main menu, state 2.
        game.menuCanvas.keyPressed(Phone.FIRE);
        assertEquals(111, game.menuCanvas.introState);
        game.menuCanvas.keyPressed(Phone.FIRE);
        assertEquals(2, game.menuCanvas.introState);
        assertEquals(7, game.menuCanvas.mainMenuItems.length);
        // Pausing and restarting through the emulator's MIDlet access must not reset the menu to
        // the intro.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        assertEquals(2, game.menuCanvas.introState);
    }

    @Test
    public void menuHighlightWrapsAtBothEnds() throws Exception {
        final BaseJumping game = Phone.game();
        game.menuCanvas.introState = 2;
        // With seven entries (0 to 6), UP from 0 wraps to 6 and DOWN from 6 wraps back to 0.
        game.menuCanvas.menuIndex = 0;
        game.menuCanvas.keyPressed(Phone.UP);
        assertEquals(6, game.menuCanvas.menuIndex);
        game.menuCanvas.keyPressed(Phone.DOWN);
        assertEquals(0, game.menuCanvas.menuIndex);
    }

    @Test
    public void instructionsTopScoreAndAboutGoBackToTheMenu() throws Exception {
        final BaseJumping game = Phone.game();
        // Entries 1, 3 and 5 open screens 11, 13 and 15; STAR returns from each to the main menu.
        final int[] entries = {1, 3, 5};
        final int[] screens = {11, 13, 15};
        for (int i = 0; i < entries.length; ++i) {
            Phone.choose(game, entries[i]);
            assertEquals(screens[i], game.menuCanvas.introState);
            game.menuCanvas.keyPressed(Phone.STAR);
            assertEquals(2, game.menuCanvas.introState);
        }
        // Screen 13 also goes back on FIRE.
        Phone.choose(game, 3);
        game.menuCanvas.keyPressed(Phone.FIRE);
        assertEquals(2, game.menuCanvas.introState);
    }

    @Test
    public void soundTogglesTheMusicAndSetsTheVolume() throws Exception {
        final BaseJumping game = Phone.game();
        final int before = game.menuCanvas.musicStopped;
        // Entry 2 flips musicStopped, from 0 to 1 or from 1 to 0, depending on how earlier tests
        // left it.
        Phone.choose(game, 2);
        Phone.waitFor("the music toggled", () -> game.menuCanvas.introState == 2);
        assertEquals(1 - before, game.menuCanvas.musicStopped);
        if (game.menuCanvas.musicStopped == 1) {
            // menuIndex is still 2, so FIRE picks Sound again and turns the music back on.
            game.menuCanvas.keyPressed(Phone.FIRE);
            Phone.waitFor("the music on", () -> game.menuCanvas.introState == 2 && game.menuCanvas.musicStopped == 0);
        }
        assertEquals(Player.STARTED, game.introPlayer.getState());
        final int[] level = new int[1];
        // Records the level the game sets, instead of a real player's volume.
        game.introVolume = new VolumeControl() {
            public int setLevel(final int value) { return level[0] = value; }
            public int getLevel() { return level[0]; }
            public void setMute(final boolean mute) { }
            public boolean isMuted() { return false; }
        };
        // Each volume step is 20 on the level: 5 LEFT gives 4 and 80, and two RIGHT presses stop
        // at 5 and 100, so the upper limit holds.
        game.volume = 5;
        game.menuCanvas.keyPressed(Phone.LEFT);
        assertEquals(4, game.volume);
        assertEquals(80, level[0]);
        game.menuCanvas.keyPressed(Phone.RIGHT);
        game.menuCanvas.keyPressed(Phone.RIGHT);
        assertEquals(5, game.volume);
        assertEquals(100, level[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        final BaseJumping game = Phone.game();
        // Entry 6 ends the MIDlet, so Phone.game has to start a new one and returns a different
        // object.
        Phone.choose(game, 6);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, Phone.game());
    }

    @Test
    public void raceHeatScoresThePlayerByPlaceAndShowsTheRanking() throws Exception {
        final BaseJumping game = Phone.game();
        Phone.startRace(game);
        final GameCanvas race = game.gameCanvas;
        final int player = race.activeRunner;
        // The test treats the failed flag as the go signal; the first FIRE after it puts the
        // player's runner in state 1.
        Phone.waitFor("go", () -> race.failed);
        race.keyPressed(Phone.FIRE);
        assertEquals(1, race.runnerState[player]);
        // The second FIRE, once the runner is at 380 or lower on screen, opens in time, so the
        // heat reaches the ranking, screen 20, with full energy.
        Phone.waitFor("the fall", () -> race.runnerPos[player] >= 380);
        race.keyPressed(Phone.FIRE);
        Phone.waitFor("the ranking", () -> race.screenState == 20);
        int place = 0;
        // finishOrder lists runners by arrival, so the index of the player's runner is its place.
        while (race.finishOrder[place] != player) {
            ++place;
        }
        assertEquals(new int[] {100, 50, 25, 0}[place], race.score);
        // A heat hands out 10, 7, 4 and 1 ranking points by place, 22 in all.
        assertEquals(22, race.rankScores[0] + race.rankScores[1] + race.rankScores[2] + race.rankScores[3]);
        assertEquals(100, race.energy);
    }

    @Test
    public void startGameAfterTheIntroTuneHasEndedLoadsTheRace() throws Exception {
        final BaseJumping game = Phone.game();
        game.menuCanvas.introState = 110;
        game.menuCanvas.keyPressed(Phone.STAR);
        Phone.waitFor("the end of the tune", () -> game.introPlayer.getState() == Player.CLOSED);
        // skyBg is cleared so that a non-null value afterwards shows the race images were loaded
        // again after the tune closed.
        game.gameCanvas.skyBg = null;
        Phone.startRace(game);
        assertNotNull(game.gameCanvas.skyBg);
        Phone.choose(game, 6); // the next tests get a new game, whose tune has not ended
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void heatAwardsPointsByFinishingOrderAndRanksTheRunners() throws Exception {
        final BaseJumping game = Phone.game();
        final GameCanvas race = game.gameCanvas;
        Phone.startRace(game);
        // State 0 keeps the render task from moving the race, so only the ScoreUpdateTask stepped
        // below advances it.
        game.renderTask.state = 0;
        race.startRace();
        race.score = 0;
        race.failed = true;
        race.activeRunner = 0;
        race.runnerState = new int[] {3, 3, 3, 3};
        // All four runners are in state 3; sorted by position (580, 570, 400, 300) the order is
        // runners 1, 2, 0, 3, so player 0 is third and scores 25, and the ranking points by place
        // 10, 7, 4, 1 give runners 0 to 3 the values 4, 10, 7, 1.
        race.runnerPos = new int[] {400, 580, 570, 300};
        final ScoreUpdateTask task = new ScoreUpdateTask(game);
        task.state = 1;
        while (race.screenState < 20) {
            task.run();
        }
        assertArrayEquals(new int[] {1, 2, 0, 3}, race.finishOrder);
        assertEquals(25, race.score);
        assertArrayEquals(new int[] {4, 10, 7, 1}, race.rankScores);
        assertArrayEquals(new int[] {1, 2, 0, 3}, race.rankOrder);
    }

    @Test
    public void lateOpeningCostsEnergyAndTooLateCrashes() throws Exception {
        final BaseJumping game = Phone.game();
        final GameCanvas race = game.gameCanvas;
        Phone.startRace(game);
        game.renderTask.state = 0;
        race.startRace();
        race.energy = 100;
        race.runnerState[race.activeRunner] = 3;
        // From 500 the runner still lands, in state 5, but loses part of its energy.
        race.runnerPos[race.activeRunner] = 500;
        while (race.runnerState[race.activeRunner] == 3) {
            race.updateRunner(race.activeRunner);
        }
        assertEquals(5, race.runnerState[race.activeRunner]);
        assertTrue("energy " + race.energy, race.energy > 0 && race.energy < 100);

        race.startRace();
        race.runnerState[race.activeRunner] = 3;
        // From 560 it crashes, state 4, and energy drops to 0; energy is not reset after the first
        // case.
        race.runnerPos[race.activeRunner] = 560;
        while (race.runnerState[race.activeRunner] == 3) {
            race.updateRunner(race.activeRunner);
        }
        assertEquals(4, race.runnerState[race.activeRunner]);
        assertEquals(0, race.energy);
    }

    @Test
    public void crashEndsTheGameAndPlayAgainRestartsTheRace() throws Exception {
        final BaseJumping game = Phone.game();
        Phone.startRace(game);
        Phone.waitFor("go", () -> game.gameCanvas.failed);
        // FIRE once after go with no second press crashes the runner, which leads to game over,
        // screen 21, with restarted set.
        game.gameCanvas.keyPressed(Phone.FIRE);
        Phone.waitFor("game over", () -> game.menuCanvas.introState == 21);
        assertTrue(game.gameCanvas.restarted);
        game.menuCanvas.paint(Image.createImage(320, 240).getGraphics());
        // POUND at game over goes to screen 25, and FIRE there sets the render task to state 1 and
        // shows the race again.
        game.menuCanvas.keyPressed(Phone.POUND);
        assertEquals(25, game.menuCanvas.introState);
        game.menuCanvas.keyPressed(Phone.FIRE);
        assertEquals(1, game.renderTask.state);
        Phone.waitFor("the race again", () -> game.display.getCurrent() == game.gameCanvas);
    }

    @Test
    public void threeHeatsThenFirstInTheRankingLevelsUpElseGameOver() throws Exception {
        final BaseJumping game = Phone.game();
        final GameCanvas race = game.gameCanvas;
        for (int first = 0; first < 2; ++first) {
            Phone.startRace(game);
            game.renderTask.state = 0;
            for (int heat = 0; heat < 3; ++heat) {
                assertEquals(false, race.levelWon || game.menuCanvas.introState == 21);
                race.screenState = 20;
                // With first 0, rankOrder[0] is the next runner, for example runner 3 when
                // activeRunner is 2; with first 1 it is the player. Only after the third heat does
                // this decide between a level won and game over.
                race.rankOrder = new int[] {(race.activeRunner + 1 - first) % 4, 0, 0, 0};
                race.keyPressed(Phone.FIRE);
            }
            assertEquals(first == 1, race.levelWon);
            assertEquals(first == 0, game.menuCanvas.introState == 21 && race.restarted);
        }
    }

    @Test
    public void fourLevelsWithTheirStagesThenTheChampionshipEnd() throws Exception {
        final BaseJumping game = Phone.game();
        Phone.startRace(game);
        for (int level = 1; level <= 3; ++level) {
            final int next = level;
            game.gameCanvas.levelWon = true;
            // Each won level shows screen 22 with levelIndex 1, 2, then 3; the first FIRE loads
            // that stage's background, the second starts the race.
            Phone.waitFor("level up", () -> game.menuCanvas.introState == 22 && game.menuCanvas.levelIndex == next);
            game.menuCanvas.keyPressed(Phone.FIRE);
            assertNotNull(new Image[] {game.gameCanvas.bgStage1, game.gameCanvas.bgStage2, game.gameCanvas.bgStage3}[level - 1]);
            game.menuCanvas.keyPressed(Phone.FIRE);
            Phone.waitFor("the race", () -> game.display.getCurrent() == game.gameCanvas);
        }
        // With gameOverImage null, the fourth win must still reach the championship end, screen
        // 23, and paint it.
        game.menuCanvas.gameOverImage = null;
        game.gameCanvas.levelWon = true;
        Phone.waitFor("the championship end", () -> game.menuCanvas.introState == 23);
        game.menuCanvas.paint(Image.createImage(320, 240).getGraphics());
        game.menuCanvas.keyPressed(Phone.POUND);
        assertEquals(2, game.menuCanvas.introState);
        game.gameCanvas.score = 275;
        game.menuCanvas.introState = 23;
        // STAR at screen 23 goes to screen 44 and keeps the score as a pending entry ending in
        // "::275::".
        game.menuCanvas.keyPressed(Phone.STAR);
        assertEquals(44, game.menuCanvas.introState);
        assertTrue(game.highScores.pendingEntry.endsWith("::275::"));
    }

    @Test
    public void pauseBarAndPauseMenuEntries() throws Exception {
        final BaseJumping game = Phone.game();
        Phone.startRace(game);
        game.gameCanvas.keyPressed(Phone.POUND);
        assertTrue(game.gameCanvas.paused);
        game.gameCanvas.keyPressed(Phone.POUND);
        assertEquals(false, game.gameCanvas.paused);
        // Pause menu entries 1 to 3 lead to screens 20, 2 and 15; entry 0 resumes, so its 25 is
        // never waited for.
        final int[] screens = {25, 20, 2, 15};
        for (int entry = 0; entry < 4; ++entry) {
            final int screen = screens[entry];
            Phone.startRace(game);
            final int[] race = game.gameCanvas.rankScores;
            game.gameCanvas.keyPressed(Phone.STAR);
            assertEquals(3, game.menuCanvas.introState);
            Phone.waitFor("the pause menu", () -> game.display.getCurrent() == game.menuCanvas);
            for (int i = 0; i < entry; ++i) {
                game.menuCanvas.keyPressed(Phone.DOWN);
            }
            game.menuCanvas.keyPressed(Phone.FIRE);
            if (entry == 0) {
                Phone.waitFor("the same race", () -> game.display.getCurrent() == game.gameCanvas && game.renderTask.state == 1);
                // Resuming must keep the same race, shown by the same rankScores array, rather
                // than starting a new one.
                assertSame(race, game.gameCanvas.rankScores);
            }
            else {
                Phone.waitFor("screen " + screen, () -> game.menuCanvas.introState == screen);
            }
        }
    }

    @Test
    public void submitAtGameOverRecordsTheScoreInTheTableAndTheRecordStore() throws Exception {
        final BaseJumping game = Phone.game();
        // 350 belongs third, so 100 drops out; a new HighScores reading the record store must see
        // the same table.
        game.highScores.scores = new int[] {500, 400, 300, 200, 100};
        game.gameCanvas.score = 350;
        game.menuCanvas.introState = 21;
        game.menuCanvas.keyPressed(Phone.STAR);
        assertEquals(44, game.menuCanvas.introState);
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, game.highScores.scores);
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, new HighScores().scores);
        game.menuCanvas.keyPressed(Phone.STAR);
        assertEquals(2, game.menuCanvas.introState);
    }

    @Test
    public void insertScoreKeepsTheBestFiveInOrder() throws Exception {
        final BaseJumping game = Phone.game();
        game.highScores.scores = new int[] {50, 40, 30, 20, 10};
        game.highScores.names = new String[] {"a", "b", "c", "d", "e"};
        game.scoreForm.playerName = "x";
        // 45 goes second and pushes out 10, 5 is below all five and changes nothing, and 60 goes
        // first, giving names x, a, x, b, c.
        final int[] entered = {45, 5, 60};
        final int[][] tables = {{50, 45, 40, 30, 20}, {50, 45, 40, 30, 20}, {60, 50, 45, 40, 30}};
        for (int i = 0; i < entered.length; ++i) {
            game.gameCanvas.score = entered[i];
            game.scoreForm.insertScore();
            assertArrayEquals(tables[i], game.highScores.scores);
        }
        assertArrayEquals(new String[] {"x", "a", "x", "b", "c"}, game.highScores.names);
    }

    @Test
    public void highScoresReadsBackWhatItStored() throws Exception {
        final BaseJumping game = Phone.game();
        game.highScores.savedRecord = "Ann::ann@example.com::::";
        game.highScores.scores = new int[] {9, 8, 7, 6, 5};
        // The null name is stored as "" and the null pendingEntry comes back as "".
        game.highScores.names = new String[] {"Ann", null, "Cy", "Di", "Ed"};
        game.highScores.pendingEntry = null;
        game.highScores.saveScores();
        final HighScores read = new HighScores();
        assertEquals("Ann::ann@example.com::::", read.savedRecord);
        assertArrayEquals(new int[] {9, 8, 7, 6, 5}, read.scores);
        assertArrayEquals(new String[] {"Ann", "", "Cy", "Di", "Ed"}, read.names);
        assertEquals("", read.pendingEntry);
    }
}

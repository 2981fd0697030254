/*
 * Plays one game session through its main jobs: the splash, the menus, play, level changes, the
 * bonus stage, game over, pause and the credits name. The tests run in name order because they all
 * share one MIDlet and its static state, such as lives and the banked score. a01 also needs the
 * splash still showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of one game, started once without a descriptor; the first test sees the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest extends GameDriver {

    /**
     * Runs once, so each test inherits the screen and the statics that the previous test left;
     * most tests therefore begin with menu() or play().
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void a01_splashThenAnyKeyGivesTheMainMenu() throws Exception {
        assertTrue(canvas.state instanceof SplashScreen);
        // The splash runs 22 frames before the key, as it does in every class here.
        frames(22);
        press('0');
        shown(canvas.mainMenu);
        assertEquals(null, canvas.state);
        String[] entries = new String[canvas.mainMenu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = canvas.mainMenu.getString(i);
        }
        // The seven entries include Online scores because nothing turned uploading off;
        // NoUploadTest expects six.
        org.junit.Assert.assertArrayEquals(new String[] {"New game", "Sound", "High scores", "Online scores", "Instructions", "About", "Quit"}, entries);
    }

    @Test
    public void a02_newGameShowsTheLevelTitleThenAKeyStartsPlay() throws Exception {
        LevelScene scene = newGame(0);
        assertEquals(13, scene.state);
        assertEquals(3, LevelScene.lives);
        press('0');
        // The title moves on to state 1 within the single frame that press runs.
        assertEquals(1, scene.state);
        until(() -> state() == 0, 200);
        assertEquals(60, scene.hero.x);
    }

    @Test
    public void a03_playMovesShootsTakesPiesAndDies() throws Exception {
        LevelScene scene = play(0);
        Ghost ghost = enemyOut();
        // Seventy frames of left are enough to reach the wall, where the hero stops at x 9.
        hold(Canvas.LEFT, 70);
        assertEquals("stopped by the left wall", 9, scene.hero.x);

        shootRightAt(ghost);
        assertFalse(ghost.active);
        assertEquals(ghost.getSpeed(), scene.hero.score);

        // This route from the wall ends on a level 0 pie: one pie is counted, and the two pickups
        // now differ in visibility.
        hold(Canvas.RIGHT, 91);
        hold(Canvas.DOWN, 14);
        assertEquals(1, scene.pieCount);
        assertTrue(scene.map.pickups[0].visible != scene.map.pickups[1].visible);

        // A ghost 4 pixels above the unprotected hero gives state 2 on the next frame, and the
        // round then restarts at state 1 with one life fewer.
        touchEnemy();
        assertEquals(2, scene.state);
        until(() -> scene.state == 1, 400);
        assertEquals(2, LevelScene.lives);
    }

    @Test
    public void a04_levelClearPaysThePieBonusThenTheNextTitleAndLevelFourOpensOnTheBigEnemy() throws Exception {
        LevelScene scene = play(2);
        clearLevel();
        assertEquals(5, scene.state);
        // These are set after the clear but before the tally reads them, so the bank grows by 2500
        // for the round plus 2500 for each pie, 7500 in all.
        scene.hero.score = 2500;
        scene.pieCount = 2;
        int banked = (Integer) get(LevelScene.class, "score");
        until(() -> scene.state == 12, 800);
        until(() -> scene.pieCount == 0, 100);
        assertEquals(banked + 2500 + 2 * 2500, get(LevelScene.class, "score"));
        until(() -> scene.state == 13, 200);
        // The counter moves from 2 to 3, and that round opens in state 9 with enemy 0 of kind 3
        // and camX already on its targetPx.
        assertEquals(3, get(scene, "level"));
        press('0');
        assertEquals(9, scene.state);
        assertEquals(3, scene.enemies[0].kind);
        assertEquals(scene.enemies[0].targetPx, get(scene, "camX"));

        until(() -> scene.state == 0, 400);
        Ghost cat = scene.enemies[0];
        // Shifts the enemy so that centerX equals targetPx and its top equals targetPy; the game
        // then reaches state 7.
        cat.x += cat.targetPx - cat.centerX();
        cat.y += cat.targetPy - cat.getTop();
        until(() -> scene.state == 7, 400);
        frames(21);
        press('0');
        int full = 0;
        // The sum of values[3] is the level's full enemy count, which the retry must put back into
        // totalRemaining.
        for (short count : LevelScene.values[3]) full += count;
        assertEquals("a retry counts the round afresh", full, scene.totalRemaining);
    }

    @Test
    public void a05_afterTheLastLevelTheBonusStageThenLevelOneAgainWithMoreEnemies() throws Exception {
        LevelScene scene = play(5);
        clearLevel();
        // Counter 5 is the last level, and clearing it leads to BreakoutGame.
        until(() -> canvas.state instanceof BreakoutGame, 1000);
        int lives = LevelScene.lives;
        Object banked = get(LevelScene.class, "score");
        BreakoutGame bonus = (BreakoutGame) canvas.state;
        frames(2);
        press('0');
        until(() -> (Integer) get(bonus, "visibleBricks") == 40, 60);
        press('0');
        assertEquals(0, get(bonus, "state"));
        set(bonus, "score", 300);
        frames(1);
        // A bonus score of 300 wins on the next update (state 3) and grants one extra life.
        assertEquals("won", 3, get(bonus, "state"));
        assertEquals(lives + 1, LevelScene.lives);
        frames(12);
        press('0');
        LevelScene again = scene();
        // The next key makes a new LevelScene at counter 0 that keeps the extra life and the bank,
        // with totals[0] now 4 and values[0][1] now 22.
        assertNotEquals(scene, again);
        assertEquals(0, get(again, "level"));
        assertEquals(lives + 1, LevelScene.lives);
        assertEquals(banked, get(LevelScene.class, "score"));
        assertEquals(4, LevelScene.totals[0]);
        assertEquals(22, LevelScene.values[0][1]);
    }

    @Test
    public void a06_gameOverWithAQualifyingScoreEntersTheNameIntoTheSavedTable() throws Exception {
        LevelScene scene = play(0);
        // One life and a banked 9000 make the next touch end the game on a qualifying score.
        LevelScene.lives = 1;
        set(LevelScene.class, "score", 9000);
        touchEnemy();
        until(() -> canvas.display.getCurrent() instanceof Form, 800);
        Form entry = (Form) canvas.display.getCurrent();
        assertEquals("New high score!", entry.getTitle());
        ((TextField) entry.get(0)).setString("Ann");
        // Submit stores the name and continue shows the table, whose first row must hold the name
        // with 9000.
        command(canvas.highScores, "submitCommand");
        command(canvas.highScores, "continueCommand");
        assertTrue(text(canvas.display.getCurrent()), text(canvas.display.getCurrent()).startsWith("High scores:1. Ann - 9000"));
        assertEquals("Ann", new HighScores().playerNames[0]);
    }

    @Test
    public void a07_highScoresFromTheMainMenuAndThePauseMenuAndWhereBackLeads() throws Exception {
        menu();
        select(canvas.mainMenu, 2);
        assertEquals("High scores", canvas.display.getCurrent().getTitle());
        // Index 2 opens High scores from either menu; from the main menu, menuCommand returns
        // there with no scene set.
        command(canvas.highScores, "menuCommand");
        shown(canvas.mainMenu);
        assertEquals(null, canvas.state);

        LevelScene scene = play(0);
        press(-6);
        select(canvas.pauseMenu, 2);
        assertEquals("High scores", canvas.display.getCurrent().getTitle());
        // From the pause menu, back returns to the pause menu and then to the same scene, which is
        // playing again.
        command(canvas.highScores, "backCommand");
        shown(canvas.pauseMenu);
        command(canvas, "backCommand");
        shown(canvas);
        assertSame(scene, canvas.state);
        assertTrue(scene.playing);
    }

    @Test
    public void a09_untickingSoundStopsIt() throws Exception {
        menu();
        select(canvas.mainMenu, 1);
        List sound = (List) get(canvas, "soundMenu");
        shown(sound);
        GameCanvas.soundEnabled = true;
        // Slot 2 is played while its player is emptied, and sound 0 is played before sound is
        // unticked.
        Object[] players = (Object[]) get(GameCanvas.class, "players");
        Object unloaded = players[2];
        players[2] = null;
        GameCanvas.playSound((short) 2);
        players[2] = unloaded;
        GameCanvas.playSound((short) 0);
        sound.setSelectedIndex(0, false);
        command(canvas, "backCommand");
        shown(canvas.mainMenu);
        // Unticking and going back turns sound off and clears currentPlayer; a later playSound
        // leaves it null.
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(null, get(GameCanvas.class, "currentPlayer"));
        GameCanvas.playSound((short) 1);
        assertEquals(null, get(GameCanvas.class, "currentPlayer"));
    }

    @Test
    public void a10_instructionsForBothKeyLayoutsAndAbout() throws Exception {
        menu();
        for (boolean standard : new boolean[] {true, false}) {
            GameCanvas.standardKeypad = standard;
            select(canvas.mainMenu, 4);
            assertEquals("Instructions:" + TextResources.getString(standard ? 32 : 33), text(canvas.display.getCurrent()));
            command(canvas, "backCommand");
            shown(canvas.mainMenu);
        }
        // The layout is put back to standard before About, whose text is id 49.
        GameCanvas.standardKeypad = true;
        select(canvas.mainMenu, 5);
        assertEquals("About:" + TextResources.getString(49), text(canvas.display.getCurrent()));
    }

    @Test
    public void a11_pauseKeyTogglesPauseAndTheSoftKeyOpensThePauseMenu() throws Exception {
        LevelScene scene = play(0);
        press('*');
        assertTrue(canvas.paused);
        int x = scene.hero.x;
        hold(Canvas.RIGHT, 5);
        // While paused, five frames of right leave the hero in place.
        assertEquals(x, scene.hero.x);
        press('*');
        assertFalse(canvas.paused);
        hold(Canvas.RIGHT, 2);
        assertNotEquals(x, scene.hero.x);

        press(-6);
        shown(canvas.pauseMenu);
        assertFalse(scene.playing);
        command(canvas, "backCommand");
        shown(canvas);
        int frame = scene.frameCount;
        frames(1);
        // After back from the pause menu, one frame advances frameCount by exactly one.
        assertEquals(frame + 1, scene.frameCount);
    }

    @Test
    public void a14_theSpecialNameShowsTheCreditsAndOffersNoUpload() throws Exception {
        menu();
        assertTrue(canvas.highScores.startNameEntry(99999));
        left(canvas.mainMenu);
        ((TextField) ((Form) canvas.display.getCurrent()).get(0)).setString("jd");
        // This name puts a credits text in row 0, turns uploading off and sets the static
        // invincible flag; a14 sorts last, so no later test here plays with the flag set.
        command(canvas.highScores, "submitCommand");
        assertEquals("High scores", canvas.display.getCurrent().getTitle());
        assertEquals("Code :\nJane Doe\n", canvas.highScores.playerNames[0]);
        assertFalse(canvas.highScores.uploadEnabled);
        assertTrue(LevelScene.invincible);
    }
}

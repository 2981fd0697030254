/*
 * Checks single rules through the running game's objects: archives, the map, the high-score table
 * and its storage, server replies, texts, keys, overlap, ghost hits, tile recording, the bonus
 * tally and the bonus stage. One MIDlet starts for the class and is left at the main menu; tests
 * that need play call play(0).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, each through the running game's own objects. */
public class RulesTest extends GameDriver {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        frames(22);
        press('0');
        shown(canvas.mainMenu);
    }

    @Test
    public void archivesAreReadInAndOutOfOrder() throws Exception {
        // Entries are found by name in any order and reread identically; a name outside the open
        // archive gives null until its own archive is opened. 'M', 'P' and MThd are MIDI and PNG
        // signature bytes.
        GameCanvas.openResource("/res2.bin");
        byte[] font = GameCanvas.readResource("n.png");
        assertEquals('M', GameCanvas.readResource("0.mid")[0]);
        assertEquals('P', GameCanvas.readResource("anykey.png")[1]);
        assertArrayEquals(font, GameCanvas.readResource("n.png"));
        assertEquals("MThd", new String(GameCanvas.readResource("7.mid"), 0, 4, "US-ASCII"));
        assertNull(GameCanvas.readResource("level1.map"));
        GameCanvas.openResource("/res3.bin");
        assertEquals(20, GameCanvas.readResource("level6.map")[3]);
        assertEquals('P', GameCanvas.readResource("tiles.png")[1]);
    }

    @Test
    public void theMapSplitsPiesFromFurniture() throws Exception {
        TileMap map = play(0).map;
        // Level 0 has 3 props and 2 pickups; every pickup uses objectSprites[2], and no solid
        // does.
        assertEquals(3, map.propCount);
        assertEquals(2, map.pickupCount);
        for (Actor pie : map.pickups) {
            assertSame(scene().objectSprites[2], pie.frames[0]);
        }
        for (Actor furniture : map.solids) {
            assertTrue(furniture.frames[0] != scene().objectSprites[2]);
        }
    }

    private static void table(HighScores table) {
        int[] scores = {9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000, 500};
        for (int i = 0; i < 10; i++) {
            table.scores[i] = scores[i];
            table.playerNames[i] = "n" + i;
        }
    }

    @Test
    public void aNewScoreGoesBelowEqualScoresAndMustBeatTheTenth() throws Exception {
        HighScores table = canvas.highScores;
        // Each pair is a score and its expected row: 8500 falls between 9000 and 8000 into row 1,
        // 8000 goes below the equal 8000, and 501 replaces the tenth. Lower rows shift down, so
        // 1000 ends tenth unless the new score lands there itself.
        int[][] cases = {{10000, 0}, {8500, 1}, {8000, 2}, {501, 9}};
        for (int[] c : cases) {
            table(table);
            assertTrue(table.startNameEntry(c[0]));
            assertEquals(c[1], get(table, "selectedIndex"));
            assertEquals(c[0], table.scores[c[1]]);
            assertEquals("", table.playerNames[c[1]]);
            assertEquals(c[1] == 9 ? 501 : 1000, table.scores[9]);
        }
        table(table);
        // 500 only ties the tenth score, so it is refused and the table stays as it was.
        assertFalse(table.startNameEntry(500));
        assertEquals(500, table.scores[9]);
    }

    @Test
    public void theTableAndTheSoundSettingSurviveSaveAndLoad() throws Exception {
        HighScores table = canvas.highScores;
        table(table);
        // The table is saved with sound off, then scrambled and sound turned on; loading must
        // bring back both the table and the off flag.
        GameCanvas.soundEnabled = false;
        assertTrue(table.saveScores());
        Arrays.fill(table.scores, 0);
        Arrays.fill(table.playerNames, "x");
        GameCanvas.soundEnabled = true;
        assertTrue(table.loadScores());
        assertArrayEquals(new int[] {9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000, 500}, table.scores);
        assertEquals("n9", table.playerNames[9]);
        assertFalse(GameCanvas.soundEnabled);
        GameCanvas.soundEnabled = true;
    }

    /**
     * A reply is a long and a type. Type -1 adds an error code and a message; other types add a
     * zero int, an empty string, a row count of 2 and name-score pairs, of which whole false
     * writes only one.
     */
    private static byte[] reply(int type, boolean whole) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0);
        out.writeInt(type);
        if (type == -1) {
            out.writeInt(42);
            out.writeUTF("Busy");
        } else {
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(2);
            out.writeUTF("Ed");
            out.writeUTF("300");
            if (whole) {
                out.writeUTF("Fay");
                out.writeUTF("200");
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void serverRepliesFillTheTableOrRaiseAnAlert() throws Exception {
        menu();
        // A full reply shows the online table and marks the scores loaded; an error reply becomes
        // an alert carrying its code and message.
        canvas.highScores.onResponse(reply(1, true));
        waitFor(() -> text(canvas.display.getCurrent()).startsWith("Online scores:1. Ed - 300\n2. Fay - 200"));
        assertTrue((Boolean) get(canvas.highScores, "scoresLoaded"));

        canvas.highScores.onResponse(reply(-1, true));
        waitFor(() -> canvas.display.getCurrent() instanceof Alert);
        assertEquals("Error: 42", canvas.display.getCurrent().getTitle());
        assertEquals("Busy", ((Alert) canvas.display.getCurrent()).getString());

        // Going back to the menu first makes sure the Alert waited for is a new one; a reply one
        // row short gives Network error.
        menu();
        canvas.highScores.onResponse(reply(1, false));
        waitFor(() -> canvas.display.getCurrent() instanceof Alert);
        assertEquals("Network error", canvas.display.getCurrent().getTitle());
    }

    @Test
    public void textsFillTheirMarkersInTurnAndNameUnknownIds() {
        assertEquals("Place 3 with 9000 points. Your name:", TextResources.getFormatted(5, new String[] {"3", "9000"}));
        // Markers are filled in turn, and with too few values a marker keeps its raw text.
        assertEquals("Place 7 with %U points. Your name:", TextResources.getFormatted(5, new String[] {"7"}));
        assertEquals("No text: 50", TextResources.getString(50));
    }

    @Test(timeout = 5000)
    public void theKeyQueueWrapsAroundAndClears() {
        canvas.clearKeys();
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // Twelve press-release pairs run the queue past its end. 8 and 5 equal Canvas.FIRE and
        // Canvas.RIGHT, so only fire is reported, until clearKeys empties the queue.
        for (int i = 0; i < 12; i++) {
            canvas.keyPressed(fire);
            canvas.keyReleased(fire);
        }
        assertTrue(canvas.wasKeyPressed(8));
        assertFalse(canvas.wasKeyPressed(5));
        canvas.clearKeys();
        assertFalse(canvas.wasKeyPressed(8));
    }

    @Test
    public void spritesOverlapOnlyPastTouchingEdges() {
        Actor a = new Actor(null);
        Actor b = new Actor(null);
        // Null frames leave the size at 0, so the boxes are set to 10 by 10 by hand. At x 10 the
        // edges meet but do not overlap; at x 9 they share one column.
        a.width = a.height = b.width = b.height = 10;
        b.x = 10;
        assertFalse(a.overlaps(b));
        b.x = 9;
        assertTrue(a.overlaps(b));
        b.y = 10;
        assertFalse(a.overlaps(b));
        b.y = 0;
        // A right offset of 1 pulls a's right edge back to 9, where it only touches b.
        a.setOffsets(0, 0, 0, 1);
        assertFalse(a.overlaps(b));
    }

    @Test
    public void aGhostOfKindZeroNeedsASecondKill() throws Exception {
        LevelScene scene = play(0);
        scene.spawnedCount = 100;
        // A kind 0 ghost survives its first hit, turned to dirBase 4 and still counted. Its next
        // hit, like the single hit on kind 1, deactivates it, starts its explosion and lowers
        // totalRemaining by one.
        for (int kind : new int[] {0, 1}) {
            Ghost ghost = scene.enemies[scene.enemies.length - 1];
            ghost.setKind(kind);
            ghost.setFrames(scene.enemySprites[kind]);
            ghost.activate();
            short left = scene.totalRemaining;
            if (kind == 0) {
                assertFalse(ghost.onHit(true));
                assertTrue(ghost.active);
                assertEquals(4, ghost.dirBase);
                assertEquals(left, scene.totalRemaining);
            }
            assertTrue(ghost.onHit(true));
            assertFalse(ghost.active);
            assertTrue(ghost.exploding);
            assertEquals(left - 1, scene.totalRemaining);
        }
    }

    @Test
    public void theLastFiveMarkedTilesAreKeptAndPutBack() throws Exception {
        LevelScene scene = play(0);
        byte[][] tiles = scene.map.tiles;
        byte[] before = new byte[6];
        // Six tiles of row 5 are recorded and then overwritten; the store keeps five, so the sixth
        // record drops and restores the oldest, and restoreTiles puts back the rest.
        for (int col = 2; col < 8; col++) {
            before[col - 2] = tiles[col][5];
            scene.recordTile(col, 5);
            tiles[col][5] = 27;
        }
        byte corner = tiles[0][0];
        scene.recordTile(0, 0);
        assertEquals("the oldest of six is put back at once", before[0], tiles[2][5]);
        call(scene, "restoreTiles");
        for (int col = 3; col < 8; col++) {
            assertEquals(before[col - 2], tiles[col][5]);
        }
        assertEquals("a wall is never recorded", corner, tiles[0][0]);
    }

    @Test
    public void theBonusTallyPaysTheRoundScoreForEachPie() throws Exception {
        LevelScene scene = play(0);
        // The tally runs once bare and once with a key held: 2500 plus 2 pies of 2500 banks 7500,
        // and 1200 plus 3 pies of 1200 banks 4800; both end in state 12.
        for (boolean key : new boolean[] {false, true}) {
            int pies = key ? 3 : 2;
            int round = key ? 1200 : 2500;
            scene.pieCount = pies;
            scene.hero.score = round;
            int banked = (Integer) get(LevelScene.class, "score");
            call(scene, "startBonus");
            if (key) {
                canvas.keyPressed('0');
            }
            until(() -> scene.pieCount == 0, 60);
            canvas.keyReleased('0');
            assertEquals(banked + round + pies * round, get(LevelScene.class, "score"));
            assertEquals(12, scene.state);
        }
    }

    @Test
    public void theBonusBallBouncesOffBricksAndTheBar() throws Exception {
        menu();
        BreakoutGame bonus = new BreakoutGame();
        bonus.resetLevel();
        set(bonus, "state", 0);
        set(bonus, "startTime", System.currentTimeMillis());
        set(bonus, "ballX", 78);
        set(bonus, "ballY", 79);
        set(bonus, "ballDX", 0);
        set(bonus, "ballDY", -3);
        // Rising 3 from (78, 79), the ball hits a red brick worth 25, which clears brick 3 and
        // turns the ball down; the next update hits a brick worth 10 and turns it up again.
        bonus.update();
        assertEquals("a red brick", 25, get(bonus, "score"));
        assertEquals(0, ((int[]) get(bonus, "bricks"))[3]);
        assertEquals(3, get(bonus, "ballDY"));
        bonus.update();
        assertEquals(35, get(bonus, "score"));
        assertEquals(-3, get(bonus, "ballDY"));

        int barX = (Integer) get(bonus, "barX");
        int barY = (Integer) get(bonus, "barY");
        // The ball starts eight pixels either side of barX + 10, falling from 6 above the bar; it
        // is set 4 above the bar, turned up and sent 2 toward the side it hit.
        for (int side : new int[] {-1, 1}) {
            set(bonus, "ballX", barX + 10 + 8 * side);
            set(bonus, "ballY", barY - 6);
            set(bonus, "ballDX", 0);
            set(bonus, "ballDY", 3);
            bonus.update();
            assertEquals(barY - 4, get(bonus, "ballY"));
            assertEquals(-3, get(bonus, "ballDY"));
            assertEquals(2 * side, get(bonus, "ballDX"));
        }

        set(bonus, "startTime", System.currentTimeMillis() - 37000);
        bonus.update();
        assertEquals("a stall past zero still ends the stage", 2, get(bonus, "state"));
    }
}

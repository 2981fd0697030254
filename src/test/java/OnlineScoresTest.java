/*
 * Runs against game.jad, with the score server started only inside test b, so test a, first by
 * name, finds nothing listening on the port. Test a checks the failure alert and that the menus
 * still lead where they should. Test b sends a name and score, then reads the server table from
 * both the main menu and the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The descriptor points the game at localhost:8099, where the score-server stand-in runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest extends GameDriver {

    @BeforeClass
    public static void startGame() throws Exception {
        start("--propertiesjad", "game.jad");
        frames(22);
        press('0');
        shown(canvas.mainMenu);
    }

    @Test
    public void a_withNoServerTheAlertAppearsAndTheMenusStillLeadWhereTheyShould() throws Exception {
        select(canvas.mainMenu, 3);
        waitFor(() -> canvas.display.getCurrent() instanceof Alert);
        Alert alert = (Alert) canvas.display.getCurrent();
        assertEquals("Error: 1001", alert.getTitle());
        ((CommandListener) get(Alert.class, "defaultListener")).commandAction(Alert.DISMISS_COMMAND, alert);
        shown(canvas.mainMenu);
        assertEquals(null, canvas.state);
        select(canvas.mainMenu, 4);
        command(canvas, "backCommand");
        shown(canvas.mainMenu);
    }

    @Test
    public void b_aSentScoreComesBackInTheServerTable() throws Exception {
        HttpServer server = ScoreServer.start(8099);
        try {
            canvas.highScores.startNameEntry(7777);
            left(canvas.mainMenu);
            ((TextField) ((Form) canvas.display.getCurrent()).get(0)).setString("Bea");
            command(canvas.highScores, "submitCommand");
            // After submit, reportCommand sends the entry, and the table fetched back must list it
            // first.
            command(canvas.highScores, "reportCommand");
            waitFor(() -> text(canvas.display.getCurrent()).startsWith("Online scores:1. Bea - 7777"));
            command(canvas.highScores, "menuCommand");
            shown(canvas.mainMenu);

            play(0);
            press(-6);
            select(canvas.pauseMenu, 3);
            // Opened from the pause menu, the table is exactly one row long.
            assertEquals("Online scores:1. Bea - 7777\n", text(canvas.display.getCurrent()));
            command(canvas.highScores, "backCommand");
            shown(canvas.pauseMenu);
        } finally {
            // The server is stopped in finally so that the port is freed even when a check fails.
            server.stop(0);
        }
    }
}

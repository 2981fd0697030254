/*
 * Starts its own MIDlet with a temporary copy of game.jad in which ms-highscoreUpload is 0. It
 * checks that neither menu has an online entry and that submitting a name goes straight to the
 * high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class NoUploadTest extends GameDriver {

    @Test
    public void uploadOffLeavesTheOnlineEntryOutAndOffersNoSend() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        String descriptor = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), descriptor.replace("ms-highscoreUpload: 1", "ms-highscoreUpload: 0").getBytes("UTF-8"));
        start("--propertiesjad", jad.getPath());
        for (List menu : new List[] {canvas.mainMenu, canvas.pauseMenu}) {
            // Six entries: the seven of a default start, less Online scores.
            assertEquals(6, menu.size());
            for (int i = 0; i < menu.size(); i++) {
                assertFalse(menu.getString(i).equals("Online scores"));
            }
        }
        frames(22);
        press('0');
        shown(canvas.mainMenu);
        canvas.highScores.startNameEntry(9000);
        left(canvas.mainMenu);
        ((TextField) ((Form) canvas.display.getCurrent()).get(0)).setString("Di");
        command(canvas.highScores, "submitCommand");
        // With upload off there is no report step between submit and the table.
        assertEquals("High scores", canvas.display.getCurrent().getTitle());
    }
}

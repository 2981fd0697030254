/*
 * Turns sound off, puts a known first row into the table, then picks Quit (index 6) from the main
 * menu. The MIDlet must stop running and no longer be current. Record 1 of the score store must
 * begin with the sound flag and a second boolean, followed by the first row's name and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest extends GameDriver {

    @Test
    public void quitSavesTheSettingsWithTheTableAndEndsTheMidlet() throws Exception {
        start();
        frames(22);
        press('0');
        select(canvas.mainMenu, 1);
        ((List) get(canvas, "soundMenu")).setSelectedIndex(0, false);
        command(canvas, "backCommand");
        // The row is set directly, not through name entry, so only Quit can have saved it.
        canvas.highScores.scores[0] = 6000;
        canvas.highScores.playerNames[0] = "Cy";

        canvas.mainMenu.setSelectedIndex(6, true);
        canvas.commandAction(List.SELECT_COMMAND, canvas.mainMenu);
        assertFalse(canvas.running);
        assertNotSame(Main.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("Courage_Scores", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertFalse("sound", saved.readBoolean());
        saved.readBoolean();
        assertEquals("Cy", saved.readUTF());
        assertEquals(6000, saved.readInt());
    }
}

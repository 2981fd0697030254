import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the ten-entry local table, saves it together with the sound and vibrate settings, and
 * exchanges scores with a remote score server over HTTP. Every table loop assumes exactly ten
 * slots.
 */
public class HighScores extends GameBase implements CommandListener, Runnable {

    /**
     * Ordered from highest to lowest. Index i in scores pairs with index i in playerNames.
     */
    public int[] scores;    // high score values
    public String[] playerNames;    // player names
    private int selectedIndex;  // the index of the current score
    private String playerName;  // the current player's name
    private TextField nameField;    // the text field used to enter a player's name

    /**
     * menuCommand and backCommand share a label. commandAction tells them apart only by object
     * identity, so they must stay separate instances.
     */
    private Command menuCommand = new Command(TextResources.getString(3), Command.BACK, 1);
    private Command backCommand = new Command(TextResources.getString(3), Command.BACK, 1);
    private Command submitCommand = new Command(TextResources.getString(2), Command.BACK, 1);
    public boolean uploadEnabled = true;    // if true, offer to submit the user's high score to the config server
    /**
     * Only a type 1 server reply sets this. Until then showScores(false) sends a fetch request
     * instead of showing serverNames.
     */
    private boolean scoresLoaded;   // if true, server scores have been retrieved
    private String uploadUrl = "http://highscores.example/hiscore/in";   // the URL for submitting scores
    private String gameCode = "Courage";    // the game's code name (as registered on the ProvisionX config server)
    private String portalCode = "ExamplePortal";   // the portal code (as registered on the ProvisionX config server)
    private int[] serverScores; // scores retrieved from the server
    private String[] serverNames;   // names retrieved from the server
    private Command continueCommand = new Command(TextResources.getString(1), Command.BACK, 1);
    private Command reportCommand = new Command(TextResources.getString(0), Command.SCREEN, 1);
    private ByteArrayOutputStream requestBuffer; // Byte buffer to hold the request
    private DataOutputStream requestStream; // Stream on top of request_buffer
    /**
     * Nothing in this class changes it from -1, and onResponse skips the long it is written into.
     */
    private long requestTime = -1;  // time the request was started

    /**
     * Every slot starts at 5000, so only a score above 5000 enters an untouched table. Stored
     * scores then replace these defaults, and descriptor properties can override the upload
     * settings.
     */
    public HighScores() {
        // Initialize arrays
        playerNames = new String[10];
        scores = new int[10];
        serverNames = new String[10];
        serverScores = new int[10];

        // Set default player name
        playerName = "Courage";

        // Fill the table with default scores
        int i = 10;

        while (i-- > 0) {
            scores[i] = 5000;
            playerNames[i] = playerName;
        }

        // Read the stored scores
        loadScores();

        // Obtain the game's properties from the application descriptor
        readAppProperties();
    }

    /**
     * Commands are compared by reference, so each form must carry the exact field instance checked
     * here.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == submitCommand) {
            // Get the player name entered and save it in the list
            playerName = nameField.getString();

            // A special name shows the credits in the table and disables uploading
            if (playerName.toUpperCase().equals("JD")) {
                // The name check ignores case. This branch also clears uploadEnabled, so the
                // upload choice below is skipped.
                LevelScene.invincible = true;
                uploadEnabled = false;
                playerNames[selectedIndex] = "Code :\nJane Doe\n";
            } else {
                playerNames[selectedIndex] = playerName;
            }

            // Save the high scores
            saveScores();
            
            // Show the saved high scores
            if (uploadEnabled) {
                // Scores are saved before any upload is offered, so a failed upload never loses
                // the local entry.
                showSaveChoice();
            } else {
                showScores(true);
            }
        } else if (command == menuCommand) {
            canvas.returnToMenu();
        } else if (command == backCommand) {
            canvas.showPauseMenu();
        } else if (command == reportCommand) {
            // This waiting form has no commands. It stays up until onResponse replaces it with the
            // server table or an alert.
            Form alert = new Form(TextResources.getString(7));
            alert.append(TextResources.getString(9));
            canvas.display.setCurrent(alert);

            // Submit the player's score to the config server
            submitScore(1, gameCode, portalCode, playerNames[selectedIndex], "", String.valueOf(scores[selectedIndex]));
        } else if (command == continueCommand) {
            showScores(true);
        }
    }

    // Show the current high score list
    public void showScores(boolean local) {
        // A local table is always shown. The server table is shown only after a successful fetch;
        // otherwise a fetch is started.
        if (local || scoresLoaded) {
            // Display the scores in a form
            Form scores_form = new Form(local ? TextResources.getString(6) : TextResources.getString(7));

            if (local) {
                for (int i = 0; i < 10; i++) {
                    scores_form.append((i + 1) + ". " + playerNames[i] + " - " + scores[i] + '\n');
                }
            } else {
                for (int i = 0; i < 10 && serverNames[i] != null; i++) {
                    scores_form.append((i + 1) + ". " + serverNames[i] + " - " + serverScores[i] + '\n');
                }
            }

            // Switch to the relevant screen if player choses to continue
            scores_form.addCommand(canvas.state == this ? menuCommand : backCommand);
            // canvas.state equals this only after startNameEntry. A table reached from name entry
            // therefore leaves to the menu, and any other table leaves to the pause menu.
            scores_form.setCommandListener(this);
            canvas.display.setCurrent(scores_form);
        } else {
            showNoConnection();
        }
    }

    // Shows an alert to indicate that no connection is available
    private void showNoConnection() {
        // Operation 2 sends an empty name and score. A type 1 reply fills serverNames and reopens
        // the server table.
        Form alert = new Form(TextResources.getString(7));
        alert.append(TextResources.getString(8));
        canvas.display.setCurrent(alert);

        // Send a request to the config server
        submitScore(2, gameCode, portalCode, "", "", "");
    }

    // Shows an alert dialog asking if user wishes to save their score
    private void showSaveChoice() {
        // Create the alert
        Form alert = new Form(TextResources.getString(7));
        alert.append(TextResources.getString(10));

        // Add the buttons
        alert.addCommand(reportCommand);
        alert.addCommand(continueCommand);
        alert.setCommandListener(this);

        // Display the form
        canvas.display.setCurrent(alert);
    }

    // Start entry of player's name
    public boolean startNameEntry(int score) {
        // Check if score is good enough to enter
        if (qualifiesForScore(score)) {
            // Insert score into list (blank)
            selectedIndex = findInsertPosition(score);
            // Inserting shifts the lower entries down and drops the tenth one. The blank name is
            // replaced on submit. insertScore finds the same index because the table is unchanged
            // until this call.
            insertScore(score, "");

            // Display the high score entry form
            Form scores_form = new Form(TextResources.getString(4));

            // Add a text field for the player's name
            String label = TextResources.getFormatted(5, new String[]{String.valueOf(selectedIndex + 1), String.valueOf(score)});
            // The field is prefilled with the last name entered, and input is capped at 10
            // characters.
            nameField = new TextField(label, playerName, 10, TextField.ANY);
            scores_form.append(nameField);

            // Add some buttons
            scores_form.addCommand(submitCommand);
            scores_form.setCommandListener(this);
            // Marks this screen as the active state, which later decides where tables and alerts
            // return to.
            canvas.state = this;
            canvas.display.setCurrent(scores_form);

            return true;
        }

        return false;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    // Checks if a specified score is good enough to put into the high scores list
    private boolean qualifiesForScore(int score) {
        // A score equal to the lowest entry does not qualify, so equal scores keep their older
        // place.
        return score > scores[scores.length - 1];
    }

    // Inserts a score into the high scores list at the correct position
    private void insertScore(int score, String name) {
        // Find correct place
        int i = findInsertPosition(score);

        // Move scores below down
        for (int x = scores.length - 1; x > i; x--) {
            // Copies from the end so each entry is moved before it is overwritten. The old last
            // entry falls off.
            scores[x] = scores[x - 1];
            playerNames[x] = playerNames[x - 1];
        }

        // Insert score at correct position
        scores[i] = score;
        playerNames[i] = name;
    }

    // Finds the position which a new score would be inserted at
    private int findInsertPosition(int score) {
        // Find correct place
        for (int i = scores.length - 1; i > 0; i--) {
            // Returns the slot just below the last entry that is greater than or equal to the
            // score, so a tie goes after the existing score. Example: with 9000, 8000, 7000 at the
            // top, 8500 returns 1 and 8000 returns 2. A score above the first entry falls through
            // to 0.
            if (score > scores[i] && score <= scores[i - 1]) {
                return i;
            }
        }

        return 0;
    }

    // Loads the high scores from persistent storage
    public boolean loadScores() {
        try {
            // Record 1 holds the sound flag, the vibrate flag, then ten pairs of UTF name and int
            // score. saveScores must write the same order. The store is created if absent, and an
            // empty store leaves the defaults.
            RecordStore store = RecordStore.openRecordStore("Courage_Scores", true);

            // Read the stored data
            if (store.getNumRecords() > 0) {
                byte[] entry = store.getRecord(1); // get one record
                ByteArrayInputStream bais = new ByteArrayInputStream(entry); // read into stream
                DataInputStream dis = new DataInputStream(bais); // encapsulate stream
                GameCanvas.soundEnabled = dis.readBoolean(); // read sound setting
                GameCanvas.vibrationEnabled = dis.readBoolean(); // read vibrate setting
                canvas.setSoundOption(0, GameCanvas.soundEnabled);
                canvas.setSoundOption(1, GameCanvas.vibrationEnabled);

                // Read the high scores and names    
                for (int i = 0; i < 10; i++) {
                    playerNames[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                }

                // Close the streams
                dis.close();
                bais.close();
            }

            // Close the record store
            store.closeRecordStore();

            return true;
        } catch (Exception e) {
        }

        // Any failure, such as a short record, ends here. Values read before the failure keep
        // their new contents.
        return false;
    }

    // Stores the high scores in persistent storage
    public boolean saveScores() {
        try {
            // The whole table is one record. It is added on the first save and replaced as record
            // 1 afterwards.
            RecordStore store = RecordStore.openRecordStore("Courage_Scores", true);

            // Store the data in a ByteArrayOutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // prepare stream
            DataOutputStream dos = new DataOutputStream(baos); // encapsulate stream
            dos.writeBoolean(GameCanvas.soundEnabled); // write sound setting
            dos.writeBoolean(GameCanvas.vibrationEnabled); // write vibrate setting

            // Write high scores and names
            for (int i = 0; i < 10; i++) {
                // writeUTF needs non-null names. Every slot is filled by the constructor or by
                // insertScore.
                dos.writeUTF(playerNames[i]);
                dos.writeInt(scores[i]);
            }

            // Get the data stored in the stream
            byte[] data = baos.toByteArray();

            // Close the streams
            dos.close();
            baos.close();

            // Write it to the record store
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            // Close the record store
            store.closeRecordStore();

            return true;
        } catch (Exception e) {
        }

        // Failures are swallowed; callers see only false.
        return false;
    }

    // Reads game's properties from the application descriptor
    private void readAppProperties() {
        // Read the upload url
        String url = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-Url");

        // Each descriptor property, when present, replaces the built-in default after trimming.
        if (url != null) {
            uploadUrl = url.trim();
        }

        // Read the game code
        String p = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-gameCode");

        if (p != null) {
            gameCode = p.trim();
        }

        // Read the portal code
        p = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-portalCode");

        if (p != null) {
            portalCode = p.trim();
        }

        // Read the flag stating if score uploading is offered
        p = GameCanvas.midlet.getAppProperty("ms-highscoreUpload");

        if (p != null) {
            // Only the exact value 1 enables uploading. Any other present value disables it, and
            // an absent property keeps the default of true.
            uploadEnabled = p.trim().equals("1");
        }
    }

    // Called when the config server has responded
    public void onResponse(byte[] output) {
        // Reply layout: a long, then an int type. Type -1 carries an int code and a UTF message.
        // Type 1 carries an int and a UTF that are skipped, then a count, then that many pairs of
        // UTF name and UTF score.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(output);

            // read the result into a DataInputStream
            if (bais != null) {
                DataInputStream dis = new DataInputStream(bais);

                // Skip the request time
                dis.readLong();

                // Read request type
                int type = dis.readInt();

                switch (type) {
                    // Network failures also arrive here, through the packet from buildErrorPacket.
                    case -1:
                        int error_code = dis.readInt();
                        String error = dis.readUTF();
                        showAlert("Error: " + error_code, error);
                        break;
                    case 1:
                        // Read the high score list
                        dis.readInt();
                        dis.readUTF();
                        int number_of_scores = dis.readInt();

                        // At most ten entries are read, matching the server arrays. Any further
                        // data is left unread, and rows past the count stay empty.
                        if (number_of_scores > 10) {
                            number_of_scores = 10;
                        }

                        for (int i = 0; i < 10; i++) {
                            serverNames[i] = null;
                        }

                        for (int i = 0; i < number_of_scores; i++) {
                            serverNames[i] = dis.readUTF();
                            // Scores arrive as text. A non-numeric score throws and shows the
                            // generic alert.
                            serverScores[i] = Integer.parseInt(dis.readUTF());
                        }

                        scoresLoaded = true;

                        // Display the high scores
                        showScores(false);
                        break;

                    default:
                        showAlert(TextResources.getString(47), "");
                        break;
                }
            } else {
                showAlert(TextResources.getString(47), "");
            }
        } catch (Exception e) {
            // Any parse failure, including a truncated reply, shows the generic alert.
            showAlert(TextResources.getString(47), "");
        }
    }

    // Shows an alert box with the specified text
    private void showAlert(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);

        // After the alert closes, the display goes to the main menu if this screen is the active
        // state, otherwise to the pause menu.
        canvas.display.setCurrent(alert, canvas.state == this ? canvas.mainMenu : canvas.pauseMenu);

        // On the main menu no game is running, which GameCanvas reads from a null state.
        if (canvas.state == this) {
            canvas.state = null;
        }
    }

    // Uploads the player's name and score to the config server
    private void submitScore(int operation, String game_code, String portal_code, String player_name, String score_group, String score) {
        // Request layout: int operation, UTF portal code, UTF game code, then UTF name/value pairs
        // for playerName, an optional scoreGroup and score. The buffer is kept in fields for run
        // to send on the new thread.
        try {
            // Initialize the data stream used for the request
            requestBuffer = new ByteArrayOutputStream();
            requestStream = new DataOutputStream(requestBuffer);

            // Write the operation type and product code
            requestStream.writeInt(operation);
            requestStream.writeUTF(portal_code);
            requestStream.writeUTF(game_code);

            // Write the name of this parameter
            requestStream.writeUTF("playerName");

            // Write the player's name
            requestStream.writeUTF(player_name);

            // If a score group has been specified, write it
            if (!score_group.equals("")) {
                // Write the score group field name
                requestStream.writeUTF("scoreGroup");

                // Write the score group
                requestStream.writeUTF(score_group);
            }

            // Write the score field name (always used)
            requestStream.writeUTF("score");

            // Write the score
            requestStream.writeUTF(score);

            // Send the request on a separate thread
            (new Thread(this)).start();
        } catch (Exception e2) {
        }
    }

    // Constructs an error packet from a specified error code and message
    private byte[] buildErrorPacket(int error_code, String error_message) {
        // Builds a reply in the same layout as a server error, so onResponse needs no separate
        // failure path.
        try {
            // Create the packet
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Get a DataOutputStream for writing data
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the runtime
            dos.writeLong(requestTime);

            // Write a -1 to indicate failure
            dos.writeInt(-1);

            // Write the error code
            dos.writeInt(error_code);

            // Write the error message
            dos.writeUTF(error_message);

            // Return the result
            return baos.toByteArray();
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Runs on the thread started by submitScore. onResponse, and any screens it shows, are called
     * from this thread.
     */
    public void run() {
        // Declare the connection & data streams
        HttpConnection con = null;
        OutputStream os = null;
        DataInputStream dis = null;

        byte[] output = null;   // the response from the server

        // Try to perform the upload
        try {
            // Convert the request into a byte array
            byte[] request_array = requestBuffer.toByteArray();

            // Close the buffer stream
            requestBuffer.close();
            requestStream.close();

            // Open the connection
            con = (HttpConnection) Connector.open(uploadUrl);

            // Use HTTP POST to send the data
            con.setRequestMethod(HttpConnection.POST);

            // Set content length and close connection after transmission
            con.setRequestProperty("Content-Length", Integer.toString(request_array.length));
            // Content-Length is taken from the full byte array, so the body is written in one
            // piece.
            con.setRequestProperty("Connection", "close");

            // Send the request to the server
            os = con.openOutputStream();
            os.write(request_array);
            os.flush();
            os.close();

            // Open an input stream for reading the response
            dis = con.openDataInputStream();

            // Check for a 200 response code
            if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                // Any status other than 200 is treated like a network error and becomes error code
                // 1001.
                throw new Exception(TextResources.getString(47));
            }

            // Read the response into a ByteArrayOutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The byte just read
            int ch = 0;

            // Reads until end of stream, so the reply length need not be known in advance.
            while ((ch = dis.read()) != -1) {
                baos.write(ch);
            }

            // Read response into the output byte array
            output = baos.toByteArray();

            // Close the streams
            baos.close();
            dis.close();
        } catch (Exception e) {
            // Report a network error
            output = buildErrorPacket(1001, "");
        } finally {
            try {
                if (con != null) {
                    // The connection is closed on both success and failure before the reply is
                    // handled.
                    con.close();
                }
                // So are the streams, which a failure can leave open.
                if (os != null) {
                    os.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e2) {
            }
        }

        this.onResponse(output);
    }
}

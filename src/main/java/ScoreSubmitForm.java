/*
 * Collects the player's name and email, then reports the score and fetches a global high-score
 * table over HTTP. commandAction only records the input and sets the timer task's state to 3; the
 * next tick then calls submitScore on the timer thread, which sends the request and returns to the
 * menu. loadGlobalScores, run from state 4, reads the whole response into page. parseScores then
 * splits page into name and score pairs that are copied into the menu canvas. The form also
 * prefills its fields from the '::'-separated record kept in HighScores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class ScoreSubmitForm extends Form implements CommandListener
{
    Command okCommand;
    Command cancelCommand;
    private HttpConnection con;
    private TextField nameField;
    private TextField emailField;
    private BaseJumping midlet;
    String playerName;
    String email;
    private String savedRecord;
    /**
     * Holds the fields split from the saved record; at most four fit.
     */
    private String[] savedFields;
    private String[][] entries;
    private String page;
    String message;
    String country;
    
    ScoreSubmitForm(final BaseJumping midlet) {
        super("Submit your score");
        this.savedFields = new String[4];
        this.midlet = midlet;
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.nameField = new TextField("Your name:", "", 15, TextField.ANY);
        this.emailField = new TextField("Email:", "", 30, TextField.ANY);
        if (midlet.highScores.savedRecord != null && midlet.highScores.savedRecord != "") {
            this.savedRecord = midlet.highScores.savedRecord;
            int index = 0;
            // Splits on '::' and keeps only text that ends with a separator. A record written by
            // commandAction, such as 'Ace::x::::', yields 'Ace', 'x' and an empty message.
            while (this.savedRecord.indexOf("::") != -1) {
                this.savedFields[index] = this.savedRecord.substring(0, this.savedRecord.indexOf("::"));
                this.savedRecord = this.savedRecord.substring(this.savedRecord.indexOf("::") + 2);
                ++index;
            }
            this.nameField.setString(this.savedFields[0]);
            this.emailField.setString(this.savedFields[1]);
            this.email = this.savedFields[1];
        }
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.append(this.nameField);
        this.append(this.emailField);
        this.setCommandListener(this);
    }
    
    /**
     * Inserts the current game score into the local table, which is kept in descending order. At
     * the first slot with a strictly lower score, the inner loop rotates the tail down one place
     * and drops the last entry, then the new score is written into that slot. Example: [50, 40,
     * 30, 20] with score 45 becomes [50, 45, 40, 30]. An equal score goes below existing ones, and
     * a score not above any entry leaves the table unchanged.
     */
    final void insertScore() {
        for (int i = 0; i < this.midlet.highScores.scores.length; ++i) {
            if (this.midlet.highScores.scores[i] < this.midlet.gameCanvas.score) {
                for (int j = i; j < this.midlet.highScores.scores.length - 1; ++j) {
                    final int nextScore = this.midlet.highScores.scores[j + 1];
                    final String nextName = this.midlet.highScores.names[j + 1];
                    this.midlet.highScores.scores[j + 1] = this.midlet.highScores.scores[i];
                    this.midlet.highScores.names[j + 1] = this.midlet.highScores.names[i];
                    this.midlet.highScores.scores[i] = nextScore;
                    this.midlet.highScores.names[i] = nextName;
                }
                this.midlet.highScores.scores[i] = this.midlet.gameCanvas.score;
                this.midlet.highScores.names[i] = this.playerName;
                break;
            }
        }
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            // An empty name leaves the form on screen and sends nothing.
            if (this.nameField.getString().length() == 0) {
                return;
            }
            this.playerName = this.nameField.getString();
            this.email = this.emailField.getString();
            this.midlet.menuCanvas.menuIndex = 0;
            this.message = "";
            // Rebuilt in the same 'name::email::message::' layout that the constructor parses
            // back.
            this.midlet.highScores.savedRecord = this.playerName + "::" + this.email + "::" + this.message + "::";
            // The request runs later on the timer thread: the next tick with state 3 calls
            // submitScore.
            this.midlet.renderTask.state = 3;
            this.midlet.highScores.saveScores();
        }
        else if (command == this.cancelCommand) {
            this.midlet.menuCanvas.introState = 2;
            this.midlet.display.setCurrent(this.midlet.menuCanvas);
        }
    }
    
    final void submitScore() {
        System.out.println("1111111111");
        try {
            this.con = (HttpConnection)Connector.open("http://www.highscores.example/backend/scoresubmission.asp?game=BaseJumping&name=" + urlEncode(this.playerName) + "&score=" + this.midlet.gameCanvas.score + "&email=" + urlEncode(this.email));
            // getResponseCode is what makes the request go out; the response body is not read.
            this.con.getResponseCode();
            this.removeCommand(this.okCommand);
            this.removeCommand(this.cancelCommand);
            this.midlet.menuCanvas.introState = 2;
            // Setting state 0 stops the timer from calling this again. If the request throws,
            // state stays 3 and the next tick retries; the menu is shown either way.
            this.midlet.renderTask.state = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (this.con != null) {
                    this.con.close();
                }
            }
            catch (IOException ex) {}
        }
        this.midlet.display.setCurrent(this.midlet.menuCanvas);
    }
    
    // Percent-encodes a value for use as a query parameter.
    private static String urlEncode(final String value) {
        // A null value is encoded as the text 'null'. Letters, digits, '-', '_' and '.' pass
        // through, and every other UTF-8 byte becomes %XX, so 'A b' becomes 'A%20b' and an e-acute
        // becomes '%C3%A9'.
        final String text = String.valueOf(value);
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            bytes = text.getBytes();
        }
        final StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            final int ch = bytes[i] & 0xFF;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.') {
                encoded.append((char)ch);
            }
            else {
                encoded.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 0xF));
            }
        }
        return encoded.toString();
    }
    
    public final void loadGlobalScores() {
        HttpConnection httpConnection = null;
        DataInputStream in = null;
        try {
            // Eleven rows of two fields, which parseScores fills from page.
            this.entries = new String[11][2];
            this.page = "";
            httpConnection = (HttpConnection)Connector.open("http://www.highscores.example/backend/globalhighscore.asp?game=BaseJumping&series=N240_320&top=10");
            in = httpConnection.openDataInputStream();
            httpConnection.getType();
            // getLength returns -1 when the server sends no length; in that case the else branch
            // reads byte by byte until the end of the stream.
            final int length = (int)httpConnection.getLength();
            httpConnection.getResponseCode();
            if (length > 0) {
                final byte[] data = new byte[length];
                in.readFully(data);
                // Each byte is cast straight to a char, with no charset decoding.
                for (int i = 0; i < data.length; ++i) {
                    this.page += (char)data[i];
                }
            }
            else {
                int read;
                while ((read = in.read()) != -1) {
                    this.page += (char)read;
                }
            }
            System.out.println(this.page);
            this.midlet.menuCanvas.introState = 14;
            // This path and the failure path both reset state to 0, so the timer does not fetch
            // again.
            this.midlet.renderTask.state = 0;
            this.parseScores();
        }
        catch (Exception ex) {
            this.midlet.menuCanvas.introState = 2;
            this.midlet.renderTask.state = 0;
            this.midlet.display.setCurrent(this.midlet.menuCanvas);
            ex.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            }
            catch (IOException ex) {}
        }
    }
    
    // Fields in the response are separated by "~~", two fields per entry.
    private void parseScores() {
        try {
            int row = 0;
            int column = 0;
            this.entries[0][0] = "";
            int index = 0;
            while (index < this.page.length()) {
                // A '~~' pair moves to the next field, wrapping to a new row after the second
                // column, and starts that field as an empty string; the extra ++index skips the
                // second '~'. Example: 'Ace,x~~y,900' gives row 0 the fields 'Ace,x' and 'y,900'.
                if (this.page.charAt(index) == '~' && this.page.charAt(index + 1) == '~') {
                    if (column == 1) {
                        ++row;
                        column = 0;
                    }
                    else {
                        ++column;
                    }
                    this.entries[row][column] = "";
                    ++index;
                }
                else {
                    this.entries[row][column] += this.page.charAt(index);
                }
                ++index;
            }
            // Keeps the text before the first comma as the name and the text after it as the
            // score, so the example becomes 'Ace' and '900'. Results go to menu slots 1 to 11, and
            // slot 0 is left as it is. Each row must be filled and contain a comma; otherwise the
            // exception ends parsing in the empty catch below.
            for (int i = 0; i < this.entries.length; ++i) {
                this.entries[i][0] = this.entries[i][0].substring(0, this.entries[i][0].indexOf(","));
                this.entries[i][1] = this.entries[i][1].substring(this.entries[i][1].indexOf(",") + 1);
                this.midlet.menuCanvas.scoreValues[i + 1] = this.entries[i][1];
                this.midlet.menuCanvas.scoreNames[i + 1] = this.entries[i][0];
                System.out.println("midlet.intro.tName[i]]       " + this.midlet.menuCanvas.scoreNames[i + 1]);
            }
            this.midlet.display.setCurrent(this.midlet.menuCanvas);
        }
        catch (Exception ex) {}
    }
}

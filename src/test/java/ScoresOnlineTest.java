/*
 * Each test starts the score server as its own java process on a free port, waits for its first
 * line of output and points the JVM's HTTP proxy setting at it, so the game's requests reach it
 * whatever host they name. The server keeps entries only in memory and is killed after every test,
 * so each test starts with an empty list. Scores go in through the ScoreSubmitForm or its
 * submitScore, and the global list comes back into menuCanvas.scoreNames and scoreValues, whose
 * row 0 holds the headings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Against the score server stand-in (stubs/ScoreServer.java) on 127.0.0.1, reached through the JVM's HTTP proxy setting.
public class ScoresOnlineTest
{
    private Process server;

    @Before
    public void startScoreServer() throws Exception {
        final int port = freePort();
        this.server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // readLine blocks until the server prints its start line, which it does only after it is
        // listening, so no request is sent too early.
        new BufferedReader(new InputStreamReader(this.server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stopScoreServer() {
        this.server.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Fields 0 and 1 of the form are name and email; the submission counts as done when the render
     * task is back in state 0.
     */
    private static void submit(final BaseJumping game, final String name, final String email, final int score) throws Exception {
        ((TextField) game.scoreForm.get(0)).setString(name);
        ((TextField) game.scoreForm.get(1)).setString(email);
        game.gameCanvas.score = score;
        Phone.command(game.scoreForm, "okCommand");
        Phone.waitFor("the submission", () -> game.renderTask.state == 0);
    }

    private static void loadGlobalScores(final BaseJumping game, final Callable<Boolean> shown) throws Exception {
        // Main menu entry 4 loads the global scores off the key thread, so the result is polled
        // for.
        Phone.choose(game, 4);
        Phone.waitFor("the global scorecard", shown);
    }

    @Test
    public void submitFromGameOverSendsTheScoreOnceToTopScoreAndToTheScorecard() throws Exception {
        final BaseJumping game = Phone.game();
        game.highScores.scores = new int[5];
        game.gameCanvas.score = 350;
        game.menuCanvas.introState = 21;
        // STAR at game over, screen 21, leads to screen 44, and POUND there opens the form; Cancel
        // goes back to the main menu.
        game.menuCanvas.keyPressed(Phone.STAR);
        game.menuCanvas.keyPressed(Phone.POUND);
        Phone.waitFor("the form", () -> game.display.getCurrent() == game.scoreForm);
        Phone.command(game.scoreForm, "cancelCommand");
        assertEquals(2, game.menuCanvas.introState);
        Phone.waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas);
        game.menuCanvas.introState = 44;
        game.menuCanvas.keyPressed(Phone.POUND);
        Phone.waitFor("the form again", () -> game.display.getCurrent() == game.scoreForm);
        ((TextField) game.scoreForm.get(0)).setString("");
        // OK with an empty name is refused: the render task stays at 0 and the form stays shown.
        Phone.command(game.scoreForm, "okCommand");
        assertEquals(0, game.renderTask.state);
        assertEquals(game.scoreForm, game.display.getCurrent());
        submit(game, "Ann", "ann@example.com", 350);
        Phone.waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas && game.menuCanvas.introState == 2);
        // Reads the form's private connection to check it is closed; getResponseCode on a closed
        // connection throws IOException.
        final Field con = ScoreSubmitForm.class.getDeclaredField("con");
        con.setAccessible(true);
        try {
            ((HttpConnection) con.get(game.scoreForm)).getResponseCode();
            fail("the submission's connection is still open");
        }
        catch (IOException closed) {
        }
        // The form was opened twice, but the score entered the local table only once.
        assertArrayEquals(new int[] {350, 0, 0, 0, 0}, game.highScores.scores);
        loadGlobalScores(game, () -> "Ann".equals(game.menuCanvas.scoreNames[1]));
        assertEquals(14, game.menuCanvas.introState);
        assertEquals("Ann", game.menuCanvas.scoreNames[1]);
        assertEquals("350", game.menuCanvas.scoreValues[1]);
        game.menuCanvas.introState = 44;
        game.menuCanvas.keyPressed(Phone.POUND);
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Reopening the form must not add its OK and Cancel commands again, so it still has two.
        assertEquals(2, ((Vector<?>) commands.invoke(game.scoreForm)).size());
    }

    @Test
    public void globalScorecardShowsTheFiveBestAndGoesBackOrHomeWhenTheServerIsDown() throws Exception {
        final BaseJumping game = Phone.game();
        // Of six submitted scores, the list shows the five best, 610 down to 90; 75 is left out.
        final int[] scores = {120, 610, 75, 300, 480, 90};
        for (int i = 0; i < scores.length; ++i) {
            game.scoreForm.playerName = "P" + scores[i];
            game.gameCanvas.score = scores[i];
            game.scoreForm.submitScore();
        }
        loadGlobalScores(game, () -> "P90".equals(game.menuCanvas.scoreNames[5]));
        assertEquals(14, game.menuCanvas.introState);
        assertArrayEquals(new String[] {"Name", "P610", "P480", "P300", "P120", "P90"}, game.menuCanvas.scoreNames);
        assertArrayEquals(new String[] {"Score", "610", "480", "300", "120", "90"}, game.menuCanvas.scoreValues);
        game.menuCanvas.keyPressed(Phone.STAR);
        assertEquals(2, game.menuCanvas.introState);
        // A port just released by freePort has nothing listening, so loading fails and the menu
        // returns to state 2.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        loadGlobalScores(game, () -> game.renderTask.state == 0);
        assertEquals(2, game.menuCanvas.introState);
    }

    @Test
    public void pageThatArrivesInTwoPartsIsReadWhole() throws Exception {
        final BaseJumping game = Phone.game();
        final String page = "Cy,~~,70~~Di,~~,60~~";
        // A single-connection server on loopback that reads the request headers up to the blank
        // line and then answers by hand.
        final ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(host.getLocalPort()));
        new Thread(() -> {
            try (ServerSocket listening = host; Socket client = listening.accept()) {
                final BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (request.readLine().length() > 0) {
                }
                final OutputStream out = client.getOutputStream();
                // Only the first 10 characters, the first entry, are sent with the headers; the
                // rest follows after 300 ms, so the game has to keep reading up to Content-Length
                // before parsing.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + page.length() + "\r\n\r\n" + page.substring(0, 10)).getBytes());
                out.flush();
                Thread.sleep(300);
                out.write(page.substring(10).getBytes());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
        loadGlobalScores(game, () -> "Di".equals(game.menuCanvas.scoreNames[2]));
        assertEquals("60", game.menuCanvas.scoreValues[2]);
    }

    @Test
    public void shortListFillsOnlyItsRows() throws Exception {
        final BaseJumping game = Phone.game();
        // Rows are preset with blanks; one entry on the server must replace only row 1 and leave
        // the rest as they were.
        game.menuCanvas.scoreNames = new String[] {"Name", " ", " ", " ", " ", ""};
        game.scoreForm.playerName = "Bo";
        game.gameCanvas.score = 40;
        game.scoreForm.submitScore();
        loadGlobalScores(game, () -> "Bo".equals(game.menuCanvas.scoreNames[1]));
        assertEquals(14, game.menuCanvas.introState);
        assertArrayEquals(new String[] {"Name", "Bo", " ", " ", " ", ""}, game.menuCanvas.scoreNames);
        assertEquals("40", game.menuCanvas.scoreValues[1]);
    }

    @Test
    public void nextStartFillsTheFormWithTheSubmittedPlayer() throws Exception {
        final BaseJumping game = Phone.game();
        submit(game, "Cy", "cy@example.com", 10);
        // A new HighScores reads back the record the submission saved, and a new form fills its
        // name and email fields from it.
        game.highScores = new HighScores();
        final ScoreSubmitForm form = new ScoreSubmitForm(game);
        assertEquals("Cy", ((TextField) form.get(0)).getString());
        assertEquals("cy@example.com", ((TextField) form.get(1)).getString());
    }
}

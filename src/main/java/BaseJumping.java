/*
 * Sets up the MIDlet and the objects the other classes reach through it. One Timer runs a single
 * ScoreUpdateTask every 60 ms, and that task's state decides whether a tick repaints the menu,
 * advances the game, submits a score or fetches the global table. startApp starts the timer, shows
 * the menu canvas and prepares the two MIDI players.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class BaseJumping extends MIDlet {
    BitmapFont regularFont;
    MenuCanvas menuCanvas;
    /**
     * Shared by every screen; ScoreSubmitForm and the task itself set its state to switch what
     * each 60 ms tick does.
     */
    ScoreUpdateTask renderTask;
    Display display;
    GameCanvas gameCanvas;
    BitmapFont boldFont;
    ScoreSubmitForm scoreForm;
    Player introPlayer;
    Player crashPlayer;
    private Timer timer;
    /**
     * Multiplied by 20 to give a VolumeControl level, so the default 5 gives 100, the top of that
     * control's 0 to 100 range.
     */
    int volume;
    int screenWidth = 320;
    int screenHeight = 240;
    HighScores highScores;
    VolumeControl introVolume;
    private VolumeControl crashVolume;
    
    public BaseJumping() {
        this.volume = 5;
        
        this.renderTask = new ScoreUpdateTask(this);
        this.timer = new Timer();
        
        this.display = Display.getDisplay(this);
        this.menuCanvas = new MenuCanvas(this);
        this.menuCanvas.setFullScreenMode(true);
        
        try {
            this.boldFont = BitmapFont.loadFont("15_Fugu_b.fnt", 15);
            this.regularFont = BitmapFont.loadFont("15_Fugu_r.fnt", 15);
        }
        catch (IOException ex1) {
            ex1.printStackTrace();
        }
        
        // Must exist before ScoreSubmitForm is built, because that constructor reads
        // highScores.savedRecord.
        this.highScores = new HighScores();
        
        this.gameCanvas = new GameCanvas(this);
        this.gameCanvas.setFullScreenMode(true);
        
        this.scoreForm = new ScoreSubmitForm(this);
    }
    
    public void startApp() {
        if (this.display.getCurrent() != null) {
            return; // resumed after pauseApp: the timer and the players of the first start go on
        }
        // A TimerTask can be scheduled only once, and scheduling it again throws
        // IllegalStateException, so this must run only on the first start.
        this.timer.schedule(this.renderTask, 0L, 60L);
        this.display.setCurrent(this.menuCanvas);
        
        try {
            this.introPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/intro.mid"), "audio/midi");
            this.introPlayer.realize();
            this.introVolume = (VolumeControl)this.introPlayer.getControl("VolumeControl");
            this.introVolume.setLevel(this.volume * 20);
            this.crashPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/crash.mid"), "audio/midi");
            this.crashPlayer.realize();
            this.crashVolume = (VolumeControl)this.crashPlayer.getControl("VolumeControl");
            this.crashVolume.setLevel(this.volume * 20);
        }
        catch (IOException ex1) {
            System.out.println(ex1);
        }
        catch (MediaException ex2) {
            ex2.printStackTrace();
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(final boolean b) {
    }
}

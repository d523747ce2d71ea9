import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator's Headless phone inside this JVM, the way its application manager starts it.
final class Phone
{
    /**
     * Arrow and fire keys use the emulator's negative codes. STAR and POUND are the character
     * codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    static BaseJumping game() throws Exception {
        // A phone starts only when no BaseJumping is running, so tests share one MIDlet until one
        // of them exits it.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof BaseJumping)) {
            Headless.main(new String[] {"--usesystemclassloader", "BaseJumping"});
        }
        final BaseJumping game = (BaseJumping) MIDletBridge.getCurrentMIDlet();
        // The game is ready once introState leaves 0.
        waitFor("the sound question", () -> game.menuCanvas.introState != 0);
        return game;
    }

    static void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
        // Fails after 30 seconds and polls every 5 ms.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            Assert.assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    // The main menu with an entry highlighted, as after a game; then FIRE on it.
    static void choose(final BaseJumping game, final int entry) throws Exception {
        game.renderTask.state = 0;
        game.display.setCurrent(game.menuCanvas);
        game.menuCanvas.introState = 2;
        game.menuCanvas.menuIndex = entry;
        game.menuCanvas.keyPressed(FIRE);
    }

    // Start Game, the highlighted player, the level screen: the race runs.
    static void startRace(final BaseJumping game) throws Exception {
        game.gameCanvas.resumed = false;
        choose(game, 0);
        waitFor("the player choice", () -> game.menuCanvas.introState == 20);
        game.menuCanvas.keyPressed(FIRE);
        game.menuCanvas.keyPressed(FIRE);
        waitFor("the race", () -> game.display.getCurrent() == game.gameCanvas);
    }

    // The form's OK or Cancel, as the phone's soft key gives it to the form's listener.
    static void command(final ScoreSubmitForm form, final String name) throws Exception {
        // The commands are private fields of the form, so they are fetched by reflection.
        final Field field = ScoreSubmitForm.class.getDeclaredField(name);
        field.setAccessible(true);
        form.commandAction((Command) field.get(form), form);
    }
}

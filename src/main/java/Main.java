import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one game screen on the first start, makes it current and starts its
 * loop. Pausing and destroying are handed to the game, which saves and ends the MIDlet itself.
 */
public final class Main extends MIDlet {

    private PaperboyGame game;

    protected void startApp() {
        if (game == null) {
            game = new PaperboyGame(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}

/*
 * Runs the game as a MIDlet. The first start gets the Display, creates the GameWorld canvas, shows
 * it and runs it on its own thread. Pause and destroy pass through to GameWorld, and destroy then
 * notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static final long ID = -1L;

    public static GameMidlet instance = null;

    public static GameWorld screen = null;

    public static Display display = null;

    public GameMidlet() {
        instance = this;
    }

    @Override
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // A later startApp, after a pause, resumes the game instead of starting a second thread.
        if (screen == null) {
            screen = new GameWorld();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.resume();
        }
    }

    @Override
    public final void pauseApp() {
        screen.pauseGame();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameWorld.exitGame();
        }
        this.notifyDestroyed();
    }
}

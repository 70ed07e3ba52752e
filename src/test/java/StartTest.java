/*
 * Drives the built game in the emulator from launch through the splash, three title screens and
 * the sound question to the main menu, then checks that pausing the MIDlet during play stops the
 * music and that resuming opens the pause menu. Each test starts its own emulator through
 * toMainMenu, and the @After hook stops it, so no test sees another's state. Game state is read by
 * static field name through Emulator.i and Emulator.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The start and MIDlet pause and resume, run in the emulator from the built JAD.
public class StartTest {
    private Emulator e;

    @After
    public void stop() {
        if (e != null) e.stop();
    }

    private boolean state(int gameState, int menuId) throws Exception {
        return e.i("GameWorld.gameState") == gameState && e.i("GameWorld.menuId") == menuId;
    }

    // Splash, three title screens, the sound question, then the main menu over looping script 0.
    private void toMainMenu() throws Exception {
        e = Emulator.start();
        e.waitUntil("splash", 5000, () -> e.i("GameWorld.gameState") == 1);
        for (int t = 0; t < 3; t++) {
            // The loop counter is copied to an effectively final local so the lambda can capture
            // it.
            int title = t;
            e.waitUntil("title screen " + t, 12000,
                    () -> e.i("GameWorld.gameState") == 2 && e.i("GameWorld.screenIndex") == title);
        }
        e.waitUntil("sound question (menu 5)", 12000, () -> state(5, 5));
        // SOFT2 answers the sound question, so the first test expects musicEnabled to be true.
        e.press("SOFT2");
        e.waitUntil("main menu over the looping cutscene 0", 20000, () -> state(5, 0)
                && (Boolean) e.get("GameWorld.inCutscene") && (Boolean) e.get("GameWorld.cutsceneLoops")
                && e.i("GameWorld.scriptIndex") == 0);
    }

    @Test
    public void startShowsSplashTitlesSoundQuestionAndMainMenu() throws Exception {
        toMainMenu();
        assertTrue("the right soft key answers yes to music", (Boolean) e.get("GameWorld.musicEnabled"));
    }

    // pauseApp stops the music; startApp brings play back in the pause menu.
    @Test
    public void pauseAndResumeDuringPlayOpensThePauseMenu() throws Exception {
        toMainMenu();
        e.press("SELECT");
        e.waitUntil("the level's intro card", 30000, () -> e.i("GameWorld.gameState") == 7);
        e.press("5");
        e.waitUntil("play with its music", 10000,
                () -> e.i("GameWorld.gameState") == 8 && e.i("SoundPlayer.currentSound") >= 0);
        e.pauseApp();
        // This is checked at once after pauseApp returns, with no wait; -1 means no sound is
        // playing.
        assertEquals("music after pauseApp", -1, e.i("SoundPlayer.currentSound"));
        e.startApp();
        e.waitUntil("pause menu (state 9, menu 3)", 5000, () -> state(9, 3));
        // Resuming into the pause menu still leaves the music off.
        assertEquals(-1, e.i("SoundPlayer.currentSound"));
    }
}

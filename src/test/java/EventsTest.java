import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// The countdown, the balance and the ending: levels 6, 7 and 10, reached with the cheat and the
// level select.
public class EventsTest {
    private Emulator e;

    @After
    public void stop() {
        if (e != null) e.stop();
    }

    private boolean state(int gameState, int menuId) throws Exception {
        return e.i("GameWorld.gameState") == gameState && e.i("GameWorld.menuId") == menuId;
    }

    private boolean menuIdle() throws Exception {
        return e.i("GameWorld.menuSlideSteps") == 0 && e.i("GameWorld.menuAnim") == 0 && e.i("GameWorld.transitionArg") < 0;
    }

    // an int field of the hero
    private int hero(String field) throws Exception {
        Object p = e.get("GameWorld.player");
        java.lang.reflect.Field f = p.getClass().getDeclaredField(field);
        return f.getInt(p);
    }

    // The cheat in the main menu opens every level; the level select (LEFT wraps from level 0 to 10)
    // starts the level; its intro card and intro are passed with 5: play.
    private void play(int level) throws Exception {
        e = Emulator.start();
        e.waitUntil("sound question", 40000, () -> state(5, 5));
        e.press("SOFT2");
        e.waitUntil("main menu", 20000, () -> state(5, 0) && menuIdle());
        for (String k : new String[] {"ASTERISK", "POUND", "1", "9", "8", "3", "2", "7", "POUND"}) e.press(k);
        e.waitUntil("cheat confirmation", 5000, () -> e.i("GameWorld.transitionArg") == 23);
        e.press("5");
        e.waitUntil("main menu again", 20000, () -> state(5, 0) && menuIdle());
        e.press("SELECT");
        e.waitUntil("level select", 5000, () -> state(5, 1) && menuIdle());
        while (e.i("GameWorld.menuCursor") != level + 1) {
            e.press("LEFT");
            e.waitUntil("menu slide", 5000, this::menuIdle);
        }
        e.press("SELECT");
        e.waitUntil("intro card", 30000, () -> e.i("GameWorld.gameState") == 7);
        e.press("5");
        e.waitUntil("intro", 5000, () -> (Boolean) e.get("GameWorld.inCutscene") && e.i("GameWorld.scriptPos") > e.i("GameWorld.scriptStart"));
        e.press("5");
        e.waitUntil("play", 10000, () -> e.i("GameWorld.gameState") == 8 && !(Boolean) e.get("GameWorld.inCutscene"));
    }

    // Level 6's intro starts the countdown (event 200 mode 4); standing still, it runs out.
    @Test
    public void countdownShowsAndRunningOutRetriesWithText1() throws Exception {
        play(6);
        assertEquals("the clock overlay", 3, e.i("GameWorld.overlayType"));
        assertTrue("the clock is shown", e.i("GameWorld.overlayTimer") >= 0);
        int v = e.i("GameWorld.overlayValue");
        Emulator.sleep(1000);
        assertTrue("the clock counts down", e.i("GameWorld.overlayValue") < v);
        e.waitUntil("retry screen with text 1", 40000,
                () -> e.i("GameWorld.transitionKind") == 1 && e.i("GameWorld.transitionArg") == 1);
        assertTrue("the hero still stands: the clock lost the level", hero("timer") > 0);
    }

    // Level 7's beam starts the balance (event 205); left/right keep the dial within 60
    // until the beam's end (event 201), so the hero never slips.
    @Test
    public void balanceDialIsKeptUpWithLeftAndRight() throws Exception {
        play(7);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton right = null;
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals("RIGHT")) right = (J2SEButton) o;
        }
        e.waitUntil("input unlocked", 3000, () -> e.i("GameWorld.inputLockFrames") == 0);
        im.buttonPressed(right, '\0');
        e.waitUntil("the balance on the beam", 10000, () -> hero("state") == 13);
        im.buttonReleased(right, '\0');
        assertEquals("the balance dial", 1, e.i("GameWorld.overlayType"));
        assertTrue("the dial is shown", e.i("GameWorld.overlayTimer") >= 0);
        long end = System.currentTimeMillis() + 20000;
        while (hero("state") == 13 && System.currentTimeMillis() < end) {
            // the dial where it will be in a few frames: push it back before it gets there
            int p = e.i("GameWorld.overlayValue") + 6 * (e.i("GameWorld.overlayStep") >> 8);
            if (p > 12) e.press("LEFT");
            else if (p < -12) e.press("RIGHT");
            else Emulator.sleep(20);
        }
        assertEquals("the beam's end closes the dial", -1, e.i("GameWorld.overlayTimer"));
        assertEquals("no slip cost the hero anything", 100, hero("timer"));
        assertTrue("the dial never reached its edge", Math.abs(e.i("GameWorld.overlayValue")) < 60);
        // the beam ends at tile 21; a last LEFT press may walk the hero back a tile
        assertTrue("the hero crossed the beam", hero("posX") >> 12 >= 19);
    }

    // Finishing level 10 (the cheat's 9, as its cairn does: event 255 255) shows the ending,
    // then the main menu without continue.
    @Test
    public void finishingLevel10ShowsTheEndingThenTheMenuWithoutContinue() throws Exception {
        play(10);
        e.press("9");
        e.waitUntil("the ending text", 5000,
                () -> e.i("GameWorld.transitionKind") == 3 && e.i("GameWorld.transitionArg") == 18);
        e.press("5");
        e.waitUntil("main menu", 30000, () -> state(5, 0) && menuIdle());
        assertEquals("no saved level", -2, e.i("GameWorld.savedWorld"));
        int[][] menus = (int[][]) e.get("GameWorld.menuTable");
        assertTrue("continue is hidden", (menus[0][1] & 0x20000) != 0);
        assertTrue("the cursor is not on continue", e.i("GameWorld.menuCursor") != 1);
    }
}

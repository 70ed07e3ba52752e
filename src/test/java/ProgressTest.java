import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

// Winning a level, cutscene skips and the cheat, played in the emulator from the built JAD on
// levels 0 to 4.
public class ProgressTest {
    private Emulator e;

    @After
    public void stop() {
        if (e != null) e.stop();
    }

    private int i(String f) throws Exception {
        return e.i(f.contains(".") ? f : "GameWorld." + f);
    }

    private boolean is(String f) throws Exception {
        return (Boolean) e.get("GameWorld." + f);
    }

    private Field heroField(String n) throws Exception {
        Field f = e.get("GameWorld.player").getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    // The game's record in store "KK": maxProgress, savedWorld, hints.
    private static byte[] record() throws Exception {
        RecordStore s = RecordStore.openRecordStore("KK", false);
        byte[] r = s.getRecord(1);
        s.closeRecordStore();
        return r;
    }

    // Start with the splash and titles cut short (their waits count frames), music off, main menu.
    private void menu() throws Exception {
        e = Emulator.start();
        e.waitUntil("sound question", 40000, () -> {
            e.set("GameWorld.frameCounter", 999);
            return i("gameState") == 5 && i("menuId") == 5;
        });
        e.press("SOFT1");
        e.waitUntil("main menu", 20000, () -> i("gameState") == 5 && i("menuId") == 0 && i("menuAnim") == 0);
    }

    // A menu reads no key while it slides or blinks.
    private void key(String k) throws Exception {
        e.waitUntil("menu at rest", 5000, () -> i("menuSlideSteps") == 0 && i("menuAnim") == 0);
        e.press(k);
    }

    // The intro card of the level waits for a key; then script 1 runs.
    private void introOf(int level) throws Exception {
        e.waitUntil("intro card of level " + level, 30000, () -> i("gameState") == 7 && i("currentLevel") == level);
        e.press("5");
        e.waitUntil("script 1", 5000, () -> is("inCutscene") && i("scriptIndex") == 1 && i("scriptPos") > i("scriptStart"));
    }

    private void play(int level) throws Exception {
        introOf(level);
        e.press("5");
        e.waitUntil("play", 10000, () -> i("gameState") == 8 && !is("inCutscene") && i("inputLockFrames") == 0);
    }

    // Puts the hero on tile (tx, ty), where the level file has a trigger; its frames do the rest.
    private void heroTo(int tx, int ty) throws Exception {
        heroField("posX").setInt(e.get("GameWorld.player"), (tx * 16 + 8) << 8);
        heroField("posY").setInt(e.get("GameWorld.player"), (ty + 1) * 16 << 8);
    }

    // An exit trigger writes progress to "KK" and, after the level-complete text, loads the
    // next level (0 to 1, 1 to 2); after level 2 the next loads at once, without that text.
    @Test
    public void finishingALevelSavesAndLoadsTheNext() throws Exception {
        menu();
        key("SELECT");
        play(0);
        heroTo(38, 8);
        e.waitUntil("level-complete text", 3000, () -> i("transitionArg") == 0 && i("transitionKind") == 5);
        assertEquals("progress saved", 1, record()[0]);
        e.press("5");
        play(1);
        assertEquals("the loaded level saved", 1, record()[1]);
        heroTo(2, 19);
        e.waitUntil("level-complete text", 3000, () -> i("transitionArg") == 1 && i("transitionKind") == 5);
        e.press("5");
        play(2);
        heroTo(47, 8);
        e.waitUntil("level 3 loading", 3000, () -> i("gameState") == 6);
        assertEquals("no level-complete text", -1, i("transitionArg"));
        assertEquals(3, record()[0]);
        introOf(3);
        assertEquals(3, record()[1]);
    }

    // Skips on level 4: the right soft key pauses its intro, 5 jumps to the skip position; script 2
    // (started by a trigger) has none, so 5 ends it.
    @Test
    public void cutsceneSkipKeysAndPause() throws Exception {
        menu();
        e.set("GameWorld.maxProgress", 4);
        key("SELECT");
        e.waitUntil("level select", 3000, () -> i("menuId") == 1);
        key("LEFT");
        key("SELECT");
        introOf(4);
        assertTrue("before the skip position", i("scriptPos") < i("scriptSkipPos"));
        e.press("SOFT2");
        e.waitUntil("pause menu", 3000, () -> i("gameState") == 9 && i("menuId") == 3);
        e.press("SELECT");
        e.waitUntil("resumed", 3000, () -> i("gameState") == 8 && is("inCutscene"));
        assertTrue("still before the skip position", i("scriptPos") < i("scriptSkipPos"));
        int ops = i("scriptOpCount");
        e.press("5");
        // the pan to the gate before the skip position is left out: only "cam", "wait" after it ran
        assertTrue("jumped to the skip position", is("inCutscene") && i("scriptPos") > i("scriptSkipPos"));
        assertEquals("commands run after the jump", ops + 2, i("scriptOpCount"));
        e.waitUntil("intro over", 5000, () -> !is("inCutscene") && i("inputLockFrames") == 0);
        heroTo(21, 8);
        e.waitUntil("script 2", 3000, () -> is("inCutscene") && i("scriptIndex") == 2 && i("scriptPos") > i("scriptStart"));
        assertTrue("no skip position", i("scriptSkipPos") < 0);
        e.press("5");
        e.waitUntil("ended at once", 1000, () -> !is("inCutscene"));
    }

    // The sequence in the main menu opens every level; in play 7 refills, 9 finishes.
    @Test
    public void cheatOpensAllLevelsRefillsAndFinishes() throws Exception {
        menu();
        for (String k : new String[] {"ASTERISK", "POUND", "1", "9", "8", "3", "2", "7", "POUND"}) e.press(k);
        e.waitUntil("cheat text", 3000, () -> i("transitionArg") == 23);
        assertTrue(is("cheatsEnabled"));
        e.press("5");
        e.waitUntil("main menu", 20000, () -> i("gameState") == 5 && i("menuId") == 0 && i("transitionArg") < 0);
        key("SELECT");
        e.waitUntil("level select", 3000, () -> i("menuId") == 1);
        assertEquals("all 11 levels offered", 11, i("menuCount"));
        key("RIGHT");
        key("SELECT");
        play(1);
        heroField("timer").setInt(e.get("GameWorld.player"), 30);
        e.press("7");
        assertEquals("refilled", 100, heroField("timer").getInt(e.get("GameWorld.player")));
        e.press("9");
        e.waitUntil("level 1 finished", 3000, () -> i("transitionKind") == 5 && i("selectedLevel") == 2);
        assertEquals("the opened levels saved", 10, record()[0]);
    }
}

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

// The main menu, continue, level select, options, help and about, exit, sound, idle and the string
// and pack rules they rest on.
public class MenuTest {
    private Emulator e;

    @After
    public void stop() {
        if (e != null) e.stop();
    }

    // Starts (or restarts, keeping saves), answers yes to music. The splash and title waits only
    // count frames, so they are cut short (StartTest runs them whole).
    private void menu(boolean restart) throws Exception {
        e = restart ? e.restart() : Emulator.start();
        e.waitUntil("sound question", 40000, () -> {
            e.set("GameWorld.frameCounter", 999);
            return at(5, 5);
        });
        e.press("SOFT2");
        e.waitUntil("main menu", 20000, () -> at(5, 0) && i("menuAnim") == 0);
    }

    private void w(String what, Emulator.Cond c) throws Exception {
        e.waitUntil(what, 3000, c);
    }

    private boolean at(int state, int menu) throws Exception {
        return i("gameState") == state && i("menuId") == menu;
    }

    // A menu reads no key while it slides or blinks. A key is read once a frame after its release
    // has begun (or the game ended).
    private void key(String... keys) throws Exception {
        for (String k : keys) {
            e.waitUntil("menu at rest", 5000, () -> i("menuSlideSteps") == 0 && i("menuAnim") == 0);
            e.press(k);
            w("key read", () -> i("inputHeld") + i("inputPrevHeld") == 0 || i("gameState") == 0);
        }
    }

    private int i(String field) throws Exception {
        return e.i("GameWorld." + field);
    }

    private boolean b(String field) throws Exception {
        return (Boolean) e.get("GameWorld." + field);
    }

    // A private static of GameWorld (the MIDlet loader's).
    private Object call(String name, Object... args) throws Exception {
        for (Method m : Class.forName("GameWorld", true, e.loader).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    // The game's record in store "KK": maxProgress, savedWorld, hints.
    private static byte[] record() throws Exception {
        RecordStore s = RecordStore.openRecordStore("KK", false);
        byte[] r = s.getRecord(1);
        s.closeRecordStore();
        return r;
    }

    // Items: 1 continue (hidden), 2 new game, 3 options, 4 help, 5 about, 6 exit.
    @Test
    public void mainMenu() throws Exception {
        menu(false);
        assertEquals(2, i("menuCursor"));
        key("RIGHT", "6", "RIGHT", "RIGHT");
        assertEquals(6, i("menuCursor"));
        key("RIGHT");
        assertEquals("wraps past continue", 2, i("menuCursor"));
        key("LEFT", "4", "LEFT", "LEFT");
        assertEquals(3, i("menuCursor"));
        key("SELECT");
        w("fire opens options", () -> at(5, 2));
        key("SOFT1");
        w("back", () -> at(5, 0) && i("menuCursor") == 3);
        key("SOFT2");
        w("the right soft key opens options", () -> at(5, 2));
    }

    // Level 1 is started (maxProgress 1 as after winning level 0), which saves it.
    @Test
    public void continueLoadsTheSavedLevel() throws Exception {
        menu(false);
        assertEquals("continue hidden", 2, i("menuCursor"));
        e.set("GameWorld.maxProgress", 1);
        key("SELECT", "RIGHT", "SELECT");
        e.waitUntil("level 1", 30000, () -> i("gameState") == 7 && i("currentLevel") == 1);
        menu(true);
        assertEquals("continue shown", 1, i("menuCursor"));
        key("SELECT");
        e.waitUntil("continue loads level 1", 30000, () -> i("gameState") == 7 && i("currentLevel") == 1);
    }

    // Item 2 is new game until a level is won, then level select (levels 0 to maxProgress).
    @Test
    public void levelSelect() throws Exception {
        menu(false);
        assertEquals(call("readString", 0, 2), call("getMenuLabel", 2));
        e.set("GameWorld.maxProgress", 2);
        assertEquals(call("readString", 0, 0), call("getMenuLabel", 2));
        key("SELECT");
        w("level select", () -> at(5, 1));
        assertEquals(3, i("menuCount"));
        key("LEFT");
        assertEquals("wraps to level 2", 3, i("menuCursor"));
        key("RIGHT");
        assertEquals(1, i("menuCursor"));
    }

    // Music off stops the menu music, on plays it; hints off is saved.
    @Test
    public void options() throws Exception {
        menu(false);
        key("RIGHT", "SELECT", "SELECT");
        w("music off", () -> at(5, 2) && !b("musicEnabled") && e.i("SoundPlayer.currentSound") < 0);
        key("SELECT");
        w("music on", () -> b("musicEnabled") && e.i("SoundPlayer.currentSound") == 0);
        key("RIGHT", "SELECT");
        w("hints off, saved", () -> !b("hintsEnabled") && record()[2] == 0);
        menu(true);
        assertFalse(b("hintsEnabled"));
    }

    // Help 5 pages, about 8, its '*' (page 30) stands for the JAD's MIDlet-Version.
    @Test
    public void helpAndAbout() throws Exception {
        menu(false);
        key("RIGHT", "RIGHT", "SELECT");
        w("help", () -> i("gameState") == 11 && i("textId") == 25 && i("textCount") == 5);
        key("RIGHT", "RIGHT", "RIGHT", "LEFT", "RIGHT", "RIGHT");
        assertEquals(4, i("screenIndex"));
        key("RIGHT");
        w("out after page 5", () -> at(5, 0) && i("menuCursor") == 4);
        key("RIGHT", "SELECT");
        w("about", () -> i("gameState") == 11 && i("textId") == 30 && i("textCount") == 8);
        assertEquals("the JAD's MIDlet-Version", "1.0.0", e.get("GameWorld.version"));
        assertTrue(((String) call("readString", 1, 30)).contains("*"));
        for (int k = 0; k < 7; k++) key("RIGHT");
        assertEquals(7, i("screenIndex"));
        key("SOFT1");
        w("the left soft key leaves", () -> at(5, 0));
    }

    // No goes back; yes ends gameLoop (which saves) and the MIDlet (SoundPlayer stops).
    @Test
    public void exit() throws Exception {
        menu(false);
        e.set("GameWorld.maxProgress", 3);
        key("LEFT", "SELECT");
        w("question", () -> at(5, 4));
        key("SOFT1");
        w("no", () -> at(5, 0));
        key("SELECT", "SOFT2");
        e.waitUntil("ended", 5000, () -> i("gameState") == 0 && !(Boolean) e.get("SoundPlayer.running"));
        assertEquals("saved", 3, record()[0]);
    }

    // Menu music plays in the emulator's player; a request with a greater priority value
    // than the playing sound's is dropped, others are taken, closing the player they replace.
    @Test
    public void sound() throws Exception {
        menu(false);
        w("menu music", () -> e.i("SoundPlayer.currentSound") == 0);
        assertEquals(Player.STARTED, ((Player) ((Object[]) e.get("SoundPlayer.players"))[0]).getState());
        byte[] info = (byte[]) e.get("SoundPlayer.soundInfo");
        Object sp = e.get("GameWorld.musicThread");
        Method rq = sp.getClass().getMethod("requestSound", int.class);
        int t = 0, d = 0;
        for (int id = 1; id < 17; id++)
            if (info[2 * id + 1] > info[1]) rq.invoke(sp, d = id);
            else t = id;
        assertTrue(d > 0);
        Emulator.sleep(300);
        assertEquals("dropped", 0, e.i("SoundPlayer.currentSound"));
        Player loaded = (Player) ((Object[]) e.get("SoundPlayer.players"))[t];
        rq.invoke(sp, t);
        int taken = t;
        e.waitUntil("taken", 1000, () -> e.i("SoundPlayer.currentSound") == taken);
        assertEquals("the slot's player from loading is closed", Player.CLOSED, loaded.getState());
    }

    // A frame takes drawStep from 0 (full redraw) to 2.
    @Test
    public void idle() throws Exception {
        menu(false);
        assertTrue(draws());
        e.set("GameWorld.lastInputTime", System.currentTimeMillis() - 31000);
        Emulator.sleep(200);
        assertFalse("idle", draws());
        e.press("0");
        assertTrue("a key wakes it", draws());
    }

    private boolean draws() throws Exception {
        e.set("GameWorld.drawStep", 0);
        Emulator.sleep(600);
        return i("drawStep") != 0;
    }

    // readString's bounds and zero-terminated tables; readResource streams forward only, whole entries.
    @Test
    public void stringsAndPacks() throws Exception {
        menu(false);
        int n = ((short[][]) e.get("GameWorld.textOffsets"))[0].length;
        assertEquals("", call("readString", 0, -1));
        assertEquals("", call("readString", 0, n));
        assertNotEquals("", call("readString", 0, n - 1));
        // No offset table: each zero byte ends a string (table 2 is free after the titles).
        call("setStringTable", 2, "AB\0\0CD\0".getBytes(), null);
        String[] s = {"AB", "", "CD", ""};
        for (int k = 0; k < 4; k++) assertEquals(s[k], call("readString", 2, k));
        // The level's table 3 (level entry 7) is written so, with entry 8 empty.
        int c = 9 * i("currentLevel");
        call("loadResourceFile", "/l", true);
        byte[][] l = (byte[][]) e.get("GameWorld.resourceBlobs");
        assertNull(l[c + 8]);
        s = new String(l[c + 7]).split("\0", -1);
        for (int k = 0; k < s.length; k++) assertEquals(k < s.length - 1 ? s[k] : "", call("readString", 3, k));
        call("loadResourceFile", "/l", false);
        // as a phone's stream may, each read and skip moves at most 7 bytes
        InputStream in = (InputStream) e.get("GameWorld.resourceStream");
        e.set("GameWorld.resourceStream", new DataInputStream(new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 7)); }
            public long skip(long n) throws IOException { return super.skip(Math.min(n, 7)); }
        }));
        assertArrayEquals(l[c + 5], (byte[]) call("readResource", c + 5));
        assertNotNull(l[c + 1]);
        assertNull("behind the cursor", call("readResource", c + 1));
        assertArrayEquals("skips forward", l[c + 7], (byte[]) call("readResource", c + 7));
        call("closeResources");
    }
}

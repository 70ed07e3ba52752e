import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

// Writes the resource packs /d1 /d2 /m /s /s0 /l /t0 /t1 /t2 /ts into the folder args[0] from the
// plain-text definitions beside this file: strings.txt and font.txt (formats in their comments)
// and levels/levelN.txt (format at level()). Art is placeholder boxes and sound is silence. Every layout follows its
// reader: GameWorld.loadResourceFile, SpriteSheet.load, setStringTable, loadSpawns, runScript.
public class Packs {

    static final String SRC = "src/gen/";
    // Spawn type names, then the actorTypes entries: type key, kind (Actor's role), image id.
    static final List<String> NAMES = Arrays.asList("hero", "tdhero", "partner", "enemy", "boss", "event",
            "checkpoint", "hint", "scenery", "cutscenery", "menuscenery", "flagged", "breakable",
            "addr100", "addr101", "addr102", "addr103", "addr104");
    static final int[][] ACTOR_TYPES = {{1, 0x020001, 0}, {2, 0x020002, 1}, {3, 0x050003, 2}, {4, 0x080004, 4},
            {5, 0x280005, 5}, {7, 7, 255}, {8, 8, 255}, {9, 9, 255}, {10, 10, 8}, {11, 0x80000B, 10},
            {21, 0x400015, 9}, {25, 0x800019, 11}, {37, 37, 7}, {12, 12, 100}, {13, 13, 101},
            {14, 14, 102}, {15, 15, 103}, {16, 16, 104}};
    // Script commands: name, then opcode and operand bytes (b byte, s short, i int, 0 a zero byte).
    static final List<String> OPS = Arrays.asList("cam", "11ssb", "puppet", "21b0bss0", "free", "22b",
            "setflags", "23bi", "clearflags", "24bi", "range", "25bbb", "seq", "26bb", "seqx", "27bb0",
            "frame", "29b", "pos", "30bss", "target", "31bss", "sub", "33bb", "bind", "34bb", "wait", "42b",
            "event", "43bb");
    // Map legend: char, level-layer frame (-1 none), base frame, tile flags (bit 0 front, bits 1-3
    // value). Only mode 0 draws front tiles, so other modes drop bit 0.
    static final String LEGEND = ".:,#=X-W~*B";
    static final int[] FRAME = {-1, -1, 5, 0, 1, 2, 6, 4, 4, 3, -1};
    static final int[] BASE = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] FLAGS = {0, 0, 0, 2, 2, 2, 2, 2, 0, 1, 2};

    static String out;
    static String[][] texts = new String[3][49];
    static int[] glyphWidth = new int[128];

    // Little-endian writer.
    static class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf s(int v) { return b(v).b(v >> 8); }
        Buf i(int v) { return s(v).s(v >> 16); }
        Buf a(byte[] d) { write(d, 0, d.length); return this; }
        Buf a(Buf d) { return a(d.toByteArray()); }
    }

    // A sheet as SpriteSheet.load reads it: ARGB8888 palettes (format 0x8888), one palette index
    // per pixel byte (compression 22018). Animation a shows composite a % count for two frames of
    // duration 3.
    static class Sheet {
        int[][] pals;
        Buf sizes = new Buf(), pix = new Buf(), parts = new Buf(), comps = new Buf(), bounds = new Buf();
        int frames, partCount, compCount, anims;

        Sheet(int[]... pals) { this.pals = pals; }

        int frame(int w, int h, byte[] p) {
            sizes.b(w).b(h);
            pix.s(p.length).a(p);
            return frames++;
        }

        // A flat box of palette index fill with an edge of index edge; dither leaves every other
        // pixel clear.
        int box(int w, int h, int fill, int edge, boolean dither) {
            byte[] p = new byte[w * h];
            for (int k = 0; k < p.length; k++) {
                int x = k % w, y = k / w;
                p[k] = (byte) (dither && (x + y) % 2 == 1 ? 0 : x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill);
            }
            return frame(w, h, p);
        }

        // A composite with its frameBounds box and parts given as frame, x, y triples.
        void comp(int l, int t, int w, int h, int... fxy) {
            comps.b(fxy.length / 3).b(0).s(partCount);
            bounds.b(l).b(t).b(w).b(h);
            for (int k = 0; k < fxy.length; k += 3, partCount++) {
                parts.b(fxy[k]).b(fxy[k + 1]).b(fxy[k + 2]).b(0);
            }
            compCount++;
        }

        byte[] bytes() {
            Buf o = new Buf().s(0).i(0).s(frames).a(sizes).s(partCount).a(parts).s(compCount).a(comps).a(bounds);
            o.s(anims > 0 ? 2 * compCount : 0);
            for (int c = 0; anims > 0 && c < 2 * compCount; c++) {
                o.b(c / 2).b(3).b(0).b(0).b(0);
            }
            o.s(anims);
            for (int a = 0; a < anims; a++) {
                o.b(2).s(2 * (a % compCount));
            }
            if (frames > 0) {
                o.s(0x8888).b(pals.length).b(pals[0].length);
                for (int[] pal : pals) {
                    for (int c : pal) {
                        o.i(c);
                    }
                }
                o.s(22018).a(pix);
            }
            return o.toByteArray();
        }
    }

    static int dark(int c) {
        return 0xFF000000 | c >> 1 & 0x7F7F7F;
    }

    // An actor sheet as Actor reads it: one box of wu x hu units with its bottom centre at the
    // reference point, frameBounds in units, 64 animations.
    static byte[] role(int wu, int hu, int c) {
        Sheet s = new Sheet(new int[] {0, c, dark(c)});
        int w = wu * 11 / 16, h = hu * 11 / 16;
        s.comp(-wu / 2, -hu, wu, hu, s.box(w, h, 1, 2, false), -w / 2, -h);
        s.anims = 64;
        return s.bytes();
    }

    // A sheet of one composite: a box of w x h pixels (at most 3072 pixels) at x, y.
    static byte[] picture(int w, int h, int x, int y, int c) {
        Sheet s = new Sheet(new int[] {0, c, dark(c)});
        int f = s.box(w, h, 1, 2, false);
        s.comp(x, y, w, h, f, x, y);
        return s.bytes();
    }

    // Tile sheet: frames of 11 x 11, frame k in colours 2k + 1 (fill) and 2k + 2 (edge) of each
    // palette; in the level sheets frame 3 is dithered foliage and frame 5 (fill) has no edge.
    static byte[] tiles(boolean edges, int[]... colours) {
        int[][] pals = new int[colours.length][];
        for (int p = 0; p < pals.length; p++) {
            pals[p] = new int[2 * colours[p].length + 1];
            for (int k = 0; k < colours[p].length; k++) {
                pals[p][2 * k + 1] = colours[p][k];
                pals[p][2 * k + 2] = edges && k != 5 ? dark(colours[p][k]) : colours[p][k];
            }
        }
        Sheet s = new Sheet(pals);
        for (int k = 0; k < colours[0].length; k++) {
            s.box(11, 11, 2 * k + 1, 2 * k + 2, edges && k == 3);
        }
        return s.bytes();
    }

    static void pack(String name, byte[]... entries) throws Exception {
        Buf o = new Buf().s(entries.length + 1);
        int off = 0;
        for (byte[] e : entries) {
            o.i(off);
            off += e.length;
        }
        o.i(off);
        for (byte[] e : entries) {
            o.a(e);
        }
        Files.write(new File(out, name).toPath(), o.toByteArray());
    }

    static byte[] ascii(String s) throws Exception {
        return s.replace('|', '\n').getBytes("US-ASCII");
    }

    // Warns about lines wider than the 121-pixel field (glyph width plus 1 spacing, space 4).
    static void check(String s) {
        for (String line : s.split("\\|")) {
            int w = -1;
            for (char c : line.toCharArray()) {
                w += c == ' ' ? 4 : c < 128 && glyphWidth[c] > 0 ? glyphWidth[c] + 1 : 4;
            }
            if (w > 121) {
                System.err.println("warning: line wider than 121 px (" + w + "): " + line);
            }
        }
    }

    // A string table: zero-terminated strings, and the offset table of count and end positions.
    static byte[][] table(String[] t, int n) throws Exception {
        Buf d = new Buf(), o = new Buf().s(n);
        for (int k = 0; k < n; k++) {
            String s = t[k] == null ? "" : t[k];
            check(s);
            d.a(ascii(s)).b(0);
            o.s(d.size());
        }
        return new byte[][] {d.toByteArray(), o.toByteArray()};
    }

    static List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(SRC + path).toPath());
    }

    // Decimal or 0x hex; "5t" is 5 tiles of the given size, "5t+8" adds 8.
    static int num(String t, int tile) {
        int k = t.indexOf('t');
        if (k < 0) {
            return Long.decode(t).intValue();
        }
        int v = Integer.parseInt(t.substring(0, k)) * tile;
        return k + 1 < t.length() ? v + Integer.parseInt(t.substring(k + 1)) : v;
    }

    // The font sheet: frame 0 is the blank space glyph (4 wide, 8 high: line height 9), part 0's
    // x offset 0 the letter spacing; then one frame and part per glyph, one pixel wider and higher
    // than its bitmap for a dark shadow that keeps text legible over scenery. Also fills charMap.
    static byte[][] font() throws Exception {
        Sheet s = new Sheet(new int[] {0, 0xFFF0F0E0, 0xFF000000}, new int[] {0, 0xFFFFC040, 0xFF000000});
        byte[] map = new byte[256];
        List<Integer> parts = new ArrayList<>(Arrays.asList(s.frame(4, 8, new byte[32]), 0, 0));
        List<String> rows = new ArrayList<>();
        List<String> in = lines("font.txt");
        in.add("= ");
        char c = 0;
        for (String l : in) {
            if (!l.startsWith("= ")) {
                if (c == 0) {
                    continue;
                }
                rows.add(l.trim());
                continue;
            }
            if (!rows.isEmpty()) {
                int w = rows.get(0).length();
                byte[] p = new byte[(w + 1) * 8];
                for (int k = 0; k < w * 7; k++) {
                    if (rows.get(k / w).charAt(k % w) == '#') {
                        p[k / w * (w + 1) + k % w] = 1;
                        p[(k / w + 1) * (w + 1) + k % w + 1] |= 2;
                    }
                }
                for (int k = 0; k < p.length; k++) {
                    p[k] = (byte) (p[k] == 3 ? 1 : p[k]);
                }
                map[c] = (byte) (parts.size() / 3);
                glyphWidth[c] = w;
                parts.addAll(Arrays.asList(s.frame(w + 1, 8, p), 0, 0));
                rows.clear();
            }
            c = l.length() > 2 ? l.charAt(2) : 0;
        }
        for (c = 'c'; c <= 'z'; c++) {
            map[c] = map[c - 32];
        }
        s.comp(0, 0, 0, 0, parts.stream().mapToInt(Integer::intValue).toArray());
        return new byte[][] {s.bytes(), map};
    }

    // One level: the nine /l entries, its levelRecords entry, and its names in tables 0 and 1.
    // levelN.txt: '#' starts a comment outside the map. Lines:
    // "mode m", "slots s..." (/s0 slots; those of spawned kinds and op 21 types are added),
    // "name", "header", "loading" texts (tables 0 and 1), "text i ..." (table 3; '|' new line),
    // "map" rows of LEGEND chars up to "end", "spawn type tx ty params..." (type name of NAMES or
    // key; standing in tile tx, ty; "3t" = 3 tiles of 11 map pixels), and "script k" .. "end"
    // blocks of OPS lines with "skip" marking the skip position (operands in units, "3t" = 48).
    static byte[][] level(int n, Buf levelRecords) throws Exception {
        File f = new File(SRC + "levels/level" + n + ".txt");
        List<String> in = lines("levels/level" + n + ".txt");
        int mode = 0, skip = -1;
        TreeSet<Integer> slots = new TreeSet<>();
        List<String> map = null;
        TreeMap<Integer, String> strings = new TreeMap<>();
        Buf spawns = new Buf(), script = null;
        List<byte[]> scripts = new ArrayList<>();
        boolean inMap = false;
        for (int ln = 0; ln < in.size(); ln++) {
            String raw = in.get(ln);
            if (inMap) {
                if (raw.trim().equals("end")) {
                    inMap = false;
                } else {
                    map.add(raw.trim());
                }
                continue;
            }
            String l = raw.replaceAll("#.*", "").trim();
            if (l.isEmpty()) {
                continue;
            }
            String[] w = l.split("\\s+");
            String rest = l.substring(w[0].length()).trim();
            try {
                switch (w[0]) {
                    case "mode": mode = num(w[1], 1); break;
                    case "slots": for (int k = 1; k < w.length; k++) slots.add(num(w[k], 1)); break;
                    case "name": texts[0][8 + n] = rest; break;
                    case "header": texts[1][7 + n] = rest; break;
                    case "loading": texts[1][38 + n] = rest; break;
                    case "text": strings.put(num(w[1], 1), rest.substring(w[1].length()).trim()); break;
                    case "map": map = new ArrayList<>(); inMap = true; break;
                    case "spawn": {
                        int key = NAMES.contains(w[1]) ? ACTOR_TYPES[NAMES.indexOf(w[1])][0] : num(w[1], 1);
                        spawns.b(w.length - 1).s(key).s(num(w[2], 1) * 11 + 6).s(num(w[3], 1) * 11 + 11);
                        for (int k = 4; k < w.length; k++) {
                            spawns.s(num(w[k], 11));
                        }
                        for (int[] e : ACTOR_TYPES) {
                            if (e[0] == key && e[2] >= 4 && e[2] <= 26) {
                                slots.add(e[2]);
                            }
                        }
                        if (w.length > 18) {
                            throw new Exception("more than 14 params");
                        }
                        break;
                    }
                    case "script":
                        if (num(w[1], 1) != scripts.size()) {
                            throw new Exception("scripts must be numbered 0, 1, 2 ... in order");
                        }
                        script = new Buf();
                        skip = -1;
                        break;
                    case "skip": skip = script.size(); break;
                    case "end":
                        scripts.add(script.size() == 0 ? new Buf().s(0).toByteArray() : new Buf().s(script.size()).s(skip).a(script).toByteArray());
                        script = null;
                        break;
                    default: {
                        int o = OPS.indexOf(w[0]);
                        if (o < 0 || o % 2 == 1 || script == null) {
                            throw new Exception("unknown line");
                        }
                        String spec = OPS.get(o + 1);
                        int op = Integer.parseInt(spec.substring(0, 2)), j = 1;
                        script.b(op);
                        for (char c : spec.substring(2).toCharArray()) {
                            int v = c == '0' ? 0 : num(w[j++], 16);
                            if (c == 'i') script.i(v); else if (c == 's') script.s(v); else script.b(v);
                        }
                        if (j != w.length) {
                            throw new Exception("expected " + (j - 1) + " operands");
                        }
                        if (op == 21 && num(w[2], 1) >= 4 && num(w[2], 1) <= 26) {
                            slots.add(num(w[2], 1));
                        }
                    }
                }
            } catch (Exception e) {
                throw new Exception(f.getName() + " line " + (ln + 1) + ": " + e, e);
            }
        }
        int mw = map == null ? 0 : map.get(0).length(), mh = map == null ? 0 : map.size();
        if (mw < 11 || mh < 11 || mw > 255) {
            throw new Exception(f.getName() + ": map must be 11 x 11 to 255 wide");
        }
        Buf ids = new Buf(), frames = new Buf(), flags = new Buf();
        for (String row : map) {
            for (int x = 0; x < mw; x++) {
                int k = x < row.length() ? LEGEND.indexOf(row.charAt(x)) : -1;
                if (k < 0) {
                    throw new Exception(f.getName() + ": bad map row " + row);
                }
                ids.b(BASE[k]);
                frames.b(FRAME[k] < 0 && mode > 0 ? 6 : FRAME[k] + 1);
                flags.b(mode > 0 ? FLAGS[k] & 14 : FLAGS[k]);
            }
        }
        Buf scr = new Buf().b(Math.max(scripts.size(), 2));
        for (byte[] s : scripts) {
            scr.a(s);
        }
        for (int k = scripts.size(); k < 2; k++) {
            scr.s(0);
        }
        // At least one string: an empty entry would leave setStringTable without data.
        String[] t = new String[strings.isEmpty() ? 1 : strings.lastKey() + 1];
        Buf txt = new Buf();
        for (int k = 0; k < t.length; k++) {
            String s = strings.getOrDefault(k, "");
            check(s);
            txt.a(ascii(s)).b(0);
        }
        levelRecords.b(mode).b(slots.size());
        for (int s : slots) {
            levelRecords.b(s);
        }
        Buf dataB = new Buf().b(mw).b(mh).b(8).s(-1);
        for (int k = 0; k < 7; k++) {
            dataB.s(k);
        }
        return new byte[][] {new Buf().b(0).b(0).b(2).s(0).s(1).toByteArray(), dataB.toByteArray(),
                mode == 2 ? new byte[0] : ids.toByteArray(), frames.toByteArray(), flags.toByteArray(),
                spawns.toByteArray(), scr.toByteArray(), txt.toByteArray(), new byte[0]};
    }

    public static void main(String[] args) throws Exception {
        out = args[0];
        new File(out).mkdirs();
        byte[][] font = font();
        for (String l : lines("strings.txt")) {
            if (!l.startsWith("#") && !l.trim().isEmpty()) {
                String[] w = l.split(" ", 2);
                texts[w[0].charAt(0) - '0'][Integer.parseInt(w[0].substring(2))] = w.length > 1 ? w[1].trim() : "";
            }
        }
        Buf levelRecords = new Buf();
        List<byte[]> levels = new ArrayList<>();
        for (int n = 0; n <= 10; n++) {
            levels.addAll(Arrays.asList(level(n, levelRecords)));
        }
        pack("l", levels.toArray(new byte[0][]));

        // /d1: splash, title, font, charMap, levelRecords, actorTypes, sheetTable, table 2, intro.
        Buf actorTypes = new Buf();
        for (int k = 0; k < 37; k++) {
            int[] e = k < ACTOR_TYPES.length ? ACTOR_TYPES[k] : new int[] {255, 255, 255};
            actorTypes.b(e[0]).b(e[1] >> 8).b(e[1] >> 16).b(e[2]);
        }
        // Slots 0-3 and 27-29 are /s entries 0 to 6, slots 4-26 /s0 entries 0 to 22.
        Buf sheetTable = new Buf();
        for (int k = 0; k < 30; k++) {
            sheetTable.b(k < 4 || k > 26 ? -1 : 0).b(k < 4 ? k : k > 26 ? k - 23 : k - 4).b(0).b(0);
        }
        Sheet intro = new Sheet(new int[] {0, 0xFF1C3A28});
        int f = intro.box(61, 44, 1, 1, false);
        intro.comp(-61, -66, 122, 132, f, -61, -66, f, 0, -66, f, -61, -22, f, 0, -22, f, -61, 22, f, 0, 22);
        byte[][] t2 = table(texts[2], 4);
        pack("d1", picture(64, 32, -32, -16, 0xFF3050A0), picture(100, 30, -50, -15, 0xFF2E7D32), font[0],
                font[1], levelRecords.toByteArray(), actorTypes.toByteArray(), sheetTable.toByteArray(), t2[0], t2[1], intro.bytes());

        // /d2: sine table, tables 0 and 1, an empty entry, sound info (type 1 = MIDI, priority).
        Buf sine = new Buf(), info = new Buf();
        for (int k = 0; k <= 180; k++) {
            sine.s((int) Math.round(Math.sin(Math.toRadians(k)) * 256));
        }
        for (int k = 0; k < 17; k++) {
            info.b(1).b(k < 5 ? 1 : k < 16 ? 0 : 2);
        }
        byte[][] t0 = table(texts[0], 39), t1 = table(texts[1], 49);
        pack("d2", sine.toByteArray(), t0[0], t0[1], t1[0], t1[1], new byte[0], info.toByteArray());

        // /m: 17 silent MIDI files, one track holding only its end (Java Sound here has no line
        // for WAV, while its MIDI sequencer plays without one).
        Buf mid = new Buf().a(ascii("MThd")).b(0).b(0).b(0).b(6).b(0).b(0).b(0).b(1).b(0).b(96).a(ascii("MTrk"))
                .b(0).b(0).b(0).b(4).b(0).b(0xFF).b(0x2F).b(0);
        byte[][] m = new byte[17][];
        Arrays.fill(m, mid.toByteArray());
        pack("m", m);

        // /s: side hero, top-down hero, partner, shot, portraits (27), menu logo (28), HUD (29).
        Sheet portraits = new Sheet(new int[] {0, 0xFF9A6030, 0xFF4D3018, 0xFFE8B040, 0xFF745820, 0xFF40A040,
                0xFF205020, 0xFF6080C0, 0xFF304060});
        for (int k = 0; k < 4; k++) {
            portraits.comp(0, 0, 16, 21, portraits.box(16, 21, 2 * k + 1, 2 * k + 2, false), 0, 0);
        }
        Sheet logo = new Sheet(new int[] {0, 0xFFE0B040, 0xFF705820});
        logo.comp(-45, 0, 90, 14, logo.box(90, 14, 1, 2, false), -45, 0);
        logo.comp(-60, -31, 121, 2, logo.box(121, 2, 1, 1, false), -60, -31);
        Sheet hud = new Sheet(new int[] {0, 0xFFE0E0E0, 0xFF707070, 0xFFE04040, 0xFF702020, 0xFF40C0E0,
                0xFF206070, 0xFFE0C040, 0xFF706020});
        for (int k = 0; k < 16; k++) {
            hud.comp(-7, -10, 14, 8, hud.box(14, 8, 2 * (k % 4) + 1, 2 * (k % 4) + 2, false), -7, -10);
        }
        hud.comp(-45, 1, 91, 3, hud.box(91, 3, 1, 2, false), -45, 1);
        hud.comp(-3, -28, 7, 30, hud.box(7, 30, 4, 2, false), -3, -28);
        hud.anims = 5;
        pack("s", role(12, 28, 0xFF9A6030), role(12, 14, 0xFF3070C0), role(12, 14, 0xFFE8B040),
                role(6, 6, 0xFFFFFFFF), portraits.bytes(), logo.bytes(), hud.bytes());

        // /s0: slots 4 to 26: enemy, boss, cutscene shot, breakable, scenery, menu scenery,
        // cutscene scenery, flagged scenery, then the puppets 12 to 26.
        byte[][] s0 = new byte[23][];
        int[] roles = {14, 24, 0xFF40A040, 40, 48, 0xFF2A6A3A, 6, 6, 0xFFFFFFFF, 16, 16, 0xFFB07830, 16, 16,
                0xFF60C060, 32, 48, 0xFF2E8B57, 16, 16, 0xFF8080FF, 16, 16, 0xFFC04040};
        for (int k = 0; k < 23; k++) {
            s0[k] = k < 8 ? role(roles[3 * k], roles[3 * k + 1], roles[3 * k + 2])
                    : role(16, 16, 0xFF000000 | (k * 0x9E3779B9) >>> 8 | 0x404040);
        }
        pack("s0", s0);

        // Tiles: per mode ground, top, rock, leaves, water, fill, planks; /ts sky and dark back in
        // two palettes (level 2 uses the second).
        pack("t0", tiles(true, new int[] {0xFF7A5230, 0xFF4CA03C, 0xFF8C8C8C, 0xFF2E7D32, 0xFF3070D0, 0xFF5A4028, 0xFFA07040}));
        pack("t1", tiles(true, new int[] {0xFF6B5B3A, 0xFF3C8C3C, 0xFF707070, 0xFF1E5E28, 0xFF2860C0, 0xFF7CB85C, 0xFF9A6A3A}));
        pack("t2", tiles(true, new int[] {0xFFB0C8E0, 0xFFF4F8FF, 0xFF6A7080, 0xFFD0E0F0, 0xFF203870, 0xFF18203C, 0xFF8A6040}));
        pack("ts", tiles(false, new int[] {0xFF8CC8F0, 0xFF4A6A48}, new int[] {0xFF3A3868, 0xFF252540}));
    }
}

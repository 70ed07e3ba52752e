import javax.microedition.lcdui.Graphics;

// One object of the world: the heroes, partner, enemies, boss, shots, triggers, breakables, scenery
// and cutscene puppets. Positions are 8.8 fixed point map units, 16 units to an 11-pixel tile.
public final class Actor {

    // Role references that GameWorld reads; the rest are only cleared by GameWorld.
    public static Actor actorLock;
    public static Actor sideHero;
    public static Actor boss;
    public static Actor actorFlagged;
    public static Actor partner;
    public static Actor topDownHero;
    public static Actor actorSound;
    public static Actor cachedActor;
    public static Actor linkedActor;
    public static Actor playerRef;
    // counted enemies alive (flag 0x8000); removeActor counts down
    public static int countedEnemies;
    public static int actorExtra;
    // sin(0..180 degrees) * 256, from /d2 entry 0
    public static short[] sineTable;
    // false in level 1, whose top-down sheets are never mirrored
    public static boolean mirrorAllowed;
    // live shots; initPool sets the cap
    private static Actor[] pool = new Actor[5];
    private static int poolCount;

    public int kind;
    public int imageId;
    // draw layer: 0 static scenery, 2 enemies and the rest, 3 player roles, 4 shots
    public int layer;
    // load id given by registerActor
    public int loadId;
    // bit 0 faces left, 0x1000 removed, 0x8000 counted; script ops set the high bits
    public int flags;
    public int state;
    public int subState;
    public int timer;
    public int timer2;
    public int[] params;
    public int posX;
    public int posY;
    public int action;
    public int actionEnd;
    public int actionMode;
    // per-frame step (8.8 units); deltaY is also the fall speed
    public int deltaX;
    public int deltaY;
    public Actor target;

    // roles: 0 scenery, 1 side-view hero, 2 top-down hero, 3 partner, 4 enemy, 5 boss, 6 shot,
    // 7 event trigger, 8 checkpoint, 9 hint, 10 breakable, 11 puppet
    private int role;
    private int frame;
    private int frameTime;
    // cull bits: 1 within a field of the view (updated), 2 overlapping it (drawn)
    private int cull;
    // frames until the next attack or contact hit
    private int cool;
    private int attacks;
    private int goalX;
    private int goalDir;
    // top-down facing: 0 right, 1 left, 2 up, 3 down
    private int dir;
    private boolean ground;
    private int lastState;
    private boolean hidden;
    private boolean pushed;
    private int[] box = new int[4];

    public Actor(int kind, int imageId, int x, int y, int[] p) {
        this.kind = kind;
        this.imageId = imageId;
        posX = x << 8;
        posY = y << 8;
        params = new int[24];
        if (p != null) {
            System.arraycopy(p, 0, params, 0, p.length);
        } else {
            // no target for script op 31 yet: a target always has a zero low byte
            params[0] = params[1] = params[2] = -1;
        }
        layer = 2;
        if ((kind & 0x20000) != 0) {
            role = (kind & 255) == 1 ? 1 : 2;
            layer = 3;
            timer = 100;
            // the hero moves the camera, so it always updates
            flags = 0x40000000;
            if (role == 1) {
                sideHero = this;
            } else {
                topDownHero = this;
            }
        } else if (kind == 327683) {
            role = 3;
            layer = 3;
            state = 4;
            timer = 100;
            flags = 0x40000000;
            partner = this;
        } else if ((kind & 0x80000) != 0) {
            flags = 0x8000;
            if ((kind & 0x200000) != 0) {
                role = 5;
                timer = GameWorld.currentLevel == 5 ? 500 : 700;
                boss = this;
            } else {
                role = 4;
                timer = params[0] != 0 ? params[0] : 30;
            }
        } else if (kind == 26) {
            role = 6;
            layer = 4;
            // seen as on screen until applyCamera first culls it
            cull = 3;
            // over the cap the shot is born removed
            if (poolCount < pool.length) {
                pool[poolCount++] = this;
            } else {
                flags = 0x1000;
            }
        } else if (kind >= 7 && kind <= 9) {
            role = kind;
        } else if (kind == 37) {
            role = 10;
        } else if (kind == 10 || kind == 0x400015) {
            layer = 0;
        } else if (kind == 0x800019) {
            actorFlagged = this;
        }
        GameWorld.registerActor(this);
        // registerActor skips ids removed before the last checkpoint: only a listed enemy counts
        if ((flags & 0x8000) != 0 && GameWorld.listCount > 0 && GameWorld.actorList[GameWorld.listCount - 1] == this) {
            countedEnemies++;
        }
    }

    // a cutscene puppet of script op 21; GameWorld keeps it in actorSlots
    public Actor(int type, int x, int y, int layer) {
        kind = imageId = type;
        this.layer = layer;
        role = 11;
        posX = x << 8;
        posY = y << 8;
        params = new int[24];
        params[0] = params[1] = params[2] = -1;
    }

    public static void initPool(int n) {
        pool = new Actor[n];
        poolCount = 0;
    }

    public static void releasePool() {
        while (poolCount > 0) {
            pool[0].drop();
        }
    }

    // cosine in 8.8 for any whole degree
    public static int getX(int deg) {
        return getY(deg + 90);
    }

    // sine in 8.8 for any whole degree: the table holds 0..180, the other half is its negation
    public static int getY(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return deg <= 180 ? sineTable[deg] : -sineTable[deg - 180];
    }

    public void spawn(int x, int y, boolean faceLeft) {
        posX = x;
        posY = y;
        flags = faceLeft ? flags | 1 : flags & ~1;
        state = 4;
        timer = 100;
    }

    // an addressed actor shows on value 1 and hides on 0
    public void onEvent(int v) {
        hidden = v == 0;
    }

    // the hero walks on its own toward unit x (dir above 0: right) until there or blocked
    public void transitionTo(int x, int dir) {
        state = 7;
        goalX = x << 8;
        goalDir = dir > 0 ? 1 : -1;
    }

    public void update() {
        // in a cutscene only script actors (op 21, or flag 0x8000000 set) act: they walk toward
        // the target of op 31
        if (GameWorld.inCutscene) {
            int i = kind == 20 ? 0 : 1;
            if ((flags & 0x8000000) != 0 && (params[i] & 255) == 0 && (params[i + 1] & 255) == 0) {
                deltaX = clamp(params[i] - posX, 1024);
                deltaY = clamp(params[i + 1] - posY, 1024);
                posX += deltaX;
                posY += deltaY;
                face(deltaX);
            }
            return;
        }
        switch (role) {
            case 1:
            case 2:
                updateHero();
                break;
            case 3:
                updatePartner();
                break;
            case 4:
            case 5:
                updateEnemy();
                break;
            case 6:
                updateShot();
                break;
            case 7:
            case 8:
            case 9:
                updateTrigger();
                break;
            case 10:
                // after a checkpoint reload the broken state is back but its tiles are not
                if (state == 1 && !pushed) {
                    breakTiles();
                }
                break;
            default:
                break;
        }
    }

    private void updateHero() {
        int held = GameWorld.inputHeld;
        int pressed = GameWorld.inputPressed;
        boolean side = role == 1;
        // fire only closes an open message
        if (GameWorld.messageId >= 0 && (pressed & 0x4020) != 0) {
            GameWorld.clearMessage();
            pressed = 0;
        }
        if (cool > 0) {
            cool--;
        }
        if (state == 13 && lastState != 13) {
            GameWorld.zoomIn();
        }
        lastState = state;
        int dx = 0;
        int dy = 0;
        if (state == 13) {
            // struggle: timer2 frames of grace, then the dial of overlay 1 (balance, the hero
            // walks on) or 2 (mash, held by the boss) until it ends
            if (subState == 4) {
                dx = (flags & 1) != 0 ? -512 : 512;
            }
            if (timer2 > 0) {
                timer2--;
            } else if (GameWorld.overlayTimer >= 0) {
                if (GameWorld.updateOverlay()) {
                    hurt(subState == 4 ? 10 : 20, posX);
                }
            } else {
                state = 4;
                GameWorld.zoomOut();
                if (subState == 2 && boss != null) {
                    // thrown clear of the boss so that it does not grab at once again
                    knock(boss.posX, 8);
                }
                subState = 0;
            }
        } else if (state == 1) {
            // knock-back: no control
            dx = deltaX;
            if (!side) {
                dy = deltaY;
            }
            if (--timer2 <= 0) {
                state = 4;
            }
        } else if (state == 7) {
            dx = goalDir << 10;
            if ((goalX - posX) * goalDir <= 0) {
                state = 4;
            }
        } else if (state == 4) {
            int step = side ? 1024 : 768;
            // a double tap (tapCount 4 left, 6 right) runs while that key is held
            boolean run = side && ((held & 0x1010) != 0 && GameWorld.tapCount == 4 || (held & 0x2040) != 0 && GameWorld.tapCount == 6);
            if (run) {
                step = 2048;
                params[18]++;
            } else {
                params[18] = 0;
            }
            if ((held & 0x1010) != 0) {
                dx = -step;
            } else if ((held & 0x2040) != 0) {
                dx = step;
            } else if (!side && (held & 0x0404) != 0) {
                dy = -step;
            } else if (!side && (held & 0x0900) != 0) {
                dy = step;
            }
            if (side && !ground && dx == 0) {
                // no key in the air keeps the take-off speed
                dx = deltaX;
            }
            if (dx != 0 || dy != 0) {
                face(dx);
                dir = dx > 0 ? 0 : dx < 0 ? 1 : dy < 0 ? 2 : 3;
            }
            if (side && (pressed & 0x0404) != 0 && ground) {
                // 14 units a frame up, less 2 each frame: 42 units (2.6 tiles) high
                deltaY = -3584;
                // a key press replaces the held key, so the jump keeps the walk it interrupts
                dx = deltaX;
            }
            if ((pressed & 0x4020) != 0 && cool == 0) {
                cool = 4;
                if (side) {
                    punch();
                } else {
                    // a shot from the hero's middle in its last direction, 8 units a frame
                    Actor s = new Actor(26, 3, posX >> 8, (posY >> 8) - 4, null);
                    s.deltaX = dir == 0 ? 2048 : dir == 1 ? -2048 : 0;
                    s.deltaY = dir == 2 ? -2048 : dir == 3 ? 2048 : 0;
                }
            }
        }
        if (state != 2) {
            if (!moveX(dx) && state == 7) {
                state = 4;
            }
            if (side) {
                deltaX = dx;
                fall();
                if (posY >> 12 > GameWorld.mapHeight) {
                    // fell off the map
                    timer = 0;
                    hurt(0, posX);
                }
            } else {
                moveY(dy);
            }
        }
        // the dark red bars warn of low health
        if (timer < 25) {
            GameWorld.showBars();
        } else {
            GameWorld.hideBars();
        }
        if (state == 13) {
            return;
        }
        act(state == 1 || state == 2 ? 3 : side && !ground ? 17 : cool > 1 ? 2 : dx != 0 || dy != 0 ? 1 : 0);
    }

    // hits every enemy and breakable within 16 units in front of the hero
    private void punch() {
        int[] b = getBounds();
        int l = b[0];
        int r = b[2];
        if ((flags & 1) != 0) {
            l -= 4096;
        } else {
            r += 4096;
        }
        boolean hit = false;
        for (int i = 0; i < GameWorld.listCount; i++) {
            Actor a = GameWorld.actorList[i];
            if ((a.role == 4 || a.role == 5 || a.role == 10 && a.state == 0) && (a.flags & 0x1000) == 0 && a.overlaps(l, b[1], r, b[3])) {
                a.hurt(10, posX);
                hit = true;
            }
        }
        if (hit && params[14] < 50) {
            params[14] += 5;
        }
    }

    private void updatePartner() {
        Actor p = GameWorld.player;
        int mode = GameWorld.eventMode;
        if (mode >= 1 && mode <= 3 && state != 2) {
            // waits where it is until event 201
            state = 5;
        }
        int dx = 0;
        int dy = 0;
        if (state == 1) {
            dx = deltaX;
            dy = deltaY;
            if (--timer2 <= 0) {
                state = 4;
            }
        } else if (state == 4 && p != null) {
            dx = p.posX - posX;
            dy = p.posY - posY;
            if (Math.abs(dx) > 45056 || Math.abs(dy) > 45056) {
                // more than a field behind: it catches up at once
                posX = p.posX;
                posY = p.posY;
                dx = dy = 0;
            } else if (Math.abs(dx) + Math.abs(dy) < 6144) {
                // 24 units close is near enough
                dx = dy = 0;
            }
            dx = clamp(dx, 768);
            dy = clamp(dy, 768);
            face(dx);
        }
        if (state != 2) {
            moveX(dx);
            if (GameWorld.isSideView) {
                fall();
            } else {
                moveY(dy);
            }
        }
        act(state == 1 || state == 2 ? 3 : dx != 0 || dy != 0 ? 1 : 0);
    }

    private void updateEnemy() {
        if (cool > 0) {
            cool--;
        }
        // the nearer of hero and partner
        Actor p = GameWorld.player;
        Actor q = partner;
        if (p == null || p.state == 2 || q != null && q.state != 2 && dist(q) < dist(p)) {
            p = q;
        }
        target = p;
        int dx = 0;
        int dy = 0;
        if (state == 1) {
            dx = deltaX;
            if (--timer2 <= 0) {
                state = 0;
            }
        } else if (p != null && p.state != 2 && hasCullFlag(2)) {
            // active only while on screen: walks at the target, 2 units a frame (boss 1)
            int[] b = p.getBounds();
            int step = role == 5 ? 256 : 512;
            dx = clamp(p.posX - posX, step);
            if (!GameWorld.isSideView) {
                dy = clamp(p.posY - posY, step);
            }
            face(dx);
            if (overlaps(b[0], b[1], b[2], b[3])) {
                dx = dy = 0;
                if (cool == 0 && p.state != 13 && p.state != 1) {
                    // contact, then 12 frames (1 s) before the next hit
                    p.hurt(10, posX);
                    cool = 12;
                }
            }
            if (role == 5) {
                if (Math.abs(p.posX - posX) < 16384) {
                    dx = 0;
                    if (cool == 0 && p.state == 4) {
                        // an attack every 3 s in reach; every third grabs: the hero mashes fire
                        cool = 36;
                        GameWorld.setCameraShake(6);
                        if (++attacks % 3 == 0) {
                            p.state = 13;
                            p.subState = 2;
                            p.timer2 = 0;
                            GameWorld.setOverlay(2, 8);
                        } else {
                            p.hurt(5, posX);
                        }
                    }
                }
                if (p.state == 13) {
                    dx = 0;
                }
            }
        }
        moveX(dx);
        if (GameWorld.isSideView) {
            fall();
            if (posY >> 12 > GameWorld.mapHeight) {
                GameWorld.removeActor(this);
            }
        } else {
            moveY(dy);
        }
        act(state == 1 ? 3 : cool > 30 ? 2 : dx != 0 || dy != 0 ? 1 : 0);
    }

    private void updateShot() {
        posX += deltaX;
        posY += deltaY;
        int[] b = getBounds();
        if (!hasCullFlag(2) || solid(posX >> 12, (b[1] + b[3]) >> 13)) {
            drop();
            return;
        }
        for (int i = 0; i < GameWorld.listCount; i++) {
            Actor a = GameWorld.actorList[i];
            if ((a.role == 4 || a.role == 5 || a.role == 10 && a.state == 0) && (a.flags & 0x1000) == 0 && a.overlaps(b[0], b[1], b[2], b[3])) {
                a.hurt(10, posX);
                drop();
                return;
            }
        }
    }

    // a trigger fires once per life when the hero enters its box
    private void updateTrigger() {
        Actor p = GameWorld.player;
        if (state != 0 || p == null || p.state == 2) {
            return;
        }
        int[] b = p.getBounds();
        if (!overlaps(b[0], b[1], b[2], b[3])) {
            return;
        }
        state = 1;
        if (role == 7) {
            GameWorld.handleEvent(params[0], params[1]);
        } else if (role == 8) {
            // the hero's tile: its centre, standing on the tile's floor
            GameWorld.setCheckpoint((p.posX >> 12 << 4) + 8, ((p.posY - 1) >> 12) + 1 << 4, (p.flags & 1) != 0, params[1]);
        } else if (GameWorld.hintsEnabled) {
            GameWorld.setMessage(params[1], params[0]);
        }
    }

    private void breakTiles() {
        GameWorld.pushTileFlag(posX >> 12, (posY - 1) >> 12, 0);
        pushed = true;
    }

    // damage from x; enemies and player roles are knocked back, at 0 they are done
    private void hurt(int dmg, int x) {
        if (role == 10) {
            state = 1;
            breakTiles();
            return;
        }
        if (state == 2) {
            return;
        }
        timer -= dmg;
        if (role != 5 && state != 13) {
            knock(x, 3);
        }
        if (timer > 0) {
            return;
        }
        timer = 0;
        state = 2;
        if (role == 3) {
            // text 2 of table 1: the partner is lost
            GameWorld.handleEvent(249, 2);
        } else if (role <= 2) {
            GameWorld.handleEvent(248, 0);
        } else {
            GameWorld.removeActor(this);
        }
    }

    private void knock(int x, int frames) {
        state = 1;
        timer2 = frames;
        deltaX = x > posX ? -1024 : 1024;
        deltaY = 0;
    }

    // gravity: 2 units a frame each frame, at most 15 (below a tile, so no tile is skipped)
    private void fall() {
        deltaY += 512;
        if (deltaY > 3840) {
            deltaY = 3840;
        }
        // blocked: on the ground when falling, head bumped when rising
        ground = false;
        if (!moveY(deltaY)) {
            ground = deltaY > 0;
            deltaY = 0;
        }
    }

    // off the map sideways is a wall, above and below it is open
    private static boolean solid(int tx, int ty) {
        int t = GameWorld.getTile(tx, ty);
        return t > 0 || t < 0 && ty >= 0 && ty < GameWorld.mapHeight;
    }

    // moves by dx unless a solid tile meets the box edge; then it stops at that tile
    private boolean moveX(int dx) {
        if (dx == 0) {
            return true;
        }
        int[] b = getBounds();
        int hw = b[2] - b[0] >> 1;
        int nx = posX + dx;
        int tx = (dx > 0 ? nx + hw - 1 : nx - hw) >> 12;
        for (int ty = b[1] >> 12; ty <= (posY - 1) >> 12; ty++) {
            if (solid(tx, ty)) {
                posX = dx > 0 ? (tx << 12) - hw : (tx + 1 << 12) + hw;
                return false;
            }
        }
        posX = nx;
        return true;
    }

    private boolean moveY(int dy) {
        if (dy == 0) {
            return true;
        }
        int[] b = getBounds();
        int hw = b[2] - b[0] >> 1;
        int h = b[3] - b[1];
        int ny = posY + dy;
        int ty = (dy > 0 ? ny - 1 : ny - h) >> 12;
        for (int tx = (posX - hw) >> 12; tx <= (posX + hw - 1) >> 12; tx++) {
            if (solid(tx, ty)) {
                posY = dy > 0 ? ty << 12 : (ty + 1 << 12) + h;
                return false;
            }
        }
        posY = ny;
        return true;
    }

    private static int clamp(int v, int m) {
        return v > m ? m : v < -m ? -m : v;
    }

    private int dist(Actor a) {
        return Math.abs(a.posX - posX) + Math.abs(a.posY - posY);
    }

    private void face(int dx) {
        if (dx < 0) {
            flags |= 1;
        } else if (dx > 0) {
            flags &= ~1;
        }
    }

    private boolean overlaps(int l, int t, int r, int b) {
        int[] a = getBounds();
        return a[0] < r && a[2] > l && a[1] < b && a[3] > t;
    }

    private void drop() {
        for (int i = 0; i < poolCount; i++) {
            if (pool[i] == this) {
                pool[i] = pool[--poolCount];
                pool[poolCount] = null;
            }
        }
        GameWorld.removeActor(this);
    }

    private void act(int n) {
        if (action != n) {
            setSequence(n);
        }
    }

    private SpriteSheet sheet() {
        SpriteSheet s = imageId >= 0 && imageId < 30 ? GameWorld.sprites[imageId] : null;
        return s != null && s.frameCounts != null && action >= 0 && action < s.frameCounts.length ? s : null;
    }

    public void setSequence(int n) {
        action = actionEnd = n;
        frame = 0;
        frameTime = 0;
    }

    private int frames(SpriteSheet s) {
        int n = s.getFrameCount(action);
        return n > 0 ? n : 1;
    }

    public void advanceAnimation() {
        SpriteSheet s = sheet();
        if (s == null) {
            return;
        }
        if (++frameTime >= s.getFrameDuration(action, frame)) {
            frameTime = 0;
            if (++frame >= frames(s)) {
                frame = 0;
                // script op 25 plays actions action..actionEnd in turn
                if (action < actionEnd) {
                    action++;
                }
            }
        }
    }

    public void advanceFrame() {
        SpriteSheet s = sheet();
        if (s != null) {
            frame = (frame + 1) % frames(s);
            frameTime = 0;
        }
    }

    public boolean isSequenceEnd() {
        SpriteSheet s = sheet();
        return s == null || frame == frames(s) - 1 && frameTime >= s.getFrameDuration(action, frame) - 1;
    }

    public boolean hasCullFlag(int bit) {
        return (cull & bit) != 0;
    }

    public void updateVisibility() {
        int[] b = getBounds();
        int x = -GameWorld.cameraX;
        int y = -GameWorld.cameraY;
        // the field is 176 units (121 px) square
        cull = 0;
        if (b[0] < x + 90112 && b[2] > x - 45056 && b[1] < y + 90112 && b[3] > y - 45056) {
            cull = 1;
            if (b[0] < x + 45056 && b[2] > x && b[1] < y + 45056 && b[3] > y) {
                cull = 3;
            }
        }
    }

    // the box of the current frame, 8.8 units {left, top, right, bottom}; bottom centre at pos
    public int[] getBounds() {
        SpriteSheet s = sheet();
        if (s != null) {
            s.computeFrameQuad(box, action, frame, posX, posY, 0, 0, 0);
        } else {
            // triggers take their size from params (map pixels), others without a sheet 16 x 16
            int w = role >= 7 && role <= 9 ? params[2] * 16 / 11 << 8 : 4096;
            int h = role >= 7 && role <= 9 ? params[3] * 16 / 11 << 8 : 4096;
            box[0] = posX - w / 2;
            box[1] = posY - h;
            box[2] = box[0] + w;
            box[3] = posY;
        }
        return box;
    }

    public void draw(Graphics g) {
        SpriteSheet s = sheet();
        // a removed actor stays listed until updateActors runs, which a cutscene postpones
        if (s == null || hidden || (flags & 0x1000) != 0 || role == 10 && state != 0) {
            return;
        }
        s.drawFrame(g, action, frame, 4 + ((posX + GameWorld.cameraX) >> 8) * 11 / 16, ((posY + GameWorld.cameraY) >> 8) * 11 / 16, 32 | ((flags & 1) != 0 && mirrorAllowed ? 1 : 0), 0, 0);
    }

    public int[] saveState() {
        return new int[] {loadId, posX, posY, state, timer};
    }

    public void loadState(int[] s) {
        posX = s[1];
        posY = s[2];
        state = s[3];
        timer = s[4];
    }
}

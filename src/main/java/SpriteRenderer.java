/*
 * Frame drawing is deferred: queue methods turn world coordinates into screen ones by subtracting
 * the MapScene camera, resolve anchors to a top-left point, and push commands into parallel
 * arrays. flushQueue, once per frame, sorts the commands stably by layer, draws them, resets the
 * clip whenever the layer changes and empties the queue. Images are cached in a Hashtable keyed
 * set*1000+id, and loadImagesByName replaces one set at a time. Packed frames are built from part
 * records that point at clip rectangles, with mirroring done inside the frame box. Resource
 * opening, random numbers and hit tests are small helpers used across the game.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 分层绘制队列、图片缓存、资源读取和随机数等小工具。
public final class SpriteRenderer {

    static final int SCREEN_W = 320;
    static final int SCREEN_H = 240;

    // 游戏锚点码 0..8（列优先：code/3 = 左/中/右，code%3 = 上/中/下）→ MIDP 锚点
    static final int[] ANCHOR = {20, 6, 36, 17, 3, 33, 24, 10, 40};
    // 游戏变换码（bit0 = 左右镜像，bit1 = 上下翻转）→ MIDP 变换
    static final int[] TRANS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    // 'f' 帧数据：4 字节帧头（f[2], f[3] = 帧框宽高），之后每个部件 5 字节 (clip, dx, dy, trans, 备用)；
    // dx, dy 相对帧框左上角（有符号）。字节顺序未经真实数据验证，改这里的常量即可
    static final int FRAME_HEAD = 4;
    static final int PART_SIZE = 5;
    // roleFrame.dat：每个部件 6 字节，多出的第 0 字节是身体部件层 L (0..4)，其余同上后移一位
    static final int ROLE_PART_SIZE = 6;
    /**
     * Offsets inside one part record, counted after the layer byte for role frames.
     */
    static final int P_CLIP = 0, P_DX = 1, P_DY = 2, P_TRANS = 3;

    // 上一帧绘制的命令数
    static short queueCount;

    // ========== 绘制队列（平行数组）==========
    static final byte K_IMAGE = 0, K_RECT = 1, K_ARC = 2, K_CLIP = 3, K_TEXT = 4, K_CHARS = 5, K_PANEL = 6;
    static final int ARG_COUNT = 8;

    /**
     * Number of commands queued this frame; every parallel array is indexed by command number.
     */
    private static int count;
    private static byte[] kinds = new byte[256];
    private static int[] layers = new int[256];
    private static Object[] objs = new Object[256];
    /**
     * Argument arrays are allocated once and reused every frame.
     */
    private static int[][] args = new int[256][ARG_COUNT];
    /**
     * Command indices in draw order, rebuilt by each flushQueue.
     */
    private static int[] order = new int[256];

    private static Hashtable images = new Hashtable();
    private static Random random = new Random();

    // ========== 资源 ==========

    static DataInputStream openResource(String path) {
        InputStream in = null;
        try {
            in = SpriteRenderer.class.getResourceAsStream(path);
        } catch (Throwable t) {
            in = null;
        }
        // A missing resource is logged and null returned, so callers must check for null.
        if (in == null) {
            System.out.println("resource missing: " + path);
            return null;
        }
        return new DataInputStream(in);
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable t) {
            System.out.println("image missing: " + path);
            return null;
        }
    }

    static Image getImage(int set, int id) {
        // set 3, id 12 gives key 3012; ids must stay below 1000 to keep sets apart.
        return (Image) images.get(new Integer(set * 1000 + id));
    }

    // 载入 /img/<set>/<name>.png，键 = set*1000+id；替换整组（不在 names 里的旧图被丢弃）
    static void loadImagesByName(int set, String[] names) {
        Hashtable fresh = new Hashtable();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            int id;
            try {
                // Names must be numbers; other names are logged and skipped.
                id = Integer.parseInt(names[i].trim());
            } catch (NumberFormatException e) {
                System.out.println("bad image name: " + set + "/" + names[i]);
                continue;
            }
            Integer key = new Integer(set * 1000 + id);
            // An image already cached under the key is reused instead of reloaded.
            Image img = (Image) images.get(key);
            if (img == null) {
                img = loadImage("/img/" + set + "/" + names[i].trim() + ".png");
            }
            if (img != null) {
                fresh.put(key, img);
            }
        }
        // Old keys of this set are collected first and removed afterwards, outside the
        // enumeration.
        Vector old = new Vector();
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            if (key.intValue() / 1000 == set) {
                old.addElement(key);
            }
        }
        for (int i = 0; i < old.size(); i++) {
            images.remove(old.elementAt(i));
        }
        // After this the set holds exactly the images just found; names that failed to load are
        // absent.
        for (Enumeration e = fresh.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            images.put(key, fresh.get(key));
        }
    }

    // ========== 数据与随机数 ==========

    static int getMotionValue(byte[] rec, int idx) {
        return rec[idx];
    }

    static int unsignedByte(byte[] rec, int idx) {
        return getMotionValue(rec, idx) & 0xFF;
    }

    // 文字颜色码（#X 标记）：A 白（默认）、B 红、C 黄、D 绿、E 青、F 蓝、G 橙、H 黑；其他 = 白
    static final int[] PALETTE = {0xFFFFFF, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x3399FF, 0xFF9900, 0x000000};

    static int colorCode(char c) {
        int i = c - 'A';
        if (i < 0 || i >= PALETTE.length) {
            return 0xFFFFFF;
        }
        return PALETTE[i];
    }

    // [0, n]
    static int randomUpTo(int n) {
        if (n <= 0) {
            return 0;
        }
        // nextInt % (n + 1) lies in -n..n, so the absolute value is in 0..n: n = 3 gives 0..3.
        return Math.abs(random.nextInt() % (n + 1));
    }

    // [lo, hi]
    static int randomInRange(int lo, int hi) {
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        // Reversed bounds are swapped first.
        return lo + randomUpTo(hi - lo);
    }

    // 以 percent% 的概率返回 true
    static boolean chancePercent(int percent) {
        // percent 30 is true for 30 of the 100 values 0..99; 0 is never true and 100 is always
        // true.
        return randomInRange(0, 99) < percent;
    }

    static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges count as inside.
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    // 含边界：零尺寸的“点”矩形也能命中
    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    // ========== 入队：图片 ==========

    static void queueImageSized(int set, int id, int x, int y, byte anchor, byte trans, int layer) {
        Image img = getImage(set, id);
        if (img != null) {
            queueImageRegion(set, id, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, trans, layer);
        }
    }

    static void queueImageRegion(int set, int id, int x, int y, int srcX, int srcY, int w, int h, byte anchor, byte trans, int layer) {
        Image img = getImage(set, id);
        if (img == null) {
            return;
        }
        x -= MapScene.cameraX;
        y -= MapScene.cameraY;
        // The camera is subtracted first, then the anchor moves the point to the top-left corner.
        addImage(img, srcX, srcY, w, h, trans, alignX(x, w, anchor), alignY(y, h, anchor), layer);
    }

    // 图片切成 cols×rows 的格子，画第 (col,row) 格
    static void queueImageCell(int set, int id, int x, int y, int cols, int rows, int col, int row, byte anchor, byte trans, int layer) {
        Image img = getImage(set, id);
        if (img == null || cols <= 0 || rows <= 0) {
            return;
        }
        // Integer division: pixels left over at the right or bottom are never drawn.
        int cw = img.getWidth() / cols;
        int ch = img.getHeight() / rows;
        queueImageRegion(set, id, x, y, col * cw, row * ch, cw, ch, anchor, trans, layer);
    }

    // clip = (x, y, w, h) 无符号字节
    static void queueImageBytes(int set, int id, int x, int y, byte[] clip, byte anchor, byte trans, int layer) {
        if (clip == null || clip.length < 4) {
            return;
        }
        // Read unsigned, so bytes 128..255 are valid sizes and positions.
        queueImageRegion(set, id, x, y, clip[0] & 0xFF, clip[1] & 0xFF, clip[2] & 0xFF, clip[3] & 0xFF, anchor, trans, layer);
    }

    // 由 'f' 帧 + 'c' 图块拼成的一帧；trans bit0 = 镜像，bit1 = 上下翻转（在帧框内翻转）
    static void queuePackedFrame(int set, int id, byte[][] frames, byte[][] clips, int x, int y, int frame, int trans, byte anchor, int layer) {
        Image img = getImage(set, id);
        if (img == null || frames == null || clips == null) {
            return;
        }
        // The frame number is read as unsigned.
        int f = frame & 0xFF;
        if (f >= frames.length || frames[f] == null) {
            return;
        }
        byte[] data = frames[f];
        // Box size from the frame header, or computed from the parts.
        int[] box = frameBox(data, PART_SIZE, 0, clips, null);
        x = alignX(x - MapScene.cameraX, box[0], anchor);
        y = alignY(y - MapScene.cameraY, box[1], anchor);
        // Parts start after the 4-byte header; a trailing partial record is ignored.
        for (int p = FRAME_HEAD; p + PART_SIZE <= data.length; p += PART_SIZE) {
            queuePart(img, clips, data, p, box, x, y, trans, layer);
        }
    }

    // 主角：各部件的层字节选择 imageKeys[L] 与 clips[L]
    static void queuePackedSprite(short[] imageKeys, byte[][] frames, byte[][][] clips, int x, int y, int frame, boolean mirror, byte anchor, int layer) {
        if (imageKeys == null || frames == null || clips == null) {
            return;
        }
        int f = frame & 0xFF;
        if (f >= frames.length || frames[f] == null) {
            return;
        }
        byte[] data = frames[f];
        int[] box = frameBox(data, ROLE_PART_SIZE, 1, null, clips);
        x = alignX(x - MapScene.cameraX, box[0], anchor);
        y = alignY(y - MapScene.cameraY, box[1], anchor);
        for (int p = FRAME_HEAD; p + ROLE_PART_SIZE <= data.length; p += ROLE_PART_SIZE) {
            // The first byte of a role part is its layer L; parts with an L out of range are
            // skipped.
            int l = data[p];
            if (l < 0 || l >= imageKeys.length || l >= clips.length) {
                continue;
            }
            // Each imageKeys entry packs set*1000+id.
            Image img = getImage(imageKeys[l] / 1000, imageKeys[l] % 1000);
            if (img != null) {
                // The part starts at p + 1 so the P_ offsets skip the layer byte; only the mirror
                // bit is passed.
                queuePart(img, clips[l], data, p + 1, box, x, y, mirror ? 1 : 0, layer);
            }
        }
    }

    // 帧框宽高 {bw, bh} = 帧头 f[2], f[3]；为 0 时取部件范围 max(dx+w), max(dy+h)
    private static int[] frameBox(byte[] data, int partSize, int skip, byte[][] clips, byte[][][] layerClips) {
        int[] box = new int[2];
        if (data.length >= FRAME_HEAD) {
            box[0] = data[2] & 0xFF;
            box[1] = data[3] & 0xFF;
        }
        // The header size is used only when both sides are nonzero; otherwise the parts' extent
        // grows from whatever the header gave.
        if (box[0] > 0 && box[1] > 0) {
            return box;
        }
        for (int p = FRAME_HEAD; p + partSize <= data.length; p += partSize) {
            byte[][] cs = clips;
            if (layerClips != null) {
                int l = data[p];
                cs = (l >= 0 && l < layerClips.length) ? layerClips[l] : null;
            }
            byte[] c = clipOf(cs, data[p + skip + P_CLIP]);
            if (c != null) {
                // dx and dy are signed, so parts left of or above the box origin add less.
                box[0] = Math.max(box[0], data[p + skip + P_DX] + (c[2] & 0xFF));
                box[1] = Math.max(box[1], data[p + skip + P_DY] + (c[3] & 0xFF));
            }
        }
        return box;
    }

    private static byte[] clipOf(byte[][] clips, byte index) {
        int i = index & 0xFF;
        // The clip index is unsigned; a missing or short clip gives null and the part is skipped.
        if (clips == null || i >= clips.length || clips[i] == null || clips[i].length < 4) {
            return null;
        }
        return clips[i];
    }

    // 一个部件：(left, top) 为帧框左上角（屏幕坐标），box = {bw, bh}，翻转在帧框内进行
    private static void queuePart(Image img, byte[][] clips, byte[] data, int p, int[] box, int left, int top, int trans, int layer) {
        byte[] c = clipOf(clips, data[p + P_CLIP]);
        if (c == null) {
            return;
        }
        int w = c[2] & 0xFF;
        int h = c[3] & 0xFF;
        int px = data[p + P_DX];
        int py = data[p + P_DY];
        // Only the low two bits of a part's transform are used.
        int t = data[p + P_TRANS] & 3;
        if ((trans & 1) != 0) {
            // Mirrors inside the box: box width 40, px 5, w 10 gives px 25; the part's own mirror
            // bit is toggled too.
            px = box[0] - px - w;
            t ^= 1;
        }
        if ((trans & 2) != 0) {
            py = box[1] - py - h;
            t ^= 2;
        }
        addImage(img, c[0] & 0xFF, c[1] & 0xFF, w, h, t, left + px, top + py, layer);
    }

    // 用字形条画数字：字宽 = 图宽/glyphCount，数字 d 取第 d 格
    static void queueNumber(int value, int set, int id, int x, int y, int glyphCount, int spacing, byte anchor, int layer) {
        Image img = getImage(set, id);
        if (img == null || glyphCount <= 0) {
            return;
        }
        // Negative values show their magnitude; -Integer.MIN_VALUE stays negative, which Math.max
        // turns into 0.
        if (value < 0) {
            value = -value;
        }
        String s = String.valueOf(Math.max(0, value));
        int gw = img.getWidth() / glyphCount;
        int gh = img.getHeight();
        int n = s.length();
        // "123" with 8 px glyphs and spacing 1 is 3 * 8 + 2 = 26 px wide.
        int total = n * gw + (n - 1) * spacing;
        x = alignX(x - MapScene.cameraX, total, anchor);
        y = alignY(y - MapScene.cameraY, gh, anchor);
        for (int i = 0; i < n; i++) {
            // Each digit picks its own glyph cell in the strip.
            int d = s.charAt(i) - '0';
            addImage(img, d * gw, 0, gw, gh, 0, x + i * (gw + spacing), y, layer);
        }
    }

    // 图片 (set,id) 九宫格铺满矩形 (x,y,w,h)，x,y 为左上角
    static void queuePanel(int set, int id, int x, int y, int w, int h, boolean fill, int layer) {
        Image img = getImage(set, id);
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int[] a = push(K_PANEL, layer, img);
        // Panels keep the given top-left and ignore anchors.
        a[0] = x - MapScene.cameraX;
        a[1] = y - MapScene.cameraY;
        a[2] = w;
        a[3] = h;
        a[4] = fill ? 1 : 0;
    }

    // ========== 入队：图形、裁剪、文字 ==========

    static void queueRect(int x, int y, int w, int h, boolean fill, byte anchor, int rgb, int layer) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] a = push(K_RECT, layer, null);
        a[0] = alignX(x - MapScene.cameraX, w, anchor);
        a[1] = alignY(y - MapScene.cameraY, h, anchor);
        a[2] = w;
        a[3] = h;
        a[4] = fill ? 1 : 0;
        a[5] = rgb;
    }

    static void queueArc(int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, byte anchor, int rgb, int layer) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] a = push(K_ARC, layer, null);
        a[0] = alignX(x - MapScene.cameraX, w, anchor);
        a[1] = alignY(y - MapScene.cameraY, h, anchor);
        a[2] = w;
        a[3] = h;
        a[4] = startAngle;
        a[5] = arcAngle;
        a[6] = fill ? 1 : 0;
        a[7] = rgb;
    }

    static void queueClip(int x, int y, int w, int h, int layer) {
        int[] a = push(K_CLIP, layer, null);
        a[0] = x - MapScene.cameraX;
        a[1] = y - MapScene.cameraY;
        // Negative clip sizes become 0.
        a[2] = Math.max(0, w);
        a[3] = Math.max(0, h);
    }

    static void queueText(String s, int x, int y, byte anchor, int rgb, int layer) {
        addText(s, x, y, anchor, rgb, 0, false, layer);
    }

    // 描边文字
    static void queueTextEx(String s, int x, int y, byte anchor, int outlineRgb, int rgb, int layer) {
        addText(s, x, y, anchor, rgb, outlineRgb, true, layer);
    }

    private static void addText(String s, int x, int y, byte anchor, int rgb, int outlineRgb, boolean outline, int layer) {
        if (s == null) {
            return;
        }
        int[] a = push(K_TEXT, layer, s);
        // Text keeps its raw anchor code; alignment happens at draw time.
        a[0] = x - MapScene.cameraX;
        a[1] = y - MapScene.cameraY;
        a[2] = anchor;
        a[3] = rgb;
        a[4] = outlineRgb;
        a[5] = outline ? 1 : 0;
    }

    // text = GameUi.parseMarkup 的 char[2][]：[0] 字符，[1] 颜色字母
    static void queueCharGrid(char[][] text, int x, int y, int charW, int lineH, int perLine, byte anchor, int layer) {
        if (text == null || text[0] == null) {
            return;
        }
        queueCharGridClipped(text, x, y, charW, lineH, 0, text[0].length, perLine, anchor, layer);
    }

    // 只画 from <= i < to 的字符（打字机效果），按整行宽度对齐
    static void queueCharGridClipped(char[][] text, int x, int y, int charW, int lineH, int from, int to, int perLine, byte anchor, int layer) {
        if (text == null || text.length < 1 || text[0] == null) {
            return;
        }
        int[] a = push(K_CHARS, layer, text);
        a[0] = x - MapScene.cameraX;
        a[1] = y - MapScene.cameraY;
        a[2] = charW;
        a[3] = lineH;
        a[4] = from;
        a[5] = to;
        a[6] = perLine;
        a[7] = anchor;
    }

    // ========== 绘制 ==========

    // 按层（稳定排序）画出并清空队列
    static void flushQueue(Graphics g) {
        Font font = GameCanvas.smallFont;
        if (font == null) {
            font = Font.getDefaultFont();
        }
        g.setFont(font);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // Insertion sort that shifts only strictly higher layers, so commands on equal layers keep
        // their queue order.
        for (int i = 0; i < count; i++) {
            int idx = i;
            int j = i - 1;
            while (j >= 0 && layers[order[j]] > layers[idx]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = idx;
        }
        int last = 0;
        for (int n = 0; n < count; n++) {
            int i = order[n];
            // The clip is reset whenever the layer changes, so a clip command affects only later
            // commands on its own layer.
            if (n == 0 || layers[i] != last) {
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                last = layers[i];
            }
            try {
                draw(g, font, kinds[i], objs[i], args[i]);
            } catch (RuntimeException e) {
                System.out.println("draw error: " + e);
            }
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        queueCount = (short) count;
        for (int i = 0; i < count; i++) {
            // Releases references to images and strings held by the queue.
            objs[i] = null;
        }
        count = 0;
    }

    private static void draw(Graphics g, Font font, int kind, Object obj, int[] a) {
        switch (kind) {
            case K_IMAGE: {
                Image img = (Image) obj;
                // Untransformed whole-image commands take the plain drawImage path.
                if (a[4] == Sprite.TRANS_NONE && a[0] == 0 && a[1] == 0 && a[2] == img.getWidth() && a[3] == img.getHeight()) {
                    g.drawImage(img, a[5], a[6], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(img, a[0], a[1], a[2], a[3], a[4], a[5], a[6], Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case K_RECT:
                g.setColor(a[5]);
                if (a[4] != 0) {
                    g.fillRect(a[0], a[1], a[2], a[3]);
                } else {
                    g.drawRect(a[0], a[1], a[2], a[3]);
                }
                break;
            case K_ARC:
                g.setColor(a[7]);
                if (a[6] != 0) {
                    g.fillArc(a[0], a[1], a[2], a[3], a[4], a[5]);
                } else {
                    g.drawArc(a[0], a[1], a[2], a[3], a[4], a[5]);
                }
                break;
            case K_CLIP:
                g.setClip(a[0], a[1], a[2], a[3]);
                break;
            case K_TEXT:
                drawText(g, font, (String) obj, a);
                break;
            case K_CHARS:
                drawChars(g, font, (char[][]) obj, a);
                break;
            case K_PANEL:
                drawPanel(g, (Image) obj, a[0], a[1], a[2], a[3], a[4] != 0);
                break;
            default:
                break;
        }
    }

    private static void drawText(Graphics g, Font font, String s, int[] a) {
        int code = anchorCode(a[2]);
        int anc = ANCHOR[code];
        int x = a[0];
        int y = a[1];
        // MIDP drawString does not accept VCENTER, so it is replaced by TOP and the text is moved
        // up half a font height.
        if ((anc & Graphics.VCENTER) != 0) {
            // drawString 不接受 VCENTER
            anc = (anc & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        // Outline: the string is drawn at four 1 px offsets in the outline color before the main
        // draw.
        if (a[5] != 0) {
            g.setColor(a[4]);
            g.drawString(s, x - 1, y, anc);
            g.drawString(s, x + 1, y, anc);
            g.drawString(s, x, y - 1, anc);
            g.drawString(s, x, y + 1, anc);
        }
        g.setColor(a[3]);
        g.drawString(s, x, y, anc);
    }

    private static void drawChars(Graphics g, Font font, char[][] text, int[] a) {
        char[] chars = text[0];
        char[] colors = text.length > 1 ? text[1] : null;
        int len = chars.length;
        int charW = a[2];
        int lineH = a[3];
        int from = Math.max(0, a[4]);
        int to = Math.min(a[5], len);
        // A perLine of 0 or less puts every character on one line.
        int perLine = a[6] > 0 ? a[6] : Math.max(1, len);
        int code = anchorCode(a[7]);
        int fh = font.getHeight();
        // Vertical anchor shift: middle codes move up half a font height, bottom codes a full
        // height.
        int vy = (code % 3 == 1) ? fh / 2 : (code % 3 == 2) ? fh : 0;
        for (int i = from; i < to; i++) {
            int k = i - from;
            int line = k / perLine;
            int col = k % perLine;
            // Line width depends on len, not on to, so alignment stays fixed while more characters
            // appear: perLine 10, len 25, from 0 gives a third line of 5 characters.
            int lineW = Math.min(perLine, len - from - line * perLine) * charW;
            int lx = alignX(a[0], lineW, (byte) code);
            int ly = a[1] + line * lineH - vy;
            // Each character takes its color letter; characters without one are white.
            g.setColor((colors != null && i < colors.length) ? colorCode(colors[i]) : 0xFFFFFF);
            g.drawChar(chars[i], lx + col * charW, ly, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 九宫格：角 = 图宽/3 × 图高/3，边和中心平铺；先中心、再边、最后四角
    private static void drawPanel(Graphics g, Image img, int x, int y, int w, int h, boolean fill) {
        // The caller's clip is saved and restored at the end; clipRect narrows drawing to the
        // panel.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int iw = img.getWidth();
        int ih = img.getHeight();
        int sw = iw / 3;
        int sh = ih / 3;
        int mw = iw - 2 * sw;
        int mh = ih - 2 * sh;
        // An image under 3 px in width or height is simply tiled whole.
        if (sw <= 0 || sh <= 0) {
            tile(g, img, 0, 0, iw, ih, x, y, w, h);
        } else {
            if (fill) {
                tile(g, img, sw, sh, mw, mh, x + sw, y + sh, w - 2 * sw, h - 2 * sh);
            }
            tile(g, img, sw, 0, mw, sh, x + sw, y, w - 2 * sw, sh);
            tile(g, img, sw, ih - sh, mw, sh, x + sw, y + h - sh, w - 2 * sw, sh);
            tile(g, img, 0, sh, sw, mh, x, y + sh, sw, h - 2 * sh);
            tile(g, img, iw - sw, sh, sw, mh, x + w - sw, y + sh, sw, h - 2 * sh);
            // Corners are drawn last so they cover the ends of the edges.
            g.drawRegion(img, 0, 0, sw, sh, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, iw - sw, 0, sw, sh, Sprite.TRANS_NONE, x + w - sw, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, 0, ih - sh, sw, sh, Sprite.TRANS_NONE, x, y + h - sh, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, iw - sw, ih - sh, sw, sh, Sprite.TRANS_NONE, x + w - sw, y + h - sh, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static void tile(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // The last tile may run past the area; the clip cuts it off.
        for (int ty = dy; ty < dy + dh; ty += sh) {
            for (int tx = dx; tx < dx + dw; tx += sw) {
                g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ========== 内部工具 ==========

    private static int anchorCode(int a) {
        // Codes outside 0..8 fall back to 0.
        return (a < 0 || a > 8) ? 0 : a;
    }

    // 由锚点求左上角
    private static int alignX(int x, int w, byte anchor) {
        // code / 3 picks the column: code 4 gives 1, which centers horizontally.
        int h = anchorCode(anchor) / 3;
        return h == 0 ? x : h == 1 ? x - w / 2 : x - w;
    }

    private static int alignY(int y, int h, byte anchor) {
        int v = anchorCode(anchor) % 3;
        return v == 0 ? y : v == 1 ? y - h / 2 : y - h;
    }

    // 区域入队：跳过空区域，裁到图片范围内；(x,y) 为屏幕左上角，trans 为游戏变换码
    private static void addImage(Image img, int sx, int sy, int w, int h, int trans, int x, int y, int layer) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        // Trims the source rectangle to the image: sx = -3, w = 10 on a 5 px wide image gives cl =
        // 3, cr = 2 and a width of 5.
        int cl = Math.max(0, -sx);
        int ct = Math.max(0, -sy);
        int cr = Math.max(0, sx + w - img.getWidth());
        int cb = Math.max(0, sy + h - img.getHeight());
        w -= cl + cr;
        h -= ct + cb;
        if (w <= 0 || h <= 0) {
            return;
        }
        int t = trans & 3;
        int[] a = push(K_IMAGE, layer, img);
        a[0] = sx + cl;
        a[1] = sy + ct;
        a[2] = w;
        a[3] = h;
        a[4] = TRANS[t];
        // The target moves by the trimmed amount; when mirrored, the trimmed right side lands on
        // the left.
        a[5] = x + ((t & 1) != 0 ? cr : cl);
        a[6] = y + ((t & 2) != 0 ? cb : ct);
    }

    // 追加一条命令，返回其参数数组
    private static int[] push(byte kind, int layer, Object obj) {
        // Capacity doubles when full; new argument arrays are allocated and order is recreated,
        // since flushQueue rebuilds it.
        if (count == kinds.length) {
            int n = count * 2;
            byte[] k2 = new byte[n];
            int[] l2 = new int[n];
            Object[] o2 = new Object[n];
            int[][] a2 = new int[n][];
            System.arraycopy(kinds, 0, k2, 0, count);
            System.arraycopy(layers, 0, l2, 0, count);
            System.arraycopy(objs, 0, o2, 0, count);
            System.arraycopy(args, 0, a2, 0, count);
            for (int i = count; i < n; i++) {
                a2[i] = new int[ARG_COUNT];
            }
            kinds = k2;
            layers = l2;
            objs = o2;
            args = a2;
            order = new int[n];
        }
        kinds[count] = kind;
        layers[count] = layer;
        objs[count] = obj;
        // The returned array may still hold last frame's values; callers set only the entries
        // their kind uses.
        return args[count++];
    }
}

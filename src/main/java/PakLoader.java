/*
 * Loads game resources from packed files into static tables that the rest of the game reads
 * directly. Each pack starts with an index: readIndex parses it into the shared names and offsets
 * arrays. A loader then either skips forward to selected entries using the entries' end offsets,
 * or reads every entry in turn, and clears names and offsets afterwards. Entry bodies are tagged
 * blocks that readEntryBlock decodes into clip, frame, motion and action-script arrays, while
 * db.pak sections become string, int and short-row tables in LevelTable and Controller. Since
 * names, offsets and roleBoxes are static scratch fields, loads have to run one at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * PAK文件格式解析类。
 * 负责读取游戏资源包文件（sprite.pak、head.pak、effect.pak、db.pak、roleClip.pak等），
 * 解析文件头索引表，并将各类二进制数据块读入内存。
 */
public final class PakLoader {

    // ========== 种类常量 ==========
    static final byte KIND_NONE  = (byte)0;
    static final byte KIND_ONE   = (byte)1;
    static final byte KIND_TWO   = (byte)2;
    static final byte KIND_THREE = (byte)3;

    // ========== 类型常量 ==========
    static final byte TYPE_NONE  = (byte)0;
    static final byte TYPE_ONE   = (byte)1;
    static final byte TYPE_TWO   = (byte)2;
    static final byte TYPE_THREE = (byte)3;
    static final byte TYPE_FOUR  = (byte)4;

    // ========== 层级常量 ==========
    static final byte LAYER_NONE  = (byte)0;
    static final byte LAYER_ONE   = (byte)1;
    static final byte LAYER_TWO   = (byte)2;
    static final byte LAYER_THREE = (byte)3;
    static final byte LAYER_FOUR  = (byte)4;
    static final byte LAYER_FIVE  = (byte)5;

    // ========== 模式常量 ==========
    static final byte MODE_NONE  = (byte)0;
    static final byte MODE_ONE   = (byte)1;
    static final byte MODE_TWO   = (byte)2;
    static final byte MODE_THREE = (byte)3;

    // ========== 状态常量 ==========
    public static final byte STATE_NONE  = (byte)0;
    public static final byte STATE_ONE   = (byte)1;
    public static final byte STATE_TWO   = (byte)2;
    public static final byte STATE_THREE = (byte)3;
    public static final byte STATE_FOUR  = (byte)4;
    public static final byte STATE_FIVE  = (byte)5;
    public static final byte STATE_SIX   = (byte)6;
    public static final byte STATE_SEVEN = (byte)7;
    public static final byte STATE_EIGHT = (byte)8;

    // ========== PAK 文件索引表 ==========
    /**
     * 文件头中的名称列表，用于定位 PAK 文件中各数据块的位置。
     */
    static String[] names;

    // ========== 角色名称 ==========
    /** 角色名称表 */
    static String[] roleNames = {"主角", "三好学生", "书呆子", "学校保安", "坏蛋老师", "训导主任", "变态校长", "班主任", "保安队长", "班主任", "训导主任", "变态校长", "五道杆", "障碍物", "好老师"};

    // ========== 运行状态 ==========
    static int greenEnergy = 0;
    static int whirlwindCount = 1;

    // ========== 精灵数据容器 ==========
    static byte[][][] spriteClips;
    static short[][][] spriteShorts;
    static byte[][][] spritePackedFrames;
    static byte[][][][] spriteFrames;
    static byte[][] extraBytes;
    static short[][][] extraShorts;

    // ========== 各条目在文件中的结束偏移 ==========
    static int[] offsets;
    /**
     * Per sprite id, up to 38 actions as built by readActionScript. Like the other sprite tables,
     * it is allocated once, on the first loadSprite call, with a length of the largest id in
     * sprite.pak plus one.
     */
    static short[][][][][] actionScripts;
    /**
     * For each sprite id, the four shifted boxes that readActionScript left in roleBoxes. The slot
     * is null when that entry carried no 's' block.
     */
    static short[][][] spriteBoxes;

    // ========== 特效与头像数据容器 ==========
    static byte[][][] effectClips;
    static byte[][][] effectPackedFrames;
    static byte[][][] headPackedFrames;
    static byte[][][][] effectFrames;
    static byte[][][] headClips;

    // ========== 主角渲染缓存 ==========
    static byte[][][] roleClips;
    static byte[][] roleFrames;
    static byte[][] roleAux;

    static int bonusMaxHp = 0;
    /**
     * Scratch output of readActionScript. loadSprite moves it into spriteBoxes and resets it to
     * null, so an entry without an 's' block cannot inherit the previous entry's boxes.
     */
    private static short[][] roleBoxes;



    /**
     * Restores the per-run counters: greenEnergy starts at 400 here, not at its field default of
     * 0, and every weaponAmmo slot is zeroed. bonusMaxHp and whirlwindCount are reset too, but
     * carriedHp is not touched.
     */
    static void resetState() {
        bonusMaxHp = 0;
        greenEnergy = 400;
        for (int i = 0; i < weaponAmmo.length; i++)
            weaponAmmo[i] = 0;
        whirlwindCount = 1;
    }

    /**
     * Nulls each element but keeps the array itself. The loaders then see a non-null table and
     * reuse its existing length instead of reallocating it.
     */
    private static void clearArray(Object[] data) {
        if (data == null)
            return;
        for (int i = 0; i < data.length; i++)
            data[i] = null;
    }

    // ========== 角色数据表 ==========
    static short[][] roleStats = {
            {0, 0, 5, 1, 3, 0},
            {1, 1, 7, 1, 3, 10},
            {2, 2, 7, 1, 3, 10},
            {3, 3, 9, 2, 4, 20},
            {4, 4, 30, 1, 4, 50},
            {5, 5, 145, 1, 4, 100},
            {6, 6, 200, 1, 5, 150},
            {7, 4, 50, 1, 4, 200},
            {8, 3, 80, 1, 5, 400},
            {9, 4, 100, 1, 4, 600},
            {10, 5, 150, 1, 4, 800},
            {11, 6, 240, 1, 5, 1200},
            {12, 7, 400, 1, 5, 1600},
            {15, 8, 7, 1, 1, 0},
            {16, 9, 7, 1, 1, 0}
    };

    /**
     * Drops the clip and frame data of every sprite. actionScripts and spriteBoxes keep their
     * contents.
     */
    static void clearSpriteData() {
        clearArray(spriteClips);
        clearArray(spritePackedFrames);
        clearArray(spriteFrames);
    }

    static void clearEffectData() {
        clearArray(effectClips);
        clearArray(effectPackedFrames);
        clearArray(effectFrames);
    }

    /**
     * Loads only the sprite ids listed in sel, as decimal strings, reading the pak front to back.
     * Each entry is stored at the slot given by its numeric name. A failure is printed and stops
     * the remaining entries, but names and offsets are still cleared.
     */
    static void loadSprite(String[] sel) {
        DataInputStream in = SpriteRenderer.openResource("/data/sprite.pak");
        try {
            int len = readIndex(in);
            if (spriteClips == null) {
                // The table length is the largest numeric name plus one. For example, names
                // {"2","9","4"} give length 10, so ids can be used directly as slots.
                len = maxIndex(names);
                spriteClips = new byte[len][][];
                spritePackedFrames = new byte[len][][];
                spriteFrames = new byte[len][][][];
                actionScripts = new short[len][][][][];
                spriteBoxes = new short[len][][];
            }
            // skip is how far past the index the stream has already advanced, which is the end
            // offset of the last entry read.
            int skip = 0;
            // The positions come back sorted ascending, because the stream can only move forward.
            int[] si = matchIndices(names, sel);
            for (int i = 0; i < si.length; i++) {
                int seli = si[i];
                int ai = Integer.parseInt(names[seli]);
                // An entry starts where the previous one ends. With offsets {100, 250, 400} and
                // positions {0, 2}: the first entry skips 0 bytes and is read, leaving skip at
                // 100; the second starts at 250, so 150 bytes are skipped.
                int off = (seli == 0) ? 0 : offsets[seli - 1];
                in.skip(off - skip);
                Object[] spdata = readEntryBlock(in);
                spriteClips[ai] = (byte[][]) spdata[0];
                spritePackedFrames[ai] = (byte[][]) spdata[1];
                spriteFrames[ai] = (byte[][][]) spdata[2];
                actionScripts[ai] = (short[][][][]) spdata[4];
                // readActionScript fills roleBoxes while readEntryBlock runs, so the boxes must be
                // taken right here, before the next entry overwrites them.
                spriteBoxes[ai] = roleBoxes;
                roleBoxes = null;
                skip = offsets[seli];
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        names = null;
        offsets = null;
    }

    /**
     * Same selective walk as loadSprite for head.pak, keeping only the 'c' and 'f' blocks of each
     * entry. Errors are swallowed without output.
     */
    static void loadHead(String[] sel) {
        DataInputStream in = SpriteRenderer.openResource("/data/head.pak");
        try {
            int len = readIndex(in);
            if (headClips == null) {
                len = maxIndex(names);
                headClips = new byte[len][][];
                headPackedFrames = new byte[len][][];
            }
            int skip = 0;
            int[] si = matchIndices(names, sel);
            for (int i = 0; i < si.length; i++) {
                int seli = si[i];
                int ai = Integer.parseInt(names[seli]);
                int off = (seli == 0) ? 0 : offsets[seli - 1];
                in.skip(off - skip);
                Object[] hadata = readEntryBlock(in);
                headClips[ai] = (byte[][]) hadata[0];
                headPackedFrames[ai] = (byte[][]) hadata[1];
                skip = offsets[seli];
            }
            in.close();
        } catch (Exception e) {}
        names = null;
        offsets = null;
    }

    /**
     * Reads every entry of effect.pak in index order.
     */
    static void loadEffect() {
        DataInputStream in = SpriteRenderer.openResource("/data/effect.pak");
        try {
            int len = readIndex(in);
            if (effectClips == null) {
                len = maxIndex(names);
                effectClips = new byte[len][][];
                effectPackedFrames = new byte[len][][];
                effectFrames = new byte[len][][][];
            }
            // There is no skipping here, so each readEntryBlock call has to consume exactly one
            // entry for the next one to line up. The 'o' and 's' results are discarded.
            for (int i = 0; i < names.length; i++) {
                Object[] efdata = readEntryBlock(in);
                int ai = Integer.parseInt(names[i]);
                effectClips[ai] = (byte[][]) efdata[0];
                effectPackedFrames[ai] = (byte[][]) efdata[1];
                effectFrames[ai] = (byte[][][]) efdata[2];
            }
            in.close();
        } catch (Exception e) {}
        names = null;
        offsets = null;
    }

    /**
     * Reads db.pak sections back to back, choosing the destination tables by section name.
     */
    static void loadDb() {
        DataInputStream in = SpriteRenderer.openResource("/data/db.pak");
        try {
            readIndex(in);
            // Sections are consumed in index order without using offsets. A name other than
            // "level", "main" or "alt" reads nothing and leaves the stream where it is.
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("level")) {
                    LevelTable.strings = readStrings(in);
                    LevelTable.ints = readInts(in);
                    LevelTable.shortArrays = readRows(in);
                    LevelTable.rows = readRows(in);
                } else if (names[i].equals("main")) {
                    Controller.mainStrings = readStrings(in);
                    Controller.mainInts = readInts(in);
                    Controller.mainShortArrays = readRows(in);
                } else if (names[i].equals("alt")) {
                    Controller.altStrings = readStrings(in);
                    Controller.altInts = readInts(in);
                    Controller.altShortArrays = readRows(in);
                }
            }
            in.close();
        } catch (Exception e) {}
        names = null;
        offsets = null;
    }

    // db.pak 的字符串表、整数表、短整数行表
    static String[] readStrings(DataInputStream in) throws IOException {
        // The count is a signed 16-bit value. Each string is read with readUTF, which expects a
        // 2-byte length prefix followed by modified UTF-8.
        String[] ret = new String[in.readShort()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = in.readUTF();
        }
        return ret;
    }

    static int[] readInts(DataInputStream in) throws IOException {
        // A 16-bit count, then that many 4-byte big-endian ints.
        int[] ret = new int[in.readShort()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = in.readInt();
        }
        return ret;
    }

    static short[][] readRows(DataInputStream in) throws IOException {
        // A 16-bit row count. Each row then has a one-byte signed length, so it holds at most 127
        // shorts.
        short[][] ret = new short[in.readShort()][];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new short[in.readByte()];
            for (int j = 0; j < ret[i].length; j++) {
                ret[i][j] = in.readShort();
            }
        }
        return ret;
    }

    /**
     * Parses a pak header. It first reads a 2-byte marker that must equal 'A', then a 16-bit entry
     * count, then every name, then every end offset. It returns the count, and leaves the stream
     * at the first entry's data. A bad marker returns -1 without touching names or offsets.
     */
    public static int readIndex(DataInputStream in) throws Exception {
        char head = (char) in.readShort();
        if (head != 'A') {
            System.out.println("file format error");
            return -1;
        }
        short len = in.readShort();
        names = new String[len];
        offsets = new int[len];
        for (int i = 0; i < len; i++) {
            // Each name length is a single unsigned byte (0 to 255) followed by that many UTF-8
            // bytes.
            int slen = in.read();
            byte[] data = new byte[slen];
            in.readFully(data);
            names[i] = new String(data, "UTF-8");
        }
        for (int i = 0; i < len; i++) {
            // Offsets are cumulative end positions measured from the end of the index. Entry i
            // therefore spans offsets[i-1] to offsets[i], and entry 0 starts at 0.
            offsets[i] = in.readInt();
        }
        return len;
    }

    /**
     * Returns the largest numeric name plus one: {"3","0","7"} gives 8, and an empty list gives 1.
     * A non-numeric name throws NumberFormatException.
     */
    static int maxIndex(String[] s) {
        int last = 0;
        for (int i = 0; i < s.length; i++) {
            int cur = Integer.parseInt(s[i]);
            if (cur > last) {
                last = cur;
            }
        }
        return ++last;
    }

    /**
     * Returns the index positions whose names equal any requested id numerically, so "07" matches
     * "7". A requested id that is absent adds nothing, and one requested twice adds its position
     * twice.
     */
    static int[] matchIndices(String[] s, String[] sel) {
        Vector v = new Vector();
        for (int i = 0; i < sel.length; i++)
            for (int j = 0; j < s.length; j++)
                if (Integer.parseInt(s[j]) == Integer.parseInt(sel[i])) {
                    // Positions are kept in the Vector as strings and parsed back into ints below.
                    v.addElement(j + "");
                }
        int[] ret = new int[v.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Integer.parseInt(v.elementAt(i).toString());
        }
        Object temp = null;
        // An exchange sort into ascending order. j always runs ahead of i, so the XOR swap never
        // acts on one element with itself.
        for (int i = 0; i < ret.length; i++) {
            for (int j = i + 1; j < ret.length; j++) {
                if (ret[i] > ret[j]) {
                    ret[i] ^= ret[j];
                    ret[j] ^= ret[i];
                    ret[i] ^= ret[j];
                }
            }
        }
        return ret;
    }

    /**
     * Reads the index, then skips forward to the entry whose name matches exactly, returning its
     * byte length. It returns -1 if the name is absent or any exception occurs. Unlike the
     * loaders, it leaves names and offsets set.
     */
    public static int seekEntry(DataInputStream in, String name) {
        try {
            int len = readIndex(in);
            int seli = -1, si = -1;
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name)) {
                    seli = i;
                    break;
                }
            if (seli == -1)
                return -1;
            // With offsets {40, 90, 150} and the name at position 1, the entry starts at 40 and
            // ends at 90. The call skips 40 bytes and returns 50.
            si = (seli == 0) ? 0 : offsets[seli - 1];
            int end = offsets[seli];
            int slen = end - si;
            in.skip(si);
            return slen;
        } catch (Exception e) {
        }
        return -1;
    }

    /*
     * [0]帧序列('c')
     * [1]帧动画('f')
     * [2]动作图块('m')
     * [3]'o' 块，与 'c' 同格式
     * [4]动作脚本('s')
     */
    public static Object[] readEntryBlock(DataInputStream in) throws Exception {
        // A one-byte block count, then each block as a 2-byte tag followed by its payload. Slots
        // for tags that never appear stay null, and a repeated tag overwrites the earlier result.
        byte size = in.readByte();
        Object[] ret = new Object[5];
        for (int i = 0; i < size; i++) {
            // Only the five tags below have a payload reader; any other tag reads nothing more.
            char key = in.readChar();
            switch (key) {
                case 'c':
                    ret[0] = readClipData(in);
                    break;
                case 'f':
                    ret[1] = readFrameData(in);
                    break;
                case 'm':
                    ret[2] = readMotionData(in);
                    break;
                case 'o':
                    ret[3] = readClipData(in);
                    break;
                case 's':
                    ret[4] = readActionScript(in);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * A 16-bit count of fixed 4-byte records. Read errors are printed rather than thrown, so the
     * caller gets a partly filled array, or null if the count itself failed.
     */
    static byte[][] readClipData(DataInputStream in) {
        byte[][] ret = null;
        int i,j;
        try {
            short len = in.readShort();
            ret = new byte[len][4];
            for (i = 0; i < len; i++)
                for (j = 0; j < 4; j++) {
                    ret[i][j] = in.readByte();
                }
        } catch (Exception e) {
            System.out.println("read ClipData error!");
            e.printStackTrace();
        }
        return ret;
    }

    static byte[][] readFrameData(DataInputStream in) {
        byte[][] ret = null;
        try {
            byte len = in.readByte();
            ret = new byte[len][];
            for (int i = 0; i < len; i++) {
                /* 每帧 (n-4)*5+4 字节 */
                int count = (in.readByte() - 4) * 5 + 4;
                // The length byte itself is not stored. For example, a header byte of 6 gives
                // (6-4)*5+4 = 14 data bytes, and a header byte of 4 gives just 4.
                ret[i] = new byte[count];
                for (int j = 0; j < count; j++) {
                    ret[i][j] = in.readByte();
                }
            }
        } catch (Exception e) {
            System.out.println("read frameData error!");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each motion record is an action id byte and a row count, followed by rows of 7 bytes each.
     */
    static byte[][][] readMotionData(DataInputStream in) {
        byte[][][] ret = null;
        int i, j, k;
        try {
            byte len = in.readByte();
            // There are always 38 slots, indexed by action id. Ids not present stay null, and an
            // id of 38 or more raises an exception that is caught here.
            ret = new byte[38][][];
            for (i = 0; i < len; i++) {
                byte dlen = in.readByte();
                byte llen = in.readByte();
                ret[dlen] = new byte[llen][7];
                for (j = 0; j < llen; j++)
                    for (k = 0; k < 7; k++) {
                        ret[dlen][j][k] = in.readByte();
                    }
            }
        } catch (Exception e) {
            System.out.println("read motionData error!");
            e.printStackTrace();
        }
        return ret;
    }

    static short[][] shortTable;

    /**
     * Finds the named entry in a pak-style file via seekEntry and reads it as rows of shorts, each
     * row prefixed by a one-byte length. It returns null if the file cannot be opened or the entry
     * is missing. The finally block closes the stream on every path after opening, including the
     * early return.
     */
    static short[][] loadShortTable(String filename, String name) {
        DataInputStream in = SpriteRenderer.openResource(filename);
        if (in == null)
            return null;
        short[][] ret = null;
        try {
            // seekEntry leaves the stream at the entry's first byte. Its returned length is only
            // compared against -1.
            int res = seekEntry(in, name);
            if (res == -1)
                return null;
            short len = in.readShort();
            ret = new short[len][];
            for (int i = 0; i < len; i++) {
                byte mlen = in.readByte();
                ret[i] = new short[mlen];
                for (int j = 0; j < mlen; j++)
                    ret[i][j] = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Reads a headerless grid: a row-count byte, a column-count byte, then rows times columns
     * shorts in row-major order, so 2 and 3 give 6 shorts. It returns null if the file is missing
     * or an IOException occurs.
     */
    static short[][] loadShortGrid(String filename) {
        DataInputStream in = SpriteRenderer.openResource(filename);
        short[][] ret = null;
        try {
            if (in == null)
                return ret;
            byte len = in.readByte();
            byte med = in.readByte();
            ret = new short[len][med];
            int i, j;
            for (i = 0; i < len; i++)
                for (j = 0; j < med; j++) {
                    ret[i][j] = in.readShort();
                }
            in.close();
        } catch (IOException ex) {
            return null;
        }
        return ret;
    }

    /**
     * Same layout as readFrameData, but each unit past the first 4 bytes takes 6 bytes: a header
     * byte of 6 gives (6-4)*6+4 = 16.
     */
    static byte[][] readFrameFile(String filename) {
        DataInputStream in = SpriteRenderer.openResource(filename);
        if (in == null)
            return null;
        byte[][] ret = null;
        try {
            byte len = in.readByte();
            ret = new byte[len][];
            for (int i = 0; i < len; i++) {
                int count = (in.readByte() - 4) * 6 + 4;
                ret[i] = new byte[count];
                for (int j = 0; j < count; j++) {
                    ret[i][j] = in.readByte();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("read " + filename + " error!");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Length of roleClips when it is first allocated.
     */
    static int ROLE_COUNT = 5;

    /**
     * Reads each roleClip.pak entry as a single clip-data block, storing it by index position
     * rather than by name. An index with more than ROLE_COUNT entries throws out of bounds, and
     * that exception is swallowed.
     */
    static void loadRoleClips() {
        DataInputStream in = SpriteRenderer.openResource("/data/roleClip.pak");
        try {
            int len = readIndex(in);
            if (roleClips == null)
                roleClips = new byte[ROLE_COUNT][][];
            for (int i = 0; i < names.length; i++) {
                roleClips[i] = readClipData(in);
            }
            in.close();
        } catch (Exception e) {}
        names = null;
        offsets = null;
        // Runs even if the pak read failed, so roleFrames is refreshed independently of roleClips.
        roleFrames = readFrameFile("/data/roleFrame.dat");
    }

    /**
     * Parses an 's' block. It starts with an 'A' marker, an origin (xStart, yStart), two ignored
     * shorts, and four boxes. Then come actions, each holding groups of commands, followed by
     * three trailing shorts. On a bad marker or any error it returns null, and roleBoxes may be
     * partly written.
     */
    static short[][][][] readActionScript(DataInputStream in) {
        int i, j, k, m;
        try {
            char key = in.readChar();
            if (key != 'A') {
                System.out.println("错误的数据格式");
                return null;
            }
            short xStart = in.readShort();
            short yStart = in.readShort();
            in.readShort();
            in.readShort();
            short adjust;
            // Each box is shifted by the origin: x minus xStart, and y minus (yStart minus the
            // fourth value). For example, origin (10, 20) and box {15, 30, 8, 12} become {5, 22,
            // 8, 12}.
            roleBoxes = new short[4][4];
            for (i = 0; i < roleBoxes.length; i++) {
                for (j = 0; j < roleBoxes[i].length; j++)
                    roleBoxes[i][j] = in.readShort();
                roleBoxes[i][0] -= xStart;
                adjust = roleBoxes[i][3];
                roleBoxes[i][1] -= yStart - adjust;
            }
            byte len = in.readByte();
            // There are 38 slots indexed by the action id byte; ids not in the block stay null.
            short[][][][] ret = new short[38][][][];
            for (i = 0; i < len; i++) {
                byte ilen = in.readByte();
                byte olen = in.readByte();
                ret[ilen] = new short[olen][][];
                for (j = 0; j < olen; j++) {
                    short aslen = in.readShort();
                    // A group with no commands leaves its slot null instead of holding an empty
                    // array.
                    if (aslen == 0)
                        continue;
                    ret[ilen][j] = new short[aslen][];
                    for (k = 0; k < aslen; k++) {
                        short scriptLen = in.readShort();
                        ret[ilen][j][k] = new short[scriptLen];
                        for (m = 0; m < scriptLen; m++) {
                            short scriptValue = in.readShort();
                            // Element 0 is the command code and is kept raw. Every later element
                            // goes through ValueDecoder.decodeValue before being stored.
                            ret[ilen][j][k][m] = (short) ((m == 0 ? scriptValue : ValueDecoder.decodeValue(scriptValue)));
                        }
                        // Commands with codes 0 to 2 are shifted the same way as the boxes, using
                        // the already decoded values. Elements 1 and 2 change and element 4 is the
                        // adjustment: with origin (10, 20), the command {1, 14, 25, 0, 5} becomes
                        // {1, 4, 10, 0, 5}.
                        switch (ret[ilen][j][k][0]) {
                            case 0:
                            case 1:
                            case 2:
                                ret[ilen][j][k][1] -= xStart;
                                adjust = ret[ilen][j][k][4];
                                ret[ilen][j][k][2] -= yStart - adjust;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // These three trailing shorts are read only to move the stream past the block.
            in.readShort();
            in.readShort();
            in.readShort();
            return ret;
        } catch (Exception e) {
            System.out.println("动作脚本载入错误!");
            return null;
        }
    }

    /**
     * Four ammo counters that resetState zeroes.
     */
    static byte[] weaponAmmo = new byte[4];
    static int carriedHp = 0;

}

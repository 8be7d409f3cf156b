/*
 * Keeps short-lived animated effects as int records in one shared Vector. spawn and spawnEffect
 * append records, update advances each record by one frame through step and drops finished ones,
 * and draw queues each visible record's current row through SpriteRenderer. Both step and draw get
 * their motion rows from PakLoader.effectFrames through motionRows, which falls back to motion 0,
 * so a record whose type has no frame data is removed on the next update. A record first waits out
 * its delay, then runs its life and row timers, and ends when its life reaches zero or its
 * positive loop count runs out.
 */
import java.util.Vector;

// 短暂的动画特效（击中火花等）：数据来自 effect.pak，每帧由 GameMain 调用 update() 和 draw()。
public final class EffectSpawner {

    // 特效图片组：/img/3/<type>.png
    static final int IMAGE_SET = 3;

    // 特效记录 int[] 的下标
    static final int E_X = 0;
    static final int E_Y = 1;
    static final int E_TYPE = 2;
    static final int E_FLIP = 3;
    static final int E_DEPTH = 4;
    static final int E_LOOPS = 5;   // 剩余播放次数，<=0 表示一直循环（直到 removeType/clearEffects）
    static final int E_MOTION = 6;  // effectFrames[type] 里的动作号
    static final int E_DELAY = 7;   // 出现前等待的帧数
    static final int E_LIFE = 8;    // 剩余寿命（帧），<=0 表示不限
    static final int E_ROW = 9;     // 当前动作行
    static final int E_TICK = 10;   // 当前行已显示的帧数
    static final int E_SIZE = 11;

    // 存活的特效（int[E_SIZE] 记录）
    static Vector effects = new Vector();

    // 播放一次的特效
    static void spawn(int x, int y, int type, int flip, int depth) {
        // A loop count of 1 ends the effect the first time its row index wraps past the last row;
        // motion 0, no delay and no life limit.
        spawnEffect(x, y, type, flip, depth, 1, 0, 0, 0);
    }

    // 脚本命令 3 / 12：loops 次数（0 = 循环），motion 动作号，delay 延迟帧数，life 寿命帧数（0 = 不限）
    static void spawnEffect(int x, int y, int type, int flip, int depth, int loops, int motion, int delay, int life) {
        int[] e = new int[E_SIZE];
        e[E_X] = x;
        e[E_Y] = y;
        e[E_TYPE] = type;
        // Stored as 0 or 1 so draw can test it and toggle only bit 0 of the row's transform.
        e[E_FLIP] = flip != 0 ? 1 : 0;
        e[E_DEPTH] = depth;
        e[E_LOOPS] = loops;
        e[E_MOTION] = motion;
        e[E_DELAY] = delay;
        e[E_LIFE] = life;
        effects.addElement(e);
    }

    // 去掉所有该类型的特效
    static void removeType(int type) {
        // Walks backwards so removeElementAt never shifts an element that is still to be checked;
        // a forward walk would skip the element after each removal.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((int[]) effects.elementAt(i))[E_TYPE] == type) {
                effects.removeElementAt(i);
            }
        }
    }

    static void clearEffects() {
        effects.removeAllElements();
    }

    // 每个特效前进一帧，播完或缺数据的去掉
    static void update() {
        // Same backward walk as removeType; step changes the record in place and returns false
        // when it should go.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (!step((int[]) effects.elementAt(i))) {
                effects.removeElementAt(i);
            }
        }
    }

    private static boolean step(int[] e) {
        byte[][] rows = motionRows(e);
        // No motion rows for this type and motion, not even motion 0: the record is dropped.
        if (rows == null) {
            return false;
        }
        // Delay frames use up neither life nor row time, so the delay only postpones the whole
        // animation.
        if (e[E_DELAY] > 0) {
            e[E_DELAY]--;
            return true;
        }
        // Life counts down before the row advances: with life 3 the third non-delayed step returns
        // false, so the row advances only twice.
        if (e[E_LIFE] > 0 && --e[E_LIFE] == 0) {
            return false;
        }
        // Resets an out-of-range row index, which can happen when the motion fell back to motion 0
        // with fewer rows.
        if (e[E_ROW] >= rows.length) {
            e[E_ROW] = 0;
        }
        e[E_TICK]++;
        // Hidden rows still take time: row[2] = -3 gives duration 3, so the row advances on the
        // third tick.
        if (e[E_TICK] >= duration(rows[e[E_ROW]])) {
            e[E_TICK] = 0;
            e[E_ROW]++;
            if (e[E_ROW] >= rows.length) {
                e[E_ROW] = 0;
                // With loops 2, the first wrap leaves 1 and the second wrap removes the record; a
                // loop count of 0 or less never ends the effect here.
                if (e[E_LOOPS] > 0 && --e[E_LOOPS] == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // 行 [2] = 持续帧数，负数表示该帧隐藏
    private static int duration(byte[] row) {
        // A missing or short row lasts one frame, so the animation never stalls.
        if (row == null || row.length < 3) {
            return 1;
        }
        int d = Math.abs(row[2]);
        // A zero duration also counts as one frame.
        return d == 0 ? 1 : d;
    }

    // 把每个特效放进绘制队列
    static void draw() {
        for (int i = 0; i < effects.size(); i++) {
            int[] e = (int[]) effects.elementAt(i);
            // Effects still in their delay are not drawn.
            if (e[E_DELAY] > 0) {
                continue;
            }
            byte[][] rows = motionRows(e);
            if (rows == null || e[E_ROW] >= rows.length) {
                continue;
            }
            byte[] row = rows[e[E_ROW]];
            // The row needs six bytes: frame, transform, duration, right and left x offsets, y
            // offset; a negative duration hides this row.
            if (row == null || row.length < 6 || row[2] < 0) {
                continue;
            }
            int type = e[E_TYPE];
            boolean flip = e[E_FLIP] != 0;
            int frame = row[0];
            // Flipping XORs bit 0 of the row's transform code, so an already mirrored row becomes
            // unmirrored.
            int trans = flip ? (row[1] ^ 1) : row[1];
            // A flipped effect takes its x offset from row[4] instead of row[3]; the y offset is
            // always row[5].
            int x = e[E_X] - (flip ? row[4] : row[3]);
            int y = e[E_Y] - row[5];
            byte[][] frames = entry(PakLoader.effectPackedFrames, type);
            byte[][] clips = entry(PakLoader.effectClips, type);
            // Packed frames take priority; without them the frame number picks a single clip
            // rectangle, drawn with only the mirror bit.
            if (frames != null) {
                SpriteRenderer.queuePackedFrame(IMAGE_SET, type, frames, clips, x, y, frame, trans, (byte) 2, e[E_DEPTH]);
            } else if (clips != null && frame >= 0 && frame < clips.length) {
                SpriteRenderer.queueImageBytes(IMAGE_SET, type, x, y, clips[frame], (byte) 2, (byte) (trans & 1), e[E_DEPTH]);
            }
        }
    }

    // effectFrames[type][motion]，缺失时退回动作 0；都没有则为 null
    private static byte[][] motionRows(int[] e) {
        byte[][][] motions = null;
        int type = e[E_TYPE];
        if (PakLoader.effectFrames != null && type >= 0 && type < PakLoader.effectFrames.length) {
            motions = PakLoader.effectFrames[type];
        }
        if (motions == null) {
            return null;
        }
        byte[][] rows = null;
        int m = e[E_MOTION];
        if (m >= 0 && m < motions.length) {
            rows = motions[m];
        }
        // An unknown motion number falls back to motion 0; an empty row set counts as missing.
        if (rows == null && motions.length > 0) {
            rows = motions[0];
        }
        return (rows == null || rows.length == 0) ? null : rows;
    }

    private static byte[][] entry(byte[][][] table, int type) {
        // Bounds-checked lookup; a missing table or type gives null.
        if (table == null || type < 0 || type >= table.length) {
            return null;
        }
        return table[type];
    }
}

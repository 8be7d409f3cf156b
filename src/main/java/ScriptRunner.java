/*
 * Interprets one scripted event. A flat list of command rows is built into a tree of step Vectors,
 * a trigger decides when the event starts, and each runStep call advances the tree by one tick
 * until it finishes. Every tree level begins with three strings for its mode, completion state and
 * current index, followed by step rows and nested block Vectors; each step row is the original
 * command prefixed with a status and the string-pool index of its path label. Commands either
 * finish at once and report completion through advanceTo with that label index, or hand the index
 * to another object and wait. Static fields hold one NPC snapshot and one pending teleport shared
 * by every runner.
 */
import java.util.Vector;

public class ScriptRunner {

    static final byte RESULT_NONE = 0;
    static final byte RESULT_FLAG = 1;
    static final byte RESULT_SET = 2;
    static final byte RESULT_TOGGLE = 3;
    static final byte STEP_END = 9;
    static final byte STEP_JUMP = 10;

    /**
     * Opening and closing opcodes of four block kinds that buildSteps and advanceStep recognise:
     * 255/254 form a conditional block, 253/252 a loop, 251/250 a plain sequence, and 249/248 a
     * block whose body steps all run each tick.
     */
    static final short BLOCK_A_OPEN = 0xFF;  // 255
    static final short BLOCK_A_CLOSE = 0xFE;  // 254
    static final short BLOCK_B_OPEN = 0xFD;  // 253
    static final short BLOCK_B_CLOSE = 0xFC;  // 252
    static final short BLOCK_C_OPEN = 0xFB;  // 251
    static final short BLOCK_C_CLOSE = 0xFA;  // 250
    static final short BLOCK_D_OPEN = 0xF9;  // 249
    static final short BLOCK_D_CLOSE = 0xF8;  // 248
    /**
     * Reaching this row in a sequential level jumps to that level's last row and completes it;
     * inside a 255 block it also separates the true branch from the false branch.
     */
    static final short CMD_MARK = 0xF7;  // 247

    static final short CMD_RETURN = 0x01;   // 1
    static final short CMD_LABEL = 0x02;   // 2

    static final short CMD_MOVE_ACTOR = 0x03;   // 3
    static final short CMD_SHOW_TEXT = 0x04;   // 4
    static final short CMD_PLAY_SOUND = 0x05;   // 5
    static final short CMD_WAIT = 0x06;   //6
    static final short CMD_SET_FLAG = 0x07;   //7
    static final short CMD_SET_VAR = 0x08;   //8
    static final short CMD_SET_MODE = 0x09;   //9
    static final short CMD_SET_SPEED = 0x0A;   //10
    static final short CMD_SPAWN = 0x0B;   //11
    static final short CMD_SPAWN_MANY = 0x0C;   //12
    static final short CMD_CHANGE_SPRITE = 0x0D;   //13
    static final short CMD_CLEAR_SPRITE = 0x0E;   //14
    static final short CMD_PLAY_ANIM = 0x0F;   //15
    static final short CMD_STOP_ANIM = 0x10;   //16

    static final short CMD_SET_CAMERA_LIMIT_UNUSED_32 = 0x20;  // 32
    static final short CMD_SET_UNUSED_33 = 0x21;  // 33

    static final short CMD_SET_UNUSED_40 = 0x28;  // 40
    static final short CMD_SET_DIRTY = 0x35;  //53
    static final short CMD_SET_AUTO = 0x37;  //55
    static final short CMD_CHECK_ITEM = 0x38;  //56
    static final short CMD_SET_LOCK = 0x3A;  //58
    static final short CMD_SET_OVERLAY = 0x3D;  //61
    static final short CMD_SET_BLOCK = 0x86;  //134
    static final short CMD_LOAD_MAP = 0x40;  //64
    static final short CMD_SET_TILE = 0x41;  //65
    static final short CMD_CLEAR_TILE = 0x42;  //66
    static final short CMD_SET_LAYER = 0x43;  //67
    static final short CMD_SET_ALPHA = 0x44;  //68
    static final short CMD_FADE = 0x45;  //69
    static final short CMD_SHAKE = 0x46;  //70
    static final short CMD_SET_COLOR = 0x47;  //71
    static final short CMD_SET_SCALE = 0x48;  //72
    static final short CMD_SET_ROTATE = 0x49;  //73
    static final short CMD_SET_ORDER = 0x4A;  //74
    static final short CMD_SET_PRIORITY = 0x4B;
    static final short CMD_SET_GROUP = 0x4C;  //76
    static final short CMD_SET_HIDDEN = 0x4D;  //77
    static final short CMD_SET_SOLID = 0x4E;
    static final short CMD_SET_TRIGGER = 0x4F;

    static final short CMD_SET_EVENT = 0x50;  //80
    static final short CMD_SET_SCRIPT = 0x51; //81
    static final short CMD_SET_TIMER = 0x52;
    static final short CMD_SET_COUNTER = 0x53;
    static final short CMD_SET_RANDOM = 0x54;
    static final short CMD_SET_CHOICE = 0x55; //85
    static final short CMD_SET_MENU = 0x56; //86
    static final short CMD_SET_SAVE = 0x57;
    static final short CMD_SET_LOAD = 0x58;
    static final short CMD_SET_QUEST = 0x59;

    static final short CMD_SET_BOSS = 0x60;   //96
    static final short CMD_SET_ENEMY = 0x61;    //97
    static final short CMD_SET_NPC = 0x62;   //98
    static final short CMD_SET_ITEM = 0x63;   //99
    static final short CMD_SET_SHOP = 0x64;  //100
    static final short CMD_SET_BANK = 0x65;  //101
    static final short CMD_SET_MUSIC = 0x66;  //102
    static final short CMD_SET_CAMERA_FOLLOW = 0x67;  //103
    static final short CMD_SET_CAMERA_LIMIT = 0x68;     //104
    static final short CMD_SET_WEATHER = 0x69;   //105
    static final short CMD_SET_LIGHT = 0x6A;   //106
    static final short CMD_SET_FOG = 0x6B;   //107
    static final short CMD_SET_TIME_OF_DAY = 0x6C;   //108
    static final short CMD_SET_SKY = 0x6D;   //109
    static final short CMD_SET_WIND = 0x6E;   //110
    static final short CMD_SET_RAIN = 0x6F;   //111
    static final short CMD_SET_SNOW = 0x70;   //112
    static final short CMD_SET_SHADOW = 0x71;   //113
    static final short CMD_SET_REFLECT = 0x72;  //114
    static final short CMD_SET_PARTICLE = 0x73; //115
    static final short CMD_SET_EMITTER = 0x74;    //116
    static final short CMD_SET_SOUNDBANK = 0x75;   //117

    static final short CMD_SET_TEXT_SPEED = 0x76;   //118
    static final short CMD_SET_PORTRAIT = 0x77;   //119
    static final short CMD_SET_NAMEPLATE = 0x78;   //120
    static final short CMD_SET_BORDER = 0x80;  //128
    static final short CMD_SET_BACKDROP = 0x81;  //129

    /**
     * Selects which Controller tables argument values are decoded against: 0 is the main set and 1
     * the alternate set; any other value makes the table getters return null.
     */
    byte tableSet;
    static final byte TABLE_PRIMARY = 0;
    static final byte TABLE_SECONDARY = 1;
    static final byte STATE_PENDING = 0;
    static final byte STATE_RUNNING = 1;
    static final byte STATE_DONE = 2;
    /**
     * Path labels of all steps, indexed by the short at element 1 of each step row; a label such
     * as "|5|4" means element 4 of the Vector found at element 5 of the root.
     */
    Vector stringPool = new Vector();
    static final int MODE_SINGLE = 0;
    static final int MODE_MULTI = 1;
    /**
     * Root of the step tree built by initSteps; it uses mode 1, so its elements run one after
     * another.
     */
    private Vector steps = new Vector();
    public String label;
    /**
     * Slot in ValueDecoder.eventStates; the event is eligible to run only while this is negative
     * or that slot holds 0.
     */
    public int eventStateIndex;
    static int lastValue;
    /**
     * Raw command row read by loadCommand and dropped afterwards.
     */
    short[] args;
    /**
     * Set by command 96; runStep checks it right after advancing and ends the event in the same
     * tick.
     */
    boolean endRequested = false;
    /**
     * Scene id and hero state captured when the event triggers; the state is put back at the end
     * only if the scene id is unchanged.
     */
    int savedSceneId;
    byte savedState;
    /**
     * Index in GameMain.npcs of the NPC snapshotted by a sprite trigger without the action key, or
     * -1 when there is none; because it is static, only one snapshot exists for all runners.
     */
    static byte stashedIndex = -1;
    /**
     * Snapshot fields written by saveState and written back by restoreState.
     */
    static byte savedAiMode = 0;
    static int savedFrameTick = 0;
    static byte savedFrameTimer = 0;
    static byte savedNpcState;
    static byte savedNextState;
    static int savedFacing;
    static int savedFacingIndex;
    static int savedDesiredDir;
    static int savedNextDir;
    public static final int DIR_NONE = -1;
    public static final int DIR_UP = 0;
    public static final int DIR_RIGHT = 1;
    public static final int DIR_DOWN = 2;
    public static final int DIR_LEFT = 3;
    public static final int DIR_ANY = 4;
    /**
     * Trigger kind set by parseArea: 0 area, 1 sprite, 2 immediate, 3 area probed ahead of the
     * hero, 4 expression, and -1 for a kind that never fires.
     */
    private int triggerType;
    private int[] spriteIds;
    private int[] areaRect;
    private String expression;
    boolean triggered;
    /**
     * Starts true, so an area trigger first waits for the probe point to leave the rectangle;
     * entering it again is what fires the event.
     */
    boolean insideArea = true;
    /**
     * When true, area and sprite triggers also require GameCanvas.actionKeyDown.
     */
    public boolean needsActionKey;
    static final short SLOT_OFFSET_A = 3;
    static final short SLOT_OFFSET_B = 4;
    static final short SLOT_OFFSET_C = 5;
    static final short SLOT_OFFSET_D = 6;
    static final short SLOT_OFFSET_E = 7;
    static final short SLOT_OFFSET_F = 8;
    static final short SLOT_OFFSET_G = 9;
    static final short SLOT_OFFSET_H = 10;
    /**
     * Destination stored by setTeleport and applied by command 96 while teleportPending is set.
     */
    static int teleportFacing;
    static int teleportX;
    static int teleportY;
    static int teleportDir;
    static boolean teleportPending;

    /**
     * Opcodes are compared as signed short values; the block markers 247 to 255 are positive in a
     * short, so no masking is needed.
     */
    int rawValue(short s) {
        return s;
    }

    /**
     * Keeps only the low byte, so (short) -1 gives 255 and 300 gives 44.
     */
    int unsignedValue(short s) {
        return s & 255;
    }

    /**
     * Returns the string table that matches tableSet, or null for any value other than 0 or 1;
     * intTable and shortTable follow the same rule.
     */
    String[] stringTable() {
        switch (tableSet) {
            case 0:
                return Controller.mainStrings;
            case 1:
                return Controller.altStrings;
            default:
                return null;
        }
    }

    int[] intTable() {
        switch (tableSet) {
            case 0:
                return Controller.mainInts;
            case 1:
                return Controller.altInts;
            default:
                return null;
        }
    }

    short[][] shortTable() {
        switch (tableSet) {
            case 0:
                return Controller.mainShortArrays;
            case 1:
                return Controller.altShortArrays;
            default:
                return null;
        }
    }

    /**
     * Decodes an argument short into an int through ValueDecoder using the current tables; the
     * three readers below decode the same kind of argument as a flag, a string or a short array.
     */
    int lookupValue(short s) {
        return ValueDecoder.lookupInt(s, stringTable(), intTable());
    }

    boolean readFlag(short s) {
        return ValueDecoder.lookupFlag(s, stringTable());
    }

    String readString(short s) {
        return ValueDecoder.lookupString(s, stringTable());
    }

    short[] readShortArray(short s) {
        return ValueDecoder.lookupShorts(s, shortTable());
    }

    /**
     * Builds the root as a mode 1 sequence over every row with an empty path prefix, so top-level
     * labels read "|3", "|4" and so on, matching each row's index in the root Vector.
     */
    public void initSteps(short[][] sArr) {
        this.steps = buildSteps(sArr, 0, sArr.length, "", 1);
    }

    /**
     * Reads the event header from args: index 1 is the event state slot, 2 the trigger text and 3
     * the action-key flag. needsActionKey is assigned after parseArea, so the args[3] flag
     * overrides the false that parseArea sets for sprite triggers.
     */
    public void loadCommand() {
        this.eventStateIndex = lookupValue(this.args[1]);
        parseArea(readString(this.args[2]));
        this.needsActionKey = readFlag(this.args[3]);
        this.args = null;
    }

    /**
     * Called once per tick. While the event is eligible it polls the trigger; on the tick it
     * fires, input is blocked, the scene id and hero state are saved, the hero is reset and the
     * special attack is cleared. Each triggered tick then advances the tree once.
     */
    public void runStep() {
        if (this.eventStateIndex < 0 || ValueDecoder.eventStates[this.eventStateIndex] == 0) {
            if (!this.triggered) {
                checkTrigger();
                if (this.triggered) {
                    Controller.inputReady = false;
                    this.savedSceneId = GMIDlet.sceneId;
                    this.savedState = GameMain.npcs[GameMain.currentNpc].state;
                    resetHeroState();
                    Role.specialAttackActive = false;
                }
            }
            if (this.triggered) {
                advanceStep(this.steps);
                if (this.endRequested || ValueDecoder.parseInt((String) this.steps.elementAt(1)) == 2) {
                    // The tree is reset only if the event is still eligible, so an event whose
                    // slot was set to a nonzero value stays complete and does not run again.
                    if (this.eventStateIndex < 0 || ValueDecoder.eventStates[this.eventStateIndex] == 0) {
                        resetVector(this.steps);
                    }
                    restoreState();
                    this.triggered = false;
                    this.endRequested = false;
                    Controller.inputReady = true;
                    // The saved hero state is put back only if no scene change happened during the
                    // event.
                    if (GMIDlet.sceneId == this.savedSceneId) {
                        GameMain.npcs[GameMain.currentNpc].setState(this.savedState);
                    }
                }
            }
        }
    }

    /**
     * Copies the NPC's AI, animation and direction fields into the shared static snapshot, then
     * prepares the NPC through initState; a second call before restoreState overwrites the first
     * snapshot.
     */
    public static void saveState(Role npc) {
        savedAiMode = npc.aiMode;
        savedFrameTick = npc.frameTick;
        savedFrameTimer = npc.frameTimer;
        savedNpcState = npc.state;
        savedNextState = npc.nextState;
        savedFacing = npc.facing;
        savedFacingIndex = npc.facingIndex;
        savedDesiredDir = npc.desiredDir;
        savedNextDir = npc.nextDir;
        initState(npc);
    }

    /**
     * Always sets aiMode to 0, but changes state and direction only for state -1 or -2: the NPC
     * becomes idle (-1), with every direction field set opposite to the current hero's facing.
     */
    public static void initState(Role npc) {
        npc.aiMode = 0;
        int facing = oppositeDir(GameMain.npcs[GameMain.currentNpc].facing);
        if (npc.state == -1 || npc.state == -2) {
            npc.state = -1;
            npc.nextState = -1;
            npc.frameTimer = 0;
            npc.frameTick = 0;
            npc.desiredDir = facing;
            npc.nextDir = facing;
            npc.facingIndex = facing;
            npc.facing = facing;
        }
    }

    /**
     * Flips bit 1 of a direction, which swaps 0 with 2 and 1 with 3 under the DIR_ constants; for
     * example 1 ^ 2 = 3, so right becomes left.
     */
    static int oppositeDir(int i) {
        return i ^ 2;
    }

    /**
     * Writes the snapshot back into the stashed NPC. aiMode is always restored, but the other
     * fields only if the NPC is still idle (-1), so a state the script set itself is kept.
     * stashedIndex is then cleared.
     */
    private void restoreState() {
        if (stashedIndex != -1) {
            Role npc = GameMain.npcs[stashedIndex];
            npc.aiMode = savedAiMode;
            if (npc.state == -1) {
                npc.state = savedNpcState;
                npc.nextState = savedNextState;
                npc.frameTick = savedFrameTick;
                npc.frameTimer = savedFrameTimer;
                npc.facing = savedFacing;
                npc.facingIndex = savedFacingIndex;
                npc.desiredDir = savedDesiredDir;
                npc.nextDir = savedNextDir;
            }
            stashedIndex = -1;
        }
    }

    /**
     * Skips everything up to the first space (the whole text if there is none), splits the rest on
     * commas and picks the trigger kind from the first field. Example: "x area,10,20,32,16" gives
     * type 0 with areaRect {9, 20, 32, 16}, because the x value is lowered by 1. An unrecognised
     * keyword gives -1, which checkTrigger ignores.
     */
    private void parseArea(String str) {
        String[] split = ValueDecoder.split(str.substring(str.indexOf(' ') + 1, str.length()), ",");
        String str2 = split[0];
        if (str2.equals("area")) {
            this.triggerType = 0;
            this.areaRect = new int[]{ValueDecoder.parseInt(split[1]) - 1, ValueDecoder.parseInt(split[2]), ValueDecoder.parseInt(split[3]), ValueDecoder.parseInt(split[4])};
        } else if (str2.equals("nextArea")) {
            this.triggerType = 3;
            this.areaRect = new int[]{ValueDecoder.parseInt(split[1]) - 1, ValueDecoder.parseInt(split[2]), ValueDecoder.parseInt(split[3]), ValueDecoder.parseInt(split[4])};
        } else if (str2.equals("sprite")) {
            // Every field after the keyword is an index into GameMain.npcs.
            this.spriteIds = new int[(split.length - 1)];
            for (int i = 0; i < this.spriteIds.length; i++) {
                this.spriteIds[i] = ValueDecoder.parseInt(split[i + 1]);
            }
            this.triggerType = 1;
            this.needsActionKey = false;
        } else if (str2.equals("null")) {
            this.triggerType = 2;
        } else if (str2.equals("expression")) {
            this.triggerType = 4;
            this.expression = split[1];
        } else {
            this.triggerType = -1;
        }
    }

    /**
     * Sets triggered when this event's condition is met, and does nothing while
     * Controller.inputReady is false. The probe point is built from the current hero's posX +
     * width/2 and posY - height/2.
     */
    private void checkTrigger() {
        if (!Controller.inputReady) {
            return;
        }
        short s = GameMain.npcs[GameMain.currentNpc].width;
        short s2 = GameMain.npcs[GameMain.currentNpc].height;
        int i = GameMain.npcs[GameMain.currentNpc].posX + (s / 2);
        int i2 = GameMain.npcs[GameMain.currentNpc].posY - (s2 / 2);
        // sprite and next-area triggers probe the tile in front of the player
        if (this.triggerType == 1 || this.triggerType == 3) {
            // Moves the probe by half the hero's size plus 8 pixels in the facing direction; for
            // example, facing 1 with width 16 moves it 16 pixels to the right.
            switch (GameMain.npcs[GameMain.currentNpc].facing) {
                case 0:
                    i2 += (-s2) / 2 - 8;
                    break;
                case 1:
                    i += s / 2 + 8;
                    break;
                case 2:
                    i2 += s2 / 2 + 8;
                    break;
                case 3:
                    i += (-s) / 2 - 8;
                    break;
                default:
                    break;
            }
        }
        switch (this.triggerType) {
            case 0:
            case 3:
                if (this.areaRect == null) {
                    return;
                }
                // While still marked inside, leaving the rectangle only clears the mark; nothing
                // fires until the point enters again.
                if (this.insideArea) {
                    if (!SpriteRenderer.rectsIntersect(i, i2, 0, 0, this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3])) {
                        this.insideArea = false;
                    }
                    return;
                }
                if (SpriteRenderer.rectsIntersect(i, i2, 0, 0, this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3])) {
                    // Without the action key the mark is set again, so the hero must leave before
                    // the trigger can fire again; with the key, insideArea stays false, so each
                    // press inside fires it again.
                    if (!this.needsActionKey) {
                        this.insideArea = true;
                        this.triggered = true;
                        return;
                    }
                    if (GameCanvas.actionKeyDown) {
                        this.triggered = true;
                    }
                }
                return;
            case 1:
                if (this.spriteIds == null) {
                    return;
                }
                Role npc;
                // Key-activated sprite triggers test a 16x16 box, starting half the hero's width
                // left of the probe, against each NPC rectangle widened by 30 on both sides and
                // extended 30 in height. The first visible match fires the event and forces NPC 0
                // to idle.
                if (this.needsActionKey) {
                    if (!GameCanvas.actionKeyDown) {
                        return;
                    }
                    for (int i7 = 0; i7 < this.spriteIds.length; i7++) {
                        npc = GameMain.npcs[this.spriteIds[i7]];
                        boolean intersect = SpriteRenderer.rectsIntersect(i - (s / 2), i2, 16, 16, npc.posX - 30, npc.posY, npc.width + 60, npc.height + 30);
                        if (GameMain.npcs[this.spriteIds[i7]].visible && intersect) {
                            System.out.println("\u7cbe\u7075\u4e8b\u4ef6\u89e6\u53d1");
                            this.triggered = true;
                            GameMain.npcs[0].frameTick = 0;
                            GameMain.npcs[0].setState(-1);
                            return;
                        }
                    }
                    return;
                }
                // Without the key, the probe point is tested against each NPC rectangle shifted by
                // 16 and enlarged by 32 in both dimensions. On the first visible match that NPC is
                // stashed and snapshotted, so restoreState can undo saveState's changes when the
                // event ends.
                for (int i8 = 0; i8 < this.spriteIds.length; i8++) {
                    npc = GameMain.npcs[this.spriteIds[i8]];
                    if (npc.visible && SpriteRenderer.rectsIntersect(i, i2, 0, 0, npc.posX - 16, npc.posY + 16, npc.width + 32, npc.height + 32)) {
                        this.triggered = true;
                        stashedIndex = (byte) this.spriteIds[i8];
                        saveState(npc);
                        return;
                    }
                }
                return;
            // Type 2 fires on the first poll while input is ready.
            case 2:
                this.triggered = true;
                return;
            case 4:
                // Type 4 fires when ValueDecoder evaluates the stored expression text as true.
                if (ValueDecoder.evalCondition(this.expression)) {
                    this.triggered = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Appends a label and returns its pool index; steps store this index as a short, and advanceTo
     * later receives it to find the label again.
     */
    short addString(String str) {
        this.stringPool.addElement(str);
        return (short) (this.stringPool.size() - 1);
    }

    /**
     * Wraps a command row as a step. Element 0 is the status (0 pending, 1 running, 2 done),
     * element 1 is the label index, and the row follows from element 2, so the opcode is at 2 and
     * the arguments start at 3. Example: row {7, 4} with label index 5 becomes {0, 5, 7, 4}.
     */
    private void addStep(Vector vector, short s, String str, short[] sArr) {
        short[] sArr2 = new short[(sArr.length + 2)];
        sArr2[0] = s;
        sArr2[1] = addString(str);
        System.arraycopy(sArr, 0, sArr2, 2, sArr.length);
        vector.addElement(sArr2);
    }

    /**
     * Builds one tree level over rows i (inclusive) to i2 (exclusive) with path prefix str and
     * mode i3, where 1 is a sequence and 0 runs all body steps each tick. For a nested level (i >
     * 0) the opening row sArr[i-1] is stored first, at element 3, and the range passed in includes
     * the closing row, so a block level reads [mode, state, index, open row, body..., close row].
     * The counter i4 advances once per stored element, so the last number of each label equals
     * that element's index.
     */
    private Vector buildSteps(short[][] sArr, int i, int i2, String str, int i3) {
        int i4 = 3;
        Vector vector = new Vector();
        // header: block mode, completion state, index of the current step
        vector.addElement(new StringBuffer().append("").append(i3).toString());
        vector.addElement("0");
        vector.addElement("3");
        if (i > 0) {
            addStep(vector, (short) 0, new StringBuffer().append(str).append("|").append(i4++).toString(), sArr[i - 1]);
        }
        int i5 = i;
        while (i5 < i2) {
            String str2 = new StringBuffer().append(str).append("|").append(i4).toString();
            int i6;
            // A block opener becomes one nested Vector covering the rows up to and including its
            // matching closer, and the loop resumes after the closer; only 249 blocks get mode 0.
            switch (rawValue(sArr[i5][0])) {
                case 249:
                    i6 = findMatchingEnd(sArr, i5, (short) 249, BLOCK_D_CLOSE);
                    vector.addElement(buildSteps(sArr, i5 + 1, i6 + 1, str2, 0));
                    i5 = i6;
                    break;
                case 251:
                    i6 = findMatchingEnd(sArr, i5, (short) 251, BLOCK_C_CLOSE);
                    vector.addElement(buildSteps(sArr, i5 + 1, i6 + 1, str2, 1));
                    i5 = i6;
                    break;
                case 253:
                    i6 = findMatchingEnd(sArr, i5, BLOCK_B_OPEN, BLOCK_B_CLOSE);
                    vector.addElement(buildSteps(sArr, i5 + 1, i6 + 1, str2, 1));
                    i5 = i6;
                    break;
                case 255:
                    i6 = findMatchingEnd(sArr, i5, BLOCK_A_OPEN, BLOCK_A_CLOSE);
                    vector.addElement(buildSteps(sArr, i5 + 1, i6 + 1, str2, 1));
                    i5 = i6;
                    break;
                default:
                    addStep(vector, (short) 0, str2, sArr[i5]);
                    break;
            }
            i4++;
            i5++;
        }
        return vector;
    }

    /**
     * Returns the index of the first 247 step row at element 3 or later in this level, skipping
     * nested Vectors, or -1 if there is none.
     */
    private int findMarker(Vector vector) {
        for (int i = 3; i < vector.size(); i++) {
            Object elementAt = vector.elementAt(i);
            if (!(elementAt instanceof Vector) && opcodeOf((short[]) elementAt) == CMD_MARK) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts depth from the opener at i, adding 1 for each opener s and subtracting 1 for each
     * closer s2, and returns the closer that brings the depth back to 0, or -1 if none does.
     * Example: openers at 0 and 2 with closers at 4 and 5 give depths 1, 1, 2, 2, 1, 0 and return
     * 5.
     */
    private int findMatchingEnd(short[][] sArr, int i, short s, short s2) {
        int i2 = 0;
        for (int i3 = i; i3 < sArr.length; i3++) {
            int rawValue = rawValue(sArr[i3][0]);
            if (rawValue == s) {
                i2++;
            } else if (rawValue == s2) {
                i2--;
                if (i2 == 0) {
                    return i3;
                }
            }
        }
        return -1;
    }

    /**
     * Completes the step whose label has pool index i by walking its path from the root. The index
     * given to setCallback and resumeOnKey elsewhere in this class is this same label index.
     */
    public void advanceTo(int i) {
        evaluateBranch(this.steps, (String) this.stringPool.elementAt(i));
    }

    /**
     * Follows one path segment per level and returns 2 if this level is now complete, otherwise 0.
     * Example: "|5|4" reads 5 here and passes "|4" on to the Vector at element 5. An empty level
     * or an unknown mode counts as complete.
     */
    private short evaluateBranch(Vector vector, String str) {
        if (vector.size() <= 0) {
            return (short) 2;
        }
        int indexOf = str.indexOf('|', 1);
        if (indexOf == -1) {
            indexOf = str.length();
        }
        int parseInt = ValueDecoder.parseInt((String) vector.elementAt(0));
        int parseInt2 = ValueDecoder.parseInt(str.substring(1, indexOf));
        int size;
        Object elementAt;
        short[] sArr;
        switch (parseInt) {
            // Mode 0 marks the target step done. The level is complete only when every body
            // element from 4 to size-2 is done, which leaves out the opening and closing rows; the
            // state string is rewritten on each call.
            case 0:
                size = 2;
                for (int i = 4; i < vector.size() - 1; i++) {
                    elementAt = vector.elementAt(i);
                    if (elementAt instanceof Vector) {
                        Vector vector2 = (Vector) elementAt;
                        if (i == parseInt2) {
                            if (evaluateBranch(vector2, str.substring(indexOf, str.length())) != (short) 2) {
                                size = 0;
                            }
                        } else if (ValueDecoder.parseInt((String) vector2.elementAt(1)) != 2) {
                            size = 0;
                        }
                    } else {
                        sArr = (short[]) elementAt;
                        if (i == parseInt2) {
                            sArr[0] = 2;
                        }
                        if (sArr[0] != (short) 2) {
                            size = 0;
                        }
                    }
                }
                vector.setElementAt(new StringBuffer().append("").append(size).toString(), 1);
                return (short) size;
            // Mode 1: completing the target moves the current index forward by one, and completing
            // the last element marks the level done. A nested target counts only once its whole
            // level has returned 2.
            case 1:
                elementAt = vector.elementAt(parseInt2);
                if (elementAt instanceof Vector) {
                    if (evaluateBranch((Vector) elementAt, str.substring(indexOf, str.length())) != (short) 2) {
                        return (short) 0;
                    }
                    vector.setElementAt(new StringBuffer().append("").append(ValueDecoder.parseInt((String) vector.elementAt(2)) + 1).toString(), 2);
                    if (parseInt2 == vector.size() - 1) {
                        vector.setElementAt("2", 1);
                        return (short) 2;
                    }
                    return (short) 0;
                }
                vector.setElementAt(new StringBuffer().append("").append(ValueDecoder.parseInt((String) vector.elementAt(2)) + 1).toString(), 2);
                sArr = (short[]) vector.elementAt(parseInt2);
                sArr[0] = (short) 2;
                if (parseInt2 == vector.size() - 1) {
                    vector.setElementAt("2", 1);
                    return (short) 2;
                }
                return (short) 0;
            default:
                return (short) 2;
        }
    }

    /**
     * Runs one tick of a level that is not yet done. Mode 0 runs every body element; mode 1 acts
     * only on the element at the current index, recursing into nested levels or treating block
     * rows as control flow.
     */
    private void advanceStep(Vector vector) {
        if (vector.size() > 0) {
            if (ValueDecoder.parseInt((String) vector.elementAt(1)) != 2) {
                int i;
                int parseInt;
                Object elementAt;
                short[] sArr;
                int parseInt2;
                switch (ValueDecoder.parseInt((String) vector.elementAt(0))) {
                    case 0:
                        for (i = 4; i < vector.size() - 1; i++) {
                            elementAt = vector.elementAt(i);
                            if (elementAt instanceof Vector) {
                                advanceStep((Vector) elementAt);
                            } else {
                                executeCommand((short[]) elementAt);
                            }
                        }
                        return;
                    case 1:
                        parseInt = ValueDecoder.parseInt((String) vector.elementAt(2));
                        elementAt = vector.elementAt(parseInt);
                        if (elementAt instanceof Vector) {
                            advanceStep((Vector) elementAt);
                            return;
                        }
                        sArr = (short[]) elementAt;
                        switch (opcodeOf(sArr)) {
                            // Case 247 jumps to the level's last row and completes it, which ends
                            // the block and lets the parent move on.
                            case 247:
                                parseInt2 = vector.size() - 1;
                                vector.setElementAt(new StringBuffer().append("").append(parseInt2).toString(), 2);
                                advanceTo(((short[]) vector.elementAt(parseInt2))[1]);
                                return;
                            // Closers of plain, conditional and all-at-once blocks complete their
                            // level through advanceTo, which marks the level done because the
                            // closer is its last element.
                            case 248:
                            case BLOCK_C_CLOSE /*250*/:
                            case BLOCK_A_CLOSE /*254*/:
                                vector.setElementAt(new StringBuffer().append("").append(ValueDecoder.parseInt((String) vector.elementAt(2)) + 1).toString(), 2);
                                advanceTo(sArr[1]);
                                return;
                            // These openers carry no action, so they are stepped over within the
                            // same tick.
                            case 249:
                            case 251:
                                vector.setElementAt(new StringBuffer().append("").append(ValueDecoder.parseInt((String) vector.elementAt(2)) + 1).toString(), 2);
                                advanceStep(vector);
                                return;
                            // A loop closer sends the index back to the 253 opener at element 3,
                            // so its condition is tested again in the same tick.
                            case BLOCK_B_CLOSE /*252*/:
                                vector.setElementAt(new StringBuffer().append("").append(3).toString(), 2);
                                advanceStep(vector);
                                return;
                            // Loop opener: while the flag in argument 3 holds, the level is reset
                            // so every body step can run again, and execution continues at element
                            // 4. Once the flag is false, the closer is completed and the loop
                            // ends.
                            case BLOCK_B_OPEN /*253*/:
                                if (readFlag(sArr[3])) {
                                    resetVector(vector);
                                    vector.setElementAt(new StringBuffer().append("").append(parseInt + 1).toString(), 2);
                                    advanceStep(vector);
                                    return;
                                }
                                parseInt2 = vector.size() - 1;
                                vector.setElementAt(new StringBuffer().append("").append(parseInt2).toString(), 2);
                                advanceTo(((short[]) vector.elementAt(parseInt2))[1]);
                                return;
                            // Conditional opener: true continues at the next element; false
                            // continues after the first 247 row, or completes the block at once
                            // when there is no 247 row.
                            case BLOCK_A_OPEN /*255*/:
                                boolean readFlag = readFlag(sArr[3]);
                                if (readFlag) {
                                    i = parseInt + 1;
                                } else {
                                    int i2 = findMarker(vector);
                                    if (i2 == -1) {
                                        parseInt2 = vector.size() - 1;
                                        vector.setElementAt(new StringBuffer().append("").append(parseInt2).toString(), 2);
                                        advanceTo(((short[]) vector.elementAt(parseInt2))[1]);
                                        return;
                                    }
                                    i = i2 + 1;
                                }
                                vector.setElementAt(new StringBuffer().append("").append(i).toString(), 2);
                                advanceStep(vector);
                                return;
                            default:
                                executeCommand(sArr);
                                return;
                        }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Returns a level and all its nested levels to the start: the mode is untouched, the state
     * becomes "0", the index becomes 3, and every step row's status goes back to 0 so it can
     * execute again.
     */
    private void resetVector(Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            Object elementAt = vector.elementAt(i);
            switch (i) {
                case 0:
                    break;
                case 1:
                    vector.setElementAt("0", 1);
                    break;
                case 2:
                    vector.setElementAt("3", 2);
                    break;
                default:
                    if (elementAt instanceof Vector) {
                        resetVector((Vector) elementAt);
                        break;
                    } else {
                        ((short[]) elementAt)[0] = (short) 0;
                        break;
                    }
            }
        }
    }

    /**
     * Runs a step only while its status is 0, and marks it 1 first, so repeated ticks on a waiting
     * step don't issue the command again. Cases that break complete the step through advanceTo at
     * the end; cases that return leave it at status 1.
     */
    private void executeCommand(short[] sArr) {
        if (sArr[0] == (short) 0) {
            sArr[0] = (short) 1;
            switch (opcodeOf(sArr)) {
                // Opcode 1 returns without calling advanceTo, so the step stays running and a
                // sequence holding it does not move past it here.
                case 1:
                    return;
                // Spawns one effect with x moved right and y moved up by half a tile. Depth
                // defaults to y + 1016, or is fixed at 2000 for depth mode 1 and at 0 for mode 2;
                // for example, y argument 100 with tileSize 16 gives y 92 and depth 1108. Any
                // nonzero flip value becomes 1.
                case 3: {
                    int type = lookupValue(sArr[3]);
                    int x = (lookupValue(sArr[4]) + (MapScene.tileSize / 2));
                    int y = (lookupValue(sArr[5]) - (MapScene.tileSize / 2));
                    int flip = lookupValue(sArr[6]) == 0 ? 0 : 1;
                    int loops = lookupValue(sArr[7]);
                    int life = lookupValue(sArr[8]);
                    int depthMode = lookupValue(sArr[9]);
                    int motion = lookupValue(sArr[10]);
                    int depth = y + 1000 + 16;
                    switch (depthMode) {
                        case 1:
                            depth = 2000;
                            break;
                        case 2:
                            depth = 0;
                            break;
                        default:
                            break;
                    }
                    EffectSpawner.spawnEffect(x, y, type, flip, depth, loops, motion, 0, life);
                    break;
                }
                case 4:
                    EffectSpawner.removeType(lookupValue(sArr[3]));
                    break;
                case 8:
                    GameMain.setEventState(lookupValue(sArr[3]), lookupValue(sArr[4]));
                    break;
                case 9:
                    GameMain.shakeTimer = lookupValue(sArr[3]);
                    GameMain.flashMode = 2;
                    break;
                case 11: {
                    // A loop count of 0 stops and releases the music. Track 0 resumes the map's
                    // own track with -1 loops. Any other track plays with the given loops, and its
                    // paused flag is then taken from argument 5.
                    int track = lookupValue(sArr[3]);
                    int loops = lookupValue(sArr[4]);
                    if (loops == 0) {
                        MidiPlayer.stopAndRelease();
                    } else if (track == 0) {
                        MidiPlayer.paused = false;
                        MidiPlayer.playTrack(MapScene.musicTrack, -1);
                    } else {
                        MidiPlayer.paused = false;
                        MidiPlayer.playTrack(track, loops);
                        MidiPlayer.paused = readFlag(sArr[5]);
                    }
                    break;
                }
                // Spawns one effect for each (x, y, flip) triple in argument 9, each with a delay
                // larger by delayStep; for example, six values give two effects with delays 0 and
                // delayStep. Each pass reads three values, so the array length is expected to be a
                // multiple of 3.
                case 12: {
                    int type = lookupValue(sArr[3]);
                    int loops = lookupValue(sArr[4]);
                    int life = lookupValue(sArr[5]);
                    int depthMode = lookupValue(sArr[6]);
                    int motion = lookupValue(sArr[7]);
                    int delayStep = lookupValue(sArr[8]);
                    short[] points = readShortArray(sArr[9]);
                    int delay = 0;
                    int p = 0;
                    while (p < points.length) {
                        int x = points[p] + (MapScene.tileSize / 2);
                        int y = (points[p + 1] - (MapScene.tileSize / 2));
                        short flip = points[p + 2];
                        int depth = y + 1000 + 16;
                        switch (depthMode) {
                            case 1:
                                depth = 2000;
                                break;
                            case 2:
                                depth = 0;
                                break;
                            default:
                                break;
                        }
                        EffectSpawner.spawnEffect(x, y, type, flip, depth, loops, motion, delay, life);
                        delay += delayStep;
                        p += 3;
                    }
                    break;
                }
                // Stores a key code for GameMain to wait on: the values 35, 42 and 48 to 57 are
                // swapped for fixed codes (49 becomes 114, for example) and other values pass
                // through. The runner and the label index go to resumeOnKey, and the step returns
                // still running.
                case 33: {
                    int lookupValue = lookupValue(sArr[3]);
                    switch (lookupValue) {
                        case 35:
                            GameMain.pendingKey = 106;
                            break;
                        case 42:
                            GameMain.pendingKey = 117;
                            break;
                        case 48:
                            GameMain.pendingKey = 109;
                            break;
                        case 49:
                            GameMain.pendingKey = 114;
                            break;
                        case 50:
                            GameMain.pendingKey = 116;
                            break;
                        case 51:
                            GameMain.pendingKey = 121;
                            break;
                        case 52:
                            GameMain.pendingKey = 102;
                            break;
                        case 53:
                            GameMain.pendingKey = 103;
                            break;
                        case 54:
                            GameMain.pendingKey = 104;
                            break;
                        case 55:
                            GameMain.pendingKey = 118;
                            break;
                        case 56:
                            GameMain.pendingKey = 98;
                            break;
                        case 57:
                            GameMain.pendingKey = 110;
                            break;
                        default:
                            GameMain.pendingKey = lookupValue;
                            break;
                    }
                    GameMain.resumeOnKey(this, sArr[1]);
                    return;
                }
                // An argument 3 equal to 9 adds the amount as gold, and any other value subtracts
                // it; a one-line scroll message reports the change.
                case 40: {
                    boolean gain = lookupValue(sArr[3]) == 9;
                    int lookupValue = lookupValue(sArr[4]);
                    GameMain.addGold(gain ? lookupValue : -lookupValue);
                    GameCanvas.loadScrollText(new String[]{(gain ? "\u5f97\u5230" : "\u5931\u53bb") + "\u91d1\u94b1" + lookupValue + "\u91d1"});
                    break;
                }
                case 55:
                    Role.updatesEnabled = readFlag(sArr[3]);
                    break;
                // When the count at the index for type 42 is nonzero, an empty quota for 4 starts
                // sending, and otherwise screen 30 opens; when the count is zero, NPC 0's
                // animation is reset before screen 30 opens.
                case 56:
                    if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(42)] != 0) {
                        if (SmsPayManager.isQuotaEmpty(4)) {
                            GameUi.startSending(4);
                            break;
                        }
                        GameCanvas.setScreen((byte) 30);
                        break;
                    }
                    GameMain.npcs[0].frameTick = 0;
                    GameMain.npcs[0].frameTimer = (byte) 0;
                    GameCanvas.setScreen((byte) 30);
                    break;
                // A true flag turns off both autoUpdate and effectsEnabled; false turns both back
                // on.
                case 58:
                    if (readFlag(sArr[3])) {
                        GameMain.autoUpdate = false;
                        GameMain.effectsEnabled = false;
                        break;
                    }
                    GameMain.autoUpdate = true;
                    GameMain.effectsEnabled = true;
                    break;
                case 61:
                    GameMain.soundOn = readFlag(sArr[3]);
                    break;
                // Gives the NPC a waypoint list and registers this runner with the label index,
                // then returns with the step still running.
                case 64: {
                    int lookupValue = lookupValue(sArr[3]);
                    short[] readShortArray2 = readShortArray(sArr[4]);
                    GameMain.npcs[lookupValue].setWaypoints(readShortArray2);
                    GameMain.npcs[lookupValue].setCallback(this, sArr[1]);
                    return;
                }
                // NPCs in states 9 to 11 keep their state, and others go idle before being placed
                // at (argument 5, argument 6 - 8, argument 7).
                case 66: {
                    int lookupValue = lookupValue(sArr[3]);
                    int lookupValue8 = lookupValue(sArr[5]);
                    int lookupValue2 = lookupValue(sArr[6]);
                    int lookupValue3 = lookupValue(sArr[7]);
                    switch (GameMain.npcs[lookupValue].state) {
                        case 9:
                        case 10:
                        case 11:
                            break;
                        default:
                            GameMain.npcs[lookupValue].setState(-1);
                            break;
                    }
                    GameMain.npcs[lookupValue].placeAt(lookupValue8, lookupValue2 - 8, lookupValue3);
                    break;
                }
                case 69: {
                    int lookupValue = lookupValue(sArr[3]);
                    int lookupValue2 = lookupValue(sArr[4]);
                    GameMain.npcs[lookupValue].setDirection(lookupValue2);
                    break;
                }
                // Starts a skill and registers this runner with the label index, so the step waits
                // instead of completing.
                case 71: {
                    int lookupValue = lookupValue(sArr[3]);
                    int lookupValue2 = lookupValue(sArr[4]);
                    GameMain.npcs[lookupValue].startSkill((byte) lookupValue2);
                    GameMain.npcs[lookupValue].setCallback(this, sArr[1]);
                    return;
                }
                case 72: {
                    int lookupValue = lookupValue(sArr[3]);
                    int lookupValue2 = lookupValue(sArr[4]);
                    GameMain.npcs[lookupValue].setState((byte) lookupValue2);
                    break;
                }
                // Starts a delay on the NPC and waits on its callback in the same way as 71.
                case 77: {
                    int lookupValue = lookupValue(sArr[3]);
                    int lookupValue2 = lookupValue(sArr[4]);
                    GameMain.npcs[lookupValue].startDelay(lookupValue2);
                    GameMain.npcs[lookupValue].setCallback(this, sArr[1]);
                    return;
                }
                // Setting aiMode to 0 also makes the NPC idle.
                case 78: {
                    int lookupValue = lookupValue(sArr[3]);
                    int lookupValue2 = lookupValue(sArr[4]);
                    GameMain.npcs[lookupValue].aiMode = (byte) lookupValue2;
                    if (lookupValue2 == 0) {
                        GameMain.npcs[lookupValue].setState(-1);
                    }
                    break;
                }
                // Value 0 sets Role.minHpFloor. Any other value clears it and sets hp to that
                // value on every NPC from index 1 whose hp is above 0, leaving index 0 unchanged.
                case 85: {
                    int lookupValue = lookupValue(sArr[3]);
                    if (lookupValue == 0) {
                        Role.minHpFloor = true;
                        break;
                    }
                    Role.minHpFloor = false;
                    for (int s2 = 1; s2 < GameMain.npcs.length; s2++) {
                        if (GameMain.npcs[s2].hp > 0) {
                            GameMain.npcs[s2].hp = lookupValue;
                        }
                    }
                    break;
                }
                // Ends the event: stores the value in this event's state slot if it has one,
                // applies a pending teleport, and sets endRequested so runStep finishes this tick.
                // A nonzero stored value keeps the event from being eligible again.
                case 96: {
                    int lookupValue = lookupValue(sArr[3]);
                    if (this.eventStateIndex >= 0) {
                        ValueDecoder.eventStates[this.eventStateIndex] = (byte) lookupValue;
                    }
                    if (teleportPending) {
                        applyTeleport();
                    }
                    this.endRequested = true;
                    break;
                }
                // Only records the destination; the move happens when command 96 runs.
                case 97:
                    setTeleport(lookupValue(sArr[3]), lookupValue(sArr[4]), lookupValue(sArr[5]), lookupValue(sArr[6]));
                    GameMain.stopHero();
                    break;
                case 98:
                    GameCanvas.startDialog((byte) lookupValue(sArr[3]), (byte) lookupValue(sArr[4]), lookupValue(sArr[5]), readString(sArr[6]), readString(sArr[7]), false, false);
                    GameMain.stopHero();
                    break;
                // Sets whether input is ready, which also gates checkTrigger for every runner.
                case 99:
                    Controller.inputReady = readFlag(sArr[3]);
                    GameMain.stopHero();
                    break;
                case 100:
                    ValueDecoder.setStringVar(readString(sArr[3]), readString(sArr[4]));
                    break;
                case 101:
                    // Stores the value in a static shared by all runners.
                    lastValue = lookupValue(sArr[3]);
                    break;
                // Option ids run from 0 to n-1 in the order of the comma-separated labels;
                // argument 3 is passed as the last parameter of showChoiceMenu.
                case 102: {
                    boolean readFlag = readFlag(sArr[3]);
                    String title = readString(sArr[4]);
                    String[] split = ValueDecoder.split(readString(sArr[5]), ",");
                    byte[] bArr = new byte[split.length];
                    for (int i = 0; i < bArr.length; i++) {
                        bArr[i] = (byte) i;
                    }
                    GameCanvas.showChoiceMenu(title, split, bArr, readFlag);
                    break;
                }
                case 103:
                    GameMain.centerCameraOnHero();
                    break;
                // Writes, as text, a random value between arguments 4 and 5 into the variable
                // named by argument 3.
                case 105: {
                    int randomValue = SpriteRenderer.randomInRange(lookupValue(sArr[4]), lookupValue(sArr[5]));
                    ValueDecoder.setStringVar(readString(sArr[3]), new StringBuffer().append(randomValue).append("").toString());
                    break;
                }
                // Each slash-separated part becomes one scroll line.
                case 106:
                    GameCanvas.loadScrollText(ValueDecoder.split(readString(sArr[3]), "/"));
                    break;
                case 107:
                    GameUi.saveOrLoadSlot(true);
                    break;
                case 109:
                    GameMain.instance.resetWorld();
                    break;
                // The point is selected and the hero reset only when the payment index for the
                // given type can send.
                case 110: {
                    int lookupValue = lookupValue(sArr[3]);
                    if (SmsPayManager.canSend(SmsPayManager.findIndexByType(lookupValue))) {
                        SmsPayManager smsPayManager = GameCanvas.instance.payManager;
                        SmsPayManager.selectPoint(lookupValue);
                        resetHeroState();
                    }
                    break;
                }
                // Resets another event by its index in Controller.descList: its state slot goes to
                // 0 and its tree goes back to the start, so it can trigger again.
                case 111: {
                    int lookupValue = lookupValue(sArr[3]);
                    if (Controller.descList[lookupValue].eventStateIndex >= 0) {
                        ValueDecoder.eventStates[Controller.descList[lookupValue].eventStateIndex] = 0;
                    }
                    Controller.descList[lookupValue].resetVector(Controller.descList[lookupValue].steps);
                    break;
                }
                case 112:
                    GameCanvas.loadTextPage(readString(sArr[3]));
                    GameMain.stopHero();
                    break;
                case 113:
                    GameCanvas.addMenuEntry(lookupValue(sArr[3]), readString(sArr[4]));
                    break;
                case 114: {
                    boolean readFlag2 = readFlag(sArr[3]);
                    String text = readString(sArr[4]);
                    GameCanvas.showMenu(text, readFlag2);
                    GameMain.stopHero();
                    break;
                }
                case 134:
                    GameCanvas.autoRepeat = readFlag(sArr[3]);
                    break;
                default:
                    break;
            }
            // Marks this step done and moves the enclosing levels forward.
            advanceTo(sArr[1]);
        }
    }

    /**
     * Clears the current hero's animation tick and sets its state and next state to -1; it also
     * zeroes teleportDir.
     */
    public static void resetHeroState() {
        GameMain.npcs[GameMain.currentNpc].frameTick = 0;
        teleportDir = 0;
        GameMain.npcs[GameMain.currentNpc].state = (byte) -1;
        GameMain.npcs[GameMain.currentNpc].nextState = (byte) -1;
    }

    /**
     * Records a destination and marks it pending for applyTeleport.
     */
    public static void setTeleport(int facing, int x, int y, int dir) {
        teleportFacing = facing;
        teleportX = x;
        teleportY = y;
        teleportDir = dir;
        teleportPending = true;
    }

    /**
     * Moves the hero through GameMain.teleport and then applies the stored facing.
     */
    public static void applyTeleport() {
        GameMain.teleport(teleportX, teleportY, teleportDir, true);
        GameMain.setFacing(teleportFacing);
    }

    /**
     * Element 2 of a step row holds the original opcode, after the status and the label index.
     */
    private int opcodeOf(short[] sArr) {
        return rawValue(sArr[2]);
    }

    /**
     * Advances the tree one tick and then reports whether the root state is now 2, so each call
     * also runs commands.
     */
    public boolean isDone() {
        advanceStep(this.steps);
        return ValueDecoder.parseInt((String) this.steps.elementAt(1)) == 2;
    }
}

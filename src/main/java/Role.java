/*
 * Models one actor on the map, either the hero (roleType 0) or an enemy or other figure, as a
 * tick-driven state machine. load and loadRoleData fill stats from PakLoader tables. Each tick,
 * update runs timers, scripted movement, key handling (checkKeys, handleKey) and updateState, then
 * applyAi for roles other than GameMain.currentNpc; draw queues the result through SpriteRenderer.
 * setState only records nextState, which updateState commits on its next pass, so most state
 * changes take effect one tick later. receiveHit applies damage from another Role. Static fields
 * (item slots, damage numbers, special-attack flag) are shared by every Role.
 */
import java.util.Vector;

public class Role {
    /**
     * Passed to applyLevelSetup by reset.
     */
    byte menuMode;
    /**
     * reset passes spawnGroup minus one to applyLevelSetup, so the default of 1 becomes index 0.
     */
    byte spawnGroup = 1;
    int maxHp;
    int hp;
    int spawnCount;
    int attackCode;
    /**
     * Upper bound for cursorRow in applyHeal.
     */
    short visibleRows;
    /**
     * Raised by the dState argument of applyHeal and clamped to visibleRows.
     */
    short cursorRow;
    short attackPower;
    short defense;
    byte moveType;
    short[][] patrolData;
    short hpGain;
    short scoreBonus;
    short attackGain;
    short speedGain;
    short effectParam;
    /**
     * Flat extra damage, recomputed from the attacker's actionType at the start of every
     * receiveHit.
     */
    short damageBonus = 0;
    short[][] frameTable;
    int defaultFrame;
    byte animType;
    /**
     * Selects the behaviour in applyAi: 1 or 2 runAiMode, 3 rangedAttack, 4 attackOrChase, 5
     * patrolAttack; any other value gives no AI.
     */
    byte aiMode;
    GameMain world;
    int moveSpeed;
    int animSpeed;
    /**
     * Copied into animSpeed at each updateState and used as the divisor for stepSize;
     * setSpeedIndex sets it from speedTable.
     */
    int speedValue;
    int stepSize;
    int facingIndex;
    /**
     * Written by setDirection and copied into facingIndex at the start of each updateState.
     */
    int desiredDir;
    int offsetX;
    int offsetY;
    int posX;
    int posY;
    /**
     * Direction actually walked in state -2: 0 decreases posY, 1 increases posX, 2 increases posY,
     * 3 decreases posX; it takes nextDir on each updateState.
     */
    int currentDir;
    int nextDir;
    /**
     * Horizontal facing only, 1 or 3; 3 mirrors the sprite and the action-script hit boxes.
     */
    int facing = 1;
    /**
     * Rebuilt on every updateState: cleared to 0, shifted by the frame offsets in applyFrame, then
     * the role's center x is added.
     */
    int screenX;
    int screenY;
    short width = 16;
    short height = 16;
    int dirDx = 0;
    int dirDy = 0;
    /**
     * Committed state; negative codes are idle (-1), walk (-2), attack (-3), knockdown (-4) and
     * hurt (-8), while 18 and 19 play the status effect and dying.
     */
    byte state;
    /**
     * Requested state; setState writes it and updateState copies it into state, restarting the
     * animation counters.
     */
    byte nextState;
    byte frameId;
    /**
     * Index of the current frame in the sequence; frameTimer counts the ticks left before it
     * advances.
     */
    int frameTick;
    /**
     * Secondary counter for states 18 and 19; weapon switching and forceState reset it.
     */
    int subStep;
    boolean finished;
    int roleIndex;
    String roleName;
    short roleType;
    /**
     * Turned off during blinking in states 18 and 19 without hiding the role from updates, unlike
     * visible.
     */
    boolean drawable = false;
    /**
     * When false, update stops after the timers and respawn countdown and draw queues nothing.
     */
    boolean visible = true;
    boolean showShadow;
    /**
     * Index into the depth table in draw: 0, posY-based, 2000, 2998 or 3002; load sets 1 so roles
     * are depth-sorted by posY.
     */
    byte colorIndex;
    byte frameTimer = 0;
    byte flipIndex;
    /**
     * Counts attack ticks that apply the knockX/knockY lunge; moves happen only while it stays
     * below 5, so at most four lunge steps per attack.
     */
    byte repeatCount = 0;
    /**
     * Pairs of x and y, filled by setWaypoints or loadWaypoints.
     */
    short[][] waypoints;
    byte walkMode;
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_M1 = -1;
    public static final byte ACTION_M2 = -2;
    public static final byte ACTION_M3 = -3;
    public static final byte ACTION_M4 = -4;
    public static final byte ACTION_M5 = -5;
    public static final byte ACTION_M6 = -6;
    public static final byte ACTION_M7 = -7;
    public static final byte ACTION_M8 = -8;
    public static final byte ACTION_M9 = -9;
    public static final byte ACTION_M10 = -10;
    public static final byte ACTION_M12 = -12;
    public static final byte ACTION_M13 = -13;
    public static final byte ACTION_M14 = -14;
    public static final byte ACTION_M15 = -15;
    public static final byte MOTION_0 = 0;
    public static final byte MOTION_1 = 1;
    public static final byte MOTION_2 = 2;
    public static final byte MOTION_3 = 3;
    public static final byte MOTION_4 = 4;
    public static final byte MOTION_5 = 5;
    public static final byte MOTION_6 = 6;
    public static final byte MOTION_7 = 7;
    public static final byte MOTION_8 = 8;
    public static final byte MOTION_9 = 9;
    public static final byte MOTION_10 = 10;
    public static final byte MOTION_11 = 11;
    public static final byte MOTION_12 = 12;
    public static final byte MOTION_13 = 13;
    public static final byte MOTION_14 = 14;
    public static final byte MOTION_15 = 15;
    public static final byte MOTION_16 = 16;
    public static final byte MOTION_17 = 17;
    public static final byte MOTION_18 = 18;
    public static final byte MOTION_19 = 19;
    public static final byte AI_MODE_0 = 0;
    public static final byte AI_MODE_1 = 1;
    public static final byte AI_MODE_2 = 2;
    public static final byte AI_MODE_3 = 3;
    public static final byte AI_MODE_4 = 4;
    public static final byte AI_MODE_5 = 5;
    public static final byte AI_MODE_6 = 6;
    public static final byte INDEX_0 = 0;
    public static final byte INDEX_1 = 1;
    public static final byte INDEX_2 = 2;
    public static final byte INDEX_3 = 3;
    public static final byte INDEX_4 = 4;
    public static final byte INDEX_5 = 5;
    public static final byte INDEX_6 = 6;
    public static final byte INDEX_7 = 7;
    /**
     * Set by loadRoleData when attackCode is 200 or more; bosses go to state 9 after knockdown and
     * ignore hits while in it.
     */
    boolean isBoss = false;
    /**
     * Number of queued extra attacks; setBufferedAttacks accepts only 0 or 1, so at most one press
     * is stored.
     */
    int bufferedAttacks = 0;
    static boolean hudVisible = true;
    /**
     * Shared by all roles; set when the hero's special action 9 starts and cleared when an attack
     * sequence ends or the hero finishes a knockdown.
     */
    static boolean specialAttackActive = false;
    /**
     * While true, a committed walk is turned into idle by updateState.
     */
    boolean attackQueued;
    /**
     * Set by setWaypoints; while true canStepTo and canPass skip all collision checks and walkPath
     * drives the role.
     */
    boolean followingPath;
    /**
     * Length of the sequence last passed to applyFrame; the state code compares frameTick against
     * it.
     */
    private int frameLength;
    int recoverTimer = 0;
    static final int TIMER_LIMIT = 330;
    /**
     * Static gate for updateDelay; when false the respawn countdown freezes for every role.
     */
    static boolean updatesEnabled = true;
    /**
     * Spawn point from load; updateDelay returns the role here when its countdown reaches zero.
     */
    int homeX;
    int homeY;
    /**
     * Respawn countdown run by updateDelay.
     */
    int delayTimer;
    /**
     * 1 to 3 picks effect 14, 15 or 16 spawned in state 18; set by receiveHit from the attacker's
     * state or weapon.
     */
    byte effectKind = 0;
    static int spawnLimit;
    static int spawnTimer;
    boolean facingLeft = false;
    boolean autoRespawn = true;
    /**
     * Countdown for the wander mode of runAiMode; reloaded with 30 each time it expires.
     */
    byte retryTimer;
    byte waypointIndex;
    int counterValue;
    boolean hidden;
    /**
     * Set to 6 on each hit; drawHpBar decrements it per draw and shows the bar while the result is
     * not negative, so a hit shows the bar for six draws.
     */
    int hpBarTimer = 0;
    static final byte PHASE_COUNT = 3;
    /**
     * Three item slots shared by all roles; a positive value means charged. Key -2 fires slot 0
     * (action 3), key -1 slot 1 (action 4), a repeated horizontal key slot 2 (action 5).
     */
    static byte[] shopItemTypes = new byte[3];
    static byte[] tempBuffer = new byte[3];
    /**
     * Image ids for the hero's packed sprite, built by initSpriteIds.
     */
    short[] spriteIds;
    /**
     * Script resumed once by notifyCallback and then dropped, with callbackArg as the target.
     */
    ScriptRunner callback;
    short callbackArg;
    /**
     * Ticks of walking left for startMove; decremented in the walk state, and update ends the move
     * when it reaches 0.
     */
    int followFrames;
    boolean waitingFollow;
    /**
     * Set by startSkill and startDelay so the callback fires when that action or delay finishes.
     */
    boolean pendingCallback;
    /**
     * Idle-state countdown from startDelay; reaching 0 fires the callback.
     */
    int delayFrames;
    /**
     * Divisors of MapScene.tileSize for stepSize; larger entries give smaller steps.
     */
    static byte[] speedTable = { 16, 8, 4, 2, 1 };
    /**
     * Tick durations of each frame of walk sequences 3 to 5, chosen by setMoveIndex.
     */
    static byte[] moveSpeedTable = { 5, 4, 3, 2, 1 };
    byte attackMode;
    byte actionType;

    public static final byte ATTACK_MODE_0 = 0;
    public static final byte ATTACK_MODE_1 = 1;
    public static final byte ATTACK_MODE_2 = 2;
    public static final byte ATTACK_MODE_3 = 3;
    public static final byte ATTACK_MODE_4 = 4;
    /**
     * Hit box of the current frame from action-script opcode 2, relative to the role's center and
     * mirrored when facing left; hitWidth is reset to 0 every frame.
     */
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    /**
     * Hurt box from PakLoader.spriteBoxes entry 0; only hurtW and hurtH are read by the AI range
     * checks.
     */
    int hurtX;
    int hurtY;
    int hurtW;
    int hurtH;
    /**
     * Attack-range box from spriteBoxes entry 1, with width and height stored halved; the 200
     * defaults stay when the role type has no box data.
     */
    short atkX;
    short atkY;
    short atkW = 200;
    short atkH = 200;
    /**
     * Close-range box from spriteBoxes entry 2, stored halved like the attack box; overlapping it
     * triggers the AI's attack.
     */
    short blockX;
    short blockY;
    short blockW = 30;
    short blockH = 30;
    /**
     * Target position most recently handed to an AI routine; aimAtTarget measures its angle from
     * here.
     */
    int lastAimX;
    int lastAimY;
    public static final byte DIR_0 = 0;
    public static final byte DIR_1 = 1;
    public static final byte DIR_2 = 2;
    public static final byte DIR_3 = 3;
    public static final byte DIR_4 = 4;
    public static final byte DIR_5 = 5;
    /**
     * AI attack cooldown in calls; while positive and in close range the role idles and counts it
     * down, and tickHitCost lowers it when the role is hit.
     */
    int cooldownFrames = 5;
    int cachedFrame;
    /**
     * Counts chase calls; above 20 it resets and toggles idle and walk, so a chasing role pauses
     * about every 21 calls.
     */
    int chaseCounter = 20;
    /**
     * Offset added to the chase target in steerToward; the AI routines reset it to 0 when the
     * target leaves range.
     */
    int nudgeX;
    int nudgeY;
    int rangeLimit = 50;
    int rangeWidth = 66;
    int attackRange = 30;
    int scratch;
    byte dirMemoryA = 0;
    byte dirMemoryB = 0;
    /**
     * Per-tick lunge applied by moveBy during an attack while either component is positive;
     * cleared when the attack sequence ends.
     */
    int knockX = 0;
    int knockY = 0;
    /**
     * npcs indices of two defeated roles to revive; 0 means empty, so npcs[0] is never chosen as a
     * helper.
     */
    int helperIndexA = 0;
    int helperIndexB = 0;
    /**
     * Horizontal and vertical direction from the followRecord anchor toward the target, as made by
     * computeDirection.
     */
    byte[] lastDirs = new byte[2];
    byte[] curDirs = new byte[2];
    /**
     * Directions, stored as strings, that followRecord could not take yet and retries first.
     */
    Vector dirQueue = new Vector();
    /**
     * Which axis of curDirs followRecord tries next; it flips between 0 and 1 whenever that axis
     * is blocked or not needed.
     */
    int dirIndex = 0;
    int lastX;
    int lastY;
    byte[] newDirs = new byte[2];
    /**
     * Ticks of hit immunity; receiveHit returns while it is positive and sets it from the delay
     * argument after a hurt.
     */
    int hitDelay;
    /**
     * When true, receiveHit cannot lower hp below 1.
     */
    static boolean minHpFloor;
    /**
     * Hits taken since the last knockdown; more than 12 forces a knockdown, and role type 8 never
     * counts.
     */
    int hitStreak = 0;
    /**
     * Makes finishAttack ignore one attack end, so pressing fire during an attack extends it.
     */
    boolean skipNextEnd;
    /**
     * While positive, drawItemIcons shows the charged item icons; decremented in update.
     */
    byte itemCooldown = -1;
    /**
     * Ticks left before an armed item disarms; only counts down for the hero outside the attack
     * state, and below 0 clears itemArmed.
     */
    byte cooldownTimer = 10;
    boolean itemArmed = false;
    /**
     * Set on the attacker when combo step 1 hits a role other than type 8; lets advanceItemCycle
     * move to step 2.
     */
    boolean counterReady = false;
    boolean attackDone;
    /**
     * Floating damage numbers shared by all roles, each an int array of value, style, x, y, age
     * and depth.
     */
    static Vector pendingEffects = new Vector();
    public static final byte EFFECT_0 = 0;
    public static final byte EFFECT_1 = 1;
    public static final byte EFFECT_2 = 2;
    public static final byte EFFECT_3 = 3;
    public static final byte EFFECT_5 = 5;
    /**
     * Per-age x and y offsets for damage numbers; nine entries, so a number lives nine ticks while
     * rising up to 35 pixels.
     */
    static byte[][] effectOffsets = { { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, -12, -18, -26, -30, -32, -35, -35, -35 } };

    /**
     * The index is narrowed to a byte before it is stored; load later replaces roleIndex with the
     * table index from the spawn record.
     */
    public Role(GameMain world, int i) {
        roleIndex = (byte) i;
        this.world = world;
    }

    /**
     * Spawn record layout: s[0] is the row in PakLoader.roleStats and roleNames, s[1] and s[2] the
     * map position, and s[3] equal to 0 makes the role visible. The slot argument reaches only
     * loadRoleData.
     */
    public void load(short[] s, int slot) {
        if (s == null) {
            System.out.println("人物数据出错");
            return;
        }
        animSpeed = 4;
        speedValue = 4;
        roleIndex = s[0];
        roleName = PakLoader.roleNames[roleIndex];
        loadRoleData(roleIndex, slot);
        // Role types 6 and 7 get a 32 by 32 box, type 8 48 by 32, and all others 16 by 16.
        switch (roleType) {
            case 6:
            case 7:
                width = 32;
                height = 32;
                break;
            case 8:
                width = 48;
                height = 32;
                break;
            default:
                width = 16;
                height = 16;
                break;
        }
        // Role type 9 is shifted 8 pixels left and every role 8 pixels up; placeAt applies the
        // same y offset, and homeX/homeY keep the result for respawning.
        if (roleType != 9) {
            homeX = posX = s[1];
        } else {
            homeX = posX = s[1] - 8;
        }
        homeY = posY = s[2] - 8;
        visible = s[3] == 0;
        state = -1;
        nextState = -1;
        frameTick = 0;
        frameTimer = 0;
        waypointIndex = 0;
        waypoints = null;
        moveSpeed = 1;
        hitDelay = 0;
        colorIndex = 1;
        moveType = -1;
        walkMode = 2;
        effectKind = 0;
        showShadow = true;
        drawable = true;
        // The hero is always visible, starts facing right, and takes the weapon action 6 to 8 that
        // matches GameMain.weaponIndex 1 to 3.
        if (roleType == 0) {
            initSpriteIds();
            visible = true;
            walkMode = 0;
            desiredDir = 1;
            nextDir = 1;
            facingIndex = 1;
            facing = 1;
            switch (GameMain.weaponIndex) {
                case 1:
                    actionType = 6;
                    break;
                case 2:
                    actionType = 7;
                    break;
                case 3:
                    actionType = 8;
                    break;
                default:
                    break;
            }
        } else {
            // Other roles start facing left; types 8 and 9 keep their current aiMode, which stays
            // 0 (no AI) unless set earlier.
            desiredDir = 3;
            nextDir = 3;
            facingIndex = 3;
            facing = 3;
            switch (roleType) {
                case 4:
                    aiMode = 4;
                    break;
                case 5:
                case 6:
                case 7:
                    aiMode = 5;
                    break;
                case 8:
                case 9:
                    break;
                default:
                    aiMode = 3;
                    break;
            }
        }
        return;
    }

    /**
     * Copies the three boxes of this role type from PakLoader.spriteBoxes: 0 hurt, 1 attack range,
     * 2 close range. Attack and close-range width and height are halved; with no data the existing
     * values remain.
     */
    void loadHitBoxes() {
        if (PakLoader.spriteBoxes[roleType] == null) {
            return;
        }
        hurtX = PakLoader.spriteBoxes[roleType][0][0];
        hurtY = PakLoader.spriteBoxes[roleType][0][1];
        hurtW = PakLoader.spriteBoxes[roleType][0][2];
        hurtH = PakLoader.spriteBoxes[roleType][0][3];
        atkX = PakLoader.spriteBoxes[roleType][1][0];
        atkY = PakLoader.spriteBoxes[roleType][1][1];
        atkW = (short) (PakLoader.spriteBoxes[roleType][1][2] / 2);
        atkH = (short) (PakLoader.spriteBoxes[roleType][1][3] / 2);
        blockX = PakLoader.spriteBoxes[roleType][2][0];
        blockY = PakLoader.spriteBoxes[roleType][2][1];
        blockW = (short) (PakLoader.spriteBoxes[roleType][2][2] / 2);
        blockH = (short) (PakLoader.spriteBoxes[roleType][2][3] / 2);
        return;
    }

    /**
     * roleStats columns: 1 role type, 2 max hp, 3 attack power, 4 speed, 5 attack code. An attack
     * code of 200 or more marks a boss and publishes its hp and slot to GameMain.
     */
    public void loadRoleData(int i, int slot) {
        roleType = PakLoader.roleStats[i][1];
        maxHp = PakLoader.roleStats[i][2];
        attackCode = PakLoader.roleStats[i][5];
        isBoss = false;
        if (attackCode >= 200) {
            GameMain.bossHp = maxHp;
            GameMain.bossIndex = slot;
            isBoss = true;
        }
        attackPower = PakLoader.roleStats[i][3];
        speedValue = animSpeed = PakLoader.roleStats[i][4];
        // The hero's hp carries across stages: stage 0 reloads carriedHp from maxHp, and hp is
        // carriedHp plus bonusMaxHp. Enemy maxHp is scaled by MapScene.enemyHpScale, for example
        // 40 times 2 gives 80 for both maxHp and hp.
        if (roleType == 0) {
            if (GameMain.stage == 0) {
                PakLoader.carriedHp = (byte) maxHp;
            }
            hp = PakLoader.carriedHp + PakLoader.bonusMaxHp;
        } else {
            hp = (maxHp *= MapScene.enemyHpScale);
        }
        return;
    }

    /**
     * Writes state and nextState directly instead of going through setState, so the item action
     * survives and the attack starts this tick. itemCooldown 0 hides the icons and cooldownTimer
     * -1 makes update disarm the items on the next tick.
     */
    void startAttackAnim(int s) {
        actionType = (byte) s;
        nextState = -3;
        state = -3;
        frameTimer = 0;
        frameTick = 0;
        itemCooldown = 0;
        cooldownTimer = -1;
        return;
    }

    void clearBufferedAttacks() {
        bufferedAttacks = 0;
        return;
    }

    void setBufferedAttacks(int d) {
        // Only 0 and 1 are accepted, so adding to an existing buffered press is ignored.
        if (d < 2 && d >= 0) {
            bufferedAttacks = d;
        }
        return;
    }

    /**
     * Turns one key code into hero actions. Input is ignored during scripted movement or once
     * npcs[0] has no hp. There are two layouts: normal (attack, walk, weapon cycle, special) and,
     * while itemArmed, directional keys that fire charged items.
     */
    public void handleKey(int key) {
        if (followingPath || pendingCallback || waitingFollow) {
            return;
        }
        if (GameMain.npcs[0].hp <= 0) {
            return;
        }
        // Any key other than fire (-5) and KEY_G drops a buffered attack.
        if (key != -5) {
            if (key != GameCanvas.KEY_G) {
                clearBufferedAttacks();
            }
        }
        if (!itemArmed) {
            switch (key) {
                // Fire attacks at once from idle or walk; during any other state it buffers one
                // more attack instead.
                case -5:
                    if (state != -1) {
                        if (state != -2) {
                            setBufferedAttacks(bufferedAttacks + 1);
                            break;
                        }
                    }
                    tryUseItem();
                    break;
                // Key -4 walks right (direction 1), -3 left (3), -2 direction 2 and -1 direction
                // 0; walking starts only from idle, and each press cancels a pending attack.
                case -4:
                    switch (state) {
                        case -1:
                            facing = 1;
                            setState(-2);
                            break;
                        default:
                            break;
                    }
                    setDirection(1);
                    clearAttackFlag();
                    break;
                case -3:
                    switch (state) {
                        case -1:
                            facing = 3;
                            setState(-2);
                            break;
                        default:
                            break;
                    }
                    setDirection(3);
                    clearAttackFlag();
                    break;
                case -2:
                    switch (state) {
                        case -1:
                            setState(-2);
                            break;
                        default:
                            break;
                    }
                    setDirection(2);
                    clearAttackFlag();
                    break;
                case -1:
                    switch (state) {
                        case -1:
                            setState(-2);
                            break;
                        default:
                            break;
                    }
                    setDirection(0);
                    clearAttackFlag();
                    break;
                // Cycles the weapon 0, 1, 2, 3 and back to 0, with actions 0, 6, 7, 8, only while
                // the hero idles or walks; returning skips the common tail.
                case GameCanvas.KEY_POUND:
                    if (GameMain.npcs[0].state != -1) {
                        if (GameMain.npcs[0].state != -2) {
                            break;
                        }
                    }
                    frameTick = 0;
                    subStep = 0;
                    switch (actionType) {
                        case 6:
                            GameMain.weaponIndex = 2;
                            actionType = 7;
                            return;
                        case 7:
                            GameMain.weaponIndex = 3;
                            actionType = 8;
                            return;
                        case 8:
                            GameMain.weaponIndex = 0;
                            actionType = 0;
                            return;
                        default:
                            GameMain.weaponIndex = 1;
                            actionType = 6;
                            return;
                    }
                case GameCanvas.KEY_STAR:
                    if (GameMain.npcs[0].state != -1) {
                        if (GameMain.npcs[0].state != -2) {
                            break;
                        }
                    }
                    // Uses one stored special for action 9 when any remain; with none left it
                    // starts sending request 0 if that quota is empty.
                    if (PakLoader.whirlwindCount <= 0 || GameMain.npcs[0].hp <= 0) {
                        if (SmsPayManager.isQuotaEmpty(0)) {
                            GameUi.startSending(0);
                        }
                    } else {
                        PakLoader.whirlwindCount--;
                        frameTick = 0;
                        frameTimer = 0;
                        subStep = 0;
                        actionType = 9;
                        tryUseItem();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case -5:
                if (state == -1 || state == -2) {
                    tryUseItem();
                } else {
                    setBufferedAttacks(bufferedAttacks + 1);
                }
                break;
            // In armed mode, pressing the direction already faced fires slot 2 (action 5) if
            // charged; pressing the other way only turns and walks.
            case -4:
                if (facing == 1) {
                    if (shopItemTypes[2] > 0) {
                        startAttackAnim(5);
                    } else {
                        setState(-2);
                    }
                } else {
                    facing = 1;
                    setState(-2);
                }
                break;
            case -3:
                if (facing == 3) {
                    if (shopItemTypes[2] > 0) {
                        startAttackAnim(5);
                    } else {
                        setState(-2);
                    }
                } else {
                    facing = 3;
                    setState(-2);
                }
                break;
            case -2:
                if (shopItemTypes[0] > 0) {
                    startAttackAnim(3);
                } else {
                    setState(-2);
                }
                break;
            case -1:
                if (shopItemTypes[1] > 0) {
                    startAttackAnim(4);
                } else {
                    setState(-2);
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Restarting frameTick makes the idle animation begin again from its first frame.
     */
    public void clearAttackFlag() {
        attackQueued = false;
        if (state == -1) {
            frameTick = 0;
        }
        return;
    }

    public void setAttackPending() {
        if (!Controller.inputReady)
            return;
        attackQueued = true;
        return;
    }

    /**
     * Falls back to sequence 0 when the requested sequence is missing, and returns 0 when the role
     * type has no frame data.
     */
    private int frameCountOf(byte index) {
        if (PakLoader.spriteFrames[roleType] == null) {
            return 0;
        }
        if (PakLoader.spriteFrames[roleType][index] == null) {
            return PakLoader.spriteFrames[roleType][0].length;
        }
        return PakLoader.spriteFrames[roleType][index].length;
    }

    /**
     * part selects a field of the frame entry: 0 frame id, 1 flip bit, 2 duration, 3 x offset, 4
     * mirrored x offset, 5 y offset. A missing sequence falls back to sequence 0, with frame
     * wrapped by its length.
     */
    private byte frameValue(byte seq, byte part, int frame) {
        if (PakLoader.spriteFrames[roleType] == null) {
            return 0;
        }
        if (PakLoader.spriteFrames[roleType][seq] == null) {
            int wrapped = frame % PakLoader.spriteFrames[roleType][0].length;
            return (byte) SpriteRenderer.getMotionValue(PakLoader.spriteFrames[roleType][0][wrapped], part);
        }
        return (byte) SpriteRenderer.getMotionValue(PakLoader.spriteFrames[roleType][seq][frame], part);
    }

    /**
     * Loads one frame's id, flip and drawing offsets, reloads frameTimer only when the previous
     * duration has run out, then runs the frame's action script. The script receives facing == 3,
     * not the flip argument.
     */
    private void applyFrame(byte type, boolean flip, int frame) {
        frameId = frameValue(type, (byte) 0, frame);
        flipIndex = (flip ? (byte) (frameValue(type, (byte) 1, frame) ^ 1) : frameValue(type, (byte) 1, frame));
        screenX += frameValue(type, flip ? (byte) 4 : (byte) 3, frame) * -1;
        screenY += frameValue(type, (byte) 5, frame) * -1;
        if (frameTimer <= 0) {
            hidden = false;
            // Walk sequences 3 to 5 use moveSpeed as the frame duration, so setMoveIndex changes
            // walking pace without touching the data.
            switch (type) {
                case 3:
                case 4:
                case 5:
                    frameTimer = (byte) moveSpeed;
                    break;
                default:
                    frameTimer = frameValue(type, (byte) 2, frame);
                    // a negative duration marks a frame that is not drawn
                    if (frameTimer < 0) {
                        hidden = true;
                        frameTimer = (byte) (-frameTimer);
                    }
                    break;
            }
        }
        frameLength = frameCountOf(type);
        runActionScript(type, frame, facing == 3);
        return;
    }

    /**
     * Heals npcs[0] by 1 every hpRegenInterval ticks, up to maxHp plus bonusMaxHp; an interval of
     * 30 gives one point per 30 ticks, and 0 disables it.
     */
    public void regenHp() {
        if (roleType == 0) {
            if (GameMain.hpRegenInterval > 0) {
                if (GMIDlet.tickCounter % GameMain.hpRegenInterval == 0) {
                    if (GameMain.npcs[0].hp < GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp) {
                        GameMain.npcs[0].hp++;
                    }
                }
            }
        }
        return;
    }

    /**
     * While the hero idles or walks, resets actionType to the equipped weapon; combo steps 1 and 2
     * therefore do not survive into idle. The special action 9 is left alone.
     */
    void syncActionWithItem() {
        if (roleType != 0)
            return;
        if (actionType == 9)
            return;
        if (state != -1) {
            if (state != -2) {
                return;
            }
        }
        switch (GameMain.weaponIndex) {
            case 0:
                actionType = 0;
                break;
            case 1:
                actionType = 6;
                break;
            case 2:
                actionType = 7;
                break;
            case 3:
                actionType = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick driver. The timers and respawn countdown run even while invisible; scripted
     * movement, keys, animation and AI run only while visible, in that order. AI aims at the
     * center x of the currently controlled role.
     */
    public void update() {
        syncActionWithItem();
        if (hitDelay > 0) {
            hitDelay--;
        }
        if (itemCooldown > 0) {
            itemCooldown--;
        }
        // The armed-item timer only counts while the hero is not attacking, so item attacks do not
        // use up the arming time.
        if (itemArmed) {
            if (roleType == 0) {
                if (state != -3) {
                    cooldownTimer--;
                }
            }
        }
        if (cooldownTimer < 0) {
            itemArmed = false;
        }
        regenHp();
        updateDelay();
        if (!visible)
            return;
        // A startMove walk ends once followFrames is back to 0: idle, restore the facing direction
        // and resume the script.
        if (waitingFollow) {
            if (followFrames == 0) {
                setState(-1);
                waitingFollow = false;
                nextDir = facingIndex;
                notifyCallback();
            }
        } else {
            if (followingPath) {
                walkPath();
            }
        }
        checkKeys();
        updateState();
        if (roleIndex != GameMain.currentNpc) {
            applyAi(GameMain.npcs[GameMain.currentNpc].posX + GameMain.npcs[GameMain.currentNpc].width / 2,
                    GameMain.npcs[GameMain.currentNpc].posY);
        }
    }

    /**
     * Steers along waypoints fixed on an x-then-y order, within stepSize tolerance. The 8-pixel y
     * shift matches load and placeAt. On reaching a point it recurses at once toward the next, so
     * no tick is spent standing. After the last point it idles, ends the path and fires the
     * callback.
     */
    public void walkPath() {
        short x = waypoints[waypointIndex][0];
        int y = waypoints[waypointIndex][1] - 8;
        if (posX < x - stepSize) {
            setDirection(1);
        } else {
            if (posX > x + stepSize) {
                setDirection(3);
            } else {
                if (posY < y - stepSize) {
                    setDirection(2);
                } else {
                    if (posY > y + stepSize) {
                        setDirection(0);
                    } else {
                        waypointIndex++;
                        if (waypointIndex >= waypoints.length) {
                            setState(-1);
                            followingPath = false;
                            notifyCallback();
                        } else {
                            walkPath();
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Respawn countdown: after each decrement, values 11 down to 6 queue an animated marker above
     * the home point, 5 spawns effect 31, and 0 restores position, full hp, idle state and
     * visibility.
     */
    void updateDelay() {
        if (!updatesEnabled)
            return;
        if (delayTimer > 0) {
            delayTimer--;
            if (delayTimer >= 6) {
                if (delayTimer <= 11) {
                    SpriteRenderer.queueImageCell(11, 81, homeX + 8, homeY - 8, 3, 1, GameCanvas.animTick % 3, 0,
                            (byte) 4, (byte) 0, 2);
                }
            }
            switch (delayTimer) {
                case 0:
                    posX = homeX;
                    posY = homeY;
                    hp = maxHp;
                    setState(-1);
                    frameTick = 0;
                    frameTimer = 0;
                    visible = true;
                    break;
                case 5:
                    EffectSpawner.spawn(homeX + 8, homeY, 31, flipIndex, 1000 + homeY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances one tick of animation and movement for the committed state, then sets
     * screenX/screenY. The offsets must be cleared first because applyFrame accumulates into them.
     */
    public void updateState() {
        offsetX = 0;
        offsetY = 0;
        screenX = 0;
        screenY = 0;
        if (attackQueued && !followingPath && !waitingFollow) {
            switch (state) {
                case -2:
                    setState(-1);
                    attackQueued = false;
                    frameTick = 0;
                    break;
                default:
                    break;
            }
        }
        // Committing a new state restarts the sequence from frame 0 with an expired timer, so the
        // first frame's duration is loaded right away.
        if (state != nextState) {
            state = nextState;
            frameTimer = 0;
            frameTick = 0;
        }
        if (currentDir != nextDir) {
            currentDir = nextDir;
        }
        facingIndex = desiredDir;
        animSpeed = speedValue;
        facingLeft = facing == 3;
        // stepSize is the walking step per frame; with a tileSize of 16 and animSpeed 4 it is 4
        // pixels, and with speed 16 it is 1.
        stepSize = MapScene.tileSize / animSpeed;
        switch (state) {
            // Hurt: the first frame of sequence 7 is shown while frameTick counts through the
            // sequence length. Afterwards a living role idles and a dead one falls (-4), except
            // type 8, which goes straight to dying (19).
            case -8:
                switch (facingIndex) {
                    case 0:
                        applyFrame((byte) 7, facingLeft, 0);
                        break;
                    case 1:
                        applyFrame((byte) 7, facingLeft, 0);
                        break;
                    case 2:
                        applyFrame((byte) 7, facingLeft, 0);
                        break;
                    case 3:
                        applyFrame((byte) 7, facingLeft, 0);
                        break;
                    default:
                        break;
                }
                attackQueued = false;
                frameTimer--;
                if (frameTimer <= 0) {
                    frameTick++;
                    if (frameTick >= frameLength) {
                        frameTick = 0;
                        frameTimer = 0;
                        if (hp > 0) {
                            setState(-1);
                        } else {
                            if (roleType != 8) {
                                setState(-4);
                            } else {
                                setState(19);
                            }
                        }
                    }
                }
                break;
            // Knockdown plays sequence 6. At its end a dead role starts dying, a boss other than
            // type 4 recovers into state 9, and any other role idles; hitStreak is cleared either
            // way.
            case -4:
                switch (facingIndex) {
                    case 0:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    case 1:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    case 2:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    case 3:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    default:
                        break;
                }
                frameTimer--;
                if (frameTimer <= 0) {
                    frameTick++;
                    if (frameTick >= frameLength) {
                        if (roleType == 0) {
                            specialAttackActive = false;
                        }
                        hitStreak = 0;
                        frameTick = 0;
                        frameTimer = 0;
                        if (hp <= 0) {
                            finished = true;
                            setState(19);
                            break;
                        } else {
                            if (isBoss) {
                                if (roleType != 4) {
                                    setState(9);
                                    frameTick = 0;
                                    break;
                                }
                            }
                            setState(-1);
                            break;
                        }
                    }
                }
                break;
            case -3: {
                int dirX = 0;
                int dirY = 0;
                // Attack sequences are 8 plus actionType: combo steps 0 to 2 use 8 to 10, items 3
                // to 5 use 11 to 13, weapons 6 to 8 use 14 to 16, and special 9 uses 17.
                switch (actionType) {
                    case 0:
                        applyFrame((byte) 8, facing == 3, frameTick);
                        break;
                    case 1:
                        applyFrame((byte) 9, facing == 3, frameTick);
                        break;
                    case 2:
                        applyFrame((byte) 10, facingLeft, frameTick);
                        break;
                    case 3:
                        applyFrame((byte) 11, facingLeft, frameTick);
                        break;
                    case 4:
                        applyFrame((byte) 12, facingLeft, frameTick);
                        break;
                    case 5:
                        applyFrame((byte) 13, facingLeft, frameTick);
                        break;
                    case 6:
                        applyFrame((byte) 14, facingLeft, frameTick);
                        break;
                    case 7:
                        applyFrame((byte) 15, facingLeft, frameTick);
                        break;
                    case 8:
                        applyFrame((byte) 16, facingLeft, frameTick);
                        break;
                    case 9:
                        applyFrame((byte) 17, facingLeft, frameTick);
                        break;
                    default:
                        break;
                }
                if (knockX > 0 || knockY > 0) {
                    repeatCount++;
                    if (repeatCount < 5) {
                        moveBy(knockX, knockY);
                    }
                }
                if (frameTick == 0) {
                    if (actionType == 9) {
                        specialAttackActive = true;
                    }
                }
                attackQueued = false;
                frameTimer--;
                // Each time the frame advances, finishAttack decides whether to idle. A finished
                // sequence restarts from frame 0, so the attack loops until finishAttack lets it
                // end; advanceItemCycle runs once per pass.
                if (frameTimer <= 0) {
                    frameTick++;
                    if (frameTick >= frameLength) {
                        hitStreak = 0;
                        attackDone = true;
                        advanceItemCycle();
                        frameTick = 0;
                        knockX = 0;
                        knockY = 0;
                        repeatCount = 0;
                        specialAttackActive = false;
                        if (pendingCallback) {
                            notifyCallback();
                            pendingCallback = false;
                        }
                    }
                    finishAttack();
                }
                break;
            }
            // Walking plays sequence 3 and moves one stepSize in currentDir each time a frame
            // expires, so speed depends on both stepSize and frame duration; followFrames counts
            // every tick.
            case -2:
                switch (facingIndex) {
                    case 0:
                        applyFrame((byte) 3, facingLeft, frameTick);
                        break;
                    case 1:
                        applyFrame((byte) 3, facingLeft, frameTick);
                        break;
                    case 2:
                        applyFrame((byte) 3, facingLeft, frameTick);
                        break;
                    case 3:
                        applyFrame((byte) 3, facingLeft, frameTick);
                        break;
                    default:
                        break;
                }
                if (followFrames > 0) {
                    followFrames--;
                }
                if (--frameTimer <= 0) {
                    dirDx = currentDir == 1 ? 1 : (currentDir == 3 ? -1 : 0);
                    dirDy = currentDir == 2 ? 1 : (currentDir == 0 ? -1 : 0);
                    moveByDelta(dirDx * stepSize, dirDy * stepSize);
                    if (++frameTick >= frameLength) {
                        frameTick = 0;
                        frameTimer = 0;
                    }
                }
                break;
            // Idle plays sequence 0 in a loop and runs the startDelay countdown.
            case -1:
                switch (facingIndex) {
                    case 0:
                        applyFrame((byte) 0, facingLeft, frameTick);
                        break;
                    case 1:
                        applyFrame((byte) 0, facingLeft, frameTick);
                        break;
                    case 2:
                        applyFrame((byte) 0, facingLeft, frameTick);
                        break;
                    case 3:
                        applyFrame((byte) 0, facingLeft, frameTick);
                        break;
                    default:
                        break;
                }
                attackQueued = false;
                frameTimer--;
                if (frameTimer <= 0) {
                    frameTick++;
                    if (frameTick >= frameLength) {
                        frameTick = 0;
                        frameTimer = 0;
                    }
                }
                if (delayFrames > 0) {
                    delayFrames--;
                    if (delayFrames == 0) {
                        pendingCallback = false;
                        notifyCallback();
                    }
                }
                break;
            // Status effect: sequence 7 advances every tick regardless of frameTimer. While
            // subStep is 0 the chosen effect spawns each tick; once the last frame is reached the
            // frame is held and subStep counts up. The role stays undrawn until subStep reaches 3
            // and falls (-4) after subStep passes 5.
            case 18:
                switch (facingIndex) {
                    case 0:
                        applyFrame((byte) 7, facingLeft, frameTick);
                        break;
                    case 1:
                        applyFrame((byte) 7, facingLeft, frameTick);
                        break;
                    case 2:
                        applyFrame((byte) 7, facingLeft, frameTick);
                        break;
                    case 3:
                        applyFrame((byte) 7, facingLeft, frameTick);
                        break;
                    default:
                        break;
                }
                if (subStep == 0) {
                    switch (effectKind) {
                        case 1:
                            EffectSpawner.spawn(posX + width / 2, posY, 14, 0, 2000);
                            break;
                        case 2:
                            EffectSpawner.spawn(posX + width / 2, posY, 15, 0, 2000);
                            break;
                        case 3:
                            EffectSpawner.spawn(posX + width / 2, posY, 16, 0, 2000);
                            break;
                        default:
                            break;
                    }
                }
                if (subStep < 3) {
                    drawable = false;
                } else {
                    drawable = true;
                }
                if (++frameTick >= frameLength) {
                    frameTick = frameLength - 1;
                    if (++subStep > 5) {
                        subStep = 0;
                        frameTick = 0;
                        setState(-4);
                    }
                }
                break;
            // Dying holds the last knockdown frame and blinks, undrawn on even subStep values;
            // after seven ticks the role disappears and is marked finished.
            case 19:
                switch (facingIndex) {
                    case 0:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    case 1:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    case 2:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    case 3:
                        applyFrame((byte) 6, facingLeft, frameTick);
                        break;
                    default:
                        break;
                }
                frameTick = frameLength - 1;
                // blink while dying
                if (subStep % 2 == 0) {
                    drawable = false;
                } else {
                    drawable = true;
                }
                if (++subStep > 6) {
                    subStep = 0;
                    visible = false;
                    finished = true;
                    // A dead hero either starts sending request 8 when that quota is empty or
                    // marks the game's hero as defeated; enemies instead drop energy worth
                    // attackCode times damageScale.
                    if (roleType == 0) {
                        if (SmsPayManager.isQuotaEmpty(8)) {
                            GameUi.startSending(8);
                            break;
                        }
                        GameMain.instance.heroDefeated = true;
                        break;
                    }
                    spawnEnergyDrops(attackCode * GameMain.damageScale, posX, posY);
                }
                break;
            // Other states such as the skill state 9 use the state number as the sequence index. A
            // single-frame sequence holds its frame; longer ones return to idle and forget the
            // chosen helpers. A pending callback fires either way.
            default:
                applyFrame(state, facingLeft, frameTick);
                // Role type 4 brings its helpers back two frames before the sequence ends.
                if (frameTick == frameLength - 2) {
                    if (roleType == 4) {
                        placeHelpers(posX, posY);
                    }
                }
                frameTimer--;
                if (frameTimer <= 0) {
                    frameTick++;
                    if (frameTick >= frameLength) {
                        if (frameLength == 1) {
                            frameTick = frameLength - 1;
                        } else {
                            frameTick = 0;
                            setState(-1);
                            helperIndexA = 0;
                            helperIndexB = 0;
                        }
                        frameTimer = 0;
                        if (pendingCallback) {
                            notifyCallback();
                            pendingCallback = false;
                        }
                    }
                }
                break;
        }
        // Frame offsets were subtracted earlier; the sprite anchor ends at the role's horizontal
        // center and its posY baseline.
        screenX += posX + width / 2 + offsetX;
        screenY += posY + offsetY;
        return;
    }

    /**
     * Splits the value into 50s and 5s, with remainders below 5 dropped. For example 137 gives 2
     * large drops (argument 100) and 7 small ones (argument 10), and 4 gives none. A single drop
     * is spawned without scatter; several get random offsets.
     */
    void spawnEnergyDrops(int dmg, int x, int y) {
        int tens = 0;
        int ones;
        if (dmg < 50) {
            ones = dmg / 5;
        } else {
            int rest = dmg % 50;
            tens = dmg / 50;
            ones = rest / 5;
        }
        int yOff = 10;
        if (ones > 0) {
            if (ones == 1) {
                world.spawnEnergyDrop(x + width / 2, y + yOff, 1000 + y + yOff, 4, 10, 0, 0);
            } else {
                for (int i = 0; i < ones; i++) {
                    int dx = 10 - SpriteRenderer.randomUpTo(20);
                    int dy = 20 + SpriteRenderer.randomUpTo(20);
                    world.spawnEnergyDrop(x + width / 2, y + yOff, 1000 + y + yOff, 4, 10, dx, dy);
                }
            }
        }
        if (tens > 0) {
            if (tens == 1) {
                world.spawnEnergyDrop(x + width / 2, y + yOff, 1000 + y + yOff, 4, 100, 0, 0);
                return;
            }
            for (int i = 0; i < tens; i++) {
                int dx = 20 - SpriteRenderer.randomUpTo(40);
                int dy = 20 + SpriteRenderer.randomUpTo(40);
                world.spawnEnergyDrop(x + width / 2, y + yOff, 1000 + y + yOff, 4, 100, dx, dy);
            }
            return;
        }
    }

    /**
     * Revives the two chosen roles 32 pixels left and right of this one, with full hp and idle; it
     * does nothing unless both indices are set.
     */
    void placeHelpers(int x, int y) {
        if (GameMain.npcs == null || helperIndexA == 0 || helperIndexB == 0) {
            return;
        }
        GameMain.npcs[helperIndexA].posX = x - 32;
        GameMain.npcs[helperIndexA].posY = y;
        GameMain.npcs[helperIndexA].visible = true;
        GameMain.npcs[helperIndexA].hp = GameMain.npcs[helperIndexA].maxHp;
        GameMain.npcs[helperIndexA].setState(-1);
        GameMain.npcs[helperIndexB].posX = x + width + 32;
        GameMain.npcs[helperIndexB].posY = y;
        GameMain.npcs[helperIndexB].visible = true;
        GameMain.npcs[helperIndexB].hp = GameMain.npcs[helperIndexB].maxHp;
        GameMain.npcs[helperIndexB].setState(-1);
        return;
    }

    void checkPathBounds() {
        if (patrolData == null) {
            return;
        }
    }

    static boolean randomRoll(int chance) {
        SpriteRenderer.randomInRange(0, 999);
        return true;
    }

    void runAiMode(int mode) {
        switch (mode) {
            // Wander: reverse when the way ahead is blocked. retryTimer drops by 2 per tick while
            // idle and by 1 while walking, so from 30 the role pauses about 15 ticks and walks
            // about 30.
            case 1:
                if (!canMoveDir(facing)) {
                    setDirection(facing ^ 2);
                }
                if (state == -1) {
                    retryTimer--;
                }
                retryTimer--;
                if (retryTimer <= 0) {
                    if (state == -1) {
                        setDirection(facing);
                        setState(-2);
                    } else {
                        setState(-1);
                    }
                    retryTimer = 30;
                }
                break;
            // Patrol loops through the waypoints, and unlike walkPath uses their y unshifted.
            // States -5 and -6 form a pair that replaces walk and idle on arrival. The checks read
            // state, which holds last tick's committed value because setState only writes
            // nextState.
            case 2: {
                short x = waypoints[waypointIndex][0];
                short y = waypoints[waypointIndex][1];
                if (posX < x - stepSize) {
                    setDirection(1);
                } else if (posX > x + stepSize) {
                    setDirection(3);
                } else if (posY < y - stepSize) {
                    setDirection(2);
                } else if (posY > y + stepSize) {
                    setDirection(0);
                } else {
                    if (state == -5) {
                        setState(-6);
                    } else {
                        setState(-1);
                    }
                    waypointIndex = (byte) ((waypointIndex + 1) % waypoints.length);
                }
                if (state == -2 || state == -5) {
                    break;
                }
                if (state == -6) {
                    setState(-5);
                    break;
                }
                setState(-2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Queues this role's sprite, shadow and hp bar for drawing; nothing is drawn while invisible,
     * hidden by a frame, blinked off or with roleType -1.
     */
    public void draw() {
        if (!visible || roleType == -1 || hidden) {
            return;
        }
        if (!drawable) {
            return;
        }
        // colorIndex picks the draw depth; index 1 uses 1000 plus posY so roles lower on screen
        // sort by their baseline.
        short depth = (new short[] { 2, (short) (1000 + posY), 2000, 2998, 3002 })[colorIndex];
        if (showShadow) {
            if (roleType != 8) {
                SpriteRenderer.queueImageSized(9, 8, posX + width / 2, posY, (byte) 4, (byte) 0, depth);
            }
            if (roleType == 0) {
            } else {
                if (roleType >= 1) {
                }
            }
        }
        // Role type 9 gets an animated marker 74 pixels above, alternating between two
        // 29-pixel-wide columns every two ticks.
        if (roleType == 9) {
            SpriteRenderer.queueImageRegion(11, 2, posX + width / 2, posY - 74, (GMIDlet.tickCounter % 4 / 2) * 29, 80,
                    29, 20, (byte) 5, (byte) 0, 2000);
        }
        switch (roleType) {
            case 0:
                drawSpriteFrame(depth);
                drawItemIcons(posX + width / 2 + offsetX, posY - height / 2 + offsetY - 48, depth);
                break;
            default:
                // Enemy sprites come in three formats: a whole image (centered by width when there
                // are no frames, otherwise at the frame anchor), a clip table indexed by frameId,
                // or packed frames with clips.
                if (PakLoader.spriteClips[roleType] == null) {
                    if (PakLoader.spriteFrames[roleType] == null) {
                        SpriteRenderer.queueImageSized(10, roleType,
                                posX + width / 2 - SpriteRenderer.getImage(10, roleType).getWidth() / 2, posY,
                                (byte) 2, (byte) 0, depth);
                    } else {
                        SpriteRenderer.queueImageSized(10, roleType, screenX, screenY, (byte) 2, (byte) 0, depth);
                    }
                } else {
                    if (PakLoader.spritePackedFrames[roleType] == null) {
                        SpriteRenderer.queueImageBytes(10, roleType, screenX, screenY,
                                PakLoader.spriteClips[roleType][frameId], (byte) 2,
                                flipIndex == 0 ? (byte) 0 : (byte) 1, depth);
                    } else {
                        SpriteRenderer.queuePackedFrame(10, roleType, PakLoader.spritePackedFrames[roleType],
                                PakLoader.spriteClips[roleType], screenX, screenY, frameId, flipIndex, (byte) 2, depth);
                    }
                }
                break;
        }
        drawHpBar(posX + width / 2 - 15, posY - 60, 30, 2000);
        return;
    }

    /**
     * Draws a 2-pixel bar for enemies only, filled in proportion to hp; with width 30, hp 25 and
     * maxHp 50 the fill is 28 times 25 over 50, or 14 pixels.
     */
    void drawHpBar(int x, int y, int width, int layer) {
        if (roleType == 0) {
            return;
        }
        hpBarTimer--;
        if (hpBarTimer < 0) {
            return;
        }
        SpriteRenderer.queueRect(x + 1, y, width - 2, 4, true, (byte) 2, 0, layer);
        SpriteRenderer.queueRect(x + 1, y - 1, width - 2, 2, true, (byte) 2, 3881787, layer);
        SpriteRenderer.queueRect(x + 1, y - 1, (width - 2) * hp / maxHp, 2, true, (byte) 2, 16711680, layer);
        SpriteRenderer.queueImageSized(9, 3, x, y, (byte) 2, (byte) 1, layer);
        SpriteRenderer.queueImageSized(9, 3, x + width - 1, y, (byte) 2, (byte) 0, layer);
        return;
    }

    /**
     * Sets all three shared item slots to -1, which counts as empty.
     */
    static void clearItemSlots() {
        for (int i = 0; i < shopItemTypes.length; i++) {
            shopItemTypes[i] = -1;
        }
        return;
    }

    /**
     * Shows the charged item icons above the hero while itemCooldown is positive; each icon also
     * needs a positive GameUi.slotCounts entry. With two or more slots charged, only slots 1 and 0
     * are drawn, 15 pixels to each side; otherwise they are drawn 9 pixels apart and slot 2's icon
     * mirrors with facing.
     */
    void drawItemIcons(int x, int y, int depth) {
        if (itemCooldown <= 0)
            return;
        byte count = 0;
        for (int i = 0; i < shopItemTypes.length; i++) {
            if (shopItemTypes[i] > 0) {
                count++;
            }
        }
        if (count >= 2) {
            if (GameUi.slotCounts[1] > 0) {
                if (shopItemTypes[1] > 0) {
                    SpriteRenderer.queueImageRegion(11, 2, x - 15, y, (GMIDlet.tickCounter % 4 / 2) * 29, 40, 29, 20,
                            (byte) 5, (byte) 0, depth);
                }
            }
            if (GameUi.slotCounts[0] > 0) {
                if (shopItemTypes[0] > 0) {
                    SpriteRenderer.queueImageRegion(11, 2, x + 15, y, (GMIDlet.tickCounter % 4 / 2) * 29, 60, 29, 20,
                            (byte) 5, (byte) 0, depth);
                }
            }
        } else {
            if (GameUi.slotCounts[2] > 0) {
                if (shopItemTypes[2] > 0) {
                    SpriteRenderer.queueImageRegion(11, 2, x - 9, y, (GMIDlet.tickCounter % 4 / 2) * 29, 0, 29, 20,
                            (byte) 5, facing == 1 ? (byte) 0 : (byte) 1, depth);
                }
            }
            if (GameUi.slotCounts[1] > 0) {
                if (shopItemTypes[1] > 0) {
                    SpriteRenderer.queueImageRegion(11, 2, x - 9, y, (GMIDlet.tickCounter % 4 / 2) * 29, 40, 29, 20,
                            (byte) 5, (byte) 0, depth);
                }
            }
            if (GameUi.slotCounts[0] > 0) {
                if (shopItemTypes[0] > 0) {
                    SpriteRenderer.queueImageRegion(11, 2, x + 9, y, (GMIDlet.tickCounter % 4 / 2) * 29, 60, 29, 20,
                            (byte) 5, (byte) 0, depth);
                }
            }
        }
        return;
    }

    /**
     * Builds image ids for the hero only; the array has PakLoader.ROLE_COUNT entries, of which the
     * first five are set here.
     */
    void initSpriteIds() {
        if (roleType != 0) {
            return;
        }
        spriteIds = null;
        spriteIds = new short[PakLoader.ROLE_COUNT];
        spriteIds[0] = 12000;
        spriteIds[1] = 13000;
        spriteIds[2] = 14000;
        spriteIds[3] = 15000;
        spriteIds[4] = 16000;
        return;
    }

    /**
     * The hero's packed sprite is mirrored when facing left.
     */
    void drawSpriteFrame(int depth) {
        if (PakLoader.roleFrames == null) {
            System.out.println("Data.roleFrameData == null");
        }
        SpriteRenderer.queuePackedSprite(spriteIds, PakLoader.roleFrames, PakLoader.roleClips, screenX, screenY, frameId, facing == 3, (byte) 2, depth);
        return;
    }

    /**
     * Moves each axis separately, so a blocked x move still allows sliding in y. The x probe tests
     * the leading edge at the feet row (posY - 1) and head row (posY - height). The y probe tests
     * both side columns at the top or bottom edge, after any x move. A blocked axis keeps its old
     * coordinate.
     */
    public void moveBy(int dx, int dy) {
        int x = posX + (dx > 0 ? width - 1 : 0) + dx;
        int y = posY + (dy < 0 ? -height : -1) + dy;
        if (canStepTo(x, posY - 1) && canStepTo(x, posY - height)) {
            posX += dx;
        } else {
            int targetX = posX;
            if (dx < 0) {
                targetX = alignToGrid(x, MapScene.tileSize) + MapScene.tileSize;
            } else {
                if (dx > 0) {
                    targetX = alignToGrid(x, MapScene.tileSize) - width;
                }
            }
            if (posX == targetX) {
            }
        }
        if (canStepTo(posX, y) && canStepTo(posX + width - 1, y)) {
            posY += dy;
        } else {
            int targetY = posY;
            if (dy < 0) {
                targetY = alignToGrid(y, MapScene.tileHeight) + MapScene.tileHeight + height;
            } else {
                if (dy > 0) {
                    targetY = alignToGrid(y, MapScene.tileHeight);
                }
            }
            if (posY == targetY) {
            }
        }
    }

    void moveByDelta(int dx, int dy) {
        moveBy(dx, dy);
        return;
    }

    /**
     * Rounds down to a multiple of b, also for negatives: a 37, b 16 gives 53 / 16 = 3, times 16 =
     * 48, minus 16 = 32; a -5 gives 11 / 16 = 0, so -16.
     */
    private int alignToGrid(int a, int b) {
        return (a + b) / b * b - b;
    }

    /**
     * A point is enterable when inside the map and world.findObstacle reports -1 for it; the hero
     * also needs checkTriggers to report -1. Scripted paths bypass all checks.
     */
    public boolean canStepTo(int x, int y) {
        if (followingPath) {
            return true;
        }
        MapScene gs = GameMain.view;
        if (roleType != 0) {
            if (gs.isInsideMap(x, y) && world.findObstacle(roleIndex, x, y) == -1) {
                return true;
            }
        } else if (gs.isInsideMap(x, y) && world.findObstacle(roleIndex, x, y) == -1 && gs.checkTriggers(x, y) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Lighter test used by canMoveDir: only the map bounds matter, not obstacles or triggers.
     */
    public boolean canPass(int x, int y) {
        if (followingPath) {
            return true;
        }
        MapScene gs = GameMain.view;
        if (roleType != 0) {
            if (gs.isInsideMap(x, y)) {
                return true;
            }
        } else if (gs.isInsideMap(x, y)) {
            return true;
        }
        return false;
    }

    public void setCallback(ScriptRunner f, short arg) {
        callback = f;
        callbackArg = arg;
        return;
    }

    /**
     * Callbacks fire once: the reference is cleared after advancing, so later completions do
     * nothing until setCallback is called again.
     */
    public void notifyCallback() {
        if (callback != null) {
            callback.advanceTo(callbackArg);
            callback = null;
        }
        return;
    }

    /**
     * An odd trailing value in data is dropped by the halving. The path walk uses state -5 instead
     * of -2 when the role is in -6.
     */
    public void setWaypoints(short data[]) {
        waypoints = new short[data.length / 2][2];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i][0] = data[i * 2];
            waypoints[i][1] = data[1 + i * 2];
        }
        waypointIndex = 0;
        if (state != -6) {
            setState(-2);
        } else {
            setState(-5);
        }
        followingPath = true;
        return;
    }

    /**
     * With r set, the walk reverses to the direction opposite currentDir. The move lasts t walking
     * ticks, and update ends it when followFrames is 0, so t of 0 ends it on the next tick.
     */
    public void startMove(boolean r, int t) {
        if (r) {
            nextDir = (currentDir + 2) % 4;
        }
        followFrames = t;
        setState(-2);
        waitingFollow = true;
        return;
    }

    /**
     * Plays state s as a sequence and fires the callback when it ends. actionType is set after
     * setState, which would otherwise reset it; the hero's action 4 also makes receiveHit ignore
     * hits during skills other than 8 to 10.
     */
    public void startSkill(int s) {
        pendingCallback = true;
        setState(s);
        if (s != 8 && s != 9 && s != 10) {
            actionType = 4;
        } else {
            actionType = 0;
        }
        return;
    }

    /**
     * Idles for d ticks before resuming the script; a d of 0 never reaches the countdown's
     * callback.
     */
    public void startDelay(int d) {
        pendingCallback = true;
        delayFrames = d;
        setState(-1);
        return;
    }

    /**
     * Indexes past the table end are ignored and keep the old speed.
     */
    public void setSpeedIndex(int i) {
        if (i >= speedTable.length) {
            return;
        }
        speedValue = speedTable[i];
        return;
    }

    public void setMoveIndex(int i) {
        if (i >= moveSpeedTable.length) {
            return;
        }
        moveSpeed = moveSpeedTable[i];
        return;
    }

    void setRoleTypeOnly(int type) {
        roleType = (short) type;
    }

    /**
     * Applies the same 8-pixel upward shift as load and sets every direction field at once, so the
     * role turns without a delay.
     */
    public void placeAt(int x, int y, int dir) {
        visible = true;
        posX = x;
        posY = y - 8;
        currentDir = dir;
        desiredDir = dir;
        nextDir = dir;
        facingIndex = dir;
        return;
    }

    public void setVisible(boolean v) {
        visible = v;
        return;
    }

    /**
     * Switches to patrol mode without resetting waypointIndex, so an index left over from a longer
     * list could point past the new array.
     */
    void loadWaypoints(short data[]) {
        aiMode = 2;
        waypoints = new short[data.length / 2][2];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i][0] = data[i * 2];
            waypoints[i][1] = data[1 + i * 2];
        }
        return;
    }

    /**
     * Direction changes are ignored while the attack state is committed. Only directions 1 and 3
     * change facing, so vertical moves keep the horizontal facing.
     */
    public void setDirection(int dir) {
        if (state == -3) {
            return;
        }
        nextDir = dir;
        desiredDir = dir;
        if (dir == 3) {
            facing = 3;
        }
        if (dir == 1) {
            facing = 1;
        }
        return;
    }

    /**
     * Unlike setState this commits immediately, clears the sequence counters and actionType, and
     * does not check hp.
     */
    public void forceState(int s) {
        frameTick = 0;
        subStep = 0;
        actionType = 0;
        nextState = (byte) s;
        state = nextState;
        return;
    }

    /**
     * A dead role accepts only knockdown, dying, hurt and status states, committed at once.
     * Otherwise the state is deferred to the next updateState; actionType below 6 (combo and item
     * actions) returns to 0 so weapons and the special survive, and a walking hero disarms its
     * items.
     */
    public void setState(int s) {
        if (hp <= 0) {
            // a dead role only accepts the dying states
            if (s == -4 || s == 19 || s == -8 || s == 18) {
                state = (byte) s;
                nextState = state;
                frameTick = 0;
            }
            return;
        }
        nextState = (byte) s;
        drawable = true;
        if (actionType < 6) {
            actionType = 0;
        }
        if (roleType == 0) {
            if (s == -2) {
                itemArmed = false;
            }
        }
        return;
    }

    /**
     * Runs the action-script commands attached to this frame of the motion. Opcode 2 sets the hit
     * box (mirrored as -x - width when flipped), 3 marks the attack as finished for the controlled
     * role, 4 moves, 5 aims, 6 sets screen shake, 7 spawns an effect, and 8 flashes the
     * background. attackDone and the hit box are cleared every frame first.
     */
    void runActionScript(int motion, int frame, boolean flip) {
        if (PakLoader.spriteBoxes[roleType] == null) {
            return;
        }
        hitWidth = 0;
        attackDone = false;
        attackMode = 0;
        if (PakLoader.actionScripts[roleType][motion] == null) {
            return;
        }
        short data[][] = PakLoader.actionScripts[roleType][motion][frame];
        if (data == null) {
            return;
        }
        for (int idx = 0; idx < data.length; idx++) {
            switch (data[idx][0]) {
                case 2:
                    hitWidth = data[idx][3];
                    hitHeight = data[idx][4];
                    hitOffsetX = flip ? -data[idx][1] - hitWidth : data[idx][1];
                    hitOffsetY = data[idx][2];
                    attackMode = (byte) data[idx][5];
                    effectParam = (byte) data[idx][6];
                    break;
                case 3:
                    if (roleIndex == GameMain.currentNpc) {
                        if (Controller.inputReady) {
                            attackDone = true;
                        }
                    }
                    break;
                case 4:
                    moveBy(flip ? -data[idx][1] : data[idx][1], data[idx][2]);
                    break;
                case 5:
                    aimAtTarget(data[idx][1], data[idx][2], data[idx][3], data[idx][4]);
                    break;
                case 6:
                    GameMain.shakeTimer = data[idx][1];
                    break;
                // Opcode 7 offsets are stored biased by 250: a stored x of 260 means 10 pixels
                // ahead, which becomes -10 when flipped.
                case 7: {
                    hitOffsetX = data[idx][1] - 250;
                    hitOffsetY = data[idx][2] - 250;
                    short effectId = data[idx][5];
                    hitOffsetX = flip ? -hitOffsetX : hitOffsetX;
                    EffectSpawner.spawn(hitOffsetX + (posX + width / 2 + offsetX), posY + offsetY + hitOffsetY,
                            effectId, flip ? 1 : 0, 1000 + (posY + offsetY) + hitOffsetY);
                    break;
                }
                case 8:
                    GameMain.bgFlashTimer = data[idx][1];
                    GameMain.flashColor = data[idx][2];
                    break;
                default:
                    break;
            }
        }
        return;
    }

    void aimAtTarget(int type, int speed, int duration, int frame) {
        int dx = 0;
        int dy = 0;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        switch (angleBucket(centerX, centerY, lastAimX, lastAimY)) {
            case 0:
                dx = lastAimX > centerX ? speed : -speed;
                break;
            case 1:
                dx = lastAimX > centerX ? speed : -speed;
                dy = (lastAimY > centerY ? speed : -speed) / 2;
                break;
            case 2:
                dx = lastAimX > centerX ? speed : -speed;
                dy = lastAimY > centerY ? speed : -speed;
                break;
            case 3:
                dx = (lastAimX > centerX ? speed : -speed) / 2;
                dy = lastAimY > centerY ? speed : -speed;
                break;
            case 4:
                dy = lastAimY > centerY ? speed : -speed;
                break;
            default:
                break;
        }
        switch (type) {
            case 6:
            case 13:
                switch (facingIndex) {
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sorts the line from source to target into five slope buckets using |100 * dy / dx| with
     * truncation: below 20 is 0 (flat), below 67 is 1, below 150 is 2, below 503 is 3, otherwise
     * 4. A dx of 0 is 4. For example dx 10, dy 8 gives 80, bucket 2.
     */
    public int angleBucket(int sx, int sy, int tx, int ty) {
        int kdx = tx - sx;
        int kdy = ty - sy;
        if (kdx == 0) {
            return 4;
        }
        int slopePercent = Math.abs(100 * kdy / kdx);
        if (slopePercent < 20) {
            kdx = 0;
        } else {
            if (slopePercent < 67) {
                kdx = 1;
            } else {
                if (slopePercent < 150) {
                    kdx = 2;
                } else {
                    if (slopePercent < 503) {
                        kdx = 3;
                    } else {
                        kdx = 4;
                    }
                }
            }
        }
        return kdx;
    }

    /**
     * Prefers the horizontal direction toward the target, then the vertical one. An axis is
     * skipped when within 6 pixels or when it would reverse currentDir. If neither is taken and
     * the way ahead is blocked, it sidesteps perpendicular toward the target, or the opposite side
     * when that is blocked too; otherwise it reverses.
     */
    public void steerToward(int tx, int ty) {
        int dx = posX < tx ? 1 : 3;
        int dy = posY < ty ? 2 : 0;
        if (Math.abs(posX - tx) < 6) {
            dx = -1;
        }
        if (Math.abs(posY - ty) < 6) {
            dy = -1;
        }
        if (dx < 0 || dx == (currentDir + 2) % 4) {
            if (dy < 0 || dy == (currentDir + 2) % 4) {
            } else {
                if (canMoveDir(dy)) {
                    setDirection(dy);
                    return;
                }
            }
        } else {
            if (canMoveDir(dx)) {
                setDirection(dx);
                return;
            }
        }
        if (!canMoveDir(currentDir)) {
            byte side;
            if (currentDir == dx || currentDir == dy) {
                side = directionTowards(posX, posY, tx, ty, currentDir);
                if (canMoveDir(side)) {
                    setDirection(side);
                } else {
                    setDirection((side + 2) % 4);
                }
            } else {
                setDirection((currentDir + 2) % 4);
            }
        }
        return;
    }

    /**
     * AI runs only while input is ready, outside stage 0, and while GameCanvas.currentState is 7.
     */
    public void applyAi(int px, int py) {
        if (!Controller.inputReady) {
            return;
        }
        if (GameMain.stage == 0) {
            return;
        }
        if (GameCanvas.currentState != 7) {
            return;
        }
        switch (aiMode) {
            case 1:
            case 2:
                runAiMode(aiMode);
                break;
            case 3:
                rangedAttack(px, py);
                break;
            case 4:
                attackOrChase(px, py);
                break;
            case 5:
                patrolAttack(px, py);
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Melee AI, acting only when idle or walking is pending. The target's box uses this role's own
     * width and hurt size. Inside the close-range box it waits out cooldownFrames, then attacks.
     * Inside only the attack range it chases. Outside both it wanders.
     */
    private void attackOrChase(int tx, int ty) {
        if (nextState != -2 && nextState != -1) {
            return;
        }
        lastAimX = tx;
        lastAimY = ty;
        int sx = posX + width / 2;
        int sy = posY;
        int dirX = sx - lastAimX;
        int dirY = sy - lastAimY;
        int hitX = atkX + posX + width / 2 + atkW / 2;
        int hitY = atkY + posY - atkH / 2;
        int defX = blockX + posX + width / 2 + blockW / 2;
        int defY = blockY + posY - blockH / 2;
        if (SpriteRenderer.rectsIntersect(tx - width / 2, ty, hurtW, hurtH, defX, defY, blockW, blockH)) {
            if (cooldownFrames > 0) {
                setState(-1);
                cooldownFrames--;
                return;
            }
            facing = posX < tx ? 1 : 3;
            setDirection(facing);
            if (SpriteRenderer.randomUpTo(100) > 0) {
                if (state != -3) {
                    // The lunge spreads the distance over the frames of sequence 8 minus one: posX
                    // 100, tx 160 and 7 frames give knockX -(100 - 160) / 6 = 10 per step.
                    knockX = -(posX - tx) / (frameCountOf((byte) 8) - 1);
                    knockY = -(posY - ty) / (frameCountOf((byte) 8) - 1);
                    setState(-3);
                    frameTick = 0;
                }
                cooldownFrames = 40;
            } else {
                // Outside stages 7 and 20 the x lunge has the opposite sign. In those stages the
                // role instead tries to revive two defeated roles with skill state 9, falling back
                // to an attack when fewer than two are found.
                if (GameMain.stage != 7 && GameMain.stage != 20) {
                    knockX = (posX - tx) / (frameCountOf((byte) 8) - 1);
                    knockY = -(posY - ty) / (frameCountOf((byte) 8) - 1);
                    setState(-3);
                    frameTick = 0;
                    cooldownFrames = 40;
                } else {
                    // look for two defeated roles to bring back as helpers
                    if (GameMain.npcs != null && GameMain.npcs.length > 3) {
                        for (int i = 0; i < GameMain.npcs.length; i++) {
                            if (GameMain.npcs[i].hp <= 0) {
                                if (helperIndexA == 0) {
                                    helperIndexA = i;
                                } else if (helperIndexB == 0) {
                                    helperIndexB = i;
                                }
                            }
                        }
                    }
                    if (helperIndexA != 0 && helperIndexB != 0) {
                        setState(9);
                        frameTick = 0;
                    } else if (state != -3) {
                        knockX = (posX - tx) / (frameCountOf((byte) 8) - 1);
                        knockY = -(posY - ty) / (frameCountOf((byte) 8) - 1);
                        setState(-3);
                        frameTick = 0;
                    }
                }
                cooldownFrames = 60;
            }
        } else {
            if (SpriteRenderer.rectsIntersect(tx - width / 2, ty, hurtW, hurtH, hitX, hitY, atkW, atkH)) {
                steerToward(tx + nudgeX, ty + nudgeY);
                chaseCounter++;
                if (chaseCounter > 20) {
                    chaseCounter = 0;
                    if (state == -1) {
                        setState(-2);
                    } else {
                        setState(-1);
                    }
                }
            } else {
                runAiMode(1);
                nudgeX = 0;
                nudgeY = 0;
            }
        }
        return;
    }

    /**
     * Patrol-and-strike AI: within attack range it chases, and when the target also overlaps the
     * close-range box (using half the hurt height) it attacks or, when randomUpTo(100) returns 30
     * or less, uses skill state 9. The chase code runs even after an attack is chosen.
     */
    private void patrolAttack(int tx, int ty) {
        if (nextState != -2 && nextState != -1) {
            return;
        }
        lastAimX = tx;
        lastAimY = ty;
        int sx = posX + width / 2;
        int sy = posY;
        int dirX = sx - lastAimX;
        int dirY = sy - lastAimY;
        int hitX = atkX + posX + width / 2 + atkW / 2;
        int hitY = atkY + posY - atkH / 2;
        int defX = blockX + posX + width / 2 + blockW / 2;
        int defY = blockY + posY - blockH / 2;
        if (SpriteRenderer.rectsIntersect(tx - width / 2, ty, hurtW, hurtH, hitX, hitY, atkW, atkH)) {
            if (SpriteRenderer.rectsIntersect(tx - width / 2, ty, hurtW, hurtH / 2, defX, defY, blockW, blockH)) {
                if (cooldownFrames > 0) {
                    setState(-1);
                    cooldownFrames--;
                    return;
                }
                facing = posX < tx ? 1 : 3;
                setDirection(facing);
                if (SpriteRenderer.randomUpTo(100) > 30) {
                    if (state != -3) {
                        setState(-3);
                        frameTick = 0;
                    }
                } else {
                    setState(9);
                    frameTick = 0;
                }
                cooldownFrames = 10;
            }
            steerToward(tx + nudgeX, ty + nudgeY);
            chaseCounter++;
            if (chaseCounter > 20) {
                chaseCounter = 0;
                if (state == -1) {
                    setState(-2);
                } else {
                    setState(-1);
                }
            }
        } else {
            runAiMode(1);
            nudgeX = 0;
            nudgeY = 0;
        }
        return;
    }

    /**
     * Ranged AI: in close range it faces the target horizontally and fires through tryUseItem
     * every 20 calls; otherwise it chases or wanders like the melee AI.
     */
    private void rangedAttack(int tx, int ty) {
        if (nextState != -2 && nextState != -1) {
            return;
        }
        lastAimX = tx;
        lastAimY = ty;
        int sx = posX + width / 2;
        int sy = posY;
        int dirX = sx - lastAimX;
        int dirY = sy - lastAimY;
        int hitX = atkX + posX + width / 2 + atkW / 2;
        int hitY = atkY + posY - atkH / 2;
        int defX = blockX + posX + width / 2 + blockW / 2;
        int defY = blockY + posY - blockH / 2;
        if (SpriteRenderer.rectsIntersect(tx - width / 2, ty, hurtW, hurtH, defX, defY, blockW, blockH)) {
            if (cooldownFrames > 0) {
                setState(-1);
                cooldownFrames--;
                return;
            }
            if (tx > posX) {
                setDirection(1);
            } else {
                setDirection(3);
            }
            tryUseItem();
            cooldownFrames = 20;
        } else {
            if (SpriteRenderer.rectsIntersect(tx - width / 2, ty, hurtW, hurtH, hitX, hitY, atkW, atkH)) {
                steerToward(tx + nudgeX, ty + nudgeY);
                chaseCounter++;
                if (chaseCounter > 20) {
                    chaseCounter = 0;
                    if (state == -1) {
                        setState(-2);
                    } else {
                        setState(-1);
                    }
                }
            } else {
                runAiMode(1);
                nudgeX = 0;
                nudgeY = 0;
            }
        }
        return;
    }

    /**
     * Writes the horizontal (1 or 3) and vertical (2 or 0) direction from a to b into dirs, using
     * -1 for an axis within 10 pixels.
     */
    public void computeDirection(byte[] dirs, int ax, int ay, int bx, int by) {
        byte dx;
        if (ax < bx) {
            dx = 1;
        } else {
            dx = 3;
        }
        byte dy;
        if (ay < by) {
            dy = 2;
        } else {
            dy = 0;
        }
        if (Math.abs(ax - bx) < 10) {
            dx = -1;
        }
        if (Math.abs(ay - by) < 10) {
            dy = -1;
        }
        dirs[0] = dx;
        dirs[1] = dy;
        return;
    }

    /**
     * Re-anchors following at the current position and clears the queued detours.
     */
    public void recordPosition(int x, int y) {
        lastX = posX;
        lastY = posY;
        computeDirection(lastDirs, lastX, lastY, x, y);
        dirQueue.removeAllElements();
        return;
    }

    /**
     * Follows a moving target around obstacles. When the direction from the anchor changes it
     * re-anchors. With an empty queue it tries one axis and, if blocked, queues that direction and
     * switches axis. Otherwise it retries the oldest queued direction, sidestepping and re-queuing
     * currentDir while the way ahead is blocked.
     */
    public void followRecord(int x, int y) {
        computeDirection(newDirs, lastX, lastY, x, y);
        if (newDirs[0] != lastDirs[0] || newDirs[1] != lastDirs[1]) {
            recordPosition(x, y);
        }
        computeDirection(curDirs, posX, posY, x, y);
        if (dirQueue.size() == 0) {
            if (curDirs[dirIndex] >= 0) {
                setDirection(curDirs[dirIndex]);
                if (!canMoveDir(curDirs[dirIndex])) {
                    dirQueue.addElement("" + curDirs[dirIndex]);
                    dirIndex = 1 - dirIndex;
                }
            } else {
                dirIndex = 1 - dirIndex;
            }
            return;
        }
        byte dir = Byte.parseByte(dirQueue.elementAt(0).toString());
        if (canMoveDir(dir)) {
            setDirection(dir);
            dirQueue.removeElementAt(0);
        } else {
            if (!canMoveDir(currentDir)) {
                byte side = directionTowards(posX, posY, x, y, currentDir);
                if (!canMoveDir(side)) {
                    side = (byte) ((side + 2) % 4);
                }
                dirQueue.insertElementAt("" + currentDir, 0);
                setDirection(side);
            }
        }
        return;
    }

    /**
     * Returns the direction perpendicular to fromDir that points toward the target; any other
     * fromDir gives 0.
     */
    public byte directionTowards(int sx, int sy, int tx, int ty, int fromDir) {
        switch (fromDir) {
            case 0:
            case 2:
                return sx < tx ? (byte) 1 : (byte) 3;
            case 1:
            case 3:
                return sy < ty ? (byte) 2 : (byte) 0;
            default:
                return 0;
        }
    }

    /**
     * Probes just beyond the role's box: one pixel above the top for 0, the posY row for 2, and 10
     * pixels past the side for 1 and 3 at the feet and head rows. Only map bounds are checked.
     */
    boolean canMoveDir(int dir) {
        switch (dir) {
            case 0:
                if (canPass(posX, posY - height - 1) && canPass(posX + width - 1, posY - height - 1)) {
                    return true;
                }
                break;
            case 1:
                if (canPass(posX + width + 10, posY - 1) && canPass(posX + width + 10, posY - height)) {
                    return true;
                }
                break;
            case 2:
                if (canPass(posX, posY) && canPass(posX + width - 1, posY)) {
                    return true;
                }
                break;
            case 3:
                if (canPass(posX - 10, posY - 1) && canPass(posX - 10, posY - height)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Applies one hit from attacker. Knockdown, hit immunity, a boss in state 9 and a hero in item
     * or special actions ignore it. Damage is base plus bonus, doubled by weapon upgrades, tripled
     * against type 8, and scaled for hero attacks; the role then plays hurt (or knockdown after
     * more than 12 hits), turns, may be knocked back, and may get a status effect.
     */
    public void receiveHit(int knockType, int baseDamage, int critChance, int knockX, int knockY, int delay,
            Role attacker) {
        if (state == -4) {
            return;
        }
        if (roleType == 0) {
            switch (actionType) {
                case 3:
                case 4:
                case 5:
                case 9:
                    return;
                default:
                    break;
            }
        }
        if (state == 9) {
            if (isBoss) {
                return;
            }
        }
        // A knock type of 0 grants no immunity time.
        if (knockType == 0) {
            delay = 0;
        }
        if (hitDelay > 0) {
            return;
        }
        damageBonus = 0;
        switch (attacker.actionType) {
            case 0:
                damageBonus = 0;
                break;
            case 1:
                damageBonus = 0;
                if (this.roleType != 8) {
                    attacker.counterReady = true;
                }
                break;
            case 2:
                damageBonus = 0;
                break;
            case 3:
            case 4:
            case 5:
                damageBonus = GameUi.slotCounts[8];
                break;
            case 6:
                if (GameUi.slotCounts[3] > 0) {
                    baseDamage *= 2;
                }
                if (roleType == 8) {
                    baseDamage *= 3;
                }
                break;
            case 7:
                if (GameUi.slotCounts[4] > 0) {
                    baseDamage *= 2;
                }
                if (roleType == 8) {
                    baseDamage *= 3;
                }
                break;
            case 8:
                if (GameUi.slotCounts[5] > 0) {
                    baseDamage *= 2;
                }
                if (roleType == 8) {
                    baseDamage *= 3;
                }
                break;
            default:
                damageBonus = 1;
                break;
        }
        // A critical hit multiplies by 3/2 and a normal one by 2/2, with a minimum of 1: damage 7
        // critical gives 10, and 0 becomes 1.
        int dmg = baseDamage + damageBonus;
        if (GameMain.attackScale > 1 && attacker.roleType == 0) {
            dmg *= GameMain.damageScale;
        }
        boolean crit = SpriteRenderer.chancePercent(critChance);
        int finalDamage = Math.max(dmg * (crit ? 3 : 2) / 2, 1);
        // hp and hitStreak change only while GameMain.comboEnabled is set.
        if (GameMain.comboEnabled) {
            hp = Math.max(minHpFloor ? 1 : 0, hp - finalDamage);
            if (roleType != 8) {
                hitStreak++;
            }
        }
        // Runs one extra animation step now, committing any pending state before the hurt state is
        // requested.
        updateState();
        if (roleType != 0) {
            EffectSpawner.spawn(posX + width / 2, posY - 28, dmg == 1 ? 1 : 0, flipIndex, 2000);
        } else {
            EffectSpawner.spawn(posX + width / 2, posY, 19, flipIndex, 2000);
        }
        if (GameMain.comboEnabled) {
            // The damage number style is 3 for roleIndex 0, 2 for a critical hit, and 0 otherwise.
            addDamageNumber(finalDamage, roleIndex == 0 ? 3 : (crit ? 2 : 0), posX + width / 2, posY - 30, 4999);
        }
        if (hitStreak > 12) {
            hitStreak = 0;
            setState(-4);
        } else {
            hpBarTimer = 6;
            setState(-8);
            hitDelay = delay;
        }
        // Role type 8 gets no cooldown change, turn, knockback or status effect.
        if (roleType == 8) {
            return;
        }
        tickHitCost(roleType);
        // The role turns against the push: a positive knockX makes it face 3.
        if (knockX != 0) {
            setDirection(knockX > 0 ? 3 : 1);
        } else {
            if (knockY != 0) {
                setDirection(knockY > 0 ? 0 : 2);
            }
        }
        switch (knockType) {
            case 1:
                setState(-4);
                break;
            // Knock type 2 removes the immunity and pushes the role only when the destination
            // point can be entered.
            case 2:
                hitDelay = 0;
                if (canStepTo(posX + knockX, posY + knockY)) {
                    moveBy(knockX, knockY);
                }
                break;
            default:
                break;
        }
        // An attacker in state 14, 15 or 16 or using weapon 6, 7 or 8 inflicts status 1, 2 or 3,
        // provided the matching slotCounts entry 3 to 5 is positive or the stage is 0.
        switch (attacker.state) {
            case 14:
                if (GameUi.slotCounts[3] <= 0) {
                    if (GameMain.stage != 0)
                        break;
                }
                effectKind = 1;
                setState(18);
                break;
            case 15:
                if (GameUi.slotCounts[4] <= 0) {
                    if (GameMain.stage != 0)
                        break;
                }
                effectKind = 2;
                setState(18);
                break;
            case 16:
                if (GameUi.slotCounts[5] <= 0) {
                    if (GameMain.stage != 0)
                        break;
                }
                effectKind = 3;
                setState(18);
                break;
            default:
                break;
        }
        switch (attacker.actionType) {
            case 6:
                if (GameUi.slotCounts[3] <= 0) {
                    if (GameMain.stage != 0)
                        break;
                }
                effectKind = 1;
                setState(18);
                break;
            case 7:
                if (GameUi.slotCounts[4] <= 0) {
                    if (GameMain.stage != 0)
                        break;
                }
                effectKind = 2;
                setState(18);
                break;
            case 8:
                if (GameUi.slotCounts[5] <= 0) {
                    if (GameMain.stage != 0)
                        break;
                }
                effectKind = 3;
                setState(18);
                break;
            default:
                break;
        }
    }

    /**
     * Hits shorten the AI cooldown by 1 for role types 3 and 4 and by 2 for types 5 to 7, so those
     * enemies strike back sooner.
     */
    void tickHitCost(int n) {
        switch (n) {
            case 3:
            case 4:
                cooldownFrames--;
                break;
            case 5:
            case 6:
            case 7:
                cooldownFrames -= 2;
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Adds flat plus pct percent of maxHp, capped at maxHp: maxHp 80, flat 5, pct 10 gives 13.
     * Healing shows effect 22; a state-only change shows effect 19.
     */
    void applyHeal(int flat, int pct, int hState, int aState, int dState) {
        hp += flat + pct * maxHp / 100;
        hp = Math.min(hp, maxHp);
        cursorRow += dState;
        cursorRow = (short) Math.min(cursorRow, visibleRows);
        if (flat <= 0 && pct <= 0) {
            if (hState > 0 || aState > 0) {
                EffectSpawner.spawn(posX + width / 2, posY, 19, flipIndex, 2000);
            }
        } else {
            EffectSpawner.spawn(posX + width / 2, posY, 22, flipIndex, 2000);
        }
        return;
    }

    /**
     * Takes the highest weaponAmmo index with ammo left, as action index + 5; with none, it falls
     * back to bare hands.
     */
    void pickItemAction() {
        boolean found = false;
        for (int i = 0; i < PakLoader.weaponAmmo.length; i++) {
            if (PakLoader.weaponAmmo[i] > 0) {
                found = true;
                actionType = (byte) (i + 5);
                GameMain.weaponIndex = actionType - 5;
            }
        }
        if (!found) {
            actionType = 0;
            GameMain.weaponIndex = 0;
        }
        return;
    }

    /**
     * Starts an attack from idle or walk, or extends one already running; hurt and knockdown block
     * it. A weapon with no ammo first switches weapon when quota 3 is not empty, or starts request
     * 3 while the type-41 count is nonzero.
     */
    public void tryUseItem() {
        if (state == -4) {
            return;
        }
        if (state == -8) {
            return;
        }
        if (actionType >= 6 && actionType <= 8 && PakLoader.weaponAmmo[actionType - 5] <= 0) {
            if (!SmsPayManager.isQuotaEmpty(3)) {
                pickItemAction();
                return;
            }
            if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(41)] != 0) {
                GameUi.startSending(3);
                return;
            }
        }
        switch (state) {
            case -3:
                skipNextEnd = true;
                break;
            case -2:
            case -1:
                recoverTimer = 6;
                setState(-3);
                frameTick = 0;
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Shows the icons and keeps items armed for 10 ticks.
     */
    void armItemTimer() {
        itemCooldown = 10;
        itemArmed = true;
        cooldownTimer = 10;
        return;
    }

    /**
     * Runs at each end of an attack sequence to choose the next action. The combo goes 0, 1, then
     * 2 only after step 1 landed; step 2 charges every item slot with a positive slotCounts entry
     * and arms them. Item actions empty their own slot and rearm while others remain. Weapons use
     * ammo while the type-41 count is nonzero, and the special returns to 0.
     */
    public void advanceItemCycle() {
        boolean locked = false;
        switch (actionType) {
            case 0:
                actionType = 1;
                break;
            case 1:
                if (counterReady) {
                    actionType = 2;
                    counterReady = false;
                } else {
                    actionType = 0;
                }
                break;
            case 2:
                if (GameUi.slotCounts[0] > 0) {
                    shopItemTypes[0] = 1;
                }
                if (GameUi.slotCounts[1] > 0) {
                    shopItemTypes[1] = 1;
                }
                if (GameUi.slotCounts[2] > 0) {
                    shopItemTypes[2] = 1;
                }
                actionType = 0;
                armItemTimer();
                break;
            case 3:
                shopItemTypes[0] = -1;
                int i = 0;
                while (i < shopItemTypes.length) {
                    if (shopItemTypes[i] > 0) {
                        armItemTimer();
                    }
                    i++;
                }
                actionType = 0;
                break;
            case 4:
                shopItemTypes[1] = -1;
                int j = 0;
                while (j < shopItemTypes.length) {
                    if (shopItemTypes[j] > 0) {
                        armItemTimer();
                    }
                    j++;
                }
                actionType = 0;
                break;
            case 5:
                shopItemTypes[2] = -1;
                int k = 0;
                while (k < shopItemTypes.length) {
                    if (shopItemTypes[k] > 0) {
                        armItemTimer();
                    }
                    k++;
                }
                actionType = 0;
                break;
            case 6:
            case 7:
            case 8:
                if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(41)] != 0) {
                    if (PakLoader.weaponAmmo[actionType - 5] > 0) {
                        PakLoader.weaponAmmo[actionType - 5]--;
                    } else {
                        locked = true;
                    }
                    if (locked) {
                        if (SmsPayManager.isQuotaEmpty(3)) {
                            if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(41)] != 0) {
                                GameUi.startSending(3);
                            }
                        } else {
                            pickItemAction();
                        }
                        return;
                    }
                }
                break;
            case 9:
                actionType = 0;
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Acts only when attackDone is set. It first consumes a skipNextEnd, and keeps attacking while
     * the controlled role holds fire or KEY_G. Otherwise it uses a buffered attack, or returns to
     * idle when none is left.
     */
    public void finishAttack() {
        if (attackDone) {
            if (skipNextEnd) {
                skipNextEnd = false;
            } else if (roleIndex != GameMain.currentNpc || !Controller.inputReady
                    || !GameCanvas.isFlagSet(GameCanvas.KEY_G) && !GameCanvas.isFlagSet(-5)) {
                if (bufferedAttacks <= 0) {
                    setState(-1);
                    frameTick = 0;
                    attackDone = false;
                    clearBufferedAttacks();
                } else {
                    setBufferedAttacks(bufferedAttacks - 1);
                }
            }
        }
        return;
    }

    /**
     * Only the controlled role reads keys, and only while idle or walking; one key per tick,
     * checked in the order fire, -1, -3, -4, -2.
     */
    public void checkKeys() {
        if (roleIndex == GameMain.currentNpc) {
            if (Controller.inputReady) {
                if (state != -1) {
                    if (state != -2) {
                        return;
                    }
                }
                if (GameCanvas.isFlagSet(-5)) {
                    handleKey(-5);
                    return;
                }
                if (GameCanvas.isFlagSet(-1)) {
                    handleKey(-1);
                    return;
                }
                if (GameCanvas.isFlagSet(-3)) {
                    handleKey(-3);
                    return;
                }
                if (GameCanvas.isFlagSet(-4)) {
                    handleKey(-4);
                    return;
                }
                if (GameCanvas.isFlagSet(-2)) {
                    handleKey(-2);
                    return;
                }
                return;
            }
        }
        return;
    }

    /**
     * The second argument is stored as the display style, not a position; zero values are not
     * shown.
     */
    public static void addDamageNumber(int number, int x, int y, int ty, int depth) {
        if (number == 0) {
            return;
        }
        pendingEffects.addElement(new int[] { number, x, y, ty, 0, depth });
        return;
    }

    /**
     * Draws each floating number at its age's offset and ages it by one. Values are capped at
     * 99999. Style 2 adds an image, and style 3 uses another font with half the rise. After nine
     * ages the entry is removed and i steps back so the next entry is not skipped.
     */
    static void updateDamageNumbers() {
        for (int i = 0; i < pendingEffects.size(); i++) {
            int[] r = (int[]) pendingEffects.elementAt(i);
            int num = 0;
            int len = effectOffsets[0].length;
            int x = 0;
            switch (r[1]) {
                case 0:
                    x = 6;
                    r[0] = Math.min(99999, r[0]);
                    SpriteRenderer.queueNumber(r[0], 9, x, r[2] + effectOffsets[0][r[4]],
                            r[3] + effectOffsets[1][r[4]], 10, -2, (byte) 5, r[5]);
                    break;
                case 1:
                    x = 5;
                    r[0] = Math.min(99999, r[0]);
                    SpriteRenderer.queueNumber(r[0], 9, x, r[2] + effectOffsets[0][r[4]],
                            r[3] + effectOffsets[1][r[4]], 10, -2, (byte) 5, r[5]);
                    break;
                case 2:
                    x = 7;
                    r[0] = Math.min(99999, r[0]);
                    SpriteRenderer.queueImageSized(11, 51, r[2], r[3] + 15 + effectOffsets[1][r[4]], (byte) 5,
                            (byte) 0, r[5]);
                    SpriteRenderer.queueNumber(r[0], 9, x, r[2] + effectOffsets[0][r[4]],
                            r[3] + effectOffsets[1][r[4]], 10, -2, (byte) 5, r[5]);
                    break;
                case 3:
                    x = 28;
                    r[0] = Math.min(99999, r[0]);
                    SpriteRenderer.queueNumber(r[0], 11, x, r[2] + effectOffsets[0][r[4]],
                            r[3] + effectOffsets[1][r[4]] / 2, 11, 0, (byte) 5, r[5]);
                    break;
                default:
                    break;
            }
            if (++r[4] >= len) {
                pendingEffects.removeElementAt(i);
                i--;
            }
        }
        return;
    }

    /**
     * Applies the stat gains and clamps hp to the raised maxHp.
     */
    public void reset() {
        clearBuffers();
        applyLevelSetup(menuMode, spawnGroup - 1);
        applyStatGains();
        hp = Math.min(hp, maxHp);
        return;
    }

    private void clearBuffers() {
    }

    /**
     * Raises maxHp, attackPower and defense by hpGain, attackGain and speedGain.
     */
    private void applyStatGains() {
        maxHp += hpGain;
        attackPower += attackGain;
        defense += speedGain;
        return;
    }

    private void applyLevelSetup(int index, int type) {
    }

    private int zeroValue(int index) {
        return 0;
    }

    public int zeroValuePair(int index, int type) {
        return 0;
    }
}

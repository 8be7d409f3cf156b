/*
 * Keeps game progress and payment counters in a MIDP RecordStore: records 1 and 2 are the two save
 * slots and record 3 holds SmsPayManager.smsCount. ensureRecords has to run on a fresh store
 * first, because the other methods read or overwrite those ids rather than create them. Most
 * methods open the store, touch one record and close it, while saveStep spreads one save over
 * several calls and leaves the store open between step 3 and step 4. The bytes written in step 4
 * must match, field for field and type for type, what loadSlot reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveData {

    // 存档记录名称
    static String storeName = "sg_lljx";
    /**
     * Slot index i is kept in record i + 1, and SLOT_COUNT sizes every per-slot array here.
     */
    static byte SLOT_COUNT = 2;   // 存档槽总数
    /**
     * Each row holds month, day, hour and minute; a day byte of 0 means stampSlotTime has never
     * filled that slot.
     */
    static byte[][] slotTimes = new byte[SLOT_COUNT][4];              // 存档记录时间
    static short[][] slotSizes = new short[SLOT_COUNT][];
    static byte[][] slotData = new byte[SLOT_COUNT][];
    static String[] slotNames = new String[SLOT_COUNT];

    static RecordStore store;
    /**
     * These three ints go through writeShort and readShort, so only their low 16 bits survive a
     * save and load: 70000 comes back as 4464, and 40000 as -25536.
     */
    static int savedScore;
    static int savedLives;
    static short savedFlags;


    // 记录存档时间（月、日、时、分）
    static void stampSlotTime(int idx) {
        Calendar calendar = Calendar.getInstance();
        slotTimes[idx][0] = (byte) (calendar.get(Calendar.MONTH) + 1);
        slotTimes[idx][1] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        slotTimes[idx][2] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        slotTimes[idx][3] = (byte) (calendar.get(Calendar.MINUTE));
    }

    // 打开存储
    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);   // 读取存储对象
        } catch (Exception e) {
        }
    }

    // 关闭存储
    private static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // 确定初始化入该记录
    public static void ensureRecords() {
        openStore();
        try {
            // 第1、2条记录为两个存档槽
            if (store.getNumRecords() < 1) {                // 读取记录总数
                // Four zero bytes cover only the time prefix, so loading such a slot with
                // isCurrentSeq true runs out of data and loadSlot returns false.
                byte[] zeroArr = new byte[]{0, 0, 0, 0};
                store.addRecord(zeroArr, 0, zeroArr.length);
                store.addRecord(zeroArr, 0, zeroArr.length);
                // 添加支付数据，索引为3
                store.addRecord(SmsPayManager.smsCount, 0, SmsPayManager.smsCount.length);
            }
        } catch (Exception e) {
        }
        closeStore();
    }

    // 读取支付数据
    static void loadPayData() {
        // 构造输入对象
        DataInputStream dis;
        openStore();
        try {
            dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            // Fills the existing smsCount array in place, so SmsPayManager must have allocated it
            // first; a record shorter than the array leaves the remaining counts untouched.
            dis.read(SmsPayManager.smsCount, 0, SmsPayManager.smsCount.length);
            dis.close();
        } catch (Exception e) {
        }
        closeStore();
    }

    // 保存支付信息
    public static void savePayData() {
        openStore();
        // 构造输出对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // 写入剩余短信条数
            dos.write(SmsPayManager.smsCount, 0, SmsPayManager.smsCount.length);
            byte[] b = baos.toByteArray();
            // 索引为3，定义为支付信息
            store.setRecord(3, b, 0, b.length);
            baos.close();
            dos.close();
        } catch (Exception e) {
        }
        closeStore();
    }


    // 分帧存档：第 step 帧做存档的第 step 步
    static boolean saveStep(int slotIndex, int step) {
        // Callers pass step 1, 2, 3 and so on, one per frame; step 1 falls through into step 2,
        // steps 5–7 do nothing and only step 8 returns true, so false before step 8 does not by
        // itself mean failure.
        switch (step) {
            case 1:
                // 保存支付数据，然后继续执行下一项
                savePayData();
            case 2:
                // The spawn fields that step 4 writes are taken here from the current NPC, so this
                // step must come before step 4.
                GameMain.setSavedSpawn(GameMain.npcs[GameMain.currentNpc].posX, GameMain.npcs[GameMain.currentNpc].posY,
                        GameMain.npcs[GameMain.currentNpc].facing, GameMain.npcs[GameMain.currentNpc].visible);
                // 在该地点填写存档记录
                stampSlotTime(slotIndex);
                break;
            case 3:
                // 打开存储
                openStore();
                break;
            case 4:
                // 写入存档记录
                try {
                    // 构造输出对象
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // 设置存档信息
                    for (int i = 0; i < slotTimes[slotIndex].length; i++) {
                        dos.writeByte(slotTimes[slotIndex][i]);
                    }
                    for (int i = 0; i < 400; i++) {
                        dos.writeByte(ValueDecoder.eventStates[i]);
                    }
                    dos.writeByte(GameMain.stage);
                    dos.writeInt(GameMain.money);
                    dos.writeByte(MapScene.musicTrack);
                    dos.writeShort(GameMain.spawnX);
                    dos.writeShort(GameMain.spawnY);
                    dos.writeShort(savedScore);
                    dos.writeShort(savedLives);
                    dos.writeShort(savedFlags);
                    dos.writeBoolean(GameMain.spawnVisible);
                    dos.writeByte(GameMain.currentNpc);
                    dos.writeInt(PakLoader.carriedHp);
                    dos.writeInt(PakLoader.bonusMaxHp);
                    dos.writeInt(PakLoader.greenEnergy);
                    dos.writeInt(PakLoader.whirlwindCount);
                    // Both arrays are written with no length prefix, so loadSlot can read them
                    // back only into arrays of the same length.
                    dos.write(PakLoader.weaponAmmo);
                    dos.write(GameUi.slotCounts);

                    byte[] b = baos.toByteArray();
                    baos.close();
                    dos.close();
                    try {
                        // setRecord fails when the id does not exist yet; the fallback appends
                        // instead, and the new record takes whatever id the store assigns next.
                        store.setRecord(slotIndex + 1, b, 0, b.length);
                    } catch (Exception e) {
                        // 直接朝后面添加
                        store.addRecord(b, 0, b.length);
                    }
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 8:
                return true;
        }
        return false;
    }

    // 写入存档数据
    private static void writeSlots(DataOutputStream dos, short[][] slots) throws IOException {
        // Format: one count byte, then per row a length byte and that many shorts, with a null
        // array or row written as 0; counts must stay below 128 because readSlots reads them as
        // signed bytes.
        if (slots != null) {
            dos.writeByte(slots.length);
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    dos.writeByte(slots[i].length);
                    for (int j = 0; j < slots[i].length; j++) {
                        dos.writeShort(slots[i][j]);
                    }
                } else {
                    dos.writeByte(0);
                }
            }
        } else {
            dos.writeByte(0);
        }
    }

    // 读取存档数据
    private static short[][] readSlots(DataInputStream dis) throws IOException {
        short[][] slots = null;
        // A count of 0 yields null and a row length of 0 leaves that row null, so empty arrays
        // come back as nulls.
        byte n = dis.readByte();
        if (n != 0) {
            // 取得数据数量
            slots = new short[n][];
            for (int i = 0; i < slots.length; i++) {
                // 读记录长度
                int n2 = dis.readByte();
                if (n2 != 0) {
                    slots[i] = new short[n2];
                    for (int j = 0; j < slots[i].length; j++) {
                        slots[i][j] = dis.readShort();
                    }
                }
            }
        }
        return slots;
    }

    // 加载存档数据
    static boolean loadSlot(int slot, boolean isCurrentSeq) {
        // With isCurrentSeq false only the four time bytes are read, enough to show a slot's date;
        // with true the whole game state is restored.
        openStore();
        try {
            // 读取存档记录
            byte[] storeValue = store.getRecord(slot + 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(storeValue);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < slotTimes[slot].length; i++) {
                slotTimes[slot][i] = dis.readByte();
            }
            if (isCurrentSeq) {
                ValueDecoder.eventStates = new byte[400];
                for (int i = 0; i < 400; i++) {
                    ValueDecoder.eventStates[i] = dis.readByte();
                }
                GameMain.stage = dis.readByte();
                GameMain.money = dis.readInt();
                MapScene.musicTrack = dis.readByte();

                GameMain.spawnX = dis.readShort();
                GameMain.spawnY = dis.readShort();
                savedScore = dis.readShort();
                savedLives = dis.readShort();
                savedFlags = dis.readShort();
                GameMain.spawnVisible = dis.readBoolean();
                GameMain.currentNpc = dis.readByte();
                PakLoader.carriedHp = dis.readInt();
                PakLoader.bonusMaxHp = dis.readInt();
                PakLoader.greenEnergy = dis.readInt();
                PakLoader.whirlwindCount = dis.readInt();
                dis.read(PakLoader.weaponAmmo, 0, PakLoader.weaponAmmo.length);
                dis.read(GameUi.slotCounts, 0, GameUi.slotCounts.length);
            }
            bais.close();
            dis.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // Fields read before the failure keep their new values; only the store is closed and
            // false returned.
            closeStore();
            return false;
        }
        return true;
    }
}

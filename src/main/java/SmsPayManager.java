/*
 * Reads the pay-point table from /payPoint.txt into parallel static arrays indexed by row, then
 * builds each row's SMS body and address in one of two ways chosen by the phase value read from
 * GMIDlet.nameList. selectPoint sets the current row and switches the canvas, after which paint
 * and keyPressed step through sendState: 0 shows the prompt, 1 shows progress while a Timer thread
 * sends the message, and 2 and 3 report success or failure. smsCount holds the messages still owed
 * per row; each acknowledged success takes one off and writes the counts to record 3 through
 * SaveData.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import sydario.Connector;

/**
 * The static arrays are filled only by the constructor, so static helpers such as findIndexByType
 * and canSend need an instance to have been built first.
 */
public class SmsPayManager {

    // 列表引用
    ValueDecoder reader;

    // 短信组成
    static String itemName;             // 1 道具编码
    static String provider = "83";        // 2 区域编码
    static String region = "164";            // 3 科目编码
    static String model = "Z600";          // 4 手机型号
    static String serviceCode;           // 5 业务编码
    static String payMode;              // 6 付款方式
    static String gateway;                 // 7 全国码
    static String operatorCode;             // 8 运营商
    static String channelCode;             // 9 物理信道
    static String feeCode;                // 10 计费类型
    static String indexText;              // 11 序号
    static String payCode;
    static String itemSubcode;              // 短信地址

    // 支付方式
    int phase;     // 计费模式
    static byte[] payType;   // 收费类型

    /**
     * Starts at totalPrice / unitPrice per row, can be replaced from record 3 by
     * SaveData.loadPayData, and drops by one per confirmed send; at 0, canSend returns false.
     */
    static byte[] smsCount;          // 短信的条数
    static String[] featureName;         // 功能的名称
    static String[] promptText;        // 付费提示语句
    static byte[] totalPrice;        // 标价
    static byte[] unitPrice;         // 单价
    static String[] smsText;           // 短信的内容
    static String[] smsAddress;       // 短信的地址
    static byte[] freeFlag;           // 0 取标价，非0 免费

    // 付费类型
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;

    // 当前的付费索引
    public static int currentIndex;

    public static boolean paused = false;

    // 点位编码
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;

    public static final byte CODE_20 = 20;
    public static final byte CODE_21 = 21;
    public static final byte CODE_22 = 22;
    public static final byte CODE_23 = 23;
    public static final byte CODE_24 = 24;

    public static final byte CODE_30 = 30;
    public static final byte CODE_31 = 31;
    public static final byte CODE_32 = 32;
    public static final byte CODE_33 = 33;
    public static final byte CODE_34 = 34;
    public static final byte CODE_35 = 35;
    public static final byte CODE_36 = 36;
    public static final byte CODE_37 = 37;
    public static final byte CODE_38 = 38;
    public static final byte CODE_39 = 39;

    public static final byte CODE_40 = 40;
    public static final byte CODE_41 = 41;
    public static final byte CODE_42 = 42;
    public static final byte CODE_43 = 43;
    public static final byte CODE_44 = 44;
    public static final byte CODE_45 = 45;
    public static final byte CODE_46 = 46;
    public static final byte CODE_47 = 47;
    public static final byte CODE_48 = 48;
    public static final byte CODE_49 = 49;

    public static final byte CODE_50 = 50;
    public static final byte CODE_51 = 51;
    public static final byte CODE_52 = 52;
    public static final byte CODE_53 = 53;
    public static final byte CODE_54 = 54;
    public static final byte CODE_55 = 55;
    public static final byte CODE_56 = 56;
    public static final byte CODE_57 = 57;
    public static final byte CODE_58 = 58;
    public static final byte CODE_59 = 59;

    public static final byte CODE_60 = 60;
    public static final byte CODE_61 = 61;
    public static final byte CODE_62 = 62;
    public static final byte CODE_63 = 63;
    public static final byte CODE_64 = 64;
    public static final byte CODE_70 = 70;
    public static final byte CODE_71 = 71;
    public static final byte CODE_72 = 72;
    public static final byte CODE_73 = 73;
    public static final byte CODE_74 = 74;

    public static final byte CODE_80 = 80;
    public static final byte CODE_81 = 81;
    public static final byte CODE_82 = 82;
    public static final byte CODE_83 = 83;
    public static final byte CODE_84 = 84;
    public static final byte CODE_85 = 85;
    public static final byte CODE_86 = 86;
    public static final byte CODE_87 = 87;
    public static final byte CODE_88 = 88;
    public static final byte CODE_89 = 89;

    private int priceSlot = 10;
    private int priceSlotAlt = 11;

    // 定义了付款的方式
    static final byte PHASE_0 = 0;
    static final byte PHASE_1 = 1;
    static final byte PHASE_2 = 2;
    static final byte PHASE_3 = 3;

    // 发送状态
    static int sendState = 0;
    // 构造函数
    public SmsPayManager() {
        reader = new ValueDecoder(GMIDlet.nameList);
        // phase must be known before loadPayPointTable runs, because loadPayPointByKind switches
        // on it once per row.
        phase = reader.readInt();   // 读取付款模式
        // 载入信息列表
        loadPayPointTable();
    }

    // 载入付费点
    private void loadPayPointByKind(int type) {
        // A phase other than 0 or 1 leaves each row's text and address exactly as read from the
        // file.
        switch (phase) {
            case PHASE_0:   // 通用的计费模式
                loadPayPoint(type);
                break;
            case PHASE_1:
                loadPayPointFromServer(type);
                break;
        }
    }

    // 载入收费点（通用的描述）
    void loadPayPoint(int idx) {
        // 判断计费类型
        switch (payType[idx]) {
            // Picks the two-digit fee field placed tenth in the body; types 10 and 11 share one
            // code, and any type not listed takes the default.
            case CODE_0:
                feeCode = "13";
                break;
            case CODE_1:
                feeCode = "14";
                break;
            case CODE_2:
                feeCode = "02";
                break;
            case CODE_3:
                feeCode = "09";
                break;
            case CODE_4:
                feeCode = "10";
                break;
            case CODE_5:
                feeCode = "15";
                break;
            case CODE_6:
                feeCode = "06";
                break;
            case CODE_10:
            case CODE_11:
                feeCode = "01";
                break;
            case CODE_20:
                feeCode = "11";
                break;
            case CODE_30:
                feeCode = "04";
                break;
            case CODE_80:
                feeCode = "10";
                break;
            case CODE_82:
                feeCode = "10";
                break;
            default:
                feeCode = "17";
                break;
        }
        // 载入短信内容
        String[] ss = reader.readStrings(2);
        // The first string opens the body and the second becomes the row's address; the body is
        // twelve space-separated fields, with model both fourth and last.
        itemName = ss[0];
        itemSubcode = ss[1];
        serviceCode = reader.readText();           // 5 业务编码
        payMode = reader.readCode();              // 6 付款方式
        gateway = reader.readFeature();                 // 7 全国码
        operatorCode = reader.readOperator();             // 8 运营商
        channelCode = reader.readChannel();             // 9 物理信道

        // 格式化序号
        if (idx < 10) {
            // Pads the index to two digits: row 7 gives "07", row 12 stays "12", and a row of 100
            // or more gives three digits.
            indexText = "0".concat(Integer.toString(idx));
        } else {
            indexText = Integer.toString(idx);
        }

        // 设置短信地址
        smsAddress[idx] = itemSubcode;

        // 设置短信的内容
        smsText[idx] = itemName + " " + provider + " " + region + " " + model +
                " " + serviceCode + " " + payMode + " " + gateway + " " + operatorCode +
                " " + channelCode + " " + feeCode + " " + indexText + " " + model;
    }

    // 从服务器加载付费点
    void loadPayPointFromServer(int idx) {
        // 设置单价
        unitPrice[idx] = totalPrice[idx];
        // 设置短信的条数
        smsCount[idx] = 1;

        // 取得服务器描述的计费方式，默认为 3
        int ptype = 0;
        // In this mode every row becomes one message at its full price (unitPrice equals
        // totalPrice, smsCount is 1), and the switch picks the kind passed to readPayPointRow:
        // type 10 gives 1, 6 gives 2, 41 gives 4, anything else 3.
        switch (payType[idx]) {
            case CODE_10:
                ptype = 1;
                break;
            case CODE_6:
                ptype = 2;
                break;
            case CODE_41:
                ptype = 4;
                break;
            default:
                ptype = 3;
                break;
        }
        String[] arr = reader.readPayPointRow(ptype, Integer.parseInt(provider));
        // A missing row blanks both fields, and an empty address later makes the send task report
        // failure without opening a connection.
        if (arr == null) {
            smsText[idx] = "";
            smsAddress[idx] = "";
        } else {
            smsText[idx] = arr[0];
            smsAddress[idx] = arr[1];
        }
    }

    // 载入支付点列表
    private void loadPayPointTable() {
        String s = ResourceLoader.readText("/payPoint.txt");
        // 分割所有的付费点信息
        String[] pnts = ValueDecoder.split(s, "\n");
        // 分配存储空间
        int plen = pnts.length - 2;
        this.smsCount = new byte[plen];
        this.unitPrice = new byte[plen];
        this.smsText = new String[plen];
        this.smsAddress = new String[plen];
        this.payType = new byte[plen];
        this.totalPrice = new byte[plen];
        this.freeFlag = new byte[plen];
        this.featureName = new String[plen];
        this.promptText = new String[plen];

        // 注：前两行不是付费点数据，这里跳过
        // 载入附费点配置表
        for (int i = 0; i < plen; i++) {
            // 分割当前点的备用数据
            String[] items = ValueDecoder.split(pnts[i + 2], "#");

            // Each row needs at least eight '#' fields, and the numeric ones must lie in −128..127
            // or parseByte throws.
            this.unitPrice[i] = Byte.parseByte(items[0]);        // 单价
            this.smsText[i] = items[1];        // 短信内容
            this.smsAddress[i] = items[2];     // 短信地址
            this.payType[i] = Byte.parseByte(items[3]);       // 收费类型
            this.totalPrice[i] = Byte.parseByte(items[4]);    // 总价（固定）,总价 = 单价 * 条数;
            this.freeFlag[i] = Byte.parseByte(items[5]);      // 是否免费
            this.featureName[i] = items[6];    // 功能名称

            // Integer division: total 6 and unit 2 give 3 messages, while total 5 and unit 2 give
            // 2; a unit price of 0 throws ArithmeticException.
            smsCount[i] = (byte) (totalPrice[i] / unitPrice[i]);
            // Runs after smsCount is set because server mode overwrites it with 1, and the prompt
            // below reads the value left afterwards.
            loadPayPointByKind(i);

            // 设置付费提示
            int count = smsCount[i];
            String ts = "需支付信息费"
                    + (int) totalPrice[i] + "元，需发送"
                    + (int) count + "条短信，" + unitPrice[i]
                    + "元/条（不含通信费），是否发送？";
            // The row's own text from field 7 comes first, followed by a sentence giving the total
            // price, message count and unit price.
            this.promptText[i] = items[7] + ts;

        }
    }

    // 查找指示类型
    static byte findIndexByType(int type) {
        // Linear scan returning the first row whose type matches; with no match it returns row 0,
        // so an unknown type falls back to the first pay point.
        for (int i = 0; i < payType.length; i++) {
            if (payType[i] == type) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * 设置支付点
     */
    public static boolean selectPoint(int type) {
        if (type < 0) {
            return false;
        }
        // currentIndex stores a row index, not a type code; paint, keyPressed and the send task
        // all read it.
        GameCanvas.setScreen((byte) 99);
        // 设置当前的付费类型
        currentIndex = findIndexByType(type);
        return true;
    }

    // 判断当前付款情况
    private boolean isPaid() {
        // True while no message for the current row has been sent yet: with total 6 and unit 2 it
        // holds only while smsCount is 3.
        return (smsCount[currentIndex] == totalPrice[currentIndex] / unitPrice[currentIndex]);
    }

    /**
     * 判断类型为10的付费点短信条数是否用完
     */
    static boolean isQuotaEmpty(int idx) {
        // The argument is overwritten, so the result always concerns the first row of type 10, or
        // row 0 if no row has that type.
        idx = 0;
        return (smsCount[findIndexByType(10)] == 0);
    }

    /**
     * 假如是免费的，直接充满
     */
    static void chargeIfFree() {
        if (freeFlag[currentIndex] != 0) {
            smsCount[currentIndex] = (byte) (totalPrice[currentIndex] / unitPrice[currentIndex]);
        }
    }

    /**
     * 返回是否可以发送
     */
    static boolean canSend(int idx) {

        if (GameCanvas.debugMode) {
            return false;
        }
        return smsCount[idx] > 0;
    }

    // 开始发送
    private void startSending() {
        // State 1 is set before scheduling so paint shows progress at once; the zero-delay task
        // runs the blocking send on the timer's own thread, away from the paint and key path.
        sendState = 1;
        new Timer().schedule(new TimerTask() {
            public void run() {
                // A blank or whitespace-only address counts as failure, and no connection is
                // attempted.
                if (smsAddress[currentIndex].trim().equals("")) {
                    sendState = 3;
                } else {
                    MessageConnection messageConnection = null;
                    try {
                        String address = "sms://" + smsAddress[currentIndex];
                        String msg = smsText[currentIndex];
                        messageConnection = (MessageConnection) sydario.Connector.open(address);
                        TextMessage txtMessage = (TextMessage)
                                messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                        txtMessage.setAddress(address);
                        txtMessage.setPayloadText(msg);
                        messageConnection.send(txtMessage);
                        // State 2 is set only when send returns normally; any exception on the way
                        // sets 3.
                        sendState = 2;
                    } catch (Exception e) {
                        sendState = 3;
                    }
                }
            }
        }, 0);
    }

    /*
     * Canvas 绘图程序
     * x,y 付费页面的偏移坐标
     * anchor 锚点
     */
    public void paint(int x, int y, int anchor) {
        // 画背景
        int dw = 300;
        int dh =  195;
        // Centres the 300-wide text box on the 320-wide page: dx = x + 160 − 150 = x + 10.
        int dx = x + 160 - dw / 2;
        int dy = y + 30;
        SpriteRenderer.queueRect(x, y, 320, 240, true, (byte) 0, 0xff6600, anchor);
        SpriteRenderer.queueRect(x, y + 30, 320, 180, true, (byte) 0, 0x4380bc, anchor);
        String s = null;
        int count = 0;
        // sendState is written by the timer thread and read here each frame, so the screen follows
        // the send result on the next repaint.
        switch (sendState) {
            case 0:
                s = promptText[currentIndex];

                // After at least one message has gone out, progress text replaces the prompt: with
                // count 3 and smsCount 2 it reports 1 sent and offers to send the 2nd.
                if (!isPaid()) {
                    count = totalPrice[currentIndex] / unitPrice[currentIndex];
                    s = "您选择了[" + featureName[currentIndex]
                            + "]功能，需要花费" + totalPrice[currentIndex] + "元，发送"
                            + count + "条短信, " + unitPrice[currentIndex]
                            + "元/条（不含通信费）。您已经发送了" + (count - smsCount[currentIndex])
                            + "条短信，是否继续发送第" + (count - smsCount[currentIndex] + 1) + "条？";
                }
                GameUi.drawScrollList(new String[]{s}, dx, dy, dw, dh, 19, anchor);
                GameCanvas.instance.drawThreeLabels("订购", "确定", "返回", anchor);
                break;
            case 1:
                s = "正在发送";
                // (animTick % 8) / 2 runs 0, 0, 1, 1, 2, 2, 3, 3, so the dots grow from none to
                // three, each step held for two ticks.
                int sc = (GMIDlet.animTick % 8) / 2;
                for (int i = 1; i <= sc; i++) {
                    s += ".";
                }
                GameUi.wrapText(s, x + 160, y + 120, 25, 0x561202, anchor, 10, (byte) 4);
                break;
            case 2:
                s = "发送成功！";
                GameUi.wrapText(s, x + 160, y + 120, 25, 0xffffff, anchor, 10, (byte) 4);
                GameCanvas.instance.drawBottomLabels("确定", "", anchor);
                break;
            case 3:
                s = "发送失败";
                GameUi.wrapText(s, x + 160, y + 120, 25, 0xff0000, anchor, 10, (byte) 4);
                GameCanvas.instance.drawBottomLabels("确定", "", anchor);
                break;
        }
    }

    // 按键处理
    public void keyPressed(int keyCode) {
        // Keys pressed while sendState is 1 match no case and are ignored until the send finishes.
        switch (sendState) {
            case 0:
                switch (keyCode) {
                    case -1:   // 上移
                        GameUi.scrollDir = -1;
                        break;
                    case -2:
                        GameUi.scrollDir = 1;
                        break;
                    case -7:   // 返回
                        GameCanvas.handleItemActionNoConfirm(payType[currentIndex]);
                        break;
                    case -6:   // 确定（发送）
                        if (GameUi.scrollEnd) {
                            startSending();
                        }
                        break;
                }
                break;
            case 2:
                // Any key on the success screen uses up one message; reaching 0 runs the item's
                // action, the screen returns to the prompt, and the counts are saved to record 3
                // so progress survives a restart.
                --smsCount[currentIndex];
                if (smsCount[currentIndex] == 0) {
                    // 付费完毕，执行完毕
                    GameCanvas.handleItemAction(payType[currentIndex]);
                }
                sendState = 0;
                // 保存数据
                SaveData.savePayData();
                break;
            case 3:              // 按任何键均返回
                // A failure leaves the count unchanged and hands the type to
                // handleItemActionNoConfirm before resetting to the prompt.
                GameCanvas.handleItemActionNoConfirm(payType[currentIndex]);
                sendState = 0;
                break;
        }
    }

}

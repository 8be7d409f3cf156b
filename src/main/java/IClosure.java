/*
 * Runs one loading job on a GameMain from a timer thread, picked by the type code, and in most
 * cases then moves the canvas to the screen that should follow. Every path ends by raising
 * GameMain.loadDone, so code polling that flag sees completion only after the screen switch.
 */
import java.util.TimerTask;

class IClosure extends TimerTask {

    private final byte type;    // 类型
    private final GameMain main;

    IClosure(GameMain main, byte type) {
        this.main = main;
        this.type = type;
    }

    public void run() {
        // Codes 7, 8 and 11, and any other unlisted value, do no loading and only switch to
        // main.screenAfterLoad.
        switch (type) {
            case 0:
                main.loadUiImages();
                break;
            case 1:
                main.loadMainMenu();
                GameCanvas.setScreen((byte) 2);
                // A day byte of 0 means the current slot's time was never stamped, since a stamped
                // day is 1–31; only then is menuIndex set to 1.
                if (SaveData.slotTimes[GameUi.saveIndex][1] == 0) {
                    GameCanvas.menuIndex = 1;
                }
                break;
            case 2:
                main.loadMoreGamesPage();
                GameCanvas.setScreen(main.screenAfterLoad);
                break;
            case 3:
                main.returnToMainMenu();
                GameCanvas.setScreen(main.screenAfterLoad);
                break;
            case 4:
                main.startGame();
                GameCanvas.setScreen((byte) 13);
                break;
            case 5:
                main.quitBattle();
                GameCanvas.setScreen(main.screenAfterLoad);
                break;
            case 6:
                main.loadNextStage();
                GameCanvas.setScreen((byte) 13);
                break;
            case 9:
                main.loadRoomSix();
                GameCanvas.setScreen(main.screenAfterLoad);
                break;
            case 10:
                main.loadRoomSeven();
                GameCanvas.setScreen(main.screenAfterLoad);
                break;
            case 12:
                main.prepareNextStage();
                GameCanvas.pageState = 0;
                break;
            case 13:
                main.loadGlobalData();
                break;
            default:
                GameCanvas.setScreen(main.screenAfterLoad);
                break;
        }
        GameMain.loadDone = true;
    }
}

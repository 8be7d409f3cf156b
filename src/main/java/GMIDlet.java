/*
 * Runs the game as a MIDlet with one background frame thread. startApp creates the canvas and the
 * thread only on the first call; later calls clear the pause flag and show the canvas again. The
 * thread loops while running, bumps four counters and forces a synchronous repaint each frame,
 * then sleeps for the rest of frameDelay. pauseApp and destroyApp only set the volatile flags that
 * the loop reads.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口 MIDlet：创建 GameCanvas，运行帧循环（重绘并推进各计数器）。
 */
public class GMIDlet extends MIDlet implements Runnable {
    static GMIDlet instance;
    // 帧计数（帧循环每帧各加一）
    static int frameCount;
    static int frameTick;
    static int tickCounter;
    static int animTick;
    // 每帧毫秒数
    static int frameDelay = 45;
    static int sceneId = -1;
    static Runtime runtime = Runtime.getRuntime();
    // 计费配置列表（"2" = 按 payPoint.txt 原样使用）
    static String[] nameList = {"2"};
    static volatile boolean running;
    // pauseApp 到 startApp 之间帧循环不推进
    static volatile boolean paused;
    GameCanvas canvas;

    protected void startApp() {
        paused = false;
        // canvas is null only on the first start, so resuming never starts a second thread.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            running = true;
            // running is set before the thread starts, so the loop does not exit at once.
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frameCount++;
                frameTick++;
                tickCounter++;
                animTick++;
                canvas.repaint();
                // serviceRepaints blocks until the paint has run, so the time measured below
                // includes that frame's drawing.
                canvas.serviceRepaints();
            }
            // With frameDelay 45 and a 30 ms frame, the thread sleeps 15 ms; a 60 ms frame gives
            // -15, raised to a 1 ms sleep.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException e) {
            }
        }
    }

    static void exit() {
        // Clears running so the loop ends after its current pass, then tells the application
        // manager the MIDlet is gone.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // QQ游戏中心
    void openHomepage() {
        request(getAppProperty("Homepage-URL"));
    }

    // 更多游戏：免费下载第 index 个游戏
    void openDownload(int index) {
        // Property numbers start at 1: index 0 reads Download-URL-1.
        request(getAppProperty("Download-URL-" + (index + 1)));
    }

    private void request(String url) {
        // A missing application property does nothing.
        if (url == null) {
            return;
        }
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}

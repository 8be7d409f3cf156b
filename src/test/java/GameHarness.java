import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in headless MicroEmulator the README's way (GMIDlet),
 * records the screens its own frame loop goes through, then stops that loop so a test
 * drives frames and keys by hand.
 */
class GameHarness {
    static GameCanvas canvas;
    static Image screen;
    static Vector states = new Vector();
    static Vector requests = new Vector();

    /**
     * Synchronized and guarded by canvas, so every test class shares the one emulator started per
     * JVM.
     */
    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--resizableDevice", "320", "240",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "GMIDlet"});
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every emulator call passes through this proxy. It records platformRequest URLs for tests
        // to check, then forwards the call to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.addElement(args[0]);
                        }
                        return m.invoke(host, args);
                    }
                }));
        // Waits up to 30 s for the story intro (32), recording each screen once as it changes; on
        // timeout it carries on regardless.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Integer s = new Integer(GameCanvas.currentState);
            if (states.isEmpty() || !states.lastElement().equals(s)) {
                states.addElement(s);
            }
            if (GameCanvas.currentState == 32) {
                break;
            }
            Thread.sleep(2);
        }
        // Stops GMIDlet's loop. The 300 ms sleep lets its last frame finish before tests start
        // painting by hand.
        GMIDlet.running = false;
        Thread.sleep(300);
        canvas = GameCanvas.instance;
        screen = Image.createImage(320, 240);
    }

    // one frame the way GMIDlet's loop makes it
    static void frame() {
        // Advanced the way the loop advances them, so frame-driven code sees one frame pass.
        GMIDlet.frameCount++;
        GMIDlet.frameTick++;
        GMIDlet.tickCounter++;
        GMIDlet.animTick++;
        canvas.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // frames until the screen is `state` (loads run on the loader timer)
    static void until(int state) throws Exception {
        // Runs at most 400 frames, sleeping 5 ms each so the loader timer can run. It returns
        // without failing, so callers must assert the state themselves.
        for (int i = 0; i < 400 && GameCanvas.currentState != state; i++) {
            frame();
            Thread.sleep(5);
        }
    }

    static void press(int key) {
        // Pressed and released before the frame, so that frame handles one complete key press.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
    }

    // from the intro or any menu page back to the main menu
    static void toMenu() throws Exception {
        start();
        if (GameCanvas.currentState == 32) {
            press(-7);
            until(2);
        }
        // State an earlier test may have left is reset before the main menu is forced.
        GameMain.pendingKey = -99;
        GameCanvas.pageState = 0;
        GameCanvas.setScreen((byte) 2);
    }
}

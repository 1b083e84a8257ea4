/*
 * Starts LegendMidlet once in a windowless MicroEmulator, captures its BattleCanvas and stops the
 * canvas's own loop, so that tests advance it one frame at a time. start resets the canvas to the
 * title screen on every call, and newGame presses through to a started game. press, soft, hold and
 * tick call the key handlers and update directly, and paint renders onto an off-screen image. give
 * and fillBag add items through inventory.generateItem. Every helper works on the static canvas,
 * so start or newGame must run before any other helper.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 在无窗口的 MicroEmulator 中启动 LegendMidlet；主循环停下后由测试按键并逐帧推进
 */
final class Game {
    /**
     * Both fields are static, so the emulator is launched once and reused by every later test.
     */
    static LegendMidlet midlet;
    static BattleCanvas canvas;

    static BattleCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "LegendMidlet"});
            midlet = (LegendMidlet) MIDletBridge.getCurrentMIDlet();
            // This polls every 100 ms, up to 50 times (about 5 seconds), until the display shows
            // the canvas.
            for (int i = 0; i < 50 && canvas == null; i++) {
                Thread.sleep(100);
                canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
            }
            // Clearing running stops the canvas's loop. The 300 ms sleep gives that loop time to
            // wind down before tests call update themselves.
            canvas.running = false;
            Thread.sleep(300);
        }
        canvas.talking = false;
        canvas.state = BattleCanvas.TITLE;
        // With choice 0 on the title screen, the first FIRE in newGame picks the first menu entry.
        canvas.choiceIndex = 0;
        canvas.soundMode = 1;
        return canvas;
    }

    /** 从标题开始新游戏，并读完场景事件 */
    static BattleCanvas newGame() throws InterruptedException {
        start();
        press(Canvas.FIRE);
        while (canvas.talking) {
            press(Canvas.FIRE);
        }
        return canvas;
    }

    /** 像拾取掉落一样得到 item.txt 中的一件物品 */
    static void give(String name) {
        // The scan stops at the first null name, and an unknown name throws
        // IllegalArgumentException.
        for (int i = 0; canvas.itemDrops.dropNames[i][0] != null; i++) {
            if (canvas.itemDrops.dropNames[i][0].equals(name)) {
                canvas.inventory.generateItem(canvas.itemDrops.dropData[i], canvas.itemDrops.dropNames[i]);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** 用不同名字的果实装满背包，前三个叠在一格 */
    static void fillBag() {
        // Items keep being generated until the last of the 25 slots holds at least one item.
        for (int k = 0; canvas.inventory.slotStats[24][19] == 0; k++) {
            canvas.inventory.generateItem(canvas.itemDrops.dropData[0], new String[]{"果实" + (k < 3 ? 0 : k), null});
        }
    }

    static int code(int action) {
        // A game action such as FIRE is turned into the key code that the canvas's handlers
        // expect.
        return canvas.getKeyCode(action);
    }

    /** 按下并松开一个游戏键，然后推进一帧 */
    static void press(int action) {
        canvas.keyPressed(code(action));
        canvas.keyReleased(code(action));
        canvas.update();
    }

    /**
     * The key is pressed but never released before the frame runs.
     */
    static void soft(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.update();
    }

    /** 按住方向键 n 帧 */
    static void hold(int action, int ticks) {
        canvas.keyPressed(code(action));
        // The key stays down for the given number of frames, and one more frame runs after it is
        // released.
        tick(ticks);
        canvas.keyReleased(code(action));
        canvas.update();
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            canvas.update();
        }
    }

    static void paint() {
        canvas.paint(Image.createImage(BattleCanvas.screenWidth, BattleCanvas.screenHeight).getGraphics());
    }
}

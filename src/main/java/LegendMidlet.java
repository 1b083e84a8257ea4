/*
 * Application entry point: shows the single BattleCanvas on first start and shuts it down in
 * exitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 主MIDlet入口
 */

public class LegendMidlet extends MIDlet {

	// 主界面
	private BattleCanvas screen = new BattleCanvas( this);

	// 显示对象
	private Display display;

	/**
	 * 销毁
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {	}

	/**
	 * 暂停
	 */
	protected void pauseApp() { }

	/**
	 * 启动
	 */
	protected void startApp() {
	 	// The check keeps a resume after pauseApp from setting the screen again.
	 	if (display == null) {
			display = Display.getDisplay( this);
			display.setCurrent( screen);
	 	}

	}

	/**
	 * 退出游戏
	 *
	 */
	final void exitApp() {
		screen.running = false;
	 	// The MIDI player is stopped only in sound mode 0.
	 	if (screen.soundMode == 0) {
			screen.midiPlayer.stop();
		}
		try {
			destroyApp( true);
		} catch (MIDletStateChangeException e) {	}

		notifyDestroyed();               // 退出游戏
	}
}

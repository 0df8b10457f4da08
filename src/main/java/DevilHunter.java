/*
 * MIDlet entry point: the first startApp builds the one shared GameCanvas and starts it, and every
 * startApp shows it. destroyApp saves, sets the canvas quit flag and drops the reference before
 * telling the platform it has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口类
public class DevilHunter extends MIDlet {
	/**
	 * A fixed build identifier kept as a static field; nothing reads it.
	 */
	public static long buildId = 1834839927;
    public static DevilHunter instance = null;
	public static GameCanvas game = null;

	public DevilHunter() {
		instance = this;
	}

	public void startApp() {
        TraceLog.traceMessage("startApp");
        // The static check stops a restart after a pause from building a second canvas.
        if (game == null) {
            TraceLog.traceMessage("creating game.");
            game = new GameCanvas();
            TraceLog.traceMessage("init game.");
            game.startGame();
            TraceLog.traceMessage("game inited.");
        }
        Display.getDisplay(instance).setCurrent(game);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) {
			GameCanvas.writeSaveData();
			GameCanvas.quitFlag = true;
			game = null;
		}
		this.notifyDestroyed();
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Pacman extends MIDlet {
    public static GameState instance; // the one game canvas

    protected void startApp() {
        // startApp runs again after pauseApp; only the first call makes the canvas and starts its
        // thread.
        if (instance == null) {
            instance = new GameState(this);
            Display.getDisplay(this).setCurrent(instance);
            new Thread(instance).start();
        } else {
            instance.onShow(); // shown again: redraw
        }
    }

    protected void pauseApp() {
        instance.pauseGame(); // going away: pause menu, sound off
    }

    protected void destroyApp(boolean unconditional) {
        instance.stopLoop();
    }
}

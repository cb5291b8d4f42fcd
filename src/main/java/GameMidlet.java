import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    static GameCanvas canvas;
    
    public GameMidlet() {
    	canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    public final void startApp() {
    	// Não usado
    }
    
    public final void pauseApp() {
        // Playback is stopped only while sound is enabled; stop does nothing unless a player is
        // started.
        if (SoundPlayer.enabled) SoundPlayer.stop();
    }
    
    public final void destroyApp(boolean unconditional) {
    	// Não usado
    }
}

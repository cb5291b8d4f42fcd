import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    static GameCanvas canvas;
    
    public GameMidlet() {
    	canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    public final void startApp() {
    	// N達o usado
    }
    
    public final void pauseApp() {
        // Playback is stopped only while sound is enabled; stop2 does nothing unless a player is
        // started.
        if (SoundPlayer.enabled) SoundPlayer.stop2();
    }
    
    public final void destroyApp(boolean unconditional) {
    	// N達o usado
    }
}

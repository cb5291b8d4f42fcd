/*
 * Loads each audio resource in names into a realized, prefetched player, then starts and stops
 * them one at a time while enabled is true. loadPlayers must run before play or stop, since both
 * index players without checking the array for null. currPlayer holds the index of the player last
 * started, or -1 when none is. play calls stop on that player before starting another.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    static String[] names = {"/u.mid"};
    static boolean enabled = false;
    private static Player[] players;
    private static int currPlayer;
    
    /**
     * Pairs of extension and MIME subtype: each even index holds an extension and the next odd
     * index its subtype.
     */
    private static final String[] mime = {
            "amr", "amr",
            "mid", "midi",
            "ton", "x-tone-seq",
            "wav", "x-wav"
    };

   
    
    static final void loadPlayers() throws Exception {
        if(players == null)  players = new Player[names.length];
        InputStream is = null;
        String contentType = null;
        for(int i = 0; i < names.length; i++) {
            // A failing resource is printed and skipped, so its slot stays null and play ignores
            // that index.
            try {
                is = names.getClass().getResourceAsStream(names[i]);
                // Pairs are scanned from the last (j = 6) down to the first; "/u.mid" matches at j
                // = 2, giving "audio/midi".
                for (int j = 6; j >= 0; j -= 2)
                	if(names[i].toLowerCase().endsWith(mime[j])) {
                		contentType = new StringBuffer().append("audio/").append(mime[j + 1]).toString();
                		break;
                	}
                // With no matching extension, contentType keeps the previous resource's type, or
                // null.
                players[i] = Manager.createPlayer(is, contentType);
                players[i].realize();
                players[i].prefetch();
            } catch (Exception exception) {
            	System.out.println(names[i]);
                exception.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception exception) {}
            }

        }

        // With -1, stop does nothing until play starts a player.
        currPlayer = -1;
        System.gc();
    }
    
    /**
     * Does nothing while sound is disabled or the resource failed to load; loop count -1 repeats
     * without end, 1 plays once.
     */
    static final void play(int index, boolean loop){
        if(enabled && players[index] != null) {
            try {
                if(currPlayer != -1) stop();
                try {
                    // Rewinds so a replay starts from the beginning; if the seek fails, the player
                    // starts from its current position.
                    players[index].setMediaTime(0L);
                } catch (MediaException exception) {}
                players[index].setLoopCount(loop ? -1 : 1);
                players[index].start();
                currPlayer = index;
                return;
            } catch (MediaException exception) {
                return;
            }
        }
    }

    /**
     * currPlayer stays set when the player has already finished or stop throws, so a later call
     * tries again.
     */
    static final void stop(){
        if(currPlayer != -1 && players[currPlayer].getState() == Player.STARTED)
            try {
                players[currPlayer].stop();
                currPlayer = -1;
                return;
            } catch (MediaException exception) {
                return;
            }
    }
}

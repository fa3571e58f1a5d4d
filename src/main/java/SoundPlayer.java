/*
 * Plays one sound at a time, chosen by index into tables set by loadSoundsByName, through a single
 * MIDP Player that each play call closes and rebuilds. play records which sound loops forever in
 * the looping flags, so resumeApp and unmute can restart it after pauseApp or mute stopped the
 * player. appRunning and muted gate play: while paused a player is built but not started, while
 * muted none is built. The class listens on each player and deallocates it when media ends.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private int[] priorities;
    private int[] volumes;
    /**
     * Loop count per sound; 0 means loop forever.
     */
    private int[] loops;
    /**
     * Set only for the sound play last handled with an endless loop; read by resumeApp and unmute.
     */
    private boolean[] looping;
    String[] filenames;
    private Player player;
    private boolean endReached;
    private boolean appRunning = true;
    private boolean muted = false;
    /**
     * Index of the sound whose player is held; unmute replays it.
     */
    private int currentSound;
    boolean initialized;
    public SoundPlayer() {
        this.appRunning = true;
    }
    /**
     * Stores the tables and clears the looping flags. Missing priorities default to zeros and
     * missing loops to 1, a single play; null volumes skip their check. Every checked array must
     * match filenames in length, or IllegalArgumentException is thrown.
     */
    public final void loadSoundsByName(String[] filenames, int[] volumes,int[] priorities, int[] loops) {
        this.initialized = false;
        this.filenames = filenames;
        this.volumes = volumes;
        this.priorities = priorities;
        if (this.priorities == null)
            this.priorities = new int[this.filenames.length];
        this.loops = loops;
        if (this.loops == null) {
            this.loops = new int[this.filenames.length];
            for (int i = this.loops.length - 1; i >= 0; i--)
                this.loops[i] = 1;
        }
        if (this.volumes != null)
            if(this.filenames.length != this.volumes.length) {throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");}
        if(this.filenames.length != this.priorities.length) {throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");}
        if(this.filenames.length != this.loops.length) {throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");}
        this.looping = new boolean[this.filenames.length];
    }

    private Player createPlayer(int soundID) {
        String filename = filenames[soundID];
        // The extension from the last dot picks the MIME type case-insensitively, so A.MID gives
        // audio/midi; a name without a dot makes substring(-1) throw.
        String type = filename
                .substring(filename.lastIndexOf('.')).toLowerCase();
        String mediaType;
        Player p = null;
        if (type.equals(".mid"))
            mediaType = "audio/midi";
        else if (type.equals(".mp3"))
            mediaType = "audio/mpeg";
        else if (type.equals(".amr"))
            mediaType = "audio/amr";
        else if (type.equals(".wav"))
            mediaType = "audio/wav";
        else {
            IllegalArgumentException e = new IllegalArgumentException(
                    "Unsupported sound type: " + type);
            throw e;
        }
        // Any failure opening the resource or building the player returns null.
        try {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(
                    filename), mediaType);
        } catch (Exception e) {
        }
        return p;
    }

    public final void play(int soundID) {
        // sounds 1 and 2 are never played
        if (soundID == 1 || soundID == 2) {
            return;
        }

        // Returns before the old player is closed, leaving the looping flags as they were.
        if (this.muted || this.filenames[soundID] == null)
            return;

        // Starting a sound always ends the previous one, since only one player is held.
        if (this.player != null) {
            try {
                this.player.close();
                this.player = null;
            } catch (Exception e) {
            }
        }
        // An unsupported extension throws before currentSound changes; a null player is caught at
        // setLoopCount.
        try {
            this.player = createPlayer(soundID);
            this.currentSound = soundID;
            // 0 maps to -1, which MIDP treats as endless looping.
            if (this.loops[soundID] == 0) {
                this.player.setLoopCount(-1);
            }
            else {
                this.player.setLoopCount(this.loops[soundID]);
            }
            this.player.addPlayerListener(this);
        } catch (Exception e) {
        }
        try {
            if (this.appRunning) { // don't start a sound unless the
                // app is running
                this.player.start();
            }
            // Only the sound just played keeps a flag, and only with an endless loop; this runs
            // even while paused, so resumeApp can start it later.
            for (int i = this.looping.length - 1; i >= 0; i--)
                this.looping[i] = (i == soundID && this.loops[soundID] == 0);
        } catch (Exception e) {
        }
        this.endReached = false;
    }

    public final void resumeApp() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        this.appRunning = true;
        // Since play clears the other flags, at most one sound is restarted.
        if (this.looping != null)
            for (int i = this.looping.length - 1; i >= 0; i--) {
                if (this.looping[i]) {
                    play(i);
                }
            }
    }

    public final void pauseApp() {
        // Stops but keeps the player; later play calls build players without starting them until
        // resumeApp.
        stopCurrent();
        this.appRunning = false;
    }

    public final void mute() {
        stopCurrent();
        this.muted = true;
    }

    public final void unmute() {
        this.muted = false;
        if (this.looping != null)
            for (int i = this.looping.length - 1; i >= 0; i--) {
                // A looping flag left by a play whose player could not be created has no player
                // to restart.
                if (this.looping[i] && this.player != null) {
                    // Closes and rebuilds the player for currentSound instead of restarting the
                    // stopped one.
                    this.player.removePlayerListener(this);
                    this.player.close();
                    this.player = null;
                    play(this.currentSound);
                }
            }
    }

    public final void stopAll() {
        stopCurrent();
        // Clearing the flags keeps resumeApp and unmute from restarting a looping sound.
        if (this.looping != null)
            for (int i = this.looping.length - 1; i >= 0; i--)
                this.looping[i] = false;
    }

    public final void reset() {
        stopAll();
        this.muted = false;
    }

    private void stopCurrent() {
        if (this.player != null) {
            try {
                // stop halts playback without closing; the next play or unmute closes the player.
                this.player.stop();
            } catch (Exception e) {
            }
        }
    }


    public final boolean isPlaying(int soundNumber) {
        boolean playing = false;
        // True only for currentSound while its player is in the STARTED state.
        if ((soundNumber == this.currentSound) && (this.player != null) && (this.player.getState() == Player.STARTED))
            playing = true;
        return playing;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                // Deallocates the held player, not the player argument.
                this.player.deallocate();
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Plays one looping MIDI background track at a time, loaded from the resources under /music and
 * named by track number. playMusic stops any old player, gets a realized and prefetched one from
 * createPlayer, sets its volume and starts it; stopMusic stops and closes it. currentTrack keeps
 * the last requested track even when nothing is playing, so the track can be replayed later.
 */
package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Painter;

public final class BgmPlayer
{
    private Player player;
    /**
     * Level on the VolumeControl 0 to 100 scale, applied to each new player.
     */
    private int volume = 50;
    /**
     * -1 until the first playMusic call.
     */
    public int currentTrack = -1;

    private Player createPlayer(String path, String type)
    {
        try
        {
            // A missing resource gives a null stream, so player creation throws and null is
            // returned.
            InputStream is = getClass().getResourceAsStream(path);
            Player p = Manager.createPlayer(is, type);
            // Realizing and prefetching here means start only has to begin playback.
            p.realize();
            p.prefetch();
            return p;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

    public final void stopMusic()
    {
        try
        {
            // A player that is already closed is not stopped again.
            if ((this.player != null) && (this.player.getState() != Player.CLOSED))
            {
                this.player.stop();
                this.player.close();
            }
            return;
        }
        catch (MediaException e)
        {
            Painter.log("Stop BGSounds Error!");
        }
    }

    public final void playMusic(int trackId)
    {
        try
        {
            boolean isPlaying = false;
            // A different track stops the old player first, so isPlaying can only be true for the
            // same track.
            if (this.currentTrack != trackId)
            {
                stopMusic();
            }
            if (this.player != null)
            {
                isPlaying = this.player.getState() == Player.STARTED;
            }
            int oldTrack = this.currentTrack;
            this.currentTrack = trackId;
            // Music starts only when GameConfig.debugMode is true; otherwise the player is
            // stopped, though currentTrack is still updated.
            if (!GameConfig.debugMode)
            {
                stopMusic();
                return;
            }
            if ((isPlaying) && (oldTrack == trackId))
            {
                return;
            }

            stopMusic();
            this.player = createPlayer("/music/" + trackId + ".mid", "audio/midi");
            // A loop count of -1 repeats the track without end.
            this.player.setLoopCount(-1);
            VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
            vc.setLevel(this.volume);
            Painter.log("翻放音乐:" + trackId);
            // A failing seek or start logs its own message and leaves the player open.
            try
            {
                this.player.setMediaTime(-1L);
                this.player.start();
            }
            catch (Exception e)
            {
                Painter.log("Play Error!");
            }
        }
        catch (Exception e)
        {
            Painter.log("音乐错误:" + e.getMessage());
        }
    }

}

/*
 * Loads one MIDI track from the jar when constructed, moves it through realize and prefetch,
 * applies the saved volume and listens for its events. playFirst starts the track from the
 * beginning, and stopFirst stops and rewinds it. Each acts only while music is enabled and the
 * player is in the matching state. Every media exception is swallowed, so a track that failed to
 * load is left null or unprefetched, and calls on it do nothing. When the track ends, the listener
 * rewinds it, so it plays once per start.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
  implements PlayerListener
{
  public static final int MIDI_TYPE = 10;
  public static final int AMR_TYPE = 11;
  private static final int DEFAULT_TYPE = 10;
  private static final int NOT_LOOPING = 0;
  private static final int PLAYER_FIRST = 0;
  /**
   * Parallel to trackTypes; playerCount must not exceed their length.
   */
  private static final String[] trackFiles = { "music_ost.mid" };

  private static final int[] trackTypes = { 10 };
  private Player[] players;
  private int playerCount = 1;
  private int volume;
  private boolean enabled;
  private static MusicPlayer instance;
  private static final int TYPE_ZERO = 0;
  private static final int TYPE_ONE = 1;
  private static final int TYPE_TWO = 2;

  public MusicPlayer()
  {
    this.enabled = true;

    this.volume = SniperMIDlet.loadVolume();
    this.players = new Player[this.playerCount];
    for (int i = 0; i < this.playerCount; i++) {
      this.players[i] = createPlayer(new StringBuffer().append("/r/").append(trackFiles[i]).toString(), trackTypes[i]);
      if (this.players[i] != null)
        ((VolumeControl)this.players[i].getControl("javax.microedition.media.control.VolumeControl")).setLevel(this.volume);
    }
  }

  /**
   * VolumeControl.setLevel accepts 0 to 100 and clamps values outside that range; the raw value is
   * still kept for getVolume.
   */
  public final void setVolume(int vol) {
    this.volume = vol;
    for (int i = 0; i < this.playerCount; i++)
      if (this.players[i] != null)
        ((VolumeControl)this.players[i].getControl("javax.microedition.media.control.VolumeControl")).setLevel(this.volume);
  }

  public final int getVolume()
  {
    return this.volume;
  }

  /**
   * Type 11 opens AMR and any other value opens MIDI. If realize or prefetch throws, the
   * half-built player is still returned.
   */
  private Player createPlayer(String path, int type)
  {
    Player player = null;
    try
    {
      InputStream is = getClass().getResourceAsStream(path);
      switch (type) {
      case 10:
        player = Manager.createPlayer(is, "audio/midi");
        break;
      case 11:
        player = Manager.createPlayer(is, "audio/amr");
        break;
      default:
        player = Manager.createPlayer(is, "audio/midi");
      }
      player.realize();

      player.prefetch();
      player.addPlayerListener(this);
    }
    catch (Exception e)
    {
    }
    return player;
  }

  public final void disable() {
    this.enabled = false;
  }

  public final void enable() {
    this.enabled = true;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void playFirst() {
    startPlayer(this.players[0]);
  }

  public final void stopFirst() {
    stopPlayer(this.players[0]);
  }

  public final void pause() {
  }

  public final void resume() {
  }

  // 300 is Player.PREFETCHED
  private final void startPlayer(Player player) {
    // Only a prefetched player starts, so a second call does not restart a track that is already
    // playing.
    if ((this.enabled) && (player != null) && (player.getState() == 300))
      try
      {
        player.setMediaTime(0L);
        player.start();
      }
      catch (Exception e)
      {
      }
  }

  // 400 is Player.STARTED
  private final void stopPlayer(Player player)
  {
    if ((this.enabled) && (player != null) && (player.getState() == 400))
      try
      {
        player.stop();
        player.setMediaTime(0L);
      }
      catch (Exception e)
      {
      }
  }

  public void playerUpdate(Player player, String event, Object eventData)
  {
    // Rewinds after the end so the next start begins at media time 0.
    if (event == "endOfMedia")
      try
      {
        player.stop();
        player.setMediaTime(0L);
      }
      catch (Exception e)
      {
      }
  }

  public void closePlayers()
  {
    for (int i = 0; i < this.playerCount; i++)
      if (this.players[i] != null)
        this.players[i].close();
  }
}

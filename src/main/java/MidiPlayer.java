/*
 * Wraps one MIDP Player for a MIDI resource: playResource prepares it to loop without end at
 * volume 40, start begins playback, and stop releases the player, so a later start needs another
 * playResource.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器
 */

public final class MidiPlayer {
  private Player player;
  private VolumeControl volumeControl; 
  private byte volume = 40; 
  /**
   * 加载MID音乐（循环播放）
   * @param filename MID资源路径
   */

  public final void playResource(final String filename) {
    try {
      InputStream is= this.getClass().getResourceAsStream(filename);
      this.player = Manager.createPlayer(is, "audio/midi");
      this.player.realize();
      // -1 loops forever; prefetch then acquires resources so that start begins with little delay.
      this.player.setLoopCount(-1);
      this.player.prefetch();
      this.setVolume(volume);
      is.close(); 
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (MediaException e2) {
      e2.printStackTrace();
    }
  }


  public final void setLoopCount(final int count) {
    if (this.player != null) {
      this.player.setLoopCount( count);
    }
  }

  private void setVolume(final byte volume) { 
    this.volume = volume;
    // The volume control is fetched once per player and reused; VolumeControl levels run from 0 to
    // 100.
    if (this.player != null && this.volumeControl == null) { 
      this.volumeControl = (VolumeControl) this.player 
        .getControl("VolumeControl"); 
    } 
    if (this.volumeControl != null) { 
      this.volumeControl.setLevel(this.volume); 
    } 
  } 

  /**
   * 开始播放
   */
  public final void start() {
    try {
      // Requires playResource first, because player is null before that and after stop.
      this.player.start();
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * 停止播放
   */
  public final void stop() {
    if (this.player != null) {
      try {
        this.player.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
    if (this.player != null) {
      this.player.deallocate();
      this.player.close();
      this.player = null;
      // 音量控制属于已关闭的播放器
      this.volumeControl = null;
    }
  }
}

/* Stand-in for a JSR-135 MIDI Player with its VolumeControl. Sound goes through javax.sound.midi when a
 * sequencer and synthesizer open; states, media time and events run on a clock thread either way. */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;

final class MidiPlayer implements Player, VolumeControl, Runnable {
  private static final String VOLUME = "javax.microedition.media.control.VolumeControl";
  private final Vector listeners = new Vector();
  private byte[] data;
  private Sequence sequence;
  private Sequencer sequencer;
  private Synthesizer synth;
  private Receiver receiver;
  private Thread clock;
  private int state = UNREALIZED, loopCount = 1, loopsLeft, level = 100;
  private boolean muted;
  private long offset, startedAt; // media time (us) at wall time startedAt (ms)

  MidiPlayer(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    data = out.toByteArray();
  }

  private void check(boolean unrealizedToo) {
    if (state == CLOSED || (unrealizedToo && state == UNREALIZED))
      throw new IllegalStateException();
  }

  private void post(String event, Object info) {
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++)
      ((PlayerListener) ls[i]).playerUpdate(this, event, info);
  }

  private long time() {
    return state == STARTED ? Math.min(getDuration(), offset + (System.currentTimeMillis() - startedAt) * 1000) : offset;
  }

  // Puts the sequencer (if any) at the media time and runs it while STARTED.
  private void sound() {
    if (sequencer == null)
      return;
    sequencer.stop();
    sequencer.setMicrosecondPosition(offset);
    if (state == STARTED)
      sequencer.start();
  }

  public synchronized void realize() throws MediaException {
    check(false);
    if (state != UNREALIZED)
      return;
    try {
      sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
    } catch (Exception e) {
      throw new MediaException(e.toString());
    }
    data = null;
    state = REALIZED;
  }

  public synchronized void prefetch() throws MediaException {
    realize();
    if (state != REALIZED)
      return;
    try {
      synth = MidiSystem.getSynthesizer();
      synth.open();
      receiver = synth.getReceiver();
      sequencer = MidiSystem.getSequencer(false);
      sequencer.open();
      sequencer.getTransmitter().setReceiver(receiver);
      sequencer.setSequence(sequence);
      apply();
    } catch (Exception e) {
      release(); // no device: the clock alone keeps time
    }
    state = PREFETCHED;
  }

  private void release() {
    if (sequencer != null)
      sequencer.close();
    if (synth != null)
      synth.close();
    sequencer = null;
    synth = null;
    receiver = null;
  }

  public void start() throws MediaException {
    synchronized (this) {
      prefetch();
      if (state == STARTED)
        return;
      if (offset >= getDuration())
        offset = 0;
      state = STARTED;
      startedAt = System.currentTimeMillis();
      loopsLeft = loopCount;
      sound();
      clock = new Thread(this);
      clock.setDaemon(true);
      clock.start();
    }
    post(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
  }

  public void stop() throws MediaException {
    synchronized (this) {
      check(false);
      if (state != STARTED)
        return;
      offset = time();
      state = PREFETCHED;
      clock = null;
      notifyAll();
      sound();
    }
    post(PlayerListener.STOPPED, Long.valueOf(offset));
  }

  public void run() {
    Thread me = Thread.currentThread();
    for (boolean more = true; more; ) {
      long end;
      synchronized (this) {
        for (long left; clock == me && (left = getDuration() - time()) > 0; )
          try {
            wait(left / 1000 + 1);
          } catch (InterruptedException e) {
            return;
          }
        if (clock != me)
          return;
        end = getDuration();
        more = loopsLeft < 0 || --loopsLeft > 0;
        offset = more ? 0 : end;
        startedAt = System.currentTimeMillis();
        if (!more) {
          state = PREFETCHED;
          clock = null;
        }
        sound();
      }
      post(PlayerListener.END_OF_MEDIA, Long.valueOf(end));
    }
  }

  public void deallocate() {
    try {
      stop();
    } catch (MediaException e) {
    }
    synchronized (this) {
      if (state == PREFETCHED) {
        release();
        state = REALIZED;
      }
    }
  }

  public void close() {
    if (state == CLOSED)
      return;
    deallocate();
    state = CLOSED;
    post(PlayerListener.CLOSED, null);
    listeners.removeAllElements();
  }

  public synchronized long setMediaTime(long now) throws MediaException {
    check(true);
    offset = Math.max(0, Math.min(now, getDuration()));
    startedAt = System.currentTimeMillis();
    sound();
    notifyAll();
    return offset;
  }

  public synchronized long getMediaTime() {
    check(false);
    return state == UNREALIZED ? TIME_UNKNOWN : time();
  }

  public int getState() {
    return state;
  }

  public long getDuration() {
    check(false);
    return sequence == null ? TIME_UNKNOWN : sequence.getMicrosecondLength();
  }

  public String getContentType() {
    check(true);
    return "audio/midi";
  }

  public synchronized void setLoopCount(int count) {
    check(false);
    if (state == STARTED)
      throw new IllegalStateException();
    if (count == 0)
      throw new IllegalArgumentException();
    loopCount = count;
  }

  public void addPlayerListener(PlayerListener l) {
    check(false);
    if (l != null)
      listeners.addElement(l);
  }

  public void removePlayerListener(PlayerListener l) {
    check(false);
    listeners.removeElement(l);
  }

  public Control[] getControls() {
    check(true);
    return new Control[] { this };
  }

  public Control getControl(String type) {
    check(true);
    // A null type fails here with NullPointerException, where JSR-135 specifies
    // IllegalArgumentException.
    return type.equals(VOLUME) || type.equals("VolumeControl") ? this : null;
  }

  public void setMute(boolean mute) {
    if (mute != muted) {
      muted = mute;
      apply();
      post(PlayerListener.VOLUME_CHANGED, this);
    }
  }

  public boolean isMuted() {
    return muted;
  }

  public int setLevel(int l) {
    int old = level;
    level = Math.max(0, Math.min(100, l));
    apply();
    if (old != level)
      post(PlayerListener.VOLUME_CHANGED, this);
    return level;
  }

  public int getLevel() {
    return level;
  }

  // Sends the General MIDI master volume SysEx to the synthesizer, when one is open.
  private synchronized void apply() {
    if (receiver != null)
      try {
        int v = muted ? 0 : level * 16383 / 100;
        byte[] m = { (byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (v & 127), (byte) (v >> 7), (byte) 0xF7 };
        receiver.send(new SysexMessage(m, m.length), -1);
      } catch (Exception e) {
      }
  }
}

/* Stand-in for the JSR-135 Manager: createPlayer for MIDI data, the one member the project calls. */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
  private Manager() {
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    if (stream == null)
      throw new IllegalArgumentException();
    if (!"audio/midi".equals(type) && !"audio/mid".equals(type))
      throw new MediaException("Unsupported type " + type);
    return new MidiPlayer(stream);
  }
}

/*
 * Shows a full-screen loading view: a title line and a second resource line, picked by
 * MathUtils.randomInt between indexes 43 and 47, above a 24-segment progress bar. The caller sets
 * the step total and calls advance once per finished step. Each call recomputes how many segments
 * are filled and flags the bar for redrawing. run repaints every 20 ms on its own thread until
 * more than 500 ms have passed since the last step, then drops its images and text. paint draws
 * the background, text and empty bar once, and after that redraws only the bar, and only when a
 * step has flagged it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends Canvas implements Runnable
{
  private static final int margin = 4;
  private static final int logoY = 126;
  private static final int titleY = 29;
  private static final int emptyBarX = 41;
  private static final int textX = 10;
  private static final int emptyBarY = 169;
  private static final int fillBarX = 43;
  private static final int fillBarY = 172;
  private static final int textY = 10;
  private static final int paddingX = 10;
  private static final int paddingY = 10;
  private static final int logoWidth = 120;
  private static final int barSegments = 24;
  private static final int clipWidth = 188;
  private static final int clipHeight = 159;
  private static final int spacingX = 10;
  private static final int spacingY = 10;
  private static final long completionDelayMs = 500L;
  private int total;
  private int progress;
  private int barLength;
  private boolean needsFullRedraw;
  private boolean needsBarRedraw;
  private boolean running;
  private boolean completed;
  private long completedAt;
  private String message;
  private Image emptyBar;
  private Image fillBar;

  public LoadingScreen()
  {
    setFullScreenMode(true);
    this.message = buildMessage();
    this.barLength = 0;
    this.progress = 0;
    this.completed = false;
    this.running = false;
    this.needsBarRedraw = false;
    // Makes the first paint clear the screen and draw the static parts.
    this.needsFullRedraw = true;
    loadImages();
  }

  public final void releaseResources() {
    this.emptyBar = null;
    this.fillBar = null;
    this.message = null;
    SniperMIDlet.gcAndSleep();
  }

  private final String buildMessage() {
    int index = MathUtils.randomInt(43, 47);
    return new StringBuffer().append(Resources.getLine(32)).append("\n\n").append(Resources.getLine(index)).toString();
  }

  public final void loadImages() {
    this.fillBar = Resources.loadImage("/r/bulletBar.png");
    this.emptyBar = Resources.loadImage("/r/emptyBar.png");
  }

  public final void setTotal(int total) {
    this.total = total;
  }

  protected void keyPressed(int code)
  {
  }

  protected void keyReleased(int code)
  {
  }

  public final void advance() {
    this.progress += 1;
    // The final step skips the direct repaint; the run loop draws the full bar while it waits out
    // the completion delay.
    if (this.progress == this.total) {
      this.completed = true;
      this.completedAt = System.currentTimeMillis();
      // The fraction of steps done picks a segment count between 0 and 24, so 5 of 10 steps asks
      // for the midpoint.
      this.barLength = MathUtils.lerpInt(0, barSegments, this.progress * 1.0F / (this.total * 1.0F));
      this.needsBarRedraw = true;
    } else {
      this.barLength = MathUtils.lerpInt(0, barSegments, this.progress * 1.0F / (this.total * 1.0F));
      this.needsBarRedraw = true;
      // Repaints and blocks until the paint has finished, so the bar moves even while the calling
      // thread stays busy loading.
      repaint();
      serviceRepaints();
    }
  }

  protected final void paint(Graphics g) {
    if (this.needsFullRedraw) {
      // -16777216 is 0xFF000000; MIDP ignores the top byte, so the 208x208 area is cleared to
      // black.
      g.setColor(-16777216);
      g.fillRect(0, 0, 208, 208);
      drawMessage(g);
      drawEmptyBar(g);
      this.needsFullRedraw = false;
    }
    drawProgress(g);
  }

  private final void drawMessage(Graphics g) {
    g.setClip(0, 0, 208, 208);
    SniperMIDlet.smallFont.drawTextWrapped(g, this.message, 10, 10, clipWidth, clipHeight, 3);
  }

  private final void drawEmptyBar(Graphics g)
  {
    g.drawImage(this.emptyBar, emptyBarX, emptyBarY, 20);
  }

  private final void drawProgress(Graphics g) {
    if (this.needsBarRedraw) {
      for (int i = 0; i < this.barLength; i++) {
        // Segments are 5 px apart starting at x 43, so segment 3 sits at x 58. The empty bar is
        // drawn after them so that its frame lies on top.
        g.drawImage(this.fillBar, fillBarX + i * 5, fillBarY, 20);
      }
      g.drawImage(this.emptyBar, emptyBarX, emptyBarY, 20);
      this.needsBarRedraw = false;
    }
  }

  // Stops the loop a short while after the last step has been reached.
  private final void updateCompletion() {
    if ((this.completed) && (System.currentTimeMillis() - this.completedAt > completionDelayMs))
      this.running = false;
  }

  public final boolean isRunning()
  {
    return this.running;
  }

  public final void run() {
    this.running = true;
    while (this.running) {
      updateCompletion();
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {
      }
    }
    releaseResources();
  }
}

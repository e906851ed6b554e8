/*
 * Draws frame animations cut from one sprite sheet. Each load method installs a table of source
 * rectangles and a table of steps, sets the origin and whether the animation loops, and calls
 * computeTimeline to turn step durations into time intervals. frameIndexAt maps the time since
 * startTime, which the caller sets, to a step. drawAtTime draws that step by clipping to the
 * frame's size and shifting the whole sheet so only that rectangle falls inside the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{
  private static final short idleFrameA = 5;
  private static final short idleFrameB = 5;
  private static final short hitFrameA = 9;
  private static final short hitFrameB = 12;
  private static final short deathFrameA = 9;
  private static final short deathFrameB = 11;
  private static final short walkFrameA = 6;
  private static final short walkFrameB = 23;
  // Source rectangles in the sprite sheet: x, y, width, height.
  short[][] frameRects;
  // Animation steps: frame index, x offset, y offset, duration.
  short[][] frameTable;
  /**
   * Holds each step's start and end in ms from startTime; three 75 ms steps give 0-75, 75-150 and
   * 150-225, with totalDuration 225.
   */
  long[][] frameTimeline;
  Image spriteSheet;
  short currentFrame = 0;
  short originX;
  short originY;
  long totalDuration = 0L;

  long startTime;
  boolean looping;

  public SpriteAnimation(Image image)
  {
    this.spriteSheet = image;
  }

  private void computeTimeline() {
    this.frameTimeline = new long[this.frameTable.length][];

    long start = 0L;

    for (int i = 0; i < this.frameTable.length; i++) {
      long[] interval = new long[2];

      interval[0] = start;
      start += this.frameTable[i][3];
      interval[1] = start;
      this.frameTimeline[i] = interval;
    }

    this.totalDuration = start;
    this.currentFrame = 0;
  }

  public final boolean drawAtTime(Graphics g, long currentTime) {
    return drawFrameFromTable(g, frameIndexAt(currentTime));
  }

  /**
   * clipRect intersects the current clip, so the caller must reset the clip between draws. Example
   * with the bullet tables at step 0: rectangle 0 is 26x5 at sheet position (5,16), the clip is
   * 26x5 at (146,167), and the sheet is drawn at (141,151), which places its pixel (5,16) at
   * (146,167).
   */
  public final boolean drawFrameFromTable(Graphics g, int index) {
    if ((index < 0) || (index >= this.frameTable.length)) {
      return false;
    }

    short frameIdx = this.frameTable[index][0];

    g.clipRect(this.frameTable[index][1] + this.originX, 
      this.frameTable[index][2] + this.originY, 
      this.frameRects[frameIdx][2], this.frameRects[frameIdx][3]);

    g.drawImage(this.spriteSheet, 
      this.frameTable[index][1] - this.frameRects[frameIdx][0] + this.originX, 
      this.frameTable[index][2] - this.frameRects[frameIdx][1] + this.originY, 0);

    return true;
  }

  /**
   * Draws a rectangle by its own index at the origin, bypassing the step table and timing.
   */
  public final boolean drawFrame(Graphics g, int index) {
    if ((index < 0) || (index >= this.frameRects.length)) {
      return false;
    }

    g.clipRect(this.originX, 
      this.originY, 
      this.frameRects[index][2], this.frameRects[index][3]);

    g.drawImage(this.spriteSheet, 
      -this.frameRects[index][0] + this.originX, 
      -this.frameRects[index][1] + this.originY, 0);

    return true;
  }

  /**
   * Past the end, a looping animation wraps and a one-shot animation returns -1. Example with
   * blades: 300 ms wraps to 75, and since 75 is not beyond step 0's end of 75, step 0 is returned.
   * A time before startTime gives step 0.
   */
  public final int frameIndexAt(long currentTime) {
    long timeOffset = currentTime - this.startTime;

    if (timeOffset > this.totalDuration)
    {
      if (this.looping) {
        timeOffset %= this.totalDuration;
      }
      else {
        return -1;
      }

    }

    // The scan only moves forward from the cached step, so a time earlier than that step restarts
    // the scan at step 0.
    if (timeOffset < this.frameTimeline[this.currentFrame][0]) {
      this.currentFrame = 0;
    }

    while (timeOffset > this.frameTimeline[this.currentFrame][1])
    {
      this.currentFrame = (short)(this.currentFrame + 1); if (this.currentFrame >= this.frameTimeline.length) return -1;
    }
    return this.currentFrame;
  }

  /**
   * Each step's offset equals its rectangle's sheet position, so every frame appears where it sits
   * on the sheet, relative to the given origin; the six 100 ms steps end after 600 ms.
   */
  public final void loadImpactZoneAnimation(short offsetX, short offsetY) {
    this.originX = offsetX;
    this.originY = offsetY;
    this.looping = false;

    short[][] arrayReMove = 
    {
    	{ 9, 6, 9, 11 }, 
      { 11, 0, 5, 5 }, 
      { 0, 7, 9, 12 }, 
      { 18, 7, 9, 12 }, 
      { 8, 18, 6, 23 }, 
      { 13, 18, 6, 23 }
     };

    short[][] arrayAnimation = 
    {
    	{ 0, 9, 6, 100 }, 
      { 1, 11, 0, 100 }, 
      { 2, 0, 7, 100 }, 
      { 3, 18, 7, 100 }, 
      { 4, 8, 18, 100 }, 
      { 5, 13, 18, 100 }
     };

    this.frameRects = arrayReMove;
    this.frameTable = arrayAnimation;
    computeTimeline();
  }

  /**
   * Offsets of -5 centre the 10x10 frames on the origin; the cycle repeats every 225 ms.
   */
  public final void loadBladesAnimation() {
    this.originX = 0;
    this.originY = 0;
    this.looping = true;

    short[][] arrayReMove = 
    {
      { 0, 0, 10, 10 }, 
      { 10, 0, 10, 10 }, 
      { 20, 0, 10, 10 }
     };

    short[][] arrayAnimation = 
    {
      { 0, -5, -5, 75 }, 
      { 1, -5, -5, 75 }, 
      { 2, -5, -5, 75 }
     };

    this.frameRects = arrayReMove;
    this.frameTable = arrayAnimation;
    computeTimeline();
  }

  public final void loadGradesAnimation() {
    this.originX = 0;
    this.originY = 0;
    this.looping = false;

    short[][] arrayReMove = 
    {
      { 0, 0, 15, 19 }, 
      { 15, 0, 18, 19 }, 
      { 33, 0, 17, 19 }, 
      { 49, 0, 17, 19 }, 
      { 66, 0, 17, 19 }
     };

    short[][] arrayAnimation = 
    {
      { 0, 0, 0, 100 }, 
      { 1, 0, 0, 100 }, 
      { 2, 0, 0, 100 }, 
      { 3, 0, 0, 100 }, 
      { 4, 0, 0, 100 }
     };

    this.frameRects = arrayReMove;
    this.frameTable = arrayAnimation;
    computeTimeline();
  }

  /**
   * With origin 0 the offsets are absolute positions; rectangle 3 is shown twice, and the run ends
   * after 300 ms.
   */
  public final void loadBulletAnimation() {
    this.originX = 0;
    this.originY = 0;
    this.looping = false;

    short[][] arrayReMove = 
    {
      { 5, 16, 26, 5 }, 
      { 21, 0, 19, 11 }, 
      { 0, 0, 5, 19 }, 
      { 5, 0, 16, 16 }, 
      { 21, 11, 19, 5 }
     };

    short[][] arrayAnimation = 
    {
      { 0, 146, 167, 50 }, 
      { 1, 146, 158, 50 }, 
      { 2, 147, 146, 50 }, 
      { 3, 138, 147, 50 }, 
      { 4, 133, 168, 50 }, 
      { 3, 133, 181, 50 }
     };

    this.frameRects = arrayReMove;
    this.frameTable = arrayAnimation;
    computeTimeline();
  }

  public final void loadExplosionAnimation() {
    this.originX = 0;
    this.originY = 0;
    // Only the explosion and district animations loop; the others return -1 once they have finished.
    this.looping = true;

    short[][] arrayReMove = 
    {
      { 0, 0, 90, 51 }, 
      { 0, 51, 90, 47 }, 
      { 0, 98, 90, 41 }
     };

    short[][] arrayAnimation = 
    {
      { 0, -6, -27, 50 }, 
      { 1, -4, -26, 50 }, 
      { 2, -6, -23, 50 }
     };

    this.frameRects = arrayReMove;
    this.frameTable = arrayAnimation;
    computeTimeline();
  }

  public final void loadDistrictAnimation() {
    this.originX = 0;
    this.originY = 0;
    this.looping = true;

    short[][] arrayReMove = 
    {
      { 0, 0, 42, 25 }, 
      { 42, 0, 42, 25 }, 
      { 0, 25, 43, 55 }, 
      { 43, 25, 36, 47 }
     };

    short[][] arrayAnimation = 
    {
      { 0, 32, 33, 50 }, 
      { 1, 84, 36, 50 }, 
      { 2, 49, 67, 50 }, 
      { 3, 114, 73, 50 }
     };

    this.frameRects = arrayReMove;
    this.frameTable = arrayAnimation;
    computeTimeline();
  }
}

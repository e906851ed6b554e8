/**
 * Holds a rectangle, a speed and a count, all set once in the constructor with no setters.
 */
public class FrameData
{
  private float x;
  private float y;
  private float width;
  private float height;
  private float speed;
  private int count;

  public FrameData(float x, float y, float width, float height, float speed, int count)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.speed = speed;
    this.count = count;
  }

  public final float getX() {
    return this.x;
  }

  public final float getY() {
    return this.y;
  }

  public final float getWidth() {
    return this.width;
  }

  public final float getHeight() {
    return this.height;
  }

  public final float getSpeed() {
    return this.speed;
  }

  public final int getCount() {
    return this.count;
  }
}

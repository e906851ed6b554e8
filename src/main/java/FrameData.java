/**
 * One camera keyframe: position x, y, z, yaw and pitch in degrees, and the time in ms to reach it
 * from the frame before; all set once in the constructor with no setters.
 */
public class FrameData
{
  private float x;
  private float y;
  private float z;
  private float yaw;
  private float pitch;
  private int duration;

  public FrameData(float x, float y, float z, float yaw, float pitch, int duration)
  {
    this.x = x;
    this.y = y;
    this.z = z;
    this.yaw = yaw;
    this.pitch = pitch;
    this.duration = duration;
  }

  public final float getX() {
    return this.x;
  }

  public final float getY() {
    return this.y;
  }

  public final float getZ() {
    return this.z;
  }

  public final float getYaw() {
    return this.yaw;
  }

  public final float getPitch() {
    return this.pitch;
  }

  public final int getDuration() {
    return this.duration;
  }
}

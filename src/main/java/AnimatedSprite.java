/*
 * Builds one textured square as an M3G mesh and animates it by swapping textures from an array of
 * frames. The constructor creates the quad, an alpha-blended appearance with no culling, and
 * alignment to the anchor group. setFrames chooses a frame range, and update advances only while
 * both setPlaying and setVisible are true. Each update steps one frame, wraps or clamps it, sets
 * that texture on the shared Appearance and re-aligns the mesh to the anchor. showFrame pins a
 * single texture and clears the animation state through reset.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class AnimatedSprite {

	private Mesh mesh;

	private Appearance appearance;

	private Texture2D[] textures;

	private int timeBase;

	private float size;

	private boolean visible;

	private Group anchor;

	private float x;

	private float y;

	private float z;

	private int frameIndex;
	
	private int frameCount;
	
	private int firstFrame;

	private boolean looping;
	
	private boolean animating;
	
	private boolean playing;

	public AnimatedSprite(Texture2D[] textures, Group anchor, float height,
			float ratio, boolean picking) {

		this.anchor = anchor;

		VertexBuffer vertexBuffer = createVertexBuffer();
		// The four corners form two triangles, (0,3,2) and (2,1,0), and each is a strip of three
		// indices.
		int[] spriteIndex = { 0, 3, 2, 2, 1, 0 };
		int[] stripLengths = { 3, 3 };
		TriangleStripArray sprite = new TriangleStripArray(spriteIndex,
				stripLengths);

		this.textures = textures;
		// createAppearance also stores the new Appearance in this field, so every later setTexture
		// call changes what the mesh draws.
		this.appearance = createAppearance(this.textures[0]);

		reset();

		this.mesh = new Mesh(vertexBuffer, sprite, this.appearance);
		// The quad spans -1..1, so scaling by half the height makes it exactly that tall, and
		// ratio widens only x.
		this.size = (height * 0.5f); // mult by 0.5 instead of dividing
		this.mesh.scale(this.size * ratio, this.size, this.size);
		this.mesh.setTranslation(0.0f, this.size, 0.0f);
		this.mesh.setAlignment(this.anchor, Mesh.Z_AXIS, this.anchor,
				Mesh.Y_AXIS);
		this.mesh.setPickingEnable(picking);
		
		this.visible = false;
		this.x = this.z = this.y = 0;
	}

	private final VertexBuffer createVertexBuffer() {
		// The corners run top-left, top-right, bottom-right, bottom-left, and the texture's v
		// coordinate grows downward to match.
		final short[] SPRITE_COORDS = { -1, 1, 0, 1, 1, 0, 1, -1, 0, -1, -1, 0 };

		VertexArray ver_coords = new VertexArray((SPRITE_COORDS.length
				/ 3), 3, 2);
		ver_coords.set(0, SPRITE_COORDS.length / 3, SPRITE_COORDS);

		short[] SPRITE_TEXCOORDS = { 0, 0, 1, 0, 1, 1, 0, 1 };

		VertexArray spriteTexCoords = new VertexArray(
				(SPRITE_TEXCOORDS.length / 2), 2, 2);
		spriteTexCoords.set(0, SPRITE_TEXCOORDS.length / 2,
				SPRITE_TEXCOORDS);

		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(ver_coords, 1f, null);
		vb.setTexCoords(0, spriteTexCoords, 1.0f, null);

		return vb;
	}

	private final Appearance createAppearance(Texture2D texture) {
		this.appearance = new Appearance();

		CompositingMode cm = new CompositingMode();
		cm.setBlending(CompositingMode.ALPHA);
		this.appearance.setCompositingMode(cm);

		this.appearance.setTexture(0, texture);

		PolygonMode pm = new PolygonMode();
		pm.setPerspectiveCorrectionEnable(true);
		pm.setCulling(PolygonMode.CULL_NONE);
		this.appearance.setPolygonMode(pm);

		return this.appearance;
	}

	public final void setPosition(float x, float y, float z) {
		/*
		 * reset the previous translation
		 */
		this.mesh.setTranslation(-this.x, -this.y, -this.z);
		/*
		 * set the values onto them
		 */
		this.x = x;
		// Adding half the height lifts the quad so its bottom edge rests at the given y.
		this.y = y + this.size;
		this.z = z;

		/*
		 * set the new translation
		 */
		this.mesh.setTranslation(this.x, this.y, this.z);
	}

	public final float getSize() {
		return this.size;
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
		if (this.visible) {
			this.mesh.setRenderingEnable(true);
			
			// Only the index is rewound here, and the texture stays the same until update or
			// setFrames sets it.
			if(this.animating)
				this.frameIndex = this.firstFrame;
			else
				this.frameIndex = 0;
		} else {
			this.mesh.setRenderingEnable(false);
		}
	}

	public final void reset() {
		this.firstFrame = 0;
		this.frameCount = 0;
		this.frameIndex = 0;
		this.animating = this.looping = this.playing = false;
	}
	
	public final void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public final void setFrames(int firstFrame, int frameCount, boolean looping, int timeBase) {
		this.frameCount = frameCount;
		this.firstFrame = firstFrame;
		this.frameIndex = firstFrame;
		this.looping = looping;
		this.animating = true;
		// firstFrame must be a valid index into textures, or this array access throws.
		this.appearance.setTexture(0, this.textures[firstFrame]);
	}

	public final void rewind() {
		this.frameIndex = this.firstFrame;
	}

	public final void showFrame(int frameIndex) {
		if (frameIndex >= 0 && frameIndex < this.textures.length) {
			this.appearance.setTexture(0, this.textures[frameIndex]);
			// reset clears playing, so update leaves this frame in place until setFrames and
			// setPlaying are called again.
			reset();
		}
	}

	public final boolean isLastFrame() {
		// With firstFrame 2 and frameCount 3 the last index is 4, and after reset (count 0) any
		// index from 0 up counts as last.
		return (this.frameIndex >= (this.firstFrame + this.frameCount - 1)) ? true
				: false;
	}

	public final void update(long elapsed) {

		if (this.playing && this.visible) {
			this.mesh.align(this.anchor);

			this.frameIndex++;
			if (this.looping) {
				// frameCount must be nonzero here or the modulo throws ArithmeticException; with
				// firstFrame 2 and frameCount 3, index 4 steps to 5 and wraps to 2.
				this.frameIndex = ((this.frameIndex - this.firstFrame) % this.frameCount)
						+ this.firstFrame;
				appearance.setTexture(0, this.textures[this.frameIndex]);
			} else {
				// The index is incremented before this check, so 4 becomes 5 and is clamped back
				// to 4, which holds the final frame.
				if (isLastFrame()) {
					this.frameIndex = this.firstFrame + this.frameCount - 1;
				}
				appearance.setTexture(0, this.textures[this.frameIndex]);
			}
		}

	}

	public final boolean isVisible() {
		return this.visible;
	}
	
	public final int getFrameIndex() {
		return this.frameIndex;
	}
	public final Mesh getMesh() {
		return this.mesh;
	}


}

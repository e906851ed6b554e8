/*
 * Positions and aims an M3G camera held inside a Group, and switches between interactive control
 * and scripted playback through the playing flag. While playing is true, update turns held
 * direction keys into a moving on-screen cursor that accelerates and coasts, and runs the zoom
 * state machine that aims at the cursor and narrows the field of view. It lets the keys rotate the
 * camera only during the zoomed hold and drives a short vertical dip. After startTrack clears
 * playing, update interpolates position, yaw and pitch between consecutive frames of the selected
 * array until updateSegment reaches the last one and sets playing again. Every pose change
 * rebuilds the group transform as translate, then yaw about Y, then pitch about X, and the
 * lastYaw, lastPitch and lastPos fields hold the baseline pose that cursor offsets and resets are
 * measured from.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * 3D camera controller managing view transforms, animation sequences, and zoom states.
 */
public class CameraController {

	// ---- Keyframe animation data ----
	private FrameData[][][] keyframeTable = {
		{
			{
				new FrameData(-1.33f, 1.29f, 1.84f, -24f, -13f, 0),
				new FrameData(1.22f, 1.29f, 2.98f, 19f, -10f, 3000)
			},
			{
				new FrameData(1.22f, 1.29f, 2.98f, 19f, -10f, 0),
				new FrameData(0.26f, 1.52f, 3.54f, 0f, -8f, 3000)
			},
			{
				new FrameData(0.26f, 1.52f, 3.54f, 0f, -8f, 0),
				new FrameData(1.79f, 0.48f, 1.14f, 45f, 5f, 6000)
			}
		},
		{
			{
				new FrameData(1f, 2.14f, 2.56f, -11f, -5f, 0),
				new FrameData(0.85f, 1f, 2.24f, -21f, 8f, 3000)
			},
			{
				new FrameData(0.85f, 1f, 2.24f, -21f, 8f, 0),
				new FrameData(-0.9f, 1.09f, 1.26f, -46f, -2f, 3000)
			},
			{
				new FrameData(-0.9f, 1.09f, 1.26f, -46f, -2f, 0),
				new FrameData(4.06f, 0.24f, 0.11f, 45f, -30f, 3000)
			}
		},
		{
			{
				new FrameData(2.88f, 2.07f, 0.76f, 41f, 8f, 0),
				new FrameData(1.59f, 1.86f, 2.18f, 23f, 4f, 3000)
			},
			{
				new FrameData(1.59f, 1.86f, 2.18f, 23f, 4f, 0),
				new FrameData(-2.05f, 1.08f, 1.6f, -30f, 4f, 3000)
			},
			{
				new FrameData(-2.05f, 1.08f, 1.6f, -30f, 4f, 0),
				new FrameData(-0.4f, 0.36f, 2.96f, -8f, 3f, 3000)
			}
		},
		{
			{
				new FrameData(3.38f, 1.72f, -1.92f, 93f, 0f, 0),
				new FrameData(3.04f, 1.54f, -0.11f, 61f, 3f, 3000)
			},
			{
				new FrameData(3.04f, 1.54f, -0.11f, 61f, 3f, 0),
				new FrameData(2.06f, 1.54f, 0.24f, 52f, 4f, 3000)
			},
			{
				new FrameData(2.06f, 1.54f, 0.24f, 52f, 4f, 0),
				new FrameData(1.43f, 0.61f, -0.34f, 62f, -4f, 3000)
			}
		}
	};
	// ---- Cinematic track path ----
	private FrameData[][] trackSegments = {
		{
			new FrameData(2.64f, 0.08f, 0.4f, 66f, 3f, 0),
			new FrameData(2.64f, 1.14f, 0.4f, 66f, 28f, 2200),
			new FrameData(2.11f, 1.5f, 0.2f, 39f, 38f, 2000),
			new FrameData(1.64f, 1.66f, 0.28f, 4f, 10f, 2000),
			new FrameData(0.92f, 1.66f, 0.08f, -45f, -34f, 2000),
			new FrameData(1.32f, 0.58f, -0.27f, 49f, -38f, 5000),
			new FrameData(0.56f, 0.39f, -1.51f, 120f, 4f, 2000),
			new FrameData(-0.32f, 0.35f, -1.39f, 59f, 6f, 2000),
			new FrameData(-1.36f, 0.36f, -0.84f, -81f, 7f, 2000),
			new FrameData(-1.46f, 0.33f, 0.39f, -59f, 0f, 2000),
			new FrameData(-0.77f, 0.56f, 0.66f, -53f, 51f, 2000),
			new FrameData(0.43f, 2.77f, 1.29f, 17f, -33f, 2000),
			new FrameData(2.55f, 0.78f, 0.7f, 57f, -49f, 2000),
			new FrameData(2.64f, 0.08f, 0.4f, 66f, 3f, 2000)
		}
	};
	// ---- Float constants ----
	private static final float UNIT = 1.0f;
	private static final float HALF = 0.5f;
	private static final float SMALL_STEP = 0.1f;
	private static final float DAMPING = 0.9f;
	private static final float MIN_STEP = 0.1f;
	private static final float PITCH_RATE_LIMIT = 30f;
	private static final float PITCH_MAX = 90f;
	private static final float PITCH_MIN = -90f;
	private static final float YAW_MAX = 360f;
	private static final float YAW_MIN = -360f;
	private static final long TRANSITION_MS = 1000L;
	private static final float DEFAULT_FOV = 60f;
	private static final float CAMERA_DISTANCE = 3f;
	private static final float PITCH_FACTOR = 0.24f;
	private static final float ZERO = 0f;
	private static final double FOV_RAD_BASE = 0.6730769276618958d;
	private static final double HALF_FOV_TAN = FOV_RAD_BASE / Math.tan(Math.toRadians(30d));
	/**
	 * HALF_FOV_TAN is FOV_RAD_BASE / tan(30°), so the ratio passed to Cordic.atan reduces to
	 * tan(30°) whatever value FOV_RAD_BASE has.
	 */
	private static final double VIEW_HEIGHT = 2d * Cordic.atan(FOV_RAD_BASE / HALF_FOV_TAN);
	private static final double FOV_DEG = 30d;
	/**
	 * This is the yaw change that alignToScreen and angleToScreen map to a cursor 104 pixels from
	 * the horizontal centre.
	 */
	private static final double HALF_VIEW_ANGLE = VIEW_HEIGHT / 2d;
	private static final float SCALE_START = 1.0f;
	private static final float KEY_DECEL_RATE = 30f;
	private static final float KEY_ACCEL_RATE = 40f;
	// ---- Held direction keys and scratch transform ----
	private boolean pitchUpHeld = false;
	private boolean pitchDownHeld = false;
	private boolean yawLeftHeld = false;
	private boolean yawRightHeld = false;
	/**
	 * This is a scratch object shared by many methods, and each use overwrites it, so nothing
	 * stored in it survives from one call to the next.
	 */
	private Transform tmpTransform = new Transform();
	/**
	 * Transform.get fills this row-major, so syncFromComposite reads the translation from indices
	 * 3, 7 and 11.
	 */
	private float[] matrixBuffer = new float[16];

	/**
	 * terrain must be 0 to 3 and stage 0 to 2 to index keyframeTable. The int dimensions are cast
	 * to float before dividing, so a viewHeight of 0 gives an infinite or NaN aspect instead of an
	 * exception.
	 */
	public CameraController(int viewWidth, int viewHeight, int terrain,
	int stage, boolean demo) {
		super();
		camera = new Camera();
		aspect = (float) viewWidth / viewHeight;
		fov = DEFAULT_FOV;
		// Zoom-in ends at this field of view unless setTargetFov changes it first.
		targetFov = 3f;
		// Every setPerspective call in this class uses the same near and far planes, so only the
		// field of view and the aspect ever vary.
		camera.setPerspective(fov, aspect, 0.1f, 30f);
		camera.postRotate(0f, 0f, UNIT, 0f);
		camera.postRotate(0f, UNIT, 0f, 0f);
		bobPhase = 0f;
		rootGroup = new Group();
		// In the demo the camera starts on the first track frame. Otherwise it starts on the
		// first frame of the keyframe pair chosen by the last two indices.
		if (demo) {
			posX = trackSegments[0][0].getX();
			posY = trackSegments[0][0].getY();
			posZ = trackSegments[0][0].getZ();
			yaw = trackSegments[0][0].getYaw();
			pitch = trackSegments[0][0].getPitch();
			segments = trackSegments[0];
		} else {
			posX = keyframeTable[terrain][stage][0].getX();
			posY = keyframeTable[terrain][stage][0].getY();
			posZ = keyframeTable[terrain][stage][0].getZ();
			yaw = keyframeTable[terrain][stage][0].getYaw();
			pitch = keyframeTable[terrain][stage][0].getPitch();
			segments = keyframeTable[terrain][stage];
		}
		screenPrevX = 104f;
		screenPrevY = 70f;
		// This snapshot is the pose that angleToScreen measures the cursor offset from, that
		// toggleZoom and resetCamera restore, and that the dip animation starts from.
		lastYaw = yaw;
		lastPitch = pitch;
		lastPosX = posX;
		lastPosY = posY;
		lastPosZ = posZ;
		rootGroup.addChild(camera);
		updateYawPitchMatrix();
		rootGroup.getTransform(tmpTransform);
		tmpTransform.setIdentity();
		// Translation comes first and pitch last, so pitch tilts about the already yawed X axis
		// and neither rotation moves the camera's position.
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0f, UNIT, 0f);
		tmpTransform.postRotate(pitch, UNIT, 0f, 0f);
		rootGroup.setTransform(tmpTransform);
		// (104, 104) is the point that alignToScreen treats as zero offset, so the first zoom-in
		// from here leaves yaw and pitch unchanged.
		screenX = 104f;
		screenY = 104f;
		playing = true;
		inPose = false;
		state = 0;
	}

	public final void setTargetFov(float targetFov) {
		this.targetFov = targetFov;
	}

	/**
	 * screenX is static, so every instance reads and writes the same cursor.
	 */
	public final static int getScreenX() {
		return (int) screenX;
	}

	public final static int getScreenY() {
		return (int) screenY;
	}

	public final void applyTransform() {
		updateYawPitchMatrix();
		rootGroup.getTransform(tmpTransform);
		tmpTransform.setIdentity();
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0f, UNIT, 0f);
		tmpTransform.postRotate(pitch, UNIT, 0f, 0f);
		rootGroup.setTransform(tmpTransform);
	}

	public final void applyAlignment() {
		// Both alignment targets are switched off.
		rootGroup.setAlignment(null, Node.NONE, null, Node.NONE);
	}

	/**
	 * startTrack must run first to set the indices, start time and duration. progress is elapsed
	 * ms over segDuration, so 500 ms into a 2000 ms segment gives 0.25 and each value sits a
	 * quarter of the way to the next frame. At progress 1 or more it moves to the next pair and
	 * restarts at progress 0, dropping any overshoot. A two-frame keyframe pair finishes after its
	 * only segment, and the 14-frame track finishes after segment 12 to 13.
	 */
	public final void updateSegment() {
		long now = SniperGame.getCurrentTime();
		float progress = (float) (now - segStart) * UNIT / ((float) segDuration * UNIT);
		if (progress >= 1.0f) {
			// Finishing returns before interpolating, so the pose stays at the last tick's value,
			// and setting playing hands control back to input mode.
			if (segIndex == segments.length - 2) {
				finished = true;
				playing = true;
				lastYaw = yaw;
				lastPitch = pitch;
				lastPosX = posX;
				lastPosY = posY;
				lastPosZ = posZ;
				return;
			}
			segIndex = nextSegIndex;
			nextSegIndex = (short) (nextSegIndex + 1);
			segStart = now;
			// A segment's length comes from the duration of its later frame. The duration of frame
			// 0 is never used.
			segDuration = segments[nextSegIndex].getDuration();
			progress = 0f;
		}
		posX = MathUtils.lerpFloat(segments[segIndex].getX(), segments[nextSegIndex].getX(), progress);
		posY = MathUtils.lerpFloat(segments[segIndex].getY(), segments[nextSegIndex].getY(), progress);
		posZ = MathUtils.lerpFloat(segments[segIndex].getZ(), segments[nextSegIndex].getZ(), progress);
		yaw = MathUtils.lerpFloat(segments[segIndex].getYaw(), segments[nextSegIndex].getYaw(), progress);
		pitch = MathUtils.lerpFloat(segments[segIndex].getPitch(), segments[nextSegIndex].getPitch(), progress);
		applyTransform();
	}

	public final boolean isPlaying() {
		return playing;
	}

	public final void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * A new array is built on each call, so writes to it don't move the camera.
	 */
	public final float[] getPosition() {
		float[] position = new float[3];
		position[0] = posX;
		position[1] = posY;
		position[2] = posZ;
		return position;
	}

	public final float getPosX() {
		return posX;
	}

	public final float getPosY() {
		return posY;
	}

	public final float getPosZ() {
		return posZ;
	}

	public final float getYaw() {
		return yaw;
	}

	public final float getPitch() {
		return pitch;
	}

	/**
	 * The third slot is always 0, since this controller has no roll.
	 */
	public final float[] getPitchYaw() {
		float[] angles = new float[3];
		angles[0] = pitch;
		angles[1] = yaw;
		angles[2] = 0f;
		return angles;
	}

	public final float getFov() {
		return fov;
	}

	/**
	 * Only the frame array changes here. segIndex and the timing stay as they were until
	 * startTrack resets them.
	 */
	public final void setKeyframeSet(int group, int keyIndex) {
		segments = keyframeTable[group][keyIndex];
	}

	public final void selectTrack() {
		segments = trackSegments[0];
	}

	private final void clearHeldFlags() {
		for (int i = 0; i < heldFlags.length; i++) {
			heldFlags[i] = false;
		}
	}

	private final void clearPressedFlags() {
		for (int i = 0; i < pressedFlags.length; i++) {
			pressedFlags[i] = false;
		}
	}

	/**
	 * angleToScreen runs before the flags are cleared, so the cursor is placed from the current
	 * yaw and pitch before any restore. Clearing pressedFlags also stops any cursor coast.
	 */
	private final void resetInput() {
		angleToScreen();
		clearHeldFlags();
		clearPressedFlags();
	}

	/**
	 * This returns a new Transform holding the group's local transform, so changing it doesn't
	 * affect the camera.
	 */
	public final Transform getTransformCopy() {
		Transform transform = new Transform();
		rootGroup.getTransform(transform);
		return transform;
	}

	public final int getScreenXPixel() {
		return (int) screenX;
	}

	public final int getScreenYPixel() {
		return (int) screenY;
	}

	public Group getRootGroup() {
		return rootGroup;
	}

	public Camera getCamera() {
		return camera;
	}

	public final int getState() {
		return state;
	}

	public final boolean isZoomActive() {
		switch (state) {
			case STATE_IDLE:
				return false;
			case STATE_ZOOM_IN:
				return true;
			case STATE_ZOOM_HOLD:
				return true;
			case STATE_ZOOM_OUT:
				return false;
			default:
				return false;
		}
	}

	/**
	 * Index 0 is the horizontal cursor driven by left and right, and index 1 is the vertical
	 * cursor driven by up and down. Held axes accelerate and released axes coast.
	 */
	private final void applyPressedInputs() {
		if (heldFlags[0]) {
			updateScreenX();
		}
		if (heldFlags[1]) {
			updateScreenY();
		}
		if (pressedFlags[0]) {
			releaseYaw();
		}
		if (pressedFlags[1]) {
			releasePitch();
		}
	}

	/**
	 * The cursor stays within 104 ± 104 horizontally and 104 ± 70 vertically, the same half-ranges
	 * that alignToScreen and angleToScreen divide by.
	 */
	private final void clampScreen() {
		if (screenY <= 34f) {
			screenY = 34f;
		}
		if (screenY >= 174f) {
			screenY = 174f;
		}
		if (screenX <= 0f) {
			screenX = 0f;
		}
		if (screenX >= 208f) {
			screenX = 208f;
		}
	}

	private final void updateScreenY() {
		long now = SniperGame.getCurrentTime();
		// Timing runs from the moment the hold began, not from the last tick, so position is a
		// function of hold time alone.
		float elapsed = (float) (now - pressTime[1]) * UNIT / 1000f;
		// Starting from rest, speed grows by 40 px/s each second. After 0.5 s the speed is 20 and
		// the cursor has moved 10 px from pressPitch, upward when the up key is held.
		pitchSpeed = pressSpeedPitch + 40f * elapsed;
		if (pitchUpHeld) {
			pitchSpeed = -pitchSpeed;
		}
		screenY = pressPitch + pitchSpeed * elapsed;
		clampScreen();
	}

	private final void updateScreenX() {
		long now = SniperGame.getCurrentTime();
		float elapsed = (float) (now - pressTime[0]) * UNIT / 1000f;
		yawSpeed = pressSpeedYaw + 40f * elapsed;
		if (yawLeftHeld) {
			yawSpeed = -yawSpeed;
		}
		screenX = pressYaw + yawSpeed * elapsed;
		clampScreen();
	}

	// Decelerates the horizontal cursor after the key is released until it stops moving
	private final void releaseYaw() {
		long now = SniperGame.getCurrentTime();
		float elapsed = (float) (now - releaseTime[0]) * UNIT / 1000f;
		if (pressSpeedYaw != 0f) {
			float decel;
			if (pressSpeedYaw < 0f) {
				decel = 30f;
			} else {
				decel = -30f;
			}
			yawSpeed = pressSpeedYaw + decel * elapsed;
			prevScreenX = screenX;
			screenX = pressYaw + yawSpeed * elapsed;
			clampScreen();
			if (decel > 0f) {
				if (screenX > prevScreenX) {
					pressedFlags[0] = false;
					pressYaw = prevScreenX;
				}
			} else if (screenX < prevScreenX) {
				pressedFlags[0] = false;
				pressYaw = prevScreenX;
			}
		}
	}

	/**
	 * This mirrors releaseYaw on the vertical axis, except that the stop tests include equality,
	 * so a cursor clamped at an edge ends its coast at once.
	 */
	private final void releasePitch() {
		long now = SniperGame.getCurrentTime();
		float elapsed = (float) (now - releaseTime[1]) * UNIT / 1000f;
		if (pressSpeedPitch != 0f) {
			float decel;
			if (pressSpeedPitch < 0f) {
				decel = 30f;
			} else {
				decel = -30f;
			}
			pitchSpeed = pressSpeedPitch + decel * elapsed;
			prevScreenY = screenY;
			screenY = pressPitch + pitchSpeed * elapsed;
			clampScreen();
			if (decel > 0f) {
				if (screenY >= prevScreenY) {
					pressedFlags[1] = false;
					pressPitch = prevScreenY;
				}
			} else if (screenY <= prevScreenY) {
				pressedFlags[1] = false;
				pressPitch = prevScreenY;
			}
		}
	}

	/**
	 * This starts a dip in three phases chained through the animating, holding and returning
	 * flags, each advanced by update. The dip moves 0.1 down over 800 ms, holds 1500 ms, then
	 * rises over 500 ms.
	 */
	public void startAnimating() {
		animating = true;
		returning = false;
		animStart = SniperGame.getCurrentTime();
	}

	public void updateAnimating() {
		tmpY = lastPosY - SMALL_STEP;
		// The base is lastPosY, not the current posY. At 400 ms zoomT is 0.5 and posY is lastPosY
		// − 0.05.
		zoomT = (float) (SniperGame.getCurrentTime() - animStart) / 800.0f;
		float newY;
		if (zoomT > UNIT) {
			newY = tmpY;
			animating = false;
			holding = true;
			holdStart = SniperGame.getCurrentTime();
		} else {
			newY = lastPosY + zoomT * (tmpY - lastPosY);
		}
		posY = newY;
		rootGroup.getTransform(tmpTransform);
		tmpTransform.setIdentity();
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0.0f, UNIT, 0.0f);
		tmpTransform.postRotate(pitch, UNIT, 0.0f, 0.0f);
		rootGroup.setTransform(tmpTransform);
	}

	public void updateHolding() {
		// Each tick that runs this only tests elapsed time, because posY stays at the lowered
		// value that updateAnimating left.
		if (SniperGame.getCurrentTime() - holdStart > 1500.0f) {
			holding = false;
			returning = true;
			returnStart = SniperGame.getCurrentTime();
		}
	}

	/**
	 * This runs the dip backwards. At 250 ms zoomT is 0.5 and posY is lastPosY − 0.05, and after
	 * 500 ms posY snaps back to lastPosY.
	 */
	public void updateReturning() {
		tmpY = lastPosY - SMALL_STEP;
		zoomT = (float) (SniperGame.getCurrentTime() - returnStart) / 500.0f;
		float newY;
		if (zoomT > UNIT) {
			newY = lastPosY;
			returning = false;
		} else {
			newY = tmpY + zoomT * (lastPosY - tmpY);
		}
		posY = newY;
		rootGroup.getTransform(tmpTransform);
		tmpTransform.setIdentity();
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0.0f, UNIT, 0.0f);
		tmpTransform.postRotate(pitch, UNIT, 0.0f, 0.0f);
		rootGroup.setTransform(tmpTransform);
	}

	/**
	 * The animating and returning phases both write this field, so its meaning depends on which
	 * one ran last.
	 */
	public final float getZoomT() {
		return zoomT;
	}

	public final boolean isActive() {
		if (!animating && !returning && !holding) {
			return false;
		}
		return true;
	}

	public final boolean isAnimating() {
		return animating;
	}

	public final boolean isReturning() {
		return returning;
	}

	public final boolean isHolding() {
		return holding;
	}

	/**
	 * In input mode the cursor moves first, then the keys may rotate the camera during the zoom
	 * hold. Pitch keys take priority over yaw keys in the same tick. After that the zoom and dip
	 * phases advance. In track mode the zoom still finishes while the frames play.
	 */
	public final void update() {
		if (playing) {
			applyPressedInputs();
			if (!pitchUpHeld && !pitchDownHeld) {
				if ((yawLeftHeld || yawRightHeld) && state == STATE_ZOOM_HOLD) {
					applyYawInput();
				}
			} else if (state == STATE_ZOOM_HOLD) {
				applyPitchInput();
			}
			switch (state) {
				case STATE_IDLE:
					break;
				case STATE_ZOOM_IN:
					updateZoom();
					break;
				case STATE_ZOOM_HOLD:
					break;
				case STATE_ZOOM_OUT:
					updateZoom();
					break;
			}
			if (animating) {
				updateAnimating();
			}
			if (holding) {
				updateHolding();
			}
			if (returning) {
				updateReturning();
			}
		} else {
			updateZoom();
			updateSegment();
		}
	}

	/**
	 * params needs at least two entries. Each call adds sin(phase)/params[0] to posY instead of
	 * setting it, so the offsets add up over calls. With params {10, 0.1}, the first call adds
	 * sin(0.1)/10, about 0.01.
	 */
	public final void applySway(float[] params) {
		bobPhase += params[1];
		float bobY = (float) Math.sin(bobPhase) / params[0];
		posY += bobY;
		applyTransform();
	}

	// Start track playback
	public void startTrack() {
		playing = false;
		segIndex = 0;
		nextSegIndex = 1;
		segDuration = segments[nextSegIndex].getDuration();
		segStart = SniperGame.getCurrentTime();
	}

	// Rotation step grows the longer a key is held while zoomed in
	private float getSpeedFactor() {
		switch (state) {
			case STATE_ZOOM_HOLD:
				return SMALL_STEP * (float) ((int) ((SniperGame.getCurrentTime() - inputTime) / 250) + 1);
			default:
				return UNIT;
		}
	}

	/**
	 * Left raises yaw and right lowers it. The wrap runs after the rotation matrix is built, which
	 * is the same rotation. For example, 359.5 + 0.6 = 360.1 becomes 0.1.
	 */
	private final void applyYawInput() {
		float speedFactor = getSpeedFactor();
		if (yawLeftHeld) {
			yaw += speedFactor;
		} else if (yawRightHeld) {
			yaw -= speedFactor;
		}
		updateYawPitchMatrix();
		if (yaw >= YAW_MAX) {
			yaw -= YAW_MAX;
		} else if (yaw <= YAW_MIN) {
			yaw += YAW_MAX;
		}
		// Position is refreshed from the group's current transform before the new one replaces it.
		syncFromComposite();
		tmpTransform.setIdentity();
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0f, UNIT, 0f);
		tmpTransform.postRotate(pitch, UNIT, 0f, 0f);
		rootGroup.setTransform(tmpTransform);
	}
	// ---- Pitch input handling (only in STATE_ZOOM_HOLD) ----


	private final void applyPitchInput() {
		float speedFactor = getSpeedFactor();
		if (pitchUpHeld) {
			pitch += speedFactor;
		} else if (pitchDownHeld) {
			pitch -= speedFactor;
		}
		// Pitch is clamped to ±90 before the rotation matrix is rebuilt, so the forward vector
		// never tips over the vertical.
		if (pitch > PITCH_MAX) {
			pitch = PITCH_MAX;
		} else if (pitch < PITCH_MIN) {
			pitch = PITCH_MIN;
		}
		updateYawPitchMatrix();
		syncFromComposite();
		tmpTransform.setIdentity();
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0f, UNIT, 0f);
		tmpTransform.postRotate(pitch, UNIT, 0f, 0f);
		rootGroup.setTransform(tmpTransform);
	}

	/**
	 * yawTransform holds only the rotation, and getForwardVector uses it. Any code that changes
	 * yaw or pitch must call this before the forward vector reflects the change.
	 */
	private final void updateYawPitchMatrix() {
		yawTransform.setIdentity();
		yawTransform.postRotate(yaw, 0.0f, UNIT, 0.0f);
		yawTransform.postRotate(pitch, UNIT, 0.0f, 0.0f);
	}

	// Turns the camera toward the on-screen cursor position
	private final void alignToScreen() {
		float dx = screenX - 104f;
		float dxBoost = Math.abs(dx) * 0.24f;
		float adjX;
		if (dx < 0f) {
			adjX = dx - dxBoost;
		} else {
			adjX = dx + dxBoost;
		}
		float dy = screenY - 104f;
		float dyBoost = Math.abs(dy) * 0.0f;
		float adjY;
		if (dy < 0f) {
			adjY = dy - dyBoost;
		} else {
			adjY = dy + dyBoost;
		}
		float normX = adjX * UNIT / 104f;
		float normY = adjY * UNIT / 70f;
		float yawDelta = MathUtils.lerpFloat(0f, (float) HALF_VIEW_ANGLE, Math.abs(normX));
		float pitchDelta = MathUtils.lerpFloat(0f, 30f, Math.abs(normY));
		if (adjX < 0f) {
			yaw += yawDelta;
		} else {
			yaw -= yawDelta;
		}
		if (adjY < 0f) {
			pitch += pitchDelta;
		} else {
			pitch -= pitchDelta;
		}
	}

	// Places the on-screen cursor from the camera's offset to its stored angles
	private final void angleToScreen() {
		float yawDiff = yaw - lastYaw;
		float pitchDiff = pitch - lastPitch;
		float yawRatio = Math.abs(yawDiff) / (float) HALF_VIEW_ANGLE;
		float pitchRatio = Math.abs(pitchDiff) / 30f;
		int offsetX = MathUtils.lerpInt(0, 104, yawRatio);
		int offsetY = MathUtils.lerpInt(0, 70, pitchRatio);
		if (pitchDiff < 0f) {
			screenY = 104 + offsetY;
		} else {
			screenY = 104 - offsetY;
		}
		if (yawDiff < 0f) {
			screenX = 104 + offsetX;
		} else {
			screenX = 104 - offsetX;
		}
	}

	/**
	 * This order is needed: aim changes yaw and pitch, the rotation matrix follows, position is
	 * read back, and then the group transform is rebuilt.
	 */
	private final void updateCameraFromScreen() {
		alignToScreen();
		updateYawPitchMatrix();
		syncFromComposite();
		tmpTransform.setIdentity();
		tmpTransform.postTranslate(posX, posY, posZ);
		tmpTransform.postRotate(yaw, 0f, UNIT, 0f);
		tmpTransform.postRotate(pitch, UNIT, 0f, 0f);
		rootGroup.setTransform(tmpTransform);
	}

	/**
	 * The states cycle 0 → 1 → 2 → 3 → 0. updateZoom also moves ZOOM_IN to HOLD and ZOOM_OUT to
	 * IDLE on its own when their timers end.
	 */
	private final void advanceState() {
		switch (state) {
			case STATE_IDLE:
				state = STATE_ZOOM_IN;
				break;
			case STATE_ZOOM_IN:
				state = STATE_ZOOM_HOLD;
				break;
			case STATE_ZOOM_HOLD:
				state = STATE_ZOOM_OUT;
				break;
			case STATE_ZOOM_OUT:
				state = STATE_IDLE;
				break;
			default:
				break;
		}
	}

	/**
	 * Only IDLE and ZOOM_HOLD react, so presses during a zoom transition are ignored. From idle,
	 * the camera turns toward the cursor while lastYaw and lastPitch stay put. From the hold,
	 * resetInput places the cursor from that aim offset before the baseline angles are restored.
	 */
	public final void toggleZoom() {
		switch (state) {
			case STATE_IDLE:
				screenPrevX = screenX;
				screenPrevY = screenY;
				inPose = true;
				updateCameraFromScreen();
				stateStartTime = SniperGame.getCurrentTime();
				advanceState();
				break;
			case STATE_ZOOM_HOLD:
				resetInput();
				pitch = lastPitch;
				yaw = lastYaw;
				applyTransform();
				inPose = false;
				advanceState();
				stateStartTime = SniperGame.getCurrentTime();
				break;
			default:
				break;
		}
	}

	/**
	 * Left and right share axis 0, and up and down share axis 1. Pressing the second key of an
	 * axis while the first is held doesn't restart the hold or reset inputTime.
	 */
	public void onKeyDown(int key) {
		switch (key) {
			case 1: // UP
				pitchUpHeld = true;
				if (!heldFlags[1]) {
					beginKeyHold(1);
					inputTime = SniperGame.getCurrentTime();
				}
				break;
			case 2: // LEFT
				yawLeftHeld = true;
				if (!heldFlags[0]) {
					beginKeyHold(0);
					inputTime = SniperGame.getCurrentTime();
				}
				break;
			case 5: // RIGHT
				yawRightHeld = true;
				if (!heldFlags[0]) {
					beginKeyHold(0);
					inputTime = SniperGame.getCurrentTime();
				}
				break;
			case 6: // DOWN
				pitchDownHeld = true;
				if (!heldFlags[1]) {
					beginKeyHold(1);
					inputTime = SniperGame.getCurrentTime();
				}
				break;
			default:
				break;
		}
	}

	// ================================================================
	//  Key press handling
	// ================================================================
	private final void beginKeyHold(int axis) {
		switch (axis) {
			case 0:
				pressSpeedYaw = 0f;
				yawSpeed = 0f;
				pressYaw = screenX;
				heldFlags[0] = true;
				pressTime[0] = SniperGame.getCurrentTime();
				break;
			case 1:
				pressSpeedPitch = 0f;
				pitchSpeed = 0f;
				pressPitch = screenY;
				heldFlags[1] = true;
				pressTime[1] = SniperGame.getCurrentTime();
				break;
			default:
				break;
		}
	}

	// ================================================================
	//  Key release handling
	// ================================================================
	private final void endKeyHold(int axis) {
		switch (axis) {
			case 0:
				heldFlags[0] = false;
				pressedFlags[0] = true;
				pressYaw = screenX;
				pressSpeedYaw = yawSpeed;
				releaseTime[0] = SniperGame.getCurrentTime();
				break;
			case 1:
				heldFlags[1] = false;
				pressedFlags[1] = true;
				pressPitch = screenY;
				pressSpeedPitch = pitchSpeed;
				releaseTime[1] = SniperGame.getCurrentTime();
				break;
			default:
				break;
		}
	}

	/**
	 * Unlike toggleZoom, this restores the default field of view at once, with no zoom-out
	 * transition.
	 */
	public final void resetCamera() {
		resetInput();
		state = STATE_IDLE;
		fov = DEFAULT_FOV;
		camera.setPerspective(fov, aspect, 0.1f, 30f);
		pitch = lastPitch;
		yaw = lastYaw;
		applyTransform();
		inPose = false;
	}

	public void onKeyUp(int key) {
		switch (key) {
			case 1: // UP
				pitchUpHeld = false;
				if (heldFlags[1]) {
					endKeyHold(1);
				}
				break;
			case 2: // LEFT
				yawLeftHeld = false;
				if (heldFlags[0]) {
					endKeyHold(0);
				}
				break;
			case 5: // RIGHT
				yawRightHeld = false;
				if (heldFlags[0]) {
					endKeyHold(0);
				}
				break;
			case 6: // DOWN
				pitchDownHeld = false;
				if (heldFlags[1]) {
					endKeyHold(1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Position is re-read from the group's transform before it is copied into a new array.
	 */
	public float[] getWorldPosition() {
		syncFromComposite();
		float[] position = new float[3];
		position[0] = posX;
		position[1] = posY;
		position[2] = posZ;
		return position;
	}

	private void syncFromComposite() {
		rootGroup.getCompositeTransform(tmpTransform);
		tmpTransform.get(matrixBuffer);
		posX = matrixBuffer[3];
		posY = matrixBuffer[7];
		posZ = matrixBuffer[11];
	}

	/**
	 * w is 0, so only rotation applies. The M3G camera looks down −Z, and the result follows
	 * yawTransform as of the last updateYawPitchMatrix call.
	 */
	public float[] getForwardVector() {
		float[] forward = new float[4];
		forward[0] = ZERO;
		forward[1] = ZERO;
		forward[2] = -UNIT;
		forward[3] = ZERO;
		yawTransform.transform(forward);
		float[] result = new float[3];
		result[0] = forward[0];
		result[1] = forward[1];
		result[2] = forward[2];
		return result;
	}

	/**
	 * t is the elapsed ms since stateStartTime divided by 1000. 250 ms into a zoom-in toward 3
	 * gives lerp(60, 3, 0.25) = 45.75.
	 */
	private final void updateZoom() {
		long now;
		float t;
		switch (state) {
			case STATE_IDLE:
				break;
			case STATE_ZOOM_IN:
				now = SniperGame.getCurrentTime();
				t = (float) (now - stateStartTime) * UNIT / 1000.0f;
				if (t >= UNIT) {
					state = STATE_ZOOM_HOLD;
					fov = targetFov;
				} else {
					fov = MathUtils.lerpFloat(DEFAULT_FOV, targetFov, t);
				}
				break;
			case STATE_ZOOM_HOLD:
				break;
			case STATE_ZOOM_OUT:
				now = SniperGame.getCurrentTime();
				t = (float) (now - stateStartTime) * UNIT / 1000.0f;
				if (t >= UNIT) {
					state = STATE_IDLE;
					fov = DEFAULT_FOV;
				} else {
					fov = MathUtils.lerpFloat(targetFov, DEFAULT_FOV, t);
				}
				break;
			default:
				break;
		}
		// If setPerspective rejects the values, the exception is swallowed and the camera keeps
		// its previous projection.
		try {
			camera.setPerspective(fov, aspect, 0.1f, 30f);
		} catch (Exception e) {
		}
	}

	/**
	 * setKeyframeSet and selectTrack replace this array, and updateSegment walks through it.
	 */
	private FrameData[] segments;
	private float lastPosX;
	private float lastPosY;
	private float lastPosZ;
	private float lastYaw;
	private float lastPitch;
	private float bobPhase;
	private float yaw;
	private float pitch;
	private float prevScreenX;
	private float prevScreenY;
	private float yawSpeed;
	private float pitchSpeed;
	private float pressYaw;
	private float pressPitch;
	private float pressSpeedYaw;
	private float pressSpeedPitch;
	private long inputTime;
	/**
	 * updateSegment sets this when it reaches the last frame. It is public so callers can poll it.
	 */
	public boolean finished = false;
	private short segIndex;
	private short nextSegIndex;
	private boolean playing;
	private static boolean inPose;
	private long segDuration;
	private long segStart;
	// ================================================================
	//  Vertical bob animation state
	// ====================
	private boolean animating = false;
	private boolean returning = false;
	private boolean holding = false;
	private float zoomT;
	private float tmpY;
	private float posX;
	private float posY;
	private float posZ;
	private long animStart;
	private long holdStart;
	private long returnStart;
	// ================================================================
	//  Key input state
	// ============================
	private boolean[] heldFlags = {false, false};
	private boolean[] pressedFlags = {false, false};
	private long[] pressTime = {0, 0};
	private long[] releaseTime = {0, 0};
	private static float screenX;
	private static float screenY;
	private Camera camera;
	private Transform yawTransform = new Transform();
	private Group rootGroup;
	private float fov;
	private float aspect;
	private float targetFov;
	private long stateStartTime;
	/**
	 * This holds one of the STATE_ constants below, and advanceState and updateZoom move it along.
	 */
	private int state;
	private static float screenPrevX;
	private static float screenPrevY;

	public static final int STATE_IDLE = 0;
	public static final int STATE_ZOOM_IN = 1;
	public static final int STATE_ZOOM_HOLD = 2;
	public static final int STATE_ZOOM_OUT = 3;

	private static final float SCREEN_W_MAX = 800f;
	private static final float SCREEN_W_SCALE = 1500f;
	private static final float RETURN_TIME_MS = 500f;
	public static final float MAX_SPEED = 2800f;
	public static final long SPEED_MS = 1500L;
}

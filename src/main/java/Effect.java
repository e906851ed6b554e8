import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * The muzzle flash of a target's shot (enemyfire.png), one per target. It also holds the part
 * kinds of each level's vehicle.
 */
public class Effect {
    /**
     * One row per terrain, in SniperGame.meshes order: 70 and 71 armour, 72 and 73 breakable. A
     * row needs as many entries as getMeshCount gives that terrain.
     */
    public static final int[][] KIND_TABLE = {{70, 71, 71, 72, 73}, {70, 70, 71, 71, 72, 73}, {70, 71, 71, 72, 72, 73}, {70, 70, 71, 72, 73, 73}};
    private AnimatedSprite flash;
    private World world;

    public Effect(Group anchor, World world) {
        this.world = world;
        flash = new AnimatedSprite(SniperGame.textures[11], anchor, 0.06F, SniperGame.FULL_SCALE, false);
        world.addChild(flash.getMesh());
    }

    // Shows the flash with its bottom at x, y, z and plays its three frames once.
    public final void fire(float x, float y, float z) {
        flash.setPosition(x, y, z);
        flash.setFrames(0, 3, false, 50);
        flash.setVisible(true);
        flash.setPlaying(true);
    }

    public final void tick() {
        flash.update(SniperGame.getCurrentTime());
        if (flash.isLastFrame()) {
            flash.setVisible(false);
        }
    }

    public final void dispose() {
        world.removeChild(flash.getMesh());
        flash = null;
        world = null;
    }
}

package selnenor.vault.entity.boss.rune;

import selnenor.vault.entity.boss.fight.BossAttackParams;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;

import java.util.List;


/**
 * A filler melee attack: face the target, swing the next animation in the cycle at the pace the params
 * demand, and hit hittable players in the swing arc at the hit frame.
 */
public class RuneMeleeFiller extends BossFightAttack<RuneBossFightHost, RuneMeleeFiller.State> {

    /** Extra ticks added after the animation's end. */
    private static final int TAIL_TICKS = 4;

    private final List<String> animations;
    private final int hitFrame;
    private final int frames;
    private final RuneBossSoundCue sound;

    /** The swing's sampled params, the tick the damage lands on, and the total swing length. */
    public record State(BossAttackParams params, int hitTick, int length) {}

    public RuneMeleeFiller(String id, String name, List<String> animations, int hitFrame, int frames,
        RuneBossSoundCue sound) {

        super(id, name);
        // The list must be non-empty, because start takes a modulo by its size.
        this.animations = List.copyOf(animations);
        this.hitFrame = hitFrame;
        this.frames = frames;
        this.sound = sound;
    }

    /** Samples the knobs once and plays the next animation of the cycle at the sampled pace. */
    @Override
    public State start(RuneBossFightHost host) {
        // Params are sampled once and kept in State, so the whole swing uses the same values.
        var params = host.params(this.getId());
        var speed = params.get("speed");
        var target = host.requireTarget();

        // The target is faced only here; at the hit tick the cone uses the boss's current yaw.
        host.faceTowards(target.m_20185_(), target.m_20189_());

        // Cycles through the animations. For example, with 3 animations a melee count of 4 picks
        // index 1.
        var index = host.nextMeleeCount() % this.animations.size();
        host.playAnimation(this.animations.get(index), speed);

        // Both times shrink as speed grows. Example: hitFrame 10, frames 20 and speed 2 give
        // hitTick 5 and length 10 + 4 = 14.
        return new State(params, (int) Math.round(this.hitFrame / speed),
            (int) Math.round(this.frames / speed) + TAIL_TICKS);
    }

    /** The full swing length. */
    @Override
    public int length(RuneBossFightHost host, State state) {
        return state.length();
    }

    /** Rings the swing and deals its damage at the hit frame. */
    @Override
    public void tick(RuneBossFightHost host, State state, int tick) {
        // Sound and damage happen once, only on the hit tick.
        if (tick != state.hitTick()) {
            return;
        }

        host.sound(this.sound);

        var params = state.params();
        var swing = FloorShape.cone(host.bossX(), host.bossZ(), host.getBossYaw(), params.getFloat("reach"),
            params.getFloat("arc"));

        for (var player : host.getHittablePlayers()) {
            // Only x and z are tested, so the player's height does not matter.
            if (swing.contains(player.m_20185_(), player.m_20189_())) {
                host.damagePlayer(player, FloorDamage.hit(params.get("damage")), this.getName());
            }
        }
    }

}

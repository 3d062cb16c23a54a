package selnenor.vault.entity.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Shared shape of a visual effect cloud.
 */
public interface EffectCloudVisual {
    /** Length of the fade-out tail, in ticks. */
    int FADE_OUT_TICKS = 40;

    Vec3 cloudPosition();

    float cloudRadius();

    /** Colour the cloud tints its particles toward. */
    int cloudColor();

    /** Whether the cloud is still waiting to start. */
    boolean isWaitingToStart();

    /** Total lifetime in ticks. */
    int lifetimeTicks();

    /** Ticks elapsed in the cloud's life. */
    int ageTicks();

    /** Visual identity of the cloud. */
    EffectCloudLook getLook();

    /** One-shot gate for spawning the cloud's ring. */
    boolean claimSpawnRing();
}

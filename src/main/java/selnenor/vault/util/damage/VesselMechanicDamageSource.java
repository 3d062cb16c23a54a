package selnenor.vault.util.damage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.EntityDamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Damage dealt by a vessel that carries two optional traits:
 *
 * <ul>
 *     <li><b>Unreducible</b> — reported by {@link #isUnreducible(DamageSource)} so that reductions can
 *         skip the hit.</li>
 *     <li><b>Armour share</b> — reported by {@link #armourShareOf(DamageSource)}; other sources use the
 *         full share of 1.0.</li>
 * </ul>
 */
public class VesselMechanicDamageSource extends EntityDamageSource {
    private static final float FULL_ARMOUR_SHARE = 1.0F;

    /**
     * Both traits are fixed at construction. The public constructor always makes a reducible hit;
     * only unreducible() makes the other kind.
     */
    private final boolean unreducible;
    private final float armourShare;

    /** A reducible vessel hit with an overridden armour share. */
    public VesselMechanicDamageSource(Entity vessel, float armourShare) {
        this(vessel, false, armourShare);
    }

    private VesselMechanicDamageSource(Entity vessel, boolean unreducible, float armourShare) {
        // Shares the "mob" message id with ordinary entity hits.
        super("mob", vessel);

        this.unreducible = unreducible;
        this.armourShare = armourShare;
        // The base-class flag is set only for unreducible hits; reducible ones leave the base
        // source as built.
        if (unreducible) {
            this.m_19380_();
        }
    }

    /** An unreducible vessel hit with the full armour share. */
    public static VesselMechanicDamageSource unreducible(Entity vessel) {
        return new VesselMechanicDamageSource(vessel, true, FULL_ARMOUR_SHARE);
    }

    public static boolean isUnreducible(DamageSource source) {
        return source instanceof VesselMechanicDamageSource mechanic && mechanic.unreducible;
    }

    /** The armour share for any source; sources other than this one use the full share. */
    public static float armourShareOf(DamageSource source) {
        // Any other source, including null, gets the full share of 1.0. isUnreducible likewise
        // gives false for null.
        return source instanceof VesselMechanicDamageSource mechanic ? mechanic.armourShare : FULL_ARMOUR_SHARE;
    }
}

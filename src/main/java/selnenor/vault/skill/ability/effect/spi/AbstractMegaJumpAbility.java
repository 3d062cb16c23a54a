package selnenor.vault.skill.ability.effect.spi;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Base of the abilities that launch the player high into the air.
 */
public abstract class AbstractMegaJumpAbility extends InstantManaAbility {

    public AbstractMegaJumpAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
    }

    protected AbstractMegaJumpAbility() {
    }

    /**
     * Shows the takeoff shockwave of the given radius at the position to everyone watching the
     * source (and the source itself).
     */
    public static void sendTakeoffLook(Entity source, Vec3 position, float radius) {
        ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.MEGA_JUMP_TAKEOFF, position, radius), source);
    }
}

package selnenor.vault.client.particles;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Everything the client-side Champion aura needs to draw itself.
 */
@OnlyIn(Dist.CLIENT)
public interface ChampionAuraFloorVisual {
	/** Aura boundary center. */
	Vec3 auraCenter();

	/** Aura radius in blocks. */
	float auraRadius();

	/** Vertical height limit of the aura. */
	float auraHeightLimit();

	/** The effect's base color, RGB. */
	int auraColor();

	/** Look parameters of the aura. */
	ChampionAuraLook auraLook();

	/** Interpolated aura share at the given partial tick. */
	float auraShare(float partialTick);

	/** Interpolated blast charge at the given partial tick. */
	float blastCharge(float partialTick);

	/** Whether this aura's blast waves hurt (a hostile champion's) rather than come from a player. */
	default boolean blastIsHostile() {
		return true;
	}

	/** Interpolated blast flash at the given partial tick. */
	float blastFlash(float partialTick);
}

/*
 * Changes four Mob behaviours. Melee range can come from MobMeleeReach, and finished spawns are
 * announced through CommonEvents. Picking a mob gives the egg chosen by MobSpawnEggs, and mobs
 * whose m_19880_() holds dont_fall get a fixed fall limit. Each hook acts on the mob instance
 * being patched.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.entity.MobMeleeReach;
import selnenor.vault.item.MobSpawnEggs;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class MixinMob extends LivingEntity {
	protected MixinMob(EntityType<? extends LivingEntity> type, Level world) {
		super(type, world);
	}

	@Inject(
		method = "getMeleeAttackRangeSqr",
		at = @At("HEAD"),
		cancellable = true
	)
	public void getMeleeAttackRangeSqr(LivingEntity target, CallbackInfoReturnable<Double> ci) {
		// This follows the same rule as the melee goal: an empty reach leaves vanilla's range in
		// place.
		MobMeleeReach.squaredOf(this).ifPresent(ci::setReturnValue);
	}

	@Inject(method = "finalizeSpawn", at = @At("RETURN"))
	public void finalizeSpawn(
		ServerLevelAccessor world,
		DifficultyInstance difficulty,
		MobSpawnType reason,
		SpawnGroupData data,
		CompoundTag nbt,
		CallbackInfoReturnable<SpawnGroupData> ci
	) {
		// This fires at RETURN, after vanilla's spawn setup, with the same arguments. The returned
		// group data is left as is.
		CommonEvents.ENTITY_INITIALIZE.invoke((Mob) (Object) this, world, difficulty, reason, data, nbt);
	}

	// Picking a mob yields the spawn egg players can obtain for it
	@Inject(at = @At("HEAD"), method = "getPickResult", cancellable = true)
	private void pickTheEggPlayersCanGet(CallbackInfoReturnable<ItemStack> cir) {
		ItemStack spawnEgg = MobSpawnEggs.pickResultFor(this.m_6095_());

		// The value is set unconditionally, so vanilla's pick result never runs for any mob,
		// whatever pickResultFor returns.
		cir.setReturnValue(spawnEgg);
	}

	@Inject(at = @At("HEAD"), method = "getMaxFallDistance", cancellable = true)
	public void preventFallForTaggedMobs(CallbackInfoReturnable<Integer> ci) {
		if (this.m_19880_().contains("dont_fall")) {
			// This overrides vanilla's limit for these mobs only; all other mobs keep the vanilla
			// value.
			ci.setReturnValue(3);
		}
	}
}

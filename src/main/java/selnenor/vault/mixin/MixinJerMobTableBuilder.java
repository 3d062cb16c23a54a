/*
 * Cancels the jeresources mob table builder's add call for every entity type that MobSpawnEggs
 * reports as a repeat tier, so that type gets no table entry.
 */
package selnenor.vault.mixin;

import selnenor.vault.item.MobSpawnEggs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps JER from adding mob table entries for entity types that are repeat tiers.
 */
@Pseudo
@Mixin(targets = "jeresources.util.MobTableBuilder", remap = false)
public class MixinJerMobTableBuilder {

	/**
	 * Pseudo with remap off lets this target a class outside Minecraft by its plain name.
	 * Cancelling at HEAD skips the whole add.
	 */
	@Inject(method = "add(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/world/entity/EntityType;)V",
			at = @At("HEAD"),
			cancellable = true)
	private void skipRepeatTiers(ResourceLocation table, EntityType<?> entity, CallbackInfo ci) {
		if (MobSpawnEggs.isRepeatTier(entity))
			ci.cancel();
	}
}

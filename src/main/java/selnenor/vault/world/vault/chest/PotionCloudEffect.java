/*
 * Chest trap that releases a cloud at the opened chest carrying the effects of the configured
 * potions. Potions are kept as registry-name strings in the exposed list, and getPotions() turns
 * them back into registry objects on every apply(). apply() then rescales any poison effect from
 * the vault's scaled creeper damage, cuts every duration, and hands the cloud its radius and
 * timings before adding it to the world.
 */
package selnenor.vault.world.vault.chest;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.VaultMobsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class PotionCloudEffect extends VaultChestEffect {
    @Expose public List<String> potions;

    /**
     * Default trap: the name Poison with a single default potion.
     */
    private PotionCloudEffect() {
        this("Poison", Potions.f_43586_);
    }

    public PotionCloudEffect(String name, Potion... potions) {
        super(name);
        // Potions without a registry name are dropped here, so the stored list can be shorter than
        // the arguments.
        this.potions = Arrays.stream(potions)
                .map(ForgeRegistryEntry::getRegistryName)
                .filter(Objects::nonNull)
                .map(ResourceLocation::toString)
                .collect(Collectors.toList());
    }

    public List<Potion> getPotions() {
        // Names the registry does not know are dropped rather than failing, so a stale config
        // entry simply adds no effects.
        return this.potions.stream()
                .map(s -> Registry.f_122828_.m_6612_(ResourceLocation.parse(s)).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Expose private float radius = 4f;
    @Expose private int windupTicks = 30;
    @Expose private int spreadTicks = 40;
    @Expose private float poisonDamageMultiplier = 0.2625f;

    @Override
    public void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos chestPos) {
        // The cloud sits at the centre of the chest block, 0.02 above the block's base.
        EffectCloudEntity cloud = new EffectCloudEntity(
                world, chestPos.m_123341_() + 0.5d, chestPos.m_123342_() + 0.02d, chestPos.m_123343_() + 0.5d);

        int level = Mth.m_14045_(vault.get(Vault.LEVEL).get(), 0, 100);
        ResourceLocation scaleSource = EntityType.m_20613_(ModEntities.T3_CREEPER);

        // The poison amplifier follows the scaled creeper's attack damage times the configured multiplier.
        double attackDamage = VaultMobsConfig.scaledAttributeValue(vault, world, level, scaleSource, Attributes.f_22281_, 1.0);
        // For example, an attack damage of 8 with the default multiplier 0.2625 gives a target of
        // 2.1.
        double targetHalfHeartDamage = attackDamage * this.poisonDamageMultiplier;

        this.getPotions().forEach(potion -> potion.m_43488_().forEach(effect -> {
            // Use this mod's own version of the effect; every effect lasts a quarter of the potion's duration
            MobEffect applied = ModEffects.ownVersionOf(effect.m_19544_());
            // Only this mod's poison gets the derived amplifier, which Math.max keeps at 0 or
            // above; every other effect keeps the potion's own amplifier.
            int amplifier = applied == ModEffects.POISON
                    ? Math.max(0, Mth.m_14107_(targetHalfHeartDamage + 0.5) - 1)
                    : effect.m_19564_();
            // Duration uses integer division, so 900 ticks become 225 and any duration under 4
            // ticks becomes 0.
            cloud.addEffect(new MobEffectInstance(applied, effect.m_19557_() / 4, amplifier));
        }));

        // With the defaults this passes radius 4, 30 windup ticks and 40 spread ticks.
        cloud.configureExpandingTrap(this.radius, this.windupTicks, this.spreadTicks);
        world.m_7967_(cloud);
    }
}

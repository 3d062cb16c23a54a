/*
 * Holds the health and attack damage rolled for an elite. roll computes them once from a template
 * entity through the vault mob config at the vault's scaling level. applyTo writes them onto the
 * spawned entity as base attribute values. writeTo and readFrom store the pair under two NBT keys.
 * readFrom returns null when either key is missing, and the spawner and card code both accept null
 * stats.
 */
package selnenor.vault.core.vault.challenge.elite;

import selnenor.vault.config.VaultMobsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.entity.EntityScaler;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public record EliteStats(double health, double attackDamage) {

    private static final String HEALTH = "health";
    private static final String ATTACK_DAMAGE = "attackDamage";

    /**
     * The vault level is first converted through EntityScaler.scalingLevel, and the config is
     * keyed by the template's entity type name. Health and attack damage are rolled separately
     * with the same inputs.
     */
    public static EliteStats roll(ServerLevel world, Vault vault, int vaultLevel, LivingEntity template) {
        ResourceLocation type = template.m_6095_().getRegistryName();
        int level = EntityScaler.scalingLevel(vaultLevel);

        return new EliteStats(
                rolled(world, vault, level, type, template, Attributes.f_22276_),
                rolled(world, vault, level, type, template, Attributes.f_22281_)
        );
    }

    private static double rolled(ServerLevel world, Vault vault, int level, ResourceLocation type,
                                 LivingEntity template, Attribute attribute) {
        // The template's current value for the attribute is passed to the config as the value to
        // scale.
        return VaultMobsConfig.scaledAttributeValue(vault, world, level, type, attribute, template.m_21172_(attribute));
    }

    /**
     * Setting base max health does not raise current health, so health is then set to the new max
     * to start the elite at full health.
     */
    public void applyTo(LivingEntity living) {
        setBase(living, Attributes.f_22276_, this.health);
        setBase(living, Attributes.f_22281_, this.attackDamage);

        living.m_21153_(living.m_21233_());
    }

    /**
     * An attribute the entity lacks is skipped without error.
     */
    private static void setBase(LivingEntity living, Attribute attribute, double value) {
        AttributeInstance instance = living.m_21051_(attribute);

        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    public void writeTo(CompoundTag nbt) {
        nbt.m_128347_(HEALTH, this.health);
        nbt.m_128347_(ATTACK_DAMAGE, this.attackDamage);
    }

    /**
     * Both keys are required, so partial data gives null instead of a half-filled record.
     */
    @Nullable
    public static EliteStats readFrom(CompoundTag nbt) {
        if (!nbt.m_128441_(HEALTH) || !nbt.m_128441_(ATTACK_DAMAGE)) {
            return null;
        }

        return new EliteStats(nbt.m_128459_(HEALTH), nbt.m_128459_(ATTACK_DAMAGE));
    }
}

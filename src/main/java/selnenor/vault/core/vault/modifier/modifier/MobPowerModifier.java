/*
 * Strengthens living mobs as they spawn in the vault's world by adding multiply-base modifiers to
 * three attributes, plus a fourth when the entity has it. Pets, immune entities, other worlds and,
 * for targeted contexts, every entity except the target are skipped. Each modifier's UUID combines
 * the context's high bits with a fixed per-attribute low half, so re-running the spawn handler
 * never stacks the same bonus twice.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.PetEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobPowerModifier extends VaultModifier<MobPowerModifier.Properties> {
    private static final UUID HEALTH_LSB = UUID.nameUUIDFromBytes("mob_power_health".getBytes(StandardCharsets.UTF_8));
    private static final UUID DAMAGE_LSB = UUID.nameUUIDFromBytes("mob_power_damage".getBytes(StandardCharsets.UTF_8));
    private static final UUID SPEED_LSB = UUID.nameUUIDFromBytes("mob_power_speed".getBytes(StandardCharsets.UTF_8));

    public MobPowerModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // Shows power times stack value as a whole percent, for example 0.25 × 2 stacks gives 50.
        // Math.abs keeps negative power positive.
        this.setDescriptionFormatter((t, props, value) -> t.formatted(
                (int) Math.abs(props.getPower() * value * 100.0)
        ));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.ENTITY_SPAWN.register(context.getUUID(), event -> {
            Entity spawned = event.getEntity();
            if (!(spawned instanceof LivingEntity entity)) return;
            if (entity instanceof PetEntity) return;
            if (entity.f_19853_ != world) return;
            if (IModifierImmunity.of(entity).test(this)) return;
            // A targeted context affects only the entity whose m_142081_ equals the target.
            if (context.hasTarget() && !context.getTarget().equals(entity.m_142081_())) return;

            this.applyAttributes(entity, context.getUUID());
            // Runs after applyAttributes so the modifiers are already in place when m_21153_ is
            // called with m_21233_.
            entity.m_21153_(entity.m_21233_());
        });
    }

    @Override
    public void releaseServer(ModifierContext context) {
        CommonEvents.release(context.getUUID());
    }

    private void applyAttributes(LivingEntity entity, UUID contextUUID) {
        double power = this.properties.getPower();
        this.addAttribute(entity, Attributes.f_22276_, mergeUuid(contextUUID, HEALTH_LSB), power);
        this.addAttribute(entity, Attributes.f_22281_, mergeUuid(contextUUID, DAMAGE_LSB), power);
        this.addAttribute(entity, Attributes.f_22279_, mergeUuid(contextUUID, SPEED_LSB), power);

        // The fourth attribute is optional on many entities; it reuses SPEED_LSB, which is safe
        // because the id only has to be unique within one attribute instance.
        if (entity.m_21051_(Attributes.f_22280_) != null) {
            this.addAttribute(entity, Attributes.f_22280_, mergeUuid(contextUUID, SPEED_LSB), power);
        }
    }

    private void addAttribute(LivingEntity entity, Attribute attribute, UUID uuid, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // The existing-id check makes this idempotent per context and attribute; a second context
        // gets a different id and adds its own modifier.
        if (instance == null || instance.m_22111_(uuid) != null) return;

        // MULTIPLY_BASE adds amount × base; for example, power 0.5 on a base of 20 adds 10.
        instance.m_22125_(new AttributeModifier(uuid, this.getDisplayName(), amount, AttributeModifier.Operation.MULTIPLY_BASE));
    }

    public double spawnerAttemptBonus() {
        return this.properties.getPower();
    }

    private static UUID mergeUuid(UUID contextUUID, UUID leastBitsSource) {
        // Two contexts always differ in the high half, and each attribute has its own low half.
        return new UUID(contextUUID.getMostSignificantBits(), leastBitsSource.getLeastSignificantBits());
    }

    public static class Properties {
        @Expose private final double power;

        public Properties(double power) {
            this.power = power;
        }

        public double getPower() { return this.power; }
    }
}

/*
 * Registers two listeners under the context's UUID. On spawn, living mobs in the vault's world
 * that affects accepts get a damage bonus and a speed bonus as MULTIPLY_BASE attribute modifiers.
 * On every entity tick, the same mobs have their health cut down to maxHealth. The attribute ids
 * are built per context, so each context adds its bonuses to a mob at most once; the health cap
 * keeps no such marker and is checked on each tick.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Frenzied mobs hit harder and move faster but are fragile: their health never stays above the
 * configured cap.
 */
public class MobFrenzyModifier extends VaultModifier<MobFrenzyModifier.Properties> {
    /**
     * Fixed name-based UUIDs, of which only the low 64 bits are used. Those bits are joined to the
     * high 64 bits of the context UUID, so the damage id and the speed id differ from each other
     * and follow the context.
     */
    private static final UUID DAMAGE_LSB = UUID.nameUUIDFromBytes("mob_frenzy_damage".getBytes(StandardCharsets.UTF_8));
    private static final UUID SPEED_LSB = UUID.nameUUIDFromBytes("mob_frenzy_speed".getBytes(StandardCharsets.UTF_8));

    public MobFrenzyModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // Only damageAddend is shown: 0.5 with 2 stacks displays 100.
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.damageAddend * stacks * 100.0)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.ENTITY_SPAWN.register(context.getUUID(), event -> {
            if (event.getEntity() instanceof LivingEntity entity && entity.f_19853_ == world && this.affects(entity, context)) {
                this.applyAttributes(entity, context);
            }
        });

        // Runs for every living entity on every tick, so any healing above the cap is undone on
        // the next tick.
        CommonEvents.ENTITY_TICK.register(context.getUUID(), event -> {
            LivingEntity entity = event.getEntityLiving();

            // Uses the same exclusions as on spawn; without them, players and pets would be capped
            // too.
            if (entity.f_19853_ == world && this.affects(entity, context)) {
                this.capHealth(vault, entity);
            }
        });
    }

    private boolean affects(LivingEntity entity, ModifierContext context) {
        if (entity instanceof Player || entity instanceof PetEntity) return false;
        if (IModifierImmunity.of(entity).test(this)) return false;
        return !context.hasTarget() || context.getTarget().equals(entity.m_142081_());
    }

    /**
     * Adds the damage and speed bonus (as multipliers of the base) once per context.
     */
    public void applyAttributes(LivingEntity entity, ModifierContext context) {
        // Each bonus has its own id, so one bonus being present doesn't block the other.
        this.add(entity, Attributes.f_22281_, new UUID(context.getUUID().getMostSignificantBits(), DAMAGE_LSB.getLeastSignificantBits()), this.properties.damageAddend);
        this.add(entity, Attributes.f_22279_, new UUID(context.getUUID().getMostSignificantBits(), SPEED_LSB.getLeastSignificantBits()), this.properties.speedAddend);
    }

    private void add(LivingEntity entity, Attribute attribute, UUID id, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);

        // Skipped when the entity lacks the attribute or already carries this id, so repeated
        // spawns or calls don't stack.
        if (instance != null && instance.m_22111_(id) == null) {
            // MULTIPLY_BASE adds amount times the base value after additions. A base of 4 with
            // addend 0.5 becomes 6, and a base of 0.25 with addend -0.2 becomes 0.2.
            instance.m_22125_(new AttributeModifier(id, this.getDisplayName(), amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    /**
     * Keeps the mob's health at or below the cap.
     */
    public void capHealth(Vault vault, LivingEntity entity) {
        // With maxHealth 10, a mob at 20 is set to 10 and one at 8 is left alone; its maximum
        // health is not touched.
        if (entity.m_21223_() > this.properties.maxHealth) {
            entity.m_21153_(this.properties.maxHealth);
        }
    }

    public static class Properties {
        @Expose
        private final double damageAddend;
        @Expose
        private final double speedAddend;
        @Expose
        private final float maxHealth;

        public Properties(double damageAddend, double speedAddend, float maxHealth) {
            this.damageAddend = damageAddend;
            this.speedAddend = speedAddend;
            this.maxHealth = maxHealth;
        }
    }
}

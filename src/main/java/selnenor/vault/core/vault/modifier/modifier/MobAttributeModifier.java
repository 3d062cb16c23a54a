/*
 * Adds one attribute modifier to living mobs in the vault's world. A spawn listener, registered
 * under the context's UUID, passes each new living entity to applyToSpawnedMob, while
 * applyToLivingMob serves mobs that already exist. Both go through affects, which leaves out
 * players, pets, immune entities and, when there is a target, every other entity. Both then call
 * apply, which adds the modifier only if its id is not yet on the entity.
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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Changes one attribute of the mobs of the vault's world. The attribute modifier's id is made
 * from this modifier and the context, so applying again never stacks it.
 */
public class MobAttributeModifier extends VaultModifier<MobAttributeModifier.Properties> {
    public MobAttributeModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // The description shows amount times stacks as a whole percentage with the sign dropped:
        // amount -0.25 with 2 stacks shows 50.
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.amount * stacks * 100.0)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.ENTITY_SPAWN.register(context.getUUID(), event -> {
            if (event.getEntity() instanceof LivingEntity entity && entity.f_19853_ == world) {
                this.applyToSpawnedMob(entity, context);
            }
        });
    }

    private boolean affects(LivingEntity entity, ModifierContext context) {
        // Players and pets are never changed, and IModifierImmunity lets an entity opt out of this
        // modifier. With a target, only the entity whose m_142081_ equals it is affected.
        if (entity instanceof Player || entity instanceof PetEntity) return false;
        if (IModifierImmunity.of(entity).test(this)) return false;
        return !context.hasTarget() || context.getTarget().equals(entity.m_142081_());
    }

    /**
     * Applies the change to a mob that just spawned and heals it to its (new) full health.
     */
    public void applyToSpawnedMob(LivingEntity entity, ModifierContext context) {
        // Health is raised only when apply really added the modifier, so a second spawn event for
        // the same mob doesn't heal it again.
        if (this.affects(entity, context) && this.apply(entity, context)) {
            entity.m_21153_(entity.m_21233_());
        }
    }

    /**
     * Applies the change to a mob that is already about, keeping its health.
     */
    public void applyToLivingMob(LivingEntity entity, ModifierContext context) {
        // The result of apply is ignored here, so the mob keeps its current health even if its
        // maximum changed.
        if (this.affects(entity, context)) {
            this.apply(entity, context);
        }
    }

    private boolean apply(LivingEntity entity, ModifierContext context) {
        // An attribute id that the registry doesn't know makes the call a no-op and returns false.
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(this.properties.attribute);

        if (attribute == null) {
            return false;
        }

        AttributeInstance instance = entity.m_21051_(attribute);

        // The instance is null when the entity lacks the attribute. An existing modifier with this
        // context's id means the change was already applied, so applying twice never stacks the
        // amount.
        if (instance == null || instance.m_22111_(this.getId(context.getUUID())) != null) {
            return false;
        }

        // The modifier is named after this modifier's display name; amount and operation come
        // straight from the properties.
        instance.m_22125_(new AttributeModifier(this.getId(context.getUUID()), this.getDisplayName(), this.properties.amount, this.properties.operation));
        return true;
    }

    public static class Properties {
        @Expose
        private final ResourceLocation attribute;
        @Expose
        private final double amount;
        @Expose
        private final AttributeModifier.Operation operation;

        public Properties(ResourceLocation attribute, double amount, AttributeModifier.Operation operation) {
            this.attribute = attribute;
            this.amount = amount;
            this.operation = operation;
        }
    }
}

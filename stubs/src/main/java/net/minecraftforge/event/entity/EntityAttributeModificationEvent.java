// Stand-in for Forge 1.18.2: net.minecraftforge.event.entity.EntityAttributeModificationEvent (fired on each mod bus by
// ModLoader.fireEntityAttributeCreation after EntityAttributeCreationEvent; adds attributes to existing defaults).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import java.util.List;
import java.util.Map;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes;

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes) {
        this.entityAttributes = entityAttributes;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        AttributeSupplier.Builder builder = this.entityAttributes.get(entityType);
        // A type with no builder in the map throws here, whereas Forge starts an empty builder for
        // it through computeIfAbsent.
        if (builder == null) {
            throw new IllegalArgumentException("Tried to add attribute to entity type with no default attributes: " + entityType);
        }
        builder.m_22268_(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        this.add(entityType, attribute, attribute.m_22082_());
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        AttributeSupplier.Builder builder = this.entityAttributes.get(entityType);
        return builder != null && builder.hasAttribute(attribute);
    }

    /** Every living type with default attributes. */
    public List<EntityType<? extends LivingEntity>> getTypes() {
        return List.copyOf(this.entityAttributes.keySet());
    }
}

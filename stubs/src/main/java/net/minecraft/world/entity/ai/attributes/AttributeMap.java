// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.attributes.AttributeMap (only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> dirtyAttributes = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        if (instance.m_22099_().m_22086_()) {
            this.dirtyAttributes.add(instance);
        }
    }

    public Set<AttributeInstance> m_22145_() {
        return this.dirtyAttributes;
    }

    /**
     * Returns every instance; the game returns only those whose attribute is client-syncable.
     */
    public Collection<AttributeInstance> m_22170_() {
        return this.attributes.values();
    }

    @Nullable
    public AttributeInstance m_22146_(Attribute attribute) {
        return this.attributes.computeIfAbsent(attribute, a -> this.supplier.m_22250_(this::onAttributeModified, a));
    }

    public boolean m_22171_(Attribute attribute) {
        return this.attributes.get(attribute) != null || this.supplier.m_22258_(attribute);
    }

    public boolean m_22154_(Attribute attribute, UUID id) {
        AttributeInstance instance = this.attributes.get(attribute);
        return instance != null ? instance.m_22111_(id) != null : this.supplier.m_22258_(attribute) && this.supplier.m_22250_(i -> { }, attribute).m_22111_(id) != null;
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = this.attributes.get(attribute);
        return instance != null ? instance.m_22135_() : this.supplier.m_22245_(attribute);
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = this.attributes.get(attribute);
        return instance != null ? instance.m_22115_() : this.supplier.m_22253_(attribute);
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, list) -> {
            AttributeInstance instance = this.attributes.get(attribute);
            if (instance != null) {
                list.forEach(instance::m_22130_);
            }
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = this.m_22146_(attribute);
            if (instance != null) {
                instance.m_22120_(modifier.m_22209_());
                instance.m_22118_(modifier);
            }
        });
    }

    public void m_22159_(AttributeMap other) {
        other.attributes.values().forEach(instance -> {
            AttributeInstance mine = this.m_22146_(instance.m_22099_());
            if (mine != null) {
                mine.m_22102_(instance);
            }
        });
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : this.attributes.values()) {
            list.add(instance.m_22136_());
        }
        return list;
    }

    /**
     * Loads only into instances already in the map and silently skips other names; the game looks
     * the name up in the attribute registry, creates the instance if the supplier has it, and logs
     * unknown names.
     */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            String name = tag.m_128461_("Name");
            for (Attribute attribute : new java.util.ArrayList<>(this.attributes.keySet())) {
                ResourceLocation id = attribute.getRegistryName();
                if (id != null && id.toString().equals(name)) {
                    this.attributes.get(attribute).m_22113_(tag);
                }
            }
        }
    }
}

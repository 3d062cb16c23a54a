// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.SpawnEggItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final int backgroundColor;
    private final int highlightColor;
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        if (type != null) {
            BY_ID.put(type, this);
        }
    }

    public int m_43211_(int layer) {
        return layer == 0 ? this.backgroundColor : this.highlightColor;
    }

    @Nullable
    public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) {
        return BY_ID.get(type);
    }

    public static Iterable<SpawnEggItem> m_43233_() {
        return BY_ID.values();
    }

    public boolean m_43230_(@Nullable CompoundTag tag, EntityType<?> type) {
        return java.util.Objects.equals(this.m_43228_(tag), type);
    }

    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                return EntityType.m_20632_(entityTag.m_128461_("id")).orElse(this.defaultType);
            }
        }
        return this.defaultType;
    }
}

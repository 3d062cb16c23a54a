// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.predicates.LootItemConditionType (only what the mod uses).
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.Serializer;
import net.minecraft.world.level.storage.loot.SerializerType;

public class LootItemConditionType extends SerializerType<LootItemCondition> {
    public LootItemConditionType(Serializer<? extends LootItemCondition> serializer) {
        super(serializer);
    }
}

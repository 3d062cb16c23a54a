// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.predicates.LootItemCondition (only what the mod uses).
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

import java.util.function.Predicate;

public interface LootItemCondition extends Predicate<LootContext> {
    LootItemConditionType m_7940_();
}

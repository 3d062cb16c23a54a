// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.LootTables (only what the mod uses).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The server's loot tables by id; an unknown id gives LootTable.f_79105_. */
public class LootTables {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    public LootTable m_79217_(ResourceLocation id) {
        return this.tables.getOrDefault(id, LootTable.f_79105_);
    }

    public Set<ResourceLocation> m_79195_() {
        return this.tables.keySet();
    }

    /** Adds or replaces a table (used by whoever loads tables). */
    public void put(ResourceLocation id, LootTable table) {
        this.tables.put(id, table);
    }
}

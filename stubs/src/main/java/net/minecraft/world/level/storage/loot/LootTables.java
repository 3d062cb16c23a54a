// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.LootTables (only what the mod uses).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.apache.logging.log4j.LogManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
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

    /** Host: reads the data's loot_tables/ as the game's data load does; the host reads tables without pools (they give nothing). */
    public void load(ResourceManager resources) {
        for (ResourceLocation file : resources.m_6540_("loot_tables", name -> name.endsWith(".json"))) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("loot_tables/".length(), path.length() - ".json".length()));
            try (Resource resource = resources.m_142591_(file); Reader reader = new InputStreamReader(resource.m_6679_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("pools") && json.getAsJsonArray("pools").size() > 0) {
                    throw new JsonSyntaxException("the host reads no loot pools");
                }
                this.put(id, new LootTable(context -> List.of()));
            } catch (IOException | RuntimeException e) {
                LogManager.getLogger().error("Couldn't parse loot table {}", id, e);
            }
        }
    }
}

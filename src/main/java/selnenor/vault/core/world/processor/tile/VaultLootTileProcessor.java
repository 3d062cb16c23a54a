/*
 * Tiles other than the targeted placeholder come back unchanged, as do kept placeholders with no
 * level entry at or below the vault's level. Without a vault the chance stays 1 and the level is
 * 0.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.init.ModConfigs;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.world.level.block.Blocks;

/**
 * Resolves the loot placeholders of one type. Listeners of PLACEHOLDER_GENERATION decide the chance
 * that a placeholder is kept (1 unless changed); a placeholder that is not kept becomes air. A kept
 * one is handed to the processor of the highest level entry at or below the vault's level.
 */
public class VaultLootTileProcessor extends TileProcessor {

    public PlaceholderBlock.Type target;
    public Map<Integer, TileProcessor> levels = new LinkedHashMap<>();

    public VaultLootTileProcessor() {
    }

    public VaultLootTileProcessor(PlaceholderBlock.Type target) {
        this.target = target;
    }

    private boolean isTarget(PartialTile tile) {
        PartialBlockState state = tile.getState();

        if (state.getBlock().getId() == null || !state.getBlock().getId().toString().equals("the_vault:placeholder")) {
            return false;
        }

        String type = state.getProperties().getProperties().get("type");
        // A null target matches nothing; otherwise the tile's type property must equal the
        // target's name in lower case under the root locale.
        return this.target != null && this.target.name().toLowerCase(Locale.ROOT).equals(type);
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (!this.isTarget(tile)) {
            return tile;
        }

        Vault vault = context.getVault();
        double probability = 1.0D;

        if (vault != null) {
            probability = CommonEvents.PLACEHOLDER_GENERATION.invoke(vault, this, probability).getProbability();
        }

        // With a chance of 1 no random number is drawn; with 0.25, a draw of 0.3 turns the
        // placeholder into air.
        if (probability < 1.0D && context.getRandom(tile.getPos()).nextDouble() >= probability) {
            tile.setState(PartialBlockState.of(Blocks.f_50016_.m_49966_()));
            return tile;
        }

        int level = vault != null && vault.has(Vault.LEVEL) ? vault.get(Vault.LEVEL).get() : 0;
        // levels is copied into a TreeMap so it is sorted by level, and headMap excludes its
        // bound, hence the +1. With entries 0, 10 and 20 and level 15, headMap(16) keeps 0 and 10,
        // and lastKey picks 10. A level above the configured max is capped to it first.
        SortedMap<Integer, TileProcessor> below = new TreeMap<>(this.levels).headMap(Math.min(level, ModConfigs.LEVELS_META.getMaxLevel()) + 1);

        if (below.isEmpty()) {
            return tile;
        }

        return below.get(below.lastKey()).process(tile, context);
    }
}

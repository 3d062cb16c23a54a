/*
 * Turns a parsed legacy spawner tile into a vault spawner tile with the same position and the
 * remaining block properties. The entity NBT goes through the full LegacySpawnerData.convert, so,
 * unlike palette texts, spots are moved by the stored Offset. The powered property is removed and,
 * when it is true, becomes the champion flag.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlock;
import selnenor.vault.core.world.data.tile.PartialBlockProperties;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.init.ModBlocks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Converts a legacy spawner tile into its vault spawner equivalent.
 */
public final class LegacySpawnerTiles {

    private static final String POWERED = "powered";

    private LegacySpawnerTiles() {
    }

    /**
     * Returns the converted tile, or the same instance untouched when it
     * isn't a legacy spawner.
     */
    public static PartialTile upgrade(PartialTile tile) {
        if (!PartialBlock.of(LegacySpawnerData.LEGACY_SPAWNER_ID).isSubsetOf(tile.getState().getBlock())) {
            return tile;
        }
        Map<String, String> legacyProperties = tile.getState().getProperties().getProperties();
        // The copy keeps the original property order and leaves the legacy tile's own map
        // unchanged when powered is removed.
        Map<String, String> properties = new LinkedHashMap<>(legacyProperties);
        properties.remove(LegacySpawnerTiles.POWERED);

        // A tile without entity NBT converts an empty tag, giving empty spot and mob lists and no
        // settings.
        CompoundTag converted = LegacySpawnerData.convert(tile.getEntity().asWhole().orElseGet(CompoundTag::new));
        if ("true".equals(legacyProperties.get(LegacySpawnerTiles.POWERED))) {
            converted.m_128379_(LegacySpawnerData.CHAMPION_SPAWNER, true);
        }
        PartialBlockState state = PartialBlockState.of(PartialBlock.of(ModBlocks.VAULT_SPAWNER), PartialBlockProperties.of(properties));
        return PartialTile.of(state, PartialCompoundNbt.of(converted), tile.getPos());
    }
}

package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.Palette;
import selnenor.vault.core.world.processor.ProcessorContext;

import net.minecraft.resources.ResourceLocation;

/**
 * Runs each tile through one palette drawn by weight from a pool of palette ids (the palette of
 * the vault's data version, or the latest outside vaults). An unknown id leaves the tile as it is.
 */
public class ReferenceTileProcessor extends TileProcessor {

    private final WeightedList<ResourceLocation> pool;

    public ReferenceTileProcessor(WeightedList<ResourceLocation> pool) {
        this.pool = pool;
    }

    public WeightedList<ResourceLocation> getPool() {
        return this.pool;
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        ResourceLocation id = this.pool.getRandom(context.getRandom(tile.getPos())).orElse(null);

        if (id == null) {
            return tile;
        }

        PaletteKey key = VaultRegistry.PALETTE.getKey(id);
        Vault vault = context.getVault();
        Version version = vault != null && vault.has(Vault.VERSION) ? vault.get(Vault.VERSION) : Version.latest();
        Palette palette = key == null ? null : key.get(version);
        return palette == null ? tile : palette.process(tile, context);
    }
}

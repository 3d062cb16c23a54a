package selnenor.vault.core.world.template.tasks;

import selnenor.vault.core.world.data.tile.PartialTile;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the tiles whose block entity was set up during a placement. The caller's result is a
 * list of tiles, which is filled directly; any other result collects nothing.
 */
public class TileResult {

    @Nullable
    private final List<PartialTile> placedBlockEntities;

    @SuppressWarnings("unchecked")
    public TileResult(Object result) {
        this.placedBlockEntities = result instanceof List<?> list ? (List<PartialTile>) list : null;
    }

    @Nullable
    public List<PartialTile> getPlacedBlockEntities() {
        return this.placedBlockEntities;
    }
}

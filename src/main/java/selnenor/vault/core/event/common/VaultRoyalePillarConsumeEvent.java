/*
 * Reports that a VaultRoyalePillarTileEntity is consumed in a given Level. invoke bundles the
 * level and the tile into an immutable Data, passes it to the inherited invoke and returns the
 * result. createChild builds a linked instance through the protected parent constructor.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;
import selnenor.vault.core.event.Event;

import net.minecraft.world.level.Level;

public class VaultRoyalePillarConsumeEvent extends Event<VaultRoyalePillarConsumeEvent, VaultRoyalePillarConsumeEvent.Data> {
    public VaultRoyalePillarConsumeEvent() {
    }

    protected VaultRoyalePillarConsumeEvent(VaultRoyalePillarConsumeEvent parent) {
        super(parent);
    }

    @Override
    public VaultRoyalePillarConsumeEvent createChild() {
        return new VaultRoyalePillarConsumeEvent(this);
    }

    public Data invoke(Level level, VaultRoyalePillarTileEntity tile) {
        return this.invoke(new Data(level, tile));
    }

    public static class Data {
        /**
         * Stored as world but read through getLevel.
         */
        private final Level world;
        private final VaultRoyalePillarTileEntity tile;

        public Data(Level world, VaultRoyalePillarTileEntity tile) {
            this.world = world;
            this.tile = tile;
        }

        public Level getLevel() {
            return this.world;
        }

        public VaultRoyalePillarTileEntity getTile() {
            return this.tile;
        }
    }
}

/*
 * Gives each block a registry index for IndexedBlock that is looked up in BlockRegistry on first
 * use and then reused.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.world.data.BlockRegistry;
import selnenor.vault.core.world.data.IndexedBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({BlockBehaviour.class})
public class MixinBlockRegistry implements IndexedBlock {

    // -1 means not yet resolved, and any negative value makes the next call do a lookup.
    private int registryIndex = -1;
    private final Object registryLock = new Object();

    @Override
    public void copyRegistryIndex(int registryIndex) {
        // The index is resolved lazily in getRegistryIndex instead.
    }

    @Override
    public int getRegistryIndex() {
        // Fast path that skips the lock once a non-negative index is stored.
        if (this.registryIndex >= 0) return this.registryIndex;
        synchronized (this.registryLock) {
            // Checked again under the lock so that callers racing on first use do only one lookup.
            if (this.registryIndex < 0) {
                // If the lookup gives a negative id, the field stays unresolved and later calls
                // try again.
                this.registryIndex = BlockRegistry.getIdForBlock((Block) (Object) this);
            }
            return this.registryIndex;
        }
    }

}

/*
 * Lets listeners adjust the items a scavenger task adds at one position in a vault world. invoke
 * wraps the vault, world, position and item list in a Data for the inherited invoke. The list is
 * kept by reference, so changes made through getItems are what the caller sees afterwards.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Fired when a scavenger task adds its items to the loot of a chest, ore, coin pile or mob;
 * listeners may change the items.
 */
public class ItemScavengeTaskEvent extends Event<ItemScavengeTaskEvent, ItemScavengeTaskEvent.Data> {

    public ItemScavengeTaskEvent() {
    }

    protected ItemScavengeTaskEvent(ItemScavengeTaskEvent parent) {
        super(parent);
    }

    @Override
    public ItemScavengeTaskEvent createChild() {
        return new ItemScavengeTaskEvent(this);
    }

    public Data invoke(Vault vault, Level world, BlockPos pos, List<ItemStack> items) {
        return this.invoke(new Data(vault, world, pos, items));
    }

    public static class Data {
        private final Vault vault;
        private final Level world;
        private final BlockPos pos;
        /**
         * Only the reference is final; the list contents remain open to listeners.
         */
        private final List<ItemStack> items;

        public Data(Vault vault, Level world, BlockPos pos, List<ItemStack> items) {
            this.vault = vault;
            this.world = world;
            this.pos = pos;
            this.items = items;
        }

        public Vault getVault() {
            return this.vault;
        }

        public Level getWorld() {
            return this.world;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public List<ItemStack> getItems() {
            return this.items;
        }
    }
}

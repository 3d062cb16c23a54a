/*
 * Turns items in a one-slot oversized input into soul dust in a one-slot oversized output, one
 * item every DIFFUSE_TICKS server ticks. The tick counts progress while the input holds something
 * and then adds one soul dust. Only when nothing of that dust is left over does it remove one
 * input item and send a particle message to players tracking the chunk. The inventories and the
 * progress are saved with the block; the inventories alone also go with the dropped item and its
 * tooltip under the "input" and "output" keys.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.VaultDiffuserContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DiffuserParticleMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vault diffuser: items in its input are broken down one at a time, every DIFFUSE_TICKS, into
 * soul dust that gathers in its oversized output, where a coin pouch can collect it. Both
 * inventories travel with the dropped block item.
 */
public class VaultDiffuserTileEntity extends BlockEntity implements MenuProvider, InventoryRetainerTileEntity {
    public static final int DIFFUSE_TICKS = 20;
    private static final String INPUT_KEY = "input";
    private static final String OUTPUT_KEY = "output";

    private final OverSizedInventory inputInventory = new OverSizedInventory(1, this);
    private final OverSizedInventory outputInventory = new OverSizedInventory(1, this);
    private int progress;

    public VaultDiffuserTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_DIFFUSER_ENTITY, pos, state);
    }

    public OverSizedInventory getInputInventory() {
        return this.inputInventory;
    }

    public OverSizedInventory getOutputInventory() {
        return this.outputInventory;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VaultDiffuserTileEntity tile) {
        if (level.m_5776_()) {
            return;
        }
        OverSizedItemStack input = tile.inputInventory.getOverSizedStack(0);
        if (input.isEmpty()) {
            // An empty input resets progress, so a refill starts a full count.
            tile.progress = 0;
            return;
        }
        // Example: progress 19 becomes 20, which reaches DIFFUSE_TICKS and diffuses; 18 would
        // become 19 and stop here.
        if (++tile.progress < DIFFUSE_TICKS) {
            return;
        }
        // Progress resets before the output is tried, so when the output is full the next attempt
        // comes after another full count.
        tile.progress = 0;
        OverSizedItemStack rest = tile.outputInventory.addItem(OverSizedItemStack.of(new ItemStack(ModItems.SOUL_DUST)));
        if (!rest.isEmpty()) {
            // When dust is left over, the input keeps its item and no particles are sent.
            return;
        }
        // Example: an input of 3 becomes 2, and an input of 1 becomes empty rather than a stack
        // with a count of zero.
        tile.inputInventory.setOverSizedStack(0, input.amount() <= 1 ? OverSizedItemStack.EMPTY : input.copyAmount(input.amount() - 1));
        ModNetwork.sendTrackingChunk(new DiffuserParticleMessage(pos), level.m_46745_(pos));
    }

    public static ContentDisplayInfo addInventoryTooltip(ItemStack itemStack, CompoundTag tag) {
        return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
            stacks.addAll(OverSizedInventory.loadContents(INPUT_KEY, tag));
            stacks.addAll(OverSizedInventory.loadContents(OUTPUT_KEY, tag));
        });
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        this.inputInventory.save(INPUT_KEY, tag);
        this.outputInventory.save(OUTPUT_KEY, tag);
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        this.inputInventory.load(INPUT_KEY, tag);
        this.outputInventory.load(OUTPUT_KEY, tag);
    }

    @Override
    public void clearInventoryContents() {
        this.inputInventory.m_6211_();
        this.outputInventory.m_6211_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Block saves reuse the item keys, so a placed diffuser and a dropped one share the same
        // layout.
        this.loadInventoryContents(tag);
        this.progress = tag.m_128451_("Progress");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.storeInventoryContents(tag);
        // Progress is saved only with the block, not with the dropped item.
        tag.m_128405_("Progress", this.progress);
    }

    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new VaultDiffuserContainer(id, this.f_58857_, this.f_58858_, inventory);
    }
}

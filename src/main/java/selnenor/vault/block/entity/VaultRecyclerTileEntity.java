/*
 * Recycles one item at a time from its input slot into three output slots. Progress rises on each
 * server tick while the input is recyclable and all outputs are empty. At RECYCLE_TICKS the tick
 * rolls the outputs, takes one item from the input, fills the outputs, marks the tile changed and
 * sends a block update. The outputs come from the item's configured recycler output: the main
 * output is scaled by the item's result percentage, and the extras depend on gear rarity, crafted
 * state and legendary state. The whole inventory and the progress are saved and sent to clients,
 * where getProgressPercent reads them.
 */
package selnenor.vault.block.entity;

import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.container.VaultRecyclerContainer;
import selnenor.vault.gear.VaultGearLegendaryHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.RecyclableItem;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vault recycler: a recyclable put in its input slot is broken down over RECYCLE_TICKS into the
 * configured outputs (a main output and two extras), which go into its three output slots.
 */
public class VaultRecyclerTileEntity extends BlockEntity implements MenuProvider {
    /**
     * Slot 0 is the input; slots 1 to 3 hold the main, first extra and second extra outputs.
     */
    public static final int INPUT_SLOT = 0;
    public static final int FIRST_OUTPUT_SLOT = 1;
    public static final int RECYCLE_TICKS = 80;

    /**
     * Passes container changes on to the block entity, so slot edits are saved.
     */
    private final SimpleContainer inventory = new SimpleContainer(4) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            VaultRecyclerTileEntity.this.m_6596_();
        }
    };
    private int progress;

    public VaultRecyclerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_RECYCLER_ENTITY, pos, state);
    }

    public SimpleContainer getInventory() {
        return this.inventory;
    }

    public float getProgressPercent() {
        // Example: progress 40 gives 0.5; the stored value stays below RECYCLE_TICKS because it
        // resets on reaching it, so the result stays below 1.
        return this.progress / (float) RECYCLE_TICKS;
    }

    /** The outputs of recycling one piece. */
    public record RecyclerOutputs(ItemStack main, ItemStack extra1, ItemStack extra2) {
        public List<ItemStack> nonEmpty() {
            List<ItemStack> stacks = new ArrayList<>();
            // Keeps the order main, extra1, extra2 and skips empty stacks.
            for (ItemStack stack : List.of(this.main, this.extra1, this.extra2)) {
                if (!stack.m_41619_()) {
                    stacks.add(stack);
                }
            }
            return stacks;
        }
    }

    /** Whether the recycler takes the stack: a recyclable item that counts it as a valid input. */
    public static boolean canRecycle(ItemStack stack) {
        // False for any stack whose item is not a RecyclableItem, so rollOutputs can cast once
        // this check passes.
        return stack.m_41720_() instanceof RecyclableItem item && item.isValidInput(stack);
    }

    /**
     * The main output shrinks with the piece's wear (its result percentage); the gear's rarity adds
     * its chance to the extra outputs, which follow its rarity, crafted and legendary state.
     */
    public static RecyclerOutputs rollOutputs(ItemStack input) {
        // Callers must pass a stack that canRecycle accepts; any other item makes this cast throw.
        RecyclableItem item = (RecyclableItem) input.m_41720_();
        VaultRecyclerConfig.RecyclerOutput output = item.getOutput(input);
        ItemStack main = output.generateMainOutput(0.0F);
        // Example: a main output of 4 with a result percentage of 0.6 gives round(2.4) = 2.
        main.m_41764_(Math.round(main.m_41613_() * item.getResultPercentage(input)));
        GearDataCache gear = GearDataCache.of(input);
        VaultGearRarity rarity = gear.getRarity();
        float chance = ModConfigs.VAULT_RECYCLER.getAdditionalOutputRarityChance(rarity);
        boolean crafted = gear.hasAttribute(ModGearAttributes.CRAFTED_BY);
        // Gear counts as legendary through the attribute or through any modifier in the legendary
        // affix category.
        boolean legendary = gear.hasAttribute(ModGearAttributes.IS_LEGENDARY) || gear.hasModifierOfCategory(VaultGearModifier.AffixCategory.LEGENDARY);
        RecyclerOutputs outputs = new RecyclerOutputs(main, output.generateExtraOutput1(input, chance, rarity, crafted, legendary),
                output.generateExtraOutput2(input, chance, rarity, crafted, legendary));
        // A faceted focus comes tuned to the tag of the piece's legendary group.
        VaultGearLegendaryHelper.legendaryTag(input).ifPresent(tag -> outputs.nonEmpty().stream()
                .filter(stack -> stack.m_150930_(ModItems.FACETED_FOCUS)).forEach(stack -> ReforgeTagModificationFocus.setModifierTag(stack, tag)));
        return outputs;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VaultRecyclerTileEntity tile) {
        if (level.m_5776_()) {
            return;
        }
        ItemStack input = tile.inventory.m_8020_(INPUT_SLOT);
        // An unusable input or any occupied output halts the count and sets progress to zero,
        // marking the tile changed only when progress was not already zero.
        if (!canRecycle(input) || !tile.outputsFree()) {
            if (tile.progress != 0) {
                tile.progress = 0;
                tile.m_6596_();
            }
            return;
        }
        if (++tile.progress < RECYCLE_TICKS) {
            return;
        }
        tile.progress = 0;
        RecyclerOutputs outputs = rollOutputs(input);
        // The outputs are rolled from the input before it shrinks, so the roll sees the item being
        // recycled.
        input.m_41774_(1);
        // All three slots are set, empty rolls included; they were already empty because
        // outputsFree passed.
        tile.inventory.m_6836_(FIRST_OUTPUT_SLOT, outputs.main());
        tile.inventory.m_6836_(FIRST_OUTPUT_SLOT + 1, outputs.extra1());
        tile.inventory.m_6836_(FIRST_OUTPUT_SLOT + 2, outputs.extra2());
        tile.m_6596_();
        // Sends the new contents to clients, which read them from the update tag.
        level.m_7260_(pos, state, state, 3);
    }

    private boolean outputsFree() {
        for (int slot = FIRST_OUTPUT_SLOT; slot < this.inventory.m_6643_(); slot++) {
            if (!this.inventory.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the player must be within 8 blocks of the block centre.
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this
                && player.m_20275_(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D, this.f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new VaultRecyclerContainer(id, this.f_58857_, this.f_58858_, inventory);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122780_(this.inventory.m_6643_(), ItemStack.f_41583_);
        // Reads into a fresh list of empty stacks, so slots absent from the tag end up empty.
        ContainerHelper.m_18980_(tag, items);
        for (int slot = 0; slot < items.size(); slot++) {
            this.inventory.m_6836_(slot, items.get(slot));
        }
        this.progress = tag.m_128451_("Progress");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122780_(this.inventory.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, this.inventory.m_8020_(slot));
        }
        ContainerHelper.m_18973_(tag, items);
        tag.m_128405_("Progress", this.progress);
    }

    @Override
    public CompoundTag m_5995_() {
        // The full saved data, items and progress alike, goes to the client.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}

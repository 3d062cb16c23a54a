/*
 * Holds one gear slot for a modifier workbench and lets a player swap the gear's crafted modifier.
 * The slot accepts only identified gear whose item has a workbench config, and it is offered both
 * through the item handler capability and through a menu. craft reads the slot and checks the
 * request against the workbench config, the gear's tier config and the player's discovered crafts.
 * It then charges the item cost and writes the changed modifiers back into the stack. Any slot
 * change also marks this block entity changed, so the stack is saved under the "inventory" tag.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.FilteredInputInventoryTileEntity;
import selnenor.vault.config.gear.VaultGearWorkbenchConfig;
import selnenor.vault.container.ModifierWorkbenchContainer;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.nbt.NBTHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;

public class ModifierWorkbenchTileEntity extends BlockEntity implements MenuProvider, FilteredInputInventoryTileEntity {
    /**
     * Marking this container changed also marks the block entity changed, so edits to the slot,
     * including the ones craft makes, get saved.
     */
    private final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            ModifierWorkbenchTileEntity.this.m_6596_();
        }

        // Placement rule, also reused by craft: empty stacks, items with no workbench config and
        // gear not in the IDENTIFIED state are all refused.
        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            if (stack.m_41619_()) {
                return false;
            }

            if (VaultGearWorkbenchConfig.getConfig(stack.m_41720_()).isEmpty()) {
                return false;
            }

            VaultGearData data = VaultGearData.read(stack);

            return (data.getState() == VaultGearState.IDENTIFIED);
        }
    };

    public ModifierWorkbenchTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.MODIFIER_WORKBENCH_ENTITY, pPos, pBlockState);
    }

    @Override
    public boolean isInventorySideAccessible(@Nullable Direction direction) {
        return true;
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return this.getFilteredInputCapability(side, this.inventory);
        }

        return super.getCapability(cap, side);
    }

    public SimpleContainer getInventory() {
        return this.inventory;
    }

    /**
     * Valid only while the level still holds this exact block entity at its position, so an open
     * menu stops being valid once the block is removed or replaced.
     */
    public boolean stillValid(Player pPlayer) {
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this;
    }

    /**
     * With a craft id, puts that discovered craft's modifier on the gear in place of any crafted
     * modifier it had, once the gear's level reaches the craft's and the player pays its item
     * cost (creative players pay nothing). With an empty id, removes the crafted modifier.
     */
    public void craft(net.minecraft.server.level.ServerPlayer player, String craftId) {
        ItemStack gear = this.inventory.m_8020_(0);
        // The placement rule is checked again because the stack's state may have changed since it
        // was inserted.
        if (gear.m_41619_() || !this.inventory.m_7013_(0, gear)) {
            return;
        }
        VaultGearData data = VaultGearData.read(gear);
        // Every modifier carrying the CRAFTED category is gathered here; the list is used both for
        // plain removal and for replacement further down.
        java.util.List<selnenor.vault.gear.attribute.VaultGearModifier<?>> crafted = data.getModifiersFulfilling(
                modifier -> modifier.hasCategory(selnenor.vault.gear.attribute.VaultGearModifier.AffixCategory.CRAFTED));
        // An empty id means remove only; the gear is written back and marked changed only if a
        // crafted modifier was actually removed.
        if (craftId.isEmpty()) {
            if (!crafted.isEmpty()) {
                crafted.forEach(data::removeModifier);
                data.write(gear);
                this.inventory.m_6596_();
            }
            return;
        }
        // A malformed id parses to null, and the craft lookup below then yields null, which
        // aborts.
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(craftId);
        VaultGearWorkbenchConfig.CraftableModifier craft = id == null ? null
                : VaultGearWorkbenchConfig.getConfig(gear.m_41720_()).map(config -> config.getCraftableModifier(id)).orElse(null);
        java.util.Optional<selnenor.vault.config.gear.VaultGearTierConfig> tierConfig = selnenor.vault.config.gear.VaultGearTierConfig.getConfig(gear);
        // Every failed check returns before anything is charged or changed: unknown craft, no tier
        // config, item level below the craft's minimum, or a craft the player hasn't discovered.
        if (craft == null || tierConfig.isEmpty() || data.getItemLevel() < craft.getMinLevel()
                || !selnenor.vault.world.data.DiscoveredWorkbenchModifiersData.get(player.m_183503_()).hasDiscoveredCraft(player.m_142081_(), id)) {
            return;
        }
        // The affix type is the explicit type whose tier-config group has this id; if several
        // groups match, the last one found wins.
        selnenor.vault.gear.attribute.VaultGearModifier.AffixType type = null;
        for (selnenor.vault.gear.attribute.VaultGearModifier.AffixType explicit : selnenor.vault.gear.attribute.VaultGearModifier.AffixType.explicits()) {
            for (var group : tierConfig.get().getModifierGroup(selnenor.vault.config.gear.VaultGearTierConfig.ModifierAffixTagGroup.ofAffixType(explicit))) {
                if (id.equals(group.getIdentifier())) {
                    type = explicit;
                }
            }
        }
        // The modifier is rolled at the gear's item level before any cost is taken, so a failed
        // roll costs the player nothing.
        selnenor.vault.gear.attribute.VaultGearModifier<?> modifier = tierConfig.get().generateModifier(id, data.getItemLevel(), new java.util.Random());
        if (type == null || modifier == null) {
            return;
        }
        java.util.List<ItemStack> cost = craft.createCost();
        if (!player.m_7500_()) {
            Inventory playerInventory = player.m_150109_();
            // First pass only counts, adding up every matching stack in all slots, so a cost of 10
            // is met by stacks of 6 and 4; any shortfall returns before anything is taken.
            for (ItemStack needed : cost) {
                int have = 0;
                for (int slot = 0; slot < playerInventory.m_6643_(); slot++) {
                    if (ItemStack.m_150942_(playerInventory.m_8020_(slot), needed)) {
                        have += playerInventory.m_8020_(slot).m_41613_();
                    }
                }
                if (have < needed.m_41613_()) {
                    return;
                }
            }
            // Second pass takes items, lowering owed by what each slot actually gave: owed 10, a
            // slot of 6 gives 6, leaving 4 for the next matching slot.
            for (ItemStack needed : cost) {
                int owed = needed.m_41613_();
                for (int slot = 0; slot < playerInventory.m_6643_() && owed > 0; slot++) {
                    if (ItemStack.m_150942_(playerInventory.m_8020_(slot), needed)) {
                        owed -= playerInventory.m_7407_(slot, owed).m_41613_();
                    }
                }
            }
        }
        // Old crafted modifiers go first, and the new one is tagged CRAFTED, so a later call finds
        // it and replaces or removes it.
        crafted.forEach(data::removeModifier);
        modifier.addCategory(selnenor.vault.gear.attribute.VaultGearModifier.AffixCategory.CRAFTED);
        data.addModifier(type, modifier);
        data.write(gear);
        this.inventory.m_6596_();
    }

    /**
     * The menu title is the block's own name.
     */
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public void m_142466_(CompoundTag pTag) {
        super.m_142466_(pTag);
        // Reads the saved list of compound entries (tag type 10) back into the single slot.
        NBTHelper.deserializeSimpleContainer(this.inventory, pTag.m_128437_("inventory", 10));
    }

    @Override
    protected void m_183515_(CompoundTag pTag) {
        super.m_183515_(pTag);
        pTag.m_128365_("inventory", NBTHelper.serializeSimpleContainer(this.inventory));
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int pContainerId, Inventory pInventory, Player pPlayer) {
        // Without a level no menu can be built, so null is returned.
        if (this.m_58904_() == null) {
            return null;
        }

        return new ModifierWorkbenchContainer(pContainerId, this.m_58904_(), this.m_58899_(), pInventory);
    }
}

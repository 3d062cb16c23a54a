/*
 * Keeps a second gear set (the four armor pieces and the off hand), a second nine-slot hotbar,
 * stored curios, an optional owner and a render flag for one block. swap exchanges either the gear
 * or the hotbar with what the player currently has, then calls sync, which marks the tile changed
 * and sends a block update so clients receive fresh data. Loading and saving write every part to
 * NBT under fixed keys. The client update tag is the full save data, so the client sees exactly
 * what the server stores.
 */
package selnenor.vault.block.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

import selnenor.vault.init.ModBlocks;

/**
 * A wardrobe holding a second gear set (the four armor pieces and the off hand), a second hotbar
 * and stored curios. swap trades the stored gear (or hotbar) with what the player has on.
 */
public class WardrobeTileEntity extends BlockEntity {
    /**
     * Both swap and load walk these five slots in this order; the main hand is never swapped.
     */
    public static final EquipmentSlot[] GEAR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND };
    public static final int HOTBAR_SLOTS = 9;

    @Nullable
    private UUID owner;
    /**
     * The constructor seeds every GEAR_SLOTS entry with an empty stack, so the save loop writes
     * all five slots even before anything is stored.
     */
    private final Map<EquipmentSlot, ItemStack> equipmentSlots = new EnumMap<>(EquipmentSlot.class);
    /**
     * Outer key is a curio slot type; the inner map goes from slot index to stack. Indices are
     * saved as decimal strings and parsed back on load.
     */
    private final Map<String, Map<Integer, ItemStack>> curiosItems = new HashMap<>();
    /**
     * Every hotbar slot change marks the tile for saving but sends no block update; swap calls
     * sync itself once the loop has finished.
     */
    private final ItemStackHandler hotbarItems = new ItemStackHandler(HOTBAR_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            WardrobeTileEntity.this.m_6596_();
        }
    };
    /**
     * Flipped only by toggleSolidRender and saved under "SolidRender"; it defaults to false.
     */
    private boolean solidRender;

    public WardrobeTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.WARDROBE_TILE_ENTITY, pos, state);
        for (EquipmentSlot slot : GEAR_SLOTS) {
            this.equipmentSlots.put(slot, ItemStack.f_41583_);
        }
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        this.m_6596_();
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    public Map<EquipmentSlot, ItemStack> getEquipmentSlots() {
        return this.equipmentSlots;
    }

    /**
     * Slots outside the map, such as the main hand, come back as the empty stack rather than null.
     */
    public ItemStack getEquipment(EquipmentSlot slot) {
        return this.equipmentSlots.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void setEquipment(EquipmentSlot slot, ItemStack stack) {
        this.equipmentSlots.put(slot, stack);
        this.sync();
    }

    public Map<String, Map<Integer, ItemStack>> getCuriosItems() {
        return this.curiosItems;
    }

    public ItemStackHandler getHotbarItems() {
        return this.hotbarItems;
    }

    public boolean isSolidRender() {
        return this.solidRender;
    }

    public void toggleSolidRender() {
        this.solidRender = !this.solidRender;
        this.sync();
    }

    /** Trades the stored gear set, or with hotbar the stored hotbar, with the player's. */
    public void swap(Player player, boolean hotbar) {
        // Each pass reads the player's stack first, so it survives the overwrite on the next line.
        // Inventory indices 0 to 8 are paired with stored slots 0 to 8.
        if (hotbar) {
            for (int slot = 0; slot < HOTBAR_SLOTS; slot++) {
                ItemStack worn = player.m_150109_().m_8020_(slot);
                player.m_150109_().m_6836_(slot, this.hotbarItems.getStackInSlot(slot));
                this.hotbarItems.setStackInSlot(slot, worn);
            }
        } else {
            // The map is written directly, not through setEquipment, so sync runs only once at the
            // end instead of five times.
            for (EquipmentSlot slot : GEAR_SLOTS) {
                ItemStack worn = player.m_6844_(slot);
                player.m_8061_(slot, this.getEquipment(slot));
                this.equipmentSlots.put(slot, worn);
            }
        }
        // The sound plays only once the tile is in a level. The null player lets every nearby
        // player hear it.
        if (this.f_58857_ != null) {
            this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11675_, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        this.sync();
    }

    /**
     * Mark the tile changed first, then send a block update with flag 3 and an unchanged state.
     * That pushes the update packet from m_183216_ to the client.
     */
    private void sync() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing owner resets to null, so an ownerless tag clears a previous owner on reload.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        CompoundTag gear = tag.m_128469_("Equipment");
        for (EquipmentSlot slot : GEAR_SLOTS) {
            // A slot missing from the tag reads as an empty compound, which parses to an empty
            // stack.
            this.equipmentSlots.put(slot, ItemStack.m_41712_(gear.m_128469_(slot.m_20751_())));
        }
        this.hotbarItems.deserializeNBT(tag.m_128469_("Hotbar"));
        // Cleared before rebuilding so curio keys that are absent from the incoming tag do not
        // linger from an earlier load.
        this.curiosItems.clear();
        CompoundTag curios = tag.m_128469_("Curios");
        for (String key : curios.m_128431_()) {
            CompoundTag slots = curios.m_128469_(key);
            Map<Integer, ItemStack> stacks = new HashMap<>();
            for (String index : slots.m_128431_()) {
                // Integer.parseInt throws on a non-numeric key; the save side writes
                // String.valueOf(index), so saved data round-trips.
                stacks.put(Integer.parseInt(index), ItemStack.m_41712_(slots.m_128469_(index)));
            }
            this.curiosItems.put(key, stacks);
        }
        this.solidRender = tag.m_128471_("SolidRender");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Written only when an owner is set, matching the presence check in load.
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        CompoundTag gear = new CompoundTag();
        this.equipmentSlots.forEach((slot, stack) -> gear.m_128365_(slot.m_20751_(), stack.m_41739_(new CompoundTag())));
        tag.m_128365_("Equipment", gear);
        tag.m_128365_("Hotbar", this.hotbarItems.serializeNBT());
        CompoundTag curios = new CompoundTag();
        this.curiosItems.forEach((key, stacks) -> {
            CompoundTag slots = new CompoundTag();
            stacks.forEach((index, stack) -> slots.m_128365_(String.valueOf(index), stack.m_41739_(new CompoundTag())));
            curios.m_128365_(key, slots);
        });
        tag.m_128365_("Curios", curios);
        tag.m_128379_("SolidRender", this.solidRender);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag carries the full saved state, so the client copy includes gear, hotbar,
        // curios and the render flag.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}

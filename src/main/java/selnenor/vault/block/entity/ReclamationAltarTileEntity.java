/*
 * Holds up to two item stacks for an altar block: a deck kept in internal storage and a result
 * kept in an output slot. A player can take both back through returnStoredItems, and
 * getStoredItems lists whatever is stored. Both stacks are written to and read from the block's
 * saved tag under fixed keys, and markUpdated flags the block as changed and notifies the level.
 * clientTick only drives the card's turning, hovering and particle effects, and it reads the deck
 * slot to decide whether to emit particles.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.integration.IntegrationCurios;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ReclamationAltarTileEntity extends BlockEntity {
    public ReclamationAltarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.RECLAMATION_ALTAR_TILE_ENTITY, pos, state);
    }

    private static final String INTERNAL_DECK = "InternalDeck";
    private static final String CORE_OUTPUT = "CoreOutput";

    private final SimpleContainer internalDeckStorage = new SimpleContainer(1);
    private final SimpleContainer outputInventory = new SimpleContainer(1);

    public int time;
    public float cardRotation;
    public float prevCardRotation;
    public float cardHover;
    public float prevCardHover;

    public ItemStack getDisplayItem() {
        return this.internalDeckStorage.m_8020_(0);
    }

    /**
     * Hands back the deck first, then the output, and empties each slot it handed out. It returns
     * true if either slot held something, and only then calls markUpdated.
     */
    public boolean returnStoredItems(net.minecraft.world.entity.player.Player player) {
        boolean returned = false;

        // Return Deck (Internal Storage)
        ItemStack deck = this.internalDeckStorage.m_8020_(0);
        if (!deck.m_41619_()) {
            // Equip it into the deck curio slot if free, otherwise add to inventory or drop
            if (IntegrationCurios.getCurioItemStack(player, "deck", 0).m_41619_()) {
                IntegrationCurios.setCurioItemStack(player, deck, "deck", 0);
            } else {
                if (!player.m_36356_(deck))
                    player.m_36176_(deck, false);
            }
            // The slot is emptied on both branches, so the stack is never left behind after it has
            // been given to the player.
            this.internalDeckStorage.m_6836_(0, ItemStack.f_41583_);
            returned = true;
        }

        // Return Output (Result)
        ItemStack output = this.outputInventory.m_8020_(0);
        if (!output.m_41619_()) {
            if (!player.m_36356_(output)) {
                player.m_36176_(output, false);
            }
            this.outputInventory.m_6836_(0, ItemStack.f_41583_);
            returned = true;
        }

        if (returned) {
            markUpdated();
        }
        return returned;
    }

    /**
     * Lists the deck and then the output, skipping any empty slot. When both slots are empty the
     * list is empty, and the slots themselves are never changed.
     */
    public List<ItemStack> getStoredItems() {
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        ItemStack deck = internalDeckStorage.m_8020_(0);
        if (!deck.m_41619_())
            items.add(deck.m_41777_());

        ItemStack output = outputInventory.m_8020_(0);
        if (!output.m_41619_())
            items.add(output.m_41777_());

        return items;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, ReclamationAltarTileEntity tile) {
        // Last tick's values are kept next to the new ones before anything moves.
        tile.prevCardRotation = tile.cardRotation;
        tile.prevCardHover = tile.cardHover;

        tile.time++;

        // Turn the card towards the nearest player, or spin slowly when nobody is near
        Player player = level.m_45924_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 3.0D, false);
        if (player != null) {
            double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
            double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
            float targetRotation = (float) net.minecraft.util.Mth.m_14136_(dz, dx);
            float diff = targetRotation - tile.cardRotation;
            // Wraps the difference into the range from -π to π so the card turns the short way.
            // For example, a target of 3.0 and a rotation of -3.0 give a difference of 6.0, which
            // becomes about -0.283.
            while (diff >= Math.PI)
                diff -= (Math.PI * 2F);
            while (diff < -Math.PI)
                diff += (Math.PI * 2F);
            // Moves a tenth of the remaining angle each tick, so the turn slows as the card nears
            // its target.
            tile.cardRotation += diff * 0.1F;
        } else {
            tile.cardRotation += 0.02F;
        }

        // Gives an offset between -0.05 and 0.05 that repeats about every 63 ticks (2π / 0.1).
        tile.cardHover = net.minecraft.util.Mth.m_14031_(tile.time * 0.1F) * 0.05F;

        // Particles if item present
        if (!tile.internalDeckStorage.m_8020_(0).m_41619_() && level.f_46441_.nextInt(10) == 0) {
            level.m_7106_(
                    ParticleTypes.f_123809_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 1.5,
                    pos.m_123343_() + 0.5,
                    (level.f_46441_.nextDouble() - 0.5D) * 0.3,
                    -0.2D,
                    (level.f_46441_.nextDouble() - 0.5D) * 0.3);
        }
    }

    /**
     * Called after the stored stacks change. The level is only notified when one is attached, and
     * the same state is passed as both old and new.
     */
    public void markUpdated() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        // A key missing from the tag empties that slot, so loading never keeps a stale stack.
        this.internalDeckStorage.m_6836_(0,
                nbt.m_128441_(INTERNAL_DECK) ? ItemStack.m_41712_(nbt.m_128469_(INTERNAL_DECK)) : ItemStack.f_41583_);
        this.outputInventory.m_6836_(0,
                nbt.m_128441_(CORE_OUTPUT) ? ItemStack.m_41712_(nbt.m_128469_(CORE_OUTPUT)) : ItemStack.f_41583_);
        this.usedBy.clear();
        net.minecraft.nbt.ListTag used = nbt.m_128437_("UsedBy", 11);
        for (int i = 0; i < used.size(); i++) {
            this.usedBy.add(net.minecraft.nbt.NbtUtils.m_129233_(used.get(i)));
        }
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);

        ItemStack deck = this.internalDeckStorage.m_8020_(0);
        // Empty stacks are not written, which matches load treating an absent key as empty.
        if (!deck.m_41619_()) {
            compound.m_128365_(INTERNAL_DECK, deck.m_41739_(new CompoundTag()));
        }

        ItemStack output = this.outputInventory.m_8020_(0);
        if (!output.m_41619_()) {
            compound.m_128365_(CORE_OUTPUT, output.m_41739_(new CompoundTag()));
        }
        if (!this.usedBy.isEmpty()) {
            net.minecraft.nbt.ListTag used = new net.minecraft.nbt.ListTag();
            this.usedBy.forEach(id -> used.add(net.minecraft.nbt.NbtUtils.m_129226_(id)));
            compound.m_128365_("UsedBy", used);
        }
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public net.minecraft.network.protocol.Packet m_183216_() {
        return this.getUpdatePacket();
    }

    /**
     * Reclamation is retired (cores now sit in the deck's own core slot), so the altar never starts
     * processing and always reports IDLE.
     */
    public ReclamationState getState() {
        return ReclamationState.IDLE;
    }

    /** Players who have already taken their items back through the altar's menu. */
    private final java.util.Set<java.util.UUID> usedBy = new java.util.HashSet<>();

    public boolean hasUsed(java.util.UUID playerId) {
        return this.usedBy.contains(playerId);
    }

    /**
     * The menu's confirm: with reclamation retired, confirming hands the stored deck and result
     * back to the player, once per player.
     */
    public void confirmAndExtract(net.minecraft.server.level.ServerPlayer player) {
        if (this.usedBy.add(player.m_142081_())) {
            this.returnStoredItems(player);
            this.markUpdated();
        }
    }

    public SimpleContainer getOutputInventory() {
        return this.outputInventory;
    }

    /** With reclamation retired, no processing ever runs, so no ticks have passed. */
    public int getProcessingTicks() {
        return 0;
    }

    /** A whole (never started) reclamation, so progress over max stays 0. */
    public int getMaxProcessingTicks() {
        return 1;
    }

    /** Nothing is ever processing, so there is nothing to cancel. */
    public void cancelProcessing() {
    }

    /** Hands the stored deck back: into the deck curio slot when free, otherwise the inventory. */
    public void returnDeckToPlayer(Player player) {
        ItemStack deck = this.internalDeckStorage.m_8020_(0);
        if (deck.m_41619_()) {
            return;
        }
        if (IntegrationCurios.getCurioItemStack(player, "deck", 0).m_41619_()) {
            IntegrationCurios.setCurioItemStack(player, deck, "deck", 0);
        } else if (!player.m_36356_(deck)) {
            player.m_36176_(deck, false);
        }
        this.internalDeckStorage.m_6836_(0, ItemStack.f_41583_);
        this.markUpdated();
    }

    /** The altar is always idle; this only announces the (unchanged) state to the level. */
    public void clearState() {
        this.markUpdated();
    }

    public boolean isProcessing() {
        return this.getState() == ReclamationState.PROCESSING;
    }

    /** The steps of a reclamation as the altar's menu shows them. */
    public enum ReclamationState {
        IDLE,
        PROCESSING,
        COMPLETE_SUCCESS,
        COMPLETE_FAILURE
    }
}

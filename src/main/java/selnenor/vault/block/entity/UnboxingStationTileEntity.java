/*
 * Block entity for a station that takes booster packs and jewel pouches through an eight-slot
 * input, moves them into a first-in-first-out queue on each server tick, and lets a player claim
 * one card or jewel from the front pack or scrap that pack. The tick drains input slots into
 * queuedPacks as copies and makes sure the front pack has its outcomes or jewels rolled; for
 * pouches it adds up bonuses from the owner's unlocked JewelExpertise entries. claim returns the
 * chosen reward, removes the front pack, rolls the next one, and pushes rewards into an item
 * handler below or drops them there. Input, queue and ownerId are written to and read from tags
 * for saving, for item form and for syncing. The tick does nothing until an owner is set.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.JewelPouchItem;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.expertise.type.JewelExpertise;
import selnenor.vault.skill.tree.ExpertiseTree;
import selnenor.vault.util.nbt.NBTHelper;
import selnenor.vault.world.data.PlayerExpertisesData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.items.wrapper.RangedWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnboxingStationTileEntity extends BlockEntity {

    /**
     * The cap counts filled input slots and queued packs together: with 5 queued and 3 slots
     * filled the total is 8, so canAcceptMore is false and m_7013_ rejects any further stack.
     */
    public static final int MAX_PACKS = 8;

    /**
     * Overriding m_6596_ makes every change through the container also call the tile's m_6596_.
     * m_7013_ admits only booster packs or jewel pouches, and only while canAcceptMore holds;
     * m_6893_ is fixed at 1.
     */
    private final SimpleContainer input = new SimpleContainer(MAX_PACKS) {

        @Override
        public void m_6596_() {
            super.m_6596_();
            UnboxingStationTileEntity.this.m_6596_();
        }

        @Override
        public boolean m_7013_(int index, ItemStack stack) {
            return UnboxingStationTileEntity.isAllowedPack(stack) && UnboxingStationTileEntity.this.canAcceptMore();
        }

        @Override
        public int m_6893_() {
            return 1;
        }
    };

    /**
     * Null until setOwnerId or a loaded tag sets it; tick skips all work while it is null, and
     * jewel generation looks up expertises by this id.
     */
    private UUID ownerId;

    /**
     * Index 0 is the front pack that is shown and claimed; tick appends to the end and claim
     * removes from the front, so packs leave in the order they were drained, by slot index within
     * one tick.
     */
    private final List<ItemStack> queuedPacks = new ArrayList<>();

    public UnboxingStationTileEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        super(ModBlocks.UNBOXING_STATION_TILE_ENTITY, pWorldPosition, pBlockState);
    }

    private static boolean isAllowedPack(ItemStack stack) {
        return stack.m_41720_() instanceof BoosterPackItem || stack.m_41720_() instanceof JewelPouchItem;
    }

    /**
     * Counts non-empty slots, not items, so a slot holding any stack counts as one.
     */
    private int getInputCount() {
        int count = 0;

        for (int i = 0; i < this.input.m_6643_(); i++) {
            if (!this.input.m_8020_(i).m_41619_()) count++;
        }

        return count;
    }

    /**
     * Sets the owner of this unboxing station
     */
    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
        this.m_6596_();
        this.sendUpdates();
    }

    /**
     * Gets the owner of this unboxing station
     */
    public UUID getOwnerId() {
        return this.ownerId;
    }

    /**
     * Checks if this station can accept more packs
     */
    public boolean canAcceptMore() {
        // Strict less-than, so a total of exactly MAX_PACKS already counts as full.
        return this.getInputCount() + this.queuedPacks.size() < MAX_PACKS;
    }

    /**
     * Generate jewels for a pouch if they haven't been generated yet
     */
    private void generateJewelsForPouch(ItemStack jewelPouch) {
        // Returning when jewels exist keeps a pouch from being rerolled, since tick, claim's
        // advance and getCurrentPackCards can all call this for the same front pouch.
        if (!(jewelPouch.m_41720_() instanceof JewelPouchItem) || !JewelPouchItem.getJewels(jewelPouch).isEmpty()) {
            return;
        }

        int additionalIdentifiedJewels = 0;

        // The level is cast to ServerLevel, so this must only run on the server. Bonuses add up:
        // two unlocked expertises giving 1 and 2 pass 3 to generateJewels.
        ExpertiseTree expertises = PlayerExpertisesData.get((ServerLevel) this.m_58904_()).getExpertises(this.getOwnerId());
        for (JewelExpertise expertise : expertises.getAll(JewelExpertise.class, Skill::isUnlocked)) {
            additionalIdentifiedJewels += expertise.getAdditionalIdentifiedJewels();
        }

        JewelPouchItem.generateJewels(jewelPouch, additionalIdentifiedJewels);
    }

    /**
     * Generate outcomes for a booster pack if they haven't been generated yet
     */
    private void generateOutcomesForBoosterPack(ItemStack boosterPack) {
        // Non-null outcomes mean the pack is already rolled, so repeated calls keep the same
        // cards.
        if (!(boosterPack.m_41720_() instanceof BoosterPackItem) || BoosterPackItem.getOutcomes(boosterPack) != null) {
            return;
        }

        BoosterPackItem.setOutcomes(boosterPack, BoosterPackItem.rollOutcomes(boosterPack, this.m_58904_(), null));
    }

    /**
     * Main tick method
     */
    public static void tick(Level level, BlockPos pos, BlockState state, UnboxingStationTileEntity tile) {
        // Only the server side moves or rolls packs.
        if (level.f_46443_) {
            return;
        }

        if (tile.getOwnerId() == null) {
            return;
        }

        boolean changed = false;

        // Move items from input to queue
        for (int i = 0; i < tile.input.m_6643_(); i++) {
            // Each booster pack or jewel pouch is cleared from its slot and a copy is appended to
            // the queue; any other stack stays in its slot.
            ItemStack stack = tile.input.m_8020_(i);

            if (stack.m_41720_() instanceof BoosterPackItem) {
                // Validate booster pack
                if (!isAllowedPack(stack)) {
                    tile.input.m_6836_(i, ItemStack.f_41583_);
                    changed = true;
                } else {
                    // Move to queue
                    tile.input.m_6836_(i, ItemStack.f_41583_);

                    // Ensure booster pack has an ID (default to "default" if not set)
                    if (stack.m_41720_() instanceof BoosterPackItem && BoosterPackItem.getId(stack) == null) {
                        // A pack with no id is given "the_vault:default" before it is queued.
                        BoosterPackItem.setId(stack, "the_vault:default");
                    }

                    // The copy is made from the stack reference read before the slot was cleared,
                    // so the queued pack keeps its contents.
                    tile.queuedPacks.add(stack.m_41777_());
                    changed = true;
                }
            } else if (stack.m_41720_() instanceof JewelPouchItem) {
                // Move to queue
                tile.input.m_6836_(i, ItemStack.f_41583_);
                tile.queuedPacks.add(stack.m_41777_());
                changed = true;
            }
        }

        // Generate outcomes for the front item if ready
        if (!tile.queuedPacks.isEmpty()) {
            // Only the front pack is rolled here; later packs are rolled once they reach the
            // front, through claim's advance or a later tick.
            ItemStack firstPack = tile.queuedPacks.get(0);

            if (firstPack.m_41720_() instanceof BoosterPackItem && BoosterPackItem.getOutcomes(firstPack) == null) {
                tile.generateOutcomesForBoosterPack(firstPack);
                changed = true;
            } else if (firstPack.m_41720_() instanceof JewelPouchItem && JewelPouchItem.getJewels(firstPack).isEmpty()) {
                tile.generateJewelsForPouch(firstPack);
                changed = true;
            }
        }

        // Updates go out only when a slot was drained or the front pack was rolled.
        if (changed) {
            tile.sendUpdates();
        }
    }

    /**
     * Claims a card from the current front pack
     *
     * @param card  Card index to claim; not checked when scrapping
     * @param scrap Whether to scrap the pack instead of taking a card
     * @return List of ItemStacks to give to the player
     */
    public List<ItemStack> claim(int card, boolean scrap) {
        // An empty queue gives an empty list and changes nothing.
        if (this.queuedPacks.isEmpty()) {
            return List.of();
        }

        ItemStack pack = this.queuedPacks.get(0);
        List<ItemStack> result = new ArrayList<>();

        if (pack.m_41720_() instanceof BoosterPackItem) {
            // Rolls outcomes first, so a claim made before any tick still has cards to choose
            // from.
            this.generateOutcomesForBoosterPack(pack);

            List<ItemStack> outcomes = BoosterPackItem.getOutcomes(pack);

            // An out-of-range index is rejected unless scrapping: with 5 outcomes, card 5 and
            // scrap false return an empty list and the pack stays queued.
            if ((card < 0 || card >= outcomes.size()) && !scrap) {
                return List.of();
            }

            // Scrapping a booster pack yields one CARD_JUICE in place of any card.
            result.add(scrap ? new ItemStack(ModItems.CARD_JUICE) : outcomes.get(card));
        } else if (pack.m_41720_() instanceof JewelPouchItem) {
            List<JewelPouchItem.RolledJewel> jewels = JewelPouchItem.getJewels(pack);

            // Pouch jewels are not generated here, so a pouch with none yet returns empty and
            // stays queued.
            if (jewels.isEmpty()) {
                return List.of();
            }

            if ((card < 0 || card >= jewels.size()) && !scrap) {
                return List.of();
            }

            if (scrap) {
                // Scrapping a pouch yields three results from the recycler entry for
                // ModItems.JEWEL: the main output and two extra outputs, each with 0F.
                result.add(ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(ModItems.JEWEL).generateMainOutput(0F));
                result.add(ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(ModItems.JEWEL).generateExtraOutput1(pack, 0F));
                result.add(ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(ModItems.JEWEL).generateExtraOutput2(pack, 0F));
            } else {
                JewelPouchItem.RolledJewel selectedJewel = jewels.get(card);

                // Identify the jewel when claiming
                if (!selectedJewel.identified()) {
                    result.add(JewelPouchItem.identifyRolledJewel(selectedJewel.stack()));
                } else {
                    result.add(jewels.get(card).stack().m_41777_());
                }
            }
        }

        // Remove from queue
        this.queuedPacks.remove(0);

        // Auto-advance to next pack
        if (!this.queuedPacks.isEmpty()) {
            // The next pack is rolled at once so its cards can be shown right away; the opening
            // sound plays only when another pack remains.
            ItemStack nextPack = this.queuedPacks.get(0);
            if (nextPack.m_41720_() instanceof BoosterPackItem && BoosterPackItem.getOutcomes(nextPack) == null) {
                this.generateOutcomesForBoosterPack(nextPack);
            } else if (nextPack.m_41720_() instanceof JewelPouchItem && JewelPouchItem.getJewels(nextPack).isEmpty()) {
                this.generateJewelsForPouch(nextPack);
            }

            if (this.f_58857_ != null) {
                this.f_58857_.m_5594_(null, this.f_58858_, ModSounds.BOOSTER_PACK_OPEN, SoundSource.BLOCKS, 0.6F, 1.0F);
            }
        }

        // Output the items
        result.forEach(this::outputItem);

        this.sendUpdates();

        return result;
    }

    /**
     * Rewards go first into an item handler on the block below and the remainder is dropped as an
     * item entity; a missing level or an empty stack is ignored.
     */
    private void outputItem(ItemStack stack) {
        if (this.f_58857_ == null || stack.m_41619_()) return;

        // The handler is asked for from the UP side, the face that touches this station.
        BlockEntity belowEntity = this.f_58857_.m_7702_(this.f_58858_.m_7495_());

        if (belowEntity != null) {
            LazyOptional<IItemHandler> capability = belowEntity.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, Direction.UP);

            if (capability.isPresent()) {
                IItemHandler handler = capability.orElse(null);

                // Slots are tried in order, each taking the remainder of the previous one, and the
                // method returns as soon as nothing is left.
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack remaining = handler.insertItem(i, stack, false);

                    if (remaining.m_41619_()) {
                        return;
                    }

                    stack = remaining;
                }
            }
        }

        if (!stack.m_41619_()) {
            BlockPos outputPos = this.f_58858_.m_7495_();
            BlockState belowState = this.f_58857_.m_8055_(outputPos);

            double surfaceHeight = belowState.m_60812_(this.f_58857_, outputPos)
                    .m_83297_(Direction.Axis.Y);

            // The drop sits just above the top of the block below, with the height clamped at 0:
            // for a shape whose top is 0.5 at y=64, spawnY is 64 + 0.5 + 0.0625 = 64.5625.
            double spawnY = outputPos.m_123342_() + Math.max(surfaceHeight, 0.0) + 0.0625;

            ItemEntity itemEntity = new ItemEntity(this.f_58857_,
                    outputPos.m_123341_() + 0.5,
                    spawnY,
                    outputPos.m_123343_() + 0.5,
                    stack);
            itemEntity.m_32060_();
            this.f_58857_.m_7967_(itemEntity);
        }
    }

    public SimpleContainer getInput() {
        return this.input;
    }

    /**
     * Gets the front pack's cards as a single-entry list, or an empty list if there are none
     */
    public List<List<ItemStack>> getPacks() {
        // The result holds at most one entry, the front pack's cards, and is empty when there are
        // none.
        List<List<ItemStack>> result = new ArrayList<>();
        List<ItemStack> cards = getCurrentPackCards();
        if (!cards.isEmpty()) {
            result.add(cards);
        }
        return result;
    }

    /**
     * Gets all queued packs
     */
    public List<ItemStack> getQueuedPacks() {
        // Returns the live list, so any change a caller makes to it changes the queue itself.
        return this.queuedPacks;
    }

    /**
     * Gets the current (front) pack's outcomes
     */
    public List<ItemStack> getCurrentPackCards() {
        // Calling this can roll the front pack as a side effect, because it generates outcomes or
        // jewels when they are missing.
        if (this.queuedPacks.isEmpty()) {
            return List.of();
        }

        ItemStack firstPack = this.queuedPacks.get(0);

        if (firstPack.m_41720_() instanceof BoosterPackItem) {
            this.generateOutcomesForBoosterPack(firstPack);
            List<ItemStack> outcomes = BoosterPackItem.getOutcomes(firstPack);
            return outcomes != null ? outcomes : List.of();
        } else if (firstPack.m_41720_() instanceof JewelPouchItem) {
            this.generateJewelsForPouch(firstPack);
            List<JewelPouchItem.RolledJewel> jewels = JewelPouchItem.getJewels(firstPack);
            // Pouch jewels are returned as stored, without identifying them; claim does the
            // identification.
            return jewels.stream()
                    .map(JewelPouchItem.RolledJewel::stack)
                    .toList();
        }

        return List.of();
    }

    /**
     * Gets the number of queued packs
     */
    public int getQueueSize() {
        return this.queuedPacks.size();
    }

    /**
     * Gets the current front pack's ID combined with a hash of its NBT
     */
    public String getCurrentPackId() {
        if (this.queuedPacks.isEmpty()) {
            return "";
        }

        ItemStack firstPack = this.queuedPacks.get(0);
        // BoosterPackItem.getId is called for any front stack, pouches included, and "default" is
        // used when it returns null.
        String packId = BoosterPackItem.getId(firstPack);
        if (packId == null) {
            packId = "default";
        }

        // Combines the id with the tag's hash: id "the_vault:default" and hash 12345 give
        // "the_vault:default_12345"; a stack with no tag gives a suffix of "_0".
        int nbtHash = firstPack.m_41782_() ? firstPack.m_41783_().hashCode() : 0;
        return packId + "_" + nbtHash;
    }

    /**
     * Writes the same "input", "queuedPacks" and "ownerId" keys as m_183515_, into the stack's
     * tag, so that loadFromItem can restore the station from the item.
     */
    public void m_187476_(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();

        tag.m_128365_("input", NBTHelper.serializeSimpleContainer(this.input));

        // Save queued packs
        ListTag queueTag = new ListTag();
        for (ItemStack pack : this.queuedPacks) {
            queueTag.add(pack.serializeNBT());
        }
        tag.m_128365_("queuedPacks", queueTag);

        // Save owner ID
        if (this.ownerId != null) {
            tag.m_128362_("ownerId", this.ownerId);
        }
    }

    public void loadFromItem(ItemStack stack) {
        // A stack with no tag leaves the current state as it is.
        if (!stack.m_41782_()) {
            return;
        }

        CompoundTag tag = stack.m_41783_();

        // 10 is the NBT type id for compound tags, so only compound entries are read from the
        // list.
        NBTHelper.deserializeSimpleContainer(this.input, tag.m_128437_("input", 10));

        this.queuedPacks.clear();
        ListTag queueTag = tag.m_128437_("queuedPacks", 10);
        for (Tag t : queueTag) {
            ItemStack pack = ItemStack.m_41712_((CompoundTag) t);
            // Empty stacks are left out, so the queue never holds an empty front pack.
            if (!pack.m_41619_()) {
                this.queuedPacks.add(pack);
            }
        }

        // Unlike m_142466_, a missing "ownerId" key resets the owner to null.
        this.ownerId = tag.m_128441_("ownerId") ? tag.m_128342_("ownerId") : null;

        this.m_6596_();
    }

    public void sendUpdates() {
        if (this.f_58857_ != null) {
            // Does nothing without a level; otherwise it passes the current state as both the old
            // and new state, then notifies neighbours and calls m_6596_.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
            this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
            this.m_6596_();
        }
    }

    @NotNull
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        NBTHelper.deserializeSimpleContainer(this.input, tag.m_128437_("input", 10));

        this.queuedPacks.clear();
        ListTag queueTag = tag.m_128437_("queuedPacks", 10);
        for (Tag t : queueTag) {
            ItemStack pack = ItemStack.m_41712_((CompoundTag) t);
            if (!pack.m_41619_()) {
                this.queuedPacks.add(pack);
            }
        }

        // A tag with no "ownerId" keeps the current owner.
        if (tag.m_128441_("ownerId")) {
            this.ownerId = tag.m_128342_("ownerId");
        }
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        tag.m_128365_("input", NBTHelper.serializeSimpleContainer(this.input));

        ListTag queueTag = new ListTag();
        for (ItemStack pack : this.queuedPacks) {
            queueTag.add(pack.serializeNBT());
        }
        tag.m_128365_("queuedPacks", queueTag);

        if (this.ownerId != null) {
            tag.m_128362_("ownerId", this.ownerId);
        }
    }

    @NotNull
    public CompoundTag m_5995_() {
        // The sync tag carries the queue and the owner but not the input slots; handleUpdateTag
        // reads back the same two.
        CompoundTag tag = super.m_5995_();

        ListTag queueTag = new ListTag();
        for (ItemStack pack : this.queuedPacks) {
            queueTag.add(pack.serializeNBT());
        }
        tag.m_128365_("queuedPacks", queueTag);

        if (this.ownerId != null) {
            tag.m_128362_("ownerId", this.ownerId);
        }

        return tag;
    }

    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);

        this.queuedPacks.clear();
        ListTag queueTag = tag.m_128437_("queuedPacks", 10);
        for (Tag t : queueTag) {
            ItemStack pack = ItemStack.m_41712_((CompoundTag) t);
            if (!pack.m_41619_()) {
                this.queuedPacks.add(pack);
            }
        }

        if (tag.m_128441_("ownerId")) {
            this.ownerId = tag.m_128342_("ownerId");
        }
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && (side == Direction.UP || side == Direction.EAST || side == Direction.WEST)) {
            // The input is exposed on the UP, EAST and WEST sides across all of its slots; other
            // sides and capabilities fall through to super. Each call builds a new LazyOptional
            // around a new wrapper.
            return LazyOptional.of(() -> new RangedWrapper(new InvWrapper(this.input), 0, this.input.m_6643_())).cast();
        }

        return super.getCapability(cap, side);
    }

    public boolean stillValid(Player player) {
        // Fails once the level is gone or the block entity at this position is no longer this
        // instance.
        if (this.f_58857_ == null || this.f_58857_.m_7702_(this.f_58858_) != this) {
            return false;
        } else {
            return this.f_58858_.m_123331_(player.m_142538_()) <= 64.0 && this.input.m_6542_(player);
        }
    }

    @Override
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }
}

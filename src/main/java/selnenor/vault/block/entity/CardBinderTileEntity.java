/*
 * Backs a card binder block: the cards live in a CardBinderStore looked up by binderId, while the
 * block itself keeps that id, the owner, one deck slot and a list of legacy item tags. On the
 * server, runLoadChecks runs once after each load, from the tick or from opening the menu, and can
 * migrate legacy items, drop an old backup once the store is on disk, and attach the block as a
 * listener of its store. Store changes set previewDirty, and the next serverTick recomputes the
 * newest cards and sends them in a block update, which the client reads into previewStacks. Item
 * handlers take the oldest marked card out of the bottom face and accept cards on every other
 * side.
 */
package selnenor.vault.block.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.core.card.binder.CardBinderItemHandler;
import selnenor.vault.core.card.binder.CardBinderMigration;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.world.data.CardBinderStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class CardBinderTileEntity extends BlockEntity implements InventoryRetainerTileEntity, MenuProvider, IAnimatable, CardBinderStore.ChangeListener {

    /**
     * How many of the newest cards flushChanges requests from the store and sends to clients as
     * the preview.
     */
    public static final int PREVIEW_CARDS = 6;

    /**
     * Compared against a squared distance, so 64 allows a player up to 8 blocks from the block
     * centre.
     */
    private static final double MAX_DISTANCE_SQ = 64.0;
    private static final double BLOCK_CENTER_OFFSET = 0.5;

    private static final String BINDER_ID = "BinderId";
    private static final String OWNER = "Owner";
    private static final String OWNER_NAME = "OwnerName";
    private static final String DECK_SLOT = "DeckSlot";
    private static final String LEGACY_ITEMS = "Items";
    /**
     * Key for the pre-migration items kept after a successful migration, while LEGACY_ITEMS holds
     * items not yet migrated; writeBinderData picks one of the two from legacyIsBackup.
     */
    private static final String LEGACY_BACKUP = "LegacyItems";
    private static final String KEEP_LEGACY_BACKUP = "KeepLegacyItems";
    private static final String CARD_COUNT = "CardCount";
    private static final String PREVIEW = "Preview";

    @Nullable
    private UUID binderId;
    @Nullable
    private UUID ownerId;
    private String ownerName = "";
    private ItemStack deck = ItemStack.f_41583_;

    /**
     * Holds either unmigrated items (legacyIsBackup false) or the backup copy of items already
     * moved into the store (true).
     */
    private ListTag legacyItems = new ListTag();
    private boolean legacyIsBackup;
    /**
     * Set from the migration result when the backup must stay, and then runLoadChecks never calls
     * checkLegacyBackup, so the backup is kept for good.
     */
    private boolean keepLegacyBackup;
    /**
     * Only changes the wording of migration log messages.
     */
    private boolean legacyFromItem;

    /**
     * Reset by readBinderData, so the checks run again after every load.
     */
    private boolean loadChecksDone;
    @Nullable
    private String migrationError;

    @Nullable
    private CardBinderStore listenedStore;

    /**
     * Built lazily from the deck and thrown away whenever the deck is replaced or reloaded.
     */
    @Nullable
    private CardDeckContainer sharedDeckCards;
    /**
     * Set by deck edits and consumed by flushChanges on the next server tick.
     */
    private boolean deckDirty;

    /**
     * Starts true so the first flush computes a preview.
     */
    private boolean previewDirty = true;
    private List<CompoundTag> previewCards = List.of();
    private List<ItemStack> previewStacks = List.of();

    /**
     * Cache of the stack for the oldest marked entry; any entry change clears it, and the id -1
     * stands for no cached entry.
     */
    @Nullable
    private ItemStack oldestMarkedStack;
    private long oldestMarkedEntryId = -1;

    private final DeckInventory deckInventory = new DeckInventory();
    private final List<Runnable> deckListeners = new ArrayList<>();
    private final List<CardBinderContainer> openMenus = new ArrayList<>();

    /**
     * The handler built with false serves insertion on the side faces; the one built with true
     * serves the bottom face that hands out marked cards.
     */
    private final LazyOptional<IItemHandler> insertHandler =
            LazyOptional.of(() -> new CardBinderItemHandler(this, false));
    private final LazyOptional<IItemHandler> markedOutHandler =
            LazyOptional.of(() -> new CardBinderItemHandler(this, true));

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    public CardBinderTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CARD_BINDER_TILE_ENTITY, pos, state);
    }

    @Override
    public Component m_5446_() {
        return new TextComponent("Card Binder");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory playerInventory, Player player) {
        // Runs before the container is built so that migration has finished and the store is
        // attached when the menu first reads it.
        runLoadChecks();

        // The first player to open an unowned binder on the server becomes its owner; the client
        // side never assigns one.
        if (!player.f_19853_.m_5776_() && this.ownerId == null) {
            this.setOwner(player.m_142081_(), player.m_36316_().getName());
        }

        return new CardBinderContainer(id, playerInventory, this);
    }

    /**
     * False once the block entity is removed; otherwise compares the squared distance to the block
     * centre, e.g. a player 8 blocks away on one axis gives 64 and stays valid, while 8.1 gives
     * 65.61 and fails.
     */
    public boolean stillValid(Player player) {
        return !this.m_58901_() && player.m_20275_(
                this.m_58899_().m_123341_() + BLOCK_CENTER_OFFSET,
                this.m_58899_().m_123342_() + BLOCK_CENTER_OFFSET,
                this.m_58899_().m_123343_() + BLOCK_CENTER_OFFSET
        ) <= MAX_DISTANCE_SQ;
    }

    /**
     * The one-time checks return at once after the first call, so each tick after that only
     * flushes deck and preview changes.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CardBinderTileEntity binder) {
        binder.runLoadChecks();
        binder.flushChanges();
    }

    private void runLoadChecks() {
        // The flag is set before any work, so a migration that throws is not retried every tick;
        // client levels never run these checks.
        if (this.loadChecksDone || !(this.f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }

        this.loadChecksDone = true;
        MinecraftServer server = serverLevel.m_142572_();

        // No id but legacy items means a first migration; an id with a backup that need not stay
        // means the backup may now be dropped.
        if (this.binderId == null && !this.legacyItems.isEmpty()) {
            this.migrateLegacyItems(server, this.legacyFromItem
                    ? "placed from an item at " + this.describePosition()
                    : "at " + this.describePosition());
        } else if (this.binderId != null && this.legacyIsBackup && !this.keepLegacyBackup) {
            this.checkLegacyBackup(server);
        }

        // The upgrade changes the deck stack in place, so onDeckReplaced drops the cached
        // container view and notifies deck listeners.
        if (!this.deck.m_41619_() && CardDeckItem.shouldRunUpgrade(this.deck)) {
            CardDeckItem.runUpgrade(this.deck);
            this.onDeckReplaced();
        }

        // Guarded by the id because getStore would otherwise mint a fresh id for a binder that was
        // never used.
        if (this.binderId != null) {
            this.getStore();
        }
    }

    /**
     * On success the binder takes the new id, the legacy list turns into a backup instead of being
     * cleared, and items that are not cards drop as item entities one block above. On failure
     * binderId stays null and legacyItems is untouched, so getStore returns null and the next load
     * tries again; migrationError keeps only the exception class name.
     */
    private void migrateLegacyItems(MinecraftServer server, String where) {
        try {
            List<ItemStack> notCards = new ArrayList<>();
            CardBinderMigration.Result result = CardBinderMigration.migrate(server, this.legacyItems, notCards);
            this.binderId = result.binderId();
            this.legacyIsBackup = true;
            this.keepLegacyBackup = result.backupMustStay();
            this.migrationError = null;

            // The owner is pushed onto the freshly created store so it matches the block.
            if (this.ownerId != null) {
                CardBinderStore.getOrCreate(server, result.binderId())
                        .setOwner(this.ownerId, this.ownerName);
            }

            notCards.forEach(stack -> Block.m_49840_(Objects.requireNonNull(this.f_58857_), this.m_58899_().m_7494_(), stack));

            this.m_6596_();
        } catch (RuntimeException exception) {
            this.binderId = null;
            this.migrationError = exception.getClass().getSimpleName();
            VaultMod.LOGGER.error("{} binder {}: migration failed, every card stays in the block as it was and the binder opens empty",
                    "[CardBinderMigration]", where, exception);
        }
    }

    /**
     * Three outcomes: the store is gone, so migration reruns from the backup; the store exists but
     * is not yet saved to disk, so the backup is kept until a later load; or it is saved, so the
     * backup is dropped.
     */
    private void checkLegacyBackup(MinecraftServer server) {
        UUID id = Objects.requireNonNull(this.binderId);
        CardBinderStore store = CardBinderStore.getExisting(server, id);

        if (store == null) {
            VaultMod.LOGGER.warn("{} binder {} at {}: its store is missing, moving the cards over again from the block's backup",
                    "[CardBinderMigration]", id, this.describePosition());
            // Clearing both fields makes the backup look like fresh legacy items;
            // migrateLegacyItems sets legacyIsBackup back to true if it succeeds.
            this.binderId = null;
            this.legacyIsBackup = false;
            this.migrateLegacyItems(server, "at " + this.describePosition() + " (again, from the backup)");
            return;
        }

        if (!CardBinderStore.isSavedToDisk(server, id)) {
            return;
        }

        this.legacyItems = new ListTag();
        this.legacyIsBackup = false;
        this.m_6596_();
    }

    /**
     * Sums the Count of each compound entry, with anything below 1 counted as 1, e.g. counts 3, 0
     * and 2 give 3 + 1 + 2 = 6; entries that are not compounds are skipped.
     */
    private static int countLegacyCards(ListTag items) {
        int count = 0;

        for (Tag tag : items) {
            if (tag instanceof CompoundTag itemData) {
                count += Math.max(1, itemData.m_128445_("Count"));
            }
        }

        return count;
    }

    private String describePosition() {
        // "?" stands in when no level is set; the result is only used in log messages.
        String dimension = this.f_58857_ == null ? "?" : this.f_58857_.m_46472_().m_135782_().toString();
        return dimension + " " + this.m_58899_().m_123344_();
    }

    /**
     * Returns null on the client, and also while legacy items still wait for migration, so a
     * binder whose migration failed opens empty. Otherwise a missing id is replaced by a random
     * one. Owners are reconciled both ways: an owner on the block fills an ownerless store, and
     * the store's owner wins when the two differ.
     */
    @Nullable
    public CardBinderStore getStore() {
        if (!(this.f_58857_ instanceof ServerLevel serverLevel)) {
            return null;
        }

        if (this.binderId == null) {
            if (!this.legacyItems.isEmpty()) {
                return null;
            }

            this.binderId = UUID.randomUUID();
            this.m_6596_();
        }

        CardBinderStore store = CardBinderStore.getOrCreate(serverLevel.m_142572_(), this.binderId);

        if (this.ownerId != null && store.getOwnerId() == null) {
            store.setOwner(this.ownerId, this.ownerName);
        }

        if (store.getOwnerId() != null && !store.getOwnerId().equals(this.ownerId)) {
            this.ownerId = store.getOwnerId();
            this.ownerName = store.getOwnerName();
            this.m_6596_();
        }

        // Identity check: when the store instance changes, the old listener registration is
        // dropped and the preview is marked for recomputation.
        if (this.listenedStore != store) {
            if (this.listenedStore != null) {
                this.listenedStore.removeListener(this);
            }

            this.listenedStore = store;
            store.addListener(this);
            this.previewDirty = true;
        }

        return store;
    }

    @Nullable
    public String getMigrationError() {
        return this.migrationError;
    }

    @Nullable
    public UUID getOwnerId() {
        return this.ownerId;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    /**
     * False for an unowned binder, since the player's id never equals null.
     */
    public boolean isOwner(Player player) {
        return player.m_142081_().equals(this.ownerId);
    }

    /**
     * Sets the owner on both the block and the store; getStore may assign a new binderId along the
     * way.
     */
    public void setOwner(UUID ownerId, String ownerName) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;

        CardBinderStore store = this.getStore();

        if (store != null) {
            store.setOwner(ownerId, ownerName);
        }

        this.m_6596_();
    }

    public void openMenu(CardBinderContainer menu) {
        // A menu already in the list is not added twice.
        if (!this.openMenus.contains(menu)) {
            this.openMenus.add(menu);
        }
    }

    public void closeMenu(CardBinderContainer menu) {
        this.openMenus.remove(menu);
    }

    /**
     * Called by the store for each changed entry; it drops the cached oldest-marked stack and
     * forwards the change over a copy of the list, so a menu may close during its callback.
     */
    @Override
    public void onEntryChanged(long entryId) {
        this.previewDirty = true;
        this.oldestMarkedStack = null;

        for (CardBinderContainer menu : List.copyOf(this.openMenus)) {
            menu.onEntryChanged(entryId);
        }
    }

    private void flushChanges() {
        // The deck change is handled before the early return so it is applied even when the
        // preview is clean.
        if (this.deckDirty) {
            this.deckDirty = false;
            this.m_6596_();
        }

        if (!this.previewDirty) {
            return;
        }

        this.previewDirty = false;

        CardBinderStore store = this.listenedStore;
        List<CompoundTag> newest = store == null ? List.of() : store.getNewestCards(PREVIEW_CARDS);

        // An unchanged preview sends no block update.
        if (newest.equals(this.previewCards)) {
            return;
        }

        // Keeps copies, so later edits to the store's tags cannot alter what the next comparison
        // sees.
        this.previewCards = newest.stream().map(CompoundTag::m_6426_).toList();

        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    // --- Automation: oldest marked card out the bottom, any card in from the other sides.

    public ItemStack peekOldestMarked() {
        // The id check keeps an automation peek on an unused binder from minting a new id.
        CardBinderStore store = this.binderId == null ? null : this.getStore();

        if (store == null) {
            return ItemStack.f_41583_;
        }

        CardBinderStore.Entry entry = store.getOldestMarked();

        if (entry == null) {
            return ItemStack.f_41583_;
        }

        // While the same entry stays oldest, repeated calls return the same cached stack instance.
        if (this.oldestMarkedStack == null || this.oldestMarkedEntryId != entry.getId()) {
            this.oldestMarkedStack = entry.createStack();
            this.oldestMarkedEntryId = entry.getId();
        }

        return this.oldestMarkedStack;
    }

    /**
     * A simulated call returns a copy of the peeked stack; a real one looks the entry up again by
     * the id cached during the peek, removes a single card and returns the copy, or returns empty
     * if the entry is gone.
     */
    public ItemStack extractOldestMarked(boolean simulate) {
        ItemStack next = this.peekOldestMarked();

        if (next.m_41619_() || simulate) {
            return next.m_41777_();
        }

        // The entry id was set by peekOldestMarked just above, because the peeked stack is not
        // empty.
        CardBinderStore.Entry entry = Objects.requireNonNull(this.getStore()).getEntry(this.oldestMarkedEntryId);

        if (entry == null) {
            return ItemStack.f_41583_;
        }

        ItemStack taken = next.m_41777_();
        Objects.requireNonNull(this.getStore()).remove(entry, 1);
        return taken;
    }

    /**
     * Accepts only card items that carry a tag, up to the configured limit: e.g. limit 100, 98
     * stored and a stack of 5 gives accepted 2, and a stack of 3 is returned. A full binder
     * returns the stack unchanged.
     */
    public ItemStack insertFromAutomation(ItemStack stack, boolean simulate) {
        if (!(stack.m_41720_() instanceof CardItem) || stack.m_41783_() == null) {
            return stack;
        }

        CardBinderStore store = this.getStore();

        if (store == null) {
            return stack;
        }

        int limit = ModConfigs.CARD_BINDER.getCardLimit();
        // The clamp at zero keeps a store already over the limit from yielding a negative count.
        int accepted = Math.min(Math.max(0, limit - store.getTotalCards()), stack.m_41613_());

        if (accepted <= 0) {
            return stack;
        }

        if (!simulate) {
            // A single card is prepared for storage and its tag is inserted with the accepted
            // count, so every accepted card is stored under that one tag.
            ItemStack card = stack.m_41777_();
            card.m_41764_(1);
            CardItem.settleForStorage(card, Objects.requireNonNull(this.f_58857_));
            store.insert(Objects.requireNonNull(card.m_41783_()), accepted, true);
        }

        ItemStack rest = stack.m_41777_();
        rest.m_41774_(accepted);
        return rest;
    }

    // --- Lifecycle

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Removal and chunk unload both unregister from the store, so it no longer calls back into
        // this block.
        this.stopListening();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        this.stopListening();
    }

    private void stopListening() {
        if (this.listenedStore != null) {
            this.listenedStore.removeListener(this);
        }

        this.listenedStore = null;
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both lazy handlers are invalidated, so capability holders drop them together with the
        // block.
        this.insertHandler.invalidate();
        this.markedOutHandler.invalidate();
    }

    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // Only the DOWN face gets the extraction handler; every other face, and a null side,
            // gets insertion.
            return (side == Direction.DOWN ? this.markedOutHandler : this.insertHandler).cast();
        }

        return super.getCapability(capability, side);
    }

    // --- Persistence

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.readBinderData(tag);
    }

    /**
     * Items is read only when there is no id; otherwise LegacyItems is the backup, and
     * legacyIsBackup is true only when that list has entries. The cached deck view is cleared so a
     * reloaded deck is never seen through an old container.
     */
    private void readBinderData(CompoundTag tag) {
        this.binderId = tag.m_128403_(BINDER_ID) ? tag.m_128342_(BINDER_ID) : null;
        this.ownerId = tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
        this.ownerName = tag.m_128461_(OWNER_NAME);
        this.deck = tag.m_128441_(DECK_SLOT) ? ItemStack.m_41712_(tag.m_128469_(DECK_SLOT)) : ItemStack.f_41583_;
        this.sharedDeckCards = null;
        this.keepLegacyBackup = tag.m_128471_(KEEP_LEGACY_BACKUP);

        if (this.binderId == null && tag.m_128441_(LEGACY_ITEMS)) {
            this.legacyItems = tag.m_128437_(LEGACY_ITEMS, 10);
            this.legacyIsBackup = false;
        } else {
            this.legacyItems = tag.m_128437_(LEGACY_BACKUP, 10);
            this.legacyIsBackup = !this.legacyItems.isEmpty();
        }

        // Re-arms the one-time checks for this freshly read state.
        this.loadChecksDone = false;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.writeBinderData(tag);
    }

    /**
     * Mirror of readBinderData; empty names, empty decks, empty legacy lists and a false keep flag
     * are left out of the tag.
     */
    private void writeBinderData(CompoundTag tag) {
        if (this.binderId != null) {
            tag.m_128362_(BINDER_ID, this.binderId);
        }

        if (this.ownerId != null) {
            tag.m_128362_(OWNER, this.ownerId);
        }

        if (!this.ownerName.isEmpty()) {
            tag.m_128359_(OWNER_NAME, this.ownerName);
        }

        if (!this.deck.m_41619_()) {
            tag.m_128365_(DECK_SLOT, this.deck.m_41739_(new CompoundTag()));
        }

        if (!this.legacyItems.isEmpty()) {
            tag.m_128365_(this.legacyIsBackup ? LEGACY_BACKUP : LEGACY_ITEMS, this.legacyItems);
        }

        if (this.keepLegacyBackup) {
            tag.m_128379_(KEEP_LEGACY_BACKUP, true);
        }
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        // The store is fetched before writing because getStore may update ownerId and ownerName.
        CardBinderStore store = this.binderId == null ? null : this.getStore();
        this.writeBinderData(tag);

        if (store != null) {
            // The card count rides along so countStoredCards can report it without reaching the
            // store.
            tag.m_128405_(CARD_COUNT, store.getTotalCards());
        }
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        this.readBinderData(tag);
        // Unmigrated items brought in by the tag are marked, so the migration log reads as placed
        // from an item.
        this.legacyFromItem = this.binderId == null && !this.legacyItems.isEmpty();
        this.m_6596_();
    }

    @Override
    public void clearInventoryContents() {
        // Detaches from the store and forgets the id, legacy items and deck, leaving the owner
        // fields as they are.
        this.stopListening();
        this.binderId = null;
        this.legacyItems = new ListTag();
        this.deck = ItemStack.f_41583_;
        this.sharedDeckCards = null;
    }

    /**
     * Prefers the saved card count; without one it counts unmigrated Items entries, and gives 0
     * when neither exists.
     */
    public static int countStoredCards(CompoundTag storedInventory) {
        if (storedInventory.m_128441_(CARD_COUNT)) {
            return storedInventory.m_128451_(CARD_COUNT);
        }

        return countLegacyCards(storedInventory.m_128437_(LEGACY_ITEMS, 10));
    }

    public static String storedOwnerName(CompoundTag storedInventory) {
        return storedInventory.m_128461_(OWNER_NAME);
    }

    // --- Client sync: the newest cards travel with the block update as a preview.

    @Override
    public CompoundTag m_5995_() {
        // The current preview list is added to the base update tag under PREVIEW.
        CompoundTag tag = super.m_5995_();
        ListTag preview = new ListTag();
        preview.addAll(this.previewCards);
        tag.m_128365_(PREVIEW, preview);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // The client only takes the preview from the update tag; other binder fields are not read
        // here.
        this.readPreview(tag);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        if (packet.m_131708_() != null) {
            this.readPreview(packet.m_131708_());
        }
    }

    /**
     * Each preview tag becomes a card stack holding a copy of that tag; a missing list yields an
     * empty preview.
     */
    private void readPreview(CompoundTag tag) {
        List<ItemStack> stacks = new ArrayList<>();
        ListTag preview = tag.m_128437_(PREVIEW, 10);

        for (int i = 0; i < preview.size(); i++) {
            ItemStack stack = new ItemStack(ModItems.CARD);
            stack.m_41751_(preview.m_128728_(i).m_6426_());
            stacks.add(stack);
        }

        this.previewStacks = List.copyOf(stacks);
    }

    public List<ItemStack> getPreviewStacks() {
        return this.previewStacks;
    }

    // --- The card deck slot

    public ItemStack getDeck() {
        return this.deck;
    }

    public Container getDeckInventory() {
        return this.deckInventory;
    }

    @Nullable
    public CardDeckContainer getSharedDeckCards() {
        // Null for an empty slot or a non-deck item; otherwise one container is shared by all
        // callers until the deck is replaced, and its change listener only sets deckDirty.
        if (this.deck.m_41619_() || !(this.deck.m_41720_() instanceof CardDeckItem)) {
            return null;
        }

        if (this.sharedDeckCards == null) {
            CardDeckContainer container = new CardDeckContainer(this.deck);
            container.m_19164_(c -> this.deckDirty = true);
            this.sharedDeckCards = container;
        }

        return this.sharedDeckCards;
    }

    public void addDeckListener(Runnable listener) {
        if (!this.deckListeners.contains(listener)) {
            this.deckListeners.add(listener);
        }
    }

    public void removeDeckListener(Runnable listener) {
        this.deckListeners.remove(listener);
    }

    /** Takes the stored deck out of the binder (empty when none is stored). */
    public ItemStack takeStoredDeck() {
        ItemStack stored = this.deck;
        if (!stored.m_41619_()) {
            this.setDeck(ItemStack.f_41583_);
        }
        return stored;
    }

    /** Puts a deck that could not be handed out back into the binder. */
    public void restoreStoredDeck(ItemStack stack) {
        this.setDeck(stack);
    }

    private void setDeck(ItemStack stack) {
        // A copy is stored, so later changes to the caller's stack do not reach the binder.
        ItemStack deckStack = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();

        if (!deckStack.m_41619_()) {
            // The slot always holds a count of 1, whatever the incoming count.
            deckStack.m_41764_(1);
        }

        this.deck = deckStack;
        this.onDeckReplaced();
    }

    /**
     * Drops the cached deck view first so listeners that call getSharedDeckCards get one built
     * from the new deck; the listener list is copied so a listener may unregister while being run.
     */
    private void onDeckReplaced() {
        this.sharedDeckCards = null;
        this.deckDirty = true;
        this.m_6596_();

        for (Runnable listener : List.copyOf(this.deckListeners)) {
            listener.run();
        }
    }

    @Override
    public void registerControllers(AnimationData data) {}

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }

    @Nullable
    @Override
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }

    /**
     * One-slot Container onto the binder's deck field; every write goes through setDeck, so the
     * cached view is reset and listeners fire.
     */
    private class DeckInventory implements Container {

        @Override
        public int m_6643_() {
            return 1;
        }

        @Override
        public boolean m_7983_() {
            return deck.m_41619_();
        }

        @Override
        public ItemStack m_8020_(int index) {
            return index == 0 ? deck : ItemStack.f_41583_;
        }

        /**
         * Removes the whole deck for any positive count, since the slot only ever holds one item.
         */
        @Override
        public ItemStack m_7407_(int index, int count) {
            if (index != 0 || count <= 0 || deck.m_41619_()) {
                return ItemStack.f_41583_;
            }

            ItemStack removed = deck;
            setDeck(ItemStack.f_41583_);
            return removed;
        }

        @Override
        public ItemStack m_8016_(int index) {
            return this.m_7407_(index, 1);
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            if (index == 0) {
                setDeck(stack);
            }
        }

        @Override
        public int m_6893_() {
            return 1;
        }

        /**
         * Only sets deckDirty here; the block change is applied on the next server tick.
         */
        @Override
        public void m_6596_() {
            deckDirty = true;
        }

        @Override
        public boolean m_6542_(Player player) {
            return true;
        }

        /**
         * Only a deck item goes in, and only into an empty slot.
         */
        @Override
        public boolean m_7013_(int index, ItemStack stack) {
            return index == 0 && stack.m_41720_() instanceof CardDeckItem && deck.m_41619_();
        }

        @Override
        public void m_6211_() {
            setDeck(ItemStack.f_41583_);
        }
    }
}

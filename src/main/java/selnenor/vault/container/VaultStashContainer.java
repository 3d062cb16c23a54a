/*
 * Server-side menu for a stash crate: it adds the 36 player slots, picks which stash to show (the
 * viewer's own plus the stashes of teammates sharing theirs, or, for a guest, the crate owner's)
 * and keeps the client in step with it. VaultStashData calls onStashChanged, which only records
 * changed keys and dirty flags. Each m_38946_ broadcast first checks for access changes, then
 * sends one full snapshot and after that only deltas built by draining those records. Client
 * requests arrive through handleAction and setGuestAccess, which check m_6875_, change the shown
 * stash or the crate, queue events and then broadcast at once. The listener is added in the
 * constructor and removed in m_6877_.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundVaultStashDeltaMessage;
import selnenor.vault.network.message.ClientboundVaultStashSnapshotMessage;
import selnenor.vault.network.message.ServerboundVaultStashActionMessage;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StashCrateAccess;
import selnenor.vault.stash.StashCrateGuests;
import selnenor.vault.stash.StashForm;
import selnenor.vault.stash.StashLooks;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.stash.VaultStashView;
import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;
import selnenor.vault.world.data.VaultStashData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * As a data listener it hears about changes to any stash; onStashChanged keeps only those to the
 * shown stash or to a shown teammate stash.
 */
public class VaultStashContainer extends AbstractContainerMenu implements VaultStashData.Listener {
    /**
     * Player slots take menu indices 0 to 35: the 27 main-inventory slots first, then the 9 hotbar
     * slots, because addPlayerSlots adds them in that order; isPlayerSlot and shift-click rely on
     * this order.
     */
    public static final int PLAYER_SLOT_COUNT = 36;
    public static final int MAIN_INVENTORY_SLOT_COUNT = 27;
    /**
     * Pixel positions of the slot grid: main row r sits at y 124 + 18·r, so the rows are at 124,
     * 142 and 160, and the hotbar row is at 182.
     */
    public static final int INVENTORY_X = 9;
    public static final int INVENTORY_Y = 124;
    public static final int HOTBAR_Y = 182;

    private static final int SLOT_SIZE = 18;
    private static final int HOTBAR_SIZE = 9;

    /**
     * Every permission decision here asks the crate: access level, owner stash, guest list and
     * looks.
     */
    private final VaultStashTileEntity crate;
    private final Player player;
    private final VaultStashView view = new VaultStashView();

    /** The viewer's own stash; null where the stash doesn't work. */
    @Nullable
    private PlayerStash ownStash;

    /** The stash currently shown — the viewer's own, or, for a guest, the crate owner's. */
    @Nullable
    private volatile PlayerStash stash;

    /** Stashes of teammates sharing theirs with the viewer; empty while the crate owner's stash is shown. */
    private volatile Map<UUID, PlayerStash> teammateStashes = Map.of();

    /** Whether the crate owner's stash is shown instead of the viewer's own. */
    private boolean showingCrateOwner;
    /**
     * Access level last seen for the viewer; followAccessChanges compares the current level
     * against it, and sharingFor overwrites it whenever it builds a sharing view.
     */
    private StashCrateAccess sentAccess = StashCrateAccess.NONE;

    /**
     * Set when the sharing view must be resent: after an access change, a guest-list change or a
     * LOG change, because the sharing view depends on shown.hasLog().
     */
    private final AtomicBoolean sharingDirty = new AtomicBoolean();

    /** Base keys changed in the shown stash, filled by the listener and drained on broadcast. */
    private final Set<String> pendingOwnKeys = ConcurrentHashMap.newKeySet();

    /** Changed base keys per teammate stash. */
    private final Map<UUID, Set<String>> pendingTeamKeys = new ConcurrentHashMap<>();

    /**
     * Set on a LOCK change; the next delta then carries a full copy of the lock set, not single
     * keys.
     */
    private final AtomicBoolean locksDirty = new AtomicBoolean();

    /**
     * Set on a LOG change or by OPEN_LOG. It is cleared only when the log is actually sent, so
     * changes made before the client asks for the log keep it set.
     */
    private final AtomicBoolean logDirty = new AtomicBoolean();

    private final AtomicBoolean looksDirty = new AtomicBoolean();

    /** Events sent to the client with the next delta. */
    private final List<VaultStashView.Event> pendingEvents = new ArrayList<>();

    /**
     * The log is sent only after the client asks for it with OPEN_LOG; show resets this, so a
     * switched stash needs a new request.
     */
    private boolean logRequested;
    /**
     * False after each show; while false, the broadcast sends a snapshot in place of a delta.
     */
    private boolean snapshotSent;

    /** Preview of how much a deposit-all would store. */
    private final DepositAllPreview delootPreview = new DepositAllPreview();

    public VaultStashContainer(int windowId, Inventory playerInventory, VaultStashTileEntity crate) {
        super(ModContainers.VAULT_STASH_CONTAINER, windowId);
        this.crate = crate;
        this.player = playerInventory.f_35978_;
        // Player slots are added first so they take menu indices 0 to 35; the preview's tracked
        // data is added after them through m_38895_.
        this.addPlayerSlots(playerInventory);
        this.delootPreview.addTo(this::m_38895_);

        // Stashes are resolved only for a server player in a level where VaultStash.worksIn allows
        // it. Elsewhere stash stays null, which makes the broadcast and handleAction do nothing.
        if (player instanceof ServerPlayer serverPlayer && VaultStash.worksIn(serverPlayer.f_19853_)) {
            this.ownStash = VaultStash.of(serverPlayer);
            VaultStashData stashData = VaultStashData.get(serverPlayer.f_8924_);
            // data must be set before show runs, because teammateStashesOf returns an empty map
            // while data is null.
            this.data = stashData;
            this.sentAccess = crate.accessOf(serverPlayer);
            this.show(serverPlayer, this.sentAccess.isGuest());
            // The listener is added last, once stash is set, so onStashChanged always has a stash
            // to compare against.
            stashData.addListener(this);
        }
    }

    /** Switches the shown stash and resets what was sent to the client. */
    private void show(ServerPlayer viewer, boolean ownerStash) {
        // The owner's stash is used only when it is asked for and the crate returns one; a null
        // owner stash falls back to the viewer's own, with showingCrateOwner false.
        PlayerStash theirs = ownerStash ? this.crate.getOwnerStash() : null;
        this.showingCrateOwner = theirs != null;
        // Teammate stashes are only shown alongside the viewer's own stash
        this.teammateStashes = this.showingCrateOwner ? Map.of() : this.teammateStashesOf(viewer);
        this.stash = this.showingCrateOwner ? theirs : this.ownStash;
        // Resetting both flags makes the next broadcast send a fresh snapshot of the newly shown
        // stash, and the log must be requested again.
        this.logRequested = false;
        this.snapshotSent = false;
    }

    /**
     * Set only on the server; it stays null on the client, where no listener is added and m_6877_
     * has nothing to remove.
     */
    @Nullable
    private VaultStashData data;

    /** Stashes of the teammates sharing theirs with the viewer. */
    private Map<UUID, PlayerStash> teammateStashesOf(ServerPlayer viewer) {
        if (this.data == null) {
            return Map.of();
        }

        // Map.copyOf rejects null values, so getStash is relied on to return a stash for every
        // teammate id that shares; the result is unmodifiable and replaces the volatile field as a
        // whole.
        Map<UUID, PlayerStash> stashes = new LinkedHashMap<>();
        for (UUID teammateId : TeamData.get(viewer.f_8924_)
                .getTeammateIdsSharing(viewer.m_142081_(), TeamSharing.STASH)) {
            stashes.put(teammateId, this.data.getStash(teammateId));
        }

        return Map.copyOf(stashes);
    }

    /**
     * Menu index and inventory index differ: the main rows take menu indices 0 to 26 but inventory
     * indices 9 to 35, and the hotbar takes menu 27 to 35 but inventory 0 to 8. For example, row
     * 1, column 2 gives inventory index 2 + 9 + 9 = 20 at x 9 + 36 = 45, y 124 + 18 = 142.
     */
    private void addPlayerSlots(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < HOTBAR_SIZE; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * HOTBAR_SIZE + HOTBAR_SIZE,
                        VaultStashContainer.INVENTORY_X + column * SLOT_SIZE, INVENTORY_Y + row * SLOT_SIZE));
            }
        }

        for (int column = 0; column < HOTBAR_SIZE; column++) {
            this.m_38897_(new Slot(playerInventory, column, VaultStashContainer.INVENTORY_X + column * SLOT_SIZE, HOTBAR_Y));
        }
    }

    public VaultStashView getView() {
        return this.view;
    }

    public VaultStashTileEntity getCrate() {
        return this.crate;
    }

    /** Whether {@code menuSlotIndex} is an inventory or hotbar slot. */
    public static boolean isPlayerSlot(int menuSlotIndex) {
        // True for 0 to 35 inclusive; the handlers use it to reject slot indices from the client
        // such as -1 or 36.
        return menuSlotIndex >= 0 && menuSlotIndex < VaultStashContainer.PLAYER_SLOT_COUNT;
    }

    @Override
    public boolean m_6875_(@Nonnull Player player) {
        // handleAction and setGuestAccess also call this for the acting player before changing
        // anything.
        return this.crate.stillValid(player) && VaultStash.worksIn(player.f_19853_);
    }

    @Override
    public void m_6877_(@Nonnull Player player) {
        // After removal, changes no longer queue marks for a menu that is closed.
        super.m_6877_(player);
        if (this.data != null) {
            this.data.removeListener(this);
        }
    }

    /** Only marks what changed; the next broadcast sends it. */
    @Override
    public void onStashChanged(PlayerStash changed, PlayerStash.Change change, @Nullable String key) {
        // The comparison is by identity, so only the exact stash object shown counts. A COUNT
        // change without a key is ignored.
        if (changed == this.stash) {
            switch (change) {
                case COUNT -> {
                    if (key != null) {
                        this.pendingOwnKeys.add(key);
                    }
                }
                case LOCK -> this.locksDirty.set(true);
                case LOG -> {
                    this.logDirty.set(true);
                    this.sharingDirty.set(true);
                }
                case LOOKS -> this.looksDirty.set(true);
                default -> {
                }
            }
            return;
        }

        // For teammates only keyed count changes count, and only when the changed object is the
        // one held for that owner id; while the crate owner's stash is shown, teammateStashes is
        // empty, so nothing is collected.
        if (change == PlayerStash.Change.COUNT && key != null
                && this.teammateStashes.get(changed.getOwnerId()) == changed) {
            // Each teammate gets its own concurrent key set; repeated changes to one key collapse
            // into a single entry.
            this.pendingTeamKeys.computeIfAbsent(changed.getOwnerId(), id -> ConcurrentHashMap.newKeySet()).add(key);
        }
    }

    /** Preview of what a deposit-all would store right now. */
    public DepositAllPreview getDelootPreview() {
        return this.delootPreview;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();

        // The first broadcast sends a full snapshot, later ones only what changed since
        if (!(this.player instanceof ServerPlayer serverPlayer) || this.stash == null) {
            return;
        }

        // Access is checked first: a guest who lost access is switched back to their own stash,
        // and snapshotSent is reset, so this same broadcast sends the new snapshot.
        this.followAccessChanges(serverPlayer);
        // Read once into a local so every part of this broadcast comes from the same stash.
        PlayerStash shown = this.stash;
        // The counting function is handed to the preview, which decides whether to run it now;
        // clicks and actions only call recountSoon.
        this.delootPreview.recountWhenDue(() -> VaultStash.countDepositable(serverPlayer));
        if (!this.snapshotSent) {
            this.sendSnapshot(serverPlayer);
            return;
        }

        // Keys are copied, then removed one by one, and the value sent is the stash's current
        // total, not the change. Two deposits into one key before a broadcast give a single entry
        // with the final count, and a key re-added during the loop stays pending for the next
        // broadcast.
        Map<String, Long> counts = new HashMap<>();
        for (String key : List.copyOf(this.pendingOwnKeys)) {
            this.pendingOwnKeys.remove(key);
            counts.put(key, shown.count(key));
        }

        Map<UUID, Map<String, Long>> teamDeltas = new HashMap<>();
        Map<UUID, PlayerStash> teamStashes = this.teammateStashes;
        this.pendingTeamKeys.forEach((teammate, keys) -> {
            PlayerStash shownTeammate = teamStashes.get(teammate);
            if (shownTeammate == null) {
                return;
            }

            Map<String, Long> teamCounts = new HashMap<>();
            for (String key : List.copyOf(keys)) {
                keys.remove(key);
                teamCounts.put(key, shownTeammate.count(key));
            }
            // Teammates whose key sets were empty are left out of the delta.
            if (!teamCounts.isEmpty()) {
                teamDeltas.put(teammate, teamCounts);
            }
        });

        // Locks go as a whole copy, and crate looks and sharing as freshly built views; each flag
        // is cleared as it is read.
        Set<String> locks = this.locksDirty.getAndSet(false) ? shown.locksCopy() : null;
        // Because of &&, getAndSet runs only once the log has been requested, so an unrequested
        // log keeps its flag.
        boolean log = this.logRequested && this.logDirty.getAndSet(false);
        VaultStashView.CrateLooks crateLooks = this.looksDirty.getAndSet(false) ? this.crateLooksFor(serverPlayer) : null;
        VaultStashView.Sharing sharing = this.sharingDirty.getAndSet(false) ? this.sharingFor(serverPlayer) : null;
        // Nothing is sent when no part changed and no event is waiting.
        if (counts.isEmpty() && teamDeltas.isEmpty() && locks == null && !log
                && crateLooks == null && sharing == null && this.pendingEvents.isEmpty()) {
            return;
        }

        // The events are copied into the message before the list is cleared, so the message keeps
        // its own list.
        ModNetwork.sendTo(new ClientboundVaultStashDeltaMessage(this.f_38840_, counts, locks,
                teamDeltas, log ? shown.logCopy() : null, crateLooks, sharing, new ArrayList<>(this.pendingEvents)),
                serverPlayer);
        this.pendingEvents.clear();
    }

    /**
     * Clears every pending mark before building the full copy, so the changes it already contains
     * are not sent again as a delta; the log flag and queued events are kept.
     */
    private void sendSnapshot(ServerPlayer serverPlayer) {
        PlayerStash shown = this.stash;
        if (shown == null) {
            return;
        }

        this.snapshotSent = true;
        // The snapshot covers everything pending so far
        this.pendingOwnKeys.clear();
        this.pendingTeamKeys.clear();
        this.locksDirty.set(false);
        this.looksDirty.set(false);
        this.sharingDirty.set(false);

        List<VaultStashView.Teammate> teammates = new ArrayList<>();
        this.teammateStashes.forEach((id, theirs) ->
                teammates.add(new VaultStashView.Teammate(id, theirs.getOwnerName(), theirs.countsCopy())));

        // canRead is false while the crate owner's stash is shown; otherwise it is true only if
        // the viewer's team shares stashes, and false for a viewer with no team.
        boolean canRead = !this.showingCrateOwner && teamSharesStash(serverPlayer);
        ModNetwork.sendTo(new ClientboundVaultStashSnapshotMessage(this.f_38840_, shown.countsCopy(),
                shown.locksCopy(), teammates, canRead, this.crateLooksFor(serverPlayer),
                this.sharingFor(serverPlayer)), serverPlayer);
    }

    private static boolean teamSharesStash(ServerPlayer viewer) {
        // A viewer with no team gives false through orElse.
        return TeamData.get(viewer.f_8924_).getTeam(viewer.m_142081_())
                .map(team -> team.shares(TeamSharing.STASH)).orElse(false);
    }

    /** Sharing state for the viewer; only the crate owner gets the guest list. */
    private VaultStashView.Sharing sharingFor(ServerPlayer viewer) {
        // Building the view also updates sentAccess, so followAccessChanges won't treat this level
        // as new later.
        StashCrateAccess access = this.crate.accessOf(viewer);
        this.sentAccess = access;
        PlayerStash shown = this.stash;
        // The fourth value is true only for the viewer's own stash, and then only if the team
        // shares stashes or the stash has a log; anyone but the owner gets an empty guest list.
        return new VaultStashView.Sharing(access, this.showingCrateOwner, this.crate.getOwnerName(),
                !this.showingCrateOwner && shown != null && (teamSharesStash(viewer) || shown.hasLog()),
                access == StashCrateAccess.OWNER ? this.crate.getGuests() : List.of());
    }

    /**
     * Runs on every broadcast and action. A guest viewing the owner's stash who is no longer a
     * guest is moved back to their own stash and told why, and the snapshot carries the new
     * sharing state; any other change only marks sharing for resending.
     */
    private void followAccessChanges(ServerPlayer viewer) {
        StashCrateAccess now = this.crate.accessOf(viewer);
        if (now == this.sentAccess) {
            return;
        }

        this.sentAccess = now;
        if (this.showingCrateOwner && !now.isGuest()) {
            this.show(viewer, false);
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NOT_SHARED_ANYMORE));
            return;
        }

        this.sharingDirty.set(true);
    }

    @Override
    public void m_150399_(int slotId, int button, @Nonnull ClickType clickType, @Nonnull Player clicker) {
        super.m_150399_(slotId, button, clickType, clicker);
        // Any click may change what a deposit-all would store
        this.delootPreview.recountSoon();
    }

    /** Look settings for the viewer; only the crate owner gets the current looks and choices. */
    private VaultStashView.CrateLooks crateLooksFor(ServerPlayer viewer) {
        // Non-owners see who owns the crate, with empty look fields and no choices.
        if (!this.crate.isOwner(viewer)) {
            return new VaultStashView.CrateLooks(false, this.crate.getOwnerName(), "", "", List.of());
        }

        return new VaultStashView.CrateLooks(true, this.crate.getOwnerName(),
                this.crate.getLook(StashLooks.Kind.MODEL), this.crate.getLook(StashLooks.Kind.PARTICLES),
                StashLooks.viewFor(viewer));
    }

    /** Runs a client action against the shown stash. */
    public void handleAction(ServerPlayer actor, ServerboundVaultStashActionMessage.Action action, String key, int amount) {
        // Does nothing on the client, where stash is null, or when the menu is no longer valid for
        // the actor.
        if (this.stash == null || !this.m_6875_(actor)) {
            return;
        }

        // Access is rechecked before acting, so an actor who lost guest access is switched first,
        // and the action then uses the newly shown stash.
        this.followAccessChanges(actor);
        PlayerStash shown = this.stash;
        switch (action) {
            case TAKE_TO_CURSOR -> {
                // Only the three take actions check mayTake; puts and deposit-all go into
                // whichever stash is shown, guests included.
                if (this.mayTake(actor)) {
                    this.takeToCursor(actor, shown, key, amount);
                }
            }
            case TAKE_TO_INVENTORY -> {
                if (this.mayTake(actor)) {
                    this.takeToInventory(actor, shown, key, amount);
                }
            }
            case PULL_ONE_INTO_SLOT -> {
                if (this.mayTake(actor)) {
                    // For this action amount carries the menu slot index, as it does for the two
                    // put-from-slot actions.
                    this.pullOneIntoSlot(actor, shown, amount);
                }
            }
            case PUT_CURSOR -> this.putCursor(shown, amount);
            case PUT_ONE_FROM_SLOT -> this.putFromSlot(shown, amount, 1);
            // Integer.MAX_VALUE as the cap stores the whole slot stack.
            case PUT_STACK_FROM_SLOT -> this.putFromSlot(shown, amount, Integer.MAX_VALUE);
            case TOGGLE_LOCK -> {
                if (this.showingCrateOwner) {
                    this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NOT_CRATE_OWNER));
                    break;
                }
                // The lock toggles the form's base key, so any form of a material flips the same
                // entry; an unknown key changes nothing.
                StashCatalogue.get().form(key).ifPresent(form ->
                        shown.setLocked(List.of(form.baseKey()), !shown.isLocked(form.baseKey())));
            }
            case DEPOSIT_ALL -> {
                VaultStash.DepositResult result = VaultStash.depositAll(actor, shown);
                // A deposit that stores zero items queues a refusal in place of the deposited
                // event.
                this.pendingEvents.add(result.items() > 0
                        ? VaultStashView.Event.deposited(result.items(), result.stacks())
                        : VaultStashView.Event.refused(VaultStashView.Refusal.NOTHING_TO_DEPOSIT));
            }
            case OPEN_LOG -> {
                // The log is offered only for the viewer's own stash; logDirty makes the following
                // broadcast include it.
                if (!this.showingCrateOwner) {
                    this.logRequested = true;
                    this.logDirty.set(true);
                }
            }
            case PICK_MODEL_LOOK -> this.pickLook(actor, StashLooks.Kind.MODEL, key);
            case PICK_PARTICLE_LOOK -> this.pickLook(actor, StashLooks.Kind.PARTICLES, key);
            case SWITCH_SHOWN_STASH -> {
                // Only guests can switch between the owner's stash and their own
                if (this.crate.accessOf(actor).isGuest()) {
                    this.show(actor, !this.showingCrateOwner);
                }
            }
            default -> {
            }
        }

        // After every action the preview is marked and a broadcast runs at once, so the client
        // gets new counts and events without waiting.
        this.delootPreview.recountSoon();

        this.m_38946_();
    }

    /** Only the crate owner may change guest access, and only for a player whose name is known. */
    public void setGuestAccess(ServerPlayer actor, UUID guest, StashCrateAccess access) {
        // Menus that are no longer valid, access values that are not guest levels and attempts to
        // set one's own access are dropped without any event.
        if (!this.m_6875_(actor) || !access.isGuestLevel() || guest.equals(actor.m_142081_())) {
            return;
        }

        if (!this.crate.isOwner(actor)) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NOT_CRATE_OWNER));
            this.m_38946_();

            return;
        }

        // An unknown name ends quietly, with no event and no broadcast.
        Optional<String> name = shareableName(actor, guest);
        if (name.isEmpty()) {
            return;
        }

        // FULL queues a refusal, and CHANGED marks sharing so the owner's guest list is resent;
        // any other result changes nothing.
        StashCrateGuests.Change change = this.crate.setGuestAccess(guest, name.get(), access);
        if (change == StashCrateGuests.Change.FULL) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.SHARE_LIST_FULL));
        }
        if (change == StashCrateGuests.Change.CHANGED) {
            this.sharingDirty.set(true);
        }

        this.m_38946_();
    }

    private Optional<String> shareableName(ServerPlayer owner, UUID guest) {
        // Names are looked up in order: online player, then a member of the owner's team, then an
        // existing guest entry. An offline player outside the team who is not listed yet gets no
        // name.
        ServerPlayer online = owner.f_8924_.m_6846_().m_11259_(guest);
        if (online != null) {
            return Optional.of(online.m_36316_().getName());
        }

        Optional<String> teammate = TeamData.get(owner.f_8924_).getTeam(owner.m_142081_())
                .flatMap(team -> team.getMember(guest)).map(PlayerReference::getName);
        if (teammate.isPresent()) {
            return teammate;
        }

        return this.crate.getGuests().stream().filter(entry -> entry.id().equals(guest))
                .map(StashCrateGuests.Guest::name).findFirst();
    }

    private boolean mayTake(ServerPlayer actor) {
        // Taking from one's own stash is always allowed; from the owner's stash only if the crate
        // grants withdraw to this actor.
        if (!this.showingCrateOwner || this.crate.accessOf(actor).canWithdraw()) {
            return true;
        }

        // Resync so the client drops what it predicted
        this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NEEDS_WITHDRAW));
        this.m_150429_();
        return false;
    }

    /** Records a take from the crate owner's stash in its log. */
    private void logWithdrawal(ServerPlayer taker, PlayerStash shown, StashForm form, int items) {
        // Only takes from the crate owner's stash are logged; taking from one's own stash leaves
        // no entry.
        if (!this.showingCrateOwner || items <= 0) {
            return;
        }

        // The amount is in base units: items times the form's factor, so 3 items of a form with
        // factor 9 log 27. Line limit and merge window come from config.
        shown.recordSpending(taker.m_142081_(), taker.m_36316_().getName(), form.baseKey(),
                (long) items * form.factor(), this.crate.m_58900_().m_60734_().m_7705_(),
                System.currentTimeMillis(), ModConfigs.VAULT_STASH.getLogLines(),
                ModConfigs.VAULT_STASH.getLogMergeMillis());
    }

    private void takeToCursor(ServerPlayer taker, PlayerStash shown, String key, int max) {
        Optional<StashForm> form = StashCatalogue.get().form(key);
        // Needs an empty cursor and a known form; otherwise the client is resynced so its
        // predicted pickup is undone.
        if (!this.m_142621_().m_41619_() || form.isEmpty()) {
            this.m_150429_();
            return;
        }

        // At most one stack: asking for 100 of a form whose stack size is 64 extracts at most 64.
        ItemStack taken = VaultStash.extract(shown, form.get(), Math.min(max, form.get().maxStackSize()), false);
        if (taken.m_41619_()) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.EMPTY));
            this.m_150429_();
            return;
        }

        this.logWithdrawal(taker, shown, form.get(), taken.m_41613_());

        this.m_142503_(taken);
    }

    /** What doesn't fit into the inventory goes back into the stash. */
    private void takeToInventory(ServerPlayer taker, PlayerStash shown, String key, int max) {
        Optional<StashForm> form = StashCatalogue.get().form(key);
        if (form.isEmpty()) {
            return;
        }

        ItemStack taken = VaultStash.extract(shown, form.get(), Math.min(max, form.get().maxStackSize()), false);
        if (taken.m_41619_()) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.EMPTY));
            return;
        }

        int requested = taken.m_41613_();
        // Whatever m_38903_ leaves in taken is treated as not fitting, so requested minus that is
        // the amount logged.
        this.m_38903_(taken, 0, PLAYER_SLOT_COUNT, false);

        this.logWithdrawal(taker, shown, form.get(), requested - taken.m_41613_());

        if (taken.m_41619_()) {
            return;
        }

        // The remainder goes back into the same stash it came from.
        VaultStash.insert(shown, taken, false);

        // The refusal is shown only when nothing fit, for example 64 extracted and 64 left; a
        // partial fit stays silent.
        if (taken.m_41613_() == requested) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.INVENTORY_FULL));
        }
    }

    /** Tops up a player slot by one item from the stash. */
    private void pullOneIntoSlot(ServerPlayer taker, PlayerStash shown, int menuSlot) {
        if (!isPlayerSlot(menuSlot)) {
            return;
        }
        Slot slot = this.f_38839_.get(menuSlot);
        ItemStack held = slot.m_7993_();
        // Empty slots and full stacks are skipped; the form comes from the held item, so the
        // pulled item matches it.
        if (held.m_41619_() || held.m_41613_() >= held.m_41741_()) {
            return;
        }

        Optional<StashForm> form = StashCatalogue.get().formOf(held);
        if (form.isEmpty()) {
            return;
        }

        ItemStack taken = VaultStash.extract(shown, form.get(), 1, false);
        if (taken.m_41619_()) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.EMPTY));
            return;
        }

        this.logWithdrawal(taker, shown, form.get(), 1);

        // The held stack grows by one in place and the slot is marked changed; the extracted item
        // itself is not placed.
        held.m_41769_(1);
        slot.m_6654_();
    }

    private void putCursor(PlayerStash shown, int amount) {
        ItemStack cursor = this.m_142621_();
        if (cursor.m_41619_()) {
            return;
        }

        // Non-materials are refused before the stash is touched; the stack putFromCursor returns
        // becomes the new cursor.
        if (!StashCatalogue.get().isMaterial(cursor)) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NOT_A_MATERIAL));
            return;
        }

        this.m_142503_(VaultStash.putFromCursor(shown, cursor, amount));
    }

    /** Stores up to {@code cap} items from a player slot. */
    private void putFromSlot(PlayerStash shown, int menuSlot, int cap) {
        if (!isPlayerSlot(menuSlot)) {
            return;
        }
        Slot slot = this.f_38839_.get(menuSlot);
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            return;
        }

        if (!StashCatalogue.get().isMaterial(inSlot)) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NOT_A_MATERIAL));
            return;
        }

        // A capped copy is offered so the slot shrinks only by what the stash accepted: with 40 in
        // the slot and cap 1, one is offered; with no cap all 40 are offered, and if 30 fit, 10
        // stay.
        ItemStack offered = inSlot.m_41777_();
        offered.m_41764_(Math.min(cap, inSlot.m_41613_()));
        int taken = offered.m_41613_() - VaultStash.insert(shown, offered, false).m_41613_();
        if (taken <= 0) {
            return;
        }

        inSlot.m_41774_(taken);
        // An emptied stack is replaced with the empty-stack constant.
        slot.m_5852_(inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot);
    }

    /** Applies a look the owner has unlocked and remembers it in the owner's stash. */
    private void pickLook(ServerPlayer actor, StashLooks.Kind kind, String key) {
        PlayerStash ownerStash = this.ownStash;
        // Looks are remembered in ownStash, the actor's own stash, so the actor must own the crate
        // as well as have a stash.
        if (!this.crate.isOwner(actor) || ownerStash == null) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.NOT_CRATE_OWNER));
            return;
        }

        // The key must exist, and ownership is checked on the look that findOrDefault returns for
        // it.
        if (!StashLooks.exists(kind, key) || !StashLooks.owns(actor, kind, StashLooks.findOrDefault(kind, key))) {
            this.pendingEvents.add(VaultStashView.Event.refused(VaultStashView.Refusal.LOOK_LOCKED));
            return;
        }

        // The kind not picked keeps the crate's current look
        String model = kind == StashLooks.Kind.MODEL ? key : this.crate.getLook(StashLooks.Kind.MODEL);
        String particles = kind == StashLooks.Kind.PARTICLES ? key : this.crate.getLook(StashLooks.Kind.PARTICLES);
        this.crate.applyLooks(model, particles);
        // The looks are read back from the crate after applying, so what is remembered is what the
        // crate now holds.
        ownerStash.rememberPickedLooks(this.crate.getLook(StashLooks.Kind.MODEL), this.crate.getLook(StashLooks.Kind.PARTICLES));
        this.pendingEvents.add(VaultStashView.Event.lookApplied(key));
    }

    @Override
    @Nonnull
    // Shift-clicking a material stores it; anything else moves between inventory and hotbar
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        // Only player slots accept shift-clicks; any other index returns the empty stack.
        if (!isPlayerSlot(index)) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack source = slot.m_7993_();
        // Materials go into the shown stash, and the slot gets the stack insert returns. With
        // stash null and the level's m_5776_ true, the slot is emptied; with stash null otherwise,
        // nothing changes. Either way the empty stack is returned.
        if (VaultStash.worksIn(player.f_19853_) && StashCatalogue.get().isMaterial(source)) {
            PlayerStash shown = this.stash;
            if (shown != null) {
                slot.m_5852_(VaultStash.insert(shown, source, false));
            } else if (player.f_19853_.m_5776_()) {
                slot.m_5852_(ItemStack.f_41583_);
            }
            return ItemStack.f_41583_;
        }

        ItemStack previous = source.m_41777_();
        // Main-inventory slots (0 to 26) move into the hotbar range 27 to 35, and hotbar slots
        // back into 0 to 26.
        boolean moved = index < MAIN_INVENTORY_SLOT_COUNT
                ? this.m_38903_(source, MAIN_INVENTORY_SLOT_COUNT, PLAYER_SLOT_COUNT, false)
                : this.m_38903_(source, 0, MAIN_INVENTORY_SLOT_COUNT, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }

        // An emptied source is set to the empty stack, a partly moved one is marked changed, and
        // the copy taken before the move is returned.
        if (source.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        return previous;
    }

}

/*
 * Runs the server and client sides of the skill altar menu, where a player saves, edits, pastes,
 * loads and shares skill builds. On the server, handleAction checks each request against
 * cooldowns, changes the player's stored builds through PlayerSkillBuildsData, and records the
 * outcome in dirty flags plus one pending event. The m_38946_ override later sends a single
 * ClientboundSkillAltarMessage when anything is dirty, then clears that state. On the client, View
 * holds the last state received and queues its events for the screen to poll. Share cooldowns are
 * kept in a static map keyed by player UUID, shared by every instance.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.SkillAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSkillAltarMessage;
import selnenor.vault.network.message.ServerboundSkillAltarMessage;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.builds.SkillBuildCatalogue;
import selnenor.vault.skill.builds.SkillBuildIcon;
import selnenor.vault.skill.builds.SkillBuildPlanner;
import selnenor.vault.skill.builds.SkillBuildReport;
import selnenor.vault.skill.builds.SkillBuildShareString;
import selnenor.vault.world.data.PlayerSkillBuildsData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SkillAltarContainer extends AbstractContainerMenu {

    /**
     * 200 ticks; the refusal message turns the remaining ticks into seconds by dividing by 20.
     */
    public static final int SHARE_COOLDOWN_TICKS = 20 * 10;

    /**
     * Squared limit, so the check in m_6875_ allows at most 8 blocks from the altar's centre.
     */
    private static final double MAX_USE_DISTANCE_SQR = 64.0D;
    private static final int LIST_CHANGE_COOLDOWN_TICKS = 4;
    private static final int LOAD_COOLDOWN_TICKS = 10;
    private static final int WALLET_CHECK_INTERVAL_TICKS = 20;
    /**
     * Half of Long.MIN_VALUE so that now - NEVER cannot overflow: with now = 0 it gives about
     * 4.6e18, so the first action always passes its cooldown.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;

    /** Shared across containers, so the cooldown survives reopening the altar. */
    private static final Map<UUID, Long> LAST_SHARE_TICK_BY_PLAYER = new HashMap<>();

    private final BlockPos pos;
    private final Player player;
    private final View view = new View();

    /**
     * "current" stands for the player's live picks rather than a saved build; it is the fallback
     * whenever a selection is deleted or can no longer be found.
     */
    private String selectedBuildId = "current";

    /**
     * When false, the outgoing message carries null for the build list and View keeps its previous
     * list, so the list is resent only after it changes.
     */
    private boolean buildsDirty = true;
    private boolean stateDirty = true;
    /**
     * Only one event is held; a later refuse or listChanged before the next send replaces an
     * earlier one, and sending resets it to NONE.
     */
    private ClientboundSkillAltarMessage.Event pendingEvent = ClientboundSkillAltarMessage.Event.NONE;

    private long lastListChangeTick = NEVER;
    private long lastLoadTick = NEVER;
    /**
     * Starts at zero and is compared with the planner's fingerprint only on ticks that are a
     * multiple of WALLET_CHECK_INTERVAL_TICKS.
     */
    private int walletFingerprint;

    public SkillAltarContainer(int windowId, Inventory playerInventory, BlockPos pos) {
        super(ModContainers.SKILL_ALTAR_CONTAINER, windowId);
        this.pos = pos;
        this.player = playerInventory.f_35978_;
        // Only the server-side instance touches the altar's floating icons; the client instance
        // just reads View.
        if (this.player instanceof ServerPlayer serverPlayer) {
            refreshFloatingIcons(serverPlayer);
        }
    }

    public BlockPos getPos() {
        return this.pos;
    }

    /** Client-side read model. */
    public View getView() {
        return this.view;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid only while the block at pos is still a skill altar and the player is within range
        // of its centre; each coordinate gets +0.5 to aim at the block's middle.
        return player.f_19853_.m_8055_(this.pos).m_60713_(ModBlocks.SKILL_ALTAR)
                && player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5,
                        this.pos.m_123343_() + 0.5) <= MAX_USE_DISTANCE_SQR;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no slots, so shift-moving never transfers anything.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_38946_() {
        // Each call first folds in wallet changes, so points earned while the altar is open mark
        // the state dirty before the send check runs.
        super.m_38946_();
        if (this.player instanceof ServerPlayer serverPlayer) {
            noticeWalletChanges(serverPlayer);
            sendStateIfChanged(serverPlayer);
        }
    }

    /**
     * The player can earn points at any time. An open altar is told about it here, instead of
     * having to be reopened.
     */
    private void noticeWalletChanges(ServerPlayer player) {
        // Checks only when game time is a multiple of 20, which limits how often the fingerprint
        // is computed.
        if (player.f_19853_.m_46467_() % WALLET_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        int fingerprint = SkillBuildPlanner.walletFingerprint(player);
        if (fingerprint != this.walletFingerprint) {
            this.walletFingerprint = fingerprint;
            this.stateDirty = true;
        }
    }

    public void handleAction(ServerPlayer player, ServerboundSkillAltarMessage.Action action,
                             String buildId, String text) {
        PlayerSkillBuildsData data = PlayerSkillBuildsData.get(player.f_8924_);
        UUID playerId = player.m_142081_();
        // Game time in ticks; every cooldown in this class is measured against it.
        long now = player.f_19853_.m_46467_();

        switch (action) {
            case SELECT -> {
                // Unknown ids are ignored without any event, so a stale client selection changes
                // nothing.
                if ("current".equals(buildId) || data.getBuild(playerId, buildId).isPresent()) {
                    this.selectedBuildId = buildId;
                    this.stateDirty = true;
                }
            }
            case SAVE_NEW -> {
                if (isListChangeAllowed(now)) {
                    saveNew(player, data);
                }
            }
            // The build keeps its place in the list; update applies withPicksOf(current), and the
            // REPLACED event is sent only if a build with that id was found.
            case REPLACE -> {
                if (isListChangeAllowed(now)) {
                    SkillBuild current = SkillBuildPlanner.currentBuild(player);
                    data.update(playerId, buildId, build -> build.withPicksOf(current))
                            .ifPresent(build -> listChanged(player, new ClientboundSkillAltarMessage.Event(
                                    ClientboundSkillAltarMessage.EventKind.REPLACED, build.id(), build.name(), 0)));
                }
            }
            case DELETE -> {
                // The cooldown check runs first, so a delete of a missing id still uses up the
                // list-change window.
                if (isListChangeAllowed(now) && data.delete(playerId, buildId)) {
                    if (this.selectedBuildId.equals(buildId)) {
                        this.selectedBuildId = "current";
                    }
                    listChanged(player, new ClientboundSkillAltarMessage.Event(
                            ClientboundSkillAltarMessage.EventKind.DELETED, buildId, "", 0));
                }
            }
            case RENAME -> {
                String name = SkillBuild.clipName(text);
                // The empty-name test comes before the cooldown, so a blank rename neither changes
                // anything nor uses up the window.
                if (!name.isEmpty() && isListChangeAllowed(now)) {
                    data.update(playerId, buildId, build -> build.withName(name))
                            .ifPresent(build -> listChanged(player, new ClientboundSkillAltarMessage.Event(
                                    ClientboundSkillAltarMessage.EventKind.RENAMED, build.id(), build.name(), 0)));
                }
            }
            case SET_ICON -> {
                SkillBuildIcon icon = parseIcon(text);
                // The icon is checked against the catalogue before the cooldown, so an unknown
                // icon is dropped without using up the window.
                if (SkillBuildCatalogue.isKnownIcon(icon) && isListChangeAllowed(now)) {
                    data.update(playerId, buildId, build -> build.withIcon(icon))
                            .ifPresent(build -> listChanged(player, new ClientboundSkillAltarMessage.Event(
                                    ClientboundSkillAltarMessage.EventKind.ICON_SET, build.id(), "", 0)));
                }
            }
            case PASTE -> {
                if (isListChangeAllowed(now)) {
                    paste(player, data, text);
                }
            }
            case LOAD_SKILLS, LOAD_GREED -> {
                // Loading has its own 10-tick cooldown, and the timestamp is taken even when the
                // build id does not exist.
                if (now - this.lastLoadTick >= LOAD_COOLDOWN_TICKS) {
                    this.lastLoadTick = now;
                    data.getBuild(playerId, buildId).ifPresent(
                            build -> load(player, build, action == ServerboundSkillAltarMessage.Action.LOAD_SKILLS));
                }
            }
            // Sharing is rate-limited by its own static per-player cooldown, not by the
            // list-change window.
            case SHARE -> share(player, data, buildId, now);
        }
    }

    /** Rate-limits changes to the build list. */
    private boolean isListChangeAllowed(long now) {
        // Example: last change at 100, a request at 103 gives 3 < 4 and is refused; at 104 it
        // passes.
        if (now - this.lastListChangeTick < LIST_CHANGE_COOLDOWN_TICKS) {
            return false;
        }
        // Passing records the time, so a check that passes starts a new window even if the action
        // then does nothing.
        this.lastListChangeTick = now;
        return true;
    }

    private void saveNew(ServerPlayer player, PlayerSkillBuildsData data) {
        UUID playerId = player.m_142081_();
        SkillBuild current = SkillBuildPlanner.currentBuild(player);
        if (current.isEmpty()) {
            refuse("Learn a skill first, then save it");
            return;
        }
        if (data.isFull(playerId)) {
            refuse("50 builds is the most. Delete one first.");
            return;
        }
        // Names already in use are handed to defaultName so the new build gets a name distinct
        // from them.
        List<String> takenNames = data.getBuilds(playerId).stream().map(SkillBuild::name).toList();
        SkillBuild named = current
                .withName(SkillBuildCatalogue.defaultName(current, takenNames))
                .withIcon(SkillBuildCatalogue.defaultIcon(current));

        // If add yields nothing, no selection change and no event happen.
        data.add(playerId, named).ifPresent(stored -> {
            this.selectedBuildId = stored.id();
            listChanged(player, new ClientboundSkillAltarMessage.Event(
                    ClientboundSkillAltarMessage.EventKind.SAVED, stored.id(), stored.name(), 0));
        });
    }

    private void paste(ServerPlayer player, PlayerSkillBuildsData data, String text) {
        UUID playerId = player.m_142081_();
        // The decoder's own error text is passed on to the client as the refusal reason.
        SkillBuildShareString.Decoded decoded = SkillBuildShareString.decode(text);
        if (!decoded.isValid()) {
            refuse(decoded.error());
            return;
        }
        // Sanitizing removes ids this server does not know; if nothing is left, the paste is
        // refused.
        SkillBuildCatalogue.Sanitized sanitized = SkillBuildCatalogue.sanitize(decoded.build());
        SkillBuild build = sanitized.build();

        if (build.isEmpty()) {
            refuse("Nothing in that build exists on this server");
            return;
        }
        if (data.isFull(playerId)) {
            refuse("50 builds is the most. Delete one first.");
            return;
        }
        List<String> takenNames = data.getBuilds(playerId).stream().map(SkillBuild::name).toList();
        // A blank pasted name gets a default name; otherwise uniqueName adjusts it against the
        // player's existing names.
        String name = build.name().isEmpty()
                ? SkillBuildCatalogue.defaultName(build, takenNames)
                : SkillBuildCatalogue.uniqueName(build.name(), takenNames);

        data.add(playerId, build.withName(name)).ifPresent(stored -> {
            this.selectedBuildId = stored.id();
            int leftOut = sanitized.droppedIds().size();
            // Example: one dropped id gives "1 old skill left out", three give "3 old skills left
            // out", none gives an empty note.
            String note = leftOut > 0 ? leftOut + " old " + (leftOut == 1 ? "skill" : "skills") + " left out" : "";
            listChanged(player, new ClientboundSkillAltarMessage.Event(
                    ClientboundSkillAltarMessage.EventKind.PASTED, stored.id(), note, leftOut));
        });
    }

    private void load(ServerPlayer player, SkillBuild build, boolean skills) {
        SkillBuildPlanner.Commit commit = skills
                ? SkillBuildPlanner.commitSkills(player, build)
                : SkillBuildPlanner.commitGreed(player, build);

        // On success the event carries commit.paid(); otherwise the planner's refusal text is
        // shown.
        if (commit.done()) {
            this.pendingEvent = new ClientboundSkillAltarMessage.Event(
                    skills ? ClientboundSkillAltarMessage.EventKind.LOADED_SKILLS
                            : ClientboundSkillAltarMessage.EventKind.LOADED_GREED,
                    build.id(), build.name(), commit.paid());
        } else {
            refuse(commit.refusal());
        }
        // Set in both cases so the client receives the player's state after the attempt.
        this.stateDirty = true;
    }

    private void share(ServerPlayer player, PlayerSkillBuildsData data, String buildId, long now) {
        // "current" is shared as a fresh build named "My build" with a default icon taken from the
        // live picks; other ids must exist in the player's saved data.
        Optional<SkillBuild> found = "current".equals(buildId)
                ? Optional.of(SkillBuildPlanner.currentBuild(player))
                        .map(current -> current.withName("My build")
                                .withIcon(SkillBuildCatalogue.defaultIcon(current)))
                : data.getBuild(player.m_142081_(), buildId);
        if (found.isEmpty()) {
            return;
        }

        if (player.m_9241_() == ChatVisiblity.HIDDEN) {
            refuse("Your chat is hidden");
            return;
        }
        Long lastShare = LAST_SHARE_TICK_BY_PLAYER.get(player.m_142081_());
        // Example: last share at 1000, now 1050 leaves 150 ticks, 150 / 20.0 = 7.5, rounded up to
        // "8s". A stored tick later than now fails the now >= lastShare test and does not block.
        if (lastShare != null && now >= lastShare && now - lastShare < SHARE_COOLDOWN_TICKS) {
            refuse("You can share again in " + (int) Math.ceil((SHARE_COOLDOWN_TICKS - (now - lastShare)) / 20.0)
                    + "s");
            return;
        }
        // Prunes entries that have expired or lie ahead of the current time, so the static map
        // only holds players still cooling down.
        LAST_SHARE_TICK_BY_PLAYER.values()
                .removeIf(tick -> now < tick || now - tick >= SHARE_COOLDOWN_TICKS);
        LAST_SHARE_TICK_BY_PLAYER.put(player.m_142081_(), now);

        // Passes the finished line with ChatType.CHAT and the sharer's UUID to the server's
        // m_6846_() object.
        player.f_8924_.m_6846_().m_11264_(shareLine(player, found.get()), ChatType.CHAT,
                player.m_142081_());
        // The SHARED event carries the requested id, which is "current" when the live build was
        // shared.
        this.pendingEvent = new ClientboundSkillAltarMessage.Event(
                ClientboundSkillAltarMessage.EventKind.SHARED, buildId, found.get().name(), 0);
        this.stateDirty = true;
    }

    /**
     * Builds the chat line that shares a build: a hover summary of its costs and picks,
     * and a click that copies its share string.
     */
    private static Component shareLine(ServerPlayer player, SkillBuild build) {
        // The build name is aqua; hovering shows its name, skill point and Greed Point costs and
        // pick counts, and clicking copies SkillBuildShareString.encode(build) to the clipboard.
        MutableComponent name = new TextComponent(build.name()).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        new TextComponent(build.name()).m_130940_(ChatFormatting.WHITE)
                                .m_7220_(new TextComponent("\n" + SkillBuildCatalogue.skillPointCost(build))
                                        .m_130940_(ChatFormatting.WHITE))
                                .m_7220_(new TextComponent(" skill points").m_130940_(ChatFormatting.GRAY))
                                .m_7220_(new TextComponent("\n" + SkillBuildCatalogue.greedPointCost(build))
                                        .m_130940_(ChatFormatting.WHITE))
                                .m_7220_(new TextComponent(" Greed Points").m_130940_(ChatFormatting.GRAY))
                                .m_7220_(new TextComponent("\n"
                                        + countText(build.abilities().size(), "ability", "abilities") + ", "
                                        + countText(build.talents().size(), "talent", "talents") + ", "
                                        + countText(build.greedNodeIds().size(), "greed node", "greed nodes"))
                                        .m_130940_(ChatFormatting.DARK_GRAY))
                                .m_7220_(new TextComponent("\nClick to copy the build")
                                        .m_130940_(ChatFormatting.GRAY))))
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD,
                        SkillBuildShareString.encode(build))));
        // Wraps the clickable name in green brackets after the fixed "Sharing skill build "
        // prefix.
        Component shared = new TextComponent("Sharing skill build ")
                .m_7220_(new TextComponent("[").m_130940_(ChatFormatting.GREEN))
                .m_7220_(name)
                .m_7220_(new TextComponent("]").m_130940_(ChatFormatting.GREEN));
        // Uses the "chat.type.text" key with the player's m_5446_() and the shared text, so the
        // line is laid out like a normal chat message.
        return new TranslatableComponent("chat.type.text", player.m_5446_(), shared);
    }

    private static String countText(int count, String one, String many) {
        // Example: (1, "talent", "talents") gives "1 talent"; 0 and 2 give "0 talents" and "2
        // talents".
        return count + " " + (count == 1 ? one : many);
    }

    private static SkillBuildIcon parseIcon(String text) {
        int split = text.indexOf(':');
        // A missing colon (-1) or a leading colon (0) gives NONE, which isKnownIcon then judges.
        if (split <= 0) {
            return SkillBuildIcon.NONE;
        }
        // Only the first colon splits, so "ab:x:y" gives kind code "ab" and id "x:y"; iconText
        // writes the same "code:id" form.
        return new SkillBuildIcon(SkillBuildIcon.Kind.ofShareCode(text.substring(0, split)),
                text.substring(split + 1));
    }

    public static String iconText(SkillBuildIcon icon) {
        return icon.kind().getShareCode() + ":" + icon.id();
    }

    private void refuse(String reason) {
        // The reason is sent in the event's name slot with an empty build id.
        this.pendingEvent = new ClientboundSkillAltarMessage.Event(
                ClientboundSkillAltarMessage.EventKind.REFUSED, "", reason, 0);
        this.stateDirty = true;
    }

    private void listChanged(ServerPlayer player, ClientboundSkillAltarMessage.Event event) {
        this.pendingEvent = event;
        this.buildsDirty = true;
        this.stateDirty = true;
        // Every list change also updates the altar's floating icons, since they are taken from the
        // saved builds.
        refreshFloatingIcons(player);
    }

    private void refreshFloatingIcons(ServerPlayer player) {
        // Only the altar's owner updates its icons; other players using the altar leave them
        // alone.
        if (player.f_19853_.m_7702_(this.pos) instanceof SkillAltarTileEntity altar
                && player.m_142081_().equals(altar.getOwnerId())) {
            // Takes up to 8 icons, skipping NONE, in the order the builds are stored.
            List<SkillBuildIcon> icons = PlayerSkillBuildsData.get(player.f_8924_)
                    .getBuilds(player.m_142081_()).stream()
                    .map(SkillBuild::icon)
                    .filter(icon -> !icon.isNone())
                    .limit(8L)
                    .toList();
            altar.setFloatingIcons(icons);
        }
    }

    private void sendStateIfChanged(ServerPlayer player) {
        if (!this.stateDirty) {
            return;
        }
        PlayerSkillBuildsData data = PlayerSkillBuildsData.get(player.f_8924_);
        // null tells the client to keep its current list.
        List<SkillBuild> builds = this.buildsDirty ? data.getBuilds(player.m_142081_()) : null;

        Optional<SkillBuild> selected = data.getBuild(player.m_142081_(), this.selectedBuildId);
        // A selected build that has been deleted, or the "current" sentinel if data holds no such
        // build, falls back to "current" and asks the planner for state with null.
        if (selected.isEmpty()) {
            this.selectedBuildId = "current";
        }
        SkillBuildPlanner.AltarState state = SkillBuildPlanner.altarState(player, selected.orElse(null));

        // Sent with this menu's f_38840_ id, together with the current picks, facts, report and
        // any pending event.
        ModNetwork.sendTo(new ClientboundSkillAltarMessage(this.f_38840_, builds, state.current(),
                state.facts(), state.report(), this.pendingEvent), player);
        // Cleared only after sending, so a change during this call stays in the message that was
        // just built.
        this.buildsDirty = false;
        this.stateDirty = false;
        this.pendingEvent = ClientboundSkillAltarMessage.Event.NONE;
    }

    /** Client-side read model. */
    public static final class View {

        private List<SkillBuild> builds = List.of();
        private SkillBuild current = new SkillBuild("current", "",
                SkillBuildIcon.NONE, List.of(), List.of(), List.of());
        private SkillBuildPlanner.PlayerFacts facts = SkillBuildPlanner.PlayerFacts.NONE;
        private SkillBuildReport report = SkillBuildReport.NONE;
        private final Deque<ClientboundSkillAltarMessage.Event> events = new ArrayDeque<>();
        private int revision;

        public void apply(List<SkillBuild> builds, SkillBuild current,
                          SkillBuildPlanner.PlayerFacts facts, SkillBuildReport report,
                          ClientboundSkillAltarMessage.Event event) {
            // null means the server left the list out, so the previous list stays; a non-null list
            // is copied.
            if (builds != null) {
                this.builds = List.copyOf(builds);
            }
            this.current = current;
            this.facts = facts;
            this.report = report;
            // NONE events are not queued, so pollEvent only returns real outcomes.
            if (event.kind() != ClientboundSkillAltarMessage.EventKind.NONE) {
                this.events.add(event);
            }
            // Rises with every applied message, so a screen can compare revisions to tell that new
            // state has arrived.
            this.revision++;
        }

        public List<SkillBuild> getBuilds() {
            return this.builds;
        }

        public SkillBuild getCurrent() {
            return this.current;
        }

        public SkillBuildPlanner.PlayerFacts getFacts() {
            return this.facts;
        }

        public SkillBuildReport getReport() {
            return this.report;
        }

        public int getRevision() {
            return this.revision;
        }

        public boolean hasReceivedState() {
            // False until the first message arrives, while the fields still hold their empty
            // defaults.
            return this.revision > 0;
        }

        public Optional<ClientboundSkillAltarMessage.Event> pollEvent() {
            // Events come out in arrival order; an empty Optional means none are waiting.
            return Optional.ofNullable(this.events.poll());
        }
    }
}

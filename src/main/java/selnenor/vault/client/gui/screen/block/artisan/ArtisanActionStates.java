/*
 * Builds and caches what the Artisan screen shows, rebuilding it from the station menu's stock and
 * the shown gear. The screen calls refresh every frame, and the rebuild runs only when the gear
 * changed, the stock map was replaced, the aimed line changed, or 250 ms passed. One rebuild fills
 * the per-action states, the Faceted craft rows, three material docks (plating/bronze, seal and
 * level-up), the seal and level-up checks, and the level-up preview. The tag, target and land-line
 * caches are filled lazily by the getters and hold until the gear changes, which clears them in
 * refresh.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.ArtisanActions;
import selnenor.vault.gear.modification.ArtisanLineTarget;
import selnenor.vault.gear.modification.FacetedOptions;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.GearModificationAction;
import selnenor.vault.gear.modification.GearSealing;
import selnenor.vault.gear.modification.UniqueLevelUp;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.stash.StationStash;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The station's snapshot, packaged for the Artisan actions screen.
 *
 * @see GearModificationAction
 */
final class ArtisanActionStates {

    static final String PLATING_KEY = "plating";
    static final String BRONZE_KEY = "bronze";
    static final String MARKS_KEY = "marks";
    static final String GOLD_KEY = "gold";
    static final String PAINITE_KEY = "painite";
    static final String SHARDS_KEY = "unique_shards";
    static final String SCRAP_KEY = "vault_scrap";
    private static final String SEAL_TARGETS_KEY = "seal";

    private static final String FACETED_KEY_PREFIX = "faceted:";
    /**
     * Rebuild period. For example, with checkedAtMs 900 a refresh at 1000 skips (100 < 250) and
     * one at 1200 rebuilds (300 ≥ 250).
     */
    private static final long REFRESH_MS = 250L;
    /** Joins a state key and its target in the targets cache key. */
    private static final String TARGET_SEPARATOR = "|";

    private final VaultArtisanStationContainer menu;
    private final ItemStack platingIcon = new ItemStack(ModItems.VAULT_PLATING);
    private final ItemStack bronzeIcon = new ItemStack(ModBlocks.VAULT_BRONZE);
    private final ItemStack markIcon = GearSealing.markStack();
    private final ItemStack goldIcon = GearSealing.goldStack();
    private final ItemStack painiteIcon = GearSealing.painiteStack();
    private final ItemStack shardIcon = UniqueLevelUp.shardStack();
    private final ItemStack scrapIcon = UniqueLevelUp.scrapStack();

    /**
     * The state for each button action, keyed by modification. It stays empty until the first
     * rebuild, and an empty map forces a rebuild.
     */
    private final Map<GearModification, ArtisanActionState> focusStates = new HashMap<>();
    private final Map<String, java.util.Set<VaultGearModifier.AffixType>> openTypesByTag = new HashMap<>();
    private final Map<String, List<Component>> landLinesByTag = new HashMap<>();
    /**
     * Keyed by a state key, or by key plus separator plus target, and also by the seal key. It is
     * cleared when the gear changes.
     */
    private final Map<String, ArtisanTargets> targetsByKey = new HashMap<>();

    private List<ArtisanCraftList.CraftRow> craftRows = List.of();
    private List<CanvasMaterialsDock.Entry> dockEntries = List.of();
    /** Seal-mode dock: the sealer's marks / gold / painite. */
    private List<CanvasMaterialsDock.Entry> sealDockEntries = List.of();
    private GearSealing.Check sealCheck = GearSealing.noGear();
    /** Vault Level page dock: the up-levels' shards and scrap. */
    private List<CanvasMaterialsDock.Entry> levelUpDockEntries = List.of();
    private UniqueLevelUp.Check levelUpCheck = UniqueLevelUp.noGear();
    /** The post-up-level display stats, memoized by level — rebuilt on change, not per tick. */
    private net.minecraft.world.item.ItemStack levelUpPreview = net.minecraft.world.item.ItemStack.f_41583_;
    /**
     * -1 means no level-up is allowed, so the preview is the empty stack.
     */
    private int levelUpPreviewLevel = -1;
    /**
     * A private copy of the last shown gear, used to detect changes.
     */
    private ItemStack gear = ItemStack.f_41583_;
    /**
     * Line keys the Reroll may aim at. They are recomputed only when the gear changes.
     */
    private List<String> aimableLines = List.of();
    /**
     * May name a line that is no longer aimable. The aimedLine() getter filters it out.
     */
    private @Nullable String aimedLine;
    private boolean statesStale;
    /**
     * Compared by reference, so the stock counts as changed only when the menu hands back a
     * different map object.
     */
    private @Nullable Map<String, Integer> checkedStock;
    private long checkedAtMs = Long.MIN_VALUE;

    ArtisanActionStates(VaultArtisanStationContainer menu) {
        this.menu = menu;
    }

    void refresh(ItemStack shownGear, long now) {
        Map<String, Integer> stock = this.menu.getStock();
        // Skips the rebuild only when the gear matches, the stock map is the same object and the
        // last check is under 250 ms old. A pending aim change or a state map that was never built
        // forces a rebuild anyway.
        boolean same = ItemStack.m_41728_(shownGear, this.gear)
                && stock == this.checkedStock && now - this.checkedAtMs < REFRESH_MS;
        if (same && !this.statesStale && !this.focusStates.isEmpty()) {
            return;
        }
        this.statesStale = false;
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // The caches depend only on the gear, so they survive rebuilds caused by the timer or by a
        // stock change.
        boolean gearChanged = !ItemStack.m_41728_(shownGear, this.gear);
        if (gearChanged) {
            this.openTypesByTag.clear();
            this.landLinesByTag.clear();
            this.targetsByKey.clear();
        }
        // Copied so that later edits to the shown stack can't make the next comparison match a
        // gear that has changed.
        this.gear = shownGear.m_41777_();
        if (gearChanged) {
            this.aimableLines = this.gear.m_41619_() || !VaultGearData.hasData(this.gear)
                    ? List.of()
                    : VaultGearModifierHelper.rerollableLineKeys(this.gear);
        }
        this.checkedStock = stock;
        this.checkedAtMs = now;
        // One stock view is shared by every check in this rebuild, so all the states see the same
        // counts.
        GearModificationAction.Stock stockView = this.menu.stockView();

        this.focusStates.clear();
        for (ArtisanActions.Action action : ArtisanActions.buttons()) {
            // Line-aiming actions check their material against the aimed line, or else the first
            // aimable line. The target, however, stays null until a line is really aimed and still
            // aimable.
            var material = action.material(action.aimsAtLine() ? lineToCheck() : "");
            String target = action.aimsAtLine() ? this.aimedLine() : null;
            this.focusStates.put(action.modification(),
                    this.state(player, action.id(), action.modification(), material, target, stockView, null));
        }
        List<ArtisanCraftList.CraftRow> rows = new ArrayList<>();
        ArtisanActions.Action faceted = ArtisanActions.faceted();
        for (FacetedOptions.Tag tag : FacetedOptions.tagsFor(this.gear)) {
            Component blockReason = FacetedOptions.blockReason(this.gear, tag.key()).orElse(null);
            // Each Faceted tag gets its own state key ("faceted:" plus the tag) and carries the
            // tag as its target, so targets() caches each tag separately.
            ArtisanActionState state = this.state(player, FACETED_KEY_PREFIX + tag.key(),
                    faceted.modification(), tag.focus(), tag.key(), stockView, blockReason);
            rows.add(new ArtisanCraftList.CraftRow(tag.key(), tag.type(), tag.name(), state));
        }
        this.craftRows = rows;
        this.dockEntries = this.buildDockEntries(player, stockView);
        this.sealCheck = GearSealing.check(player, this.gear, stockView);
        long marks = this.sealCheck.marksHave();
        long gold = this.sealCheck.goldHave();
        long painite = this.sealCheck.painiteHave();
        java.util.List<Component> markLines = List.of(CanvasMaterialsDock.stashSourceLine(player, this.markIcon, marks));
        java.util.List<Component> painiteLines = List.of(CanvasMaterialsDock.stashSourceLine(player, this.painiteIcon, painite));
        java.util.List<Component> coinLines = List.of(CanvasMaterialsDock.coinsSourceLine());
        // Gold shows the coins source line, while marks and painite show their stash counts.
        this.sealDockEntries = List.of(
                new CanvasMaterialsDock.Entry(MARKS_KEY, this.markIcon, marks, markLines),
                new CanvasMaterialsDock.Entry(GOLD_KEY, this.goldIcon, gold, coinLines),
                new CanvasMaterialsDock.Entry(PAINITE_KEY, this.painiteIcon, painite, painiteLines));
        this.refreshLevelUp(player, stockView, gearChanged);
    }

    /** The Vault Level page: cost check, shard/scrap dock, and the memoized preview stats. */
    private void refreshLevelUp(net.minecraft.world.entity.player.Player player,
                                GearModificationAction.Stock stockView, boolean gearChanged) {
        this.levelUpCheck = UniqueLevelUp.check(player, this.gear, stockView);
        long shards = this.levelUpCheck.shardsHave();
        long scrap = this.levelUpCheck.scrapHave();
        this.levelUpDockEntries = List.of(
                new CanvasMaterialsDock.Entry(SHARDS_KEY, this.shardIcon, shards,
                        List.of(CanvasMaterialsDock.stashSourceLine(player, this.shardIcon, shards))),
                new CanvasMaterialsDock.Entry(SCRAP_KEY, this.scrapIcon, scrap,
                        List.of(CanvasMaterialsDock.stashSourceLine(player, this.scrapIcon, scrap))));
        // A disallowed level-up maps to -1, so going from allowed to not allowed also resets the
        // preview.
        int toLevel = this.levelUpCheck.allowed() ? this.levelUpCheck.toLevel() : -1;
        // The preview is costly to build, so it is rebuilt only when the gear or the target level
        // changes, not on every rebuild.
        if (gearChanged || toLevel != this.levelUpPreviewLevel) {
            this.levelUpPreviewLevel = toLevel;
            this.levelUpPreview = toLevel < 0
                    ? net.minecraft.world.item.ItemStack.f_41583_
                    : UniqueLevelUp.preview(this.gear, toLevel);
        }
    }

    private ArtisanActionState state(
        net.minecraft.world.entity.player.Player player,
        String key,
        GearModification modification,
        ItemStack material,
        @Nullable String target,
        GearModificationAction.Stock stockView,
        @Nullable Component blockReason
    ) {
        GearModificationAction.Check check = GearModificationAction.check(player, this.gear, material, stockView);
        // Stash count of the focus alone.
        long stash = StationStash.available(player, ArtisanLineTarget.focusOnly(material));
        // A caller's block reason, shown in red, replaces the check's own error only when the
        // check reports the operation as blocked. Otherwise the check's error stands, and it may
        // be null.
        var reason = check.blockedByOperation() && blockReason != null
                ? blockReason.m_6881_().m_130940_(net.minecraft.ChatFormatting.RED)
                : check.error();
        return new ArtisanActionState(
                key,
                modification,
                material,
                target,
                check.focusHave(),
                stash,
                check.usable(),
                reason,
                check.blockedByOperation() || this.gear.m_41619_(),
                check.potentialUse(),
                check.refillsPotential(),
                check.cost().costPlating(),
                check.cost().costBronze(),
                check.enoughPotential(),
                check.enoughPlating(),
                check.enoughBronze(),
                modification.getDescription(material)
        );
    }

    private java.util.List<CanvasMaterialsDock.Entry> buildDockEntries(
            net.minecraft.world.entity.player.Player player, GearModificationAction.Stock stock) {
        long platingHave = stock.count(this.platingIcon);
        // Bronze uses the stock's bronze value rather than a plain item count, and its dock line
        // points to the coins source instead of the stash.
        long bronzeHave = stock.bronzeValue();
        java.util.List<Component> platingLines = java.util.List.of(
                CanvasMaterialsDock.stashSourceLine(player, this.platingIcon, platingHave));
        java.util.List<Component> bronzeLines = java.util.List.of(CanvasMaterialsDock.coinsSourceLine());
        return java.util.List.of(
                new CanvasMaterialsDock.Entry(PLATING_KEY, this.platingIcon, platingHave, platingLines),
                new CanvasMaterialsDock.Entry(BRONZE_KEY,  this.bronzeIcon,  bronzeHave,  bronzeLines));
    }

    /** Stores the line the Reroll aims at; a change marks the states stale. */
    void aimAt(@Nullable String lineKey) {
        // Re-aiming the same line, including null to null, is a no-op and does not force a
        // rebuild.
        if (Objects.equals(lineKey, this.aimedLine)) {
            return;
        }
        this.aimedLine = lineKey;
        // Forces the next refresh to rebuild even inside the 250 ms window, so the titles and
        // targets follow the new aim at once.
        this.statesStale = true;
    }

    @Nullable String aimedLine() {
        // Returns null when the stored line is not on the current gear's aimable list, for example
        // after the gear was swapped.
        return this.aimedLine != null && this.aimableLines.contains(this.aimedLine) ? this.aimedLine : null;
    }

    /** Whether the line can be aimed at by the Reroll. */
    boolean canAimAt(String lineKey) {
        return this.aimableLines.contains(lineKey);
    }

    /** The line a state check uses when nothing is aimed: the first aimable line. */
    private String lineToCheck() {
        String aimed = this.aimedLine();
        if (aimed != null) {
            return aimed;
        }
        // An empty string when the gear has no aimable lines, for example empty or dataless gear.
        return this.aimableLines.isEmpty() ? "" : this.aimableLines.get(0);
    }

    /** Throws when no state was built for the modification. */
    ArtisanActionState focus(GearModification modification) {
        ArtisanActionState state = this.focusStates.get(modification);
        if (state == null) {
            // States exist only for ArtisanActions.buttons() and only after a successful rebuild.
            // Asking earlier, or for another modification, throws.
            throw new IllegalStateException("No Artisan action for " + modification.getRegistryName());
        }
        return state;
    }

    List<ArtisanCraftList.CraftRow> craftRows() {
        return this.craftRows;
    }

    List<CanvasMaterialsDock.Entry> dockEntries() {
        return this.dockEntries;
    }

    List<CanvasMaterialsDock.Entry> sealDockEntries() {
        return this.sealDockEntries;
    }

    GearSealing.Check sealCheck() {
        return this.sealCheck;
    }

    UniqueLevelUp.Check levelUpCheck() {
        return this.levelUpCheck;
    }

    List<CanvasMaterialsDock.Entry> levelUpDockEntries() {
        return this.levelUpDockEntries;
    }

    net.minecraft.world.item.ItemStack levelUpPreview() {
        return this.levelUpPreview;
    }

    /** The sealer's targets, cached against the gear. */
    ArtisanTargets sealTargets() {
        // Stored in the same map as the action targets under a fixed key, so it is dropped on a
        // gear change as well.
        return this.targetsByKey.computeIfAbsent(SEAL_TARGETS_KEY,
                key -> ArtisanTargets.of(ModGearModifications.SEAL_GEAR, this.gear, java.util.Set.of(), null));
    }

    /** Free slots of the given type on the gear. */
    int freeSlots(VaultGearModifier.AffixType type) {
        return FacetedOptions.freeSlots(this.gear, type);
    }

    /** The type buckets the tag can land in on the gear. Cached until the gear changes. */
    java.util.Set<VaultGearModifier.AffixType> facetedOpenTypes(String tag) {
        return this.openTypesByTag.computeIfAbsent(tag, key -> {
            // An EnumSet, so each type appears once however many landings share it.
            java.util.Set<VaultGearModifier.AffixType> types =
                    java.util.EnumSet.noneOf(VaultGearModifier.AffixType.class);
            FacetedOptions.landings(this.gear, key).forEach(landing -> types.add(landing.type()));
            return types;
        });
    }

    /** The action's target facts, cached per key and target against the gear. */
    ArtisanTargets targets(ArtisanActionState state) {
        // A line-aiming state and a Faceted state each include the target, such as "faceted:t|t",
        // so every aimed line or tag caches its own targets.
        String cacheKey = state.target() == null
                ? state.key()
                : state.key() + TARGET_SEPARATOR + state.target();
        return this.targetsByKey.computeIfAbsent(cacheKey, key -> {
            // A non-null target means a Faceted tag unless the modification aims at a line, in
            // which case the target is a line key and is passed through instead.
            boolean faceted = state.target() != null && !state.modification().aimsAtLine();
            java.util.Set<VaultGearModifier.AffixType> openTypes =
                    faceted ? this.facetedOpenTypes(state.target()) : java.util.Set.of();
            return ArtisanTargets.of(state.modification(), this.gear, openTypes,
                    state.modification().aimsAtLine() ? state.target() : null);
        });
    }

    /** Land lines for the tooltip, cached against the gear. */
    List<Component> landLines(String tag) {
        return this.landLinesByTag.computeIfAbsent(tag, key -> FacetedOptions.landLines(this.gear, key));
    }
}

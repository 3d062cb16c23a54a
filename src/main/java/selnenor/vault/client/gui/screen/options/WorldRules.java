/*
 * Holds a client-side copy of the vault gamerules and turns it into the rows of the World Rules
 * options menu. load() fills a new copy in one of two ways: straight from the integrated server's
 * GameRules through readFrom, or by sending a rules request and parking the copy in awaitingServer
 * until receiveFromServer copies the answer in. entries() builds toggle, cycle and slider rows
 * whose getters and setters read and write this copy's fields. Each wrapped setter then calls
 * sendToServer, which pushes every rule in one update message, but only once the copy is loaded
 * and while canEdit() holds.
 */
package selnenor.vault.client.gui.screen.options;

import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.SliderEntry;
import selnenor.vault.client.gui.screen.options.entry.ToggleEntry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultRulesRequestMessage;
import selnenor.vault.network.message.VaultRulesUpdateMessage;
import selnenor.vault.world.EnumGameRuleValue;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultDeathRestore;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The editable copy of the world's rules.
 *
 * <p>Reading: with an integrated server the rules are read right from it; otherwise they are
 * requested from the connected server and the copy stays {@link #isLoaded() not loaded} until
 * the answer arrives.
 *
 * <p>Writing: each change is sent to the server at once, as long as the copy is loaded and the
 * player may edit the rules.
 */
public final class WorldRules {

    /**
     * Upper bound, in minutes, of the vault timer slider, whose lower bound 0 means no limit.
     */
    private static final int TIMER_MAX_MINUTES = 120;
    /**
     * Bounds of the max team size slider only; a value read from the server is stored without
     * being clamped to them.
     */
    private static final int TEAM_SIZE_MIN = 2;
    private static final int TEAM_SIZE_MAX = 16;
    /**
     * Used twice: as the fallback level lock when configs are missing, and as the smallest upper
     * bound the level lock slider may have.
     */
    private static final int LEVEL_LOCK_SLIDER_MIN_MAX = 100;

    /** The copy waiting for the server's answer to a rules request. */
    @Nullable
    private static WorldRules awaitingServer;

    /**
     * False until readFrom or receiveFromServer has written every field. Until then the values
     * below are placeholders that rows may show but sendToServer never sends.
     */
    private boolean loaded;

    /**
     * These initial values only matter before loading, because a loaded copy has all of them
     * overwritten.
     */
    private boolean joinRequireParty = true;
    /**
     * Minutes, matching the timer slider's 0 to 120 range and its "min" label.
     */
    private int vaultTimer = 25;
    private boolean allowWaypoints = false;
    private VaultMode mode = VaultMode.NORMAL;
    private VaultLoot loot = VaultLoot.NORMAL;
    private VaultExperience experience = VaultExperience.NORMAL;
    private VaultCrystalMode crystalMode = VaultCrystalMode.NORMAL;
    private boolean allowMentorBrew = true;
    private boolean allowKnowledgeBrew = true;
    private boolean boostPenalty = false;
    /**
     * Evaluated per instance at construction, so it uses the configured max level if ModConfigs
     * has loaded by the time load() runs.
     */
    private int levelLock = defaultLevelLock();
    private VaultPartyExpSharing partyExpSharing = VaultPartyExpSharing.DISABLED;
    private VaultCrystalRecipeScaling crystalRecipeScaling = VaultCrystalRecipeScaling.NORMAL;
    private SpectatorMode spectatorMode = SpectatorMode.PLAYER;
    private boolean spectatorPartyOnly = false;
    private boolean partyMapSharing = false;
    private boolean locker = true;
    private boolean vaultDollAI = true;
    private boolean preloadTemplates = false;
    private int teamMaxSize = 8;
    private VaultDeathRestore deathRestore = VaultDeathRestore.DEATH;
    private boolean researchLock = true;
    private boolean noResearchTeamPenalty = false;
    private boolean levelSyncEnabled = true;
    private int levelSyncPenalty = 0;

    /**
     * Private so that copies come only from load(), which decides how each one is filled.
     */
    private WorldRules() {
    }

    /**
     * Take the current rules once. On an integrated server straight from it; when connected to a
     * remote server they are requested, and the copy is not loaded until the answer comes.
     */
    public static WorldRules load() {
        // There are three outcomes. An integrated server gives a loaded copy at once, a connection
        // gives a copy loaded later, and with neither the copy stays not loaded and so never sends
        // anything.
        WorldRules rules = new WorldRules();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With an integrated server the rules are read in the same process, so no request and no
        // pending copy is needed.
        if (server != null) {
            // The GameRules returned by m_129900_ are read field by field into this copy, which
            // marks it loaded.
            rules.readFrom(server.m_129900_());
        } else if (Minecraft.m_91087_().m_91403_() != null) {
            // Parked before the request goes out, so an answer cannot arrive with no copy waiting
            // for it.
            awaitingServer = rules;
            ModNetwork.CHANNEL.sendToServer(new VaultRulesRequestMessage());
        }

        // Returned even when not loaded. Rows built from it read the fields live, so they show the
        // server's values once the answer fills them.
        return rules;
    }

    /**
     * If the player may edit the world's rules: always in singleplayer, otherwise with permission
     * level 2.
     */
    public static boolean canEdit() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player there is no one to edit, and returning false here also stops
        // sendToServer from sending.
        if (minecraft.f_91074_ == null) {
            return false;
        }
        return minecraft.m_91091_() || minecraft.f_91074_.m_20310_(2);
    }

    /** If the rules have been read from the server yet. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Copies each vault rule from the given GameRules: boolean rules through m_46207_, integer
     * rules through m_46215_, and enum rules through m_46170_(...).get().
     */
    private void readFrom(GameRules gameRules) {
        this.joinRequireParty = gameRules.m_46207_(ModGameRules.JOIN_REQUIRE_PARTY);
        this.vaultTimer = gameRules.m_46215_(ModGameRules.VAULT_TIMER);
        this.allowWaypoints = gameRules.m_46207_(ModGameRules.ALLOW_WAYPOINTS);
        this.mode = gameRules.m_46170_(ModGameRules.MODE).get();
        this.loot = gameRules.m_46170_(ModGameRules.LOOT).get();
        this.experience = gameRules.m_46170_(ModGameRules.EXPERIENCE).get();
        this.crystalMode = gameRules.m_46170_(ModGameRules.CRYSTAL_MODE).get();
        this.allowMentorBrew = gameRules.m_46207_(ModGameRules.ALLOW_MENTOR_BREW);
        this.allowKnowledgeBrew = gameRules.m_46207_(ModGameRules.ALLOW_KNOWLEDGE_BREW);
        this.boostPenalty = gameRules.m_46207_(ModGameRules.BOOST_PENALTY);
        this.levelLock = gameRules.m_46215_(ModGameRules.LEVEL_LOCK);
        this.partyExpSharing = gameRules.m_46170_(ModGameRules.PARTY_EXP_SHARING).get();
        this.crystalRecipeScaling = gameRules.m_46170_(ModGameRules.CRYSTAL_RECIPE_SCALING).get();
        this.spectatorMode = gameRules.m_46170_(ModGameRules.SPECTATOR_MODE).get();
        this.spectatorPartyOnly = gameRules.m_46207_(ModGameRules.SPECTATOR_PARTY_ONLY);
        this.partyMapSharing = gameRules.m_46207_(ModGameRules.PARTY_MAP_SHARING);
        this.locker = gameRules.m_46207_(ModGameRules.LOCKER);
        this.vaultDollAI = gameRules.m_46207_(ModGameRules.VAULT_DOLL_AI);
        this.preloadTemplates = gameRules.m_46207_(ModGameRules.PRELOAD_TEMPLATES);
        this.teamMaxSize = gameRules.m_46215_(ModGameRules.TEAM_MAX_SIZE);
        // The same enum read as the others, but with explicit casts, first to the
        // EnumGameRuleValue holder and then to VaultDeathRestore.
        this.deathRestore = (VaultDeathRestore) ((EnumGameRuleValue) gameRules.m_46170_(ModGameRules.DEATH_RESTORE)).get();
        this.researchLock = gameRules.m_46207_(ModGameRules.RESEARCH_LOCK);
        this.noResearchTeamPenalty = gameRules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY);
        this.levelSyncEnabled = gameRules.m_46207_(ModGameRules.LEVEL_SYNC_ENABLED);
        this.levelSyncPenalty = gameRules.m_46215_(ModGameRules.LEVEL_SYNC_PENALTY);
        // Set last, after every field has been written.
        this.loaded = true;
    }

    /**
     * The server sent its gamerules: record them in the copy that asked for them, if any.
     */
    public static void receiveFromServer(
        boolean joinRequireParty,
        int vaultTimer,
        boolean allowWaypoints,
        VaultMode mode,
        VaultLoot loot,
        VaultExperience experience,
        VaultCrystalMode crystalMode,
        boolean allowMentorBrew,
        boolean allowKnowledgeBrew,
        boolean boostPenalty,
        int levelLock,
        VaultPartyExpSharing partyExpSharing,
        VaultCrystalRecipeScaling crystalRecipeScaling,
        SpectatorMode spectatorMode,
        boolean spectatorPartyOnly,
        boolean partyMapSharing,
        boolean locker,
        boolean vaultDollAI,
        boolean preloadTemplates,
        int teamMaxSize,
        VaultDeathRestore deathRestore,
        boolean researchLock,
        boolean noResearchTeamPenalty,
        boolean levelSyncEnabled,
        int levelSyncPenalty
    ) {
        // An answer that arrives with nothing pending, such as a repeated answer, is dropped.
        WorldRules rules = awaitingServer;
        if (rules == null) {
            return;
        }

        // Cleared first so that each request fills at most one copy, and a later answer cannot
        // overwrite edits already made in this one.
        awaitingServer = null;
        rules.joinRequireParty = joinRequireParty;
        rules.vaultTimer = vaultTimer;
        rules.allowWaypoints = allowWaypoints;
        rules.mode = mode;
        rules.loot = loot;
        rules.experience = experience;
        rules.crystalMode = crystalMode;
        rules.allowMentorBrew = allowMentorBrew;
        rules.allowKnowledgeBrew = allowKnowledgeBrew;
        rules.boostPenalty = boostPenalty;
        rules.levelLock = levelLock;
        rules.partyExpSharing = partyExpSharing;
        rules.crystalRecipeScaling = crystalRecipeScaling;
        rules.spectatorMode = spectatorMode;
        rules.spectatorPartyOnly = spectatorPartyOnly;
        rules.partyMapSharing = partyMapSharing;
        rules.locker = locker;
        rules.vaultDollAI = vaultDollAI;
        rules.preloadTemplates = preloadTemplates;
        rules.teamMaxSize = teamMaxSize;
        rules.deathRestore = deathRestore;
        rules.researchLock = researchLock;
        rules.noResearchTeamPenalty = noResearchTeamPenalty;
        rules.levelSyncEnabled = levelSyncEnabled;
        rules.levelSyncPenalty = levelSyncPenalty;
        // From here on, sendToServer accepts changes made to this copy.
        rules.loaded = true;
    }

    /**
     * Sends the full rule set rather than only the changed rule, so every edit carries this copy's
     * current value for all rules.
     */
    private void sendToServer() {
        // A not loaded copy never sends its defaults, which would overwrite the real rules.
        if (!loaded || !canEdit()) {
            return;
        }

        // Enums are sent as the results of their m_7912_() calls and the rest as raw values, in
        // the order the VaultRulesUpdateMessage constructor takes them.
        ModNetwork.CHANNEL.sendToServer(
            new VaultRulesUpdateMessage(
                joinRequireParty, vaultTimer, allowWaypoints, mode.m_7912_(), loot.m_7912_(), experience.m_7912_(),
                crystalMode.m_7912_(), allowMentorBrew, allowKnowledgeBrew, boostPenalty, levelLock, partyExpSharing.m_7912_(),
                crystalRecipeScaling.m_7912_(), spectatorMode.m_7912_(), spectatorPartyOnly, partyMapSharing, locker, vaultDollAI, preloadTemplates,
                teamMaxSize, deathRestore.m_7912_(), researchLock, noResearchTeamPenalty, levelSyncEnabled, levelSyncPenalty
            )
        );
    }

    /**
     * The configured max level, or 100 while {@code ModConfigs} is not loaded yet.
     */
    private static int defaultLevelLock() {
        // Example: if ModConfigs.LEVELS_META reports a max level of 150, this gives 150; before
        // the configs load it gives 100.
        return ModConfigs.LEVELS_META == null ? LEVEL_LOCK_SLIDER_MIN_MAX : ModConfigs.LEVELS_META.getMaxLevel();
    }

    /** Every rule as a row. */
    public List<OptionEntry> entries() {
        // Rows are added tab by tab, and within a tab grouped by section name; the list keeps that
        // order.
        List<OptionEntry> entries = new ArrayList<>();
        // The slider's top never drops below 100. A configured max of 150 gives a range of 0 to
        // 150, while a configured max of 50 still gives 0 to 100.
        int levelLockMax = Math.max(LEVEL_LOCK_SLIDER_MIN_MAX, defaultLevelLock());

        // Format example: 0 shows "No Limit", and 37.6 shows "38 min" because Math.round goes to
        // the nearest whole minute.
        entries.add(slider(
            "vaultTimer", WorldRulesTab.GENERAL, "Vault", "Vault Timer",
            "Time every player gets in their vaults. 0 gives everyone unlimited time.",
            () -> vaultTimer, v -> vaultTimer = v, 0, TIMER_MAX_MINUTES, 25,
            value -> value <= 0 ? "No Limit" : Math.round(value) + " min"
        ));
        // The row's default is recomputed here, so it follows the configured max level at the time
        // entries() runs rather than the field's initial value.
        entries.add(slider(
            "vaultLevelLock", WorldRulesTab.GENERAL, "Vault", "Level Lock",
            "Highest vault level anyone can reach.",
            () -> levelLock, v -> levelLock = v, 0, levelLockMax, defaultLevelLock(),
            OptionBindings::wholeNumber
        ));
        // Each Choice pairs an enum value with its label and, where given, a longer description;
        // the last argument is the row's default.
        entries.add(cycle(
            "vaultMode", WorldRulesTab.GENERAL, "Vault", "Vault Mode",
            "What happens when you die in a vault.",
            List.of(
                CycleEntry.Choice.of(VaultMode.CASUAL, "Casual",
                    "Dying keeps your items but the run gives no vault XP. Pets lose no hearts."),
                CycleEntry.Choice.of(VaultMode.NORMAL, "Normal",
                    "Dying puts your items in a spirit you buy back with vault gold."),
                CycleEntry.Choice.of(VaultMode.MIXED, "Mixed",
                    "Every player picks Casual, Normal or Hardcore at level 20."),
                CycleEntry.Choice.of(VaultMode.HARDCORE, "Hardcore",
                    "Dying voids all items and no spirit spawns."),
                CycleEntry.Choice.of(VaultMode.ROYALE, "Royale",
                    "Crafted crystals are always Royale.")
            ),
            () -> mode, m -> mode = m, VaultMode.NORMAL
        ));
        entries.add(cycle(
            "vaultDeathRestore", WorldRulesTab.GENERAL, "Vault", "Death Gives Back",
            "Which inventory a vault death gives back: through the spirit, or straight away for casual players.",
            List.of(
                CycleEntry.Choice.of(VaultDeathRestore.DEATH, "Death Inventory",
                    "What you had when you died."),
                CycleEntry.Choice.of(VaultDeathRestore.ENTRY, "Entry Inventory",
                    "What you had when you entered the vault.")
            ),
            () -> deathRestore, r -> deathRestore = r, VaultDeathRestore.DEATH
        ));
        // The multipliers appear only as label text; this class never computes with them.
        entries.add(cycle(
            "vaultLoot", WorldRulesTab.GENERAL, "Rewards", "Loot Amount",
            "Loot multiplier for vault chests.",
            List.of(
                CycleEntry.Choice.of(VaultLoot.LEGACY, "Scarce (0.5x)"),
                CycleEntry.Choice.of(VaultLoot.NORMAL, "Normal (1x)"),
                CycleEntry.Choice.of(VaultLoot.PLENTY, "Plenty (2x)"),
                CycleEntry.Choice.of(VaultLoot.EXTREME, "Extreme (3x)")
            ),
            () -> loot, l -> loot = l, VaultLoot.NORMAL
        ));
        entries.add(cycle(
            "vaultExperience", WorldRulesTab.GENERAL, "Rewards", "XP Amount",
            "XP multiplier for all vaults.",
            List.of(
                CycleEntry.Choice.of(VaultExperience.POOR, "Poor (0.1x)"),
                CycleEntry.Choice.of(VaultExperience.HALF, "Half (0.5x)"),
                CycleEntry.Choice.of(VaultExperience.NORMAL, "Normal (1x)"),
                CycleEntry.Choice.of(VaultExperience.DOUBLE, "Double (2x)"),
                CycleEntry.Choice.of(VaultExperience.TRIPLE, "Triple (3x)")
            ),
            () -> experience, e -> experience = e, VaultExperience.NORMAL
        ));

        // Crystal tab rows start here, both in the "Crystals" section.
        entries.add(cycle(
            "vaultCrystalMode", WorldRulesTab.CRYSTAL, "Crystals", "Crystal Cost",
            "What crafting a crystal costs.",
            List.of(
                CycleEntry.Choice.of(VaultCrystalMode.INFINITY, "Free",
                    "Crystals are free; greed crystals still cost vault materials."),
                CycleEntry.Choice.of(VaultCrystalMode.INFINITY_ALL, "All Free",
                    "All crystals are free, greed crystals too."),
                CycleEntry.Choice.of(VaultCrystalMode.HALF, "Half (0.5x)"),
                CycleEntry.Choice.of(VaultCrystalMode.NORMAL, "Normal (1x)"),
                CycleEntry.Choice.of(VaultCrystalMode.DOUBLE, "Double (2x)"),
                CycleEntry.Choice.of(VaultCrystalMode.GRINDY, "Grindy (5x)"),
                CycleEntry.Choice.of(VaultCrystalMode.EXTREME, "Extreme (10x)")
            ),
            () -> crystalMode, m -> crystalMode = m, VaultCrystalMode.NORMAL
        ));
        entries.add(cycle(
            "vaultCrystalRecipeScaling", WorldRulesTab.CRYSTAL, "Crystals", "Recipe Scaling",
            "How quickly the crystal recipe grows.",
            List.of(
                CycleEntry.Choice.of(VaultCrystalRecipeScaling.SLOW, "Slow (0.5x)"),
                CycleEntry.Choice.of(VaultCrystalRecipeScaling.NORMAL, "Normal (1x)"),
                CycleEntry.Choice.of(VaultCrystalRecipeScaling.FAST, "Fast (2x)"),
                CycleEntry.Choice.of(VaultCrystalRecipeScaling.EXTREME, "Extreme (5x)")
            ),
            () -> crystalRecipeScaling, s -> crystalRecipeScaling = s, VaultCrystalRecipeScaling.NORMAL
        ));

        // Boolean rules use toggle, which writes through on every flip.
        entries.add(toggle(
            "vaultJoinRequireParty", WorldRulesTab.COOP, "Party", "Vaults Require Party",
            "Players can only join vaults of people they share a party with.",
            () -> joinRequireParty, v -> joinRequireParty = v, true
        ));
        entries.add(cycle(
            "vaultPartyExpSharing", WorldRulesTab.COOP, "Party", "XP Sharing",
            "Party members share the highest, lowest or average XP earned.",
            List.of(
                CycleEntry.Choice.of(VaultPartyExpSharing.DISABLED, "Off"),
                CycleEntry.Choice.of(VaultPartyExpSharing.HIGHEST, "Highest"),
                CycleEntry.Choice.of(VaultPartyExpSharing.LOWEST, "Lowest"),
                CycleEntry.Choice.of(VaultPartyExpSharing.AVERAGE, "Average")
            ),
            () -> partyExpSharing, p -> partyExpSharing = p, VaultPartyExpSharing.DISABLED
        ));
        entries.add(toggle(
            "vaultPartyMapSharing", WorldRulesTab.COOP, "Party", "Map Sharing",
            "Rooms a party member finds show up on your vault map too.",
            () -> partyMapSharing, v -> partyMapSharing = v, true
        ));
        entries.add(toggle(
            "vaultBoostPenalty", WorldRulesTab.COOP, "Party", "Boost Penalty",
            "Players running lower level vaults gain no XP.",
            () -> boostPenalty, v -> boostPenalty = v, false
        ));
        // The team size is bounded to 2 to 16 by the slider alone, and the slider's default here
        // is 8.
        entries.add(slider(
            "vaultTeamMaxSize", WorldRulesTab.COOP, "Teams", "Max Team Size",
            "Most players in one team. Teams share what they picked when they were made: vault XP, research and transmogs.",
            () -> teamMaxSize, s -> teamMaxSize = s, TEAM_SIZE_MIN, TEAM_SIZE_MAX, 8,
            OptionBindings::wholeNumber
        ));

        entries.add(cycle(
            "vaultSpectatorMode", WorldRulesTab.SPECTATOR, "Spectating", "Spectator Mode",
            "How players can watch a vault.",
            List.of(
                CycleEntry.Choice.of(SpectatorMode.OFF, "Off"),
                CycleEntry.Choice.of(SpectatorMode.PLAYER, "Follow Players"),
                CycleEntry.Choice.of(SpectatorMode.FREEROAM, "Free Roam")
            ),
            () -> spectatorMode, m -> spectatorMode = m, SpectatorMode.PLAYER
        ));
        entries.add(toggle(
            "vaultSpectatePartyOnly", WorldRulesTab.SPECTATOR, "Spectating", "Party Members Only",
            "Players can only spectate their party.",
            () -> spectatorPartyOnly, v -> spectatorPartyOnly = v, false
        ).wasCalled("Spectate Party Only"));

        // Descriptions hold the player-facing explanation of each rule; this class only passes
        // them on to the entries.
        entries.add(toggle(
            "vaultResearchLock", WorldRulesTab.MISC, "Research", "Mod Research",
            "Mods have to be researched before players can use them. Off: every mod is unlocked for everyone, "
                + "and turning it back on brings back what each player had researched.",
            () -> researchLock, v -> researchLock = v, true
        ));
        entries.add(toggle(
            "vaultAllowKnowledgeBrew", WorldRulesTab.MISC, "Brews", "Knowledge Brew",
            "Knowledge Brews give the drinker the research of the player who made it.",
            () -> allowKnowledgeBrew, v -> allowKnowledgeBrew = v, true
        ));
        entries.add(toggle(
            "vaultAllowMentoring", WorldRulesTab.MISC, "Brews", "Mentor Brew",
            "A level 100 player can brew one for a level 0 friend, who becomes level 100.",
            () -> allowMentorBrew, v -> allowMentorBrew = v, true
        ));
        entries.add(toggle(
            "vaultLocker", WorldRulesTab.MISC, "Other", "Spirit Locker Debt",
            "Players can get their spirit back by going into debt.",
            () -> locker, v -> locker = v, true
        ));
        entries.add(toggle(
            "vaultDollAI", WorldRulesTab.MISC, "Other", "Vault Doll AI",
            "Vault Dolls run away from players. Off: they stand still and take no damage.",
            () -> vaultDollAI, v -> vaultDollAI = v, true
        ));
        entries.add(toggle(
            "vaultAllowWaypoints", WorldRulesTab.MISC, "Other", "Waypoints in Vaults",
            "Players can set waypoints in vaults.",
            () -> allowWaypoints, v -> allowWaypoints = v, false
        ).wasCalled("Allow Waypoints"));
        entries.add(toggle(
            "vaultPreloadTemplates", WorldRulesTab.MISC, "Other", "Preload Templates",
            "Loads every vault template at start-up. Uses more RAM, removes the lag spike on the first vault. "
                + "Only for servers that know they need it.",
            () -> preloadTemplates, v -> preloadTemplates = v, false
        ));

        // Returns a fresh list on each call. Its rows hold lambdas over this instance, so they
        // edit this copy and not a newer one returned by a later load().
        return entries;
    }

    /** A toggle that sends each change to the server at once. */
    private ToggleEntry toggle(String id, WorldRulesTab tab, String section, String label, String description,
        BooleanSupplier getter, Consumer<Boolean> setter, boolean defaultValue) {
        // The setter runs before sendToServer so that the update message already carries the new
        // value.
        return new ToggleEntry(id, tab, section, label, description, getter, value -> {
            setter.accept(value);
            sendToServer();
        }, defaultValue);
    }

    /** A multi-choice button that writes straight through once a choice is picked. */
    private <T> CycleEntry<T> cycle(String id, WorldRulesTab tab, String section, String label, String description,
        List<CycleEntry.Choice<T>> choices, Supplier<T> getter, Consumer<T> setter, T defaultValue) {
        // Same write-then-send order as toggle, applied when a choice is picked.
        return new CycleEntry<>(id, tab, section, label, description, choices, getter, value -> {
            setter.accept(value);
            sendToServer();
        }, defaultValue);
    }

    /** A slider that sends its value once it is committed. */
    private SliderEntry slider(String id, WorldRulesTab tab, String section, String label, String description,
        Supplier<Integer> getter, Consumer<Integer> setter, int min, int max, int defaultValue,
        DoubleFunction<String> format) {
        // The slider works in doubles. Its getter unboxes the int, and its setter rounds to the
        // nearest int (24.6 becomes 25) and writes the field on each change. Sending happens only
        // through onCommit, not on each setter call.
        return new SliderEntry(id, tab, section, label, description, getter::get, value -> setter.accept((int) Math.round(value)), min, max, 1.0, format,
            defaultValue).onCommit(this::sendToServer);
    }
}

/*
 * Lets the user edit the mod's vault game rules in a tabbed client screen. The constructor fills a
 * local copy of every rule. It reads them straight from the game rules when a server runs in this
 * process; otherwise it sends a request message and keeps the field defaults until updateRules
 * replaces them. Five tab builders bind sliders, toggles and cycle buttons to those fields. Each
 * control writes its field and at once calls sendSettingsToServer, which sends the whole rule set
 * rather than only the changed value. The static currentScreen refers to an instance from its
 * construction until its m_7379_ clears it.
 */
package selnenor.vault.client.gui.screen.rules;

import selnenor.vault.client.gui.screen.custom.TabbedScreen;
import selnenor.vault.client.gui.screen.custom.component.UICycleButton;
import selnenor.vault.client.gui.screen.custom.component.UILabel;
import selnenor.vault.client.gui.screen.custom.component.UISlider;
import selnenor.vault.client.gui.screen.custom.component.UISpacer;
import selnenor.vault.client.gui.screen.custom.component.UIToggle;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultRulesRequestMessage;
import selnenor.vault.network.message.VaultRulesUpdateMessage;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultDeathRestore;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps one field per rule, and every control reads and writes these fields rather than the
 * server, so they are the only state the screen displays.
 */
public class VaultRulesScreen extends TabbedScreen {

    /**
     * Set by each constructor. It is cleared in m_7379_ only while it still refers to the instance
     * being closed, so it is null once no constructed screen remains registered.
     */
    public static VaultRulesScreen currentScreen = null;

    /**
     * These defaults are what the controls show until real values arrive in the no-local-server
     * case; afterwards every field is overwritten together.
     */
    private boolean joinRequireParty = false;
    /**
     * Minutes; 0 is displayed as No Limit by the slider label.
     */
    private int vaultTimer = 25;
    /**
     * Shown as a plain number; the slider maps it over 0 to 100.
     */
    private int vaultLock = 100;
    private boolean allowWaypoints = true;
    private VaultMode vaultMode = VaultMode.NORMAL;
    private VaultLoot vaultLoot = VaultLoot.NORMAL;
    private VaultExperience vaultExperience = VaultExperience.NORMAL;
    private VaultCrystalMode vaultCrystalMode = VaultCrystalMode.NORMAL;
    private VaultPartyExpSharing vaultPartyExpSharing = VaultPartyExpSharing.DISABLED;
    private VaultCrystalRecipeScaling vaultCrystalRecipeScaling = VaultCrystalRecipeScaling.NORMAL;
    /**
     * Stored as the opposite of what the Research Penalty toggle displays: true here means the
     * toggle reads off.
     */
    private boolean noResearchTeamPenalty = false;
    private boolean allowMentorBrew = true;
    private boolean allowKnowledgeBrew = true;
    private boolean boostPenalty = false;
    private SpectatorMode spectatorMode = SpectatorMode.PLAYER;
    private boolean spectatorPartyOnly = false;
    private boolean partyMapSharing = false;
    private boolean locker = true;
    private boolean vaultDollAI = true;
    private boolean preloadTemplates = false;
    private boolean levelSyncEnabled = true;
    /**
     * Percent of extra experience per additional team member; the slider maps it over 0 to 200.
     */
    private int levelSyncPenalty = 50;
    // Sent with every update, so they are read with the rest and passed back unchanged.
    private int teamMaxSize = 8;
    private VaultDeathRestore vaultDeathRestore = VaultDeathRestore.DEATH;
    private boolean researchLock = true;

    public VaultRulesScreen(Screen lastScreen) {
        super(new TextComponent("Vault Rules"), lastScreen, 280, 450);
        // Published before the server is read or asked, so currentScreen already refers to this
        // instance by the time any reply could arrive.
        currentScreen = this;

        // Non-null only when a server runs in this process, in which case its game rules are read
        // directly with no network round trip.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            GameRules gameRules = server.m_129900_();
            this.joinRequireParty = gameRules.m_46207_(ModGameRules.JOIN_REQUIRE_PARTY);
            this.vaultTimer = gameRules.m_46215_(ModGameRules.VAULT_TIMER);
            this.allowWaypoints = gameRules.m_46207_(ModGameRules.ALLOW_WAYPOINTS);
            this.vaultMode = gameRules.m_46170_(ModGameRules.MODE).get();
            this.vaultLoot = gameRules.m_46170_(ModGameRules.LOOT).get();
            this.vaultExperience = gameRules.m_46170_(ModGameRules.EXPERIENCE).get();
            this.vaultCrystalMode = gameRules.m_46170_(ModGameRules.CRYSTAL_MODE).get();
            this.noResearchTeamPenalty = gameRules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY);
            this.allowMentorBrew = gameRules.m_46207_(ModGameRules.ALLOW_MENTOR_BREW);
            this.allowKnowledgeBrew = gameRules.m_46207_(ModGameRules.ALLOW_KNOWLEDGE_BREW);
            this.boostPenalty = gameRules.m_46207_(ModGameRules.BOOST_PENALTY);
            this.vaultPartyExpSharing = gameRules.m_46170_(ModGameRules.PARTY_EXP_SHARING).get();
            this.vaultCrystalRecipeScaling = gameRules.m_46170_(ModGameRules.CRYSTAL_RECIPE_SCALING).get();
            this.vaultLock = ((GameRules.IntegerValue) (Object) gameRules.m_46170_(ModGameRules.LEVEL_LOCK)).m_46288_();
            this.spectatorMode = gameRules.m_46170_(ModGameRules.SPECTATOR_MODE).get();
            this.spectatorPartyOnly = gameRules.m_46207_(ModGameRules.SPECTATOR_PARTY_ONLY);
            this.partyMapSharing = gameRules.m_46207_(ModGameRules.PARTY_MAP_SHARING);
            this.locker = gameRules.m_46207_(ModGameRules.LOCKER);
            this.vaultDollAI = gameRules.m_46207_(ModGameRules.VAULT_DOLL_AI);
            this.preloadTemplates = gameRules.m_46207_(ModGameRules.PRELOAD_TEMPLATES);
            this.levelSyncEnabled = gameRules.m_46207_(ModGameRules.LEVEL_SYNC_ENABLED);
            this.levelSyncPenalty = gameRules.m_46215_(ModGameRules.LEVEL_SYNC_PENALTY);
            this.teamMaxSize = gameRules.m_46215_(ModGameRules.TEAM_MAX_SIZE);
            this.vaultDeathRestore = gameRules.m_46170_(ModGameRules.DEATH_RESTORE).get();
            this.researchLock = gameRules.m_46207_(ModGameRules.RESEARCH_LOCK);
        } else {
            // No local server: the fields keep their defaults, and the controls show those until
            // updateRules is given real values.
            ModNetwork.CHANNEL.sendToServer(new VaultRulesRequestMessage());
        }
    }

    /**
     * Replaces every field in one step. Its parameter order is not the order used in
     * sendSettingsToServer: here vaultLock follows boostPenalty and noResearchTeamPenalty is
     * eighth. Callers must follow this signature, not the message layout.
     */
    public void updateRules(boolean joinRequireParty, int vaultTimer, boolean allowWaypoints,
                            VaultMode vaultMode, VaultLoot vaultLoot, VaultExperience vaultExperience,
                            VaultCrystalMode vaultCrystalMode, boolean noResearchTeamPenalty, boolean allowMentorBrew,
                            boolean allowKnowledgeBrew, boolean boostPenalty, int vaultLock,
                            VaultPartyExpSharing vaultPartyExpSharing, VaultCrystalRecipeScaling vaultCrystalRecipeScaling,
                            SpectatorMode spectatorMode, boolean spectatorPartyOnly, boolean partyMapSharing,
                            boolean locker, boolean vaultDollAI, boolean preloadTemplates,
                            boolean levelSyncEnabled, int levelSyncPenalty,
                            int teamMaxSize, VaultDeathRestore vaultDeathRestore, boolean researchLock) {
        this.joinRequireParty = joinRequireParty;
        this.vaultTimer = vaultTimer;
        this.allowWaypoints = allowWaypoints;
        this.vaultMode = vaultMode;
        this.vaultLoot = vaultLoot;
        this.vaultExperience = vaultExperience;
        this.vaultCrystalMode = vaultCrystalMode;
        this.noResearchTeamPenalty = noResearchTeamPenalty;
        this.allowMentorBrew = allowMentorBrew;
        this.allowKnowledgeBrew = allowKnowledgeBrew;
        this.boostPenalty = boostPenalty;
        this.vaultLock = vaultLock;
        this.vaultPartyExpSharing = vaultPartyExpSharing;
        this.vaultCrystalRecipeScaling = vaultCrystalRecipeScaling;
        this.spectatorMode = spectatorMode;
        this.spectatorPartyOnly = spectatorPartyOnly;
        this.partyMapSharing = partyMapSharing;
        this.locker = locker;
        this.vaultDollAI = vaultDollAI;
        this.preloadTemplates = preloadTemplates;
        this.levelSyncEnabled = levelSyncEnabled;
        this.levelSyncPenalty = levelSyncPenalty;
        this.teamMaxSize = teamMaxSize;
        this.vaultDeathRestore = vaultDeathRestore;
        this.researchLock = researchLock;
        // Runs only after all fields are assigned, so the rebuilt components read one consistent
        // set instead of a mix of old and new values.
        this.rebuildSelectedTab();
    }

    @Override
    protected void buildTabs() {
        // Each tab is a no-argument method reference that adds components through addComponent, so
        // every builder takes its state from the fields alone.
        addTab("General", this::buildGeneralTab);
        addTab("Crystal", this::buildCrystalTab);
        addTab("Co-op", this::buildPartyTab);
        addTab("Spectator", this::buildSpectatorTab);
        addTab("Misc", this::buildMiscTab);
    }

    private void buildGeneralTab() {
        // The two suppliers give the label and the slider position. Position is minutes divided by
        // 120, so the default 25 sits at about 0.208, and a value above 120 would lie past 1.
        this.addComponent(UISlider.of("Vault Timer",
                () -> (vaultTimer == 0) ? "No Limit" : vaultTimer + " min",
                () -> (float) vaultTimer / 120.0F,
                val -> {
                    // Slider position to minutes: val 0.2 gives round(24.0) = 24; val 0 gives 0,
                    // which displays as No Limit. Math.max stops the result from going below zero;
                    // no upper bound is applied here.
                    this.vaultTimer = Math.max(0, Math.round(val.floatValue() * 120.0F));
                    // Every change sends the full rule set immediately; there is no separate save
                    // step.
                    this.sendSettingsToServer();
                }
        ).tooltip("Amount of time all users receive in their vaults. Setting this to 0 will give everyone infinite time."));

        this.addComponent(UISlider.of("Level Lock",
                () -> String.valueOf(vaultLock),
                () -> (float) vaultLock / 100.0F,
                val -> {
                    // Same scheme with a scale of 100: val 0.5 gives 50, and the default 100 maps
                    // to position 1.0.
                    this.vaultLock = Math.max(0, Math.round(val.floatValue() * 100.0F));
                    this.sendSettingsToServer();
                }
        ).tooltip("Maximum vault level any user can reach."));

        // The tooltip is passed as a Supplier cast to Supplier<List<Component>>, so its text is
        // computed from vaultMode when requested. That lets it follow the mode after a click,
        // unlike the plain-string tooltips that are fixed at build time.
        this.addComponent(UICycleButton.of("Vault Mode",
                () -> vaultMode.m_7912_().toUpperCase(),
                () -> {
                    VaultMode[] modes = VaultMode.values();
                    // Advances to the next constant and wraps around. VaultMode has exactly the
                    // six constants covered by the switch expression in getVaultModeTooltip, so
                    // ordinal 5 gives (5 + 1) % 6 = 0, the first constant.
                    vaultMode = modes[(vaultMode.ordinal() + 1) % modes.length];
                    this.sendSettingsToServer();
                }
        ).tooltip((Supplier<List<Component>>) () -> List.of(getVaultModeTooltip())));

        this.addComponent(UISpacer.small());
        this.addComponent(UILabel.section("Vault Rewards"));

        this.addComponent(UICycleButton.of("Loot Amount",
                () -> vaultLoot.m_7912_().toUpperCase() + " (" + vaultLoot.getMultiplier() + "x)",
                () -> {
                    VaultLoot[] loots = VaultLoot.values();
                    // Same wrap-around cycle, following the declaration order that values()
                    // returns.
                    vaultLoot = loots[(vaultLoot.ordinal() + 1) % loots.length];
                    this.sendSettingsToServer();
                }
        ).tooltip("Loot multiplier for vault chests."));

        this.addComponent(UICycleButton.of("XP Amount",
                () -> vaultExperience.m_7912_().toUpperCase() + " (" + vaultExperience.getMultiplier() + "x)",
                () -> {
                    VaultExperience[] experiences = VaultExperience.values();
                    vaultExperience = experiences[(vaultExperience.ordinal() + 1) % experiences.length];
                    this.sendSettingsToServer();
                }
        ).tooltip("XP multiplier for all vaults."));
    }

    private void buildCrystalTab() {
        // The tooltip shows fixed text only for INFINITY and a multiplier for every other
        // constant; see getVaultCrystalModeTooltip.
        this.addComponent(UICycleButton.of("Crystal Cost",
                () -> vaultCrystalMode.m_7912_().toUpperCase(),
                () -> {
                    VaultCrystalMode[] modes = VaultCrystalMode.values();
                    vaultCrystalMode = modes[(vaultCrystalMode.ordinal() + 1) % modes.length];
                    this.sendSettingsToServer();
                }
        ).tooltip((Supplier<List<Component>>) () -> List.of(getVaultCrystalModeTooltip())));

        // The tooltip is a Supplier, but its lines are constant text listing four scaling names,
        // so unlike Crystal Cost it does not change with the current value.
        this.addComponent(UICycleButton.of("Recipe Scaling",
                () -> vaultCrystalRecipeScaling.m_7912_().toUpperCase(),
                () -> {
                    VaultCrystalRecipeScaling[] modes = VaultCrystalRecipeScaling.values();
                    vaultCrystalRecipeScaling = modes[(vaultCrystalRecipeScaling.ordinal() + 1) % modes.length];
                    this.sendSettingsToServer();
                }
        ).tooltip((Supplier<List<Component>>) () -> List.of(
                new TextComponent("Determines how quickly the crystal recipe scales"),
                new TextComponent(""),
                new TextComponent("SLOW: 0.5x scaling"),
                new TextComponent("NORMAL: 1.0x scaling"),
                new TextComponent("FAST: 2.0x scaling"),
                new TextComponent("EXTREME: 5.0x scaling")
        )));
    }

    private void buildPartyTab() {
        // UIToggle reads through the first lambda and writes through the second; the write stores
        // the new state and sends the whole rule set.
        this.addComponent(UIToggle.builder("Vaults Require Party")
                .value(() -> joinRequireParty, enabled -> {
                    joinRequireParty = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, players can only join vaults of those they share a party with.")
                .build());

        this.addComponent(UICycleButton.of("XP Sharing",
                () -> vaultPartyExpSharing.m_7912_().toUpperCase(),
                () -> {
                    VaultPartyExpSharing[] modes = VaultPartyExpSharing.values();
                    // Wraps like the other cycles; VaultPartyExpSharing has exactly the four
                    // constants covered in getVaultPartyExpSharingTooltip, so index 3 returns to
                    // 0.
                    vaultPartyExpSharing = modes[(vaultPartyExpSharing.ordinal() + 1) % modes.length];
                    this.sendSettingsToServer();
                }
        ).tooltip((Supplier<List<Component>>) () -> List.of(getVaultPartyExpSharingTooltip())));

        this.addComponent(UIToggle.builder("Map Sharing")
                .value(() -> partyMapSharing, enabled -> {
                    partyMapSharing = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, rooms discovered by party members will show up on your vault map too.")
                .build());

        // Inverted binding: the toggle shows on when noResearchTeamPenalty is false, and a write
        // negates the new state back, so switching it on stores false.
        this.addComponent(UIToggle.builder("Research Penalty")
                .value(() -> !noResearchTeamPenalty, enabled -> {
                    noResearchTeamPenalty = !enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, the research cost is increased by 50% for every team member you have.")
                .build());

        this.addComponent(UIToggle.builder("Boost Penalty")
                .value(() -> boostPenalty, enabled -> {
                    boostPenalty = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, players running lower level vaults will not gain experience.")
                .build());

        this.addComponent(UISpacer.small());
        this.addComponent(UILabel.section("Level Sync"));

        this.addComponent(UIToggle.builder("Level Sync Enabled")
                .value(() -> levelSyncEnabled, enabled -> {
                    levelSyncEnabled = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, players can form level sync teams to share a single vault level and exp pool.")
                .build());

        this.addComponent(UISlider.of("Level Sync Penalty",
                () -> levelSyncPenalty + "%",
                () -> (float) levelSyncPenalty / 200.0F,
                val -> {
                    // Scale of 200: the default 50 sits at position 0.25, and val 0.37 gives
                    // round(74.0) = 74%. With the tooltip's rule, n players need 1 + 0.5 × (n − 1)
                    // times the experience at 50%, so 3 players need 2x.
                    this.levelSyncPenalty = Math.max(0, Math.round(val.floatValue() * 200.0F));
                    this.sendSettingsToServer();
                }
        ).tooltip("Extra experience required to the next level per additional team member. 50% means 2 players need 1.5x exp, 3 players need 2x exp."));
    }

    private void buildSpectatorTab() {
        this.addComponent(UICycleButton.of("Spectator Mode",
                () -> spectatorMode.m_7912_().toUpperCase(),
                () -> {
                    SpectatorMode[] modes = SpectatorMode.values();
                    // SpectatorMode has exactly three constants, the ones covered in
                    // getSpectatorModeTooltip, so this cycle returns to the first after three
                    // clicks.
                    spectatorMode = modes[(spectatorMode.ordinal() + 1) % modes.length];
                    this.sendSettingsToServer();
                }
        ).tooltip((Supplier<List<Component>>) () -> List.of(getSpectatorModeTooltip())));

        this.addComponent(UIToggle.builder("Spectate Party Only")
                .value(() -> spectatorPartyOnly, enabled -> {
                    spectatorPartyOnly = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, users can only spectate party members.")
                .build());
    }

    /**
     * Every toggle on this tab binds one boolean field directly, with no inversion.
     */
    private void buildMiscTab() {
        this.addComponent(UIToggle.builder("Knowledge Brew")
                .value(() -> allowKnowledgeBrew, enabled -> {
                    allowKnowledgeBrew = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, Knowledge Brews can be used. Research of the player who crafted it is granted to the user that drinks it.")
                .build());

        this.addComponent(UIToggle.builder("Mentor Brew")
                .value(() -> allowMentorBrew, enabled -> {
                    allowMentorBrew = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, Mentor Brews can be used. When a level 100 user makes a brew and gives it to their level 0 friend, that friend will become level 100.")
                .build());

        // The label differs from the field: this toggle edits locker.
        this.addComponent(UIToggle.builder("Spirit Locker Debt")
                .value(() -> locker, enabled -> {
                    locker = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, users can retrieve their spirit by going into debt.")
                .build());

        this.addComponent(UIToggle.builder("Vault Doll AI")
                .value(() -> vaultDollAI, enabled -> {
                    vaultDollAI = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, Vault Dolls will have an AI, causing them to actively run away and avoid players. When this option is disabled, the dolls also become immune to damage.")
                .build());

        this.addComponent(UIToggle.builder("Allow Waypoints")
                .value(() -> allowWaypoints, enabled -> {
                    allowWaypoints = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("When enabled, users can set waypoints in vaults.")
                .build());

        this.addComponent(UIToggle.builder("Preload Templates")
                .value(() -> preloadTemplates, enabled -> {
                    preloadTemplates = enabled;
                    this.sendSettingsToServer();
                })
                .tooltip("ONLY TURN THIS ON IF YOU KNOW WHAT YOU'RE DOING! When enabled, all vault templates will be pre-loaded when the world or server is loaded. This uses more RAM, but gets rid of the lag spike upon entering the first vault since restart.")
                .build());
    }

    private Component getVaultModeTooltip() {
        // A switch expression with no default compiles only because these six cases cover all of
        // VaultMode. Adding a constant to the enum therefore requires a new case here.
        return switch (vaultMode) {
            case NORMAL -> new TextComponent("When dying, items will be kept in the player's spirit");
            case SURVIVAL -> new TextComponent("When dying, a spirit will spawn, but it only restores the inventory from vault entry.");
            case CASUAL -> new TextComponent("When dying, all items will be kept, and no progress will be lost. Companions lose no hearts.");
            case HARDCORE -> new TextComponent("When dying, all items will be voided and no spirit will spawn");
            case MIXED -> new TextComponent("Every player picks Casual, Normal or Hardcore at level 20.");
            case ROYALE -> new TextComponent("When crafting a crystal, it will guarantee to be Royale.");
        };
    }

    private Component getVaultCrystalModeTooltip() {
        // Only INFINITY gets its own text. Every other constant falls to default and shows its
        // getMultiplier value, so new constants need no case here.
        return switch (vaultCrystalMode) {
            case INFINITY -> new TextComponent("Crystals are free");
            default -> new TextComponent("Multiplier: " + vaultCrystalMode.getMultiplier() + "x");
        };
    }

    private Component getVaultPartyExpSharingTooltip() {
        // Covers all four constants with no default, so a new VaultPartyExpSharing constant must
        // be added here too.
        return switch (vaultPartyExpSharing) {
            case DISABLED -> new TextComponent("Party members do not share XP");
            case HIGHEST -> new TextComponent("Highest XP earned is distributed to all members");
            case LOWEST -> new TextComponent("Lowest XP earned is distributed to all members");
            case AVERAGE -> new TextComponent("Average XP earned is distributed to all members");
        };
    }

    private Component getSpectatorModeTooltip() {
        // Covers all three SpectatorMode constants with no default, so a new constant must be
        // added here as well.
        return switch (spectatorMode) {
            case OFF -> new TextComponent("Spectator mode disabled");
            case PLAYER -> new TextComponent("Spectate specific players");
            case FREEROAM -> new TextComponent("Free roaming spectator");
        };
    }

    private void sendSettingsToServer() {
        // Builds one message from every field, and the enum fields travel as the strings from
        // m_7912_. Arguments are positional and follow the message constructor, not updateRules:
        // noResearchTeamPenalty, levelSyncEnabled and levelSyncPenalty come last, after
        // researchLock. Several booleans and ints sit side by side, so a one-place shift would
        // still compile and silently swap values.
        VaultRulesUpdateMessage message = new VaultRulesUpdateMessage(
                joinRequireParty, vaultTimer, allowWaypoints, vaultMode.m_7912_(),
                vaultLoot.m_7912_(), vaultExperience.m_7912_(), vaultCrystalMode.m_7912_(),
                allowMentorBrew, allowKnowledgeBrew, boostPenalty,
                vaultLock, vaultPartyExpSharing.m_7912_(), vaultCrystalRecipeScaling.m_7912_(),
                spectatorMode.m_7912_(), spectatorPartyOnly, partyMapSharing, locker,
                vaultDollAI, preloadTemplates, teamMaxSize, vaultDeathRestore.m_7912_(), researchLock,
                noResearchTeamPenalty, levelSyncEnabled, levelSyncPenalty
        );
        // Sent on every single control change, so the server always receives a complete set rather
        // than a delta.
        ModNetwork.CHANNEL.sendToServer(message);
    }

    @Override
    protected String getHeaderTitle() {
        // Same text as the title passed to the superclass in the constructor.
        return "Vault Rules";
    }

    @Override
    public void m_7379_() {
        // Lets the superclass finish first, then clears currentScreen only if it still refers to
        // this instance. A screen constructed later has already replaced the reference and must
        // keep it.
        super.m_7379_();
        if (currentScreen == this) {
            currentScreen = null;
        }
    }

}

/*
 * Declares the vault's world rules as static keys and pushes the ones clients need to players.
 * Each key is added to the game's rule table as its field initializer runs. Every key goes through
 * rule(), so all of them share one category whatever section comment they sit under. Rules built
 * with a change callback (syncedBooleanRule, VAULT_TIMER, LEVEL_LOCK) resend state to every player
 * when changed. ClientRulesSync sends the same two messages to each player at login, so a client
 * does not have to wait for a change to learn the values.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.network.message.ClientboundSyncMaxLevelMessage;
import selnenor.vault.network.message.ClientboundSyncWorldRulesMessage;
import selnenor.vault.world.EnumGameRuleValue;
import selnenor.vault.world.RoomSyncMode;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultDeathRestore;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The mod's game rules. Each key is registered with the host's game rule table when this class is
 * loaded, which common setup forces, so every GameRules made afterwards (a new or loaded world)
 * holds a value for each of them. The defaults are the values the world creation screen starts
 * the vault rules at.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModGameRules {
    // Vault rules shown on the world creation screen

    public static final GameRules.Key<GameRules.BooleanValue> FINAL_VAULT_ALLOW_PARTY = booleanRule("finalVaultAllowParty", true);
    /**
     * Keys built with booleanRule carry no callback, so changing one sends nothing to clients and
     * only server code that reads the key sees the new value.
     */
    public static final GameRules.Key<GameRules.BooleanValue> JOIN_REQUIRE_PARTY = booleanRule("joinRequireParty", true);
    /**
     * A synced key: its callback ignores the changed value and rebuilds the whole world-rules
     * message through syncWorldRules.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_XAERO = syncedBooleanRule("vaultAllowXaero", false);
    public static final GameRules.Key<GameRules.BooleanValue> NO_OP_DIFFICULTY = booleanRule("vaultNoOpDifficulty", true);
    public static final GameRules.Key<GameRules.BooleanValue> PRINT_SAVE_DATA_TIMING = booleanRule("vaultPrintSaveDataTiming", false);
    public static final GameRules.Key<GameRules.BooleanValue> BOOST_PENALTY = booleanRule("vaultBoostPenalty", false);
    public static final GameRules.Key<GameRules.BooleanValue> QUEST_EXPERT_MODE = booleanRule("vaultQuestExpertMode", false);
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_MENTOR_BREW = booleanRule("vaultAllowMentorBrew", true);
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_KNOWLEDGE_BREW = booleanRule("vaultAllowKnowledgeBrew", true);
    public static final GameRules.Key<GameRules.BooleanValue> WEIGHTED_ARTIFACTS = booleanRule("vaultWeightedArtifacts", true);
    public static final GameRules.Key<GameRules.BooleanValue> VAULT_DOLL_AI = booleanRule("vaultDollAI", true);
    /**
     * PRELOAD_TEMPLATES, TEMPLATE_CACHE_SIZE and TEMPLATE_CACHE_IDLE_SECONDS are independent keys,
     * and nothing here checks one against another.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PRELOAD_TEMPLATES = booleanRule("vaultPreloadTemplates", false);

    /**
     * Integer keys built with integerRule, like the booleans above, have no callback and are never
     * pushed to clients.
     */
    public static final GameRules.Key<GameRules.IntegerValue> HERALD_MIN_LEVEL = integerRule("vaultHeraldMinLevel", 100);
    public static final GameRules.Key<GameRules.IntegerValue> TEMPLATE_CACHE_SIZE = integerRule("vaultTemplateCacheSize", 32);
    /**
     * An integer with the same callback body as the synced booleans, so a timer change resends the
     * full world-rules message rather than a timer-only one.
     */
    public static final GameRules.Key<GameRules.IntegerValue> VAULT_TIMER = rule("vaultTimer", GameRules.IntegerValue.m_46294_(25, (server, value) -> syncWorldRules(server)));
    /**
     * The level lock travels in its own message rather than the world-rules one. Its callback
     * reads the changed value from the rule value and sends it to all players, and onLogin sends
     * the current value separately.
     */
    public static final GameRules.Key<GameRules.IntegerValue> LEVEL_LOCK = rule("vaultLevelLock", GameRules.IntegerValue.m_46294_(100, (server, value) -> ModNetwork.sendToAll(new ClientboundSyncMaxLevelMessage(value.m_46288_()))));
    public static final GameRules.Key<GameRules.IntegerValue> TEAM_MAX_SIZE = integerRule("vaultTeamMaxSize", 8);

    /**
     * Each enum-backed rule uses its own type's GameRuleValue factory with a default constant.
     * None of them has a change callback, so clients are not told when they change.
     */
    public static final GameRules.Key<VaultMode.GameRuleValue> MODE = rule("vaultMode", VaultMode.GameRuleValue.create(VaultMode.NORMAL));
    public static final GameRules.Key<VaultLoot.GameRuleValue> LOOT = rule("vaultLoot", VaultLoot.GameRuleValue.create(VaultLoot.NORMAL));
    public static final GameRules.Key<VaultExperience.GameRuleValue> EXPERIENCE = rule("vaultExperience", VaultExperience.GameRuleValue.create(VaultExperience.NORMAL));
    public static final GameRules.Key<VaultCrystalMode.GameRuleValue> CRYSTAL_MODE = rule("vaultCrystalMode", VaultCrystalMode.GameRuleValue.create(VaultCrystalMode.NORMAL));
    public static final GameRules.Key<VaultCrystalRecipeScaling.GameRuleValue> CRYSTAL_RECIPE_SCALING = rule("vaultCrystalRecipeScaling", VaultCrystalRecipeScaling.GameRuleValue.create(VaultCrystalRecipeScaling.NORMAL));
    public static final GameRules.Key<VaultPartyExpSharing.GameRuleValue> PARTY_EXP_SHARING = rule("vaultPartyExpSharing", VaultPartyExpSharing.GameRuleValue.create(VaultPartyExpSharing.DISABLED));
    /**
     * Unlike the keys above, this key and ROOM_SYNC use the shared EnumGameRuleValue, which needs
     * the enum class as well as the default.
     */
    public static final GameRules.Key<EnumGameRuleValue<VaultDeathRestore>> DEATH_RESTORE = rule("vaultDeathRestore", EnumGameRuleValue.create(VaultDeathRestore.class, VaultDeathRestore.DEATH));

    // Rules set with /gamerule or the in-game rules screen

    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_WAYPOINTS = booleanRule("vaultAllowWaypoints", true);
    public static final GameRules.Key<GameRules.BooleanValue> PARTY_MAP_SHARING = booleanRule("vaultPartyMapSharing", true);
    /**
     * LOCKER and VAULT_TRACKER are synced the same way as ALLOW_XAERO. The other keys in this
     * section change on the server only.
     */
    public static final GameRules.Key<GameRules.BooleanValue> LOCKER = syncedBooleanRule("vaultLocker", true);
    public static final GameRules.Key<GameRules.BooleanValue> VAULT_TRACKER = syncedBooleanRule("vaultTracker", true);
    public static final GameRules.Key<GameRules.BooleanValue> RESEARCH_LOCK = booleanRule("vaultResearchLock", true);
    public static final GameRules.Key<GameRules.BooleanValue> NO_RESEARCH_TEAM_PENALTY = booleanRule("vaultNoResearchTeamPenalty", false);
    public static final GameRules.Key<GameRules.BooleanValue> NO_OP_CRYSTAL_MODE = booleanRule("vaultNoOpCrystalMode", false);
    public static final GameRules.Key<GameRules.BooleanValue> KNOCKED_DOWN = booleanRule("vaultKnockedDown", true);
    public static final GameRules.Key<GameRules.BooleanValue> ANNOUNCE_UNLOCKS = booleanRule("vaultAnnounceUnlocks", true);
    public static final GameRules.Key<GameRules.BooleanValue> LEVEL_SYNC_ENABLED = booleanRule("vaultLevelSyncEnabled", true);
    public static final GameRules.Key<GameRules.IntegerValue> LEVEL_SYNC_PENALTY = integerRule("vaultLevelSyncPenalty", 0);
    public static final GameRules.Key<GameRules.BooleanValue> SPECTATOR_PARTY_ONLY = booleanRule("vaultSpectatorPartyOnly", true);
    public static final GameRules.Key<SpectatorMode.GameRuleValue> SPECTATOR_MODE = rule("vaultSpectatorMode", SpectatorMode.GameRuleValue.create(SpectatorMode.OFF));
    public static final GameRules.Key<GameRules.IntegerValue> TEMPLATE_CACHE_IDLE_SECONDS = integerRule("vaultTemplateCacheIdleSeconds", 300);
    public static final GameRules.Key<EnumGameRuleValue<RoomSyncMode>> ROOM_SYNC = rule("vaultRoomSync", EnumGameRuleValue.create(RoomSyncMode.class, RoomSyncMode.MODERN));

    private static GameRules.Key<GameRules.BooleanValue> booleanRule(String name, boolean defaultValue) {
        return rule(name, GameRules.BooleanValue.m_46250_(defaultValue));
    }

    /** A rule the client keeps a copy of (ClientboundSyncWorldRulesMessage); a change is sent to every player. */
    private static GameRules.Key<GameRules.BooleanValue> syncedBooleanRule(String name, boolean defaultValue) {
        return rule(name, GameRules.BooleanValue.m_46252_(defaultValue, (server, value) -> syncWorldRules(server)));
    }

    /**
     * The shared callback body for every synced boolean and for VAULT_TIMER, so all of them
     * produce the identical message.
     */
    private static void syncWorldRules(MinecraftServer server) {
        ModNetwork.sendToAll(ClientboundSyncWorldRulesMessage.of(server.m_129900_()));
    }

    /** A joining player gets the client-side rules (Xaero allowance, locker, timer, tracker, level lock) once. */
    @Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ClientRulesSync {
        /**
         * This handler sits on the Forge bus because login events are posted there, while the
         * outer class listens on the mod bus.
         */
        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            // Only a ServerPlayer is passed to sendTo, so any other player object gets nothing.
            if (event.getPlayer() instanceof ServerPlayer player) {
                // This is the message syncWorldRules broadcasts, sent here to one player only.
                ModNetwork.sendTo(ClientboundSyncWorldRulesMessage.of(player.m_20194_().m_129900_()), player);
                // Mirrors LEVEL_LOCK's callback by reading the value through the LEVEL_LOCK key
                // and sending it as its own message.
                ModNetwork.sendTo(new ClientboundSyncMaxLevelMessage(player.m_20194_().m_129900_().m_46215_(LEVEL_LOCK)), player);
            }
        }
    }

    private static GameRules.Key<GameRules.IntegerValue> integerRule(String name, int defaultValue) {
        return rule(name, GameRules.IntegerValue.m_46312_(defaultValue));
    }

    /**
     * Every key passes through here, so changing the category here moves every vault rule at once.
     */
    private static <T extends GameRules.Value<T>> GameRules.Key<T> rule(String name, GameRules.Type<T> type) {
        return GameRules.m_46189_(name, GameRules.Category.MISC, type);
    }

    /** Loading the class registers every rule above; calling it again does nothing. */
    public static void initialize() {
    }

    /**
     * Runs on the mod bus at common setup. Because it is a static member of this class, the rule
     * fields are already initialized by the time the body runs.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        initialize();
    }
}

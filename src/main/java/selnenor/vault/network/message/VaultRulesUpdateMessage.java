/*
 * Carries the same twenty-five rule values as VaultRulesResponseMessage, in the same wire order,
 * and when handled writes each one into the server's game rules. handle queues a task that
 * resolves the sending player and its server, requires player.m_20310_(2) or server.m_129792_() to
 * be true, fetches the level for Level.f_46428_, and then sets every rule through its ModGameRules
 * key. Boolean and int values are applied directly, while string values are passed as names to the
 * rule objects, which convert them themselves. handle reads each field through the getters at the
 * end.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.EnumGameRuleValue;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class VaultRulesUpdateMessage {
   private final boolean joinRequireParty;

   private final int vaultTimer;

   private final boolean allowWaypoints;

   /**
    * vaultMode and the other String fields stay raw names all the way into the game rules; this
    * class does no conversion.
    */
   private final String vaultMode;

   private final String vaultLoot;

   private final String vaultExperience;

   private final String vaultCrystalMode;

   private final boolean allowMentorBrew;

   private final boolean allowKnowledgeBrew;

   private final boolean boostPenalty;

   private final int vaultLock;

   private final String vaultPartyExpSharing;

   private final String vaultCrystalRecipeScaling;

   private final String spectatorMode;

   private final boolean spectatorPartyOnly;

   private final boolean partyMapSharing;

   private final boolean locker;

   private final boolean vaultDollAI;

   private final boolean preloadTemplates;

   private final int teamMaxSize;

   private final String vaultDeathRestore;

   private final boolean researchLock;

   private final boolean noResearchTeamPenalty;

   private final boolean levelSyncEnabled;

   private final int levelSyncPenalty;

   /**
    * Parameter order is the wire order, since decode passes its reads by position;
    * VaultRulesResponseMessage uses the same order.
    */
   public VaultRulesUpdateMessage(
      boolean joinRequireParty,
      int vaultTimer,
      boolean allowWaypoints,
      String vaultMode,
      String vaultLoot,
      String vaultExperience,
      String vaultCrystalMode,
      boolean allowMentorBrew,
      boolean allowKnowledgeBrew,
      boolean boostPenalty,
      int vaultLock,
      String vaultPartyExpSharing,
      String vaultCrystalRecipeScaling,
      String spectatorMode,
      boolean spectatorPartyOnly,
      boolean partyMapSharing,
      boolean locker,
      boolean vaultDollAI,
      boolean preloadTemplates,
      int teamMaxSize,
      String vaultDeathRestore,
      boolean researchLock,
      boolean noResearchTeamPenalty,
      boolean levelSyncEnabled,
      int levelSyncPenalty
   ) {
      this.joinRequireParty = joinRequireParty;
      this.vaultTimer = vaultTimer;
      this.allowWaypoints = allowWaypoints;
      this.vaultMode = vaultMode;
      this.vaultLoot = vaultLoot;
      this.vaultExperience = vaultExperience;
      this.vaultCrystalMode = vaultCrystalMode;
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
      this.teamMaxSize = teamMaxSize;
      this.vaultDeathRestore = vaultDeathRestore;
      this.researchLock = researchLock;
      this.noResearchTeamPenalty = noResearchTeamPenalty;
      this.levelSyncEnabled = levelSyncEnabled;
      this.levelSyncPenalty = levelSyncPenalty;
   }

   /**
    * Writes the fields in constructor order: booleans with writeBoolean, ints as four-byte
    * writeInt values and Strings with m_130070_. decode reads them back in the same sequence, so
    * any change here needs the matching change there.
    */
   public static void encode(VaultRulesUpdateMessage message, FriendlyByteBuf buffer) {
      buffer.writeBoolean(message.joinRequireParty);
      buffer.writeInt(message.vaultTimer);
      buffer.writeBoolean(message.allowWaypoints);
      buffer.m_130070_(message.vaultMode);
      buffer.m_130070_(message.vaultLoot);
      buffer.m_130070_(message.vaultExperience);
      buffer.m_130070_(message.vaultCrystalMode);
      buffer.writeBoolean(message.allowMentorBrew);
      buffer.writeBoolean(message.allowKnowledgeBrew);
      buffer.writeBoolean(message.boostPenalty);
      buffer.writeInt(message.vaultLock);
      buffer.m_130070_(message.vaultPartyExpSharing);
      buffer.m_130070_(message.vaultCrystalRecipeScaling);
      buffer.m_130070_(message.spectatorMode);
      buffer.writeBoolean(message.spectatorPartyOnly);
      buffer.writeBoolean(message.partyMapSharing);
      buffer.writeBoolean(message.locker);
      buffer.writeBoolean(message.vaultDollAI);
      buffer.writeBoolean(message.preloadTemplates);
      buffer.writeInt(message.teamMaxSize);
      buffer.m_130070_(message.vaultDeathRestore);
      buffer.writeBoolean(message.researchLock);
      buffer.writeBoolean(message.noResearchTeamPenalty);
      buffer.writeBoolean(message.levelSyncEnabled);
      // levelSyncPenalty is last on the wire; new fields belong after it in encode, decode and the
      // constructor alike.
      buffer.writeInt(message.levelSyncPenalty);
   }

   /**
    * Arguments are evaluated left to right, so the reads consume the buffer in encode's order; for
    * example, the fourth read, the first m_130277_, becomes vaultMode.
    */
   public static VaultRulesUpdateMessage decode(FriendlyByteBuf buffer) {
      return new VaultRulesUpdateMessage(
         buffer.readBoolean(),
         buffer.readInt(),
         buffer.readBoolean(),
         buffer.m_130277_(),
         buffer.m_130277_(),
         buffer.m_130277_(),
         buffer.m_130277_(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readInt(),
         buffer.m_130277_(),
         buffer.m_130277_(),
         buffer.m_130277_(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readInt(),
         buffer.m_130277_(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readInt()
      );
   }

   public static void handle(VaultRulesUpdateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // Everything, including the sender lookup and the permission check, runs inside the queued
      // task, so rules change on the game's main thread rather than while the packet is being
      // decoded.
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         // The server is taken from the sending player rather than from the context.
         MinecraftServer server = player.m_20194_();
         if (server != null) {
            // Rules change only if player.m_20310_(2) or server.m_129792_() is true; otherwise the
            // message is dropped with no reply, and the same happens when there is no server.
            if (player.m_20310_(2) || server.m_129792_()) {
               // Every rule is read from and written to the level that server.m_129880_ returns
               // for Level.f_46428_; a null result ends the task before any rule is touched.
               Level world = server.m_129880_(Level.f_46428_);
               if (world == null) {
                  return;
               }

               // Each step looks a rule up with gameRules.m_46170_ and a ModGameRules key, then
               // stores the message value, passing server to the setter; booleans use m_46246_ and
               // ints use m_151489_. Rules are set one at a time in this order, and nothing undoes
               // earlier writes if a later call throws, so earlier rules stay changed.
               GameRules gameRules = world.m_46469_();
               GameRules.BooleanValue joinPartyRule = gameRules.m_46170_(ModGameRules.JOIN_REQUIRE_PARTY);
               joinPartyRule.m_46246_(message.isJoinRequireParty(), server);
               GameRules.IntegerValue timerRule = gameRules.m_46170_(ModGameRules.VAULT_TIMER);
               timerRule.m_151489_(message.getVaultTimer(), server);
               GameRules.BooleanValue waypointsRule = gameRules.m_46170_(ModGameRules.ALLOW_WAYPOINTS);
               waypointsRule.m_46246_(message.isAllowWaypoints(), server);
               // setMode gets the raw String from the message, whereas the response handler
               // converts names with fromName first; how an unknown name is handled is up to each
               // GameRuleValue.
               VaultMode.GameRuleValue modeRule = gameRules.m_46170_(ModGameRules.MODE);
               modeRule.setMode(message.getVaultMode(), server);
               VaultLoot.GameRuleValue lootRule = gameRules.m_46170_(ModGameRules.LOOT);
               lootRule.setMode(message.getVaultLoot(), server);
               VaultExperience.GameRuleValue expRule = gameRules.m_46170_(ModGameRules.EXPERIENCE);
               expRule.setMode(message.getVaultExperience(), server);
               VaultCrystalMode.GameRuleValue crystalRule = gameRules.m_46170_(ModGameRules.CRYSTAL_MODE);
               crystalRule.setMode(message.getVaultCrystalMode(), server);
               GameRules.BooleanValue allowMentorBrewRule = gameRules.m_46170_(ModGameRules.ALLOW_MENTOR_BREW);
               allowMentorBrewRule.m_46246_(message.isAllowMentorBrew(), server);
               GameRules.BooleanValue allowKnowledgeBrewRule = gameRules.m_46170_(ModGameRules.ALLOW_KNOWLEDGE_BREW);
               allowKnowledgeBrewRule.m_46246_(message.isAllowKnowledgeBrew(), server);
               GameRules.BooleanValue boostPenaltyRule = gameRules.m_46170_(ModGameRules.BOOST_PENALTY);
               boostPenaltyRule.m_46246_(message.isBoostPenalty(), server);
               GameRules.IntegerValue lockRule = gameRules.m_46170_(ModGameRules.LEVEL_LOCK);
               // vaultLock is stored in the LEVEL_LOCK rule; as with MODE, LOOT and EXPERIENCE
               // above, the key name does not follow the field name, so trace a value by its key.
               lockRule.m_151489_(message.getVaultLock(), server);
               VaultPartyExpSharing.GameRuleValue partyExpSharingRule = gameRules.m_46170_(ModGameRules.PARTY_EXP_SHARING);
               partyExpSharingRule.setMode(message.getVaultPartyExpSharing(), server);
               VaultCrystalRecipeScaling.GameRuleValue crystalRecipeScalingRule = gameRules.m_46170_(ModGameRules.CRYSTAL_RECIPE_SCALING);
               crystalRecipeScalingRule.setMode(message.getVaultCrystalRecipeScaling(), server);
               SpectatorMode.GameRuleValue spectatorRule = gameRules.m_46170_(ModGameRules.SPECTATOR_MODE);
               spectatorRule.setMode(message.getSpectatorMode(), server);
               GameRules.BooleanValue spectatorPartyRule = gameRules.m_46170_(ModGameRules.SPECTATOR_PARTY_ONLY);
               spectatorPartyRule.m_46246_(message.isSpectatorPartyOnly(), server);
               GameRules.BooleanValue partyMapRule = gameRules.m_46170_(ModGameRules.PARTY_MAP_SHARING);
               partyMapRule.m_46246_(message.isPartyMapSharing(), server);
               GameRules.BooleanValue lockerRule = gameRules.m_46170_(ModGameRules.LOCKER);
               lockerRule.m_46246_(message.isLocker(), server);
               GameRules.BooleanValue vaultDollAIRule = gameRules.m_46170_(ModGameRules.VAULT_DOLL_AI);
               vaultDollAIRule.m_46246_(message.isVaultDollAI(), server);
               GameRules.BooleanValue preloadTemplatesRule = gameRules.m_46170_(ModGameRules.PRELOAD_TEMPLATES);
               preloadTemplatesRule.m_46246_(message.isPreloadTemplates(), server);
               GameRules.IntegerValue teamMaxSizeRule = gameRules.m_46170_(ModGameRules.TEAM_MAX_SIZE);
               teamMaxSizeRule.m_151489_(message.getTeamMaxSize(), server);
               // DEATH_RESTORE is the only rule here whose lookup result is cast, to
               // EnumGameRuleValue, and the only one set through setFromSerializedName; the string
               // is handed over as received, with no fromName step.
               EnumGameRuleValue vaultDeathRestoreRule = (EnumGameRuleValue)gameRules.m_46170_(ModGameRules.DEATH_RESTORE);
               vaultDeathRestoreRule.setFromSerializedName(message.getVaultDeathRestore(), server);
               GameRules.BooleanValue researchLockRule = gameRules.m_46170_(ModGameRules.RESEARCH_LOCK);
               researchLockRule.m_46246_(message.isResearchLock(), server);
               GameRules.BooleanValue noResearchTeamPenaltyRule = gameRules.m_46170_(ModGameRules.NO_RESEARCH_TEAM_PENALTY);
               noResearchTeamPenaltyRule.m_46246_(message.isNoResearchTeamPenalty(), server);
               GameRules.BooleanValue levelSyncEnabledRule = gameRules.m_46170_(ModGameRules.LEVEL_SYNC_ENABLED);
               levelSyncEnabledRule.m_46246_(message.isLevelSyncEnabled(), server);
               GameRules.IntegerValue levelSyncPenaltyRule = gameRules.m_46170_(ModGameRules.LEVEL_SYNC_PENALTY);
               // levelSyncPenalty is the last rule written, so by the time it is set every other
               // rule from this message has already been applied.
               levelSyncPenaltyRule.m_151489_(message.getLevelSyncPenalty(), server);
            }
         }
      });
      // Handled is set straight after queuing, before the task has run or checked permissions, so
      // the packet counts as handled even when no rule changes.
      context.setPacketHandled(true);
   }

   /**
    * handle reads every field through these getters, while encode and decode use the fields
    * directly; each getter returns the stored value unchanged, with no defaulting or validation.
    */
   public boolean isJoinRequireParty() {
      return this.joinRequireParty;
   }

   /**
    * vaultTimer is the int read straight from the wire and stored into VAULT_TIMER as is.
    */
   public int getVaultTimer() {
      return this.vaultTimer;
   }

   public boolean isAllowWaypoints() {
      return this.allowWaypoints;
   }

   public String getVaultMode() {
      return this.vaultMode;
   }

   public String getVaultLoot() {
      return this.vaultLoot;
   }

   public String getVaultExperience() {
      return this.vaultExperience;
   }

   public String getVaultCrystalMode() {
      return this.vaultCrystalMode;
   }

   public boolean isAllowMentorBrew() {
      return this.allowMentorBrew;
   }

   public boolean isAllowKnowledgeBrew() {
      return this.allowKnowledgeBrew;
   }

   public boolean isBoostPenalty() {
      return this.boostPenalty;
   }

   public int getVaultLock() {
      return this.vaultLock;
   }

   public String getVaultPartyExpSharing() {
      return this.vaultPartyExpSharing;
   }

   public String getVaultCrystalRecipeScaling() {
      return this.vaultCrystalRecipeScaling;
   }

   public String getSpectatorMode() {
      return this.spectatorMode;
   }

   public boolean isSpectatorPartyOnly() {
      return this.spectatorPartyOnly;
   }

   public boolean isPartyMapSharing() {
      return this.partyMapSharing;
   }

   public boolean isLocker() {
      return this.locker;
   }

   public boolean isVaultDollAI() {
      return this.vaultDollAI;
   }

   public boolean isPreloadTemplates() {
      return this.preloadTemplates;
   }

   public int getTeamMaxSize() {
      return this.teamMaxSize;
   }

   /**
    * Returns the raw name that handle passes to setFromSerializedName.
    */
   public String getVaultDeathRestore() {
      return this.vaultDeathRestore;
   }

   public boolean isResearchLock() {
      return this.researchLock;
   }

   public boolean isNoResearchTeamPenalty() {
      return this.noResearchTeamPenalty;
   }

   public boolean isLevelSyncEnabled() {
      return this.levelSyncEnabled;
   }

   /**
    * There is no range check here; whatever int arrived is passed to m_151489_ unchanged.
    */
   public int getLevelSyncPenalty() {
      return this.levelSyncPenalty;
   }
}

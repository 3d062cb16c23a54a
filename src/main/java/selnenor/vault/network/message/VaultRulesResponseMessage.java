/*
 * Carries a full snapshot of twenty-five vault rule values (booleans, ints and name strings) and
 * serialises it in one fixed field order. On receipt, each string is turned into its rule enum
 * with that type's fromName, and the values go to WorldRules.receiveFromServer, and also to
 * VaultRulesScreen.currentScreen when one is set. encode, decode and the constructor all share the
 * same field order, so they must change together. The payload layout matches
 * VaultRulesUpdateMessage field for field.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.options.WorldRules;
import selnenor.vault.client.gui.screen.rules.VaultRulesScreen;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultDeathRestore;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class VaultRulesResponseMessage {
   private final boolean joinRequireParty;

   private final int vaultTimer;

   private final boolean allowWaypoints;

   /**
    * The eight String fields hold rule names that handle turns into enums with fromName; the
    * message itself never checks them.
    */
   private final String vaultMode;

   private final String vaultLoot;

   private final String vaultExperience;

   private final String vaultCrystalMode;

   private final boolean allowMentorBrew;

   private final boolean allowKnowledgeBrew;

   private final boolean boostPenalty;

   /**
    * vaultLock, like vaultTimer, teamMaxSize and levelSyncPenalty, is a plain int sent with
    * writeInt, so any int value, negatives included, crosses the wire unchanged.
    */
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
    * Parameters follow the wire order exactly, because decode passes its reads to this constructor
    * by position; swapping two adjacent parameters of the same type would silently exchange their
    * values with no compile error.
    */
   public VaultRulesResponseMessage(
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
    * Writes the fields in a fixed sequence that decode reads back, with no tags or lengths for the
    * message as a whole: joinRequireParty as a boolean, then vaultTimer as an int, and so on.
    * Adding, removing or moving a write here shifts every later read in decode, so both must
    * change together.
    */
   public static void encode(VaultRulesResponseMessage message, FriendlyByteBuf buffer) {
      buffer.writeBoolean(message.joinRequireParty);
      buffer.writeInt(message.vaultTimer);
      buffer.writeBoolean(message.allowWaypoints);
      // Each String field goes out through m_130070_ and is read back by m_130277_ at the same
      // position in decode.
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
      // levelSyncPenalty is the final value; a new field is simplest to append after it, here and
      // at the end of both decode and the constructor.
      buffer.writeInt(message.levelSyncPenalty);
   }

   /**
    * Java evaluates constructor arguments left to right, so each read takes the next value in
    * encode's order and fills the parameter in the same position; for example, the second read,
    * readInt, fills vaultTimer.
    */
   public static VaultRulesResponseMessage decode(FriendlyByteBuf buffer) {
      return new VaultRulesResponseMessage(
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

   /**
    * The rule update is queued with enqueueWork rather than applied on the network thread. The
    * fromName conversions also run inside the queued task. An open vault rules screen, which asks
    * for the rules the same way, is given them too.
    */
   public static void handle(VaultRulesResponseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         // The screen is updated only when VaultRulesScreen.currentScreen is non-null; WorldRules
         // below is updated either way.
         if (VaultRulesScreen.currentScreen != null) {
            // updateRules takes its arguments in a different order from the wire:
            // noResearchTeamPenalty comes straight after the crystal mode, and levelSyncEnabled
            // and levelSyncPenalty come before teamMaxSize, so each argument must be matched by
            // name, not by position.
            VaultRulesScreen.currentScreen.updateRules(
               message.joinRequireParty,
               message.vaultTimer,
               message.allowWaypoints,
               VaultMode.fromName(message.vaultMode),
               VaultLoot.fromName(message.vaultLoot),
               VaultExperience.fromName(message.vaultExperience),
               VaultCrystalMode.fromName(message.vaultCrystalMode),
               message.noResearchTeamPenalty,
               message.allowMentorBrew,
               message.allowKnowledgeBrew,
               message.boostPenalty,
               message.vaultLock,
               VaultPartyExpSharing.fromName(message.vaultPartyExpSharing),
               VaultCrystalRecipeScaling.fromName(message.vaultCrystalRecipeScaling),
               SpectatorMode.fromName(message.spectatorMode),
               message.spectatorPartyOnly,
               message.partyMapSharing,
               message.locker,
               message.vaultDollAI,
               message.preloadTemplates,
               message.levelSyncEnabled,
               message.levelSyncPenalty,
               message.teamMaxSize,
               VaultDeathRestore.fromName(message.vaultDeathRestore),
               message.researchLock
            );
         }
         // Called for every message, whether a screen is open or not, with yet another order in
         // which the level-sync pair comes last; each fromName call runs again here rather than
         // reusing the values built for the screen.
         WorldRules.receiveFromServer(
            message.joinRequireParty,
            message.vaultTimer,
            message.allowWaypoints,
            VaultMode.fromName(message.vaultMode),
            VaultLoot.fromName(message.vaultLoot),
            VaultExperience.fromName(message.vaultExperience),
            VaultCrystalMode.fromName(message.vaultCrystalMode),
            message.allowMentorBrew,
            message.allowKnowledgeBrew,
            message.boostPenalty,
            message.vaultLock,
            VaultPartyExpSharing.fromName(message.vaultPartyExpSharing),
            VaultCrystalRecipeScaling.fromName(message.vaultCrystalRecipeScaling),
            SpectatorMode.fromName(message.spectatorMode),
            message.spectatorPartyOnly,
            message.partyMapSharing,
            message.locker,
            message.vaultDollAI,
            message.preloadTemplates,
            message.teamMaxSize,
            VaultDeathRestore.fromName(message.vaultDeathRestore),
            message.researchLock,
            message.noResearchTeamPenalty,
            message.levelSyncEnabled,
            message.levelSyncPenalty
         );
      });
      // Marks the packet handled as soon as the task is queued; the task itself runs later, after
      // handle returns.
      context.setPacketHandled(true);
   }
}

/*
 * Defines three client-bound vault messages. ClockSync and Sync serialize at construction: they
 * take the vault's version, build a ClientSyncContext for a player (or for the shared id), write
 * into an ArrayBitBuffer and keep its long array. On the client that payload is read back with a
 * plain SyncContext at the sent version. ClockSync updates only the clock of ClientVaults.ACTIVE,
 * and Sync replaces ACTIVE with the vault produced by reading. Unload swaps ACTIVE for a new Vault
 * when the ids match.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.sync.SyncMode;
import selnenor.vault.core.data.sync.context.ClientSyncContext;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent.Context;

public class VaultMessage {
   /**
    * This id stands in for the player in contexts built by the constructors that take no
    * ServerPlayer.
    */
   private static final UUID SHARED_SYNC_CONTEXT_UUID = new UUID(0L, 0L);

   public static class ClockSync {
      private final Version version;
      private final long[] payload;

      public ClockSync(ServerPlayer player, Vault vault) {
         this(vault, player.m_142081_());
      }

      public ClockSync(Vault vault) {
         this(vault, VaultMessage.SHARED_SYNC_CONTEXT_UUID);
      }

      /**
       * The clock diff tree is captured once here, so the message holds a snapshot from the moment
       * of construction.
       */
      private ClockSync(Vault vault, UUID playerId) {
         this.version = vault.get(Vault.VERSION);
         SyncContext context = new ClientSyncContext(this.version, playerId);
         ArrayBitBuffer buffer = ArrayBitBuffer.empty();
         vault.get(Vault.CLOCK).writeDiffTree(buffer, context);
         this.payload = buffer.toLongArray();
      }

      /**
       * Each long counts as 8 bytes, so a 3-long payload reports 24. The version and any length
       * prefix written by encode are not included.
       */
      public int getPayloadByteSize() {
         return this.payload.length * 8;
      }

      /**
       * Reads the fields in encode's order: version, then payload.
       */
      public ClockSync(FriendlyByteBuf buf) {
         this.version = buf.m_130066_(Version.class);
         this.payload = buf.m_178381_();
      }

      public void apply() {
         // If the active client vault has no clock, the payload is dropped unread.
         if (ClientVaults.ACTIVE.has(Vault.CLOCK)) {
            ArrayBitBuffer buffer = ArrayBitBuffer.backing(this.payload, 0);
            ClientVaults.ACTIVE.get(Vault.CLOCK).readDiffTree(buffer, new SyncContext(this.version));
         }
      }

      public static void encode(ClockSync message, FriendlyByteBuf buffer) {
         buffer.m_130068_(message.version);
         buffer.m_130091_(message.payload);
      }

      public static ClockSync decode(FriendlyByteBuf buffer) {
         return new ClockSync(buffer);
      }

      public static void handle(ClockSync message, Supplier<Context> contextSupplier) {
         Context context = contextSupplier.get();
         context.enqueueWork(() -> message.apply());
         context.setPacketHandled(true);
      }
   }

   public static class Sync {
      private final Version version;
      private final SyncMode mode;
      private final long[] payload;

      public Sync(ServerPlayer player, Vault vault, SyncMode mode) {
         this(vault, mode, player.m_142081_());
      }

      public Sync(Vault vault, SyncMode mode) {
         this(vault, mode, VaultMessage.SHARED_SYNC_CONTEXT_UUID);
      }

      /**
       * The mode picks which writer fills the buffer. The same mode is sent so that
       * getUpdatedVault applies the matching reader.
       */
      private Sync(Vault vault, SyncMode mode, UUID playerId) {
         this.version = vault.get(Vault.VERSION);
         this.mode = mode;
         SyncContext context = new ClientSyncContext(this.version, playerId);
         ArrayBitBuffer buffer = ArrayBitBuffer.empty();
         switch (mode) {
            case FULL:
               vault.write(buffer, context);
               break;
            case DIFF:
               vault.writeDiff(buffer, context);
               break;
            case DIFF_TREE:
               vault.writeDiffTree(buffer, context);
         }

         this.payload = buffer.toLongArray();
      }

      public int getPayloadByteSize() {
         return this.payload.length * 8;
      }

      /**
       * Reads version, mode and payload in the order encode writes them.
       */
      public Sync(FriendlyByteBuf buf) {
         this.version = buf.m_130066_(Version.class);
         this.mode = buf.m_130066_(SyncMode.class);
         this.payload = buf.m_178381_();
      }

      /**
       * current is first released from ClientEvents and CommonEvents, then read according to the
       * mode. The read call may return a different Vault, and that result is the one initialized
       * with initClient and returned.
       */
      public Vault getUpdatedVault(Vault current) {
         ArrayBitBuffer buffer = ArrayBitBuffer.backing(this.payload, 0);
         ClientEvents.release(current);
         CommonEvents.release(current);
         // The reader must match the writer chosen in the constructor, or the bit stream is read
         // with the wrong layout.
         current = switch (this.mode) {
            case FULL -> current.read(buffer, new SyncContext(this.version));
            case DIFF -> current.readDiff(buffer, new SyncContext(this.version));
            case DIFF_TREE -> current.readDiffTree(buffer, new SyncContext(this.version));
         };
         current.initClient();
         return current;
      }

      public static void encode(Sync message, FriendlyByteBuf buffer) {
         buffer.m_130068_(message.version);
         buffer.m_130068_(message.mode);
         buffer.m_130091_(message.payload);
      }

      public static Sync decode(FriendlyByteBuf buffer) {
         return new Sync(buffer);
      }

      public static void handle(Sync message, Supplier<Context> contextSupplier) {
         Context context = contextSupplier.get();
         // ACTIVE is reassigned inside the queued work, so the swap happens on the game thread.
         context.enqueueWork(() -> ClientVaults.ACTIVE = message.getUpdatedVault(ClientVaults.ACTIVE));
         context.setPacketHandled(true);
      }
   }

   public static class Unload {
      private final UUID id;

      public Unload(Vault vault) {
         // Only the vault id is sent; the client needs nothing else to decide whether to unload.
         this.id = vault.get(Vault.ID);
      }

      public Unload(FriendlyByteBuf buf) {
         this.id = buf.m_130259_();
      }

      public static void encode(Unload message, FriendlyByteBuf buffer) {
         buffer.m_130077_(message.id);
      }

      public static Unload decode(FriendlyByteBuf buffer) {
         return new Unload(buffer);
      }

      public static void handle(Unload message, Supplier<Context> contextSupplier) {
         Context context = contextSupplier.get();
         context.enqueueWork(() -> {
            // An Unload for a vault other than the active one is ignored. On a match, client
            // resources are released before ACTIVE is replaced.
            if (message.id.equals(ClientVaults.ACTIVE.get(Vault.ID))) {
               ClientVaults.ACTIVE.releaseClient();
               ClientVaults.ACTIVE = new Vault();
            }
         });
         context.setPacketHandled(true);
      }
   }
}

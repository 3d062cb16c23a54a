/*
 * Stores a client's schematic-terminal settings on the terminal block entity. The handler checks
 * that the sender exists, that the block at the position is a SchematicTerminalBlockEntity and
 * that its stillValid check passes. It then bounds the offsets, normalizes the rotation to 0–3 and
 * hands everything to updateState. Unlike the place message, it does not require an open terminal
 * container.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.SchematicTerminalBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class SchematicTerminalUpdateMessage {
   private final BlockPos blockPos;
   private final int offsetX;
   private final int offsetY;
   private final int offsetZ;
   private final int rotationIndex;
   private final boolean mirrorX;
   private final boolean mirrorZ;
   private final boolean centerMode;
   /**
    * Sent only in this message; the place message has no counterpart.
    */
   private final boolean showBounds;

   public SchematicTerminalUpdateMessage(
      BlockPos blockPos, int offsetX, int offsetY, int offsetZ, int rotationIndex, boolean mirrorX, boolean mirrorZ, boolean centerMode, boolean showBounds
   ) {
      this.blockPos = blockPos;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.offsetZ = offsetZ;
      this.rotationIndex = rotationIndex;
      this.mirrorX = mirrorX;
      this.mirrorZ = mirrorZ;
      this.centerMode = centerMode;
      this.showBounds = showBounds;
   }

   /**
    * Same layout as the place message plus showBounds as a trailing boolean; decode reads the same
    * order.
    */
   public static void encode(SchematicTerminalUpdateMessage packet, FriendlyByteBuf buffer) {
      buffer.m_130064_(packet.blockPos);
      buffer.writeInt(packet.offsetX);
      buffer.writeInt(packet.offsetY);
      buffer.writeInt(packet.offsetZ);
      buffer.writeInt(packet.rotationIndex);
      buffer.writeBoolean(packet.mirrorX);
      buffer.writeBoolean(packet.mirrorZ);
      buffer.writeBoolean(packet.centerMode);
      buffer.writeBoolean(packet.showBounds);
   }

   public static SchematicTerminalUpdateMessage decode(FriendlyByteBuf buffer) {
      // Arguments are evaluated left to right, matching the write order in encode.
      return new SchematicTerminalUpdateMessage(
         buffer.m_130135_(),
         buffer.readInt(),
         buffer.readInt(),
         buffer.readInt(),
         buffer.readInt(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean(),
         buffer.readBoolean()
      );
   }

   public static void handle(SchematicTerminalUpdateMessage packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            Level level = player.f_19853_;
            BlockEntity terminalEntity = level.m_7702_(packet.blockPos);
            // A wrong block type at the position ends the request silently.
            if (terminalEntity instanceof SchematicTerminalBlockEntity blockEntity) {
               if (blockEntity.stillValid(player)) {
                  // Offsets use the same Mth.m_14045_ bounds of -64 and 64 as placement, so stored
                  // settings match what placement would apply.
                  int ox = Mth.m_14045_(packet.offsetX, -64, 64);
                  int oy = Mth.m_14045_(packet.offsetY, -64, 64);
                  int oz = Mth.m_14045_(packet.offsetZ, -64, 64);
                  // Negative indexes wrap into range: -5 % 4 is -1, plus 4 gives 3; an index of 4
                  // becomes 0.
                  int rot = packet.rotationIndex % 4;
                  if (rot < 0) {
                     rot += 4;
                  }

                  // Mirror, center and bounds flags are stored as received; only the offsets and
                  // rotation are adjusted.
                  blockEntity.updateState(ox, oy, oz, rot, packet.mirrorX, packet.mirrorZ, packet.centerMode, packet.showBounds);
               }
            }
         }
      });
      context.setPacketHandled(true);
   }
}

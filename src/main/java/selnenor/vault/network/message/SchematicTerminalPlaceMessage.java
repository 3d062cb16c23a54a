/*
 * Places a schematic from a terminal's card into the world when the client asks. The handler
 * checks the sender, the open container, the terminal block entity and the card's template before
 * it does anything. It then charges the card's placement cost and removes the card. Next it finds
 * the template's local bounds and builds a shared chain of processors: anchor to the origin,
 * mirror, rotate, then move above the terminal. Two passes use that chain: the first collects
 * world positions that are already occupied, the second places the template and drops tiles at
 * those positions.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.SchematicTerminalBlockEntity;
import selnenor.vault.container.SchematicTerminalContainer;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.item.OverworldInscriptionItem;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/**
 * Placement request; the same position, offsets, rotation and flags as the update message but
 * without showBounds.
 */
public class SchematicTerminalPlaceMessage {
   private final BlockPos blockPos;
   private final int offsetX;
   private final int offsetY;
   private final int offsetZ;
   private final int rotationIndex;
   private final boolean mirrorX;
   private final boolean mirrorZ;
   private final boolean centerMode;

   public SchematicTerminalPlaceMessage(BlockPos blockPos, int offsetX, int offsetY, int offsetZ, int rotationIndex, boolean mirrorX, boolean mirrorZ, boolean centerMode) {
      this.blockPos = blockPos;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.offsetZ = offsetZ;
      this.rotationIndex = rotationIndex;
      this.mirrorX = mirrorX;
      this.mirrorZ = mirrorZ;
      this.centerMode = centerMode;
   }

   /**
    * Written as position, three offset ints, rotation int, then three booleans; decode must read
    * in exactly this order.
    */
   public static void encode(SchematicTerminalPlaceMessage packet, FriendlyByteBuf buffer) {
      buffer.m_130064_(packet.blockPos);
      buffer.writeInt(packet.offsetX);
      buffer.writeInt(packet.offsetY);
      buffer.writeInt(packet.offsetZ);
      buffer.writeInt(packet.rotationIndex);
      buffer.writeBoolean(packet.mirrorX);
      buffer.writeBoolean(packet.mirrorZ);
      buffer.writeBoolean(packet.centerMode);
   }

   public static SchematicTerminalPlaceMessage decode(FriendlyByteBuf buffer) {
      // Java evaluates the constructor arguments left to right, so the reads follow the order
      // encode wrote them.
      return new SchematicTerminalPlaceMessage(
         buffer.m_130135_(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()
      );
   }

   public static void handle(SchematicTerminalPlaceMessage packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            // Requests are ignored unless the sender's open menu is a SchematicTerminalContainer.
            if (player.f_36096_ instanceof SchematicTerminalContainer) {
               Level level = player.f_19853_;
               if (level instanceof ServerLevelAccessor) {
                  ServerLevelAccessor serverLevel = (ServerLevelAccessor)level;
                  BlockEntity terminalEntity = serverLevel.m_7702_(packet.blockPos);
                  if (terminalEntity instanceof SchematicTerminalBlockEntity) {
                     SchematicTerminalBlockEntity blockEntity = (SchematicTerminalBlockEntity)terminalEntity;
                     // The terminal's own stillValid check for this player must also pass, or
                     // nothing is placed or charged.
                     if (blockEntity.stillValid(player)) {
                        ItemStack card = blockEntity.getInventory().getStackInSlot(0);
                        if (!card.m_41619_()) {
                           ResourceLocation structureId = OverworldInscriptionItem.getStructureId(card);
                           // A card with no structure id ends the request silently, without a log
                           // line.
                           if (structureId != null) {
                              TemplateKey templateKey = VaultRegistry.TEMPLATE.getKey(structureId);
                              // Unknown or version-less templates are logged and abandoned before
                              // any cost is taken.
                              if (templateKey == null) {
                                 VaultMod.LOGGER.warn("Unknown template {}", structureId);
                              } else {
                                 Template template = templateKey.get(Version.latest());
                                 if (template == null) {
                                    VaultMod.LOGGER.warn("Template {} missing latest version", structureId);
                                 } else {
                                    List<ItemStack> placementCost = OverworldInscriptionItem.getPlacementCost(card);
                                    // The call with true acts as the check; only if it returns
                                    // true does the call with false run. The card is removed only
                                    // after that second call.
                                    if (InventoryUtil.consumeInputs(placementCost, player.m_150109_(), true)) {
                                       InventoryUtil.consumeInputs(placementCost, player.m_150109_(), false);
                                       // The card is gone from this point on even if the placement
                                       // below places no tiles.
                                       blockEntity.getInventory().setStackInSlot(0, ItemStack.f_41583_);
                                       // Each offset goes through Mth.m_14045_ with the bounds -64
                                       // and 64, the same bounds the update message uses.
                                       int ox = Mth.m_14045_(packet.offsetX, -64, 64);
                                       int oy = Mth.m_14045_(packet.offsetY, -64, 64);
                                       int oz = Mth.m_14045_(packet.offsetZ, -64, 64);
                                       // Java's % keeps the sign of the dividend, so -1 % 4 is -1,
                                       // and adding 4 gives 3 (COUNTERCLOCKWISE_90). 6 % 4 gives 2
                                       // (CLOCKWISE_180).
                                       int rotNorm = packet.rotationIndex % 4;
                                       if (rotNorm < 0) {
                                          rotNorm += 4;
                                       }

                                       Rotation rotation;
                                       switch (rotNorm) {
                                          case 1:
                                             rotation = Rotation.CLOCKWISE_90;
                                             break;
                                          case 2:
                                             rotation = Rotation.CLOCKWISE_180;
                                             break;
                                          case 3:
                                             rotation = Rotation.COUNTERCLOCKWISE_90;
                                             break;
                                          default:
                                             rotation = Rotation.NONE;
                                       }

                                       Rotation finalRotation = rotation;
                                       // These start at the opposite extremes so the first counted
                                       // tile sets every bound; if no tile counts, they keep these
                                       // values.
                                       int minX = Integer.MAX_VALUE;
                                       int minY = Integer.MAX_VALUE;
                                       int minZ = Integer.MAX_VALUE;
                                       int maxX = Integer.MIN_VALUE;
                                       int maxY = Integer.MIN_VALUE;
                                       int maxZ = Integer.MIN_VALUE;
                                       // The bounds pass uses PlacementSettings.EMPTY, so these
                                       // are positions local to the template, before any
                                       // transform.
                                       Iterator<PartialTile> boundsIt = template.getTiles(Template.ALL_TILES, PlacementSettings.EMPTY);

                                       while (boundsIt.hasNext()) {
                                          PartialTile tile = boundsIt.next();
                                          if (tile.getPos() != null) {
                                             Optional<BlockState> optState = tile.getState().asWhole();
                                             // Only tiles whose state resolves to a whole
                                             // BlockState that fails m_60795_ widen the bounds.
                                             if (!optState.isEmpty() && !optState.get().m_60795_()) {
                                                int lx = tile.getPos().m_123341_();
                                                int ly = tile.getPos().m_123342_();
                                                int lz = tile.getPos().m_123343_();
                                                minX = Math.min(minX, lx);
                                                minY = Math.min(minY, ly);
                                                minZ = Math.min(minZ, lz);
                                                maxX = Math.max(maxX, lx);
                                                maxY = Math.max(maxY, ly);
                                                maxZ = Math.max(maxZ, lz);
                                             }
                                          }
                                       }

                                       int cx = 0;
                                       int cz = 0;
                                       int baseY = 0;
                                       // With no counted tile, minX is still Integer.MAX_VALUE, so
                                       // cx, cz and baseY stay 0.
                                       if (minX != Integer.MAX_VALUE) {
                                          // Integer division truncates toward zero: minX 2 and
                                          // maxX 9 give cx 5, and -3 and 0 give -1.
                                          cx = (minX + maxX) / 2;
                                          cz = (minZ + maxZ) / 2;
                                          baseY = minY;
                                       }

                                       // The Y argument is oy plus 1. For a terminal at (10, 64,
                                       // 10) with all offsets 0, the arguments are (0, 1, 0).
                                       BlockPos targetPos = packet.blockPos.m_142082_(ox, oy + 1, oz);
                                       List<TileProcessor> transform = new ArrayList<>();
                                       // Center mode puts the middle column (cx, cz) at the
                                       // origin; otherwise the minimum X/Z corner goes there. Both
                                       // modes move the lowest counted Y to 0, so mirroring and
                                       // rotation pivot on that anchor.
                                       if (packet.centerMode) {
                                          transform.add(TileProcessor.translate(new BlockPos(-cx, -baseY, -cz)));
                                       } else {
                                          transform.add(TileProcessor.translate(new BlockPos(-minX, -baseY, -minZ)));
                                       }

                                       if (packet.mirrorX) {
                                          transform.add(TileProcessor.mirror(Mirror.FRONT_BACK, BlockPos.f_121853_, true));
                                       }

                                       if (packet.mirrorZ) {
                                          transform.add(TileProcessor.mirror(Mirror.LEFT_RIGHT, BlockPos.f_121853_, true));
                                       }

                                       // The rotation is always added, even as Rotation.NONE. The
                                       // move to targetPos comes last so that it is not itself
                                       // mirrored or rotated.
                                       transform.add(TileProcessor.rotate(finalRotation, BlockPos.f_121853_, true));
                                       transform.add(TileProcessor.translate(targetPos));
                                       // These settings only compute transformed positions for the
                                       // overlap search; nothing is placed with them.
                                       PlacementSettings findSettings = new PlacementSettings(
                                          new ProcessorContext(null, JavaRandom.ofScrambled(serverLevel.m_5822_().nextLong()))
                                       );
                                       transform.forEach(findSettings::addProcessor);
                                       // Holds the world positions that the second pass must skip.
                                       Set<BlockPos> overlappingPositions = new HashSet<>();
                                       Iterator<PartialTile> findIt = template.getTiles(Template.ALL_TILES, findSettings);

                                       while (findIt.hasNext()) {
                                          PartialTile tile = findIt.next();
                                          if (tile != null && tile.getPos() != null) {
                                             BlockState existing = level.m_8055_(tile.getPos());
                                             // A position counts as occupied unless its current
                                             // block state passes m_60795_ or is Blocks.f_50627_.
                                             if (!existing.m_60795_() && !existing.m_60713_(Blocks.f_50627_)) {
                                                // Stored as the m_7949_ result of the transformed
                                                // position, which the filter below compares against
                                                // with contains.
                                                overlappingPositions.add(tile.getPos().m_7949_());
                                             }
                                          }
                                       }

                                       // Separate settings with flags 3 and the same transform
                                       // list added in the same order. Tile positions therefore
                                       // match those from the first pass, and the filter added
                                       // after them sees final positions.
                                       PlacementSettings settings = new PlacementSettings(
                                             new ProcessorContext(null, JavaRandom.ofScrambled(serverLevel.m_5822_().nextLong()))
                                          )
                                          .setFlags(3);
                                       transform.forEach(settings::addProcessor);
                                       // Skip tiles whose target position is already occupied in the world
                                       settings.addProcessor(TileProcessor.of((tile, processorContext) -> {
                                          // Tiles without a position pass through unfiltered.
                                          if (tile.getPos() == null) {
                                             return tile;
                                          } else {
                                             // Returning null drops the tile, so occupied spots
                                             // keep their existing blocks.
                                             return overlappingPositions.contains(tile.getPos()) ? null : tile;
                                          }
                                       }));
                                       // A level that is not zoned (the overworld) has no bypass to set; the template is placed there directly.
                                       IZonedWorld.of(level).ifPresentOrElse(zoned -> zoned.runWithBypass(true, () -> template.place(serverLevel, settings)),
                                          () -> template.place(serverLevel, settings));
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      });
      // Marked handled at once; the placement work runs later in the queued task.
      context.setPacketHandled(true);
   }
}

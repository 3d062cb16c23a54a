/*
 * Holds one structure preview on the client, in one of two forms: an error form with a status and
 * no blocks, or an OK form built from an NBT tag. For the OK form, the constructor parses the
 * tag's palette and blocks lists into block states and positioned entries. The renderer reads the
 * entries and size, and the display helpers turn the id and size into text. Each instance owns at
 * most one vertex buffer: setVertexBuffer closes a replaced buffer, and dispose closes the held
 * one and clears the built flag.
 */
package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.vertex.VertexBuffer;

import selnenor.vault.network.message.ClientboundStructurePreviewDataMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-side data holder for structure preview information. Contains all data needed to render a
 * structure preview.
 */
@OnlyIn(Dist.CLIENT)
public class StructurePreviewData {

  private final ResourceLocation structureId;
  private final ClientboundStructurePreviewDataMessage.Status status;
  private final Vec3i size;
  /**
   * Block tags index into this list by their state value. It is filled in palette-tag order before
   * any block tag is read.
   */
  private final List<BlockState> palette;
  private final List<BlockEntry> blocks; // The actual blocks to render with their positions

  // VBO for cached rendering
  @Nullable private VertexBuffer vertexBuffer;
  /**
   * True only while a non-null buffer is held. setVertexBuffer sets it and dispose clears it.
   */
  private boolean vboBuilt;

  /** Creates StructurePreviewData for a structure that doesn't exist or has an error. */
  public StructurePreviewData(
      ResourceLocation structureId, ClientboundStructurePreviewDataMessage.Status status) {
    this.structureId = structureId;
    this.status = status;
    this.size = Vec3i.f_123288_;
    this.palette = new ArrayList<>();
    this.blocks = new ArrayList<>();
  }

  /** Creates StructurePreviewData from parsed NBT data. */
  public StructurePreviewData(ResourceLocation structureId, CompoundTag nbt, Vec3i size) {
    this.structureId = structureId;
    this.status = ClientboundStructurePreviewDataMessage.Status.OK;
    this.size = size;
    this.palette = new ArrayList<>();
    this.blocks = new ArrayList<>();

    parseNbt(nbt);
  }

  private void parseNbt(CompoundTag nbt) {
    // Parse palette (compound tags)
    ListTag paletteTag = nbt.m_128437_("palette", 10);
    for (int i = 0; i < paletteTag.size(); i++) {
      CompoundTag stateTag = paletteTag.m_128728_(i);
      BlockState state = parseBlockState(stateTag);
      palette.add(state);
    }

    // Parse blocks (compound tags)
    ListTag blocksTag = nbt.m_128437_("blocks", 10);
    // This loop runs after the palette loop because each state index is resolved against the
    // finished palette.
    for (int i = 0; i < blocksTag.size(); i++) {
      CompoundTag blockTag = blocksTag.m_128728_(i);

      int stateIndex = blockTag.m_128451_("state");

      // Position is a list of int tags
      ListTag posTag = blockTag.m_128437_("pos", 3);
      // Entries with fewer than three position values are dropped. Values past the third are
      // ignored.
      if (posTag.size() >= 3) {
        BlockPos pos =
            new BlockPos(posTag.m_128763_(0), posTag.m_128763_(1), posTag.m_128763_(2));

        // A negative or out-of-range index falls back to the same default state that
        // parseBlockState returns for unusable entries. For example, index 5 with a three-entry
        // palette gets that default.
        BlockState state =
            stateIndex >= 0 && stateIndex < palette.size()
                ? palette.get(stateIndex)
                : Blocks.f_50016_.m_49966_();

        // Skip air and structure_void blocks for rendering efficiency
        if (!state.m_60795_() && !state.m_60713_(Blocks.f_50454_)) {
          blocks.add(new BlockEntry(pos, state));
        }
      }
    }
  }

  private BlockState parseBlockState(CompoundTag tag) {
    // Each failure path (a missing Name entry, an unparsable id, an unknown block) returns the
    // same fallback state. The palette still adds an entry for it, so later indexes stay aligned.
    if (!tag.m_128425_("Name", 8)) {
      return Blocks.f_50016_.m_49966_();
    }

    ResourceLocation blockId = ResourceLocation.m_135820_(tag.m_128461_("Name"));
    if (blockId == null) {
      return Blocks.f_50016_.m_49966_();
    }

    Block block = ForgeRegistries.BLOCKS.getValue(blockId);
    if (block == null) {
      return Blocks.f_50016_.m_49966_();
    }

    BlockState state = block.m_49966_();

    // Apply properties if present
    if (tag.m_128425_("Properties", 10)) {
      CompoundTag properties = tag.m_128469_("Properties");
      // Keys the block does not define are skipped. Each known key is applied in turn to the
      // accumulated state.
      for (String key : properties.m_128431_()) {
        String value = properties.m_128461_(key);
        Property<?> property = block.m_49965_().m_61081_(key);
        if (property != null) {
          state = setStateValue(state, property, value);
        }
      }
    }

    return state;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private BlockState setStateValue(BlockState state, Property property, String value) {
    // Raw types let a value parsed from text be passed back to the same property. A value the
    // property cannot parse leaves the state unchanged.
    Optional<Comparable> optional = property.m_6215_(value);
    if (optional.isPresent()) {
      return state.m_61124_(property, optional.get());
    }
    return state;
  }

  // Getters

  public ResourceLocation getStructureId() {
    return structureId;
  }

  public ClientboundStructurePreviewDataMessage.Status getStatus() {
    return status;
  }

  public boolean isOk() {
    return status == ClientboundStructurePreviewDataMessage.Status.OK;
  }

  public boolean isError() {
    return status != ClientboundStructurePreviewDataMessage.Status.OK;
  }

  public Vec3i getSize() {
    return size;
  }

  public List<BlockEntry> getBlocks() {
    return blocks;
  }

  public int getBlockCount() {
    return blocks.size();
  }

  /** Returns a display name derived from the structure ID. */
  public String getDisplayName() {
    // For a path such as village/plains/small_house, the last segment small_house becomes "Small
    // house". Only the first character is uppercased.
    String path = structureId.m_135815_();
    // Get the last part of the path
    int lastSlash = path.lastIndexOf('/');
    if (lastSlash >= 0) {
      path = path.substring(lastSlash + 1);
    }
    // Replace underscores with spaces and capitalize
    path = path.replace('_', ' ');
    if (!path.isEmpty()) {
      path = Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }
    return path;
  }

  /** Returns dimension string for display. */
  public String getDimensionsText() {
    return size.m_123341_() + " x " + size.m_123342_() + " x " + size.m_123343_();
  }

  // VBO management

  @Nullable
  public VertexBuffer getVertexBuffer() {
    return vertexBuffer;
  }

  public void setVertexBuffer(@Nullable VertexBuffer buffer) {
    // The old buffer is closed only when it differs from the new one, so setting the same buffer
    // again does not close the buffer being kept. Passing null closes the old buffer and marks the
    // VBO as not built.
    if (this.vertexBuffer != null && this.vertexBuffer != buffer) {
      this.vertexBuffer.close();
    }
    this.vertexBuffer = buffer;
    this.vboBuilt = buffer != null;
  }

  public boolean isVboBuilt() {
    return vboBuilt;
  }

  /**
   * A second call closes nothing, because the buffer field is cleared after the first call.
   */
  public void dispose() {
    if (vertexBuffer != null) {
      vertexBuffer.close();
      vertexBuffer = null;
    }
    vboBuilt = false;
  }

  /** Represents a block to render at a position. */
  public record BlockEntry(BlockPos pos, BlockState state) {}
}

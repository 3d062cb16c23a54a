/*
 * Describes one template block as a PartialBlockState, block entity NBT and an optional position,
 * and moves it between text, NBT, JSON, bit buffers and the world. The text form is the state's
 * text followed by the NBT's text; toString and parse convert to and from it, and each storage
 * format in the Adapter stores that same string. Setters, and fillInto on the receiving tile,
 * change state and NBT in place, so a shared tile needs copy before changing. place turns the
 * partial state into a real one, then loads the NBT into the block entity found there.
 */
package selnenor.vault.core.world.data.tile;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;

import java.util.Objects;
import java.util.Optional;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One block of a template: a (partial) block state, the data of its block entity and, while it is
 * being placed, its position. Written as {@code namespace:block[name=value,...]{nbt}}.
 */
public class PartialTile {

    /**
     * Stands for a tile that could not be read.
     */
    public static final PartialTile ERROR = new PartialTile(
            PartialBlockState.of(PartialBlock.of(VaultMod.id("error")), PartialBlockProperties.empty()), PartialCompoundNbt.empty(), null);

    private PartialBlockState state;
    private PartialCompoundNbt entity;
    /**
     * Set from a block entity or by setPos; copy carries it over, but equals, hashCode and the
     * text form ignore it.
     */
    @Nullable
    private BlockPos pos;

    protected PartialTile(PartialBlockState state, PartialCompoundNbt entity, @Nullable BlockPos pos) {
        this.state = state;
        this.entity = entity;
        this.pos = pos;
    }

    public static PartialTile of(PartialBlockState state, PartialCompoundNbt entity, @Nullable BlockPos pos) {
        return new PartialTile(state, entity, pos);
    }

    public static PartialTile of(PartialBlockState state, PartialCompoundNbt entity) {
        return new PartialTile(state, entity, null);
    }

    public static PartialTile of(BlockState state) {
        return new PartialTile(PartialBlockState.of(state), PartialCompoundNbt.empty(), null);
    }

    public static PartialTile of(BlockEntity blockEntity) {
        // Takes the block entity's current state, its saved data (with id and position) and its
        // position together.
        return new PartialTile(PartialBlockState.of(blockEntity.m_58900_()), PartialCompoundNbt.of(blockEntity), blockEntity.m_58899_());
    }

    /**
     * Reads the text form; a bad block part is an IllegalArgumentException, bad NBT a
     * CommandSyntaxException.
     */
    public static PartialTile parse(String text) throws CommandSyntaxException {
        text = text.trim();
        int brace = text.indexOf('{');
        int close = text.indexOf(']');
        // A '{' inside the properties is not the start of the NBT.
        if (brace >= 0 && close > brace && text.indexOf('[') >= 0 && text.indexOf('[') < brace) {
            // Example: in "ns:sign[text={]{k:1}" the first '{' lies inside the brackets, so the
            // search restarts after ']' and finds the NBT's '{'; otherwise the state part would
            // stop inside the brackets and fail for lacking ']'.
            brace = text.indexOf('{', close);
        }

        String statePart = brace >= 0 ? text.substring(0, brace) : text;
        // A copy of text that the lambda below can capture, since text was reassigned above.
        String source = text;
        PartialBlockState state = PartialBlockState.parse(statePart, false)
                .orElseThrow(() -> new IllegalArgumentException("Invalid block state in '" + source + "'"));
        // With no '{' the entity data is none rather than an empty tag, so as a filter it accepts
        // any block entity data.
        PartialCompoundNbt entity = brace >= 0 ? PartialCompoundNbt.of(TagParser.m_129359_(text.substring(brace))) : PartialCompoundNbt.empty();
        return new PartialTile(state, entity, null);
    }

    public static Optional<PartialTile> parse(String text, boolean logErrors) {
        try {
            return Optional.of(parse(text));
        } catch (CommandSyntaxException | IllegalArgumentException e) {
            if (logErrors) {
                VaultMod.LOGGER.error("Invalid tile '" + text + "': " + e.getMessage());
            }

            return Optional.empty();
        }
    }

    public PartialBlockState getState() {
        return this.state;
    }

    public PartialTile setState(PartialBlockState state) {
        this.state = state;
        return this;
    }

    public PartialCompoundNbt getEntity() {
        return this.entity;
    }

    public PartialTile setEntity(PartialCompoundNbt entity) {
        this.entity = entity;
        return this;
    }

    @Nullable
    public BlockPos getPos() {
        return this.pos;
    }

    public PartialTile setPos(@Nullable BlockPos pos) {
        this.pos = pos;
        return this;
    }

    public boolean isSubsetOf(PartialTile other) {
        // Both parts must hold: the state by block and properties, the NBT by PartialCompoundNbt's
        // key-by-key rule.
        return this.state.isSubsetOf(other.state) && this.entity.isSubsetOf(other.entity);
    }

    /**
     * Lays this tile over the other: its block (when it names one) replaces the other's, and its
     * properties and NBT overwrite the other's. The other keeps its position.
     */
    public void fillInto(PartialTile other) {
        this.state.fillInto(other.state);
        this.entity.fillInto(other.entity);
    }

    public PartialTile copy() {
        // State and NBT go through their own copy methods; the position is the same reference.
        return new PartialTile(this.state.copy(), this.entity.copy(), this.pos);
    }

    /**
     * Sets the block at pos and loads the block entity data into the new block entity, with its
     * position rewritten to pos. A state that names no known block places nothing.
     */
    public boolean place(LevelAccessor world, BlockPos pos, int flags) {
        Optional<BlockState> state = this.state.asWhole();

        // A state naming no registered block returns false before the world is touched.
        if (state.isEmpty()) {
            return false;
        }

        // The result reports only this call's outcome; the NBT below is still loaded when it is
        // false, provided a block entity exists at pos.
        boolean placed = world.m_7731_(pos, state.get(), flags);

        this.entity.asWhole().ifPresent(nbt -> {
            // Looked up after the block is set, so it belongs to whatever block is at pos now.
            BlockEntity blockEntity = world.m_7702_(pos);

            if (blockEntity != null) {
                // The stored tag is copied before x, y and z are written, so the tile's own NBT
                // keeps its position and can be placed again elsewhere.
                CompoundTag data = nbt.m_6426_();
                data.m_128405_("x", pos.m_123341_());
                data.m_128405_("y", pos.m_123342_());
                data.m_128405_("z", pos.m_123343_());
                blockEntity.m_142466_(data);
                blockEntity.m_6596_();
            }
        });

        return placed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialTile other && Objects.equals(this.state, other.state) && Objects.equals(this.entity, other.entity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.state, this.entity);
    }

    @Override
    public String toString() {
        return this.state.toString() + this.entity;
    }

    /**
     * A tile is stored as its text form.
     */
    public static class Adapter implements ISimpleAdapter<PartialTile, Tag, JsonElement> {

        public Adapter() {
        }

        @Override
        public void writeBits(@Nullable PartialTile value, BitBuffer buffer) {
            // The null flag goes first so readBits knows whether a string follows.
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeString(value.toString());
            }
        }

        @Override
        public Optional<PartialTile> readBits(BitBuffer buffer) {
            // A string that does not parse gives empty without logging, unlike the NBT and JSON
            // readers.
            return buffer.readBoolean() ? Optional.empty() : parse(buffer.readString(), false);
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable PartialTile value) {
            return value == null ? Optional.empty() : Optional.of(StringTag.m_129297_(value.toString()));
        }

        @Override
        public Optional<PartialTile> readNbt(@Nullable Tag nbt) {
            // Only string tags are read; any other tag gives empty without a log.
            return nbt instanceof StringTag string ? parse(string.m_7916_(), true) : Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable PartialTile value) {
            return value == null ? Optional.empty() : Optional.of(new JsonPrimitive(value.toString()));
        }

        @Override
        public Optional<PartialTile> readJson(@Nullable JsonElement json) {
            // Only JSON strings are read; numbers, objects and null give empty.
            return json instanceof JsonPrimitive primitive && primitive.isString() ? parse(primitive.getAsString(), true) : Optional.empty();
        }
    }
}

/*
 * Pairs a PartialBlock with PartialBlockProperties so a block state can be parsed from text,
 * matched as a filter, laid over another and turned into a real BlockState. It is mutable, but set
 * and fillInto replace the properties object instead of writing into the held one, so a properties
 * object handed out earlier keeps its values.
 */
package selnenor.vault.core.world.data.tile;

import selnenor.vault.VaultMod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * A block with some of its properties, written as {@code namespace:block[name=value,...]}.
 */
public class PartialBlockState {

    private PartialBlock block;
    private PartialBlockProperties properties;

    protected PartialBlockState(PartialBlock block, PartialBlockProperties properties) {
        this.block = block;
        this.properties = properties;
    }

    public static PartialBlockState of(PartialBlock block, PartialBlockProperties properties) {
        return new PartialBlockState(block, properties);
    }

    public static PartialBlockState of(BlockState state) {
        return new PartialBlockState(PartialBlock.of(state.m_60734_()), PartialBlockProperties.of(state));
    }

    /**
     * Reads the block part of a tile string; text past the closing ']' is ignored.
     */
    public static Optional<PartialBlockState> parse(String text, boolean logErrors) {
        try {
            text = text.trim();
            int open = text.indexOf('[');
            int brace = text.indexOf('{');
            // The id ends at '[' when it comes before any '{', otherwise at '{', otherwise at the
            // end: "minecraft:chest[facing=north]{Items:[]}" gives "minecraft:chest", while
            // "a:b{x:[1]}" gives "a:b" and reads no properties.
            int end = open >= 0 && (brace < 0 || open < brace) ? open : brace >= 0 ? brace : text.length();
            String id = text.substring(0, end).trim();
            Map<String, String> properties = new LinkedHashMap<>();

            if (open >= 0 && (brace < 0 || open < brace)) {
                // The first ']' after '[' closes the list, so a value cannot contain ']'.
                int close = text.indexOf(']', open);

                if (close < 0) {
                    throw new IllegalArgumentException("Missing ']' in " + text);
                }

                for (String pair : text.substring(open + 1, close).split(",")) {
                    // Blank pairs are skipped, so "[]" and a trailing comma as in "[lit=true,]"
                    // are accepted.
                    if (pair.isBlank()) {
                        continue;
                    }

                    int eq = pair.indexOf('=');

                    if (eq < 0) {
                        throw new IllegalArgumentException("Expected name=value in " + text);
                    }

                    // Names and values are trimmed, and a repeated name keeps its last value.
                    properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }

            PartialBlock block = PartialBlock.of(id.isEmpty() ? null : new ResourceLocation(id));
            return Optional.of(new PartialBlockState(block, PartialBlockProperties.of(properties)));
        } catch (RuntimeException e) {
            if (logErrors) {
                VaultMod.LOGGER.error("Invalid block state '" + text + "': " + e.getMessage());
            }

            return Optional.empty();
        }
    }

    public PartialBlock getBlock() {
        return this.block;
    }

    /** Whether this names the given block. */
    public boolean is(net.minecraft.world.level.block.Block block) {
        // False when no id is named or the id is not registered.
        return this.block.asWhole().map(whole -> whole == block).orElse(false);
    }

    /** The property's value here, or null when it is not set. */
    public <T extends Comparable<T>> T get(Property<T> property) {
        return this.properties.get(property);
    }

    public PartialBlockProperties getProperties() {
        return this.properties;
    }

    /**
     * Sets one property by its name and the value's name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Comparable<T>> PartialBlockState set(Property<T> property, T value) {
        // A new properties object is built rather than writing into the current map, and this is
        // returned for chaining.
        Map<String, String> properties = new LinkedHashMap<>(this.properties.getProperties());
        properties.put(property.m_61708_(), property.m_6940_(value));
        this.properties = PartialBlockProperties.of(properties);
        return this;
    }

    /**
     * Lays this state over the other: a named block replaces the other's block, and the named
     * properties overwrite the other's.
     */
    public void fillInto(PartialBlockState other) {
        // An any-block leaves the other's block in place, so properties can be laid over without
        // changing the block.
        if (this.block.getId() != null) {
            other.block = this.block;
        }

        // The other's pairs go in first and this one's overwrite them: other
        // [facing=north,lit=true] under this [lit=false] becomes [facing=north,lit=false].
        Map<String, String> properties = new LinkedHashMap<>(other.properties.getProperties());
        properties.putAll(this.properties.getProperties());
        other.properties = PartialBlockProperties.of(properties);
    }

    public boolean isSubsetOf(PartialBlockState other) {
        return this.block.isSubsetOf(other.block) && this.properties.isSubsetOf(other.properties);
    }

    /**
     * The full state: the block's default state with the named properties set.
     */
    public Optional<BlockState> asWhole() {
        // Empty when no registered block is named; names or values the block lacks are dropped by
        // apply.
        return this.block.asWhole().map(block -> this.properties.apply(block.m_49966_()));
    }

    public PartialBlockState copy() {
        // The PartialBlock is shared, as its only field is final; the properties are copied.
        return new PartialBlockState(this.block, this.properties.copy());
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof PartialBlockState other && Objects.equals(this.block, other.block) && Objects.equals(this.properties, other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.block, this.properties);
    }

    @Override
    public String toString() {
        return this.block.toString() + this.properties;
    }
}

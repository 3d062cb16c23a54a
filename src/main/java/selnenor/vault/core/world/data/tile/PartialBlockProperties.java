/*
 * Holds block state properties as name-to-text pairs, taken from a real BlockState or from parsed
 * text. As a filter only the other's names are checked, and when applied to a state the text is
 * turned back into real values through each Property's own parsing.
 */
package selnenor.vault.core.world.data.tile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Named block state properties with their values as text; a property not named may have any
 * value.
 */
public class PartialBlockProperties {

    /**
     * Insertion order is kept, so toString writes the pairs in the order they were added or read.
     */
    private final Map<String, String> properties;

    protected PartialBlockProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public static PartialBlockProperties empty() {
        return new PartialBlockProperties(new LinkedHashMap<>());
    }

    public static PartialBlockProperties of(Map<String, String> properties) {
        return new PartialBlockProperties(new LinkedHashMap<>(properties));
    }

    public static PartialBlockProperties of(BlockState state) {
        Map<String, String> properties = new LinkedHashMap<>();

        // Every property of the state is recorded, so a set taken this way names all of its
        // values.
        for (Property<?> property : state.m_61147_()) {
            properties.put(property.m_61708_(), valueName(state, property));
        }

        return new PartialBlockProperties(properties);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(BlockState state, Property property) {
        return property.m_6940_(state.m_61143_(property));
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    /** The property's value, or null when it is not set here or its text is not a value of it. */
    public <T extends Comparable<T>> T get(Property<T> property) {
        String value = this.properties.get(property.m_61708_());
        return value == null ? null : property.m_6215_(value).orElse(null);
    }

    public boolean isSubsetOf(PartialBlockProperties other) {
        for (Map.Entry<String, String> entry : other.properties.entrySet()) {
            // A name missing here gives null, which never equals a value: {facing=north, lit=true}
            // is a subset of {facing=north}, but not the reverse.
            if (!entry.getValue().equals(this.properties.get(entry.getKey()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the named properties on the state, skipping names or values the block does not have.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState apply(BlockState state) {
        for (Map.Entry<String, String> entry : this.properties.entrySet()) {
            // The lookup is by name on the state's own block, so names the block lacks are skipped
            // rather than failing.
            Property property = state.m_60734_().m_49965_().m_61081_(entry.getKey());

            if (property != null) {
                Optional value = property.m_6215_(entry.getValue());

                if (value.isPresent()) {
                    // The result is assigned back, so each property is set on top of the ones
                    // before it.
                    state = state.m_61124_(property, (Comparable) value.get());
                }
            }
        }

        return state;
    }

    public PartialBlockProperties copy() {
        return new PartialBlockProperties(new LinkedHashMap<>(this.properties));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialBlockProperties other && this.properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return this.properties.hashCode();
    }

    @Override
    public String toString() {
        if (this.properties.isEmpty()) {
            return "";
        }

        // {facing=north, lit=true} prints as [facing=north,lit=true], the bracket form
        // PartialBlockState.parse reads.
        return this.properties.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}

/*
 * Parses text into a matcher of vault modifiers and tests modifiers by id. The Adapter stores a
 * predicate as its trimmed text, in NBT as a string tag and in JSON as a primitive, and builds it
 * again on reading by parsing that text through of. Reading therefore gives back a predicate that
 * matches the same ids.
 */
package selnenor.vault.core.vault.modifier.spi.predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Matches vault modifiers, written as text: "*" matches every modifier, "" none, and otherwise a
 * comma separated list of modifier ids, any of which matches.
 */
public class ModifierPredicate {
    /**
     * Shared instances that of returns for "*" and for blank text, so those inputs never build a
     * new predicate.
     */
    public static final ModifierPredicate TRUE = new ModifierPredicate("*", List.of());
    public static final ModifierPredicate FALSE = new ModifierPredicate("", List.of());

    private final String text;
    private final List<ResourceLocation> ids;

    private ModifierPredicate(String text, List<ResourceLocation> ids) {
        this.text = text;
        this.ids = ids;
    }

    public static ModifierPredicate of(String text) {
        // Trimming first makes " * " give TRUE and whitespace-only text give FALSE.
        String trimmed = text.trim();

        if (trimmed.equals("*")) {
            return TRUE;
        } else if (trimmed.isEmpty()) {
            return FALSE;
        }

        List<ResourceLocation> ids = new ArrayList<>();

        // Empty parts are skipped: "a:b,,c:d" gives two ids, and "," gives an empty id list that
        // matches nothing while keeping "," as its text.
        for (String part : trimmed.split(",")) {
            if (!part.isBlank()) {
                ids.add(new ResourceLocation(part.trim()));
            }
        }

        return new ModifierPredicate(trimmed, ids);
    }

    public boolean test(VaultModifier<?> modifier) {
        // Matching is exact equality with one of the listed ids; FALSE's empty list never matches.
        return this == TRUE || this.text.equals("*") || this.ids.contains(modifier.getId());
    }

    @Override
    public String toString() {
        return this.text;
    }

    public static class Adapter implements ISimpleAdapter<ModifierPredicate, Tag, JsonElement> {
        @Override
        public Optional<Tag> writeNbt(@Nullable ModifierPredicate value) {
            return value == null ? Optional.empty() : Optional.of(StringTag.m_129297_(value.text));
        }

        @Override
        public Optional<ModifierPredicate> readNbt(@Nullable Tag nbt) {
            // Any tag that is not a string tag reads as empty.
            return nbt instanceof StringTag string ? Optional.of(of(string.m_7916_())) : Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable ModifierPredicate value) {
            return value == null ? Optional.empty() : Optional.of(new JsonPrimitive(value.text));
        }

        @Override
        public Optional<ModifierPredicate> readJson(@Nullable JsonElement json) {
            // Any JSON primitive, including a number or boolean, is parsed through its string
            // form.
            return json != null && json.isJsonPrimitive() ? Optional.of(of(json.getAsString())) : Optional.empty();
        }
    }
}

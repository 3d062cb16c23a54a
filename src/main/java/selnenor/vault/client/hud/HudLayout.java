/*
 * Holds the player's saved HUD settings in memory and converts them to and from JSON through
 * ADAPTER. Per-piece settings live in PieceState objects keyed by piece id, created on demand by
 * state() and looked up without creation by stateOrNull(), while group visibility, the starting
 * preset and the Classic flag sit beside them. Enum values are written as lowercased names and
 * matched case-insensitively on read: unknown anchor and group names are dropped, and an unknown
 * preset leaves MODERN. Empty piece states never reach the JSON, so the saved data only lists what
 * was changed.
 */
package selnenor.vault.client.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.core.data.adapter.IJsonAdapter;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Everything the player has moved, switched off, or resized about the HUD, saved in one place:
 * each piece's settings, the hidden groups, the preset the layout started from, and whether
 * the Classic layout has been moved.
 */
public final class HudLayout {

    /**
     * One shared adapter instance; the Adapter class keeps no fields of its own.
     */
    public static final Adapter ADAPTER = new Adapter();

    /** One piece's settings: where it was moved to, its anchor, its switch, and its size. All blank means no entry is written. */
    public static final class PieceState {

        /** A spot the piece was placed at, or null when it still sits where it was first drawn. */
        @Nullable
        private HudPosition position;

        /** The screen anchor the piece is stuck to, or null to float free. See {@link HudAnchor}. */
        @Nullable
        private HudAnchor stickTo;

        /** The piece's on/off choice, or null to use the piece's own default. */
        @Nullable
        private HudShow show;

        /** The drawn size, or null to draw at the piece's own default size. See {@link HudEntry#scalable()}. */
        @Nullable
        private Float scale;

        @Nullable public HudPosition position() { return this.position; }
        @Nullable public HudAnchor stickTo() { return this.stickTo; }
        @Nullable public HudShow show() { return this.show; }
        @Nullable public Float scale() { return this.scale; }

        public void setPosition(@Nullable HudPosition position) { this.position = position; }
        public void setStickTo(@Nullable HudAnchor stickTo) { this.stickTo = stickTo; }

        /** The raw accessor; {@link HudEntry#setShow} clears the choice when it equals the piece's default. */
        public void setShow(@Nullable HudShow show) { this.show = show; }

        /** The raw accessor; {@link HudEntry#setScale} clears the size when it equals the piece's default. */
        public void setScale(@Nullable Float scale) { this.scale = scale; }

        /** Drops the spot and size, so the piece goes back to where it was first drawn. Anchor and switch choices are left alone. */
        public void clearPlacement() {
            this.position = null;
            this.scale = null;
        }

        /** True while no setting is saved on this piece. */
        public boolean isEmpty() {
            // Every field must be null; writeJson skips such entries and forgetPlacements()
            // removes them.
            return this.position == null && this.stickTo == null && this.show == null && this.scale == null;
        }

        /**
         * Writes only non-null fields, using the same key names and lowercase form that fromJson()
         * reads and HudEntry.exportCode() writes; an empty state gives an empty object.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (this.position != null) {
                HudPosition.ADAPTER.writeJson(this.position, null)
                        .ifPresent(tag -> json.add("position", tag));
            }
            if (this.stickTo != null) {
                json.addProperty("stickTo", this.stickTo.name().toLowerCase(Locale.ROOT));
            }
            if (this.show != null) {
                json.addProperty("show", this.show.name().toLowerCase(Locale.ROOT));
            }
            if (this.scale != null) {
                json.addProperty("scale", this.scale);
            }
            return json;
        }

        /**
         * Missing keys stay null. An anchor name matching no HudAnchor becomes null, and a scale
         * that isn't a primitive is ignored.
         */
        public static PieceState fromJson(JsonObject json) {
            PieceState state = new PieceState();
            if (json.has("position")) {
                // The adapter's result is cast to HudPosition; when it yields nothing, position
                // stays null.
                state.position = HudPosition.ADAPTER.readJson(json.get("position"), null).orElse(null);
            }
            if (json.has("stickTo")) {
                state.stickTo = anchorByName(json.get("stickTo").getAsString());
            }
            if (json.has("show")) {
                state.show = HudShow.byName(json.get("show").getAsString());
            }
            // Only a primitive can carry a scale.
            if (json.has("scale") && json.get("scale").isJsonPrimitive()) {
                state.scale = json.get("scale").getAsFloat();
            }
            return state;
        }
    }

    @Nullable
    private static HudAnchor anchorByName(String name) {
        // Matched case-insensitively, so the lowercase names written by toJson() find their
        // constants; no match returns null.
        for (HudAnchor anchor : HudAnchor.values()) {
            if (anchor.name().equalsIgnoreCase(name)) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Keyed by piece id. Kept as a {@link LinkedHashMap} so pieces keep the order they were added in.
     */
    private final Map<String, PieceState> pieces = new LinkedHashMap<>();

    /** The HUD groups the player switched off. */
    private final EnumSet<HudGroup> hiddenGroups = EnumSet.noneOf(HudGroup.class);

    /** The preset the layout started from. */
    private HudPreset preset = HudPreset.MODERN;

    /** Whether the HUD has been moved away from the Classic layout. */
    private boolean classicHudMoved = false;

    /** The piece's saved state, created empty if it has none yet. */
    public PieceState state(String pieceId) {
        // Because this creates on read, even a lookup through here leaves an entry in the map;
        // empty entries are skipped when the layout is written.
        return this.pieces.computeIfAbsent(pieceId, ignored -> new PieceState());
    }

    /** Returns the piece's state without creating one just by reading it. */
    @Nullable
    public PieceState stateOrNull(String pieceId) {
        return this.pieces.get(pieceId);
    }

    /** Drops a piece's own saved settings, so it is treated as if it had never been touched. */
    public void forget(String pieceId) {
        this.pieces.remove(pieceId);
    }

    /** Drops every piece's saved settings. */
    public void forgetEveryPiece() {
        this.pieces.clear();
    }

    /**
     * Drops every piece's spot and size. A piece left with no saved setting is removed;
     * anchors and on-off choices survive.
     */
    public void forgetPlacements() {
        // Placement is cleared on every entry first, then entries left with nothing are removed.
        // An entry holding only a position disappears, while one with a position and an anchor
        // keeps the anchor.
        this.pieces.values().forEach(PieceState::clearPlacement);
        this.pieces.values().removeIf(PieceState::isEmpty);
    }

    // --- The layout itself ---

    /** The preset the layout started from, either a premade one or the player's own custom setup. */
    public HudPreset preset() {
        return this.preset;
    }

    public void setPreset(HudPreset preset) {
        // Only stores the value; nothing is saved from here.
        this.preset = preset;
    }

    /** True while the player hasn't switched the group off. */
    public boolean isGroupShown(HudGroup group) {
        return !this.hiddenGroups.contains(group);
    }

    /** Saves whether a group is switched on; only hidden groups are recorded. */
    public void setGroupShown(HudGroup group, boolean shown) {
        // Hiding an already hidden group or showing one that isn't hidden changes nothing, since
        // the EnumSet holds each group at most once.
        if (shown) {
            this.hiddenGroups.remove(group);
        } else {
            this.hiddenGroups.add(group);
        }
    }

    /** The groups that are switched off. */
    public Set<HudGroup> hiddenGroups() {
        // Returns the layout's own set, not a copy, so changes made through it change which groups
        // are hidden.
        return this.hiddenGroups;
    }

    /** True once the player has moved the HUD away from the Classic layout. */
    public boolean isClassicHudMoved() {
        return this.classicHudMoved;
    }

    /** Remembers that the HUD has been moved away from the Classic layout. */
    public void markClassicHudMoved() {
        // The flag only ever goes from false to true here.
        this.classicHudMoved = true;
    }

    /**
     * Writes the layout wholesale. Pieces are stored as
     * {@code { "<piece id>": { "position": {...}, "show": "always" } }}; empty pieces are skipped.
     */
    public static final class Adapter implements IJsonAdapter<HudLayout, JsonElement, Object> {

        @Override
        public Optional<JsonElement> writeJson(@Nullable HudLayout value, Object context) {
            // A null layout writes as an empty object, which readJson() turns back into a fresh
            // layout with MODERN, no hidden groups and no pieces.
            if (value == null) {
                return Optional.of(new JsonObject());
            }

            JsonObject json = new JsonObject();
            json.addProperty("preset", value.preset.name().toLowerCase(Locale.ROOT));
            json.addProperty("classicHudMoved", value.classicHudMoved);
            JsonArray hidden = new JsonArray();
            // EnumSet iterates in declaration order, so hidden groups are written in the order
            // HudGroup lists them.
            value.hiddenGroups.forEach(group -> hidden.add(group.name().toLowerCase(Locale.ROOT)));
            json.add("hiddenGroups", hidden);
            JsonObject pieces = new JsonObject();
            // Pieces come out in the order they were first added, and empty states are skipped so
            // untouched pieces leave no trace.
            value.pieces.forEach((id, piece) -> {
                if (!piece.isEmpty()) {
                    pieces.add(id, piece.toJson());
                }
            });
            json.add("pieces", pieces);
            return Optional.of(json);
        }

        @Override
        public Optional<HudLayout> readJson(@Nullable JsonElement json, Object context) {
            // Anything that isn't a JSON object yields an empty Optional rather than a default
            // layout.
            if (json == null || !json.isJsonObject()) {
                return Optional.empty();
            }
            JsonObject object = json.getAsJsonObject();
            HudLayout layout = new HudLayout();
            if (object.has("preset")) {
                String name = object.get("preset").getAsString();
                // An unknown preset name matches nothing and leaves the default MODERN.
                for (HudPreset preset : HudPreset.values()) {
                    if (preset.name().equalsIgnoreCase(name)) {
                        layout.preset = preset;
                    }
                }
            }
            // A missing key reads as false.
            layout.classicHudMoved = object.has("classicHudMoved")
                    && object.get("classicHudMoved").getAsBoolean();
            if (object.has("hiddenGroups") && object.get("hiddenGroups").isJsonArray()) {
                for (JsonElement element : object.getAsJsonArray("hiddenGroups")) {
                    // Each name is compared case-insensitively against every group, and names
                    // matching none are skipped.
                    for (HudGroup group : HudGroup.values()) {
                        if (group.name().equalsIgnoreCase(element.getAsString())) {
                            layout.hiddenGroups.add(group);
                        }
                    }
                }
            }
            if (object.has("pieces") && object.get("pieces").isJsonObject()) {
                for (Map.Entry<String, JsonElement> piece : object.getAsJsonObject("pieces").entrySet()) {
                    // Non-object values are skipped. An object with no known keys is still stored,
                    // as an empty state that the next write drops.
                    if (piece.getValue().isJsonObject()) {
                        layout.pieces.put(piece.getKey(), PieceState.fromJson(piece.getValue().getAsJsonObject()));
                    }
                }
            }
            return Optional.of(layout);
        }
    }

    /** A full HUD layout that can be selected as a starting point in the editor. */
    public enum HudPreset {
        /**
         * Saved and read by constant name, not by label, so a label can change without affecting
         * saved layouts.
         */
        MODERN("Modern"),
        CLASSIC("Classic spots"),
        /** The player's own setup. */
        CUSTOM("Custom");

        // The name shown to the player.
        private final String label;

        HudPreset(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }
    }
}

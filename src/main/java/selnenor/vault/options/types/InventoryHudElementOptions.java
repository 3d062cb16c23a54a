/*
 * Holds the display settings for one inventory HUD element and converts them to and from two
 * formats: when it shows, where it sits, its size, its indicator, whether it uses an overlay, and
 * where its text goes. serialize writes a pipe-separated string that deserialize reads back. The
 * nested Adapter writes and reads a JSON object with one key per field, and it hands the position
 * to HudPosition.ADAPTER. Both read paths build the object through create and then set the display
 * mode and text position, because create leaves those two at their field defaults. Each of the
 * three nested enums has a wrap-around step used to cycle a setting.
 */
package selnenor.vault.options.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.core.data.adapter.ISimpleAdapter;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class InventoryHudElementOptions {
    /**
     * Starts at ALWAYS; create never sets it, so only a setter or a read path changes it.
     */
    private DisplayMode displayMode = DisplayMode.ALWAYS;
    /**
     * Null until create or setHudPosition assigns it; serialize and the JSON writer dereference
     * it, so it must be set before either runs.
     */
    private HudPosition hudPosition;
    private float size;
    private Indicator indicator;
    private boolean useOverlay;
    /**
     * Defaults to RIGHT, whereas Position.fromString falls back to ONTOP for unknown names.
     */
    private Position textPosition = Position.RIGHT;

    public InventoryHudElementOptions() {
    }

    public static InventoryHudElementOptions create(HudPosition hudPosition, float size, Indicator indicator, boolean useOverlay) {
        InventoryHudElementOptions options = new InventoryHudElementOptions();
        options.hudPosition = hudPosition;
        options.size = size;
        options.indicator = indicator;
        options.useOverlay = useOverlay;
        return options;
    }

    /**
     * Uses size 1.0, the bar indicator and no overlay, and keeps the field defaults for everything
     * else.
     */
    public static InventoryHudElementOptions createDefault(HudPosition hudPosition) {
        return create(hudPosition, 1.0f, Indicator.BAR, false);
    }

    public InventoryHudElementOptions setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        return this;
    }

    public InventoryHudElementOptions setHudPosition(HudPosition hudPosition) {
        this.hudPosition = hudPosition;
        return this;
    }

    public InventoryHudElementOptions setIndicator(Indicator indicator) {
        this.indicator = indicator;
        return this;
    }

    public InventoryHudElementOptions setSize(float size) {
        this.size = size;
        return this;
    }

    public InventoryHudElementOptions setUseOverlay(boolean useOverlay) {
        this.useOverlay = useOverlay;
        return this;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public HudPosition getHudPosition() {
        return hudPosition;
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public float getSize() {
        return size;
    }

    public boolean isUseOverlay() {
        return useOverlay;
    }

    public Position getTextPosition() {
        return textPosition;
    }

    public InventoryHudElementOptions setTextPosition(Position textPosition) {
        this.textPosition = textPosition;
        return this;
    }

    public enum Indicator {
        NUMBER(true, false),
        BAR(true, true),
        PERCENTAGE(false, true),
        NONE(true, true);

        /**
         * Checked by cycle when usesItem is true; only PERCENTAGE has it false.
         */
        private final boolean uses;
        /**
         * Checked by cycle when usesItem is false; only NUMBER has it false.
         */
        private final boolean gear;

        Indicator(boolean uses, boolean gear) {
            this.uses = uses;
            this.gear = gear;
        }

        /**
         * Steps to the next constant by ordinal, wrapping around, and skips any constant whose
         * flag for the given case is false. For example, BAR.cycle(true) first reaches PERCENTAGE,
         * which lacks uses, and lands on NONE. NONE.cycle(false) wraps to NUMBER, which lacks
         * gear, and lands on BAR. The loop always ends because BAR and NONE carry both flags.
         */
        public Indicator cycle(boolean usesItem) {
            Indicator[] values = Indicator.values();
            int index = (this.ordinal() + 1) % values.length;
            Indicator value = values[index];
            while ((usesItem && !value.uses) || (!usesItem && !value.gear)) {
                index = (index + 1) % values.length;
                value = values[index];
            }
            return value;
        }

        public boolean isTextBased() {
            return this == NUMBER || this == PERCENTAGE;
        }
    }

    public enum DisplayMode {
        ALWAYS,
        NEVER,
        DURABILITY_LOW,
        DURABILITY_VERY_LOW;

        public String serializedName() {
            return name().toLowerCase();
        }

        /**
         * Compares case-insensitively against the lower-cased names, so "NEVER" and "never" both
         * resolve; unmatched or null input yields ALWAYS instead of throwing.
         */
        public static DisplayMode fromString(String name) {
            for (DisplayMode mode : values()) {
                if (mode.serializedName().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return ALWAYS;
        }

        /**
         * Advances one ordinal with wrap-around, so DURABILITY_VERY_LOW goes back to ALWAYS.
         */
        public DisplayMode next() {
            DisplayMode[] values = values();
            int index = (this.ordinal() + 1) % values.length;
            return values[index];
        }
    }

    public enum Position {
        RIGHT("RIGHT"),
        LEFT("LEFT"),
        BELOW("BELOW"),
        ABOVE("ABOVE"),
        ONTOP("ONTOP");

        private final String serializedName;

        Position(String name) {
            this.serializedName = name;
        }

        public String getSerializedName() {
            return this.serializedName;
        }

        /**
         * Case-insensitive lookup against the stored names, which equal the constant names.
         */
        public static Position fromString(String name) {
            for (Position mode : values()) {
                if (mode.serializedName.equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return ONTOP;
        }

        /**
         * One ordinal step with wrap-around, so ONTOP returns to RIGHT; next computes the same
         * step.
         */
        public Position cycle() {
            Position[] values = values();
            int index = (this.ordinal() + 1) % values.length;
            return values[index];
        }

        public Position next() {
            Position[] values = values();
            int index = (this.ordinal() + 1) % values.length;
            return values[index];
        }
    }

    /**
     * Writes six pipe-separated fields in the order deserialize reads them. Locale.ROOT keeps the
     * decimal separator a dot so Float.parseFloat can read the size back, and %.2f rounds it, so
     * 1.0 is written as 1.00 and 0.333 as 0.33. The indicator is written as its lower-cased name.
     */
    public String serialize() {
        return String.format(Locale.ROOT, "%s|%s|%.2f|%s|%b|%s",
                this.displayMode.serializedName(),
                this.hudPosition.serialize(),
                this.size,
                this.indicator.name().toLowerCase(),
                this.useOverlay,
                this.textPosition.getSerializedName()
        );
    }

    public static InventoryHudElementOptions deserialize(String serialized) {
        String[] parts = serialized.split("\\|");
        // Accepts five, six or seven fields; serialize produces six, and a five-field string has
        // no text position.
        if (parts.length != 7 && parts.length != 6 && parts.length != 5) {
            throw new IllegalArgumentException("Invalid serialized format for InventoryHudElementOptions: " + serialized);
        }

        // An unknown display mode quietly becomes ALWAYS, while a bad size or indicator name
        // throws from Float.parseFloat or Enum.valueOf.
        DisplayMode displayMode = DisplayMode.fromString(parts[0]);
        HudPosition hudPosition = HudPosition.deserialize(parts[1]);
        float size = Float.parseFloat(parts[2]);
        Indicator indicator = Indicator.valueOf(parts[3].toUpperCase());
        boolean useOverlay = Boolean.parseBoolean(parts[4]);
        // Only a seven-field string carries this boolean in the sixth slot. In that case the text
        // position is the seventh field, since the next line reads the last field whenever there
        // are more than five.
        boolean showPercentage = parts.length > 6 ? Boolean.parseBoolean(parts[5]) : false;
        // With only five parts the text position is RIGHT, matching the field default.
        Position textPosition = parts.length > 5 ? Position.fromString(parts[parts.length - 1]) : Position.RIGHT;

        return create(hudPosition, size, indicator, useOverlay)
                .setDisplayMode(displayMode)
                .setTextPosition(textPosition);
    }

    public static final Adapter ADAPTER = new Adapter();

    public static class Adapter implements ISimpleAdapter<InventoryHudElementOptions, CompoundTag, JsonElement> {
        /**
         * A null value still produces an empty JSON object, not an empty Optional. The size is
         * stored here without the two-decimal rounding of the string form.
         */
        @Override
        public Optional<JsonElement> writeJson(@Nullable InventoryHudElementOptions value, Object context) {
            JsonObject json = new JsonObject();
            if (value != null) {
                json.addProperty("displayMode", value.displayMode.serializedName());
                HudPosition.ADAPTER.writeJson(value.hudPosition, context).ifPresent(pos -> json.add("hudPosition", pos));
                json.addProperty("size", value.size);
                json.addProperty("indicator", value.indicator.name().toLowerCase());
                json.addProperty("useOverlay", value.useOverlay);
                json.addProperty("textPosition", value.textPosition.getSerializedName());

            }
            return Optional.of(json);
        }

        /**
         * Yields empty for null, a non-object element, a missing required key or an empty position
         * result. A wrongly typed value, or an indicator name matching no constant, throws
         * instead.
         */
        @Override
        public Optional<InventoryHudElementOptions> readJson(@Nullable JsonElement jsonObj, Object context) {
            if (jsonObj == null) {
                return Optional.empty();
            } else if (jsonObj instanceof JsonObject json) {
                // Every key except showPercentage must exist; an entry missing one reads as empty.
                if (!json.has("displayMode") || !json.has("size") || !json.has("indicator") || !json.has("useOverlay") || !json.has("textPosition")) {
                    return Optional.empty();
                }
                String displayMode = json.get("displayMode").getAsString();
                Optional<HudPosition> hudPositionOpt = HudPosition.ADAPTER.readJson(json.get("hudPosition"), context);
                if (hudPositionOpt.isEmpty()) {
                    return Optional.empty();
                }
                HudPosition hudPosition = hudPositionOpt.get();
                float size = json.get("size").getAsFloat();
                String indicator = json.get("indicator").getAsString();
                boolean useOverlay = json.get("useOverlay").getAsBoolean();
                boolean showPercentage = json.has("showPercentage") ? json.get("showPercentage").getAsBoolean() : false;

                String textPosition = json.get("textPosition").getAsString();

                return Optional.of(
                        create(hudPosition, size, InventoryHudElementOptions.Indicator.valueOf(indicator.toUpperCase()), useOverlay)
                                .setDisplayMode(DisplayMode.fromString(displayMode))
                                .setTextPosition(Position.fromString(textPosition))
                );
            }
            return Optional.empty();
        }
    }
}

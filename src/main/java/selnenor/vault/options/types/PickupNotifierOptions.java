/*
 * Holds the settings for the pickup notifier on the HUD: where it sits, its scale, which parts of
 * each row show, how long rows stay and fade, its colour, its display mode and when loot beams
 * appear. Setters change the instance in place and return it, so calls can be chained. The nested
 * Adapter writes every field to a JsonObject and reads it back; missing keys fall back to the same
 * defaults the fields start with, and older layouts are mapped onto current fields. The two static
 * helpers change an instance after it is loaded and return that same instance.
 */
package selnenor.vault.options.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.util.Alignment;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class PickupNotifierOptions {

    /**
     * Required for a valid read: readJson returns empty when the stored position cannot be read,
     * and setScreenSide rebuilds this value instead of editing it.
     */
    private HudPosition hudPosition;
    private float scale = 1.0f;
    private boolean newestOnBottom = true;
    /**
     * Lombok also generates isRespectRarity() from this annotation, alongside the hand-written
     * shouldRespectRarity().
     */
    @Getter
    private boolean respectRarity = true;
    /**
     * Lombok generates isJackpotDing() and a chained setJackpotDing() returning this, next to
     * setDingOnJackpot(), which writes the same field.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean jackpotDing = true;
    @Getter
    private boolean showItemName = true;
    /**
     * Used for two things: isRightAligned reads the side from it, and shouldShowItemIcon also
     * depends on it.
     */
    private PickupNotifierIconPosition iconPosition = PickupNotifierIconPosition.LEFT;
    @Getter
    private boolean showItemIcon = true;
    @Getter
    private boolean showItemRarity = true;
    @Getter
    private boolean showItemAmount = true;
    /**
     * Starts at DEFAULT_DISPLAY_TICKS (50), which is also what readJson uses when the key is
     * missing.
     */
    private int displayDuration = 50;

    private int removalTime = 20;

    @Getter
    private boolean fade = true;
    /**
     * 0xFFFFFF, the same value readJson uses when "colour" is absent.
     */
    private int colour = 0xFF_FF_FF;
    private PickupNotifierDisplayMode displayMode = PickupNotifierDisplayMode.EVERYWHERE;
    private LootBeamPreset lootBeams = LootBeamPreset.MODERN;
    private PickupTiersConfig.Tier beamFromTier = PickupTiersConfig.Tier.JACKPOT;
    @Getter
    private boolean rowBand = true;

    /**
     * moveOldDefaultStayToShorter turns a stored 80 into this value; any other stored value is
     * left alone.
     */
    private static final int DEFAULT_DISPLAY_TICKS = 50;
    private static final int OLD_DEFAULT_DISPLAY_TICKS = 80;
    private static final float EDGE_GAP = 5f;
    /**
     * getRenderScale multiplies the user scale by this factor, so a scale of 1.0 draws at 0.75.
     */
    private static final float RENDER_SCALE_AT_FULL_SIZE = 0.75f;

    /**
     * Bounds passed with the rescaled size in keepCustomSizeAfterFullSizeShrank.
     */
    public static final float SMALLEST_SIZE = 0.5f;
    public static final float LARGEST_SIZE = 1.5f;

    /**
     * Only the position is set here; every other field keeps its declared default.
     */
    public PickupNotifierOptions(HudPosition hudPosition) {
        this.hudPosition = hudPosition;
    }

    /**
     * Every mode other than OFF counts as enabled, so EVERYWHERE and any other value return true.
     */
    public boolean isEnabled() {
        return this.displayMode != PickupNotifierDisplayMode.OFF;
    }

    public PickupNotifierDisplayMode getDisplayMode() {
        return this.displayMode;
    }

    public PickupNotifierOptions setDisplayMode(PickupNotifierDisplayMode displayMode) {
        this.displayMode = displayMode;
        return this;
    }

    /**
     * Sets eleven fields. Display mode, icon visibility, rarity handling, jackpot ding, loot
     * beams, beam tier and row band keep their defaults, so readJson assigns those after calling
     * this.
     */
    public static PickupNotifierOptions create(
        HudPosition hudPosition,
        float scale,
        boolean newestOnBottom,
        boolean showItemName,
        PickupNotifierIconPosition iconPosition,
        boolean showItemRarity,
        boolean showItemAmount,
        int displayDuration,
        int removalTime,
        boolean fade,
        int colour
    ) {
        PickupNotifierOptions options = new PickupNotifierOptions(hudPosition);
        options.newestOnBottom = newestOnBottom;
        options.showItemName = showItemName;
        options.iconPosition = iconPosition;
        options.showItemRarity = showItemRarity;
        options.showItemAmount = showItemAmount;
        options.scale = scale;
        options.displayDuration = displayDuration;
        options.removalTime = removalTime;
        options.fade = fade;
        options.colour = colour;
        return options;
    }

    public HudPosition getHudPosition() {
        return this.hudPosition;
    }

    public boolean isNewestOnBottom() {
        return this.newestOnBottom;
    }

    public boolean shouldShowItemAmount() {
        return this.showItemAmount;
    }

    public boolean shouldShowItemIcon() {
        // Both conditions must hold: the showItemIcon flag and the icon position's own showsIcon()
        // answer.
        return this.showItemIcon && this.iconPosition.showsIcon();
    }

    public PickupNotifierOptions setShowItemIcon(boolean showItemIcon) {
        this.showItemIcon = showItemIcon;
        return this;
    }

    public PickupNotifierOptions setScreenSide(boolean right) {
        // Snap to the chosen screen edge with a fixed gap, keeping the vertical anchor and offset.
        this.iconPosition = right ? PickupNotifierIconPosition.RIGHT : PickupNotifierIconPosition.LEFT;
        Alignment.Horizontal side = right ? Alignment.Horizontal.RIGHT : Alignment.Horizontal.LEFT;
        // The horizontal offset gets the fixed 5-unit gap, negated for the right side (-5) and
        // positive for the left (+5).
        float signed = right ? -EDGE_GAP : EDGE_GAP;
        // A new HudPosition replaces the old one. Only the vertical anchor and Y offset carry
        // over; the old X offset is dropped.
        this.hudPosition = HudPosition.of(
            side,
            this.hudPosition.getScreenAnchor().getVertical(),
            signed,
            this.hudPosition.getOffsetY()
        );
        return this;
    }

    public PickupNotifierIconPosition getIconPosition() {
        return this.iconPosition;
    }

    public boolean isRightAligned() {
        return this.iconPosition.isRightAligned();
    }

    public boolean shouldShowItemName() {
        return this.showItemName;
    }

    public boolean shouldShowItemRarity() {
        return this.showItemRarity;
    }

    public float getScale() {
        return this.scale;
    }

    public float getRenderScale() {
        // Worked values: scale 1.0 gives 0.75, SMALLEST_SIZE 0.5 gives 0.375 and LARGEST_SIZE 1.5
        // gives 1.125.
        return this.scale * RENDER_SCALE_AT_FULL_SIZE;
    }

    /**
     * Rescales a non-default size so it keeps its rendered size under the full-size render factor.
     */
    public static PickupNotifierOptions keepCustomSizeAfterFullSizeShrank(PickupNotifierOptions options) {
        // A tolerance of 0.001 is used instead of == because scale is a float read from JSON.
        boolean wasLeftAtFullSize = Math.abs(options.scale - 1.0f) < 0.001f;
        if (!wasLeftAtFullSize) {
            // Dividing by 0.75 raises the stored scale so that getRenderScale still gives the old
            // size. For example, 0.6 becomes 0.8 and renders at 0.6. A scale of 1.2 gives 1.6,
            // which goes to Mth.m_14036_ together with the 0.5 and 1.5 bounds.
            options.scale = Mth.m_14036_(options.scale / RENDER_SCALE_AT_FULL_SIZE, SMALLEST_SIZE, LARGEST_SIZE);
        }
        return options;
    }

    /**
     * Moves a display duration still at the old default to the current default.
     */
    public static PickupNotifierOptions moveOldDefaultStayToShorter(PickupNotifierOptions options) {
        // Only an exact 80 is moved to 50. A custom value such as 100 stays as it is, so applying
        // this helper twice changes nothing more.
        if (options.displayDuration == OLD_DEFAULT_DISPLAY_TICKS) {
            options.displayDuration = DEFAULT_DISPLAY_TICKS;
        }
        return options;
    }

    public boolean shouldRespectRarity() {
        return this.respectRarity;
    }

    public boolean shouldDingOnJackpot() {
        return this.jackpotDing;
    }

    public PickupNotifierOptions setDingOnJackpot(boolean jackpotDing) {
        this.jackpotDing = jackpotDing;
        return this;
    }

    public PickupNotifierOptions setRespectRarity(boolean respectRarity) {
        this.respectRarity = respectRarity;
        return this;
    }

    public LootBeamPreset getLootBeams() {
        return this.lootBeams;
    }

    public PickupNotifierOptions setLootBeams(LootBeamPreset lootBeams) {
        this.lootBeams = lootBeams;
        return this;
    }

    public PickupTiersConfig.Tier getBeamFromTier() {
        return this.beamFromTier;
    }

    public PickupNotifierOptions setBeamFromTier(PickupTiersConfig.Tier beamFromTier) {
        this.beamFromTier = beamFromTier;
        return this;
    }

    public boolean showsRowBand() {
        return this.rowBand;
    }

    public PickupNotifierOptions setRowBand(boolean rowBand) {
        this.rowBand = rowBand;
        return this;
    }

    public int getDisplayDuration() {
        return this.displayDuration;
    }

    public int getRemovalTime() {
        return this.removalTime;
    }

    public boolean shouldFade() {
        return this.fade;
    }

    public int getColour() {
        return this.colour;
    }

    public PickupNotifierOptions setHudPosition(HudPosition hudPosition) {
        this.hudPosition = hudPosition;
        return this;
    }

    public PickupNotifierOptions setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public PickupNotifierOptions setNewestOnBottom(boolean newestOnBottom) {
        this.newestOnBottom = newestOnBottom;
        return this;
    }

    public PickupNotifierOptions setShowItemName(boolean showItemName) {
        this.showItemName = showItemName;
        return this;
    }

    public PickupNotifierOptions setIconPosition(PickupNotifierIconPosition iconPosition) {
        this.iconPosition = iconPosition;
        return this;
    }

    public PickupNotifierOptions setShowItemRarity(boolean showItemRarity) {
        this.showItemRarity = showItemRarity;
        return this;
    }

    public PickupNotifierOptions setShowItemAmount(boolean showItemAmount) {
        this.showItemAmount = showItemAmount;
        return this;
    }

    public PickupNotifierOptions setDisplayDuration(int displayDuration) {
        this.displayDuration = displayDuration;
        return this;
    }

    public PickupNotifierOptions setRemovalTime(int removalTime) {
        this.removalTime = removalTime;
        return this;
    }

    public PickupNotifierOptions setFade(boolean fade) {
        this.fade = fade;
        return this;
    }

    public PickupNotifierOptions setColour(int colour) {
        this.colour = colour;
        return this;
    }

    /**
     * Matches tier names without regard to case, which fits writeJson storing them in lower case.
     * An unknown name, or null, matches nothing and falls back to JACKPOT.
     */
    private static PickupTiersConfig.Tier tierNamed(String name) {
        for (PickupTiersConfig.Tier tier : PickupTiersConfig.Tier.values()) {
            if (tier.name().equalsIgnoreCase(name)) {
                return tier;
            }
        }
        return PickupTiersConfig.Tier.JACKPOT;
    }

    /**
     * A single shared adapter instance. It holds no state, so every caller can use it.
     */
    public static final PickupNotifierOptions.Adapter ADAPTER = new PickupNotifierOptions.Adapter();

    public static class Adapter implements IJsonAdapter<PickupNotifierOptions, JsonElement, Object> {

        @Override
        public Optional<JsonElement> writeJson(@Nullable PickupNotifierOptions value, Object context) {
            JsonObject json = new JsonObject();

            // A null value produces no JSON at all, not an empty object.
            if (value == null) {
                return Optional.empty();
            }

            HudPosition.ADAPTER.writeJson(value.hudPosition, context).ifPresent(pos -> json.add("hudPosition", pos));
            json.addProperty("scale", value.scale);
            json.addProperty("newestOnBottom", value.newestOnBottom);
            json.addProperty("respectRarity", value.respectRarity);
            json.addProperty("jackpotDing", value.jackpotDing);
            json.addProperty("showItemName", value.showItemName);
            // Enum values are written in lower case. readJson upper-cases them again before
            // passing them to valueOf.
            json.addProperty("iconPosition", value.iconPosition.name().toLowerCase());
            json.addProperty("showItemIcon", value.showItemIcon);
            json.addProperty("showItemRarity", value.showItemRarity);
            json.addProperty("showItemAmount", value.showItemAmount);
            json.addProperty("displayDuration", value.displayDuration);
            json.addProperty("removalTime", value.removalTime);
            json.addProperty("fade", value.fade);
            json.addProperty("colour", value.colour);
            json.addProperty("displayMode", value.displayMode.name().toLowerCase());
            json.addProperty("lootBeams", value.lootBeams.name().toLowerCase());
            json.addProperty("beamFromTier", value.beamFromTier.name().toLowerCase());
            json.addProperty("rowBand", value.rowBand);

            return Optional.of(json);
        }

        @Override
        public Optional<PickupNotifierOptions> readJson(@Nullable JsonElement json, Object context) {
            // A missing value, or one that is not a JSON object, such as an array or a primitive,
            // reads as empty.
            if (json == null || !json.isJsonObject()) {
                return Optional.empty();
            }

            JsonObject jsonObj = json.getAsJsonObject();

            Optional<HudPosition> hudPositionOpt = HudPosition.ADAPTER.readJson(jsonObj.get("hudPosition"), context);
            // Without a readable hudPosition the whole read fails, whatever other keys are
            // present.
            if (hudPositionOpt.isEmpty()) {
                return Optional.empty();
            }

            HudPosition hudPosition = hudPositionOpt.get();
            float scale = jsonObj.has("scale") ? jsonObj.get("scale").getAsFloat() : 1.0f;
            // Boolean keys use the pattern !has || get, so a missing key means true and only an
            // explicit false turns a feature off.
            boolean newestOnBottom = !jsonObj.has("newestOnBottom") || jsonObj.get("newestOnBottom").getAsBoolean();
            boolean showItemName = !jsonObj.has("showItemName") || jsonObj.get("showItemName").getAsBoolean();
            boolean showItemIcon = !jsonObj.has("showItemIcon") || jsonObj.get("showItemIcon").getAsBoolean();
            // valueOf throws IllegalArgumentException for a name that is not a constant. Only
            // lootBeams and beamFromTier fall back to a default on unknown names.
            PickupNotifierIconPosition iconPosition = jsonObj.has("iconPosition")
                    ? PickupNotifierIconPosition.valueOf(jsonObj.get("iconPosition").getAsString().toUpperCase())
                    : PickupNotifierIconPosition.LEFT;
            if (iconPosition == PickupNotifierIconPosition.OFF) {
                // An OFF icon position hides the icon; the side follows the horizontal anchor.
                showItemIcon = false;
                boolean anchoredRight = hudPosition.getScreenAnchor().getHorizontal() == Alignment.Horizontal.RIGHT;
                iconPosition = anchoredRight
                        ? PickupNotifierIconPosition.RIGHT
                        : PickupNotifierIconPosition.LEFT;
            }
            boolean showItemRarity = !jsonObj.has("showItemRarity") || jsonObj.get("showItemRarity").getAsBoolean();
            boolean showItemAmount = !jsonObj.has("showItemAmount") || jsonObj.get("showItemAmount").getAsBoolean();
            // A missing duration becomes 50, not the old 80, so moveOldDefaultStayToShorter only
            // affects values that were stored explicitly.
            int displayDuration = jsonObj.has("displayDuration") ? jsonObj.get("displayDuration").getAsInt() : DEFAULT_DISPLAY_TICKS;
            int removalTime = jsonObj.has("removalTime") ? jsonObj.get("removalTime").getAsInt() : 20;
            boolean fade = !jsonObj.has("fade") || jsonObj.get("fade").getAsBoolean();
            int colour = jsonObj.has("colour") ? jsonObj.get("colour").getAsInt() : 0xFF_FF_FF;

            PickupNotifierDisplayMode displayMode;
            // If "displayMode" is present it wins, and any "enabled" key is ignored.
            if (jsonObj.has("displayMode")) {
                displayMode = PickupNotifierDisplayMode.valueOf(jsonObj.get("displayMode").getAsString().toUpperCase());
            } else {
                // Older data stored a boolean "enabled" flag instead. For example, {"enabled":
                // false} with no displayMode reads as OFF, and a missing flag reads as EVERYWHERE.
                boolean legacyEnabled = !jsonObj.has("enabled") || jsonObj.get("enabled").getAsBoolean();
                displayMode = legacyEnabled ? PickupNotifierDisplayMode.EVERYWHERE : PickupNotifierDisplayMode.OFF;
            }

            PickupNotifierOptions options = PickupNotifierOptions.create(
                    hudPosition,
                    scale,
                    newestOnBottom,
                    showItemName,
                    iconPosition,
                    showItemRarity,
                    showItemAmount,
                    displayDuration,
                    removalTime,
                    fade,
                    colour
            );

            options.displayMode = displayMode;
            // This must come after create. create leaves showItemIcon at its default true, which
            // would undo the OFF mapping above.
            options.showItemIcon = showItemIcon;
            options.respectRarity = !jsonObj.has("respectRarity") || jsonObj.get("respectRarity").getAsBoolean();
            options.jackpotDing = !jsonObj.has("jackpotDing") || jsonObj.get("jackpotDing").getAsBoolean();
            // An unreadable preset name falls back to MODERN through the fallback argument passed
            // to byName, and so does a missing key.
            options.lootBeams = jsonObj.has("lootBeams")
                    ? LootBeamPreset.byName(jsonObj.get("lootBeams").getAsString(), LootBeamPreset.MODERN)
                    : LootBeamPreset.MODERN;
            options.beamFromTier = jsonObj.has("beamFromTier")
                    ? PickupNotifierOptions.tierNamed(jsonObj.get("beamFromTier").getAsString())
                    : PickupTiersConfig.Tier.JACKPOT;
            // Like the other flags, the row band stays on unless the JSON sets it to false.
            options.rowBand = !jsonObj.has("rowBand") || jsonObj.get("rowBand").getAsBoolean();

            return Optional.of(options);
        }
    }

}

package selnenor.vault.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.util.Alignment;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Where a HUD piece sits: a screen anchor (one of nine points: left/centre/right by
 * top/middle/bottom) and an offset in GUI pixels from it. Anchoring keeps a piece in the same
 * corner or edge when the screen size changes.
 */
public class HudPosition {

    public static final Adapter ADAPTER = new Adapter();

    private final Alignment screenAnchor;
    private final float offsetX;
    private final float offsetY;

    public HudPosition(Alignment screenAnchor, float offsetX, float offsetY) {
        this.screenAnchor = screenAnchor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * A position in plain screen pixels, measured from the top left corner.
     */
    public HudPosition(float x, float y) {
        this(new Alignment(Alignment.Horizontal.LEFT, Alignment.Vertical.TOP), x, y);
    }

    public static HudPosition of(Alignment.Horizontal horizontal, Alignment.Vertical vertical, float offsetX, float offsetY) {
        return new HudPosition(new Alignment(horizontal, vertical), offsetX, offsetY);
    }

    public static HudPosition of(Alignment screenAnchor, float offsetX, float offsetY) {
        return of(screenAnchor.getHorizontal(), screenAnchor.getVertical(), offsetX, offsetY);
    }

    /**
     * The position of a point given in screen pixels, stored against the anchor nearest to it.
     */
    public static HudPosition fromPixels(int x, int y, int screenWidth, int screenHeight) {
        return fromPixels(x, y, screenWidth, screenHeight, pickNearestAnchor(x, y, screenWidth, screenHeight));
    }

    /**
     * The position of a point given in screen pixels, stored against the given anchor.
     */
    public static HudPosition fromPixels(int x, int y, int screenWidth, int screenHeight, Alignment screenAnchor) {
        int anchorX = anchorX(screenAnchor.getHorizontal(), screenWidth);
        int anchorY = anchorY(screenAnchor.getVertical(), screenHeight);
        return of(screenAnchor, x - anchorX, y - anchorY);
    }

    /**
     * The anchor whose third of the screen holds the point: the left, middle or right third
     * across, and the top, middle or bottom third down.
     */
    public static Alignment pickNearestAnchor(int x, int y, int screenWidth, int screenHeight) {
        Alignment.Horizontal horizontal = x < screenWidth / 3 ? Alignment.Horizontal.LEFT
                : x < screenWidth * 2 / 3 ? Alignment.Horizontal.CENTER : Alignment.Horizontal.RIGHT;
        Alignment.Vertical vertical = y < screenHeight / 3 ? Alignment.Vertical.TOP
                : y < screenHeight * 2 / 3 ? Alignment.Vertical.MIDDLE : Alignment.Vertical.BOTTOM;
        return new Alignment(horizontal, vertical);
    }

    private static int anchorX(Alignment.Horizontal horizontal, int screenWidth) {
        return switch (horizontal) {
            case LEFT -> 0;
            case CENTER -> screenWidth / 2;
            case RIGHT -> screenWidth;
        };
    }

    private static int anchorY(Alignment.Vertical vertical, int screenHeight) {
        return switch (vertical) {
            case TOP -> 0;
            case MIDDLE -> screenHeight / 2;
            case BOTTOM -> screenHeight;
        };
    }

    public Alignment getScreenAnchor() {
        return new Alignment(this.screenAnchor.getHorizontal(), this.screenAnchor.getVertical());
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    /**
     * The x in screen pixels on a screen of the given width.
     */
    public int getScaledX(int screenWidth) {
        return anchorX(this.screenAnchor.getHorizontal(), screenWidth) + Math.round(this.offsetX);
    }

    /**
     * The y in screen pixels on a screen of the given height.
     */
    public int getScaledY(int screenHeight) {
        return anchorY(this.screenAnchor.getVertical(), screenHeight) + Math.round(this.offsetY);
    }

    /**
     * "horizontal;vertical;offsetX;offsetY", e.g. "right;bottom;-5.00;-5.00". Holds no '|', so it
     * can sit inside pipe-separated option strings.
     */
    public String serialize() {
        return String.format(Locale.ROOT, "%s;%s;%.2f;%.2f", this.screenAnchor.getHorizontal().name().toLowerCase(Locale.ROOT),
                this.screenAnchor.getVertical().name().toLowerCase(Locale.ROOT), this.offsetX, this.offsetY);
    }

    public static HudPosition deserialize(String serialized) {
        String[] parts = serialized.split(";");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid serialized format for HudPosition: " + serialized);
        }
        return of(Alignment.Horizontal.valueOf(parts[0].toUpperCase(Locale.ROOT)), Alignment.Vertical.valueOf(parts[1].toUpperCase(Locale.ROOT)),
                Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HudPosition position && position.screenAnchor.getHorizontal() == this.screenAnchor.getHorizontal()
                && position.screenAnchor.getVertical() == this.screenAnchor.getVertical()
                && position.offsetX == this.offsetX && position.offsetY == this.offsetY;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.screenAnchor.getHorizontal(), this.screenAnchor.getVertical(), this.offsetX, this.offsetY);
    }

    public static class Adapter implements IJsonAdapter<HudPosition, JsonElement, Object> {

        @Override
        public Optional<JsonElement> writeJson(@Nullable HudPosition value, Object context) {
            if (value == null) {
                return Optional.empty();
            }
            JsonObject json = new JsonObject();
            Alignment.ADAPTER.writeJson(value.screenAnchor, context).ifPresent(anchor -> json.add("screenAnchor", anchor));
            json.addProperty("offsetX", value.offsetX);
            json.addProperty("offsetY", value.offsetY);
            return Optional.of(json);
        }

        @Override
        public Optional<HudPosition> readJson(@Nullable JsonElement json, Object context) {
            if (!(json instanceof JsonObject object) || !object.has("offsetX") || !object.has("offsetY")) {
                return Optional.empty();
            }
            return Alignment.ADAPTER.readJson(object.get("screenAnchor"), context)
                    .map(anchor -> of(anchor, object.get("offsetX").getAsFloat(), object.get("offsetY").getAsFloat()));
        }
    }

}

package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.map.VaultMapData;
import selnenor.vault.client.map.VaultMapRenderHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

/**
 * The vault map on the end screen: the explored rooms drawn with the map's room layers, with pan and zoom,
 * a fog wash, and caption strips at the top and bottom.
 */
public final class EndScreenMap {

    /** A room's footprint in map pixels. */
    private static final int ROOM_SIZE = 16;

    /** Top-left corner of a room's footprint, relative to its position. */
    private static final int ROOM_CORNER = -ROOM_SIZE / 4;
    /** Offset from a room's position to the centre of its footprint. */
    private static final float ROOM_CENTRE = ROOM_SIZE / 4.0F;

    /** Breathing room kept between the drawn rooms and the map view's edge at fit zoom. */
    private static final float FIT_MARGIN = 12.0F;

    /** The zoom steps the wheel moves through. */
    private static final float[] ZOOM_LEVELS = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F, 2.5F, 3.0F, 4.0F};

    /** The largest zoom the opening fit may pick. */
    private static final float MAX_FIT_ZOOM = 1.0F;

    /** Tint of the fog wash, white. */
    private static final int FOG_RGB = 0xFFFFFF;

    /** Opacity of the fog wash at full strength. */
    private static final float FOG_ROOM_ALPHA = 0.09F;

    private static final float FOG_FADE_START_SHARE = 0.4F;

    /** Length of the fog fade-in. */
    private static final long FOG_FADE_MS = 360L;

    /** Length of the caption fade-in. */
    private static final long CAPTION_FADE_MS = 400L;

    /** Height of the caption gradient strips. */
    private static final int CAPTION_STRIP = 15;

    /** Opacity of the caption strips at their dark edge. */
    private static final float CAPTION_SHADE = 0.8F;

    /** Colour of the theme name in the top caption. */
    private static final int CAPTION_NAME_INK = 0xFFFFFF;

    /** Colour of the right-aligned caption text. */
    private static final int CAPTION_SIDE_INK = 0x7A7A7A;

    /** Colour of the explored label in the bottom caption. */
    private static final int EXPLORED_INK = 0xAAAAAA;

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final EndScreenMapModel model;

    /** The centre of the rooms, where the view starts. */
    private final float fitCentreX;
    private final float fitCentreY;

    private float panX;
    private float panY;
    private int zoomLevel;

    /** Where the pan drag began, and the pan at that moment. */
    private double dragStartX;
    private double dragStartY;
    private float dragStartPanX;
    private float dragStartPanY;

    public EndScreenMap(OptionsCanvas canvas, OptionsInput input, EndScreenMapModel model, float width, float height) {
        this.canvas = canvas;
        this.input = input;
        this.model = model;

        // Bounding box of the room positions. With no rooms, min stays above max.
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (VaultMapData.Room room : model.data().getRooms()) {
            Vec2 pos = model.roomPosition(room);
            minX = Math.min(minX, pos.f_82470_);
            maxX = Math.max(maxX, pos.f_82470_);
            minY = Math.min(minY, pos.f_82471_);
            maxY = Math.max(maxY, pos.f_82471_);
        }
        // No rooms: collapse the box to the origin so the fit below uses finite numbers.
        if (minX > maxX) {
            minX = maxX = minY = maxY = 0;
        }

        // Fit the rooms, one room footprint, and the margin on each side.
        float contentWidth = maxX - minX + ROOM_SIZE + 2 * FIT_MARGIN;
        float contentHeight = maxY - minY + ROOM_SIZE + 2 * FIT_MARGIN;
        // Rooms spanning 100 by 40 give content of 140 by 80 (plus 16, plus 2 × 12). In a 210 by
        // 120 view the fit is 1.5.
        float fit = Math.min(width / contentWidth, height / contentHeight);
        // That 1.5 fit is capped at 1.0, which is level 2.
        this.zoomLevel = fitZoomLevel(fit);
        // Footprints run from pos − 4 to pos + 12, so the centre sits 4 past the midpoint of the
        // positions.
        this.fitCentreX = (minX + maxX) / 2 + ROOM_CENTRE;
        this.fitCentreY = (minY + maxY) / 2 + ROOM_CENTRE;
    }

    /** The largest ladder step that still fits the rooms, capped at natural zoom and floored at the smallest step. */
    private static int fitZoomLevel(float fit) {
        float target = Math.min(fit, MAX_FIT_ZOOM);
        int level = 0;
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            // The last step at or under the target wins: a fit of 0.8 picks 0.75. A fit below 0.5
            // still gives level 0, and the rooms can overflow the view.
            if (ZOOM_LEVELS[i] <= target) {
                level = i;
            }
        }
        return level;
    }

    /**
     * Draws the map inside the {@code (x, y, width, height)} view, registers its drag, wheel and room
     * tooltip regions, then draws the captions.
     */
    public void draw(float x, float y, float width, float height, EndScreenTimeline timeline, long now,
                     Supplier<List<Component>> themeTooltip, String themeName, String series) {
        float scale = ZOOM_LEVELS[this.zoomLevel];
        // At zero pan, the fit centre lands on the view centre. Pan is in screen pixels and is not
        // rescaled by zoom. Both origins are rounded to whole pixels.
        float originX = Math.round(x + width / 2 + this.panX - this.fitCentreX * scale);
        float originY = Math.round(y + height / 2 + this.panY - this.fitCentreY * scale);
        // The whole view pans on drag and zooms on the wheel.
        this.input.hit(this.canvas, "map", x, y, width, height)
                .onDown(this::startPan)
                .onDrag(this::pan)
                .scrollsList(this::zoomStep);

        // The clip and the pose push here must pair with the pop and popClip after the room loop.
        this.canvas.pushClip(x, y, width, height);
        this.canvas.pose().m_85836_();
        this.canvas.pose().m_85837_(originX, originY, 0);
        this.canvas.pose().m_85841_(scale, scale, 1);

        // The fog starts 100 ms into the timeline and reaches full strength 360 ms later.
        float fogAlpha = timeline.progress(now, 100, FOG_FADE_MS);
        if (fogAlpha > 0) {
            drawFog(fogAlpha);
        }

        boolean simpleMapIcons = ModOptions.SIMPLE_MAP_ICONS.getValue();
        for (VaultMapData.Room room : this.model.data().getRooms()) {
            // Ring 0 starts at 250 ms and ring 3 at 415 ms; each takes 220 ms. The easing
            // overshoots past 1 before settling.
            float scaleAnimation = roomScale(timeline, now, this.model.ringOf(room));
            if (scaleAnimation <= 0) {
                continue; // not revealed yet
            }
            Vec2 pos = this.model.roomPosition(room);
            // Scale each room about the centre of its footprint.
            this.canvas.pose().m_85836_();
            // Room positions are rounded like the origin, then shifted to the footprint centre so
            // the reveal scale grows from there.
            this.canvas.pose().m_85837_(Math.round(pos.f_82470_) + ROOM_CENTRE, Math.round(pos.f_82471_) + ROOM_CENTRE, 0);
            this.canvas.pose().m_85841_(scaleAnimation, scaleAnimation, 1);
            for (VaultMapRenderHelper.RoomLayer layer : VaultMapRenderHelper.roomLayers(room,
                    this.model.facing(), this.model.rotationOffset(), simpleMapIcons, this.model.greedMapMarkers())) {
                drawRoomLayer(layer);
            }
            this.canvas.pose().m_85849_();
            // This is registered after the room's pose pop, so it gets the map transform without
            // the reveal scale. Only revealed rooms get one. It repeats the pan and zoom handlers
            // so dragging over a room still pans.
            this.input.hit(this.canvas, "map:room:" + room.getPos().m_121878_(),
                            pos.f_82470_ + ROOM_CORNER, pos.f_82471_ + ROOM_CORNER, ROOM_SIZE, ROOM_SIZE)
                    .onDown(this::startPan)
                    .onDrag(this::pan)
                    .scrollsList(this::zoomStep)
                    .tooltip(() -> roomTooltip(room));
        }
        this.canvas.pose().m_85849_();
        this.canvas.popClip();

        drawCaptions(x, y, width, height, timeline, now, themeTooltip, themeName, series);
    }

    private void drawRoomLayer(VaultMapRenderHelper.RoomLayer layer) {
        // Centre the 16-pixel layer on the origin.
        float corner = 16.0F / 2;
        if (layer.tint().isPresent()) {
            this.canvas.spriteTinted(layer.texture(), -corner, -corner, layer.tint().getAsInt());
        } else {
            this.canvas.sprite(layer.texture(), -corner, -corner);
        }
    }

    /** One wheel notch steps one zoom level, clamped to the ends. */
    private void zoomStep(int deltaY) {
        // A negative deltaY steps to a larger zoom; any other value, including 0, steps smaller.
        // The level is clamped to 0..8.
        this.zoomLevel = Mth.m_14045_(this.zoomLevel + (deltaY < 0 ? 1 : -1), 0, ZOOM_LEVELS.length - 1);
    }

    /** The room's tooltip text, then whether it was completed or failed. */
    private static List<Component> roomTooltip(VaultMapData.Room room) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(
                VaultMapRenderHelper.getTooltipText(room.getRoomId(), Screen.m_96638_())));
        // A room that is both completed and failed shows only "Completed".
        if (room.isCompleted()) {
            lines.add(new TextComponent("Completed").m_130940_(ChatFormatting.GREEN));
        } else if (room.isFailed()) {
            lines.add(new TextComponent("Failed").m_130940_(ChatFormatting.RED));
        }
        return lines;
    }

    /**
     * A room's scale this frame: each ring starts 55 later than the one before and eases out with an
     * overshoot; 0 before the room's start.
     */
    private float roomScale(EndScreenTimeline timeline, long now, int ring) {
        float progress = timeline.progress(now, 250 + ring * 55L, 220);
        return progress <= 0 ? 0 : Easing.EASE_OUT_BACK.calc(progress);
    }

    /** A faint wash of the room sprite at every fog position. */
    private void drawFog(float fogAlpha) {
        this.canvas.pushOpacity(fogAlpha * FOG_ROOM_ALPHA);
        for (Vec2 pos : this.model.fogRooms()) {
            // The fog is drawn at the footprint corner with no reveal scale, so it sits under the
            // rooms from the start.
            this.canvas.spriteTinted(ScreenTextures.MAP_ROOM_COMMON, Math.round(pos.f_82470_) + ROOM_CORNER,
                    Math.round(pos.f_82471_) + ROOM_CORNER, FOG_RGB);
        }
        this.canvas.popOpacity();
    }

    /** The top and bottom caption strips with their text and tooltips. */
    private void drawCaptions(float x, float y, float width, float height, EndScreenTimeline timeline, long now,
                              Supplier<List<Component>> themeTooltip, String themeName, String series) {
        // The captions fade in from 250 ms over 400 ms, together with the first ring.
        float fade = timeline.progress(now, 250, CAPTION_FADE_MS);
        int captionInk = 0x000000;

        this.canvas.pushOpacity(fade);
        // The top strip is darkest at its top edge; the bottom strip reverses the gradient so both
        // fade toward the map.
        this.canvas.gradient(x, y, width, CAPTION_STRIP,
                ColorUtil.withAlpha(captionInk, CAPTION_SHADE), ColorUtil.withAlpha(captionInk, CAPTION_SHADE),
                ColorUtil.withAlpha(captionInk, 0), ColorUtil.withAlpha(captionInk, 0));
        this.canvas.text(themeName, x + 3, y + 2, CAPTION_NAME_INK, true);
        this.canvas.textRight(series, x + width - 3, y + 2, CAPTION_SIDE_INK, true);

        float bottom = y + height;
        this.canvas.gradient(x, bottom - CAPTION_STRIP, width, CAPTION_STRIP,
                ColorUtil.withAlpha(captionInk, 0), ColorUtil.withAlpha(captionInk, 0),
                ColorUtil.withAlpha(captionInk, CAPTION_SHADE), ColorUtil.withAlpha(captionInk, CAPTION_SHADE));
        // Without a layout size there is no percentage or total, only the count of explored rooms.
        String explored = this.model.knowsLayoutSize()
                ? "Explored " + this.model.exploredPercent() + "%"
                : "Explored";
        String count = this.model.knowsLayoutSize()
                ? this.model.exploredRooms() + " / " + this.model.layoutRooms()
                : this.model.exploredRooms() + (this.model.exploredRooms() == 1 ? " room" : " rooms");
        this.canvas.text(explored, x + 3, bottom - 10, EXPLORED_INK, true);
        this.canvas.textRight(count, x + width - 3, bottom - 10, CAPTION_SIDE_INK, true);
        this.canvas.popOpacity();

        // Hover regions for the two captions.
        this.input.hit(this.canvas, "map:theme", x, y, width, 12.0F)
                .tooltip(themeTooltip);
        String exploredLine = this.model.knowsLayoutSize()
                ? this.model.exploredRooms() + " of the " + this.model.layoutRooms() + " rooms in this vault"
                : this.model.exploredRooms() + " rooms found in this vault";
        // Both caption hover regions are 12 pixels tall, inside the 15-pixel strips.
        this.input.hit(this.canvas, "map:explored", x, bottom - 12.0F, width, 12.0F)
                .tooltip(() -> List.of(
                        new TextComponent(explored),
                        new TextComponent(exploredLine).m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Stores the mouse position and pan at press time; pan() measures every drag from here, not
     * from the last frame.
     */
    private void startPan() {
        this.dragStartX = this.input.mouseX();
        this.dragStartY = this.input.mouseY();
        this.dragStartPanX = this.panX;
        this.dragStartPanY = this.panY;
    }

    private void pan() {
        // Offset from where the drag began.
        this.panX = this.dragStartPanX + (float) (this.input.mouseX() - this.dragStartX);
        // The offset is in screen pixels, so the map follows the cursor one to one at every zoom.
        this.panY = this.dragStartPanY + (float) (this.input.mouseY() - this.dragStartY);
    }
}

/*
 * Tracks the pointer and keeps animation state across frames for the options screen. Each frame
 * the screen calls beginFrame, drawing code registers Hits through hit(), and endFrame publishes
 * them and recomputes hover. Mouse events that arrive between frames are tested against the list
 * from the last completed frame. A press is tracked through active, mouseDown, dragMoved and the
 * down point, which mousePressed sets, mouseMoved updates and mouseReleased or cancelPress clear.
 * Springs, pulses and directions live in string-keyed maps that persist across frames and are
 * never cleared here, except that a pulse is removed when motion is off.
 */
package selnenor.vault.client.gui.screen.options.ui;

import selnenor.vault.client.gui.helper.GuiMotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pointer handling and frame-persistent animation state for the options screen. Widgets register
 * hit targets while drawing; input is tested against the targets of the last completed frame.
 * Springs and pulses are keyed by string ids so they survive relayout, and advance by the frame's
 * delta time.
 */
public final class OptionsInput {
    /** Pixels a press may wander before it counts as a drag (and cancels the click). */
    private static final double DRAG_SLOP = 2.0;

    /** Upper bound on a frame's delta so stalls don't make animations jump. */
    private static final float MAX_FRAME_SECONDS = 0.1f;

    /** Distance at which a spring snaps onto its target. */
    private static final float SPRING_SETTLED = 0.0005f;

    /** A pointer target registered during a frame. */
    public static final class Hit {
        private final String id;
        /**
         * Screen-space rectangle, already cut down to the canvas clip when it was registered.
         */
        private final OptionsCanvas.Rect rect;
        private Runnable onClick;
        private Runnable onRightClick;
        private Runnable onDown;
        private Runnable onDrag;
        private Runnable onUp;
        private IntConsumer onWheel;
        private boolean scrollsList;
        private Supplier<List<Component>> tooltip;
        private boolean tooltipLeftOfCursor;
        /**
         * The infinite defaults mean no bound until one of the left-of-cursor setters records one.
         */
        private float tooltipMinScreenY = Float.NEGATIVE_INFINITY;
        private float tooltipMaxBottomScreenY = Float.POSITIVE_INFINITY;

        private Hit(String id, OptionsCanvas.Rect rect) {
            this.id = id;
            this.rect = rect;
        }

        /** The id that hover and press state are keyed by. */
        public String id() {
            return id;
        }

        /**
         * A null handler leaves the target clickless. A press on it is still reported as consumed,
         * because the target is still found under the pointer.
         */
        public Hit onClick(Runnable handler) {
            this.onClick = handler;
            return this;
        }

        public Hit onRightClick(Runnable handler) {
            this.onRightClick = handler;
            return this;
        }

        public Hit onDown(Runnable handler) {
            this.onDown = handler;
            return this;
        }

        public Hit onDrag(Runnable handler) {
            this.onDrag = handler;
            return this;
        }

        public Hit onUp(Runnable handler) {
            this.onUp = handler;
            return this;
        }

        public Hit onWheel(IntConsumer handler) {
            this.onWheel = handler;
            return this;
        }

        /**
         * A wheel handler that scrolls a list: it receives the inverted wheel direction and always
         * takes the event, with no rest needed.
         */
        public Hit scrollsList(IntConsumer wheel) {
            this.onWheel = wheel;
            this.scrollsList = true;
            return this;
        }

        public Hit tooltip(Supplier<List<Component>> lines) {
            this.tooltip = lines;
            return this;
        }

        public Supplier<List<Component>> tooltip() {
            return tooltip;
        }

        /** Places this target's tooltip left of the cursor, no higher than {@code minScreenY}. */
        public Hit tooltipLeftOfCursor(float minScreenY) {
            this.tooltipLeftOfCursor = true;
            this.tooltipMinScreenY = minScreenY;
            return this;
        }

        /**
         * Like tooltipLeftOfCursor, but it records a bound for the tooltip's bottom edge. Each
         * setter changes only its own bound.
         */
        public Hit tooltipLeftOfCursorAbove(float maxBottomScreenY) {
            this.tooltipLeftOfCursor = true;
            this.tooltipMaxBottomScreenY = maxBottomScreenY;
            return this;
        }

        public boolean isTooltipLeftOfCursor() { return tooltipLeftOfCursor; }
        public float tooltipMinScreenY() { return tooltipMinScreenY; }
        public float tooltipMaxBottomScreenY() { return tooltipMaxBottomScreenY; }
    }

    // ─── Hit listing ────────────────
    private List<Hit> frameHits = new ArrayList<>();
    /**
     * The previous completed frame's targets. Every pointer query and event uses this list.
     */
    private List<Hit> hits = new ArrayList<>();

    // ─── Frame-persistent motion ────────────────
    private final Map<String, Float> springs = new HashMap<>();
    /**
     * The start time of each pulse, in the same millisecond clock as nowMs.
     */
    private final Map<String, Long> pulses = new HashMap<>();
    /**
     * Per-key step directions. A key never set reads as 1.
     */
    private final Map<String, Integer> directions = new HashMap<>();

    // ─── Interaction state ────────────────
    private long nowMs = Util.m_137550_();
    private float deltaSeconds;
    /**
     * -1 until the first frame or pointer event supplies a position.
     */
    private double mouseX = -1;
    private double mouseY = -1;
    private boolean mouseDown;
    /**
     * Set when a right press was turned into a left press, so that the matching right release is
     * turned into a left release as well.
     */
    private boolean macControlPress;
    private Hit active;
    private boolean dragMoved;
    private double downX;
    private double downY;
    private String hoverId;
    private long hoverSinceMs;

    public void beginFrame(double mouseX, double mouseY) {
        long now = Util.m_137550_();
        // Example: a 250ms stall gives 0.25s, which is capped to 0.1s so springs move no more than
        // one tenth of a second's worth.
        deltaSeconds = Math.min(MAX_FRAME_SECONDS, (now - nowMs) / 1000f);
        nowMs = now;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // A new list rather than clearing the old one, because after endFrame hits and frameHits
        // are the same list and clearing it would empty hits mid-frame.
        frameHits = new ArrayList<>();
    }

    public void endFrame() {
        hits = frameHits;
        Hit hovered = hitAt(mouseX, mouseY);
        String id = hovered == null ? null : hovered.id;
        // Null-safe comparison. Only a change of target restarts the rest timer, so staying on one
        // target across frames keeps hoverSinceMs.
        if (!(id == null ? hoverId == null : id.equals(hoverId))) {
            hoverId = id;
            hoverSinceMs = nowMs;
        }
    }

    // ─── Hit registration ────────────────
    /** Registers a pointer target in the widget's local space; the canvas maps it to screen. */
    public Hit hit(OptionsCanvas canvas, String id, float lx, float ly, float w, float h) {
        OptionsCanvas.Rect screen = canvas.toScreen(lx, ly, w, h);
        OptionsCanvas.Rect clip = canvas.currentClip();
        if (clip != null) {
            // Clipping keeps targets scrolled outside a list viewport from catching the pointer.
            screen = screen.intersect(clip);
        }
        Hit hit = new Hit(id, screen);
        // An empty rect is never listed, but the Hit is still returned so chained setters work. It
        // just never receives events.
        if (!screen.isEmpty()) {
            frameHits.add(hit);
        }
        return hit;
    }

    // ─── Queries ────────────────
    public long now() { return nowMs; }
    public float deltaSeconds() { return deltaSeconds; }
    public double mouseX() { return mouseX; }
    public double mouseY() { return mouseY; }
    public boolean isMouseDown() { return mouseDown; }
    public boolean lastPressDragged() { return dragMoved; }

    /**
     * The active target counts as hovered even after the pointer leaves it, so a dragged control
     * keeps its hover look.
     */
    public boolean isHovered(String id) { return id.equals(hoverId) || (active != null && id.equals(active.id)); }
    public boolean isPressed(String id) { return mouseDown && active != null && id.equals(active.id); }
    public String hoverId() { return hoverId; }

    /** Milliseconds the pointer has rested on the same target. */
    public long hoveredForMs() { return nowMs - hoverSinceMs; }

    /** The topmost registered target under the pointer (later-registered wins). */
    public Hit hovered() { return hitAt(mouseX, mouseY); }

    private Hit hitAt(double x, double y) {
        // Topmost wins: overlays append later, so scan backwards.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.rect.contains(x, y)) {
                return hit;
            }
        }
        return null;
    }

    // ─── Event feeding (called from the screen's overrides) ────────────

    /** @return true if a left or right press hit a target. */
    public boolean mousePressed(double mouseX, double mouseY, int button) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        Hit hit = hitAt(mouseX, mouseY);
        // On macOS ctrl+left click arrives as a right click; treat it as a left click when the
        // target has no right-click action of its own.
        if (button == 1 && hit != null && hit.onRightClick == null && isMacControlClick()) {
            macControlPress = true;
            button = 0;
        }
        if (button == 1) {
            if (hit != null && hit.onRightClick != null) {
                hit.onRightClick.run();
                return true;
            }
            // A right press on a target with no right-click action is still consumed. It never
            // starts press state.
            return hit != null;
        }
        if (button != 0) {
            return false;
        }
        // A left press on empty space also sets mouseDown with active null. The release then
        // returns false.
        mouseDown = true;
        active = hit;
        dragMoved = false;
        downX = mouseX;
        downY = mouseY;
        if (hit != null && hit.onDown != null) {
            hit.onDown.run();
        }
        return hit != null;
    }

    /** True for a ctrl-click on macOS. */
    private static boolean isMacControlClick() {
        return Minecraft.f_91002_ && Screen.m_96637_();
    }

    public void mouseMoved(double mouseX, double mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        if (mouseDown && active != null) {
            // The distance is Euclidean. Example: a move of (1.5, 1.5) is about 2.12px, which is
            // over DRAG_SLOP, so it counts as a drag. onDrag still runs on every move, even within
            // the slop.
            if (Math.hypot(mouseX - downX, mouseY - downY) > DRAG_SLOP) {
                dragMoved = true;
            }
            if (active.onDrag != null) {
                active.onDrag.run();
            }
        }
    }

    /** @return true when a left press on a target was released. */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 1 && macControlPress) {
            macControlPress = false;
            button = 0;
        }
        // Ignores releases with no matching left press, such as those from a press that
        // cancelPress dropped.
        if (button != 0 || !mouseDown) {
            return false;
        }
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        Hit pressed = active;
        mouseDown = false;
        active = null;
        if (pressed == null) {
            return false;
        }
        // onUp runs wherever the pointer is released, even off the target.
        if (pressed.onUp != null) {
            pressed.onUp.run();
        }
        Hit released = hitAt(mouseX, mouseY);
        // The click only fires when released over the same target and not after dragging a draggable one.
        boolean cancelled = dragMoved && pressed.onDrag != null;
        // Targets are matched by id, not identity, because the Hit objects are rebuilt every
        // frame.
        if (released != null && released.id.equals(pressed.id) && pressed.onClick != null && !cancelled) {
            pressed.onClick.run();
        }
        return true;
    }

    /**
     * Routes the wheel to the topmost target under the pointer that handles it. List scrollers
     * always take the event; other targets only once the pointer has rested on them for a moment.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, int direction) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // The pointer must have stayed on the same target for over 450ms before a non-list control
        // takes the wheel.
        boolean restedOnControl = hoveredForMs() > 450L;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (!hit.rect.contains(mouseX, mouseY) || hit.onWheel == null) continue;
            if (hit.scrollsList) {
                hit.onWheel.accept(-direction);
                return true;
            }
            // A control that has not rested yet, or is not the hovered id, is passed over.
            // Example: within 450ms of reaching a slider inside a scrolling list, the loop falls
            // through to the list's target behind it, and the list scrolls.
            if (restedOnControl && hit.id.equals(hoverId)) {
                hit.onWheel.accept(direction);
                return true;
            }
        }
        return false;
    }

    /** Frame-rate independent exponential approach of the keyed value toward a target. */
    public float spring(String key, float target, float rate) {
        return springToward(key, target, GuiMotion.springShare(deltaSeconds, rate));
    }

    /** Like {@link #spring}, but always uses the full-motion rate. */
    public float previewSpring(String key, float target, float rate) {
        return springToward(key, target, GuiMotion.FULL.springShareAt(deltaSeconds, rate));
    }

    private float springToward(String key, float target, float blend) {
        Float current = springs.get(key);
        // A key seen for the first time starts at its target, so new springs begin settled.
        if (current == null) {
            springs.put(key, target);
            return target;
        }
        // blend is the share of the remaining distance covered this frame, taken from GuiMotion
        // for the frame's delta.
        current = current + (target - current) * blend;
        // Snap the final sub-pixel sliver instead of approaching forever.
        if (Math.abs(target - current) < SPRING_SETTLED) {
            current = target;
        }
        springs.put(key, current);
        return current;
    }

    /** Starts a pulse (changed-label lift, reset-icon spin); pair with {@link #pulseProgress}. */
    public void pulse(String key) {
        if (GuiMotion.isOff()) {
            // With motion off, the pulse is dropped, so pulseProgress returns -1 and callers draw
            // no animation.
            pulses.remove(key);
        } else {
            pulses.put(key, nowMs);
        }
    }

    public float pulseProgress(String key, long durationMs) {
        Long start = pulses.get(key);
        // -1 means no pulse has been recorded for this key.
        return start == null ? -1f : GuiMotion.playingProgress(nowMs - start, durationMs);
    }

    public void setDirection(String key, int direction) {
        directions.put(key, direction);
    }

    public int direction(String key) {
        return directions.getOrDefault(key, 1);
    }

    /** Drops any in-flight press/drag. */
    public void cancelPress() {
        // Drops the press without running onUp or onClick.
        mouseDown = false;
        active = null;
        macControlPress = false;
        dragMoved = false;
    }
}

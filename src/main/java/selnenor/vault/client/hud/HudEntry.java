/*
 * Defines the shared base for every movable HUD piece. Subclasses supply identity, measuring,
 * placing and drawing. The base keeps the last measured bounds and reads and writes the piece's
 * switch, size and anchor in the shared layout from HudEntries, keyed by id(). Each frame,
 * layout() runs measure() and so setBounds() before render(), and contains(), moveTo() and
 * currentAnchor() all read those bounds, so they reflect the latest measure. Setters write to the
 * layout's PieceState and then save or mark the layout custom, while exportCode() and importCode()
 * turn the same settings into a sparse JSON block for share codes.
 */
package selnenor.vault.client.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.render.HudPosition;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Anything on screen that the HUD editor can move, size, and switch off. The editor, the
 * code-sharing layer, and the per-frame drawing pass all work through this one type.
 * <p>
 * Which pieces are switched off, where they sit, and how big they are lives together in
 * {@link HudLayout}, keyed by {@link #id()}.
 */
public abstract class HudEntry {

    /** The smallest size a piece can be shrunk to. */
    public static final float MIN_SCALE = 0.5f;

    /** The largest size a piece can be grown to. */
    public static final float MAX_SCALE = 2.0f;

    // The piece's top-left corner and size on screen, recorded through setBounds() so the
    // editor can hit-test and drag it.
    private int x;
    private int y;
    private int width;
    private int height;

    /* --- Parts a piece or module block fills in --- */

    /** A short stable code for this piece, used to remember its saved settings. */
    public abstract String id();

    /** Human-readable name shown in the editor. */
    public abstract Component title();

    /** Which section of the editor this piece sits in. */
    public abstract HudGroup group();

    /** The name of the addon that added this piece, or null for the built-in HUD. */
    @Nullable
    public abstract String addedBy();

    /** True when an addon put this piece here. */
    public abstract boolean fromAddon();

    /** A short line explaining what this piece shows, or null to leave it out. */
    @Nullable
    public abstract String description();

    /** The item icon shown beside the title, or {@link ItemStack#EMPTY}. */
    public abstract ItemStack icon();

    /** Which ways this piece can be switched on and off. */
    public abstract List<HudShowChoice> showChoices();

    /** How this piece picks its on/off state when nothing has changed it. */
    public abstract HudShow defaultShow();

    /**
     * True when the piece can be made bigger or smaller; false when its size is fixed.
     * When this is false, {@link #scale()} is pinned to 1 and {@link #importCode} ignores
     * any scale a saved snapshot carries.
     */
    public abstract boolean scalable();

    /**
     * The size a piece draws at before anyone has scaled it.
     * 1F changes nothing.
     */
    public abstract float defaultScale();

    /** True when this piece can only ever show during a vault. */
    public abstract boolean onlyInVault();

    /**
     * True when this piece should draw in the current world. A piece can be wanted but still
     * have nothing to show yet, so it can say "not here, not now" even when the frame is in a
     * vault and its way is on.
     */
    public abstract boolean appliesNow();

    /**
     * A short line naming what has to be true before the piece can appear. Return null to
     * say nothing.
     */
    @Nullable
    public abstract String conditionLabel();

    /** True when an addon has stopped this piece from drawing entirely. */
    public abstract boolean excluded();

    /**
     * The piece's look options as a list of rows, in the order they should appear.
     * Empty for a piece with nothing to tune.
     */
    public abstract List<OptionEntry> lookOptions();

    /** The options tab this piece's leftover settings live in, or null when there is none. */
    @Nullable
    public abstract OptionsMenuTab moreOptionsTab();

    /** True once the piece has a saved spot of its own, rather than sitting where it was first drawn. */
    public abstract boolean isMoved();

    /** Drops the saved spot and size, putting the piece back where it was first drawn. */
    public abstract void putBack();

    /** When the piece's data last changed, in milliseconds. Used by the "when changed" mode. */
    protected abstract double lastChangedMs();

    /** Works out the piece's size and records it with {@link #setBounds}, so the editor can hit-test it. */
    protected abstract void measure(HudFrame frame);

    /** Moves the drawing to a new top-left, optionally stuck to a screen anchor. */
    protected abstract void placeTopLeft(int left, int top, HudFrame frame, @Nullable HudAnchor stickTo);

    /** Draws the piece. */
    protected abstract void draw(HudFrame frame);

    /**
     * The saved spot a movable piece keeps, or null when there is no single spot to point at.
     */
    @Nullable
    protected abstract HudPosition exportPosition();

    /** Puts a position back into whatever {@link #exportPosition()} reads. */
    protected abstract void importPosition(HudPosition position);

    /* --- Shared machinery --- */

    /** Records where the piece sits and how big it is, for hit-testing and dragging. */
    protected final void setBounds(int x, int y, int width, int height) {
        // Stored as given, with no checks; the fields stay zero until the first measure() or
        // moveTo() records something.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int x() { return this.x; }

    public int y() { return this.y; }

    public int width() { return this.width; }

    public int height() { return this.height; }

    /** True when a point on screen is inside the piece, grown by a few pixels so the grab handle is easy to hit. */
    public boolean contains(double px, double py, int grab) {
        // The edges grow by grab on every side, left and top inclusive, right and bottom
        // exclusive. With x 10, width 20 and grab 4, px from 6 up to but not including 34 counts
        // as inside.
        return px >= this.x - grab && px < this.x + this.width + grab
                && py >= this.y - grab && py < this.y + this.height + grab;
    }

    /** Works out the piece's size this frame. */
    public void layout(HudFrame frame) {
        // Delegates to measure(), which records the bounds through setBounds(); run it before
        // render() and before any hit-test so the bounds match this frame.
        measure(frame);
    }

    /** Draws the piece. */
    public void render(HudFrame frame) {
        // No visibility check happens here; whether the piece should show is answered separately
        // by visibleInPlay().
        draw(frame);
    }

    /**
     * Draws whatever should show on screen while the piece is hidden behind its key.
     * Most pieces have nothing to show then, so the default draws nothing.
     */
    public void renderWhileKeyHidden(HudFrame frame) {
        drawWhileKeyHidden(frame);
    }

    /** The piece's own "held away" drawing. Does nothing by default — a piece overrides this only when it has something to show instead. */
    protected void drawWhileKeyHidden(HudFrame frame) {
    }

    /**
     * True when this piece is switched on by "hold key" or "press the key" and applies
     * in the frame's world.
     */
    public boolean waitingForKey(HudFrame frame) {
        // Reads the effective choice from show(), so a saved key mode this piece no longer offers
        // doesn't count, and a piece that doesn't apply in the frame's world is never waiting,
        // even in a key mode.
        HudShow show = show();
        return (show == HudShow.HOLD_KEY || show == HudShow.TOGGLE_KEY) && appliesHere(frame.inVault());
    }

    /**
     * The piece's on/off choice — the one saved for it, or {@link #defaultShow()} if nothing was saved.
     * A saved choice that this piece no longer offers is treated as never saved, so a piece
     * can't end up switched on a way it can't show.
     */
    public HudShow show() {
        // stateOrNull() is used rather than state() so merely reading a piece's choice doesn't add
        // an empty entry to the layout.
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(this.id());
        HudShow stored = state == null ? null : state.show();
        // Example: a saved HOLD_KEY on a piece whose showChoices() lacks it falls through to
        // defaultShow().
        return (stored != null && offers(stored)) ? stored : this.defaultShow();
    }

    /** Saves the piece's on/off choice. Choosing {@link #defaultShow()} clears the saved choice. */
    public void setShow(HudShow show) {
        // Storing null for the default keeps the entry sparse, so show() keeps following
        // defaultShow() for a piece set back to it; the layout is saved straight away.
        HudEntries.layout().state(this.id()).setShow(show == this.defaultShow() ? null : show);
        HudEntries.saveLayout();
    }

    /** Supported modes are limited, so check the list before storing a mode the piece can't show. */
    protected boolean offers(HudShow show) {
        // Compares each choice's show() by identity; with an empty choice list nothing is offered,
        // so show() always falls back to the default.
        for (HudShowChoice choice : this.showChoices()) {
            if (choice.show() == show) {
                return true;
            }
        }
        return false;
    }

    /**
     * The size a piece draws at: {@link #defaultScale()} until the player resizes it, then
     * whatever they chose, clamped to the allowed range. A piece not {@link #scalable()} is
     * always 1.
     */
    public float scale() {
        // A fixed-size piece ignores any stored scale, so it reports 1 even if its layout entry
        // holds another value.
        if (!this.scalable()) {
            return 1F;
        }
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(this.id());
        Float stored = state == null ? null : state.scale();
        // Reading never writes back, so the layout keeps whatever number was saved while callers
        // get it limited by MIN_SCALE and MAX_SCALE.
        return stored == null ? this.defaultScale() : Mth.m_14036_(stored, MIN_SCALE, MAX_SCALE);
    }

    /** Saves the piece's size, clamped to the allowed range. A no-op for a piece that is not {@link #scalable()}. */
    public void setScale(float scale) {
        if (!this.scalable()) {
            return;
        }
        // Round to two places so a stored scale re-reads as the value that was asked for.
        float clamped = Math.round(Mth.m_14036_(scale, MIN_SCALE, MAX_SCALE) * 100F) / 100F;
        // Saving the piece's own default would only clutter the layout file, so resetting a
        // size drops the saved value entirely.
        HudEntries.layout().state(this.id()).setScale(Math.abs(clamped - this.defaultScale()) < 0.001F ? null : clamped);
        // The layout is marked custom here rather than saved, unlike setShow().
        HudEntries.markCustom();
    }

    /** The screen anchor this piece is stuck to, or null when the piece floats free. */
    @Nullable
    public HudAnchor stickTo() {
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(this.id());
        return state == null ? null : state.stickTo();
    }

    /**
     * Anchors the piece to a screen spot, or floats it free again by passing null.
     * Re-places it so the anchor and position agree.
     */
    public void setStickTo(@Nullable HudAnchor anchor, HudFrame frame) {
        // state() creates the entry if the piece has none, since the anchor has to be stored
        // somewhere.
        HudLayout.PieceState state = HudEntries.layout().state(this.id());
        state.setStickTo(anchor);
        // Re-measured first so placeTopLeft() works from this frame's width and height; the piece
        // is re-placed from its currently recorded top-left with the new anchor.
        this.measure(frame);
        this.placeTopLeft(this.x, this.y, frame, anchor);
        HudEntries.markCustom();
    }

    /** Drags the piece to a new screen position, clamped so it stays fully on screen. */
    public void moveTo(int left, int top, HudFrame frame) {
        // The upper bound is the screen size minus the piece's size, floored at zero. On a
        // 320-wide screen a 100-wide piece can start anywhere from 0 to 220, and a piece wider
        // than the screen is held at 0.
        int clampedLeft = Mth.m_14045_(left, 0, Math.max(0, frame.screenWidth() - this.width));
        int clampedTop = Mth.m_14045_(top, 0, Math.max(0, frame.screenHeight() - this.height));

        // Passes the piece's current anchor, so a stuck piece stays tied to the same anchor after
        // the drag.
        this.placeTopLeft(clampedLeft, clampedTop, frame, this.stickTo());

        // The piece sits where it was dropped.
        this.setBounds(clampedLeft, clampedTop, this.width, this.height);
        HudEntries.markCustom();
    }

    /**
     * The anchor the piece counts as using: its stuck anchor if it has one, else the anchor
     * of its saved position, else the one nearest to the piece's centre.
     */
    public HudAnchor currentAnchor(HudFrame frame) {
        // Checked in order: an explicit anchor wins even when a saved position names a different
        // one.
        HudAnchor pinned = this.stickTo();
        if (pinned != null) {
            return pinned;
        }
        HudPosition stored = this.exportPosition();
        if (stored != null) {
            return HudAnchor.of(stored.getScreenAnchor());
        }
        // Falls back to the centre of the recorded bounds, worked in floats so odd sizes keep the
        // half pixel: x 100 and width 51 give 125.5.
        return HudAnchor.nearest(
                this.x + this.width / 2F, this.y + this.height / 2F,
                frame.screenWidth(), frame.screenHeight());
    }

    /**
     * True when this piece should appear in the given world at all, before its switch is
     * asked which way.
     */
    public boolean appliesHere(boolean inVault) {
        // Example: a piece with onlyInVault() true never applies outside a vault, whatever
        // appliesNow() says, and a piece with it false still needs appliesNow().
        return (!this.onlyInVault() || inVault) && this.appliesNow();
    }

    /**
     * True when this piece should appear this frame, decided by its on/off choice. The key
     * modes read the key state right now; the timed mode shows for five seconds after the
     * contents last changed. A piece that does not apply here never shows.
     */
    public boolean visibleInPlay(HudFrame frame) {
        HudShow show = this.show();
        // The world check runs before the switch, so no choice can show a piece where it doesn't
        // apply.
        if (!this.appliesHere(frame.inVault())) {
            return false;
        }
        // IN_VAULTS tests the vault again because appliesHere() only demands a vault for pieces
        // with onlyInVault(). Any value not named in the cases shows.
        return switch (show) {
            case OFF -> false;
            case IN_VAULTS -> frame.inVault();
            case HOLD_KEY -> HudEntries.isHoldKeyDown();
            case TOGGLE_KEY -> HudEntries.arePiecesToggledOn();
            // Example: with nowMs 12000 and lastChangedMs 8000 the gap is 4000, under 5000, so the
            // piece shows; from 13000 on it hides.
            case WHEN_CHANGED -> frame.nowMs() - this.lastChangedMs() < 5000.0;
            default -> true;
        };
    }

    /* --- Share codes --- */

    /**
     * One piece's settings as a share-code block. The spot, anchor, switch, and size sit
     * directly on it; look options gather into a {@code "look"} object keyed by option id,
     * each written via {@link OptionEntry#valueCode()}.
     * <p>
     * Written sparsely: a block only mentions what differs from this piece's defaults, so a
     * fresh piece's whole block is {@code {}}.
     */
    public JsonObject exportCode() {
        // Each key is added only when it has something to say, so a piece with no exported
        // position, anchor, changed switch, changed size or look values yields an empty object.
        JsonObject obj = new JsonObject();
        HudPosition position = this.exportPosition();
        if (position != null) {
            // Written through HudPosition.ADAPTER; if the adapter yields nothing, no position key
            // is added.
            HudPosition.ADAPTER.writeJson(position, null).ifPresent(tag -> obj.add("position", tag));
        }
        HudAnchor stickTo = this.stickTo();
        if (stickTo != null) {
            // Enum names are lowercased with Locale.ROOT so the text doesn't vary with the
            // player's language, and PieceState.fromJson reads the anchor back case-insensitively.
            obj.addProperty("stickTo", stickTo.name().toLowerCase(Locale.ROOT));
        }
        // Saved only when it differs from the piece's default choice.
        HudShow show = this.show();
        if (show != this.defaultShow()) {
            obj.addProperty("show", show.name().toLowerCase(Locale.ROOT));
        }
        // Saved only for a piece that is both scalable and off its default size.
        if (this.scalable() && Math.abs(this.scale() - this.defaultScale()) > 0.001F) {
            // Writes the effective value from scale() rather than the raw stored number.
            obj.addProperty("scale", this.scale());
        }

        // Options whose valueCode() is null are left out, and the look object is only attached
        // when at least one option wrote a value.
        JsonObject look = new JsonObject();
        for (OptionEntry option : this.lookOptions()) {
            String valueCode = option.valueCode();
            if (valueCode != null) {
                look.addProperty(option.id(), valueCode);
            }
        }
        if (look.size() > 0) {
            obj.add("look", look);
        }
        return obj;
    }

    /**
     * Reads a piece back from {@link #exportCode()}'s block. The anchor, switch, and size are
     * applied unconditionally — leaving one out means that piece is back to its defaults.
     * Look options missing from the block are left as they are.
     */
    public void importCode(JsonObject json) {
        // Parsed with the same reader as saved layout entries, so the block uses the same key
        // names and lowercase enum text.
        HudLayout.PieceState incoming = HudLayout.PieceState.fromJson(json);
        HudLayout layout = HudEntries.layout();

        // The anchor is always overwritten, so a block without stickTo floats the piece free.
        layout.state(this.id()).setStickTo(incoming.stickTo());
        HudShow show = incoming.show();
        // An unknown or unoffered choice drops back to defaultShow(); setShow() then stores null
        // for the default and saves the layout.
        this.setShow(show != null && this.offers(show) ? show : this.defaultShow());
        if (this.scalable()) {
            // Stored as read, without setScale()'s rounding. A missing scale stores null and so
            // returns the piece to defaultScale().
            layout.state(this.id()).setScale(incoming.scale());
        }
        // Only move the piece when the block carries a position.
        if (incoming.position() != null) {
            this.importPosition(incoming.position());
        }

        // A missing or malformed look object leaves every look option as it was; the anchor,
        // switch, size and position above are already applied by then.
        if (!json.has("look") || !json.get("look").isJsonObject()) {
            return;
        }
        JsonObject look = json.getAsJsonObject("look");
        for (OptionEntry option : this.lookOptions()) {
            JsonElement valueCode = look.get(option.id());
            // Only primitive values reach applyValueCode(), as text, and ids in the block that
            // match no option are ignored.
            if (valueCode != null && valueCode.isJsonPrimitive()) {
                option.applyValueCode(valueCode.getAsString());
            }
        }
    }

    /** Sets the piece's look options to their defaults, without touching the spot or the switch. */
    public void resetLook() {
        // Options without hasValue() are skipped and keep whatever they hold.
        for (OptionEntry option : this.lookOptions()) {
            if (option.hasValue()) {
                option.resetToDefault();
            }
        }
    }
}

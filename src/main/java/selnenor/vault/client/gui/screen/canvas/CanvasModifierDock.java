package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.summary.EndScreenTimeline;
import selnenor.vault.client.gui.style.GuiStylePalette;
import selnenor.vault.client.gui.style.GuiStyleTextures;
import selnenor.vault.client.gui.tooltip.StatSectionsTooltip;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModTextureAtlases;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The modifier dock: every modifier of a vault as a row of icons with hover magnification,
 * horizontally scrollable by the wheel or by dragging the row.
 * <p>When few enough kinds fit the width, each icon carries its name and count beside it;
 * otherwise the count is drawn under the icon and the name lives in the icon's tooltip.</p>
 */
public final class CanvasModifierDock {
    public static final int HEIGHT = 62;
    private static final int TITLE_HEIGHT = 12;
    private static final int ICON_SIZE = 16;
    private static final int PITCH = 22;
    private static final int ROW_CENTRE = 12;
    private static final int COUNT_GAP = 11;
    private static final float MAX_SCALE = 1.75f;
    private static final float REACH = 18f;
    private static final int LABEL_GAP = 4;
    private static final int LABELLED_GAP = 10;
    private static final int NAMED_MAX_KINDS = 4;
    private static final float FRICTION = 6f;
    private static final float WHEEL_PUSH = 260f;
    private static final float DRAG_VELOCITY_WEIGHT = 0.6f;
    private static final float STOP_VELOCITY = 0.5f;
    private static final int EDGE_FADE = 12;
    private static final float EDGE_FADE_DISTANCE = 20f;
    private static final float SCALE_RATE = 22f;
    private static final long TOOLTIP_DELAY_MS = 260L;
    private static final int SIDE_PAD = 6;
    private static final int CLIP_OVERHANG = 4;
    /** Icon-centre lift per unit of extra magnification. */
    private static final float LIFT_PER_SCALE = 6f;
    /** How much of the icon's lift the count underneath follows, so it stays clear of it. */
    private static final float COUNT_LIFT_SHARE = 0.30f;
    /** Past this magnification the count under the icon draws darker. */
    private static final float DARK_COUNT_FROM_SCALE = 1.3f;
    /** The "Modifiers" title. */
    private static final int TITLE_INK = 0x404040;
    /** The " 6 \u00b7 5 kinds" numbers after it. */
    private static final int COUNT_INK = 0x555555;
    private static final int RULE_INK = 0x404040;
    /** A modifier's own count, drawn under its unlabelled icon. */
    private static final int COUNT_UNDER_INK = 0x404040;
    /** The same count, recoloured when more of that kind is being added. */
    private static final int COUNT_ADDED_INK = 0x2B6E2B;
    private static final int EMPTY_INK = 0x8B8B8B;
    private static final int EMPTY_TEXT_DROP = 8;
    /** An icon's arrival pop. */
    private static final long POP_MS = 320L;
    /** How long a changed count takes to settle back to its resting size. */
    private static final long COUNT_POP_MS = 260L;
    /** The count starts this much over its resting size. */
    private static final float COUNT_POP_FROM = 1.5f;
    /** The darker count, under a magnified icon. */
    private static final int COUNT_UNDER_SWELLED_INK = 0x202020;
    /** The scrollbar track and thumb under the dock. */
    private static final int TRACK_INK = 0x000000;
    private static final float TRACK_ALPHA = 0.12f;
    private static final int THUMB_INK = 0x6A6A6A;
    private static final int THUMB_DRAGGED_INK = 0x404040;
    private static final int THUMB_MIN_WIDTH = 12;
    private static final int TOOLTIP_WRAP = 180;
    /** From this many kinds the title's list tooltip is laid out in two columns. */
    private static final int LIST_TWO_COLUMNS_FROM = 13;
    /** The dock header starts appearing this long before the modifiers beat. */
    private static final long APPEAR_LEAD_MS = 80L;
    private static final long APPEAR_MS = 200L;

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private List<Stack> stacks;
    private int total;
    private float scroll;
    private float velocity;
    private boolean dragging;
    private double dragStartX;
    private float dragStartScroll;
    private double lastX;
    private long lastMs;
    private float anchorX;
    private String hoveredId = "";

    /**
     * One kind of modifier: how many there are, what icon it draws, and how it prints - the
     * dock's whole view of a modifier.
     *
     * @param added how many more of this kind are being added; shown in the count colour and
     *              the tooltip
     */
    public record Stack(String id, String name, int color, int count, TextureAtlasRegion icon, String description,
                        int added) {
        public static Stack of(VaultModifier<?> modifier, int count, int added) {
            Optional<ResourceLocation> icon = modifier.getIcon();
            return new Stack(modifier.getId().toString(), modifier.getDisplayName(),
                    modifier.getDisplayTextColor().m_131265_(), count,
                    icon.map(location -> TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, location)).orElse(null),
                    modifier.getDisplayDescriptionFormatted(count), added);
        }
    }

    private record Placed(Stack stack, int index, float centre, float scale, String label) {
    }

    public CanvasModifierDock(OptionsCanvas canvas, OptionsInput input, Modifiers modifiers) {
        this(canvas, input, stacksOf(modifiers));
    }

    public CanvasModifierDock(OptionsCanvas canvas, OptionsInput input, List<Stack> stacks) {
        this.canvas = canvas;
        this.input = input;
        // Starts empty so the first setStacks finds no earlier stack for any id, and every initial
        // icon gets its arrival pop.
        this.stacks = List.of();
        setStacks(stacks);
    }

    /**
     * Swaps in fresh stacks, sorted by count, without losing the scroll or the magnification.
     * A new stack pops in; one whose count changed pulses its count.
     */
    public void setStacks(List<Stack> stacks) {
        List<Stack> sorted = new ArrayList<>(stacks);
        // Sorts from the largest count down. List.sort is stable, so kinds with equal counts keep
        // the order they were passed in.
        sorted.sort((first, second) -> Integer.compare(second.count(), first.count()));
        for (Stack stack : sorted) {
            // Stacks are matched by id, not by position, because the order can change after the
            // sort.
            Stack before = this.stacks.stream().filter(old -> old.id().equals(stack.id())).findFirst().orElse(null);
            if (before == null) {
                input.pulse(popKey(stack.id()));
            } else if (before.count() != stack.count()) {
                input.pulse(countKey(stack.id()));
            }
        }
        this.stacks = sorted;
        this.total = sorted.stream().mapToInt(Stack::count).sum();
    }

    private static String popKey(String id) {
        return "dock:pop:" + id;
    }

    private static String countKey(String id) {
        return "dock:count:" + id;
    }

    /** The dock stacks from the vault's modifier display group, skipping modifiers without an icon. */
    private static List<Stack> stacksOf(Modifiers modifiers) {
        List<Stack> stacks = new ArrayList<>();
        for (Object2IntMap.Entry<VaultModifier<?>> entry : modifiers.getDisplayGroup().object2IntEntrySet()) {
            if (entry.getKey().getIcon().isEmpty()) {
                continue;
            }
            stacks.add(Stack.of(entry.getKey(), entry.getIntValue(), 0));
        }
        return stacks;
    }

    public int kinds() {
        return stacks.size();
    }

    /**
     * Draws the dock whole - the header with how many modifiers, then the icon row below it,
     * or the given text when there are none.
     */
    public void draw(float x, float y, float width, long now, String emptyText) {
        drawHeader(x, y, width);
        if (stacks.isEmpty()) {
            canvas.text(emptyText, x + 1, y + TITLE_HEIGHT + EMPTY_TEXT_DROP, EMPTY_INK, false);
            return;
        }
        drawRow(x, y + TITLE_HEIGHT, width, PITCH + 28f, null, now);
    }

    /**
     * The end screen's dock: the header fades in just before the modifiers beat, and each
     * icon appears on its own beat of the timeline.
     */
    public void draw(float x, float y, float width, EndScreenTimeline timeline, long now) {
        // Unlike the other draw, an empty dock draws nothing here, not even the header.
        if (stacks.isEmpty()) {
            return;
        }
        // The header fades in over 200 ms, starting 80 ms before modifiersAt. Until then neither
        // the header nor the row is drawn.
        float appear = timeline.progress(now, timeline.modifiersAt - APPEAR_LEAD_MS, APPEAR_MS);
        if (appear <= 0f) {
            return;
        }
        canvas.pushOpacity(appear);
        drawHeader(x, y, width);
        // Only the header takes this opacity; each icon's reveal is driven by its own beat in
        // drawRow.
        canvas.popOpacity();
        drawRow(x, y + TITLE_HEIGHT, width, PITCH + 28f, timeline, now);
    }

    /** "Modifiers" and how many of them, with a rule running to the dock's edge. */
    private void drawHeader(float x, float y, float width) {
        String title = "Modifiers";
        // The kinds part only appears when some count is above 1. Three single modifiers print "
        // 3"; six modifiers in five kinds print " 6 · 5 kinds".
        String counts = " " + total + (stacks.size() != total
                ? " \u00b7 " + stacks.size() + (stacks.size() == 1 ? " kind" : " kinds") : "");
        canvas.text(title, x + 1, y, TITLE_INK, false);
        canvas.text(counts, x + 1 + canvas.textWidth(title), y, COUNT_INK, false);
        float lineX = x + 1 + canvas.textWidth(title + counts) + 5;
        canvas.fadedRule(lineX, y + 4, x + width - lineX, RULE_INK, 1f);
        input.hit(canvas, "dock:title", x, y - 1, canvas.textWidth(title + counts) + 4, TITLE_HEIGHT - 2)
                .tooltip(this::listTooltip);
    }

    /** Every modifier on the vault, gathered into one table. */
    private List<Component> listTooltip() {
        List<StatSectionsTooltip.Row> rows = new ArrayList<>();
        for (Stack stack : stacks) {
            rows.add(new StatSectionsTooltip.Row(stack.icon(), stack.name(), stack.color(),
                    "x" + stack.count(), 0xFFFFFF));
        }
        return List.of(new TextComponent("Modifiers ")
                        .m_7220_(new TextComponent(total + " in " + stacks.size() + " kinds")
                                .m_130940_(ChatFormatting.GRAY)),
                StatSectionsTooltip.table(rows, rows.size() >= LIST_TWO_COLUMNS_FROM ? 2 : 1));
    }

    /** One modifier's name, count, description and pending addition, after the hover delay. */
    private List<Component> stackTooltip(Stack stack) {
        // Gives no lines until the icon has been hovered for 260 ms.
        if (input.hoveredForMs() < TOOLTIP_DELAY_MS) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(stack.name()).m_130948_(Style.f_131099_.m_178520_(stack.color()))
                .m_7220_(stack.count() > 1
                        ? new TextComponent(" x" + stack.count()).m_130940_(ChatFormatting.GRAY)
                        : new TextComponent("")));
        for (String line : canvas.wrap(stack.description(), TOOLTIP_WRAP)) {
            lines.add(new TextComponent(line).m_130940_(ChatFormatting.GRAY));
        }
        if (stack.added() > 0) {
            lines.add(new TextComponent("+" + stack.added() + " from what you are adding now")
                    .m_130940_(ChatFormatting.GREEN));
        }
        return lines;
    }

    /**
     * Lays out, draws and hits the row. With {@code reveal}, each icon appears on its beat of
     * the timeline instead of its own arrival pop.
     */
    private void drawRow(float x, float y, float width, float height, @Nullable EndScreenTimeline reveal, long now) {
        OptionsCanvas.Rect origin = canvas.toScreen(0, 0, 0, 0);
        double mouseX = input.mouseX() - origin.x();
        double mouseY = input.mouseY() - origin.y();
        boolean inside = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        boolean labelled = fitsLabels(width);
        float cursor = 0;
        // Resting icon centres and slot widths, before magnification.
        List<float[]> rest = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (Stack stack : stacks) {
            // Must match the text measured in fitsLabels, or a row judged to fit could overflow.
            String label = labelled ? stack.name() + (stack.count() > 1 ? " x" + stack.count() : "") : "";
            float restWidth = labelled ? ICON_SIZE + LABEL_GAP + canvas.textWidth(label) + LABELLED_GAP : PITCH;
            // Example: the first icon at scroll 0 centres at x + 6 + 0 + 8 = x + 14.
            rest.add(new float[]{x + SIDE_PAD + cursor + ICON_SIZE / 2f - scroll, restWidth});
            labels.add(label);
            cursor += restWidth;
        }
        // The row scrolls only by what overflows the width.
        float maxScroll = Math.max(0, cursor + SIDE_PAD * 2 - width);

        float deltaSeconds = input.deltaSeconds();
        // A throw keeps moving until its speed falls to 0.5 px/s or below, then it is zeroed.
        if (!dragging && Math.abs(velocity) > STOP_VELOCITY) {
            scroll += velocity * deltaSeconds;
            // Exponential decay, so it behaves the same at any frame rate. At 60 fps each frame
            // keeps about 90%, and after one second about 0.25% remains.
            velocity *= (float) Math.exp(-FRICTION * deltaSeconds);
            if (scroll <= 0 || scroll >= maxScroll) {
                velocity = 0; // hitting an end stops the throw
            }
        } else if (!dragging) {
            velocity = 0;
        }
        // Clamped every frame, so a row that shrinks (a wider dock, fewer kinds) pulls the scroll
        // back in range.
        scroll = Mth.m_14036_(scroll, 0, maxScroll);
        if (inside) {
            // Kept after the mouse leaves, so icons springing back to 1 shrink around the same
            // point instead of jumping.
            anchorX = (float) mouseX;
        }

        // Each scale springs toward the mouse falloff instead of following it directly, so
        // sizes slide rather than snap. Growth left of the anchor is shifted out so the icon
        // under the cursor stays put.
        float[] scales = new float[stacks.size()];
        float growthBeforeAnchor = 0;
        for (int index = 0; index < stacks.size(); index++) {
            float restCentre = rest.get(index)[0];
            float restWidth = rest.get(index)[1];
            float distance = (float) Math.abs(mouseX - restCentre);
            // A Gaussian falloff: 1.75 directly under the cursor, about 1.28 at 18 px away, and
            // about 1.01 at 36 px. While dragging, or outside the row, everything aims for 1.
            float target = inside && !dragging
                    ? 1f + (MAX_SCALE - 1f) * (float) Math.exp(-Math.pow(distance / REACH, 2)) : 1f;
            // Keyed by id, so an icon's magnification survives a reorder in setStacks.
            scales[index] = input.spring("dock:scale:" + stacks.get(index).id(), target, SCALE_RATE);
            // Counts each icon's extra width by the share of its resting slot that lies left of
            // the anchor. An icon at scale 1.5 (8 px extra) with the anchor at its slot's middle
            // adds 4 px.
            growthBeforeAnchor += (scales[index] - 1f) * ICON_SIZE
                    * Mth.m_14036_((anchorX - (restCentre - restWidth / 2f)) / restWidth, 0, 1);
        }

        List<Placed> placed = new ArrayList<>();
        float grown = 0;
        for (int index = 0; index < stacks.size(); index++) {
            float extra = (scales[index] - 1f) * ICON_SIZE;
            placed.add(new Placed(stacks.get(index), index,
                    rest.get(index)[0] + grown + extra / 2f - growthBeforeAnchor, scales[index], labels.get(index)));
            grown += extra;
        }

        // The dock's own hit spans the whole row under the icons' hits, so dragging and the
        // wheel work anywhere on it.
        float maxOverflow = maxScroll;
        input.hit(canvas, "dock", x, y, width, height)
                .onDown(this::startDrag)
                .onDrag(() -> drag(maxOverflow))
                .onUp(() -> dragging = false)
                .scrollsList(direction -> velocity += direction * WHEEL_PUSH);

        // The clip overhangs the row a little so magnified icons are not cut off.
        float centreY = y + ROW_CENTRE;
        String hovered = "";
        // 6 px of headroom covers the largest lift, 0.75 × 6 = 4.5 px.
        canvas.pushClip(x - CLIP_OVERHANG, y - 6, width + CLIP_OVERHANG * 2, height + 6);
        for (Placed item : placed) {
            // Icons beyond the timeline's per-modifier beats fall back to the shared modifiers
            // beat.
            float pop = reveal == null ? popProgress(item.stack())
                    : reveal.progress(now, item.index() < reveal.modifierAt.length
                            ? reveal.modifierAt[item.index()] : reveal.modifiersAt, APPEAR_MS);
            if (pop <= 0f) {
                continue; // not yet revealed
            }
            float size = ICON_SIZE * item.scale();
            // Magnified icons lift up off the row.
            float lift = (item.scale() - 1f) * LIFT_PER_SCALE;
            drawIcon(item.stack().icon(), item.centre(), centreY - lift,
                    Easing.EASE_OUT_BACK.calc(pop) * item.scale());
            // The label or count fades in from pop 0.25 to full at pop 0.75, behind the icon.
            canvas.pushOpacity(Mth.m_14036_(pop * 2f - 0.5f, 0, 1));
            if (!item.label().isEmpty()) {
                canvas.text(item.label(), item.centre() + size / 2f + LABEL_GAP, centreY - 4,
                        item.stack().color(), true);
            } else if (item.stack().count() > 1) {
                // Unlabelled icons carry their count underneath, following part of the
                // icon's lift; green when more is being added, darker under a magnified icon.
                int countInk = item.stack().added() > 0 ? COUNT_ADDED_INK
                        : item.scale() > DARK_COUNT_FROM_SCALE ? COUNT_UNDER_SWELLED_INK : COUNT_UNDER_INK;
                drawCountUnder("x" + item.stack().count(), item.stack().id(), item.centre(),
                        centreY + COUNT_GAP + Math.round(lift * COUNT_LIFT_SHARE), countInk);
            }
            canvas.popOpacity();
            String id = "dock:" + item.stack().id();
            // The hit covers the icon and its label; unlabelled, it is centred on the icon.
            float hitWidth = !item.label().isEmpty()
                    ? size + LABEL_GAP + canvas.textWidth(item.label()) : Math.max(ICON_SIZE + 4f, size);
            float hitX = !item.label().isEmpty() ? item.centre() - size / 2f : item.centre() - hitWidth / 2f;
            input.hit(canvas, id, hitX, y, hitWidth, height - 6)
                    .onDown(this::startDrag)
                    .onDrag(() -> drag(maxOverflow))
                    .onUp(() -> dragging = false)
                    .scrollsList(direction -> velocity += direction * WHEEL_PUSH)
                    .tooltip(() -> stackTooltip(item.stack()));
            if (input.isHovered(id)) {
                hovered = id;
            }
        }
        canvas.popClip();

        // A hover sound each time the cursor moves onto another icon, but not while dragging.
        if (!hovered.isEmpty() && !hovered.equals(hoveredId) && !dragging) {
            OptionsWidgets.playHover();
        }
        hoveredId = hovered;

        // Also keeps maxScroll above 0 for the division in drawEdges.
        if (maxOverflow > 0) {
            drawEdges(x, y, width, height, maxOverflow);
        }
    }

    /** A stack's arrival pop; with no running pulse the stack sits at rest (1). */
    private float popProgress(Stack stack) {
        float pop = input.pulseProgress(popKey(stack.id()), POP_MS);
        return pop < 0f ? 1f : pop;
    }

    /**
     * A modifier's count, centred under its icon. A count that just changed starts larger
     * and eases back to its resting size.
     */
    private void drawCountUnder(String label, String id, float centreX, float y, int ink) {
        float pulse = input.pulseProgress(countKey(id), COUNT_POP_MS);
        // Runs from 1.5 at the start of the pulse down to 1, decelerating. A negative progress
        // means no pulse is running.
        float scale = pulse >= 0f
                ? Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(pulse), COUNT_POP_FROM, 1f) : 1f;
        // At rest the count is drawn directly, with no pose push.
        if (scale == 1f) {
            canvas.textCentered(label, centreX, y, ink, false);
            return;
        }
        canvas.pose().m_85836_();
        // Scales around a point 4 px down, and draws at -4, so at scale 1 the text lands exactly
        // where the plain path at textCentered puts it.
        canvas.pose().m_85837_(centreX, y + 4, 0);
        canvas.pose().m_85841_(scale, scale, 1f);
        canvas.textCentered(label, 0, -4, ink, false);
        canvas.pose().m_85849_();
    }

    private void startDrag() {
        dragging = true;
        dragStartX = input.mouseX();
        dragStartScroll = scroll;
        lastX = input.mouseX();
        lastMs = input.now();
        // Grabbing the row stops any throw in progress.
        velocity = 0;
    }

    private void drag(float maxScroll) {
        if (!dragging) {
            return;
        }
        long now = input.now();
        // At least 1 ms, so two drag events in the same millisecond do not divide by zero.
        float seconds = Math.max(1, now - lastMs) / 1000f;
        // The sign is flipped because moving the mouse right scrolls toward the start. The new
        // sample weighs 60% against 40% of the old velocity. Example: 10 px in 20 ms gives −500
        // px/s, which contributes −300.
        velocity = (float) (-(input.mouseX() - lastX) / seconds * DRAG_VELOCITY_WEIGHT
                + velocity * (1f - DRAG_VELOCITY_WEIGHT));
        lastX = input.mouseX();
        lastMs = now;
        // Measured from the drag start, so the row tracks the cursor one to one. On release the
        // blended velocity carries on as a throw.
        scroll = Mth.m_14036_((float) (dragStartScroll - (input.mouseX() - dragStartX)), 0, maxScroll);
    }

    private void drawIcon(TextureAtlasRegion icon, float centreX, float centreY, float scale) {
        if (scale <= 0f) {
            return;
        }
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(centreX, centreY, 0);
        canvas.pose().m_85841_(scale, scale, 1f);
        canvas.sprite(icon, -ICON_SIZE / 2f, -ICON_SIZE / 2f, ICON_SIZE, ICON_SIZE);
        canvas.pose().m_85849_();
    }

    /** True when few enough kinds exist that their names fit the dock at this width. */
    private boolean fitsLabels(float width) {
        // More than four kinds are never labelled, however wide the dock.
        if (stacks.size() > NAMED_MAX_KINDS) {
            return false;
        }
        float used = 0;
        for (Stack stack : stacks) {
            used += ICON_SIZE + LABEL_GAP
                    + canvas.textWidth(stack.name() + (stack.count() > 1 ? " x" + stack.count() : ""))
                    + LABELLED_GAP;
        }
        return used <= width;
    }

    /**
     * The scroll hints: the panel colour fading the row out at each side where more of it is
     * scrolled away, and a thin track with a thumb whose length is the visible share of the
     * row and whose place is the share scrolled.
     */
    private void drawEdges(float x, float y, float width, float height, float maxScroll) {
        int panel = panelColour();
        // Each fade reaches full strength once 20 px are scrolled away on its side; 10 px gives
        // half.
        float leftStrength = Mth.m_14036_(scroll / EDGE_FADE_DISTANCE, 0, 1);
        float rightStrength = Mth.m_14036_((maxScroll - scroll) / EDGE_FADE_DISTANCE, 0, 1);
        int leftOpaque = ColorUtil.withAlpha(panel, leftStrength);
        int rightOpaque = ColorUtil.withAlpha(panel, rightStrength);
        int clear = ColorUtil.withAlpha(panel, 0);
        if (leftStrength > 0) {
            // Starts at y − 6, the same top as the row's clip.
            canvas.gradient(x, y - 6, EDGE_FADE, height, leftOpaque, clear, clear, leftOpaque);
        }
        if (rightStrength > 0) {
            canvas.gradient(x + width - EDGE_FADE, y - 6, EDGE_FADE, height,
                    clear, rightOpaque, rightOpaque, clear);
        }
        // The bar runs along the dock's lower edge.
        float trackY = y + height - 3;
        // Example: width 200 with 32 px of overflow gives a share of about 0.86 and a 172 px
        // thumb, which then travels round(28 × scroll / 32) px.
        float viewShare = width / (width + maxScroll);
        float thumbWidth = Math.max(THUMB_MIN_WIDTH, Math.round(width * viewShare));
        float thumbX = x + Math.round((width - thumbWidth) * (scroll / maxScroll));
        canvas.fill(x, trackY, width, 1, TRACK_INK, TRACK_ALPHA);
        canvas.fill(thumbX, trackY - 1, thumbWidth, 2, dragging ? THUMB_DRAGGED_INK : THUMB_INK);
    }

    /** The colour the edge fades blend into, from the active style's palette when there is one. */
    private static int panelColour() {
        GuiStylePalette palette = GuiStyleTextures.activeStyle().getPalette();
        // Without a palette, the fades blend into the default 0xc6c6c6.
        return palette == null ? 0xc6c6c6 : palette.partnerOf(0xc6c6c6);
    }
}

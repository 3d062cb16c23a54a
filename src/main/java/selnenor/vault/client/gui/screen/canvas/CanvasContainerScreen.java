package selnenor.vault.client.gui.screen.canvas;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.GuiScaleFit;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * A fixed-size {@link AbstractContainerMenu} screen rendered through one shared {@link OptionsCanvas} in top-left window space.
 * Subclasses draw their whole window in {@link #drawWindow(long)} and inject content ({@link #drawBehindWindow}, {@link #drawOverSlots},
 * {@link #drawScreenOverlay}) at fixed layers.
 */
public abstract class CanvasContainerScreen<C extends AbstractContainerMenu> extends AbstractElementContainerScreen<C> {

    /** Multiplier on the eased open progress for the window's open fade. */
    private static final float OPEN_FADE_SPEED = 1.4f;

    /** {@link GreedScreenEffects} key prefix for the per-slot landing flashes. */
    private static final String LANDING_FLASH_PREFIX = "landing:";
    /** Landing-flash fade duration (ms). */
    private static final long LANDING_FLASH_MS = 450L;
    /**
     * Landing flashes are a white fill at most 60% opaque, fading over LANDING_FLASH_MS.
     */
    private static final float LANDING_FLASH_ALPHA = 0.6f;
    private static final int LANDING_FLASH_RGB = 0x00FFFFFF;
    /** How long an expectation waits for its item to land before lapsing (ms). */
    private static final long LANDING_WATCH_MS = 1500L;
    /** Landing pop size origin as a multiple of the 16px item: shrinks to 1.0× riding {@link Easing#EASE_OUT_BACK}. */
    private static final float LANDING_POP_FROM = 1.25f;

    protected final OptionsCanvas canvas = new OptionsCanvas();
    protected final OptionsInput input = new OptionsInput();
    protected final GreedScreenEffects effects = new GreedScreenEffects();
    protected final GreedHoverTooltips hoverTooltips = new GreedHoverTooltips();

    /** Time at open (ms): the origin of the {@link #openedShare} fade. */
    protected final long openedAtMs;
    /** Items currently popping in place where they landed. */
    private final List<Landing> landings = new ArrayList<>();
    /** Outstanding arrival expectations, each with its own per-slot snapshot. */
    private final List<ExpectedLanding> expectedLandings = new ArrayList<>();

    protected CanvasContainerScreen(C container, Inventory inventory, Component title, int windowWidth, int windowHeight) {
        super(container, inventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        // The fixed window size is set here, before any fit or layout reads it.
        f_97726_ = windowWidth;
        f_97727_ = windowHeight;
        // The open time comes from the input clock, so openProgress compares times from one
        // source.
        this.openedAtMs = input.now();
    }

    /** Draws the window in top-left window space. */
    protected abstract void drawWindow(long nowMs);

    /** The GUI-scale size the screen is fitted to. Defaults to the window size. */
    protected int fitWidth() {
        return f_97726_;
    }

    protected int fitHeight() {
        return f_97727_;
    }

    @Override
    protected void m_7856_() {
        // The fit is undone in m_7861_.
        GuiScaleFit.fit(this, fitWidth(), fitHeight());
        // Screen size is re-read after GuiScaleFit.fit, so super.m_7856_ works with post-fit
        // values.
        this.f_96543_ = this.f_96541_.m_91268_().m_85445_();
        this.f_96544_ = this.f_96541_.m_91268_().m_85446_();
        super.m_7856_();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        GuiScaleFit.restore(this);
    }

    /** Draws above the slot items, below the landing flashes and effects. Default: nothing. */
    protected void drawOverSlots(long nowMs) {
    }

    /** Draws the topmost elements, in screen space. Default: nothing. */
    protected void drawScreenOverlay(long nowMs) {
    }

    /** Draws in window space right after the slot items and before the carried stack. Default: nothing. */
    protected void drawUnderCarriedItem(long nowMs) {
    }

    /**
     * The slot pass calls this after its items and before the carried stack, with the pose
     * already moved to the window, so the layer is opened here without a second offset.
     */
    @Override
    protected void m_7027_(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        long nowMs = input.now();
        elementRenderer.beginFrame();
        canvas.beginFrame(elementRenderer, poseStack);
        canvas.pushOpacity(openedShare(nowMs));
        drawUnderCarriedItem(nowMs);
        canvas.popOpacity();
        canvas.endFrame();
        elementRenderer.endFrame();
    }

    /** Draws after the background fill but below the whole window. Default: nothing. */
    protected void drawBehindWindow(PoseStack poseStack, long nowMs) {
    }

    /** 0→1 open-fade opacity: the {@link Easing#EASE_OUT_BACK} open progress sped up by {@link #OPEN_FADE_SPEED}, clamped to 0..1. */
    protected float openedShare(long nowMs) {
        // EASE_OUT_BACK overshoots 1, and the clamp caps it. With the 1.4 speed-up, opacity
        // reaches 1 once eased progress passes about 0.714, before the 220ms end.
        return Mth.m_14036_(openProgress(nowMs, 220, Easing.EASE_OUT_BACK) * OPEN_FADE_SPEED, 0f, 1f);
    }

    /** The eased {@code 0→1} progress since this screen opened. */
    protected final float openProgress(long nowMs, long durationMs, Easing easing) {
        return easing.calc(GuiMotion.progress(nowMs - openedAtMs, durationMs));
    }

    /** Scale of the window and its slot items around {@link #openScaleCenterX}/{@link #openScaleCenterY}. Default: no scale. */
    protected float openScale(long nowMs) {
        return 1f;
    }

    /** Pivot X for {@link #openScale}, relative to the window: its center. */
    protected float openScaleCenterX() {
        return f_97726_ / 2f;
    }

    /** Pivot Y for {@link #openScale}, relative to the window: its center. */
    protected float openScaleCenterY() {
        return f_97727_ / 2f;
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Effects advance once per tick, after the base screen's tick.
        effects.tick();
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // The background fill sits outside the open scale and the window offset, so it always
        // covers the whole screen.
        renderBackgroundFill(poseStack);

        input.beginFrame(mouseX, mouseY);
        hoverTooltips.beginFrame();
        long nowMs = input.now();
        effects.runTimers(nowMs);
        drawBehindWindow(poseStack, nowMs);

        // The open scale wraps both the window and the slot items.
        float openScale = openScale(nowMs);
        float centerX = f_97735_ + openScaleCenterX();
        float centerY = f_97736_ + openScaleCenterY();
        // This pairs with the pop at 264. Tooltips render after the pop, so the open scale never
        // applies to them.
        poseStack.m_85836_();
        scaleAround(poseStack, centerX, centerY, openScale);
        drawLayer(poseStack, () -> {
            // Each drawLayer opens its own canvas frame, so opacity is pushed and popped inside
            // each layer rather than once.
            canvas.pushOpacity(openedShare(nowMs));
            drawWindow(nowMs);
            canvas.popOpacity();
        });
        // Slot items sit between the two layers: the window draws below them and drawOverSlots,
        // landings and effects draw above.
        renderSlotItemsScaled(poseStack, mouseX, mouseY, partialTick, centerX, centerY, openScale);
        drawLayer(poseStack, () -> {
            canvas.pushOpacity(openedShare(nowMs));
            drawOverSlots(nowMs);
            // Arrivals are resolved before landings draw, so a landing found this frame shows this
            // frame.
            popArrivedItems(nowMs);
            drawLandingFlashes(nowMs);
            effects.draw(canvas, nowMs, partialTick);
            canvas.popOpacity();
            // Undo the window offset so drawScreenOverlay runs in screen space.
            PoseStack pose = canvas.pose();
            pose.m_85836_();
            pose.m_85837_(-f_97735_, -f_97736_, 0.0);
            drawScreenOverlay(nowMs);
            pose.m_85849_();
        });
        poseStack.m_85849_();

        // The input frame ends before tooltips; hover tooltips still receive input for the lookup.
        input.endFrame();
        renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * Opts one item movement into the arrival pop: snapshots the menu's slots now, and over the next {@link #LANDING_WATCH_MS} every slot
     * whose stack of that item appears or grows is {@link #popAt popped}.
     */
    public void popWhereItLands(ItemStack item) {
        // This is a per-slot-index snapshot. Arrivals are found by comparing it with the live
        // stacks later.
        ItemStack[] slotsBefore = new ItemStack[f_97732_.f_38839_.size()];
        for (int i = 0; i < slotsBefore.length; i++) {
            slotsBefore[i] = f_97732_.f_38839_.get(i).m_7993_().m_41777_();
        }
        // Every call adds its own expectation, so several can be outstanding for the same item and
        // each pops on its own.
        this.expectedLandings.add(new ExpectedLanding(item.m_41720_(), input.now() + LANDING_WATCH_MS, slotsBefore));
    }

    /** Flashes {@code item} popping over {@code (x, y)} in window space, keyed {@code flashId}. A later pop under the same id restarts it. */
    public void popAt(String flashId, float x, float y, ItemStack item) {
        long nowMs = input.now();
        effects.flash(flashId, nowMs);
        // Only one landing per id exists; an earlier one under this id is dropped so the pop
        // restarts.
        this.landings.removeIf(landing -> landing.id().equals(flashId));
        this.landings.add(new Landing(flashId, x, y, item.m_41777_(), nowMs));
    }

    /** Resolves expectations against the menu's actual slots, popping each matched arrival; lapsed ones drop. */
    private void popArrivedItems(long nowMs) {
        this.expectedLandings.removeIf(expected -> {
            ItemStack[] slotsBefore = expected.slotsBefore();
            // The loop is bounded by both lengths, so a change in slot count between snapshot and
            // check cannot index past either.
            for (int i = 0; i < slotsBefore.length && i < f_97732_.f_38839_.size(); i++) {
                Slot slot = f_97732_.f_38839_.get(i);
                ItemStack current = slot.m_7993_();
                // Only slots now holding the expected item can count as an arrival.
                if (current.m_41720_() != expected.item()) {
                    continue;
                }
                ItemStack before = slotsBefore[i];
                // It pops when the slot switched to this item or its count grew. The snapshot is
                // then updated, so one growth pops once, but a further growth within the window
                // pops again.
                if (before.m_41720_() != current.m_41720_() || current.m_41613_() > before.m_41613_()) {
                    popAt(landingFlashId(slot), slot.f_40220_, slot.f_40221_, current);
                    slotsBefore[i] = current.m_41777_();
                }
            }
            // A matched expectation stays until untilMs, so one movement spread over several slots
            // pops each of them.
            return nowMs > expected.untilMs();
        });
    }

    /** Draws each landing's shrinking item pop and its fading flash, dropping landings once both are done. */
    private void drawLandingFlashes(long nowMs) {
        this.landings.removeIf(landing -> {
            // The pop lasts 300ms and the flash 450ms. A landing is removed only when both are
            // finished.
            float pop = GuiMotion.progress(nowMs - landing.startMs(), 300L);
            // An empty stack skips the pop but still shows the flash.
            boolean popping = !landing.item().m_41619_() && pop < 1f;
            if (popping) {
                // At pop 0 the item is 20px (16 × 1.25), offset by 8 − 10 = −2 to stay centred on
                // the 16px slot. It settles at 16px.
                float size = 16f * Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pop), LANDING_POP_FROM, 1f);
                canvas.itemRaised(landing.item(), landing.x() + 8f - size / 2f, landing.y() + 8f - size / 2f, size);
                canvas.itemDecorationsRaised(landing.item(), landing.x(), landing.y());
            }
            float flash = effects.flashAmount(landing.id(), nowMs, LANDING_FLASH_MS);
            if (flash > 0f) {
                canvas.fill(landing.x(), landing.y(), 16f, 16f, LANDING_FLASH_RGB, flash * LANDING_FLASH_ALPHA);
            }
            return flash <= 0f && !popping;
        });
    }

    /** One item popping where it landed. */
    private record Landing(String id, float x, float y, ItemStack item, long startMs) {
    }

    /** One outstanding arrival expectation: what item to watch for, until when, and the per-slot stacks already seen. */
    private record ExpectedLanding(Item item, long untilMs, ItemStack[] slotsBefore) {
    }

    private static String landingFlashId(Slot slot) {
        // Flash ids are keyed by slot index, so repeated arrivals in one slot restart a single
        // flash.
        return LANDING_FLASH_PREFIX + slot.f_40219_;
    }

    /** Renders the slot items, scaled about the center through the model-view stack when the open scale isn't 1. */
    private void renderSlotItemsScaled(PoseStack poseStack, int mouseX, int mouseY, float partialTick, float centerX, float centerY, float openScale) {
        // At exactly 1 the model-view stack is left untouched.
        if (openScale == 1f) {
            renderSlotItems(poseStack, mouseX, mouseY, partialTick);
            return;
        }
        // Slot items draw through the RenderSystem model-view stack rather than poseStack, so the
        // scale is applied there. m_157182_ is called after the change and again after the
        // restore.
        PoseStack modelView = RenderSystem.m_157191_();
        modelView.m_85836_();
        scaleAround(modelView, centerX, centerY, openScale);
        RenderSystem.m_157182_();
        renderSlotItems(poseStack, mouseX, mouseY, partialTick);
        modelView.m_85849_();
        RenderSystem.m_157182_();
    }

    /** Scale about {@code (centerX, centerY)}: translate to the pivot, scale, translate back. No-op at {@code scale == 1}. */
    private static void scaleAround(PoseStack pose, float centerX, float centerY, float scale) {
        // This is an exact float compare: only a scale of exactly 1 skips the transforms.
        if (scale == 1f) {
            return;
        }
        pose.m_85837_(centerX, centerY, 0.0);
        pose.m_85841_(scale, scale, 1f);
        pose.m_85837_(-centerX, -centerY, 0.0);
    }

    /** Shifts {@code drawing} into window space and brackets it with one element-renderer and {@link OptionsCanvas} frame. */
    private void drawLayer(PoseStack poseStack, Runnable drawing) {
        elementRenderer.beginFrame();
        canvas.beginFrame(elementRenderer, poseStack);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // This shifts by the window origin, so layer drawing uses window-relative coordinates.
        pose.m_85837_(f_97735_, f_97736_, 0.0);
        drawing.run();
        pose.m_85849_();
        canvas.endFrame();
        elementRenderer.endFrame();
    }

    /** With nothing carried: hovered-slot tooltips, or else the canvas hover tooltips. */
    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // While a stack is carried no tooltips render. Canvas hover tooltips appear only when no
        // slot tooltip was drawn.
        if (f_97732_.m_142621_().m_41619_() && !renderHoveredSlotTooltips(poseStack, mouseX, mouseY)) {
            hoverTooltips.render(this, input, poseStack, mouseX, mouseY);
            return;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The canvas input sees presses first; a consumed press never reaches the base screen.
        if (input.mousePressed(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (input.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragDX, double dragDY) {
        // Drags also update the hover position but are always passed on.
        input.mouseMoved(mouseX, mouseY);
        return super.m_7979_(mouseX, mouseY, button, dragDX, dragDY);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        input.mouseMoved(mouseX, mouseY);
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll is reduced to its sign; a delta of exactly 0 becomes −1.
        if (input.mouseScrolled(mouseX, mouseY, delta > 0 ? 1 : -1)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}

/*
 * Adapts a HudPiece for the HUD's placement code: descriptive calls go straight to the piece,
 * while position and scale overrides live in the shared HudLayout under the piece's id. measure
 * works out the scaled size and corner, and draw re-measures, sets up the pose stack and the
 * single reused context, then calls the piece's render. placeTopLeft and importPosition record a
 * position in the layout; putBack removes it and saves.
 */
package selnenor.vault.client.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.render.HudPosition;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A placeable {@link HudPiece}.
 *
 * <p>The piece continues to own its renderer. The adapter resolves a concrete
 * position for the current frame and stores moves in the HUD layout.
 */
public final class PieceEntry extends HudEntry {

    private final HudPiece piece;
    private final HudPieceContext context = new HudPieceContext();

    /**
     * Immutable list reused between frames.
     */
    @Nullable
    private List<OptionEntry> lookOptions;

    PieceEntry(HudPiece piece) {
        this.piece = piece;
    }

    public HudPiece piece() {
        return piece;
    }

    @Override
    public String id() {
        return piece.id();
    }

    @Override
    public Component title() {
        return piece.title();
    }

    @Override
    public HudGroup group() {
        return piece.group();
    }

    @Override
    public @Nullable String addedBy() {
        return piece.addedBy();
    }

    @Override
    public boolean fromAddon() {
        return piece.addedBy() != null;
    }

    @Override
    public @Nullable String description() {
        return piece.description();
    }

    @Override
    public ItemStack icon() {
        return piece.icon();
    }

    @Override
    public List<HudShowChoice> showChoices() {
        return piece.showChoices();
    }

    @Override
    public HudShow defaultShow() {
        return piece.defaultShow();
    }

    @Override
    public boolean scalable() {
        return piece.scalable();
    }

    @Override
    public float defaultScale() {
        return piece.defaultScale();
    }

    @Override
    public boolean onlyInVault() {
        return piece.onlyInVault();
    }

    @Override
    public boolean appliesNow() {
        return piece.appliesNow();
    }

    @Override
    public @Nullable String conditionLabel() {
        return piece.conditionLabel();
    }

    @Override
    public boolean excluded() {
        return piece.excluded();
    }

    @Override
    public List<OptionEntry> lookOptions() {
        if (lookOptions == null) {
            // Copy so the piece's own list is never exposed.
            lookOptions = List.copyOf(piece.lookOptions());
        }

        return lookOptions;
    }

    @Override
    public @Nullable OptionsMenuTab moreOptionsTab() {
        return piece.moreOptionsTab();
    }

    @Override
    public boolean isMoved() {
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(id());
        // Counts as moved when the layout holds a position or a scale for this id; other saved
        // settings alone do not.
        return state != null && (state.position() != null || state.scale() != null);
    }

    @Override
    public void putBack() {
        HudLayout layout = HudEntries.layout();
        HudLayout.PieceState state = layout.stateOrNull(id());
        if (state == null) {
            return;
        }

        // Only placement is cleared; if nothing else remains the whole record is dropped so the
        // layout keeps no empty entries.
        state.clearPlacement();

        if (state.isEmpty()) {
            layout.forget(id());
        }

        // The layout is saved straight away, but only when a record existed.
        HudEntries.saveLayout();
    }

    @Override
    protected double lastChangedMs() {
        return piece.lastChangedMs();
    }

    @Override
    protected void measure(HudFrame frame) {
        // For example, a 90 by 20 piece at scale 1.5 measures 135 by 30; a size that rounds to
        // zero becomes 1.
        float scale = scale();

        // Keep the rendered pixel size and measured size identical.
        int width = Math.max(1, Math.round(piece.width() * scale));
        int height = Math.max(1, Math.round(piece.height() * scale));

        int screenWidth = frame.screenWidth();
        int screenHeight = frame.screenHeight();
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(id());
        HudPosition position = state == null ? null : state.position();

        float left;
        float top;
        // A saved position uses the equal-anchor formula: with anchor share 1, screenWidth 400,
        // width 135 and offset -5, left is 265 - 5 = 260.
        if (position != null) {
            HudAnchor anchor = HudAnchor.of(position.getScreenAnchor());
            left = anchor.shareX() * (screenWidth - width) + position.getOffsetX();
            top = anchor.shareY() * (screenHeight - height) + position.getOffsetY();
        } else {
            HudSpot spot = defaultSpot();

            // Bottom/center pivots keep their meaning while the size changes.
            left = spot.left(width, screenWidth);
            top = spot.top(height, screenHeight);
        }

        // The rounded corner is passed to Mth.m_14045_ with a lower bound of 0 and an upper bound
        // of the free space, which Math.max keeps at 0 or more when the piece is wider or taller
        // than the screen.
        int x = Mth.m_14045_(Math.round(left), 0, Math.max(0, screenWidth - width));
        int y = Mth.m_14045_(Math.round(top), 0, Math.max(0, screenHeight - height));

        setBounds(x, y, width, height);
    }

    /** Resting spot for the current layout preset. */
    private HudSpot defaultSpot() {
        HudSpot classicSpot = piece.classicSpot();
        // The classic spot is used only when the piece defines one and the layout's preset is
        // CLASSIC.
        if (classicSpot != null && HudEntries.layout().preset() == HudLayout.HudPreset.CLASSIC) {
            return classicSpot;
        }
        return piece.homeSpot();
    }

    @Override
    protected void placeTopLeft(int left, int top, HudFrame frame, @Nullable HudAnchor stickTo) {
        // Without a stuck anchor, the anchor nearest the element's centre is picked, using the
        // width and height from the last measure.
        HudAnchor anchor = stickTo != null ? stickTo
                : HudAnchor.nearest(left + width() / 2F, top + height() / 2F,
                frame.screenWidth(), frame.screenHeight());

        HudPosition position = HudSpot.positionForTopLeft(left, top, width(), height(),
                frame.screenWidth(), frame.screenHeight(), anchor);

        // state(id) is used rather than stateOrNull, so a record is created on the first move.
        HudEntries.layout().state(id()).setPosition(position);
    }

    @Override
    protected void draw(HudFrame frame) {
        // Measured again so the translation below uses this frame's corner and scaled size.
        measure(frame);

        float scale = scale();
        PoseStack poseStack = frame.poseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(x(), y(), 0);
        // The scale transform is skipped at scale 1; the context still receives the value.
        if (scale != 1) {
            poseStack.m_85841_(scale, scale, 1);
        }

        // The context gets the screen-space corner, while the piece draws from the translated
        // origin.
        context.prepare(frame, show(), scale, x(), y());
        piece.render(context);
        poseStack.m_85849_();
    }

    @Override
    protected @Nullable HudPosition exportPosition() {
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(id());
        // Null means the piece has no saved position and rests at its default spot.
        return state == null ? null : state.position();
    }

    @Override
    protected void importPosition(HudPosition position) {
        HudEntries.layout().state(id()).setPosition(position);
    }

}

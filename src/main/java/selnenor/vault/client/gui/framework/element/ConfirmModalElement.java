package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.TextAlign;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.client.gui.framework.text.TextWrap;
import selnenor.vault.client.gui.helper.Easing;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * Full-screen choice modal with one to three buttons. Consumers use the two-button {@link Content} shorthand for the
 * common confirm/cancel case, or build a {@link Content} directly for 3-choice prompts.
 *
 * <p>Call {@link #open} each time a new prompt is shown — {@code open} calls {@link ClickTwiceButtonElement#letGo} on every
 * pooled button to give each fresh prompt a clean first click.
 */
public class ConfirmModalElement<E extends ConfirmModalElement<E>> extends ContainerElement<E> {

    /** Maximum choices a prompt can present; one reusable button is pooled per slot. */
    private static final int MAX_CHOICES = 3;

    private static final int PANEL_MIN_WIDTH = 190;
    private static final int PANEL_MAX_TEXT_WIDTH = 250;
    private static final int PANEL_PADDING = 10;
    private static final int TITLE_GAP = 8;
    private static final int LINE_HEIGHT = 10;
    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int BUTTONS_TOP_GAP = 10;
    private static final int DIVIDER_GAP = 6;
    private static final int DIVIDER_INSET = 30;
    private static final int DIVIDER_ARGB = 0xFFE6E6E6;
    private static final int BACKDROP_ARGB = 0xAA000000;
    private static final int TITLE_RGB = 0xFFD34E;
    private static final int OPEN_MS = 200;
    private static final float OPEN_START_SCALE = 0.94F;
    private static final int OPEN_RISE = 6;

    private Content content;
    private long openedAtMs;
    private Paragraph title;
    private List<Paragraph> paragraphs = List.of();
    @Nullable
    private Paragraph footnote;
    private final TextBorder.Shadow blockedReasonShadow = TextBorder.shadow();

    private int panelWidth;
    private int panelHeight;

    private final List<ClickTwiceButtonElement> buttons = new ArrayList<>();

    public ConfirmModalElement(ISpatial spatial) {
        super(spatial);
        for (int i = 0; i < MAX_CHOICES; i++) {
            final int index = i;
            // One button is built per slot and reads its label, tint rule, disabled and visible
            // state through suppliers keyed by index. This lets the same pool serve every prompt,
            // and slots past the current choice count stay hidden.
            ClickTwiceButtonElement button = new ClickTwiceButtonElement(Spatials.size(BUTTON_WIDTH, BUTTON_HEIGHT), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> choose(index))
                        .clickTwiceWhen(() -> this.choice(index).map(Choice::clickTwice).orElse(false));
            // Fallback label for a slot with no choice; such a slot is hidden anyway.
            button.label(() -> this.choice(index).map(Choice::label).orElse(TextComponent.f_131282_));
            button.setDisabled(() -> this.isChoiceDisabled(index));
            button.setVisible(() -> this.choice(index).isPresent());
            buttons.add(button);
            // Position is recomputed at each layout from the current panel size. The z is 20 above
            // the parent so buttons draw over the panel (z + 5) and the text (z + 10).
            this.addElement(button.<ClickTwiceButtonElement>layout((screen, gui, parent, world) -> world.positionXYZ(this.buttonX(screen.width(), index), this.buttonY(screen.height()), parent.z() + 20)));
        }
        // Starts hidden and disabled; only open makes it show and take input.
        this.setVisible(false);
        this.setEnabled(false);
    }

    /** Rebuild the prompt; call every time it is shown so buttons get a clean first click. */
    public void open(Content content) {
        this.content = content;
        this.openedAtMs = Util.m_137550_();
        // Clears any half-finished double click left over from the previous prompt before the new
        // choices take the slots.
        this.buttons.forEach(ClickTwiceButtonElement::letGo);
        for (int i = 0; i < this.buttons.size(); i++) {
            ClickTwiceButtonElement button = this.buttons.get(i);
            Optional<Choice> choice = this.choice(i);
            // Slots without a choice keep their old tint; they are hidden while unused.
            choice.ifPresent(c -> button.tint(c.tint()));
        }
        this.title = Paragraph.of(
            content.title().m_7383_().m_131135_() != null
                ? content.title()
                : content.title().m_6881_().m_130938_(s -> s.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(TITLE_RGB)))
        );
        List<Paragraph> lines = new ArrayList<>();
        for (Component line : content.lines()) {
            lines.add(Paragraph.of(line));
        }
        this.paragraphs = lines;
        this.footnote = content.footnote() == null ? null : Paragraph.of(content.footnote());

        // Text is wrapped and measured once here; the Paragraph records keep the wrapped lines for
        // every frame.
        int textWidth = this.title.widest();
        for (Paragraph paragraph : this.paragraphs) {
            textWidth = Math.max(textWidth, paragraph.widest());
        }
        if (this.footnote != null) {
            textWidth = Math.max(textWidth, this.footnote.widest());
        }
        // The panel fits the widest text line or the button row, plus padding on both sides, and
        // is never narrower than 190. Example: three buttons take 3 * 80 + 2 * 8 = 256, so the
        // panel is 276 wide.
        this.panelWidth = Math.max(PANEL_MIN_WIDTH, Math.max(textWidth, this.buttonsWidth()) + PANEL_PADDING * 2);
        int linesHeight = this.paragraphs.stream().mapToInt(Paragraph::height).sum();
        // A line is reserved whenever a blockedReason supplier exists, even if it reports nothing
        // yet. The panel keeps its height while the reason comes and goes each frame.
        int blockedLineHeight = content.blockedReason() == null ? 0 : LINE_HEIGHT;
        // Gap, 1 px divider, gap, then the footnote text; render walks the same order.
        int footnoteHeight = this.footnote == null ? 0 : DIVIDER_GAP + 1 + DIVIDER_GAP + this.footnote.height();
        // Example: a one-line body with no blockedReason and no footnote gives 10 + 10 + 8 + 10 +
        // 10 + 20 + 10 = 78.
        this.panelHeight = PANEL_PADDING + this.title.height() + TITLE_GAP + linesHeight + blockedLineHeight + footnoteHeight + BUTTONS_TOP_GAP + BUTTON_HEIGHT + PANEL_PADDING;
        this.setVisible(true);
        this.setEnabled(true);
        // Buttons must re-run their layout callbacks, which read the new panel size and choice
        // count.
        ScreenLayout.requestLayout();
    }

    public void close() {
        // A null content is what isOpen reads, and it makes every slot report no choice.
        this.content = null;
        this.buttons.forEach(ClickTwiceButtonElement::letGo);
        this.setVisible(false);
        this.setEnabled(false);
    }

    public boolean isOpen() {
        return this.content != null;
    }

    private Optional<Choice> choice(int index) {
        if (this.content != null && index < this.content.choices().size()) {
            return Optional.of(this.content.choices().get(index));
        }
        return Optional.empty();
    }

    private boolean isBlocked() {
        // The supplier is called on every check, so the primary button follows it live.
        return this.content != null && this.content.blockedReason() != null && this.content.blockedReason().get().isPresent();
    }

    /** Only the first button is gated by {@link Content#blockedReason()}; the other choices always work. */
    private boolean isChoiceDisabled(int index) {
        // With no prompt every slot is disabled.
        return this.content == null || index == 0 && this.isBlocked();
    }

    private void choose(int index) {
        Optional<Choice> picked = this.choice(index);
        // Rechecked here so a click can never run a choice that is missing or blocked at that
        // moment.
        if (picked.isEmpty() || this.isChoiceDisabled(index)) {
            return;
        }
        // Closing first lets onClick open a new prompt on this modal without that prompt being
        // cleared afterwards.
        this.close();
        picked.get().onClick().run();
    }

    private int choiceCount() {
        return this.content == null ? 0 : this.content.choices().size();
    }

    private int buttonsWidth() {
        int count = this.choiceCount();
        // Example: two choices give 2 * 80 + 8 = 168.
        return count * BUTTON_WIDTH + Math.max(0, count - 1) * BUTTON_GAP;
    }

    private int panelLeft(int screenWidth) {
        return (screenWidth - this.panelWidth) / 2;
    }

    private int panelTop(int screenHeight) {
        return (screenHeight - this.panelHeight) / 2;
    }

    private int buttonX(int screenWidth, int index) {
        // The row is centered on the screen center, like the panel. Example: with a screen width
        // of 400 and two buttons, the first is at 200 - 84 = 116 and the second at 116 + 88 = 204.
        int first = screenWidth / 2 - this.buttonsWidth() / 2;
        return first + index * (BUTTON_WIDTH + BUTTON_GAP);
    }

    private int buttonY(int screenHeight) {
        // The button row sits directly above the bottom padding.
        return this.panelTop(screenHeight) + this.panelHeight - PANEL_PADDING - BUTTON_HEIGHT;
    }

    // While open, the modal claims the whole screen so underlying content can't be clicked through.

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.isOpen();
    }

    @Override
    public boolean containsMouse(double x, double y) {
        return this.isOpen();
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        // Children (the buttons) still see the click, but it is always consumed, even outside the
        // panel.
        super.onMouseClicked(mouseX, mouseY, buttonIndex);
        return true;
    }

    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        // Scroll is always consumed, so nothing beneath scrolls.
        return true;
    }

    // Rendering

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Everything below reads content, which is null while closed.
        if (!this.isOpen()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();

        // Open-animation progress: eased over OPEN_MS since `openedAtMs`, clamped so later frames rest at 1.
        float elapsed = (Util.m_137550_() - this.openedAtMs) / (float) OPEN_MS;
        float progress = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(elapsed, 0.0F, 1.0F));

        // Full-screen backdrop, drawn before the panel transform; fades in with the panel.
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        // Only the top byte of BACKDROP_ARGB is scaled and the color bits are zero, so the
        // backdrop is black. Example: 0xAA is 170, so at progress 0.5 the alpha is 85.
        int backdropAlpha = Math.round(((BACKDROP_ARGB >>> 24) & 0xFF) * progress);
        renderer.renderColoredQuad(poseStack, backdropAlpha << 24, 0, 0, this.z(), screenWidth, screenHeight);

        // Panel scales up about the screen center and rises a few pixels onto its final spot.
        poseStack.m_85836_();
        // Goes from 0.94 at open to 1 once progress reaches 1.
        float scale = OPEN_START_SCALE + (1.0F - OPEN_START_SCALE) * progress;
        // Translate to the center, scale, then translate back, so the scale pivots on the screen
        // center. The extra 6 * (1 - progress) starts the panel lower and reaches 0 at the end.
        poseStack.m_85837_(screenWidth / 2.0F, screenHeight / 2.0F + OPEN_RISE * (1.0F - progress), 0.0);
        poseStack.m_85841_(scale, scale, 1.0F);
        poseStack.m_85837_(-screenWidth / 2.0F, -screenHeight / 2.0F, 0.0);

        int left = this.panelLeft(screenWidth);
        int top = this.panelTop(screenHeight);
        renderer.render(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, poseStack, left, top, this.z() + 5, this.panelWidth, this.panelHeight);

        // The text column is always 250 wide and centered on the panel's center. For a narrower
        // panel it starts left of the panel, but centered lines stay centered.
        int textLeft = left + (this.panelWidth - PANEL_MAX_TEXT_WIDTH) / 2;
        int textZ = this.z() + 10;
        int y = top + PANEL_PADDING;
        this.title.render(renderer, poseStack, textLeft, y, textZ);
        y += this.title.height() + TITLE_GAP;
        for (Paragraph paragraph : this.paragraphs) {
            paragraph.render(renderer, poseStack, textLeft, y, textZ);
            y += paragraph.height();
        }
        // Advances y whenever a supplier exists, matching the height reserved in open.
        if (this.content.blockedReason() != null) {
            Optional<Component> blocked = this.content.blockedReason().get();
            if (blocked.isPresent()) {
                this.blockedReasonShadow.render(renderer, poseStack, blocked.get().m_6881_().m_130940_(net.minecraft.ChatFormatting.RED), TextWrap.wrap(), TextAlign.CENTER, textLeft, y, textZ, PANEL_MAX_TEXT_WIDTH);
            }
            y += LINE_HEIGHT;
        }
        if (this.footnote != null) {
            // Mirrors footnoteHeight: the divider sits at y and the footnote sits 1 + DIVIDER_GAP
            // below it.
            y += DIVIDER_GAP;
            this.footnote.render(renderer, poseStack, textLeft, y + 1 + DIVIDER_GAP, textZ);
            renderer.renderColoredQuad(poseStack, DIVIDER_ARGB, left + DIVIDER_INSET, y, textZ, this.panelWidth - 2 * DIVIDER_INSET, 1);
        }

        // Draws the buttons inside the pushed transform.
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        poseStack.m_85849_();
    }

    /**
     * The prompt shown by {@link #open}.
     *
     * @param title heading; without its own color it is rendered in the title color, otherwise it keeps its color
     * @param lines body lines, each word-wrapped on its own
     * @param choices prompt options; 1 to 3 choices
     * @param blockedReason re-read each frame; while it reports a reason the first (primary) choice is disabled and the reason is
     *                      rendered in red under the body
     * @param footnote optional centered line separated from the body by a divider
     */
    public record Content(
        Component title,
        List<Component> lines,
        List<Choice> choices,
        @Nullable Supplier<Optional<Component>> blockedReason,
        @Nullable Component footnote
    ) {
        public Content(Component title, List<Component> lines, List<Choice> choices, @Nullable Supplier<Optional<Component>> blockedReason, @Nullable Component footnote) {
            // Only three buttons are pooled, and a prompt with no choice could not be answered
            // from the modal itself.
            if (choices.isEmpty() || choices.size() > MAX_CHOICES) {
                throw new IllegalArgumentException("A confirm modal takes 1 to " + MAX_CHOICES + " choices, got " + choices.size());
            }
            this.title = title;
            this.lines = lines;
            this.choices = choices;
            this.blockedReason = blockedReason;
            this.footnote = footnote;
        }

        /** Convenience for the common confirm/cancel case. */
        public Content(Component title, List<Component> lines, Component confirmLabel, Supplier<Optional<Component>> blockedReason, Runnable onConfirm) {
            // Cancel does nothing of its own; choose closes the modal before running it. The
            // confirm choice comes first, so blockedReason gates it.
            this(title, lines, List.of(Choice.of(confirmLabel, onConfirm).tinted(VaultButtonTint.CONFIRM), Choice.of(new TextComponent("Cancel"), () -> {})), blockedReason, null);
        }
    }

    /**
     * One button of a {@link Content}; the first choice is gated by {@link Content#blockedReason()}.
     *
     * @param label button label
     * @param onClick runs after the modal closes, only if the choice was not disabled
     * @param clickTwice when true the button has to be clicked twice ({@link ClickTwiceButtonElement})
     */
    public record Choice(Component label, Runnable onClick, boolean clickTwice, VaultButtonTint tint) {
        /** Convenience for the common single-click case. */
        public static Choice of(Component label, Runnable onClick) {
            return new Choice(label, onClick, false, VaultButtonTint.NEUTRAL);
        }

        /** Convenience for choices that need a second click to go through. */
        public static Choice clickTwice(Component label, Runnable onClick) {
            return new Choice(label, onClick, true, VaultButtonTint.NEUTRAL);
        }

        public Choice tinted(VaultButtonTint tint) {
            // Records are immutable, so tinting returns a new Choice.
            return new Choice(this.label, this.onClick, this.clickTwice, tint);
        }
    }

    private record Paragraph(Component text, TextBorder.Shadow shadow, List<FormattedCharSequence> wrappedLines) {
        static Paragraph of(Component text) {
            // Empty text yields no lines: it adds no width and is not drawn, but still takes one
            // line of height.
            List<FormattedCharSequence> wrapped = text.getString().isEmpty()
                ? List.of()
                : TextWrap.wrap().process(text, PANEL_MAX_TEXT_WIDTH);
            return new Paragraph(text, TextBorder.shadow(), wrapped);
        }

        int height() {
            // An empty paragraph still reserves one line, so it works as a blank spacer.
            return Math.max(1, this.wrappedLines.size()) * LINE_HEIGHT;
        }

        int widest() {
            Font font = Minecraft.m_91087_().f_91062_;
            // Returns 0 for an empty paragraph, so it never widens the panel.
            return this.wrappedLines.stream().mapToInt(font::m_92724_).max().orElse(0);
        }

        void render(IElementRenderer renderer, PoseStack poseStack, int textLeft, int y, int z) {
            if (!this.wrappedLines.isEmpty()) {
                // Passes the whole text and rewraps it at the same 250 width used in of, so the
                // drawn lines match the measured ones.
                this.shadow.render(renderer, poseStack, this.text, TextWrap.wrap(), TextAlign.CENTER, textLeft, y, z, PANEL_MAX_TEXT_WIDTH);
            }
        }
    }
}

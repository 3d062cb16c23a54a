/*
 * Builds a one-row companion status panel from the companion item stack held by the container. The
 * constructor reads the stack once and lays out every element: a head preview, the styled name, an
 * experience bar and one icon per temporal or relic modifier. Most of those elements read the
 * stack again through suppliers, so their values track changes to it. The hearts row is drawn by
 * hand from two cached counts that m_181908_ refreshes. Key, character and mouse input goes first
 * to an optional skin text field; pressing Enter stores a trimmed skin name on the local stack and
 * sends it to the server.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.EntityModelElement;
import selnenor.vault.client.gui.framework.element.HorizontalNumberedProgressBarElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.TextInputElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.element.VaultLevelBarElement;
import selnenor.vault.container.CompanionContainer;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.item.render.ColorBlender;
import selnenor.vault.network.message.ServerboundCompanionSkinChangeMessage;
import selnenor.vault.util.function.Memo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class CompanionScreen extends AbstractElementContainerScreen<CompanionContainer> {
    /**
     * Panel size in pixels; the background texture, the vignette-free panel area and all element
     * offsets below are measured from its top-left corner.
     */
    private static final int GUI_WIDTH = 370;
    private static final int GUI_HEIGHT = 34;
    private static final int HEAD_SIZE = 20;
    private static final int HEAD_X = 6;
    private static final int HEAD_Y = 6;
    private static final int NAME_X = 32;
    private static final int NAME_Y = 3;
    /**
     * Hearts start at x 45 and step 8 pixels while each heart is 9 wide, so neighbouring hearts
     * overlap by one pixel.
     */
    private static final int HEARTS_X = 45;
    private static final int HEARTS_Y = 13;
    private static final int XP_BAR_X = 45;
    private static final int XP_BAR_Y = 25;
    /**
     * Modifier icons start at x 160 and advance by MODIFIER_SIZE + MODIFIER_SPACING, i.e. 18
     * pixels per icon.
     */
    private static final int MODIFIERS_START_X = 160;
    private static final int MODIFIERS_Y = 8;
    private static final int MODIFIER_SIZE = 16;
    private static final int MODIFIER_SPACING = 2;
    /**
     * Cached heart counts used by renderHearts, set in the constructor and re-read from the stack
     * in m_181908_.
     */
    private int companionHearts;
    private int maxCompanionHearts;

    private TextInputElement<?> skinInput;
    private LabelElement<?> skinLabel;
    private ItemStack companionStack;
    private PetEntity previewPet;

    public CompanionScreen(CompanionContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        // The stack must be assigned before setupHorizontalElements runs, because every element
        // and supplier built there reads it.
        this.companionStack = container.getCompanionStack();
        this.companionHearts = CompanionItem.getCompanionHearts(this.companionStack);
        this.maxCompanionHearts = CompanionItem.getCompanionMaxHearts(this.companionStack);

        this.setGuiSize(Spatials.size(GUI_WIDTH, GUI_HEIGHT));
        this.setupHorizontalElements();
    }

    /**
     * Lazily creates the preview entity and caches it, so every call after the first success
     * returns the same instance. Returns null when no level is loaded; if entity creation yields
     * null nothing is cached and the next call tries again.
     */
    private PetEntity createPetPreview() {
        if (this.previewPet != null) {
            return this.previewPet;
        }

        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }

        PetEntity pet = ModEntities.PET.m_20615_(level);
        if (pet != null) {
            // Copies the companion data from the stack into the entity before display, then
            // freezes it so the preview does not act on its own.
            pet.setCompanionData(this.companionStack);
            pet.freezeForDisplay();
            this.previewPet = pet;
        }
        return pet;
    }

    private void setupHorizontalElements() {
        CompanionSeries series = CompanionItem.getPetSeries(this.companionStack);

        // LEGEND companions get a head element built from the stack; every other series gets a
        // live entity model fed by createPetPreview. Both variants share the cooldown tooltip.
        if (series == CompanionSeries.LEGEND) {
            addElement(new CompanionHeadElement(Spatials.positionXY(HEAD_X, HEAD_Y)
                    .size(HEAD_SIZE, HEAD_SIZE), this.companionStack)
                    .layout(this.translateWorldSpatial())
                    .tooltip(this.getCompanionCooldownTooltip()));
        } else {
            addElement(new EntityModelElement(
                    Spatials.positionXY(HEAD_X, HEAD_Y),
                    Spatials.size(HEAD_SIZE, HEAD_SIZE),
                    this::createPetPreview,
                    new Vector3f(0f, 15f, 0f),
                    0.6f,
                    ScreenTextures.INSET_DARK_GREY_BACKGROUND)
                    .layout(this.translateWorldSpatial())
                    .tooltip(this.getCompanionCooldownTooltip()));
        }

        String companionName = CompanionItem.getPetName(this.companionStack);
        // A missing or blank stored name falls back to a fixed label so the name slot is never
        // empty.
        if (companionName == null || companionName.isEmpty()) {
            companionName = "Companion";
        }

        // The name is styled once here, so its colour is the one the blender gives at construction
        // and does not change while the screen is open.
        addElement(new LabelElement<>(
                        Spatials.positionXY(NAME_X, NAME_Y),
                        getStyledCompanionName(companionName),
                        LabelTextStyle.left().shadowFromTextColor())
                .layout(this.translateWorldSpatial()));

        addElement(new VaultLevelBarElement(
                Spatials.positionXY(XP_BAR_X, XP_BAR_Y),
                () -> (float) CompanionItem.getCompanionXP(this.companionStack) / Math.max(1, CompanionItem.getXPRequiredForNextLevel(this.companionStack)),
                () -> CompanionItem.getCompanionLevel(this.companionStack),
                HorizontalNumberedProgressBarElement.Style.CENTER,
                Spatials.positionXY(-50, 3))
                .layout(this.translateWorldSpatial())
                .tooltip(this.getCompanionLevelTooltip()));

        this.setupHorizontalModifiers();
    }

    /**
     * Places modifier icons left to right: the temporal modifier first, then one icon per distinct
     * relic modifier. Modifiers that are not in the registry or have no icon take no slot.
     */
    private void setupHorizontalModifiers() {
        int currentX = MODIFIERS_START_X;

        // Temporal Modifier
        Optional<ResourceLocation> temporalModifier = CompanionItem.getTemporalModifier(this.companionStack);
        if (temporalModifier.isPresent()) {
            VaultModifier<?> vaultModifier = VaultModifierRegistry.getOpt(temporalModifier.get()).orElse(null);
            if (vaultModifier != null && vaultModifier.getIcon().isPresent()) {
                int durationTicks = CompanionItem.getTemporalDuration(this.companionStack);
                // Integer division truncates, so 90 ticks shows as 4s.
                int durationSeconds = durationTicks / 20;

                addElement(new CompanionModifierElement(
                        Spatials.positionXY(currentX, MODIFIERS_Y).size(MODIFIER_SIZE, MODIFIER_SIZE),
                        vaultModifier.getIcon().get(), 1, true,
                        vaultModifier.getNameComponent().m_6881_().m_7220_(new TextComponent(" (" + durationSeconds + "s)").m_130948_(Style.f_131099_.m_178520_(0xFF666666))),
                        vaultModifier.getDisplayDescription())
                        .layout(this.translateWorldSpatial()));
                // Relic icons start after the temporal icon only when it was drawn: 178 instead of
                // 160.
                currentX += MODIFIER_SIZE + MODIFIER_SPACING;
            }
        }

        // Relic Modifiers
        Map<Integer, Pair<Integer, List<ResourceLocation>>> relics = CompanionItem.getAllRelics(this.companionStack);
        
        // The start is copied to a separate local and the index kept in an AtomicInteger because
        // the lambda below can only capture effectively final variables but must still count
        // placed icons.
        int startX = currentX;
        AtomicInteger modifierIndex = new AtomicInteger(0);
        
        Map<ResourceLocation, Integer> modifierCounts = new HashMap<>();
        // Counts each modifier id across all relics, so an id found in two relics becomes one icon
        // with count 2.
        relics.values().forEach(list -> list.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));
        
        // Iteration order of the HashMap is unspecified, so the left-to-right order of relic icons
        // is not fixed.
        modifierCounts.forEach((id, count) -> {
            VaultModifier<?> modifier = VaultModifierRegistry.getOpt(id).orElse(null);
            if (modifier != null && modifier.getIcon().isPresent()) {
                int xPosition = startX + (modifierIndex.get() * (MODIFIER_SIZE + MODIFIER_SPACING));
                
                addElement(new CompanionModifierElement(
                        Spatials.positionXY(xPosition, MODIFIERS_Y).size(MODIFIER_SIZE, MODIFIER_SIZE),
                        modifier.getIcon().get(), count, false,
                        modifier.getNameComponent(), modifier.getDisplayDescription())
                        .layout(this.translateWorldSpatial()));
                
                // Only drawn icons advance the index, so skipped modifiers leave no gaps: the
                // third drawn icon sits at startX + 2 * 18.
                modifierIndex.incrementAndGet();
            }
        });
    }

    /**
     * Draws maxCompanionHearts slots and overlays a filled heart on the first companionHearts of
     * them; with 3 of 5, slots 0 to 2 are filled and 3 to 4 stay empty. The pose is raised to z
     * 100 and restored afterwards.
     */
    private void renderHearts(PoseStack poseStack) {
        RenderSystem.m_157456_(0, f_93098_);
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 100);

        int heartSize = 9;
        int spacing = 8;
        // Positions are offset by the panel origin fields so the row moves with the panel.
        int x = this.f_97735_ + HEARTS_X;
        int y = this.f_97736_ + HEARTS_Y;

        for (int i = 0; i < maxCompanionHearts; i++) {
            // draw empty heart
            m_93133_(poseStack, x + i * spacing, y, 16, 0, heartSize, heartSize, 256, 256);

            if (i < companionHearts) { // draw filled heart
                m_93133_(poseStack, x + i * spacing, y, 52, 0, heartSize, heartSize, 256, 256);
            }
        }

        poseStack.m_85849_();
    }

    public static MutableComponent getStyledCompanionName(String companionName) {
        MutableComponent name = (new TextComponent(companionName)).m_130940_(ChatFormatting.WHITE);
        // Builds a colour gradient from fixed colour stops at increasing positions; the colour
        // returned depends on the value passed to getColor.
        ColorBlender blender = (new ColorBlender(1.0F)).add(-65536, 0.0F).add(-33024, 1.2F).add(-256, 2.4F).add(-16711936, 3.6F).add(-16776961, 4.8F).add(-11861886, 5.0F).add(-7667457, 6.2F);
        int color = blender.getColor(Minecraft.m_91087_().m_91296_());
        name.m_130948_(Style.f_131099_.m_178520_(color));
        return name;
    }

    @NotNull
    private ITooltipRenderFunction getCompanionCooldownTooltip() {
        // The supplier rebuilds the lines each time it is called, so the cooldown shown reflects
        // the current stack.
        return Tooltips.multi(() -> {
            int base = CompanionItem.getBaseCooldown(this.companionStack);
            int level = CompanionItem.getCompanionLevel(this.companionStack);
            float mult = ModConfigs.COMPANIONS.getCooldownMultiplier();
            // Total cooldown grows by base * multiplier for every level above 1: base 10, level 3
            // and multiplier 0.5 give 10 + round(10 * 0.5 * 2) = 20.
            int total = base + Math.round((float) base * mult * (float) (level - 1));
            int current = CompanionItem.getCurrentCooldown(this.companionStack);

            // The total is scaled by 60 * 20 and the current value by 20 only, so the total is
            // counted in units 60 times larger than the current cooldown.
            Component totalComp = (new TextComponent("Total Cooldown: ")).m_130940_(ChatFormatting.WHITE).m_7220_((new TextComponent(UIHelper.formatTimeString((long) total * 60 * 20))).m_130940_(ChatFormatting.GRAY));
            Component currentComp;
            // Zero or negative remaining cooldown is shown as ready rather than as a time.
            if (current <= 0) {
                currentComp = (new TextComponent("Current Cooldown: ")).m_130940_(ChatFormatting.WHITE).m_7220_((new TextComponent("Ready!")).m_130940_(ChatFormatting.GREEN));
            } else {
                currentComp = (new TextComponent("Current Cooldown: ")).m_130940_(ChatFormatting.WHITE).m_7220_((new TextComponent(UIHelper.formatTimeString((long) current * 20))).m_130940_(ChatFormatting.RED));
            }

            return List.of(currentComp, totalComp);
        });
    }

    @NotNull
    private ITooltipRenderFunction getCompanionLevelTooltip() {
        // Without shift the tooltip shows a fixed heading and hint, memoised since it never
        // changes; with shift the second list is rebuilt per call so XP and level stay current.
        return Tooltips.shift(
                Tooltips.multi(Memo.of(() -> List.of(
                        new TextComponent("Companion Experience"),
                        Tooltips.DEFAULT_HOLD_SHIFT_COMPONENT))),
                Tooltips.multi(() -> List.of(
                        new TextComponent("Companion Experience"),
                        (new TextComponent("Experience: " + CompanionItem.getCompanionXP(this.companionStack) + "/" +
                                CompanionItem.getXPRequiredForNextLevel(this.companionStack)))
                                .m_130940_(ChatFormatting.GRAY),
                        (new TextComponent("Level: " + CompanionItem.getCompanionLevel(this.companionStack))
                                .m_130940_(ChatFormatting.GRAY))
                ))
        );
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Tick the text input for cursor blinking animation
        if (this.skinInput != null) {
            this.skinInput.tickEditBox();
        }
        // Re-reading both counts here keeps the hand-drawn hearts row in step with changes to the
        // stack.
        this.companionHearts = CompanionItem.getCompanionHearts(this.companionStack);
        this.maxCompanionHearts = CompanionItem.getCompanionMaxHearts(this.companionStack);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The key is resolved here so it can be matched against the inventory key binding below.
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);

        // Handle Enter key first (even when field might not be focused)
        if (keyCode == 257) { // GLFW_KEY_ENTER
            // Enter is taken before the text field sees it, so the field never receives Enter, and
            // the event counts as handled even when applySkinChange returns early.
            applySkinChange();
            return true;
        }

        // Let the skin input handle key events if it exists
        if (this.skinInput != null && this.skinInput.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }

        // Allow the input field to consume keys when it's focused (prevents the inventory key from closing screen)
        boolean isTyping = this.skinInput != null && this.skinInput.isFocused();

        // ESC or inventory key to close (only when not typing)
        if (!isTyping && (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key))) {
            // Every path of this method returns true, so no key press falls through to the parent
            // handler.
            this.m_7379_();
            return true;
        }

        // Consume all other key events to prevent them from reaching the game
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // The skin field gets first chance at typed characters; otherwise normal screen handling
        // applies.
        if (this.skinInput != null && this.skinInput.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The skin field gets first chance at clicks, for example to take focus; otherwise the
        // elements handle them.
        if (this.skinInput != null && this.skinInput.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Does nothing without a field or with a name that is blank after trimming. Otherwise the skin
     * name is written to the local stack, the container is given the updated stack, and only the
     * name string is sent to the server.
     */
    private void applySkinChange() {
        if (this.skinInput == null) {
            return;
        }

        String newName = this.skinInput.getInput().trim();
        // Writing the trimmed text back means surrounding spaces vanish from the field even when
        // the name turns out empty.
        this.skinInput.setInput(newName); // Update input to trimmed value
        if (newName.isEmpty()) {
            return;
        }

        // Update client-side stack
        CompanionItem.setSkinName(this.companionStack, newName);
        this.f_97732_.updateCompanionStack(this.companionStack);

        // Notify server to update companion stack
        ModNetwork.CHANNEL.sendToServer(new ServerboundCompanionSkinChangeMessage(newName));
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        // Render background
        this.m_7333_(poseStack);

        // Render GUI background
        poseStack.m_85836_();
        // The panel texture is drawn at z -1 from the panel origin so the elements drawn later sit
        // in front of it.
        poseStack.m_85837_((double) this.f_97735_, (double) this.f_97736_, -1.0D);
        ScreenRenderers.getImmediate().render(ScreenTextures.BACKGROUND_MINION, poseStack, Spatials.positionXY(0, 0).size(GUI_WIDTH, GUI_HEIGHT));
        poseStack.m_85849_();

        // Render vignette
        RenderSystem.m_69478_();
        RenderSystem.m_157456_(0, VaultMod.id("textures/gui/vignette.png"));
        // The vignette covers the whole screen at 10% alpha; the colour is reset to opaque right
        // after so later drawing is not faded.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 0.1F);
        m_93133_(poseStack, 0, 0, 0.0F, 0.0F, this.f_96543_, this.f_96544_, this.f_96543_, this.f_96544_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69461_();

        // Hearts come before the elements and tooltips last, so tooltips stay on top of
        // everything.
        this.renderHearts(poseStack);
        // Render elements
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);

        // Render tooltips
        this.m_7025_(poseStack, mouseX, mouseY);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @NotNull
    @Override
    protected ILayoutStrategy positionGuiSpatial() {
        // The layout strategy takes the position from gui and applies it to world, so elements
        // laid out with translateWorldSpatial follow the panel position.
        return (owner, gui, parent, world) -> world.positionXY(gui);
    }
}

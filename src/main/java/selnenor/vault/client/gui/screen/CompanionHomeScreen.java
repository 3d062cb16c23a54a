/*
 * Builds the client window for a companion container, with item slots, an editable name, hearts, a
 * level bar, a variant picker, an info panel, a release confirmation and a grid of relic modifier
 * icons. The constructor reads the companion stack from the menu and lays out every element once.
 * Per-frame state lives in three ElementAnimator instances and a few open or editing flags, which
 * the anonymous elements' render and isDisabled overrides read on every frame. Each tick rebuilds
 * the modifier grid and advances the animators, and the render overrides draw those icons and
 * their tooltips on top of the element tree. User actions edit the stack locally where needed and
 * send serverbound messages carrying the menu's position for rename, variant change, release and
 * relic removal.
 */
package selnenor.vault.client.gui.screen;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.gui.animation.ElementAnimator;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.EntityModelElement;
import selnenor.vault.client.gui.framework.element.HorizontalNumberedProgressBarElement;
import selnenor.vault.client.gui.framework.element.HorizontalProgressBarElement;
import selnenor.vault.client.gui.framework.element.ItemStackDisplayElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TextInputElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.entity.entity.pet.PetModelType;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionPetManager;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.network.message.ServerboundCompanionReleaseMessage;
import selnenor.vault.network.message.ServerboundCompanionRelicRemoveMessage;
import selnenor.vault.network.message.ServerboundCompanionRenameMessage;
import selnenor.vault.network.message.ServerboundCompanionVariantChangeMessage;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.StringUtils;
import selnenor.vault.util.Tween;
import selnenor.vault.util.function.Memo;
import selnenor.vault.www.Reward;
import selnenor.vault.www.RewardsManager;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Element-based container screen. The anonymous element subclasses built in initialiseElements
 * close over this instance and read its flags, animators and companionStack whenever they render,
 * so changing those fields changes what the elements show without rebuilding them.
 */
public class CompanionHomeScreen extends AbstractElementContainerScreen<CompanionHomeContainer> {
   /**
    * Heart counts are taken once in the constructor and only renderHearts reads these fields. The
    * info panel, the tooltips and the click handlers read the hearts from the stack again each
    * time they run.
    */
   private int companionHearts;
   private int maxCompanionHearts;
   /**
    * The stack taken from the menu. changeVariant and confirmRename write to it in place, and
    * every supplier lambda reads it live, so local edits appear on the next frame.
    */
   private ItemStack companionStack;
   private static final int RELIC_SLOTS = 4;
   private static final int COSMETIC_SLOTS = 3;
   private static final ResourceLocation NAMETAG_ICON = VaultMod.id("textures/gui/nametag_gui.png");
   private int variantIndex;
   /**
    * nameLabel and nameInput cover the same spot near the top-left corner. Exactly one of them is
    * visible at a time; startEditingName, confirmRename and cancelRename switch between them.
    */
   private LabelElement<?> nameLabel;
   private TextInputElement<?> nameInput;
   /**
    * While true, key presses and typed characters are routed to nameInput, clicks outside it
    * confirm the rename, and the nametag icon is neither drawn nor clickable.
    */
   private boolean isEditingName = false;
   /**
    * The name captured when editing starts, with the same "Companion" fallback as the label.
    * confirmRename compares against it to decide whether anything changed, and falls back to it
    * when the input is blank.
    */
   private String originalName;
   /**
    * Drives the sliding variant buttons. Its X frames are -25 at time 0 and 0 at time 20, and it
    * holds the last frame. Buttons are hidden while X is below -24 and accept clicks and show
    * tooltips only when X is exactly 0.
    */
   private final ElementAnimator openVariationsAnimation;
   private static final int RELEASE_PANEL_WIDTH = 110;
   private static final int RELEASE_PANEL_HEIGHT = 95;
   /**
    * X goes from 112 to 0. The release panel and its parts are drawn shifted right by this value:
    * at 112 they sit behind the main window, and at 0 they stand fully out to its left.
    */
   private final ElementAnimator releaseConfirmAnimation;
   /**
    * Gate for the release confirmation. The background, the label and both buttons draw nothing
    * while it is false, and the two buttons report themselves disabled.
    */
   private boolean releaseConfirmOpen;
   private static final int INFO_PANEL_WIDTH = 115;
   private static final int INFO_PANEL_HEIGHT = 58;
   /**
    * Same scheme as the release panel, with X going from 117 to 0 for the info panel placed at x
    * -116.
    */
   private final ElementAnimator infoPanelAnimation;
   /**
    * Toggled by the info button and cleared by the release button. The info panel's render checks
    * this flag first, so closing hides the panel on the next frame even while the reverse
    * animation is still running.
    */
   private boolean infoPanelOpen;
   /**
    * These grid numbers match the literals used in computeModifierGrid: origin (104, 55), five
    * columns, and a 10-pixel icon plus 1 pixel of spacing, which gives an 11-pixel step.
    */
   private static final int MODIFIER_GRID_X = 104;
   private static final int MODIFIER_GRID_Y = 55;
   private static final int MODIFIER_ICON_SIZE = 10;
   private static final int MODIFIER_GRID_SPACING = 1;
   private static final int MODIFIER_GRID_COLUMNS = 5;

   /**
    * Order matters here. The three animators and modifierGridEntries must be assigned before
    * initialiseElements runs, because the elements it adds read the animators and its
    * computeModifierGrid call clears the list.
    */
   public CompanionHomeScreen(CompanionHomeContainer menu, Inventory inv, Component title) {
      super(menu, inv, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      // Two X frames, at 0.0 with -25 and at 20.0 with 0, both eased in and out quadratically.
      this.openVariationsAnimation = new ElementAnimator(false, ElementAnimator.Playback.HOLD_ON_LAST_FRAME)
         .addFrame(ElementAnimator.Property.X, 0.0F, -25.0F, Tween.EASE_INOUT_QUADRATIC)
         .addFrame(ElementAnimator.Property.X, 20.0F, 0.0F, Tween.EASE_INOUT_QUADRATIC);
      this.releaseConfirmAnimation = new ElementAnimator(false, ElementAnimator.Playback.HOLD_ON_LAST_FRAME)
         .addFrame(ElementAnimator.Property.X, 0.0F, 112.0F, Tween.EASE_INOUT_QUADRATIC)
         .addFrame(ElementAnimator.Property.X, 10.0F, 0.0F, Tween.EASE_INOUT_QUADRATIC);
      this.releaseConfirmOpen = false;
      this.infoPanelAnimation = new ElementAnimator(false, ElementAnimator.Playback.HOLD_ON_LAST_FRAME)
         .addFrame(ElementAnimator.Property.X, 0.0F, 117.0F, Tween.EASE_INOUT_QUADRATIC)
         .addFrame(ElementAnimator.Property.X, 10.0F, 0.0F, Tween.EASE_INOUT_QUADRATIC);
      this.infoPanelOpen = false;
      // Must be non-null before initialiseElements, whose call to computeModifierGrid clears this
      // list.
      this.modifierGridEntries = new ArrayList<>();
      this.companionChallengeEntry = null;
      // A 176 by 195 window. The variant buttons start at this width plus 1, and the side buttons
      // and panels use negative x values to sit left of it.
      this.setGuiSize(Spatials.size(176, 195));
      // The stack is captured here. The heart fields below are fixed for the life of the screen,
      // while the lambdas keep reading the stack.
      this.companionStack = menu.getCompanionStack();
      this.companionHearts = CompanionItem.getCompanionHearts(this.companionStack);
      this.maxCompanionHearts = CompanionItem.getCompanionMaxHearts(this.companionStack);
      this.addElement(
         new NineSliceElement(Spatials.positionXY(0, 0).size(this.getGuiSpatial()), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout(this.translateWorldSpatial())
      );
      // Places the inventory title 11 pixels above the f_40221_ of the slot returned by
      // m_38853_(8), using the same text style as the companion name.
      this.addElement(
         new LabelElement(
               Spatials.positionXYZ(7, menu.m_38853_(8).f_40221_ - 11, 2),
               inv.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(-12632257)),
               LabelTextStyle.defaultStyle().left()
            )
            .layout(this.translateWorldSpatial())
      );
      // The slot background is picked per slot on each draw, so a slot switches from its disabled
      // texture to the normal one as soon as isUnlocked turns true.
      this.addElement(
         new SlotsElement(Spatials.zero(), menu.f_38839_, slot -> {
            // Each locked slot kind (relic, trail, ancient relic) gets its own disabled texture.
            // Unlocked slots and all other slots use the inset background.
            if (slot instanceof CompanionHomeContainer.RelicSlot relic && !relic.isUnlocked()) {
               return ScreenTextures.ITEM_SLOT_COMPANION_SLOT_DISABLED;
            } else if (slot instanceof CompanionHomeContainer.TrailSlot trail && !trail.isUnlocked()) {
               return ScreenTextures.ITEM_SLOT_RELIC_SLOT_DISABLED;
            } else {
               return slot instanceof CompanionHomeContainer.AncientRelicSlot ancient && !ancient.isUnlocked()
                  ? ScreenTextures.ITEM_SLOT_ANCIENT_RELIC_DISABLED
                  : ScreenTextures.INSET_ITEM_SLOT_BACKGROUND;
            }
         }).layout(this.translateWorldSpatial())
      );
      this.initialiseElements();
   }

   /**
    * Adds every element once, during construction. The variant buttons, info panel and release
    * panel are anonymous subclasses whose render and isDisabled overrides read the animators and
    * flags each frame. Their negative z values place the side panels behind the main window, and
    * the side buttons at z 998 to 1000 stay on top.
    */
   private void initialiseElements() {
      CompanionSeries series = CompanionItem.getPetSeries(this.companionStack);
      // modelType is null when PetHelper has no model for the stored type. In that case the code
      // falls back to the fixed legend variant list further down, or shows no variant buttons at
      // all.
      PetModelType modelType = PetHelper.getModel(CompanionItem.getPetType(this.companionStack)).orElse(null);
      String companionName = CompanionItem.getPetName(this.companionStack);
      // A missing or empty stored name is shown as "Companion". startEditingName uses the same
      // fallback.
      if (companionName == null || companionName.isEmpty()) {
         companionName = "Companion";
      }

      this.addElement(
         this.nameLabel = (LabelElement)new LabelElement(
               Spatials.positionXYZ(17, 7, 1),
               new TextComponent(companionName).m_130948_(Style.f_131099_.m_178520_(-12632257)),
               LabelTextStyle.left()
            )
            .layout(this.translateWorldSpatial())
      );
      // Hidden until editing starts and capped at 32 characters. Its position and size (17, 5, 100
      // by 12) are repeated in isMouseOverNameInput for hit testing.
      this.nameInput = new TextInputElement<>(Spatials.positionXYZ(17, 5, 10).size(100, 12), Minecraft.m_91087_().f_91062_);
      this.nameInput.setMaxLength(32);
      this.nameInput.setVisible(false);
      this.addElement(this.nameInput.layout(this.translateWorldSpatial()));
      // Receives getCachedCompanion as a supplier, so the preview entity is fetched through the
      // static cache each time rather than held by this screen.
      this.addElement(
         new EntityModelElement(
               Spatials.positionXY(25, 18), Spatials.size(54, 72), this::getCachedCompanion, Spatials.positionXY(0, -10), 1.0F
            )
            .layout(this.translateWorldSpatial())
      );
      // Hearts start at x 27 and step by 9. For example, with 3 max hearts and 2 current hearts,
      // icons go at 27, 36 and 45, and the first two are full.
      int x = 27;

      // The counts are read when the elements are built, so these heart icons do not change while
      // the screen stays open.
      for (int i = 0; i < CompanionItem.getCompanionMaxHearts(this.companionStack); i++) {
         boolean isFull = i < CompanionItem.getCompanionHearts(this.companionStack);
         this.addElement(
            new TextureAtlasElement(Spatials.positionXYZ(x, 20, 5), isFull ? ScreenTextures.FULL_HEART : ScreenTextures.EMPTY_HEART)
               .layout(this.translateWorldSpatial())
         );
         x += 9;
      }

      // The fill is XP divided by at least 1. For example, 30 of 120 XP gives 0.25, and a required
      // value of 0 divides by 1 instead of by zero. The number drawn on the bar is the level.
      this.addElement(
         new HorizontalNumberedProgressBarElement(
               Spatials.positionXYZ(31, 80, 300),
               ScreenTextures.COMPANION_HOME_XP_BAR,
               ScreenTextures.COMPANION_HOME_XP_BAR_PROGRESS,
               () -> (float)CompanionItem.getCompanionXP(this.companionStack) / Math.max(1, CompanionItem.getXPRequiredForNextLevel(this.companionStack)),
               HorizontalProgressBarElement.Direction.LEFT_TO_RIGHT,
               () -> CompanionItem.getCompanionLevel(this.companionStack),
               String::valueOf,
               TextColor.m_131266_(16772397),
               LabelTextStyle.border4(TextColor.m_131266_(4658443)),
               HorizontalNumberedProgressBarElement.Style.CENTER,
               Spatials.positionY(4).positionZ(5)
            )
            .layout(this.translateWorldSpatial())
            .tooltip(this.getCompanionLevelTooltip())
      );
      // The variant toggle sits 16 pixels in from the right edge with z 1000, so it stays above
      // the variant buttons that slide out beside it.
      this.addElement(
         new ButtonElement(
               Spatials.positionXYZ(this.getGuiSpatial().width() - 16, 5, 1000),
               ScreenTextures.CYCLE_BUTTONS,
               () -> {
                  // Once a run has finished, the direction flips and the animation starts again,
                  // so clicks alternate between opening and closing. While a run is still going,
                  // start is called without changing direction.
                  if (this.openVariationsAnimation.isFinished()) {
                     this.openVariationsAnimation.backwards(!this.openVariationsAnimation.isBackwards()).start();
                  } else {
                     this.openVariationsAnimation.start();
                  }

                  Minecraft.m_91087_()
                     .m_91106_()
                     .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
               }
            )
            .layout(this.translateWorldSpatial())
            .tooltip(Tooltips.single(() -> new TextComponent("Change Variant")))
      );
      // The large icon appears only when the stack has a temporal modifier id that resolves in the
      // registry and that modifier has an icon. The tooltip lambda reads the duration again each
      // time it is shown.
      if (CompanionItem.getTemporalModifier(this.companionStack).isPresent()) {
         Optional<VaultModifier<?>> modifierOptional = VaultModifierRegistry.getOpt(CompanionItem.getTemporalModifier(this.companionStack).get());
         if (modifierOptional.isPresent() && modifierOptional.get().getIcon().isPresent()) {
            this.addElement(
               new TextureAtlasElement(
                     Spatials.positionXYZ(116, 20, 5),
                     Spatials.size(32, 32),
                     TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, modifierOptional.get().getIcon().get())
                  )
                  .scale(2.0F, 2.0F)
                  .tooltip(
                     Tooltips.multi(
                        () -> List.of(
                           new TextComponent(modifierOptional.get().getDisplayName()).m_130948_(Style.f_131099_.m_131148_(modifierOptional.get().getDisplayTextColor())),
                           new TextComponent("Duration: " + UIHelper.formatTimeString(CompanionItem.getTemporalDuration(this.companionStack)))
                        )
                     )
                  )
                  .layout(this.translateWorldSpatial())
            );
         }
      }

      // Fills the grid once here so the icons can draw before the first tick. m_181908_ rebuilds
      // it again on every tick.
      this.computeModifierGrid(this.companionStack);
      // The info and release buttons sit at x -20, just outside the window's left edge, at y 1 and
      // y 21.
      int infoBtnX = -20;
      int infoBtnY = 1;
      this.addElement(
         new ButtonElement(Spatials.positionXYZ(infoBtnX, infoBtnY, 998), ScreenTextures.BUTTON_EMPTY_16_TEXTURES, () -> {
               this.infoPanelOpen = !this.infoPanelOpen;
               this.infoPanelAnimation.backwards(!this.infoPanelOpen).start();
               this.releaseConfirmOpen = false;
               Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            })
            .layout(this.translateWorldSpatial())
            .tooltip(Tooltips.single(() -> new TextComponent("Companion Info")))
      );
      this.addElement(
         new TextureAtlasElement(
               Spatials.positionXYZ(infoBtnX + 1, infoBtnY + 1, 999),
               Spatials.size(16, 16),
               TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/info_button"))
            )
            .layout(this.translateWorldSpatial())
      );
      // The panel spans x -116 to -1. When offset by the hide threshold of 116 it reaches 0 to
      // 115, which is behind the main window.
      int infoPanelX = -116;
      int infoPanelY = 40;
      float infoHideThreshold = 116.0F;
      NineSliceElement infoPanel = (NineSliceElement)new NineSliceElement(
            Spatials.positionXYZ(infoPanelX, infoPanelY, -10).size(115, 58), ScreenTextures.DEFAULT_WINDOW_BACKGROUND
         ) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
               if (CompanionHomeScreen.this.infoPanelOpen) {
                  float animX = CompanionHomeScreen.this.infoPanelAnimation.get(ElementAnimator.Property.X);
                  // Nothing is drawn at the fully closed offset or beyond it. For example, at
                  // animX 58 the panel is drawn from x -58.
                  if (!(animX >= infoHideThreshold)) {
                     poseStack.m_85836_();
                     poseStack.m_85837_((double)animX, 0.0, 0.0);
                     super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                     // The text is pushed 9 units back along z after the background draws. The
                     // single pop at the end undoes both this translation and the slide offset.
                     poseStack.m_85837_(0.0, 0.0, -9.0);
                     Font font = Minecraft.m_91087_().f_91062_;
                     int textColor = 4144959;
                     // The text lines are anchored 6 pixels inside the panel's world position and
                     // spaced 12 pixels apart, for four rows: runs, age, status and cooldown.
                     int tx = this.worldSpatial.x() + 6;
                     int ty = this.worldSpatial.y() + 6;
                     int lineHeight = 12;
                     font.m_92883_(poseStack, CompanionItem.getVaultRuns(CompanionHomeScreen.this.companionStack) + " Vault Runs", tx, ty, textColor);
                     // Counts calendar days from the stored hatch date to today.
                     long days = 0L;

                     try {
                        LocalDate date = LocalDate.parse(CompanionItem.getHatchedDate(CompanionHomeScreen.this.companionStack));
                        days = ChronoUnit.DAYS.between(date, LocalDate.now());
                     } catch (Exception e) {
                        // a missing or unparsable hatch date shows as 0 days
                     }

                     font.m_92883_(poseStack, days + " Days Old", tx, ty + lineHeight, textColor);
                     int cooldown = CompanionItem.getCurrentCooldown(CompanionHomeScreen.this.companionStack);
                     // Zero hearts takes priority over any remaining cooldown, so a retired
                     // companion never shows as resting.
                     if (CompanionItem.getCompanionHearts(CompanionHomeScreen.this.companionStack) <= 0) {
                        font.m_92883_(poseStack, "Retired", tx, ty + lineHeight * 2, 11141120);
                     } else if (cooldown > 0) {
                        // The cooldown is cast to long before it is multiplied by 20, so the
                        // product is computed in 64 bits.
                        font.m_92883_(poseStack, "Resting " + UIHelper.formatTimeString((long)cooldown * 20L), tx, ty + lineHeight * 2, 11141120);
                     } else {
                        font.m_92883_(poseStack, "Ready", tx, ty + lineHeight * 2, 5614165);
                     }

                     int level = CompanionItem.getCompanionLevel(CompanionHomeScreen.this.companionStack);
                     float multiplier = ModConfigs.COMPANIONS.getCooldownMultiplier();
                     int base = CompanionItem.getBaseCooldown(CompanionHomeScreen.this.companionStack);
                     // Cooldown grows by base times the multiplier for each level above 1. For
                     // example, base 10, multiplier 0.5 and level 3 give 10 + round(10 * 0.5 * 2)
                     // = 20, and level 1 gives just the base.
                     int totalCooldown = base + Math.round(base * multiplier * (float)(level - 1));
                     font.m_92883_(poseStack, totalCooldown + " Minutes Cooldown", tx, ty + lineHeight * 3, textColor);
                     poseStack.m_85849_();
                  }
               }
            }
         }
         .layout(this.translateWorldSpatial());
      this.addElement(infoPanel);
      // Lays out one button and one item icon per variant, nine to a column, to the right of the
      // window.
      if (modelType != null) {
         int maxPerColumn = 9;
         // The variant list is requested with the local player's m_142081_ value, so different
         // players can get different lists.
         List<PetHelper.PetVariant> variants = modelType.getVariants(Minecraft.m_91087_().f_91074_.m_142081_());

         for (int i = 0; i < variants.size(); i++) {
            PetHelper.PetVariant variant = variants.get(i);
            int finalI = i;
            // For example, with 9 per column, i = 10 gives column 1 and row 1, so the button sits
            // at x 176 + 1 + 20 = 197 and y 5 + 20 = 25.
            int column = i / maxPerColumn;
            int row = i % maxPerColumn;
            int xPos = this.getGuiSpatial().width() + 1 + column * 20;
            int yPos = 5 + row * 20;
            this.addElement(
                  new NineSliceButtonElement(
                     Spatials.positionXYZ(xPos, yPos, -1000).size(18, 18), ScreenTextures.BUTTON_EMPTY_GRAY_TEXTURES, () -> this.changeVariant(variant.type())
                  ) {
                     public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                        // Each button reads the animator with its own argument of finalI * 3 (0,
                        // 3, 6, and so on). The same value is read in render, isDisabled and
                        // renderTooltip, so all three agree.
                        float x = CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3);
                        // The button is skipped while it is still near its start position of -25,
                        // which hides it when the picker is closed.
                        if (!(x < -24.0F)) {
                           poseStack.m_85836_();
                           poseStack.m_85837_(
                              (double)x, (double)CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.Y, finalI * 3), 0.0
                           );
                           super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                           poseStack.m_85849_();
                        }
                     }

                     @Override
                     public boolean isDisabled() {
                        // A button is disabled while it is still moving, when it matches the
                        // current type (ignoring case), when it needs a reward model the player
                        // lacks, when it needs an unlock that has not been discovered, or when
                        // isPatreonLocked returns true for this player.
                        return super.isDisabled()
                           || CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3) != 0.0F
                           || variant.type().equalsIgnoreCase(CompanionItem.getPetType(CompanionHomeScreen.this.companionStack))
                           || variant.requiresRewards()
                              && !RewardsManager.getInstance()
                                 .getRewardData(Minecraft.m_91087_().f_91074_.m_142081_())
                                 .hasModel(Reward.ArmorPiece.COMPANION, VaultMod.id(variant.type()))
                           || variant.requiresUnlock() && !ClientDiscoveredEntriesData.CompanionVariants.isUnlocked(variant.type())
                           || variant.isPatreonLocked(Minecraft.m_91087_().f_91074_.m_142081_());
                     }

                     @Override
                     public boolean renderTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY) {
                        // No tooltip is shown unless the button is fully in place, which matches
                        // the isDisabled check.
                        return CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3) != 0.0F
                           ? false
                           : super.renderTooltip(tooltipRenderer, poseStack, mouseX, mouseY);
                     }
                  }.layout(this.translateWorldSpatial()).tooltip(Tooltips.multi(() -> variantTooltip(variant)))
               );
            // The variant's display item is drawn one pixel inside its button and moved by the
            // same animator values, so the two slide together.
            this.addElement(
               new ItemStackDisplayElement(Spatials.positionXYZ(xPos + 1, yPos + 1, -900), variant.displayItem()) {
                  public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                     float x = CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3);
                     if (!(x < -24.0F)) {
                        poseStack.m_85836_();
                        poseStack.m_85837_(
                           (double)x, (double)CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.Y, finalI * 3), 0.0
                        );
                        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                        poseStack.m_85849_();
                     }
                  }
               }.setUsePrevPose(true).layout(this.translateWorldSpatial())
            );
         }
      } else if (series.equals(CompanionSeries.LEGEND)) {
         // Legend companions without a model get four fixed variants in a single column. For i in
         // 0 to 3 the switch never reaches its default.
         for (int i = 0; i < 4; i++) {
            String variant = switch (i) {
               case 0 -> "eternal";
               case 1 -> "giant";
               case 2 -> "minion";
               case 3 -> "antlion";
               default -> null;
            };
            int finalI = i;
            int yPos = 5 + i * 20;
            this.addElement(
               new NineSliceButtonElement(
                     Spatials.positionXYZ(this.getGuiSpatial().width() + 1, yPos, -1000).size(18, 18),
                     ScreenTextures.BUTTON_EMPTY_GRAY_TEXTURES,
                     () -> this.changeVariant(variant)
                  ) {
                     public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                        float x = CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3);
                        if (!(x < -24.0F)) {
                           poseStack.m_85836_();
                           poseStack.m_85837_(
                              (double)x, (double)CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.Y, finalI * 3), 0.0
                           );
                           super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                           poseStack.m_85849_();
                        }
                     }

                     @Override
                     public boolean isDisabled() {
                        return super.isDisabled()
                           || CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3) != 0.0F
                           || variant.equalsIgnoreCase(CompanionItem.getPetType(CompanionHomeScreen.this.companionStack));
                     }

                     @Override
                     public boolean renderTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY) {
                        return CompanionHomeScreen.this.openVariationsAnimation.get(ElementAnimator.Property.X, finalI * 3) != 0.0F
                           ? false
                           : super.renderTooltip(tooltipRenderer, poseStack, mouseX, mouseY);
                     }
                  }
                  .label(() -> new TextComponent(variant.substring(0, 1).toUpperCase()))
                  .layout(this.translateWorldSpatial())
                  .tooltip(Tooltips.single(() -> new TextComponent(StringUtils.convertToTitleCase(variant))))
            );
         }
      }

      // The release panel spans x -111 to -1 and y 40 to 135. Inside it, the label sits at (-106,
      // 45), and the 98-pixel buttons sit at x -105, with Confirm at y 95 and Cancel at y 113.
      int panelX = -111;
      int panelY = 40;
      int releaseBtnX = -20;
      int releaseBtnY = 21;
      // Toggles the confirmation and animates it in or out. It also clears infoPanelOpen, so only
      // one side panel shows at a time.
      this.addElement(
         new ButtonElement(Spatials.positionXYZ(releaseBtnX, releaseBtnY, 998), ScreenTextures.BUTTON_EMPTY_16_TEXTURES, () -> {
               this.releaseConfirmOpen = !this.releaseConfirmOpen;
               this.releaseConfirmAnimation.backwards(!this.releaseConfirmOpen).start();
               this.infoPanelOpen = false;
               Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            })
            .layout(this.translateWorldSpatial())
            .tooltip(Tooltips.single(() -> new TextComponent("Release Companion")))
      );
      this.addElement(
         new TextureAtlasElement(Spatials.positionXYZ(releaseBtnX + 1, releaseBtnY + 1, 999), ScreenTextures.ICON_COMPANION_RELEASE).layout(this.translateWorldSpatial())
      );
      // Equal to the panel's distance from the window edge. At this offset or more the panel would
      // be hidden behind the window anyway, so it is skipped.
      float hideThreshold = 111.0F;
      NineSliceElement releasePanelBackground = (NineSliceElement)new NineSliceElement(
            Spatials.positionXYZ(panelX, panelY, -10).size(110, 95), ScreenTextures.DEFAULT_WINDOW_BACKGROUND
         ) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
               // The background, the label and both buttons are separate elements, so each one
               // repeats this flag-and-offset check and applies the same slide translation.
               if (CompanionHomeScreen.this.releaseConfirmOpen) {
                  float animX = CompanionHomeScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                  if (!(animX >= hideThreshold)) {
                     poseStack.m_85836_();
                     poseStack.m_85837_((double)animX, 0.0, 0.0);
                     super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                     poseStack.m_85849_();
                  }
               }
            }
         }
         .layout(this.translateWorldSpatial());
      this.addElement(releasePanelBackground);
      LabelElement releaseLabel = (LabelElement)new LabelElement(
            Spatials.positionXYZ(panelX + 5, panelY + 5, -9),
            Spatials.size(100, 50),
            new TextComponent("Releasing will destroy all relics and trails stored inside.").m_130948_(Style.f_131099_.m_178520_(-12632257)),
            LabelTextStyle.wrap().left()
         ) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
               if (CompanionHomeScreen.this.releaseConfirmOpen) {
                  float animX = CompanionHomeScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                  if (!(animX >= hideThreshold)) {
                     poseStack.m_85836_();
                     poseStack.m_85837_((double)animX, 0.0, 0.0);
                     super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                     poseStack.m_85849_();
                  }
               }
            }
         }
         .layout(this.translateWorldSpatial());
      this.addElement(releaseLabel);
      int buttonWidth = 98;
      int buttonX = panelX + 6;
      int confirmBtnY = panelY + 55;
      int cancelBtnY = confirmBtnY + 18;
      this.addElement(
         new NineSliceButtonElement(
               Spatials.positionXYZ(buttonX, confirmBtnY, -9).size(buttonWidth, 14),
               ScreenTextures.BUTTON_EMPTY_RED_TEXTURES,
               () -> {
                  // Only a message is sent. The stack is not changed here, and clearing the flag
                  // hides the panel on the next frame without running the reverse animation.
                  ModNetwork.sendToServer(new ServerboundCompanionReleaseMessage(this.f_97732_.getPos()));
                  this.releaseConfirmOpen = false;
               }
            ) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
               if (CompanionHomeScreen.this.releaseConfirmOpen) {
                  float animX = CompanionHomeScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                  if (!(animX >= hideThreshold)) {
                     poseStack.m_85836_();
                     poseStack.m_85837_((double)animX, 0.0, 0.0);
                     super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                     poseStack.m_85849_();
                  }
               }
            }

            @Override
            public boolean isDisabled() {
               // Clicks are refused until the panel is open and has finished sliding out.
               return !CompanionHomeScreen.this.releaseConfirmOpen || CompanionHomeScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X) != 0.0F;
            }
         }
         .label(() -> new TextComponent("Confirm").m_130940_(ChatFormatting.WHITE))
         .layout(this.translateWorldSpatial())
      );
      this.addElement(
         new NineSliceButtonElement(Spatials.positionXYZ(buttonX, cancelBtnY, -9).size(buttonWidth, 14), ScreenTextures.BUTTON_EMPTY_GRAY_TEXTURES, () -> {
               // Unlike Confirm, Cancel also runs the animation backwards and plays the click
               // sound.
               this.releaseConfirmOpen = false;
               this.releaseConfirmAnimation.backwards(true).start();
               Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            })
            {
               @Override
               public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                  if (CompanionHomeScreen.this.releaseConfirmOpen) {
                     float animX = CompanionHomeScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                     if (!(animX >= hideThreshold)) {
                        poseStack.m_85836_();
                        poseStack.m_85837_((double)animX, 0.0, 0.0);
                        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                        poseStack.m_85849_();
                     }
                  }
               }

               @Override
               public boolean isDisabled() {
                  return !CompanionHomeScreen.this.releaseConfirmOpen || CompanionHomeScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X) != 0.0F;
               }
            }
            .label(() -> new TextComponent("Cancel"))
            .layout(this.translateWorldSpatial())
      );
   }

   /**
    * Rebuilds both the grid list and the separate challenge entry from the stack's relics. It runs
    * on every tick, so changes to the relic slots show up within one tick.
    */
   private void computeModifierGrid(ItemStack companionStack) {
      this.modifierGridEntries.clear();
      this.companionChallengeEntry = null;
      // An empty or non-companion stack leaves the list empty and the challenge entry null.
      if (!companionStack.m_41619_() && companionStack.m_41720_() instanceof CompanionItem) {
         Map<ResourceLocation, Integer> modifierCounts = new LinkedHashMap<>();
         int relicSlotCount = CompanionItem.getRelicSlots(companionStack);

         // Reads only as many relic slots as the stack reports, then adds the ancient relic. Every
         // modifier id found in them counts once per appearance.
         for (int slot = 0; slot < relicSlotCount; slot++) {
            // Each relic's second value is a list of modifier ids. merge adds 1 per occurrence, so
            // an id found in two relics ends up with a count of 2.
            CompanionItem.getRelic(companionStack, slot)
               .ifPresent(pair -> ((List)pair.getSecond()).forEach((Consumer<ResourceLocation>)id -> modifierCounts.merge(id, 1, Integer::sum)));
         }

         CompanionItem.getAncientRelic(companionStack)
            .ifPresent(pair -> ((List)pair.getSecond()).forEach((Consumer<ResourceLocation>)id -> modifierCounts.merge(id, 1, Integer::sum)));
         // An 11-pixel step: a 10-pixel icon plus 1 pixel of spacing.
         int cellSize = 11;
         int index = 0;

         for (Map.Entry<ResourceLocation, Integer> entry : modifierCounts.entrySet()) {
            Optional<VaultModifier<?>> modOpt = VaultModifierRegistry.getOpt(entry.getKey());
            // Ids missing from the registry, or modifiers without an icon, are dropped and take no
            // cell.
            if (!modOpt.isEmpty() && !modOpt.get().getIcon().isEmpty()) {
               // the companion challenge modifier gets its own icon instead of a grid cell
               if (entry.getKey().equals(COMPANION_CHALLENGE_ID)) {
                  this.companionChallengeEntry = new CompanionHomeScreen.ModifierGridEntry(
                     TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, modOpt.get().getIcon().get()), modOpt.get(), entry.getValue(), 0, 0
                  );
               } else {
                  // For example, index 7 gives column 2 and row 1, so the cell sits at (104 + 22,
                  // 55 + 11) = (126, 66), relative to the window's top-left corner.
                  int col = index % 5;
                  int row = index / 5;
                  this.modifierGridEntries
                     .add(
                        new CompanionHomeScreen.ModifierGridEntry(
                           TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, modOpt.get().getIcon().get()),
                           modOpt.get(),
                           entry.getValue(),
                           104 + col * cellSize,
                           55 + row * cellSize
                        )
                     );
                  // Only placed entries advance the index, so dropped or challenge ids leave no
                  // gaps. Entries follow the map's insertion order, which is the order in which
                  // ids are first seen.
                  index++;
               }
            }
         }
      }
   }

   /**
    * Draws the challenge icon at (27, 30) and the grid icons at their stored offsets, each one
    * scaled down. A count label is drawn only when a modifier appears more than once.
    */
   private void renderModifierIcons(PoseStack poseStack) {
      Font font = Minecraft.m_91087_().f_91062_;
      if (this.companionChallengeEntry != null) {
         // Scale used for the challenge icon, which is hit-tested as a 9-pixel square in
         // renderModifierTooltips.
         float challengeScale = 0.5625F;
         poseStack.m_85836_();
         poseStack.m_85837_(this.f_97735_ + 27, this.f_97736_ + 30, 5.0);
         poseStack.m_85841_(challengeScale, challengeScale, 1.0F);
         this.companionChallengeEntry.icon.blit(poseStack, 0, 0, 0);
         poseStack.m_85849_();
         if (this.companionChallengeEntry.count > 1) {
            String countText = "x" + this.companionChallengeEntry.count;
            int textWidth = font.m_92895_(countText);
            poseStack.m_85836_();
            // The count is anchored at the bottom-right corner of the 9-pixel challenge box, at z
            // 200 so it draws above the icon.
            poseStack.m_85837_(this.f_97735_ + 27 + 9, this.f_97736_ + 30 + 9, 200.0);
            poseStack.m_85841_(0.5F, 0.5F, 1.0F);
            Objects.requireNonNull(font);
            // Drawn from -textWidth at half scale, so the text's right edge ends on the anchor.
            // The -9 offset lifts it 4.5 screen pixels.
            font.m_92750_(poseStack, countText, (float)(-textWidth), (float)(-9), 16777215);
            poseStack.m_85849_();
         }
      }

      if (!this.modifierGridEntries.isEmpty()) {
         // Scale used for the grid icons, which are hit-tested as 10-pixel squares.
         float iconScale = 0.625F;

         for (CompanionHomeScreen.ModifierGridEntry entry : this.modifierGridEntries) {
            poseStack.m_85836_();
            poseStack.m_85837_(this.f_97735_ + entry.gridX, this.f_97736_ + entry.gridY, 5.0);
            poseStack.m_85841_(iconScale, iconScale, 1.0F);
            entry.icon.blit(poseStack, 0, 0, 0);
            poseStack.m_85849_();
            if (entry.count > 1) {
               String countText = "x" + entry.count;
               int textWidth = font.m_92895_(countText);
               poseStack.m_85836_();
               // The count is anchored at the icon's bottom-right corner (+10, +10) and
               // right-aligned in the same way as the challenge count.
               poseStack.m_85837_(this.f_97735_ + entry.gridX + 10, this.f_97736_ + entry.gridY + 10, 200.0);
               poseStack.m_85841_(0.5F, 0.5F, 1.0F);
               Objects.requireNonNull(font);
               font.m_92750_(poseStack, countText, (float)(-textWidth), (float)(-9), 16777215);
               poseStack.m_85849_();
            }
         }
      }
   }

   /**
    * The challenge box is tested first and returns as soon as it matches. Otherwise the first grid
    * cell under the mouse shows its modifier name, coloured with the modifier's display colour.
    */
   private void renderModifierTooltips(PoseStack poseStack, int mouseX, int mouseY) {
      if (this.companionChallengeEntry != null) {
         int absX = this.f_97735_ + 27;
         int absY = this.f_97736_ + 30;
         if (mouseX >= absX && mouseX < absX + 9 && mouseY >= absY && mouseY < absY + 9) {
            this.m_96602_(
               poseStack,
               new TextComponent(this.companionChallengeEntry.modifier.getDisplayName())
                  .m_130948_(Style.f_131099_.m_131148_(this.companionChallengeEntry.modifier.getDisplayTextColor())),
               mouseX,
               mouseY
            );
            return;
         }
      }

      for (CompanionHomeScreen.ModifierGridEntry entry : this.modifierGridEntries) {
         int absX = this.f_97735_ + entry.gridX;
         int absY = this.f_97736_ + entry.gridY;
         // A 10-pixel hit box inside the 11-pixel step, so the 1-pixel gaps between cells show no
         // tooltip.
         if (mouseX >= absX && mouseX < absX + 10 && mouseY >= absY && mouseY < absY + 10) {
            this.m_96602_(
               poseStack,
               new TextComponent(entry.modifier.getDisplayName()).m_130948_(Style.f_131099_.m_131148_(entry.modifier.getDisplayTextColor())),
               mouseX,
               mouseY
            );
            break;
         }
      }
   }

   /**
    * Calls the superclass first, so the modifier icons are drawn after the slot items.
    */
   protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
      this.renderModifierIcons(poseStack);
   }

   /**
    * Static, so it is shared by every instance of this screen. It is keyed only by the pet type
    * string, holds at most 10 entities, and drops an entry two minutes after it was last read.
    */
   private static final Cache<String, LivingEntity> CACHED_COMPANIONS = CacheBuilder.newBuilder()
      .maximumSize(10L)
      .expireAfterAccess(2L, TimeUnit.MINUTES)
      .build();
   /**
    * Holds the companion challenge modifier when a relic carries it. It is reset to null at the
    * start of every computeModifierGrid call.
    */
   private CompanionHomeScreen.ModifierGridEntry companionChallengeEntry;
   private static final ResourceLocation COMPANION_CHALLENGE_ID = VaultMod.id("companion_challenge");
   private static final int CHALLENGE_ICON_SIZE = 9;
   private static final int CHALLENGE_ICON_X = 27;
   private static final int CHALLENGE_ICON_Y = 30;
   private final List<CompanionHomeScreen.ModifierGridEntry> modifierGridEntries;

   /**
    * Returns the preview entity for the stack's pet type, building and caching it on a miss. It
    * returns null when the stack has no type, no client level is loaded, or entity creation fails.
    */
   private LivingEntity getCachedCompanion() {
      String petType = CompanionItem.getPetType(this.companionStack);
      if (petType == null) {
         return null;
      } else {
         // A hit returns the entity built earlier for this type, without reapplying the current
         // stack's name, cosmetics or spawn data.
         LivingEntity entity = CACHED_COMPANIONS.getIfPresent(petType);
         if (entity != null) {
            return entity;
         } else {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) {
               return null;
            } else {
               CompanionSeries series = CompanionItem.getPetSeries(this.companionStack);
               PetEntity pet = ModEntities.PET.m_20615_(level);
               if (pet == null) {
                  return null;
               } else {
                  // Variant traits are applied only for the PET series, and only when the variant
                  // exists and has traits.
                  if (series == CompanionSeries.PET) {
                     PetHelper.getVariant(petType).ifPresent(variant -> {
                        if (variant.traits() != null) {
                           variant.traits().apply(pet);
                        }
                     });
                  }

                  // The companion data is set before the spawn data, which is applied only when
                  // the stack holds some.
                  pet.setCompanionData(this.companionStack);
                  CompoundTag spawnData = CompanionItem.getSpawnData(this.companionStack);
                  if (spawnData != null) {
                     pet.setVanillaEntityData(spawnData);
                  }

                  List<Integer> cols = CompanionItem.getAllCosmeticColours(this.companionStack);
                  List<CompanionParticleTrailItem.TrailType> types = CompanionItem.getAllCosmeticTrailTypes(this.companionStack);
                  List<Integer> validCols = new ArrayList<>();
                  List<CompanionParticleTrailItem.TrailType> validTypes = new ArrayList<>();

                  // only keep trails that have both a colour and a type
                  for (int i = 0; i < cols.size(); i++) {
                     // Colours and trail types are paired by index. For example, colours [a, -1,
                     // b] with types [t0, t1] give [a] and [t0]: index 1 has colour -1, and index
                     // 2 has no type.
                     if (i < types.size() && cols.get(i) != -1) {
                        validCols.add(cols.get(i));
                        validTypes.add(types.get(i));
                     }
                  }

                  pet.setParticleColours(validCols);
                  pet.setParticleTrailTypes(validTypes);
                  CompanionPetManager.applySkinsToEntity(pet, this.companionStack);
                  // The entity is frozen for display before it is cached, so every later hit
                  // returns it already frozen.
                  pet.freezeForDisplay();
                  entity = pet;
                  CACHED_COMPANIONS.put(petType, entity);
                  return entity;
               }
            }
         }
      }
   }

   /**
    * The first line is the display name. A second line naming the required tier, in that tier's
    * colour, is added only when the variant reports one.
    */
   private static List<Component> variantTooltip(PetHelper.PetVariant variant) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent(variant.displayName()));
      variant.requiredPatreonTier()
         .ifPresent(tier -> lines.add(new TextComponent(tier.getName() + " reward").m_130948_(Style.f_131099_.m_131148_(tier.getColor()))));
      return lines;
   }

   /**
    * Applies a variant locally and tells the server. For the PET series it also renames a
    * companion that still carries the previous variant's default name.
    */
   private void changeVariant(String variantType) {
      if (CompanionItem.getPetSeries(this.companionStack).equals(CompanionSeries.PET)) {
         PetHelper.PetVariant variant = PetHelper.getVariant(variantType).orElse(null);
         if (variant == null) {
            // An unknown PET variant returns before anything is changed or sent.
            return;
         }

         String previousType = CompanionItem.getPetType(this.companionStack);
         Optional<PetHelper.PetVariant> previousVariant = PetHelper.getVariant(previousType);
         if (previousVariant.isPresent()) {
            String companionName = CompanionItem.getPetName(this.companionStack);
            // only rename companions that still carry the previous variant's default name
            if (companionName == null || companionName.equalsIgnoreCase(previousVariant.get().displayName())) {
               CompanionItem.setPetName(this.companionStack, variant.displayName());
               this.nameLabel.set(new TextComponent(variant.displayName()).m_130948_(Style.f_131099_.m_178520_(-12632257)));
            }
         }
      }

      // The stack is updated before the message is sent, so the disabled checks and the tooltips
      // reflect the new type at once.
      CompanionItem.setPetType(this.companionStack, variantType);
      ModNetwork.CHANNEL.sendToServer(new ServerboundCompanionVariantChangeMessage(variantType, this.f_97732_.getPos()));
      // Drops the cached entity for the new type so the preview is built again from the updated
      // stack.
      CACHED_COMPANIONS.invalidate(variantType);
   }

   /**
    * After the superclass draws, the modifier tooltips are drawn, then the nametag icon and its
    * hint. The icon and hint appear only when the name is not being edited.
    */
   public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
      super.m_6305_(poseStack, mouseX, mouseY, partialTicks);
      this.renderModifierTooltips(poseStack, mouseX, mouseY);
      if (!this.isEditingName) {
         this.renderNameTagIcon(poseStack);
         if (this.isMouseOverNameTagIcon(mouseX, mouseY)) {
            this.m_96602_(poseStack, new TextComponent("Click to edit name"), mouseX, mouseY);
         }
      }
   }

   /**
    * Each call rebuilds the modifier grid and advances all three animators by 1.0. The text box is
    * ticked only while a name is being edited.
    */
   protected void m_181908_() {
      super.m_181908_();
      this.computeModifierGrid(this.companionStack);
      this.openVariationsAnimation.tick(1.0F);
      this.releaseConfirmAnimation.tick(1.0F);
      this.infoPanelAnimation.tick(1.0F);
      if (this.isEditingName) {
         this.nameInput.tickEditBox();
      }
   }

   /**
    * Hovering a locked slot shows that slot's unlock tooltip and returns true, so the superclass
    * tooltip is not drawn for it.
    */
   protected boolean renderHoveredSlotTooltips(@NotNull PoseStack stack, int mouseX, int mouseY) {
      if (this.f_97734_ instanceof CompanionHomeContainer.RelicSlot relic && !relic.isUnlocked()) {
         this.m_169388_(stack, relic.getUnlockTooltip(), Optional.empty(), mouseX, mouseY);
         return true;
      } else if (this.f_97734_ instanceof CompanionHomeContainer.TrailSlot trail && !trail.isUnlocked()) {
         this.m_169388_(stack, trail.getUnlockTooltip(), Optional.empty(), mouseX, mouseY);
         return true;
      } else {
         if (this.f_97734_ instanceof CompanionHomeContainer.AncientRelicSlot ancient && !ancient.isUnlocked()) {
            this.m_169388_(stack, ancient.getUnlockTooltip(), Optional.empty(), mouseX, mouseY);
            return true;
         } else {
            return super.renderHoveredSlotTooltips(stack, mouseX, mouseY);
         }
      }
   }

   /**
    * Handles left clicks in order: rename handling first, then shift-removal from relic and
    * ancient relic slots, then the default handling.
    */
   public boolean m_6375_(double mouseX, double mouseY, int button) {
      if (button == 0) {
         if (this.isEditingName) {
            // A click outside the input commits the name. The click is still passed on, so a click
            // inside the input reaches the text box.
            if (!this.isMouseOverNameInput(mouseX, mouseY)) {
               this.confirmRename();
            }

            return super.m_6375_(mouseX, mouseY, button);
         }

         if (this.isMouseOverNameTagIcon(mouseX, mouseY)) {
            this.startEditingName();
            return true;
         }
      }

      // Removal needs the m_96638_ check to pass, an occupied and unlocked slot, and a living
      // companion. The server gets the slot's f_40219_ value and the menu position, and no local
      // change is made.
      if (button == 0 && this.m_96638_() && this.f_97734_ instanceof CompanionHomeContainer.RelicSlot relic) {
         boolean isRelicSlot = relic.m_6657_() && relic.isUnlocked();
         if (isRelicSlot && CompanionItem.getCompanionHearts(this.companionStack) > 0) {
            ModNetwork.CHANNEL.sendToServer(new ServerboundCompanionRelicRemoveMessage(relic.f_40219_, this.f_97732_.getPos()));
            return true;
         }
      }

      if (button == 0 && this.m_96638_() && this.f_97734_ instanceof CompanionHomeContainer.AncientRelicSlot ancient) {
         boolean isAncientRelic = ancient.m_6657_() && ancient.isUnlocked();
         if (isAncientRelic && CompanionItem.getCompanionHearts(this.companionStack) > 0) {
            ModNetwork.CHANNEL.sendToServer(new ServerboundCompanionRelicRemoveMessage(ancient.f_40219_, this.f_97732_.getPos()));
            return true;
         }
      }

      return super.m_6375_(mouseX, mouseY, button);
   }

   /**
    * Adds the removal footer only for occupied, unlocked relic or ancient relic slots. Every other
    * tooltip is returned unchanged.
    */
   public List<Component> m_96555_(ItemStack stack) {
      List<Component> tooltip = super.m_96555_(stack);
      boolean isRelicSlot = this.f_97734_ instanceof CompanionHomeContainer.RelicSlot relic && (relic.isUnlocked() && relic.m_6657_());
      boolean isAncientSlot = this.f_97734_ instanceof CompanionHomeContainer.AncientRelicSlot ancient && (ancient.isUnlocked() && ancient.m_6657_());
      if (isRelicSlot || isAncientSlot) {
         tooltip.add(TextComponent.f_131282_);
         // A companion with zero hearts cannot have relics taken out, which matches the hearts
         // check in m_6375_.
         if (CompanionItem.getCompanionHearts(this.companionStack) <= 0) {
            tooltip.add(new TextComponent("You cannot take this relic out").m_130940_(ChatFormatting.RED));
         } else {
            int cost = ModConfigs.COMPANIONS.getRelicRemovalCost();
            // Checks every item the player carries against a stack of cost Vault Gold. The result
            // only picks the text colour, green or red.
            boolean hasEnough = CoinDefinition.hasEnoughCurrency(
               InventoryUtil.findAllItems(Minecraft.m_91087_().f_91074_), new ItemStack(ModBlocks.VAULT_GOLD, cost)
            );
            tooltip.add(
               new TextComponent("Removal Cost: ")
                  .m_130940_(ChatFormatting.WHITE)
                  .m_7220_(new TextComponent(cost + " Vault Gold").m_130940_(hasEnough ? ChatFormatting.GREEN : ChatFormatting.RED))
            );
            tooltip.add(TextComponent.f_131282_);
            tooltip.add(new TextComponent("Shift left click to remove relic").m_130940_(ChatFormatting.GRAY));
         }
      }

      return tooltip;
   }

   /**
    * While a name is being edited, every key is consumed. Enter commits, Escape cancels, and any
    * other key goes to the text box.
    */
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      if (this.isEditingName) {
         // Enter or keypad Enter confirms, Escape cancels
         if (keyCode != 257 && keyCode != 335) {
            if (keyCode == 256) {
               this.cancelRename();
               return true;
            }

            // Returning true keeps the key from reaching the screen's close handling while the
            // player is typing.
            this.nameInput.m_7933_(keyCode, scanCode, modifiers);
            return true;
         }

         this.confirmRename();
         return true;
      }

      // When not editing, Escape or a key matching the f_92092_ mapping closes the screen through
      // m_7379_.
      InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
      if (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
         this.m_7379_();
         return true;
      }

      return super.m_7933_(keyCode, scanCode, modifiers);
   }

   /**
    * Typed characters go to the text box only while editing, otherwise to the superclass.
    */
   public boolean m_5534_(char codePoint, int modifiers) {
      return this.isEditingName ? this.nameInput.m_5534_(codePoint, modifiers) : super.m_5534_(codePoint, modifiers);
   }

   /**
    * The plain view is memoised because it never changes. The shift view is rebuilt on each call,
    * so its XP and level values are current.
    */
   @NotNull
   private ITooltipRenderFunction getCompanionLevelTooltip() {
      return Tooltips.shift(
         Tooltips.multi(Memo.of(() -> List.of(new TextComponent("Companion Experience"), Tooltips.DEFAULT_HOLD_SHIFT_COMPONENT))),
         Tooltips.multi(
            () -> List.of(
               new TextComponent("Companion Experience"),
               new TextComponent(
                     "Experience: "
                        + CompanionItem.getCompanionXP(this.companionStack)
                        + "/"
                        + CompanionItem.getXPRequiredForNextLevel(this.companionStack)
                  )
                  .m_130940_(ChatFormatting.GRAY),
               new TextComponent("Level: " + CompanionItem.getCompanionLevel(this.companionStack)).m_130940_(ChatFormatting.GRAY)
            )
         )
      );
   }

   /**
    * Shows the input prefilled with the current name (or "Companion"), focuses it and hides the
    * label. isEditingName then sends input here.
    */
   private void startEditingName() {
      this.isEditingName = true;
      this.originalName = CompanionItem.getPetName(this.companionStack);
      if (this.originalName == null || this.originalName.isEmpty()) {
         this.originalName = "Companion";
      }

      this.nameInput.setInput(this.originalName);
      this.nameInput.setVisible(true);
      this.nameInput.setFocused(true);
      this.nameLabel.setVisible(false);
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
   }

   /**
    * Commits the typed name. Leading and trailing spaces are trimmed, for example "  Rex " becomes
    * "Rex", and a blank result keeps the original name.
    */
   private void confirmRename() {
      String newName = this.nameInput.getInput().trim();
      if (newName.isEmpty()) {
         newName = this.originalName;
      }

      // The stack is changed, the server is told and the cached preview is dropped only when the
      // name actually differs. The label is refreshed either way.
      if (!newName.equals(this.originalName)) {
         CompanionItem.setPetName(this.companionStack, newName);
         ModNetwork.CHANNEL.sendToServer(new ServerboundCompanionRenameMessage(newName, this.f_97732_.getPos()));
         String petType = CompanionItem.getPetType(this.companionStack);
         if (petType != null) {
            CACHED_COMPANIONS.invalidate(petType);
         }
      }

      this.nameLabel.set(new TextComponent(newName).m_130948_(Style.f_131099_.m_178520_(-12632257)));
      this.nameLabel.setVisible(true);
      this.nameInput.setVisible(false);
      this.nameInput.setFocused(false);
      this.isEditingName = false;
   }

   /**
    * Restores the label untouched and throws away the typed text. startEditingName refills the
    * input on the next edit.
    */
   private void cancelRename() {
      this.nameLabel.setVisible(true);
      this.nameInput.setVisible(false);
      this.nameInput.setFocused(false);
      this.isEditingName = false;
   }

   /**
    * Draws the 8 by 8 nametag texture at (7, 7) from the window's top-left corner.
    */
   private void renderNameTagIcon(PoseStack poseStack) {
      RenderSystem.m_157456_(0, NAMETAG_ICON);
      m_93133_(poseStack, this.f_97735_ + 7, this.f_97736_ + 7, 0.0F, 0.0F, 8, 8, 8, 8);
   }

   /**
    * The hit box is 10 pixels, so it extends 2 pixels past the 8-pixel icon to the right and
    * below.
    */
   private boolean isMouseOverNameTagIcon(double mouseX, double mouseY) {
      int iconX = this.f_97735_ + 7;
      int iconY = this.f_97736_ + 7;
      int hitboxSize = 10;
      return mouseX >= iconX && mouseX < iconX + hitboxSize && mouseY >= iconY && mouseY < iconY + hitboxSize;
   }

   /**
    * Must match the nameInput position and size set in initialiseElements. A click inside this box
    * does not commit the rename.
    */
   private boolean isMouseOverNameInput(double mouseX, double mouseY) {
      int inputX = this.f_97735_ + 17;
      int inputY = this.f_97736_ + 5;
      int inputWidth = 100;
      int inputHeight = 12;
      return mouseX >= inputX && mouseX < inputX + inputWidth && mouseY >= inputY && mouseY < inputY + inputHeight;
   }

   /**
    * Draws a heart row using the fields captured in the constructor. Each empty background is
    * overlaid with a full heart when its index is below the current hearts. The hearts are 9
    * pixels wide but step by 8, so they overlap by one pixel.
    */
   private void renderHearts(PoseStack poseStack) {
      RenderSystem.m_157456_(0, f_93098_);
      poseStack.m_85836_();
      poseStack.m_85837_(0.0, 0.0, 10.0);
      int guiX = this.getGuiLeft();
      int guiY = this.getGuiTop();
      int x = guiX + 7;
      int y = guiY + 17;

      for (int i = 0; i < this.maxCompanionHearts; i++) {
         m_93133_(poseStack, x + i * 8, y, 16.0F, 0.0F, 9, 9, 256, 256);
         if (i < this.companionHearts) {
            m_93133_(poseStack, x + i * 8, y, 52.0F, 0.0F, 9, 9, 256, 256);
         }
      }

      // For example, with 3 max hearts, the separator sits at guiLeft + 7 + 24 + 2 = guiLeft + 33
      // and the status text at guiLeft + 39.
      int separatorX = x + this.maxCompanionHearts * 8 + 2;
      int textX = separatorX + 6;
      int textY = y + 1;
      Minecraft.m_91087_().f_91062_.m_92883_(poseStack, " | ", separatorX, textY, 3355443);
      int current = CompanionItem.getCurrentCooldown(this.companionStack);
      // Retired takes priority over the cooldown, in the same order as the info panel.
      if (this.companionHearts <= 0) {
         Minecraft.m_91087_().f_91062_.m_92750_(poseStack, " Retired", textX, textY, 16777215);
      } else if (current <= 0) {
         Minecraft.m_91087_().f_91062_.m_92750_(poseStack, " Ready", textX, y, 9629275);
      } else {
         Minecraft.m_91087_().f_91062_.m_92883_(poseStack, " Resting " + UIHelper.formatTimeString((long)current * 20L), textX, textY, 3355443);
      }

      poseStack.m_85849_();
   }

   /**
    * One modifier icon with its occurrence count. gridX and gridY are offsets from the window's
    * top-left corner, and the challenge entry stores 0 for both because it is drawn at fixed
    * coordinates.
    */
   private static record ModifierGridEntry(TextureAtlasRegion icon, VaultModifier<?> modifier, int count, int gridX, int gridY) {
   }
}

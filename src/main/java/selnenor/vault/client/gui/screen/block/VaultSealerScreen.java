/*
 * Drives the client-side sealer window, built from framework elements in the constructor: slots,
 * labels, a craft button, six progress strips, a gold counter, two particle emitters and a toast
 * label. The craft button runs attemptCraft. It records the gear, starts a client timer and sends
 * ServerboundSealerStartCraftingMessage. getCraftProgress is polled by the progress strips and the
 * button's disabled check, and it sends VaultSealerRequestModificationMessage once the timer runs
 * out. Each m_181908_ call runs updateToastState. When the output slot fills, it compares the
 * recorded gear with the output and builds the toast text. craftStartTime, preCraftGear,
 * lastOutputSnapshot and sealerToastMessage hold the state these paths share.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.DynamicLabelElement;
import selnenor.vault.client.gui.framework.element.ItemStackDisplayElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.ModificationButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.OutputSlotElement;
import selnenor.vault.client.gui.framework.element.ProgressElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextAlign;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.container.VaultSealerContainer;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.VaultSealerCost;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.network.message.ServerboundSealerStartCraftingMessage;
import selnenor.vault.network.message.VaultSealerRequestModificationMessage;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.ScreenParticle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Rendering and particle ticking are driven from m_6305_, toast detection from m_181908_, and the
 * craft timer by whichever caller of getCraftProgress first sees it run out.
 */
public class VaultSealerScreen extends AbstractElementContainerScreen<VaultSealerContainer> {

    /**
     * Offset applied to the pose stack before the path particles render. toParticleTarget
     * subtracts the same values, so path coordinates can be written relative to the window origin.
     */
    private static final float PARTICLE_TRANSLATE_X = 79f;
    private static final float PARTICLE_TRANSLATE_Y = 44f;
    /**
     * Degrees added on each side of a path particle's heading, so emission spreads over a 36
     * degree cone.
     */
    private static final float PARTICLE_ANGLE_SPREAD = 18f;
    /**
     * Palette shared by both path emitters and the output slot emitter.
     */
    private static final int[] COLORS = new int[]{
            0xFFAB1126,
            0xFFFC353C,
            0xFFB00B26
    };

    /**
     * Kept so the player (f_35978_) can be reached for canApply checks, cost checks and cache
     * invalidation.
     */
    private final Inventory playerInventory;
    /**
     * Holds the top and bottom path emitters in that order. m_6305_ updates, emits, ticks and
     * renders them in a single loop.
     */
    private final List<PathFollowingScreenParticle> progressParticles = new ArrayList<>();
    private final ScreenParticle outputSlotParticle;

    /**
     * Set to the current time in milliseconds by attemptCraft. Reset to -1, meaning idle, by
     * getCraftProgress once the duration has passed.
     */
    private long craftStartTime = -1;
    private static final long CRAFT_DURATION_MS = 5000; // 5 seconds

    // Track gear before and after modification for toast display
    private ItemStack preCraftGear = ItemStack.f_41583_;
    /**
     * Output slot contents seen on the previous m_181908_ call, used to detect the output slot
     * going from empty to filled and back.
     */
    private ItemStack lastOutputSnapshot = ItemStack.f_41583_;
    /**
     * Text shown by the toast label. Null shows f_131282_ instead. It is cleared when a new craft
     * starts or when the output slot empties.
     */
    @Nullable
    private Component sealerToastMessage;
    /**
     * Last particle tick bucket, measured in 50 ms units of System.currentTimeMillis, so particles
     * advance at most once per bucket whatever the frame rate.
     */
    private long lastTickTime = 0;

    /**
     * Builds all elements once. Most use translateWorldSpatial or translate by the window
     * position, so coordinates below are relative to the 176 by 166 window.
     */
    public VaultSealerScreen(VaultSealerContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.playerInventory = playerInventory;
        setGuiSize(Spatials.size(176, 166));

        // Background panel, added first so the later elements draw over it.
        addElement(new NineSliceElement(getGuiSpatial(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));

        // Slots of RecipeOutputSlot type are kept out of the shared SlotsElement, so they can get
        // the crafting result background below.
        List<Slot> allSlots = m_6262_().f_38839_;
        List<Slot> normalSlots = allSlots.stream()
                .filter(slot -> !(slot instanceof RecipeOutputSlot))
                .toList();
        addElement(new SlotsElement(Spatials.zero(), normalSlots, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND)
                .layout(translateWorldSpatial()));

        // Add output slot as a single slot element
        allSlots.forEach(slot -> {
            // Each RecipeOutputSlot gets its own OutputSlotElement. With no such slot, none is
            // added.
            if (slot instanceof RecipeOutputSlot) addElement(
                    new OutputSlotElement(Spatials.zero(), slot, ScreenTextures.INSET_CRAFTING_RESULT_SLOT_BACKGROUND)
                            .layout(translateWorldSpatial())
            );
        });

        // Add craft button
        ButtonElement<?> craftButton = new ButtonElement<>(
                Spatials.positionXY(109, 34),
                ScreenTextures.BUTTON_CRAFT_TEXTURES,
                this::attemptCraft
        ).setDisabled(() -> !VaultSealerRequestModificationMessage.canApply(m_6262_(), playerInventory.f_35978_) || isCrafting())
                .layout(translateWorldSpatial());

        // The disabled check above runs canApply and isCrafting on each evaluation. isCrafting
        // calls getCraftProgress, so this check alone can finish a craft and send the request
        // message.
        craftButton.tooltip(Tooltips.multi(this::createCraftButtonTooltip));
        addElement(craftButton);

        // Title taken from the tile entity's m_5446_ name, tinted with the fixed style colour also
        // used for the inventory label.
        addElement(new LabelElement(Spatials.positionXY(8, 6), this.m_6262_().getTileEntity()
                .m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(-12632257)), LabelTextStyle.defaultStyle())
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_();
        inventoryName.m_130948_(Style.f_131099_.m_178520_(-12632257));
        addElement(new LabelElement(Spatials.positionXY(8, 73), inventoryName, LabelTextStyle.defaultStyle())
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        // Gold counter drawn above the window top (y -10) at z 200, so it sits over the tab
        // texture added next. It shows getCoinPouchGoldValue as plain digits.
        CoinCountElement coinPouchGoldValue = new CoinCountElement(
                Spatials.positionXYZ(20, -10, 200),
                Spatials.size(
                        100,
                        TextBorder.DEFAULT_FONT.get().f_92710_
                ),
                this::getCoinPouchGoldValue,
                LabelTextStyle.shadowFromTextColor()
        ).layout((screen, gui, parent, world) -> world.translateXY(gui.x(), gui.y()));
        addElement(coinPouchGoldValue);

        // Tab texture raised by its own height, so its bottom edge meets the window top.
        addElement(new TextureAtlasElement(
                Spatials.positionXY(0, -ScreenTextures.TAB_SOULSHARD_BACKGROUND.height()),
                ScreenTextures.TAB_SOULSHARD_BACKGROUND
        ).layout((screen, gui, parent, world) -> world.translateXY(gui)).tooltip(Tooltips.multi(() -> List.of(
                new TextComponent("Vault Gold"))))
        );

        // A 64-stack gold icon on the tab, scaled to 0.72 so it fits inside the tab.
        ItemStackDisplayElement<?> itemStackDisplayElement = new ItemStackDisplayElement<>(
                Spatials.positionXY(5, -ScreenTextures.TAB_COUNTDOWN_BACKGROUND.height() + 3),
                new ItemStack(ModBlocks.VAULT_GOLD, 64)
        ).layout((screen, gui, parent, world) -> world.translateXY(gui));

        itemStackDisplayElement.setScale(0.72F);
        addElement(itemStackDisplayElement);

        // Add notes box to the left of the sealer screen
        addElement(new NineSliceElement(
                Spatials.positionXYZ(-95, 5, -4)
                        .size(100, getGuiSpatial().height() - 77), ScreenTextures.INSET_GREY_BACKGROUND
        ).layout(translateWorldSpatial()));

        // Add notes text inside the notes box
        addElement(new LabelElement(
                Spatials.positionXYZ(-90, 10, 1),
                Spatials.size(85, getGuiSpatial().height() - 55),
                new TextComponent("Seal a vault gear piece, making it unmodifiable and either replacing an affix with a sealed modifier, or adding a new sealed modifier").m_130940_(ChatFormatting.BLACK),
                LabelTextStyle.defaultStyle().wrap().align(TextAlign.LEFT)
        ).layout(translateWorldSpatial()));

        // Static track image that the six progress strips below fill in.
        addElement(new TextureAtlasElement(
                Spatials.positionXY(87, 15),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_progress"))
        ).layout(translateWorldSpatial()));

        addElement(new TextureAtlasElement(Spatials.positionXY(56, 37), ScreenTextures.ICON_PLUS_SIGN)
                .scale(2.4f, 2.4f)
                .layout(translateWorldSpatial()));

        // Six strips split the 0 to 1 craft progress into thirds by scaling it by 3 and
        // subtracting 0, 1 or 2 before clamping to 0 to 1. At progress 0.5 the left strips read 1,
        // the middle strips 0.5 and the right strips 0. Whenever the output slot's m_6657_() is
        // true, every strip reads 1.
        addElement(new ProgressElement(
                Spatials.positionXY(148, 20),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_progress_top_right")),
                () -> container.getOutputSlot().m_6657_() ? 1.0f : Math.min(1.0F, Math.max(getCraftProgress() * 3 - 2, 0f)))
                .direction(ProgressElement.Direction.TOP_TO_BOTTOM)
                .layout(translateWorldSpatial())
        );

        // Middle third of the top path: it fills left to right once progress passes one third.
        addElement(new ProgressElement(
                Spatials.positionXY(88, 16),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_progress_top")),
                () -> container.getOutputSlot().m_6657_() ? 1.0f : Math.min(1.0F, Math.max(getCraftProgress() * 3 - 1, 0f)))
                .direction(ProgressElement.Direction.LEFT_TO_RIGHT)
                .layout(translateWorldSpatial())
        );

        // First third of the top path: it fills bottom to top from progress 0.
        addElement(new ProgressElement(
                Spatials.positionXY(88, 20),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_progress_top_left")),
                () -> container.getOutputSlot().m_6657_() ? 1.0f : Math.min(1.0F, Math.max(getCraftProgress() * 3, 0f)))
                .direction(ProgressElement.Direction.BOTTOM_TO_TOP)
                .layout(translateWorldSpatial())
        );

        // First third of the bottom path: it fills at the same rate as the top-left strip, but
        // downward.
        addElement(new ProgressElement(
                Spatials.positionXY(88, 53),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_bottom_left")),
                () -> container.getOutputSlot().m_6657_() ? 1.0f : Math.min(1.0F, Math.max(getCraftProgress() * 3, 0f)))
                .direction(ProgressElement.Direction.TOP_TO_BOTTOM)
                .layout(translateWorldSpatial())
        );

        // Middle third of the bottom path, matching the top middle strip's timing.
        addElement(new ProgressElement(
                Spatials.positionXY(92, 66),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_progress_bottom")),
                () -> container.getOutputSlot().m_6657_() ? 1.0f : Math.min(1.0F, Math.max(getCraftProgress() * 3 - 1, 0f)))
                .direction(ProgressElement.Direction.LEFT_TO_RIGHT)
                .layout(translateWorldSpatial())
        );

        // Last third of the bottom path: it fills upward, mirroring the top-right strip.
        addElement(new ProgressElement(
                Spatials.positionXY(148, 57),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/sealer_bottom_right")),
                () -> container.getOutputSlot().m_6657_() ? 1.0f : Math.min(1.0F, Math.max(getCraftProgress() * 3 - 2, 0f)))
                .direction(ProgressElement.Direction.BOTTOM_TO_TOP)
                .layout(translateWorldSpatial())
        );

        // Toast label placed f_97727_ + 8 down from the window, sized for five lines of wrapped,
        // centred text, and fed by getToastComponent.
        addElement(new SealerToastElement(
                Spatials.positionXYZ(12, this.f_97727_ + 8, 0),
                Spatials.size(
                        getGuiSpatial().width() - 25,
                        TextBorder.DEFAULT_FONT.get().f_92710_ * 5
                ),
                this::getToastComponent,
                LabelTextStyle.shadowFromTextColor()
                        .center()
                        .wrap()
        ).layout(translateWorldSpatial()));

        // Emitters are created after the elements. outputSlotParticle is final, so it must be
        // assigned in the constructor.
        initializeProgressParticles();
        this.outputSlotParticle = createOutputSlotParticle();
    }

    /**
     * The two emitters share one predicate that is true only strictly between 0 and 1, so nothing
     * is emitted while idle (progress 0) or at completion.
     */
    private void initializeProgressParticles() {
        Predicate<Float> activePredicate = progress -> progress > 0 && progress < 1;

        // Top emitter follows getTopProgressTarget, with velocity multiplier 0.85 and quantity
        // multiplier 1.
        PathFollowingScreenParticle topSegmentParticle = new PathFollowingScreenParticle(
                this::getTopProgressTarget,
                activePredicate,
                0.85f,
                1f,
                PARTICLE_ANGLE_SPREAD
        );
        topSegmentParticle.delayRange(0, 0);
        topSegmentParticle.lifespanRange(12, 20);
        topSegmentParticle.sizeRange(1, 2);
        topSegmentParticle.quantityRange(1, 2);
        topSegmentParticle.speedRange(0.35f, 0.6f);
        topSegmentParticle.spawnedWidthHeight(1, 1);
        topSegmentParticle.colors(COLORS);
        progressParticles.add(topSegmentParticle);

        // Bottom emitter follows getBottomProgressTarget. It is slightly faster (0.95) and has
        // longer lifespans (14 to 24) than the top one.
        PathFollowingScreenParticle bottomSegmentParticle = new PathFollowingScreenParticle(
                this::getBottomProgressTarget,
                activePredicate,
                0.95f,
                1f,
                PARTICLE_ANGLE_SPREAD
        );
        bottomSegmentParticle.delayRange(0, 0);
        bottomSegmentParticle.lifespanRange(14, 24);
        bottomSegmentParticle.sizeRange(1, 2);
        bottomSegmentParticle.quantityRange(1, 2);
        bottomSegmentParticle.speedRange(0.3f, 0.55f);
        bottomSegmentParticle.spawnedWidthHeight(1, 1);
        bottomSegmentParticle.colors(COLORS);
        progressParticles.add(bottomSegmentParticle);
    }

    /**
     * Burst emitter for the output slot. Angles cover a full 360 degrees, and the 28 by 28 spawn
     * area matches particleSize in tickOutputSlotParticle.
     */
    private ScreenParticle createOutputSlotParticle() {
        ScreenParticle particle = new ScreenParticle();
        particle.angleRange(0f, 360f);
        particle.speedRange(0.2f, 0.4f);
        particle.delayRange(0, 0);
        particle.lifespanRange(14, 22);
        particle.sizeRange(1, 2);
        particle.quantityRange(0, 2);
        particle.spawnedWidthHeight(28, 28);
        particle.colors(COLORS);
        return particle;
    }

    /**
     * Maps a null toast message to f_131282_, so the label supplier never hands the label null.
     */
    private Component getToastComponent() {
        return sealerToastMessage == null ? TextComponent.f_131282_ : sealerToastMessage;
    }

    /**
     * Elapsed time divided by CRAFT_DURATION_MS: 2500 ms elapsed gives 0.5. On reaching 1, it
     * resets craftStartTime to -1 first, so the request message is sent once. Later calls then
     * return 0 until attemptCraft runs again.
     */
    private float getCraftProgress() {
        if (craftStartTime < 0) return 0f;
        long elapsed = System.currentTimeMillis() - craftStartTime;
        float progress = (float) elapsed / CRAFT_DURATION_MS;

        if (progress >= 1.0f) {
            progress = 1.0f;
            craftStartTime = -1;
            // The player's BRONZE_CACHE entry, keyed by m_142081_(), is invalidated before the
            // server is asked to apply the modification.
            ModificationButtonElement.BRONZE_CACHE.invalidate(playerInventory.f_35978_.m_142081_());
            ModNetwork.CHANNEL.sendToServer(VaultSealerRequestModificationMessage.INSTANCE);
        }

        return Math.min(progress, 1.0f);
    }

    /**
     * Same ratio as getCraftProgress, with no completion step. Rendering can read progress without
     * resetting the timer or sending messages.
     */
    private float getCraftProgressForParticles() {
        if (craftStartTime < 0) return 0f;

        long elapsed = System.currentTimeMillis() - craftStartTime;
        return Mth.m_14036_((float) elapsed / CRAFT_DURATION_MS, 0f, 1f);
    }

    /**
     * Scales progress by 3 (bounds 0 and 3 via Mth.m_14036_) and picks one of three segments. Up
     * to 1 it is the x = 90 vertical with heading -90. Up to 2 it is the y = 18 horizontal with
     * heading 0. After that it is the x = 150 vertical with heading 90. At progress 0.5 the scaled
     * value is 1.5, so the middle branch runs with t = 0.5.
     */
    private ParticleTarget getTopProgressTarget(float progress) {
        float clampedProgress = Mth.m_14036_(progress * 3f, 0f, 3f);

        if (clampedProgress <= 1f) {
            float t = clampedProgress;
            float x = 90f;
            float y = Mth.m_14179_(t, 32.5f, 20.5f);
            return toParticleTarget(x, y, -90f);
        }

        if (clampedProgress <= 2f) {
            // Subtracting the segment start turns the scaled progress into a local t, which
            // Mth.m_14036_ keeps within 0 and 1.
            float t = Mth.m_14036_(clampedProgress - 1f, 0f, 1f);
            float x = Mth.m_14179_(t, 88.5f, 151.5f);
            float y = 18f;
            return toParticleTarget(x, y, 0f);
        }

        float t = Mth.m_14036_(clampedProgress - 2f, 0f, 1f);
        float x = 150f;
        float y = Mth.m_14179_(t, 20.5f, 28.5f);
        return toParticleTarget(x, y, 90f);
    }

    /**
     * Bottom counterpart of getTopProgressTarget. Its first segment heads 90 at x = 90, its middle
     * runs along y = 68 from x 92.5, and its last heads -90 at x = 150. Each segment start matches
     * the matching bottom progress strip.
     */
    private ParticleTarget getBottomProgressTarget(float progress) {
        float clampedProgress = Mth.m_14036_(progress * 3f, 0f, 3f);

        if (clampedProgress <= 1f) {
            float t = clampedProgress;
            float x = 90f;
            float y = Mth.m_14179_(t, 53.5f, 69.5f);
            return toParticleTarget(x, y, 90f);
        }

        if (clampedProgress <= 2f) {
            float t = Mth.m_14036_(clampedProgress - 1f, 0f, 1f);
            float x = Mth.m_14179_(t, 92.5f, 151.5f);
            float y = 68f;
            return toParticleTarget(x, y, 0f);
        }

        float t = Mth.m_14036_(clampedProgress - 2f, 0f, 1f);
        float x = 150f;
        float y = Mth.m_14179_(t, 68.5f, 57.5f);
        return toParticleTarget(x, y, -90f);
    }

    /**
     * Converts window-relative coordinates into the frame m_6305_ sets up by translating 79, 44.
     * For example, (90, 20.5) becomes (11, -23.5).
     */
    private ParticleTarget toParticleTarget(float absoluteX, float absoluteY, float angle) {
        return new ParticleTarget(absoluteX - PARTICLE_TRANSLATE_X, absoluteY - PARTICLE_TRANSLATE_Y, angle);
    }

    /**
     * A spawn point in the translated particle frame plus the heading, in degrees, that
     * updateTarget spreads by angleSpread.
     */
    private record ParticleTarget(float x, float y, float angleDeg) {
    }

    /**
     * True only while a timer is set and below 1. It calls getCraftProgress, so this check can
     * itself complete a craft and return false.
     */
    private boolean isCrafting() {
        return craftStartTime >= 0 && getCraftProgress() < 1.0f;
    }

    /**
     * Runs the framework tick first, then checks the output slot for toast changes once per call.
     */
    @Override
    public void m_181908_() {
        super.m_181908_();
        updateToastState();
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float alpha) {
        super.m_6305_(poseStack, mouseX, mouseY, alpha);

        // The side-effect-free progress is used here, so drawing frames never triggers the
        // completion request.
        float craftProgress = getCraftProgressForParticles();
        long currentTick = System.currentTimeMillis() / 50;
        boolean shouldTickParticles = lastTickTime != currentTick;
        if (shouldTickParticles) {
            tickOutputSlotParticle();
        }

        // Three m_85836_ calls are matched by three m_85849_ calls below, so the pose stack is
        // left as it was on entry.
        poseStack.m_85836_();
        poseStack.m_85837_(f_97735_, f_97736_, 0);
        poseStack.m_85836_();
        poseStack.m_85837_(PARTICLE_TRANSLATE_X, PARTICLE_TRANSLATE_Y, 0);
        poseStack.m_85837_(0, 0, 100);
        // For each emitter, the order is: move the spawn point, emit, then tick. A new burst
        // therefore starts at the current path position. Rendering happens every frame, whether or
        // not this frame ticks.
        for (PathFollowingScreenParticle particle : progressParticles) {
            if (shouldTickParticles) {
                particle.updateTarget(craftProgress);
                particle.emit(craftProgress);
                particle.tick();
            }
            particle.render(poseStack, alpha);
        }
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 100);
        outputSlotParticle.render(poseStack, alpha);
        poseStack.m_85849_();
        poseStack.m_85849_();

        // Recorded only after both emitter groups had their chance to tick, so the whole frame
        // uses the same bucket.
        if (shouldTickParticles) {
            lastTickTime = currentTick;
        }
    }

    /**
     * Edge detection on the output slot. An empty to filled change builds the toast from
     * preCraftGear. A filled to empty change clears both the toast and preCraftGear. A stack that
     * stays filled or stays empty changes nothing.
     */
    private void updateToastState() {
        Slot outputSlot = m_6262_().getOutputSlot();
        // With no output slot, the snapshot is reset so a later slot starts from the empty state.
        if (outputSlot == null) {
            lastOutputSnapshot = ItemStack.f_41583_;
            return;
        }

        ItemStack current = outputSlot.m_7993_();
        boolean hasItem = !current.m_41619_();
        boolean hadItem = !lastOutputSnapshot.m_41619_();

        if (hasItem && !hadItem) {
            sealerToastMessage = buildSealerToastMessage(current);
        } else if (!hasItem && hadItem) {
            sealerToastMessage = null;
            preCraftGear = ItemStack.f_41583_;
        }

        // Stores m_41777_() of the current stack for comparison on the next call.
        lastOutputSnapshot = current.m_41777_();
    }

    /**
     * Moves the burst area over the output slot each tick and pops a burst whenever the slot's
     * m_6657_() is true.
     */
    private void tickOutputSlotParticle() {
        Slot outputSlot = m_6262_().getOutputSlot();
        if (outputSlot == null) {
            return;
        }

        int particleSize = 28;
        // Centres the 28 pixel area on the 16 pixel slot by shifting it (28 - 16) / 2 = 6 pixels.
        // A slot at x = 134 spawns from x = 128.
        int spawnX = outputSlot.f_40220_ - (particleSize - 16) / 2;
        int spawnY = outputSlot.f_40221_ - (particleSize - 16) / 2;
        outputSlotParticle.spawnedPosition(spawnX, spawnY);

        if (outputSlot.m_6657_()) {
            outputSlotParticle.pop(1f, 1f);
        }

        outputSlotParticle.tick();
    }

    /**
     * A ScreenParticle whose spawn point and angle range are recomputed from craft progress before
     * each emission.
     */
    private static final class PathFollowingScreenParticle extends ScreenParticle {

        private final Function<Float, ParticleTarget> targetFunction;
        private final Predicate<Float> activePredicate;
        private final float velocityMultiplier;
        private final float quantityMultiplier;
        private final float angleSpread;

        private PathFollowingScreenParticle(Function<Float, ParticleTarget> targetFunction,
                                            Predicate<Float> activePredicate,
                                            float velocityMultiplier,
                                            float quantityMultiplier,
                                            float angleSpread) {
            this.targetFunction = targetFunction;
            this.activePredicate = activePredicate;
            this.velocityMultiplier = velocityMultiplier;
            this.quantityMultiplier = quantityMultiplier;
            this.angleSpread = angleSpread;
        }

        /**
         * Rounds the target to whole pixels for spawnedPosition and centres the angle range on the
         * target heading. For example, a heading of 0 with a spread of 18 gives -18 to 18.
         */
        private void updateTarget(float craftProgress) {
            ParticleTarget target = targetFunction.apply(craftProgress);
            int spawnX = Math.round(target.x());
            int spawnY = Math.round(target.y());
            spawnedPosition(spawnX, spawnY);
            angleRange(target.angleDeg() - angleSpread, target.angleDeg() + angleSpread);
        }

        /**
         * Pops with this emitter's own multipliers, but only while the shared predicate accepts
         * the progress.
         */
        private void emit(float craftProgress) {
            if (activePredicate.test(craftProgress)) {
                pop(velocityMultiplier, quantityMultiplier);
            }
        }
    }

    /**
     * Returns null when no gear was recorded, that is when attemptCraft did not run for this
     * output. The recorded gear is cleared even when no diff is found, so each craft produces at
     * most one toast attempt.
     */
    @Nullable
    private Component buildSealerToastMessage(ItemStack outputStack) {
        if (preCraftGear.m_41619_()) {
            return null;
        }

        ItemStack previousStack = preCraftGear;

        VaultGearData before = VaultGearData.read(previousStack);
        VaultGearData after = VaultGearData.read(outputStack);

        ModifierDiff diff = findModifierDiff(before, after);
        preCraftGear = ItemStack.f_41583_;

        if (diff == null) {
            return null;
        }

        return createToastComponent(diff, before, after, previousStack, outputStack);
    }

    @Nullable
    private ModifierDiff findModifierDiff(VaultGearData before, VaultGearData after) {
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            ModifierDiff diff = findModifierDiff(before.getModifiers(type), after.getModifiers(type), type);
            if (diff != null) {
                return diff;
            }
        }

        return null;
    }

    /**
     * Matches modifiers greedily by their serialized NBT, and each before entry is used at most
     * once. Before [A, A, B] and after [A, B, C] leaves C added and one A removed, which gives
     * REPLACED. A modifier with a changed value counts as one removed plus one added.
     */
    @Nullable
    private ModifierDiff findModifierDiff(List<VaultGearModifier<?>> beforeMods,
                                          List<VaultGearModifier<?>> afterMods,
                                          VaultGearModifier.AffixType type) {
        List<ModifierEntry> beforeEntries = new ArrayList<>();
        beforeMods.forEach(mod -> beforeEntries.add(new ModifierEntry(mod)));
        List<ModifierEntry> afterEntries = new ArrayList<>();
        afterMods.forEach(mod -> afterEntries.add(new ModifierEntry(mod)));

        boolean[] beforeMatched = new boolean[beforeEntries.size()];
        boolean[] afterMatched = new boolean[afterEntries.size()];

        for (int i = 0; i < afterEntries.size(); i++) {
            ModifierEntry afterEntry = afterEntries.get(i);
            for (int j = 0; j < beforeEntries.size(); j++) {
                if (beforeMatched[j]) {
                    continue;
                }

                if (afterEntry.matches(beforeEntries.get(j))) {
                    afterMatched[i] = true;
                    beforeMatched[j] = true;
                    break;
                }
            }
        }

        List<ModifierEntry> added = new ArrayList<>();
        List<ModifierEntry> removed = new ArrayList<>();

        for (int i = 0; i < afterEntries.size(); i++) {
            if (!afterMatched[i]) {
                added.add(afterEntries.get(i));
            }
        }
        for (int i = 0; i < beforeEntries.size(); i++) {
            if (!beforeMatched[i]) {
                removed.add(beforeEntries.get(i));
            }
        }

        // Anything other than exactly one unmatched after entry cannot be described as one change,
        // so null is returned.
        if (added.isEmpty() || added.size() > 1) {
            return null;
        }

        ModifierEntry addedEntry = added.get(0);
        if (removed.isEmpty()) {
            return new ModifierDiff(ModifierDiff.ChangeType.ADDED, type, addedEntry.modifier(), null);
        }

        // One addition with two or more removals is also reported as no describable change.
        if (removed.size() > 1) {
            return null;
        }

        return new ModifierDiff(ModifierDiff.ChangeType.REPLACED, type, addedEntry.modifier(), removed.get(0).modifier());
    }

    /**
     * Caches the serialized tag at construction, so the nested matching loop compares tags without
     * serializing again on every pair.
     */
    private static class ModifierEntry {
        private final VaultGearModifier<?> modifier;
        private final CompoundTag serialized;

        private ModifierEntry(VaultGearModifier<?> modifier) {
            this.modifier = modifier;
            this.serialized = serialize(modifier);
        }

        private VaultGearModifier<?> modifier() {
            return modifier;
        }

        /**
         * Equality of the full tags written by toNbt. Any difference in the written data makes two
         * modifiers distinct.
         */
        private boolean matches(ModifierEntry other) {
            return serialized.equals(other.serialized);
        }

        private static CompoundTag serialize(VaultGearModifier<?> modifier) {
            CompoundTag tag = new CompoundTag();
            modifier.toNbt(tag);
            return tag;
        }
    }

    /**
     * The single change found for one affix type. removed is null for ADDED and set for REPLACED.
     */
    private record ModifierDiff(ModifierDiff.ChangeType changeType,
                                VaultGearModifier.AffixType affixType,
                                VaultGearModifier<?> added,
                                @Nullable VaultGearModifier<?> removed) {
        private enum ChangeType {
            ADDED,
            REPLACED
        }
    }

    /**
     * Builds "Added X affix" or "Replaced Y with X" in gold around modifier text. The removed
     * modifier is rendered against the before data and stack, the added one against the after data
     * and stack. Any other case returns the empty component.
     */
    private Component createToastComponent(ModifierDiff diff,
                                           VaultGearData before,
                                           VaultGearData after,
                                           ItemStack beforeStack,
                                           ItemStack afterStack) {
        MutableComponent component = new TextComponent("");

        if (diff.changeType() == ModifierDiff.ChangeType.ADDED) {
            component.m_7220_(new TextComponent("Added ").m_130940_(ChatFormatting.GOLD));
            component.m_7220_(createModifierDisplay(diff.added(), diff.affixType(), after, afterStack));
            component.m_7220_(new TextComponent(" affix").m_130940_(ChatFormatting.GOLD));
            return component;
        }

        if (diff.changeType() == ModifierDiff.ChangeType.REPLACED && diff.removed() != null) {
            component.m_7220_(new TextComponent("Replaced ").m_130940_(ChatFormatting.GOLD));
            component.m_7220_(createModifierDisplay(diff.removed(), diff.affixType(), before, beforeStack));
            component.m_7220_(new TextComponent(" with ").m_130940_(ChatFormatting.GOLD));
            component.m_7220_(createModifierDisplay(diff.added(), diff.affixType(), after, afterStack));
            return component;
        }

        return component;
    }

    /**
     * Uses the modifier's own display when getDisplay yields one. Otherwise it shows the
     * attribute's registry name in aqua, or "Unknown" when that name is null. A null modifier
     * becomes grey "Unknown".
     */
    private Component createModifierDisplay(@Nullable VaultGearModifier<?> modifier,
                                            VaultGearModifier.AffixType type,
                                            VaultGearData data,
                                            ItemStack stack) {
        if (modifier == null) {
            return new TextComponent("Unknown").m_130940_(ChatFormatting.GRAY);
        }

        return modifier.getDisplay(data, type, stack, false, false)
                .map(Component::m_6881_)
                .orElseGet(() -> {
                    String id = modifier.getAttribute().getRegistryName() == null
                            ? "Unknown"
                            : modifier.getAttribute().getRegistryName().toString();
                    return new TextComponent(id).m_130940_(ChatFormatting.AQUA);
                });
    }

    /**
     * Toast label that swaps null or blank values for f_131282_ and keeps itself visible after
     * every change.
     */
    private static final class SealerToastElement
            extends DynamicLabelElement<Component, SealerToastElement> {

        private SealerToastElement(IPosition position,
                                   ISize size,
                                   Supplier<Component> valueSupplier,
                                   LabelTextStyle.Builder labelTextStyle) {
            super(position, size, valueSupplier, labelTextStyle);
        }

        @Override
        protected void onValueChanged(Component value) {
            boolean hasText = value != null && !value.getString().isBlank();
            this.set(hasText ? value : TextComponent.f_131282_);
            setVisible(true);
        }
    }

    /**
     * Repeats the button's guards because the method can be invoked directly. The gear is recorded
     * before the timer starts, so the later diff has a baseline. An empty gear slot returns before
     * any state changes.
     */
    private void attemptCraft() {
        if (!VaultSealerRequestModificationMessage.canApply(m_6262_(), playerInventory.f_35978_)) {
            return;
        }

        if (isCrafting()) {
            return;
        }

        // Capture gear state before crafting
        ItemStack gear = m_6262_().getGearInputSlot().m_7993_();
        if (gear.m_41619_()) {
            return;
        }
        this.preCraftGear = gear.m_41777_();
        // Clearing the old toast here keeps the previous result from showing during the new craft.
        this.sealerToastMessage = null;

        // Starting the timer makes isCrafting true at once, which disables the button until
        // getCraftProgress completes the craft.
        craftStartTime = System.currentTimeMillis();
        ModNetwork.CHANNEL.sendToServer(ServerboundSealerStartCraftingMessage.INSTANCE);
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                ModSounds.GEAR_SEAL,
                1.0f,
                1.0f
        ));
    }

    /**
     * Reports, in order: the canApply error from CORRUPT_GEAR, a missing gear prompt, unmodifiable
     * gear, and otherwise the cost lines. Gold and painite lines appear only for positive amounts.
     * The focus line is always added.
     */
    private List<Component> createCraftButtonTooltip() {
        GearModification.Result result = ModGearModifications.CORRUPT_GEAR.canApply(
                m_6262_().getGearInputSlot().m_7993_(),
                m_6262_().getFocusSlot().m_7993_(),
                this.playerInventory.f_35978_,
                GearRollHelper.rand
        );
        if (!result.success()) {
            return List.of(result.getError(ModGearModifications.CORRUPT_GEAR));
        }

        ItemStack gear = m_6262_().getGearInputSlot().m_7993_();
        if (gear.m_41619_()) {
            return List.of(new TextComponent("Insert Vault Gear").m_130940_(ChatFormatting.GRAY));
        }

        VaultGearData data = VaultGearData.read(gear);
        if (!data.isModifiable()) {
            return List.of(new TextComponent("This gear cannot be sealed").m_130940_(ChatFormatting.RED));
        }

        VaultSealerCost cost = VaultSealerCost.of(data);
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(new TextComponent("Seal Cost").m_130940_(ChatFormatting.GOLD));
        if (cost.vaultGold() > 0) {
            tooltip.add(createCostLine(hasEnoughGold(cost.vaultGold()), cost.vaultGold(), new ItemStack(ModBlocks.VAULT_GOLD)));
        }
        if (cost.painite() > 0) {
            tooltip.add(createCostLine(hasEnoughPainite(cost.painite()), cost.painite(), new ItemStack(ModItems.PAINITE_GEM)));
        }
        tooltip.add(createCostLine(hasEnoughFocus(cost.vorpalFocus()), cost.vorpalFocus(), new ItemStack(ModItems.VORPAL_FOCUS)));

        return tooltip;
    }

    /**
     * One cost line: a green tick or red cross for availability, the amount in white, then the
     * item's m_41786_ name in grey.
     */
    private Component createCostLine(boolean available, int amount, ItemStack costStack) {
        MutableComponent line = new TextComponent("");
        line.m_7220_(new TextComponent(available ? "✔ " : "❌ ")
                .m_130940_(available ? ChatFormatting.GREEN : ChatFormatting.RED));
        line.m_7220_(new TextComponent(amount + " ").m_130940_(ChatFormatting.WHITE));
        line.m_7220_(costStack.m_41786_().m_6881_().m_130940_(ChatFormatting.GRAY));
        return line;
    }

    /**
     * Zero or negative requirements pass, as does a player whose m_7500_() is true. The gold slot
     * and the inventory are checked separately, not summed: needing 10 with 6 in the slot and 5 in
     * the inventory returns false.
     */
    private boolean hasEnoughGold(int requiredGold) {
        if (requiredGold <= 0) {
            return true;
        }
        if (playerInventory.f_35978_.m_7500_()) {
            return true;
        }

        int slotAmount = m_6262_().getGoldSlot().m_7993_().m_41613_();
        if (slotAmount >= requiredGold) {
            return true;
        }

        return getPlayerGoldCount() >= requiredGold;
    }

    /**
     * Only the painite slot's count is compared. The player inventory is not consulted here.
     */
    private boolean hasEnoughPainite(int requiredPainite) {
        return requiredPainite <= 0 || m_6262_().getPainiteSlot().m_7993_().m_41613_() >= requiredPainite;
    }

    private boolean hasEnoughFocus(int requiredFocus) {
        return requiredFocus <= 0 || m_6262_().getFocusSlot().m_7993_().m_41613_() >= requiredFocus;
    }

    /**
     * Adds up the counts of all stacks whose item is VAULT_GOLD across everything
     * InventoryUtil.findAllItems returns for the player.
     */
    private int getPlayerGoldCount() {
        int count = 0;
        for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItems(playerInventory.f_35978_)) {
            if (access.getItem() == ModBlocks.VAULT_GOLD) {
                count += access.getStack().m_41613_();
            }
        }
        return count;
    }

    /**
     * Value for the gold counter: the coin pouch amount read from the player's m_150109_() plus
     * the gold slot count. It returns 0 when Minecraft's f_91074_ is null.
     */
    private int getCoinPouchGoldValue() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return 0;

        int goldValue = CoinPouchItem.getGoldAmount(minecraft.f_91074_.m_150109_());
        return goldValue + m_6262_().getGoldSlot().m_7993_().m_41613_();
    }

    /**
     * Escape, or a key matching the f_92092_ binding, calls m_7379_ and consumes the event. Every
     * other key goes to the superclass.
     */
    @Override
    public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
        InputConstants.Key key = InputConstants.m_84827_(pKeyCode, pScanCode);

        if (pKeyCode == GLFW.GLFW_KEY_ESCAPE || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
            this.m_7379_();
            return true;
        }

        return super.m_7933_(pKeyCode, pScanCode, pModifiers);
    }

    /**
     * Gold counter label that replaces its text with the decimal digits of each new value.
     */
    public static final class CoinCountElement
            extends DynamicLabelElement<Integer, CoinCountElement> {

        public CoinCountElement(IPosition position,
                                ISize size,
                                Supplier<Integer> valueSupplier,
                                LabelTextStyle.Builder labelTextStyle) {
            super(position, size, valueSupplier, labelTextStyle);
        }

        @Override
        protected void onValueChanged(Integer value) {
            Component shardText = new TextComponent(String.valueOf(value));
            this.set(shardText);
        }
    }
}

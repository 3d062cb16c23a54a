/*
 * Draws an altar block entity each frame from its display state. The main render method stops
 * early for idle altars, then draws the input item, up to four pillar lines, the crouch hint at
 * the base, and finally the beam. Per-pillar timing is gathered into a PillarView built fresh for
 * each pillar each frame. Its derived values (bob, spin, pop, flip, aim) feed either the plain
 * pillar path or the open-choice path. Every placement pushes the shared PoseStack and pops it
 * again, so helpers leave it as they found it. Labels stack upward, because each drawLabelAbove
 * returns its top edge for the next label to start from.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.block.VaultAltarBlock;
import selnenor.vault.block.entity.VaultAltarDisplayState;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.render.lootbeam.LootBeamLook;
import selnenor.vault.client.render.lootbeam.LootBeamRenderer;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.AnimationTicks;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the altar's items for {@link VaultAltarTileEntity}:
 * <p>
 * <b>The input item</b>: floats and bobs above the centre of the altar, facing the player. While infusing it rises,
 * grows and spins faster.
 * <p>
 * <b>Pillars</b> (one per recipe line): each line shows its item spinning above its pillar, with how much is still
 * needed above it, and its styled name and reroll hint while crouching or aiming. A completed line sinks away.
 * <p>
 * <b>The beam</b>: once the altar is ready, a loot beam rises from above the altar.
 */
@OnlyIn(Dist.CLIENT)
public class VaultAltarRenderer implements BlockEntityRenderer<VaultAltarTileEntity> {

    /**
     * Height a completed line's item sinks to. It lies below PILLAR_ITEM_HEIGHT, so the drop is
     * 1.47 - 1.05 = 0.42 blocks plus whatever bob it had.
     */
    private static final double PILLAR_SINK_BOTTOM = 1.05D;
    /**
     * Share of the item's scale lost by the end of the sink: at full sink it is drawn at 0.42 * (1
     * - 0.7) = 0.126.
     */
    private static final float SINK_SHRINK = 0.7F;
    /**
     * Heights are in blocks above the block's origin, where the pose stack starts for a block
     * entity renderer.
     */
    private static final double PILLAR_ITEM_HEIGHT = 1.47D;
    /**
     * Bottom edge of the count label; the name, buff and hint labels stack upward from its top.
     */
    private static final double PILLAR_COUNT_BOTTOM = 1.65D;
    private static final float PILLAR_ITEM_SCALE = 0.42F;
    /**
     * Multiplied by the animation time in spin(), so every pillar turns in step, one full turn per
     * 240 ticks.
     */
    private static final float PILLAR_SPIN_DEGREES_PER_TICK = 1.5F;
    /**
     * Bob amplitude in blocks; each pillar's sine is shifted by 1.7 radians per index, so the
     * pillars do not bob together.
     */
    private static final double PILLAR_BOB_BLOCKS = 0.025D;

    /**
     * Converts font pixels to blocks: the font's line height times this scale gives the count
     * label's height.
     */
    private static final float COUNT_TEXT_SCALE = 0.0125F;
    private static final int COUNT_RGB = 0xFFFFFF;
    private static final int TEXT_BACKGROUND_ARGB = 0x55000000;

    /**
     * Vertical gap in blocks between one stacked label's top and the next label's bottom.
     */
    private static final double LABEL_GAP = 0.02D;
    private static final float NAME_TEXT_SCALE = 0.009F;
    private static final float HINT_TEXT_SCALE = 0.009F;
    /**
     * Maximum row width in font pixels before the base hint wraps onto another row.
     */
    private static final int HINT_WRAP_PIXELS = 150;

    /**
     * Top edge of the first base hint row; each later row is drawn one row height lower.
     */
    private static final double HINT_TOP_HEIGHT = 0.62D;
    /**
     * How far the base hint sits from the block centre towards the camera. A camera horizontally
     * this close or closer gets no hint, which also keeps the bearing division away from a zero
     * distance.
     */
    private static final double HINT_OUT_FROM_CENTRE = 0.75D;
    /**
     * Beyond this horizontal distance from the centre the base hint is not drawn.
     */
    private static final double HINT_RANGE_BLOCKS = 8.0D;
    private static final int HINT_RGB = VaultAltarClient.ALTAR_COLORS[2];
    /**
     * Any label whose scale share is below this is skipped, so names and hints are not drawn at a
     * near-zero size while fading in.
     */
    private static final float MIN_TEXT_SHARE = 0.02F;

    /**
     * Extra scale added at full reroll aim, on top of any fed or reroll pop.
     */
    private static final float REROLL_AIM_POP_SIZE = 0.35F;
    private static final double REROLL_AIM_ITEM_LIFT = 0.05D;
    private static final double REROLL_AIM_LABEL_LIFT = 0.1D;

    /**
     * How long each side of an open two-side pillar is shown before swapping to the other,
     * in game ticks.
     */
    private static final int CHOICE_SIDE_TICKS = 60;

    /**
     * The half-width, in ticks, of the dip around each swap.
     */
    private static final float CHOICE_SWAP_HALF_TICKS = CHOICE_SIDE_TICKS / 24.0F;

    /** How far the item dips at a swap. */
    private static final float CHOICE_SWAP_DIP = 0.45F;

    /**
     * The text scale of the capacity / time buff line on an open pillar.
     */
    private static final float CHOICE_EFFECT_TEXT_SCALE = 0.0065F;

    /** How long a line swells after being fed. */
    private static final float FED_POP_TICKS = 6.0F;
    /**
     * Peak extra scale of the fed swell; Easing.BUMP shapes it over FED_POP_TICKS.
     */
    private static final float FED_POP_SIZE = 0.35F;
    /** How long a line's pop and tumble after a reroll lasts. */
    private static final float REROLL_TICKS = 10.0F;
    /**
     * Peak extra scale after a reroll, shaped by Easing.BUMP over REROLL_TICKS.
     */
    private static final float REROLL_POP_SIZE = 0.4F;

    /** Resting height of the input item. */
    private static final double ROCK_HEIGHT = 1.35D;
    /** How much the input item rises as the infusion progresses. */
    private static final double ROCK_INFUSION_LIFT = 0.6D;
    /** How much bigger the input item gets by the end of the infusion. */
    private static final float ROCK_INFUSION_GROWTH = 0.15F;
    /** Extra full turns the input item makes over the whole infusion. */
    private static final float ROCK_INFUSION_TURNS = 3.0F;
    /**
     * Bob amplitude of the input item; its sine runs on animation time divided by 16.
     */
    private static final double ROCK_BOB_BLOCKS = 0.03D;

    /** Height above the block where the beam starts. */
    private static final double BEAM_BASE_HEIGHT = 1.6D;

    /**
     * Ticks after the ready moment for the beam to reach full height.
     */
    private static final float BEAM_RISE_TICKS = 10.0F;

    /**
     * Shared beam appearance. Its own alpha is used while the altar is ready but not infusing.
     */
    private static final LootBeamLook BEAM_LOOK = new LootBeamLook(
            1.6F, 0.6F, 0.75F, 0.0F, false, false
    );
    private static final int BEAM_RGB = VaultAltarClient.ALTAR_COLORS[1];
    /**
     * Used instead of the look's alpha while infusing.
     */
    private static final float BEAM_INFUSING_ALPHA = 1.0F;

    /**
     * Client instance, used for the local player, font, item renderer, camera and entity render
     * orientation.
     */
    private final Minecraft minecraft = Minecraft.m_91087_();

    public VaultAltarRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Runs for each altar every frame. A present, non-idle state, a level and a local player are
     * all needed before anything is drawn.
     */
    @Override
    public void m_6922_(VaultAltarTileEntity altar, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int combinedLight, int combinedOverlay) {
        // IDLE altars show nothing until the flow begins
        if (altar.getAltarState() == null || altar.getAltarState() == VaultAltarTileEntity.AltarState.IDLE) {
            return;
        }

        Level level = altar.m_58904_();
        LocalPlayer player = this.minecraft.f_91074_;
        // The level supplies time and light; the player supplies facing, crouch state and
        // ownership.
        if (level == null || player == null) {
            return;
        }

        long gameTime = level.m_46467_();
        // Combines whole game ticks and the partial tick into one smooth animation time for the
        // bobs and spins.
        float now = AnimationTicks.of(gameTime, partialTicks);
        // Light is sampled one block above the altar, where the items float, and used for every
        // part instead of the passed-in combinedLight.
        int light = LevelRenderer.m_109541_(level, altar.m_58899_().m_7494_());

        VaultAltarDisplayState display = altar.getDisplayState();

        // The input item is drawn whether or not a recipe is present.
        this.renderRock(altar, display, player, gameTime, partialTicks, now, poseStack, buffers, light, combinedOverlay);

        // Crouching shows every pillar's name and the base hint.
        boolean shiftHeld = player.m_6144_();

        // Worked out once per frame and shared by every pillar view.
        AltarExoticPreference shownSides = shownSidesFor(altar, player);

        AltarInfusionRecipe recipe = altar.getRecipe();
        if (recipe != null) {
            List<RequiredItems> lines = recipe.getRequiredItems();
            // Lines beyond the fourth are never drawn.
            for (int pillar = 0; pillar < Math.min(lines.size(), 4); pillar++) {
                PillarView view = new PillarView(
                        pillar, display, shiftHeld, shownSides,
                        gameTime, partialTicks, now, light, combinedOverlay
                );
                this.renderPillar(lines.get(pillar), view, poseStack, buffers);
            }
        }

        // The hint is drawn once from the base rather than over each pillar.
        if (shiftHeld) {
            this.renderBaseHint(altar, player, poseStack, buffers, light);
        }

        // renderBeam also waits for the ready moment before drawing anything.
        if (display.isReady()) {
            this.renderBeam(display, gameTime, partialTicks, poseStack, buffers);
        }
    }

    /**
     * The input item, bobbing above the centre and facing the player; while infusing it rises, grows and spins faster.
     */
    private void renderRock(VaultAltarTileEntity altar, VaultAltarDisplayState display, LocalPlayer player, long gameTime, float partialTicks, float now, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        // A null or empty input draws no item.
        ItemStack rock = altar.getInput();
        if (rock == null || rock.m_41619_()) {
            return;
        }
        // Outside infusion the progress terms are zero, so the item rests at its plain height,
        // size and facing.
        float infusion = display.isInfusing()
                ? Easing.SMOOTHSTEP.calc(display.infusionProgress(gameTime, partialTicks))
                : 0.0F;

        // Example: at full infusion the centre height is 1.35 + 0.6 = 1.95 blocks, plus or minus
        // the 0.03 bob.
        double height = ROCK_HEIGHT
                + Math.sin(now / 16.0D) * ROCK_BOB_BLOCKS
                + ROCK_INFUSION_LIFT * infusion;

        // Faces the player, and turns faster as the infusion progresses.
        float facing = 180.0F - player.m_146908_();
        // Squaring the progress makes the extra turning start slowly. At eased progress 0.5 it
        // adds 3 * 360 * 0.25 = 270 degrees, and at 1 it adds 1080 degrees, three whole turns, so
        // the item ends facing the player again.
        float spin = facing + ROCK_INFUSION_TURNS * 360.0F * infusion * infusion;
        // Scale grows from 1.0 to 1.15 as infusion completes; the item sits over the block centre
        // at 0.5, 0.5.
        renderItem(rock, 0.5D, height, 0.5D, 1.0F + ROCK_INFUSION_GROWTH * infusion, spin, poseStack, buffers, light, overlay);
    }

    /**
     * Which side of the exotic choice a given player is offered: the owner's own preference, or both for anyone else.
     */
    private static AltarExoticPreference shownSidesFor(VaultAltarTileEntity altar, LocalPlayer player) {
        // The viewer's own client option applies only when the local player's UUID matches the
        // altar owner; everyone else sees both sides alternate.
        return player.m_142081_().equals(altar.getOwner())
                ? ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue()
                : AltarExoticPreference.BOTH;
    }

    /**
     * Everything the renderer needs to know about one pillar, gathered once.
     */
    public record PillarView(
            int pillar,
            VaultAltarDisplayState display,
            boolean shiftHeld,
            AltarExoticPreference shownSides,
            long gameTime,
            float partialTicks,
            float now,
            int light,
            int overlay
    ) {
        /**
         * Pillar centres come from the block class in block-local coordinates, the same space as
         * the pose stack.
         */
        double centreX() {
            return VaultAltarBlock.pillarCentreX(this.pillar);
        }

        double centreZ() {
            return VaultAltarBlock.pillarCentreZ(this.pillar);
        }

        double bob() {
            // The phase offset of 1.7 per pillar index staggers the bobs.
            return Math.sin(this.now / 12.0D + this.pillar * 1.7D) * PILLAR_BOB_BLOCKS;
        }

        float spin() {
            return this.now * PILLAR_SPIN_DEGREES_PER_TICK;
        }

        /**
         * The time since this pillar's last line change can be negative; renderPillar runs its
         * sink only when it is zero or more.
         */
        float sinceChange() {
            return this.display.ticksSinceLineChange(this.pillar, this.gameTime, this.partialTicks);
        }

        /** How far the reroll aim at this pillar has eased in. */
        float aim() {
            // The raw aim share from the display state, passed through EASE_OUT_BACK.
            return Easing.EASE_OUT_BACK.calc(this.display.rerollAim(this.pillar, this.partialTicks));
        }

        /** The combined scale bump: whatever just changed, plus anything being aimed at. */
        float pop() {
            // Example: with no recent change and full aim, the scale is 1 + 0 + 0.35 = 1.35.
            return 1.0F + popSize(this.display.lineChange(this.pillar), this.sinceChange()) + REROLL_AIM_POP_SIZE * this.aim();
        }

        /** The full turn after a reroll. */
        float flip() {
            // Other change kinds never add a turn.
            if (this.display.lineChange(this.pillar) != VaultAltarDisplayState.LineChange.REROLLED) {
                return 0.0F;
            }
            // The share of REROLL_TICKS passed, clamped to 0..1. From 10 ticks on, the result
            // stays 360 degrees, a full turn that looks like no turn at all.
            float tumble = Mth.m_14036_(this.sinceChange() / REROLL_TICKS, 0.0F, 1.0F);
            return 360.0F * Easing.SMOOTHSTEP.calc(tumble);
        }
    }

    /**
     * One pillar: the item its line wants, spun and bobbed above the pillar, with how much is still
     * needed above that, and its name and reroll hint when shown. A completed line sinks away.
     */
    private void renderPillar(RequiredItems line, PillarView view, PoseStack poseStack, MultiBufferSource buffers) {
        // A line with no items draws nothing at all, not even its count.
        if (line.getItems().isEmpty()) {
            return;
        }

        Optional<RequiredItems> exoticOption = line.getExoticOption();
        // An exotic option counts only if it has items; otherwise the line is drawn as a plain
        // pillar.
        if (exoticOption.isPresent() && !exoticOption.get().getItems().isEmpty()) {
            this.renderOpenChoice(line, exoticOption.get(), view, poseStack, buffers);
            return;
        }

        double x = view.centreX();
        double z = view.centreZ();
        VaultAltarDisplayState display = view.display();
        int pillar = view.pillar();
        float sinceChange = view.sinceChange();

        // The shown item is picked from the line by game time, so lines with several items can
        // cycle.
        ItemStack shown = VaultAltarClient.shownItem(line, view.gameTime());
        double bob = view.bob();
        float spin = view.spin();

        // A freshly completed line sinks into its pillar over 8 ticks, then is hidden.
        if (line.isComplete() && sinceChange >= 0.0F) {
            // Outside the 8-tick window, or when the latest change was not DONE, a complete line
            // is hidden.
            boolean sinking = display.lineChange(pillar) == VaultAltarDisplayState.LineChange.DONE
                    && sinceChange < 8.0F;
            if (!sinking) {
                return;
            }
            // The clamped share of the 8 ticks is eased, then used to move from the bobbing height
            // down to PILLAR_SINK_BOTTOM and to shrink the scale.
            float sink = Easing.EASE_IN_CUBIC.calc(Mth.m_14036_(sinceChange / 8.0F, 0.0F, 1.0F));
            double height = Mth.m_14139_(sink, PILLAR_ITEM_HEIGHT + bob, PILLAR_SINK_BOTTOM);
            this.renderItem(shown, x, height, z, PILLAR_ITEM_SCALE * (1.0F - SINK_SHRINK * sink), spin, poseStack, buffers, view.light(), view.overlay());
            return;
        }

        float aim = view.aim();
        float pop = view.pop();
        // Aim lifts the item by up to 0.05 blocks, and a reroll's tumble is added to the shared
        // spin.
        this.renderItem(shown, x, PILLAR_ITEM_HEIGHT + bob + REROLL_AIM_ITEM_LIFT * aim, z, PILLAR_ITEM_SCALE * pop, spin + view.flip(), poseStack, buffers, view.light(), view.overlay());
        // Counts against the display state's shown amount, clamped at zero: with 8 required and 10
        // shown it reads 0.
        int missingAmount = Math.max(0, line.getAmountRequired() - display.shownAmount(pillar, view.gameTime(), view.partialTicks()));
        // Exotic lines show their count in shimmering gold.
        Component missing = line.isExotic() ? goldShimmer(String.valueOf(missingAmount)) : new TextComponent(String.valueOf(missingAmount));
        this.renderPillarLabels(missing, shown, x, z, pop, aim, view.shiftHeld(), poseStack, buffers, view.light());
    }

    /**
     * A line with an exotic option: one item that either swaps between the plain and the exotic side
     * or shows the preferred one, with its count, and the exotic side's buff above the count.
     */
    private void renderOpenChoice(RequiredItems plain, RequiredItems exotic, PillarView view, PoseStack poseStack, MultiBufferSource buffers) {
        // Sides alternate on game time, so every player sees the same side at the same moment.
        boolean swapping = view.shownSides() == AltarExoticPreference.BOTH;
        // Example: game time 130 / 60 = 2, which is even, so the plain side shows; at 185 / 60 = 3
        // the exotic side shows. Each side lasts 60 ticks.
        boolean showingExotic = swapping
                ? (view.gameTime() / CHOICE_SIDE_TICKS) % 2L == 1L
                : view.shownSides() == AltarExoticPreference.EXOTIC_ONLY;

        RequiredItems side = showingExotic ? exotic : plain;
        ItemStack shown = VaultAltarClient.shownItem(side, view.gameTime());

        float aim = view.aim();
        float pop = view.pop();

        // The swap dip applies only while the sides alternate; a fixed preference never dips.
        float swap = swapping ? sideSwapScale(view.gameTime(), view.partialTicks()) : 1.0F;
        double x = view.centreX();
        double z = view.centreZ();

        this.renderItem(shown, x, PILLAR_ITEM_HEIGHT + view.bob() + REROLL_AIM_ITEM_LIFT * aim, z, PILLAR_ITEM_SCALE * pop * swap, view.spin() + view.flip(), poseStack, buffers, view.light(), view.overlay());

        // Uses the side's own current amount rather than the display state's shown amount used on
        // plain pillars.
        String missingText = String.valueOf(Math.max(0, side.getAmountRequired() - side.getCurrentAmount()));
        Component missing = showingExotic ? goldShimmer(missingText) : new TextComponent(missingText);
        // The count shrinks with the swap dip; the labels above it do not.
        double countTop = drawLabelAbove(missing.m_7532_(), x, PILLAR_COUNT_BOTTOM + REROLL_AIM_LABEL_LIFT * aim, z, COUNT_TEXT_SCALE * pop * swap, COUNT_RGB, poseStack, buffers, view.light());

        // Crouching shows the name at full size; otherwise it grows with the aim.
        float nameShare = view.shiftHeld() ? 1.0F : aim;
        if (nameShare < MIN_TEXT_SHARE) {
            return;
        }
        // Starts at the count's top, so the name sits straight above the count when no buff line
        // is drawn.
        double effectTop = countTop;
        // The buff line is shown only while the exotic side is.
        if (showingExotic) {
            // The buff values are always read from the plain line, even though the exotic side is
            // shown.
            effectTop = drawLabelAbove(goldShimmer(VaultAltarClient.exoticEffectText(plain.getExoticCapacityGain(), plain.getExoticTimeGainSeconds())).m_7532_(), x, countTop + LABEL_GAP,
                    z, CHOICE_EFFECT_TEXT_SCALE * nameShare, COUNT_RGB, poseStack, buffers, view.light());
        }
        double nameTop = drawLabelAbove(styledName(shown).m_7532_(), x, effectTop + LABEL_GAP, z, NAME_TEXT_SCALE * nameShare, COUNT_RGB, poseStack, buffers, view.light());
        // The reroll hint needs aim; crouching alone does not show it.
        if (aim < MIN_TEXT_SHARE) {
            return;
        }
        drawLabelAbove(VaultAltarClient.REROLL_TARGET_HINT.m_7532_(), x, nameTop + LABEL_GAP, z, HINT_TEXT_SCALE * aim, HINT_RGB, poseStack, buffers, view.light());
    }

    /**
     * The scale dip around a swap: down by {@link #CHOICE_SWAP_DIP} at the moment of the change,
     * eased out on both sides.
     */
    private static float sideSwapScale(long gameTime, float partialTicks) {
        // Example: game time 119 with partial 0.5 gives 59.5 ticks into the side, 0.5 ticks from
        // the swap. Against a half width of 60 / 24 = 2.5 ticks that is a share of 0.2, so the
        // item is well into its dip. At 30 ticks in, the share clamps to 1 and there is no dip.
        float tickInSide = gameTime % CHOICE_SIDE_TICKS + partialTicks;
        float ticksFromSwap = Math.min(tickInSide, CHOICE_SIDE_TICKS - tickInSide);
        float share = Mth.m_14036_(ticksFromSwap / CHOICE_SWAP_HALF_TICKS, 0.0F, 1.0F);
        // When the eased share is 0 the scale is 1 - 0.45 = 0.55; when it is 1 the scale is 1.
        return 1.0F - CHOICE_SWAP_DIP * (1.0F - Easing.EASE_OUT_CUBIC.calc(share));
    }

    /**
     * Text shimmering between two golds.
     */
    private static Component goldShimmer(String text) {
        return ShimmerText.shimmer(text, 0xFCBA03, 0xFFF8E0);
    }

    /**
     * An item's name in its rarity style.
     */
    private static Component styledName(ItemStack stack) {
        // The stack's display name, styled with its rarity's style modifier.
        return stack.m_41786_().m_6881_().m_130938_(stack.m_41791_().getStyleModifier());
    }

    /**
     * Count, then the styled name and the reroll hint stacked above it.
     */
    private void renderPillarLabels(Component missing, ItemStack shown, double x, double z, float pop, float aim, boolean shiftHeld, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Same count placement as the open-choice path, but without any swap dip.
        double countTop = drawLabelAbove(missing.m_7532_(), x, PILLAR_COUNT_BOTTOM + REROLL_AIM_LABEL_LIFT * aim, z, COUNT_TEXT_SCALE * pop, COUNT_RGB, poseStack, buffers, light);

        // The name shows while crouching or aiming; the hint only while aiming.
        float nameShare = shiftHeld ? 1.0F : aim;
        if (nameShare < MIN_TEXT_SHARE) {
            return;
        }
        double nameTop = drawLabelAbove(styledName(shown).m_7532_(), x, countTop + LABEL_GAP, z, NAME_TEXT_SCALE * nameShare, COUNT_RGB, poseStack, buffers, light);
        if (aim < MIN_TEXT_SHARE) {
            return;
        }
        drawLabelAbove(VaultAltarClient.REROLL_TARGET_HINT.m_7532_(), x, nameTop + LABEL_GAP, z, HINT_TEXT_SCALE * aim, HINT_RGB, poseStack, buffers, light);
    }

    /**
     * How far past its resting scale a line swells after a change.
     */
    private static float popSize(VaultAltarDisplayState.LineChange change, float sinceChange) {
        // The switch covers all four change kinds, so a new kind added to LineChange must be
        // handled here.
        return switch (change) {
            case FED -> FED_POP_SIZE * Easing.BUMP.calc(sinceChange / FED_POP_TICKS);
            case REROLLED -> REROLL_POP_SIZE * Easing.BUMP.calc(sinceChange / REROLL_TICKS);
            case DONE, NONE -> 0.0F;
        };
    }

    /**
     * Places one item: push, move to the point, turn by yawDegrees, scale evenly, draw with the
     * ground transform, then pop so later draws are unaffected.
     */
    private void renderItem(ItemStack stack, double x, double y, double z, float scale, float yawDegrees, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(yawDegrees));
        poseStack.m_85841_(scale, scale, scale);
        this.minecraft.m_91291_().m_174269_(stack, ItemTransforms.TransformType.GROUND, light, overlay, poseStack, buffers, 0);
        poseStack.m_85849_();
    }

    /**
     * Draws the player's hint at the base, on the side facing the camera, while the camera is in range.
     */
    private void renderBaseHint(VaultAltarTileEntity altar, LocalPlayer player, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Both camera and centre are in world space, so only their horizontal difference is used.
        Vec3 camera = this.minecraft.f_91063_.m_109153_().m_90583_();
        Vec3 centre = Vec3.m_82512_(altar.m_58899_());
        double towardsCameraX = camera.f_82479_ - centre.f_82479_;
        double towardsCameraZ = camera.f_82481_ - centre.f_82481_;
        double horizontalDistance = Math.sqrt(towardsCameraX * towardsCameraX + towardsCameraZ * towardsCameraZ);
        // Example: a camera 0.5 blocks away horizontally, or 9 blocks away, gets no hint.
        if (horizontalDistance <= HINT_OUT_FROM_CENTRE || horizontalDistance > HINT_RANGE_BLOCKS) {
            return;
        }
        Optional<Component> hint = VaultAltarClient.baseHint(altar, player);
        if (hint.isEmpty()) {
            return;
        }
        // Out from the centre along the horizontal bearing to the camera.
        double x = 0.5D + (towardsCameraX / horizontalDistance) * HINT_OUT_FROM_CENTRE;
        double z = 0.5D + (towardsCameraZ / horizontalDistance) * HINT_OUT_FROM_CENTRE;
        // Wrapped rows go downwards from the top height.
        List<FormattedCharSequence> rows = this.minecraft.f_91062_.m_92923_(hint.get(), HINT_WRAP_PIXELS);
        // One row is the font's line height plus one pixel, converted to blocks.
        double rowHeight = (this.minecraft.f_91062_.f_92710_ + 1) * HINT_TEXT_SCALE;
        for (int row = 0; row < rows.size(); row++) {
            this.drawLabel(rows.get(row), x, HINT_TOP_HEIGHT - row * rowHeight, z, HINT_TEXT_SCALE, HINT_RGB, poseStack, buffers, light);
        }
    }

    /**
     * Draws one label with its bottom edge at {@code bottom}, facing the camera, and returns
     * the height of its top edge so callers can stack another one.
     */
    private double drawLabelAbove(FormattedCharSequence text, double x, double bottom, double z, float scale, int rgb, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // The top edge is the bottom plus one scaled line height; drawLabel draws downward from
        // that top edge.
        double top = bottom + this.minecraft.f_91062_.f_92710_ * scale;
        this.drawLabel(text, x, top, z, scale, rgb, poseStack, buffers, light);
        return top;
    }

    /**
     * Draws text centred on {@code x}, its top edge at {@code y}, facing the camera.
     */
    private void drawLabel(FormattedCharSequence text, double x, double y, double z, float scale, int rgb, PoseStack poseStack, MultiBufferSource buffers, int light) {
        Font font = this.minecraft.f_91062_;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // Turns the text to the renderer's camera orientation so it always faces the viewer.
        poseStack.m_85845_(this.minecraft.m_91290_().m_114470_());
        // Negative x and y scale flips the glyphs so they read the right way round from the camera
        // and grow downward from y.
        poseStack.m_85841_(-scale, -scale, scale);
        // Shifted left by half the text width so it centres on x, and drawn with the translucent
        // background.
        font.m_92733_(text, -font.m_92724_(text) / 2.0F, 0.0F, rgb, false, poseStack.m_85850_().m_85861_(), buffers, false, TEXT_BACKGROUND_ARGB, light);
        poseStack.m_85849_();
    }

    private void renderBeam(VaultAltarDisplayState display, long gameTime, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers) {
        // Before the ready moment is reached, the beam is not drawn.
        float sinceMoment = display.ticksSinceReadyMoment(gameTime, partialTicks);
        if (sinceMoment < 0.0F) {
            return;
        }
        // Height share eases from 0 to 1 over BEAM_RISE_TICKS, then stays at 1.
        float rise = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(sinceMoment / BEAM_RISE_TICKS, 0.0F, 1.0F));
        float alpha = display.isInfusing()
                ? BEAM_INFUSING_ALPHA
                : BEAM_LOOK.alpha();

        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, BEAM_BASE_HEIGHT, 0.5D);
        // Drawn from BEAM_BASE_HEIGHT above the block centre, with its spin driven by game time.
        LootBeamRenderer.renderBeam(poseStack, buffers, BEAM_RGB, alpha, rise, LootBeamRenderer.spinTicks(gameTime, partialTicks), BEAM_LOOK);
        poseStack.m_85849_();
    }

}

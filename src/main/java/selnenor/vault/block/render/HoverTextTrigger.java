/*
 * Decides, for every hover-text card on the client, whether it wants to be open this game tick,
 * and hands that decision to the card's HoverTextFocus together with whether a sibling card was
 * open. Every renderer calls tick once per frame, so the shared static state is grouped into
 * rounds keyed on the level's game time: enterRound opens a round once, and each reader then
 * appends its outcome to THIS_ROUND. Crosshair-triggered cards decide from this frame's single
 * shared pick. Aim-triggered cards offer a score, and the lowest score of a round opens that card
 * in the following round only. All state is static and unsynchronised, so callers must stay on the
 * render thread.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.client.gui.helper.GuiMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decides when a block's hover-text card opens: either with the crosshair on the block, or for the card aimed at best.
 *
 * <p>Every reader decides inside its own renderer, so each game tick is a round: the decisions of one round are
 * remembered and the next round judges against them.
 */
@OnlyIn(Dist.CLIENT)
final class HoverTextTrigger {
    /** How much of a card's width counts when aiming at it. */
    private static final double CARD_WIDTH_SHARE_FOR_AIM = 0.6;

    /** Distances are clamped to at least this when turning a card's size into an angle. */
    private static final double NEAREST_AIM_DISTANCE = 0.5;

    /** Any on-block crosshair score sits below any score off it, so a block always beats loose aiming. */
    private static final double ON_BLOCK_SCORE = -1.0;

    /** Orders on-block scores by distance without lifting them up to off-block scores. */
    private static final double ON_BLOCK_DISTANCE_WEIGHT = 1e-3;

    /** Orders off-block scores by distance as well as by angle. */
    private static final double OFF_CARD_DISTANCE_WEIGHT = 0.05;

    /** A block hit this close to the card's centre does not count as blocking the sightline. */
    private static final double SIGHT_LINE_SLACK_BLOCKS = 0.05;

    /** Who is open this round, reported by the readers ticked so far. */
    private static final List<RoundEntry> THIS_ROUND = new ArrayList<>();

    /** The same, for the round before; empty if that round was not the previous game tick. */
    private static final List<RoundEntry> LAST_ROUND = new ArrayList<>();

    /** The game time this round covers. */
    private static long roundGameTime = Long.MIN_VALUE;

    /** The focus with the best aim claim so far this round. */
    private static HoverTextFocus bestThisRound;

    /** That claim's score: the lowest wins. */
    private static double bestScoreThisRound;

    /** The focus that won the aim last round: the only one that may open off-block. */
    private static HoverTextFocus aimedLastRound;

    /** The crosshair pick is identical for every reader in a round: cast it once, let them compare. */
    private static HitResult pickThisRound;

    private HoverTextTrigger() {}

    /**
     * Report one card for a single block.
     *
     * @param canSee false when the card must not show at all.
     */
    static void tick(HoverTextFocus focus, HoverTextProfile profile, BlockPos cube, double modelTop, boolean canSee) {
        // The support is just the one-block box, and the anchor comes from the profile and model
        // top with a zero extra offset.
        tick(focus, profile, new BoundingBox(cube), BlockHoverText.anchorOf(cube, profile, modelTop, 0.0), canSee);
    }

    /** {@link #tick(HoverTextFocus, HoverTextProfile, BlockPos, double, boolean)}, for larger supports. */
    static void tick(HoverTextFocus focus, HoverTextProfile profile, BoundingBox support, Vec3 anchor, boolean canSee) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        // This early return adds no RoundEntry, so in the next round no sibling sees this card as
        // open or holding the crosshair.
        if (!canSee || level == null || player == null) {
            // Nothing can be read here, so the card goes at once.
            focus.hideNow();
            return;
        }

        // Rounds follow the level's game time.
        enterRound(level.m_46467_());

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // Only the horizontal part of the distance counts here, so standing below or above the
        // card does not change its idle share.
        double horizontalDistance = Math.hypot(
                eye.f_82479_ - anchor.f_82479_,
                eye.f_82481_ - anchor.f_82481_
        );
        boolean idleInGaze = profile.idleShareAt(horizontalDistance) >= 0.02F;
        boolean onOwnBlock = false;
        boolean wantsOpen;
        if (profile.trigger() == HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK) {
            // The shared pick is tested against the profile's blockReach, so two profiles can
            // disagree about the same hit.
            onOwnBlock = isPicked(player, support, profile.blockReach());
            // The card stays open while its screen card is aimed at, unless another reader of the same profile had the
            // crosshair on its block last round.
            boolean keepReading = profile.screenCardKeepsItOpen()
                    && focus.isScreenCardAimed(Util.m_137550_())
                    && !anotherHasCrosshair(focus, profile);
            wantsOpen = onOwnBlock || keepReading;
        } else {
            // A card can't win in the frame it is scored, because readers ticked later may still
            // beat it. It opens in the next round, once its win is known: if A scores 3.2 and B
            // scores 1.5 in round t, only B has wantsOpen in round t+1.
            offerAim(focus, aimScore(level, player, camera, focus, profile, support, anchor));
            wantsOpen = aimedLastRound == focus;
        }

        // Both sibling checks read LAST_ROUND, so every reader in a round judges against the same
        // finished state, whatever order they tick in.
        focus.tick(
                wantsOpen,
                anotherIsOpen(focus, profile),
                idleInGaze,
                profile.lingerMs(),
                (int) GuiMotion.scaledMs(profile.fadeMs())
        );

        // Recorded after the tick, so the next round sees this round's outcome.
        THIS_ROUND.add(new RoundEntry(focus, profile, focus.isOpen(), onOwnBlock));
    }

    /** Close the round behind, open the one ahead. Idempotent within a round: every reader calls it. */
    private static void enterRound(long gameTime) {
        if (gameTime == roundGameTime) {
            return;
        }

        // If game time skipped ahead or went back, the old round is dropped rather than carried
        // over, and aimedLastRound becomes null, so no card opens off-block from stale aim.
        boolean nextTick = gameTime == roundGameTime + 1L;
        LAST_ROUND.clear();
        if (nextTick) {
            LAST_ROUND.addAll(THIS_ROUND);
        }

        THIS_ROUND.clear();
        aimedLastRound = nextTick ? bestThisRound : null;
        bestThisRound = null;
        // With MAX_VALUE as the start, the first non-NaN score offered in a round always takes the
        // lead.
        bestScoreThisRound = Double.MAX_VALUE;
        pickThisRound = null;
        roundGameTime = gameTime;
    }

    /**
     * Is the crosshair on a block inside the support?
     *
     * @param reach how far from the eye the hit may be.
     */
    private static boolean isPicked(LocalPlayer player, BoundingBox support, double reach) {
        if (pickThisRound == null) {
            // The ray is cast once per round at LONGEST_REACH, and every caller then filters by
            // its own reach. A reach beyond LONGEST_REACH therefore can't match anything past it.
            pickThisRound = player.m_19907_(HoverTextProfiles.LONGEST_REACH, 1.0F, false);
        }

        // All four must hold: a block hit, inside the support, and within this caller's reach
        // measured from the player's eye to the hit location.
        return pickThisRound instanceof BlockHitResult pickedBlock
                && pickedBlock.m_6662_() == HitResult.Type.BLOCK
                && support.m_71051_(pickedBlock.m_82425_())
                && player.m_146892_().m_82554_(pickedBlock.m_82450_()) <= reach;
    }

    /**
     * How strongly this card is aimed at; lower is stronger, NaN is not aimed at. The crosshair on the block beats any
     * aim off it; otherwise the angle off the card counts, plus a little for distance, as long as the card is within
     * range, inside the aim cone and in clear sight.
     */
    private static double aimScore(ClientLevel level, LocalPlayer player, Camera camera, HoverTextFocus focus, HoverTextProfile profile, BoundingBox support, Vec3 anchor) {
        Vec3 eye = camera.m_90583_();
        // A placed card is aimed at by its centre, otherwise by the anchor.
        Vec3 focalPoint = focus.isCardPlaced() ? focus.cardCentre() : anchor;
        Vec3 eyeToCard = focalPoint.m_82546_(eye);
        double distance = eyeToCard.m_82553_();
        // In aim mode the crosshair test uses aimRange as its reach, not blockReach.
        if (isPicked(player, support, profile.aimRange())) {
            // Off-block scores are never negative, because offCard is at least 0 and distance is
            // positive. A hit at distance 4 scores -1 + 0.004 = -0.996, still well below them.
            return HoverTextTrigger.ON_BLOCK_SCORE + distance * HoverTextTrigger.ON_BLOCK_DISTANCE_WEIGHT;
        }
        // Distance zero is refused here because the angle below divides by it.
        if (distance > profile.aimRange() || distance <= 0.0) {
            return Double.NaN;
        }

        Vec3 look = new Vec3(camera.m_90596_());
        // Clamping keeps rounding error from pushing the cosine outside [-1, 1], where acos would
        // give NaN and drop the card.
        double offAxisDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, eyeToCard.m_82526_(look) / distance))));
        // A card not yet placed has a span of 0, so its half-angle is 0 and only the angle off the
        // anchor counts.
        double cardSpan = focus.isCardPlaced()
                ? Math.max(focus.cardHeight(), focus.cardWidth() * HoverTextTrigger.CARD_WIDTH_SHARE_FOR_AIM)
                : 0.0;
        // For a card 0.5 high and 2 wide, the span is max(0.5, 1.2) = 1.2. At distance 3 the
        // half-angle is atan(0.6 / 3) ≈ 11.3°. At distance 0.2 it is clamped to 0.5, giving
        // atan(0.6 / 0.5) ≈ 50.2°.
        double cardHalfAngleDegrees = Math.toDegrees(Math.atan2(
                cardSpan / 2.0,
                Math.max(HoverTextTrigger.NEAREST_AIM_DISTANCE, distance)
        ));
        // Looking anywhere inside the card's angular extent scores 0 off-card.
        double offCard = Math.max(0.0, offAxisDegrees - cardHalfAngleDegrees);
        if (offCard > profile.aimConeDegrees()) {
            return Double.NaN;
        }

        if (!hasClearSight(level, player, eye, focalPoint, support, distance)) {
            return Double.NaN;
        }

        // For a card 5° off and 8 blocks away, the score is 5 + 8 × 0.05 = 5.4.
        return offCard + distance * HoverTextTrigger.OFF_CARD_DISTANCE_WEIGHT;
    }

    /** Nothing blocks the line from the eye to the card, apart from the support itself or a hit right at the card. */
    private static boolean hasClearSight(ClientLevel level, LocalPlayer player, Vec3 eye, Vec3 focalPoint, BoundingBox support, double distance) {
        BlockHitResult blocked = level.m_45547_(new ClipContext(
                eye,
                focalPoint,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // The sight line counts as clear when nothing is hit, when the hit lies in the support, or
        // when the hit is within the slack of the focal point's distance.
        return blocked.m_6662_() != HitResult.Type.BLOCK
                || support.m_71051_(blocked.m_82425_())
                || eye.m_82554_(blocked.m_82450_()) >= distance - HoverTextTrigger.SIGHT_LINE_SLACK_BLOCKS;
    }

    private static void offerAim(HoverTextFocus focus, double score) {
        // Because the comparison is strict, an equal score leaves the earlier reporter in the
        // lead, so ties go by render order.
        if (Double.isNaN(score) || score >= bestScoreThisRound) {
            return;
        }

        bestScoreThisRound = score;
        bestThisRound = focus;
    }

    /** Was a different reader of the same profile open last round? */
    private static boolean anotherIsOpen(HoverTextFocus focus, HoverTextProfile profile) {
        for (RoundEntry entry : LAST_ROUND) {
            if (entry.profile() != profile || entry.focus() == focus) {
                continue;
            }

            // Only a card that is open and still showing counts.
            if (entry.open() && entry.focus().focus(1.0F) > 0.0F) {
                return true;
            }
        }

        return false;
    }

    /** Did another reader of the same profile have the crosshair on its block last round? */
    private static boolean anotherHasCrosshair(HoverTextFocus focus, HoverTextProfile profile) {
        for (RoundEntry entry : LAST_ROUND) {
            if (entry.profile() != profile || entry.focus() == focus) {
                continue;
            }

            if (entry.crosshairOnBlock()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The open flag is read after focus.tick, so it records this round's final state.
     */
    private record RoundEntry(HoverTextFocus focus, HoverTextProfile profile, boolean open, boolean crosshairOnBlock) {}
}

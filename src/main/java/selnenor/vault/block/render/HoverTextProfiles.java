/*
 * Defines the fixed hover text profiles used per block type. Each is made from the SHARED base by
 * copying it through toBuilder() and changing a few values, except ELITE_REWARD, which copies
 * RAID_PACT instead. Each constant reads earlier ones in its static initializer, so declaration
 * order matters. SHARED must come first, RAID_PACT must come before ELITE_REWARD, and
 * LONGEST_REACH must follow every profile it lists; otherwise the reference would not compile or
 * would read null during class initialization. LONGEST_REACH reduces the listed profiles to one
 * distance with longestReach() and a max, and orElseThrow cannot fail because the list is never
 * empty.
 */
package selnenor.vault.block.render;

import java.util.List;

/**
 * The per-block hover text profiles. Each block's profile is a {@code SHARED.toBuilder()} tweak
 * (or a tweak of another profile), so tuning {@link #SHARED} moves the whole family.
 * <p>
 * The shared values: steady-sized text at 0.025 blocks per pixel, aim-at-card targeting, linger
 * 350ms, fade 180ms, 20-block idle range, 220px wrap, and the entry pop (0.75 to 1.0 over 260ms).
 */
public final class HoverTextProfiles {
    /**
     * Every enum choice is set here, so build() accepts it and every derived profile inherits a
     * complete set of choices; screenCardScale keeps the builder default of 1. Every listed
     * profile except BRAZIER (5.5) and PYLON (5.0) inherits this 24-block aimRange, and no listed
     * blockReach is above 9, so LONGEST_REACH works out to 24 with these values. With this
     * 4.5-block steady reference, text seen from 9 blocks is drawn at 0.025 × 2 = 0.05.
     */
    public static final HoverTextProfile SHARED = HoverTextProfile.builder()
            .size(HoverTextProfile.Size.STEADY)
            .textPixelBlocks(0.025f)
            .steadyReferenceBlocks(4.5)
            .steadySmallest(0.6f)
            .steadyBiggest(3.0f)
            .trigger(HoverTextProfile.Trigger.AIM_AT_CARD)
            .blockReach(4.5)
            .aimConeDegrees(9.0f)
            .aimRange(24.0)
            .lingerMs(350)
            .fadeMs(180)
            .idle(HoverTextProfile.Idle.TITLE)
            .idleRange(20.0)
            .wrapWidth(220)
            .opened(HoverTextProfile.Opened.IN_WORLD)
            .screenSpot(HoverTextProfile.ScreenSpot.ABOVE_BLOCK)
            .screenTitleScale(1.25f)
            .screenHintScale(0.75f)
            .screenCardKeepsItOpen(false)
            .gapAboveModel(0.25)
            .popMs(260)
            .popFrom(0.75f)
            .lineStaggerMs(60)
            .othersDimTo(0.8f)
            .entrance(HoverTextProfile.Entrance.APPEAR)
            .build();

    /**
     * Brazier: 6-block steady reference, 5.5-block aim range, 10-block idle range.
     */
    public static final HoverTextProfile BRAZIER = SHARED.toBuilder()
            .steadyReferenceBlocks(6.0)
            .aimRange(5.5)
            .idleRange(10.0)
            .build();

    /**
     * Survival spawner: the same numbers as the brazier.
     */
    public static final HoverTextProfile SURVIVAL_SPAWNER = SHARED.toBuilder()
            .steadyReferenceBlocks(6.0)
            .aimRange(5.5)
            .idleRange(10.0)
            .build();

    /**
     * Raid pact: fixed-size text, crosshair-select, an idle card and a screen card that keeps it open.
     */
    public static final HoverTextProfile RAID_PACT = SHARED.toBuilder()
            .idle(HoverTextProfile.Idle.CARD)
            .size(HoverTextProfile.Size.FIXED)
            .opened(HoverTextProfile.Opened.SCREEN_CARD)
            .screenSpot(HoverTextProfile.ScreenSpot.ABOVE_BLOCK)
            .trigger(HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK)
            .blockReach(6.0)
            .popMs(0)
            .screenCardKeepsItOpen(true)
            .build();

    /**
     * Elite reward: the raid pact's settings, opened in the world with the shared pop.
     */
    public static final HoverTextProfile ELITE_REWARD = RAID_PACT.toBuilder()
            .opened(HoverTextProfile.Opened.IN_WORLD)
            .popMs(SHARED.popMs())
            .build();

    /**
     * Elite pod: 9-block crosshair reach, no idle text, a screen card on the block with the seal
     * draw-in entrance.
     */
    public static final HoverTextProfile ELITE_POD = SHARED.toBuilder()
            .trigger(HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK)
            .blockReach(9.0)
            .idle(HoverTextProfile.Idle.NOTHING)
            .opened(HoverTextProfile.Opened.SCREEN_CARD)
            .screenSpot(HoverTextProfile.ScreenSpot.ON_BLOCK)
            .screenCardScale(0.85f)
            .screenTitleScale(1.4f)
            .screenCardKeepsItOpen(true)
            .lingerMs(150)
            .fadeMs(260)
            .popMs(240)
            .popFrom(0.85f)
            .lineStaggerMs(110)
            .entrance(HoverTextProfile.Entrance.SEAL_DRAW_IN)
            .build();

    /**
     * Challenge pillar: 8-block crosshair reach, 12-block idle range, a screen card above the block
     * with the seal draw-in entrance.
     */
    public static final HoverTextProfile CHALLENGE_PILLAR = SHARED.toBuilder()
            .steadyReferenceBlocks(6.0)
            .idleRange(12.0)
            .trigger(HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK)
            .blockReach(8.0)
            .opened(HoverTextProfile.Opened.SCREEN_CARD)
            .screenSpot(HoverTextProfile.ScreenSpot.ABOVE_BLOCK)
            .screenTitleScale(1.4f)
            .screenCardKeepsItOpen(true)
            .lingerMs(150)
            .fadeMs(260)
            .popMs(240)
            .popFrom(0.85f)
            .lineStaggerMs(110)
            .entrance(HoverTextProfile.Entrance.SEAL_DRAW_IN)
            .build();

    /**
     * Greed seal: 8-block crosshair reach, no idle text, a screen card on the block with the seal
     * draw-in entrance and no linger.
     */
    public static final HoverTextProfile GREED_SEAL = SHARED.toBuilder()
            .trigger(HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK)
            .blockReach(8.0)
            .idle(HoverTextProfile.Idle.NOTHING)
            .opened(HoverTextProfile.Opened.SCREEN_CARD)
            .screenSpot(HoverTextProfile.ScreenSpot.ON_BLOCK)
            .screenTitleScale(1.6f)
            .lingerMs(0)
            .fadeMs(260)
            .popMs(240)
            .popFrom(0.85f)
            .lineStaggerMs(150)
            .entrance(HoverTextProfile.Entrance.SEAL_DRAW_IN)
            .build();

    /**
     * Pylon: 5-block aim and idle ranges.
     */
    public static final HoverTextProfile PYLON = SHARED.toBuilder()
            .aimRange(5.0)
            .idleRange(5.0)
            .build();

    /**
     * Lodestone: crosshair-select with a short reach and no idle text.
     */
    public static final HoverTextProfile LODESTONE = SHARED.toBuilder()
            .idle(HoverTextProfile.Idle.NOTHING)
            .trigger(HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK)
            .blockReach(3.0)
            .build();

    /**
     * Scavenger altar: the same crosshair-select hover as the lodestone.
     */
    public static final HoverTextProfile SCAVENGER_ALTAR = SHARED.toBuilder()
            .idle(HoverTextProfile.Idle.NOTHING)
            .trigger(HoverTextProfile.Trigger.CROSSHAIR_ON_BLOCK)
            .blockReach(3.0)
            .build();

    /**
     * Shop pedestal: the shared settings with an idle card.
     */
    public static final HoverTextProfile SHOP_PEDESTAL = SHARED.toBuilder()
            .idle(HoverTextProfile.Idle.CARD)
            .build();

    /**
     * The furthest reach among the profiles listed here.
     */
    public static final double LONGEST_REACH = List.of(BRAZIER, RAID_PACT, ELITE_REWARD, ELITE_POD,
            CHALLENGE_PILLAR, PYLON, LODESTONE, SCAVENGER_ALTAR, SHOP_PEDESTAL).stream()
            .mapToDouble(HoverTextProfile::longestReach).max().orElseThrow();

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private HoverTextProfiles() {
    }
}

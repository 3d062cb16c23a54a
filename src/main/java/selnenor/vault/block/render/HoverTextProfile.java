/*
 * Holds, as one immutable record, the settings a block's hover text reads: how in-world text
 * scales with distance, what counts as hovering and how far away, linger and fade timing, what
 * shows when not hovered, and how the opened text, its screen card and entry animation look.
 * Profiles are made through the nested Builder, either fresh via builder() or by copying a profile
 * with toBuilder() and overriding a few values. build() rejects any profile missing one of its
 * enum choices. The helper methods turn the stored numbers into per-frame values: a distance-based
 * text scale, an idle visibility share and the longer of the two reaches.
 */
package selnenor.vault.block.render;

import net.minecraft.util.Mth;

/**
 * The settings that decide how hover text is shown for a block: text sizing ({@link #size},
 * {@link #textPixelBlocks} and the steady family), the {@link Trigger} and its reaches, linger and
 * fade timing, the {@link Idle} state, what an {@link Opened} card looks like, the entry pop
 * ({@link #popMs} etc.) and the {@link Entrance}.
 */
public record HoverTextProfile(
        Size size,
        float textPixelBlocks,
        double steadyReferenceBlocks,
        float steadySmallest,
        float steadyBiggest,
        Trigger trigger,
        double blockReach,
        float aimConeDegrees,
        double aimRange,
        int lingerMs,
        int fadeMs,
        Idle idle,
        double idleRange,
        int wrapWidth,
        Opened opened,
        ScreenSpot screenSpot,
        float screenCardScale,
        float screenTitleScale,
        float screenHintScale,
        boolean screenCardKeepsItOpen,
        double gapAboveModel,
        int popMs,
        float popFrom,
        int lineStaggerMs,
        float othersDimTo,
        Entrance entrance
) {
    // Distance over which the idle share ramps from 0 to 1 inside idleRange
    private static final double IDLE_FADE_BLOCKS = 2.0;

    /**
     * How the in-world text scale relates to its distance from the camera.
     */
    public enum Size {
        /**
         * A constant scale of {@link #textPixelBlocks}.
         */
        FIXED,
        /**
         * Scaled by the distance over {@link #steadyReferenceBlocks}, clamped between
         * {@link #steadySmallest} and {@link #steadyBiggest}.
         */
        STEADY
    }

    /**
     * How the system decides the block is the one being read.
     */
    public enum Trigger {
        /**
         * The block itself sits under the crosshair, within {@link #blockReach}.
         */
        CROSSHAIR_ON_BLOCK,
        /**
         * The player aims within {@link #aimConeDegrees} at the drawn card, within {@link #aimRange}.
         */
        AIM_AT_CARD
    }

    /**
     * What is shown while the block is not hovered.
     */
    public enum Idle {
        /**
         * Nothing (strict hover only).
         */
        NOTHING,
        /**
         * idleShareAt treats TITLE and CARD alike; only NOTHING forces a zero share.
         */
        TITLE,
        CARD
    }

    /**
     * Where the opened text is shown.
     */
    public enum Opened {
        /**
         * No method of this record branches on Opened, ScreenSpot or Entrance; it only stores
         * them.
         */
        IN_WORLD,
        SCREEN_CARD
    }

    /**
     * Where a screen card sits relative to its block.
     */
    public enum ScreenSpot {
        ON_BLOCK,
        ABOVE_BLOCK
    }

    /**
     * How the card makes its first appearance.
     */
    public enum Entrance {
        APPEAR,
        SEAL_DRAW_IN
    }

    /**
     * The text scale at {@code distance}: {@link #textPixelBlocks} in {@link Size#FIXED} mode,
     * otherwise multiplied by the clamped steady factor.
     */
    public float textScaleAt(double distance) {
        // FIXED returns the base scale as is and ignores the distance and all three steady values.
        if (this.size == Size.FIXED) {
            return this.textPixelBlocks;
        }
        // Example with a 4.5-block reference, a 0.6 to 3.0 clamp and a 0.025 base. At 9 blocks the
        // factor is 2.0, giving 0.05. At 1 block the factor 0.22 is raised to 0.6, giving 0.015.
        // At 20 blocks the factor 4.44 is cut to 3.0, giving 0.075.
        return this.textPixelBlocks * (float) Mth.m_14008_(distance / this.steadyReferenceBlocks, this.steadySmallest, this.steadyBiggest);
    }

    /**
     * The idle share at a player's horizontal block distance: full up to {@link #IDLE_FADE_BLOCKS}
     * inside {@link #idleRange}, fading to none at {@link #idleRange}. Always none for
     * {@link Idle#NOTHING}.
     */
    public float idleShareAt(double horizontalDistance) {
        if (this.idle == Idle.NOTHING) {
            return 0.0f;
        }
        // Example with idleRange 20. At 17 blocks, (20 - 17) / 2 = 1.5 is clamped to 1. At 19
        // blocks the share is 0.5. At 20 blocks or more it is 0. The result always lies between 0
        // and 1.
        return (float) Mth.m_14008_((this.idleRange - horizontalDistance) / IDLE_FADE_BLOCKS, 0.0, 1.0);
    }

    /**
     * The longer of {@link #blockReach} and {@link #aimRange}.
     */
    public double longestReach() {
        // Example: a blockReach of 4.5 and an aimRange of 24 give 24. Both reaches count whatever
        // the trigger, so a crosshair profile still reports its aim range here.
        return Math.max(this.blockReach, this.aimRange);
    }

    /**
     * The builder starts as a copy of this record's values, so its setters change only the builder
     * and never the record.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * A fresh builder has no enum choices, so size, trigger, idle, opened, screenSpot and entrance
     * must all be set before build() succeeds.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable staging for a profile; {@link #build()} enforces the required enum choices.
     */
    public static final class Builder {
        /**
         * Numeric and boolean fields start at 0 or false when left unset; only screenCardScale
         * starts at 1.
         */
        private Size size;
        private float textPixelBlocks;
        private double steadyReferenceBlocks;
        private float steadySmallest;
        private float steadyBiggest;
        private Trigger trigger;
        private double blockReach;
        private float aimConeDegrees;
        private double aimRange;
        private int lingerMs;
        private int fadeMs;
        private Idle idle;
        private double idleRange;
        private int wrapWidth;
        private Opened opened;
        private ScreenSpot screenSpot;
        private float screenTitleScale;
        private float screenHintScale;
        private boolean screenCardKeepsItOpen;
        private float screenCardScale = 1.0f;
        private double gapAboveModel;
        private int popMs;
        private float popFrom;
        private int lineStaggerMs;
        private float othersDimTo;
        private Entrance entrance;

        /**
         * Private, so builders come only from builder() or toBuilder().
         */
        private Builder() {
        }

        /**
         * Copies every component one by one. A component added to the record must also be copied
         * here, or toBuilder() would quietly reset it to the builder default.
         */
        private Builder(HoverTextProfile profile) {
            this.size = profile.size;
            this.textPixelBlocks = profile.textPixelBlocks;
            this.steadyReferenceBlocks = profile.steadyReferenceBlocks;
            this.steadySmallest = profile.steadySmallest;
            this.steadyBiggest = profile.steadyBiggest;
            this.trigger = profile.trigger;
            this.blockReach = profile.blockReach;
            this.aimConeDegrees = profile.aimConeDegrees;
            this.aimRange = profile.aimRange;
            this.lingerMs = profile.lingerMs;
            this.fadeMs = profile.fadeMs;
            this.idle = profile.idle;
            this.idleRange = profile.idleRange;
            this.wrapWidth = profile.wrapWidth;
            this.opened = profile.opened;
            this.screenSpot = profile.screenSpot;
            this.screenTitleScale = profile.screenTitleScale;
            this.screenHintScale = profile.screenHintScale;
            this.screenCardKeepsItOpen = profile.screenCardKeepsItOpen;
            this.screenCardScale = profile.screenCardScale;
            this.gapAboveModel = profile.gapAboveModel;
            this.popMs = profile.popMs;
            this.popFrom = profile.popFrom;
            this.lineStaggerMs = profile.lineStaggerMs;
            this.othersDimTo = profile.othersDimTo;
            this.entrance = profile.entrance;
        }

        /**
         * Each setter overwrites one field and returns the same builder for chaining. The last
         * call for a field wins, and nothing is checked until build().
         */
        public Builder size(Size value) {
            this.size = value;
            return this;
        }

        public Builder textPixelBlocks(float value) {
            this.textPixelBlocks = value;
            return this;
        }

        public Builder steadyReferenceBlocks(double value) {
            this.steadyReferenceBlocks = value;
            return this;
        }

        public Builder steadySmallest(float value) {
            this.steadySmallest = value;
            return this;
        }

        public Builder steadyBiggest(float value) {
            this.steadyBiggest = value;
            return this;
        }

        public Builder trigger(Trigger value) {
            this.trigger = value;
            return this;
        }

        public Builder blockReach(double value) {
            this.blockReach = value;
            return this;
        }

        public Builder aimConeDegrees(float value) {
            this.aimConeDegrees = value;
            return this;
        }

        public Builder aimRange(double value) {
            this.aimRange = value;
            return this;
        }

        public Builder lingerMs(int value) {
            this.lingerMs = value;
            return this;
        }

        public Builder fadeMs(int value) {
            this.fadeMs = value;
            return this;
        }

        public Builder idle(Idle value) {
            this.idle = value;
            return this;
        }

        public Builder idleRange(double value) {
            this.idleRange = value;
            return this;
        }

        public Builder wrapWidth(int value) {
            this.wrapWidth = value;
            return this;
        }

        public Builder opened(Opened value) {
            this.opened = value;
            return this;
        }

        public Builder screenSpot(ScreenSpot value) {
            this.screenSpot = value;
            return this;
        }

        public Builder screenTitleScale(float value) {
            this.screenTitleScale = value;
            return this;
        }

        public Builder screenHintScale(float value) {
            this.screenHintScale = value;
            return this;
        }

        public Builder screenCardKeepsItOpen(boolean value) {
            this.screenCardKeepsItOpen = value;
            return this;
        }

        public Builder screenCardScale(float value) {
            this.screenCardScale = value;
            return this;
        }

        public Builder gapAboveModel(double value) {
            this.gapAboveModel = value;
            return this;
        }

        public Builder popMs(int value) {
            this.popMs = value;
            return this;
        }

        public Builder popFrom(float value) {
            this.popFrom = value;
            return this;
        }

        public Builder lineStaggerMs(int value) {
            this.lineStaggerMs = value;
            return this;
        }

        public Builder othersDimTo(float value) {
            this.othersDimTo = value;
            return this;
        }

        public Builder entrance(Entrance value) {
            this.entrance = value;
            return this;
        }

        public HoverTextProfile build() {
            // Only the six enum choices are checked; zero or negative reaches, ranges and
            // durations pass through unchanged.
            if (this.size == null || this.trigger == null || this.idle == null || this.opened == null || this.screenSpot == null || this.entrance == null) {
                throw new IllegalStateException("hover text profile is missing a size, trigger, idle, opened, screen spot or entrance choice");
            }
            // The arguments follow the record's component order, which puts screenCardScale before
            // screenTitleScale, unlike the field list above. Neighbouring parameters often share a
            // type, so a wrong order would still compile and silently swap values.
            return new HoverTextProfile(this.size, this.textPixelBlocks, this.steadyReferenceBlocks,
                    this.steadySmallest, this.steadyBiggest, this.trigger, this.blockReach, this.aimConeDegrees,
                    this.aimRange, this.lingerMs, this.fadeMs, this.idle, this.idleRange, this.wrapWidth,
                    this.opened, this.screenSpot, this.screenCardScale, this.screenTitleScale, this.screenHintScale,
                    this.screenCardKeepsItOpen, this.gapAboveModel, this.popMs, this.popFrom, this.lineStaggerMs,
                    this.othersDimTo, this.entrance);
        }
    }
}

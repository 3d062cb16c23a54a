/*
 * Turns a per-tick up/down flag into a raised share for drawing the curtain. Only transitions are
 * recorded, as the tick the curtain rose or sank. While it is up, the share comes from
 * BossArena.curtainRaisedShare on the ticks since rising. After sinking, it fades out linearly.
 */
package selnenor.vault.client.render.boss.floor;

import selnenor.vault.entity.boss.fight.BossArena;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tracks when the curtain goes up or down on the client clock and hands out its raised share.
 */
@OnlyIn(Dist.CLIENT)
public final class CurtainRise {
    private int clientTicks;
    /**
     * Integer.MIN_VALUE marks "never happened". raisedShare relies on this for sunkAtTick,
     * returning 0 before the first sink.
     */
    private int raisedAtTick = Integer.MIN_VALUE;
    private int sunkAtTick = Integer.MIN_VALUE;
    private boolean up;

    public void tick(int nowTicks, boolean upNow) {
        this.clientTicks = nowTicks;
        // Only a change of state records a tick, so repeated true calls keep the original rise
        // time.
        if (upNow && !this.up) {
            this.raisedAtTick = nowTicks;
        } else if (!upNow && this.up) {
            this.sunkAtTick = nowTicks;
        }
        this.up = upNow;
    }

    public boolean isUp() {
        return this.up;
    }

    /** 0..1, where 1 = fully raised; sinking falls off linearly over 20 ticks. */
    public double raisedShare(float partialTick) {
        double now = this.clientTicks + partialTick;
        if (this.up) {
            return BossArena.curtainRaisedShare(now - this.raisedAtTick, -1);
        }
        if (this.sunkAtTick == Integer.MIN_VALUE) {
            return 0.0;
        }
        double sinceSink = now - this.sunkAtTick;
        // Sunk at 200 and now 210.5 gives 1 - 10.5/20 = 0.475, and from 20 ticks on the share is
        // clamped at 0.
        return Math.max(0.0, 1.0 - sinceSink / 20.0);
    }

    public boolean isShowing() {
        return this.up || raisedShare(0.0f) > 0.0;
    }

    /**
     * clientTicks is kept, so the clock stays current across a reset.
     */
    public void reset() {
        this.up = false;
        this.raisedAtTick = Integer.MIN_VALUE;
        this.sunkAtTick = Integer.MIN_VALUE;
    }
}

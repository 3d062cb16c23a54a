/*
 * Adds a teleport goal to champion mobs when the owner's difficulty allows ranged champion
 * attacks. The goal can start only after passing a random roll, and only if the player target is
 * out of reach and hurt the mob recently. Once started, it waits 40 ticks, then teleports onto the
 * target at most once per activation. markHurtByPlayer is the only writer of the hurt time, and
 * both the start check and the teleport need a hurt within the last 60 ticks.
 */
package selnenor.vault.entity.ai;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModSounds;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.WorldSettings;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

public class ChampionGoal {
    public static void registerTeleportGoal(Vault vault, Mob mob) {
        VaultDifficulty playerDifficulty = WorldSettings.get(mob.f_19853_).getPlayerDifficulty(vault.get(Vault.OWNER));
        if (playerDifficulty.shouldChampionRangeAttack()) {
            // Priority 3. Halving the configured chance doubles how often the roll passes: a
            // setting of 20 gives 1 in 10.
            mob.f_21345_.m_25352_(3, new ChampionGoal.TeleportToPlayerGoal(mob,
                    ModConfigs.FIGHTER.chancerPerTick / 2));
        }
    }

    public static class TeleportToPlayerGoal extends Goal {
        private final Mob mob;
        private final int chance;
        private int waitTicks;
        /**
         * Counts teleports in this activation; reaching 1 ends the goal through m_8045_.
         */
        private int progress;
        /**
         * Starts at -100 so a fresh mob counts as unhurt: at tick 0 the gap is 100, which is past
         * the 60-tick window.
         */
        private long lastHurtTick = -100L;
        private long lastAttemptTick = -200L;

        public TeleportToPlayerGoal(Mob mob, int chance) {
            this.mob = mob;
            this.chance = chance;
        }

        @Override
        public boolean m_8036_() {
            if (this.mob.m_5448_() instanceof Player target) {
                long now = this.mob.f_19797_;
                if (this.mob.m_21187_().nextInt(this.chance) != 0) {
                    return false;
                } else {
                    double dy = target.m_20186_() - this.mob.m_20186_();
                    boolean hasLOS = this.mob.m_21574_().m_148306_(target);
                    // A visible target no more than 1.5 blocks above the mob never triggers a
                    // teleport.
                    if (hasLOS && dy < 1.5) {
                        return false;
                    } else {
                        return this.targetOutOfReachAbove();
                    }
                }
            } else {
                return false;
            }
        }

        @Override
        public boolean m_8045_() {
            return this.mob.m_5448_() instanceof Player && this.progress < 1;
        }

        @Override
        public void m_8056_() {
            this.waitTicks = 0;
            this.progress = 0;
        }

        @Override
        public void m_8037_() {
            // Waits 40 ticks. After that, every tick re-checks the hurt window until a teleport
            // happens or the goal stops.
            if (this.waitTicks < 40) {
                this.waitTicks++;
            } else {
                LivingEntity target = this.mob.m_5448_();
                if (target != null) {
                    this.lastAttemptTick = this.mob.f_19797_;
                    // Hurt at tick 500 still allows a teleport at tick 559, since 500 > 499, but
                    // not at tick 560.
                    if (this.lastHurtTick > this.lastAttemptTick - 60L) {
                        double x = Math.floor(target.m_20185_()) + 0.5;
                        double y = target.m_20186_();
                        double z = Math.floor(target.m_20189_()) + 0.5;
                        // The sound plays at the block position before the move and again after
                        // it.
                        this.mob.m_183503_().m_5594_(null, this.mob.m_142538_(), ModSounds.BOSS_TP_SFX, SoundSource.HOSTILE, 0.8F, 1.0F);
                        this.mob.m_6021_(x, y, z);
                        this.mob
                                .m_183503_()
                                .m_5594_(null, this.mob.m_142538_(), ModSounds.BOSS_TP_SFX, SoundSource.HOSTILE, 0.8F, 1.0F);
                        this.progress++;
                        this.waitTicks = 0;
                    }
                }
            }
        }

        @Override
        public void m_8041_() {
            this.progress = 0;
        }

        private boolean targetOutOfReachAbove() {
            LivingEntity target = this.mob.m_5448_();
            // Only mobs that hold champion logic and are not pacified qualify.
            if (target != null && this.mob instanceof ChampionLogic.IChampionLogicHolder holder && !holder.getChampionLogic().isPacified()) {
                if (this.mob.f_19797_ - this.lastHurtTick > 60L) {
                    return false;
                } else {
                    // With both widths at 0.6, maxReach is 1.2 + 0.6 + 1 = 2.8, compared against a
                    // squared distance of 7.84.
                    double baseReach = this.mob.m_20205_() * 2.0F + target.m_20205_();
                    double buffer = 1.0;
                    double maxReach = baseReach + buffer;
                    double targetDistance = this.mob.m_20280_(target);
                    if (targetDistance <= maxReach * maxReach) {
                        return false;
                    } else {
                        Path path = this.mob.m_21573_().m_26570_();
                        // With no path the target counts as unreachable. With a path, the mob
                        // stays only when m_77403_ holds and navigation's m_26577_ does not.
                        if (path == null) {
                            return true;
                        } else if (path.m_77403_() && !this.mob.m_21573_().m_26577_()) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            } else {
                return false;
            }
        }

        public void markHurtByPlayer() {
            this.lastHurtTick = this.mob.f_19797_;
        }
    }
}

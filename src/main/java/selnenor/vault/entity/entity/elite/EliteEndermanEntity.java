/*
 * Defines an enderman variant for lab elite fights. It stores the EliteFight handed to it,
 * supplies an EndermanEliteMoves kit, and builds its own goal list with an EliteFightHoldGoal at
 * priority 0. Its nested goals reproduce enderman behaviour: freezing when stared at, putting down
 * a carried block, and turning on a player who looks at it. These goals call this class's m_32534_
 * stare check and m_32500_ teleport. The look-for-player goal skips its long-range teleport while
 * isFightHeld() reports true. Immunity is fixed at ModifierPredicate.TRUE.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightHoldGoal;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.entity.entity.elite.fight.EndermanEliteMoves;
import selnenor.vault.entity.entity.elite.fight.LabElite;

import java.util.EnumSet;
import java.util.Random;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public class EliteEndermanEntity extends EnderMan implements IModifierImmunity, LabElite {
    /**
     * Null when no fight is attached; written only through setFight.
     */
    private EliteFight fight;

    public EliteEndermanEntity(EntityType<EliteEndermanEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public EliteFightKit createFightKit() {
        return new EndermanEliteMoves.Kit();
    }

    @Override
    @Nullable
    public EliteFight getFight() {
        return this.fight;
    }

    @Override
    public void setFight(@Nullable EliteFight fight) {
        this.fight = fight;
    }

    @Override
    protected void m_8099_() {
        // Super is not called, so the goals listed here are the whole set. The hold goal shares
        // priority 0 with FloatGoal, ahead of every other movement goal.
        this.f_21345_.m_25352_(0, new EliteFightHoldGoal(this, this));
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new EliteEndermanEntity.EndermanFreezeWhenLookedAt(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, false));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0, 0.0F));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(10, new EliteEndermanEntity.EndermanLeaveBlockGoal(this));
        // Targeting goals go on f_21346_. The look-for-player goal gets this::m_21674_ as its
        // selector, alongside its own stare conditions.
        this.f_21346_.m_25352_(1, new EliteEndermanEntity.EndermanLookForPlayerGoal(this, this::m_21674_));
        this.f_21346_.m_25352_(2, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Endermite.class, true, false));
        this.f_21346_.m_25352_(4, new ResetUniversalAngerTargetGoal(this, false));
    }

    /**
     * Thresholds are strict. For example, 0.8 gives 3, exactly 0.75 gives 2, exactly 0.5 gives 1,
     * and 0.25 or below gives 0.
     */
    public static int getVisibleOrnamentCount(double healthRate) {
        if (healthRate > 0.75) {
            return 3;
        } else if (healthRate > 0.5) {
            return 2;
        } else {
            return healthRate > 0.25 ? 1 : 0;
        }
    }

    public int getVisibleOrnamentCount() {
        // Uses the ratio m_21223_() / m_21233_(); for example, 30 over 40 is 0.75, which yields 2.
        return getVisibleOrnamentCount(this.m_21223_() / this.m_21233_());
    }

    /**
     * Returns false at once when ForgeHooks.shouldSuppressEnderManAnger accepts the item in slot 3
     * of f_35975_. Otherwise it compares the player's unit view vector with the unit vector from
     * the player to this entity. The dot product must exceed 1 − 0.025 / distance, so the allowed
     * angle shrinks with range: at distance 5 the bar is 0.995, and at 25 it is 0.999. A passing
     * angle still needs player.m_142582_(this) to be true.
     */
    boolean m_32534_(Player player) {
        ItemStack itemstack = player.m_150109_().f_35975_.get(3);
        if (ForgeHooks.shouldSuppressEnderManAnger(this, player, itemstack)) {
            return false;
        } else {
            Vec3 vec3 = player.m_20252_(1.0F).m_82541_();
            Vec3 vec31 = new Vec3(this.m_20185_() - player.m_20185_(), this.m_20188_() - player.m_20188_(), this.m_20189_() - player.m_20189_());
            double d0 = vec31.m_82553_();
            vec31 = vec31.m_82541_();
            double d1 = vec3.m_82526_(vec31);
            return d1 > 1.0 - 0.025 / d0 ? player.m_142582_(this) : false;
        }
    }

    /**
     * Aims at a point 16 blocks from this entity back toward the given entity, along the
     * normalised vector between them. Jitter is −4 to +4 on x and z and −8 to +7 on y. For
     * example, with the entity 20 blocks away along +x, the point lands about 4 blocks short of
     * it.
     */
    boolean m_32500_(Entity entity) {
        Vec3 vec3 = new Vec3(this.m_20185_() - entity.m_20185_(), this.m_20227_(0.5) - entity.m_20188_(), this.m_20189_() - entity.m_20189_());
        vec3 = vec3.m_82541_();
        double d0 = 16.0;
        double d1 = this.m_20185_() + (this.f_19796_.nextDouble() - 0.5) * 8.0 - vec3.f_82479_ * 16.0;
        double d2 = this.m_20186_() + (double)(this.f_19796_.nextInt(16) - 8) - vec3.f_82480_ * 16.0;
        double d3 = this.m_20189_() + (this.f_19796_.nextDouble() - 0.5) * 8.0 - vec3.f_82481_ * 16.0;
        return this.teleport(d1, d2, d3);
    }

    /**
     * The destination is accepted only if the scan finds a block that passes m_76334_ and whose
     * fluid is not in FluidTags.f_13131_.
     */
    private boolean teleport(double x, double y, double z) {
        BlockPos.MutableBlockPos blockpos$mutableblockpos = new BlockPos.MutableBlockPos(x, y, z);
        // Steps down one block at a time until the block passes m_76334_ or y reaches m_141937_.
        // When the floor is hit, the block there is still checked below.
        while (blockpos$mutableblockpos.m_123342_() > this.f_19853_.m_141937_() && !this.f_19853_.m_8055_(blockpos$mutableblockpos).m_60767_().m_76334_()) {
            blockpos$mutableblockpos.m_122173_(Direction.DOWN);
        }
        BlockState blockstate = this.f_19853_.m_8055_(blockpos$mutableblockpos);
        boolean flag = blockstate.m_60767_().m_76334_();
        boolean flag1 = blockstate.m_60819_().m_205070_(FluidTags.f_13131_);
        if (flag && !flag1) {
            // The Forge event receives the original x, y, z, not the lowered position; the scan
            // only decides whether a move is attempted. Cancelling the event aborts, and its
            // target coordinates replace the requested ones.
            EntityTeleportEvent.EnderEntity event = ForgeEventFactory.onEnderTeleport(this, x, y, z);
            if (event.isCanceled()) {
                return false;
            }
            boolean flag2 = this.m_20984_(event.getTargetX(), event.getTargetY(), event.getTargetZ(), true);
            // On success, unless m_20067_ holds, f_11852_ plays twice: once through the level at
            // f_19854_–f_19856_ and once from this entity.
            if (flag2 && !this.m_20067_()) {
                this.f_19853_.m_6263_(null, this.f_19854_, this.f_19855_, this.f_19856_, SoundEvents.f_11852_, this.m_5720_(), 1.0F, 1.0F);
                this.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
            }
            return flag2;
        } else {
            return false;
        }
    }

    /**
     * Keeps the enderman in place while its current target is a player staring at it. The JUMP and
     * MOVE flags block other goals that claim those flags while this one runs.
     */
    static class EndermanFreezeWhenLookedAt extends Goal {
        private final EliteEndermanEntity enderman;
        @Nullable
        private LivingEntity target;

        public EndermanFreezeWhenLookedAt(EliteEndermanEntity enderman) {
            this.enderman = enderman;
            this.m_7021_(EnumSet.of(Flag.JUMP, Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Cached for m_8037_, which reads it without a null check. It relies on this method
            // having returned true only for a Player.
            this.target = this.enderman.m_5448_();
            if (!(this.target instanceof Player)) {
                return false;
            } else {
                double d0 = this.target.m_20280_(this.enderman);
                // Beyond an m_20280_ of 256 the stare is not even tested.
                return d0 > 256.0 ? false : this.enderman.m_32534_((Player)this.target);
            }
        }

        @Override
        public void m_8056_() {
            this.enderman.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            // Re-aimed every tick because the player can move while the goal holds.
            this.enderman.m_21563_().m_24946_(this.target.m_20185_(), this.target.m_20188_(), this.target.m_20189_());
        }
    }

    /**
     * Places the block from m_32530_ near the enderman. It starts only when m_32530_ is non-null,
     * Forge's mob-griefing event allows it, and a 1-in-m_186073_(2000) roll hits.
     */
    static class EndermanLeaveBlockGoal extends Goal {
        private final EnderMan enderman;

        public EndermanLeaveBlockGoal(EnderMan enderman) {
            this.enderman = enderman;
        }

        @Override
        public boolean m_8036_() {
            if (this.enderman.m_32530_() == null) {
                return false;
            } else if (!ForgeEventFactory.getMobGriefingEvent(this.enderman.f_19853_, this.enderman)) {
                return false;
            } else {
                return this.enderman.m_21187_().nextInt(m_186073_(2000)) == 0;
            }
        }

        @Override
        public void m_8037_() {
            Random random = this.enderman.m_21187_();
            Level level = this.enderman.f_19853_;
            // x and z land within one block on either side of the enderman, and y lands 0 to 2
            // above it, all floored to whole blocks.
            int i = Mth.m_14107_(this.enderman.m_20185_() - 1.0 + random.nextDouble() * 2.0);
            int j = Mth.m_14107_(this.enderman.m_20186_() + random.nextDouble() * 2.0);
            int k = Mth.m_14107_(this.enderman.m_20189_() - 1.0 + random.nextDouble() * 2.0);
            BlockPos blockpos = new BlockPos(i, j, k);
            BlockState blockstate = level.m_8055_(blockpos);
            BlockPos blockpos1 = blockpos.m_7495_();
            BlockState blockstate1 = level.m_8055_(blockpos1);
            BlockState blockstate2 = this.enderman.m_32530_();
            if (blockstate2 != null) {
                blockstate2 = Block.m_49931_(blockstate2, this.enderman.f_19853_, blockpos);
                // Forge's onBlockPlace returns true when cancelled, so placement also needs it to
                // return false. The snapshot is the block below, with face UP.
                if (this.canPlaceBlock(level, blockpos, blockstate2, blockstate, blockstate1, blockpos1)
                    && !ForgeEventFactory.onBlockPlace(this.enderman, BlockSnapshot.create(level.m_46472_(), level, blockpos1), Direction.UP)) {
                    level.m_7731_(blockpos, blockstate2, 3);
                    level.m_142346_(this.enderman, GameEvent.f_157797_, blockpos);
                    // Reached only after the block is set, so a failed check keeps the held state
                    // for a later try.
                    this.enderman.m_32521_(null);
                }
            }
        }

        private boolean canPlaceBlock(Level level, BlockPos pos, BlockState placedState, BlockState currentState, BlockState belowState, BlockPos belowPos) {
            // Every part must hold. The target passes m_60795_ and the block below does not. The
            // block below is neither Blocks.f_50752_ nor tagged ENDERMAN_PLACE_ON_BLACKLIST, and
            // it passes m_60838_. The placed state passes m_60710_ at pos. m_45933_ with the
            // enderman and the unit box at pos returns nothing.
            return currentState.m_60795_() && !belowState.m_60795_() && !belowState.m_60713_(Blocks.f_50752_) && !belowState.m_204336_(Tags.Blocks.ENDERMAN_PLACE_ON_BLACKLIST) && belowState.m_60838_(level, belowPos) && placedState.m_60710_(level, pos) && level.m_45933_(this.enderman, AABB.m_82333_(Vec3.m_82528_(pos))).isEmpty();
        }
    }

    /**
     * Targets in two phases. A staring player first becomes pendingTarget. Once aggroTime runs out
     * with the stare unbroken, that player becomes f_26050_ and the parent goal starts.
     */
    static class EndermanLookForPlayerGoal extends NearestAttackableTargetGoal<Player> {
        private final EliteEndermanEntity enderman;
        @Nullable
        private Player pendingTarget;
        /**
         * Countdown set in m_8056_ and decremented only while a pending target exists.
         */
        private int aggroTime;
        /**
         * Ticks spent beyond range without a stare. It is reset by a stare or by a successful
         * teleport.
         */
        private int teleportTime;
        private final TargetingConditions startAggroTargetConditions;
        /**
         * Used after promotion. While f_26050_ passes these conditions, the goal continues without
         * consulting super.
         */
        private final TargetingConditions continueAggroTargetConditions = TargetingConditions.m_148352_().m_148355_();

        public EndermanLookForPlayerGoal(EliteEndermanEntity enderman, @Nullable Predicate<LivingEntity> selector) {
            super(enderman, Player.class, 10, false, false, selector);
            this.enderman = enderman;
            // Range comes from m_7623_. The cast is applied to candidates that m_45946_ offers for
            // a Player-targeting search.
            this.startAggroTargetConditions = TargetingConditions.m_148352_().m_26883_(this.m_7623_()).m_26888_(candidate -> enderman.m_32534_((Player)candidate));
        }

        @Override
        public boolean m_8036_() {
            // A null result means no player is staring, so the goal does not start.
            this.pendingTarget = this.enderman.f_19853_.m_45946_(this.startAggroTargetConditions, this.enderman);
            return this.pendingTarget != null;
        }

        @Override
        public void m_8056_() {
            this.aggroTime = this.m_183277_(5);
            // Both counters restart, so every new stare begins a fresh countdown.
            this.teleportTime = 0;
            this.enderman.m_32533_();
        }

        @Override
        public void m_8041_() {
            // Cleared so a stale starer is not promoted after the goal restarts.
            this.pendingTarget = null;
            super.m_8041_();
        }

        @Override
        public boolean m_8045_() {
            if (this.pendingTarget != null) {
                // A pending target keeps the goal alive only while the stare continues; each check
                // also calls m_21391_ toward that player.
                if (!this.enderman.m_32534_(this.pendingTarget)) {
                    return false;
                } else {
                    this.enderman.m_21391_(this.pendingTarget, 10.0F, 10.0F);
                    return true;
                }
            } else {
                return this.f_26050_ != null && this.continueAggroTargetConditions.m_26885_(this.enderman, this.f_26050_) ? true : super.m_8045_();
            }
        }

        @Override
        public void m_8037_() {
            if (this.enderman.m_5448_() == null) {
                // When the mob's target was cleared elsewhere, the parent goal's target is cleared
                // too.
                super.m_26070_(null);
            }

            if (this.pendingTarget != null) {
                // Pre-decrement, so a count of 5 promotes on the fifth tick. super.m_8056_ then
                // runs with f_26050_ already assigned.
                if (--this.aggroTime <= 0) {
                    this.f_26050_ = this.pendingTarget;
                    this.pendingTarget = null;
                    super.m_8056_();
                }
            } else {
                if (this.f_26050_ != null && !this.enderman.m_20159_()) {
                    if (this.enderman.m_32534_((Player)this.f_26050_)) {
                        // A stare resets the teleport counter. Otherwise the counter rises only
                        // when the fight is not held and m_20280_ exceeds 256. Once its old value
                        // reaches m_183277_(30), m_32500_ is tried. Only a successful teleport
                        // resets the counter, so a failed one is retried on the next tick.
                        this.teleportTime = 0;
                    } else if (!this.enderman.isFightHeld() && this.f_26050_.m_20280_(this.enderman) > 256.0 && this.teleportTime++ >= m_183277_(30) && this.enderman.m_32500_(this.f_26050_)) {
                        this.teleportTime = 0;
                    }
                }

                // The parent tick runs for promoted or ongoing targets, not while a target is
                // still pending.
                super.m_8037_();
            }
        }
    }
     /**
      * Immunity is always ModifierPredicate.TRUE; setImmunity below discards its argument.
      */
     @Override
   public ModifierPredicate getImmunity() {
      return ModifierPredicate.TRUE;
   }

   @Override
   public void setImmunity(ModifierPredicate predicate) {
   }
}

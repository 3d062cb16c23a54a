/*
 * Implements an owner-bound trader mob that is bound to an anchor block, cannot be hurt, and opens
 * the greed house screen for its owner. Placing code sets the anchor and owner. The anchor, owner
 * and stay flag are saved to NBT. Each server tick checks the anchor block and discards the trader
 * once that block is gone. Toggling the stay flag teleports the trader back to the anchor and
 * disables both its strolling goal and pushing. A separate set of screen-figure fields is used
 * only when the entity is drawn as a figure; none of them are saved.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.greed.house.GreedHouse;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

/**
 * Uses GeckoLib animation only for its idle loop, which the controller plays only when the
 * instance is marked as a screen figure.
 */
public class GreedTraderEntity extends PathfinderMob implements IAnimatable {
   private static final AnimationBuilder IDLE_ANIM = new AnimationBuilder()
      .addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
   private static final int ANCHOR_RANGE = 16;
   private static final double RETURN_TELEPORT_MIN_DISTANCE = 1.0;
   private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
   /**
    * Stays null until setAnchorPos or a load with an AnchorX tag; while null the tick check and
    * returnToAnchor do nothing.
    */
   private BlockPos anchorPos;
   /**
    * When null, isOwner is false for every player, so no one can open the trade screen.
    */
   private UUID ownerUuid;
   /**
    * Read by the nested stroll goal on every check, so flipping it also ends a stroll that is
    * already running.
    */
   private boolean staysAtAnchor;
   private boolean screenFigure;
   private float screenHeadYaw;
   private float screenHeadPitch;
   private float screenHeadRoll;
   /**
    * Starts at 1.0 and is changed only through setScreenAlpha.
    */
   private float screenAlpha = 1.0F;

   public GreedTraderEntity(EntityType<? extends PathfinderMob> type, Level world) {
      super(type, world);
      // Marks the entity invulnerable from construction, alongside the damage overrides further
      // down.
      this.m_20331_(true);
   }

   /**
    * Installs new goal selectors before adding goals, which discards any goals the superclass
    * registered and leaves the target selector empty, so the trader never picks targets. Lower
    * numbers win: looking at a player within 8 blocks comes first, then walking back inside the
    * home restriction, then the roaming stroll.
    */
   @Override
   protected void m_8099_() {
      super.m_8099_();
      this.f_21345_ = new GoalSelector(this.f_19853_.m_46658_());
      this.f_21346_ = new GoalSelector(this.f_19853_.m_46658_());
      this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(2, new MoveTowardsRestrictionGoal(this, 0.6));
      this.f_21345_.m_25352_(5, new GreedTraderEntity.RoamingStrollGoal(this, 0.4));
      this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
   }

   /**
    * Also limits the mob to a 16-block radius around the anchor, which the restriction goal walks
    * it back into.
    */
   public void setAnchorPos(BlockPos pos) {
      this.anchorPos = pos;
      this.m_21446_(pos, 16);
   }

   public void setOwnerUuid(UUID ownerUuid) {
      this.ownerUuid = ownerUuid;
   }

   public boolean isOwner(Player player) {
      return this.ownerUuid != null && this.ownerUuid.equals(player.m_142081_());
   }

   @Override
   public void m_8119_() {
      super.m_8119_();
      // Runs on the server only. A trader without an anchor is never removed by this check.
      if (!this.f_19853_.f_46443_ && this.anchorPos != null) {
         if (!this.f_19853_.m_8055_(this.anchorPos).m_60713_(ModBlocks.GREEDY_ANCHOR)) {
            this.m_146870_();
         }
      }
   }

   /**
    * Every branch returns the same sided result, success on the client and consume on the server,
    * so the click is used up even when it is refused. The checks run in order and the first one
    * that fails sends its action-bar message. For example, a non-owner inside a vault is told only
    * that the trader doesn't recognise them.
    */
   @Override
   protected InteractionResult m_6071_(Player player, InteractionHand hand) {
      // On the client the player is not a ServerPlayer, so all checks and the screen opening
      // happen on the server only.
      if (!(player instanceof ServerPlayer serverPlayer)) {
         return InteractionResult.m_19078_(this.f_19853_.f_46443_);
      } else if (!this.isOwner(player)) {
         serverPlayer.m_5661_(new TextComponent("This trader doesn't recognise you...").m_130940_(ChatFormatting.RED), true);
         return InteractionResult.m_19078_(this.f_19853_.f_46443_);
      } else if (VaultUtils.isVaultLevel(player.f_19853_)) {
         serverPlayer.m_5661_(new TextComponent("Mr Greedy's powers don't work in these vaults").m_130940_(ChatFormatting.RED), true);
         return InteractionResult.m_19078_(this.f_19853_.f_46443_);
      } else if (PlayerGreedTreeData.get(serverPlayer.m_183503_()).getGreedTier(serverPlayer) < 1) {
         serverPlayer.m_5661_(
            new TextComponent("Beat the Greed Trial first, Mr Greedy only deals with Greed Tier 1 and up.").m_130940_(ChatFormatting.RED), true
         );
         return InteractionResult.m_19078_(this.f_19853_.f_46443_);
      } else {
         // Passes this entity's numeric id so the screen can refer back to this trader.
         GreedHouse.open(serverPlayer, this.m_142049_());
         return InteractionResult.m_19078_(this.f_19853_.f_46443_);
      }
   }

   /**
    * Teleports back only when switching to staying, never when switching to roaming. The message
    * shows in the player's action bar.
    */
   public void toggleStaysAtAnchor(ServerPlayer player) {
      this.staysAtAnchor = !this.staysAtAnchor;
      if (this.staysAtAnchor) {
         this.returnToAnchor();
      }

      String message = this.staysAtAnchor ? "Mr Greedy stays here" : "Mr Greedy roams free";
      player.m_5661_(new TextComponent(message).m_130940_(ChatFormatting.GOLD), true);
   }

   /**
    * Clears the current path first so that navigation does not walk the mob away again.
    */
   private void returnToAnchor() {
      this.m_21573_().m_26573_();
      if (this.anchorPos != null && this.f_19853_ instanceof ServerLevel serverLevel) {
         // Targets the block directly above the anchor, so the trader stands on top of the anchor
         // block.
         Vec3 anchorTop = Vec3.m_82539_(this.anchorPos.m_7494_());
         // Skips the teleport, particles and sound when already closer than 1 block, e.g. at a
         // distance of 0.4.
         if (this.m_20182_().m_82554_(anchorTop) < 1.0) {
            return;
         }

         // Called once before and once after the move, so particles appear at both the old and the
         // new position.
         this.sendTeleportPoof(serverLevel);
         this.m_6021_(anchorTop.f_82479_, anchorTop.f_82480_, anchorTop.f_82481_);
         this.sendTeleportPoof(serverLevel);
         serverLevel.m_5594_(null, this.anchorPos, SoundEvents.f_11852_, SoundSource.NEUTRAL, 1.0F, 0.8F);
      }
   }

   /**
    * Spawns 30 particles centred one block above the feet, spread 0.3 horizontally and 0.8
    * vertically.
    */
   private void sendTeleportPoof(ServerLevel serverLevel) {
      serverLevel.m_8767_(ParticleTypes.f_123767_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 30, 0.3, 0.8, 0.3, 0.15);
   }

   /**
    * Cannot be pushed while it stays at the anchor, so collisions cannot move it off the anchor.
    */
   @Override
   public boolean m_6094_() {
      return !this.staysAtAnchor && super.m_6094_();
   }

   /**
    * Rejects every damage source, both in this damage call and in the invulnerability check below.
    */
   @Override
   public boolean m_6469_(DamageSource source, float amount) {
      return false;
   }

   public boolean m_6673_(DamageSource source) {
      return true;
   }

   /**
    * Never despawns, whatever the distance to the nearest player.
    */
   public boolean m_6785_(double distanceToClosestPlayer) {
      return false;
   }

   /**
    * Returns 400 ticks as the idle-sound interval.
    */
   public int m_8100_() {
      return 400;
   }

   @Nullable
   protected SoundEvent m_7515_() {
      return ModSounds.GREED_TRADER_IDLE;
   }

   protected SoundEvent m_7975_(DamageSource damageSource) {
      return SoundEvents.f_12506_;
   }

   protected SoundEvent m_5592_() {
      return SoundEvents.f_12505_;
   }

   /**
    * Writes the anchor as three separate ints only when it is set. StaysAtAnchor is always
    * written.
    */
   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      if (this.anchorPos != null) {
         tag.m_128405_("AnchorX", this.anchorPos.m_123341_());
         tag.m_128405_("AnchorY", this.anchorPos.m_123342_());
         tag.m_128405_("AnchorZ", this.anchorPos.m_123343_());
      }

      if (this.ownerUuid != null) {
         tag.m_128362_("OwnerUuid", this.ownerUuid);
      }

      tag.m_128379_("StaysAtAnchor", this.staysAtAnchor);
   }

   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      // Checks only AnchorX, then reads the three ints. Reloading also reapplies the same 16-block
      // restriction that setAnchorPos sets.
      if (tag.m_128441_("AnchorX")) {
         this.anchorPos = new BlockPos(tag.m_128451_("AnchorX"), tag.m_128451_("AnchorY"), tag.m_128451_("AnchorZ"));
         this.m_21446_(this.anchorPos, 16);
      }

      if (tag.m_128403_("OwnerUuid")) {
         this.ownerUuid = tag.m_128342_("OwnerUuid");
      }

      // A missing key reads as false, so older saves come back roaming.
      this.staysAtAnchor = tag.m_128471_("StaysAtAnchor");
   }

   /**
    * Screen-figure state lives only on this instance and is not saved.
    */
   public void markScreenFigure() {
      this.screenFigure = true;
   }

   public boolean isScreenFigure() {
      return this.screenFigure;
   }

   public void setScreenLook(float headYaw, float headPitch, float headRoll) {
      this.screenHeadYaw = headYaw;
      this.screenHeadPitch = headPitch;
      this.screenHeadRoll = headRoll;
   }

   public float getScreenHeadYaw() {
      return this.screenHeadYaw;
   }

   public float getScreenHeadPitch() {
      return this.screenHeadPitch;
   }

   public float getScreenHeadRoll() {
      return this.screenHeadRoll;
   }

   public void setScreenAlpha(float screenAlpha) {
      this.screenAlpha = screenAlpha;
   }

   public float getScreenAlpha() {
      return this.screenAlpha;
   }

   /**
    * Uses one controller with a 5-tick transition, driven by idleOnScreen.
    */
   public void registerControllers(AnimationData data) {
      data.addAnimationController(new AnimationController(this, "idle", 5.0F, this::idleOnScreen));
   }

   /**
    * Stops animating any trader that is not a screen figure. A figure loops the idle animation.
    */
   private <E extends IAnimatable> PlayState idleOnScreen(AnimationEvent<E> event) {
      if (!this.screenFigure) {
         return PlayState.STOP;
      } else {
         event.getController().setAnimation(IDLE_ANIM);
         return PlayState.CONTINUE;
      }
   }

   public AnimationFactory getFactory() {
      return this.factory;
   }

   /**
    * Strolls like the water-avoiding random stroll, but is gated on the trader's stay flag.
    */
   private static class RoamingStrollGoal extends WaterAvoidingRandomStrollGoal {
      private final GreedTraderEntity trader;

      private RoamingStrollGoal(GreedTraderEntity trader, double speedModifier) {
         super(trader, speedModifier);
         this.trader = trader;
      }

      /**
       * Won't start while the trader stays at the anchor.
       */
      @Override
      public boolean m_8036_() {
         return !this.trader.staysAtAnchor && super.m_8036_();
      }

      /**
       * Ends an active stroll as soon as the stay flag is turned on.
       */
      @Override
      public boolean m_8045_() {
         return !this.trader.staysAtAnchor && super.m_8045_();
      }
   }
}

/*
 * A hostile monster that melee-attacks players and, while m_5448_ returns a value, now and then
 * sets off a nova that hurts nearby players less the farther away they are. m_8107_ drives all
 * timed state. It counts down the attack-animation counter on every call. When f_46443_ is false
 * it also steps the particle ring, counts down the nova cooldown and rolls for a new nova.
 * startNova deals all damage at once and arms the ring, which tickNovaExpansion draws over the
 * next nine steps; the attack counter set by m_7327_ and m_7822_ drives the GeckoLib attack
 * controller.
 */
package selnenor.vault.entity.entity.plastic;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimationTickable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class PlasticVillagerTankEntity extends Monster implements IAnimatable, IAnimationTickable {
   private static final float VOICE_PITCH_MIN = 1.8F;
   private static final float VOICE_PITCH_MAX = 2.0F;
   private static final double NOVA_RADIUS = 5.0D;
   private static final int NOVA_COOLDOWN = 200;
   private static final float NOVA_CHANCE_PER_TICK = 0.005F;
   private static final int NOVA_RING_PARTICLES = 32;
   private static final int NOVA_EXPAND_TICKS = 8;
   private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
   /**
    * Set to 200 by startNova and decremented only in m_8107_ calls where m_5448_ is non-null, so
    * the wait pauses while there is none.
    */
   private int novaCooldownTicks;
   /**
    * Ring step from 0 to 8; tickNovaExpansion derives the radius from it.
    */
   private int novaExpandTick;
   /**
    * True from startNova until tickNovaExpansion has drawn its last ring.
    */
   private boolean novaActive;
   /**
    * Set to 20 on an attack and decremented once per m_8107_ call; handleAttackAnimation plays the
    * attack clip while it is above zero.
    */
   private int attackAnimationTick;

   public PlasticVillagerTankEntity(EntityType<? extends PlasticVillagerTankEntity> type, Level level) {
      super(type, level);
   }

   /**
    * The 6.0 given to f_22281_ is also what startNova reads back through m_21133_ as its base nova
    * damage.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return Monster.m_33035_()
         .m_22268_(Attributes.f_22276_, 40.0D)
         .m_22268_(Attributes.f_22279_, 0.23D)
         .m_22268_(Attributes.f_22281_, 6.0D)
         .m_22268_(Attributes.f_22277_, 16.0D)
         .m_22268_(Attributes.f_22278_, 0.5D)
         .m_22268_(Attributes.f_22284_, 4.0D);
   }

   /**
    * Within each selector lower numbers take precedence: f_21345_ holds float, melee, stroll and
    * look goals, while f_21346_ targets whoever hurt this mob first, then the nearest player.
    */
   protected void m_8099_() {
      this.f_21345_.m_25352_(0, new FloatGoal(this));
      this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
      this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.8D));
      this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
      this.f_21346_.m_25352_(0, new HurtByTargetGoal(this, new Class[0]));
      this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, true));
   }

   /**
    * Sets the counter whatever super returns, and sends byte 4, the id m_7822_ answers by setting
    * the same 20-tick counter.
    */
   public boolean m_7327_(Entity target) {
      this.attackAnimationTick = 20;
      this.f_19853_.m_7605_(this, (byte)4);
      return super.m_7327_(target);
   }

   /**
    * Id 4 is consumed here and not passed to super.
    */
   public void m_7822_(byte id) {
      if (id == 4) {
         this.attackAnimationTick = 20;
      } else {
         super.m_7822_(id);
      }
   }

   public void m_8107_() {
      super.m_8107_();
      if (this.attackAnimationTick > 0) {
         this.attackAnimationTick--;
      }
      // Nova logic runs only when f_46443_ is false; both nova helpers also return early unless
      // the level is a ServerLevel.
      if (!this.f_19853_.f_46443_) {
         if (this.novaActive) {
            // Stepped before the checks below, so a started ring keeps expanding without an
            // m_5448_ value or while cooling down.
            this.tickNovaExpansion();
         }
         // With no value from m_5448_ nothing further happens, not even the cooldown countdown.
         if (this.m_5448_() == null) {
            return;
         }
         if (this.novaCooldownTicks > 0) {
            this.novaCooldownTicks--;
            return;
         }
         // A 1-in-200 chance per call, so a nova follows on average about 200 calls after the
         // cooldown ends.
         if (this.f_19796_.nextFloat() < 0.005F) {
            this.startNova();
         }
      }
   }

   /**
    * The cooldown is set even when no player is in range.
    */
   private void startNova() {
      if (!(this.f_19853_ instanceof ServerLevel server)) {
         return;
      }
      this.novaCooldownTicks = 200;
      this.novaActive = true;
      this.novaExpandTick = 0;
      double baseDmg = this.m_21133_(Attributes.f_22281_);
      // The box reaches 5 blocks out on each side; the dist check below trims hits to 5.
      AABB area = this.m_142469_().m_82400_(5.0D);
      List<LivingEntity> nearby = server.m_6443_(LivingEntity.class, area,
            e -> e != this && e instanceof Player && e.m_6084_());
      for (LivingEntity target : nearby) {
         double dist = this.m_20270_(target);
         if (dist <= 5.0D) {
            // Linear from 1.0 at dist 0 to 0.5 at dist 5; dist 2.5 gives 0.75, so a base of 6.0
            // deals 4.5.
            double falloff = 1.0D - dist / 5.0D * 0.5D;
            target.m_6469_(DamageSource.m_19370_(this), (float)(baseDmg * falloff));
         }
      }
      server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12509_, SoundSource.HOSTILE, 1.5F, 2.0F);
   }

   private void tickNovaExpansion() {
      if (!(this.f_19853_ instanceof ServerLevel server)) {
         return;
      }
      // t steps 0, 0.125 up to 1.0, so radius grows from 0 to 5; step 4 gives radius 2.5.
      double t = this.novaExpandTick / 8.0D;
      double radius = 5.0D * t;
      double y = this.m_20186_() + 1.0D;
      for (int i = 0; i < 32; i++) {
         // 32 equal angles, 2π/32 (11.25 degrees) apart.
         double angle = Math.PI * 2D * i / 32.0D;
         double px = this.m_20185_() + Math.cos(angle) * radius;
         double pz = this.m_20189_() + Math.sin(angle) * radius;
         double outSpeed = 0.05D;
         double vx = Math.cos(angle) * outSpeed;
         double vz = Math.sin(angle) * outSpeed;
         server.m_8767_(ParticleTypes.f_123748_, px, y, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         // Only even steps (0, 2, 4, 6, 8) add the second particle, 0.2 higher.
         if (this.novaExpandTick % 2 == 0) {
            server.m_8767_(ParticleTypes.f_123749_, px, y + 0.2D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         }
      }
      this.novaExpandTick++;
      // Checked after the increment, so step 8 is still drawn and the ring ends at 9.
      if (this.novaExpandTick > 8) {
         this.novaActive = false;
      }
   }

   protected SoundEvent m_7515_() {
      return SoundEvents.f_12503_;
   }

   protected SoundEvent m_7975_(@NotNull DamageSource damage) {
      return SoundEvents.f_12506_;
   }

   protected SoundEvent m_5592_() {
      return SoundEvents.f_12505_;
   }

   public float m_6100_() {
      // nextFloat is in [0, 1), so the result lies in [1.8, about 2.0).
      return 1.8F + this.f_19796_.nextFloat() * 0.20000005F;
   }

   private <E extends IAnimatable> PlayState handleMovementAnimation(AnimationEvent<E> event) {
      // Limb swing above 0.05 counts as moving; otherwise idle loops.
      if (event.getLimbSwingAmount() > 0.05F) {
         event.getController().setAnimation(new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP));
      } else {
         event.getController().setAnimation(new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP));
      }
      return PlayState.CONTINUE;
   }

   private <E extends IAnimatable> PlayState handleAttackAnimation(AnimationEvent<E> event) {
      if (this.attackAnimationTick > 0) {
         event.getController().setAnimation(new AnimationBuilder().addAnimation("attack", ILoopType.EDefaultLoopTypes.PLAY_ONCE));
         return PlayState.CONTINUE;
      }
      // Once the counter runs out the controller is marked for reload and stopped until the
      // counter is set again.
      event.getController().markNeedsReload();
      return PlayState.STOP;
   }

   public void registerControllers(AnimationData data) {
      // The two controllers run side by side, so the attack clip plays over walk or idle.
      data.addAnimationController(new AnimationController(this, "Movement", 0.0F, this::handleMovementAnimation));
      data.addAnimationController(new AnimationController(this, "Attack", 0.0F, this::handleAttackAnimation));
   }

   public AnimationFactory getFactory() {
      return this.factory;
   }

   public int tickTimer() {
      return this.f_19797_;
   }

   protected float m_6121_() {
      // Halves the parent's value.
      return super.m_6121_() * 0.5F;
   }
}

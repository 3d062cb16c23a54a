/*
 * A pillager variant that lobs grenades at its target instead of shooting a crossbow. The
 * inherited crossbow goal is removed and replaced by a goal that keeps line of sight at about 11
 * blocks and throws once the cooldown ends. Each throw works out an arc with a flight time based
 * on distance and hands it to ChaosMineEntity together with damage and radius. Its fuse runs a
 * fixed delay past the landing.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.entity.MobAttackSpeed;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GrenadierEntity extends Pillager {
   private static final int LOB_GOAL_PRIORITY = 3;

   private static final int THROW_COOLDOWN_TICKS = 80;
   private static final int FIRST_THROW_DELAY_TICKS = 30;
   private static final double THROW_RANGE = 16.0;

   private static final double PREFERRED_DISTANCE = 11.0;
   private static final double APPROACH_SPEED = 1.0;

   private static final double HAND_HEIGHT_SHARE = 0.85;
   private static final int MIN_FLIGHT_TICKS = 12;
   private static final int MAX_FLIGHT_TICKS = 24;
   private static final double FLIGHT_TICKS_PER_BLOCK = 1.4;
   private static final int FUSE_AFTER_LANDING_TICKS = 25;

   /**
    * Grenade damage is the attack damage attribute times 2, e.g. 5 attack gives 10.
    */
   private static final float GRENADE_DAMAGE_SHARE_OF_ATTACK = 2.0F;
   private static final float GRENADE_RADIUS = 2.5F;

   private static final float THROW_SOUND_VOLUME = 0.6F;
   private static final float THROW_SOUND_PITCH = 0.8F;

   public GrenadierEntity(EntityType<? extends Pillager> type, Level level) {
      super(type, level);
   }

   public static AttributeSupplier.Builder createAttributes() {
      return Pillager.m_33307_();
   }

   @Override
   protected void m_8099_() {
      super.m_8099_();
      // Removing the crossbow goal keeps it from competing with the lob goal for movement and
      // looking.
      this.f_21345_.m_148105_().removeIf(wrapped -> wrapped.m_26015_() instanceof RangedCrossbowAttackGoal);
      this.f_21345_.m_25352_(3, new LobGrenadeGoal());
   }

   @Override
   protected void m_6851_(DifficultyInstance difficulty) {
      this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_41996_));
      // A drop chance of 0 means the main-hand item never drops.
      this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
   }

   private void lobAt(LivingEntity target) {
      if (this.f_19853_ instanceof ServerLevel serverLevel) {
         Vec3 from = new Vec3(this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.85, this.m_20189_());
         Vec3 to = target.m_20182_();
         // Flight time is distance times 1.4 ticks, clamped to 12 to 24: 10 blocks gives 14, 5
         // blocks rises to 12, and 20 blocks (28) falls to 24.
         int flightTicks = (int)Math.round(Math.max(12.0, Math.min(24.0, from.m_82554_(to) * 1.4)));
         Vec3 velocity = ChaosMineEntity.lobVelocity(from, to, flightTicks);
         float damage = (float)this.m_21133_(Attributes.f_22281_) * 2.0F;
         // The fuse is flight time plus 25 ticks, so the grenade goes off about 25 ticks after it
         // lands.
         ChaosMineEntity.launchFromMob(serverLevel, this, damage, 2.5F, flightTicks + 25, from, velocity);
         this.m_6674_(InteractionHand.MAIN_HAND);
         this.m_5496_(SoundEvents.f_12553_, 0.6F, 0.8F);
      }
   }

   private final class LobGrenadeGoal extends Goal {
      /**
       * Tick count at which the next throw may happen; it lives on the goal, so it carries over
       * between runs.
       */
      private int nextThrowTick;

      private LobGrenadeGoal() {
         // Takes the move and look flags, so other goals that need them cannot run alongside it.
         this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
      }

      @Override
      public boolean m_8036_() {
         LivingEntity target = GrenadierEntity.this.m_5448_();
         return target != null && target.m_6084_();
      }

      @Override
      public boolean m_183429_() {
         return true;
      }

      @Override
      public void m_8056_() {
         GrenadierEntity.this.m_21561_(true);
         // The first throw waits at least 30 ticks, but max keeps a later cooldown still pending
         // from an earlier run.
         this.nextThrowTick = Math.max(this.nextThrowTick, GrenadierEntity.this.f_19797_ + 30);
      }

      @Override
      public void m_8041_() {
         GrenadierEntity.this.m_21561_(false);
         GrenadierEntity.this.m_21573_().m_26573_();
      }

      @Override
      public void m_8037_() {
         LivingEntity target = GrenadierEntity.this.m_5448_();
         if (target != null) {
            GrenadierEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            double distance = GrenadierEntity.this.m_20270_(target);
            boolean seesTarget = GrenadierEntity.this.m_21574_().m_148306_(target);
            // Paths toward the target while it is farther than 11 blocks or out of sight, and
            // otherwise stands still.
            if (distance > 11.0 || !seesTarget) {
               GrenadierEntity.this.m_21573_().m_5624_(target, 1.0);
            } else {
               GrenadierEntity.this.m_21573_().m_26573_();
            }

            // Throws only with line of sight, within 16 blocks and after the cooldown. The next
            // cooldown is 80 ticks scaled by MobAttackSpeed for this mob.
            if (seesTarget && distance <= 16.0 && GrenadierEntity.this.f_19797_ >= this.nextThrowTick) {
               GrenadierEntity.this.lobAt(target);
               this.nextThrowTick = GrenadierEntity.this.f_19797_ + MobAttackSpeed.scaleDelay(GrenadierEntity.this, 80);
            }
         }
      }
   }
}

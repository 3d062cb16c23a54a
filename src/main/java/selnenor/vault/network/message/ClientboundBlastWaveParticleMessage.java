/*
 * Draws a blast wave on the client: a ring or shockwave at the origin, plus shocked particles on
 * each hit entity. The message carries an origin, a radius and an array of target entity ids. The
 * ids are encoded as a count followed by each id. spawnParticles picks the classic spark ring or
 * the nova shockwave, then resolves each id in the client level. For every living entity it finds,
 * it attaches three shocked particles.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.client.particles.ShockedParticle;
import selnenor.vault.init.ModParticles;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundBlastWaveParticleMessage {
   private final Vec3 origin;
   private final float radius;
   /**
    * Ids of entities hit by the blast, looked up again in the client level when the particles are
    * spawned.
    */
   private final int[] targetIds;

   public ClientboundBlastWaveParticleMessage(Vec3 origin, float radius, int[] targetIds) {
      this.origin = origin;
      this.radius = radius;
      this.targetIds = targetIds;
   }

   public static void encode(ClientboundBlastWaveParticleMessage msg, FriendlyByteBuf buf) {
      buf.writeDouble(msg.origin.f_82479_);
      buf.writeDouble(msg.origin.f_82480_);
      buf.writeDouble(msg.origin.f_82481_);
      buf.writeFloat(msg.radius);
      // The count goes ahead of the ids so that decode can size its array before reading them.
      buf.m_130130_(msg.targetIds.length);

      for (int id : msg.targetIds) {
         buf.m_130130_(id);
      }
   }

   public static ClientboundBlastWaveParticleMessage decode(FriendlyByteBuf buf) {
      Vec3 origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
      float radius = buf.readFloat();
      int count = buf.m_130242_();
      // The decoded count sizes the array directly, so a count of zero gives an empty array and no
      // per-target particles.
      int[] targetIds = new int[count];

      for (int i = 0; i < count; i++) {
         targetIds[i] = buf.m_130242_();
      }

      return new ClientboundBlastWaveParticleMessage(origin, radius, targetIds);
   }

   public static void handle(ClientboundBlastWaveParticleMessage msg, Supplier<NetworkEvent.Context> ctx) {
      NetworkEvent.Context context = ctx.get();
      context.enqueueWork(() -> {
         // All particle work is skipped when no client level is loaded.
         if (Minecraft.m_91087_().f_91073_ != null) {
            spawnParticles(msg.origin, msg.radius, msg.targetIds);
         }
      });
      context.setPacketHandled(true);
   }

   @OnlyIn(Dist.CLIENT)
   private static void spawnParticles(Vec3 origin, float radius, int[] targetIds) {
      ClientLevel world = Minecraft.m_91087_().f_91073_;
      if (world == null) {
         return;
      }

      // One fresh Random per blast drives both the ring jitter and the motion of each target's
      // particles.
      Random rand = new Random();
      // The classic setting selects the spark ring; otherwise NovaWaveParticles draws the
      // shockwave at the same radius.
      if (ClassicAbilityParticles.isClassic()) {
         spawnClassicSparkRing(world, origin, radius, rand);
      } else {
         NovaWaveParticles.spawnShockwave(world, origin, radius);
      }

      ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;
      for (int entityId : targetIds) {
         Entity entity = world.m_6815_(entityId);
         // An id that resolves to null also fails instanceof, so ids with no matching entity are
         // skipped along with non-living ones.
         if (!(entity instanceof LivingEntity)) {
            continue;
         }

         LivingEntity livingEntity = (LivingEntity)entity;
         // Each target gets three shocked particles. Their motion ranges from -0.35 to 0.35 on the
         // first and third components, and from -0.15 to 0.35 on the middle one.
         for (int i = 0; i < 3; i++) {
            Vec3 motion = new Vec3(
               Mth.m_14068_(rand, -0.35F, 0.35F),
               Mth.m_14068_(rand, -0.15F, 0.35F),
               Mth.m_14068_(rand, -0.35F, 0.35F)
            );
            // The spawn point is the entity's m_20185_ and m_20189_, with m_20186_ raised by half
            // of m_20206_.
            Particle shocked = particleEngine.m_107370_(
               (ParticleOptions)ModParticles.SHOCKED.get(),
               livingEntity.m_20185_(),
               livingEntity.m_20186_() + livingEntity.m_20206_() * 0.5,
               livingEntity.m_20189_(),
               motion.f_82479_,
               motion.f_82480_,
               motion.f_82481_
            );
            // Only a ShockedParticle can be tied to the entity; any other result, including null,
            // is left untied.
            if (shocked instanceof ShockedParticle) {
               ((ShockedParticle)shocked).setLivingEntity(livingEntity);
            }
         }
      }
   }

   @OnlyIn(Dist.CLIENT)
   private static void spawnClassicSparkRing(ClientLevel world, Vec3 origin, float radius, Random random) {
      // The number of ring points scales with the radius. A radius of 6 gives (int)15.0 = 15,
      // which lies inside the 12 and 24 bounds given to m_14045_; a radius of 2 gives 5 before
      // those bounds apply.
      int points = Mth.m_14045_((int)(radius * 2.5F), 12, 24);
      for (int i = 0; i < points; i++) {
         // The points are spaced evenly around a full turn, and each one is then shifted by up to
         // 0.18 radians.
         double angle = 6.283185307179586 * i / points + random.nextDouble() * 0.18;
         // Each spark sits at 0.72 to 0.95 of the radius. It moves outward along its own angle at
         // a speed of 0.002 to 0.005 times the radius.
         double distance = radius * Mth.m_14068_(random, 0.72F, 0.95F);
         double speed = radius * Mth.m_14068_(random, 0.002F, 0.005F);
         double x = Math.cos(angle);
         double z = Math.sin(angle);
         double y = random.nextDouble() * 0.05;
         world.m_6493_(
            ParticleTypes.f_175830_,
            true,
            origin.f_82479_ + x * distance,
            origin.f_82480_ + y,
            origin.f_82481_ + z * distance,
            x * speed,
            random.nextDouble() * 0.006,
            z * speed
         );
      }
   }
}

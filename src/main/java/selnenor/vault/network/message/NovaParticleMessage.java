/*
 * Carries a request to draw one visual effect on the client: a Kind, a position, a radius, an
 * optional entity id and a strength. The sender builds it with a constructor or onEntity. encode
 * and decode move the five fields in a fixed order, and handle queues spawnForKind on the main
 * thread. spawnForKind sends three kinds to their own handlers. It sends every other kind to
 * spawnClassic or spawnModern, chosen by ClassicAbilityParticles.isClassic(), and both of those
 * switch on the kind; GLACIAL_PRISON_BREAK goes through prisonBox in either style.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.ChaosCubeLook;
import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.EmberOrbitLook;
import selnenor.vault.client.particles.FireballLook;
import selnenor.vault.client.particles.MeteorLook;
import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.client.particles.StormArrowLook;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class NovaParticleMessage {
   /**
    * Holds the same -1 that the public constructors pass as entityId when the effect is tied to no
    * entity.
    */
   private static final int NO_ENTITY = -1;
   private static final float FULL_STRENGTH = 1.0F;
   private static final double PRISON_FALLBACK_HEIGHT = 2.0;
   private final NovaParticleMessage.Kind kind;
   /**
    * Centre of the effect; despite the name, onEntity fills it from any entity, not only a player.
    */
   private final Vec3 playerPos;
   private final float radius;
   /**
    * Read only by STATIC_CHARGE, EMBER_ORBIT_FLARE, ARCANE_MELT and GLACIAL_PRISON_BREAK; every
    * other kind ignores it.
    */
   private final int entityId;
   /**
    * Read only by STATIC_CHARGE, where it is cut to an int, and by ARCANE_MELT.
    */
   private final float strength;

   public NovaParticleMessage(Vec3 playerPos, float radius) {
      this(NovaParticleMessage.Kind.CLASSIC, playerPos, radius);
   }

   public NovaParticleMessage(NovaParticleMessage.Kind kind, Vec3 playerPos, float radius) {
      // Position-only effects get entityId -1 and strength 1.0F, the values held by NO_ENTITY and
      // FULL_STRENGTH.
      this(kind, playerPos, radius, -1, 1.0F);
   }

   private NovaParticleMessage(NovaParticleMessage.Kind kind, Vec3 playerPos, float radius, int entityId, float strength) {
      this.kind = kind;
      this.playerPos = playerPos;
      this.radius = radius;
      this.entityId = entityId;
      this.strength = strength;
   }

   /**
    * Position, radius and id all come from the entity, so prisonBox can use the id and still fall
    * back to the stored position and radius when the receiver finds no LivingEntity for it.
    */
   public static NovaParticleMessage onEntity(NovaParticleMessage.Kind kind, Entity entity, float strength) {
      return new NovaParticleMessage(kind, entity.m_20182_(), entity.m_20205_(), entity.m_142049_(), strength);
   }

   /**
    * This write order is the wire format: decode must read the same seven values in the same
    * order, so adding or moving a field means changing both methods.
    */
   public static void encode(NovaParticleMessage message, FriendlyByteBuf buffer) {
      buffer.m_130068_(message.kind);
      buffer.writeDouble(message.playerPos.f_82479_);
      buffer.writeDouble(message.playerPos.f_82480_);
      buffer.writeDouble(message.playerPos.f_82481_);
      buffer.writeFloat(message.radius);
      buffer.m_130130_(message.entityId);
      buffer.writeFloat(message.strength);
   }

   public static NovaParticleMessage decode(FriendlyByteBuf buffer) {
      NovaParticleMessage.Kind kind = buffer.m_130066_(NovaParticleMessage.Kind.class);
      Vec3 pos = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
      float radius = buffer.readFloat();
      // Java evaluates arguments left to right, so the entity id is read before strength, the
      // order encode wrote them in.
      return new NovaParticleMessage(kind, pos, radius, buffer.m_130242_(), buffer.readFloat());
   }

   /**
    * enqueueWork defers the spawning to the main thread; the packet is marked handled at once,
    * before the queued work has run.
    */
   public static void handle(NovaParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> spawnForKind(message));
      context.setPacketHandled(true);
   }

   @OnlyIn(Dist.CLIENT)
   private static void spawnForKind(NovaParticleMessage message) {
      ClientLevel world = Minecraft.m_91087_().f_91073_;
      // With no client level loaded, the message is dropped and nothing is drawn.
      if (world != null) {
         // These three kinds are checked before the style split, so they look the same whether or
         // not classic style is on.
         if (message.kind == NovaParticleMessage.Kind.STATIC_CHARGE) {
            // The cast truncates toward zero: a strength of 3.7 arrives as 3.
            StormArrowLook.updateStaticCharge(world, message.entityId, (int)message.strength);
         } else if (message.kind == NovaParticleMessage.Kind.EMBER_ORBIT_FLARE) {
            EmberOrbitLook.flare(world, message.entityId);
         } else if (message.kind == NovaParticleMessage.Kind.CLASSIC) {
            ClassicAbilityParticles.spawnFireNova(world, message.playerPos, message.radius);
         } else if (ClassicAbilityParticles.isClassic()) {
            spawnClassic(world, message);
         } else {
            spawnModern(world, message);
         }
      }
   }

   /**
    * Default look. STATIC_CHARGE and EMBER_ORBIT_FLARE need no case because spawnForKind never
    * routes them here.
    */
   @OnlyIn(Dist.CLIENT)
   private static void spawnModern(ClientLevel world, NovaParticleMessage message) {
      switch (message.kind) {
         case FIRE:
            NovaWaveParticles.spawnFireNova(world, message.playerPos, message.radius);
            break;
         case FROST:
            NovaWaveParticles.spawnFrostNova(world, message.playerPos, message.radius);
            break;
         case LUCKY_FROST:
            NovaWaveParticles.spawnLuckyFrostNova(world, message.playerPos, message.radius);
            break;
         case POISON:
            NovaWaveParticles.spawnToxicNova(world, message.playerPos, message.radius);
            break;
         case GLACIAL_SHATTER:
            NovaWaveParticles.spawnGlacialShatter(world, message.playerPos, message.radius);
            break;
         case HEAL_BURST:
            NovaWaveParticles.spawnHealBurst(world, message.playerPos);
            break;
         case TAUNT_BURST:
            NovaWaveParticles.spawnTauntBurst(world, message.playerPos, message.radius, false);
            break;
         case TAUNT_REPEL_BURST:
            NovaWaveParticles.spawnTauntBurst(world, message.playerPos, message.radius, true);
            break;
         case TOXIC_GRENADE:
            NovaWaveParticles.spawnToxicGrenade(world, message.playerPos, message.radius);
            break;
         case TOXIC_POOL:
            NovaWaveParticles.spawnToxicPool(world, message.playerPos, message.radius);
            break;
         case CATALYST_POP:
            NovaWaveParticles.spawnCatalystPop(world, message.playerPos, message.radius);
            break;
         case RAIL_RESONANCE:
            NovaWaveParticles.spawnRailResonance(world, message.playerPos, message.radius);
            break;
         case ARCANE_MELT:
            // If the value found for entityId is not a LivingEntity, this kind draws nothing.
            if (world.m_6815_(message.entityId) instanceof LivingEntity target) {
               NovaWaveParticles.spawnArcaneMelt(world, target, message.strength);
            }
            break;
         case STATIC_BLOOM:
            NovaWaveParticles.spawnStaticBloom(world, message.playerPos, message.radius);
            break;
         case STORM_TELL:
            StormArrowLook.foretellStrike(world, message.playerPos, message.radius);
            break;
         case HEROS_LANDING:
            NovaWaveParticles.spawnHerosLanding(world, message.playerPos, message.radius);
            break;
         case CHAOS_MINE_BURST:
            ChaosCubeLook.spawnMineBurst(world, message.playerPos, message.radius);
            break;
         case CHAOS_CUBE_BLAST:
            ChaosCubeLook.spawnCubeBlast(world, message.playerPos, message.radius);
            break;
         case METEOR_IMPACT:
            MeteorLook.spawnImpact(world, message.playerPos, message.radius);
            break;
         case METEOR_SHARD:
            MeteorLook.spawnShowerMeteor(world, message.playerPos, message.radius);
            break;
         case TRAP_MINE_BURST:
            ChaosCubeLook.spawnTrapMineBurst(world, message.playerPos, message.radius);
            break;
         case TRAP_BOMB:
            FireballLook.spawnBlast(world, message.playerPos, message.radius, false, false);
            break;
         case WARP_DEPARTURE:
            NovaWaveParticles.spawnWarpDeparture(world, message.playerPos, message.radius);
            break;
         case WARP_ARRIVAL:
            NovaWaveParticles.spawnWarpArrival(world, message.playerPos, message.radius);
            break;
         case MEGA_JUMP_TAKEOFF:
            NovaWaveParticles.spawnMegaJumpTakeoff(world, message.playerPos, message.radius);
            break;
         case GLACIAL_PRISON_BREAK:
            // The prison break is drawn over a box, not a point; prisonBox decides which box.
            NovaWaveParticles.spawnGlacialPrisonBreak(world, prisonBox(world, message));
            break;
         case ISKALLIUM_BURST:
            NovaWaveParticles.spawnIskalliumBurst(world, message.playerPos, message.radius);
            break;
         case ISKALLIUM_SEED:
            NovaWaveParticles.spawnIskalliumSeed(world, message.playerPos, message.radius);
            break;
         case GLASS_CANNON_SHATTER:
            NovaWaveParticles.spawnGlassCannonShatter(world, message.playerPos, message.radius);
            break;
         case CLASSIC:
            ClassicAbilityParticles.spawnFireNova(world, message.playerPos, message.radius);
      }
   }

   /**
    * When entityId resolves to a LivingEntity, its current box is used. Otherwise a box is built
    * from the stored fields: radius is the full width, centred on playerPos in x and z, and the
    * box rises 2.0 from its y. For radius 0.6 at (10, 64, 5) that gives x 9.7 to 10.3, y 64 to 66
    * and z 4.7 to 5.3.
    */
   @OnlyIn(Dist.CLIENT)
   private static AABB prisonBox(ClientLevel world, NovaParticleMessage message) {
      if (world.m_6815_(message.entityId) instanceof LivingEntity prisoner) {
         return prisoner.m_142469_();
      } else {
         double halfWidth = message.radius / 2.0;
         Vec3 feet = message.playerPos;
         return new AABB(
            feet.f_82479_ - halfWidth, feet.f_82480_, feet.f_82481_ - halfWidth, feet.f_82479_ + halfWidth, feet.f_82480_ + 2.0, feet.f_82481_ + halfWidth
         );
      }
   }

   /**
    * Classic-style look, where several kinds share one effect through case fall-through.
    * LUCKY_FROST, ARCANE_MELT, STORM_TELL, WARP_ARRIVAL and ISKALLIUM_SEED have no case here, so
    * in this style they draw nothing.
    */
   @OnlyIn(Dist.CLIENT)
   private static void spawnClassic(ClientLevel world, NovaParticleMessage message) {
      switch (message.kind) {
         case FIRE:
            ClassicAbilityParticles.spawnPlayerFireNova(world, message.playerPos, message.radius);
            break;
         case FROST:
            ClassicAbilityParticles.spawnFrostNova(world, message.playerPos, message.radius);
            break;
         case POISON:
            ClassicAbilityParticles.spawnPoisonNova(world, message.playerPos, message.radius);
            break;
         case GLACIAL_SHATTER:
            ClassicAbilityParticles.spawnGlacialShatter(world, message.playerPos, message.radius);
            break;
         case HEAL_BURST:
            ClassicAbilityParticles.spawnHealBurst(world, message.playerPos);
            break;
         case TAUNT_BURST:
            ClassicAbilityParticles.spawnTauntBurst(world, message.playerPos, message.radius, false);
            break;
         case TAUNT_REPEL_BURST:
            ClassicAbilityParticles.spawnTauntBurst(world, message.playerPos, message.radius, true);
            break;
         // All three kinds fall through to the same toxic grenade effect.
         case TOXIC_GRENADE:
         case TOXIC_POOL:
         case CATALYST_POP:
            ClassicAbilityParticles.spawnToxicGrenade(world, message.playerPos, message.radius);
            break;
         case RAIL_RESONANCE:
         case STATIC_BLOOM:
            ClassicAbilityParticles.spawnRailResonance(world, message.playerPos, message.radius);
            break;
         // Landing, impact and shard kinds all reuse the plain fire nova.
         case HEROS_LANDING:
         case METEOR_IMPACT:
         case METEOR_SHARD:
            ClassicAbilityParticles.spawnFireNova(world, message.playerPos, message.radius);
            break;
         case CHAOS_MINE_BURST:
            ClassicAbilityParticles.spawnChaosMineBurst(world, message.playerPos, message.radius);
            break;
         case CHAOS_CUBE_BLAST:
            ClassicAbilityParticles.spawnChaosCubeBlast(world, message.playerPos, message.radius);
            break;
         case TRAP_MINE_BURST:
            // The same ChaosCubeLook call as in spawnModern, so this kind looks alike in both
            // styles.
            ChaosCubeLook.spawnTrapMineBurst(world, message.playerPos, message.radius);
            break;
         case TRAP_BOMB:
            ClassicAbilityParticles.spawnFireNova(world, message.playerPos, message.radius);
            break;
         case WARP_DEPARTURE:
            // Warp and mega jump use only the position here; radius is not passed.
            ClassicAbilityParticles.spawnWarpBurst(world, message.playerPos);
            break;
         case MEGA_JUMP_TAKEOFF:
            ClassicAbilityParticles.spawnMegaJumpPoof(world, message.playerPos);
            break;
         case GLACIAL_PRISON_BREAK:
            ClassicAbilityParticles.spawnGlacialPrisonBreak(world, prisonBox(world, message));
            break;
         case ISKALLIUM_BURST:
            ClassicAbilityParticles.spawnPoisonNova(world, message.playerPos, message.radius);
            break;
         case GLASS_CANNON_SHATTER:
            ClassicAbilityParticles.spawnGlacialShatter(world, message.playerPos, message.radius);
            break;
         case CLASSIC:
            ClassicAbilityParticles.spawnFireNova(world, message.playerPos, message.radius);
      }
   }

   /**
    * Picks the effect the client draws. A new constant needs a case in spawnModern, and in
    * spawnClassic if it should show in classic style; otherwise it draws nothing.
    */
   public static enum Kind {
      CLASSIC,
      FIRE,
      FROST,
      LUCKY_FROST,
      POISON,
      GLACIAL_SHATTER,
      HEAL_BURST,
      TAUNT_BURST,
      TAUNT_REPEL_BURST,
      TOXIC_GRENADE,
      TOXIC_POOL,
      CATALYST_POP,
      RAIL_RESONANCE,
      ARCANE_MELT,
      STATIC_BLOOM,
      STORM_TELL,
      STATIC_CHARGE,
      HEROS_LANDING,
      CHAOS_MINE_BURST,
      CHAOS_CUBE_BLAST,
      METEOR_IMPACT,
      METEOR_SHARD,
      TRAP_MINE_BURST,
      TRAP_BOMB,
      WARP_DEPARTURE,
      WARP_ARRIVAL,
      MEGA_JUMP_TAKEOFF,
      GLACIAL_PRISON_BREAK,
      ISKALLIUM_BURST,
      ISKALLIUM_SEED,
      GLASS_CANNON_SHATTER,
      EMBER_ORBIT_FLARE;
   }
}

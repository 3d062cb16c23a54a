/*
 * Syncs a champion or blast-wave aura state for one entity to the client, where
 * ClientChampionAuras interprets it. There are three factories. of builds the message from an
 * entity's ChampionLogic plus the config, blastAuraOn builds a blast-wave aura for a non-champion
 * wearer, and auraOff clears the aura. encode and decode share one fixed field order, so any new
 * record component must be added to both at the same position.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.champion.ClientChampionAuras;
import selnenor.vault.config.ChampionsConfig;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.init.ModConfigs;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundChampionMessage(
   int entityId,
   @Nullable ChampionAura aura,
   int color,
   float radius,
   float heightBlocks,
   long auraStartGameTime,
   int blastPeriodTicks,
   int blastChargeTicks,
   boolean pacified,
   boolean champion,
   int[] buffedEntityIds
) {
   /**
    * Without an aura the message still marks the entity as a champion and carries its pacified
    * flag, with zeroed visuals and -1 as the start time. With an aura, the colour and radius come
    * from that aura's config settings.
    */
   public static ClientboundChampionMessage of(LivingEntity champion, ChampionLogic championLogic) {
      ChampionAura aura = championLogic.getAura();
      ChampionsConfig config = ModConfigs.CHAMPIONS;
      if (aura == null) {
         return new ClientboundChampionMessage(champion.m_142049_(), null, 0, 0.0F, 0.0F, -1L, 0, 0, championLogic.isPacified(), true, new int[0]);
      } else {
         ChampionsConfig.AuraSettings settings = config.aura(aura);
         // Period and charge ticks are sent only for BLAST_WAVE; every other aura sends 0 for
         // both.
         boolean blastWave = aura == ChampionAura.BLAST_WAVE;
         return new ClientboundChampionMessage(
            champion.m_142049_(),
            aura,
            settings.getColor(),
            settings.getRadius(),
            config.getHeightLimitBlocks(),
            championLogic.getAuraStartGameTime(),
            blastWave ? settings.getPeriodTicks() : 0,
            blastWave ? settings.getChargeTicks() : 0,
            championLogic.isPacified(),
            true,
            championLogic.getSyncedBuffedEntityIds()
         );
      }
   }

   /**
    * The radius and period come from the caller rather than the config, and the message is sent
    * with pacified and champion both false.
    */
   public static ClientboundChampionMessage blastAuraOn(LivingEntity wearer, float radius, long auraStartGameTime, int blastPeriodTicks) {
      ChampionsConfig config = ModConfigs.CHAMPIONS;
      ChampionsConfig.AuraSettings settings = config.aura(ChampionAura.BLAST_WAVE);
      // Charge ticks are capped at the period, so a configured charge of 40 with a period of 30
      // sends 30.
      return new ClientboundChampionMessage(
         wearer.m_142049_(),
         ChampionAura.BLAST_WAVE,
         settings.getColor(),
         radius,
         config.getHeightLimitBlocks(),
         auraStartGameTime,
         blastPeriodTicks,
         Math.min(settings.getChargeTicks(), blastPeriodTicks),
         false,
         false,
         new int[0]
      );
   }

   /**
    * Clears the aura: a null aura, zeroed visuals, -1 as the start time, and champion false.
    */
   public static ClientboundChampionMessage auraOff(LivingEntity wearer) {
      return new ClientboundChampionMessage(wearer.m_142049_(), null, 0, 0.0F, 0.0F, -1L, 0, 0, false, false, new int[0]);
   }

   public static void encode(ClientboundChampionMessage msg, FriendlyByteBuf buf) {
      buf.writeInt(msg.entityId);
      // The aura may be null, as it is from of and auraOff, and it is written through
      // ChampionAura.toByte and read back through fromByte.
      buf.writeByte(ChampionAura.toByte(msg.aura));
      buf.writeInt(msg.color);
      buf.writeFloat(msg.radius);
      buf.writeFloat(msg.heightBlocks);
      buf.writeLong(msg.auraStartGameTime);
      buf.m_130130_(msg.blastPeriodTicks);
      buf.m_130130_(msg.blastChargeTicks);
      buf.writeBoolean(msg.pacified);
      buf.writeBoolean(msg.champion);
      // The buffed entity ids are written with m_130089_ and read back with m_130100_ as the last
      // field.
      buf.m_130089_(msg.buffedEntityIds);
   }

   public static ClientboundChampionMessage decode(FriendlyByteBuf buf) {
      // Arguments are evaluated left to right, so this reads the fields in exactly encode's order.
      return new ClientboundChampionMessage(
         buf.readInt(),
         ChampionAura.fromByte(buf.readByte()),
         buf.readInt(),
         buf.readFloat(),
         buf.readFloat(),
         buf.readLong(),
         buf.m_130242_(),
         buf.m_130242_(),
         buf.readBoolean(),
         buf.readBoolean(),
         buf.m_130100_()
      );
   }

   public static void handle(ClientboundChampionMessage msg, Supplier<NetworkEvent.Context> ctx) {
      NetworkEvent.Context context = ctx.get();
      context.enqueueWork(() -> receiveOnClient(msg));
      context.setPacketHandled(true);
   }

   @OnlyIn(Dist.CLIENT)
   private static void receiveOnClient(ClientboundChampionMessage msg) {
      // All interpretation of the fields happens in ClientChampionAuras.receive.
      ClientChampionAuras.receive(msg);
   }
}

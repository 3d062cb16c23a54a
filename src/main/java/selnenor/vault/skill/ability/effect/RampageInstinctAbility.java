/*
 * Extends the rampage ability with a lucky hit bonus carried by a status effect. doToggle applies
 * RAMPAGE_INSTINCT with the chance encoded as a whole-number percentage in its amplifier, and a
 * static PLAYER_STAT handler decodes that amplifier into the player's LUCKY_HIT_CHANCE. The
 * handler filters on the effect being present, so the bonus follows the effect rather than the
 * ability's own active flag; inactive ticks, mana depletion and removal each pass the effect to
 * m_21195_. luckyHitChance is serialized after the parent's fields in the bits, NBT and JSON
 * formats.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.PlayerStat;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class RampageInstinctAbility extends RampageAbility {
   /**
    * A fraction, not a percent: 0.15 becomes amplifier 15; 0 when absent on read.
    */
   private float luckyHitChance;

   public RampageInstinctAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCostPerSecond,
      float damageIncrease,
      float luckyHitChance
   ) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond, damageIncrease);
      this.luckyHitChance = luckyHitChance;
   }

   public RampageInstinctAbility() {
   }

   public float getLuckyHitChance() {
      return this.luckyHitChance;
   }

   @Override
   protected Ability.ActionResult doToggle(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         if (this.isActive()) {
            // The lucky hit chance is stored in the effect amplifier as a percentage.
            int amplifier = Math.round(this.luckyHitChance * 100.0F);
            // Math.round keeps whole percents only: 0.15 gives 15, but 0.123 gives 12, so the
            // bonus read back is 0.12.
            ModEffects.RAMPAGE_INSTINCT.addTo(player, amplifier);
            return Ability.ActionResult.successCooldownDeferred();
         } else {
            player.m_21195_(ModEffects.RAMPAGE_INSTINCT);
            return Ability.ActionResult.successCooldownImmediate();
         }
      }).orElse(Ability.ActionResult.fail());
   }

   @Override
   public Ability.TickResult doInactiveTick(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // Checked first so inactive ticks without the effect make no call.
         if (player.m_21023_(ModEffects.RAMPAGE_INSTINCT)) {
            player.m_21195_(ModEffects.RAMPAGE_INSTINCT);
         }

         return Ability.TickResult.PASS;
      }).orElse(Ability.TickResult.PASS);
   }

   @Override
   protected void doManaDepleted(SkillContext context) {
      context.getSource().as(ServerPlayer.class).ifPresent(player -> player.m_21195_(ModEffects.RAMPAGE_INSTINCT));
   }

   @Override
   public void onRemove(SkillContext context) {
      context.getSource().as(ServerPlayer.class).ifPresent(player -> player.m_21195_(ModEffects.RAMPAGE_INSTINCT));
   }

   public static class RampageInstinctEffect extends RampageAbility.RampageEffect {
      public RampageInstinctEffect(int color, ResourceLocation resourceLocation) {
         super(RampageInstinctAbility.class, color, resourceLocation);
      }
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.luckyHitChance, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // Reads in the order writeBits wrote: parent fields first, then this float; orElseThrow
      // fails if it is missing.
      this.luckyHitChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.FLOAT.writeNbt(this.luckyHitChance).ifPresent(tag -> nbt.m_128365_("luckyHitChance", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.luckyHitChance = Adapters.FLOAT.readNbt(nbt.m_128423_("luckyHitChance")).orElse(0.0F);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.FLOAT.writeJson(this.luckyHitChance).ifPresent(element -> json.add("luckyHitChance", element));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.luckyHitChance = Adapters.FLOAT.readJson(json.get("luckyHitChance")).orElse(0.0F);
   }

   // Adds the effect amplifier, read back as a percentage, to the player's lucky hit chance.
   static {
      // Registered once, when the class is initialised; the filter limits the handler to entities
      // for which m_21023_ holds for RAMPAGE_INSTINCT before its amplifier is read.
      CommonEvents.PLAYER_STAT
         .of(PlayerStat.LUCKY_HIT_CHANCE)
         .filter(data -> data.getEntity().m_21023_(ModEffects.RAMPAGE_INSTINCT))
         .register(RampageInstinctAbility.class, data -> {
            int amplifier = data.getEntity().m_21124_(ModEffects.RAMPAGE_INSTINCT).m_19564_();
            // The float divisor keeps the fraction: amplifier 15 adds 0.15 to whatever value the
            // stat already has, where integer division would add 0.
            data.setValue(data.getValue() + amplifier / 100.0F);
         });
   }
}

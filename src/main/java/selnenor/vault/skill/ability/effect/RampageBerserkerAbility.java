/*
 * Extends the rampage ability with a mana cost that climbs the longer it stays active. doToggle
 * applies RAMPAGE_BERSERKER through addTo when the ability is active and otherwise passes it to
 * m_21195_. doActiveTick charges a per-tick share of getCurrentManaCostPerSecond and advances
 * activeTicks, which that same cost reads back. doInactiveTick, doManaDepleted and onRemove each
 * pass the effect to m_21195_, and the two ramp settings are serialized after the parent's fields
 * in the bits, NBT and JSON formats.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModEffects;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.ManaCostHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class RampageBerserkerAbility extends RampageAbility {
   /**
    * Extra cost per second for each second active; read as 0 when absent, which keeps the cost
    * flat at the base.
    */
   private float manaRampPerSecond;
   /**
    * Ceiling on the ramped cost; when absent on read it defaults to the base cost, so the cost can
    * never rise above the base.
    */
   private float maxManaCostPerSecond;
   /**
    * Ticks since the current activation; none of the write methods include it, and it is zeroed on
    * toggle, on every inactive tick and on depletion.
    */
   private int activeTicks;

   public RampageBerserkerAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCostPerSecond,
      float damageIncrease,
      float manaRampPerSecond,
      float maxManaCostPerSecond
   ) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond, damageIncrease);
      this.manaRampPerSecond = manaRampPerSecond;
      this.maxManaCostPerSecond = maxManaCostPerSecond;
   }

   public RampageBerserkerAbility() {
   }

   public float getManaRampPerSecond() {
      return this.manaRampPerSecond;
   }

   public float getMaxManaCostPerSecond() {
      return this.maxManaCostPerSecond;
   }

   // The cost grows linearly with the time the ability has been active, up to maxManaCostPerSecond.
   public float getCurrentManaCostPerSecond() {
      // Example: base 2, ramp 0.5, max 5. At 100 ticks secondsActive is 5.0, so 2 + 2.5 = 4.5; at
      // 200 ticks 2 + 5 = 7 is capped to 5.
      float secondsActive = this.activeTicks / 20.0F;
      return Math.min(this.getManaCostPerSecond() + secondsActive * this.manaRampPerSecond, this.maxManaCostPerSecond);
   }

   @Override
   protected Ability.ActionResult doToggle(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // Both branches zero activeTicks so each activation starts billing at the base cost; the
         // active branch applies the effect at amplifier 0 and defers the cooldown, the other
         // starts it at once.
         if (this.isActive()) {
            this.activeTicks = 0;
            ModEffects.RAMPAGE_BERSERKER.addTo(player, 0);
            return Ability.ActionResult.successCooldownDeferred();
         } else {
            this.activeTicks = 0;
            player.m_21195_(ModEffects.RAMPAGE_BERSERKER);
            return Ability.ActionResult.successCooldownImmediate();
         }
      }).orElse(Ability.ActionResult.fail());
   }

   @Override
   public Ability.TickResult doActiveTick(SkillContext context) {
      // A source with no mana passes the tick without charging and without advancing activeTicks.
      return context.getSource().getMana().map(mana -> {
         // Per-tick share at 20 ticks per second: a cost of 4.5 per second is 0.225 each tick,
         // before ManaCostHelper adjusts it for a player.
         float cost = this.getCurrentManaCostPerSecond() / 20.0F;
         if (mana instanceof ServerPlayer player) {
            // When m_7500_ or m_5833_ holds, nothing is charged but activeTicks still advances, so
            // the ramp keeps climbing toward the cap.
            if (player.m_7500_() || player.m_5833_()) {
               this.activeTicks++;
               return Ability.TickResult.PASS;
            }

            cost = ManaCostHelper.adjustManaCostForPayment(player, this, cost);
         }

         // A result of zero or less from decreaseMana ends the ability: doManaDepleted runs first,
         // then the active flag drops and the ramp resets before COOLDOWN is returned.
         if (mana.decreaseMana(ManaAction.PLAYER_ACTION, cost) <= 0.0F) {
            this.doManaDepleted(context);
            this.setActive(false);
            this.activeTicks = 0;
            return Ability.TickResult.COOLDOWN;
         } else {
            this.activeTicks++;
            return Ability.TickResult.PASS;
         }
      }).orElse(Ability.TickResult.PASS);
   }

   @Override
   public Ability.TickResult doInactiveTick(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         this.activeTicks = 0;
         if (player.m_21023_(ModEffects.RAMPAGE_BERSERKER)) {
            player.m_21195_(ModEffects.RAMPAGE_BERSERKER);
         }

         return Ability.TickResult.PASS;
      }).orElse(Ability.TickResult.PASS);
   }

   @Override
   protected void doManaDepleted(SkillContext context) {
      context.getSource().as(ServerPlayer.class).ifPresent(player -> player.m_21195_(ModEffects.RAMPAGE_BERSERKER));
   }

   @Override
   public void onRemove(SkillContext context) {
      context.getSource().as(ServerPlayer.class).ifPresent(player -> player.m_21195_(ModEffects.RAMPAGE_BERSERKER));
   }

   public static class RampageBerserkerEffect extends RampageAbility.RampageEffect {
      public RampageBerserkerEffect(int color, ResourceLocation resourceLocation) {
         super(RampageBerserkerAbility.class, color, resourceLocation);
      }
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.manaRampPerSecond, buffer);
      Adapters.FLOAT.writeBits(this.maxManaCostPerSecond, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // Must read in the order writeBits wrote: parent fields, then ramp, then cap; orElseThrow
      // fails the read if a float is missing.
      this.manaRampPerSecond = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.maxManaCostPerSecond = Adapters.FLOAT.readBits(buffer).orElseThrow();
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.FLOAT.writeNbt(this.manaRampPerSecond).ifPresent(tag -> nbt.m_128365_("manaRampPerSecond", tag));
         Adapters.FLOAT.writeNbt(this.maxManaCostPerSecond).ifPresent(tag -> nbt.m_128365_("maxManaCostPerSecond", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.manaRampPerSecond = Adapters.FLOAT.readNbt(nbt.m_128423_("manaRampPerSecond")).orElse(0.0F);
      // super.readNbt runs first so getManaCostPerSecond returns the freshly loaded base cost used
      // as the default cap; readJson relies on the same order.
      this.maxManaCostPerSecond = Adapters.FLOAT.readNbt(nbt.m_128423_("maxManaCostPerSecond")).orElse(this.getManaCostPerSecond());
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.FLOAT.writeJson(this.manaRampPerSecond).ifPresent(element -> json.add("manaRampPerSecond", element));
         Adapters.FLOAT.writeJson(this.maxManaCostPerSecond).ifPresent(element -> json.add("maxManaCostPerSecond", element));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.manaRampPerSecond = Adapters.FLOAT.readJson(json.get("manaRampPerSecond")).orElse(0.0F);
      this.maxManaCostPerSecond = Adapters.FLOAT.readJson(json.get("maxManaCostPerSecond")).orElse(this.getManaCostPerSecond());
   }
}

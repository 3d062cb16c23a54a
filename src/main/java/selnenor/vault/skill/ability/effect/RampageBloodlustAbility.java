/*
 * Extends the rampage ability so that qualifying melee kills refund mana and stack a speed effect.
 * doToggle applies RAMPAGE_BLOODLUST when active, and toggling off, inactive ticks with that
 * effect present, mana depletion and removal all go through removeEffects. The Events handler,
 * registered on the Forge event bus, reacts to each LivingDeathEvent and treats the killer
 * carrying RAMPAGE_BLOODLUST as the sign that the ability is running. The four tuning fields are
 * serialized after the parent's fields in the bits, NBT and JSON formats.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.effect.BasicEffect;
import selnenor.vault.event.ActiveFlagsCheck;
import selnenor.vault.init.ModEffects;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.util.damage.AttackScaleHelper;
import selnenor.vault.util.damage.CritHelper;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class RampageBloodlustAbility extends RampageAbility {
   /**
    * Mana given back through Mana.increase on each qualifying kill; 0 when absent on read.
    */
   private float manaRefund;
   private float speedPerStack;
   /**
    * Cap on speed stacks, where n stacks are stored as amplifier n - 1; read as 0 when absent, in
    * which case kills still refund mana but never apply the speed effect.
    */
   private int maxStacks;
   /**
    * Duration given to the speed effect, restored to this full value on every qualifying kill; 120
    * ticks, six seconds, when absent on read.
    */
   private int stackDurationTicks;

   public RampageBloodlustAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCostPerSecond,
      float damageIncrease,
      float manaRefund,
      float speedPerStack,
      int maxStacks,
      int stackDurationTicks
   ) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond, damageIncrease);
      this.manaRefund = manaRefund;
      this.speedPerStack = speedPerStack;
      this.maxStacks = maxStacks;
      this.stackDurationTicks = stackDurationTicks;
   }

   public RampageBloodlustAbility() {
   }

   public float getManaRefund() {
      return this.manaRefund;
   }

   public float getSpeedPerStack() {
      return this.speedPerStack;
   }

   public int getMaxStacks() {
      return this.maxStacks;
   }

   public int getStackDurationTicks() {
      return this.stackDurationTicks;
   }

   @Override
   protected Ability.ActionResult doToggle(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         if (this.isActive()) {
            // The death handler checks for this effect before granting anything, so applying it is
            // what arms the refunds.
            ModEffects.RAMPAGE_BLOODLUST.addTo(player, 0);
            return Ability.ActionResult.successCooldownDeferred();
         } else {
            this.removeEffects(player);
            return Ability.ActionResult.successCooldownImmediate();
         }
      }).orElse(Ability.ActionResult.fail());
   }

   @Override
   public Ability.TickResult doInactiveTick(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // Guarded on RAMPAGE_BLOODLUST alone: if only the speed effect is left, this tick does
         // not touch it.
         if (player.m_21023_(ModEffects.RAMPAGE_BLOODLUST)) {
            this.removeEffects(player);
         }

         return Ability.TickResult.PASS;
      }).orElse(Ability.TickResult.PASS);
   }

   @Override
   protected void doManaDepleted(SkillContext context) {
      context.getSource().as(ServerPlayer.class).ifPresent(this::removeEffects);
   }

   @Override
   public void onRemove(SkillContext context) {
      context.getSource().as(ServerPlayer.class).ifPresent(this::removeEffects);
   }

   /**
    * Shared by every shutdown path so the marker effect and the speed stacks are handled together.
    */
   private void removeEffects(ServerPlayer player) {
      player.m_21195_(ModEffects.RAMPAGE_BLOODLUST);
      player.m_21195_(ModEffects.RAMPAGE_BLOODLUST_SPEED);
   }

   public static class BloodlustSpeedEffect extends BasicEffect {
      public BloodlustSpeedEffect(int color, ResourceLocation resourceLocation) {
         super(MobEffectCategory.BENEFICIAL, color, resourceLocation);
         // Registers a MULTIPLY_TOTAL modifier of 0.01 on Attributes.f_22279_, identified by the
         // fixed UUID string.
         this.m_19472_(
            Attributes.f_22279_, "a3ef5f50-f868-43aa-905d-7cd156fd5c29", 0.01, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL
         );
      }
   }

   @Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
   public static class Events {
      // Full-strength, non-crit direct melee kills refund mana and add a speed stack.
      @SubscribeEvent
      public static void onDirectMeleeKill(LivingDeathEvent event) {
         // Any failed check returns with nothing granted: a lucky-hit flag is active, the m_7639_
         // entity is not a ServerPlayer, m_7640_ is not that player, the hit was a crit, the last
         // attack scale was below 1.0, or the player lacks RAMPAGE_BLOODLUST.
         if (!ActiveFlagsCheck.isAnyFlagActiveLuckyHit()) {
            Entity source = event.getSource().m_7639_();
            if (source instanceof ServerPlayer player) {
               if (event.getSource().m_7640_() != player) {
                  return;
               } else if (CritHelper.getCrit(player)) {
                  return;
               } else if (AttackScaleHelper.getLastAttackScale(player) < 1.0F) {
                  return;
               } else if (!player.m_21023_(ModEffects.RAMPAGE_BLOODLUST)) {
                  return;
               } else {
                  AbilityTree abilities = PlayerAbilitiesData.get((ServerLevel)player.f_19853_).getAbilities(player);

                  // The return inside the loop means only the first unlocked
                  // RampageBloodlustAbility grants a refund and a stack, even if more are found.
                  for (RampageBloodlustAbility ability : abilities.getAll(RampageBloodlustAbility.class, Skill::isUnlocked)) {
                     Mana.increase(player, ManaAction.PLAYER_ACTION, ability.getManaRefund());
                     // An existing speed effect with amplifier a counts as a + 1 stacks; no effect
                     // counts as 0.
                     int currentStacks = Optional.ofNullable(player.m_21124_(ModEffects.RAMPAGE_BLOODLUST_SPEED))
                        .map(effect -> effect.m_19564_() + 1)
                        .orElse(0);
                     // Example: amplifier 1, that is 2 stacks, with maxStacks 5 gives min(5, 3) =
                     // 3, applied as amplifier 2; at the cap the amplifier holds but the duration
                     // refreshes.
                     int stacks = Math.min(ability.getMaxStacks(), currentStacks + 1);
                     if (stacks > 0) {
                        // The MobEffectInstance flags are ambient false, visible false and show
                        // icon true.
                        player.m_7292_(new MobEffectInstance(ModEffects.RAMPAGE_BLOODLUST_SPEED, ability.getStackDurationTicks(), stacks - 1, false, false, true));
                     }

                     return;
                  }

                  return;
               }
            }
         }
      }
   }

   public static class RampageBloodlustEffect extends RampageAbility.RampageEffect {
      public RampageBloodlustEffect(int color, ResourceLocation resourceLocation) {
         super(RampageBloodlustAbility.class, color, resourceLocation);
      }
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.manaRefund, buffer);
      Adapters.FLOAT.writeBits(this.speedPerStack, buffer);
      Adapters.INT.writeBits(this.maxStacks, buffer);
      Adapters.INT.writeBits(this.stackDurationTicks, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // Field order must mirror writeBits exactly; orElseThrow fails if the buffer runs short.
      this.manaRefund = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.speedPerStack = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.maxStacks = Adapters.INT.readBits(buffer).orElseThrow();
      this.stackDurationTicks = Adapters.INT.readBits(buffer).orElseThrow();
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.FLOAT.writeNbt(this.manaRefund).ifPresent(tag -> nbt.m_128365_("manaRefund", tag));
         Adapters.FLOAT.writeNbt(this.speedPerStack).ifPresent(tag -> nbt.m_128365_("speedPerStack", tag));
         Adapters.INT.writeNbt(this.maxStacks).ifPresent(tag -> nbt.m_128365_("maxStacks", tag));
         Adapters.INT.writeNbt(this.stackDurationTicks).ifPresent(tag -> nbt.m_128365_("stackDurationTicks", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // super.readNbt runs first; missing keys fall back to 0, 0.01, 0 and 120, the same defaults
      // readJson uses.
      this.manaRefund = Adapters.FLOAT.readNbt(nbt.m_128423_("manaRefund")).orElse(0.0F);
      this.speedPerStack = Adapters.FLOAT.readNbt(nbt.m_128423_("speedPerStack")).orElse(0.01F);
      this.maxStacks = Adapters.INT.readNbt(nbt.m_128423_("maxStacks")).orElse(0);
      this.stackDurationTicks = Adapters.INT.readNbt(nbt.m_128423_("stackDurationTicks")).orElse(120);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.FLOAT.writeJson(this.manaRefund).ifPresent(element -> json.add("manaRefund", element));
         Adapters.FLOAT.writeJson(this.speedPerStack).ifPresent(element -> json.add("speedPerStack", element));
         Adapters.INT.writeJson(this.maxStacks).ifPresent(element -> json.add("maxStacks", element));
         Adapters.INT.writeJson(this.stackDurationTicks).ifPresent(element -> json.add("stackDurationTicks", element));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.manaRefund = Adapters.FLOAT.readJson(json.get("manaRefund")).orElse(0.0F);
      this.speedPerStack = Adapters.FLOAT.readJson(json.get("speedPerStack")).orElse(0.01F);
      this.maxStacks = Adapters.INT.readJson(json.get("maxStacks")).orElse(0);
      this.stackDurationTicks = Adapters.INT.readJson(json.get("stackDurationTicks")).orElse(120);
   }
}

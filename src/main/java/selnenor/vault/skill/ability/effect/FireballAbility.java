/*
 * Casts a fireball for a server-side player. If an ability suppressor is near, the cast is refused
 * with a red message. Otherwise it spawns a VaultFireball that carries ability power times
 * percentAbilityPowerDealt and a radius adjusted per player, plays a sound, and starts the
 * cooldown at once. The two tuning values follow the parent's data: in a fixed order in bit
 * buffers, and under named keys in NBT and JSON. A missing value reads back as 0.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.VaultFireball;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Instant mana ability that casts a fireball along the player's look; it blasts the mobs around
 * where it lands for a share of the caster's ability power.
 */
public class FireballAbility extends InstantManaAbility {
   /**
    * This is a plain multiplier on ability power, not a percent: 1.0 passes the full power into
    * the blast, and 0 makes a blast with no damage.
    */
   private float percentAbilityPowerDealt;
   /**
    * This is the configured radius before any area-of-effect adjustment. It is written to storage
    * unchanged.
    */
   private float radius;

   public FireballAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealt, float radius) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
      this.percentAbilityPowerDealt = percentAbilityPowerDealt;
      this.radius = radius;
   }

   public FireballAbility() {
   }

   public float getPercentAbilityPowerDealt() {
      return this.percentAbilityPowerDealt;
   }

   /**
    * Unlike getRadius, no player modifiers are applied here.
    */
   public float getUnmodifiedRadius() {
      return this.radius;
   }

   /**
    * The result goes through AreaOfEffectHelper with this ability, so it can differ per player.
    * doAction calls it afresh on each cast.
    */
   public float getRadius(ServerPlayer player) {
      return AreaOfEffectHelper.adjustAreaOfEffect(player, this, this.radius);
   }

   /**
    * Any source that is not a ServerPlayer yields fail.
    */
   protected ActionResult doAction(SkillContext context) {
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // The check runs before anything spawns, so a suppressed cast produces no fireball and no
         // sound, only the message and a fail.
         if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
            player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
            return ActionResult.fail();
         }
         // Power 20 with 1.5 gives a 30-damage blast.
         float blastDamage = AbilityPowerHelper.getAbilityPower(player) * this.getPercentAbilityPowerDealt();
         // The caster, the computed damage and the adjusted radius are handed to the new
         // VaultFireball.
         player.f_19853_.m_7967_(new VaultFireball(player, blastDamage, this.getRadius(player)));
         // A null first argument sends the sound to every nearby listener, the caster included.
         player.f_19853_.m_6269_(null, player, SoundEvents.f_11705_, SoundSource.PLAYERS, 0.8F, 1.0F);
         return ActionResult.successCooldownImmediate();
      }).orElse(ActionResult.fail());
   }

   /**
    * Fields are written after the parent's data, in this order. readBits must read them back in
    * the same order, or every later value shifts.
    */
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
      Adapters.FLOAT.writeBits(this.radius, buffer);
   }

   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // A value that cannot be read becomes 0.0F.
      this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
   }

   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         // The keys here must match those in readNbt exactly. An absent key reads back as 0.
         Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealt).ifPresent(value -> nbt.m_128365_("percentAbilityPowerDealt", value));
         Adapters.FLOAT.writeNbt(this.radius).ifPresent(value -> nbt.m_128365_("radius", value));
         return nbt;
      });
   }

   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0.0F);
      this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
   }

   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         // The JSON keys are the same names as the NBT keys, so config and save data share one
         // naming.
         Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt).ifPresent(value -> json.add("percentAbilityPowerDealt", value));
         Adapters.FLOAT.writeJson(this.radius).ifPresent(value -> json.add("radius", value));
         return json;
      });
   }

   public void readJson(JsonObject json) {
      super.readJson(json);
      // A missing JSON field gives 0.0F.
      this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.0F);
      this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
   }
}

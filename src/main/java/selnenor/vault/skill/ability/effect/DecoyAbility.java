/*
 * Throws a decoy projectile that carries the taunt duration and radius from AbstractTauntAbility,
 * with a throwPower set per ability. doAction builds and spawns the projectile, plays two sounds
 * and delays the cooldown until the decoy's duration ends. throwPower is the only extra field and
 * is serialized after the parent's fields in every format.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.VaultDecoyProjectile;
import selnenor.vault.skill.ability.effect.spi.AbstractTauntAbility;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class DecoyAbility extends AbstractTauntAbility {
   /**
    * Launch speed handed to the projectile when it is thrown.
    */
   private float throwPower;

   public DecoyAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float radius, int durationTicks, float throwPower) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, radius, durationTicks);
      this.throwPower = throwPower;
   }

   public DecoyAbility() {
   }

   public float getThrowPower() {
      return this.throwPower;
   }

   @Override
   protected ActionResult doAction(SkillContext context) {
      return context.getSource()
         .<ServerPlayer>as(ServerPlayer.class)
         .<ActionResult>map(player -> {
            // Read once so the projectile's lifetime and the cooldown delay use the same value.
            int durationTicks = this.getDurationTicks(player);
            VaultDecoyProjectile projectile = new VaultDecoyProjectile(player.f_19853_, player, durationTicks, this.getRadius(player));
            // throwPower is passed as the speed argument, with zero for the other two.
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, this.throwPower, 0.0F);
            player.f_19853_.m_7967_(projectile);
            player.f_19853_.m_6269_(null, player, SoundEvents.f_11847_, SoundSource.PLAYERS, 0.8F, 1.45F);
            player.f_19853_.m_6269_(null, player, SoundEvents.f_11868_, SoundSource.PLAYERS, 0.35F, 1.2F);
            // The cooldown starts only after durationTicks, so it does not run while the decoy is
            // still active.
            return ActionResult.successCooldownDelayed(durationTicks);
         })
         .orElse(ActionResult.fail());
   }

   @Override
   protected void doParticles(SkillContext context) {
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.throwPower, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // Unlike readNbt and readJson, which use 1.0 by default, a missing value here throws.
      this.throwPower = Adapters.FLOAT.readBits(buffer).orElseThrow();
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.FLOAT.writeNbt(this.throwPower).ifPresent(tag -> nbt.m_128365_("throwPower", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // A missing or unreadable tag gives a throw power of 1.0.
      this.throwPower = Adapters.FLOAT.readNbt(nbt.m_128423_("throwPower")).orElse(1.0F);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.FLOAT.writeJson(this.throwPower).ifPresent(element -> json.add("throwPower", element));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(1.0F);
   }
}

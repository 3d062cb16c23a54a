/*
 * A server-side player bashes forward. Every living Mob within an adjusted horizontal reach and
 * inside a cone around the flattened look is collected, from a box one block below to two above
 * the player. Each one takes the computed damage, is knocked back from the player's position, and
 * is rolled for a stun; a stun fires ENTITY_STUNNED. The extra damage and the cone width come from
 * overridable methods, so other bashes can change them. The five tuning values follow the parent's
 * data: in a fixed order in bit buffers, and under named keys in NBT and JSON.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.BlockChanceHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The player bashes the mobs in a cone in front of them: each takes the player's attack damage,
 * raised by their block chance, plus any extra damage of the kind of bash; it is knocked back and
 * may be stunned (the stun chance grows with block chance too).
 */
public class ShieldBashAbility extends InstantManaAbility {

    /**
     * 0.70710677 is cos 45°, so a mob up to 45° to either side of the look still counts.
     */
    private static final float DEFAULT_CONE_HALF_ANGLE_COS = 0.70710677F;

    /**
     * This is the horizontal reach before area-of-effect adjustment. A value of 0 can reach only
     * what the adjustment adds.
     */
    private float damageDistance;
    /**
     * This sets how much block chance raises damage. For example, 2.0 with a 0.5 block chance
     * gives 1 + 0.5 × 2 = 2, which doubles attack damage.
     */
    private float blockChanceDamageScalar;
    private float knockbackStrength;
    /**
     * This base chance is compared against nextFloat, which lies in [0, 1). Once raised by block
     * chance, any value of 1 or more stuns every target.
     */
    private float stunChance;
    /**
     * This is the length of the stun effect applied to a mob whose roll succeeds.
     */
    private int stunDurationTicks;

    public ShieldBashAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
                             float damageDistance, float blockChanceDamageScalar, float knockbackStrength, float stunChance, int stunDurationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.damageDistance = damageDistance;
        this.blockChanceDamageScalar = blockChanceDamageScalar;
        this.knockbackStrength = knockbackStrength;
        this.stunChance = stunChance;
        this.stunDurationTicks = stunDurationTicks;
    }

    public ShieldBashAbility() {
    }

    public float getDamageDistance() {
        return this.damageDistance;
    }

    public float getBlockChanceDamageScalar() {
        return this.blockChanceDamageScalar;
    }

    public float getKnockbackStrength() {
        return this.knockbackStrength;
    }

    public float getStunChance() {
        return this.stunChance;
    }

    public int getStunDurationTicks() {
        return this.stunDurationTicks;
    }

    /**
     * The stun chance raised by the block chance: 0.2 with 50% block gives 0.3.
     */
    public float getEffectiveStunChance(float blockChance) {
        // The chance may exceed 1. For example, 0.8 with a 0.5 block chance gives 1.2.
        return this.getStunChance() * (1.0F + blockChance);
    }

    /**
     * Extra damage of this kind of bash; none here.
     */
    protected float getAdditionalDamage(ServerPlayer player, float attackDamage, float blockChance) {
        return 0.0F;
    }

    /**
     * The cosine of half the cone's angle; the default cone is 90 degrees wide.
     */
    protected float getConeHalfAngleCos() {
        return DEFAULT_CONE_HALF_ANGLE_COS;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // The reach is adjusted for this player on each cast and is used both for the box and
            // for the exact distance test.
            float distance = AreaOfEffectHelper.adjustAreaOfEffect(player, this, this.damageDistance);
            float blockChance = BlockChanceHelper.getBlockChance(player);
            // The raw attack attribute is used here, and it is also the value passed to
            // getAdditionalDamage.
            float attackDamage = (float) player.m_21133_(Attributes.f_22281_);
            // For example, attack 10, block chance 0.5 and a scalar of 0.4 give 10 × 1.2 = 12,
            // plus any extra damage from a subclass. The same damage is used for every target.
            float damage = attackDamage * (1.0F + blockChance * this.blockChanceDamageScalar)
                    + this.getAdditionalDamage(player, attackDamage, blockChance);
            Vec3 origin = player.m_20182_();
            // The y part is zeroed before normalizing, so looking up or down does not narrow the
            // cone on the ground.
            Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
            float coneCos = this.getConeHalfAngleCos();
            // The box is only a coarse prefilter. It spans the reach on x and z, one block below
            // and two above on y, and the predicate then enforces the round reach and the cone.
            AABB box = new AABB(origin.f_82479_ - distance, origin.f_82480_ - 1.0, origin.f_82481_ - distance,
                    origin.f_82479_ + distance, origin.f_82480_ + 2.0, origin.f_82481_ + distance);
            List<Mob> targets = player.f_19853_.m_6443_(Mob.class, box, mob -> {
                // The offset is flattened on y, so height difference inside the box does not count
                // toward the reach.
                Vec3 to = mob.m_20182_().m_82546_(origin).m_82542_(1.0, 0.0, 1.0);
                double length = to.m_82553_();
                // A mob under 1.0E-4 from the player is kept without the cone test, since its
                // offset cannot be turned into a direction. With a reach of 3, a mob 2 blocks
                // straight ahead passes (dot 1 ≥ 0.707), while one 2 blocks to the side fails (dot
                // 0).
                return mob.m_6084_() && length <= distance && (length < 1.0E-4 || to.m_82541_().m_82526_(look) >= coneCos);
            });
            // The stun chance is computed once and shared by all targets.
            float stunChance = this.getEffectiveStunChance(blockChance);

            for (Mob mob : targets) {
                // The hit goes through DamageUtil.shotgunAttack, with a player damage source and
                // the damage computed above.
                DamageUtil.shotgunAttack(mob, target -> target.m_6469_(DamageSource.m_19344_(player), damage));
                // The offset runs from the mob toward the player. The knockback call pushes
                // opposite to that direction, so the mob is pushed away from the player.
                mob.m_147240_(this.knockbackStrength, origin.f_82479_ - mob.m_20185_(), origin.f_82481_ - mob.m_20189_());

                // No roll is made when the chance is 0. Otherwise each mob rolls on its own: a
                // chance of 0.3 stuns about three mobs in ten.
                if (stunChance > 0.0F && player.m_21187_().nextFloat() < stunChance) {
                    mob.m_7292_(EffectInstances.stunning(this.stunDurationTicks, 0));
                    // The event fires only for mobs actually stunned, after the effect is on.
                    CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, mob));
                }
            }

            // The cooldown starts even when no mob was in the cone.
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    @Override
    protected void doSound(SkillContext context) {
        // A null player argument sends the sound to all nearby listeners, at volume 1.0 and pitch
        // 0.8.
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12210_, SoundSource.PLAYERS, 1.0F, 0.8F));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // This write order must match readBits exactly. The stun duration goes last, as a
        // segmented int.
        Adapters.FLOAT.writeBits(this.damageDistance, buffer);
        Adapters.FLOAT.writeBits(this.blockChanceDamageScalar, buffer);
        Adapters.FLOAT.writeBits(this.knockbackStrength, buffer);
        Adapters.FLOAT.writeBits(this.stunChance, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.stunDurationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Fields are read in the order writeBits wrote them. A value that cannot be read becomes
        // 0.
        this.damageDistance = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.blockChanceDamageScalar = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.knockbackStrength = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.stunChance = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.stunDurationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Each key must match the one in readNbt. The stun duration is a plain int here, not
            // segmented.
            Adapters.FLOAT.writeNbt(this.damageDistance).ifPresent(tag -> nbt.m_128365_("damageDistance", tag));
            Adapters.FLOAT.writeNbt(this.blockChanceDamageScalar).ifPresent(tag -> nbt.m_128365_("blockChanceDamageScalar", tag));
            Adapters.FLOAT.writeNbt(this.knockbackStrength).ifPresent(tag -> nbt.m_128365_("knockbackStrength", tag));
            Adapters.FLOAT.writeNbt(this.stunChance).ifPresent(tag -> nbt.m_128365_("stunChance", tag));
            Adapters.INT.writeNbt(this.stunDurationTicks).ifPresent(tag -> nbt.m_128365_("stunDurationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An absent key gives 0. For stunChance this means the bash never stuns.
        this.damageDistance = Adapters.FLOAT.readNbt(nbt.m_128423_("damageDistance")).orElse(0.0F);
        this.blockChanceDamageScalar = Adapters.FLOAT.readNbt(nbt.m_128423_("blockChanceDamageScalar")).orElse(0.0F);
        this.knockbackStrength = Adapters.FLOAT.readNbt(nbt.m_128423_("knockbackStrength")).orElse(0.0F);
        this.stunChance = Adapters.FLOAT.readNbt(nbt.m_128423_("stunChance")).orElse(0.0F);
        this.stunDurationTicks = Adapters.INT.readNbt(nbt.m_128423_("stunDurationTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // The JSON keys match the NBT keys one to one.
            Adapters.FLOAT.writeJson(this.damageDistance).ifPresent(element -> json.add("damageDistance", element));
            Adapters.FLOAT.writeJson(this.blockChanceDamageScalar).ifPresent(element -> json.add("blockChanceDamageScalar", element));
            Adapters.FLOAT.writeJson(this.knockbackStrength).ifPresent(element -> json.add("knockbackStrength", element));
            Adapters.FLOAT.writeJson(this.stunChance).ifPresent(element -> json.add("stunChance", element));
            Adapters.INT.writeJson(this.stunDurationTicks).ifPresent(element -> json.add("stunDurationTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing field gives 0. A missing damageDistance leaves a reach of only what the
        // area-of-effect adjustment adds.
        this.damageDistance = Adapters.FLOAT.readJson(json.get("damageDistance")).orElse(0.0F);
        this.blockChanceDamageScalar = Adapters.FLOAT.readJson(json.get("blockChanceDamageScalar")).orElse(0.0F);
        this.knockbackStrength = Adapters.FLOAT.readJson(json.get("knockbackStrength")).orElse(0.0F);
        this.stunChance = Adapters.FLOAT.readJson(json.get("stunChance")).orElse(0.0F);
        this.stunDurationTicks = Adapters.INT.readJson(json.get("stunDurationTicks")).orElse(0);
    }
}

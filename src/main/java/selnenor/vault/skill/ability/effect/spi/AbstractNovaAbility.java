/*
 * Casts a nova: doAction, castFreeAt or castExtraAt works out a damage figure and hands it to
 * nova, which gathers living mobs within the adjusted radius of a point, passes each to hit and
 * then knocks it back, and finally sends one particle message to the player and everyone tracking
 * them. Damage is ability power times percentAbilityPowerDealt, except in castExtraAt, where the
 * caller supplies it. The three tuning fields come from the full constructor or from one of the
 * read methods, and each write/read pair keeps them in one order after the superclass's data.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base of the nova abilities: a burst around the player (or a given point) that deals a share of
 * ability power to every enemy within the radius and pushes it away.
 */
public abstract class AbstractNovaAbility extends InstantManaAbility {

    /**
     * Fraction of the player's ability power each nova deals; 0.4 with ability power 50 gives 20
     * damage to each target.
     */
    private float percentAbilityPowerDealt;
    /**
     * Base radius before AreaOfEffectHelper adjusts it for the caster; getUnmodifiedRadius returns
     * it raw.
     */
    private float radius;
    /**
     * Scales the knockback; a value of 0 or below turns knockback off.
     */
    private float knockbackStrengthMultiplier;

    public AbstractNovaAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealt, float radius, float knockbackStrengthMultiplier) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.percentAbilityPowerDealt = percentAbilityPowerDealt;
        this.radius = radius;
        this.knockbackStrengthMultiplier = knockbackStrengthMultiplier;
    }

    /**
     * Leaves all three fields at 0, for instances that one of the read methods fills afterwards.
     */
    protected AbstractNovaAbility() {
    }

    public float getPercentAbilityPowerDealt() {
        return this.percentAbilityPowerDealt;
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * This ability is passed along so the helper can adjust the base radius for it and for the
     * entity; nova calls this with the caster, so the hit area and the particle radius agree.
     */
    public float getRadius(LivingEntity entity) {
        return AreaOfEffectHelper.adjustAreaOfEffect(entity, this, this.radius);
    }

    public float getKnockbackStrengthMultiplier() {
        return this.knockbackStrengthMultiplier;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        // Only a ServerPlayer source casts; any other source gives the fail result. The nova
        // centres on the context's position when it has one, else on the player.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            Vec3 position = context.getSource().getPos().orElse(player.m_20182_());
            this.nova(player, position, AbilityPowerHelper.getAbilityPower(player) * this.percentAbilityPowerDealt);
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    /**
     * Casts the nova at the position without mana or cooldown (for gear that casts it).
     */
    public void castFreeAt(ServerPlayer player, Vec3 position) {
        // Same damage formula as doAction, so the two stay in step if it changes.
        this.nova(player, position, AbilityPowerHelper.getAbilityPower(player) * this.percentAbilityPowerDealt);
    }

    /**
     * Casts the nova at the position with the given damage, as an extra cast.
     */
    public void castExtraAt(ServerPlayer player, Vec3 position, float damage) {
        // The damage is used as given, not scaled by ability power or percentAbilityPowerDealt.
        this.nova(player, position, damage);
    }

    /**
     * Hits every enemy within the radius of the position with the damage, then knocks it back.
     */
    protected void nova(ServerPlayer player, Vec3 position, float damage) {
        // Read once and reused for the search box, the distance check and the particle message.
        float radius = this.getRadius(player);
        // The box is the point grown by the radius on every side, a cube; the filter trims it to a
        // sphere by comparing squared distance with radius squared (radius 3 keeps mobs up to 9
        // squared blocks away), and also drops mobs failing m_6084_ or ignored by the player's
        // attacks.
        List<Mob> targets = player.f_19853_.m_6443_(Mob.class, new AABB(position, position).m_82400_(radius),
                mob -> mob.m_6084_() && mob.m_20182_().m_82557_(position) <= (double) radius * radius
                        && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, mob));

        for (Mob mob : targets) {
            // Each mob takes its damage before its knockback.
            this.hit(player, mob, damage);

            if (this.knockbackStrengthMultiplier > 0.0F) {
                // Strength is half the multiplier (multiplier 2 gives 1.0); the direction comes
                // from the horizontal offset between the mob and the centre on x and z only.
                mob.m_147240_(0.5F * this.knockbackStrengthMultiplier, position.f_82479_ - mob.m_20185_(), position.f_82481_ - mob.m_20189_());
            }
        }

        // Sent once after the loop, even when no mob was hit, so the burst is shown either way.
        ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(position, radius), player);
    }

    /**
     * What the nova does to one enemy: the damage as the player's magic.
     */
    protected void hit(ServerPlayer player, Mob mob, float damage) {
        // Subclasses override this to change the effect on each target; the damage goes through
        // DamageUtil.shotgunAttack with a damage source built from the player.
        DamageUtil.shotgunAttack(mob, target -> target.m_6469_(DamageSource.m_19367_(player, player), damage));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The superclass writes first and the three floats follow in a fixed order that readBits
        // must match exactly.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.FLOAT.writeBits(this.knockbackStrengthMultiplier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A value the buffer can't supply reads back as 0.
        this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.knockbackStrengthMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the superclass yields no tag, none of these fields is written either.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealt).ifPresent(tag -> nbt.m_128365_("percentAbilityPowerDealt", tag));
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.FLOAT.writeNbt(this.knockbackStrengthMultiplier).ifPresent(tag -> nbt.m_128365_("knockbackStrengthMultiplier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Keys must match those in writeNbt; an absent key sets the field to 0.
        this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.knockbackStrengthMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("knockbackStrengthMultiplier")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // As with NBT, an empty result from the superclass means nothing is written.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt).ifPresent(element -> json.add("percentAbilityPowerDealt", element));
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.FLOAT.writeJson(this.knockbackStrengthMultiplier).ifPresent(element -> json.add("knockbackStrengthMultiplier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Keys must match writeJson; a missing member sets the field to 0.
        this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.knockbackStrengthMultiplier = Adapters.FLOAT.readJson(json.get("knockbackStrengthMultiplier")).orElse(0.0F);
    }
}

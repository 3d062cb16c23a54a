/*
 * Defines an abstract mana ability that fires ice bolts and holds three tuning values: throw
 * power, flat damage per bolt and the share of attack damage each bolt adds. After a cast,
 * doActionPost looks up the player's best multicast etching and schedules that many extra casts,
 * one tick apart, each on its own tagged copy of the first cast's context. The tag drops the
 * cast's damage share to a quarter, turns off the projectile fan and marks the etching hit share
 * as a barrage cast. The three values round-trip through bits, NBT and JSON in the same order, and
 * NBT and JSON fall back to defaults when a key is absent.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.gear.etching.ProjectileFan;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.damage.PlayerDamageHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractIceBoltAbility extends InstantManaAbility {
    /**
     * Damage multiplier that castDamageShare returns for barrage casts; a normal cast gets 1.0.
     */
    private static final float FROZEN_BARRAGE_DAMAGE_SHARE = 0.25F;
    /**
     * Context key whose presence marks a cast as a barrage cast; only scheduleFrozenBarrage sets
     * it.
     */
    private static final String FROZEN_BARRAGE_CAST_KEY = "ice_bolt_multicast";
    /**
     * Gap between extra casts, so extra cast i fires i ticks after the first cast.
     */
    private static final int FROZEN_BARRAGE_INTERVAL_TICKS = 1;

    private float throwPower;
    private double damagePerBolt;
    private float percentAttackDamageDealt;

    /**
     * throwPower keeps the Java default 0 here until it is read from bits, NBT or JSON.
     */
    public AbstractIceBoltAbility() {
        this.damagePerBolt = 0.0D;
        this.percentAttackDamageDealt = 0.0F;
    }

    public AbstractIceBoltAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float throwPower, double damagePerBolt) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.throwPower = throwPower;
        this.damagePerBolt = damagePerBolt;
        this.percentAttackDamageDealt = 0.0F;
    }

    public AbstractIceBoltAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float throwPower, double damagePerBolt, float percentAttackDamageDealt) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.throwPower = throwPower;
        this.damagePerBolt = damagePerBolt;
        this.percentAttackDamageDealt = percentAttackDamageDealt;
    }

    public float getThrowPower() {
        return throwPower;
    }

    public double getDamagePerBolt() {
        return damagePerBolt;
    }

    public float getPercentAttackDamageDealt() {
        return percentAttackDamageDealt;
    }

    /**
     * Adds the DAMAGE_INCREASE attribute on top of the full bolt damage, including the flat part.
     * Example: flat 4, attack 10, share 0.5, template multiplier 1.2 gives 4 + 10 × 0.5 × 1.2 =
     * 10, and an increase of 0.3 raises that to 13.
     */
    public float getTotalDamage(Player player) {
        float attackDamagePercentageIncrease = AttributeSnapshotHelper.getInstance()
            .getSnapshot(player)
            .getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum())
            .floatValue();
        return getTotalDamage(player, true) * (1.0F + attackDamagePercentageIncrease);
    }

    public float getTotalDamage(Player player, boolean accountTemplateSpecificDamage) {
        float attackDamage = (float) player.m_21133_(Attributes.f_22281_);
        float attackDamagePortion = attackDamage * this.getPercentAttackDamageDealt();
        // Only the attack-derived portion is scaled by the template multiplier; damagePerBolt is
        // added unscaled.
        if (accountTemplateSpecificDamage) {
            attackDamagePortion *= PlayerDamageHelper.getDamageMultiplier(player, true, false);
        }

        return (float) this.getDamagePerBolt() + attackDamagePortion;
    }

    protected static float castDamageShare(SkillContext context) {
        return isFrozenBarrageCast(context) ? FROZEN_BARRAGE_DAMAGE_SHARE : 1.0F;
    }

    protected EtchingHitShare castHitShare(Player player, SkillContext context) {
        return EtchingHitShare.ofCast(AbilityEtchings.damageShare(player, this), isFrozenBarrageCast(context));
    }

    /**
     * Barrage bolts never fan out, so each extra cast fires a single projectile.
     */
    protected ProjectileFan castFan(Player player, SkillContext context) {
        return isFrozenBarrageCast(context)
            ? ProjectileFan.NONE
            : AbilityEtchings.fan(player, AbilityEtchings.specIdOf(this));
    }

    private static boolean isFrozenBarrageCast(SkillContext context) {
        // Only presence is checked, so any stored value, even false, makes the cast count as a
        // barrage cast.
        return context.get(FROZEN_BARRAGE_CAST_KEY) != null;
    }

    @Override
    protected void doActionPost(SkillContext context) {
        // The first cast's own post-cast work runs before any barrage bolts are scheduled.
        super.doActionPost(context);
        // Only a ServerPlayer source gets barrage casts; any other source schedules nothing.
        context.getSource().as(ServerPlayer.class).ifPresent(player -> this.scheduleFrozenBarrage(player, context));
    }

    // Each extra cast reuses a copy of the first cast's context, tagged as a barrage cast
    private void scheduleFrozenBarrage(ServerPlayer player, SkillContext firstCastContext) {
        // With no etching the count is 0 and the loop never runs; a value of 3 schedules casts at
        // ticks 1, 2 and 3.
        int extraCasts = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.ICE_BOLT_MULTICAST).orElse(0);
        for (int i = 1; i <= extraCasts; i++) {
            // Each extra cast gets a fresh copy so the tag never reaches the first cast's context,
            // which keeps its full damage share.
            SkillContext extraCastContext = firstCastContext.copy();
            extraCastContext.set(FROZEN_BARRAGE_CAST_KEY, true);
            ServerScheduler.INSTANCE.scheduleForPlayer(player, i * FROZEN_BARRAGE_INTERVAL_TICKS, () -> this.castFrozenBarrageBolt(extraCastContext));
        }
    }

    private void castFrozenBarrageBolt(SkillContext extraCastContext) {
        // Particles and sound play only when the extra cast's action succeeds.
        if (this.doAction(extraCastContext).isSuccess()) {
            this.doParticles(extraCastContext);
            this.doSound(extraCastContext);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The write order here must match the read order in readBits, or every later value is
        // misread.
        Adapters.FLOAT.writeBits(this.throwPower, buffer);
        Adapters.DOUBLE.writeBits(this.damagePerBolt, buffer);
        Adapters.FLOAT.writeBits(this.percentAttackDamageDealt, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Unlike NBT and JSON, a missing value here throws instead of falling back to a default.
        this.throwPower = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.damagePerBolt = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.percentAttackDamageDealt = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // A key is written only when the adapter produces a tag for the value.
            Adapters.FLOAT.writeNbt(this.throwPower).ifPresent(tag -> nbt.m_128365_("throwPower", tag));
            Adapters.DOUBLE.writeNbt(this.damagePerBolt).ifPresent(tag -> nbt.m_128365_("damagePerBolt", tag));
            Adapters.FLOAT.writeNbt(this.percentAttackDamageDealt).ifPresent(tag -> nbt.m_128365_("percentAttackDamageDealt", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing throwPower reads as 1.0, not the 0 that the no-arg constructor leaves.
        this.throwPower = Adapters.FLOAT.readNbt(nbt.m_128423_("throwPower")).orElse(1.0F);
        this.damagePerBolt = Adapters.DOUBLE.readNbt(nbt.m_128423_("damagePerBolt")).orElse(0.0);
        this.percentAttackDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAttackDamageDealt")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.throwPower).ifPresent(tag -> json.add("throwPower", tag));
            Adapters.DOUBLE.writeJson(this.damagePerBolt).ifPresent(tag -> json.add("damagePerBolt", tag));
            Adapters.FLOAT.writeJson(this.percentAttackDamageDealt).ifPresent(tag -> json.add("percentAttackDamageDealt", tag));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // JSON uses the same fallbacks as readNbt: throwPower 1.0 and zero for both damage values.
        this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(1.0F);
        this.damagePerBolt = Adapters.DOUBLE.readJson(json.get("damagePerBolt")).orElse(0.0);
        this.percentAttackDamageDealt = Adapters.FLOAT.readJson(json.get("percentAttackDamageDealt")).orElse(0.0F);
    }
}

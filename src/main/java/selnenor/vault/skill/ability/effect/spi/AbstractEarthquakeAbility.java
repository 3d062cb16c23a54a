/*
 * Implements an area attack around a point for player abilities: it damages and knocks back nearby
 * living entities, breaks and sometimes replaces ground blocks inside a vault, can loot vault
 * chests, and plays sound and particles. The public triggerExplosion starts the chain. It gathers
 * targets, works out the damage once, hits each target through hurtShockTarget, and then runs
 * shakeGround, which does the block, chest, sound and particle work. The five tuning fields are
 * set by the constructor or by the readBits, readNbt and readJson methods, and the three write
 * methods save them in the same order.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;
import com.mojang.math.Vector3f;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.util.damage.PlayerDamageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractEarthquakeAbility extends InstantManaAbility {
    /**
     * Base horizontal reach in blocks before area-of-effect adjustment; getRadius applies that
     * adjustment, so callers should use it rather than this field.
     */
    protected float radius;
    protected float percentAttackDamageDealt;
    protected float knockbackStrengthMultiplier;
    /**
     * Probability scale for removing a block; processBlocks does nothing when this is zero or
     * less, and the chance drops linearly to zero at the edge.
     */
    protected float blockDestructionChance;
    /**
     * Chance that a removed block is put back as a different block, chosen by distance band in
     * processBlocks.
     */
    protected float blockReplacementChance;
    
    /**
     * Damage share used by the public triggerExplosion, so the computed attack damage is applied
     * unscaled.
     */
    protected static final float FULL_DAMAGE_SHARE = 1.0F;
    /**
     * Half-height of the entity search box, so targets more than two blocks above or below the
     * center are never hit.
     */
    private static final double VERTICAL_RANGE = 2.0;
    /**
     * Number of scheduled block changes per tick; for example 100 chosen blocks run at delays 0, 1
     * and 2 (40, 40 and 20 blocks).
     */
    private static final int BLOCKS_PER_TICK = 40;

    public AbstractEarthquakeAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks,
            float manaCost, float radius, float percentAttackDamageDealt, float knockbackStrengthMultiplier,
            float blockDestructionChance, float blockReplacementChance) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.radius = radius;
        this.percentAttackDamageDealt = percentAttackDamageDealt;
        this.knockbackStrengthMultiplier = knockbackStrengthMultiplier;
        this.blockDestructionChance = blockDestructionChance;
        this.blockReplacementChance = blockReplacementChance;
    }

    /**
     * Leaves every tuning field at zero until readBits, readNbt or readJson fills it in.
     */
    public AbstractEarthquakeAbility() {
    }

    public float getUnmodifiedRadius() {
        return radius;
    }

    /**
     * Only living attackers get the area-of-effect adjustment; any other entity, including null,
     * gets the raw radius.
     */
    public float getRadius(Entity attacker) {
        float realRadius = getUnmodifiedRadius();
        if (attacker instanceof LivingEntity livingEntity) {
            realRadius = AreaOfEffectHelper.adjustAreaOfEffect(livingEntity, this, realRadius);
        }
        return realRadius;
    }

    public float getPercentAttackDamageDealt() {
        return percentAttackDamageDealt;
    }

    public float getKnockbackStrengthMultiplier() {
        return knockbackStrengthMultiplier;
    }

    public float getBlockDestructionChance() {
        return blockDestructionChance;
    }

    public float getBlockReplacementChance() {
        return blockReplacementChance;
    }

    /**
     * Picks candidates with a box that is radius wide and VERTICAL_RANGE high, then keeps only
     * those within a true sphere of the radius, using squared distances so no square root is
     * needed. Players are only kept when the attacker is a server player standing in a PvP vault,
     * and the attacker is never its own target.
     */
    protected List<LivingEntity> getTargetEntities(Level level, LivingEntity attacker, Vec3 center) {
        float radius = getRadius(attacker);
        boolean allowPlayers = attacker instanceof ServerPlayer s
                && VaultUtils.getVault(s.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
        double r2 = radius * radius;
        return level.m_6443_(LivingEntity.class, createEffectAABB(center, radius), entity -> {
            if (entity == attacker) {
                return false;
            }
            if (!allowPlayers && entity instanceof Player) {
                return false;
            }
            return entity.m_20275_(center.f_82479_, center.f_82480_, center.f_82481_) <= r2;
        });
    }

    private AABB createEffectAABB(Vec3 pos, float radius) {
        return new AABB(pos.f_82479_ - radius, pos.f_82480_ - VERTICAL_RANGE, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + VERTICAL_RANGE, pos.f_82481_ + radius);
    }

    /**
     * Adds the gear damage-increase fraction to the base attack attribute, then scales by this
     * ability's percentage and the player's damage multiplier. Example: base 10 with an increase
     * of 0.5 gives 15, and a percentage of 0.8 gives 12 before the multiplier.
     */
    protected float getAttackDamage(ServerPlayer player) {
        float baseAttackDamage = (float)player.m_21133_(Attributes.f_22281_);
        float attackDamagePercentageIncrease = (float)AttributeSnapshotHelper.getInstance()
                .getSnapshot(player).getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum());
        float increase = baseAttackDamage * attackDamagePercentageIncrease;
        baseAttackDamage += increase;
        float damage = baseAttackDamage * this.getPercentAttackDamageDealt();
        return damage * PlayerDamageHelper.getDamageMultiplier(player, true, false);
    }

    protected EtchingHitShare castHitShare(ServerPlayer player) {
        return EtchingHitShare.of(AbilityEtchings.damageShare(player, this));
    }

    /**
     * Full-strength entry point: a damage share of 1 and the player's current etching hit share.
     */
    public void triggerExplosion(ServerPlayer player, Vec3 pos, boolean extra) {
        triggerExplosion(player, pos, extra, FULL_DAMAGE_SHARE, castHitShare(player));
    }

    /**
     * Radius and damage are computed once here, so every target in one blast shares the same
     * values. The extra flag is inverted into ignoreHurtCooldown, and shakeGround uses that same
     * flag to choose the lightweight particle set.
     */
    protected void triggerExplosion(ServerPlayer player, Vec3 pos, boolean extra,
                                   float damageShare, EtchingHitShare hitShare) {
        List<LivingEntity> targetEntities = getTargetEntities(player.f_19853_, player, pos);
        float attackDamage = getAttackDamage(player) * damageShare;
        DamageSource damageSource = DamageSource.m_19344_(player);
        float radius = getRadius(player);

        boolean ignoreHurtCooldown = !extra;
        for (LivingEntity entity : targetEntities) {
            hurtShockTarget(entity, pos, radius, attackDamage, damageSource, hitShare, ignoreHurtCooldown);
        }

        shakeGround(player, pos, radius, ignoreHurtCooldown);
    }

    /**
     * Damage falls off by distance through getDamageModifier. Knockback is only applied when
     * shotgunAttackApply reports success and the knockback multiplier is not about zero.
     */
    protected void hurtShockTarget(LivingEntity entity, Vec3 pos, float radius, float attackDamage,
                                  DamageSource damageSource, EtchingHitShare hitShare,
                                  boolean ignoreHurtCooldown) {
        // Entities immune to this damage source get neither damage nor knockback.
        if (entity.m_6673_(damageSource)) {
            return;
        }
        float distanceModifier = getDamageModifier(radius, (float) Math.sqrt(entity.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_)));
        // Zeroes three of the entity's damage-timing fields so a hit just before does not block
        // this one.
        if (ignoreHurtCooldown) {
            entity.f_19802_ = 0;
            entity.f_20916_ = 0;
            entity.f_20898_ = 0.0F;
        }
        // The hit and knockback run nested inside both ActiveFlags guards, and the hit share's
        // hurt call receives the distance-scaled damage.
        ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(()
                -> {
            if (DamageUtil.shotgunAttackApply(entity,
                    target -> hitShare.hurt(target, damageSource, attackDamage * distanceModifier))
                    && !Mth.m_14033_(getKnockbackStrengthMultiplier(), 0.0F))
            {
                // Horizontal offset from the entity to the blast center, given to the knockback
                // call as its direction; vertical offset is ignored.
                double dx = pos.f_82479_ - entity.m_20185_();
                double dz = pos.f_82481_ - entity.m_20189_();
                // avoid a zero knockback direction when standing at the center
                if (dx * dx + dz * dz < 1.0E-4D) {
                    // Small random offset in the range (-0.01, 0.01) on each axis, used when the
                    // entity is within 0.01 blocks of the center.
                    dx = (Math.random() - Math.random()) * 0.01D;
                    dz = (Math.random() - Math.random()) * 0.01D;
                }
                // Knockback strength is 0.4 times the multiplier, so a multiplier of 2 gives 0.8.
                entity.m_147240_(0.4F * getKnockbackStrengthMultiplier(), dx, dz);
            }
        }));
    }

    /**
     * Block processing always comes first. Chest breaking only happens when the player has the
     * chest-loot etching, whose value is passed on as the loot quantity bonus.
     */
    protected void shakeGround(ServerPlayer player, Vec3 pos, float radius, boolean lightweightParticles) {
        processBlocks(player.f_19853_, pos, radius);

        EtchingHelper.getBestEtching(player, EtchingGearAttributes.EARTHQUAKE_CHEST_LOOT)
                .ifPresent(stack -> breakChests(player, pos, radius, stack.getValue()));

        player.f_19853_.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS, 1.0F, 0.5F);

        if (player.f_19853_ instanceof ServerLevel serverLevel) {
            showExplosionParticles(serverLevel, pos, radius, lightweightParticles);
        }
    }

    /**
     * Scans a cube radius blocks wide and five blocks tall, from two below the center to two
     * above, keeping only positions within the squared radius. Each vault chest found gets the
     * bonus, generates its loot for the player, drops every non-empty slot at its position, has
     * those slots emptied, and is then removed.
     */
    protected void breakChests(ServerPlayer player, Vec3 pos, float radius, float itemQuantityBonus) {
        Level level = player.f_19853_;
        // Rounds up so a fractional radius such as 3.2 scans out to 4.
        int radiusInt = Mth.m_14167_(radius);
        BlockPos center = new BlockPos(pos);
        double r2 = radius * radius;

        for (int x = -radiusInt; x <= radiusInt; ++x) {
            for (int y = -2; y <= 2; ++y) {
                for (int z = -radiusInt; z <= radiusInt; ++z) {
                    BlockPos checkPos = center.m_142082_(x, y, z);
                    if (checkPos.m_123331_(center) > r2)
                        continue;

                    BlockState state = level.m_8055_(checkPos);
                    if (state.m_60734_() instanceof VaultChestBlock
                            && level.m_7702_(checkPos) instanceof VaultChestTileEntity chest && chest.isVaultChest()) {
                        chest.addItemQuantityBonus(itemQuantityBonus);
                        chest.generateChestLoot(player, false);
                        for (int i = 0; i < chest.m_6643_(); ++i) {
                            ItemStack stack = chest.m_8020_(i);
                            if (!stack.m_41619_()) {
                                Block.m_49840_(level, checkPos, stack);
                                chest.m_6836_(i, ItemStack.f_41583_);
                            }
                        }
                        level.m_7471_(checkPos, false);
                    }
                }
            }
        }
    }

    /**
     * Returns early outside a vault, in a herald vault, or when the destruction chance is zero or
     * less. Otherwise it picks blocks from the three layers at and below the center and schedules
     * the changes instead of making them at once.
     */
    protected void processBlocks(Level level, Vec3 pos, float radius) {
        Optional<Vault> vaultOpt = VaultUtils.getVault(level);
        if (vaultOpt.isEmpty()) {
            return;
        }

        boolean herald = VaultUtils.isHeraldVault(vaultOpt.get());
        if (herald) {
            return;
        }

        if (this.blockDestructionChance <= 0.0F) {
            return;
        }

        int radiusInt = Mth.m_14167_(radius);
        BlockPos center = new BlockPos(pos);
        List<BlockPos> toProcess = new ArrayList<>();

        for (int x = -radiusInt; x <= radiusInt; ++x) {
            for (int z = -radiusInt; z <= radiusInt; ++z) {
                // Only the center layer and the two below it are considered, so the blast never
                // removes blocks above the center.
                for (int y = -2; y <= 0; ++y) {
                    // keep the blocks directly under the center
                    if (x == 0 && z == 0 && y >= -1)
                        continue;

                    BlockPos blockPos = center.m_142082_(x, y, z).m_7949_();
                    double distance = Math.sqrt(blockPos.m_123331_(center));

                    if (distance > radius)
                        continue;

                    // Linear falloff: with radius 4.5, a block 2 away has a factor of about 0.556,
                    // so a destruction chance of 0.5 removes it about 28% of the time.
                    float distanceFactor = 1.0F - (float) (distance / radius);
                    if (level.m_5822_().nextFloat() < this.blockDestructionChance * distanceFactor) {
                        toProcess.add(blockPos);
                    }
                }
            }
        }

        // spread the block changes over several ticks
        int index = 0;
        for (BlockPos blockPos : toProcess) {
            int delay = index++ / BLOCKS_PER_TICK;
            // Each task reads the block again when it runs, since the world may have changed after
            // the position was picked.
            selnenor.vault.util.ServerScheduler.INSTANCE.schedule(delay, () -> {
                BlockState state = level.m_8055_(blockPos);
                // Air, blocks with negative hardness and blocks with hardness of 50 or more are
                // left alone.
                if (state.m_60795_() || state.m_60800_(level, blockPos) < 0.0F || state.m_60800_(level, blockPos) >= 50.0F) {
                    return;
                }

                level.m_7471_(blockPos, false);

                // Replacement bands by distance factor: above 0.8 (inside a fifth of the radius),
                // above 0.6, and above 0.4 at or below the center height; beyond that the block
                // stays removed.
                if (level.m_5822_().nextFloat() < this.blockReplacementChance) {
                    double dist = Math.sqrt(blockPos.m_123331_(center));
                    float distFactor = 1.0F - (float) (dist / radius);
                    if (distFactor > 0.8) {
                        level.m_7731_(blockPos, net.minecraft.world.level.block.Blocks.f_50546_.m_49966_(), 3);
                    } else if (distFactor > 0.6) {
                        level.m_7731_(blockPos, net.minecraft.world.level.block.Blocks.f_50493_.m_49966_(), 3);
                    } else if (distFactor > 0.4 && blockPos.m_123342_() - center.m_123342_() <= 0) {
                        level.m_7731_(blockPos, net.minecraft.world.level.block.Blocks.f_49994_.m_49966_(), 3);
                    }
                }
            });
        }
    }

    /**
     * Lightweight mode uses radius times 2 samples instead of radius squared times 5, so radius 6
     * gives 12 instead of 180, with lower chances and fewer particles per burst.
     */
    protected void showExplosionParticles(ServerLevel level, Vec3 pos, float radius, boolean lightweight) {
        int particleCount = lightweight ? (int) (radius * 2) : (int) (radius * radius * 5);
        float dustChance = lightweight ? 0.5F : 1.0F;
        float blockChance = lightweight ? 0.1F : 0.3F;
        float blockChance2 = lightweight ? 0.0F : 0.2F;
        int dustParticles = lightweight ? 2 : 5;
        int blockParticles = lightweight ? 3 : 8;

        for (int i = 0; i < particleCount; ++i) {
            // The distance is uniform in the range 0 to radius rather than weighted by area, so
            // samples bunch up toward the center.
            double distance = level.f_46441_.nextDouble() * radius;
            double angle = level.f_46441_.nextDouble() * 2.0 * Math.PI;
            double x = pos.f_82479_ + distance * Math.cos(angle);
            double z = pos.f_82481_ + distance * Math.sin(angle);

            BlockPos blockPos = new BlockPos(x, pos.f_82480_ - 1, z);
            // Walks down from one block below the center through empty blocks to the first solid
            // one, stopping at the world's minimum height.
            while (blockPos.m_123342_() > level.m_141937_() && level.m_46859_(blockPos)) {
                blockPos = blockPos.m_7495_();
            }

            // Columns that reach the minimum height without finding a block spawn nothing.
            if (blockPos.m_123342_() > level.m_141937_()) {
                BlockState blockState = level.m_8055_(blockPos);
                if (!blockState.m_60795_()) {
                    if (level.f_46441_.nextFloat() < dustChance) {
                        level.m_8767_(new DustParticleOptions(new Vector3f(0.6F, 0.5F, 0.4F), 1.5F),
                                x, blockPos.m_123342_() + 0.5, z, dustParticles, 0, 0.5, 0, 0.2);
                    }
                    if (level.f_46441_.nextFloat() < blockChance) {
                        level.m_8767_(new BlockParticleOption(net.minecraft.core.particles.ParticleTypes.f_123794_, blockState),
                                x, blockPos.m_123342_() + 0.5, z, blockParticles, 0.2, 0.5, 0.2, 0.3);
                    }
                    // The second, taller block burst only happens in full mode, since its chance
                    // is zero when lightweight.
                    if (blockChance2 > 0.0F && level.f_46441_.nextFloat() < blockChance2) {
                        level.m_8767_(new BlockParticleOption(net.minecraft.core.particles.ParticleTypes.f_123794_, blockState),
                                x, blockPos.m_123342_() + 0.5, z, blockParticles, 0.3, 1.2, 0.3, 1.0);
                    }
                }
            }
        }

        // Extra sounds on top of the one played in shakeGround, at half volume with pitch between
        // 0.5 and 0.7.
        for (int i = 0; i < (lightweight ? 1 : 3); ++i) {
            float pitch = 0.5F + level.f_46441_.nextFloat() * 0.2F;
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.5F, pitch);
        }
    }

    /**
     * Steps down in fifths of the radius: 1.0, 0.8, 0.6, 0.4, then 0.2 at four fifths or beyond.
     * With radius 10, a target 5 blocks away falls in the 4-to-6 band and gets 0.6.
     */
    protected float getDamageModifier(float radius, float dist) {
        if (dist >= 0.0F && dist < radius / 5.0F * 1.0F) return 1.0F;
        if (dist >= radius / 5.0F * 1.0F && dist < radius / 5.0F * 2.0F) return 0.8F;
        if (dist >= radius / 5.0F * 2.0F && dist < radius / 5.0F * 3.0F) return 0.6F;
        if (dist >= radius / 5.0F * 3.0F && dist < radius / 5.0F * 4.0F) return 0.4F;
        if (dist >= radius / 5.0F * 4.0F) return 0.2F;
        // Reached when no band above matched, such as a NaN distance, giving the lowest share.
        return 0.2F;
    }

    /**
     * No particles at cast time; the blast's visuals come from showExplosionParticles.
     */
    @Override
    protected void doParticles(SkillContext context) {
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The field order after the parent's data must match readBits exactly, or every later
        // value is read into the wrong field.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(radius, buffer);
        Adapters.FLOAT.writeBits(percentAttackDamageDealt, buffer);
        Adapters.FLOAT.writeBits(knockbackStrengthMultiplier, buffer);
        Adapters.FLOAT.writeBits(blockDestructionChance, buffer);
        Adapters.FLOAT.writeBits(blockReplacementChance, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value makes orElseThrow throw, so a short buffer fails instead of using
        // defaults.
        this.radius = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.percentAttackDamageDealt = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.knockbackStrengthMultiplier = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.blockDestructionChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.blockReplacementChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Fields are only added when the parent produces a tag; an empty parent result means
        // nothing is written.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.FLOAT.writeNbt(percentAttackDamageDealt).ifPresent(tag -> nbt.m_128365_("percentAttackDamageDealt", tag));
            Adapters.FLOAT.writeNbt(knockbackStrengthMultiplier).ifPresent(tag -> nbt.m_128365_("knockbackStrengthMultiplier", tag));
            Adapters.FLOAT.writeNbt(blockDestructionChance).ifPresent(tag -> nbt.m_128365_("blockDestructionChance", tag));
            Adapters.FLOAT.writeNbt(blockReplacementChance).ifPresent(tag -> nbt.m_128365_("blockReplacementChance", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing keys default to 0, which turns off block damage and knockback and makes the
        // radius zero.
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0F);
        this.percentAttackDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAttackDamageDealt")).orElse(0F);
        this.knockbackStrengthMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("knockbackStrengthMultiplier")).orElse(0F);
        this.blockDestructionChance = Adapters.FLOAT.readNbt(nbt.m_128423_("blockDestructionChance")).orElse(0F);
        this.blockReplacementChance = Adapters.FLOAT.readNbt(nbt.m_128423_("blockReplacementChance")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // As with NBT, the fields are only written when the parent produces a JSON object, using
        // the same key names that readJson reads.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(radius).ifPresent(element -> json.add("radius", element));
            Adapters.FLOAT.writeJson(percentAttackDamageDealt).ifPresent(element -> json.add("percentAttackDamageDealt", element));
            Adapters.FLOAT.writeJson(knockbackStrengthMultiplier).ifPresent(element -> json.add("knockbackStrengthMultiplier", element));
            Adapters.FLOAT.writeJson(blockDestructionChance).ifPresent(element -> json.add("blockDestructionChance", element));
            Adapters.FLOAT.writeJson(blockReplacementChance).ifPresent(element -> json.add("blockReplacementChance", element));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Absent or unreadable entries fall back to 0, just as in readNbt.
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0F);
        this.percentAttackDamageDealt = Adapters.FLOAT.readJson(json.get("percentAttackDamageDealt")).orElse(0F);
        this.knockbackStrengthMultiplier = Adapters.FLOAT.readJson(json.get("knockbackStrengthMultiplier")).orElse(0F);
        this.blockDestructionChance = Adapters.FLOAT.readJson(json.get("blockDestructionChance")).orElse(0F);
        this.blockReplacementChance = Adapters.FLOAT.readJson(json.get("blockReplacementChance")).orElse(0F);
    }
}

/*
 * Spawns one elite and tracks it by UUID until it dies or goes missing. spawn creates the entity,
 * then applies saved NBT, position, tags, vault scaling, rolled stats and party health, and
 * records the id. It finishes with a first onTick so the health fields start filled in. After
 * that, onTick polls the entity every tick to update current health, the largest max health seen,
 * the killed flag and a counter of ticks the entity is absent. The NBT methods save everything
 * except that counter.
 */
package selnenor.vault.core.vault.challenge.elite;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.boss.fight.BossPlayerScaling;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class EliteSpawner implements ISerializable<CompoundTag, JsonObject> {

    /**
     * Last health seen by onTick, forced to 0 once the boss is seen dead.
     */
    @Getter
    private double currentHealth;
    /**
     * Largest max health seen so far. spawn resets it to 0 so the first tick adopts the new
     * elite's value.
     */
    @Getter
    private double totalHealth;
    /**
     * Null when nothing has been spawned or none was saved, and isCompleted then reports true.
     */
    @Nullable
    private UUID bossId;
    private boolean killed;
    /**
     * Consecutive ticks the boss was not found in the level. It is not saved and restarts at 0
     * after loading.
     */
    private int missingTicks;

    /**
     * Percent passed to BossPlayerScaling for each player beyond the first.
     */
    private static final double HEALTH_PERCENT_PER_EXTRA_PLAYER = 60.0;

    private static final int MISSING_TICKS_BEFORE_RETURN = 100;

    /**
     * A spawner with no boss counts as completed, so an unused spawner never blocks completion.
     */
    public boolean isCompleted() {
        return this.killed || this.bossId == null;
    }

    public boolean isKilled() {
        return this.killed;
    }

    public boolean hasBoss() {
        return this.bossId != null;
    }

    /**
     * Because onTick resets the counter whenever the entity is found, this needs 100 consecutive
     * absent ticks, and only for a live, unkilled boss.
     */
    public boolean isMissingTooLong() {
        return this.bossId != null && !this.killed && this.missingTicks >= MISSING_TICKS_BEFORE_RETURN;
    }

    public Optional<UUID> getBossId() {
        return Optional.ofNullable(this.bossId);
    }

    public Optional<Entity> getBoss(ServerLevel world) {
        return this.bossId == null
                ? Optional.empty()
                : Optional.ofNullable(world.m_8791_(this.bossId));
    }

    /**
     * Does nothing once the boss is killed, so killed and the zero health stay fixed until the
     * next spawn.
     */
    public void onTick(ServerLevel world) {
        if (this.bossId == null || this.killed) {
            return;
        }

        Entity entity = world.m_8791_(this.bossId);

        // Counts ticks while the boss is not loaded in the level
        if (entity == null) {
            this.missingTicks++;
            return;
        }

        this.missingTicks = 0;

        // A non-living boss only affects the missing counter. Its health is never read and it is
        // never marked killed.
        if (entity instanceof LivingEntity living) {
            if (living.m_21224_()) {
                this.killed = true;
                this.currentHealth = 0;
            } else {
                this.currentHealth = living.m_21223_();
                // Using max means a later drop in max health never shrinks totalHealth.
                this.totalHealth = Math.max(this.totalHealth, living.m_21233_());
            }
        }
    }

    /**
     * Throws IllegalStateException if the id is not a registered entity type or the entity cannot
     * be created. Party scaling runs last, so it multiplies the base health that stats just set.
     * It does not multiply the vault-scaled value.
     */
    public Optional<Mob> spawn(ServerLevel world, @Nullable Vault vault, Vec3 at, PartialEntity elite,
                               @Nullable EliteStats stats, int playerCount) {
        EntityType<?> type = ForgeRegistries.ENTITIES.getValue(elite.getId());

        if (type == null) {
            throw new IllegalStateException("Laboratory elite " + elite.getId() + " is not a registered entity");
        }

        Entity entity = type.m_20655_(world, null, null, null, new BlockPos(at), MobSpawnType.SPAWNER, false, false);

        if (entity == null) {
            throw new IllegalStateException("Laboratory elite " + elite.getId() + " could not be created");
        }

        // NBT is applied before placement and tagging, so the position from at and the two tags
        // are not replaced by saved data.
        elite.getNbt().asWhole().ifPresent(entity::m_20258_);
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), 0.0F);
        entity.m_19880_().add("soul_shards");
        entity.m_19880_().add("no_champion");
        world.m_7967_(entity);

        if (entity instanceof LivingEntity living) {
            if (vault != null) {
                EntityScaler.scale(vault, living);
            }

            if (stats != null) {
                stats.applyTo(living);
            }

            scaleHealthForParty(living, playerCount);
        }

        // These steps reset the tracking state, so one spawner can be reused for a new elite. The
        // closing onTick fills in currentHealth and totalHealth right away.
        this.bossId = entity.m_142081_();
        this.killed = false;
        this.missingTicks = 0;
        this.totalHealth = 0;
        this.onTick(world);

        // A living entity that is not a Mob is still tracked, but the caller gets an empty
        // Optional.
        return entity instanceof Mob mob ? Optional.of(mob) : Optional.empty();
    }

    /**
     * playerCount is clamped to at least 1, so 0 or a negative count is scaled as a solo party.
     */
    public static double partyHealthMultiplier(int playerCount) {
        return BossPlayerScaling.healthMultiplier(Math.max(1, playerCount), HEALTH_PERCENT_PER_EXTRA_PLAYER);
    }

    /**
     * Multiplies the current base max health by the party multiplier, so base 200 with multiplier
     * m becomes 200·m. It then sets health to the new max so the elite starts at full health.
     * Entities without the attribute are left unchanged.
     */
    private static void scaleHealthForParty(LivingEntity living, int playerCount) {
        AttributeInstance maxHealth = living.m_21051_(Attributes.f_22276_);

        if (maxHealth == null) {
            return;
        }

        maxHealth.m_22100_(maxHealth.m_22115_() * partyHealthMultiplier(playerCount));
        living.m_21153_(living.m_21233_());
    }

    /**
     * missingTicks is not written, and bossId is only stored when the UUID adapter produces a tag.
     */
    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag()).map(nbt -> {
            Adapters.DOUBLE.writeNbt(this.currentHealth).ifPresent(tag -> nbt.m_128365_("currentHealth", tag));
            Adapters.DOUBLE.writeNbt(this.totalHealth).ifPresent(tag -> nbt.m_128365_("totalHealth", tag));
            Adapters.UUID.writeNbt(this.bossId).ifPresent(tag -> nbt.m_128365_("bossId", tag));
            nbt.m_128379_("killed", this.killed);

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.currentHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("currentHealth")).orElse(0.0);
        this.totalHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("totalHealth")).orElse(0.0);
        this.bossId = Adapters.UUID.readNbt(nbt.m_128423_("bossId")).orElse(null);
        this.killed = nbt.m_128471_("killed");
        this.missingTicks = 0;
    }
}

/*
 * Elite zombie that raises minions, draws protection from them and heals from the damage it deals.
 * raiseMinion spawns a RAISED_ZOMBIE and records its UUID in minionIds. That set drives the
 * incoming-damage cut, periodic tether particles, pruning of dead minions and the killing of all
 * survivors when the zombie dies, and it is saved and loaded with the entity. A static event
 * handler heals the zombie for half the damage it deals to players.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightHoldGoal;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.entity.entity.elite.fight.LabElite;
import selnenor.vault.entity.entity.elite.fight.ZombieEliteMoves;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.AbsorbingParticleMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber
public class EliteZombieEntity extends Zombie implements IModifierImmunity, LabElite {
    private static final float LEECH_SHARE_OF_DAMAGE_DEALT = 0.5F;
    private static final float DAMAGE_TAKEN_CUT_PER_MINION = 0.15F;
    private static final float MAX_DAMAGE_TAKEN_CUT = 0.6F;
    private static final int MINION_CHECK_TICKS = 10;
    private static final int TETHER_PULSE_TICKS = 20;
    private static final int TETHER_COLOR = 0xFF7FD14A;
    private static final double TETHER_HEIGHT = 1.2D;
    private static final int GRAVE_PARTICLES = 24;
    private static final double GRAVE_PARTICLE_SPREAD = 0.6D;

    /**
     * Holds UUIDs, not entity references, so the set can be saved; entries may point at missing
     * entities until the next prune.
     */
    private final Set<UUID> minionIds = new HashSet<>();
    private EliteFight fight;

    public EliteZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new EliteFightHoldGoal(this, this));
    }

    @Override
    public EliteFightKit createFightKit() {
        return new ZombieEliteMoves.Kit();
    }

    @Nullable
    @Override
    public EliteFight getFight() {
        return this.fight;
    }

    @Override
    public void setFight(@Nullable EliteFight fight) {
        this.fight = fight;
    }

    /**
     * Incoming damage is scaled before the inherited handling: with three minions, 10 becomes 10 ×
     * 0.55 = 5.5.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return super.m_6469_(source, amount * (1.0F - damageTakenCut()));
    }

    /**
     * 0.15 per tracked id, capped at 0.6: three ids cut 45%, four or more cut 60%. Ids not yet
     * pruned still count, so a dead minion can keep counting for up to 10 ticks.
     */
    private float damageTakenCut() {
        return Math.min(MAX_DAMAGE_TAKEN_CUT, this.minionIds.size() * DAMAGE_TAKEN_CUT_PER_MINION);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Bookkeeping runs only on a ServerLevel and is skipped while m_21525_ is true.
        if (!(this.f_19853_ instanceof ServerLevel serverLevel) || this.m_21525_()) {
            return;
        }

        if (this.f_19797_ % MINION_CHECK_TICKS == 0) {
            // Drops ids whose entity cannot be found, is not a Zombie, or fails m_6084_.
            this.minionIds.removeIf(minionId -> {
                Entity entity = serverLevel.m_8791_(minionId);
                return !(entity instanceof Zombie minion) || !minion.m_6084_();
            });
        }

        if (this.f_19797_ % TETHER_PULSE_TICKS == 0) {
            this.pulseTethers(serverLevel);
        }
    }

    /**
     * Sends one AbsorbingParticleMessage per found minion, running from the minion to the zombie
     * at 1.2 above each position; ids with no entity are skipped.
     */
    private void pulseTethers(ServerLevel serverLevel) {
        for (UUID minionId : this.minionIds) {
            Entity minion = serverLevel.m_8791_(minionId);
            if (minion == null) {
                continue;
            }
            ModNetwork.sendTracking(new AbsorbingParticleMessage(
                    minion.m_20182_().m_82520_(0.0D, TETHER_HEIGHT, 0.0D),
                    this.m_20182_().m_82520_(0.0D, TETHER_HEIGHT, 0.0D),
                    TETHER_COLOR
            ), this);
        }
    }

    /**
     * Places the minion with a random yaw, tags it no_champion, copies the zombie's current
     * target, adds it to the level and only then records its UUID, so a failed creation leaves the
     * set unchanged. Then 24 block particles are spread around the spot.
     */
    public void raiseMinion(ServerLevel serverLevel, double x, double y, double z) {
        Zombie raised = ModEntities.RAISED_ZOMBIE.m_20615_(serverLevel);
        if (raised == null) {
            return;
        }

        raised.m_6863_(false);
        raised.m_7678_(x, y, z, this.f_19796_.nextFloat() * 360.0F, 0.0F);
        raised.m_19880_().add("no_champion");
        raised.m_21530_();
        if (this.m_5448_() != null) {
            raised.m_6710_(this.m_5448_());
        }
        serverLevel.m_7967_(raised);
        this.minionIds.add(raised.m_142081_());

        serverLevel.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50136_.m_49966_()),
                x,
                y + 0.2D,
                z,
                GRAVE_PARTICLES,
                GRAVE_PARTICLE_SPREAD,
                0.2D,
                GRAVE_PARTICLE_SPREAD,
                0.0D
        );
    }

    /**
     * After the inherited handling, every tracked minion still found and passing m_6084_ gets
     * m_6074_, and the set is cleared so nothing stays tracked.
     */
    @Override
    public void m_6667_(DamageSource cause) {
        super.m_6667_(cause);
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) {
            return;
        }

        for (UUID minionId : this.minionIds) {
            Entity entity = serverLevel.m_8791_(minionId);
            if (entity != null && entity.m_6084_()) {
                entity.m_6074_();
            }
        }
        this.minionIds.clear();
    }

    /**
     * Returns null without calling the inherited version, so that version's spawn-time setup never
     * runs.
     */
    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason,
                                  @Nullable SpawnGroupData pSpawnData, @Nullable CompoundTag pDataTag) {
        return null;
    }

    /**
     * Heals the attacking elite zombie by half the event's amount: 8 damage heals 4. Only player
     * victims count, so hits on other mobs heal nothing.
     */
    @SubscribeEvent
    public static void onDamageDealt(LivingDamageEvent event) {
        if (event.getSource().m_7639_() instanceof EliteZombieEntity eliteZombie
                && event.getEntityLiving() instanceof Player) {
            eliteZombie.m_5634_(event.getAmount() * LEECH_SHARE_OF_DAMAGE_DEALT);
        }
    }

    /**
     * Writes minionIds as a list of UUID tags under MinionIds; an empty set writes an empty list.
     */
    @Override
    public void m_7380_(CompoundTag pCompound) {
        super.m_7380_(pCompound);
        pCompound.m_128365_("MinionIds",
                this.minionIds.stream().map(NbtUtils::m_129226_)
                        .collect(ListTag::new, ListTag::add, ListTag::addAll));
    }

    /**
     * Clears first so a reload replaces the ids rather than merging them; only TAG_INT_ARRAY
     * entries are read, matching the format written above.
     */
    @Override
    public void m_7378_(CompoundTag pCompound) {
        super.m_7378_(pCompound);
        this.minionIds.clear();
        pCompound.m_128437_("MinionIds", Tag.TAG_INT_ARRAY)
                .forEach(nbt -> this.minionIds.add(NbtUtils.m_129233_(nbt)));
    }

    @Override
    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate immunity) {}
}

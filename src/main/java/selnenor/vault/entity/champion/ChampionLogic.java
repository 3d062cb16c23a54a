package selnenor.vault.entity.champion;

import selnenor.vault.config.ChampionsConfig;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.entity.ai.ChampionGoal;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundChampionMessage;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The champion state of one mob: its aura and when it started, its on-hit effect, the mobs its
 * buff aura currently covers, the per-attacker reflect cooldowns and its stoneskin watch. A mob is
 * a champion when it carries the "vault_champion" tag; mobs holding this logic expose it through
 * IChampionLogicHolder.
 *
 * Promotion: a hostile mob joining a vault level of at least the configured minimum level becomes
 * a champion with the configured chance for its kind (raised by CommonEvents.CHAMPION_PROMOTE
 * listeners, e.g. modifiers), unless tagged "no_champion"; a mob its spawner tagged as a champion
 * is set up without a roll. A champion gets the configured attribute
 * overrides, full health, the teleport-to-player goal, and, as the vault difficulty's rule allows,
 * a rolled aura and on-hit effect.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ChampionLogic {

    public static final String CHAMPION_TAG = "vault_champion";

    private final LivingEntity owner;
    public static final String NO_CHAMPION_TAG = "no_champion";
    private static final int DEFAULT_MINIMUM_VAULT_LEVEL = 20;

    @Nullable
    private ChampionAura aura;
    @Nullable
    private ChampionOnHit onHit;
    private long auraStartGameTime = -1L;
    private final List<LivingEntity> buffedTargets = new ArrayList<>();
    private final Map<UUID, Long> nextReflectTime = new HashMap<>();
    private final ChampionStoneskin stoneskin = new ChampionStoneskin();

    public ChampionLogic(LivingEntity owner) {
        this.owner = owner;
    }

    /** A mob holding champion logic. */
    public interface IChampionLogicHolder {
        ChampionLogic getChampionLogic();
    }

    public static boolean isChampion(LivingEntity entity) {
        return entity != null && entity.m_19880_().contains(CHAMPION_TAG);
    }

    @Nullable
    public ChampionAura getAura() {
        return this.aura;
    }

    public void setAura(@Nullable ChampionAura aura) {
        this.aura = aura;
        this.auraStartGameTime = -1L;
        this.buffedTargets.clear();
    }

    @Nullable
    public ChampionOnHit getOnHit() {
        return this.onHit;
    }

    public void setOnHit(@Nullable ChampionOnHit onHit) {
        this.onHit = onHit;
    }

    public long getAuraStartGameTime() {
        return this.auraStartGameTime;
    }

    public void startAura(long gameTime) {
        this.auraStartGameTime = gameTime;
    }

    public ChampionStoneskin getStoneskin() {
        return this.stoneskin;
    }

    /** A champion is pacified while it carries any pacifying effect. */
    public boolean isPacified() {
        for (MobEffectInstance instance : this.owner.m_21220_()) {
            if (instance.m_19544_() instanceof IChampionPacifyEffect) {
                return true;
            }
        }
        return false;
    }

    /** Runs the aura on the server; call once per tick of a champion. */
    public void tick() {
        if (isChampion(this.owner)) {
            ChampionAuraMechanics.tick(this.owner, this);
        }
    }

    /** Replaces the buffed mobs; true when the set changed and clients must be told. */
    public boolean updateBuffedTargets(List<LivingEntity> targets) {
        if (Arrays.equals(idsOf(this.buffedTargets), idsOf(targets))) {
            return false;
        }
        this.buffedTargets.clear();
        this.buffedTargets.addAll(targets);
        return true;
    }

    public List<LivingEntity> getBuffedTargets() {
        return Collections.unmodifiableList(this.buffedTargets);
    }

    public int[] getSyncedBuffedEntityIds() {
        return idsOf(this.buffedTargets);
    }

    /**
     * Claims a reflect against this attacker at the given time: false while its cooldown runs,
     * else the next reflect is allowed cooldownTicks later.
     */
    public boolean claimReflect(UUID attacker, long gameTime, int cooldownTicks) {
        Long next = this.nextReflectTime.get(attacker);
        if (next != null && gameTime < next) {
            return false;
        }
        this.nextReflectTime.put(attacker, gameTime + cooldownTicks);
        return true;
    }

    public void syncToTrackers(LivingEntity champion) {
        ModNetwork.sendTracking(ClientboundChampionMessage.of(champion, this), champion);
    }

    /** A player who starts tracking a champion is shown its aura, as trackers were at its last sync. */
    @SubscribeEvent
    public static void onStartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity champion && champion instanceof IChampionLogicHolder holder
                && isChampion(champion) && event.getPlayer() instanceof ServerPlayer player) {
            ModNetwork.sendTo(ClientboundChampionMessage.of(champion, holder.getChampionLogic()), player);
        }
    }

    private static int[] idsOf(List<LivingEntity> entities) {
        return entities.stream().mapToInt(LivingEntity::m_142049_).sorted().toArray();
    }

    // ---- Promotion ----------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.loadedFromDisk() || !(event.getWorld() instanceof ServerLevel) || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // A mob its spawner already tagged as a champion is set up without a roll.
        if (isChampion(mob)) {
            ServerVaults.get(event.getWorld()).ifPresent(vault -> promote(vault, mob));
        } else if (mob instanceof Enemy && !mob.m_19880_().contains(NO_CHAMPION_TAG)) {
            ServerVaults.get(event.getWorld()).ifPresent(vault -> tryPromote(vault, mob));
        }
    }

    /** Rolls the mob's champion chance in the vault and promotes it on success. */
    public static boolean tryPromote(Vault vault, Mob mob) {
        ChampionsConfig config = ModConfigs.CHAMPIONS;
        if (config == null) {
            return false;
        }
        int level = vault.has(Vault.LEVEL) ? vault.get(Vault.LEVEL).get() : 0;
        int minimum = config.minimumVaultLevel == null ? DEFAULT_MINIMUM_VAULT_LEVEL : config.minimumVaultLevel;
        if (level < minimum) {
            return false;
        }
        double probability = CommonEvents.CHAMPION_PROMOTE.invoke(mob, chanceOf(config, mob)).getProbability();
        if (mob.m_21187_().nextDouble() >= probability) {
            return false;
        }
        promote(vault, mob);
        return true;
    }

    /** The configured chance of the first entity entry that matches the mob, else the default. */
    private static double chanceOf(ChampionsConfig config, Mob mob) {
        for (Map.Entry<selnenor.vault.core.world.data.entity.EntityPredicate, Float> entry : config.entityChampionChance.entrySet()) {
            if (entry.getKey().test(mob)) {
                return entry.getValue();
            }
        }
        return config.defaultChampionChance;
    }

    /** Makes the mob a champion of the vault. */
    public static void promote(Vault vault, Mob mob) {
        ChampionsConfig config = ModConfigs.CHAMPIONS;
        mob.m_20049_(CHAMPION_TAG);
        applyAttributeOverrides(config, mob);
        mob.m_21153_(mob.m_21233_());
        ChampionGoal.registerTeleportGoal(vault, mob);
        if (mob instanceof IChampionLogicHolder holder) {
            ChampionLogic logic = holder.getChampionLogic();
            VaultDifficulty difficulty = VaultDifficultyLock.of(vault);
            ChampionsConfig.DifficultyRule rule = config.ruleFor(difficulty);
            if (rule.rollsAura()) {
                config.rollAura(mob.m_21187_()).ifPresent(logic::setAura);
            }
            if (rule.rollsOnHit()) {
                config.rollOnHit(mob.m_21187_()).ifPresent(logic::setOnHit);
            }
            logic.syncToTrackers(mob);
        }
    }

    /** The overrides of the first entity entry that matches the mob, else the defaults (as chanceOf picks the chance). */
    private static void applyAttributeOverrides(ChampionsConfig config, Mob mob) {
        List<ChampionsConfig.AttributeOverride> overrides = config.defaultAttributeOverrides;
        for (Map.Entry<selnenor.vault.core.world.data.entity.EntityPredicate, List<ChampionsConfig.AttributeOverride>> entry : config.entityAttributeOverrides.entrySet()) {
            if (entry.getKey().test(mob)) {
                overrides = entry.getValue();
                break;
            }
        }
        for (ChampionsConfig.AttributeOverride override : overrides) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(override.NAME));
            AttributeInstance instance = attribute == null ? null : mob.m_21051_(attribute);
            if (instance != null) {
                override.applyTo(instance);
            }
        }
    }

    // ---- Ticking and on-hit ---------------------------------------------------------

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (!entity.f_19853_.m_5776_() && entity instanceof IChampionLogicHolder holder && isChampion(entity)) {
            holder.getChampionLogic().tick();
        }
    }

    /** A player's hit on a champion lets its teleport goal start (ChampionGoal.TeleportToPlayerGoal.markHurtByPlayer). */
    @SubscribeEvent
    public static void onChampionHurtByPlayer(LivingHurtEvent event) {
        if (event.getEntityLiving() instanceof Mob mob && isChampion(mob)
                && event.getSource().m_7639_() instanceof net.minecraft.world.entity.player.Player) {
            mob.f_21345_.m_148105_().forEach(wrapped -> {
                if (wrapped.m_26015_() instanceof ChampionGoal.TeleportToPlayerGoal teleport) teleport.markHurtByPlayer();
            });
        }
    }

    /** A champion's hit on a player carries its on-hit effect, unless it is pacified. */
    @SubscribeEvent
    public static void onChampionHit(LivingHurtEvent event) {
        if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getSource().m_7639_() instanceof LivingEntity champion && champion instanceof IChampionLogicHolder holder
                && isChampion(champion) && event.getSource().m_7640_() == champion) {
            ChampionLogic logic = holder.getChampionLogic();
            if (logic.getOnHit() != null && !logic.isPacified()) {
                ChampionAuraMechanics.applyOnHit(champion, player, logic.getOnHit());
            }
        }
    }
}

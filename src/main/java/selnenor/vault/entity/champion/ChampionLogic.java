package selnenor.vault.entity.champion;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundChampionMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * The champion state of one mob: its aura and when it started, the mobs its buff aura currently
 * covers, the per-attacker reflect cooldowns and its stoneskin watch. A mob is a champion when it
 * carries the "vault_champion" tag; mobs holding this logic expose it through
 * IChampionLogicHolder.
 */
public class ChampionLogic {

    public static final String CHAMPION_TAG = "vault_champion";

    private final LivingEntity owner;
    @Nullable
    private ChampionAura aura;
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

    private static int[] idsOf(List<LivingEntity> entities) {
        return entities.stream().mapToInt(LivingEntity::m_142049_).sorted().toArray();
    }
}

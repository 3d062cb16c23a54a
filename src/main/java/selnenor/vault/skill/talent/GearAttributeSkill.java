package selnenor.vault.skill.talent;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

/**
 * A skill that gives gear attributes while it is in effect. The player's attribute snapshot
 * collects them through {@link #getGearAttributes}; whenever a skill's attributes come or go for a
 * player, the snapshot is rebuilt.
 */
public interface GearAttributeSkill {

    /**
     * For each skill, the players its attributes currently count for.
     */
    Map<GearAttributeSkill, Set<UUID>> APPLIED = Collections.synchronizedMap(new WeakHashMap<>());

    Stream<VaultGearAttributeInstance<?>> getGearAttributes(SkillContext context);

    /**
     * Rebuilds the player's attribute snapshot (on the next tick).
     */
    default void refreshSnapshot(ServerPlayer player) {
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
    }

    /**
     * Marks the attributes as applying to the context's player, rebuilding the snapshot the first
     * time.
     */
    default void onAddModifiers(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            if (APPLIED.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet()).add(player.m_142081_())) {
                this.refreshSnapshot(player);
            }
        });
    }

    /**
     * Marks the attributes as no longer applying, rebuilding the snapshot if they did.
     */
    default void onRemoveModifiers(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            Set<UUID> players = APPLIED.get(this);

            if (players != null && players.remove(player.m_142081_())) {
                this.refreshSnapshot(player);
            }
        });
    }
}

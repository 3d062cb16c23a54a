package selnenor.vault.snapshot;

import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.ServerScheduler;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps the {@link AttributeSnapshot} of each player. On the server a snapshot is built on first use and rebuilt when
 * asked to; on the client it is rebuilt from what the player has on once it is a second old.
 */
public class AttributeSnapshotHelper {

    private static final AttributeSnapshotHelper INSTANCE = new AttributeSnapshotHelper();

    /** How many ticks a client snapshot is used before it is built again. */
    private static final int CLIENT_REFRESH_TICKS = 20;

    /** The id of the vanilla armour modifier that carries the talents' armour. */
    private static final UUID TALENT_ARMOUR = UUID.nameUUIDFromBytes("the_vault:talent_armour".getBytes(StandardCharsets.UTF_8));

    private final Map<UUID, AttributeSnapshot> serverSnapshots = new ConcurrentHashMap<>();
    private final Map<UUID, ClientEntry> clientSnapshots = new ConcurrentHashMap<>();
    private final Set<UUID> pendingRefreshes = ConcurrentHashMap.newKeySet();
    /** Counts, per player, how often their server snapshot was built, so caches can tell a stale one. */
    private final Map<UUID, Integer> revisions = new ConcurrentHashMap<>();
    private volatile AttributeSnapshot clientOverride;

    private AttributeSnapshotHelper() {
    }

    public static AttributeSnapshotHelper getInstance() {
        return INSTANCE;
    }

    /** Only players carry snapshots; everyone else reads as wearing nothing. */
    public static boolean canHaveSnapshot(LivingEntity entity) {
        return entity instanceof Player;
    }

    public AttributeSnapshot getSnapshot(LivingEntity entity) {
        if (!canHaveSnapshot(entity)) {
            return new AttributeSnapshot();
        }

        if (entity.f_19853_.f_46443_) {
            AttributeSnapshot override = this.clientOverride;
            if (override != null) {
                return override;
            }

            ClientEntry entry = this.clientSnapshots.get(entity.m_142081_());
            if (entry == null || entity.f_19797_ < entry.tick() || entity.f_19797_ - entry.tick() >= CLIENT_REFRESH_TICKS) {
                entry = new ClientEntry(AttributeSnapshotCalculator.calculate(entity), entity.f_19797_);
                this.clientSnapshots.put(entity.m_142081_(), entry);
            }
            return entry.snapshot();
        }

        // Built outside the map, as building may read snapshots itself.
        AttributeSnapshot snapshot = this.serverSnapshots.get(entity.m_142081_());
        if (snapshot == null) {
            snapshot = AttributeSnapshotCalculator.calculate(entity);
            AttributeSnapshot raced = this.serverSnapshots.putIfAbsent(entity.m_142081_(), snapshot);
            if (raced != null) {
                snapshot = raced;
            } else {
                this.revisions.merge(entity.m_142081_(), 1, Integer::sum);
            }
        }
        return snapshot;
    }

    /** Builds the entity's snapshot again now. */
    public void refreshSnapshot(LivingEntity entity) {
        if (!canHaveSnapshot(entity)) {
            return;
        }

        if (entity.f_19853_.f_46443_) {
            this.clientSnapshots.remove(entity.m_142081_());
            return;
        }

        AttributeSnapshot snapshot = AttributeSnapshotCalculator.calculate(entity);
        this.serverSnapshots.put(entity.m_142081_(), snapshot);
        this.revisions.merge(entity.m_142081_(), 1, Integer::sum);
        // Talent armour reaches the vanilla attribute, as worn gear's does through its item modifiers.
        AttributeInstance armour = entity.m_21051_(Attributes.f_22284_);
        int talentArmour = snapshot.getSourceValue(StatSource.TALENTS, ModGearAttributes.ARMOR, VaultGearAttributeTypeMerger.intSum());
        armour.m_22120_(TALENT_ARMOUR);
        if (talentArmour != 0) {
            armour.m_22118_(new AttributeModifier(TALENT_ARMOUR, "Talent armour", talentArmour, AttributeModifier.Operation.ADDITION));
        }
    }

    /** How often the player's server snapshot has been built; changes whenever it is built again. */
    public int getSnapshotRevision(ServerPlayer player) {
        return this.revisions.getOrDefault(player.m_142081_(), 0);
    }

    /**
     * Builds the player's snapshot again on the next tick, once however often it is asked for until then, so changes
     * made in the same tick are all seen.
     */
    public void refreshSnapshotDelayed(ServerPlayer player) {
        UUID playerId = player.m_142081_();
        if (this.pendingRefreshes.add(playerId)) {
            // Scheduled for the server, not the player: a player task is dropped while he is dead, which would
            // leave him pending, and so never refreshed again.
            ServerScheduler.INSTANCE.schedule(1, () -> {
                this.pendingRefreshes.remove(playerId);
                // After a respawn the player object is a new one, so the one online now is read.
                ServerPlayer online = player.m_20194_().m_6846_().m_11259_(playerId);
                if (online != null) {
                    this.refreshSnapshot(online);
                }
            });
        }
    }

    /** Forgets the entity's snapshot, e.g. when the player leaves. */
    public void removeSnapshot(LivingEntity entity) {
        this.serverSnapshots.remove(entity.m_142081_());
        this.clientSnapshots.remove(entity.m_142081_());
        this.pendingRefreshes.remove(entity.m_142081_());
    }

    /** Runs the computation with every client snapshot read as the given one, then goes back. */
    public <T> T computeWithClientSnapshot(AttributeSnapshot snapshot, Supplier<T> computation) {
        AttributeSnapshot previous = this.clientOverride;
        this.clientOverride = snapshot;
        try {
            return computation.get();
        } finally {
            this.clientOverride = previous;
        }
    }

    private record ClientEntry(AttributeSnapshot snapshot, int tick) {
    }
}

/*
 * Runs one Greed cluster's scavenger hunt. start builds the event and ties every configured
 * scavenge task to it through a shared drop rule, while the hunt reads its goals from the seal
 * rather than owning them. Collected items go through collect into the hunt, and once the hunt
 * reports ready the collector is remembered as finisher. finish releases the event's
 * registrations, then clears the seal's hunt goals.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.scavenger.ScavengeTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.core.vault.objective.scavenger.ScavengerSharedHunt;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/* A Greed Vault cluster event backed by a scavenger shared hunt, rolled from the
   scavenger.json Greed pool. The event is complete once the hunt is ready to finish. */
public final class GreedScavengerEvent implements GreedClusterEvent {
	/* The scavenger.json pool for Greed Vaults. */
	private static final ResourceLocation GOAL_POOL = VaultMod.id("greed_scavenger");

	/* Prefix of a cluster's shared hunt id, followed by the cluster index. */
	private static final String HUNT_ID_PREFIX = "greed_cluster_";

	private final GreedSeal seal;
	private final int clusterIndex;
	private final ScavengerSharedHunt hunt;

	/**
	 * Null until a collection leaves the hunt ready to finish.
	 */
	@Nullable private UUID finisherId;

	private GreedScavengerEvent(GreedSeal seal, int clusterIndex) {
		this.seal = seal;
		this.clusterIndex = clusterIndex;
		// The method reference is evaluated each time the hunt invokes it, so the hunt sees the
		// seal's goals at that moment, not a snapshot taken here.
		this.hunt = new ScavengerSharedHunt(seal::getEventHuntGoals);
	}

	/* Whether this vault can run the event: the Greed pool has an entry at the vault's level. */
	public static boolean canRoll(Vault vault) {
		int level = vault.get(Vault.LEVEL).get();
		return ModConfigs.SCAVENGER.getEntry(GOAL_POOL, level).isPresent();
	}

	/* The shared hunt's id for a cluster. */
	public static String huntIdOf(int clusterIndex) {
		return HUNT_ID_PREFIX + clusterIndex;
	}

	/* Rolls the pool's goals for this cluster, pre-ticked. Deterministic from the seed. */
	static ScavengerGoal.ObjList rollGoals(VirtualWorld world, Vault vault, long seed) {
		int level = vault.get(Vault.LEVEL).get();
		List<ScavengerGoal> rolled = ModConfigs.SCAVENGER.generateGoals(GOAL_POOL, level, JavaRandom.ofScrambled(seed));
		// An empty roll is treated as a config error and throws. canRoll only checks that the pool
		// has an entry for the level.
		if (rolled.isEmpty()) {
			throw new IllegalStateException("scavenger.json pool " + GOAL_POOL + " rolled no goals for vault level " + level);
		}

		/* Amounts scale with the online runners, counting at least one. */
		double partyFactor = ScavengeTask.partyAmountFactor(Math.max(1, vault.get(Vault.LISTENERS).countOnlineRunners()));
		ScavengerGoal.ObjList goals = new ScavengerGoal.ObjList();
		for (ScavengerGoal goal : rolled) {
			// Every goal is ticked once with the same party factor before it is added, so amounts
			// are set before the list is returned.
			goal.tick(world, vault, partyFactor);
			goals.add(goal);
		}
		return goals;
	}

	/* Starts the hunt for a cluster and registers its tasks. */
	static GreedScavengerEvent start(VirtualWorld world, Vault vault, GreedSeal seal, int clusterIndex, Predicate<BlockPos> dropsAt) {
		GreedScavengerEvent event = new GreedScavengerEvent(seal, clusterIndex);

		// Drops are offered only while the hunt still wants them, at positions dropsAt accepts,
		// and from mobs that pay something on kill. They carry this cluster's hunt id.
		ScavengeTask.DropRule drops = new ScavengeTask.DropRule(
			event.hunt::isStillWanted,
			true,
			dropsAt,
			mob -> !GreedRushObjective.paysNothingOnKill(mob),
			huntIdOf(clusterIndex)
		);
		// Every configured task receives this same event and drop rule, so all of them feed one
		// hunt.
		for (ScavengeTask task : ModConfigs.SCAVENGER.getTasks()) {
			task.initServer(world, vault, event, drops);
		}
		return event;
	}

	@Override
	public void playFinish(ServerLevel world, BlockPos spot) {
		ScavengerSharedHunt.playFinish(world, spot);
	}

	void collect(ServerPlayer collector, ItemStack stack) {
		this.hunt.collect(stack);
		// Checked after each collection. While the hunt stays ready, a later collect replaces the
		// recorded finisher.
		if (this.hunt.isReadyToFinish()) {
			this.finisherId = collector.m_142081_();
		}
	}

	@Override
	public int clusterIndex() {
		return this.clusterIndex;
	}

	@Override
	public boolean isComplete() {
		return this.hunt.isReadyToFinish();
	}

	@Override
	public Optional<BlockPos> finishSpot() {
		return Optional.empty();
	}

	@Override
	public Optional<UUID> finisherId() {
		return Optional.ofNullable(this.finisherId);
	}

	@Override
	public void finish() {
		// Release comes first, so this event's registrations are dropped before the seal's hunt
		// goals are cleared.
		this.release();
		this.seal.clearEventHunt();
	}

	void release() {
		CommonEvents.release(this);
	}
}

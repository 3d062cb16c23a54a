/*
 * Builds grid cells at runtime by placing a prepared template one chunk at a time on the server
 * thread, spread across ticks. submit chains async preparation onto the configured template and
 * queues a CellBuild. Each end-of-tick pass rotates builds through the queue and places one loaded
 * chunk per visit. The pass stops when the time budget is spent or when every queued build has
 * been tried without progress. A build ends as finished, failed or cancelled and then leaves the
 * queue. Chunks are placed only while loaded, so a build with no loaded chunks waits.
 */
package selnenor.vault.core.world.generator;

import selnenor.vault.VaultMod;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.configured.ChunkedTemplate;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class RuntimeCellBuilder {
	/** Per-tick time budget for placing chunks of queued builds. */
	private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(5);
	/**
	 * Builds still in progress, in round-robin order; a settled build is dropped the next time it
	 * is polled.
	 */
	private static final Deque<CellBuild> BUILD_QUEUE = new ArrayDeque<>();

	private RuntimeCellBuilder() {
	}

	public static CellBuild submit(VirtualWorld world, RegionPos region, CompletableFuture<ChunkedTemplate> configuredTemplate, List<ChunkPos> chunks, Consumer<ChunkedTemplate> onAllChunksPlaced) {
		// The build's future completes with the same template, but only after the sectioned
		// template's async preparation succeeds.
		CompletableFuture<ChunkedTemplate> preparedTemplate = configuredTemplate.thenCompose(
				template -> template.getSectionedTemplate().prepareAsync().thenApply(ignored -> template)
		);
		CellBuild build = new CellBuild(world, region, preparedTemplate, chunks, onAllChunksPlaced);
		BUILD_QUEUE.addLast(build);
		return build;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Tick events fire in both phases, so this keeps the work to once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
		boolean progressedThisTick = false;
		// Counts consecutive visits that placed nothing. Once it reaches the queue size, every
		// build has been tried since the last progress, so the loop exits instead of spinning.
		// Example: three builds all waiting on unloaded chunks give three polls, then exit.
		int stalled = 0;

		while (!BUILD_QUEUE.isEmpty() && stalled < BUILD_QUEUE.size()) {
			// Stop once the budget is spent, but only after at least one chunk was placed this tick.
			if (progressedThisTick && System.nanoTime() >= deadline) {
				return;
			}

			CellBuild build = BUILD_QUEUE.pollFirst();
			boolean placedChunk = build.tryPlaceNextChunk();
			// Settled builds are not re-added, which is how finished, failed and cancelled builds
			// leave the queue.
			if (!build.isSettled()) {
				BUILD_QUEUE.addLast(build);
			}

			if (placedChunk) {
				progressedThisTick = true;
				stalled = 0;
			} else {
				stalled++;
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Cancelling before clearing lets anyone holding a CellBuild see wasCancelled.
		BUILD_QUEUE.forEach(CellBuild::cancel);
		BUILD_QUEUE.clear();
	}

	public static final class CellBuild {
		private final VirtualWorld world;
		private final RegionPos region;
		private final CompletableFuture<ChunkedTemplate> preparedTemplate;
		private final Deque<ChunkPos> remainingChunks;
		private final int chunkCount;
		private final Consumer<ChunkedTemplate> onAllChunksPlaced;

		private State state = State.BUILDING;

		private CellBuild(VirtualWorld world, RegionPos region, CompletableFuture<ChunkedTemplate> preparedTemplate, List<ChunkPos> chunks, Consumer<ChunkedTemplate> onAllChunksPlaced) {
			this.world = world;
			this.region = region;
			this.preparedTemplate = preparedTemplate;
			this.remainingChunks = new ArrayDeque<>(chunks);
			// Fixed at submission so hasPlacedAnyChunk can compare it against the shrinking deque.
			this.chunkCount = chunks.size();
			this.onAllChunksPlaced = onAllChunksPlaced;
		}

		public RegionPos getRegion() {
			return this.region;
		}

		public boolean hasPlacedAnyChunk() {
			return this.remainingChunks.size() < this.chunkCount;
		}

		/**
		 * True when at least one remaining chunk is loaded on the server.
		 */
		public boolean hasLoadedRemainingChunk() {
			return findLoadedRemainingChunk().isPresent();
		}

		/**
		 * True once the template is prepared but none of the remaining chunks are loaded.
		 */
		public boolean isWaitingForUnloadedChunks() {
			return this.preparedTemplate.isDone()
					&& !this.hasLoadedRemainingChunk();
		}

		public boolean isFinished() {
			return this.state == State.FINISHED;
		}

		public boolean hasFailed() {
			return this.state == State.FAILED;
		}

		public boolean wasCancelled() {
			return this.state == State.CANCELLED;
		}

		public void cancel() {
			// Settled states are final, so cancelling after finish or failure changes nothing.
			if (!this.isSettled()) {
				this.state = State.CANCELLED;
			}
		}

		private boolean isSettled() {
			return this.state != State.BUILDING;
		}

		/**
		 * Places the next loaded remaining chunk on the calling thread and finishes the build once no chunks remain. Returns whether any work was done.
		 */
		private boolean tryPlaceNextChunk() {
			if (this.isSettled()) {
				return false;
			}

			// Checked before the template state, so deleting the world cancels even builds still
			// preparing.
			if (this.world.isMarkedForDeletion()) {
				this.state = State.CANCELLED;
				return false;
			}

			if (!this.preparedTemplate.isDone()) {
				return false;
			}

			if (this.preparedTemplate.isCompletedExceptionally()) {
				// The future is already failed, so this logs its exception right away.
				this.preparedTemplate.whenComplete((ignored, error) -> VaultMod.LOGGER.error("Preparing vault cell {} for a runtime build failed.", this.region, error));
				this.state = State.FAILED;
				return false;
			}

			ChunkedTemplate template = this.preparedTemplate.join();
			Optional<ChunkPos> target = this.findLoadedRemainingChunk();
			// Chunks remain but none is loaded, so this visit does nothing. An empty chunk list
			// skips placement and goes straight to the callback.
			if (target.isEmpty() && !this.remainingChunks.isEmpty()) {
				return false;
			}

			try {
				if (target.isPresent()) {
					ChunkPos chunkPos = target.get();
					// The chunk is removed before placement, so a throwing chunk is not retried;
					// the build fails instead.
					this.remainingChunks.remove(chunkPos);
					IZonedWorld.runWithBypass(
							this.world,
							true,
							() -> template.getSectionedTemplate().placeChunkOnCallingThread(
									this.world,
									chunkPos,
									BatchBlockPlacer.PlacementKind.RUNTIME_ROOM
							)
					);
				}

				// The callback runs inside the try, so an exception it throws also marks the build
				// FAILED.
				if (this.remainingChunks.isEmpty()) {
					this.onAllChunksPlaced.accept(template);
					this.state = State.FINISHED;
				}
			} catch (RuntimeException e) {
				VaultMod.LOGGER.error("Placing vault cell {} chunk by chunk failed.", this.region, e);
				this.state = State.FAILED;
			}

			// A failure during placement also returns true and counts as progress for the tick
			// loop.
			return true;
		}

		private Optional<ChunkPos> findLoadedRemainingChunk() {
			// A chunk counts as loaded when the chunk source returns a non-null chunk for its
			// coordinates.
			return this.remainingChunks.stream()
					.filter(chunk -> this.world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null)
					.findFirst();
		}

		private enum State {
			BUILDING,
			FINISHED,
			FAILED,
			CANCELLED
		}
	}
}

/*
 * For levels that are a VirtualWorld, this mixin replaces ChunkMap's scheduling of chunk
 * generation and leaves every other level on the vanilla path. A constructor-tail hook saves the
 * dispatch executor. The head hook of scheduleChunkGeneration later runs each generation step on
 * that executor. The request first gathers the neighbouring chunks that the target status depends
 * on. It then composes the status's own generation onto that dependency future, and returns the
 * result so the vanilla body is skipped. A dependency failure ends the request early with that
 * same failure.
 */
package selnenor.vault.mixin;

import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.util.Either;

import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.entity.ChunkStatusUpdateListener;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureManager;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ParallelVaultGen {

    /**
     * Holds the constructor's dispatchExecutor. It is null until initMainWorker runs, and every
     * VirtualWorld generation step is then both composed onto and handed to this executor.
     */
    private Executor mainWorker;

    /**
     * The level this ChunkMap serves; its type alone decides whether VaultGeneration takes over.
     */
    @Shadow @Final private ServerLevel f_140133_;
    /**
     * Event loop that receives a rethrow of any crash report built during generation.
     */
    @Shadow @Final private BlockableEventLoop<Runnable> f_140135_;
    @Shadow @Final private ChunkProgressListener f_140144_;
    @Shadow private ChunkGenerator f_140136_;
    @Shadow @Final private StructureManager f_140147_;
    @Shadow @Final private ThreadedLevelLightEngine f_140134_;


    /**
     * Gives the status that a neighbour at a given distance must reach for targetStatus to be
     * generated.
     */
    @Shadow protected abstract ChunkStatus m_140262_(ChunkStatus chunkStatus, int targetLevel);

    /**
     * Future of the chunks within writeRadius of the centre, each at the status chosen by the
     * distance function, or a loading failure.
     */
    @Shadow protected abstract CompletableFuture<Either<List<ChunkAccess>, ChunkHolder.ChunkLoadingFailure>> m_140210_(ChunkPos centerChunk, int writeRadius, IntFunction<ChunkStatus> distanceToStatus);

    @Shadow protected abstract void m_140375_(ChunkPos chunkPos);

    @Shadow protected abstract CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_140383_(ChunkHolder chunkHolder);

    /**
     * TAIL means the vanilla constructor has finished, so the executor is saved only once the
     * ChunkMap is fully built.
     */
    @Inject(method = "<init>",  at = @At("TAIL"))
    private void initMainWorker(ServerLevel serverLevel,
                                LevelStorageSource.LevelStorageAccess levelStorageAccess,
                                DataFixer dataFixer,
                                StructureManager structureManager,
                                Executor dispatchExecutor,
                                BlockableEventLoop<Runnable> mainThreadExecutor,
                                LightChunkGetter lightChunkGetter,
                                ChunkGenerator chunkGenerator,
                                ChunkProgressListener chunkProgressListener,
                                ChunkStatusUpdateListener chunkStatusUpdateListener,
                                Supplier<Boolean> supplyEnabled,
                                int viewDistance,
                                boolean syncWrite,
                                CallbackInfo ci ){

        this.mainWorker = dispatchExecutor;

    }

    /**
     * Cancellable at HEAD. Calling setReturnValue cancels the original method, and the branch
     * below only does so for VirtualWorld levels.
     */
    @Inject(method = "scheduleChunkGeneration",
            at = @At(value = "HEAD"),
            cancellable = true)
    private void VaultGeneration(ChunkHolder chunkHolder, ChunkStatus targetStatus, CallbackInfoReturnable<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> cir) {

        if (this.f_140133_ instanceof VirtualWorld) {

            ChunkPos chunkpos = chunkHolder.m_140092_();
            // The radius comes from targetStatus.m_62488_(). A neighbour at distance d is asked
            // for m_140262_(targetStatus, d), so nearer chunks can need a later status than far
            // ones.
            CompletableFuture<Either<List<ChunkAccess>, ChunkHolder.ChunkLoadingFailure>> completablefuture = this.m_140210_(chunkpos, targetStatus.m_62488_(), distance -> this.m_140262_(targetStatus, distance));
            // Passes a supplier rather than a string, so the "chunkGenerate <status>" label is
            // built only if the receiver calls it.
            this.f_140133_.m_46473_().m_6525_(() -> {
                return "chunkGenerate " + targetStatus.m_62467_();
            });
            // Runs on mainWorker once all dependencies settle, and flattens the inner generation
            // future into the returned one.
            CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> completablefuture2 = completablefuture.thenComposeAsync((dependencyResult) -> {
                // The Either's left side holds the gathered chunks and its right side holds a
                // loading failure; each side gets its own branch.
                return dependencyResult.map((dependencies) -> {
                    try {
                        // Generation runs on mainWorker too, and m_140383_ on this holder is the
                        // finishing callback. The last argument is passed as false.
                        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> completablefuture1 = targetStatus.m_187788_(this.mainWorker, this.f_140133_, this.f_140136_, this.f_140147_, this.f_140134_, (finisherFunction) -> {
                            return this.m_140383_(chunkHolder);
                        }, dependencies, false);
                        // The progress listener is told about this status as soon as generation is
                        // scheduled, before its future completes.
                        this.f_140144_.m_5511_(chunkpos, targetStatus);
                        return completablefuture1;
                    } catch (Exception exception) {
                        // The crash report records the chunk coordinates and generator. It is
                        // thrown on the event loop so it surfaces there, and it is also thrown
                        // here so the composed future completes exceptionally.
                        CrashReport crashreport = CrashReport.m_127521_(exception, "Exception generating new chunk. Please report to developers!");
                        CrashReportCategory crashreportcategory = crashreport.m_127514_("Chunk information");
                        crashreportcategory.m_128159_("Location", String.format("%d,%d", chunkpos.f_45578_, chunkpos.f_45579_));
                        crashreportcategory.m_128159_("Generator", this.f_140136_);
                        this.f_140135_.execute(() -> {
                            throw new ReportedException(crashreport);
                        });
                        throw new ReportedException(crashreport);
                    }
                }, (failure) -> {
                    // A dependency failure calls m_140375_ for this position, then passes the same
                    // failure on as an already-completed future without generating.
                    this.m_140375_(chunkpos);
                    return CompletableFuture.completedFuture(Either.right(failure));
                });
            }, this.mainWorker);
            // Returning this future cancels the vanilla scheduling for this call.
            cir.setReturnValue(completablefuture2);
        }
    }

}

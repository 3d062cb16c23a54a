/*
 * Runs a shared task chain held in TASK until isCompleted finds every task done, then hands
 * ticking, listener ticks, activity and rendering to the children through the superclass. On the
 * server the task is attached on init and ticked each server tick through a TaskContext built from
 * TASK_SOURCE. TASK is marked dirty only when TaskSyncState's hash of the task changes, so the
 * taskSyncState field carries state from one tick to the next. Runner listeners are enrolled in
 * this objective and their ids added to the entity task source. On the client the task is drawn at
 * the top centre unless a completed chain's children draw first.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.task.ChaosTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.TaskSyncState;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;
import selnenor.vault.task.renderer.context.TaskRendererContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A chaos run: one chain of tasks (TASK, usually a ChaosTask) shared by the party. Once every
 * task of the chain is done the children (crate, victory) take over.
 */
public class ChaosObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("chaos", Objective.class).with(Version.v1_0, ChaosObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * Saved to disk and sent to clients, so the client-side isCompleted and render read the same
     * task as the server.
     */
    public static final FieldKey<Task> TASK = FieldKey.of("task", Task.class)
            .with(Version.v1_0, Adapters.TASK_NBT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Created lazily by getContext from the vault seed when absent, and persisted, so the source
     * and the ids added to it survive a reload.
     */
    public static final FieldKey<TaskSource> TASK_SOURCE = FieldKey.of("task_source", TaskSource.class)
            .with(Version.v1_0, Adapters.TASK_SOURCE_NBT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Last hash marked dirty. It starts at 0 and is not persisted, so after a load the first tick
     * whose hash differs from 0 marks TASK dirty again.
     */
    private long taskSyncState;

    protected ChaosObjective() {
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * False when TASK is missing or is not a ChaosTask, so such an objective never hands over to
     * its children.
     */
    public boolean isCompleted() {
        return this.get(TASK) instanceof ChaosTask chaos && chaos.areAllCompleted();
    }

    private TaskContext getContext(VirtualWorld world, Vault vault) {
        // setIfAbsent keeps the first source, so the seed is read only once and later calls reuse
        // the stored source.
        this.setIfAbsent(TASK_SOURCE, () -> EntityTaskSource.ofUuids(JavaRandom.ofInternal(vault.get(Vault.SEED))));
        return TaskContext.of(this.get(TASK_SOURCE), world.m_142572_()).setVault(vault);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        this.ifPresent(TASK, task -> task.onAttach(this.getContext(world, vault)));
        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // Once completed the task itself is no longer ticked and only the superclass ticks.
        if (this.isCompleted()) {
            super.tickServer(world, vault);
        } else {
            this.ifPresent(TASK, task -> {
                task.onTick(this.getContext(world, vault));
                // Clients get the card again only when its state changed.
                long syncState = TaskSyncState.hash(task);
                if (syncState != this.taskSyncState) {
                    this.taskSyncState = syncState;
                    this.markDirty(TASK);
                }
            });
        }
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // Runners are enrolled only while getPriority for this objective is negative, and their
        // ids are added to the source in the same branch.
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
            // The party's kills and finds count for the shared chain.
            if (this.get(TASK_SOURCE) instanceof EntityTaskSource source) {
                source.add(listener.getId());
            }
        }

        // Before completion the children never see any listener.
        if (listener instanceof Runner && this.isCompleted()) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public void releaseServer() {
        this.ifPresent(TASK, Task::onDetach);
        super.releaseServer();
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // While the chain runs only this objective is active; afterwards the answer comes from the
        // children alone, true if any child reports the objective active.
        if (!this.isCompleted()) {
            return objective == this;
        }

        for (Objective child : this.get(CHILDREN)) {
            if (child.isActive(world, vault, objective)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // Always drawn while incomplete; after completion the superclass decides.
        return !this.isCompleted() || super.shouldRender(vault, player);
    }

    /**
     * The chain's bar, timer and gems, centred at the top of the screen, until a child draws.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        // A completed chain falls back to drawing its own task when no child drew.
        if (this.isCompleted() && super.render(vault, matrixStack, window, partialTicks, player)) {
            return true;
        }

        Task task = this.get(TASK);
        if (task == null) {
            return false;
        }

        matrixStack.m_85836_();
        // The origin moves to half of the window's m_85445_ value and 8 down, and the task is
        // drawn relative to that point.
        matrixStack.m_85837_(window.m_85445_() / 2.0D, 8.0D, 0.0D);
        task.onRender(new TaskRendererContext(matrixStack, partialTicks,
                MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()), Minecraft.m_91087_().f_91062_));
        matrixStack.m_85849_();
        return true;
    }
}

/*
 * Wraps one child task with a countdown tied to a god and an altar id. onTick decrements ticksLeft
 * while the task is neither expired nor completed, and marks it expired once the count reaches
 * zero. From then on isCompleted stays false and hasActiveChildren returns false. The child is
 * always set through setTask, so its parent link points back here, including after any reader. Bit
 * and NBT forms carry the whole runtime state, while the JSON form holds only the god, the child
 * and the starting tick count, and reading it restarts the timer.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.task.renderer.context.GodAltarRendererContext;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A god's altar challenge: one task to finish before the altar's time runs out. Once the time is
 * up the task is expired and can no longer complete.
 */
public class GodAltarTask extends Task {
    private VaultGod god;
    private UUID altarUuid;
    private Task task;
    private int ticksLeft;
    /**
     * The starting length, kept so the JSON form can write it back; ticksLeft counts down from it.
     */
    private int totalTicks;
    private boolean expired;

    public GodAltarTask() {
    }

    public GodAltarTask(VaultGod god, UUID altarUuid, Task task, int ticks) {
        this.god = god;
        this.altarUuid = altarUuid;
        // Goes through setTask so the child's parent is set to this task.
        this.setTask(task);
        this.ticksLeft = ticks;
        this.totalTicks = ticks;
    }

    public VaultGod getGod() {
        return this.god;
    }

    public UUID getAltarUuid() {
        return this.altarUuid;
    }

    public Task getTask() {
        return this.task;
    }

    private void setTask(Task task) {
        this.task = task;
        if (task != null) {
            task.parent = this;
        }
    }

    public int getTicksLeft() {
        return this.ticksLeft;
    }

    public boolean isExpired() {
        return this.expired;
    }

    @Override
    public boolean isCompleted() {
        // Expiry outweighs the child: a child that is fully completed after expiry still reads as
        // not completed.
        return !this.expired && this.task != null && TaskTargets.isFullyCompleted(this.task);
    }

    /** Children only work while the altar's time runs. */
    @Override
    public boolean hasActiveChildren() {
        return !this.expired && super.hasActiveChildren();
    }

    @Override
    public Iterable<Task> getChildren() {
        return this.task == null ? Collections.emptyList() : Collections.singletonList(this.task);
    }

    @Override
    public void onTick(TaskContext context) {
        super.onTick(context);
        // Once the task is done or expired the timer stops, so ticksLeft freezes at the value it
        // had when the child completed.
        if (this.expired || this.isCompleted()) {
            return;
        }
        // Pre-decrement: a task built with 1 tick expires on its first tick, and 0 or a negative
        // count also expires at once, with ticksLeft clamped to 0.
        if (--this.ticksLeft <= 0) {
            this.ticksLeft = 0;
            this.expired = true;
        }
    }

    /** The timer bar (the time left, or the outcome) and, through its own renderer, the task. */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void onRender(Object context) {
        if (context instanceof GodAltarRendererContext altar && this.god != null) {
            // Completed is checked before Failed. The running form is minutes and seconds at 20
            // ticks a second, so 2500 ticks left shows 2:05 (2500/1200 = 2, 2500/20 = 125, 125 %
            // 60 = 5).
            String state = this.isCompleted() ? "Completed" : this.expired ? "Failed"
                    : String.format("%d:%02d", this.ticksLeft / 1200, (this.ticksLeft / 20) % 60);
            altar.renderTimerBar(this.god, state);
        }
        super.onRender(context);
        if (this.task != null) {
            this.task.onRender(context);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The god is sent as its name and looked up again with VaultGod::fromName on read;
        // readBits must take the fields in this same order.
        Adapters.UTF_8.asNullable().writeBits(this.god == null ? null : this.god.getName(), buffer);
        Adapters.UUID.asNullable().writeBits(this.altarUuid, buffer);
        Adapters.TASK.writeBits(this.task, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.ticksLeft, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.totalTicks, buffer);
        Adapters.BOOLEAN.writeBits(this.expired, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.god = Adapters.UTF_8.asNullable().readBits(buffer).map(VaultGod::fromName).orElse(null);
        this.altarUuid = Adapters.UUID.asNullable().readBits(buffer).orElse(null);
        this.setTask(Adapters.TASK.readBits(buffer).orElse(null));
        this.ticksLeft = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.totalTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.expired = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            if (this.god != null) {
                nbt.m_128359_("god", this.god.getName());
            }
            if (this.altarUuid != null) {
                nbt.m_128362_("altar", this.altarUuid);
            }
            Adapters.TASK.writeNbt(this.task).ifPresent(tag -> nbt.m_128365_("task", tag));
            nbt.m_128405_("ticksLeft", this.ticksLeft);
            nbt.m_128405_("totalTicks", this.totalTicks);
            nbt.m_128379_("expired", this.expired);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.god = nbt.m_128441_("god") ? VaultGod.fromName(nbt.m_128461_("god")) : null;
        this.altarUuid = nbt.m_128403_("altar") ? nbt.m_128342_("altar") : null;
        this.setTask(Adapters.TASK.readNbt(nbt.m_128423_("task")).orElse(null));
        this.ticksLeft = nbt.m_128451_("ticksLeft");
        this.totalTicks = nbt.m_128451_("totalTicks");
        this.expired = nbt.m_128471_("expired");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            if (this.god != null) {
                json.addProperty("god", this.god.getName());
            }
            Adapters.TASK.writeJson(this.task).ifPresent(value -> json.add("task", value));
            json.addProperty("ticks", this.totalTicks);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.god = json.has("god") ? VaultGod.fromName(json.get("god").getAsString()) : null;
        this.setTask(Adapters.TASK.readJson(json.get("task")).orElse(null));
        // A missing "ticks" gives 0, which expires the task on its first tick.
        this.totalTicks = json.has("ticks") ? json.get("ticks").getAsInt() : 0;
        this.ticksLeft = this.totalTicks;
        this.expired = false;
    }
}

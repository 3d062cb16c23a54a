/*
 * Extends NodeTask with a tick window. On each tick the children run first. Then, while the
 * duration is positive, the task is not completed and counts allows it, one tick is added to
 * elapsed. When elapsed reaches the duration it goes back to zero and onReset is called on every
 * ResettingTask in the subtree, this task included. Elapsed is kept in the bit and NBT forms but
 * not in JSON, so a task read from a definition starts a fresh window.
 */
package selnenor.vault.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A node whose children must all be done within a window of ticks. When the window runs out
 * first, every resettable task under it starts over and so does the window.
 */
public class TimedTask extends NodeTask {
    /**
     * Ticks counted in the current window. Between ticks it stays from 0 to duration minus 1 while
     * the duration is positive.
     */
    protected long elapsed;
    /**
     * Zero or less turns the window off entirely.
     */
    protected long duration;

    public long getElapsed() {
        return this.elapsed;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Whether this tick counts towards the window. */
    protected boolean counts(TaskContext context) {
        // By default a tick counts while the parent chain is active. VaultTimedTask narrows this
        // further.
        return this.hasActiveChildren();
    }

    @Override
    public void onTick(TaskContext context) {
        // Ticking the children first means a child that finishes this tick makes isCompleted true
        // before the window moves on.
        super.onTick(context);

        if (this.duration <= 0 || this.isCompleted() || !this.counts(context)) {
            return;
        }

        // Pre-increment. With a duration of 3, the first two counted ticks set elapsed to 1 and 2,
        // and the third reaches 3, resets it to 0 and resets the subtree.
        if (++this.elapsed >= this.duration) {
            this.elapsed = 0;
            // streamSelfAndDescendants includes this task, so it is reset too if it is a
            // ResettingTask.
            this.streamSelfAndDescendants().forEach(task -> {
                if (task instanceof ResettingTask resetting) {
                    resetting.onReset(context);
                }
            });
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.LONG.writeBits(this.elapsed, buffer);
        Adapters.LONG.writeBits(this.duration, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.elapsed = Adapters.LONG.readBits(buffer).orElseThrow();
        this.duration = Adapters.LONG.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128356_("elapsed", this.elapsed);
            nbt.m_128356_("duration", this.duration);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Unlike the JSON reader, this restores the elapsed ticks, so a saved window resumes where
        // it stopped.
        this.elapsed = nbt.m_128454_("elapsed");
        this.duration = nbt.m_128454_("duration");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("duration", this.duration);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        JsonElement duration = json.get("duration");
        this.duration = duration == null ? 0L : duration.getAsLong();
        // A definition always starts with an empty window.
        this.elapsed = 0L;
    }
}

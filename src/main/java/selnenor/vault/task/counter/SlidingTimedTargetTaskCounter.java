/*
 * Keeps each added value as a frame stamped with the server tick. onAdd and onTick both recount:
 * frames at or before now minus the window are dropped, and the rest are summed with the group
 * from its identity into current. Because of this, current only ever reflects frames still inside
 * the window, and it falls as old frames expire even without new additions. A reset clears the
 * frames before the base reset. The bit and NBT forms append the frames after the base fields,
 * while JSON carries only the config, windowTicks included.
 */
package selnenor.vault.task.counter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.TaskContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A target counter that only counts what was added within the last {@link Config#getWindowTicks()}
 * server ticks: each addition is kept as a frame, and frames older than the window drop out.
 */
public class SlidingTimedTargetTaskCounter<T, C> extends TargetTaskCounter<T, C> {
    /**
     * Every frame still held. removeIf does not depend on their order.
     */
    private final List<Frame<T>> frames = new ArrayList<>();

    public SlidingTimedTargetTaskCounter(Config<T, C> config, Group group) {
        super(config, group);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Config<T, C> getConfig() {
        // The constructor only accepts this Config type, so the cast holds.
        return (Config<T, C>) this.config;
    }

    public void clearFrames() {
        this.frames.clear();
    }

    @Override
    public void onAdd(T value, TaskContext context) {
        // The frame is stamped with the current tick, and the recount straight after puts it into
        // current.
        this.frames.add(new Frame<>(now(context), value));
        this.recount(context);
    }

    @Override
    public void onTick(TaskContext context) {
        // Recounting every tick lets values leave the sum once their window has passed.
        this.recount(context);
    }

    @Override
    public void onReset(TaskContext context) {
        // Frames are cleared before the base reset sets current to the identity. Otherwise the
        // next recount would bring the old sum back.
        this.frames.clear();
        super.onReset(context);
    }

    private void recount(TaskContext context) {
        // With a window of 100 at tick 1000, since is 900: a frame from tick 900 is dropped and
        // one from 901 is kept. With a window of zero or less, since is at or past now, so even a
        // frame added this tick is dropped and current stays at the identity.
        long since = now(context) - this.getConfig().windowTicks;
        this.frames.removeIf(frame -> frame.tick <= since);
        // Summing from the identity, rather than adding to current, keeps current equal to the sum
        // of the live frames.
        T sum = this.group.getIdentity();
        for (Frame<T> frame : this.frames) {
            sum = this.group.add(sum, frame.value);
        }
        this.current = sum;
    }

    private static long now(TaskContext context) {
        // Without a server every frame is stamped 0 and now is 0, so with a positive window since
        // is negative and no frame ever expires.
        return context.getServer() == null ? 0L : context.getServer().m_129921_();
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Writes the frame count first, then tick and value pairs. readBits reads them in the same
        // order.
        Adapters.INT_SEGMENTED_7.writeBits(this.frames.size(), buffer);
        for (Frame<T> frame : this.frames) {
            Adapters.LONG.writeBits(frame.tick, buffer);
            this.group.<T>getAdapter().writeBits(frame.value, buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.frames.clear();
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        for (int i = 0; i < size; i++) {
            long tick = Adapters.LONG.readBits(buffer).orElseThrow();
            this.frames.add(new Frame<>(tick, this.group.<T>getAdapter().readBits(buffer).orElseThrow()));
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();
            for (Frame<T> frame : this.frames) {
                CompoundTag entry = new CompoundTag();
                entry.m_128356_("tick", frame.tick);
                this.group.<T>getAdapter().writeNbt(frame.value).ifPresent(tag -> entry.m_128365_("value", tag));
                list.add(entry);
            }
            nbt.m_128365_("frames", list);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.frames.clear();
        // If the frames list is missing, or is not a list, the counter ends up with no frames.
        // Entries whose value cannot be read are skipped.
        if (nbt.m_128423_("frames") instanceof ListTag list) {
            for (Tag tag : list) {
                if (tag instanceof CompoundTag entry) {
                    this.group.<T>getAdapter().readNbt(entry.m_128423_("value"))
                            .ifPresent(value -> this.frames.add(new Frame<>(entry.m_128454_("tick"), value)));
                }
            }
        }
    }

    private record Frame<T>(long tick, T value) {}

    /**
     * The target settings plus the window length in ticks. A window of zero or less is a lost
     * window (as read from data that had none), which nothing can count in.
     */
    public static class Config<T, C> extends TargetTaskCounter.Config {
        /**
         * Window length in server ticks. Zero or less is the lost window.
         */
        private int windowTicks;

        public Config() {
        }

        public int getWindowTicks() {
            return this.windowTicks;
        }

        public boolean hasLostWindow() {
            return this.windowTicks <= 0;
        }

        /**
         * Copies only the window length and leaves the target settings as they are.
         */
        public void restoreWindowFrom(Config<?, ?> other) {
            this.windowTicks = other.windowTicks;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.INT_SEGMENTED_7.writeBits(this.windowTicks, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // Read after the base target settings, matching writeBits.
            this.windowTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                nbt.m_128405_("windowTicks", this.windowTicks);
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.windowTicks = nbt.m_128451_("windowTicks");
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                json.addProperty("windowTicks", this.windowTicks);
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            JsonElement window = json.get("windowTicks");
            // A definition without "windowTicks" gets 0, which is a lost window.
            this.windowTicks = window == null ? 0 : window.getAsInt();
        }
    }
}

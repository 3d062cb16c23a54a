/*
 * Tracks black market trades made by players matching the context's entity source, adding to an
 * integer counter on each trade event. The Config's two flags shape the count. requireRandom drops
 * trades the event marks as not random, and shardBased adds the trade's shard cost instead of one.
 * Both flags are saved over bit buffers, NBT and JSON in the same order, and each defaults to
 * false when absent.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class BlackMarketTradeTask extends ProgressConfiguredTask<Integer, BlackMarketTradeTask.Config> {
    public BlackMarketTradeTask() {
        super(new Config(), TaskCounter.Adapter.INT);
    }

    public BlackMarketTradeTask(Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    @Override
    public void onAttach(TaskContext context) {
        CommonEvents.BLACK_MARKET_TRADE.register(this, data -> {
            TaskSource source = context.getSource();
            // A non-entity source never matches a player, so the task then ignores every trade.
            if (!(source instanceof EntityTaskSource _source)) {
                return;
            }

            if (!_source.matches(data.getPlayer())) {
                return;
            }

            // With requireRandom off, every matching trade counts, random or not.
            if (this.getConfig().requireRandom && !data.isRandom()) {
                return;
            }

            // Example: a matching trade with shard cost 40 adds 40 when shardBased is set, but
            // only 1 otherwise.
            if (this.getConfig().shardBased) {
                this.counter.onAdd(data.getShardCost(), context);
            } else {
                this.counter.onAdd(1, context);
            }
        });

        super.onAttach(context);
    }

    public static class Config extends ConfiguredTask.Config {
        public boolean requireRandom;
        public boolean shardBased;

        /**
         * Both flags start false, giving one count per matching trade of any kind.
         */
        public Config() {
        }

        public Config(boolean requireRandom, boolean shardBased) {
            this.requireRandom = requireRandom;
            this.shardBased = shardBased;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            // The bit order must match readBits: base fields, then requireRandom, then shardBased,
            // because the bits carry no field names.
            super.writeBits(buffer);
            Adapters.BOOLEAN.writeBits(this.requireRandom, buffer);
            Adapters.BOOLEAN.writeBits(this.shardBased, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // An absent or unreadable value becomes false, matching the no-arg default.
            this.requireRandom = Adapters.BOOLEAN.readBits(buffer).orElse(false);
            this.shardBased = Adapters.BOOLEAN.readBits(buffer).orElse(false);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // Flags are written only when the base config yields a compound; each key is
                // skipped if the adapter produces nothing.
                Adapters.BOOLEAN.writeNbt(this.requireRandom).ifPresent(value -> nbt.m_128365_("requireRandom", value));
                Adapters.BOOLEAN.writeNbt(this.shardBased).ifPresent(value -> nbt.m_128365_("shardBased", value));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag compound) {
            super.readNbt(compound);
            this.requireRandom = Adapters.BOOLEAN.readNbt(compound.m_128423_("requireRandom")).orElse(false);
            this.shardBased = Adapters.BOOLEAN.readNbt(compound.m_128423_("shardBased")).orElse(false);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.BOOLEAN.writeJson(this.requireRandom).ifPresent(value -> json.add("requireRandom", value));
                Adapters.BOOLEAN.writeJson(this.shardBased).ifPresent(value -> json.add("shardBased", value));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.requireRandom = Adapters.BOOLEAN.readJson(json.get("requireRandom")).orElse(false);
            this.shardBased = Adapters.BOOLEAN.readJson(json.get("shardBased")).orElse(false);
        }
    }
}

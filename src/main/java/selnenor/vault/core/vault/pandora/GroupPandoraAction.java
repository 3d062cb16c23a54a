/*
 * Expands into, and runs, an ordered list of child pandora actions. Flattening copies each child,
 * populates the copy from the shared random source and streams whatever that copy flattens into,
 * so one group yields as many actions as its children produce. Activation runs the base step, then
 * activates every flattened action at the same place and player. Config holds the children and
 * carries them through bit buffers, NBT and JSON via the CHILDREN array adapter, refilling the
 * list on every read.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Runs all of its child actions: flattening expands into every child's own leaves, in order.
 */
public class GroupPandoraAction extends PandoraAction<GroupPandoraAction.Config> {
    public GroupPandoraAction() {
        super(new Config());
    }

    public GroupPandoraAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> action) {
        // Refuses every merge, whatever the other action is.
        return false;
    }

    @Override
    public Stream<PandoraAction<?>> flatten(RandomSource random, int vaultLevel) {
        // Children are copied before they are populated, so the configured group stays reusable.
        return this.getConfig().children.stream().flatMap(child -> {
            // The stream is lazy: each child is copied and populated only when consumed, so every
            // call to flatten makes fresh copies and children draw from the random source in list
            // order.
            PandoraAction<?> copy = child.copy();
            copy.onPopulate(random);
            return copy.flatten(random, vaultLevel);
        });
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPosition, RandomSource random) {
        super.onActivate(world, player, blockPosition, random);
        // Level 0 is passed, so children that flatten by vault level see 0 here. Because forEach
        // pulls lazily, each child is populated and its actions activated before the next child is
        // copied, interleaving their random draws.
        this.flatten(random, 0).forEach(action -> action.onActivate(world, player, blockPosition, random));
    }

    public static class Config extends PandoraAction.Config {
        public static final ArrayAdapter<PandoraAction<?>> CHILDREN = Adapters.ofArray(PandoraAction[]::new, Adapters.PANDORA_ACTION);
        /**
         * Final and only refilled, so the list returned by getChildren stays the one reads update.
         */
        private final List<PandoraAction<?>> children = new ArrayList<>();

        public Config() {
        }

        public Config(List<PandoraAction<?>> children) {
            this.children.addAll(children);
        }

        public List<PandoraAction<?>> getChildren() {
            // The live list, not a copy: edits change later flattening and serialization.
            return this.children;
        }

        private void setChildren(Optional<PandoraAction<?>[]> children) {
            this.children.clear();
            // An empty result leaves the group with no children rather than keeping the old ones.
            children.ifPresent(array -> this.children.addAll(Arrays.asList(array)));
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            CHILDREN.writeBits(this.children.toArray(PandoraAction[]::new), buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.setChildren(CHILDREN.readBits(buffer));
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // The children key is written only when the base produced a tag and the adapter
                // produced an element.
                CHILDREN.writeNbt(this.children.toArray(PandoraAction[]::new)).ifPresent(tag -> nbt.m_128365_("children", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.setChildren(CHILDREN.readNbt(nbt.m_128423_("children")));
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                CHILDREN.writeJson(this.children.toArray(PandoraAction[]::new)).ifPresent(element -> json.add("children", element));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.setChildren(CHILDREN.readJson(json.get("children")));
        }
    }
}

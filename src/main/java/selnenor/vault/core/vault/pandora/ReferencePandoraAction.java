/*
 * Stands for an action stored in the Pandora's box config under a path and expands into it.
 * flatten looks the path up through ModConfigs.PANDORAS_BOX.getRandom, then copies the result,
 * populates it, logs it and flattens it recursively. The action never merges. Its config holds
 * only the path, written in every format under "path" or as a UTF-8 string.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class ReferencePandoraAction extends PandoraAction<ReferencePandoraAction.Config> {
    protected ReferencePandoraAction() {
        super(new ReferencePandoraAction.Config());
    }

    protected ReferencePandoraAction(ReferencePandoraAction.Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> action) {
        return false;
    }

    @Override
    public Stream<PandoraAction<?>> flatten(RandomSource random, int vaultLevel) {
        // An empty lookup yields an empty stream. The copy keeps onPopulate from changing the
        // instance held by the config. Each resolved action is logged at info level before it is
        // expanded.
        return ModConfigs.PANDORAS_BOX.getRandom(this.getConfig().path, random).map(action -> {
            action = action.copy();
            action.onPopulate(random);

            VaultMod.LOGGER.info(action);

            return action.flatten(random, vaultLevel);
        }).orElse(Stream.empty());
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPosition, RandomSource random) {
        super.onActivate(world, player, blockPosition, random);
        // Expands with vault level 0 and activates every resulting action with the same arguments.
        this.flatten(random, 0).forEach(action -> action.onActivate(world, player, blockPosition, random));
    }

    public static class Config extends PandoraAction.Config {
        /**
         * Null until set by the constructor or a read; the readers throw when no path is present.
         */
        private String path;

        public Config() {

        }

        public Config(String path) {
            this.path = path;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.UTF_8.writeBits(this.path, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.path = Adapters.UTF_8.readBits(buffer).orElseThrow();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag()).map(nbt -> {
                Adapters.UTF_8.writeNbt(this.path).ifPresent(tag -> nbt.m_128365_("path", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.path = Adapters.UTF_8.readNbt(nbt.m_128423_("path")).orElseThrow();
        }

        @Override
        public Optional<JsonObject> writeJson() {
            // Builds on the base config's empty object, so the result holds only the "path" entry.
            return super.writeJson().map(json -> {
                Adapters.UTF_8.writeJson(this.path).ifPresent(tag -> json.add("path", tag));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.path = Adapters.UTF_8.readJson(json.get("path")).orElseThrow();
        }
    }
}

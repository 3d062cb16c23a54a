/*
 * Spawns a configured number of copies of one entity around a position when a pandora action
 * fires. The nested Config holds the entity description and an integer roll. onPopulate rolls that
 * roll once into count, and onActivate later reads it, so populate has to run before activate;
 * otherwise count stays zero and nothing spawns. Config round-trips both fields through NBT, JSON
 * and a bit buffer using the shared adapters.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class SpawnMobsPandoraAction extends PandoraAction<SpawnMobsPandoraAction.Config> {

    /**
     * Number of entities to spawn, fixed by onPopulate. It is zero until then, so the loop in
     * onActivate does nothing.
     */
    private int count;

    protected SpawnMobsPandoraAction() {
        super(new SpawnMobsPandoraAction.Config());
    }

    public SpawnMobsPandoraAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> other) {
        // Refuses every merge, whatever the other action is.
        return false;
    }

    @Override
    public boolean onPopulate(RandomSource random) {
        // The count is rolled only when the parent's populate returns false. A true result from
        // the parent is passed straight through, and count keeps whatever value it already had.
        if (!super.onPopulate(random)) {
            this.count = this.getConfig().count.get(random);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos pos, RandomSource random) {
        // With no entity configured nothing spawns, whatever count is.
        if (this.getConfig().entity == null) return;
        for (int i = 0; i < this.count; i++) {
            // The id, registry lookup and entity are fetched again on every iteration, so each
            // spawn gets its own entity object. A null at any stage skips only that one spawn and
            // does not end the loop.
            ResourceLocation id = this.getConfig().entity.getId();
            if (id == null) continue;
            EntityType<?> type = ForgeRegistries.ENTITIES.getValue(id);
            if (type == null) continue;
            Entity entity = type.m_20615_(world);
            if (entity == null) continue;
            // Configured NBT is applied only when present; without it the entity is used exactly
            // as the type returned it.
            this.getConfig().entity.getNbt().asWhole().ifPresent(entity::m_20258_);

            // Spread spawns randomly within 2 blocks of the block centre, one block above it
            double x = pos.m_123341_() + 0.5 + (random.nextDouble() - 0.5) * 4;
            // For pos (10, 64, -3) with draws 0.0 and 0.75, x = 10.5 - 2 = 8.5 and z = -2.5 + 1 =
            // -1.5. The offsets stay inside a square 4 blocks wide, and y is always pos.y + 1,
            // here 65.
            double y = pos.m_123342_() + 1;
            double z = pos.m_123343_() + 0.5 + (random.nextDouble() - 0.5) * 4;
            // The entity's own values are reused as the last two arguments, so only x, y and z
            // come from the computed spread.
            entity.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
            world.m_7967_(entity);
        }
    }

    public static class Config extends PandoraAction.Config {

        /**
         * Entity description to spawn. All three read methods throw if it is absent.
         */
        private PartialEntity entity;
        /**
         * Roll that produces count. NBT and JSON fall back to a constant 1 when it is missing, but
         * readBits throws instead, so the bit stream must always carry it.
         */
        private IntRoll count;

        public Config() {
        }

        public Config(PartialEntity entity, IntRoll count) {
            this.entity = entity;
            this.count = count;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(tag -> {
                Adapters.PARTIAL_ENTITY.writeNbt(this.entity).ifPresent(t -> tag.m_128365_("entity", t));
                Adapters.INT_ROLL.writeNbt(this.count).ifPresent(t -> tag.m_128365_("count", t));
                return tag;
            });
        }

        @Override
        public void readNbt(CompoundTag tag) {
            super.readNbt(tag);
            this.entity = Adapters.PARTIAL_ENTITY.readNbt(tag.m_128423_("entity")).orElseThrow();
            this.count = Adapters.INT_ROLL.readNbt(tag.m_128423_("count")).orElse(IntRoll.ofConstant(1));
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.PARTIAL_ENTITY.writeJson(this.entity).ifPresent(t -> json.add("entity", t));
                Adapters.INT_ROLL.writeJson(this.count).ifPresent(t -> json.add("count", t));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.entity = Adapters.PARTIAL_ENTITY.readJson(json.get("entity")).orElseThrow();
            this.count = Adapters.INT_ROLL.readJson(json.get("count")).orElse(IntRoll.ofConstant(1));
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.PARTIAL_ENTITY.writeBits(this.entity, buffer);
            Adapters.INT_ROLL.writeBits(this.count, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.entity = Adapters.PARTIAL_ENTITY.readBits(buffer).orElseThrow();
            this.count = Adapters.INT_ROLL.readBits(buffer).orElseThrow();
        }
    }
}

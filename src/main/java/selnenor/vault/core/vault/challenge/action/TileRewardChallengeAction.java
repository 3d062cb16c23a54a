/*
 * Defines a reward action whose config names a tile, a count and a display label. Merging folds
 * another tile reward into this one when both the label (after the Reward fallback) and the tile's
 * string form match, adding the other's count to this one. On activation in a VirtualWorld that
 * ServerVaults maps to a vault, the action passes itself to ChallengeRewardDrop.rain around the
 * manager's position. The config reads and writes bits, NBT and JSON with the same fallbacks:
 * count 1, tile null and name null.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.base.ChallengeRewardDrop;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * Rewards count loot tiles (chests, coin piles) of the placeholder tile, thrown into the room.
 * Alike tile rewards merge their counts.
 */
public class TileRewardChallengeAction extends ChallengeAction<TileRewardChallengeAction.Config> {
    /** How far around the controller the tiles land when the action is activated on its own. */
    private static final int DROP_RADIUS = 6;

    public TileRewardChallengeAction() {
        this(new Config());
    }

    public TileRewardChallengeAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(ChallengeAction<?> other) {
        // Tiles are compared through String.valueOf, so two null tiles match. Names go through
        // name(), so a null name matches an explicit Reward. For example, counts 2 and 3 merge to
        // 5.
        if (other instanceof TileRewardChallengeAction that && this.getConfig().name().equals(that.getConfig().name())
                && String.valueOf(this.getConfig().tile).equals(String.valueOf(that.getConfig().tile))) {
            // Only this config's count grows; the other action's config is left unchanged.
            this.getConfig().count += that.getConfig().count;
            return true;
        }

        return false;
    }

    @Override
    public void onActivate(ServerLevel world, ChallengeManager manager, RandomSource random) {
        // The base activation runs first in every world.
        super.onActivate(world, manager, random);

        // Outside a VirtualWorld, or when ServerVaults finds no vault for the world, no tiles
        // drop.
        if (world instanceof VirtualWorld virtualWorld) {
            ServerVaults.get(world).ifPresent(vault -> ChallengeRewardDrop.rain(virtualWorld, vault, manager.pos, DROP_RADIUS, List.of(this), random));
        }
    }

    @Override
    public Component getText() {
        // With count 3 and no name this reads 3x Reward.
        return new TextComponent(this.getConfig().count + "x " + this.getConfig().name());
    }

    public static class Config extends ChallengeAction.Config {
        public PartialTile tile;
        /**
         * Defaults to 1, which is also what every reader falls back to when the value is absent.
         */
        public int count = 1;
        public String name;

        String name() {
            return this.name != null ? this.name : "Reward";
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // A presence bit comes before the tile because the tile adapter is only called for a
            // non-null tile; readBits checks the same bit before reading it.
            buffer.writeBoolean(this.tile != null);
            if (this.tile != null) {
                Adapters.PARTIAL_TILE.writeBits(this.tile, buffer);
            }
            // The count and then the name follow the tile, and readBits reads them in this exact
            // order.
            Adapters.INT_SEGMENTED_7.writeBits(this.count, buffer);
            Adapters.UTF_8.asNullable().writeBits(this.name, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // Even when the bit is set, an empty adapter read leaves the tile null.
            this.tile = buffer.readBoolean() ? Adapters.PARTIAL_TILE.readBits(buffer).orElse(null) : null;
            this.count = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(1);
            this.name = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // The tile key is written only when the adapter returns a value.
                Adapters.PARTIAL_TILE.writeNbt(this.tile).ifPresent(tag -> nbt.m_128365_("tile", tag));
                nbt.m_128405_("count", this.count);

                if (this.name != null) {
                    nbt.m_128359_("name", this.name);
                }

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.tile = Adapters.PARTIAL_TILE.readNbt(nbt.m_128423_("tile")).orElse(null);
            // An absent count falls back to 1, matching the field default.
            this.count = nbt.m_128441_("count") ? nbt.m_128451_("count") : 1;
            // An absent name stays null, so name() then shows Reward.
            this.name = nbt.m_128441_("name") ? nbt.m_128461_("name") : null;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.PARTIAL_TILE.writeJson(this.tile).ifPresent(tag -> json.add("tile", tag));
                json.addProperty("count", this.count);

                if (this.name != null) {
                    json.addProperty("name", this.name);
                }

                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.tile = Adapters.PARTIAL_TILE.readJson(json.get("tile")).orElse(null);
            // JSON uses the same fallbacks as NBT: count 1 and name null.
            this.count = json.has("count") ? json.get("count").getAsInt() : 1;
            this.name = json.has("name") ? json.get("name").getAsString() : null;
        }
    }
}

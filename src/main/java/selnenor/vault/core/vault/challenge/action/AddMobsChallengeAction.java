/*
 * Adds a rolled number of one configured entity to the spawner of the challenge manager that
 * activates it. onPopulate rolls the count once and onMerge sums the counts of actions with
 * matching entity and spawner. onActivate then hands the total to a RaidChallengeManager,
 * LegacyTempleChallengeManager or XMarkChallengeManager spawner. The rolled count is stored next
 * to the inherited config and populated flag in bits, NBT and JSON. The nested Config holds
 * entity, roll and spawner name, and any of them may be null.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.raid.RaidChallengeManager;
import selnenor.vault.core.vault.challenge.raid.RaidSpawner;
import selnenor.vault.core.vault.challenge.temple.LegacyTempleChallengeManager;
import selnenor.vault.core.vault.challenge.xmark.XMarkChallengeManager;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Adds count mobs of the configured entity to the room's horde (rolled once on populate); spawner
 * names the spawner group they come from ("perch" ones come from the perches). Alike mob actions
 * add their counts.
 */
public class AddMobsChallengeAction extends ChallengeAction<AddMobsChallengeAction.Config> {
    /**
     * Holds the rolled total: 0 until populated or read, and the sum of all merged actions after
     * merging.
     */
    public int count;

    public AddMobsChallengeAction() {
        this(new Config());
    }

    public AddMobsChallengeAction(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random) {
        boolean wasPopulated = super.onPopulate(random);

        if (!wasPopulated) {
            // Only the first population rolls. With no roll configured the count is 1, and a roll
            // giving -2 stores 0.
            this.count = this.getConfig().count == null ? 1 : Math.max(0, this.getConfig().count.get(random));
        }

        return wasPopulated;
    }

    @Override
    public boolean onMerge(ChallengeAction<?> other) {
        // String.valueOf makes null entries comparable: two null spawners both become "null" and
        // match. Entities match only when their string forms are equal.
        if (other instanceof AddMobsChallengeAction that && String.valueOf(this.getConfig().entity).equals(String.valueOf(that.getConfig().entity))
                && String.valueOf(this.getConfig().spawner).equals(String.valueOf(that.getConfig().spawner))) {
            // Only the count is taken over; the other action's config, including its textColor, is
            // dropped.
            this.count += that.count;
            return true;
        }

        return false;
    }

    @Override
    public void onActivate(ServerLevel world, ChallengeManager manager, RandomSource random) {
        super.onActivate(world, manager, random);

        // Each branch needs an entity and a positive count, and a manager of any other type gets
        // no spawns. The XMarkChallengeManager spawner is not given the spawner group.
        if (manager instanceof RaidChallengeManager raid && this.getConfig().entity != null && this.count > 0) {
            raid.getSpawner().getSpawns().add(new RaidSpawner.Spawn(this.getConfig().entity, this.count, this.getConfig().spawner));
        } else if (manager instanceof LegacyTempleChallengeManager temple && this.getConfig().entity != null && this.count > 0) {
            temple.getSpawner().addSpawn(this.getConfig().entity, this.count, this.getConfig().spawner);
        } else if (manager instanceof XMarkChallengeManager xMark && this.getConfig().entity != null && this.count > 0) {
            xMark.getSpawner().addSpawn(this.getConfig().entity, this.count);
        }
    }

    @Override
    public Component getText() {
        ResourceLocation id = this.getConfig().entity == null ? null : this.getConfig().entity.getId();
        // Without an entity id the label falls back to "Mobs"; otherwise the translation key is
        // "entity." plus the id's two parts.
        Component name = id == null ? new TextComponent("Mobs") : new TranslatableComponent("entity." + id.m_135827_() + "." + id.m_135815_());
        // For example, a count of 3 gives "+3 ", joined by m_7220_ to the name.
        return new TextComponent("+" + this.count + " ").m_7220_(name);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Follows the base fields, so readBits has to read in the same order.
        Adapters.INT_SEGMENTED_7.writeBits(this.count, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value reads as 0.
        this.count = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Sits at the top level next to the base output, which for a populated action has its
            // config nested under "config".
            nbt.m_128405_("rolledCount", this.count);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A plain config entry has no rolledCount and reads 0. It also reads as unpopulated, so
        // onPopulate will still roll it.
        this.count = nbt.m_128451_("rolledCount");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("rolledCount", this.count);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Like readNbt, a missing key gives 0 until the action is populated.
        this.count = json.has("rolledCount") ? json.get("rolledCount").getAsInt() : 0;
    }

    public static class Config extends ChallengeAction.Config {
        /**
         * Each of these fields may be null. In bits the entity and count each get a presence flag
         * first, and the spawner goes through a nullable UTF-8 adapter.
         */
        private PartialEntity entity;
        private IntRoll count;
        private String spawner;

        public PartialEntity getEntity() {
            return this.entity;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // Presence flag first; readBits reads the flag before deciding whether to read the
            // entity.
            buffer.writeBoolean(this.entity != null);
            if (this.entity != null) {
                Adapters.PARTIAL_ENTITY.writeBits(this.entity, buffer);
            }
            buffer.writeBoolean(this.count != null);
            if (this.count != null) {
                Adapters.INT_ROLL.writeBits(this.count, buffer);
            }
            Adapters.UTF_8.asNullable().writeBits(this.spawner, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // Even with the flag set, an adapter returning nothing leaves the field null.
            this.entity = buffer.readBoolean() ? Adapters.PARTIAL_ENTITY.readBits(buffer).orElse(null) : null;
            this.count = buffer.readBoolean() ? Adapters.INT_ROLL.readBits(buffer).orElse(null) : null;
            this.spawner = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // A key is added only when the adapter returns a tag.
                Adapters.PARTIAL_ENTITY.writeNbt(this.entity).ifPresent(tag -> nbt.m_128365_("entity", tag));
                Adapters.INT_ROLL.writeNbt(this.count).ifPresent(tag -> nbt.m_128365_("count", tag));

                if (this.spawner != null) {
                    nbt.m_128359_("spawner", this.spawner);
                }

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.entity = Adapters.PARTIAL_ENTITY.readNbt(nbt.m_128423_("entity")).orElse(null);
            this.count = Adapters.INT_ROLL.readNbt(nbt.m_128423_("count")).orElse(null);
            // A missing spawner reads back as null, which onMerge compares as the string "null".
            this.spawner = nbt.m_128441_("spawner") ? nbt.m_128461_("spawner") : null;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.PARTIAL_ENTITY.writeJson(this.entity).ifPresent(tag -> json.add("entity", tag));
                Adapters.INT_ROLL.writeJson(this.count).ifPresent(tag -> json.add("count", tag));

                if (this.spawner != null) {
                    json.addProperty("spawner", this.spawner);
                }

                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.entity = Adapters.PARTIAL_ENTITY.readJson(json.get("entity")).orElse(null);
            this.count = Adapters.INT_ROLL.readJson(json.get("count")).orElse(null);
            // As in NBT, the spawner is null unless the key is present.
            this.spawner = json.has("spawner") ? json.get("spawner").getAsString() : null;
        }
    }
}

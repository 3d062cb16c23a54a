package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * One result of a challenge room: a reward, a modifier, more mobs, a rider on the players or the
 * mobs. An action is built from its config; rolled values are fixed on onPopulate, and an action
 * that stands for several (a pool, a repeat) expands on flatten. Like actions merge into one
 * (onMerge), so a room lists each kind once. The manager tells actions about the players who
 * enter and leave the room and the mobs it summons, and activates them when the room ends.
 */
public abstract class ChallengeAction<C extends ChallengeAction.Config> implements ISerializable<CompoundTag, JsonObject> {
    private final C config;
    private boolean populated;

    protected ChallengeAction(C config) {
        this.config = config;
    }

    public C getConfig() {
        return this.config;
    }

    public boolean isPopulated() {
        return this.populated;
    }

    /**
     * Fixes the rolled values once; later calls keep them. Returns whether it was populated
     * before.
     */
    public boolean onPopulate(RandomSource random) {
        boolean wasPopulated = this.populated;
        this.populated = true;
        return wasPopulated;
    }

    /**
     * The actions this one stands for at the vault level; a plain action stands for itself.
     */
    public Stream<ChallengeAction<?>> flatten(RandomSource random, int vaultLevel) {
        return Stream.of(this);
    }

    /**
     * Takes the other action into this one when they are alike and returns true; false keeps both.
     */
    public boolean onMerge(ChallengeAction<?> other) {
        return false;
    }

    public void onActivate(ServerLevel world, ChallengeManager manager, RandomSource random) {
    }

    public void onAddPlayer(Player player) {
    }

    public void onRemovePlayer(Player player) {
    }

    public void onSummonMob(Entity summoned) {
    }

    public abstract Component getText();

    /**
     * A deep copy, made by writing to bits and reading back through the typed adapter, so the
     * subtype and its fields carry over.
     */
    public ChallengeAction<?> copy() {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        Adapters.CHALLENGE_ACTION.writeBits(this, buffer);
        buffer.setPosition(0);
        return Adapters.CHALLENGE_ACTION.readBits(buffer).orElseThrow();
    }

    /**
     * The actions with alike ones merged, in order of first appearance.
     */
    public static List<ChallengeAction<?>> merge(List<ChallengeAction<?>> actions) {
        List<ChallengeAction<?>> merged = new ArrayList<>();
        merge(merged, actions);
        return merged;
    }

    /**
     * Adds the actions to the target, merging each into the first alike action already there.
     */
    public static void merge(List<ChallengeAction<?>> target, List<ChallengeAction<?>> additions) {
        for (ChallengeAction<?> addition : additions) {
            boolean absorbed = false;

            for (ChallengeAction<?> existing : target) {
                if (existing.onMerge(addition)) {
                    absorbed = true;
                    break;
                }
            }

            if (!absorbed) {
                target.add(addition);
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        this.config.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.config.readBits(buffer);
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    /**
     * An unpopulated action is written in flat config form, so a config entry reads straight in;
     * a populated one nests the config under "config".
     */
    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        CompoundTag configNbt = this.config.writeNbt().orElseGet(CompoundTag::new);

        if (this.populated) {
            nbt.m_128365_("config", configNbt);
        } else {
            nbt.m_128391_(configNbt);
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.populated = nbt.m_128441_("config");
        this.config.readNbt(this.populated ? nbt.m_128469_("config") : nbt);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        JsonObject configJson = this.config.writeJson().orElseGet(JsonObject::new);

        if (this.populated) {
            json.add("config", configJson);
        } else {
            configJson.entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.populated = json.has("config");
        this.config.readJson(this.populated ? json.getAsJsonObject("config") : json);
    }

    /**
     * Fields shared by every action config: none yet; subclasses add theirs after the super
     * calls.
     */
    public static class Config implements ISerializable<CompoundTag, JsonObject> {
        /** The RGB colour of the action's label; white unless set. */
        public int textColor = 0xFFFFFF;

        @Override
        public void writeBits(BitBuffer buffer) {
            Adapters.INT.writeBits(this.textColor, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            this.textColor = Adapters.INT.readBits(buffer).orElse(0xFFFFFF);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128405_("textColor", this.textColor);
            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.textColor = nbt.m_128425_("textColor", 3) ? nbt.m_128451_("textColor") : 0xFFFFFF;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            json.addProperty("textColor", this.textColor);
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            this.textColor = json.has("textColor") ? json.get("textColor").getAsInt() : 0xFFFFFF;
        }
    }

    /**
     * Picks the action type by the "type" key, as challenge/actions.json and saved rooms name it.
     */
    public static class Adapter extends TypeSupplierAdapter<ChallengeAction<?>> {
        public Adapter() {
            super("type", true);
            this.register("mob_spawn", AddMobsChallengeAction.class, AddMobsChallengeAction::new);
            this.register("tile_reward", TileRewardChallengeAction.class, TileRewardChallengeAction::new);
            this.register("floating_item_reward", FloatingItemRewardChallengeAction.class, FloatingItemRewardChallengeAction::new);
            this.register("forfeit", ForfeitChallengeAction.class, ForfeitChallengeAction::new);
            this.register("double", DoubleChallengeAction.class, DoubleChallengeAction::new);
            this.register("multiply_actions", MultiplyActionsChallengeAction.class, MultiplyActionsChallengeAction::new);
            this.register("add_modifier", AddModifierChallengeAction.class, AddModifierChallengeAction::new);
            this.register("mob_attribute", MobVanillaAttributeChallengeAction.class, MobVanillaAttributeChallengeAction::new);
            this.register("player_attribute", PlayerVanillaAttributeChallengeAction.class, PlayerVanillaAttributeChallengeAction::new);
        }
    }
}

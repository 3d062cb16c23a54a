/*
 * Adds a vault modifier to the current level's vault when the challenge action is activated,
 * optionally limited to a number of ticks. An ID starting with "@" names a pool from which one
 * modifier is drawn at random; any other ID is looked up in the modifier registry. Two actions
 * with the same ID merge into one by combining their durations. The nested config holds the ID and
 * the duration, and reads and writes them as bit buffer, NBT and JSON, with -1 restored whenever
 * the duration is absent.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class AddModifierChallengeAction extends ChallengeAction<AddModifierChallengeAction.Config> {

    /**
     * The empty config leaves the modifier ID null, so the ID must be filled in, for example by a
     * read method, before activation or getText.
     */
    public AddModifierChallengeAction() {
        this(new Config());
    }

    public AddModifierChallengeAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(ChallengeAction<?> cBase) {
        // Only another action of this same type can merge; for anything else no merge is reported.
        if (!(cBase instanceof AddModifierChallengeAction that)) {
            return false;
        }

        // Different IDs never merge, even when both could yield the same modifier. The other
        // action's config is read but not changed.
        if (this.getConfig().modifierId.equals(that.getConfig().modifierId)) {
            // -1 means unlimited duration, which absorbs any finite duration
            if (this.getConfig().time == -1 || that.getConfig().time == -1) {
                this.getConfig().time = -1;
            } else {
                // Finite durations add up, so 200 and 100 ticks give 300.
                this.getConfig().time += that.getConfig().time;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivate(ServerLevel world, ChallengeManager manager, RandomSource random) {
        // Without a vault in this level nothing happens, and the superclass activation is skipped
        // as well.
        Vault vault = ServerVaults.get(world).orElse(null);
        if (vault == null)
            return;

        super.onActivate(world, manager, random);

        // The first character of the ID is dropped in both branches, so the location is parsed
        // from the text after that leading character.
        ResourceLocation modifierLocation = ResourceLocation.m_135820_(this.getConfig().modifierId.substring(1));
        VaultModifier<?> modifier;
        if (this.getConfig().modifierId.startsWith("@")) {
            // Pool IDs draw one modifier using the activation's random source.
            modifier = ModConfigs.VAULT_MODIFIER_POOLS.getRandomModifier(modifierLocation, 0, random);
        } else {
            modifier = VaultModifierRegistry.getOpt(modifierLocation).orElse(null);
        }

        // An empty pool result or an unregistered ID is logged and skipped instead of failing, but
        // the superclass activation has already run by this point.
        if (modifier == null) {
            VaultMod.LOGGER.warn("Failed to find modifier with ID: {}", this.getConfig().modifierId);
            return;
        }

        // One instance is added. The callback sets a tick limit only when a duration is
        // configured, so -1 leaves TICKS_LEFT unset.
        vault.get(Vault.MODIFIERS)
                .addModifier(modifier, 1, true, random, ctx -> {
                    if (this.getConfig().time != -1) {
                        ctx.set(ModifierContext.TICKS_LEFT, this.getConfig().time);
                    }
                });
    }

    @Override
    public Component getText() {
        // Pool IDs show generic text because the actual modifier is only chosen at activation.
        if (this.getConfig().modifierId.startsWith("@")) {
            return new TextComponent("Add Random Modifier");
        }

        // A registered modifier shows its own name; otherwise the text includes the raw ID, which
        // helps spot a bad config.
        return VaultModifierRegistry.getOpt(ResourceLocation.m_135820_(this.getConfig().modifierId.substring(1)))
                .map(VaultModifier::getNameComponent)
                .orElse(new TextComponent("Unknown Modifier: " + this.getConfig().modifierId));
    }

    public static class Config extends ChallengeAction.Config {
        private String modifierId;
        /**
         * Duration in ticks; the default of -1 means no limit.
         */
        private int time = -1;

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.UTF_8.writeBits(this.modifierId, buffer);
            Adapters.INT.asNullable().writeBits(this.time, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // Reads must follow the write order: parent fields, then ID, then duration. A missing
            // ID throws, and a missing duration becomes -1.
            this.modifierId = Adapters.UTF_8.readBits(buffer)
                    .orElseThrow();

            this.time = Adapters.INT.asNullable()
                    .readBits(buffer)
                    .orElse(-1);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt()
                    .map(nbt -> {
                        Adapters.UTF_8.writeNbt(this.modifierId)
                                .ifPresent(tag -> nbt.m_128365_("modifierId", tag));
                        Adapters.INT.asNullable()
                                .writeNbt(this.time)
                                .ifPresent(tag -> nbt.m_128365_("time", tag));
                        return nbt;
                    });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // NBT uses the keys modifierId and time, the same ones the writer uses; the ID is
            // required, and a missing time falls back to -1.
            this.modifierId = Adapters.UTF_8.readNbt(nbt.m_128423_("modifierId"))
                    .orElseThrow();
            this.time = Adapters.INT.asNullable()
                    .readNbt(nbt.m_128423_("time"))
                    .orElse(-1);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson()
                    .map(json -> {
                        Adapters.UTF_8.writeJson(this.modifierId)
                                .ifPresent(tag -> json.add("modifierId", tag));
                        Adapters.INT.asNullable()
                                .writeJson(this.time)
                                .ifPresent(tag -> json.add("time", tag));
                        return json;
                    });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // JSON follows the same rules as NBT: a missing modifierId throws, and a missing time
            // gives -1.
            this.modifierId = Adapters.UTF_8.readJson(json.get("modifierId"))
                    .orElseThrow();
            this.time = Adapters.INT.asNullable()
                    .readJson(json.get("time"))
                    .orElse(-1);
        }
    }
}

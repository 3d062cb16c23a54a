/*
 * Adds one vault modifier to the activating player's current vault. The modifier is looked up
 * directly by registry id, or drawn at random from a modifier pool when the configured id starts
 * with "@". The nested Config holds that id and an optional duration in ticks, with -1 meaning no
 * duration. It round-trips through bit buffers, NBT and JSON. The NBT and JSON forms omit the time
 * key when it is -1 and restore -1 when the key is absent, while the bit form always writes both
 * fields.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class AddModifierPandoraAction extends PandoraAction<AddModifierPandoraAction.Config> {
    public AddModifierPandoraAction() {
        super(new Config());
    }

    public AddModifierPandoraAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> action) {
        return false;
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPosition, RandomSource random) {
        // With no vault for this level, or no player, the method returns before the base
        // activation runs, so nothing happens at all.
        Vault vault = ServerVaults.get(world).orElse(null);
        if (vault == null || player == null) {
            return;
        }

        super.onActivate(world, player, blockPosition, random);

        String rawId = this.getConfig().modifierId;
        // The leading "@" is stripped before parsing, so "@ns:pool" and "ns:pool" parse to the
        // same location; only the branch below tells them apart.
        ResourceLocation modifierId = ResourceLocation.m_135820_(rawId.startsWith("@") ? rawId.substring(1) : rawId);
        VaultModifier<?> modifier;

        if (this.getConfig().modifierId.startsWith("@")) {
            // A pool id draws one modifier at random using this activation's random source.
            modifier = ModConfigs.VAULT_MODIFIER_POOLS.getRandomModifier(modifierId, 0, random);
        } else {
            modifier = VaultModifierRegistry.getOpt(modifierId).orElse(null);
        }

        // An unknown id, or a pool that yields nothing, only logs a warning: the player gets no
        // message and the vault's modifiers are unchanged.
        if (modifier == null) {
            VaultMod.LOGGER.warn("Failed to find modifier with ID: {}", this.getConfig().modifierId);
            return;
        }

        player.m_5661_(modifier.getNameComponentFormatted(1).m_6881_().m_7220_(new TextComponent(" has been added to your vault!")), false);

        // Adds a single instance. The callback sets a remaining-tick count only when a time is
        // configured, so with the default -1 the context's tick count is left as the modifier
        // system sets it.
        vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, random, context -> {
            if (this.getConfig().time != -1) {
                context.set(ModifierContext.TICKS_LEFT, this.getConfig().time);
            }
        });

    }

    public static class Config extends PandoraAction.Config {
        public String modifierId;
        public int time = -1;

        @Override
        public void writeBits(BitBuffer buffer) {
            Adapters.UTF_8.writeBits(this.modifierId, buffer);
            Adapters.INT.writeBits(this.time, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            // Reads must mirror the order in writeBits, id first and then time; an absent value
            // throws.
            this.modifierId = Adapters.UTF_8.readBits(buffer).orElseThrow();
            this.time = Adapters.INT.readBits(buffer).orElseThrow();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.UTF_8.writeNbt(this.modifierId).ifPresent(tag -> nbt.m_128365_("modifierId", tag));
                if (this.time != -1) {
                    Adapters.INT.writeNbt(this.time).ifPresent(tag -> nbt.m_128365_("time", tag));
                }
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // modifierId is required and throws when missing, while time falls back to -1 when its
            // key is absent.
            this.modifierId = Adapters.UTF_8.readNbt(nbt.m_128423_("modifierId")).orElseThrow();
            if (nbt.m_128441_("time")) {
                this.time = Adapters.INT.readNbt(nbt.m_128423_("time")).orElseThrow();
            } else {
                this.time = -1;
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                json.addProperty("modifierId", this.modifierId);
                if (this.time != -1) {
                    json.addProperty("time", this.time);
                }
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // A missing modifierId makes json.get return null, and the getAsString call then
            // fails.
            this.modifierId = json.get("modifierId").getAsString();
            if (json.has("time")) {
                this.time = json.get("time").getAsInt();
            } else {
                this.time = -1;
            }
        }
    }
}

/*
 * A Pandora action that, when activated inside a vault with a player present, works out a modifier
 * from its configured id and expires the newest still-active entry of that modifier in the vault's
 * modifier list, then tells the player. The id either names a registry modifier directly or, with
 * a leading "@", names a pool to draw one at random from. Config carries that raw id and writes
 * and reads it in bit, NBT and JSON form.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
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

public class RemoveModifierPandoraAction extends PandoraAction<RemoveModifierPandoraAction.Config> {

    public RemoveModifierPandoraAction() {
        super(new RemoveModifierPandoraAction.Config());
    }

    public RemoveModifierPandoraAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> other) {
        // Returning false for every other action means this one never combines with another.
        return false;
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPos, RandomSource random) {
        Vault vault = ServerVaults.get(world).orElse(null);
        // Without a vault or a player nothing happens at all, and the base activation is skipped
        // too.
        if (vault == null || player == null) {
            return;
        }

        // The base activation runs before the lookup, so it still happens when the modifier can't
        // be found or no stack is removed.
        super.onActivate(world, player, blockPos, random);

        VaultModifier<?> modifier = this.resolveModifier(random);

        if (modifier == null) {
            VaultMod.LOGGER.warn("Failed to find modifier with ID: {}", this.getConfig().modifierId);
            return;
        }

        // When no matching active entry exists, only a debug line is logged and the player gets no
        // message.
        if (!this.removeModifier(vault.get(Vault.MODIFIERS), modifier)) {
            VaultMod.LOGGER.debug("No active stack of modifier {} found to remove from vault {}", modifier.getId(), vault.get(Vault.ID));
            return;
        }

        player.m_5661_(
            modifier.getNameComponentFormatted(1).m_6881_().m_7220_(new TextComponent(" has been removed from your vault!")),
            false
        );
    }

    /** An id starting with "@" names a modifier pool to draw a random modifier from. */
    @Nullable
    private VaultModifier<?> resolveModifier(RandomSource random) {
        String configuredId = this.getConfig().modifierId;
        // The "@" is stripped before parsing, so "@a:b" and "a:b" both parse to a:b and differ
        // only in the branch taken below.
        ResourceLocation modifierId = ResourceLocation.m_135820_(configuredId.startsWith("@") ? configuredId.substring(1) : configuredId);

        // A null parse result is handled like an unknown modifier and ends in the warning in
        // onActivate.
        if (modifierId == null) {
            return null;
        }

        if (configuredId.startsWith("@")) {
            // A pool draw may give a different modifier on each activation, because it depends on
            // the random source passed in.
            return ModConfigs.VAULT_MODIFIER_POOLS.getRandomModifier(modifierId, 0, random);
        }

        return VaultModifierRegistry.getOpt(modifierId).orElse(null);
    }

    /** Expires the most recent non-expired entry of the given modifier. */
    private boolean removeModifier(Modifiers modifiers, VaultModifier<?> modifier) {
        // The scan runs from the end, so the most recently added entry wins. With entries [A, B,
        // A(expired)] and target A, index 2 is skipped as expired and index 0 is expired. At most
        // one entry is removed per call.
        for (int i = modifiers.getEntries().size() - 1; i >= 0; --i) {
            Modifiers.Entry entry = modifiers.getEntries().get(i);
            // Entries whose modifier is empty never match.
            if (!entry.hasExpired() && entry.getModifier().map(modifier::equals).orElse(false)) {
                modifiers.expire(entry);
                return true;
            }
        }

        return false;
    }

    public static class Config
    extends PandoraAction.Config {
        /**
         * The raw configured string, kept with any leading "@".
         */
        public String modifierId;

        @Override
        public void writeBits(BitBuffer buffer) {
            Adapters.UTF_8.writeBits(this.modifierId, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            // Throws if the buffer yields no string.
            this.modifierId = Adapters.UTF_8.readBits(buffer).orElseThrow();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            // The id is only added when the base class produced a tag; an empty base result stays
            // empty.
            return super.writeNbt().map(nbt -> {
                Adapters.UTF_8.writeNbt(this.modifierId).ifPresent(tag -> nbt.m_128365_("modifierId", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // Throws if the stored "modifierId" can't be read as a string.
            this.modifierId = Adapters.UTF_8.readNbt(nbt.m_128423_("modifierId")).orElseThrow();
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                json.addProperty("modifierId", this.modifierId);
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // A missing "modifierId" key gives null from get, so getAsString throws.
            this.modifierId = json.get("modifierId").getAsString();
        }
    }
}

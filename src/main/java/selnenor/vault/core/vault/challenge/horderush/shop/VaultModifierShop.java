/*
 * A shop entry that, when bought, adds one stack of a configured vault modifier to the vault of
 * the buyer's world and announces it. onPurchase finds the vault and resolves the modifier id
 * through VaultModifierRegistry. If the vault has a modifier set, it adds the modifier, then plays
 * a sound and sends a chat line to each runner of the vault. The id is stored under
 * "vaultModifier" on top of the base config keys.
 */
package selnenor.vault.core.vault.challenge.horderush.shop;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class VaultModifierShop extends ShopItem<VaultModifierShop.Config> {

    public VaultModifierShop() {
        super(new VaultModifierShop.Config());
    }

    @Override
    public ItemStack getDisplayItem() {
        // Shows the constant stack rather than an item for the modifier.
        return ItemStack.f_41583_;
    }

    @Override
    public void onPurchase(RandomSource source, ServerLevel world, Player player) {
        // With no configured id the purchase does nothing at all.
        if (this.getConfig().vaultModifier == null) return;

        // If the world has no vault, the id is not registered, or the vault has no modifier set,
        // nothing is added and no one is told.
        VaultUtils.getVault(world).ifPresent(vault ->
                VaultModifierRegistry.getOpt(this.getConfig().vaultModifier).ifPresent(vaultModifier -> {
                    vault.ifPresent(Vault.MODIFIERS, modifiers -> {
                        // Adds one stack of the modifier, passing true and the purchase's random
                        // source.
                        modifiers.addModifier(vaultModifier, 1, true, source);
                        // Create notification message
                        Component text = new TextComponent("")
                                .m_7220_(player.m_5446_())
                                .m_7220_(new TextComponent(" purchased ")
                                        .m_130940_(ChatFormatting.GRAY))
                                .m_7220_(vaultModifier.getChatDisplayNameComponent(1))
                                .m_7220_(new TextComponent(".")
                                        .m_130940_(ChatFormatting.GRAY));
                        // Every listener with a player present is visited, but only runners get
                        // the sound and the message; the buyer gets them only if the buyer is a
                        // runner. The message reads as the buyer's name, "purchased", the
                        // modifier's name for one stack, and a full stop, with the plain words in
                        // grey.
                        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                            listener.getPlayer().ifPresent(other -> {
                                if (!(listener instanceof Runner))
                                    return;

                                // Played at each runner's own position, so every runner hears it
                                // wherever the buyer stands.
                                world.m_6263_(null, other.m_20185_(), other.m_20186_(), other.m_20189_(),
                                        SoundEvents.f_12210_, SoundSource.PLAYERS, 0.9F, 1.2F);
                                other.m_5661_(text, false);
                            });
                        }
                    });
                })
        );
    }

    public static class Config extends ShopItem.Config {
        private ResourceLocation vaultModifier;

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(t -> {
                Adapters.IDENTIFIER.writeNbt(this.vaultModifier).ifPresent(tag -> t.m_128365_("vaultModifier", tag));
                return t;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // A missing or unreadable id reads as null, which makes onPurchase return at once.
            this.vaultModifier = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("vaultModifier")).orElse(null);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.IDENTIFIER.writeJson(this.vaultModifier).ifPresent(object -> json.add("vaultModifier", object));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.vaultModifier = Adapters.IDENTIFIER.readJson(json.get("vaultModifier")).orElse(null);
        }
    }
}

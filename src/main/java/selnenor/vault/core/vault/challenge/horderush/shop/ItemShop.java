/*
 * A shop entry that sells one configured item stack. The stack lives in ItemConfig, which adds a
 * "stack" entry to the base config's NBT and JSON. The same stack serves both as the display item
 * and as the item handed to the buyer on purchase.
 */
package selnenor.vault.core.vault.challenge.horderush.shop;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.util.EntityHelper;

import java.util.Optional;

import lombok.Setter;
import lombok.experimental.Accessors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemShop extends ShopItem<ItemShop.ItemConfig> {

    public ItemShop() {
        super(new ItemConfig());
    }

    public ItemShop(ItemConfig config) {
        super(config);
    }

    @Override
    public ItemStack getDisplayItem() {
        return this.getConfig().stack;
    }

    public ItemStack getItemStack() {
        return this.getConfig().stack;
    }

    @Override
    public void onPurchase(RandomSource source, ServerLevel world, Player player) {
        // Hands the configured stack to the player through EntityHelper.giveItem.
        EntityHelper.giveItem(player, this.getItemStack());
    }

    /**
     * Lombok makes setStack return this ItemConfig, so it chains with the inherited setters.
     */
    @Setter
    @Accessors(chain = true)
    public static class ItemConfig extends Config {
        private ItemStack stack;

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(t -> {
                // Added into the compound built by the base writeNbt, so id, cost and stack share
                // one tag.
                Adapters.ITEM_STACK.writeNbt(this.stack).ifPresent(tag -> t.m_128365_("stack", tag));
                return t;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // When the adapter yields nothing, the stack falls back to the constant stack rather
            // than null.
            this.stack = Adapters.ITEM_STACK.readNbt(nbt.m_128469_("stack")).orElse(ItemStack.f_41583_);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.ITEM_STACK.writeJson(this.stack).ifPresent(object -> json.add("stack", object));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // Same fallback as for NBT when the JSON stack entry cannot be read.
            this.stack = Adapters.ITEM_STACK.readJson(json.get("stack")).orElse(ItemStack.f_41583_);
        }
    }
}

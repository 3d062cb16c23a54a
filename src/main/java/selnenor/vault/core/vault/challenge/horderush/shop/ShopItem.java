/*
 * Base for shop entries: each pairs a config, holding an id and a cost roll, with a concrete cost
 * rolled once from that roll. Subclasses define what is shown and what a purchase does, and extend
 * Config with their own keys. NBT keeps the rolled cost and the populated flag, so a saved shop
 * keeps its prices. JSON carries only the config, so an entry read from JSON must be populated
 * before its cost is used. ADAPTER picks the subclass from a "type" key.
 */
package selnenor.vault.core.vault.challenge.horderush.shop;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

@Getter
@Setter
public abstract class ShopItem<T extends ShopItem.Config> implements ISerializable<CompoundTag, JsonObject> {
    private T config;
    private int cost;
    private boolean populated;

    public ShopItem(T config) {
        this.config = config;
        this.populated = false;
    }

    public abstract ItemStack getDisplayItem();

    public abstract void onPurchase(RandomSource source, ServerLevel world, Player player);

    /**
     * Rolls the cost from the config's IntRoll only on the first call; later calls keep it, so a
     * roll of 5 to 10 that gave 7 stays 7. Returns true in both branches.
     */
    public boolean populate(RandomSource source) {
        if (!this.populated) {
            this.cost = this.config.getCost().get(source);
            this.populated = true;
            return true;
        }
        return true;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        Adapters.BOOLEAN.writeNbt(this.populated).ifPresent(nbt -> tag.m_128365_("populated", nbt));
        this.config.writeNbt().ifPresent(nbt -> tag.m_128365_("config", nbt));
        Adapters.INT.writeNbt(this.cost).ifPresent(nbt -> tag.m_128365_("cost", nbt));
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Missing entries give populated false and cost 0.
        this.populated = Adapters.BOOLEAN.readNbt(nbt.m_128423_("populated")).orElse(false);
        // A config that already exists, as set by a subclass constructor, is kept so that its own
        // readNbt handles its extra keys; a new base Config is made only when none is set.
        this.config = this.config == null ? (T) new Config() : this.config;
        this.config.readNbt(nbt.m_128469_("config"));
        this.cost = Adapters.INT.readNbt(nbt.m_128423_("cost")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject object = new JsonObject();
        this.config.writeJson().ifPresent(json -> object.add("config", json));
        return Optional.of(object);
    }

    @Override
    public void readJson(JsonObject json) {
        this.config = this.config == null ? (T) new Config() : this.config;
        // The config entry must be present: Gson's get returns null for a missing key, and
        // getAsJsonObject on that null throws.
        this.config.readJson(json.get("config").getAsJsonObject());
        // Cost goes to -1 and populated to false, so a config loaded from JSON gets a fresh roll
        // on the next populate.
        this.cost = -1;
        this.populated = false;
    }

    @Getter
    @ToString
    @EqualsAndHashCode
    public static class Config implements ISerializable<CompoundTag, JsonObject> {
        private ResourceLocation id;
        private IntRoll cost;

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject o = new JsonObject();
            Adapters.IDENTIFIER.writeJson(this.id).ifPresent(object -> o.add("id", object));
            Adapters.INT_ROLL.writeJson(this.cost).ifPresent(object -> o.add("cost", object));
            return Optional.of(o);
        }

        @Override
        public void readJson(JsonObject json) {
            this.id = Adapters.IDENTIFIER.readJson(json.get("id")).orElse(null);
            // A missing cost reads as a constant 0 and a missing id as null.
            this.cost = Adapters.INT_ROLL.readJson(json.get("cost")).orElse(IntRoll.ofConstant(0));
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag tag = new CompoundTag();
            Adapters.IDENTIFIER.writeNbt(this.id).ifPresent(nbt -> tag.m_128365_("id", nbt));
            Adapters.INT_ROLL.writeNbt(this.cost).ifPresent(nbt -> tag.m_128365_("cost", nbt));
            return Optional.of(tag);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.id = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("id")).orElse(null);
            this.cost = Adapters.INT_ROLL.readNbt(nbt.m_128423_("cost")).orElse(IntRoll.ofConstant(0));
        }

        /**
         * The generic return, with an unchecked cast, lets a chained call keep the subclass type,
         * for example an ItemConfig assigned straight from setCost.
         */
        public <T extends Config> T setCost(IntRoll cost) {
            this.cost = cost;
            return (T) this;
        }

        public <T extends Config> T setId(ResourceLocation id) {
            this.id = id;
            return (T) this;
        }
    }

    public static final Adapter ADAPTER = new Adapter();

    /**
     * Selects the subclass by the "type" key: "item" builds an ItemShop and "vault_modifier" a
     * VaultModifierShop.
     */
    public static class Adapter extends TypeSupplierAdapter<ShopItem<?>> {
        public Adapter() {
            super("type", false);
            this.register("item", ItemShop.class, ItemShop::new);
            this.register("vault_modifier", VaultModifierShop.class, VaultModifierShop::new);
        }
    }
}

/*
 * Builds every gear look as a static field. Each nested holder class creates its registry and
 * registers its models when that class loads, so a registry is empty until its holder class has
 * been touched. Armor registers each whole set and then its pieces, and VaultGodCharms fills a
 * god-by-rarity table in a static block. REGISTRIES links registries to items lazily, on the first
 * lookup, and that first lookup also loads every holder it names. Its two public lookups go from a
 * model id to the model and its item, and from an item back to its registry, with armor pieces
 * routed by equipment slot.
 */
package selnenor.vault.init;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.dynamodel.model.armor.ArmorModel;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.dynamodel.model.item.HandHeldModel;
import selnenor.vault.dynamodel.model.item.PlainItemModel;
import selnenor.vault.dynamodel.model.item.shield.ShieldModel;
import selnenor.vault.dynamodel.registry.DynamicModelRegistry;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.model.armor.layers.RoyaleCrownArmorLayers;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * The looks (dynamic models) gear can take, by kind of gear, each kind in a registry of its own,
 * and REGISTRIES, which knows which item every registry's models are for. A model's id is
 * the_vault:gear/KIND/NAME. The armor sets register their pieces in Armor.PIECE_REGISTRY too.
 */
public class ModDynamicModels {
    /**
     * Created when ModDynamicModels loads. The nested holders are separate classes that load on
     * their own, at the latest when items() first reads their registries.
     */
    public static final Registries REGISTRIES = new Registries();

    public static class Armor {
        /**
         * Holds whole armor sets. REGISTRIES does not list this registry, so id lookups through it
         * reach armor only by way of PIECE_REGISTRY.
         */
        public static final DynamicModelRegistry<ArmorModel> MODEL_REGISTRY = new DynamicModelRegistry<>();
        public static final DynamicModelRegistry<ArmorPieceModel> PIECE_REGISTRY = new DynamicModelRegistry<>();

        public static final ArmorModel JARDOON_CHEESE = armor("jardoon_cheese", "Jardoon's Cheese");
        /**
         * usingLayers runs on the value that armor() returns, after the set and its pieces have
         * already been registered.
         */
        public static final ArmorModel ROYALE_CROWN = armor("royale_crown", "Royale Crown").usingLayers(new RoyaleCrownArmorLayers());
        public static final ArmorModel ASCENSION = armor("ascension", "Ascension");

        /**
         * Registers the set under gear/armor/NAME, then walks the four armor slots from head to
         * feet and registers each piece that getPiece yields; a slot with no piece is skipped. The
         * value returned is the one MODEL_REGISTRY.register handed back.
         */
        private static ArmorModel armor(String name, String displayName) {
            ArmorModel model = MODEL_REGISTRY.register(new ArmorModel(VaultMod.id("gear/armor/" + name), displayName));
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                model.getPiece(slot).ifPresent(PIECE_REGISTRY::register);
            }
            return model;
        }
    }

    public static class Swords {
        public static final DynamicModelRegistry<HandHeldModel> REGISTRY = new DynamicModelRegistry<>();

        public static final HandHeldModel ASCENSION_BLADE = REGISTRY.register(new HandHeldModel(VaultMod.id("gear/sword/ascension_blade"), "Ascension Blade"));
    }

    public static class Axes {
        /**
         * This holder has a registry but registers no models, so any lookup against it finds
         * nothing. The same holds for Wands, Focus and Magnets.
         */
        public static final DynamicModelRegistry<HandHeldModel> REGISTRY = new DynamicModelRegistry<>();
    }

    public static class Shields {
        public static final DynamicModelRegistry<ShieldModel> REGISTRY = new DynamicModelRegistry<>();

        public static final ShieldModel ASCENSION_BULWARK = REGISTRY.register(new ShieldModel(VaultMod.id("gear/shield/ascension_bulwark"), "Ascension Bulwark"));
    }

    public static class Wands {
        public static final DynamicModelRegistry<PlainItemModel> REGISTRY = new DynamicModelRegistry<>();
    }

    public static class Focus {
        public static final DynamicModelRegistry<PlainItemModel> REGISTRY = new DynamicModelRegistry<>();
    }

    public static class Magnets {
        public static final DynamicModelRegistry<PlainItemModel> REGISTRY = new DynamicModelRegistry<>();
    }

    public static class VoidStones {
        /**
         * Named REGISTRY_VOID_STONES rather than REGISTRY like the other holders, and Registries
         * refers to it by that name.
         */
        public static final DynamicModelRegistry<PlainItemModel> REGISTRY_VOID_STONES = new DynamicModelRegistry<>();

        public static final PlainItemModel VOIDSTONE_01 = REGISTRY_VOID_STONES.register(
                new PlainItemModel(VaultMod.id("gear/void_stone/voidstone_01"), "Void Stone"));
    }

    /** One charm look per god and rarity: the_vault:gear/charm/GOD_RARITY. */
    public static class VaultGodCharms {
        public static final DynamicModelRegistry<PlainItemModel> REGISTRY = new DynamicModelRegistry<>();
        /**
         * Filled once by the static block below and only read afterwards; the EnumMap iterates
         * gods in declaration order.
         */
        private static final Map<VaultGod, Map<VaultGearRarity, PlainItemModel>> MODELS = new EnumMap<>(VaultGod.class);

        static {
            // Makes one model per god and rarity, so with G gods and R rarities the registry ends
            // up with G × R entries. The display name leaves out the rarity, so every rarity of
            // one god shows the same name.
            for (VaultGod god : VaultGod.values()) {
                Map<VaultGearRarity, PlainItemModel> byRarity = new EnumMap<>(VaultGearRarity.class);
                for (VaultGearRarity rarity : VaultGearRarity.values()) {
                    // The id part joins the god's m_7912_(), an underscore and the rarity's enum
                    // name in lower case.
                    String name = god.m_7912_() + "_" + rarity.name().toLowerCase();
                    byRarity.put(rarity, REGISTRY.register(new PlainItemModel(VaultMod.id("gear/charm/" + name), god.getName() + " Charm")));
                }
                MODELS.put(god, byRarity);
            }
        }

        /**
         * Every god and rarity has an entry, so any non-null pair returns a model. A null god
         * makes the EnumMap return null, and the chained get then throws NullPointerException.
         */
        public static PlainItemModel getModel(VaultGod god, VaultGearRarity rarity) {
            return MODELS.get(god).get(rarity);
        }
    }

    /** Every model registry with the item whose looks it holds. */
    public static class Registries {
        /**
         * Insertion-ordered, so lookups try the registries in the order items() adds them, and the
         * first match wins.
         */
        private final Map<DynamicModelRegistry<?>, Item> items = new LinkedHashMap<>();

        private void add(DynamicModelRegistry<?> registry, Item item) {
            this.items.put(registry, item);
        }

        private Map<DynamicModelRegistry<?>, Item> items() {
            // Filled on the first call rather than in the constructor, so the ModItems fields and
            // the holder classes are read when a lookup happens, not when REGISTRIES is created.
            // After that first call the map is never empty, so the filling runs once.
            if (this.items.isEmpty()) {
                // The armor pieces are keyed to HELMET here, but both lookups below substitute the
                // item that matches the piece's slot.
                this.add(Armor.PIECE_REGISTRY, ModItems.HELMET);
                this.add(Swords.REGISTRY, ModItems.SWORD);
                this.add(Axes.REGISTRY, ModItems.AXE);
                this.add(Shields.REGISTRY, ModItems.SHIELD);
                this.add(Wands.REGISTRY, ModItems.WAND);
                this.add(Focus.REGISTRY, ModItems.FOCUS);
                this.add(Magnets.REGISTRY, ModItems.MAGNET);
                this.add(VoidStones.REGISTRY_VOID_STONES, ModItems.VOID_STONE);
                this.add(VaultGodCharms.REGISTRY, ModItems.VAULT_GOD_CHARM);
            }
            return this.items;
        }

        /**
         * The model with this id and the item it is a look for. An armor piece goes with the
         * armor item of its slot.
         */
        public Optional<Pair<? extends DynamicModel<?>, Item>> getModelAndAssociatedItem(ResourceLocation modelId) {
            for (Map.Entry<DynamicModelRegistry<?>, Item> entry : this.items().entrySet()) {
                Optional<? extends DynamicModel<?>> model = entry.getKey().get(modelId);
                if (model.isPresent()) {
                    // A hit in the piece registry is cast to ArmorPieceModel and mapped by its
                    // slot. For example, a CHEST piece yields CHESTPLATE rather than the HELMET
                    // stored in the map.
                    Item item = entry.getKey() == Armor.PIECE_REGISTRY
                            ? armorItem(((ArmorPieceModel) model.get()).getEquipmentSlot())
                            : entry.getValue();
                    return Optional.of(Pair.of(model.get(), item));
                }
            }
            // Empty when no listed registry has the id, and that includes ids that exist only in
            // Armor.MODEL_REGISTRY.
            return Optional.empty();
        }

        /** The registry whose models are looks for this item. */
        public Optional<DynamicModelRegistry<?>> getAssociatedRegistry(Item item) {
            // All four armor items need this check because only HELMET is a value in the map.
            // Without it, CHESTPLATE, LEGGINGS and BOOTS would find no registry.
            if (item == ModItems.HELMET || item == ModItems.CHESTPLATE || item == ModItems.LEGGINGS || item == ModItems.BOOTS) {
                return Optional.of(Armor.PIECE_REGISTRY);
            }
            // Otherwise returns the first registry whose item is the very same object as the
            // argument, or empty for an item that has no looks.
            return this.items().entrySet().stream().filter(entry -> entry.getValue() == item).map(Map.Entry::getKey).findFirst()
                    .map(registry -> (DynamicModelRegistry<?>) registry);
        }

        /**
         * FEET and every slot not listed above fall through to BOOTS.
         */
        private static Item armorItem(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> ModItems.HELMET;
                case CHEST -> ModItems.CHESTPLATE;
                case LEGS -> ModItems.LEGGINGS;
                default -> ModItems.BOOTS;
            };
        }
    }
}

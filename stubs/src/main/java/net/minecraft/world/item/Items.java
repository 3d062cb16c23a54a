// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.Items (only the items the mod names).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /**
     * Block items like this are plain Items in this stub, whereas the game registers them as
     * BlockItems of their blocks.
     */
    public static final Item f_41830_ = register("granite", new Item(new Item.Properties()));
    public static final Item f_41832_ = register("diorite", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_41838_ = register("andesite", new Item(new Item.Properties()));
    public static final Item f_41839_ = register("dirt", new Item(new Item.Properties()));
    public static final Item f_41842_ = register("cobbled_deepslate", new Item(new Item.Properties()));
    public static final Item f_41863_ = register("cobweb", new Item(new Item.Properties()));
    public static final Item f_41909_ = register("obsidian", new Item(new Item.Properties()));
    public static final Item f_41912_ = register("chest", new Item(new Item.Properties()));
    public static final Item f_41996_ = register("tnt", new Item(new Item.Properties()));
    public static final Item f_41999_ = register("crying_obsidian", new Item(new Item.Properties()));
    public static final Item f_42048_ = register("sand", new Item(new Item.Properties()));
    public static final Item f_42049_ = register("gravel", new Item(new Item.Properties()));
    public static final Item f_42064_ = register("dead_bush", new Item(new Item.Properties()));
    public static final Item f_42127_ = register("amethyst_block", new Item(new Item.Properties()));
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    public static final Item f_42405_ = register("wheat", new Item(new Item.Properties()));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    /**
     * The game's iron pickaxe is a PickaxeItem of the iron tier with 250 uses; here it is a plain
     * Item without durability.
     */
    public static final Item f_42385_ = register("iron_pickaxe", new Item(new Item.Properties()));
    /**
     * In the game this is a BucketItem that leaves an empty bucket behind in crafting.
     */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42660_ = register("white_banner", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42655_ = register("lead", new Item(new Item.Properties()));
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42146_ = register("anvil", new BlockItem(net.minecraft.world.level.block.Blocks.f_50322_, new Item.Properties()));
    public static final Item f_42502_ = register("cake", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42419_ = register("netherite_scrap", new Item(new Item.Properties()));
    /**
     * The game's golden sword is a SwordItem of the gold tier with 32 uses, not a plain Item with
     * 112.
     */
    public static final Item f_42430_ = register("golden_sword", new Item(new Item.Properties().m_41503_(112)));
    public static final Item f_42450_ = register("carrot", new Item(new Item.Properties()));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42455_ = register("apple", new Item(new Item.Properties()));
    public static final Item f_42460_ = register("brick", new Item(new Item.Properties()));
    public static final Item f_42461_ = register("flint", new Item(new Item.Properties()));
    /**
     * The game's golden helmet is armour with 77 uses, and the leather chestplate below has 80,
     * not 112.
     */
    public static final Item f_42476_ = register("golden_helmet", new Item(new Item.Properties().m_41503_(112)));
    public static final Item f_42487_ = register("leather_chestplate", new Item(new Item.Properties().m_41503_(112)));
    public static final Item f_42489_ = register("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item f_42492_ = register("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item f_42497_ = register("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item f_42499_ = register("bone_meal", new Item(new Item.Properties()));
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42518_ = register("slime_ball", new Item(new Item.Properties()));
    public static final Item f_42524_ = register("clock", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42540_ = register("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42585_ = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42656_ = register("name_tag", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("map", new Item(new Item.Properties()));
    public static final Item f_42681_ = register("zombie_head", new Item(new Item.Properties()));
    public static final Item f_42692_ = register("quartz", new Item(new Item.Properties()));
    public static final Item f_42695_ = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42739_ = register("lingering_potion", new Item(new Item.Properties().m_41487_(1)));
    /**
     * A plain Item here, though the game's shield is a ShieldItem; the 336 uses match.
     */
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41503_(336)));
    public static final Item f_42741_ = register("elytra", new Item(new Item.Properties().m_41503_(432).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        ResourceLocation id = new ResourceLocation(name);
        item.setRegistryName(id);
        net.minecraftforge.registries.ForgeRegistries.ITEMS.register(item);
        return item;
    }

    /** Every registered item (these and the mod's). */
    static Iterable<Item> all() {
        return net.minecraftforge.registries.ForgeRegistries.ITEMS;
    }

    /** Looks an item up by its id among the registered items; AIR when unknown. */
    public static Item byName(@Nullable String name) {
        ResourceLocation id = name == null ? null : ResourceLocation.tryParse(name);
        Item item = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        return item == null ? f_41852_ : item;
    }
}

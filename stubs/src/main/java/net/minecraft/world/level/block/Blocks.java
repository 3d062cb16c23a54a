// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.Blocks (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks the mod names; those whose id is known here carry it and are in the block registry. */
public class Blocks {
    public static final Block f_50016_ = named("air", new AirBlock(BlockBehaviour.Properties.m_60939_(Material.f_76296_).m_60910_().m_60993_().m_60996_()));
    /** Stone needs a pickaxe to drop, and drops cobblestone as its loot table (blocks/stone) gives without silk touch. */
    public static final Block f_50069_ = named("stone", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60999_().m_60913_(1.5F, 6.0F)) {
        @Override
        public java.util.List<net.minecraft.world.item.ItemStack> m_7381_(BlockState state, net.minecraft.world.level.storage.loot.LootContext.Builder builder) {
            return java.util.List.of(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_41837_));
        }
    });
    /**
     * Blocks not given their own settings here all share stone-like material and 1.5/6.0 strength,
     * unlike Minecraft, where glass, ice or bedrock differ (bedrock cannot be broken there).
     */
    public static final Block f_50033_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50058_ = named("glass", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_50705_ = named("oak_planks", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_50322_ = named("anvil", new AnvilBlock(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_50075_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_49992_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50752_ = named("bedrock", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_50545_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50504_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50495_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50494_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50272_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50257_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50126_ = named("ice", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_152498_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50627_ = named("cave_air", new AirBlock(BlockBehaviour.Properties.m_60939_(Material.f_76296_).m_60910_().m_60993_().m_60996_()));
    public static final Block f_50618_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50546_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50505_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50493_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50454_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50449_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50440_ = named("grass_block", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_50375_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50354_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50136_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    /**
     * Unlike Minecraft's chest, this is a plain block with no block entity or inventory.
     */
    public static final Block f_50087_ = named("chest", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block f_50077_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_50062_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_49994_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_152551_ = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F));
    public static final Block f_49990_ = named("water", new LiquidBlock(() -> Fluids.f_76193_, BlockBehaviour.Properties.m_60939_(Material.f_76296_).m_60910_().m_60978_(100.0F).m_60993_()));

    public static final Block f_50092_ = named("wheat", new CropBlock(BlockBehaviour.Properties.m_60939_(Material.f_76296_).m_60910_()));

    public static final Block f_50085_ = named("spawner", new SpawnerBlock(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(5.0F, 5.0F)));

    public static final Block f_50216_ = named("oak_trapdoor", new TrapDoorBlock(BlockBehaviour.Properties.m_60939_(Material.f_76275_).m_60913_(3.0F, 3.0F).m_60955_()));

    /** Named by id only: the gate frames that the challenge room animations place hold it. */
    private static final Block RED_CONCRETE = named("red_concrete", new Block(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.8F, 1.8F)));

    /**
     * Only blocks passed here get an id and a registry entry; unlike Minecraft, the rest stay
     * unregistered.
     */
    private static Block named(String name, Block block) {
        block.setRegistryName("minecraft", name);
        ForgeRegistries.BLOCKS.register(block);
        return block;
    }
}

/*
 * Creates and registers the mod's decorative building blocks: for each gem item a full block,
 * stairs, slab and wall, plus plain and tinted glass that also carry a DyeColor, and seven royale
 * stone blocks built from the plain Block, SlabBlock and StairBlock classes. Every block is a
 * static final field built when the class initializes, so all of them exist before either registry
 * handler runs. registerBlocks gives each block a fixed id and adds it to the block registry, and
 * registerBlockItems then wraps each block in a BlockItem that copies that id, so the block pass
 * must run first. getGemLightLevel separately maps a gem item's full registry id to a light value.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultGemBlock;
import selnenor.vault.block.VaultGemSlabBlock;
import selnenor.vault.block.VaultGemStairsBlock;
import selnenor.vault.block.VaultGemWallBlock;
import selnenor.vault.block.glass.VaultGemGlassBlock;
import selnenor.vault.block.glass.VaultGemTintedGlassBlock;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraftforge.event.RegistryEvent;

/**
 * Holds no instance state; every member is static, and the fields are the handles other code uses
 * to reach these blocks after registration. The gem list is repeated in six field groups and again
 * in both registration methods, so a new gem needs a field plus a matching line in registerBlocks
 * and registerBlockItems, or the block ends up without an id or without an item.
 */
public class ModDecorativeBlocks {
    // Gem Blocks

    public static final VaultGemBlock ALEXANDRITE_GEM_BLOCK = new VaultGemBlock(ModItems.ALEXANDRITE_GEM);
    /**
     * Each gem block is built from its gem item alone; what the item is used for is up to
     * VaultGemBlock. The ModItems field is read while this class initializes, and reading it
     * triggers ModItems initialization if that has not started yet, so the block captures whatever
     * the field holds at that moment.
     */
    public static final VaultGemBlock ASHIUM_GEM_BLOCK = new VaultGemBlock(ModItems.ASHIUM_GEM);
    public static final VaultGemBlock BENITOITE_GEM_BLOCK = new VaultGemBlock(ModItems.BENITOITE_GEM);
    public static final VaultGemBlock BLACK_OPAL_GEM_BLOCK = new VaultGemBlock(ModItems.BLACK_OPAL_GEM);
    public static final VaultGemBlock BOMIGNITE_GEM_BLOCK = new VaultGemBlock(ModItems.BOMIGNITE_GEM);
    public static final VaultGemBlock ECHO_GEM_BLOCK = new VaultGemBlock(ModItems.ECHO_GEM);
    public static final VaultGemBlock GORGINITE_GEM_BLOCK = new VaultGemBlock(ModItems.GORGINITE_GEM);
    public static final VaultGemBlock ISKALLIUM_GEM_BLOCK = new VaultGemBlock(ModItems.ISKALLIUM_GEM);
    public static final VaultGemBlock LARIMAR_GEM_BLOCK = new VaultGemBlock(ModItems.LARIMAR_GEM);
    public static final VaultGemBlock PAINITE_GEM_BLOCK = new VaultGemBlock(ModItems.PAINITE_GEM);
    public static final VaultGemBlock PETZANITE_GEM_BLOCK = new VaultGemBlock(ModItems.PETZANITE_GEM);
    /**
     * The pog entries in every group pass ModItems.POG rather than a name with the _GEM suffix
     * used by all other gems here, so a search for POG_GEM in ModItems will not find the item
     * these blocks use.
     */
    public static final VaultGemBlock POG_GEM_BLOCK = new VaultGemBlock(ModItems.POG);
    public static final VaultGemBlock PUFFIUM_GEM_BLOCK = new VaultGemBlock(ModItems.PUFFIUM_GEM);
    public static final VaultGemBlock SPARKLETINE_GEM_BLOCK = new VaultGemBlock(ModItems.SPARKLETINE_GEM);
    public static final VaultGemBlock TUBIUM_GEM_BLOCK = new VaultGemBlock(ModItems.TUBIUM_GEM);
    public static final VaultGemBlock UPALINE_GEM_BLOCK = new VaultGemBlock(ModItems.UPALINE_GEM);
    public static final VaultGemBlock XENIUM_GEM_BLOCK = new VaultGemBlock(ModItems.XENIUM_GEM);

    // Gem stairs

    public static final VaultGemStairsBlock ALEXANDRITE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.ALEXANDRITE_GEM);
    /**
     * Stairs take only the gem item, like the full gem block; unlike the royale stairs further
     * down, no base block state is passed, so these lines do not reference ALEXANDRITE_GEM_BLOCK
     * and the order of the gem groups does not matter for them.
     */
    public static final VaultGemStairsBlock ASHIUM_GEM_STAIRS = new VaultGemStairsBlock(ModItems.ASHIUM_GEM);
    public static final VaultGemStairsBlock BENITOITE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.BENITOITE_GEM);
    public static final VaultGemStairsBlock BLACK_OPAL_GEM_STAIRS = new VaultGemStairsBlock(ModItems.BLACK_OPAL_GEM);
    public static final VaultGemStairsBlock BOMIGNITE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.BOMIGNITE_GEM);
    public static final VaultGemStairsBlock ECHO_GEM_STAIRS = new VaultGemStairsBlock(ModItems.ECHO_GEM);
    public static final VaultGemStairsBlock GORGINITE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.GORGINITE_GEM);
    public static final VaultGemStairsBlock ISKALLIUM_GEM_STAIRS = new VaultGemStairsBlock(ModItems.ISKALLIUM_GEM);
    public static final VaultGemStairsBlock LARIMAR_GEM_STAIRS = new VaultGemStairsBlock(ModItems.LARIMAR_GEM);
    public static final VaultGemStairsBlock PAINITE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.PAINITE_GEM);
    public static final VaultGemStairsBlock PETZANITE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.PETZANITE_GEM);
    public static final VaultGemStairsBlock POG_GEM_STAIRS = new VaultGemStairsBlock(ModItems.POG);
    public static final VaultGemStairsBlock PUFFIUM_GEM_STAIRS = new VaultGemStairsBlock(ModItems.PUFFIUM_GEM);
    public static final VaultGemStairsBlock SPARKLETINE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.SPARKLETINE_GEM);
    public static final VaultGemStairsBlock TUBIUM_GEM_STAIRS = new VaultGemStairsBlock(ModItems.TUBIUM_GEM);
    public static final VaultGemStairsBlock UPALINE_GEM_STAIRS = new VaultGemStairsBlock(ModItems.UPALINE_GEM);
    public static final VaultGemStairsBlock XENIUM_GEM_STAIRS = new VaultGemStairsBlock(ModItems.XENIUM_GEM);

    // Gem slabs

    public static final VaultGemSlabBlock ALEXANDRITE_GEM_SLAB = new VaultGemSlabBlock(ModItems.ALEXANDRITE_GEM);
    /**
     * Slabs use the same one-argument pattern and the same gem order as the other groups, which
     * keeps each group lined up with its registration calls.
     */
    public static final VaultGemSlabBlock ASHIUM_GEM_SLAB = new VaultGemSlabBlock(ModItems.ASHIUM_GEM);
    public static final VaultGemSlabBlock BENITOITE_GEM_SLAB = new VaultGemSlabBlock(ModItems.BENITOITE_GEM);
    public static final VaultGemSlabBlock BLACK_OPAL_GEM_SLAB = new VaultGemSlabBlock(ModItems.BLACK_OPAL_GEM);
    public static final VaultGemSlabBlock BOMIGNITE_GEM_SLAB = new VaultGemSlabBlock(ModItems.BOMIGNITE_GEM);
    public static final VaultGemSlabBlock ECHO_GEM_SLAB = new VaultGemSlabBlock(ModItems.ECHO_GEM);
    public static final VaultGemSlabBlock GORGINITE_GEM_SLAB = new VaultGemSlabBlock(ModItems.GORGINITE_GEM);
    public static final VaultGemSlabBlock ISKALLIUM_GEM_SLAB = new VaultGemSlabBlock(ModItems.ISKALLIUM_GEM);
    public static final VaultGemSlabBlock LARIMAR_GEM_SLAB = new VaultGemSlabBlock(ModItems.LARIMAR_GEM);
    public static final VaultGemSlabBlock PAINITE_GEM_SLAB = new VaultGemSlabBlock(ModItems.PAINITE_GEM);
    public static final VaultGemSlabBlock PETZANITE_GEM_SLAB = new VaultGemSlabBlock(ModItems.PETZANITE_GEM);
    public static final VaultGemSlabBlock POG_GEM_SLAB = new VaultGemSlabBlock(ModItems.POG);
    public static final VaultGemSlabBlock PUFFIUM_GEM_SLAB = new VaultGemSlabBlock(ModItems.PUFFIUM_GEM);
    public static final VaultGemSlabBlock SPARKLETINE_GEM_SLAB = new VaultGemSlabBlock(ModItems.SPARKLETINE_GEM);
    public static final VaultGemSlabBlock TUBIUM_GEM_SLAB = new VaultGemSlabBlock(ModItems.TUBIUM_GEM);
    public static final VaultGemSlabBlock UPALINE_GEM_SLAB = new VaultGemSlabBlock(ModItems.UPALINE_GEM);
    public static final VaultGemSlabBlock XENIUM_GEM_SLAB = new VaultGemSlabBlock(ModItems.XENIUM_GEM);

    // Gem walls

    public static final VaultGemWallBlock ALEXANDRITE_GEM_WALL = new VaultGemWallBlock(ModItems.ALEXANDRITE_GEM);
    /**
     * Walls follow the same pattern; their ids below end in _wall, for example
     * block_gem_ashium_wall for ASHIUM_GEM_WALL.
     */
    public static final VaultGemWallBlock ASHIUM_GEM_WALL = new VaultGemWallBlock(ModItems.ASHIUM_GEM);
    public static final VaultGemWallBlock BENITOITE_GEM_WALL = new VaultGemWallBlock(ModItems.BENITOITE_GEM);
    public static final VaultGemWallBlock BLACK_OPAL_GEM_WALL = new VaultGemWallBlock(ModItems.BLACK_OPAL_GEM);
    public static final VaultGemWallBlock BOMIGNITE_GEM_WALL = new VaultGemWallBlock(ModItems.BOMIGNITE_GEM);
    public static final VaultGemWallBlock ECHO_GEM_WALL = new VaultGemWallBlock(ModItems.ECHO_GEM);
    public static final VaultGemWallBlock GORGINITE_GEM_WALL = new VaultGemWallBlock(ModItems.GORGINITE_GEM);
    public static final VaultGemWallBlock ISKALLIUM_GEM_WALL = new VaultGemWallBlock(ModItems.ISKALLIUM_GEM);
    public static final VaultGemWallBlock LARIMAR_GEM_WALL = new VaultGemWallBlock(ModItems.LARIMAR_GEM);
    public static final VaultGemWallBlock PAINITE_GEM_WALL = new VaultGemWallBlock(ModItems.PAINITE_GEM);
    public static final VaultGemWallBlock PETZANITE_GEM_WALL = new VaultGemWallBlock(ModItems.PETZANITE_GEM);
    public static final VaultGemWallBlock POG_GEM_WALL = new VaultGemWallBlock(ModItems.POG);
    public static final VaultGemWallBlock PUFFIUM_GEM_WALL = new VaultGemWallBlock(ModItems.PUFFIUM_GEM);
    public static final VaultGemWallBlock SPARKLETINE_GEM_WALL = new VaultGemWallBlock(ModItems.SPARKLETINE_GEM);
    public static final VaultGemWallBlock TUBIUM_GEM_WALL = new VaultGemWallBlock(ModItems.TUBIUM_GEM);
    public static final VaultGemWallBlock UPALINE_GEM_WALL = new VaultGemWallBlock(ModItems.UPALINE_GEM);
    public static final VaultGemWallBlock XENIUM_GEM_WALL = new VaultGemWallBlock(ModItems.XENIUM_GEM);

    // Gem Glass
    public static final VaultGemGlassBlock ALEXANDRITE_GEM_GLASS = new VaultGemGlassBlock(ModItems.ALEXANDRITE_GEM, DyeColor.PURPLE);
    /**
     * Glass blocks take a DyeColor as well as the gem. Colours are not unique per gem: CYAN is
     * used by echo and tubium, PURPLE by alexandrite and xenium, WHITE by sparkletine and upaline,
     * and YELLOW by petzanite and pog.
     */
    public static final VaultGemGlassBlock ASHIUM_GEM_GLASS = new VaultGemGlassBlock(ModItems.ASHIUM_GEM, DyeColor.GRAY);
    public static final VaultGemGlassBlock BENITOITE_GEM_GLASS = new VaultGemGlassBlock(ModItems.BENITOITE_GEM, DyeColor.BLUE);
    public static final VaultGemGlassBlock BLACK_OPAL_GEM_GLASS = new VaultGemGlassBlock(ModItems.BLACK_OPAL_GEM, DyeColor.BLACK);
    public static final VaultGemGlassBlock BOMIGNITE_GEM_GLASS = new VaultGemGlassBlock(ModItems.BOMIGNITE_GEM, DyeColor.ORANGE);
    public static final VaultGemGlassBlock ECHO_GEM_GLASS = new VaultGemGlassBlock(ModItems.ECHO_GEM, DyeColor.CYAN);
    public static final VaultGemGlassBlock GORGINITE_GEM_GLASS = new VaultGemGlassBlock(ModItems.GORGINITE_GEM, DyeColor.PINK);
    public static final VaultGemGlassBlock ISKALLIUM_GEM_GLASS = new VaultGemGlassBlock(ModItems.ISKALLIUM_GEM, DyeColor.LIME);
    public static final VaultGemGlassBlock LARIMAR_GEM_GLASS = new VaultGemGlassBlock(ModItems.LARIMAR_GEM, DyeColor.LIGHT_BLUE);
    public static final VaultGemGlassBlock PAINITE_GEM_GLASS = new VaultGemGlassBlock(ModItems.PAINITE_GEM, DyeColor.RED);
    public static final VaultGemGlassBlock PETZANITE_GEM_GLASS = new VaultGemGlassBlock(ModItems.PETZANITE_GEM, DyeColor.YELLOW);
    public static final VaultGemGlassBlock POG_GEM_GLASS = new VaultGemGlassBlock(ModItems.POG, DyeColor.YELLOW);
    /**
     * The plain and tinted glass groups list sixteen gems; puffium, which comes between pog and
     * sparkletine in the other four groups, has no glass or tinted glass field and none is
     * registered in either method.
     */
    public static final VaultGemGlassBlock SPARKLETINE_GEM_GLASS = new VaultGemGlassBlock(ModItems.SPARKLETINE_GEM, DyeColor.WHITE);
    public static final VaultGemGlassBlock TUBIUM_GEM_GLASS = new VaultGemGlassBlock(ModItems.TUBIUM_GEM, DyeColor.CYAN);
    public static final VaultGemGlassBlock UPALINE_GEM_GLASS = new VaultGemGlassBlock(ModItems.UPALINE_GEM, DyeColor.WHITE);
    public static final VaultGemGlassBlock XENIUM_GEM_GLASS = new VaultGemGlassBlock(ModItems.XENIUM_GEM, DyeColor.PURPLE);

    // Gem Tinted Glass
    public static final VaultGemTintedGlassBlock ALEXANDRITE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.ALEXANDRITE_GEM, DyeColor.PURPLE);
    /**
     * Each tinted glass entry repeats the gem and DyeColor of the plain glass entry with the
     * matching name, so keeping a pair consistent means editing both lines.
     */
    public static final VaultGemTintedGlassBlock ASHIUM_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.ASHIUM_GEM, DyeColor.GRAY);
    public static final VaultGemTintedGlassBlock BENITOITE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.BENITOITE_GEM, DyeColor.BLUE);
    public static final VaultGemTintedGlassBlock BLACK_OPAL_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.BLACK_OPAL_GEM, DyeColor.BLACK);
    public static final VaultGemTintedGlassBlock BOMIGNITE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.BOMIGNITE_GEM, DyeColor.ORANGE);
    public static final VaultGemTintedGlassBlock ECHO_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.ECHO_GEM, DyeColor.CYAN);
    public static final VaultGemTintedGlassBlock GORGINITE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.GORGINITE_GEM, DyeColor.PINK);
    public static final VaultGemTintedGlassBlock ISKALLIUM_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.ISKALLIUM_GEM, DyeColor.LIME);
    public static final VaultGemTintedGlassBlock LARIMAR_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.LARIMAR_GEM, DyeColor.LIGHT_BLUE);
    public static final VaultGemTintedGlassBlock PAINITE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.PAINITE_GEM, DyeColor.RED);
    public static final VaultGemTintedGlassBlock PETZANITE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.PETZANITE_GEM, DyeColor.YELLOW);
    public static final VaultGemTintedGlassBlock POG_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.POG, DyeColor.YELLOW);
    public static final VaultGemTintedGlassBlock SPARKLETINE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.SPARKLETINE_GEM, DyeColor.WHITE);
    public static final VaultGemTintedGlassBlock TUBIUM_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.TUBIUM_GEM, DyeColor.CYAN);
    public static final VaultGemTintedGlassBlock UPALINE_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.UPALINE_GEM, DyeColor.WHITE);
    public static final VaultGemTintedGlassBlock XENIUM_GEM_GLASS_TINTED = new VaultGemTintedGlassBlock(ModItems.XENIUM_GEM, DyeColor.PURPLE);

    // Royale Stone Blocks

    public static final Block POLISHED_ROYALE_STONE = new Block(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());
    /**
     * All seven royale stone blocks use the same chain: m_60944_ with Material.f_76278_ and
     * MaterialColor.f_76366_, then m_60913_ with 1.5F and 6.0F, then m_60999_. The chain is
     * written out again on each line rather than held in a shared variable, so changing it means
     * editing all seven lines.
     */
    public static final Block ROYALE_STONE_BRICKS = new Block(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());
    /**
     * The royale slabs are plain SlabBlock instances that take only properties, so they keep no
     * reference to a full block; only the stairs below refer back to a base block.
     */
    public static final Block POLISHED_ROYALE_STONE_SLAB = new SlabBlock(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());
    public static final Block ROYALE_STONE_BRICKS_SLAB = new SlabBlock(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());
    /**
     * POLISHED_ROYALE_STONE::m_49966_ is a bound method reference, and Java evaluates its receiver
     * when this line runs: if the field were still null, a NullPointerException would be thrown
     * during class initialization. Static fields initialize top to bottom, so the base block must
     * stay declared above its stairs. m_49966_ itself is only invoked later, whenever StairBlock
     * calls the supplier.
     */
    public static final Block POLISHED_ROYALE_STONE_STAIRS = new StairBlock(POLISHED_ROYALE_STONE::m_49966_,BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());
    /**
     * The same ordering rule applies here: ROYALE_STONE_BRICKS is declared above, so it is already
     * set when this stairs block captures it.
     */
    public static final Block ROYALE_STONE_BRICKS_STAIRS = new StairBlock(ROYALE_STONE_BRICKS::m_49966_,BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());
    /**
     * A plain Block with the same royale properties; unlike the polished stone and the bricks, it
     * has no slab or stairs built from it.
     */
    public static final Block POLISHED_ROYALE_CHISELED_VAULT_STONE = new Block(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_).m_60913_(1.5F, 6.0F).m_60999_());

    /**
     * Wraps every decorative block in a BlockItem and adds it to the item registry of the event
     * passed in. Each item takes its id from its block, so this must run after registerBlocks has
     * named the blocks. The calls mirror the field groups one for one, 107 calls here and 107 in
     * registerBlocks, so every registered block gets exactly one item.
     */
    public static void registerBlockItems(RegistryEvent.Register<Item> event) {
        // Gem Blocks
        registerBlockItem(event, ModDecorativeBlocks.ALEXANDRITE_GEM_BLOCK);
        // Calls follow the field declaration order; because ids come from the blocks, reordering
        // these calls changes no item id.
        registerBlockItem(event, ModDecorativeBlocks.ASHIUM_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.BENITOITE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.BLACK_OPAL_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.BOMIGNITE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.ECHO_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.GORGINITE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.ISKALLIUM_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.LARIMAR_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.PAINITE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.PETZANITE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.POG_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.PUFFIUM_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.SPARKLETINE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.TUBIUM_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.UPALINE_GEM_BLOCK);
        registerBlockItem(event, ModDecorativeBlocks.XENIUM_GEM_BLOCK);

        // Gem Stairs
        registerBlockItem(event, ModDecorativeBlocks.ALEXANDRITE_GEM_STAIRS);
        // Stair items use the same helper as full blocks, so they get the same item group and
        // default properties.
        registerBlockItem(event, ModDecorativeBlocks.ASHIUM_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.BENITOITE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.BLACK_OPAL_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.BOMIGNITE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.ECHO_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.GORGINITE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.ISKALLIUM_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.LARIMAR_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.PAINITE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.PETZANITE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.POG_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.PUFFIUM_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.SPARKLETINE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.TUBIUM_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.UPALINE_GEM_STAIRS);
        registerBlockItem(event, ModDecorativeBlocks.XENIUM_GEM_STAIRS);

        // Gem Slabs
        registerBlockItem(event, ModDecorativeBlocks.ALEXANDRITE_GEM_SLAB);
        // Slab items are plain BlockItems as well; this method creates no slab-specific item type.
        registerBlockItem(event, ModDecorativeBlocks.ASHIUM_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.BENITOITE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.BLACK_OPAL_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.BOMIGNITE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.ECHO_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.GORGINITE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.ISKALLIUM_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.LARIMAR_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.PAINITE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.PETZANITE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.POG_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.PUFFIUM_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.SPARKLETINE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.TUBIUM_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.UPALINE_GEM_SLAB);
        registerBlockItem(event, ModDecorativeBlocks.XENIUM_GEM_SLAB);

        // Gem Walls
        registerBlockItem(event, ModDecorativeBlocks.ALEXANDRITE_GEM_WALL);
        // Wall items follow the same gem order, ending with xenium as in every group.
        registerBlockItem(event, ModDecorativeBlocks.ASHIUM_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.BENITOITE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.BLACK_OPAL_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.BOMIGNITE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.ECHO_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.GORGINITE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.ISKALLIUM_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.LARIMAR_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.PAINITE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.PETZANITE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.POG_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.PUFFIUM_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.SPARKLETINE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.TUBIUM_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.UPALINE_GEM_WALL);
        registerBlockItem(event, ModDecorativeBlocks.XENIUM_GEM_WALL);

        // Gem Glass
        registerBlockItem(event, ModDecorativeBlocks.ALEXANDRITE_GEM_GLASS);
        // Glass items cover the same sixteen gems as the glass fields, so puffium has no call
        // here.
        registerBlockItem(event, ModDecorativeBlocks.ASHIUM_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.BENITOITE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.BLACK_OPAL_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.BOMIGNITE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.ECHO_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.GORGINITE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.ISKALLIUM_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.LARIMAR_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.PAINITE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.PETZANITE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.POG_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.SPARKLETINE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.TUBIUM_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.UPALINE_GEM_GLASS);
        registerBlockItem(event, ModDecorativeBlocks.XENIUM_GEM_GLASS);

        // Gem Tinted Glass
        registerBlockItem(event, ModDecorativeBlocks.ALEXANDRITE_GEM_GLASS_TINTED);
        // Tinted glass items mirror the plain glass list entry for entry.
        registerBlockItem(event, ModDecorativeBlocks.ASHIUM_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.BENITOITE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.BLACK_OPAL_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.BOMIGNITE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.ECHO_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.GORGINITE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.ISKALLIUM_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.LARIMAR_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.PAINITE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.PETZANITE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.POG_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.SPARKLETINE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.TUBIUM_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.UPALINE_GEM_GLASS_TINTED);
        registerBlockItem(event, ModDecorativeBlocks.XENIUM_GEM_GLASS_TINTED);

        // Royale Stone Blocks

        registerBlockItem(event, POLISHED_ROYALE_STONE);
        // The royale blocks are named by bare field names rather than through
        // ModDecorativeBlocks., which refers to the same static fields inside this class.
        registerBlockItem(event, ROYALE_STONE_BRICKS);
        registerBlockItem(event, POLISHED_ROYALE_STONE_SLAB);
        registerBlockItem(event, ROYALE_STONE_BRICKS_SLAB);
        registerBlockItem(event, POLISHED_ROYALE_STONE_STAIRS);
        registerBlockItem(event, ROYALE_STONE_BRICKS_STAIRS);
        registerBlockItem(event, POLISHED_ROYALE_CHISELED_VAULT_STONE);
    }

    /**
     * Gives each decorative block a fixed id built by VaultMod.id and adds it to the block
     * registry of the event passed in. These ids are what registerBlockItems later copies onto the
     * items, so renaming an id here also renames the matching item.
     */
    public static void registerBlocks(RegistryEvent.Register<Block> event) {
        // Gem Blocks
        registerBlock(event, ModDecorativeBlocks.ALEXANDRITE_GEM_BLOCK, VaultMod.id("block_gem_alexandrite"));
        // Gem block ids follow block_gem_<gem>, and the stairs, slab and wall groups add _stairs,
        // _slab or _wall to that; for example BLACK_OPAL_GEM_WALL is registered as
        // block_gem_black_opal_wall.
        registerBlock(event, ModDecorativeBlocks.ASHIUM_GEM_BLOCK, VaultMod.id("block_gem_ashium"));
        registerBlock(event, ModDecorativeBlocks.BENITOITE_GEM_BLOCK, VaultMod.id("block_gem_benitoite"));
        registerBlock(event, ModDecorativeBlocks.BLACK_OPAL_GEM_BLOCK, VaultMod.id("block_gem_black_opal"));
        registerBlock(event, ModDecorativeBlocks.BOMIGNITE_GEM_BLOCK, VaultMod.id("block_gem_bomignite"));
        registerBlock(event, ModDecorativeBlocks.ECHO_GEM_BLOCK, VaultMod.id("block_gem_echo"));
        registerBlock(event, ModDecorativeBlocks.GORGINITE_GEM_BLOCK, VaultMod.id("block_gem_gorginite"));
        registerBlock(event, ModDecorativeBlocks.ISKALLIUM_GEM_BLOCK, VaultMod.id("block_gem_iskallium"));
        registerBlock(event, ModDecorativeBlocks.LARIMAR_GEM_BLOCK, VaultMod.id("block_gem_larimar"));
        registerBlock(event, ModDecorativeBlocks.PAINITE_GEM_BLOCK, VaultMod.id("block_gem_painite"));
        registerBlock(event, ModDecorativeBlocks.PETZANITE_GEM_BLOCK, VaultMod.id("block_gem_petzanite"));
        // The pog block id uses pog to match the other gems' pattern, even though its item field
        // is ModItems.POG.
        registerBlock(event, ModDecorativeBlocks.POG_GEM_BLOCK, VaultMod.id("block_gem_pog"));
        registerBlock(event, ModDecorativeBlocks.PUFFIUM_GEM_BLOCK, VaultMod.id("block_gem_puffium"));
        registerBlock(event, ModDecorativeBlocks.SPARKLETINE_GEM_BLOCK, VaultMod.id("block_gem_sparkletine"));
        registerBlock(event, ModDecorativeBlocks.TUBIUM_GEM_BLOCK, VaultMod.id("block_gem_tubium"));
        registerBlock(event, ModDecorativeBlocks.UPALINE_GEM_BLOCK, VaultMod.id("block_gem_upaline"));
        registerBlock(event, ModDecorativeBlocks.XENIUM_GEM_BLOCK, VaultMod.id("block_gem_xenium"));

        // Gem Stairs
        registerBlock(event, ModDecorativeBlocks.ALEXANDRITE_GEM_STAIRS, VaultMod.id("block_gem_alexandrite_stairs"));
        // Stair ids add _stairs to the full block id, e.g. block_gem_tubium_stairs for
        // TUBIUM_GEM_STAIRS.
        registerBlock(event, ModDecorativeBlocks.ASHIUM_GEM_STAIRS, VaultMod.id("block_gem_ashium_stairs"));
        registerBlock(event, ModDecorativeBlocks.BENITOITE_GEM_STAIRS, VaultMod.id("block_gem_benitoite_stairs"));
        registerBlock(event, ModDecorativeBlocks.BLACK_OPAL_GEM_STAIRS, VaultMod.id("block_gem_black_opal_stairs"));
        registerBlock(event, ModDecorativeBlocks.BOMIGNITE_GEM_STAIRS, VaultMod.id("block_gem_bomignite_stairs"));
        registerBlock(event, ModDecorativeBlocks.ECHO_GEM_STAIRS, VaultMod.id("block_gem_echo_stairs"));
        registerBlock(event, ModDecorativeBlocks.GORGINITE_GEM_STAIRS, VaultMod.id("block_gem_gorginite_stairs"));
        registerBlock(event, ModDecorativeBlocks.ISKALLIUM_GEM_STAIRS, VaultMod.id("block_gem_iskallium_stairs"));
        registerBlock(event, ModDecorativeBlocks.LARIMAR_GEM_STAIRS, VaultMod.id("block_gem_larimar_stairs"));
        registerBlock(event, ModDecorativeBlocks.PAINITE_GEM_STAIRS, VaultMod.id("block_gem_painite_stairs"));
        registerBlock(event, ModDecorativeBlocks.PETZANITE_GEM_STAIRS, VaultMod.id("block_gem_petzanite_stairs"));
        registerBlock(event, ModDecorativeBlocks.POG_GEM_STAIRS, VaultMod.id("block_gem_pog_stairs"));
        registerBlock(event, ModDecorativeBlocks.PUFFIUM_GEM_STAIRS, VaultMod.id("block_gem_puffium_stairs"));
        registerBlock(event, ModDecorativeBlocks.SPARKLETINE_GEM_STAIRS, VaultMod.id("block_gem_sparkletine_stairs"));
        registerBlock(event, ModDecorativeBlocks.TUBIUM_GEM_STAIRS, VaultMod.id("block_gem_tubium_stairs"));
        registerBlock(event, ModDecorativeBlocks.UPALINE_GEM_STAIRS, VaultMod.id("block_gem_upaline_stairs"));
        registerBlock(event, ModDecorativeBlocks.XENIUM_GEM_STAIRS, VaultMod.id("block_gem_xenium_stairs"));

        // Gem Slabs
        registerBlock(event, ModDecorativeBlocks.ALEXANDRITE_GEM_SLAB, VaultMod.id("block_gem_alexandrite_slab"));
        // Slab ids add _slab in the same way, e.g. block_gem_larimar_slab.
        registerBlock(event, ModDecorativeBlocks.ASHIUM_GEM_SLAB, VaultMod.id("block_gem_ashium_slab"));
        registerBlock(event, ModDecorativeBlocks.BENITOITE_GEM_SLAB, VaultMod.id("block_gem_benitoite_slab"));
        registerBlock(event, ModDecorativeBlocks.BLACK_OPAL_GEM_SLAB, VaultMod.id("block_gem_black_opal_slab"));
        registerBlock(event, ModDecorativeBlocks.BOMIGNITE_GEM_SLAB, VaultMod.id("block_gem_bomignite_slab"));
        registerBlock(event, ModDecorativeBlocks.ECHO_GEM_SLAB, VaultMod.id("block_gem_echo_slab"));
        registerBlock(event, ModDecorativeBlocks.GORGINITE_GEM_SLAB, VaultMod.id("block_gem_gorginite_slab"));
        registerBlock(event, ModDecorativeBlocks.ISKALLIUM_GEM_SLAB, VaultMod.id("block_gem_iskallium_slab"));
        registerBlock(event, ModDecorativeBlocks.LARIMAR_GEM_SLAB, VaultMod.id("block_gem_larimar_slab"));
        registerBlock(event, ModDecorativeBlocks.PAINITE_GEM_SLAB, VaultMod.id("block_gem_painite_slab"));
        registerBlock(event, ModDecorativeBlocks.PETZANITE_GEM_SLAB, VaultMod.id("block_gem_petzanite_slab"));
        registerBlock(event, ModDecorativeBlocks.POG_GEM_SLAB, VaultMod.id("block_gem_pog_slab"));
        registerBlock(event, ModDecorativeBlocks.PUFFIUM_GEM_SLAB, VaultMod.id("block_gem_puffium_slab"));
        registerBlock(event, ModDecorativeBlocks.SPARKLETINE_GEM_SLAB, VaultMod.id("block_gem_sparkletine_slab"));
        registerBlock(event, ModDecorativeBlocks.TUBIUM_GEM_SLAB, VaultMod.id("block_gem_tubium_slab"));
        registerBlock(event, ModDecorativeBlocks.UPALINE_GEM_SLAB, VaultMod.id("block_gem_upaline_slab"));
        registerBlock(event, ModDecorativeBlocks.XENIUM_GEM_SLAB, VaultMod.id("block_gem_xenium_slab"));

        // Gem Walls
        registerBlock(event, ModDecorativeBlocks.ALEXANDRITE_GEM_WALL, VaultMod.id("block_gem_alexandrite_wall"));
        // Wall ids add _wall, e.g. block_gem_xenium_wall for XENIUM_GEM_WALL.
        registerBlock(event, ModDecorativeBlocks.ASHIUM_GEM_WALL, VaultMod.id("block_gem_ashium_wall"));
        registerBlock(event, ModDecorativeBlocks.BENITOITE_GEM_WALL, VaultMod.id("block_gem_benitoite_wall"));
        registerBlock(event, ModDecorativeBlocks.BLACK_OPAL_GEM_WALL, VaultMod.id("block_gem_black_opal_wall"));
        registerBlock(event, ModDecorativeBlocks.BOMIGNITE_GEM_WALL, VaultMod.id("block_gem_bomignite_wall"));
        registerBlock(event, ModDecorativeBlocks.ECHO_GEM_WALL, VaultMod.id("block_gem_echo_wall"));
        registerBlock(event, ModDecorativeBlocks.GORGINITE_GEM_WALL, VaultMod.id("block_gem_gorginite_wall"));
        registerBlock(event, ModDecorativeBlocks.ISKALLIUM_GEM_WALL, VaultMod.id("block_gem_iskallium_wall"));
        registerBlock(event, ModDecorativeBlocks.LARIMAR_GEM_WALL, VaultMod.id("block_gem_larimar_wall"));
        registerBlock(event, ModDecorativeBlocks.PAINITE_GEM_WALL, VaultMod.id("block_gem_painite_wall"));
        registerBlock(event, ModDecorativeBlocks.PETZANITE_GEM_WALL, VaultMod.id("block_gem_petzanite_wall"));
        registerBlock(event, ModDecorativeBlocks.POG_GEM_WALL, VaultMod.id("block_gem_pog_wall"));
        registerBlock(event, ModDecorativeBlocks.PUFFIUM_GEM_WALL, VaultMod.id("block_gem_puffium_wall"));
        registerBlock(event, ModDecorativeBlocks.SPARKLETINE_GEM_WALL, VaultMod.id("block_gem_sparkletine_wall"));
        registerBlock(event, ModDecorativeBlocks.TUBIUM_GEM_WALL, VaultMod.id("block_gem_tubium_wall"));
        registerBlock(event, ModDecorativeBlocks.UPALINE_GEM_WALL, VaultMod.id("block_gem_upaline_wall"));
        registerBlock(event, ModDecorativeBlocks.XENIUM_GEM_WALL, VaultMod.id("block_gem_xenium_wall"));

        // Gem Glass
        registerBlock(event, ModDecorativeBlocks.ALEXANDRITE_GEM_GLASS, VaultMod.id("gem_glass_alexandrite"));
        // Glass ids use a different prefix, gem_glass_<gem>, without the block_ prefix of the
        // other gem groups; for example BLACK_OPAL_GEM_GLASS becomes gem_glass_black_opal.
        registerBlock(event, ModDecorativeBlocks.ASHIUM_GEM_GLASS, VaultMod.id("gem_glass_ashium"));
        registerBlock(event, ModDecorativeBlocks.BENITOITE_GEM_GLASS, VaultMod.id("gem_glass_benitoite"));
        registerBlock(event, ModDecorativeBlocks.BLACK_OPAL_GEM_GLASS, VaultMod.id("gem_glass_black_opal"));
        registerBlock(event, ModDecorativeBlocks.BOMIGNITE_GEM_GLASS, VaultMod.id("gem_glass_bomignite"));
        registerBlock(event, ModDecorativeBlocks.ECHO_GEM_GLASS, VaultMod.id("gem_glass_echo"));
        registerBlock(event, ModDecorativeBlocks.GORGINITE_GEM_GLASS, VaultMod.id("gem_glass_gorginite"));
        registerBlock(event, ModDecorativeBlocks.ISKALLIUM_GEM_GLASS, VaultMod.id("gem_glass_iskallium"));
        registerBlock(event, ModDecorativeBlocks.LARIMAR_GEM_GLASS, VaultMod.id("gem_glass_larimar"));
        registerBlock(event, ModDecorativeBlocks.PAINITE_GEM_GLASS, VaultMod.id("gem_glass_painite"));
        registerBlock(event, ModDecorativeBlocks.PETZANITE_GEM_GLASS, VaultMod.id("gem_glass_petzanite"));
        registerBlock(event, ModDecorativeBlocks.POG_GEM_GLASS, VaultMod.id("gem_glass_pog"));
        registerBlock(event, ModDecorativeBlocks.SPARKLETINE_GEM_GLASS, VaultMod.id("gem_glass_sparkletine"));
        registerBlock(event, ModDecorativeBlocks.TUBIUM_GEM_GLASS, VaultMod.id("gem_glass_tubium"));
        registerBlock(event, ModDecorativeBlocks.UPALINE_GEM_GLASS, VaultMod.id("gem_glass_upaline"));
        registerBlock(event, ModDecorativeBlocks.XENIUM_GEM_GLASS, VaultMod.id("gem_glass_xenium"));

        // Gem Tinted Glass
        registerBlock(event, ModDecorativeBlocks.ALEXANDRITE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_alexandrite_tinted"));
        // Tinted glass ids add _tinted to the glass id, so XENIUM_GEM_GLASS_TINTED becomes
        // gem_glass_xenium_tinted.
        registerBlock(event, ModDecorativeBlocks.ASHIUM_GEM_GLASS_TINTED, VaultMod.id("gem_glass_ashium_tinted"));
        registerBlock(event, ModDecorativeBlocks.BENITOITE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_benitoite_tinted"));
        registerBlock(event, ModDecorativeBlocks.BLACK_OPAL_GEM_GLASS_TINTED, VaultMod.id("gem_glass_black_opal_tinted"));
        registerBlock(event, ModDecorativeBlocks.BOMIGNITE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_bomignite_tinted"));
        registerBlock(event, ModDecorativeBlocks.ECHO_GEM_GLASS_TINTED, VaultMod.id("gem_glass_echo_tinted"));
        registerBlock(event, ModDecorativeBlocks.GORGINITE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_gorginite_tinted"));
        registerBlock(event, ModDecorativeBlocks.ISKALLIUM_GEM_GLASS_TINTED, VaultMod.id("gem_glass_iskallium_tinted"));
        registerBlock(event, ModDecorativeBlocks.LARIMAR_GEM_GLASS_TINTED, VaultMod.id("gem_glass_larimar_tinted"));
        registerBlock(event, ModDecorativeBlocks.PAINITE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_painite_tinted"));
        registerBlock(event, ModDecorativeBlocks.PETZANITE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_petzanite_tinted"));
        registerBlock(event, ModDecorativeBlocks.POG_GEM_GLASS_TINTED, VaultMod.id("gem_glass_pog_tinted"));
        registerBlock(event, ModDecorativeBlocks.SPARKLETINE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_sparkletine_tinted"));
        registerBlock(event, ModDecorativeBlocks.TUBIUM_GEM_GLASS_TINTED, VaultMod.id("gem_glass_tubium_tinted"));
        registerBlock(event, ModDecorativeBlocks.UPALINE_GEM_GLASS_TINTED, VaultMod.id("gem_glass_upaline_tinted"));
        registerBlock(event, ModDecorativeBlocks.XENIUM_GEM_GLASS_TINTED, VaultMod.id("gem_glass_xenium_tinted"));

        // Royale Stone Blocks

        registerBlock(event, POLISHED_ROYALE_STONE, VaultMod.id("polished_royale_vault_stone"));
        // The brick ids match their field names in lower case, while the polished royale ids
        // include vault: POLISHED_ROYALE_STONE is registered as polished_royale_vault_stone, and
        // its slab and stairs add _slab and _stairs to that id.
        registerBlock(event, ROYALE_STONE_BRICKS, VaultMod.id("royale_stone_bricks"));
        registerBlock(event, POLISHED_ROYALE_STONE_SLAB, VaultMod.id("polished_royale_vault_stone_slab"));
        registerBlock(event, ROYALE_STONE_BRICKS_SLAB, VaultMod.id("royale_stone_bricks_slab"));
        registerBlock(event, POLISHED_ROYALE_STONE_STAIRS, VaultMod.id("polished_royale_vault_stone_stairs"));
        registerBlock(event, ROYALE_STONE_BRICKS_STAIRS, VaultMod.id("royale_stone_bricks_stairs"));
        registerBlock(event, POLISHED_ROYALE_CHISELED_VAULT_STONE, VaultMod.id("polished_royale_chiseled_vault_stone"));
    }

    /**
     * Names a block and registers it in one step; the same block object is the one stored in the
     * registry, so the static field and the registry entry are the same instance.
     */
    private static void registerBlock(RegistryEvent.Register<Block> event, Block block, ResourceLocation id) {
        // setRegistryName returns the entry it was called on, so the registry receives the block
        // with its name already set, and the name is in place before registerBlockItem reads it.
        event.getRegistry().register(block.setRegistryName(id));
    }

    /**
     * Creates one BlockItem per call, so each block passed in gets its own new item object,
     * registered under the block's id.
     */
    private static void registerBlockItem(RegistryEvent.Register<Item> event, Block block) {
        // Every item here gets a fresh Item.Properties with ModItems.VAULT_DECOR_GROUP passed to
        // m_41491_; nothing else is set, so all other properties keep the Item.Properties
        // defaults.
        BlockItem blockItem = new BlockItem(block, new Item.Properties().m_41491_(ModItems.VAULT_DECOR_GROUP));
        // Copies the block's id onto the item, so the item id equals the block id; for example the
        // item for ECHO_GEM_SLAB takes the name set from block_gem_echo_slab. This is the step
        // that needs registerBlocks to have run first.
        blockItem.setRegistryName(block.getRegistryName());
        // Registers the item after its name is set, in the same order as the calls in
        // registerBlockItems.
        event.getRegistry().register(blockItem);
    }

    // Light level for the given gem item, 0 for gems not listed
    public static int getGemLightLevel(Item gem) {
        // Matches on the string form of the item's full registry name, namespace included, so only
        // ids under the_vault can match; an item with path gem_pog in another namespace falls to
        // default and yields 0. Each arm of the switch expression yields its value directly, with
        // no fall-through.
        return switch (gem.getRegistryName().toString()) {
            // The pog gem yields 12, the highest value in this switch.
            case "the_vault:gem_pog" -> 12;
            // The echo gem yields 10.
            case "the_vault:gem_echo" -> 10;
            // One case label lists five ids that share the value 8: black opal, alexandrite,
            // benitoite, painite and larimar. For example, an item named the_vault:gem_larimar
            // matches here and returns 8.
            case "the_vault:gem_black_opal", "the_vault:gem_alexandrite", "the_vault:gem_benitoite",
                 "the_vault:gem_painite", "the_vault:gem_larimar" -> 8;
            // Any other id returns 0, including gems that have blocks in this class but are not
            // listed, such as xenium, puffium or tubium.
            default -> 0;
        };
    }
}

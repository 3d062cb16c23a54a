/*
 * Defines an unbreakable block that can show itself as vault stone, as one of several ores, or in
 * a dark spent look, and that creates a block entity for its position. The SHOWING state property
 * picks the look. Both the light level and the sound type are read from that property. The nested
 * enum ties each look to a registered block id and maps a rolled ore block back to its look, so
 * the block entity can set SHOWING from the block it rolled.
 */
package selnenor.vault.block;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModBlocks;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.ForgeRegistries;

public class CrystalCoreBlock extends Block implements EntityBlock {
    /**
     * The property values are the enum's lowercase names, so BLACK_OPAL is stored as "black_opal".
     */
    public static final EnumProperty<Showing> SHOWING = EnumProperty.m_61587_("showing", Showing.class);
    private static final int GLOW_LIGHT = 9;

    public CrystalCoreBlock() {
        // A destroy time of -1 means mining never breaks the block, and the explosion resistance
        // is very high. The light level is 0 only while SPENT; every other look, STONE included,
        // emits light 9.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F)
                .m_60953_(state -> state.m_61143_(SHOWING) == Showing.SPENT ? 0 : GLOW_LIGHT)
                .m_60993_());
        // New and placed blocks start in the STONE look until something sets SHOWING.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(SHOWING, Showing.STONE));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{SHOWING});
    }

    /**
     * The sound comes from the default state of the block the look points at, so an ore look
     * sounds like that ore. This call throws if the shown block id is not registered.
     */
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return state.m_61143_(SHOWING).shownBlock().m_49966_().getSoundType(level, pos, entity);
    }

    /**
     * The block entity is created from the registered CRYSTAL_CORE_TILE_ENTITY type for every
     * state, whatever the current look.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.CRYSTAL_CORE_TILE_ENTITY.m_155264_(pos, state);
    }

    public enum Showing implements StringRepresentable {
        STONE("vault_stone"),
        SPENT("vault_stone"),
        ALEXANDRITE("ore_alexandrite"),
        ASHIUM("ore_ashium"),
        BENITOITE("ore_benitoite"),
        BLACK_OPAL("ore_black_opal"),
        BOMIGNITE("ore_bomignite"),
        ECHO("ore_echo"),
        GORGINITE("ore_gorginite"),
        ISKALLIUM("ore_iskallium"),
        LARIMAR("ore_larimar"),
        PAINITE("ore_painite"),
        PETZANITE("ore_petzanite"),
        PUFFIUM("ore_puffium"),
        SPARKLETINE("ore_sparkletine"),
        TUBIUM("ore_tubium"),
        UPALINE("ore_upaline"),
        WUTODIE("ore_wutodie"),
        XENIUM("ore_xenium"),
        CHROMATIC_IRON_ORE("chromatic_iron_ore"),
        RAW_CHROMATIC_IRON("raw_chromatic_iron_block");

        private final ResourceLocation shownBlockId;

        Showing(String shownBlockPath) {
            this.shownBlockId = VaultMod.id(shownBlockPath);
        }

        /**
         * Matches the rolled block's registry name against each look's id, in declaration order.
         * STONE and SPENT are skipped, so a rolled vault stone gives an empty result instead of
         * STONE. A block with no matching look also gives an empty result.
         */
        public static Optional<Showing> ofRolled(BlockState rolled) {
            ResourceLocation rolledId = rolled.m_60734_().getRegistryName();

            return Arrays.stream(values()).filter(showing ->
                    showing != STONE && showing != SPENT && showing.shownBlockId.equals(rolledId)
            ).findFirst();
        }

        /**
         * Looks the block up on every call instead of caching it. A missing registry entry is
         * turned into an IllegalStateException that names both the look and the id.
         */
        public Block shownBlock() {
            Block block = ForgeRegistries.BLOCKS.getValue(this.shownBlockId);
            if (block == null) {
                throw new IllegalStateException("crystal core look " + this.m_7912_() + " points at a block that isn't registered: " + this.shownBlockId);
            } else {
                return block;
            }
        }

        @Override
        public String m_7912_() {
            // Locale.ROOT keeps the lowercasing independent of the system locale, so property
            // names such as "chromatic_iron_ore" stay stable.
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}

/*
 * Defines a trophy block whose tier is held in a variant state property alongside its facing, and
 * keeps that tier in step with the item form. On placement the server reads the variant name from
 * the stack's BlockEntityTag. On a break by a non-creative player the server builds a new stack,
 * copies the HeraldTrophyTileEntity data and the variant name into that tag, sets CustomModelData
 * to the variant's ordinal and drops the stack. The Variant enum's lowercase names are the shared
 * key for both the state property and the stored tag.
 */
package selnenor.vault.block;

import com.google.common.base.Functions;

import selnenor.vault.block.entity.HeraldTrophyTileEntity;
import selnenor.vault.block.item.HeraldTrophyItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.VaultDifficulty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class HeraldTrophyBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<HeraldTrophyBlock.Variant> VARIANT = EnumProperty.m_61587_("variant", HeraldTrophyBlock.Variant.class);
    /**
     * Narrow pillar from 4 to 12 pixels on x and z and full height: half a block wide and centred.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(4.0, 0.0, 4.0, 12.0, 16.0, 12.0);

    public HeraldTrophyBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60918_(SoundType.f_56743_).m_60999_().m_60913_(5.0F, 6.0F));
        // The default state faces south and is bronze; placement replaces the facing, and the
        // server step after placement replaces the variant.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(VARIANT, HeraldTrophyBlock.Variant.BRONZE));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor's default state sets
        // each of them.
        builder.m_61104_(new Property[]{FACING}).m_61104_(new Property[]{VARIANT});
    }

    @Nonnull
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter worldIn, @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        return SHAPE;
    }

    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.HERALD_TROPHY_TILE_ENTITY.m_155264_(pPos, pState);
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing comes from the placement context's direction; the variant stays bronze until the
        // server-side step after placement.
        return this.m_49966_().m_61124_(FACING, context.m_8125_());
    }

    public void m_6402_(@Nonnull Level world, @Nonnull BlockPos pos, @Nonnull BlockState state, @Nullable LivingEntity placer, @Nonnull ItemStack stack) {
        // There is no super call; only the server sets the variant, using flag 2 so clients
        // receive the change.
        if (!world.f_46443_) {
            // m_41698_ creates the tag if it is absent, so a plain stack yields an empty tag and
            // falls back to bronze; 8 is the NBT string type id.
            CompoundTag blockEntityTag = stack.m_41698_("BlockEntityTag");
            String variantId = blockEntityTag.m_128425_("Variant", 8) ? blockEntityTag.m_128461_("Variant") : HeraldTrophyBlock.Variant.BRONZE.m_7912_();
            // The stored name is uppercased for valueOf, so "gold" maps to GOLD; a name that
            // matches no constant makes valueOf throw.
            HeraldTrophyBlock.Variant variant = HeraldTrophyBlock.Variant.valueOf(variantId.toUpperCase());
            world.m_7731_(pos, state.m_61124_(VARIANT, variant), 2);
        }
    }

    public void m_5707_(@Nonnull Level world, @Nonnull BlockPos pos, @Nonnull BlockState state, @Nonnull Player player) {
        // Creative players get no drop, but the super call below still runs in every case.
        if (!world.f_46443_ && !player.m_7500_()) {
            ItemStack itemStack = new ItemStack(this);
            CompoundTag nbt = itemStack.m_41784_();
            // BlockEntityTag sits inside the stack's main tag and carries both the tile data and
            // the variant name, which placement later reads back.
            CompoundTag blockEntityTag = itemStack.m_41698_("BlockEntityTag");
            BlockEntity tileEntity = world.m_7702_(pos);
            if (tileEntity instanceof HeraldTrophyTileEntity trophy) {
                trophy.writeToEntityTag(blockEntityTag);
            }

            HeraldTrophyBlock.Variant variant = state.m_61143_(VARIANT);
            // The ordinal is the model index: BRONZE 0, SILVER 1, GOLD 2, PLATINUM 3, so
            // reordering the constants changes the model each stack shows.
            nbt.m_128405_("CustomModelData", variant.ordinal());
            blockEntityTag.m_128359_("Variant", variant.m_7912_());
            ItemEntity itemEntity = new ItemEntity(world, (double) pos.m_123341_() + 0.5, (double) pos.m_123342_() + 0.5, (double) pos.m_123343_() + 0.5, itemStack);
            // The item entity spawns at the block centre with the default pickup delay.
            itemEntity.m_32060_();
            world.m_7967_(itemEntity);
        }

        super.m_5707_(world, pos, state, player);
    }

    public void m_49811_(CreativeModeTab tab, NonNullList<ItemStack> items) {
        // Creative tab entries read their times from the trophy config, so nothing is added until
        // configs are loaded; after that each of the four variants gets one NORMAL difficulty
        // entry.
        if (ModConfigs.isInitialized()) {
            items.add(HeraldTrophyItem.create(null, HeraldTrophyBlock.Variant.BRONZE, ModConfigs.HERALD_TROPHY.getTime(HeraldTrophyBlock.Variant.BRONZE), VaultDifficulty.NORMAL));
            items.add(HeraldTrophyItem.create(null, HeraldTrophyBlock.Variant.SILVER, ModConfigs.HERALD_TROPHY.getTime(HeraldTrophyBlock.Variant.SILVER), VaultDifficulty.NORMAL));
            items.add(HeraldTrophyItem.create(null, HeraldTrophyBlock.Variant.GOLD, ModConfigs.HERALD_TROPHY.getTime(HeraldTrophyBlock.Variant.GOLD), VaultDifficulty.NORMAL));
            items.add(HeraldTrophyItem.create(null, HeraldTrophyBlock.Variant.PLATINUM, ModConfigs.HERALD_TROPHY.getTime(HeraldTrophyBlock.Variant.PLATINUM), VaultDifficulty.NORMAL));
        }
    }

    public static enum Variant implements StringRepresentable {
        BRONZE,
        SILVER,
        GOLD,
        PLATINUM;

        /**
         * Keyed by lowercase name; fromString lowercases its input, so lookup ignores case and
         * returns null for an unknown name.
         */
        private static final Map<String, HeraldTrophyBlock.Variant> NAME_TO_TYPE = (Map) Arrays.stream(values()).collect(Collectors.toMap(HeraldTrophyBlock.Variant::getName, Functions.identity()));

        public String getName() {
            return this.name().toLowerCase();
        }

        public static HeraldTrophyBlock.Variant fromString(String name) {
            return NAME_TO_TYPE.get(name.toLowerCase());
        }

        /**
         * Serialized name used by the variant property and by the stored tag, for example PLATINUM
         * becomes "platinum".
         */
        public String m_7912_() {
            return this.getName();
        }
    }
}

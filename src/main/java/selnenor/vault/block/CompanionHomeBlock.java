/*
 * Home block whose state carries COOLDOWN_PERCENT, starting at 0. On the server, a use either
 * places one item from the held stack into an empty home or opens a CompanionHomeContainer
 * carrying the block position. A ticker exists only where m_5776_ is false, and it drives
 * CompanionHomeTileEntity.tick.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.container.CompanionHomeContainer;

import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.SimpleMenuProvider;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * A companion's home. COOLDOWN_PERCENT shows how far the housed companion's cooldown has run
 * (kept up to date by the tile). Using an empty home with one's own companion in hand houses it;
 * otherwise using it opens the home's menu.
 */
public class CompanionHomeBlock extends FacedBlock implements EntityBlock {
    /**
     * The allowed range is 0 to 100 inclusive. Setting a value outside it on a state throws, so
     * any code that writes this property must keep the value in range.
     */
    public static final IntegerProperty COOLDOWN_PERCENT = IntegerProperty.m_61631_("cooldown_percent", 0, 100);

    public CompanionHomeBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
        // m_7926_ runs inside the super constructor, so COOLDOWN_PERCENT is already part of the
        // state definition by this line; this sets its default to 0.
        this.m_49959_(this.m_49966_().m_61124_(COOLDOWN_PERCENT, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super keeps whatever properties FacedBlock defines; without it those properties
        // would vanish from every state of this block.
        super.m_7926_(builder);
        builder.m_61104_(COOLDOWN_PERCENT);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // A user that is not a ServerPlayer, or a tile of another type at pos, gets SUCCESS and
        // nothing else.
        if (player instanceof ServerPlayer sPlayer && level.m_7702_(pos) instanceof CompanionHomeTileEntity home) {
            ItemStack held = player.m_21120_(hand);
            // An empty home takes the companion its owner holds; otherwise it opens.
            if (home.getCompanion().m_41619_() && CompanionItem.isOwner(held, player)) {
                // The one-count result of m_41620_ on the held stack becomes the home's companion.
                // The early return stops the menu from also opening.
                home.setCompanion(held.m_41620_(1));
                return InteractionResult.SUCCESS;
            }
            // Reached both when the home is already occupied and when the held item fails the
            // owner check. The pos buffer lets the client's container find the same block.
            NetworkHooks.openGui(sPlayer,
                    new SimpleMenuProvider((id, inventory, opener) -> new CompanionHomeContainer(id, level, pos, inventory),
                            new TranslatableComponent(this.m_7705_())),
                    buffer -> buffer.m_130064_(pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.COMPANION_HOME_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // When m_5776_ holds, no ticker is returned, so tick runs on one side only.
        // BlockHelper.getTicker receives both the type asked for and the home's registered type.
        return level.m_5776_() ? null : BlockHelper.getTicker(type, ModBlocks.COMPANION_HOME_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> CompanionHomeTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }
}

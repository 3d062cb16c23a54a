/*
 * A pedestal that trades one offer stack for a currency stack, both held by a
 * ShopPedestalBlockTile. A player whose f_35937_ ability flag is set configures it by holding the
 * offer in the main hand and the price in the off hand. Other main-hand users buy: the price is
 * sent through ShopPedestalPriceEvent so listeners can change it, then the currency is checked and
 * extracted, and for non-m_7500_ players the pedestal is switched to ACTIVE false. Because
 * m_142194_ creates a tile only while ACTIVE is true, a sold pedestal has no tile and later clicks
 * pass. The bought item is spawned as a hopping entity above the block.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.ShopPedestalBlockTile;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.event.event.ShopPedestalPriceEvent;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.items.CapabilityItemHandler;

public class ShopPedestalBlock extends Block implements EntityBlock, GameMasterBlock {

    /**
     * Default true. It decides in m_142194_ whether a tile exists at all.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");
    /**
     * The drop spawns 1.1 blocks above the block's base at its x/z centre, gets an upward velocity
     * of 0.3, and has a 24-tick pickup delay.
     */
    private static final double PURCHASE_DROP_HEIGHT = 1.1;
    private static final double PURCHASE_HOP_SPEED = 0.3;
    private static final int PURCHASE_PICKUP_DELAY_TICKS = 24;
    private static final float PURCHASE_VOLUME = 1.0F;
    private static final float PAY_VOLUME = 0.6F;
    private static final float DENIED_VOLUME = 0.7F;

    public ShopPedestalBlock() {
        super(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76409_)
                .m_60955_()
                .m_60913_(3.6E06F, 3.6E06F));
        this.m_49959_(this.m_49966_()
                .m_61124_(ACTIVE, Boolean.valueOf(true)));
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level level, BlockState state, BlockEntityType<A> blockEntity) {
        // The ticker is not limited to one side; it is returned for every level when the type
        // matches.
        return BlockHelper.getTicker(blockEntity, ModBlocks.SHOP_PEDESTAL_TILE_ENTITY,
                (world, pos, stateTick, te) -> ShopPedestalBlockTile.tick(world, pos, stateTick, te)
        );
    }
    
    /**
     * The union of a full-width top plate spanning 12 to 16 high and a narrower column spanning 2
     * to 14 on x and z from 0 to 12, in the units Block.m_49796_ takes.
     */
    public static final VoxelShape SHAPE = Shapes.m_83110_(
        Block.m_49796_(0.0, 12.0, 0.0, 16.0, 16.0, 16.0),
        Block.m_49796_(2.0, 0.0, 2.0, 14.0, 12.0, 14.0)
    );
    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return SHAPE;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        super.m_7926_(pBuilder);
        pBuilder.m_61104_(ACTIVE);
    }
    
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level world, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // The && short-circuits, so for players without the f_35937_ flag super is never called
        // and false is returned.
        return player.m_150110_().f_35937_ && super.onDestroyedByPlayer(state, world, pos, player, willHarvest, fluid);
    }
    
    @Override
    public PushReaction m_5537_(BlockState pState) {
        return PushReaction.BLOCK;
    }
    
    @Override
    public InteractionResult m_6227_(BlockState state, Level worldIn, BlockPos pos, Player player, InteractionHand handIn, BlockHitResult hit) {
        if (worldIn.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Buying needs an initialized tile and a main-hand click. Any other click falls to the
        // configuration branch, which only players with the f_35937_ flag can enter.
        if (worldIn.m_7702_(pos) instanceof ShopPedestalBlockTile tile && tile.isInitialized() && handIn == InteractionHand.MAIN_HAND) {
            final ItemStack offerStack = tile.getOfferStack();
            // An empty offer returns PASS at once, so an initialized but unconfigured pedestal
            // sells nothing.
            if (offerStack.m_41619_()) {
                return InteractionResult.PASS;
            }

            // The event starts from the tile's currency. getCost returns what listeners settled
            // on, while getOriginalCost keeps the item name used in messages.
            final ShopPedestalPriceEvent event = new ShopPedestalPriceEvent(player, offerStack, tile.getCurrencyStack());
            MinecraftForge.EVENT_BUS.post(event);
            final ItemStack currency = event.getCost();
            // A cost that is empty or has a count of 0 or less is free. For example, a listener
            // that drops the count to 0 skips both the check and the payment.
            final boolean free = currency.m_41619_() || currency.m_41613_() <= 0;

            // Without the item-handler capability, the whole purchase is skipped and PASS is
            // returned.
            return player.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null)
                .map(itemHandler -> {
                    // The list stays empty unless a balance check is needed. extractCurrency below
                    // runs under the same two conditions, so it always receives the filled list.
                    List<InventoryUtil.ItemAccess> allItems = List.of();

                    if (!player.m_7500_() && !free) {
                        allItems = InventoryUtil.findAllItems(player);
                        if (!CoinDefinition.hasEnoughCurrency(allItems, currency)) {
                            if (player instanceof ServerPlayer serverPlayer) {
                                serverPlayer.m_6330_(ModSounds.GREED_NODE_DENIED, SoundSource.BLOCKS, DENIED_VOLUME, 1F);
                            }
                            player.m_5661_(new TranslatableComponent("message.the_vault.shop_pedestal.fail", event.getOriginalCost().m_41786_()), true);
                            // A failed check returns before any state change, extraction or drop.
                            return InteractionResult.m_19078_(worldIn.f_46443_);
                        }
                    }

                    // m_7500_ players neither pay nor deactivate the pedestal, so the offer stays
                    // up for them to take again.
                    if (!player.m_7500_()) {
                        if (!free) {
                            CoinDefinition.extractCurrency(player, allItems, currency);
                            worldIn.m_5594_(null, player.m_142538_(), ModSounds.COIN_POUCH_SHAKE, SoundSource.PLAYERS, PAY_VOLUME, 1F);
                        }
                        // tile.m_7651_ runs before the state change. The inactive state gets no
                        // new tile from m_142194_.
                        BlockState inactiveState = state.m_61124_(ACTIVE, false);
                        tile.m_7651_();
                        worldIn.m_46597_(pos, inactiveState);
                    }

                    // Copies are passed to the drop and the event, so offerStack stays intact for
                    // the message below.
                    dropPurchase(worldIn, pos, player, offerStack.m_41777_());
                    if (!worldIn.f_46443_) {
                        CommonEvents.SHOP_PEDESTAL_PURCHASE_ITEM.invoke(worldIn, player, offerStack.m_41777_(), currency);
                    }
                    worldIn.m_5594_(null, pos, ModSounds.GREED_TRADER_PURCHASE, SoundSource.BLOCKS, PURCHASE_VOLUME, 1F);

                    // The arguments are offer count, offer name, cost count and cost name. An
                    // empty cost falls back to the original cost's name, so a free item reads as 0
                    // of the original currency.
                    player.m_5661_(new TranslatableComponent("message.the_vault.shop_pedestal.purchase",
                        offerStack.m_41613_(), offerStack.m_41786_(), currency.m_41613_(),
                        currency.m_41619_() ? event.getOriginalCost().m_41786_() : currency.m_41786_()), true);
                    return InteractionResult.m_19078_(worldIn.f_46443_);
                })
                .orElse(InteractionResult.PASS);
        }
        else if (player.m_150110_().f_35937_) {
            // The offer is in the main hand and the price in the off hand. Nothing changes unless
            // both are non-empty.
            ItemStack offer = player.m_21120_(InteractionHand.MAIN_HAND);
            ItemStack price = player.m_21120_(InteractionHand.OFF_HAND);
            if (!price.m_41619_() && !offer.m_41619_()) {
                // ACTIVE is set to true first, so m_142194_ creates a tile that can be fetched
                // right after.
                worldIn.m_46597_(pos, state.m_61124_(ACTIVE, true));
                if (worldIn.m_7702_(pos) instanceof ShopPedestalBlockTile tile) {
                    // Copies are stored, so the configuring player's held stacks are left as they
                    // are.
                    tile.setOffer(offer.m_41777_(), OverSizedItemStack.of(price.m_41777_()));
                    tile.m_6596_();
                    return InteractionResult.m_19078_(worldIn.f_46443_);
                }
                // If no tile appeared, the block is returned to ACTIVE false.
                worldIn.m_46597_(pos, state.m_61124_(ACTIVE, false));
            }
        }
        return InteractionResult.PASS;
    }

    private static void dropPurchase(Level level, BlockPos pos, Player buyer, ItemStack bought) {
        // The spawn point is the block centre: x + 0.5, y + 1.1, z + 0.5.
        ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + PURCHASE_DROP_HEIGHT, pos.m_123343_() + 0.5, bought);
        drop.m_20334_(0, PURCHASE_HOP_SPEED, 0);
        drop.m_32010_(PURCHASE_PICKUP_DELAY_TICKS);
        // The drop is tagged with the buyer's m_142081_ value, and the extra string tag below is
        // added to the entity before it is spawned.
        drop.m_32047_(buyer.m_142081_());
        drop.m_149678_();
        drop.m_20049_("MagnetWaitsForLanding");
        level.m_7967_(drop);
    }
    
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // An inactive pedestal has no block entity.
        return pState.m_61143_(ACTIVE) ? new ShopPedestalBlockTile(pPos, pState) : null;
    }
    
}

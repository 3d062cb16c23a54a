/*
 * A shop block that a player pays for with Cursed Soul Shards inside a vault. On the server, using
 * it first checks the block entity, the vault, and an unbought offer with a non-empty item and a
 * positive cost, and any failed check returns PASS. The shard balance comes from a player
 * capability. If the player has too few shards, they get a message and a sound and nothing
 * changes. Otherwise the block deducts the cost, syncs the client, runs the shop's purchase with a
 * random source from the vault seed, and marks itself bought at zero cost.
 */
package selnenor.vault.block.challenge;

import selnenor.vault.block.entity.challenge.HordeRushControllerPurchaseBlockEntity;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.init.ModCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

public class HordeRushControllerPurchaseBlock extends Block
        implements EntityBlock {

    public HordeRushControllerPurchaseBlock() {
        super(
                Properties.m_60939_(Material.f_76275_)
                        .m_60918_(SoundType.f_56742_)
                        .m_60913_(-1, 3600000)
                        .m_60953_(state -> 10)
                        .m_60910_()
                        .m_60955_()
                        .m_60918_(SoundType.f_154654_)
                        .m_60993_()
        );
        this.m_49959_(this.f_49792_.m_61090_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HordeRushControllerPurchaseBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (world.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!(world instanceof ServerLevel)) {
            return InteractionResult.SUCCESS;
        }
        ServerLevel sLevel = (ServerLevel) world;

        BlockEntity be = world.m_7702_(pos);
        if (!(be instanceof HordeRushControllerPurchaseBlockEntity)) {
            return InteractionResult.PASS;
        }

        HordeRushControllerPurchaseBlockEntity tile = (HordeRushControllerPurchaseBlockEntity) be;

        if (!VaultUtils.isVaultLevel(world)) {
            return InteractionResult.PASS;
        }
        Vault vault = VaultUtils.getVault(world).orElse(null);
        if (vault == null) {
            return InteractionResult.PASS;
        }

        // A bought block stops here, and the setPurchased(true) call further down relies on this
        // check to prevent a second sale.
        if (tile.isPurchased()) {
            return InteractionResult.PASS;
        }

        ItemStack purchase = tile.getPurchaseItem();
        int cost = tile.getCost();

        // An empty item or a cost of zero or less is treated as nothing for sale.
        if (purchase.m_41619_() || cost <= 0) {
            return InteractionResult.PASS;
        }

        ServerPlayer sPlayer = (ServerPlayer) player;

        // A player without the capability counts as having 0 shards, so any positive cost fails
        // for them.
        int soulCount = sPlayer.getCapability(ModCapabilities.HORDERUSH_DATA)
                .map(HorderushPlayerData::getSoulShards)
                .orElse(0);
        // Example: 3 shards against a cost of 5 shows the message and plays the sound, but deducts
        // nothing and leaves the block for sale.
        if (soulCount < cost) {
            player.m_5661_(new TextComponent("Not enough Cursed Soul Shards"), true);
            world.m_5594_(null, pos, SoundEvents.f_144110_, SoundSource.BLOCKS, 0.5f, 1f);
            return InteractionResult.m_19078_(world.f_46443_);
        }

        // Shards are taken and the client is synced before the shop acts, so the shown balance
        // already reflects the spend.
        sPlayer.getCapability(ModCapabilities.HORDERUSH_DATA).ifPresent(data -> {
            data.consumeShards(cost);
            HorderushPlayerData.syncToClient(sPlayer);
        });
        world.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.5f, 1f);
        tile.getShop().onPurchase(JavaRandom.ofInternal(vault.get(Vault.SEED)), sLevel, sPlayer);
        // Marking the block purchased and zeroing its cost close the sale, so the next use stops
        // at the purchased check or the cost check.
        tile.setPurchased(true);
        tile.setCost(0);

        // The balance is read again after the deduction. For example, 5 shards at a cost of 5
        // leaves 0, which triggers the warning.
        int remaining = sPlayer.getCapability(ModCapabilities.HORDERUSH_DATA)
                .map(HorderushPlayerData::getSoulShards)
                .orElse(0);
        if (remaining <= 0) {
            player.m_5661_(new TextComponent("You have no Cursed Soul Shards left"), true);
        }

        return InteractionResult.CONSUME;
    }

}

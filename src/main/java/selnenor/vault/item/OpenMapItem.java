/*
 * Defines a single-stack item that, when used inside a vault level on the server, tells the using
 * player's client to open the map screen. The use result always comes from the base class, whether
 * or not the screen was requested.
 */
package selnenor.vault.item;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.OpenClientScreenMessage;
import selnenor.vault.world.data.PlayerResearchesData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;

public class OpenMapItem extends BasicItem {
    public OpenMapItem(ResourceLocation id) {
        super(id, new Item.Properties()
                .m_41487_(1)
                .m_41491_(ModItems.VAULT_MOD_GROUP)
                .m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        // All four checks must pass. Outside a vault, on the client side, or without the
        // server-side level and player types, the item adds nothing to the base behavior.
        if (VaultUtils.isVaultLevel(pLevel) && !pLevel.f_46443_ && pLevel instanceof ServerLevel sLevel && pPlayer instanceof ServerPlayer sPlayer) {
            PlayerResearchesData.get(sLevel).getResearches(sPlayer);
            // The open-screen request goes over the mod network channel to this player's
            // connection, in the server-to-client direction.
            ModNetwork.CHANNEL.sendTo(new OpenClientScreenMessage(OpenClientScreenMessage.Type.MAP_SCREEN), sPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }

        return super.m_7203_(pLevel, pPlayer, pUsedHand);
    }
}

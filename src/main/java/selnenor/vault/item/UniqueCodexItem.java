/*
 * A single-stack item that, when a server player uses it, sends a packet telling that player's
 * client to open the unique codex screen. Using it changes no state on the server and leaves the
 * stack as it is.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.OpenClientScreenMessage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;

public class UniqueCodexItem extends Item {

    public UniqueCodexItem(ResourceLocation id) {
        super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
        this.setRegistryName(id);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack inHand = player.m_21120_(hand);
        // Only a ServerPlayer can be sent the packet; that path returns the m_19090_ result, and
        // every other player gets the m_19098_ result, with the same stack in both.
        if (player instanceof ServerPlayer sPlayer) {
            openBook(sPlayer);
            return InteractionResultHolder.m_19090_(inHand);
        }
        return InteractionResultHolder.m_19098_(inHand);
    }

    /**
     * Sends an UNIQUE_CODEX OpenClientScreenMessage over the mod channel through the player's
     * connection, in the server-to-client direction; any code holding a ServerPlayer can call it
     * directly.
     */
    public static void openBook(ServerPlayer player) {
        ModNetwork.CHANNEL.sendTo(new OpenClientScreenMessage(OpenClientScreenMessage.Type.UNIQUE_CODEX),
                (player.f_8906_).f_9742_,
                NetworkDirection.PLAY_TO_CLIENT);

    }

}

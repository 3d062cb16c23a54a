/*
 * Lets a player choose, by player name, the display skin name for the wardrobe. The server trims
 * and length-checks the name and looks it up in the server's profile cache. Only on a hit does it
 * store the profile's name in UniqueWardrobeCollectionData, sync it to the player and update an
 * open wardrobe tile.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.container.UniqueWardrobeContainer;
import selnenor.vault.world.data.UniqueWardrobeCollectionData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record UniqueWardrobeSkinMessage(String playerName) {

    public static void encode(UniqueWardrobeSkinMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.playerName);
    }

    public static UniqueWardrobeSkinMessage decode(FriendlyByteBuf buffer) {
        return new UniqueWardrobeSkinMessage(buffer.m_130277_());
    }

    public static void handle(UniqueWardrobeSkinMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            String requestedName = message.playerName.trim();
            // Example: "  Steve " trims to "Steve", five characters, and passes. A name that is
            // blank, or over 16 characters after trimming, is dropped.
            if (requestedName.isEmpty() || requestedName.length() > 16) {
                return;
            }

            GameProfileCache profileCache = player.m_20194_().m_129927_();
            if (profileCache == null) {
                return;
            }

            // An unknown name yields an empty Optional and changes nothing. The stored and
            // displayed name is profile.getName(), so the text comes from the cache rather than
            // from the request.
            profileCache.m_10996_(requestedName).ifPresent(profile -> {
                UniqueWardrobeCollectionData data = UniqueWardrobeCollectionData.get(player.m_183503_());
                data.setDisplaySkinName(player.m_142081_(), profile.getName());
                data.syncTo(player);

                AbstractContainerMenu menu = player.f_36096_;
                if (menu instanceof UniqueWardrobeContainer wardrobeContainer) {
                    UniqueWardrobeTileEntity tile = wardrobeContainer.getTileEntity();
                    if (tile != null) {
                        tile.setDisplaySkinName(profile.getName());
                        tile.sendUpdates();
                    }
                }
            });
        });
        context.setPacketHandled(true);
    }
}

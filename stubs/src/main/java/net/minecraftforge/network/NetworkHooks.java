// Stand-in for Forge 1.18.2: net.minecraftforge.network.NetworkHooks.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class NetworkHooks {
    private static final Map<ServerPlayer, Integer> CONTAINER_COUNTERS = new WeakHashMap<>();

    public static Packet<?> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    public static void openGui(ServerPlayer player, MenuProvider containerSupplier) {
        openGui(player, containerSupplier, buf -> {
        });
    }

    public static void openGui(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openGui(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    // Opens the menu as Forge does: closes the open one, builds the new one with the next window id, writes the extra
    // data, makes it the player's open menu, sends the open to the client (which builds its copy from that data and
    // shows the menu type's screen; what the screen sends the server as it opens reaches the new menu, as the packet
    // arrives after the server set it), syncs the menu with the client's copy and fires PlayerContainerEvent.Open.
    public static void openGui(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_19853_.f_46443_) {
            return;
        }
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        int windowId = nextContainerCounter(player);
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        if (extraData.readableBytes() > 32600) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extraData.readableBytes() + " bytes");
        }
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) {
            extraData.release();
            return;
        }
        player.f_36096_ = menu;
        PlayMessages.OpenContainer.handle(new PlayMessages.OpenContainer(menu, containerSupplier.m_5446_(), extraData));
        player.m_143399_(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
    }

    private static synchronized int nextContainerCounter(ServerPlayer player) {
        int next = CONTAINER_COUNTERS.getOrDefault(player, 0) % 100 + 1;
        CONTAINER_COUNTERS.put(player, next);
        return next;
    }
}

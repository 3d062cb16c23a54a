// Stand-in for Forge 1.18.2: net.minecraftforge.network.PlayMessages (the entity spawn packet, and the menu open that
// the client's player, when one has joined, builds its menu and screen from).
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class PlayMessages {
    public static class SpawnEntity implements Packet<PacketListener> {
        private final Entity entity;

        public SpawnEntity(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() {
            return this.entity;
        }

        /**
         * Only the entity's UUID is written and the handler below does nothing, so no client
         * entity is spawned. Forge's packet carries the type, id, position, motion and spawn data,
         * and its handler spawns the entity on the client.
         */
        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            buf.m_130077_(this.entity.m_142081_());
        }

        @Override
        public void m_5797_(PacketListener listener) {
        }
    }

    public static class OpenContainer {
        private final AbstractContainerMenu serverMenu;
        private final Component name;
        private final FriendlyByteBuf additionalData;

        public OpenContainer(AbstractContainerMenu serverMenu, Component name, FriendlyByteBuf additionalData) {
            this.serverMenu = serverMenu;
            this.name = name;
            this.additionalData = additionalData;
        }

        // On the client: the menu from its type's factory and the extra data, then the screen registered for the type.
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void handle(OpenContainer msg) {
            try {
                Minecraft minecraft = Minecraft.m_91087_();
                LocalPlayer player = minecraft.f_91074_;
                if (player == null) {
                    return;
                }
                MenuType<?> type = msg.serverMenu.m_6772_();
                int windowId = msg.serverMenu.f_38840_;
                MenuScreens.getScreenFactory(type, minecraft, windowId, msg.name).ifPresent(factory -> net.minecraftforge.fml.util.thread.EffectiveSide.runAs(net.minecraftforge.fml.LogicalSide.CLIENT, () -> {
                    AbstractContainerMenu menu = type.create(windowId, player.m_150109_(), msg.additionalData);
                    Screen screen = ((MenuScreens.ScreenConstructor) factory).m_96214_(menu, player.m_150109_(), msg.name);
                    player.f_36096_ = ((MenuAccess<?>) screen).m_6262_();
                    minecraft.m_91152_(screen);
                }));
            } catch (RuntimeException | LinkageError e) {
                NetworkEvent.Context.report(NetworkDirection.PLAY_TO_CLIENT, e);
            } finally {
                msg.additionalData.release();
            }
        }
    }
}

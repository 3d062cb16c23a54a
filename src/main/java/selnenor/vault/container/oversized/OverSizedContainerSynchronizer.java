/*
 * Replaces the player's menu synchronizer so slot contents keep their full counts. Full-content
 * and single-slot updates go to this one player over the mod channel. Each message carries the
 * menu's f_38840_ value and m_182425_ state. Data-slot values are passed to the wrapped
 * synchronizer.
 */
package selnenor.vault.container.oversized;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.SyncOverSizedContentMessage;
import selnenor.vault.network.message.SyncOverSizedStackMessage;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Wraps the player's synchronizer so slot contents go out with their full counts: vanilla slot
 * packets write the count as a byte and would cut stacks above 127.
 */
public class OverSizedContainerSynchronizer implements ContainerSynchronizer {
    /**
     * Used only for data-slot values.
     */
    private final ContainerSynchronizer delegate;
    /**
     * The only recipient of every message sent here.
     */
    private final ServerPlayer player;

    public OverSizedContainerSynchronizer(ContainerSynchronizer delegate, ServerPlayer player) {
        this.delegate = delegate;
        this.player = player;
    }

    @Override
    public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> this.player),
                new SyncOverSizedContentMessage(menu.f_38840_, menu.m_182425_(), items, carried));
        // Data values are small ints with no count limit, so each one goes through the wrapped
        // synchronizer separately.
        for (int id = 0; id < data.length; id++) {
            this.delegate.m_142145_(menu, id, data[id]);
        }
    }

    @Override
    public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
        // A single changed slot goes out with its full count.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> this.player),
                new SyncOverSizedStackMessage(menu.f_38840_, menu.m_182425_(), slot, stack));
    }

    @Override
    public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
        // A carried-stack change is sent as a full content message built from the menu's m_38927_
        // list, so the slots go along with it.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> this.player),
                new SyncOverSizedContentMessage(menu.f_38840_, menu.m_182425_(), menu.m_38927_(), carried));
    }

    @Override
    public void m_142145_(AbstractContainerMenu menu, int dataSlot, int value) {
        // Data-slot updates pass through unchanged.
        this.delegate.m_142145_(menu, dataSlot, value);
    }
}

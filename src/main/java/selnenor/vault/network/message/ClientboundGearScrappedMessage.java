/*
 * Reports scrapped gear to the client as a list of lines, each holding a rarity, a count and a
 * last piece stack. Encode writes the line count, then each line's three fields in order. Decode
 * reads the count, presizes the list and rebuilds the lines in that order. Handle adds every line,
 * in list order, to the pickup notifier on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.hud.module.PickupNotifierModule;
import selnenor.vault.gear.VaultGearRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundGearScrappedMessage(List<Line> lines) {

    /**
     * One summary row: a count for this rarity and the stack held as lastPiece.
     */
    public record Line(VaultGearRarity rarity, int count, ItemStack lastPiece) {
    }

    public static void encode(ClientboundGearScrappedMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.lines.size());
        for (Line line : message.lines) {
            buffer.m_130068_(line.rarity);
            buffer.m_130130_(line.count);
            buffer.m_130055_(line.lastPiece);
        }
    }

    public static ClientboundGearScrappedMessage decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // The list is presized to the decoded count; a count of 0 yields an empty list and an
        // empty message.
        List<Line> lines = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            lines.add(new Line(
                    buffer.m_130066_(VaultGearRarity.class),
                    buffer.m_130242_(),
                    buffer.m_130267_()
            ));
        }
        return new ClientboundGearScrappedMessage(lines);
    }

    public static void handle(ClientboundGearScrappedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Lines are passed to the notifier one at a time in their sent order, so an empty list
        // adds nothing.
        context.enqueueWork(() -> message.lines.forEach(line ->
                PickupNotifierModule.addScrappedLine(line.rarity, line.count, line.lastPiece)));
        context.setPacketHandled(true);
    }
}

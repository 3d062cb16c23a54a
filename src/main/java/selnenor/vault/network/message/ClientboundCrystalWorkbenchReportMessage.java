/*
 * Delivers a crystal workbench preview report to the client, tagged with a container id. The id is
 * written and read first, then the report writes and reads its own data through the same buffer,
 * so both halves must keep that order. On the client's main thread, the report reaches the
 * workbench only if it is still the open menu with a matching id; otherwise the report is dropped.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchPreview;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundCrystalWorkbenchReportMessage(int containerId, CrystalWorkbenchPreview.Report report) {

    public static void encode(ClientboundCrystalWorkbenchReportMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        message.report.write(buffer);
    }

    public static ClientboundCrystalWorkbenchReportMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundCrystalWorkbenchReportMessage(buffer.m_130242_(), CrystalWorkbenchPreview.Report.read(buffer));
    }

    public static void handle(ClientboundCrystalWorkbenchReportMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyOnClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundCrystalWorkbenchReportMessage message) {
        // All three checks must pass. For example, a report for container 5 that arrives after
        // menu 6 has opened fails the id test and is discarded.
        if (Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.f_36096_ instanceof CrystalWorkbenchContainer container
                && container.f_38840_ == message.containerId) {
            container.receiveReport(message.report);
        }
    }
}

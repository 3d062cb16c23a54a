/*
 * Handles a client request for a named structure template so that a preview can be shown. The id
 * travels as a single resource location. handle looks it up in the template registry and resolves
 * the latest version. It then either answers with a NOT_FOUND status or sends the template back in
 * chunks through ClientboundStructurePreviewDataMessage. Each reply is addressed only to the
 * requesting player.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.StructureTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ServerboundStructurePreviewRequestMessage {

    private final ResourceLocation structureId;

    public ServerboundStructurePreviewRequestMessage(ResourceLocation structureId) {
        this.structureId = structureId;
    }

    public static void encode(ServerboundStructurePreviewRequestMessage message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.structureId);
    }

    public static ServerboundStructurePreviewRequestMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundStructurePreviewRequestMessage(buffer.m_130281_());
    }

    public static void handle(ServerboundStructurePreviewRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;

            ResourceLocation structureId = message.structureId;

            // A null key means no template is registered under this id, and the client gets a
            // NOT_FOUND reply instead of nothing.
            TemplateKey templateKey = VaultRegistry.TEMPLATE.getKey(structureId);
            if (templateKey == null) {
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sender),
                        new ClientboundStructurePreviewDataMessage(structureId, ClientboundStructurePreviewDataMessage.Status.NOT_FOUND)
                );

                return;
            }

            Template template = templateKey.get(Version.latest());

            // An id that resolves to a template of another kind gets the same NOT_FOUND answer as
            // an unknown id, so the client cannot tell the two cases apart.
            if (!(template instanceof StructureTemplate structureTemplate)) {
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sender),
                        new ClientboundStructurePreviewDataMessage(structureId, ClientboundStructurePreviewDataMessage.Status.NOT_FOUND)
                );

                return;
            }

            // Initialization is triggered here, before chunking, so the template has been set up
            // by the time sendChunkedTemplate receives it.
            structureTemplate.initializeIfNot();

            ClientboundStructurePreviewDataMessage.sendChunkedTemplate(sender, structureId, structureTemplate);
        });
        context.setPacketHandled(true);
    }
}

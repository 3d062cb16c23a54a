/*
 * Streams a structure template to a client as a series of messages. sendChunkedTemplate serializes
 * the template to NBT, turns it into bytes, works out its bounding size and sends the bytes in OK
 * slices of at most MAX_CHUNK_SIZE. Every slice carries its index, the total and the size. On the
 * client, each message is queued onto the main thread and handed to StructurePreviewCache.
 * decompressNbt reads such bytes back into a tag, or returns null on IOException.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.helper.StructurePreviewCache;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.StructureTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.init.ModNetwork;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.function.Supplier;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundStructurePreviewDataMessage {
    /**
     * Byte cap per message. A 70000-byte payload gives ceil(70000 / 32768) = 3 slices of 32768,
     * 32768 and 4464 bytes.
     */
    private static final int MAX_CHUNK_SIZE = 32768;

    private final ResourceLocation structureId;
    private final Status status;
    private final int chunkIndex;
    private final int totalChunks;
    private final byte[] compressedData;
    private final Vec3i size;

    /**
     * Status-only form used for replies without data: index and total are 0, the byte array is
     * empty and the size is Vec3i.f_123288_.
     */
    public ClientboundStructurePreviewDataMessage(ResourceLocation structureId, Status status) {
        this(structureId, status, 0, 0, new byte[0], Vec3i.f_123288_);
    }

    public ClientboundStructurePreviewDataMessage(ResourceLocation structureId, Status status, int chunkIndex, int totalChunks, byte[] compressedData, Vec3i size) {
        this.structureId = structureId;
        this.status = status;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.compressedData = compressedData;
        this.size = size;
    }

    /**
     * decode reads these eight fields in exactly this order, so any change here must be mirrored
     * there.
     */
    public static void encode(ClientboundStructurePreviewDataMessage message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.structureId);
        buffer.m_130068_(message.status);
        buffer.m_130130_(message.chunkIndex);
        buffer.m_130130_(message.totalChunks);
        buffer.m_130087_(message.compressedData);
        buffer.m_130130_(message.size.m_123341_());
        buffer.m_130130_(message.size.m_123342_());
        buffer.m_130130_(message.size.m_123343_());
    }

    public static ClientboundStructurePreviewDataMessage decode(FriendlyByteBuf buffer) {
        ResourceLocation structureId = buffer.m_130281_();
        Status status = buffer.m_130066_(Status.class);
        int chunkIndex = buffer.m_130242_();
        int totalChunks = buffer.m_130242_();
        byte[] compressedData = buffer.m_130052_();
        int sizeX = buffer.m_130242_();
        int sizeY = buffer.m_130242_();
        int sizeZ = buffer.m_130242_();
        return new ClientboundStructurePreviewDataMessage(structureId, status, chunkIndex, totalChunks, compressedData, new Vec3i(sizeX, sizeY, sizeZ));
    }

    public static void handle(ClientboundStructurePreviewDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Runs only through the lambda queued in handle, so it executes on the client main thread.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundStructurePreviewDataMessage message) {
        StructurePreviewCache.getInstance().handleIncomingChunk(
                message.structureId,
                message.status,
                message.chunkIndex,
                message.totalChunks,
                message.compressedData,
                message.size
        );
    }

    public static void sendChunkedTemplate(ServerPlayer player, ResourceLocation structureId, StructureTemplate template) {
        CompoundTag templateNbt = createPreviewNbt(template);
        byte[] compressedData = compressNbt(templateNbt);

        // A null result means compressNbt hit an IOException; the client then gets one ERROR
        // message and no slices.
        if (compressedData == null) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ClientboundStructurePreviewDataMessage(structureId, Status.ERROR));
            return;
        }

        Vec3i size = getTemplateSize(template);

        // The double division makes ceil round up a partial last slice. An empty byte array gives
        // 0, so it is forced to 1 and the client still receives one OK message, with empty data,
        // carrying the size.
        int totalChunks = (int) Math.ceil((double) compressedData.length / MAX_CHUNK_SIZE);
        if (totalChunks == 0) totalChunks = 1;

        for (int i = 0; i < totalChunks; i++) {
            // For slice i = 2 of a 70000-byte payload, start is 65536 and end is min(98304, 70000)
            // = 70000, so 4464 bytes are copied.
            int start = i * MAX_CHUNK_SIZE;
            int end = Math.min(start + MAX_CHUNK_SIZE, compressedData.length);
            byte[] chunk = new byte[end - start];
            System.arraycopy(compressedData, start, chunk, 0, end - start);

            // Slices go out in index order, each with the same totalChunks and size, to the one
            // player given.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new ClientboundStructurePreviewDataMessage(structureId, Status.OK, i, totalChunks, chunk, size)
            );
        }
    }

    private static CompoundTag createPreviewNbt(StructureTemplate template) {
        return template.serializeNBT();
    }

    /**
     * Iterates every tile under PlacementSettings.EMPTY and keeps, per axis, the largest position
     * plus one. Tiles at (0,0,0) and (4,2,7) give (5,3,8). Tiles with a null position are skipped.
     * Since the maxima start at 0, no tiles gives (0,0,0), and negative coordinates never lower
     * the result.
     */
    private static Vec3i getTemplateSize(StructureTemplate template) {
        Iterator<PartialTile> tiles = template.getTiles(
                Template.ALL_TILES, PlacementSettings.EMPTY);
        int maxX = 0, maxY = 0, maxZ = 0;

        while (tiles.hasNext()) {
            PartialTile tile = tiles.next();
            if (tile.getPos() != null) {
                maxX = Math.max(maxX, tile.getPos().m_123341_() + 1);
                maxY = Math.max(maxY, tile.getPos().m_123342_() + 1);
                maxZ = Math.max(maxZ, tile.getPos().m_123343_() + 1);
            }
        }

        return new Vec3i(maxX, maxY, maxZ);
    }

    /**
     * Returns null instead of throwing; sendChunkedTemplate turns that null into an ERROR message.
     */
    private static byte[] compressNbt(CompoundTag nbt) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.m_128947_(nbt, baos);
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static CompoundTag decompressNbt(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            return NbtIo.m_128939_(bais);
        } catch (IOException e) {
            return null;
        }
    }

    public enum Status {
        OK,
        NOT_FOUND,
        ERROR
    }
}

/*
 * Reads a video resource laid out as a little-endian length, a JSON header, then a series of
 * zlib-compressed chunks, each holding length-prefixed frame images. The constructor parses and
 * checks the header and leaves the stream positioned at the first chunk. readNextChunk is then
 * called repeatedly, each call consuming one chunk, until it returns null. State is one input
 * stream plus a chunk counter and end flag, with no locking.
 */
package selnenor.vault.client.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class VideoStreamReader implements Closeable {
    private final DataInputStream data;

    public final int width;
    public final int height;
    public final int fps;
    public final int totalChunks;
    public final String audioFile;

    /**
     * Counts chunks read in full; readNextChunk stops once this reaches totalChunks, even if more
     * bytes follow.
     */
    private int currentChunk = 0;
    private boolean finished = false;

    private static final Gson gson = new Gson();


    /**
     * Any IO or parse error closes the stream before rethrowing. That includes a missing header
     * field, which throws on the cast or unboxing.
     */
    public VideoStreamReader(ResourceLocation loc) throws IOException {
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        Resource res = rm.m_142591_(loc);
        InputStream raw = res.m_6679_();
        this.data = new DataInputStream(new BufferedInputStream(raw));

        try {
            // Read header
            int headerLen = readLEInt(data);
            byte[] headerBytes = data.readNBytes(headerLen);

            if (headerBytes.length != headerLen) {
                throw new IOException("Unexpected end of file reading header for " + loc);
            }

            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new ByteArrayInputStream(headerBytes), StandardCharsets.UTF_8))) {
                reader.setLenient(true);
                // Gson reads JSON numbers in an untyped Map as Double, which is why the casts
                // below use Double; a width of 640 arrives as 640.0.
                Map<?, ?> header = gson.fromJson(reader, Map.class);

                String magic = (String) header.get("magic");
                if (magic == null || !magic.equals("VVS1")) {
                    throw new IOException("Invalid header magic for video: " + loc);
                }

                this.width = ((Double) header.get("width")).intValue();
                this.height = ((Double) header.get("height")).intValue();
                this.fps = ((Double) header.get("fps")).intValue();
                this.totalChunks = ((Double) header.get("chunks")).intValue();
                this.audioFile = (String) header.get("audio");
            }
        } catch (IOException | RuntimeException e) {
            try {
                data.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }

        System.out.println("[VideoStreamReader] " + loc + " " + width + "x" + height + "@" + fps + "fps " + totalChunks + "chunks");
    }

    /**
     * Returns the frames of one chunk, possibly as an empty array, or null once the stream is
     * done. Each early end sets finished, so later calls return null at once: chunk count reached,
     * end of file, a non-positive size or a short read. Inside a chunk, a non-positive length, a
     * short frame or the end of the inflated data stops the list and keeps the frames read so far.
     */
    public byte[][] readNextChunk() throws IOException {
        if (finished) return null;

        if (currentChunk >= totalChunks) {
            finished = true;
            return null;
        }

        int compSize;
        try {
            compSize = readLEInt(data);
        } catch (EOFException e) {
            finished = true;
            return null;
        }

        if (compSize <= 0) {
            finished = true;
            return null;
        }

        byte[] compData = data.readNBytes(compSize);
        if (compData.length < compSize) {
            finished = true;
            return null;
        }

        InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(compData));
        DataInputStream chunkStream = new DataInputStream(inflater);

        List<byte[]> frames = new ArrayList<>();

        try {
            while (true) {
                int frameLen = readLEInt(chunkStream);
                if (frameLen <= 0) break;

                byte[] frame = chunkStream.readNBytes(frameLen);
                if (frame.length < frameLen) break;
                frames.add(frame);
            }
        } catch (EOFException e) {
            // end of chunk data
        } finally {
            chunkStream.close();
        }

        // Advanced only after a whole chunk was read and inflated.
        currentChunk++;

        return frames.toArray(new byte[0][]);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void close() throws IOException {
        data.close();
    }

    /**
     * Assembles four bytes least significant first, e.g. 10 00 00 00 gives 16, and a top byte of
     * 0x80 or more yields a negative value. readUnsignedByte throws EOFException at end of stream,
     * which readNextChunk treats as the end of the data.
     */
    private static int readLEInt(DataInputStream in) throws IOException {
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        int b3 = in.readUnsignedByte();
        int b4 = in.readUnsignedByte();
        return (b1) | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }
}

/*
 * Decodes whole videos ahead of time and keeps them in memory, keyed by resource location.
 * cacheVideo runs on a two-thread daemon pool, pulls frames through a VideoChunkCache and turns
 * each encoded image into a direct RGBA ByteBuffer. Only after the stream ends does it put the
 * finished CachedVideo into the map and complete the returned future, so getCached and isCached
 * see a video only once loading has completed. A failed load completes the future exceptionally
 * and leaves the map unchanged.
 */
package selnenor.vault.client.video;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

public class VideoFrameCache {
    private static final VideoFrameCache INSTANCE = new VideoFrameCache();
    private final Map<ResourceLocation, CachedVideo> cache = new ConcurrentHashMap<>();
    /**
     * Daemon threads do not keep the JVM alive for pending loads, and the loaders run one step
     * below normal priority.
     */
    private final ExecutorService cacheExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "VideoCacheLoader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    public static VideoFrameCache getInstance() {
        return INSTANCE;
    }

    /**
     * Holds one decoded video: frames[i] is the RGBA pixel data of the i-th frame that decoded,
     * with frames that failed to decode left out.
     */
    public static class CachedVideo {
        public final ByteBuffer[] frames;
        public final int width, height, fps;
        public final long totalFrames;

        CachedVideo(ByteBuffer[] frames, int width, int height, int fps, long totalFrames) {
            this.frames = frames;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.totalFrames = totalFrames;
        }
    }

    public CompletableFuture<CachedVideo> cacheVideo(ResourceLocation videoFile, ResourceLocation audioFile) {
        CompletableFuture<CachedVideo> future = new CompletableFuture<>();
        cacheExecutor.submit(() -> {
            VideoStreamReader stream = null;
            try {
                stream = new VideoStreamReader(videoFile);
                VideoChunkCache cache = new VideoChunkCache(stream);

                int width = stream.width;
                int height = stream.height;
                int fps = stream.fps;
                // Computed as totalChunks times 10 rather than counted, so it can differ from
                // frames.length.
                long totalFrames = stream.totalChunks * 10L;
                List<ByteBuffer> frameList = new ArrayList<>();
                Object lock = new Object();

                while (!cache.isFinished()) {
                    byte[] frameData = cache.nextFrame();
                    if (frameData != null) {
                        ByteBuffer decoded = decodeFrame(frameData, width, height);
                        if (decoded != null) frameList.add(decoded);
                    } else {
                        // no frame yet — yield briefly or finish if done
                        if (stream.isFinished()) break;
                        // nextFrame returned nothing while the stream is still open, so the loop
                        // pauses up to 10 ms on a private lock that nothing notifies, then polls
                        // again.
                        synchronized (lock) {
                            try {
                                lock.wait(10);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored and the loop ends, so the frames
                                // decoded so far are still cached as if they were the whole video.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }

                CachedVideo cached = new CachedVideo(frameList.toArray(new ByteBuffer[0]), width, height, fps, totalFrames);
                // A second load of the same file replaces the earlier entry.
                this.cache.put(videoFile, cached);
                stream.close();
                cache.close();
                System.out.println("[VideoFrameCache] Cached " + videoFile + " (" + frameList.size() + " frames)");
                future.complete(cached);
            } catch (Exception e) {
                System.err.println("[VideoFrameCache] Failed to cache " + videoFile + ": " + e.getMessage());
                e.printStackTrace();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    private ByteBuffer decodeFrame(byte[] frameBytes, int expectedWidth, int expectedHeight) {
        try {
            // ImageIO returns null when no registered reader recognises the bytes, and that frame
            // is then dropped.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(frameBytes));
            if (img == null) return null;
            int w = img.getWidth();
            int h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(0, 0, w, h, pixels, 0, w);
            // Four bytes per pixel, so a 640 by 360 frame takes 921600 bytes of native memory.
            ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
            for (int argb : pixels) {
                buf.put((byte) ((argb >> 16) & 0xFF));
                buf.put((byte) ((argb >> 8) & 0xFF));
                buf.put((byte) (argb & 0xFF));
                // ARGB ints are written as R, G, B, A bytes, so 0x80FF0000 becomes FF 00 00 80.
                buf.put((byte) ((argb >> 24) & 0xFF));
            }
            // Flipping sets position 0 and the limit at the data's end, so readers get the whole
            // frame.
            buf.flip();
            return buf;
        } catch (Exception e) {
            System.err.println("[VideoFrameCache] Failed to decode frame: " + e.getMessage());
            return null;
        }
    }



    public CachedVideo getCached(ResourceLocation videoFile) {
        return cache.get(videoFile);
    }

    public boolean isCached(ResourceLocation videoFile) {
        return cache.containsKey(videoFile);
    }

    /**
     * Loads still running are not cancelled, and each one adds its entry when it finishes.
     */
    public void clearCache() {
        cache.clear();
    }

    public void shutdown() {
        // Running loads continue, and a later cacheVideo call has its submit rejected by the
        // executor with RejectedExecutionException.
        cacheExecutor.shutdown();
    }
}

/*
 * Plays a video onto a dynamic texture, either from frames already held by VideoFrameCache or by
 * streaming chunks through VideoStreamReader and VideoChunkCache. In streaming mode a daemon
 * thread decodes image bytes into RGBA buffers and queues them. The caller's tick picks the frame
 * that matches the clock, which is the audio source position while audio plays and wall time
 * otherwise. Every texture upload is deferred to the render thread with its own copy of the
 * pixels. isFinished and getFadeAlpha let the caller fade the picture in and out, and close stops
 * the decoder before releasing stream, texture and audio.
 */
package selnenor.vault.client.video;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.GL11;

public class VideoPlayer implements AutoCloseable {
    /**
     * Passed to alGetSourcei in tick; the value read back, divided by the sample rate, is the
     * audio clock in seconds.
     */
    private static final int AL_SAMPLE_OFFSET = 0x1025;
    /**
     * Length in milliseconds of both the fade-in after start and the fade-out after the nominal
     * end.
     */
    private static final long FADE_MS = 1000;
    private final VideoStreamReader stream;
    private final VideoChunkCache cache;
    private final DynamicTexture texture;
    private final ResourceLocation textureLoc;
    private final VideoAudioPlayer audio;
    private final int width, height, fps;
    private final long totalFrames;
    /**
     * Stays -1 until a first frame is shown; tickSynced only ever moves it forward.
     */
    private final AtomicInteger currentFrameIndex = new AtomicInteger(-1);
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Frames decoded ahead by decoderLoop, in increasing index order; the loop stops adding at
     * three waiting, and tickSynced consumes them.
     */
    private final BlockingQueue<DecodedFrame> decodedFrameQueue = new LinkedBlockingQueue<>();
    private final ExecutorService decoderThread;
    /**
     * Cleared when the decoder ends or close runs; its monitor is also what the decoder waits on
     * and what close notifies.
     */
    private final AtomicBoolean decoderRunning = new AtomicBoolean(true);
    private final selnenor.vault.client.video.VideoFrameCache.CachedVideo cachedVideo;
    private final boolean usingCache;
    private final long startTime;

    /**
     * Cached mode takes its dimensions from the cache entry and needs no stream or thread.
     * Streaming mode reads the header and decodes frame 0 synchronously, so a picture exists
     * before the decoder starts at frame 1. Audio is optional: any failure to load or play it is
     * logged, and timing falls back to the wall clock.
     */
    public VideoPlayer(ResourceLocation videoFile, ResourceLocation audioFile) throws Exception {
        selnenor.vault.client.video.VideoFrameCache.CachedVideo cached =
                selnenor.vault.client.video.VideoFrameCache.getInstance().getCached(videoFile);

        this.usingCache = cached != null;
        this.cachedVideo = cached;

        if (usingCache) {
            this.width = cached.width;
            this.height = cached.height;
            this.fps = cached.fps;
            this.totalFrames = cached.totalFrames;
            this.stream = null;
            this.cache = null;
            this.decoderThread = null;

            if (cached.frames.length > 0) {
                updateTexture(cached.frames[0]);
                this.currentFrameIndex.set(0);
            }
        } else {
            this.stream = new VideoStreamReader(videoFile);
            this.cache = new VideoChunkCache(stream);

            this.width = stream.width;
            this.height = stream.height;
            this.fps = stream.fps;
            // Estimated as ten frames per chunk, e.g. 30 chunks give 300 frames. It sets the
            // nominal end used by the fade-out.
            this.totalFrames = (long) stream.totalChunks * 10;

            this.decoderThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "VideoDecoder");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

            byte[] firstFrameData = cache.nextFrame();
            if (firstFrameData != null) {
                DecodedFrame firstFrame = decodeFrame(firstFrameData, 0);
                if (firstFrame != null) {
                    updateTexture(firstFrame.buffer);
                    currentFrameIndex.set(0);
                }
            }

            // Started only after frame 0 has been taken from the cache, so the decoder's first
            // bytes belong to frame 1.
            decoderThread.submit(this::decoderLoop);
        }

        this.texture = new DynamicTexture(width, height, true);
        this.textureLoc = Minecraft.m_91087_().m_91097_().m_118490_("video/" + videoFile.m_135815_(), texture);

        VideoAudioPlayer audioTmp = null;
        try {
            byte[] ogg;
            try (Resource audioResource = Minecraft.m_91087_().m_91098_().m_142591_(audioFile)) {
                ogg = audioResource.m_6679_().readAllBytes();
            }
            audioTmp = new VideoAudioPlayer(ogg);
            audioTmp.play();
        } catch (Exception e) {
            System.err.println("[VideoPlayer] No audio found for " + videoFile + ": " + e.getMessage());
        }
        this.audio = audioTmp;

        // Taken after setup and audio start, so wall-clock timing and both fades count from here.
        this.startTime = System.currentTimeMillis();

        System.out.println("[VideoPlayer] Created for " + videoFile + " (" + width + "x" + height + "@" + fps + "fps)");
    }

    /**
     * Runs on the decoder thread until it is stopped, playback finishes, or both stream and cache
     * report the end. Waits happen on the decoderRunning monitor, with the stop flags re-checked
     * inside the lock, so a notify from close ends a wait early. The index grows only when a
     * decode succeeds, so an undecodable frame leaves no gap and the next frame takes its index.
     * Any exception ends the loop, and the finally clears decoderRunning, which tickSynced must
     * see before it can finish.
     */
    private void decoderLoop() {
        int nextFrameIndex = 1;

        try {
            while (decoderRunning.get() && !finished.get()) {
                // Back-pressure: with three frames already waiting, sleep up to 10 ms instead of
                // decoding further ahead.
                if (decodedFrameQueue.size() >= 3) {
                    synchronized (decoderRunning) {
                        if (!decoderRunning.get() || finished.get()) break;
                        try {
                            decoderRunning.wait(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    continue;
                }

                byte[] frameData = cache.nextFrame();
                if (frameData == null) {
                    // No bytes may only mean the cache has not filled yet; the stream counts as
                    // exhausted only when both report finished.
                    if (stream.isFinished() && cache.isFinished()) {
                        break;
                    }
                    synchronized (decoderRunning) {
                        if (!decoderRunning.get() || finished.get()) break;
                        try {
                            decoderRunning.wait(5);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    continue;
                }

                DecodedFrame decoded = decodeFrame(frameData, nextFrameIndex);
                if (decoded != null) {
                    decodedFrameQueue.offer(decoded);
                    nextFrameIndex++;
                }
            }
        } catch (Exception e) {
            System.err.println("[VideoPlayer] Decoder thread error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            decoderRunning.set(false);
        }
    }

    /**
     * Decodes one compressed image with ImageIO and repacks its ARGB pixels as RGBA bytes in a
     * direct buffer, e.g. the pixel 0x80FF2010 becomes FF 20 10 80. Returns null when ImageIO
     * cannot read the format or decoding throws, so callers skip that frame.
     */
    private DecodedFrame decodeFrame(byte[] frameBytes, int frameIndex) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(frameBytes));
            if (img == null) return null;

            int w = img.getWidth();
            int h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(0, 0, w, h, pixels, 0, w);

            ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
            for (int argb : pixels) {
                buf.put((byte) ((argb >> 16) & 0xFF)); // R
                buf.put((byte) ((argb >> 8) & 0xFF));  // G
                buf.put((byte) (argb & 0xFF));         // B
                buf.put((byte) ((argb >> 24) & 0xFF)); // A
            }
            // Sets the limit to the bytes written and the position back to 0, so the upload reads
            // the whole frame from its start.
            buf.flip();

            return new DecodedFrame(buf, frameIndex);
        } catch (Exception e) {
            System.err.println("[VideoPlayer] Failed to decode frame " + frameIndex + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Seconds come from the OpenAL source's sample offset while audio plays, e.g. 88200 samples at
     * 44100 Hz gives 2.0 s, and otherwise from milliseconds since construction.
     */
    public void tick() {
        if (finished.get()) return;

        // Use audio clock as master when playing - audio is the authoritative timeline
        float seconds;

        if (audio != null && audio.isPlaying()) {
            int sampleOffset = AL10.alGetSourcei(audio.getSourceId(), AL_SAMPLE_OFFSET);
            int sampleRate = audio.getSampleRate();
            seconds = (float) sampleOffset / sampleRate;
        } else {
            seconds = (System.currentTimeMillis() - startTime) / 1000.0f;
        }

        tickSynced(seconds);
    }

    /**
     * Target frame is seconds times fps, capped at the last frame when cached, e.g. 2.5 s at
     * 24 fps gives frame 60.
     */
    public void tickSynced(float seconds) {
        if (finished.get()) return;

        int targetFrame = (int) (seconds * fps);
        if (usingCache) targetFrame = Math.min(targetFrame, (int) totalFrames - 1);
        int current = currentFrameIndex.get();

        if (usingCache) {
            // Cached mode: jump directly to target frame
            if (targetFrame > current && targetFrame < cachedVideo.frames.length) {
                updateTexture(cachedVideo.frames[targetFrame]);
                currentFrameIndex.set(targetFrame);
            }
            // Playback ends once the target reaches the last cached frame.
            if (targetFrame >= cachedVideo.frames.length - 1) {
                finished.set(true);
            }
        } else {
            // Streaming mode: skip frames if we're too far behind
            if (targetFrame > current) {
                // If we're more than 5 frames behind, skip ahead to catch up
                if (targetFrame - current > 5) {
                    // Drain queue until we find a frame close to target
                    DecodedFrame frame;
                    // Example: while frame 10 is shown and the target is 20, frames below 18 are
                    // discarded and the first with index 18 or more is shown. If the queue empties
                    // first, nothing changes this tick and the dropped frames are gone.
                    while ((frame = decodedFrameQueue.poll()) != null) {
                        if (frame.frameIndex >= targetFrame - 2) {
                            updateTexture(frame.buffer);
                            currentFrameIndex.set(frame.frameIndex);
                            break;
                        }
                    }
                } else {
                    // Within five frames, at most one queued frame is shown per call, so a lag
                    // closes by one frame per tick.
                    DecodedFrame frame = decodedFrameQueue.poll();
                    if (frame != null && frame.frameIndex > current) {
                        updateTexture(frame.buffer);
                        currentFrameIndex.set(frame.frameIndex);
                    }
                }
            }
            // Finishes once the decoder has stopped and every queued frame has been consumed.
            if (stream.isFinished() && cache.isFinished() && !decoderRunning.get() && decodedFrameQueue.isEmpty()) {
                finished.set(true);
            }
        }
    }

    /**
     * The upload runs later on the render thread, so it gets a private copy. Rewinding the source
     * before and after lets a buffer held in the frame cache be shown again from its start. The
     * upload always covers the player's width and height, whatever size the decoded image had.
     */
    private void updateTexture(ByteBuffer buffer) {
        if (buffer == null) return;

        // Copy buffer contents to a persistent buffer that won't be reused
        ByteBuffer copy = ByteBuffer.allocateDirect(buffer.capacity());
        buffer.rewind();
        copy.put(buffer);
        copy.flip();
        buffer.rewind();

        // Schedule GL upload on the render thread
        RenderSystem.m_69879_(() -> {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.m_117963_());
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, copy);
        });
    }

    public ResourceLocation getTexture() {
        return textureLoc;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFinished() {
        return finished.get();
    }

    /**
     * Ramps from 0 to 1 over the first second after start. Once finished, it fades by the time
     * past the nominal end of totalFrames at fps: 300 frames at 30 fps end at 10000 ms, so at
     * 10500 ms elapsed the alpha is 0.5, and it reaches 0 at 11000 ms.
     */
    public float getFadeAlpha() {
        long elapsed = System.currentTimeMillis() - startTime;
        float fadeIn = Math.min(1.0f, elapsed / (float) FADE_MS);

        if (finished.get()) {
            long totalDuration = (long)(totalFrames * (1000.0f / fps));
            long sinceEnd = elapsed - totalDuration;
            float fadeOut = 1.0f - Math.min(1.0f, sinceEnd / (float) FADE_MS);
            return Math.max(0, fadeOut);
        }

        return fadeIn;
    }

    /**
     * Sets finished first so tick and the decoder loop stop. It then wakes the decoder through the
     * monitor it waits on and allows the thread one second before interrupting it. Only after that
     * does it close stream and cache. Texture and audio are released in both modes.
     */
    @Override
    public void close() {
        finished.set(true);

        if (!usingCache) {
            synchronized (decoderRunning) {
                decoderRunning.set(false);
                decoderRunning.notifyAll();
            }

            if (decoderThread != null) {
                decoderThread.shutdown();
                try {
                    if (!decoderThread.awaitTermination(1, TimeUnit.SECONDS)) {
                        decoderThread.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    decoderThread.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            decodedFrameQueue.clear();

            try { if (stream != null) stream.close(); } catch (Exception ignored) {}
            if (cache != null) cache.close();
        }

        texture.close();
        if (audio != null) audio.close();
    }

    /**
     * Pairs a pixel buffer with the frame index it was decoded for, which tickSynced compares
     * against its target.
     */
    private static class DecodedFrame {
        final ByteBuffer buffer;
        final int frameIndex;

        DecodedFrame(ByteBuffer buffer, int frameIndex) {
            this.buffer = buffer;
            this.frameIndex = frameIndex;
        }
    }
}

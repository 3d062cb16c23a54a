/*
 * Plays one Ogg Vorbis clip through OpenAL. The constructor decodes the whole byte array to 16-bit
 * PCM with stb_vorbis, opens its own default device and context, makes that context current for
 * the constructing thread only, and uploads the samples into a single buffer attached to a single
 * source. play, isPlaying and the timing getters issue AL calls against whatever context is
 * current on the calling thread, so they belong on the thread that built the player and before
 * close, which stops the source and releases the buffer, context and device.
 */
package selnenor.vault.client.video;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class VideoAudioPlayer implements AutoCloseable {
    private final long device;
    private final long context;
    private final int sourceId;
    private final int bufferId;
    private final int sampleRate;
    private final int channels;
    private final int totalSamples;

    public VideoAudioPlayer(byte[] oggData) {
        STBVorbisInfo info;
        ShortBuffer pcm;
        int samples = 0;
        info = STBVorbisInfo.malloc();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // stb_vorbis reads from native memory, so the Ogg bytes are copied into an off-heap
            // buffer that has to be freed by hand on both the failure and success paths.
            ByteBuffer dataBuffer = MemoryUtil.memAlloc(oggData.length);
            dataBuffer.put(oggData).flip();

            IntBuffer error = stack.mallocInt(1);
            long decoder = STBVorbis.stb_vorbis_open_memory(dataBuffer, error, null);
            if (decoder == 0L) {
                MemoryUtil.memFree(dataBuffer);
                info.free();
                throw new RuntimeException("Failed to open OGG stream, error=" + error.get(0));
            }
            STBVorbis.stb_vorbis_get_info(decoder, info);

            samples = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
            // The stream length counts samples per channel while the decoded output is
            // interleaved, so the buffer holds samples times channels shorts; a 10 s stereo clip
            // at 44100 Hz needs 882000.
            pcm = MemoryUtil.memAllocShort(samples * info.channels());
            STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, info.channels(), pcm);

            STBVorbis.stb_vorbis_close(decoder);
            MemoryUtil.memFree(dataBuffer);
        }
        this.sampleRate = info.sample_rate();
        this.channels = info.channels();
        this.totalSamples = samples;
        info.free();

        this.device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) throw new IllegalStateException("Failed to open OpenAL device");

        this.context = ALC10.alcCreateContext(device, (IntBuffer) null);
        // This context becomes current for this thread only, so the AL10 calls below target it
        // while the game's sound engine keeps its own process-wide context.
        EXTThreadLocalContext.alcSetThreadContext(context);
        // Builds the LWJGL capability tables for this device on this thread, which the AL10 calls
        // below need.
        AL.createCapabilities(ALC.createCapabilities(device));

        this.bufferId = AL10.alGenBuffers();
        this.sourceId = AL10.alGenSources();

        int format = (channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        AL10.alBufferData(bufferId, format, pcm, sampleRate);
        AL10.alSourcei(sourceId, AL10.AL_BUFFER, bufferId);

        // alBufferData copies the samples into the OpenAL buffer, so the native PCM can be
        // released right after the upload.
        MemoryUtil.memFree(pcm);
        System.out.println("[VideoAudioPlayer] Loaded raw PCM (" + oggData.length + " bytes, " + channels + "ch @" + sampleRate + "Hz)");
    }


    public void play() {
        AL10.alSourcePlay(sourceId);
    }

    public boolean isPlaying() {
        return AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    @Override
    public void close() {
        // The source is stopped and deleted before its attached buffer, and the context is
        // destroyed before the device is closed. The thread is given back to the game's context
        // before this one is destroyed.
        EXTThreadLocalContext.alcSetThreadContext(context);
        AL10.alSourceStop(sourceId);
        AL10.alDeleteSources(sourceId);
        AL10.alDeleteBuffers(bufferId);
        EXTThreadLocalContext.alcSetThreadContext(0L);
        // Drops this thread's AL capabilities, which refer to the device closed below.
        AL.setCurrentThread(null);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
    }

    public int getSourceId() {
        return this.sourceId;
    }

    public float getPlaybackTimeSeconds() {
        // Returns 0 whenever the source is not playing, including paused or finished, not only
        // before play. A sample offset of 66150 at 44100 Hz reads as 1.5 s.
        if (!this.isPlaying()) return 0.0f;
        int sampleOffset = AL10.alGetSourcei(this.sourceId, 4133); // AL_SAMPLE_OFFSET
        return sampleOffset / (float) this.sampleRate;
    }

    public float getDurationSeconds() {
        // Uses the per-channel sample count, so the channel count does not affect the result:
        // 441000 samples at 44100 Hz is 10 s.
        return totalSamples / (float) sampleRate;
    }

}

/*
 * Hands out frames one at a time from a VideoStreamReader, using a FIFO queue. On each call it
 * reads one whole chunk into the queue while the queue holds fewer than eight frames and the
 * reader is not finished.
 */
package selnenor.vault.client.video;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class VideoChunkCache implements AutoCloseable {
    private final VideoStreamReader reader;
    private final Queue<byte[]> frameQueue = new LinkedList<>();
    private final int maxCachedFrames = 8;

    public VideoChunkCache(VideoStreamReader reader) {
        this.reader = reader;
    }

    public byte[] nextFrame() {
        try {
            // A whole chunk is queued at once, so the queue can grow past maxCachedFrames; null
            // frames are skipped.
            if (frameQueue.size() < maxCachedFrames && !reader.isFinished()) {
                byte[][] chunk = reader.readNextChunk();
                if (chunk != null) {
                    for (byte[] frame : chunk) {
                        if (frame != null) frameQueue.add(frame);
                    }
                }
            }
        } catch (IOException e) {
            // A read error is only logged; the call still returns a queued frame, or null if none
            // is left.
            e.printStackTrace();
        }
        return frameQueue.poll();
    }

    public boolean isFinished() {
        return reader.isFinished() && frameQueue.isEmpty();
    }

    @Override
    public void close() {
        // Only the queue is emptied; the reader is not closed here.
        frameQueue.clear();
    }
}

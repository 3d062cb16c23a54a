package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.client.gui.helper.RevealText;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

import java.util.Arrays;
import java.util.List;

/**
 * <h2>The trader's word, written out</h2>
 * What the trader says, typed out one character at a time. Every character's
 * reveal time is decided up front from its beat's pause and pace, and the whole
 * line is wrapped at once, so a line never reflows while it types. Characters
 * from marked spans are drawn shimmering.
 */
public final class GreedTraderSpeech {

    private static final int SPEECH_RGB = 0xFFFFFF;

    /** The speech is drawn in quotes. */
    private static final String QUOTE = "\"";

    /**
     * The plain text of all beats joined. revealAtMs and marked hold one entry per character of
     * it.
     */
    private String text = "";
    private long startMs;
    private long[] revealAtMs = new long[0];
    /** Which output characters came from a marked span; same length as the output. */
    private boolean[] marked = new boolean[0];
    /**
     * Characters already counted toward a blip, so each blip needs that many new characters first.
     */
    private int blippedLength;

    private String wrappedText = "";
    private int wrappedWidth = -1;
    private List<String> wrappedLines = List.of();

    /** One beat: text, pause before it, and characters per second. */
    public record Beat(String text, long pauseBeforeMs, float charactersPerSecond) {}

    /**
     * Start writing a line, replacing whatever was being written.
     */
    public void say(String line, long now) {
        sayBeats(List.of(new Beat(line, 0L, GreedTraderMotion.SPEECH_CHARACTERS_PER_SECOND)), now);
    }

    /**
     * Start writing several beats as one line, each with its own pause and pace.
     */
    public void sayBeats(List<Beat> beats, long startMs) {
        StringBuilder joined = new StringBuilder();
        for (Beat beat : beats) {
            // The arrays are sized from the plain text, but they are filled from the parsed parts.
            // The parts' lengths must add up to the plain length. Otherwise the fill overruns the
            // arrays or leaves trailing zero times.
            joined.append(RevealText.plain(beat.text()));
        }
        text = joined.toString();
        this.startMs = startMs;
        blippedLength = 0;
        revealAtMs = new long[text.length()];
        marked = new boolean[text.length()];
        // The running time is kept as a double and rounded per character, so fractional intervals
        // do not drift. At 48 per second the tenth character lands at +208 ms, not 10 * 21.
        double revealAt = startMs;
        int index = 0;
        for (Beat beat : beats) {
            revealAt += beat.pauseBeforeMs();
            for (RevealText.Part part : RevealText.parse(beat.text())) {
                for (int character = 0; character < part.text().length(); character++) {
                    // Each character waits its own interval, so the first shows one interval after
                    // the pause, not at the beat's start.
                    revealAt += 1000.0 / beat.charactersPerSecond();
                    marked[index] = part.marked();
                    revealAtMs[index++] = Math.round(revealAt);
                }
            }
        }
    }

    /** How many characters the clock has revealed so far. */
    private int typedLength(long now) {
        // The binary search needs non-decreasing reveal times. That holds while pauses are not
        // negative and paces are positive.
        int found = Arrays.binarySearch(revealAtMs, now);
        if (found < 0) {
            // Not found gives the insertion point, which is the count of characters revealed
            // strictly before now.
            return -found - 1;
        }
        // equal reveal times are allowed; count all of them
        while (found + 1 < revealAtMs.length && revealAtMs[found + 1] == now) {
            found++;
        }
        return found + 1;
    }

    public boolean isTyping(long now) {
        return typedLength(now) < text.length();
    }

    /** When the last character is revealed. */
    public long doneAtMs() {
        return revealAtMs.length == 0 ? startMs : revealAtMs[revealAtMs.length - 1];
    }

    /**
     * Reveals the whole line at once.
     */
    public void finishTyping(long now) {
        // Clamping every time to now keeps the array sorted and makes everything count as
        // revealed. Pulling startMs back lets drawCentered draw at once.
        startMs = Math.min(startMs, now);
        for (int index = 0; index < revealAtMs.length; index++) {
            revealAtMs[index] = Math.min(revealAtMs[index], now);
        }
        // Marks everything as blipped, so no blip follows a forced finish.
        blippedLength = text.length();
    }

    /** Whether a blip falls due at this instant: one per {@code everyCharacters} new characters. */
    public boolean takeBlip(long now, int everyCharacters) {
        int typed = typedLength(now);
        // No blip once the line is complete. After a skipped frame, for example typed 7 with a
        // step of 3, the next blip is due at 10.
        if (typed < text.length() && typed - blippedLength >= everyCharacters) {
            blippedLength = typed;
            return true;
        }
        return false;
    }

    /** How many lines the quoted text takes at this width, at most {@code maxLines}. */
    public int lineCount(OptionsCanvas canvas, float maxWidth, int maxLines) {
        // Width is rounded the same way as in drawCentered, so both share the cached wrap.
        return Math.min(maxLines, wrapped(canvas, Math.round(maxWidth)).size());
    }

    private List<String> wrapped(OptionsCanvas canvas, int width) {
        // The cache is keyed on text and width only; a different canvas reuses the old lines.
        if (!text.equals(wrappedText) || width != wrappedWidth) {
            wrappedText = text;
            wrappedWidth = width;
            wrappedLines = canvas.wrap(QUOTE + text + QUOTE, width);
        }
        return wrappedLines;
    }

    /**
     * Draw what has been revealed so far, the block's last line resting at
     * {@code lastLineY}; the opening quote shows with the text and the closing
     * quote once typing is done.
     */
    public void drawCentered(
            OptionsCanvas canvas, float centreX, float lastLineY, float maxWidth, int maxLines, int lineHeight, long now) {
        // Empty text draws nothing, not even the quotes.
        if (text.isEmpty() || now < startMs) {
            return;
        }
        List<String> lines = wrapped(canvas, Math.round(maxWidth));
        int count = Math.min(maxLines, lines.size());
        // The opening quote counts from the start. The closing quote is added only when typing is
        // done. For example, with 5 characters typed and still typing, 6 are shown.
        int charactersLeft = typedLength(now) + QUOTE.length() + (isTyping(now) ? 0 : QUOTE.length());
        // The block grows upward from a fixed last line. With 3 lines of height 9, the first line
        // sits 18 above lastLineY.
        float firstY = lastLineY - (count - 1) * lineHeight;
        int lineStart = 0;
        for (int index = 0; index < count && charactersLeft > 0; index++) {
            String line = lines.get(index);
            // Centred on the whole wrapped line, so the text does not slide while it types.
            float lineX = Math.round(centreX - canvas.textWidth(line) / 2.0F);
            drawLine(canvas, line.substring(0, Math.min(line.length(), charactersLeft)), lineStart, lineX, firstY + index * lineHeight);
            // Assumes the wrap dropped exactly one space at each break. lineStart then stays
            // aligned with the quoted text for marking.
            charactersLeft -= line.length() + 1; // the space wrap ate between lines
            lineStart += line.length() + 1;
        }
    }

    /** One visible line, split into runs: marked runs shimmer, the rest are white. */
    private void drawLine(OptionsCanvas canvas, String shown, int lineStart, float x, float y) {
        int runStart = 0;
        for (int index = 1; index <= shown.length(); index++) {
            // A run closes at the end of what is shown, or where marking flips.
            if (index >= shown.length() || isMarked(lineStart + index) != isMarked(lineStart + runStart)) {
                String run = shown.substring(runStart, index);
                if (isMarked(lineStart + runStart)) {
                    canvas.text(
                            ShimmerText.shimmer(
                                    run,
                                    lineStart + runStart,
                                    0xFCBA03,
                                    0xFFF8E0),
                            x,
                            y,
                            SPEECH_RGB,
                            true);
                } else {
                    canvas.text(run, x, y, SPEECH_RGB, true);
                }
                // The next run continues where this one ended.
                x += canvas.textWidth(run);
                runStart = index;
            }
        }
    }

    private boolean isMarked(int quotedIndex) {
        // The offset is shifted past the opening quote. The quotes themselves and anything out of
        // range count as unmarked.
        int index = quotedIndex - QUOTE.length();
        return index >= 0 && index < marked.length && marked[index];
    }
}

// Stand-in for Mojang Brigadier: com.mojang.brigadier.suggestion.Suggestion (only what the mod uses).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return this.range;
    }

    public String getText() {
        return this.text;
    }

    public Message getTooltip() {
        return this.tooltip;
    }

    public String apply(String input) {
        if (this.range.getStart() == 0 && this.range.getEnd() == input.length()) {
            return this.text;
        }
        StringBuilder result = new StringBuilder();
        if (this.range.getStart() > 0) {
            result.append(input, 0, this.range.getStart());
        }
        result.append(this.text);
        if (this.range.getEnd() < input.length()) {
            result.append(input.substring(this.range.getEnd()));
        }
        return result.toString();
    }

    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) {
            return this;
        }
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) {
            result.append(command, range.getStart(), this.range.getStart());
        }
        result.append(this.text);
        if (range.getEnd() > this.range.getEnd()) {
            result.append(command, this.range.getEnd(), range.getEnd());
        }
        return new Suggestion(range, result.toString(), this.tooltip);
    }

    @Override
    public int compareTo(Suggestion o) {
        return this.text.compareTo(o.text);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Suggestion s && this.range.equals(s.range) && this.text.equals(s.text) && Objects.equals(this.tooltip, s.tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.range, this.text, this.tooltip);
    }

    @Override
    public String toString() {
        // Leaves the tooltip out of the text, whereas Brigadier's Suggestion.toString also prints
        // the tooltip.
        return "Suggestion{range=" + this.range + ", text='" + this.text + "'}";
    }
}

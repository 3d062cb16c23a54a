/*
 * Holds a core made of lines plus a greed flag, and derives its display name, look key, model,
 * colours and filtered line views from them. The look key drives the model and name colour lookups
 * in the deck-core config, and gemInk falls back to the name colour when the primary line is not a
 * stat line. writeNbt and readNbt round-trip the lines and the flag, and readNbt goes through the
 * same constructor check.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record DeckCore(List<CoreLine> lines, boolean greed) {

    public static final int GREED_CORE_LINES = 2;
    public static final int GREATER_GREED_CORE_LINES = 3;
    private static final String GREED_LOOK = "greed";
    private static final String GREATER_GREED_LOOK = "greater_greed";

    /**
     * Rejects an empty list, since primaryLine reads the first line as its fallback, then keeps an
     * unmodifiable copy so later changes to the caller's list do not reach the core.
     */
    public DeckCore {
        if (lines.isEmpty()) {
            throw new IllegalArgumentException("A core needs at least one line");
        }
        lines = List.copyOf(lines);
    }

    public String name() {
        if (this.greed) {
            return this.isGreaterGreed() ? "Greater Greed Core" : "Greed Core";
        }

        return switch (this.primaryLine().kind()) {
            case GREATER -> "Greater Core";
            case LEGENDARY -> "Legendary Core";
            case HARVEST -> "Harvest Core";
            case BOUNTY -> "Bounty Core";
            case COLOUR -> "Core";
        };
    }

    public String look() {
        if (this.greed) {
            return this.isGreaterGreed() ? GREATER_GREED_LOOK : GREED_LOOK;
        }

        return this.primaryLine().kind().key();
    }

    /**
     * The first line that is not a colour line leads; a core holding only colour lines falls back
     * to its first line.
     */
    private CoreLine primaryLine() {
        return this.lines.stream()
                .filter(line -> !line.kind().isColour())
                .findFirst()
                .orElse(this.lines.get(0));
    }

    /**
     * Counts stat lines only, so a greed core with three stat lines plus a colour line is greater,
     * while two stat lines and a colour line is not.
     */
    private boolean isGreaterGreed() {
        return this.statLines().size() >= GREATER_GREED_CORE_LINES;
    }

    public String modelId() {
        return ModConfigs.DECK_CORES.getModel(this.look());
    }

    public int nameColour() {
        return ModConfigs.DECK_CORES.getNameColour(this.look());
    }

    public int gemInk() {
        var line = this.primaryLine();

        // Only stat lines carry an attribute, and requireNonNull turns a stat line without one
        // into an exception.
        if (line.kind().isStat()) {
            return DeckCardValues.statColour(Objects.requireNonNull(line.attribute()));
        }

        return this.nameColour();
    }

    public List<CoreLine> statLines() {
        return this.lines.stream().filter(line -> line.kind().isStat()).toList();
    }

    public List<CoreLine> colourLines() {
        return this.lines.stream().filter(line -> line.kind().isColour()).toList();
    }

    public Optional<CoreLine> incomeLine(CoreLine.Kind kind) {
        return this.lines.stream().filter(line -> line.kind() == kind).findFirst();
    }

    public CompoundTag writeNbt() {
        var nbt = new CompoundTag();
        var lines = new ListTag();
        this.lines.forEach(line -> lines.add(line.writeNbt()));

        nbt.m_128365_("lines", lines);
        nbt.m_128379_("greed", this.greed);

        return nbt;
    }

    public static DeckCore readNbt(CompoundTag nbt) {
        List<CoreLine> lines = new ArrayList<>();
        var list = nbt.m_128437_("lines", 10);

        for (int i = 0; i < list.size(); i++) {
            lines.add(CoreLine.readNbt(list.m_128728_(i)));
        }

        // An empty or absent list makes the constructor throw.
        return new DeckCore(lines, nbt.m_128471_("greed"));
    }
}

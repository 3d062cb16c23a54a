package selnenor.vault.client.gui.screen.card;

import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.core.card.CardPos;

import java.util.List;
import java.util.Optional;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** One measured stat value, with the parts that individual card positions contribute to it. */
public record DeckStatRow(String key, GearStatGroup group, int order, String label,
                          boolean colouredStat, int valueColor, ItemStack icon, double value,
                          DoubleFunction<String> valueText, List<DeckStatRow.Part> parts,
                          @Nullable Supplier<List<Component>> tooltip, boolean quiet) {

    /** One card position's share of the row. */
    public record Part(CardPos position, double value) {
    }

    /** The first part at {@code position}, if any. */
    public Optional<Part> partAt(CardPos position) {
        // Only the first part at the position is returned. Further parts at the same position are
        // not added to it. The result is empty when the position has no part.
        return this.parts.stream().filter(part -> part.position().equals(position)).findFirst();
    }
}

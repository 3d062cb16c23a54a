package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Colored cost lines shared by the station pages: one line per input — glyph green when
 * enough, red when not, white amount, gray item name.
 */
public final class StationCostLines {

    private static final String ENOUGH_GLYPH = "\u2714 ";
    private static final String MISSING_GLYPH = "\u274c ";

    private StationCostLines() {
    }

    /** One cost line per input stack (count and name), colored by {@code hasEnough}. */
    public static List<Component> forInputs(List<ItemStack> inputs, Predicate<ItemStack> hasEnough) {
        // One line per input in input order; hasEnough is tested once per stack, and empty inputs
        // give an empty list.
        List<Component> lines = new ArrayList<>();
        for (ItemStack input : inputs) {
            lines.add(line(hasEnough.test(input), input.m_41613_(), input.m_41786_()));
        }
        return lines;
    }

    /** A cost line with a numeric amount — glyph colored green/red, amount white, name gray. */
    public static MutableComponent line(boolean enough, long amount, Component name) {
        return line(enough, TextUtil.fullNumber(amount), name);
    }

    /** A cost line with a numeric amount and a plain-text name. */
    public static MutableComponent line(boolean enough, long amount, String name) {
        return line(enough, TextUtil.fullNumber(amount), new TextComponent(name));
    }

    /** A cost line with a pre-formatted amount text. */
    public static MutableComponent line(boolean enough, String amount, String name) {
        return line(enough, amount, new TextComponent(name));
    }

    private static MutableComponent line(boolean enough, String amount, Component name) {
        // Spacing lives in the parts: both glyph strings end with a space and the amount gets one
        // appended, so the name needs none.
        return new TextComponent(enough ? ENOUGH_GLYPH : MISSING_GLYPH)
                .m_130940_(enough ? ChatFormatting.GREEN : ChatFormatting.RED)
                .m_7220_(new TextComponent(amount + " ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(name.m_6881_().m_130940_(ChatFormatting.GRAY));
    }
}

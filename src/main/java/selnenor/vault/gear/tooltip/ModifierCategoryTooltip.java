package selnenor.vault.gear.tooltip;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

/**
 * The marks that set greater and legendary modifiers apart in tooltips: a grade sign before the
 * line in its own colour.
 */
public final class ModifierCategoryTooltip {
    private static final int GREATER_RGB = 0x55FFFF;
    private static final int LEGENDARY_RGB = 0xFFAA00;

    private ModifierCategoryTooltip() {
    }

    public static String gradeSign(boolean legendary) {
        return legendary ? "\u2726" : "\u2727";
    }

    public static int gradeSignRgb(boolean legendary) {
        return legendary ? LEGENDARY_RGB : GREATER_RGB;
    }

    /**
     * How far the sign's shimmer gradient is lifted; legendary marks shimmer more.
     */
    public static float gradeShimmerLift(boolean legendary) {
        return legendary ? 0.35F : 0.2F;
    }

    private static MutableComponent withSign(MutableComponent line, boolean legendary) {
        return new TextComponent(gradeSign(legendary) + " ")
                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(gradeSignRgb(legendary))))
                .m_7220_(line);
    }

    public static MutableComponent modifyGreaterTooltip(MutableComponent line) {
        return withSign(line, false);
    }

    public static MutableComponent modifyLegendaryTooltip(MutableComponent line) {
        return withSign(line, true);
    }
}

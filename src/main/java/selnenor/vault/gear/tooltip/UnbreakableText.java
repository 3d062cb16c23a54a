/*
 * Builds the single Unbreakable tooltip line and chooses its look by which side is running: a
 * steady platinum colour off the client, and on the client a shimmer from ShimmerText between
 * platinum and white.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.client.gui.helper.ShimmerText;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** The Unbreakable tooltip line in platinum. */
public final class UnbreakableText
{
    public static final String WORD = "Unbreakable";
    public static final int PLATINUM_RGB = 0xAEB9C6;
    public static final int PLATINUM_BRIGHT_RGB = 0xFFFFFF;

    private UnbreakableText()
    {
    }

    /** Plain platinum text off the client; shimmering text on the client. */
    public static MutableComponent line()
    {
        // Only the client gets the animated shimmer; every other side gets the same word in plain
        // platinum.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return new TextComponent(WORD).m_130948_(Style.f_131099_.m_178520_(PLATINUM_RGB));
        }
        return ShimmerText.shimmer(WORD, PLATINUM_RGB, PLATINUM_BRIGHT_RGB);
    }
}

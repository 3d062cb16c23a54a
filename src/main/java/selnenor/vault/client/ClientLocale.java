/*
 * Returns the code of the language currently selected in the client, read fresh on each call.
 */
package selnenor.vault.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The code of the client's selected language.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientLocale {
    private ClientLocale() {
    }

    public static String get() {
        return Minecraft.m_91087_().m_91102_().m_118983_().getCode();
    }
}

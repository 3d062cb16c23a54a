package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.platform.Window;

import selnenor.vault.init.ModOptions;

import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shrinks the minecraft gui scale until a screen's content block fits the window (when the
 * fit-screens option is on), and gives the scale back when that screen leaves -- also when a
 * different screen replaces it without going through {@link #restore}, which the client tick
 * handler catches.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class GuiScaleFit {

    /**
     * The one screen holding a lowered scale, or null while the user's chosen scale applies.
     */
    @Nullable private static Screen loweredFor;

    private GuiScaleFit() {}

    /**
     * Lowers the gui scale (never below 1) until a neededWidth x neededHeight block fits the
     * window, if the fit-screens option is enabled.
     */
    public static void fit(Screen screen, int neededWidth, int neededHeight) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final Window window = minecraft.m_91268_();
        final int chosenScale = chosenScale(minecraft);
        int guiScale = chosenScale;
        // The option is read on every pass; when it is off, the scale goes straight back to the
        // chosen one. A 1920 x 1080 window at scale 4 gives 480 x 270, so a 400 x 300 block drops
        // the scale to 3 (640 x 360).
        while (ModOptions.FIT_SCREENS_TO_WINDOW.getValue().booleanValue() && guiScale > 1
                && !fitsAt(window, guiScale, neededWidth, neededHeight)) {
            guiScale--;
        }

        // Cleared when no lowering was needed, so a screen that fits never claims the scale.
        loweredFor = guiScale < chosenScale ? screen : null;
        if (guiScale != window.m_85449_()) {
            window.m_85378_(guiScale);
        }
    }

    /**
     * Checks row counts from mostRows down to fewestRows and returns the first one whose block of
     * neededWidth x neededHeightForRows(rows) fits the window at the chosen scale, or fewestRows
     * if none does.
     */
    public static int rowsThatFit(int neededWidth, IntUnaryOperator neededHeightForRows, int fewestRows, int mostRows) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final Window window = minecraft.m_91268_();
        final int guiScale = chosenScale(minecraft);
        // Tests against the chosen scale, not a lowered one. fewestRows itself is never tested and
        // is also the result when mostRows <= fewestRows.
        for (int rows = mostRows; rows > fewestRows; rows--) {
            if (fitsAt(window, guiScale, neededWidth, neededHeightForRows.applyAsInt(rows))) {
                return rows;
            }
        }
        return fewestRows;
    }

    /** Re-derives the user-chosen gui scale if a lower scale has been lingering for this screen. */
    public static void restore(Screen screen) {
        // A restore from a screen that does not hold the lowered scale leaves it in place.
        if (loweredFor != screen) {
            return;
        }

        loweredFor = null;
        final Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91268_().m_85378_(chosenScale(minecraft));
    }

    private static int chosenScale(Minecraft minecraft) {
        final Window window = minecraft.m_91268_();
        return window.m_85385_(minecraft.f_91066_.f_92072_, minecraft.m_91390_());
    }

    private static boolean fitsAt(Window window, int guiScale, int neededWidth, int neededHeight) {
        return window.m_85441_() / guiScale >= neededWidth && window.m_85442_() / guiScale >= neededHeight;
    }

    @SubscribeEvent
    public static void restoreAfterUnusualScreenSwap(TickEvent.ClientTickEvent event) {
        // Acts only at tick end, and only while some screen holds a lowered scale.
        if (event.phase != TickEvent.Phase.END || loweredFor == null) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ == loweredFor) {
            return;
        }

        // The claim is dropped first, so this runs once per swap.
        loweredFor = null;
        minecraft.m_5741_();
    }
}

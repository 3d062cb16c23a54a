/*
 * Lets HUD elements push the tab player list down so it does not cover them. During a frame, HUD
 * code reports its bottom edge through holdBelowHud, and the largest value is kept. The ALL
 * overlay event resets that value at the start of each frame and remembers whether anything was
 * held. When the PLAYER_LIST pre-event sees a held value, it pushes and translates the pose, and
 * the post-event pops it. getTabListYOffset lets HUD code place itself below the list instead, but
 * it reports 0 when the list was held below the HUD in the previous frame, so the two placements
 * never both apply.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerListPlacement {

    private static final int MAX_LISTED_PLAYERS = 80;

    private static final int MAX_ROWS_PER_COLUMN = 20;

    private static final int ROW_HEIGHT = 9;

    private static final int LIST_TOP_Y = 10;

    private static final float LIST_BACKGROUND_TOP_Y = 9.0F;

    private static final float GAP_BELOW_HUD = 3.0F;

    /**
     * NaN means no HUD bottom has been reported so far this frame.
     */
    private static float hudBottomThisFrame = Float.NaN;

    private static boolean heldBelowHudLastFrame;

    private static boolean listMovedThisFrame;

    private PlayerListPlacement() {
    }

    public static int getTabListYOffset() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns 0 when there is no player, when the list's f_94524_ flag is off, or when the
        // list was moved below the HUD in the previous frame.
        if (minecraft.f_91074_ == null || !minecraft.f_91065_.m_93088_().f_94524_ || heldBelowHudLastFrame) {
            return 0;
        }

        int players = Math.min(MAX_LISTED_PLAYERS, minecraft.f_91074_.f_108617_.m_105142_().size());
        int columns = 1;
        int rows = players;
        // Adds columns until each column has at most 20 rows, using ceiling division. For example,
        // 45 players gives 2 columns of 23 rows, then 3 columns of 15, so the offset is 15·9 + 10
        // = 145. With 0 players the result is 10.
        while (rows > MAX_ROWS_PER_COLUMN) {
            columns++;
            rows = (players + columns - 1) / columns;
        }
        return rows * ROW_HEIGHT + LIST_TOP_Y;
    }

    public static void holdBelowHud(float screenHudBottomY) {
        // Bottoms at or past half of the window's m_85446_() value are ignored, so the list is not
        // pushed into the lower half of the screen.
        if (screenHudBottomY >= Minecraft.m_91087_().m_91268_().m_85446_() / 2.0F) {
            return;
        }

        // Several calls in one frame keep the lowest edge on screen: reports of 40 and 55 leave
        // 55.
        hudBottomThisFrame = Float.isNaN(hudBottomThisFrame)
                ? screenHudBottomY
                : Math.max(hudBottomThisFrame, screenHudBottomY);
    }

    /**
     * LOWEST priority makes this run after other handlers for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        if (event.getType() == RenderGameOverlayEvent.ElementType.ALL) {
            // The ALL pre-event marks the start of each frame. The held state of the previous
            // frame is saved for getTabListYOffset before the value is cleared for the new frame.
            heldBelowHudLastFrame = !Float.isNaN(hudBottomThisFrame);
            hudBottomThisFrame = Float.NaN;
            return;
        }

        if (event.getType() != RenderGameOverlayEvent.ElementType.PLAYER_LIST || Float.isNaN(hudBottomThisFrame)) {
            return;
        }

        PoseStack poseStack = event.getMatrixStack();
        poseStack.m_85836_();
        // The shift is chosen so the list background, which starts at y 9, lands 3 pixels below
        // the HUD. A bottom of 55 gives a shift of 49, putting the background top at 58.
        poseStack.m_85837_(0.0D, hudBottomThisFrame + GAP_BELOW_HUD - LIST_BACKGROUND_TOP_Y, 0.0D);
        // Records that a push happened, so the post-event pops only a push it made and leaves the
        // stack balanced.
        listMovedThisFrame = true;
    }

    @SubscribeEvent
    public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.PLAYER_LIST || !listMovedThisFrame) {
            return;
        }

        event.getMatrixStack().m_85849_();
        listMovedThisFrame = false;
    }
}

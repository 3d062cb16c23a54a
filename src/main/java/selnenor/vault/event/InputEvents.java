package selnenor.vault.event;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps track of whether shift and tab are held, for tooltips and HUD parts that change while a
 * key is down.
 */
@Mod.EventBusSubscriber(
   value = {Dist.CLIENT},
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class InputEvents {
   private static boolean leftShiftDown;
   private static boolean rightShiftDown;
   private static boolean isTabDown;

   public static boolean isShiftDown() {
      return leftShiftDown || rightShiftDown;
   }

   public static boolean isIsTabDown() {
      return isTabDown;
   }

   /** Presses and repeats hold a key down; a release lets it go. */
   @SubscribeEvent
   public static void onKey(InputEvent.KeyInputEvent event) {
      boolean down = event.getAction() != GLFW.GLFW_RELEASE;
      switch (event.getKey()) {
         case GLFW.GLFW_KEY_LEFT_SHIFT -> leftShiftDown = down;
         case GLFW.GLFW_KEY_RIGHT_SHIFT -> rightShiftDown = down;
         case GLFW.GLFW_KEY_TAB -> isTabDown = down;
         default -> {
         }
      }
   }
}

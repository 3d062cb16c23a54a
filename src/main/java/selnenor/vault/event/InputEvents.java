package selnenor.vault.event;

import selnenor.vault.client.EquippedItemActions;
import selnenor.vault.client.gui.screen.MapMarkerWheelScreen;
import selnenor.vault.client.gui.screen.PrestigePowerSelectionScreen;
import selnenor.vault.client.gui.screen.options.VaultOptionsMenuScreen;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.map.VaultMapAccess;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.AbilityQuickselectMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundOpenStatisticsMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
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
   private static final java.util.Set<String> HELD_QUICKFIRE = new java.util.HashSet<>();
   private static boolean castKeyHeld;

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
      // The invite popup's [F1] Accept / [F2] Decline: the answer goes to the server and the popup closes.
      boolean accept = event.getKey() == GLFW.GLFW_KEY_F1;
      if (event.getAction() == GLFW.GLFW_PRESS && (accept || event.getKey() == GLFW.GLFW_KEY_F2)
            && selnenor.vault.client.data.ClientInviteState.hasPendingInvite()) {
         selnenor.vault.network.message.ServerboundInviteResponseMessage.send(
               selnenor.vault.client.data.ClientInviteState.getInviteId(), accept);
         selnenor.vault.client.data.ClientInviteState.clearInvite();
      }
   }

   /**
    * The mod's keys that open a window or drink the worn potion, pressed in game (the game counts a click only while no screen is open). The
    * wheels stay open while the key is held and act when it is let go.
    */
   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      Minecraft mc = Minecraft.m_91087_();
      LocalPlayer player = mc.f_91074_;
      if (event.phase != TickEvent.Phase.END || player == null || ModKeybinds.openAbilityTree == null) {
         return;
      }
      if (mc.f_91080_ != null) {
         releaseHeldAbilityKeys();
         return;
      }
      if (ModKeybinds.openAbilityTree.m_90859_()) {
         ModNetwork.sendToServer(ServerboundOpenStatisticsMessage.INSTANCE);
      } else if (ModKeybinds.openVaultMap.m_90859_()) {
         VaultMapAccess.tryOpenFullScreenMap(player);
      } else if (ModKeybinds.openCompass.m_90859_()) {
         EquippedItemActions.openCompass(player);
      } else if (ModKeybinds.openMapMarkerWheel.m_90859_()) {
         mc.m_91152_(new MapMarkerWheelScreen());
      } else if (ModKeybinds.prestigeActivationScreenKey.m_90859_()) {
         mc.m_91152_(new PrestigePowerSelectionScreen());
      } else if (ModKeybinds.drinkPotion.m_90859_()) {
         EquippedItemActions.drinkPotion();
      } else if (ModKeybinds.openVaultOptions.m_90859_()) {
         mc.m_91152_(new VaultOptionsMenuScreen(null));
      } else if (ModKeybinds.toggleHudPieces.m_90859_()) {
         // HUD pieces set to show on the toggle key.
         HudEntries.togglePieces();
      }
      // A group's quickfire key picks that ability group on the server and casts it: the key going down, then up
      // once it is let go.
      ModKeybinds.abilityQuickfireKey.forEach((group, key) -> {
         if (key.m_90859_()) {
            ModNetwork.sendToServer(new AbilityQuickselectMessage(group));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            HELD_QUICKFIRE.add(group);
         } else if (!key.m_90857_() && HELD_QUICKFIRE.remove(group)) {
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
         }
      });
      // The Ability Cast Key casts the selected ability the same way (a refused cast shakes the HUD slot).
      if (ModKeybinds.abilityCastKey.m_90859_()) {
         selnenor.vault.client.render.hud.modern.ModernAbilitySlot.onCastKeyPressed();
         ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
         castKeyHeld = true;
      } else if (castKeyHeld && !ModKeybinds.abilityCastKey.m_90857_()) {
         castKeyHeld = false;
         ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
      }
   }

   private static void releaseHeldAbilityKeys() {
      for (String group : HELD_QUICKFIRE) {
         ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
      }
      HELD_QUICKFIRE.clear();
      if (castKeyHeld) {
         castKeyHeld = false;
         ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
      }
   }
}

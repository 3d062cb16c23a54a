/*
 * Renders the ability slot beside the hotbar: the slot background, the selected icon with a
 * sliding swap, a cooldown cover with a seconds counter, flashes on cast and when the cooldown
 * ends, a shake on a refused cast, a peek at the neighbouring abilities after a change, and a
 * sparked frame while the next cast is free. All animation state is static and driven by
 * timestamps. trackChanges must run once per frame before any drawing that reads those timestamps.
 * Every timestamp starts at -1.0E9, so each animation begins idle.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.client.data.ClientCasterGreedPowers;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.render.hud.AbilityHud;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.Cooldown;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ModernAbilitySlot {

   private static final ResourceLocation WIDGETS = ResourceLocation.withDefaultNamespace("textures/gui/widgets.png");
   public static final int SLOT_WIDTH = 29;
   public static final int SLOT_HEIGHT = 24;
   private static final int SLOT_V = 22;
   private static final int RIGHT_SLOT_U = 53;
   private static final int LEFT_SLOT_U = 24;
   private static final int RIGHT_ICON_OFFSET = 10;
   private static final int LEFT_ICON_OFFSET = 3;
   private static final int ICON_TOP = 4;
   private static final int ICON_SIZE = 16;
   private static final double SWAP_MS = 140.0;
   private static final float SWAP_SLIDE_PIXELS = 3.0F;
   private static final double PEEK_SLIDE_IN_MS = 120.0;
   private static final double PEEK_HOLD_MS = 1100.0;
   private static final double PEEK_SLIDE_OUT_MS = 220.0;
   private static final int PEEK_SPACING = 18;
   private static final int PEEK_EXTRA = 4;
   private static final float PEEK_ALPHA = 0.85F;
   private static final float PEEK_ICON_ALPHA = 0.75F;
   private static final float PEEK_BACKING_ALPHA = 0.45F;
   private static final double CAST_FLASH_MS = 160.0;
   private static final float CAST_FLASH_BRIGHTNESS = 4.0F;
   private static final float CAST_FLASH_ALPHA = 0.7F;
   private static final double READY_MS = 260.0;
   private static final float READY_POP_STRENGTH = 0.25F;
   private static final float READY_FLASH_ALPHA = 0.5F;
   private static final float COOLDOWN_COVER_ALPHA = 0.3F;
   private static final double ACTIVE_BREATHE_MS = 1400.0;
   private static final float ACTIVE_BRIGHTEN = 0.35F;
   private static Ability lastSelected;
   private static Ability previousSelected;
   private static double changedAtMs = -1.0E9;
   /**
    * Set to +1 when the new ability's index is at or above the old one and to -1 otherwise; it
    * picks which way the icons slide.
    */
   private static int changeDirection = 1;
   private static double castAtMs = -1.0E9;
   /**
    * Holds the last seen remaining ticks for each ability id, updated only for the selected
    * ability.
    */
   private static final Map<String, Integer> LAST_REMAINING = new HashMap<>();
   private static final Map<String, Double> READY_AT_MS = new HashMap<>();
   private static final double REFUSED_MS = 260.0;
   private static final float REFUSED_SHAKE_PIXELS = 3.0F;
   private static final float REFUSED_SHAKE_CYCLES = 3.0F;
   private static final float REFUSED_FLASH_ALPHA = 0.85F;
   private static double refusedAtMs = -1.0E9;
   private static final int MASTERMIND_OUTLINE_RGB = 9403391;
   private static final int[] MASTERMIND_SPARK_RGBS = new int[]{13073919, 8088831, 6080767};
   /**
    * Each spark colour is wrapped on its own, so a sparkle spawned at spark i uses only that
    * spark's colour.
    */
   private static final int[][] MASTERMIND_SPARKLE_RGBS = new int[][]{{13073919}, {8088831}, {6080767}};
   private static final double MASTERMIND_FADE_IN_MS = 180.0;
   private static final double MASTERMIND_FADE_OUT_MS = 160.0;
   private static final double MASTERMIND_SPARKLE_EVERY_MS = 150.0;
   private static final int MASTERMIND_READY_BURST_SPARKLES = 10;
   private static final int MASTERMIND_BURST_INSET = 2;
   private static final int[] MASTERMIND_SPARKLE_POINT = new int[2];
   /**
    * Holds whether the free-cast frame was wanted last frame; a change starts a fade and records
    * its time.
    */
   private static boolean mastermindFrameShown;
   private static double mastermindFrameChangedAtMs = -1.0E9;
   private static double lastMastermindSparkleAtMs = -1.0E9;

   private ModernAbilitySlot() {
   }

   /**
    * Records a refusal when the selected ability can't be afforded; the shake and the burnt-out
    * flash then play for 260 ms from this time.
    */
   public static void onCastKeyPressed() {
      if (!AbilityHud.canAffordCast(ClientAbilityData.getSelectedAbility())) {
         refusedAtMs = ModernHud.nowMs();
      }
   }

   public static boolean hasSelectedAbility() {
      AbilityHud.Selection data = AbilityHud.SELECTION;
      data.refresh();
      return data.isShown() && data.getSelected() != null;
   }

   public static boolean slotOnRight(Player player) {
      return player.m_5737_() == HumanoidArm.RIGHT;
   }

   /**
    * Draws nothing unless an ability is shown or editing is on; while editing with no ability,
    * only the empty slot is drawn. The icon sits 10 pixels in on the right-hand slot and 3 on the
    * left.
    */
   public static void draw(PoseStack poseStack, boolean rightSide, int slotX, int slotY, boolean peek, boolean editing, double nowMs) {
      AbilityHud.Selection data = AbilityHud.SELECTION;
      data.refresh();
      boolean hasAbility = data.isShown() && data.getSelected() != null;
      if (hasAbility || editing) {
         int iconX = slotX + (rightSide ? 10 : 3);
         int iconY = slotY + 4;
         ITextureAtlas atlas = ModTextureAtlases.ABILITIES.get();
         // Peek icons are drawn before the slot texture, so the slot covers them where they slide
         // out from under it. trackChanges runs first so the peek sees this frame's change time.
         if (hasAbility && peek) {
            trackChanges(data.getSelected(), nowMs);
            drawPeek(poseStack, atlas, data, iconX, iconY, rightSide ? 1 : -1, nowMs);
         }

         RenderSystem.m_69478_();
         RenderSystem.m_157427_(GameRenderer::m_172817_);
         ModernHud.whiteShaderColour();
         RenderSystem.m_157456_(0, WIDGETS);
         // Copies a 29×24 region from the 256×256 sheet at v 22, with u 53 for the right-hand slot
         // or 24 for the left.
         GuiComponent.m_93133_(poseStack, slotX, slotY, rightSide ? 53.0F : 24.0F, 22.0F, 29, 24, 256, 256);
         if (hasAbility) {
            Ability selected = data.getSelected();
            // Without peek, trackChanges runs here instead, so it runs exactly once per frame
            // either way.
            if (!peek) {
               trackChanges(selected, nowMs);
            }

            // Only the icon and the refusal flash shake; the cooldown cover and the frame stay at
            // the unshaken position.
            int shakenIconX = iconX + Math.round(refusalShake(nowMs));
            drawSelectedIcon(poseStack, atlas, selected, shakenIconX, iconY, nowMs);
            drawRefusalFlash(poseStack, atlas, selected, shakenIconX, iconY, nowMs);
            drawCooldown(poseStack, selected, iconX, iconY, 1.0F);
            drawMastermindFrame(poseStack, selected, iconX, iconY, nowMs);
         }
      }
   }

   private static void drawMastermindFrame(PoseStack poseStack, Ability selected, int iconX, int iconY, double nowMs) {
      boolean nextCastFree = ClientCasterGreedPowers.isMastermindCastReady()
         && selected instanceof InstantManaAbility
         && GreedTreeMechanics.countsForMastermind(selected);
      if (nextCastFree != mastermindFrameShown) {
         mastermindFrameShown = nextCastFree;
         mastermindFrameChangedAtMs = nowMs;
         // Turning the frame on spawns a burst of 10 shards over the 20-pixel square that matches
         // the spark frame, two pixels around the 16-pixel icon.
         if (nextCastFree) {
            int burstSize = 16 + 2 * 2;
            HudPixelShards.spawn(poseStack, iconX - 2, iconY - 2, burstSize, burstSize, MASTERMIND_SPARK_RGBS, 10, true);
         }
      }

      // The frame fades in over 180 ms from the change or out over 160 ms, so it keeps drawing
      // briefly after the free cast is gone.
      float alpha = nextCastFree
         ? GuiMotion.progress(nowMs - mastermindFrameChangedAtMs, 180.0)
         : 1.0F - GuiMotion.progress(nowMs - mastermindFrameChangedAtMs, 160.0);
      if (alpha > 0.0F) {
         HudSlotSparkFrame.draw(poseStack, iconX, iconY, 16, 9403391, MASTERMIND_SPARK_RGBS, alpha, nowMs);
         // While the frame is on, one sparkle spawns at most every 150 ms at the topmost spark
         // head, in that spark's colour. None spawn during the fade-out.
         if (nextCastFree && nowMs - lastMastermindSparkleAtMs >= 150.0) {
            lastMastermindSparkleAtMs = nowMs;
            int spark = HudSlotSparkFrame.highestSparkHead(iconX, iconY, 16, MASTERMIND_SPARK_RGBS.length, nowMs, MASTERMIND_SPARKLE_POINT);
            HudPixelShards.spawn(poseStack, MASTERMIND_SPARKLE_POINT[0], MASTERMIND_SPARKLE_POINT[1], 1.0F, 1.0F, MASTERMIND_SPARKLE_RGBS[spark], 1, true);
         }
      }
   }

   /**
    * A negative progress means no refusal is playing. Otherwise three sine cycles with a 3-pixel
    * swing shrink linearly to zero; at t = 1/12 the offset is 3 × 11/12 = 2.75, which draw rounds
    * to 3.
    */
   private static float refusalShake(double nowMs) {
      float t = GuiMotion.playingProgress(nowMs - refusedAtMs, 260.0);
      if (t < 0.0F) {
         return 0.0F;
      } else {
         return (float)(Math.sin((double)t * Math.PI * 2.0 * 3.0) * 3.0 * (1.0F - t));
      }
   }

   private static void drawRefusalFlash(PoseStack poseStack, ITextureAtlas atlas, Ability ability, int iconX, int iconY, double nowMs) {
      float alpha = flashAlpha(refusedAtMs, 260.0, 0.85F, nowMs);
      if (!(alpha <= 0.0F)) {
         TextureAtlasSprite sprite = AbilityHud.abilitySprite(ability.getParent(), atlas);
         RenderSystem.m_69478_();
         RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
         AbilityHud.renderBurntOutAbilityIcon(poseStack.m_85850_().m_85861_(), sprite, (float)iconX, (float)iconY, 0, alpha);
         ModernHud.whiteShaderColour();
      }
   }

   /**
    * Compares abilities by id, not by reference. A new id records the slide direction from the two
    * list indices and keeps the old ability for the outgoing half of the swap.
    */
   private static void trackChanges(Ability selected, double nowMs) {
      String selectedId = selected.getParent().getId();
      if (lastSelected != null && !lastSelected.getParent().getId().equals(selectedId)) {
         int before = ClientAbilityData.getIndexOf(lastSelected.getParent().getId());
         int after = ClientAbilityData.getIndexOf(selectedId);
         changeDirection = after >= before ? 1 : -1;
         changedAtMs = nowMs;
         previousSelected = lastSelected;
      }

      lastSelected = selected;
      int remaining = selected.getCooldown().map(Cooldown::getRemainingTicks).orElse(0);
      int before = LAST_REMAINING.getOrDefault(selectedId, 0);
      // A rise in remaining ticks counts as a cast; because a missing entry defaults to 0, the
      // first frame an id is seen with a running cooldown also counts. A drop from above 0 to 0
      // marks the ability ready, including when its cooldown ended while another ability was
      // selected.
      if (remaining > before) {
         castAtMs = nowMs;
      } else if (before > 0 && remaining == 0) {
         READY_AT_MS.put(selectedId, nowMs);
      }

      LAST_REMAINING.put(selectedId, remaining);
   }

   private static void drawSelectedIcon(PoseStack poseStack, ITextureAtlas atlas, Ability selected, int iconX, int iconY, double nowMs) {
      float swapT = GuiMotion.playingProgress(nowMs - changedAtMs, 140.0);
      double readyAt = READY_AT_MS.getOrDefault(selected.getParent().getId(), -1.0E9);
      // During the 140 ms swap both icons are drawn with ease-out 1 - (1 - t)^3. At t = 0.5, eased
      // is 0.875: the old icon is 2.625 pixels off (upward for direction +1) at alpha 0.125, and
      // the new one is 0.375 pixels from rest at alpha 0.875.
      if (swapT >= 0.0F && previousSelected != null && previousSelected != selected) {
         float eased = (float)(1.0 - Math.pow(1.0F - swapT, 3.0));
         float shift = 3.0F * changeDirection;
         drawIcon(poseStack, atlas, previousSelected, iconX, iconY - shift * eased, 1.0F - eased, 1.0F);
         drawIcon(poseStack, atlas, selected, iconX, iconY + shift * (1.0F - eased), eased, 1.0F);
      } else {
         float pop = HudBarMotion.popScale(readyAt, 260.0, 0.25F, nowMs);
         // An active ability brightens by up to 0.35 on a 1400 ms pulse.
         float brightness = selected.isActive() ? 1.0F + 0.35F * GuiMotion.pulse(Math.round(nowMs), Math.round(1400.0)) : 1.0F;
         // The scale is applied about the icon centre, 8 pixels in, by translating there, scaling,
         // translating back and drawing at the local origin.
         poseStack.m_85836_();
         poseStack.m_85837_((double)((float)iconX + 8.0F), (double)((float)iconY + 8.0F), 0.0);
         poseStack.m_85841_(pop, pop, 1.0F);
         poseStack.m_85837_(-8.0, -8.0, 0.0);
         drawIcon(poseStack, atlas, selected, 0.0F, 0.0F, 1.0F, brightness);
         poseStack.m_85849_();
      }

      float castFlash = flashAlpha(castAtMs, 160.0, 0.7F, nowMs);
      float readyFlash = flashAlpha(readyAt, 260.0, 0.5F, nowMs);
      // Overlapping cast and ready flashes take the stronger value instead of adding up.
      float flash = Math.max(castFlash, readyFlash);
      if (flash > 0.0F) {
         drawFlash(poseStack, atlas, selected, iconX, iconY, flash);
      }
   }

   private static void drawPeek(PoseStack poseStack, ITextureAtlas atlas, AbilityHud.Selection data, int iconX, int iconY, int side, double nowMs) {
      double elapsed = nowMs - changedAtMs;
      double total = 120.0 + 1100.0 + 220.0;
      // The peek lasts 120 ms sliding in, 1100 ms holding and 220 ms sliding out, 1440 ms from the
      // last change, and it needs at least two learned abilities.
      if (!(elapsed < 0.0) && !(elapsed >= total) && ClientAbilityData.getLearnedAbilities().size() >= 2) {
         float out;
         if (GuiMotion.isOff()) {
            out = 1.0F;
         } else if (elapsed < 120.0) {
            out = (float)(1.0 - Math.pow(1.0 - elapsed / 120.0, 3.0));
         } else if (elapsed < 1220.0) {
            out = 1.0F;
         } else {
            // The slide-out uses a cubic ease-in: at 1330 ms the fraction is 110/220, so out = 1 -
            // 0.125 = 0.875. With motion off, out stays 1 for the whole window.
            out = 1.0F - (float)Math.pow((elapsed - 120.0 - 1100.0) / 220.0, 3.0);
         }

         Ability[] neighbours = new Ability[]{data.getPrevious(), data.getNext()};

         for (int index = 0; index < neighbours.length; index++) {
            Ability ability = neighbours[index];
            if (ability != null) {
               // Both neighbours go to the same side, away from the slot. When fully out, the
               // previous ability sits 22 pixels away and the next 40 pixels, and both distances
               // are scaled by out.
               float x = iconX + (float)side * ((index + 1) * 18 * out + 4.0F * out);
               ModernHud.fill(poseStack, x - 1.0F, iconY - 1, 18.0F, 18.0F, 0, 0.45F * out * 0.85F);
               // The neighbour alpha is out × 0.85 × 0.75, about 0.64 at full extent, and its
               // 18-pixel backing extends one pixel beyond the icon on every side.
               drawIcon(poseStack, atlas, ability, x, iconY, out * 0.85F * 0.75F, 1.0F);
               drawCooldown(poseStack, ability, Math.round(x), iconY, out * 0.85F * 0.75F);
            }
         }
      }
   }

   private static void drawIcon(PoseStack poseStack, ITextureAtlas atlas, Ability ability, float x, float y, float alpha, float brightness) {
      // Alphas at or below 0.003 are skipped entirely.
      if (!(alpha <= 0.003F)) {
         TextureAtlasSprite sprite = AbilityHud.abilitySprite(ability.getParent(), atlas);
         boolean onCooldown = ability.getCooldown().map(cooldown -> cooldown.getRemainingTicks() > 0).orElse(false);
         RenderSystem.m_69478_();
         RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
         // A burnt-out ability takes the burnt-out render. Otherwise the flag passed is set when
         // its cooldown is running or the cast can't be afforded.
         if (ClientAbilityData.isBurntOut(ability)) {
            AbilityHud.renderBurntOutAbilityIcon(poseStack.m_85850_().m_85861_(), sprite, x, y, 0, alpha);
         } else {
            AbilityHud.renderAbilityIcon(
               poseStack.m_85850_().m_85861_(), sprite, onCooldown || !AbilityHud.canAffordCast(ability), x, y, 0, alpha, brightness
            );
         }

         ModernHud.whiteShaderColour();
      }
   }

   private static void drawFlash(PoseStack poseStack, ITextureAtlas atlas, Ability ability, int iconX, int iconY, float alpha) {
      TextureAtlasSprite sprite = AbilityHud.abilitySprite(ability.getParent(), atlas);
      RenderSystem.m_69478_();
      RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
      // Redraws the icon on top with the flag off and brightness 4.
      AbilityHud.renderAbilityIcon(poseStack.m_85850_().m_85861_(), sprite, false, iconX, iconY, 0, alpha, 4.0F);
      ModernHud.whiteShaderColour();
   }

   private static void drawCooldown(PoseStack poseStack, Ability ability, int iconX, int iconY, float alpha) {
      Cooldown cooldown = ability.getCooldown().orElse(null);
      if (cooldown != null && cooldown.getRemainingTicks() > 0 && !(alpha <= 0.003F)) {
         // The cover shrinks as the cooldown runs down: a max of 200 ticks with 50 left gives done
         // 0.75 and covered 12, leaving a 4-pixel strip at the bottom. Math.max keeps a zero max
         // from dividing by zero.
         float done = 1.0F - (float)cooldown.getRemainingTicks() / Math.max(1, cooldown.getMaxTicks());
         int covered = (int)(16.0F * done);
         ModernHud.fill(poseStack, iconX, iconY + covered, 16.0F, 16 - covered, 16777215, 0.3F * alpha);
         // Rounds up, so 50 ticks (2.5 s) shows as 3.
         String seconds = String.valueOf((int)Math.ceil((float)cooldown.getRemainingTicks() / 20.0F));
         // The alpha byte is held at 4 or more because the game's font renderer treats an alpha
         // below 4 as fully opaque; the colour fills the low 24 bits.
         int argb = Math.max(4, Math.round(alpha * 255.0F)) << 24 | 16777215;
         poseStack.m_85836_();
         // The text is pushed 100 along z so it draws above the icon and the cover; it is
         // right-aligned to the icon's edge and starts at the icon's middle row.
         poseStack.m_85837_(0.0, 0.0, 100.0);
         Minecraft.m_91087_().f_91062_.m_92883_(poseStack, seconds, iconX + 16 - Minecraft.m_91087_().f_91062_.m_92895_(seconds), iconY + 8, argb);
         poseStack.m_85849_();
      }
   }

   private static float flashAlpha(double startedAtMs, double durationMs, float peak, double nowMs) {
      // Decays linearly from peak to 0 over the duration: with peak 0.7 at t = 0.5 it returns
      // 0.35, and a negative t, meaning nothing is playing, gives 0.
      float t = GuiMotion.playingProgress(nowMs - startedAtMs, durationMs);
      return t >= 0.0F ? peak * (1.0F - t) : 0.0F;
   }
}

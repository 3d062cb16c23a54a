/*
 * Draws ability icons for the HUD as textured quads in one of three tints: normal, grayscale or
 * burnt-out. It also works out how much of a 16-pixel icon the cooldown overlay covers, and
 * whether the local player has enough mana to cast an ability. The icon methods set the shader
 * colour and shader first, so that state applies to the quad drawIconQuad emits next. Selection
 * holds one shared snapshot of the selected ability and its neighbours in the learned list,
 * rebuilt by refresh.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.AtlasBufferPosColorTex;
import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.client.data.ClientCasterGreedPowers;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModShaders;
import selnenor.vault.mana.Mana;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.HoldManaAbility;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.ability.effect.spi.core.ToggleManaAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.util.calc.ManaCostHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class AbilityHud {
   public static final ResourceLocation COOLDOWN_SPRITE = VaultMod.id("gui/abilities/overlay_tray_cooldown");
   public static final List<ResourceLocation> ATLAS_SPRITES = List.of(COOLDOWN_SPRITE);
   public static final AtlasBufferPosColorTex BUFFER = new AtlasBufferPosColorTex(new BufferBuilder(256));
   /**
    * Single shared instance; every reader sees whatever the last refresh call stored.
    */
   public static final AbilityHud.Selection SELECTION = new AbilityHud.Selection();
   private static final int ICON_SIZE = 16;
   private static final float BURNT_OUT_RED = 1.0F;
   private static final float BURNT_OUT_GREEN = 0.3F;
   private static final float BURNT_OUT_BLUE = 0.25F;

   private AbilityHud() {
   }

   public static TextureAtlasSprite abilitySprite(Skill node, ITextureAtlas atlas) {
      return atlas.getSprite(ModConfigs.ABILITIES_GUI.getIcon(node.getId()));
   }

   /**
    * Returns 16 scaled by one minus cooldown over cooldownMax, truncated; for example cooldown 30
    * of 120 gives 0.75, so 12, and cooldown 0 gives the full 16.
    */
   public static int cooldownHeight(float cooldown, int cooldownMax) {
      // The max is clamped to at least 1 so a zero cooldownMax never divides by zero.
      float cooldownShare = 1.0F - cooldown / Math.max(1, cooldownMax);
      return (int)(16.0F * cooldownShare);
   }

   /**
    * Answers true, meaning no restriction, unless a player exists, the ability is non-null and
    * inactive, and m_7500_ is false; only then is mana compared against a cost.
    */
   public static boolean canAffordCast(Ability ability) {
      Player player = Minecraft.m_91087_().f_91074_;
      if (player != null && ability != null && !player.m_7500_() && !ability.isActive()) {
         float cost;
         if (ability instanceof InstantManaAbility instant) {
            // A ready mastermind cast that counts for this ability skips the mana check entirely.
            if (ClientCasterGreedPowers.isMastermindCastReady() && GreedTreeMechanics.countsForMastermind(instant)) {
               return true;
            }

            cost = instant.getManaCost();
         } else if (ability instanceof HoldManaAbility hold) {
            cost = hold.getManaCostPerSecond();
         } else {
            // Abilities of none of the three mana kinds always count as affordable.
            if (!(ability instanceof ToggleManaAbility toggle)) {
               return true;
            }

            cost = toggle.getManaCostPerSecond();
         }

         // The cost is passed through ManaCostHelper first, and mana equal to the adjusted cost is
         // enough.
         return Mana.get(player) >= ManaCostHelper.adjustManaCostForDisplay(ability, cost);
      } else {
         return true;
      }
   }

   public static void renderBurntOutAbilityIcon(Matrix4f matrix, TextureAtlasSprite sprite, float x, float y, int z, float alpha) {
      // Only alpha varies here; the red-orange tint is fixed.
      RenderSystem.m_157429_(1.0F, 0.3F, 0.25F, alpha);
      RenderSystem.m_157427_(GameRenderer::m_172817_);
      drawIconQuad(matrix, sprite, x, y, z);
   }

   public static void renderAbilityIcon(Matrix4f matrix, TextureAtlasSprite sprite, boolean grayscaled, float x, float y, int z, float alpha, float brightness) {
      // The grayscale path halves alpha, ignores the brightness argument and uses its own shader
      // at half brightness.
      if (grayscaled) {
         RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 0.5F * alpha);
         ModShaders.getGrayscalePositionTexShader().withGrayscale(1.0F).withBrightness(0.5F).enable();
      } else {
         RenderSystem.m_157429_(brightness, brightness, brightness, alpha);
         RenderSystem.m_157427_(GameRenderer::m_172817_);
      }

      drawIconQuad(matrix, sprite, x, y, z);
   }

   /**
    * Emits one quad from (x, y) out to the sprite's two size values, mapping the sprite's texture
    * corners onto matching vertices; it relies on the colour and shader set by the caller.
    */
   private static void drawIconQuad(Matrix4f matrix, TextureAtlasSprite sprite, float x, float y, int z) {
      ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> {
         buffer.m_85982_(matrix, x, y + sprite.m_118408_(), z).m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_5752_();
         buffer.m_85982_(matrix, x + sprite.m_118405_(), y + sprite.m_118408_(), z).m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_5752_();
         buffer.m_85982_(matrix, x + sprite.m_118405_(), y, z).m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_5752_();
         buffer.m_85982_(matrix, x, y, z).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
      });
   }

   public static final class Selection {
      private Ability selected;
      private Ability previous;
      private Ability next;
      private boolean shown;

      public Ability getSelected() {
         return this.selected;
      }

      public Ability getPrevious() {
         return this.previous;
      }

      public Ability getNext() {
         return this.next;
      }

      public boolean isShown() {
         return this.shown;
      }

      /**
       * shown is cleared first, so any early exit leaves the snapshot hidden; callers should check
       * isShown before trusting previous and next.
       */
      public void refresh() {
         this.shown = false;
         List<TieredSkill> abilities = ClientAbilityData.getLearnedAbilities();
         if (!abilities.isEmpty() && Minecraft.m_91087_().f_91074_ != null) {
            // selected is overwritten even when the index lookup later fails.
            this.selected = ClientAbilityData.getSelectedAbility();
            if (this.selected != null) {
               // The index is looked up through the parent skill's id, not the ability itself.
               int selectedIndex = ClientAbilityData.getIndexOf(this.selected.getParent().getId());
               if (selectedIndex != -1) {
                  // floorMod wraps around: selected index 0 in a list of 5 gives previous index 4,
                  // and with a single ability both neighbours are the selected one.
                  this.previous = (Ability)abilities.get(Math.floorMod(selectedIndex - 1, abilities.size())).getChild();
                  this.next = (Ability)abilities.get(Math.floorMod(selectedIndex + 1, abilities.size())).getChild();
                  this.shown = true;
               }
            }
         }
      }
   }
}

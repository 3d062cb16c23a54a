/*
 * Turns a build icon into drawable art: a texture with its UV bounds and, for atlas icons, the
 * atlas region. Ability and talent icons resolve through their GUI configs to atlas sprites. Greed
 * icons use the node's own texture with full 0 to 1 UVs. Anything that does not resolve, including
 * NONE, falls back to the abilities tab icon. draw uses the atlas region when one is kept and the
 * plain texture otherwise.
 */
package selnenor.vault.client.gui.screen.block.skillaltar;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.builds.SkillBuildIcon;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public record SkillBuildIconArt(ResourceLocation texture, float u0, float u1, float v0, float v1, @Nullable TextureAtlasRegion sprite) {
   public static SkillBuildIconArt of(SkillBuildIcon icon) {
      if (!icon.isNone()) {
         // A case that finds no icon breaks out to the shared fallback below.
         switch (icon.kind()) {
            case ABILITY:
               ResourceLocation abilityIcon = ModConfigs.ABILITIES_GUI.getIcon(icon.id());
               if (abilityIcon != null) {
                  return ofSprite(TextureAtlasRegion.of(ModTextureAtlases.ABILITIES, abilityIcon));
               }
               break;
            case TALENT:
               SkillStyle style = ModConfigs.TALENTS_GUI.getStyles().get(icon.id());
               if (style != null && style.icon != null) {
                  return ofSprite(TextureAtlasRegion.of(ModTextureAtlases.SKILLS, style.icon));
               }
               break;
            case GREED:
               // A greed icon needs a loaded greed tree and a node with this id.
               if (ModConfigs.GREED_TREE != null && ModConfigs.GREED_TREE.getNode(icon.id()).isPresent()) {
                  return new SkillBuildIconArt(ModConfigs.GREED_TREE.getNode(icon.id()).get().getIconTexture(), 0.0F, 1.0F, 0.0F, 1.0F, null);
               }
         }
      }

      return ofSprite(ScreenTextures.TAB_ICON_ABILITIES);
   }

   private static SkillBuildIconArt ofSprite(TextureAtlasRegion region) {
      TextureAtlasSprite sprite = region.getSprite();
      // Copies the sprite's four bounds into the record in field order and keeps the region so
      // draw can take the sprite path.
      return new SkillBuildIconArt(region.atlas().get().getAtlasResourceLocation(), sprite.m_118409_(), sprite.m_118410_(), sprite.m_118411_(), sprite.m_118412_(), region);
   }

   /**
    * Draws a size by size square at x, y.
    */
   public void draw(OptionsCanvas canvas, float x, float y, float size) {
      if (this.sprite != null) {
         canvas.sprite(this.sprite, x, y, size, size);
      } else {
         canvas.texture(this.texture, x, y, size, size);
      }
   }
}

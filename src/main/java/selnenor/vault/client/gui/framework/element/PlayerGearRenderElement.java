/*
 * Draws a player figure with equipment over an optional nine-slice background, clipped to the
 * element's inner area. The fluent setters pass item suppliers to a PlayerGearFigure and store a
 * model offset and scale. render draws the children first, passes a changed player name to the
 * figure, and then draws the figure at a position derived from the element's world bounds.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.render.PlayerGearFigure;
import selnenor.vault.util.function.ObservableSupplier;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerGearRenderElement<E extends PlayerGearRenderElement<E>> extends ElasticContainerElement<E> {
      private static final float LEGACY_LIFT = 50.0F;
      private final ObservableSupplier<String> playerNameObserver;
      private final PlayerGearFigure figure;
      private Vector3f modelOffset;
      private float modelScale;

      public PlayerGearRenderElement(IPosition position, ISize size, Supplier<String> playerNameSupplier) {
         this(position, size, ScreenTextures.INSET_BLACK_BACKGROUND, playerNameSupplier);
      }

      public PlayerGearRenderElement(
         IPosition position, ISize size, @Nullable NineSlice.TextureRegion backgroundTexture, Supplier<String> playerNameSupplier
      ) {
         super(Spatials.positionXYZ(position).size(size));
         this.figure = new PlayerGearFigure();
         this.playerNameObserver = ObservableSupplier.of(playerNameSupplier, Objects::equals);
         this.modelOffset = new Vector3f();
         this.modelScale = 1.0F;
         // The background is optional and is sized to the element, so when present it fills it.
         if (backgroundTexture != null) {
            this.addElement(new NineSliceElement<>(Spatials.size(size), backgroundTexture));
         }
      }

      /**
       * Unchecked cast so that the fluent setters return the subclass type.
       */
      private E self() {
         return (E)this;
      }

      public E setModelOffset(Vector3f offset) {
         // Copies the components, so later changes to the caller's vector do not move the model.
         this.modelOffset = new Vector3f(offset.m_122239_(), offset.m_122260_(), offset.m_122269_());
         return this.self();
      }

      public E setModelScale(float scale) {
         this.modelScale = scale;
         return this.self();
      }

      public E setEquipmentSupplier(EquipmentSlot slot, Supplier<ItemStack> supplier) {
         this.figure.setEquipment(slot, supplier);
         return this.self();
      }

      public E setMainHandSupplier(Supplier<ItemStack> supplier) {
         this.figure.setMainHand(supplier);
         return this.self();
      }

      public E setOffHandSupplier(Supplier<ItemStack> supplier) {
         this.figure.setOffHand(supplier);
         return this.self();
      }

      @Override
      public void render(IElementRenderer renderer, @NotNull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
         // Children such as the background are drawn first, so the figure is drawn after them.
         super.render(renderer, matrixStack, mouseX, mouseY, partialTicks);
         // Forwards the name only when the supplier returns a value not equal to the last one.
         this.playerNameObserver.ifChanged(this.figure::setPlayerName);
         // The clip is the world bounds shrunk by one pixel on every side; for example, a 60x80
         // element clips to 58x78 starting at (x+1, y+1).
         ISpatial bounds = Spatials.copy(this.getWorldSpatial()).add(Spatials.positionXY(1, 1).size(-2, -2));
         renderer.beginClipRegion(bounds);
         ISpatial worldSpatial = this.getWorldSpatial();
         // Horizontally centered, then shifted by the offset's x.
         float renderX = worldSpatial.x() + worldSpatial.width() / 2.0F + this.modelOffset.m_122239_();
         // 16 above the bottom, shifted by the offset's y and lifted a further 50; for example, y
         // 0 and height 100 with no offset give 34.
         float renderY = worldSpatial.y() + (worldSpatial.height() - 16) + this.modelOffset.m_122260_() - 50.0F;
         this.figure.render(matrixStack, renderX, renderY, this.modelOffset.m_122269_(), this.modelScale, 0.0F);
         renderer.endClipRegion();
      }

      public boolean hasMainHand() {
         return this.figure.hasMainHand();
      }
   }

package selnenor.vault.entity;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Per-entity storage for an optional texture, where null means no override. Its
 * clearTextureOverride changes only local state and sends nothing.
 */
public interface TextureOverrideHolder {
   @Nullable
   ResourceLocation getTextureOverride();

   void setTextureOverride(@Nullable ResourceLocation texture);

   default void clearTextureOverride() {
      this.setTextureOverride(null);
   }
}

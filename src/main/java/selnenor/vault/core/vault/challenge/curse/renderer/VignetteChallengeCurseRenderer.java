/*
 * Draws a texture stretched over the whole area the render context gives, tinted with a packed RGB
 * colour and an alpha, as the screen effect of a challenge curse. By default it uses the vault
 * overlay's vignette texture, black and an alpha of 0.6, and the fluent setters change these one
 * at a time. The texture, colour and alpha are written and read in bit, NBT and JSON form after
 * the base renderer's fields. Each reader falls back to the same defaults when a value is missing.
 */
package selnenor.vault.core.vault.challenge.curse.renderer;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.overlay.VaultOverlay;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class VignetteChallengeCurseRenderer extends ChallengeCurseRenderer<ChallengeCurse<?>, ChallengeRenderContext> {
    /**
     * Packed as 0xRRGGBB, the same layout that renderVignette unpacks into channels.
     */
    private static final int DEFAULT_COLOR = 0x000000;
    private static final float DEFAULT_ALPHA = 0.6f;

    private ResourceLocation texture;
    private int color;
    private float alpha;

    public VignetteChallengeCurseRenderer() {
        this(VaultOverlay.VIGNETTE, DEFAULT_COLOR, DEFAULT_ALPHA);
    }

    public VignetteChallengeCurseRenderer(ResourceLocation texture, int color, float alpha) {
        this.texture = texture;
        this.color = color;
        this.alpha = alpha;
    }

    public VignetteChallengeCurseRenderer setTexture(ResourceLocation texture) {
        this.texture = texture;
        return this;
    }

    public VignetteChallengeCurseRenderer setColor(int color) {
        this.color = color;
        return this;
    }

    public VignetteChallengeCurseRenderer setAlpha(float alpha) {
        this.alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        return this;
    }

    @Override
    @OnlyIn(value = Dist.CLIENT)
    public void onRender(ChallengeCurse<?> curse, ChallengeRenderContext context) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Nothing is drawn while this client field is null; the curse argument is not used for
        // drawing.
        if (minecraft.f_91074_ == null) {
            return;
        }

        PoseStack poseStack = context.getMatrices();
        poseStack.m_85836_();

        this.renderVignette(context);

        poseStack.m_85849_();
    }

    @OnlyIn(value = Dist.CLIENT)
    private void renderVignette(ChallengeRenderContext context) {
        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        // Splits the packed colour into channels in 0..1; for example, 0xFF8000 gives r = 255/255
        // = 1.0, g = 128/255 ≈ 0.502 and b = 0.
        TextColor textColor = TextColor.m_131266_(this.color);
        float r = ((float) (textColor.m_131265_() >> 16 & 255)) / 255.0f;
        float g = ((float) (textColor.m_131265_() >> 8 & 255)) / 255.0f;
        float b = ((float) (textColor.m_131265_() & 255)) / 255.0f;

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        // The alpha here is the stored field, so the strength of the tint follows setAlpha or
        // whatever value was read.
        context.setShaderColor(r, g, b, this.alpha);

        // The texture bound before this draw is kept so that it can be put back at the end.
        int prev = context.setShaderTexture(this.texture);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        // Corners go bottom-left, bottom-right, top-right, top-left over 0..width by 0..height at
        // depth -90, with texture coordinates from 0 to 1 on each axis, so the whole texture is
        // stretched once over the full area. For example, a 320 by 240 area maps the texture's
        // bottom-right corner to (320, 240).
        builder.m_5483_(0.0D, context.getHeight(), -90.0D).m_7421_(0.0F, 1.0F).m_5752_();
        builder.m_5483_(context.getWidth(), context.getHeight(), -90.0D).m_7421_(1.0F, 1.0F).m_5752_();
        builder.m_5483_(context.getWidth(), 0.0D, -90.0D).m_7421_(1.0F, 0.0F).m_5752_();
        builder.m_5483_(0.0D, 0.0D, -90.0D).m_7421_(0.0F, 0.0F).m_5752_();

        tesselator.m_85914_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();

        // Resets the shader colour to opaque white and restores the earlier texture, so later
        // draws are not tinted by this curse's colour and alpha.
        context.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.m_69453_();
        context.setShaderTexture(prev);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // The order texture, colour, alpha must match readBits.
        Adapters.IDENTIFIER.writeBits(this.texture, buffer);
        Adapters.INT.writeBits(this.color, buffer);
        Adapters.FLOAT.writeBits(this.alpha, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Each missing value falls back to the constructor default, so a partial record takes the
        // default vignette values for the missing fields.
        this.texture = Adapters.IDENTIFIER.readBits(buffer).orElse(VaultOverlay.VIGNETTE);
        this.color = Adapters.INT.readBits(buffer).orElse(DEFAULT_COLOR);
        this.alpha = Adapters.FLOAT.readBits(buffer).orElse(DEFAULT_ALPHA);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.IDENTIFIER.writeNbt(this.texture).ifPresent(tag -> nbt.m_128365_("texture", tag));
            Adapters.INT.writeNbt(this.color).ifPresent(tag -> nbt.m_128365_("color", tag));
            Adapters.FLOAT.writeNbt(this.alpha).ifPresent(tag -> nbt.m_128365_("alpha", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.texture = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("texture")).orElse(VaultOverlay.VIGNETTE);
        this.color = Adapters.INT.readNbt(nbt.m_128423_("color")).orElse(DEFAULT_COLOR);
        this.alpha = Adapters.FLOAT.readNbt(nbt.m_128423_("alpha")).orElse(DEFAULT_ALPHA);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.IDENTIFIER.writeJson(this.texture).ifPresent(element -> json.add("texture", element));
            Adapters.INT.writeJson(this.color).ifPresent(element -> json.add("color", element));
            Adapters.FLOAT.writeJson(this.alpha).ifPresent(element -> json.add("alpha", element));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.texture = Adapters.IDENTIFIER.readJson(json.get("texture")).orElse(VaultOverlay.VIGNETTE);
        this.color = Adapters.INT.readJson(json.get("color")).orElse(DEFAULT_COLOR);
        this.alpha = Adapters.FLOAT.readJson(json.get("alpha")).orElse(DEFAULT_ALPHA);
    }
}

/*
 * Shows a timed HUD notice once show is called. show records the start tick and plays a sound. On
 * each frame, render measures the age from that tick, turns it into a fade alpha, and draws a
 * bordered gradient panel with two centred lines of text. All state lives in the single INSTANCE,
 * so a second call to show restarts the 100-tick run. render clears active by itself once the run
 * ends or the player or world is gone. Colours are packed ARGB ints whose alpha is scaled per
 * frame before fillGradient draws them.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionSeries;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public class CompanionEggSpawnedOverlay implements IIngameOverlay {

    /**
     * The constructor is private, so the caller of show and the registered overlay always share
     * these same fields.
     */
    public static final CompanionEggSpawnedOverlay INSTANCE = new CompanionEggSpawnedOverlay();

    private static final ResourceLocation VIGNETTE = VaultMod.id("textures/gui/egg_vignette.png");
    private static final ResourceLocation EGG_TEXTURE = VaultMod.id("textures/item/companion_egg/lots.png");
    private static final ResourceLocation EGG_TRAIL = VaultMod.id("textures/item/companion_particles_overlay.png");
    private static final ResourceLocation EGG_SPARKLE = VaultMod.id("textures/item/companion_particles.png");

    /**
     * Length of one showing in ticks. An age past this ends it, and calculateAlpha's fade-out runs
     * over the last 12 of these ticks.
     */
    private static final int DISPLAY_TICKS = 100;

    private final ItemStack displayStack;
    private BlockPos spawnPos;
    private long startTick;
    /**
     * Set by show and cleared only inside render, which is the one place that checks for expiry.
     */
    private boolean active;

    private CompanionEggSpawnedOverlay() {
        this.displayStack = new ItemStack(ModItems.COMPANION_EGG);
        CompanionEggItem.setSeries(this.displayStack, CompanionSeries.LEGEND);
    }

    /**
     * With no world loaded it returns before touching any field, so nothing shows and no sound
     * plays. Calling it while already active overwrites startTick and restarts the fade from zero.
     */
    public void show(BlockPos spawnPos) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        this.spawnPos = spawnPos;
        this.startTick = mc.f_91073_.m_46467_();
        this.active = true;

        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12496_, 0.9f, 1.0f));
    }

    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
        if (!this.active) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            this.active = false;
            return;
        }

        // Whole ticks since show, read from the same tick source show stored, plus the frame
        // fraction. For example, 40 ticks in with partialTick 0.25 gives 40.25.
        float age = mc.f_91073_.m_46467_() - this.startTick + partialTick;
        // The test is strictly greater, so a frame at exactly 100 still gets here; calculateAlpha
        // then yields 0 and the next check skips drawing.
        if (age > DISPLAY_TICKS) {
            this.active = false;
            return;
        }

        float alpha = this.calculateAlpha(age);
        // On the very first frame age can be 0, which gives fadeIn 0, so nothing draws but active
        // stays set.
        if (alpha <= 0.0F) return;

        int panelWidth = 225;
        int panelHeight = 48;
        // Centred by integer division: on a 427-wide screen, left is (427 - 225) / 2 = 101.
        int left = (width - panelWidth) / 2;
        int top = 50;

        poseStack.m_85836_();
        // Keep the notification above other HUD elements.
        poseStack.m_85837_(0.0D, 0.0D, 999.0D);

        // The panel starts 5 px above the text top, so with top 50 it spans y 45 to 93 and the
        // title at y 56 sits inside it.
        this.renderPanel(poseStack, left, top - 5, panelWidth, panelHeight, alpha);
        this.renderText(poseStack, left, top, panelWidth, player, alpha);

        poseStack.m_85849_();
    }

    private void renderBackdrop(PoseStack poseStack, int width, int height, float alpha) {
        int start = this.applyAlpha(0x80101828, alpha * 0.35F);
        int end = this.applyAlpha(0x801E2D4E, alpha * 0.15F);
        fillGradient(poseStack, 0, 0, width, height, start, end);

        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, VIGNETTE);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha * 0.35F);

        GuiComponent.m_93133_(poseStack, 0, 0, 0.0F, 0.0F, width, height, 256, 256);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69482_();
    }

    private void renderPanel(PoseStack poseStack, int left, int top, int width, int height, float alpha) {
        // Each base colour keeps its own alpha scaled rather than replaced, so at alpha 0.5 the
        // border 0xE03A4E7A becomes 0x703A4E7A (224 * 0.5 = 112 = 0x70).
        int border = this.applyAlpha(0xE03A4E7A, alpha);
        int panelStart = this.applyAlpha(0xF024304C, alpha);
        int panelEnd = this.applyAlpha(0xF0303F62, alpha);

        // Using the same colour at both ends gives a solid rectangle. The fill inset by 3 px and
        // drawn over it leaves a 3 px frame and an inner area of 219 by 42.
        fillGradient(poseStack, left, top, left + width, top + height, border, border);
        fillGradient(poseStack, left + 3, top + 3, left + width - 3, top + height - 3, panelStart, panelEnd);
    }

    private void renderText(PoseStack poseStack, int left, int top, int width, LocalPlayer player, float alpha) {
        Component title = new TextComponent("Companion Egg Located").m_130940_(ChatFormatting.GOLD);
        Component hint = new TextComponent("Follow the glow before the magic fades.").m_130940_(ChatFormatting.GRAY);

        int centerX = left + width / 2;
        // The title sits 6 px below top and the hint 15 px below the title, both centred on the
        // panel's midpoint.
        int titleY = top + 6;

        drawCenteredString(poseStack, title, centerX, titleY, this.textColor(0xFDEBC9, alpha));
        drawCenteredString(poseStack, hint, centerX, titleY + 15, this.textColor(0xD3D8E3, alpha));
    }

    private void drawCenteredString(PoseStack poseStack, Component text, int centerX, int y, int color) {
        int width = Minecraft.m_91087_().f_91062_.m_92852_(text);
        // The half-width is a float, so an odd width such as 101 starts the text at centerX - 50.5
        // instead of rounding.
        Minecraft.m_91087_().f_91062_.m_92763_(poseStack, text, centerX - (width / 2.0F), y, color);
    }

    private float calculateAlpha(float age) {
        // Fades in over the first 10 ticks and out over the last 12, and multiplies the two. Age 5
        // gives 0.5 * 1 = 0.5, age 94 gives 1 * (100 - 94) / 12 = 0.5, and age 88 gives exactly 1.
        float fadeIn = Mth.m_14036_(age / 10.0F, 0.0F, 1.0F);
        float fadeOut = age > 88.0F ? Mth.m_14036_((DISPLAY_TICKS - age) / 12.0F, 0.0F, 1.0F) : 1.0F;
        return fadeIn * fadeOut;
    }

    private int applyAlpha(int color, float alpha) {
        // Alpha is the top byte. The & 0xFF after the shift removes sign extension for colours
        // like 0xF0... that are negative as an int.
        int baseAlpha = color >> 24 & 0xFF;
        int mergedAlpha = ((int) (baseAlpha * alpha)) & 0xFF;
        // Only the top byte is replaced; the RGB bits pass through unchanged.
        return (mergedAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Any alpha bits already in rgb are discarded. Alpha becomes 255 * alpha with a floor of 4, so
     * 0.5 gives 127.
     */
    private int textColor(int rgb, float alpha) {
        // The floor matters because the font draw treats an alpha below 4 as fully opaque, which
        // would flash the text solid at the ends of the fade.
        int mergedAlpha = Math.max(4, ((int) (255.0F * alpha)) & 0xFF);
        return (mergedAlpha << 24) | (rgb & 0x00FFFFFF);
    }

    private String getDistanceText(LocalPlayer player) {
        if (player == null || this.spawnPos == null) {
            return "The signal is strong nearby.";
        }

        double distance = Math.sqrt(player.m_20238_(Vec3.m_82512_(this.spawnPos)));
        return Mth.m_14107_(distance) + "m away";
    }

    /**
     * Draws an axis-aligned quad with colorFrom on the top edge y1 and colorTo on the bottom edge
     * y2, so the blend runs vertically while each row has one colour.
     */
    private static void fillGradient(PoseStack poseStack, int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        RenderSystem.m_69472_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Vertex positions go through the current pose matrix, so the z translate applied in
        // render also lifts these quads.
        Matrix4f matrix = poseStack.m_85850_().m_85861_();

        // Unpacks the ARGB bytes into 0..1 floats; for example, 0xF024304C gives a = 240/255 ≈
        // 0.94 and r = 0x24/255 ≈ 0.14.
        float a1 = (float) (colorFrom >> 24 & 0xFF) / 255.0F;
        float r1 = (float) (colorFrom >> 16 & 0xFF) / 255.0F;
        float g1 = (float) (colorFrom >> 8 & 0xFF) / 255.0F;
        float b1 = (float) (colorFrom & 0xFF) / 255.0F;

        float a2 = (float) (colorTo >> 24 & 0xFF) / 255.0F;
        float r2 = (float) (colorTo >> 16 & 0xFF) / 255.0F;
        float g2 = (float) (colorTo >> 8 & 0xFF) / 255.0F;
        float b2 = (float) (colorTo & 0xFF) / 255.0F;

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        buffer.m_85982_(matrix, x2, y1, 0.0F).m_85950_(r1, g1, b1, a1).m_5752_();
        buffer.m_85982_(matrix, x1, y1, 0.0F).m_85950_(r1, g1, b1, a1).m_5752_();
        buffer.m_85982_(matrix, x1, y2, 0.0F).m_85950_(r2, g2, b2, a2).m_5752_();
        buffer.m_85982_(matrix, x2, y2, 0.0F).m_85950_(r2, g2, b2, a2).m_5752_();
        tesselator.m_85914_();

        RenderSystem.m_69461_();
        RenderSystem.m_69493_();
    }
}

/*
 * Draws a companion's head inside a screen element with a particle emitter behind it. render moves
 * the pose to the element's world position and advances the particles at most once per 50 ms
 * bucket of wall-clock time. It draws them 10 units back, then calls renderPlayerHead.
 * renderPlayerHead reads the profile from the item stack. When the profile has no textures it
 * starts one lookup and tracks it with two flags in the stack's tag, so later frames draw either
 * the fetched skin or the id-derived one.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.util.LegendaryScreenParticle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

import org.jetbrains.annotations.NotNull;

public class CompanionHeadElement extends AbstractSpatialElement<CompanionHeadElement> implements IRenderedElement {
    /**
     * Replaced through setCompanionStack. renderPlayerHead writes the skin flags and the looked-up
     * profile back into this stack.
     */
    private ItemStack companionStack;
    private boolean visible = true;
    /**
     * Holds the one emitter added in the constructor. Its spawn area takes the width and height as
     * ints at that moment, so later size changes don't move it.
     */
    private final List<LegendaryScreenParticle> particles = new ArrayList<>();
    /**
     * -1 never equals a tick derived from the clock, so the first visible render always advances
     * the particles.
     */
    private long lastTick = -1;

    public CompanionHeadElement(ISpatial spatial, ItemStack companionStack) {
        super(spatial);
        this.companionStack = companionStack;

        particles.add(new LegendaryScreenParticle()
                .angleRange(0, 360)
                .quantityRange(1, 2)
                .lifespanRange(20, 40)
                .spawnedPosition(0, 0)
                .spawnedWidthHeight(spatial.width(), spatial.height())
                .sizeRange(2, 4)
                .speedRange(0.1F, 0.3F));
    }

    public void setCompanionStack(ItemStack companionStack) {
        this.companionStack = companionStack;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack pose, int mouseX, int mouseY, float partialTick) {

        if (!this.visible) return;
        // Splits wall-clock milliseconds into 50 ms buckets: 1000 and 1049 both give 20, and 1050
        // gives 21. Several frames in one bucket advance the particles once, and a frame after a
        // longer gap still advances them only once.
        long currentTick = System.currentTimeMillis() / 50; // Approximate tick rate for particles
        boolean shouldUpdate = currentTick != this.lastTick;
        this.lastTick = currentTick;

        // Render companion head
        pose.m_85836_();
        pose.m_85837_(this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z());

        // Render particles
        pose.m_85836_();
        pose.m_85837_(0, 0, -10); // Move particles behind the companion head

        for (LegendaryScreenParticle particle : particles) {
            if (shouldUpdate) {
                // pop runs before tick on each update. Both are skipped on frames in an
                // already-seen bucket, but render still draws every frame with partialTick.
                particle.pop();
                particle.tick();
            }
            particle.render(pose, partialTick);
        }

        // Closes only the particle level, so the head below is drawn at the element's position
        // without the -10 offset.
        pose.m_85849_();

        // The head is square: the element's width is used for both sides and its height is
        // ignored.
        renderPlayerHead(pose, 0, 0, this.worldSpatial.width(), this.companionStack);

        pose.m_85849_();
    }

    public static void renderPlayerHead(PoseStack matrixStack, int x, int y, int size, ItemStack stack) {

        // Nothing is drawn for a stack without a profile.
        Optional<GameProfile> profileOpt = CompanionItem.getUserProfile(stack);
        if (profileOpt.isEmpty()) return;
        GameProfile profile = profileOpt.get();
        CompoundTag nbt = stack.m_41784_();

        // A lookup starts only when the profile lacks textures and neither flag is set.
        // updatingSkin blocks repeat requests while one is pending. defaultSkin, set when the
        // result still has no textures, stops any further attempts for this stack.
        if (!profile.getProperties().containsKey("textures") && !nbt.m_128441_("updatingSkin") && !nbt.m_128441_("defaultSkin")) {
            nbt.m_128379_("updatingSkin", true);
            // The callback stores the updated profile on the stack and reads the tag again. It
            // removes updatingSkin last, so the next frame takes the drawing path.
            SkullBlockEntity.m_155738_(profile, updatedProfile -> {
                CompanionItem.setUserProfile(stack, updatedProfile);

                CompoundTag tag = stack.m_41784_();

                if (!updatedProfile.getProperties().containsKey("textures"))
                    tag.m_128379_("defaultSkin", true);

                tag.m_128473_("updatingSkin");
            });
            // The frame that starts the lookup draws nothing. Later frames during the lookup fall
            // through and draw the id-derived skin, since the profile still has no textures.
            return;
        }

        // Without an id there is nothing to derive the fallback location from, so nothing is
        // drawn.
        if (profile.getId() == null)
            return;

        ResourceLocation resourceLocation = DefaultPlayerSkin.m_118627_(profile.getId());
        // The fallback is replaced only when defaultSkin is absent, the profile has textures and
        // the skin manager's map holds a SKIN entry.
        if (!nbt.m_128441_("defaultSkin") && profile.getProperties().containsKey("textures")) {
            SkinManager skinManager = Minecraft.m_91087_().m_91109_();
            Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> map = skinManager.m_118815_(profile);

            if (map.containsKey(MinecraftProfileTexture.Type.SKIN)) {
                MinecraftProfileTexture texture = map.get(MinecraftProfileTexture.Type.SKIN);
                resourceLocation = skinManager.m_118825_(texture, MinecraftProfileTexture.Type.SKIN);
            }
        }

        RenderSystem.m_157456_(0, resourceLocation);

        // Two 8 by 8 cells of a 64 by 64 sheet, at u 8 and u 40 on row v 8, are stretched to size
        // by size at the same spot, the second drawn over the first. With size 16, each texel
        // covers 2 by 2 pixels.
        GuiComponent.m_93160_(matrixStack, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        GuiComponent.m_93160_(matrixStack, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}

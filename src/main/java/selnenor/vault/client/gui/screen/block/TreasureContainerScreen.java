/*
 * Renders a 3x3 treasure grid whose items stay hidden under a seal texture until the container's
 * reveal bitmask sets their bit, then plays a rarity-dependent sound and bursts the seal into
 * particles. Each frame, m_6305_ compares the container's current mask with previousRevealMask to
 * find slots revealed since the last frame. It spawns particles into the shared particles list,
 * then advances and draws them. The slot geometry is computed both in the render loop and in
 * getHoveredTreasureSlot, which gates the m_7025_ call to revealed slots or positions outside the
 * grid. The title is drawn as a shimmering gold label.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.container.TreasureContainerContainer;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.AnimationTicks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

public class TreasureContainerScreen extends AbstractContainerScreen<TreasureContainerContainer> {
    private static final ResourceLocation BACKGROUND = VaultMod.id("textures/gui/treasure_container.png");
    private static final ResourceLocation SEAL_TEXTURE = VaultMod.id("textures/gui/treasure_seal.png");

    /**
     * Reveal bitmask seen on the previous frame, where bit i stands for grid slot i. It starts at
     * 0, so slots already revealed when the screen first renders count as newly revealed on that
     * frame.
     */
    private int previousRevealMask = 0;

    /**
     * Live seal shards and glow sparks; filled by spawnSealBreakParticles and advanced, drawn and
     * pruned once per render call by updateAndRenderParticles.
     */
    private final List<SealParticle> particles = new ArrayList<>();
    private final Random random = new Random();

    public TreasureContainerScreen(TreasureContainerContainer container, Inventory inventory, Component title) {
        super(container, inventory, title);
        // Panel size used for centring: 176 by 166 pixels.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // Derived from the 166 height: 166 - 94 = 72.
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTicks, int mouseX, int mouseY) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, BACKGROUND);

        // Centres the panel: on a 400 by 300 screen this gives x = (400 - 176) / 2 = 112 and y =
        // (300 - 166) / 2 = 67.
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;
        this.m_93228_(poseStack, x, y, 0, 0, this.f_97726_, this.f_97727_);
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        this.m_7333_(poseStack);
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);

        int currentMask = this.f_97732_.getRevealedMask();
        int leftPos = (this.f_96543_ - this.f_97726_) / 2;
        int topPos = (this.f_96544_ - this.f_97727_) / 2;

        // Pushed and lifted 300 units along z so seals and particles sit in front of the slot
        // contents drawn by the super call; popped after the particles are drawn.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, 300.0);

        for (int i = 0; i < 9; i++) {
            int row = i / 3;
            int col = i % 3;
            // Slot i sits at row i / 3, column i % 3 on an 18-pixel pitch, so slot 4 lands at
            // (leftPos + 80, topPos + 35). getHoveredTreasureSlot repeats this formula, so both
            // must change together.
            int slotX = leftPos + 62 + col * 18;
            int slotY = topPos + 17 + row * 18;

            boolean hasItem = !this.f_97732_.m_38853_(i).m_7993_().m_41619_();
            boolean isRevealed = (currentMask & (1 << i)) != 0;
            // Comparing the two masks finds the frame on which a slot's bit turns on, so the sound
            // and burst fire once per reveal.
            boolean wasRevealed = (previousRevealMask & (1 << i)) != 0;

            // Only occupied slots whose bit is clear get the 16 by 16 seal; empty slots never show
            // one.
            if (hasItem && !isRevealed) {
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.m_157456_(0, SEAL_TEXTURE);
                RenderSystem.m_69478_();
                RenderSystem.m_69453_();
                m_93133_(poseStack, slotX, slotY, 0.0F, 0.0F, 16, 16, 16, 16);
            }

            if (isRevealed && !wasRevealed && hasItem) {
                int rarity = this.f_97732_.getSlotRarity(i);

                // The base sound's pitch rises with the slot index, from 1.0 for slot 0 to 1.4 for
                // slot 8.
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_12018_, 1.0F + i * 0.05F, 0.4F));
                // Rarity 1, 2 and 3 add the rare, epic and omega chest sounds; any other value
                // plays a second vanilla sound, also pitched by slot index.
                switch (rarity) {
                    case 1 ->
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.VAULT_CHEST_RARE_OPEN, 1.0F, 0.5F));
                    case 2 ->
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.VAULT_CHEST_EPIC_OPEN, 1.0F, 0.5F));
                    case 3 ->
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.VAULT_CHEST_OMEGA_OPEN, 1.0F, 0.5F));
                    default ->
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 0.9F + i * 0.05F, 0.4F));
                }
                spawnSealBreakParticles(slotX + 8, slotY + 8);
            }
        }

        updateAndRenderParticles(poseStack);
        poseStack.m_85849_();

        // Stored after the loop so the next frame compares against this frame's mask.
        this.previousRevealMask = currentMask;

        int hoveredSlotIndex = getHoveredTreasureSlot(mouseX, mouseY, leftPos, topPos);
        // The m_7025_ call runs only when the pointer is outside the grid or over a revealed slot,
        // so hovering a sealed slot shows nothing.
        if (hoveredSlotIndex < 0 || (currentMask & (1 << hoveredSlotIndex)) != 0) {
            this.m_7025_(poseStack, mouseX, mouseY);
        }
    }

    /**
     * Adds 16 textured shards and 8 glow sparks at the given point, each with a random direction
     * and speed.
     */
    private void spawnSealBreakParticles(int centerX, int centerY) {
        for (int i = 0; i < 16; i++) {
            float angle = random.nextFloat() * (float) Math.PI * 2.0F;
            float speed = 0.8F + random.nextFloat() * 2.0F;
            float vx = (float) Math.cos(angle) * speed;
            // Subtracting from vy gives each piece an upward kick, because screen y grows
            // downward; the gravity in updateAndRenderParticles later pulls it back.
            float vy = (float) Math.sin(angle) * speed - 0.5F;
            int life = 12 + random.nextInt(8);
            // u and v each take 0, 4, 8 or 12, which picks one 4 by 4 cell of the 16 by 16 seal
            // texture as the shard's image.
            int u = random.nextInt(4) * 4;
            int v = random.nextInt(4) * 4;

            particles.add(new SealParticle(centerX, centerY, vx, vy, life, u, v, false));
        }

        // Glow sparks are slower (speed 0.3 to 1.5) and shorter-lived (8 to 15 frames) than shards
        // (0.8 to 2.8, 12 to 19 frames).
        for (int i = 0; i < 8; i++) {
            float angle = random.nextFloat() * (float) Math.PI * 2.0F;
            float speed = 0.3F + random.nextFloat() * 1.2F;
            float vx = (float) Math.cos(angle) * speed;
            float vy = (float) Math.sin(angle) * speed - 0.3F;
            int life = 8 + random.nextInt(8);

            particles.add(new SealParticle(centerX, centerY, vx, vy, life, 0, 0, true));
        }
    }

    private void updateAndRenderParticles(PoseStack poseStack) {
        // Pruning runs before the update, so a particle whose life reaches 0 is still drawn once
        // at alpha 0 and is removed on the next call.
        particles.removeIf(p -> p.life <= 0);

        for (SealParticle p : particles) {
            p.x += p.vx;
            p.y += p.vy;
            // Motion advances per render call: position moves by velocity, then 0.08 is added to
            // vy as gravity.
            p.vy += 0.08F;
            p.life--;

            // Fades linearly with remaining life; a shard spawned with life 12 is drawn at 11/12
            // on its first frame.
            float alpha = Math.max(0.0F, (float) p.life / (float) p.maxLife);

            if (p.isGlow) {
                int a = (int) (alpha * 200.0F);
                // Packs the scaled alpha (0 to 200) into the top byte above the fixed 0xFFCC33
                // RGB, giving the ARGB colour for the filled rectangle.
                int color = (a << 24) | 0xFFCC33;
                int size = alpha > 0.5F ? 3 : 2;
                GuiComponent.m_93172_(poseStack, (int) p.x - size / 2, (int) p.y - size / 2,
                        (int) p.x + size / 2 + 1, (int) p.y + size / 2 + 1, color);
            } else {
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, SEAL_TEXTURE);
                RenderSystem.m_69478_();
                RenderSystem.m_69453_();
                // The shard's fade is applied as the shader colour's alpha, and it is reset to
                // opaque after the blit so later drawing is not faded.
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);

                // Shards shrink from 4 to 3 pixels once alpha is 0.6 or below, and are offset by
                // half their size to stay centred.
                int size = alpha > 0.6F ? 4 : 3;
                m_93133_(poseStack, (int) p.x - size / 2, (int) p.y - size / 2, p.u, p.v, size, size, 16, 16);

                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }

    @Override
    protected void m_7027_(PoseStack poseStack, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the world's animation time when a level is loaded and falls back to the partial
        // tick alone otherwise.
        float time = mc.f_91073_ != null
                ? AnimationTicks.of(mc.f_91073_.m_46467_(), mc.m_91296_())
                : mc.m_91296_();

        // Wraps time into a 0-1 phase, one full cycle every 1 / 0.015 ≈ 66.7 time units, then maps
        // it through a sine wave to a 0-1 shimmer.
        float shimmerPhase = (time * 0.015F) % 1.0F;
        float shimmer = (float) (0.5 + 0.5 * Math.sin(shimmerPhase * Math.PI * 2.0));

        int r = 255;
        // Green sweeps from 210 to 240 and blue from 50 to 90, with red fixed at 255; at shimmer
        // 0.5 the colour is (255, 225, 70).
        int g = (int) (210.0F + 30.0F * shimmer);
        int b = (int) (50.0F + 40.0F * shimmer);
        int shimmerColor = (r << 16) | (g << 8) | b;

        Component title = new TextComponent("Treasure");
        // Always draws the literal "Treasure" instead of the passed title, centred in the
        // 176-pixel panel and nudged one pixel left, at y 6.
        this.f_96547_.m_92763_(poseStack, title, this.f_97726_ / 2 - this.f_96547_.m_92852_(title) / 2 - 1.0F, 6.0F, shimmerColor);
    }

    /**
     * Returns the index of the grid slot whose 16 by 16 area contains the pointer, or -1 when none
     * does. The bounds include the left and top edges and exclude the right and bottom edges.
     */
    private int getHoveredTreasureSlot(int mouseX, int mouseY, int leftPos, int topPos) {
        for (int i = 0; i < 9; i++) {
            int row = i / 3;
            int col = i % 3;
            int slotX = leftPos + 62 + col * 18;
            int slotY = topPos + 17 + row * 18;

            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mutable particle state. maxLife keeps the spawn life so alpha can be computed as a ratio,
     * and u and v are read only for non-glow shards.
     */
    private static class SealParticle {
        float x, y, vx, vy;
        int life, maxLife;
        int u, v;
        boolean isGlow;

        SealParticle(float x, float y, float vx, float vy, int life, int u, int v, boolean isGlow) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.life = life;
            this.maxLife = life;
            this.u = u;
            this.v = v;
            this.isGlow = isGlow;
        }
    }
}

/*
 * Renders a small spinning 3D preview of a schematic structure inside a GUI, with its name and
 * rounded block dimensions underneath. setStructureId looks the structure up through
 * SchematicStructurePreview and leaves the element in LOADED or ERROR, and clear returns it to
 * EMPTY. Each render call advances a time-based rotation and then draws according to the state: a
 * loading caption, the block model with text, a red error caption, or nothing for EMPTY. The
 * element reserves a 100 by 130 area, and the extra 30 pixels below the model hold the two text
 * lines.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.render.SchematicStructurePreview;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;

@OnlyIn(Dist.CLIENT)
public class StructurePreviewElement<E extends StructurePreviewElement<E>>
        extends AbstractSpatialElement<E>
        implements IRenderedElement {

    /**
     * Side of the square model area in GUI pixels; also the width limit for the name caption and
     * the base of the model scale.
     */
    private static final int PREVIEW_SIZE = 100;
    /**
     * Degrees added per sixtieth of a second, so the model turns about 30 degrees per second
     * whatever the frame rate.
     */
    private static final float ROTATION_SPEED = 0.5F;

    @Nullable
    private ResourceLocation currentStructureId;
    @Nullable
    private SchematicStructurePreview preview;
    private State state = State.EMPTY;
    /**
     * Current yaw in degrees, kept below 360 by the wrap in render; starts at 45 degrees.
     */
    private float rotationY = 45.0F;
    /**
     * Wall-clock time of the previous render, used to turn elapsed milliseconds into rotation;
     * seeded at construction so the first step is measured from creation.
     */
    private long lastUpdateTime;
    private boolean visible = true;

    public StructurePreviewElement(ISpatial spatial) {
        // The caller's size is replaced: 100 wide and 130 tall, leaving room under the model for
        // the name at y + 105 and the dimensions at y + 116.
        super(Spatials.copy(spatial).size(PREVIEW_SIZE, PREVIEW_SIZE + 30));
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public void setStructureId(@Nullable ResourceLocation structureId) {
        if (structureId == null) {
            this.clear();
            return;
        }

        // An identical id returns before any lookup, even if the earlier attempt ended in ERROR,
        // so a failed lookup is retried only after clear or a different id.
        if (structureId.equals(this.currentStructureId)) {
            return; // Already loaded
        }

        this.currentStructureId = structureId;
        // The old preview is dropped first, so a failed lookup never leaves the previous
        // structure's blocks showing.
        this.preview = null;
        this.state = State.LOADING;

        Optional<SchematicStructurePreview> previewOpt = SchematicStructurePreview.get(structureId);
        // A preview that is present but empty is treated like a missing one and shows the error
        // caption.
        if (previewOpt.isPresent() && !previewOpt.get().isEmpty()) {
            this.preview = previewOpt.get();
            this.state = State.LOADED;
        } else {
            this.state = State.ERROR;
        }
    }

    public void clear() {
        this.currentStructureId = null;
        this.preview = null;
        this.state = State.EMPTY;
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
    public void render(IElementRenderer renderer, PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Hidden elements also skip the rotation update, so lastUpdateTime stays at the last
        // visible frame.
        if (!this.visible) {
            return;
        }

        // Update rotation
        long currentTime = System.currentTimeMillis();
        // Elapsed seconds since the previous frame; for example 50 ms gives 0.05 * 0.5 * 60 = 1.5
        // degrees of turn.
        float deltaTime = (currentTime - this.lastUpdateTime) / 1000.0F;
        this.lastUpdateTime = currentTime;
        this.rotationY += ROTATION_SPEED * deltaTime * 60.0F;
        if (this.rotationY >= 360.0F) {
            this.rotationY -= 360.0F;
        }

        int x = this.worldSpatial.x();
        int y = this.worldSpatial.y();

        // EMPTY has no case, so nothing is drawn until an id is set.
        switch (this.state) {
            case LOADING -> this.renderLoadingSpinner(poseStack, x, y);
            case LOADED -> this.renderPreview(poseStack, x, y);
            case ERROR -> this.renderError(poseStack, x, y);
        }
    }

    private void renderLoadingSpinner(PoseStack poseStack, int x, int y) {
        Font font = Minecraft.m_91087_().f_91062_;
        int centerX = x + PREVIEW_SIZE / 2;
        int centerY = y + PREVIEW_SIZE / 2;

        // Cycles through 0, 1, 2 and 3 every 500 ms, giving Loading, Loading., Loading.. and
        // Loading... over two seconds.
        int dotCount = (int) ((System.currentTimeMillis() / 500) % 4);
        String dots = ".".repeat(dotCount);
        String text = "Loading" + dots;

        float textX = centerX - font.m_92895_(text) / 2.0F;
        font.m_92883_(poseStack, text, textX, centerY - 9.0F / 2.0F, 0xFFAAAAAA);
    }

    private void renderPreview(PoseStack poseStack, int x, int y) {
        if (this.preview == null) {
            return;
        }

        AABB bounds = this.preview.getBounds();
        double boundsWidth = bounds.f_82291_ - bounds.f_82288_;
        double boundsHeight = bounds.f_82292_ - bounds.f_82289_;
        double boundsDepth = bounds.f_82293_ - bounds.f_82290_;

        float maxDimension = (float) this.preview.getLargestDimension();
        // Guards the scale division below against a zero or negative size.
        if (maxDimension <= 0) {
            maxDimension = 1;
        }

        // Centre of the bounds in structure coordinates; translating by its negation later makes
        // the rotations pivot around the middle of the structure instead of its corner.
        float centerX = (float) (bounds.f_82288_ + boundsWidth / 2.0);
        float centerY = (float) (bounds.f_82289_ + boundsHeight / 2.0);
        float centerZ = (float) (bounds.f_82290_ + boundsDepth / 2.0);

        // Fits the largest side into 1/1.6 of the preview width, so a 10-block structure gets 100
        // / 16 = 6.25 pixels per block, which leaves room for its 14-block diagonal while it
        // spins.
        float scale = PREVIEW_SIZE / (maxDimension * 1.6F);

        Minecraft mc = Minecraft.m_91087_();

        // Setup render state
        RenderSystem.m_157456_(0, TextureAtlas.f_118259_);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        PoseStack modelViewStack = RenderSystem.m_157191_();
        modelViewStack.m_85836_();
        modelViewStack.m_85837_(x + PREVIEW_SIZE / 2.0, y + PREVIEW_SIZE / 2.0, 350.0);
        modelViewStack.m_85841_(scale, -scale, scale);
        RenderSystem.m_157182_();

        // Fresh stack for the model transforms: a fixed 30 degree tilt about one axis, then the
        // current yaw about another, then the re-centring.
        PoseStack renderStack = new PoseStack();
        renderStack.m_85845_(Vector3f.f_122223_.m_122240_(30.0F));
        renderStack.m_85845_(Vector3f.f_122225_.m_122240_(this.rotationY));
        renderStack.m_85837_(-centerX, -centerY, -centerZ);

        Lighting.m_84930_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        BlockRenderDispatcher blockRenderer = mc.m_91289_();

        // Each block is drawn at its own coordinates relative to the centred structure.
        this.preview.getBlocks().forEach(block -> {
            renderStack.m_85836_();
            renderStack.m_85837_(block.x(), block.y(), block.z());
            // A block whose render throws is skipped, so the rest of the structure still draws.
            try {
                blockRenderer.renderSingleBlock(
                        block.state(),
                        renderStack,
                        bufferSource,
                        0xF000F0,
                        OverlayTexture.f_118083_,
                        EmptyModelData.INSTANCE
                );
            } catch (Exception e) {
                // Skip blocks that fail to render
            }
            renderStack.m_85849_();
        });

        bufferSource.m_109911_();
        RenderSystem.m_69482_();

        modelViewStack.m_85849_();
        RenderSystem.m_157182_();

        // Render name and dimensions
        Font font = mc.f_91062_;
        int textY = y + PREVIEW_SIZE + 5;
        int textCenterX = x + PREVIEW_SIZE / 2;

        String name = this.getDisplayName();
        // Names wider than the preview are shortened to 6 pixels less than PREVIEW_SIZE before the
        // ellipsis is appended.
        if (font.m_92895_(name) > PREVIEW_SIZE) {
            name = font.m_92834_(name, PREVIEW_SIZE - 6) + "...";
        }
        font.m_92883_(poseStack, name, textCenterX - font.m_92895_(name) / 2.0F, textY, 0xFFFFFFFF);

        // Extents of the bounds rounded to whole numbers in width x height x depth order, so 12.0,
        // 8.0 and 5.0 become 12 x 8 x 5.
        String dimensions = String.format("%.0f x %.0f x %.0f", boundsWidth, boundsHeight, boundsDepth);
        float dimensionsX = textCenterX - font.m_92895_(dimensions) / 2.0F;
        font.m_92883_(poseStack, dimensions, dimensionsX, textY + 9 + 2, 0xFFAAAAAA);
    }

    /**
     * Turns the id's path into a title by keeping the part after the last slash, replacing
     * underscores with spaces and capitalising the first letter, so ruins/old_tower becomes Old
     * tower; without an id it returns Unknown.
     */
    private String getDisplayName() {
        if (this.currentStructureId == null) {
            return "Unknown";
        }
        String path = this.currentStructureId.m_135815_();
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        path = path.replace('_', ' ');
        // A path ending in a slash leaves an empty string here, which is returned unchanged
        // because charAt(0) would throw.
        if (!path.isEmpty()) {
            path = Character.toUpperCase(path.charAt(0)) + path.substring(1);
        }
        return path;
    }

    /**
     * Shown when the lookup returned nothing or an empty preview, as a red caption centred in the
     * model area.
     */
    private void renderError(PoseStack poseStack, int x, int y) {
        Font font = Minecraft.m_91087_().f_91062_;
        int centerX = x + PREVIEW_SIZE / 2;
        int centerY = y + PREVIEW_SIZE / 2;

        String text = "Not Found";
        float textX = centerX - font.m_92895_(text) / 2.0F;
        font.m_92883_(poseStack, text, textX, centerY - 9.0F / 2.0F, 0xFFFF5555);
    }

    /**
     * EMPTY draws nothing, LOADING the dotted caption, LOADED the model with its text, and ERROR
     * the red caption.
     */
    private enum State {
        EMPTY,
        LOADING,
        LOADED,
        ERROR
    }
}

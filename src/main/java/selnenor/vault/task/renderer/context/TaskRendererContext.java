package selnenor.vault.task.renderer.context;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A renderer context that also names the player the task tree is drawn for, so per-player state
 * (such as a bingo selection) can be shown.
 */
@OnlyIn(Dist.CLIENT)
public class TaskRendererContext extends RendererContext {
    private UUID uuid;

    public TaskRendererContext(PoseStack matrices, float tickDelta, MultiBufferSource.BufferSource bufferSource, Font font) {
        super(matrices, tickDelta, bufferSource, font);
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}

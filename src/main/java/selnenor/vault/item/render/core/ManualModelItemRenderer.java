/*
 * Renders ManualModelItem stacks by asking the item for a model location per stack and drawing it
 * through the shared SpecialItemRenderer path with the item's layer tints. A location that is
 * null, is the explicit missing model, or resolves to the model manager's m_119409_() model is
 * replaced by a fallback. The fallback comes from the item's own loadModels list, cached per Item
 * and rotated over client ticks. Stacks whose item is not a ManualModelItem draw nothing.
 */
package selnenor.vault.item.render.core;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.ClientScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class ManualModelItemRenderer extends SpecialItemRenderer {

    private static final ModelResourceLocation MISSING_LOCATION = new ModelResourceLocation("minecraft:item/missing");
    private static final long FALLBACK_MODEL_TICKS = 20L;
    /**
     * Per-Item cache filled on the first fallback lookup; it is private and never cleared in this
     * class, so it keeps the list loadModels reported the first time.
     */
    private static final Map<Item, List<ModelResourceLocation>> FALLBACK_MODELS = new HashMap<>();

    public static final ManualModelItemRenderer INSTANCE = new ManualModelItemRenderer();

    protected ManualModelItemRenderer() {}

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
        if (!(stack.m_41720_() instanceof ManualModelItem manualModelItem)) {
            return;
        }
        ModelResourceLocation location = manualModelItem.getModelLocation(stack);
        ModelManager modelManager = Minecraft.m_91087_().m_91304_();
        if (isMissingLocation(modelManager, location)) {
            location = getFallbackModelLocation(manualModelItem, stack, modelManager);
        }
        this.renderModel(location, manualModelItem.layerTints(stack), stack,
            transformType, matrices, buffer, light, overlay, null, () -> {});
    }

    private boolean isMissingLocation(ModelManager modelManager, ModelResourceLocation location) {
        if (location == null || MISSING_LOCATION.equals(location)) {
            return true;
        }
        // Identity comparison: a location counts as missing when the manager returns its
        // m_119409_() model instance for it.
        return modelManager.m_119422_(location) == modelManager.m_119409_();
    }

    private ModelResourceLocation getFallbackModelLocation(ManualModelItem manualModelItem, ItemStack stack, ModelManager modelManager) {
        // Only locations other than the explicit missing one are kept; an item reporting none
        // caches an empty list and always renders the missing model.
        List<ModelResourceLocation> models = FALLBACK_MODELS.computeIfAbsent(stack.m_41720_(), item -> {
            List<ModelResourceLocation> loadedModels = new ArrayList<>();
            manualModelItem.loadModels(modelLocation -> {
                if (!MISSING_LOCATION.equals(modelLocation)) {
                    loadedModels.add(modelLocation);
                }
            });
            return List.copyOf(loadedModels);
        });
        if (models.isEmpty()) {
            return MISSING_LOCATION;
        }
        // Cycle through the loaded fallback models every FALLBACK_MODEL_TICKS ticks, skipping missing ones.
        long tick = ClientScheduler.INSTANCE.getTick();
        // With 3 cached models at tick 45: 45 / 20 = 2, 2 % 3 = 2, so the search starts at index 2
        // and wraps to 0 and 1. The starting index advances by one every 20 ticks.
        int startIndex = (int) ((tick / FALLBACK_MODEL_TICKS) % models.size());
        for (int offset = 0; offset < models.size(); offset++) {
            ModelResourceLocation fallbackLocation = models.get((startIndex + offset) % models.size());
            BakedModel fallbackModel = modelManager.m_119422_(fallbackLocation);
            if (fallbackModel != modelManager.m_119409_()) {
                return fallbackLocation;
            }
        }
        // Reached only when every cached location resolves to the m_119409_() model.
        return MISSING_LOCATION;
    }

}

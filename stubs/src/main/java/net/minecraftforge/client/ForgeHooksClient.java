// Stand-in for Forge 1.18.2: net.minecraftforge.client.ForgeHooksClient (only the hooks the mod calls).
package net.minecraftforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.worldselection.WorldPreset;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ForgeHooksClient {
    private static final ThreadLocal<RenderType> RENDER_TYPE = new ThreadLocal<>();
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYER_DEFINITIONS = new LinkedHashMap<>();

    // The model layers mods registered in EntityRenderersEvent.RegisterLayerDefinitions.
    public static Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayerDefinitions() {
        return LAYER_DEFINITIONS;
    }

    // The layer being drawn, set around a model's draw call.
    public static void setRenderType(@Nullable RenderType layer) {
        RENDER_TYPE.set(layer);
    }

    @Nullable
    public static RenderType getRenderType() {
        return RENDER_TYPE.get();
    }

    // Applies the model's transform for the display context to the pose and returns the model to draw.
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemTransforms.TransformType cameraTransformType, boolean applyLeftHandTransform) {
        // Always applies the model's vanilla transform and returns the same model, while Forge
        // asks the model itself, which may return another model.
        model.m_7442_().m_111808_(cameraTransformType).m_111763_(applyLeftHandTransform, poseStack);
        return model;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void copyModelProperties(HumanoidModel<?> original, HumanoidModel<?> replacement) {
        ((HumanoidModel) original).m_102872_(replacement);
    }

    // No preset supplies an editor of its own here, so the vanilla editor stays.
    @Nullable
    public static WorldPreset.PresetEditor getPresetEditor(Optional<WorldPreset> generator, @Nullable WorldPreset.PresetEditor editor) {
        return editor;
    }

    // The tooltip lines and image as drawable components, after RenderTooltipEvent.GatherComponents; lines are
    // wrapped when the tooltip would not fit beside the cursor or is wider than the event's max width.
    public static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack, List<? extends FormattedText> textElements,
                                                                       Optional<TooltipComponent> itemComponent, int mouseX,
                                                                       int screenWidth, int screenHeight, @Nullable Font forcedFont, Font fallbackFont) {
        Font font = forcedFont != null ? forcedFont : fallbackFont;
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (FormattedText text : textElements) {
            elements.add(Either.left(text));
        }
        itemComponent.ifPresent(c -> elements.add(Math.min(1, elements.size()), Either.right(c)));
        RenderTooltipEvent.GatherComponents event = new RenderTooltipEvent.GatherComponents(stack, screenWidth, screenHeight, elements, -1);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return List.of();
        }
        int tooltipTextWidth = 0;
        for (Either<FormattedText, TooltipComponent> element : event.getTooltipElements()) {
            int width = element.map(font::m_92852_, c -> ClientTooltipComponent.m_169950_(c).m_142069_(font));
            tooltipTextWidth = Math.max(tooltipTextWidth, width);
        }
        boolean needsWrap = false;
        int tooltipX = mouseX + 12;
        if (tooltipX + tooltipTextWidth + 4 > screenWidth) {
            tooltipX = mouseX - 16 - tooltipTextWidth;
            if (tooltipX < 4) {
                tooltipTextWidth = mouseX > screenWidth / 2 ? mouseX - 12 - 8 : screenWidth - 16 - mouseX;
                needsWrap = true;
            }
        }
        if (event.getMaxWidth() > 0 && tooltipTextWidth > event.getMaxWidth()) {
            tooltipTextWidth = event.getMaxWidth();
            needsWrap = true;
        }
        int wrapWidth = needsWrap ? tooltipTextWidth : Integer.MAX_VALUE;
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : event.getTooltipElements()) {
            element.ifLeft(text -> font.m_92923_(text, wrapWidth).forEach(line -> components.add(ClientTooltipComponent.m_169948_(line))));
            element.ifRight(c -> components.add(ClientTooltipComponent.m_169950_(c)));
        }
        return components;
    }
}

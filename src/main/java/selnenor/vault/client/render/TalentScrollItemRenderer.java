/*
 * Draws the talent scroll item in two layers. After the superclass pass, a fixed back model is
 * rendered. Then, if the stack carries a talent whose configured style has an icon, a second model
 * is looked up from the icon's last path segment and drawn shrunk and shifted over the back. The
 * overlay's depth shift depends on the transform type.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.TalentScrollItem;
import selnenor.vault.item.render.core.SpecialItemRenderer;
import selnenor.vault.skill.base.Skill;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(value = Dist.CLIENT)
public class TalentScrollItemRenderer extends SpecialItemRenderer {
    /**
     * A single shared instance is enough, because the class has no fields and so keeps no
     * per-stack state between renders.
     */
    public static final TalentScrollItemRenderer INSTANCE = new TalentScrollItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int light, int overlay) {
        super.m_108829_(stack, transformType, poseStack, buffer, light, overlay);

        ModelResourceLocation backMRL = new ModelResourceLocation(new ResourceLocation("the_vault:talent_scroll_back"), "inventory");
        this.renderModel(backMRL, 0xFFFFFF, stack, transformType, poseStack, buffer, light, overlay, null);

        if (TalentScrollItem.getTalentFromStack(stack).isPresent()) {
            Skill skill = TalentScrollItem.getTalentFromStack(stack).get();
            // The style is looked up by the talent's id. A talent with no style entry, or a style
            // with no icon, gets only the back layer. Both early returns happen before the pose is
            // touched, so no pose changes are left open.
            SkillStyle style = ModConfigs.TALENTS_GUI.getStyles().get(skill.getId());

            if (style == null) return;

            ResourceLocation iconRL = style.icon;

            if (iconRL == null) return;

            // Only the icon's last path segment is kept and placed under skills/, e.g. an icon of
            // the_vault:gui/skills/dash gives the_vault:skills/dash.
            String[] splitResourceLocation = iconRL.toString().split("/");
            String name = splitResourceLocation[splitResourceLocation.length - 1];
            ModelResourceLocation overlayMRL = new ModelResourceLocation(new ResourceLocation("the_vault:skills/" + name), "inventory");

            poseStack.m_85836_();
            // The overlay is scaled to 75% in x and y with depth kept. It is then offset by 0.25
            // and 0.1, in the scaled space, so it sits on the scroll's face.
            poseStack.m_85841_(0.75f, 0.75f, 1.f);
            poseStack.m_85837_(0.25f, 0.1f, 1.f);

            // Third-person hands move the overlay 0.95 back in depth. GUI, and types for which
            // m_111841_ holds, keep it as is. Every other type moves it 0.03 back.
            if (transformType == ItemTransforms.TransformType.THIRD_PERSON_LEFT_HAND || transformType == ItemTransforms.TransformType.THIRD_PERSON_RIGHT_HAND) {
                poseStack.m_85837_(0.f, 0.f, -0.95f);
            } else if (transformType == ItemTransforms.TransformType.GUI || transformType.m_111841_()) {
            } else {
                poseStack.m_85837_(0.f, 0.f, -0.03f);
            }

            this.renderModel(overlayMRL, 0xFFFFFF, stack, transformType, poseStack, buffer, light, overlay, null);
            poseStack.m_85849_();
        }
    }
}

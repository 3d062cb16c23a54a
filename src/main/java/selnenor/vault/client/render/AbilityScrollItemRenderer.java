/*
 * Draws an ability scroll item: the parent renderer runs first, then a scroll-back model, then the
 * icon model of the ability stored on the stack, if there is one. The icon is shrunk and offset
 * inside its own pose push/pop, so it never changes the pose seen by the base layers.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.AbilityScrollItem;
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

@OnlyIn(Dist.CLIENT)
public class AbilityScrollItemRenderer extends SpecialItemRenderer {
    /**
     * Single shared instance; the class has no fields of its own, so one renderer can serve every
     * stack.
     */
    public static final AbilityScrollItemRenderer INSTANCE = new AbilityScrollItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack itemStack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack poseStack, @NotNull MultiBufferSource multiBufferSource, int light, int overlay) {
        super.m_108829_(itemStack, transformType, poseStack, multiBufferSource, light, overlay);
        ModelResourceLocation scrollModel = new ModelResourceLocation("the_vault:ability_scroll_back#inventory");
        renderModel(scrollModel, 0xFFFFFF, itemStack, transformType, poseStack, multiBufferSource, light, overlay, null);

        if (AbilityScrollItem.getAbilityFromStack(itemStack).isPresent()) {
            Skill ability = AbilityScrollItem.getAbilityFromStack(itemStack).get();
            ResourceLocation ability_icon = ModConfigs.ABILITIES_GUI.getIconOrFirst(ability.getId());
            // Returning here is harmless because no pose has been pushed yet.
            if (ability_icon == null) return;
            // Only the last path segment of the icon location is kept, so an icon at
            // "the_vault:gui/abilities/dash" gives the model "the_vault:skills/dash#inventory".
            String[] parts = ability_icon.toString().split("/");
            String last = parts[parts.length - 1];

            ModelResourceLocation abilityModel = new ModelResourceLocation("the_vault:skills/" + last + "#inventory");

            poseStack.m_85836_();
            // Scales to 75% in X and Y but not in depth, then nudges the icon right, up and
            // slightly forward so it sits in front of the scroll back.
            poseStack.m_85841_(0.75f, 0.75f, 1.0f);
            poseStack.m_85837_(0.25f, 0.10f, 0.01f);

            // In the right-hand first-person view the icon moves a further 0.1 left.
            if (transformType == ItemTransforms.TransformType.FIRST_PERSON_RIGHT_HAND)
                poseStack.m_85837_(-0.1f, 0.0f, 0.0f);
            else if (transformType.equals(ItemTransforms.TransformType.GROUND))
                poseStack.m_85837_(0.0f, 0.0f, 0.0f);

            renderModel(abilityModel, 0xFFFFFF, itemStack, transformType, poseStack, multiBufferSource, light, overlay, null);

            // Matches the push above, so the caller gets the pose back as it was.
            poseStack.m_85849_();
        }
    }
}

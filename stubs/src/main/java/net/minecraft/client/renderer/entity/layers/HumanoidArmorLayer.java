// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer (only what the mod uses).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        this.m_117118_(poseStack, buffer, entity, EquipmentSlot.CHEST, packedLight, this.outerModel);
        this.m_117118_(poseStack, buffer, entity, EquipmentSlot.LEGS, packedLight, this.innerModel);
        this.m_117118_(poseStack, buffer, entity, EquipmentSlot.FEET, packedLight, this.outerModel);
        this.m_117118_(poseStack, buffer, entity, EquipmentSlot.HEAD, packedLight, this.outerModel);
    }

    /** renderArmorPiece: poses the piece's model as the wearer's and shows the slot's parts (drawing does nothing). */
    private void m_117118_(PoseStack poseStack, MultiBufferSource buffer, T entity, EquipmentSlot slot, int packedLight, A model) {
        ItemStack stack = entity.m_6844_(slot);
        if (stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot) {
            this.m_117386_().m_102872_(model);
            model.m_8009_(false);
            switch (slot) {
                case HEAD -> {
                    model.f_102808_.f_104207_ = true;
                    model.f_102809_.f_104207_ = true;
                }
                case CHEST -> {
                    model.f_102810_.f_104207_ = true;
                    model.f_102811_.f_104207_ = true;
                    model.f_102812_.f_104207_ = true;
                }
                case LEGS -> {
                    model.f_102810_.f_104207_ = true;
                    model.f_102813_.f_104207_ = true;
                    model.f_102814_.f_104207_ = true;
                }
                case FEET -> {
                    model.f_102813_.f_104207_ = true;
                    model.f_102814_.f_104207_ = true;
                }
                default -> {
                }
            }
        }
    }
}

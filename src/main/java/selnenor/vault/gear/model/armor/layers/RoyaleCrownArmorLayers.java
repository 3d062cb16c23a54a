/*
 * Supplies the client-side geometry for a single crown piece, using the same mesh and layer class
 * for every equipment slot. The parts nest three deep, head, Crown and one child holding all the
 * boxes, so the child's pose moves and tilts the whole crown at once. The mesh is baked against a
 * 32 by 32 texture, half the size used by RetirementArmorLayers.
 */
package selnenor.vault.gear.model.armor.layers;

import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;

import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class RoyaleCrownArmorLayers extends ArmorLayers {

    /**
     * The slot argument is ignored, so even the legs slot receives the crown mesh.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::createBodyLayer;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::new;
    }

    public static class MainLayer extends ArmorLayers.MainLayer {

        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // head and Crown hold no boxes; they only carry offsets, so Crown's shift of (0,
            // -8.0561, -0.9776) applies to every box beneath it.
            PartDefinition Head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            PartDefinition Crown = Head.m_171599_("Crown", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -8.0561F, -0.9776F));
            // The child adds (0, 0.4017, 0.5732) and a -0.3927 radian tilt about x, putting its
            // origin near y -7.654, z -0.404 relative to the head. Its boxes form a 10 by 8 ring
            // of 2-tall walls with 1-unit spikes on top at y -1.4018, plus a 2 by 3 by 2 jewel
            // reaching forward to z -5.325; both side walls share texture offset 0, 0.
            Crown.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 11).m_171488_(-5.0F, -0.4018F, 4.875F, 10.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(19, 0).m_171488_(1.0F, -0.4018F, -4.125F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171488_(4.0F, -0.4018F, -3.125F, 1.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171488_(-5.0F, -0.4018F, -3.125F, 1.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(14, 19).m_171488_(4.0F, -1.4018F, -4.125F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(9, 19).m_171488_(4.0F, -1.4018F, 4.875F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(19, 7).m_171488_(-5.0F, -1.4018F, 4.875F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(20, 15).m_171488_(1.0F, -1.4018F, -4.125F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(19, 19).m_171488_(-2.0F, -1.4018F, -4.125F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(19, 4).m_171488_(-5.0F, -1.4018F, -4.125F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(9, 15).m_171488_(-5.0F, -0.4018F, -4.125F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 15).m_171488_(-1.0F, -0.9018F, -5.325F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.4017F, 0.5732F, -0.3927F, 0.0F, 0.0F));
            return LayerDefinition.m_171565_(meshdefinition, 32, 32);
        }
    }
}

package selnenor.vault.dynamodel.model.armor;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The geometry of an armour set look: per slot, the mesh to bake and the model class that wraps
 * the baked parts. Leggings use their own mesh; every other slot shares the main one.
 */
public abstract class ArmorLayers {
    @OnlyIn(Dist.CLIENT)
    public abstract Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slot);

    @OnlyIn(Dist.CLIENT)
    public abstract VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot slot);

    /**
     * Builds the model of a piece from its baked root part.
     */
    @FunctionalInterface
    public interface VaultArmorLayerSupplier<T extends BaseLayer> {
        T supply(ArmorPieceModel definition, ModelPart root);
    }

    /**
     * A humanoid armour model of one piece. It follows the pose of the model it is worn over
     * (the scale model), so it moves with the wearer.
     */
    @OnlyIn(Dist.CLIENT)
    public abstract static class BaseLayer extends HumanoidModel<LivingEntity> {
        protected final ArmorPieceModel definition;
        @Nullable
        protected HumanoidModel<?> scaleModel;

        protected BaseLayer(ArmorPieceModel definition, ModelPart root) {
            super(root);
            this.definition = definition;
        }

        public ArmorPieceModel getDefinition() {
            return this.definition;
        }

        /**
         * Takes over the pose of the given model.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void setScaleModel(@Nullable HumanoidModel<?> scaleModel) {
            this.scaleModel = scaleModel;
            if (scaleModel != null) {
                ((HumanoidModel) scaleModel).m_102872_(this);
            }
        }

        /** Whether the piece is drawn with a translucent render type; plain pieces are opaque. */
        public boolean isTranslucent() {
            return false;
        }

        /** Whether the piece stays hidden in first person when worn in the slot. */
        public boolean isIgnoredFirstPerson(EquipmentSlot slot) {
            return false;
        }

        /**
         * The empty humanoid mesh the pieces add their parts to.
         */
        public static MeshDefinition createBaseLayer() {
            return HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends BaseLayer {
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class LeggingsLayer extends BaseLayer {
        public LeggingsLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }
    }
}

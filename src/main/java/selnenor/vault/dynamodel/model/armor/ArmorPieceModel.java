package selnenor.vault.dynamodel.model.armor;

import selnenor.vault.dynamodel.DynamicModel;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The piece of an armour set look worn in one slot; its geometry is baked under its own layer.
 */
public class ArmorPieceModel extends DynamicModel<ArmorPieceModel> {
    private final ArmorModel armorModel;
    private final EquipmentSlot equipmentSlot;

    public ArmorPieceModel(ResourceLocation id, String displayName, ArmorModel armorModel, EquipmentSlot equipmentSlot) {
        super(id, displayName);
        this.armorModel = armorModel;
        this.equipmentSlot = equipmentSlot;
    }

    public ArmorModel getArmorModel() {
        return this.armorModel;
    }

    public EquipmentSlot getEquipmentSlot() {
        return this.equipmentSlot;
    }

    public ModelLayerLocation getLayerLocation() {
        return new ModelLayerLocation(this.getId(), "main");
    }
}

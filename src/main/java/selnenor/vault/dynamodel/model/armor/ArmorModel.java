package selnenor.vault.dynamodel.model.armor;

import selnenor.vault.dynamodel.DynamicModel;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * An armour set look: one piece per armour slot (helmet, chestplate, leggings, boots).
 */
public class ArmorModel extends DynamicModel<ArmorModel> {
    private static final Map<EquipmentSlot, String> PIECE_NAMES = Map.of(EquipmentSlot.HEAD, "helmet", EquipmentSlot.CHEST, "chestplate",
            EquipmentSlot.LEGS, "leggings", EquipmentSlot.FEET, "boots");
    private final Map<EquipmentSlot, ArmorPieceModel> pieces = new EnumMap<>(EquipmentSlot.class);
    private ArmorLayers layers;

    public ArmorModel(ResourceLocation id, String displayName) {
        super(id, displayName);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ResourceLocation pieceId = new ResourceLocation(id.m_135827_(), id.m_135815_() + "/" + PIECE_NAMES.get(slot));
            this.pieces.put(slot, new ArmorPieceModel(pieceId, displayName, this, slot));
        }
    }

    public Optional<ArmorPieceModel> getPiece(EquipmentSlot slot) {
        return Optional.ofNullable(this.pieces.get(slot));
    }

    /** The geometry its pieces are baked from; empty for a look with no geometry of its own here. */
    public Optional<ArmorLayers> getLayers() {
        return Optional.ofNullable(this.layers);
    }

    public ArmorModel usingLayers(ArmorLayers layers) {
        this.layers = layers;
        return this;
    }
}

/*
 * Supplies custom armour models for vault gear items. When layer definitions are registered, each
 * armour piece whose look has layers registers its geometry and stores a factory in BAKED_LAYERS
 * under the piece's id. At render time, getArmorModel reads the stack's gear model attribute,
 * resolves the matching factory and asks it for a layer for the wearing entity. registerLayers
 * must run before any rendering, or no factories exist and every lookup comes back empty.
 */
package selnenor.vault.gear.renderer;

import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.jetbrains.annotations.Nullable;

public class VaultArmorRenderProperties implements IItemRenderProperties {
	public static final VaultArmorRenderProperties INSTANCE = new VaultArmorRenderProperties();

	/**
	 * Filled only by registerLayers; pieces whose armour model has no layers get no entry here.
	 */
	public static final Map<ResourceLocation, VaultArmorRenderProperties.ArmorLayerFactory> BAKED_LAYERS = new HashMap<>();

	private VaultArmorRenderProperties() {
	}

	/**
	 * Registers the layer of each armour piece whose look has geometry, and its factory under the piece's id.
	 */
	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		ModDynamicModels.Armor.PIECE_REGISTRY.forEach((id, piece) -> piece.getArmorModel().getLayers().ifPresent(layers -> {
			event.registerLayerDefinition(piece.getLayerLocation(), layers.getGeometrySupplier(piece.getEquipmentSlot()));
			BAKED_LAYERS.put(id, new ArmorLayerFactory(piece, layers.getLayerSupplier(piece.getEquipmentSlot())));
		}));
	}

	@Nullable
	@Override
	public HumanoidModel<?> getArmorModel(LivingEntity entityLiving, ItemStack itemStack,
										  EquipmentSlot armorSlot, HumanoidModel<?> _default) {
		// With no factory for the stack, null is returned.
		return layerFactoryFor(itemStack)
				.map(factory -> factory.getOrCreateModel(entityLiving, _default))
				.orElse(null);
	}

	public static Optional<VaultArmorRenderProperties.ArmorLayerFactory> layerFactoryFor(ItemStack stack) {
		var gearData = GearDataCache.read(stack);

		// Each step can come up empty: no model attribute, no registered piece, or no baked
		// factory, since Optional.map turns a null map result into an empty Optional.
		return gearData.getFirstValue(ModGearAttributes.GEAR_MODEL)
				.flatMap(ModDynamicModels.Armor.PIECE_REGISTRY::get)
				.map(DynamicModel::getId)
				.map(VaultArmorRenderProperties.BAKED_LAYERS::get);
	}

	public static class ArmorLayerFactory {
		private final ArmorPieceModel definition;
		private final ArmorLayers.VaultArmorLayerSupplier<? extends ArmorLayers.BaseLayer> supplier;

		// One baked layer per entity, keyed by the entity's UUID
		private final Map<UUID, ArmorLayers.BaseLayer> entityCache = new WeakHashMap<>();

		public ArmorLayerFactory(ArmorPieceModel definition, ArmorLayers.VaultArmorLayerSupplier<? extends ArmorLayers.BaseLayer> supplier) {
			this.definition = definition;
			this.supplier = supplier;
		}

		/**
		 * Bakes a fresh layer on every call, bypassing the per-entity cache.
		 */
		public ArmorLayers.BaseLayer createModel(@Nullable HumanoidModel<?> scaleModel) {
			return this.bakeLayer(scaleModel);
		}

		public ArmorLayers.BaseLayer getOrCreateModel(LivingEntity entity, @Nullable HumanoidModel<?> scaleModel) {
			// Only the first call for a given entity key bakes; later calls reuse that layer and
			// ignore the supplier.
			var model = this.entityCache.computeIfAbsent(entity.m_142081_(), ignored -> this.bakeLayer(scaleModel));

			// The cached layer may have been baked with an older or null scale model, so it is
			// refreshed on each call.
			if (scaleModel != null) {
				model.setScaleModel(scaleModel);
			}

			return model;
		}

		private ArmorLayers.BaseLayer bakeLayer(@Nullable HumanoidModel<?> scaleModel) {
			// Reads the root from the client's model set at the location registerLayers
			// registered, and throws if the client instance is null.
			var set = Objects.requireNonNull(Minecraft.m_91087_()).m_167973_();

			var root = set.m_171103_(this.definition.getLayerLocation());
			var model = this.supplier.supply(this.definition, root);

			if (scaleModel != null) {
				model.setScaleModel(scaleModel);
			}

			return model;
		}
	}
}

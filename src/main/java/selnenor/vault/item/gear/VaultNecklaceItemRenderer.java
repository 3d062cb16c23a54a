/*
 * Draws a vault necklace by layering models chosen from the ability on the stack. The render
 * method reads the gear data and takes the ability id from the first ability-level suffix. It
 * falls back to the plain pendant model when there is no such suffix or no icon is configured for
 * the ability. Otherwise it draws three models in turn: a back plate picked by the ability's group
 * type, the ability's skill icon with its own pose changes, and a matching front plate.
 */
package selnenor.vault.item.gear;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.render.core.SpecialItemRenderer;
import selnenor.vault.skill.ability.AbilityType;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class VaultNecklaceItemRenderer extends SpecialItemRenderer {
	/**
	 * Holds at most 10 entries, each expiring five minutes after it is written.
	 */
	private static final Cache<UUID, String> ABILITIES_CACHE = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(10).build();
	public static final VaultNecklaceItemRenderer INSTANCE = new VaultNecklaceItemRenderer();

	public VaultNecklaceItemRenderer() {
	}

	@Override
	public void m_108829_(
			ItemStack stack,
			ItemTransforms.TransformType transformType,
			PoseStack poseStack,
			MultiBufferSource buffer,
			int packedLight,
			int packedOverlay
	) {
		// Any other item is left undrawn.
		if (!(stack.m_41720_() instanceof VaultNecklaceItem)) return;

		VaultGearData data = VaultGearData.read(stack);
		String ability = getAbilityId(data);
		if (ability.equals("empty")) {
			renderModel(
					new ModelResourceLocation("the_vault:gear/pendants/pendant", "inventory"), 0xFFFFFF, stack, transformType, poseStack, buffer, packedLight, packedOverlay, false
			);
			return;
		}

		ResourceLocation ref = ModConfigs.ABILITIES_GUI.getIconOrFirst(ability);
		if (ref == null) {
			renderModel(
					new ModelResourceLocation("the_vault:gear/pendants/pendant", "inventory"), 0xFFFFFF, stack, transformType, poseStack, buffer, packedLight, packedOverlay, false
			);
			return;
		}

		// The icon model name is the last slash-separated segment of the icon location's text, so
		// "the_vault:icons/x" gives "x"; a location with no slash keeps its whole text, namespace
		// included.
		String[] split = ref.toString().split("/");
		String val = split[split.length - 1];

		ModelResourceLocation loc = new ModelResourceLocation("the_vault:skills/" + val + "#inventory");
		AbilityType abilityType = ModConfigs.ABILITIES_GROUPS.getType(ability).orElse(null);

		// A missing group type falls back to the utility plates; otherwise the enum name is
		// lowercased into the plate model name, so a type named FOO gives pendant_foo_back and
		// pendant_foo_front.
		String type = abilityType == null ? "utility" : abilityType.name().toLowerCase();
		renderModel(new ModelResourceLocation("the_vault:gear/pendants/pendant_" + type + "_back", "inventory"), 0xFFFFFF, stack, transformType, poseStack, buffer, packedLight, packedOverlay, false, () -> {});
		// The icon's callback passes 0.5, 0.5, 1 to m_85841_ and then an offset to m_85837_ whose
		// third value 0.01 lies between the back plate's 0 and the front plate's 0.015.
		renderModel(loc, 0xFFFFFF, stack, transformType, poseStack, buffer, packedLight, packedOverlay, false, () -> {
			poseStack.m_85841_(0.5F, 0.5F, 1F);
			poseStack.m_85837_(0.5, 0.25, 0.01f);
		});
		renderModel(
				new ModelResourceLocation("the_vault:gear/pendants/pendant_" + type + "_front", "inventory"), 0xFFFFFF, stack, transformType, poseStack, buffer, packedLight, packedOverlay, false, () -> {
					poseStack.m_85837_(0, 0, 0.015f);
				}
		);
	}

	private static String getAbilityId(VaultGearData data) {
		// Only suffix modifiers are searched, and only the first ability-level one counts; with
		// none, the sentinel "empty" is returned, which the render method maps to the plain
		// pendant.
		VaultGearAttributeInstance<AbilityLevelAttribute> abilitySuffixes = data.getModifiers(ModGearAttributes.ABILITY_LEVEL, VaultGearData.Type.SUFFIXES).stream().findFirst().orElse(null);
		if (abilitySuffixes == null) {
			return "empty";
		}
		String value = abilitySuffixes.getValue().getAbility();
		ABILITIES_CACHE.put(data.getIdentifier(), value);
		return value;
	}
}

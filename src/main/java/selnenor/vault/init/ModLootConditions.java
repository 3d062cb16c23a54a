package selnenor.vault.init;

import com.google.common.base.Suppliers;

import selnenor.vault.VaultMod;
import selnenor.vault.loot.conditions.NotInVaultCondition;
import selnenor.vault.world.loot.modifier.VaultGearChestLootModifier;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.common.loot.GlobalLootModifierSerializer;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The mod's loot condition types (id the_vault:not_in_vault). Loot condition types live in a
 * vanilla registry that Forge fires no registry event for, so each is made once, on first use or
 * in common setup at the latest, and held here.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModLootConditions {
    /** Passes only outside vault levels. */
    public static final Supplier<LootItemConditionType> NOT_IN_VAULT = Suppliers.memoize(
            () -> Registry.m_122965_(Registry.f_122877_, new ResourceLocation(VaultMod.MOD_ID, "not_in_vault"),
                    new LootItemConditionType(new NotInVaultCondition.ConditionSerializer())));

    /** The global loot modifier that may add a vault gear piece to vanilla chest loot. */
    public static final VaultGearChestLootModifier.Serializer VAULT_GEAR_CHEST = new VaultGearChestLootModifier.Serializer();

    @SubscribeEvent
    public static void registerLootModifiers(RegistryEvent.Register<GlobalLootModifierSerializer<?>> event) {
        VAULT_GEAR_CHEST.setRegistryName(VaultMod.id("vault_gear_chest"));
        event.getRegistry().register(VAULT_GEAR_CHEST);
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        NOT_IN_VAULT.get();
    }
}

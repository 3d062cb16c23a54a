/*
 * Declares a Boolean loot context parameter under the mod's vault_doll id.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;

import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class ModLootContextParams {

    public static final LootContextParam<Boolean> VAULT_DOLL = new LootContextParam<>(VaultMod.id("vault_doll"));

}

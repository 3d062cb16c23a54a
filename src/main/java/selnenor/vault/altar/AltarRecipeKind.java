/*
 * Sorts an altar input into one of three recipe kinds and routes each recipe operation to the
 * matching per-player store in PlayerVaultAltarData. of picks the kind from the input stack. The
 * other methods switch on the kind to create, fetch, remove or reroll a recipe, or to record a
 * crafted one, with special rock recipes kept per player and per rock item id. Crystal and special
 * rock recipes draw on the last remembered crystal recipe, which rememberCrafted updates only for
 * crystal recipes.
 */
package selnenor.vault.altar;

import selnenor.vault.config.VaultAltarConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public enum AltarRecipeKind {

    CRYSTAL,
    GREED_CRYSTAL,
    SPECIAL_ROCK;

    public static AltarRecipeKind of(ItemStack input) {
        // A null input, or one where m_41619_ is true, is treated as a plain crystal.
        if (input == null || input.m_41619_()) {
            return CRYSTAL;
        }

        // Checked before the rock test, so an input matching both is a greed crystal.
        if (VaultAltarConfig.isGreedCrystalInput(input)) {
            return GREED_CRYSTAL;
        }

        // Any input that is neither a greed crystal input nor a vault rock is handled as a special
        // rock.
        return VaultAltarConfig.isVaultRock(input) ? CRYSTAL : SPECIAL_ROCK;
    }

    public AltarInfusionRecipe getOrCreateRecipe(
            PlayerVaultAltarData altarData,
            ServerPlayer player,
            BlockPos altarPos,
            ItemStack input
    ) {
        var playerUuid = player.m_142081_();
        return switch (this) {
            // Ingredients are generated inside a supplier handed to altarData rather than before
            // the call.
            case CRYSTAL -> altarData.getOrCreateRecipe(
                    playerUuid,
                    () -> new AltarInfusionRecipe(
                            playerUuid,
                            ModConfigs.VAULT_ALTAR_INGREDIENTS.getIngredients(
                                    player,
                                    altarPos,
                                    altarData.getLastCrystalRecipe(playerUuid)
                            )
                    )
            );
            case GREED_CRYSTAL -> altarData.getOrCreateGreedCrystalRecipe(
                    playerUuid,
                    () -> new AltarInfusionRecipe(
                            playerUuid,
                            ModConfigs.GREED_RUSH.getGreedCrystalIngredients(player, altarPos)
                    )
            );
            // Unlike the crystal case, special rock ingredients come from getPlainIngredients
            // without the altar position. rockIdOf throws before the store is touched if the input
            // has no registry name.
            case SPECIAL_ROCK -> {
                var rockId = rockIdOf(input);
                yield altarData.getOrCreateSpecialRockRecipe(
                        playerUuid,
                        rockId,
                        () -> new AltarInfusionRecipe(
                                playerUuid,
                                ModConfigs.VAULT_ALTAR_INGREDIENTS.getPlainIngredients(
                                        player,
                                        altarData.getLastCrystalRecipe(playerUuid)
                                )
                        )
                );
            }
        };
    }

    /**
     * Fetch an altar recipe if it exists.
     */
    public AltarInfusionRecipe getStoredRecipe(
            PlayerVaultAltarData altarData,
            UUID owner,
            ItemStack input
    ) {
        return switch (this) {
            case CRYSTAL -> altarData.getRecipe(owner);
            case GREED_CRYSTAL -> altarData.getGreedCrystalRecipe(owner);
            // Needs the same input the recipe was made with, because the rock id keys the stored
            // recipe.
            case SPECIAL_ROCK -> altarData.getSpecialRockRecipe(owner, rockIdOf(input));
        };
    }

    public void removeStoredRecipe(
            PlayerVaultAltarData altarData,
            UUID owner,
            ItemStack input
    ) {
        switch (this) {
            case CRYSTAL -> altarData.removeRecipe(owner);
            case GREED_CRYSTAL -> altarData.removeGreedCrystalRecipe(owner);
            case SPECIAL_ROCK -> altarData.removeSpecialRockRecipe(owner, rockIdOf(input));
        }
    }

    /**
     * Picks a replacement for one requirement line. Crystal and special rock lines also get the
     * last crystal recipe.
     */
    public Optional<RequiredItems> rerollLine(
            PlayerVaultAltarData altarData,
            ServerPlayer player,
            RequiredItems line
    ) {
        var playerUuid = player.m_142081_();
        return switch (this) {
            case CRYSTAL, SPECIAL_ROCK -> ModConfigs.VAULT_ALTAR_INGREDIENTS.rerollLine(
                    player,
                    line,
                    altarData.getLastCrystalRecipe(playerUuid)
            );
            // Greed crystal lines are rerolled without the last crystal recipe.
            case GREED_CRYSTAL -> ModConfigs.GREED_RUSH.rerollGreedCrystalLine(player, line);
        };
    }

    /**
     * Remembers a crafted recipe. Only crystal recipes are remembered.
     */
    public void rememberCrafted(
            PlayerVaultAltarData altarData,
            UUID owner,
            AltarInfusionRecipe recipe
    ) {
        switch (this) {
            case CRYSTAL -> altarData.rememberCrystalRecipe(owner, recipe);
            // Greed crystal and special rock crafts leave the remembered crystal recipe unchanged.
            case GREED_CRYSTAL, SPECIAL_ROCK -> {
            }
        }
    }

    public boolean isGreedCrystal() {
        return this == GREED_CRYSTAL;
    }

    private static ResourceLocation rockIdOf(ItemStack input) {
        // A null input and an unregistered item both end in the exception below.
        var key = input == null ? null : input.m_41720_().getRegistryName();
        if (key == null) {
            throw new IllegalStateException("A special rock altar recipe needs a registered rock item, got " + input);
        }
        return key;
    }
}

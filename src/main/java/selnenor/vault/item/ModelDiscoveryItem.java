/*
 * Defines a usable item that, when used, marks a dynamic gear model as discovered for the player.
 * The model comes from a string id in the stack's NBT or, failing that, from a random roll for a
 * stored gear rarity in GEAR_MODEL_ROLL_RARITIES. The model is resolved through the dynamic model
 * registries. Discovery is recorded only when the player can obtain the model, holds any reward it
 * requires, and has not already discovered it. The same stored id also serves as the stack's own
 * dynamic model id.
 */
package selnenor.vault.item;

import selnenor.vault.dynamodel.DynamicModelItem;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.www.Reward;
import selnenor.vault.www.RewardsManager;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

public class ModelDiscoveryItem extends UsableItem implements DynamicModelItem {
    private static final String KEY = "modelId";
    private static final String RARITY_KEY = "vaultGearRarity";

    public ModelDiscoveryItem(ResourceLocation id) {
        super(id);
    }

    @Override
    protected SoundEvent getSuccessSound() {
        return SoundEvents.f_12210_;
    }

    @Override
    protected void doUse(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // The stored id takes priority. The rarity roll runs only when no id is present or the id
        // does not parse, and if neither yields a model, nothing happens.
        ResourceLocation model = getModelId(stack).map(ResourceLocation::m_135820_).or(() -> getVaultGearRarity(stack)
                .flatMap(rarity -> ModConfigs.GEAR_MODEL_ROLL_RARITIES.getRandomModel(rarity))
                .map(ResourceLocation::m_135820_)).orElse(null);
        if (model != null) {
            // Nothing happens when the registries know no model for this id.
            ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(model).ifPresent(pair -> {
                //make sure the player can obtain model
                if (!pair.getFirst().getModelProperties().canObtain(player.m_142081_())) {
                    return;
                }
                //if model can be obtained naturally, just make it discovered
                //but if it requires rewards, player needs to be rewarded
                if (pair.getFirst().getModelProperties().doesRequireRewards()) {
                    Reward reward = RewardsManager.getInstance().getRewardData(player.m_142081_());
                    if (!reward.hasModel(Reward.ArmorPiece.ALL, model)) {
                        return;
                    }
                }
                DiscoveredModelsData data = DiscoveredModelsData.get(player.m_183503_());
                // Only a model the player has not yet discovered is announced, so repeat uses do
                // not announce it again.
                if (!data.getDiscoveredModels(player.m_142081_()).contains(model)) {
                    data.announceModelDiscovery(model, player, pair.getSecond());
                }
            });
        }
    }

    public static boolean hasModelId(ItemStack stack) {
        // Tag type 8 is the NBT string type, so a key holding any other type counts as absent.
        return stack.m_41782_() && stack.m_41783_().m_128425_(KEY, 8);
    }

    public static boolean hasVaultGearRarity(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128425_(RARITY_KEY, 8);
    }

    public static Optional<String> getModelId(ItemStack stack) {
        if (hasModelId(stack)) {
            return Optional.of(stack.m_41783_().m_128461_(KEY));
        }
        return Optional.empty();
    }

    public static Optional<VaultGearRarity> getVaultGearRarity(ItemStack stack) {
        if (hasVaultGearRarity(stack)) {
            String rarityName = stack.m_41783_().m_128461_(RARITY_KEY);
            // valueOf throws IllegalArgumentException for a name that is not a VaultGearRarity
            // constant, so a bad stored rarity makes the use fail with that exception.
            return Optional.of(VaultGearRarity.valueOf(rarityName));
        }
        return Optional.empty();
    }

    @Override
    public Optional<ResourceLocation> getDynamicModelId(ItemStack itemStack) {
        // An id with an empty path is treated as no model, so the stack then reports no dynamic
        // model id.
        return getModelId(itemStack).map(ResourceLocation::m_135820_).filter(rl -> !rl.m_135815_().isEmpty());
    }
}

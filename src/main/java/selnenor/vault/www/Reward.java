/*
 * Holds one player's cosmetic reward grants as a map from item id to lists of reward id strings,
 * and answers whether a model is unlocked for a group of equipment. ArmorPiece maps each group to
 * the item ids it covers, and hasModel walks those ids through the map.
 */
package selnenor.vault.www;

import selnenor.vault.util.SelnenorDevs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class Reward {
    private UUID id;
    private Map<String, List<String>> rewards;

    /**
     * The id string must be a valid UUID, or UUID.fromString throws IllegalArgumentException.
     */
    public Reward(String id, Map<String, List<String>> rewards) {
        this.id = UUID.fromString(id);
        this.rewards = rewards;
    }

    public Reward(UUID id, Map<String, List<String>> rewards) {
        this.id = id;
        this.rewards = rewards;
    }

    public UUID getId() {
        return id;
    }

    public Map<String, List<String>> getRewards() {
        return rewards;
    }

    /**
     * Developers and non-production environments get every model. Otherwise the check is a
     * substring test. With piece HELMET and a list for the_vault:helmet holding
     * the_vault:foo_helmet, a model whose string form is the_vault:foo matches and returns true.
     * Item ids with no map entry are skipped.
     */
    public boolean hasModel(ArmorPiece piece, ResourceLocation model) {
        if (!SelnenorDevs.isDeveloper(this.id) && FMLEnvironment.production) {
            for (String itemId : piece.getItemIds()) {
                if (this.rewards.containsKey(itemId)) {
                    for (String rewardId : this.rewards.get(itemId)) {
                        if (rewardId.contains(model.toString())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public static enum ArmorPiece {
        /**
         * ALL covers ten item ids; COMPANION and VAULT_STASH are outside it.
         */
        ALL("the_vault:helmet", "the_vault:chestplate", "the_vault:leggings", "the_vault:boots", "the_vault:sword", "the_vault:axe", "the_vault:wand", "the_vault:focus", "the_vault:shield", "the_vault:magnet"),
        ARMOR("the_vault:helmet", "the_vault:chestplate", "the_vault:leggings", "the_vault:boots"),
        HELMET("the_vault:helmet"),
        CHESTPLATE("the_vault:chestplate"),
        LEGGINGS("the_vault:leggings"),
        BOOTS("the_vault:boots"),
        SWORD("the_vault:sword"),
        AXE("the_vault:axe"),
        WAND("the_vault:wand"),
        FOCUS("the_vault:focus"),
        SHIELD("the_vault:shield"),
        MAGNET("the_vault:magnet"),
        COMPANION("the_vault:companion"),
        VAULT_STASH("the_vault:vault_stash");

        private final String[] itemIds;

        ArmorPiece(String... itemIds) {
            this.itemIds = itemIds;
        }

        public String[] getItemIds() {
            return itemIds;
        }

        /**
         * Compares each item id by exact string equality, unlike the substring test in hasModel.
         */
        public boolean matches(String id) {
            for (String itemId : this.itemIds) {
                if (itemId.equals(id)) {
                    return true;
                }
            }

            return false;
        }
    }
}

/*
 * Loot condition that passes only when loot is rolled outside a vault level. The serializer writes
 * nothing and reads back a new instance, so the condition has no settings of its own.
 */
package selnenor.vault.loot.conditions;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModLootConditions;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.Serializer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

import org.jetbrains.annotations.NotNull;

public class NotInVaultCondition implements LootItemCondition {

    @Override
    public boolean test(LootContext context) {
        // VaultUtils is asked whether the context's level is a vault, and its answer is inverted,
        // so loot rolled inside a vault level fails this check.
        return !VaultUtils.isVaultLevel(context.m_78952_());
    }

    @NotNull
    @Override
    public LootItemConditionType m_7940_() {
        // Returns the registered condition type, which ties this condition to its serializer.
        return ModLootConditions.NOT_IN_VAULT.get();
    }

    public static class ConditionSerializer implements Serializer<NotInVaultCondition> {

        /**
         * There are no fields, so nothing is written to the JSON object.
         */
        @Override
        public void m_6170_(@NotNull JsonObject json, @NotNull NotInVaultCondition instance,
                            @NotNull JsonSerializationContext context) {

        }

        @Override
        @NotNull
        public NotInVaultCondition m_7561_(@NotNull JsonObject json, @NotNull JsonDeserializationContext context) {
            return new NotInVaultCondition();
        }
    }
}

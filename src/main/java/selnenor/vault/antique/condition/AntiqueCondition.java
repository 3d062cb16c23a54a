package selnenor.vault.antique.condition;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

/**
 * A condition an antique's drop must meet, kept in the antique's JSON entry.
 */
public abstract class AntiqueCondition {
    public abstract boolean test(DropConditionContext context);

    public abstract JsonObject serialize(JsonSerializationContext context);

    public abstract void deserialize(JsonDeserializationContext context, JsonObject json);
}

package selnenor.vault.config.skillgate;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.Optional;

/**
 * Gate carrying a talent-point amount, serialized as {"amount": n}.
 */
public class TalentPointsSpentSkillGate extends SkillGateType {

    @Expose
    protected int amount;

    public TalentPointsSpentSkillGate() { }
    public TalentPointsSpentSkillGate(int amount) { this.amount = amount; }

    public int getAmount() {
        return amount;
    }

    @Override
    public boolean allows(String entry) {
        return false;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("amount", amount);
        return Optional.of(json);
    }

    /**
     * Expects an "amount" key holding an integer.
     */
    @Override
    public void readJson(JsonObject json) {
        amount = json.get("amount").getAsInt();
    }
}

/*
 * A skill gate holding a talent point amount, saved to and restored from NBT and JSON under the
 * key "amount".
 */
package selnenor.vault.config.skillgate;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class TalentPointsSpentSkillGate extends SkillGateType {

    @Expose
    protected int amount;

    /**
     * Leaves amount at 0 until readNbt or readJson fills it.
     */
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
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("amount", amount);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        amount = nbt.m_128451_("amount");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("amount", amount);
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // The object must contain "amount": JsonObject.get returns null for a missing key, and
        // getAsInt on that throws NullPointerException.
        amount = json.get("amount").getAsInt();
    }
}

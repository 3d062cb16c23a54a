/*
 * Passes a template-pool check when the context's vault already contains an objective of the same
 * class as the one registered under a configured id. The id is looked up in the objective registry
 * for the vault's own version, and the supplier found there builds an instance. Only that
 * instance's class is compared, so any objective of that type matches. The id is stored under
 * "objectiveId" in JSON and NBT and as a nullable identifier in bits, and each reader sets it to
 * null when nothing is read.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class HasObjectiveCondition extends TemplatePoolCondition {
    private ResourceLocation objectiveId;

    public HasObjectiveCondition() {
    }

    public HasObjectiveCondition(ResourceLocation objectiveId) {
        this.objectiveId = objectiveId;
    }

    public ResourceLocation getObjectiveId() {
        return objectiveId;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        if(context == null) return false;

        Vault vault = context.getVault();

        if(vault == null) return false;
        if(this.objectiveId == null) return false;
        // Without objective data the vault cannot hold a match, so the registry lookup is skipped
        // entirely.
        if(!vault.has(Vault.OBJECTIVES)) return false;

        // Resolve the objective registered under this id for the vault's version
        Supplier<? extends Objective> objective = VaultRegistry.OBJECTIVE.getKey(this.objectiveId)
                .get(vault.get(Vault.VERSION));

        // No supplier for this version, or a supplier that yields null, counts as a failed check.
        // The supplier is then called again to get the instance whose class is compared.
        if(objective == null || objective.get() == null) return false;
        Objective obj = objective.get();

        // Matching is by class, not by id, so two ids that resolve to the same objective class
        // behave the same here.
        return VaultUtils.hasObjective(vault, obj.getClass());
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.IDENTIFIER.asNullable().writeJson(this.objectiveId)
                .ifPresent(j -> json.add("objectiveId", j));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.objectiveId = Adapters.IDENTIFIER.asNullable()
                .readJson(json.get("objectiveId"))
                .orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        Adapters.IDENTIFIER.asNullable().writeNbt(this.objectiveId)
                .ifPresent(t -> tag.m_128365_("objectiveId", t));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.objectiveId = Adapters.IDENTIFIER.asNullable()
                .readNbt(nbt.m_128423_("objectiveId"))
                .orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.IDENTIFIER.asNullable().writeBits(this.objectiveId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.objectiveId = Adapters.IDENTIFIER.asNullable().readBits(buffer)
                .orElse(null);
    }

    @Override
    public TemplatePoolCondition copy() {
        // The copy carries the same id and nothing else, because the id is the only state.
        return new HasObjectiveCondition(this.objectiveId);
    }
}

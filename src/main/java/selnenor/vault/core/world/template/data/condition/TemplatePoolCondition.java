package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A condition on where a template pool entry is being resolved; entries and weight modifiers only
 * apply where their conditions hold. Stored with a "type" naming the kind of condition.
 */
public abstract class TemplatePoolCondition implements ISerializable<CompoundTag, JsonObject> {

    public static final TypeSupplierAdapter<TemplatePoolCondition> ADAPTER = new TypeSupplierAdapter<TemplatePoolCondition>("type", true)
            .register("has_modifier", HasModifierCondition.class, HasModifierCondition::new)
            .register("has_objective", HasObjectiveCondition.class, HasObjectiveCondition::new)
            .register("has_theme", HasThemeCondition.class, HasThemeCondition::new)
            .register("if_else", IfElseCondition.class, IfElseCondition::new)
            .register("is_level", IsLevelCondition.class, IsLevelCondition::new)
            .register("matches_layout", MatchesLayoutCondition.class, MatchesLayoutCondition::new)
            .register("negate", NegateCondition.class, NegateCondition::new)
            .register("region", RegionCondition.class, RegionCondition::new);

    /**
     * Whether the condition holds; a null context is resolution outside any vault.
     */
    public abstract boolean test(@Nullable TemplatePoolContext context);

    public abstract TemplatePoolCondition copy();
}

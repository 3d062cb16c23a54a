/*
 * Game rule value that holds one constant of any StringRepresentable enum. create builds the rule
 * type, whose factory starts each value at the given default. The value then changes through set,
 * setFromSerializedName, the command and string overrides, or by copying another value. Its text
 * form is the constant's serialized name and its number form is the constant's ordinal.
 */
package selnenor.vault.world;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.server.command.EnumArgument;

import org.jetbrains.annotations.Nullable;

public class EnumGameRuleValue<E extends Enum<E> & StringRepresentable> extends GameRules.Value<EnumGameRuleValue<E>> {
    private final Class<E> enumClass;
    private final E defaultValue;
    /**
     * Only this field changes after construction; enumClass and defaultValue stay fixed for the
     * life of the value.
     */
    private E value;

    private EnumGameRuleValue(GameRules.Type<EnumGameRuleValue<E>> type, Class<E> enumClass, E defaultValue, E value) {
        super(type);
        this.enumClass = enumClass;
        this.defaultValue = defaultValue;
        this.value = value;
    }

    public static <E extends Enum<E> & StringRepresentable> GameRules.Type<EnumGameRuleValue<E>> create(Class<E> enumClass, E defaultValue) {
        // The command argument accepts the enum's constants, and the two remaining callbacks do
        // nothing.
        return new GameRules.Type<>(
                () -> EnumArgument.enumArgument(enumClass),
                type -> new EnumGameRuleValue<>(type, enumClass, defaultValue, defaultValue),
                (server, value) -> {}, (visitor, key, type) -> {}
        );
    }

    public E get() {
        return this.value;
    }

    public void set(E value, @Nullable MinecraftServer server) {
        this.value = value;
        m_46368_(server);
    }

    public void setFromSerializedName(String serializedName, @Nullable MinecraftServer server) {
        this.set(this.fromSerializedName(serializedName), server);
    }

    @Override
    protected void m_5528_(CommandContext<CommandSourceStack> context, String parameterName) {
        this.value = context.getArgument(parameterName, this.enumClass);
    }

    @Override
    protected void m_7377_(String serializedName) {
        this.value = this.fromSerializedName(serializedName);
    }

    /**
     * Linear scan by serialized name, where unknown text falls back to the default. With
     * CakeGenerationMode and default LEGACY, "modern" gives MODERN and "cake" gives LEGACY.
     */
    private E fromSerializedName(String serializedName) {
        for (E constant : this.enumClass.getEnumConstants()) {
            if (constant.m_7912_().equals(serializedName)) {
                return constant;
            }
        }

        return this.defaultValue;
    }

    @Override
    public String m_5831_() {
        return this.value.m_7912_();
    }

    @Override
    public int m_6855_() {
        // The number follows declaration order, so reordering the constants changes it.
        return this.value.ordinal();
    }

    @Override
    protected EnumGameRuleValue<E> m_5589_() {
        return this;
    }

    @Override
    protected EnumGameRuleValue<E> m_5590_() {
        // The copy keeps the type, enum class, default and current value, and afterwards changes
        // independently of this one.
        return new EnumGameRuleValue<>(this.f_46360_, this.enumClass, this.defaultValue, this.value);
    }

    @Override
    public void m_5614_(EnumGameRuleValue<E> other, @Nullable MinecraftServer server) {
        this.value = other.value;
        m_46368_(server);
    }
}

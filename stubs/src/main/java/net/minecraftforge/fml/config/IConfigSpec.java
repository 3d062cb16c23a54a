// Stand-in for Forge 1.18.2: net.minecraftforge.fml.config.IConfigSpec.
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    @SuppressWarnings("unchecked")
    default T self() {
        return (T) this;
    }
}

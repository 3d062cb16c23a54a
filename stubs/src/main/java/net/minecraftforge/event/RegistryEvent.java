// Stand-in for Forge 1.18.2: net.minecraftforge.event.RegistryEvent.
package net.minecraftforge.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RegistryEvent<T extends IForgeRegistryEntry<T>> extends GenericEvent<T> implements IModBusEvent {
    RegistryEvent(Class<T> clazz) {
        super(clazz);
    }

    public static class Register<T extends IForgeRegistryEntry<T>> extends RegistryEvent<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation name;

        public Register(ResourceLocation name, IForgeRegistry<T> registry) {
            super(registry.getRegistrySuperType());
            this.name = name;
            this.registry = registry;
        }

        public IForgeRegistry<T> getRegistry() {
            return this.registry;
        }

        public ResourceLocation getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return "RegistryEvent.Register<" + this.getName() + ">";
        }
    }

    public static class MissingMappings<T extends IForgeRegistryEntry<T>> extends RegistryEvent<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation name;
        private final List<Mapping<T>> mappings;

        public MissingMappings(ResourceLocation name, IForgeRegistry<T> registry, Collection<Mapping<T>> missed) {
            super(registry.getRegistrySuperType());
            this.registry = registry;
            this.name = name;
            this.mappings = new ArrayList<>(missed);
        }

        public ResourceLocation getName() {
            return this.name;
        }

        public IForgeRegistry<T> getRegistry() {
            return this.registry;
        }

        public List<Mapping<T>> getMappings(String namespace) {
            List<Mapping<T>> list = new ArrayList<>();
            for (Mapping<T> mapping : this.mappings) {
                if (mapping.key.m_135827_().equals(namespace)) {
                    list.add(mapping);
                }
            }
            return Collections.unmodifiableList(list);
        }

        public List<Mapping<T>> getAllMappings() {
            return Collections.unmodifiableList(this.mappings);
        }

        public enum Action {
            DEFAULT,
            IGNORE,
            WARN,
            FAIL,
            REMAP
        }

        public static class Mapping<T extends IForgeRegistryEntry<T>> implements Comparable<Mapping<T>> {
            public final IForgeRegistry<T> registry;
            public final ResourceLocation key;
            public final int id;
            private Action action = Action.DEFAULT;
            private T target;

            public Mapping(IForgeRegistry<T> registry, ResourceLocation key, int id) {
                this.registry = registry;
                this.key = key;
                this.id = id;
            }

            public void ignore() {
                this.action = Action.IGNORE;
            }

            public void warn() {
                this.action = Action.WARN;
            }

            public void fail() {
                this.action = Action.FAIL;
            }

            public void remap(T target) {
                // Only the null check is kept here, whereas Forge's remap also validates the
                // target against the registry.
                if (target == null) {
                    throw new NullPointerException("Remap target can not be null");
                }
                this.action = Action.REMAP;
                this.target = target;
            }

            public Action getAction() {
                return this.action;
            }

            public T getTarget() {
                return this.target;
            }

            @Override
            public int compareTo(Mapping<T> other) {
                int byName = this.key.m_135827_().compareTo(other.key.m_135827_());
                return byName != 0 ? byName : this.key.m_135815_().compareTo(other.key.m_135815_());
            }
        }
    }
}

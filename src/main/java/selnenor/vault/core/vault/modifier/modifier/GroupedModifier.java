/*
 * Bundles modifiers under one id by forwarding each lifecycle hook to the children listed by id in
 * its properties. The children get the same world, vault, context and listener. They are resolved
 * from VaultModifierRegistry on every call, so they follow whatever the registry holds at that
 * moment, and ids it doesn't know are skipped without error.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Several modifiers shown as one: every hook is passed on to each child modifier, named by id.
 */
public class GroupedModifier extends VaultModifier<GroupedModifier.Properties> {
    public GroupedModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // Each child receives the group's own context, so it sees the same UUID and target as the
        // group.
        this.properties.getChildren().forEach(child -> child.initServer(world, vault, context));
    }

    @Override
    public void onVaultAdd(VirtualWorld world, Vault vault, ModifierContext context) {
        this.properties.getChildren().forEach(child -> child.onVaultAdd(world, vault, context));
    }

    @Override
    public void onVaultRemove(VirtualWorld world, Vault vault, ModifierContext context) {
        this.properties.getChildren().forEach(child -> child.onVaultRemove(world, vault, context));
    }

    @Override
    public void onListenerAdd(VirtualWorld world, Vault vault, ModifierContext context, Listener listener) {
        this.properties.getChildren().forEach(child -> child.onListenerAdd(world, vault, context, listener));
    }

    @Override
    public void onListenerRemove(VirtualWorld world, Vault vault, ModifierContext context, Listener listener) {
        this.properties.getChildren().forEach(child -> child.onListenerRemove(world, vault, context, listener));
    }

    @Override
    public void releaseServer(ModifierContext context) {
        this.properties.getChildren().forEach(child -> child.releaseServer(context));
        // Children are released first, then the base release runs for the group's context.
        super.releaseServer(context);
    }

    public static class Properties {
        @Expose
        private final List<ResourceLocation> children;

        public Properties(List<ResourceLocation> children) {
            this.children = children;
        }

        /**
         * The child modifiers that are known; unknown ids are left out.
         */
        public List<VaultModifier<?>> getChildren() {
            // A fresh list is built on each call and nothing is cached. A registry reload
            // therefore changes what later hooks reach, and a child listed twice is reached twice.
            List<VaultModifier<?>> modifiers = new ArrayList<>();

            // A null children list yields an empty list, and the group then forwards nothing.
            if (this.children != null) {
                for (ResourceLocation id : this.children) {
                    VaultModifierRegistry.getOpt(id).ifPresent(modifiers::add);
                }
            }

            return modifiers;
        }
    }
}

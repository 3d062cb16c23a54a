/*
 * Registers two server-side listeners for one vault, each under the modifier context's UUID.
 * Placeholder generation in that vault gets probability 0 for every target except four structural
 * types. Each entity read in the vault's world has "no_drops" passed to m_20049_. The Properties
 * flag is only stored and exposed to Gson.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.resources.ResourceLocation;

public class NoLootModifier extends VaultModifier<NoLootModifier.Properties> {
    public NoLootModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.PLACEHOLDER_GENERATION.register(context.getUUID(), data -> {
            // The reference comparison limits the effect to the exact vault passed to initServer.
            if (data.getVault() != vault)
                return;

            // Objective, dungeon door, pylon and gate placeholders keep whatever probability they
            // already had. Any other target, for example a placeholder of some fifth type, is set
            // to 0.
            if (data.getParent().target != PlaceholderBlock.Type.OBJECTIVE
                    && data.getParent().target != PlaceholderBlock.Type.DUNGEON_DOOR
                    && data.getParent().target != PlaceholderBlock.Type.PYLON
                    && data.getParent().target != PlaceholderBlock.Type.GATE) {
                data.setProbability(0);
                return;
            }
        });

        CommonEvents.ENTITY_READ.register(context.getUUID(), data -> {
            // Only entities whose m_183503_ is this exact VirtualWorld instance receive the tag.
            if (data.getEntity().m_183503_() != world)
                return;
            data.getEntity().m_20049_("no_drops");
        });

    }

    public static class Properties {
        @Expose
        private final boolean destroyChests;

        public Properties(boolean destroyChests) {
            this.destroyChests = destroyChests;
        }

        public boolean isDestroyChests() {
            return this.destroyChests;
        }
    }
}

/*
 * Raises the weight of chosen template references when a vault room is picked during layout
 * generation. For each room piece of this vault that has no template yet, the listener finds the
 * room pool the layout would use. It then asks that pool for a copy with the listed references
 * boosted by the multiplier, and draws a room from the copy. Any failed step returns early and
 * leaves the template unset. resolvePool handles classic, DIY and architect layouts and returns
 * null for any other layout.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.world.generator.layout.ClassicVaultLayout;
import selnenor.vault.core.world.generator.layout.DIYVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public class PoolReferenceWeightModifier extends VaultModifier<PoolReferenceWeightModifier.Properties> {
    public PoolReferenceWeightModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.LAYOUT_TEMPLATE_GENERATION.register(context.getUUID(), data -> {
            if (data.getVault() != vault) {
                return;
            }
            if (data.getPieceType() != VaultLayout.PieceType.ROOM) {
                return;
            }
            // A template already set on the event is left untouched.
            if (data.getTemplate() != null) {
                return;
            }

            double multiplier = this.properties.getWeightMultiplier();
            // A multiplier of 1.0 would change no weight, and zero or negative values are
            // rejected, so both leave the event alone.
            if (multiplier <= 0.0 || multiplier == 1.0) {
                return;
            }

            Set<ResourceLocation> targets = this.properties.getReferenceIds();
            if (targets.isEmpty()) {
                return;
            }

            TemplatePool pool = this.resolvePool(data.getLayout(), vault, data.getRegion(), data.getRandom());
            if (pool == null) {
                return;
            }

            // If copyWithBoostedReferences gives an empty Optional, the event is left unchanged.
            TemplatePool boosted = pool.copyWithBoostedReferences(multiplier, targets).orElse(null);
            if (boosted == null) {
                return;
            }

            Template template = data.getLayout()
                    .getRoom(boosted, vault, vault.get(Vault.VERSION), data.getRegion(), data.getRandom(), data.getSettings());
            // EmptyTemplate.INSTANCE counts as no result, so the event keeps its null template
            // rather than taking an empty room.
            if (template == EmptyTemplate.INSTANCE) {
                return;
            }

            data.setTemplate(template);
        });
    }

    private TemplatePool resolvePool(VaultGridLayout layout, Vault vault, RegionPos region, RandomSource random) {
        if (layout instanceof ClassicVaultLayout classic) {
            return classic.getTemplatePool(VaultLayout.PieceType.ROOM, vault, region, random);
        }

        if (layout instanceof DIYVaultLayout diy) {
            // Regions map to grid cells by dividing by TUNNEL_SPAN + 1. With a span of 3, region x
            // 8 and z -4 give cell 2 and -1, because integer division truncates toward zero. The
            // spiral index is then shifted down by one, so a raw index of 0 becomes -1 and yields
            // no pool.
            int unit = diy.get(DIYVaultLayout.TUNNEL_SPAN) + 1;
            int index = diy.getSpiralIndex(region.m_123341_() / unit, region.m_123343_() / unit,
                    vault.get(Vault.WORLD).get(WorldManager.FACING), Rotation.CLOCKWISE_90) - 1;
            if (index < 0) {
                return null;
            }
            List<TemplatePoolKey> entries = diy.get(DIYVaultLayout.ROOM_ENTRIES).flatten(diy);
            if (entries.isEmpty()) {
                return null;
            }
            // A Random seeded with the vault seed shuffles the list into the same order on every
            // call for this vault. As a result, a given cell keeps mapping to the same pool entry.
            Collections.shuffle(entries, new Random(vault.get(Vault.SEED)));
            // Cells whose index runs past the end of the entry list get no pool.
            if (index >= entries.size()) {
                return null;
            }
            TemplatePoolKey key = entries.get(index);
            return key == null ? null : key.get(vault.get(Vault.VERSION));
        }

        if (layout instanceof ArchitectVaultLayout architect) {
            // Uses the same cell mapping and seeded lookup as the DIY branch, but with the
            // architect layout's own span and room entries.
            int unit = architect.get(ArchitectVaultLayout.TUNNEL_SPAN) + 1;
            int index = architect.getSpiralIndex(region.m_123341_() / unit, region.m_123343_() / unit,
                    vault.get(Vault.WORLD).get(WorldManager.FACING), Rotation.CLOCKWISE_90) - 1;
            if (index < 0) {
                return null;
            }
            List<TemplatePoolKey> entries = architect.get(ArchitectVaultLayout.ROOM_ENTRIES).flatten(architect);
            if (entries.isEmpty()) {
                return null;
            }
            Collections.shuffle(entries, new Random(vault.get(Vault.SEED)));
            if (index >= entries.size()) {
                return null;
            }
            TemplatePoolKey key = entries.get(index);
            return key == null ? null : key.get(vault.get(Vault.VERSION));
        }

        return null;
    }

    public static class Properties {
        @Expose
        private final List<ResourceLocation> references;
        @Expose
        private final double weightMultiplier;

        /**
         * Built on first use and cached here. Being transient keeps it out of Gson serialisation.
         */
        private transient Set<ResourceLocation> referenceIds;

        public Properties(List<ResourceLocation> references, double weightMultiplier) {
            this.references = references;
            this.weightMultiplier = weightMultiplier;
        }

        public List<ResourceLocation> getReferences() {
            return this.references;
        }

        public double getWeightMultiplier() {
            return this.weightMultiplier;
        }

        public Set<ResourceLocation> getReferenceIds() {
            // Null ids are dropped and duplicates collapse, so references [a, null, a] give {a}.
            // The cached set is unmodifiable, and changes made to references after the first call
            // are not reflected.
            if (this.referenceIds == null) {
                Set<ResourceLocation> set = new HashSet<>();
                for (ResourceLocation id : this.references) {
                    if (id != null) {
                        set.add(id);
                    }
                }
                this.referenceIds = Collections.unmodifiableSet(set);
            }
            return this.referenceIds;
        }
    }
}

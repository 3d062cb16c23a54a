/*
 * Adds a configured vault gear attribute value to players' attribute snapshots while a vault
 * modifier is active. On the server, initServer stores an ActiveModifier in a static map keyed by
 * the context UUID and refreshes the affected listeners' snapshots. applySnapshotModifiers then
 * walks that map and adds each entry whose vault ID matches the player's vault and whose target,
 * if set, is that player. Entries leave the map through onVaultRemove, which refreshes again, or
 * through releaseServer. The client instead reads the synced modifier entries of its active vault,
 * and Properties validates the value once and builds a fresh, optionally reputation-scaled value
 * per use.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.reputation.ScalarReputationProperty;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class VaultGearAttributeModifier extends VaultModifier<VaultGearAttributeModifier.Properties> {
    /**
     * Shared by all vaults and keyed by context UUID, so a second initServer with the same UUID
     * replaces the earlier entry; the concurrent map lets applySnapshotModifiers iterate while
     * entries are put or removed.
     */
    private static final Map<UUID, ActiveModifier> ACTIVE_MODIFIERS = new ConcurrentHashMap<>();

    public VaultGearAttributeModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // The entry is stored before the refresh so that it is already in the map when snapshots
        // are rebuilt.
        ACTIVE_MODIFIERS.put(context.getUUID(), new ActiveModifier(vault.get(Vault.ID), context, this.properties));
        refreshSnapshots(vault, context);
    }

    @Override
    public void onListenerAdd(VirtualWorld world, Vault vault, ModifierContext context, Listener listener) {
        // Contexts that were never initialized here, or were already removed, trigger no refresh
        // for joining players.
        if (!ACTIVE_MODIFIERS.containsKey(context.getUUID()))
            return;

        // A targeted context refreshes only the listener whose id equals the target.
        if (context.hasTarget() && !Objects.equals(context.getTarget(), listener.getId()))
            return;

        listener.getPlayer().ifPresent(player -> AttributeSnapshotHelper.getInstance().refreshSnapshot(player));
    }

    @Override
    public void onVaultRemove(VirtualWorld world, Vault vault, ModifierContext context) {
        // Removing first means the refresh no longer sees this entry; a repeated removal finds
        // nothing and skips the refresh.
        if (ACTIVE_MODIFIERS.remove(context.getUUID()) != null) {
            refreshSnapshots(vault, context);
        }
    }

    @Override
    public void releaseServer(ModifierContext context) {
        ACTIVE_MODIFIERS.remove(context.getUUID());
        // Unlike onVaultRemove, this drops the entry without refreshing any snapshot.
        super.releaseServer(context);
    }

    /**
     * Follows the same target rule as appliesTo: a targeted context refreshes only that listener
     * if it is still present, otherwise every listener; a vault without LISTENERS is skipped.
     */
    private static void refreshSnapshots(Vault vault, ModifierContext context) {
        vault.ifPresent(Vault.LISTENERS, listeners -> {
            if (context.hasTarget()) {
                Listener listener = listeners.get(context.getTarget());

                if (listener != null) {
                    listener.getPlayer().ifPresent(player -> AttributeSnapshotHelper.getInstance().refreshSnapshot(player));
                }
            } else {
                listeners.getAll().forEach(listener -> listener.getPlayer().ifPresent(player -> AttributeSnapshotHelper.getInstance().refreshSnapshot(player)));
            }
        });
    }

    public static void applySnapshotModifiers(ServerPlayer player, AttributeSnapshot snapshot) {
        ServerVaults.get(player.f_19853_).ifPresent(vault -> {
            // A player who is not a listener of the vault in their level receives nothing.
            if (!vault.get(Vault.LISTENERS).contains(player.m_142081_()))
                return;

            UUID vaultId = vault.get(Vault.ID);
            // Each matching entry adds its own value, so two live contexts for the same attribute
            // both contribute.
            ACTIVE_MODIFIERS.values().forEach(active -> {
                if (active.appliesTo(player, vaultId)) {
                    active.apply(snapshot);
                }
            });
        });
    }

    /** The client player's share of the modifiers of the vault he is in, as the server last synced them. */
    public static void applyClientSnapshotModifiers(Player player, AttributeSnapshot snapshot) {
        // Only live entries count; the instanceof pattern also rejects entries whose modifier is
        // absent, since orElse yields null.
        ClientVaults.getActive().ifPresent(vault -> vault.ifPresent(Vault.MODIFIERS, modifiers -> modifiers.getLiveEntries().forEach(entry -> {
            ModifierContext context = entry.getContext();
            if (entry.getModifier().orElse(null) instanceof VaultGearAttributeModifier modifier
                    && (!context.hasTarget() || Objects.equals(context.getTarget(), player.m_142081_()))) {
                modifier.properties.addToSnapshot(snapshot, context);
            }
        })));
    }

    /**
     * What one context contributes on the server: its vault ID, the context that supplies target
     * and reputation input, and its Properties.
     */
    private static class ActiveModifier {
        private final UUID vaultId;
        private final ModifierContext context;
        private final Properties properties;

        private ActiveModifier(UUID vaultId, ModifierContext context, Properties properties) {
            this.vaultId = vaultId;
            this.context = context;
            this.properties = properties;
        }

        /**
         * For example, a context targeted at player A in vault V applies to A only while A's
         * current vault ID equals V; an untargeted one applies to every player in V.
         */
        private boolean appliesTo(ServerPlayer player, UUID currentVaultId) {
            if (!this.vaultId.equals(currentVaultId)) {
                return false;
            }

            return !this.context.hasTarget() || Objects.equals(this.context.getTarget(), player.m_142081_());
        }

        private void apply(AttributeSnapshot snapshot) {
            this.properties.addToSnapshot(snapshot, this.context);
        }
    }

    public static class Properties {
        @Expose
        @SerializedName("attribute")
        private final ResourceLocation attributeId;

        @Expose
        @SerializedName("value")
        private final JsonElement valueElement;

        @Expose
        private final ScalarReputationProperty reputation;

        /**
         * Derived in the constructor from attributeId and valueElement; only the three exposed
         * fields are serialized.
         */
        private final VaultGearAttribute<?> attribute;
        private final Tag valueTag;

        public Properties(ResourceLocation attributeId, JsonElement valueElement, @Nullable ScalarReputationProperty reputation) {
            this.attributeId = Objects.requireNonNull(attributeId, "Attribute id cannot be null");
            this.valueElement = Objects.requireNonNull(valueElement, "Attribute value cannot be null");
            this.reputation = reputation;

            // JsonNull passes requireNonNull, so it is rejected here explicitly.
            if (this.valueElement instanceof JsonNull) {
                throw new IllegalArgumentException("Attribute value cannot be null for " + this.attributeId);
            }

            this.attribute = Objects.requireNonNull(VaultGearAttributeRegistry.getAttribute(attributeId), () -> "Unknown Vault Gear Attribute: " + attributeId);
            // Parsing works on a deep copy, leaving the stored valueElement as given.
            this.valueTag = Adapters.GENERIC_NBT.readJson(this.valueElement.deepCopy())
                    .orElseThrow(() -> new IllegalArgumentException("Unable to parse attribute value for " + attributeId + ": " + this.valueElement));

            // This prototype is read only to check validity and is then discarded.
            Object prototype = attribute.getType().nbtRead(this.valueTag.m_6426_());

            if (!((VaultGearAttributeType) attribute.getType()).isValid(prototype)) {
                throw new IllegalArgumentException("Invalid attribute value for " + attributeId + ": " + this.valueElement);
            }
        }

        public <T> Properties(VaultGearAttribute<T> attribute, T value, @Nullable ScalarReputationProperty reputation) {
            // The typed value goes through the type's serialize, so it meets the same parsing and
            // validation as JSON input.
            this(attribute.getRegistryName(), attribute.getType().serialize(value), reputation);
        }

        public VaultGearAttribute<?> getAttribute() {
            return this.attribute;
        }

        public void addToSnapshot(AttributeSnapshot snapshot, ModifierContext context) {
            @SuppressWarnings("unchecked")
            VaultGearAttribute<Object> attribute = (VaultGearAttribute<Object>) this.attribute;
            Object value = this.createValue(context);
            // Every value is added under the single source key "vault:modifiers".
            snapshot.addAttributeValue("vault:modifiers", attribute, value);
        }

        private Object createValue(ModifierContext context) {
            // Read anew from the tag on each call, so every snapshot gets its own value object.
            Object value = this.attribute.getType().nbtRead(this.valueTag.m_6426_());

            // Scaling happens only with a reputation and a Number value; otherwise the parsed
            // value is returned as is.
            if (this.reputation != null && value instanceof Number number) {
                if (value instanceof Byte) {
                    // Byte and Short are scaled as int and narrowed by the cast, which wraps: an
                    // int result of 200 becomes the byte -56.
                    return (byte) this.reputation.apply(number.intValue(), context);
                } else if (value instanceof Short) {
                    return (short) this.reputation.apply(number.intValue(), context);
                } else if (value instanceof Integer) {
                    return this.reputation.apply(number.intValue(), context);
                } else if (value instanceof Long) {
                    // Long is scaled as double and rounded, so a result of 12.6 gives 13L.
                    double result = this.reputation.apply(number.doubleValue(), context);
                    return Math.round(result);
                } else if (value instanceof Float) {
                    return this.reputation.apply(number.floatValue(), context);
                } else if (value instanceof Double) {
                    return this.reputation.apply(number.doubleValue(), context);
                }

                // Number types not listed above are returned unscaled.
                return value;
            }

            return value;
        }

        public JsonElement getValueElement() {
            return this.valueElement;
        }
    }
}

package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.data.sync.context.RegistryIndexSyncContext;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A vault as it was when it started and when it ended, for the end screen and the vault history.
 * It is kept as one bit array (the cache): the data version, the timestamp, then the start and the
 * end vault, each after a presence flag. Vault fields are indexed through the resolver saved with
 * the snapshot, so an archive stays readable when fields are added later.
 */
public class VaultSnapshot {
    private final Version version;
    private final KeyIndexResolver<Version> resolver;
    @Nullable
    private Vault start;
    @Nullable
    private Vault end;
    private long timestamp;
    private long[] cache = new long[0];

    public VaultSnapshot(Version version) {
        this(version, KeyIndexResolver.of(Vault.FIELDS, version));
    }

    private VaultSnapshot(Version version, KeyIndexResolver<Version> resolver) {
        this.version = version;
        this.resolver = resolver;
        this.updateCache();
    }

    /**
     * Reads a snapshot in the form the cache holds (as sent to clients).
     */
    public VaultSnapshot(BitBuffer buffer) {
        this.version = buffer.readEnum(Version.class);
        this.resolver = KeyIndexResolver.of(Vault.FIELDS, this.version);
        this.read(buffer, this.context());
        this.updateCache();
    }

    /**
     * Reads a saved snapshot whose vault fields are indexed by the resolver stored with it.
     */
    public static VaultSnapshot readArchive(long[] cache, Version version, KeyIndexResolver<Version> resolver, UUID vaultId, long timestamp) {
        VaultSnapshot snapshot = new VaultSnapshot(version, resolver);
        ArrayBitBuffer buffer = ArrayBitBuffer.backingFailingPastEnd(cache, 0);
        buffer.readEnum(Version.class);
        snapshot.read(buffer, snapshot.context());
        snapshot.timestamp = timestamp;
        snapshot.cache = cache;
        return snapshot;
    }

    private SyncContext context() {
        return new RegistryIndexSyncContext<>(this.version).with(Vault.FIELDS, this.resolver);
    }

    private static Vault copy(Vault vault, SyncContext context) {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        vault.write(buffer, context);
        buffer.setPosition(0);
        return new Vault().read(buffer, context);
    }

    private void read(BitBuffer buffer, SyncContext context) {
        this.timestamp = buffer.readLong();
        this.start = buffer.readBoolean() ? new Vault().read(buffer, context) : null;
        this.end = buffer.readBoolean() ? new Vault().read(buffer, context) : null;
    }

    private void updateCache() {
        SyncContext context = this.context();
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        buffer.writeEnum(this.version);
        buffer.writeLong(this.timestamp);
        buffer.writeBoolean(this.start != null);

        if (this.start != null) {
            this.start.write(buffer, context);
        }

        buffer.writeBoolean(this.end != null);

        if (this.end != null) {
            this.end.write(buffer, context);
        }

        this.cache = buffer.toLongArray();
    }

    public Version getVersion() {
        return this.version;
    }

    public KeyIndexResolver<Version> getResolver() {
        return this.resolver;
    }

    /**
     * Copies the vault as it is now.
     */
    public VaultSnapshot setStart(Vault vault) {
        this.start = copy(vault, this.context());
        this.updateCache();
        return this;
    }

    public VaultSnapshot setEnd(Vault vault) {
        this.end = copy(vault, this.context());
        this.updateCache();
        return this;
    }

    @Nullable
    public Vault getStart() {
        return this.start;
    }

    @Nullable
    public Vault getEnd() {
        return this.end;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public VaultSnapshot setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.updateCache();
        return this;
    }

    public long[] getCache() {
        return this.cache;
    }
}

/*
 * Carries the state used when choosing from a template pool: a vault, possibly null, that is fixed
 * at creation, plus a region, piece type, pool and key that callers fill in. Each setter returns
 * the same instance, so a context is built up in place by chaining, and copy gives a separate
 * instance that can be changed without touching the original. TemplatePoolWeightModifier tests its
 * conditions against such a context.
 */
package selnenor.vault.core.world.template.context;

import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.data.TemplatePool;

import javax.annotation.Nullable;

public class TemplatePoolContext {
    private final Vault vault;
    private RegionPos region;
    private VaultLayout.PieceType pieceType;
    private TemplatePool pool;
    private TemplatePoolKey key;

    private TemplatePoolContext(@Nullable Vault vault) {
        this.vault = vault;
    }

    /**
     * The only way to create a context; region, piece type, pool and key all start null.
     */
    public static TemplatePoolContext of(@Nullable Vault vault) {
        return new TemplatePoolContext(vault);
    }

    @Nullable
    public Vault getVault() {
        return this.vault;
    }

    @Nullable
    public RegionPos getRegion() {
        return this.region;
    }

    public TemplatePoolContext setRegion(RegionPos region) {
        this.region = region;
        return this;
    }

    @Nullable
    public VaultLayout.PieceType getPieceType() {
        return this.pieceType;
    }

    public TemplatePoolContext setPieceType(VaultLayout.PieceType pieceType) {
        this.pieceType = pieceType;
        return this;
    }

    /**
     * Returns null until setPool has been called.
     */
    public TemplatePool getPool() {
        return pool;
    }

    public TemplatePoolContext setPool(TemplatePool pool) {
        this.pool = pool;
        return this;
    }

    public TemplatePoolKey getKey() {
        return key;
    }

    public TemplatePoolContext setKey(TemplatePoolKey key) {
        this.key = key;
        return this;
    }

    /**
     * Field values are copied as references, so the new context shares the same region, pool and
     * key objects but can be reassigned on its own.
     */
    public TemplatePoolContext copy() {
        TemplatePoolContext copy = new TemplatePoolContext(this.vault);
        copy.region = this.region;
        copy.pieceType = this.pieceType;
        copy.pool = this.pool;
        copy.key = this.key;
        return copy;
    }
}

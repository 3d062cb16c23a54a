/*
 * Keeps a vault's world settings as a DataObject whose field set is the static FIELDS registry. At
 * class load, each of the four field keys registers there with one adapter for Version.v1_0 and
 * the DISK.all().or(CLIENT.all()) scope. The generator and portal logic go through
 * VaultRegistry.Keyed, so each reads back as its registered subtype. A new manager already has a
 * facing and a portal logic; on the client, initClient passes the vault to that logic.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.world.generator.VaultGenerator;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * How a vault's world is made and entered: the generator that builds it, its theme, the direction
 * the vault faces from its start, and the portal logic that knows its portals.
 */
public class WorldManager extends DataObject<WorldManager> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Keyed writes the subtype's registry key and then the object's own data. Reading throws
     * IllegalStateException if that key has no supplier for the context's data version.
     */
    public static final FieldKey<VaultGenerator> GENERATOR = FieldKey.of("generator", VaultGenerator.class)
            .with(Version.v1_0, VaultRegistry.Keyed.of(() -> VaultRegistry.GENERATOR), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ResourceLocation> THEME = FieldKey.of("theme", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Written by ordinal, so the order of Direction's constants decides which facing a stored
     * number reads back as.
     */
    public static final FieldKey<Direction> FACING = FieldKey.of("facing", Direction.class)
            .with(Version.v1_0, Adapters.ofEnum(Direction.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<PortalLogic> PORTAL_LOGIC = FieldKey.of("portal_logic", PortalLogic.class)
            .with(Version.v1_0, VaultRegistry.Keyed.of(() -> VaultRegistry.PORTAL_LOGIC), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * The generator and theme stay unset until assigned; only the facing (NORTH) and the portal
     * logic (a ClassicPortalLogic) get defaults.
     */
    public WorldManager() {
        this.set(FACING, Direction.NORTH);
        this.set(PORTAL_LOGIC, new ClassicPortalLogic());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @OnlyIn(Dist.CLIENT)
    public void initClient(Vault vault) {
        // Does nothing while no portal logic is set.
        this.ifPresent(PORTAL_LOGIC, logic -> logic.initClient(vault));
    }
}

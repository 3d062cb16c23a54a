package selnenor.vault.core.vault.player;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.influence.Influences;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.gear.IVaultUsesItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundVaultIntroMessage;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.StringUtils;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.WorldSettings;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/**
 * A listener who takes part in the run. On joining, the runner is placed at the vault's start
 * (classic portal logic) and keeps the difficulty it joined with.
 */
public class Runner extends Listener {
    public static final SupplierKey<Listener> KEY = SupplierKey.of("runner", Listener.class)
            .with(Version.v1_0, (Supplier<Listener>) Runner::new);

    public static final FieldRegistry FIELDS = Listener.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<VaultDifficulty> DIFFICULTY = FieldKey.of("difficulty", VaultDifficulty.class)
            .with(Version.v1_0, Adapters.ofEnum(VaultDifficulty.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Influences> INFLUENCES = FieldKey.of("influences", Influences.class)
            .with(Version.v1_0, CompoundAdapter.of(Influences::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Items added to this runner's completion crate.
     */
    public static final FieldKey<ItemStackList> ADDITIONAL_CRATE_ITEMS = FieldKey.of("additional_crate_items", ItemStackList.class)
            .with(Version.v1_0, CompoundAdapter.of(ItemStackList::create), DISK.all())
            .register(FIELDS);

    @Override
    public SupplierKey<Listener> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Also keeps the difficulty the runner joins with, places a runner coming from outside at
     * the vault's start, lets a worn companion join the run and spends a use of worn limited-use items.
     */
    @Override
    public void join(VirtualWorld world, Vault vault) {
        super.join(world, vault);

        this.getPlayer().ifPresent(player -> {
            if (!this.has(DIFFICULTY)) {
                this.set(DIFFICULTY, WorldSettings.get(player.f_19853_).getPlayerDifficulty(player.m_142081_()));
            }

            // A runner coming from outside the vault's world is placed at the start.
            if (player.f_19853_ != world) {
                vault.ifPresent(Vault.WORLD, manager -> {
                    if (manager.get(WorldManager.PORTAL_LOGIC) instanceof ClassicPortalLogic logic) {
                        logic.getPlayerStart(world, vault).ifPresent(state -> state.teleport(player));
                    }
                });
            }

            // The worn companion comes along (or says why not) and adds its relics' modifiers.
            CompanionItem.applyRelicModifiers(player, vault, world);

            // Worn items used up over vaults spend a use on this vault, which makes them work in it
            // (a free use in a royale vault, as a charm equipped there gets).
            boolean royale = VaultUtils.isRoyaleVault(vault);
            IntegrationCurios.getCuriosItemStacks(player).values().forEach(stacks -> stacks.forEach(worn -> {
                ItemStack stack = worn.m_14418_();
                if (stack.m_41720_() instanceof IVaultUsesItem item && item.isStackIdentified(stack)
                        && VaultUsesHelper.hasUsesLeft(stack) && !VaultUsesHelper.isUsableInVault(stack, vault.get(Vault.ID))) {
                    if (royale) VaultUsesHelper.addFreeUsedVault(stack, vault.get(Vault.ID));
                    else VaultUsesHelper.addUsedVault(stack, vault.get(Vault.ID));
                }
            }));
            // The stats built on entering counted them as unusable; they count from now on.
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);

            // The intro card: the vault's objective, then its theme in the theme's colour.
            ThemeKey theme = vault.getOptional(Vault.WORLD).map(manager -> manager.get(WorldManager.THEME))
                    .map(VaultRegistry.THEME::getKey).orElse(null);
            ModNetwork.sendTo(new ClientboundVaultIntroMessage(StringUtils.convertToTitleCase(VaultUtils.getMainObjectiveKey(vault)),
                    theme == null ? "" : theme.getName(), theme == null ? 0xFFFFFF : theme.getColor()), player);
        });
    }

    /**
     * Also starts the vault's clock the first time the runner steps out of the start room. A
     * hidden clock (a personal vault without inscription time) is left as its objective set it.
     */
    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        super.tickServer(world, vault);
        TickClock clock = vault.get(Vault.CLOCK);
        if (!VaultUtils.hasTimerStarted(vault) && clock.has(TickClock.VISIBLE) && this.getPlayer()
                .filter(player -> player.f_19853_ == world && !VaultUtils.isInStartRoom(player.m_142538_())).isPresent()) {
            clock.remove(TickClock.PAUSED);
        }
    }

    /**
     * Also counts the run for a worn companion that came along into this vault and sends it to rest:
     * its cooldown starts as the runner leaves.
     */
    @Override
    public void leave(VirtualWorld world, Vault vault) {
        this.getPlayer().flatMap(CompanionItem::getCompanion).filter(CompanionItem::joinedCurrentVault).ifPresent(stack -> {
            CompanionItem.incrementVaultRuns(stack);
            CompanionItem.startCompanionCooldown(stack);
        });
        super.leave(world, vault);
    }
}

/*
 * Runs a vault objective in which runners gather fury runes from configured sources into a hoard
 * and spend them at rune altar pillars to summon boss fights. initServer registers event listeners
 * that zero the regular objective pieces, set the minimum rune roll for rune pillars, register the
 * rune drop sources and place boss rooms. tickServer refreshes the fury minimum, ticks the fights
 * and marks FIGHTS and RUNE_HOARD dirty when their combined sync state changes. At an altar,
 * useAltar first primes the pillar and then locks a fight, and summon then splits the hoard into
 * fed and unfed runes; releaseServer frees the drop sources. On the client, render draws either
 * the fight HUD, the fury bar or the child objectives, plus a hoard panel while the bingo key is
 * held.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.render.boss.rune.FuryBar;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.container.RuneAltarContainer;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.objective.rune.RuneBossFights;
import selnenor.vault.core.vault.objective.rune.RuneHoard;
import selnenor.vault.core.vault.objective.source.ObjectiveSources;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.FuryRuneItem;
import selnenor.vault.network.message.ClientboundPickupLineMessage;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

public class RuneBossObjective extends Objective {
    /**
     * The factory is the no-argument constructor, so objectives created from data start with empty
     * fights and an empty hoard, and have no OBJECTIVE_PROBABILITY or MIN_RUNES until those fields
     * are read.
     */
    public static final SupplierKey<Objective> KEY =
            SupplierKey.of("rune_boss", Objective.class).with(Version.v1_27, RuneBossObjective::new);

    /**
     * Starts from the base Objective fields; each FieldKey below registers itself into this merged
     * registry.
     */
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    /**
     * Disk only, not synced. The layout hook reads it with a default of 0.0F, so without a value
     * only the first room gets a boss room.
     */
    public static final FieldKey<Float> OBJECTIVE_PROBABILITY = FieldKey.of("objective_probability", Float.class)
            .with(Version.v1_27, Adapters.FLOAT, DISK.all())
            .register(FIELDS);

    // Persisted to disk and synced to clients
    public static final FieldKey<RuneBossFights> FIGHTS = FieldKey.of("fights", RuneBossFights.class)
            .with(Version.v1_31, new DirectAdapter<>(
                    (value, buffer, ctx) -> value.writeBits(buffer, ctx),
                    (buffer, ctx) -> {
                        // The reader always builds a fresh RuneBossFights, fills it from the
                        // buffer and returns a present Optional.
                        RuneBossFights out = new RuneBossFights();
                        out.readBits(buffer, ctx);
                        return Optional.of(out);
                    }), DISK.all().or(CLIENT.all()))
            // v1_75 switches to the fury encoding of the fights
            .with(Version.v1_75, new DirectAdapter<>(
                    (value, buffer, ctx) -> value.writeFuryBits(buffer, ctx),
                    (buffer, ctx) -> {
                        // Same shape as the v1_31 reader, but decoded with readFuryBits so it
                        // matches writeFuryBits.
                        RuneBossFights out = new RuneBossFights();
                        out.readFuryBits(buffer, ctx);
                        return Optional.of(out);
                    }), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Disk only. rolledMinimum rolls it against the vault seed, and the rune pillar hook also
     * hands it to the pillar's generate event.
     */
    public static final FieldKey<IntRoll> MIN_RUNES = FieldKey.of("min_runes", IntRoll.class)
            .with(Version.v1_50, Adapters.INT_ROLL, DISK.all())
            .register(FIELDS);

    // The vault's resolved fury minimum, refreshed periodically by the objective
    public static final FieldKey<Integer> FURY_MINIMUM = FieldKey.of("fury_minimum", Integer.class)
            .with(Version.v1_76, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Both the writer and the reader ignore the context argument; the reader always returns a
     * present Optional holding a new hoard.
     */
    public static final FieldKey<RuneHoard> RUNE_HOARD = FieldKey.of("rune_hoard", RuneHoard.class)
            .with(Version.v1_75, new DirectAdapter<>(
                    (value, buffer, ctx) -> value.writeBits(buffer),
                    (buffer, ctx) -> {
                        RuneHoard out = new RuneHoard();
                        out.readBits(buffer);
                        return Optional.of(out);
                    }), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    // Vertical offset for runes dropped by mob, chest and barrel sources
    private static final double DROPPED_RUNE_LIFT = 0.75D;

    // Pickup line for plain runes
    private static final String FURY_FEED_KEY = "rune_boss:fury";
    private static final String FURY_FEED_LABEL = "Fury";

    // Pickup lines for sealed runes, keyed per sealed item name
    private static final String SEALED_FEED_KEY_PREFIX = "rune_boss:sealed:";
    /**
     * The feed key and label both append the sealed item's display string, so each distinct sealed
     * item name gets its own pickup line.
     */
    private static final String SEALED_FEED_LABEL_PREFIX = "Sealed: ";
    private static final int SEALED_FEED_RGB = 0xFFAA00;

    // Once set, the fury minimum is recomputed on this cadence
    private static final int FURY_MINIMUM_REFRESH_TICKS = 20;

    // Layout of the hoard panel shown while the bingo key is held
    private static final int TAB_COLUMNS = 8;
    private static final int TAB_CELL_WIDTH = 20;
    /**
     * Each cell is one item icon tall plus room for the count text below it; tabPanelBottom and
     * renderTabPanel both step rows by this height.
     */
    private static final int TAB_ROW_HEIGHT = 28; // 16px item + 12px count line
    /**
     * The y of the first row's top edge; tabPanelBottom returns exactly this value when there are
     * no entries.
     */
    private static final int TAB_TOP = 52;
    private static final int TAB_PADDING = 4;
    private static final int TAB_ICON_SIZE = 16;
    private static final int TAB_COUNT_GAP = 2;
    private static final int TAB_BACKGROUND_ARGB = 0x90000000;
    private static final int SEALED_COUNT_RGB = 0xFFAA00;

    // Owner handle for the registered fury sources; released in releaseServer
    private final Object furySources = new Object();
    // Seeded from nano time, so drop chances and seal picks vary between runs
    private final RandomSource runeRandom = JavaRandom.ofNanoTime();
    // Last client sync state, used to skip redundant dirty marks
    private boolean syncStateInitialized;
    /**
     * Compared only once syncStateInitialized is true, so the first markSyncDirtyIfChanged call
     * always marks dirty, even when the hash happens to equal the default 0.
     */
    private long lastSyncState;

    /**
     * OBJECTIVE_PROBABILITY and MIN_RUNES stay unset here: the room hook then treats the
     * probability as 0.0F, and rolledMinimum falls back to the configured minimum fury.
     */
    protected RuneBossObjective() {
        this.set(RuneBossObjective.FIGHTS, new RuneBossFights());
        this.set(RuneBossObjective.RUNE_HOARD, new RuneHoard());
    }

    protected RuneBossObjective(float objectiveProbability, IntRoll runeCount) {
        this.set(RuneBossObjective.OBJECTIVE_PROBABILITY, objectiveProbability);
        this.set(RuneBossObjective.FIGHTS, new RuneBossFights());
        this.set(RuneBossObjective.MIN_RUNES, runeCount);
        this.set(RuneBossObjective.RUNE_HOARD, new RuneHoard());
    }

    /**
     * Builds a fully configured objective; the pairing with the protected no-argument constructor
     * keeps both creation paths inside this class.
     */
    public static RuneBossObjective of(float objectiveProbability, IntRoll runeCount) {
        return new RuneBossObjective(objectiveProbability, runeCount);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Every hoard access in this class goes through here, so a missing RUNE_HOARD is replaced by
     * an empty hoard rather than reaching callers.
     */
    public RuneHoard getHoard() {
        // Data without a hoard gets an empty one
        if (!this.has(RUNE_HOARD)) {
            this.set(RUNE_HOARD, new RuneHoard());
        }
        return this.get(RUNE_HOARD);
    }

    @Override
    public void initServer(final VirtualWorld world, final Vault vault) {
        // No regular objective pieces in this vault
        CommonEvents.OBJECTIVE_PIECE_GENERATION.register(this, data -> {
            // Listeners are registered with this objective as owner. This one ignores other
            // vaults, and for this vault forces the regular objective piece probability to 0.0.
            if (data.getVault() != vault) {
                return;
            }

            data.setProbability(0.0D);
        });

        registerObjectiveTemplate(world, vault);

        // Rune pillars in this world use the vault-seeded minimum rune roll
        CommonEvents.RUNE_BOSS_GENERATE_RUNES.register(this, data -> {
            // Acts only for BossRunePillarTileEntity tiles in this objective's own world.
            if (!(data.getTile() instanceof BossRunePillarTileEntity)) {
                return;
            }

            if (data.getLevel() != world) {
                return;
            }

            // A present MIN_RUNES replaces the event's roll. The result is set in every case, from
            // a generator newly built from Vault.SEED on each call.
            if (this.has(MIN_RUNES)) {
                data.setRoll(this.get(MIN_RUNES));
            }
            data.setResult(this.rolledMinimum(vault));
        });

        this.registerFurySources(world, vault);

        /*
          Boss rooms: always at the first room, elsewhere by probability unless the
          vault has inscriptions
         */
        CommonEvents.LAYOUT_TEMPLATE_GENERATION.register(this, data -> {
            if (data.getVault() != vault) {
                return;
            }

            if (data.getPieceType() != VaultLayout.PieceType.ROOM) {
                return;
            }

            // The tunnel span plus one is the distance, in regions, between consecutive rooms
            // along the vault's facing.
            Direction facing = data.getVault().get(Vault.WORLD).get(WorldManager.FACING);
            int tunnelLength = data.getLayout().get(ClassicInfiniteLayout.TUNNEL_SPAN) + 1;
            // Steps back one tunnel length against the facing. For example, with TUNNEL_SPAN 2 the
            // room three regions ahead of the origin gives a leadRegion whose m_123341_() and
            // m_123343_() are both zero, which marks it as the first room.
            RegionPos leadRegion = data.getRegion().add(facing, -tunnelLength);
            // True when the vault also holds any ArchitectObjective; it later blocks boss rooms
            // everywhere except the first room.
            boolean placeholder = !vault.get(Vault.OBJECTIVES).getAll(ArchitectObjective.class).isEmpty();

            // boss spawn
            if ((leadRegion.m_123341_() != 0 || leadRegion.m_123343_() != 0)
                    && data.getRandom().nextFloat() >= this.getOr(OBJECTIVE_PROBABILITY, 0.0F)) {
                return;
            }

            TemplatePoolKey poolKey = VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id("vault/rooms/special/boss"));

            // Stops when the boss template pool is not registered, or when another listener has
            // already chosen a template for this room.
            if (poolKey == null || data.getTemplate() != null) {
                return;
            }

            // Runs after the random draw, so a non-first room with an ArchitectObjective present
            // still consumes a float but never becomes a boss room.
            if ((leadRegion.m_123341_() != 0 || leadRegion.m_123343_() != 0) && placeholder) {
                return;
            }

            // Takes the room from the boss pool at the vault's own version, using the event's
            // region, random source and placement settings.
            data.setTemplate(data.getLayout().getRoom(
                    poolKey.get(vault.get(Vault.VERSION)), vault,
                    vault.get(Vault.VERSION), data.getRegion(), data.getRandom(), data.getSettings()
            ));

            ResourceLocation theme = vault.get(Vault.WORLD).get(WorldManager.THEME);
            // Maps the theme id to a palette id by replacing "classic_vault_" with "universal_";
            // for example, a path of classic_vault_ice becomes universal_ice.
            ResourceLocation paletteId = ResourceLocation.parse(theme.toString().replace("classic_vault_", "universal_"));
            PaletteKey palette = VaultRegistry.PALETTE.getKey(paletteId);

            // Any mapped id containing "chaos" uses the universal_sweet palette instead. When no
            // palette resolves, the room is placed without a palette processor.
            if (paletteId.toString().contains("chaos")) {
                palette = VaultRegistry.PALETTE.getKey(VaultMod.id("universal_sweet"));
            }

            if (palette != null) {
                data.getSettings().addProcessor(palette.get(Version.latest()));
            }
        });

        // The base initialisation runs only after this objective's listeners are registered.
        super.initServer(world, vault);
    }

    /**
     * Creates one drop handler for each pair of configured strength and source. Each handler rolls
     * independently, so one event matching several sources can drop several runes.
     */
    private void registerFurySources(final VirtualWorld world, final Vault vault) {
        // Only runners trigger rune drops
        Predicate<ServerPlayer> isRunner = player -> vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner;

        for (VaultRuneBossConfig.Strength strength : ModConfigs.RUNE_BOSS.getStrengths()) {
            for (VaultRuneBossConfig.Source source : strength.getSources()) {
                ObjectiveSources.Hit drop = (player, position) -> {
                    // nextDouble falls in [0, 1): a chance of 0.25 drops on about a quarter of
                    // matching events, a chance of 1.0 or more always drops, and 0 or less never
                    // does.
                    if (this.runeRandom.nextDouble() < source.getChance()) {
                        this.dropRune(world, strength, position);
                    }
                };

                // Same drop, raised by DROPPED_RUNE_LIFT
                ObjectiveSources.Hit liftedDrop = (player, position) -> drop.accept(player,
                        position.m_82520_(0.0D, DROPPED_RUNE_LIFT, 0.0D));

                // Mob, chest and barrel sources use the lifted drop, while ore, coin pile and
                // challenge room sources drop at the reported position. Any other type throws,
                // which aborts the registration of the remaining sources during initServer.
                switch (source.getType()) {
                    case "mob" -> {
                        // A null target is parsed as an empty string; a target that fails to parse
                        // throws IllegalStateException, naming the target.
                        EntityPredicate mobs = EntityPredicate.of(source.getTarget() == null ? "" : source.getTarget(), true)
                                .orElseThrow(() -> new IllegalStateException("vault_rune_boss: bad mob target " + source.getTarget()));

                        ObjectiveSources.onMobKilled(this.furySources, world, mobs::test, isRunner, liftedDrop);
                    }
                    case "chest" -> {
                        // Enum valueOf throws when the target is null or names no VaultChestType.
                        VaultChestType chestType = VaultChestType.valueOf(source.getTarget());

                        ObjectiveSources.onChestLooted(this.furySources, world, type -> type == chestType, isRunner, liftedDrop);
                    }
                    case "barrel" -> {
                        ObjectiveSources.onBarrelLooted(this.furySources, world, isRunner, liftedDrop);
                    }
                    case "ore" -> {
                        ObjectiveSources.onOreMined(this.furySources, world, isRunner, drop);
                    }
                    case "coin_pile" -> {
                        ObjectiveSources.onCoinPileLooted(this.furySources, world, true, isRunner, drop);
                    }
                    case "challenge_room" -> {
                        ObjectiveSources.onChallengeRoomCompleted(this.furySources, world, isRunner, drop);
                    }
                    default -> throw new IllegalStateException("vault_rune_boss: unknown source type " + source.getType());
                }
            }
        }
    }

    /**
     * Draws one double for the seal check. When sealing applies, it draws an int to pick uniformly
     * from a freshly created shelf. An empty shelf leaves sealedItem as ItemStack.f_41583_, the
     * same value used for unsealed runes.
     */
    private void dropRune(final VirtualWorld world, final VaultRuneBossConfig.Strength strength, final Vec3 position) {
        ItemStack sealedItem = ItemStack.f_41583_;

        if (this.runeRandom.nextDouble() < strength.getSealChance()) {
            List<ItemStack> shelf = strength.createShelf();

            if (!shelf.isEmpty()) {
                sealedItem = shelf.get(this.runeRandom.nextInt(shelf.size()));
            }
        }

        ItemEntity drop = new ItemEntity(world, position.f_82479_, position.f_82480_, position.f_82481_,
                FuryRuneItem.create(strength.getKey(), sealedItem));

        drop.m_32060_();
        world.m_7967_(drop);
    }

    /*
      The per-vault fury minimum: the higher of the configured base and either the
      challenge vault's summon minimum (when set) or the rolled count, then scaled
      for greed vaults.
     */
    public static int furyMinimumOf(Vault vault, int rolledMinimum) {
        // For example, with a configured minimum of 10, no challenge minimum (0) and a rolled 7,
        // the value is max(10, 7) = 10 before greed scaling. A challenge minimum of 15 replaces
        // the roll entirely and gives 15.
        int crystalMinimum = ChallengeVaults.getMinimumSummonFury(vault);
        return GreedVaults.scaleTarget(vault, Math.max(
                ModConfigs.RUNE_BOSS.getMinimumFury(),
                crystalMinimum > 0 ? crystalMinimum : rolledMinimum));
    }

    /*
      Fury per tier: the configured base minimum when a challenge vault sets a
      summon minimum, otherwise the given minimum; never below 1.
     */
    public static int furyPerTier(Vault vault, int minimumFury) {
        // For example, with a challenge summon minimum set, each tier costs the configured base,
        // say 10, whatever minimumFury is. Otherwise it costs minimumFury, and 0 or a negative
        // value becomes 1.
        return Math.max(1, ChallengeVaults.getMinimumSummonFury(vault) > 0
                ? ModConfigs.RUNE_BOSS.getMinimumFury()
                : minimumFury);
    }

    /**
     * Without MIN_RUNES this returns the configured base minimum, which furyMinimumOf then never
     * goes below anyway.
     */
    private int rolledMinimum(Vault vault) {
        if (!this.has(MIN_RUNES)) {
            return ModConfigs.RUNE_BOSS.getMinimumFury();
        }

        return this.get(MIN_RUNES).get(JavaRandom.ofInternal(vault.get(Vault.SEED)));
    }

    private void refreshFuryMinimum(final VirtualWorld world, final Vault vault) {
        // The first call, before FURY_MINIMUM exists, computes the value immediately. Afterwards
        // it recomputes only on ticks where world.m_46467_() is a multiple of
        // FURY_MINIMUM_REFRESH_TICKS.
        if (this.has(FURY_MINIMUM) && world.m_46467_() % FURY_MINIMUM_REFRESH_TICKS != 0) {
            return;
        }

        int resolved = RuneBossObjective.furyMinimumOf(vault, this.rolledMinimum(vault));

        // The -1 default differs from any resolved value of at least 1, so the first resolution is
        // always stored; later, an unchanged value is not set again.
        if (this.getOr(FURY_MINIMUM, -1) != resolved) {
            this.set(FURY_MINIMUM, resolved);
        }
    }

    /**
     * Before the first refresh, and on clients without the field, this falls back to the
     * configured minimum; it is clamped to at least 1.
     */
    public int getFuryMinimum() {
        return Math.max(1, this.getOr(FURY_MINIMUM, ModConfigs.RUNE_BOSS.getMinimumFury()));
    }

    /**
     * Returns false and changes nothing when the item carries no strength. Otherwise it adds the
     * rune to the hoard, sends a feed line and a sound to the picker, and forces a sync.
     */
    public boolean pickUpRune(final ServerPlayer player, final ItemStack rune) {
        // Strength is read off the item
        Optional<VaultRuneBossConfig.Strength> found = FuryRuneItem.getStrength(rune);

        if (found.isEmpty()) {
            return false;
        }

        VaultRuneBossConfig.Strength strength = found.get();
        ItemStack sealedItem = FuryRuneItem.getSealedItem(rune);
        RuneHoard hoard = this.getHoard();
        // Feed line carries the rune's own icon and the strength's color
        ItemStack lineIcon = rune.m_41777_();
        lineIcon.m_41764_(1);

        // A plain rune adds the whole stack count under its strength key. The feed amount is fury
        // times count; for example, fury 5 with a stack of 3 shows +15.
        if (sealedItem.m_41619_()) {
            hoard.add(strength.getKey(), rune.m_41613_());

            ModNetwork.sendTo(new ClientboundPickupLineMessage(
                    FURY_FEED_KEY, lineIcon, FURY_FEED_LABEL, strength.getRgb(),
                    strength.getFury() * rune.m_41613_(), ClientboundPickupLineMessage.AmountStyle.PLUS), player);
        } else {
            // Sealed runes are stored together with their item
            hoard.addSealed(strength.getKey(), sealedItem);

            String sealedKey = sealedItem.m_41786_().getString();
            ModNetwork.sendTo(new ClientboundPickupLineMessage(
                    SEALED_FEED_KEY_PREFIX + sealedKey, sealedItem.m_41777_(), SEALED_FEED_LABEL_PREFIX + sealedKey,
                    SEALED_FEED_RGB, Math.max(1, sealedItem.m_41613_()),
                    ClientboundPickupLineMessage.AmountStyle.TIMES), player);
        }

        // Pitch rises with rune strength
        float pitch = 0.8F + 0.25F * FuryRuneItem.getStrengthIndex(rune);
        // For example, strength index 0 plays at pitch 0.8 and index 2 at 0.8 + 0.5 = 1.3.
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9F, pitch);

        // Sealed pickups add a second, quieter sound on top of the pickup sound.
        if (!sealedItem.m_41619_()) {
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.4F, 1.6F);
        }

        // Forced, because the hoard changed in place and the hash comparison alone should not
        // decide whether clients hear of it.
        this.markSyncDirtyIfChanged(true);
        return true;
    }

    // Returns both fed and unfed runes to the hoard
    public void refundRunes(final RuneHoard fed, final RuneHoard unfed) {
        // Merges both hoards back in whole; sealed entries and counts follow RuneHoard.addAll. The
        // sync is forced.
        RuneHoard hoard = this.getHoard();

        hoard.addAll(fed);
        hoard.addAll(unfed);
        this.markSyncDirtyIfChanged(true);
    }

    /**
     * Non-runners get PASS. An existing fight at this altar opens the summon screen only during
     * PLANNING. With no fight, too little hoard fury flashes the pillar. Otherwise the first use
     * primes the pillar and the next use locks a new fight.
     */
    public InteractionResult useAltar(final VirtualWorld world, final Vault vault, final ServerPlayer player, final BossRunePillarTileEntity pillar) {
        // Only runners can use the altar
        if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner)) {
            return InteractionResult.PASS;
        }

        RuneBossFights fights = this.get(FIGHTS);
        BlockPos altarPos = pillar.m_58899_();
        // Fights are looked up by the pillar's block position, so there is at most what getFightAt
        // returns for each altar.
        Optional<RuneBossFight> activeFight = fights.getFightAt(altarPos);

        // A fight at this altar only opens the summon screen while planning
        if (activeFight.isPresent()) {
            if (activeFight.get().getPhase() != RuneBossFight.Phase.PLANNING) {
                return InteractionResult.PASS;
            }
            // The altar position is written into the open-screen buffer, so the client menu can be
            // tied to this altar; closeAltarScreens later matches on the same position.
            NetworkHooks.openGui(player,
                    RuneAltarContainer.provider(altarPos),
                    buf -> buf.m_130064_(altarPos));
            return InteractionResult.SUCCESS;
        }

        // Compares against the pillar's own fury minimum, not this objective's FURY_MINIMUM.
        // Returning SUCCESS still consumes the interaction after the failure feedback.
        if (this.getHoard().fury(ModConfigs.RUNE_BOSS) < pillar.getFuryMinimum()) {
            pillar.flashNotEnoughRunes();
            world.m_5594_(null, altarPos, SoundEvents.f_12377_, SoundSource.BLOCKS, 0.8F, 1.2F);
            return InteractionResult.SUCCESS;
        }

        if (pillar.isPrimed()) {
            // The fight takes the pillar's minimum and boss type. It is added to FIGHTS before the
            // party is pulled in, and the pillar is locked afterwards; the sync is then forced.
            RuneBossFight fight = RuneBossFight.lock(pillar, pillar.getFuryMinimum(), pillar.getFightBossType());
            fights.add(fight);
            fight.pullPartyIn(world, vault);
            pillar.setLocked();
            world.m_5594_(null, altarPos, SoundEvents.f_12326_, SoundSource.BLOCKS, 1.2F, 0.8F);
            this.markSyncDirtyIfChanged(true);
            return InteractionResult.SUCCESS;
        }

        // Priming changes only the pillar, so no objective sync is marked here.
        pillar.setPrimed();
        world.m_5594_(null, altarPos, SoundEvents.f_12376_, SoundSource.BLOCKS, 1.0F, 1.0F);
        return InteractionResult.SUCCESS;
    }

    /*
      Commits the summon screen's selection: counts are clamped against the hoard
      and split into fed and unfed runes; on a successful summon the hoard is
      cleared and open altar screens are closed.
     */
    public boolean summon(final VirtualWorld world, final Vault vault, final ServerPlayer player, final BlockPos altarPos, final Map<String, Integer> counts, final List<Integer> sealed) {
        // Only the runner check and the presence of a fight at altarPos are checked here; whether
        // the summon is allowed in the fight's current state is decided by fight.summon.
        if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner)) {
            return false;
        }

        Optional<RuneBossFight> fightOpt = this.get(FIGHTS).getFightAt(altarPos);

        if (fightOpt.isEmpty()) {
            return false;
        }

        RuneHoard hoard = this.getHoard();
        RuneHoard fed = new RuneHoard();
        RuneHoard unfed = new RuneHoard();

        // Clamp each requested strength count against what the hoard holds
        for (Map.Entry<String, Integer> entry : hoard.getCounts().entrySet()) {
            int requested = Math.max(0, counts.getOrDefault(entry.getKey(), 0));
            int selected = Math.min(requested, entry.getValue());

            fed.add(entry.getKey(), selected);
            unfed.add(entry.getKey(), entry.getValue() - selected);
        }

        // Sealed runes are binary: fed or returned whole
        List<RuneHoard.SealedRune> sealedRunes = hoard.getSealed();

        // sealed holds indices into getSealed(); i is boxed for contains. Indices out of range or
        // repeated change nothing, and each sealed rune lands in exactly one of fed or unfed.
        for (int i = 0; i < sealedRunes.size(); i++) {
            RuneHoard.SealedRune rune = sealedRunes.get(i);

            if (sealed.contains(i)) {
                fed.addSealed(rune.strengthKey(), rune.item());
            } else {
                unfed.addSealed(rune.strengthKey(), rune.item());
            }
        }

        RuneBossFight fight = fightOpt.get();

        // On refusal the method returns before touching the hoard, because fed and unfed were
        // built as new hoards.
        if (!fight.summon(vault, fed, unfed)) {
            return false;
        }

        // Clearing is correct only on success, because every hoard rune now sits in fed or unfed,
        // which were passed to the fight; refundRunes is the path that puts them back.
        hoard.clear();
        closeAltarScreens(world, altarPos);
        this.markSyncDirtyIfChanged(true);
        return true;
    }

    /**
     * Closes the menu of every player in this world whose f_36096_ is a RuneAltarContainer at the
     * same position, including players other than the one who summoned.
     */
    private static void closeAltarScreens(final VirtualWorld world, final BlockPos altarPos) {
        for (ServerPlayer listener : world.m_6907_()) {
            if (listener.f_36096_ instanceof RuneAltarContainer altar
                    && altar.getPos().equals(altarPos)) {
                listener.m_6915_();
            }
        }
    }

    // Notifies the fight whose boss died
    public static void onRuneBossDied(final ServerLevel level, final UUID uuid) {
        // Does nothing when the level has no vault. Otherwise every RuneBossObjective in that
        // vault is checked, and each fight whose boss matches the UUID is notified, followed by a
        // forced sync.
        ServerVaults.get(level).ifPresent(vault -> {
            for (RuneBossObjective objective : vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class)) {
                objective.get(FIGHTS).getFightOfBoss(uuid).ifPresent(fight -> {
                    fight.onBossDied(vault);
                    objective.markSyncDirtyIfChanged(true);
                });
            }
        });
    }

    @Override
    public void tickServer(final VirtualWorld world, final Vault vault) {
        // The fury minimum is refreshed before the fights tick. The unforced sync check comes
        // last, so it catches any state the fights changed during this tick.
        this.refreshFuryMinimum(world, vault);

        RuneBossFights fights = this.get(FIGHTS);
        fights.onTick(world, vault, this);
        this.markSyncDirtyIfChanged(false);
    }

    private void markSyncDirtyIfChanged(final boolean force) {
        // Combined sync state of the fights and the hoard; dirty when forced or changed
        long stateHash = this.getHoard().appendSyncState(this.get(FIGHTS).getClientSyncState());

        if (!force && this.syncStateInitialized && this.lastSyncState == stateHash) {
            return;
        }

        this.syncStateInitialized = true;
        this.lastSyncState = stateHash;
        this.markDirty(FIGHTS);
        this.markDirty(RUNE_HOARD);
    }

    @Override
    public void releaseServer() {
        // Releases every drop source registered under the furySources handle before the fights
        // detach and the base release runs.
        ObjectiveSources.release(this.furySources);
        this.get(FIGHTS).onDetach();

        super.releaseServer();
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // A negative priority means the listener does not track this objective yet, so it is added
        // on every tick until that changes.
        if (listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        // Looks the fight up by listener id. Before that fight completes, or with no fight at all,
        // the base tickListener and its child objectives are not ticked.
        Optional<RuneBossFight> fight = this.get(FIGHTS).getFight(listener.getId());

        // Child objectives only tick once this listener's fight is completed
        if (fight.isPresent() && fight.get().isCompleted()) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // Always true, so render runs for every player in the vault.
        return true;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        // Child objectives render only once the player's fight is completed, and the first child
        // that returns true ends the loop; the method returns true even when no child draws
        // anything.
        Optional<RuneBossFight> fight = this.get(FIGHTS).getFight(player.m_142081_());

        // Completed: render the child objectives instead
        if (fight.isPresent() && fight.get().isCompleted()) {
            for (Objective objective : this.get(CHILDREN)) {
                if (objective.render(vault, matrixStack, window, partialTicks, player)) {
                    return true;
                }
            }

            return true;
        }

        // Fights past PLANNING draw their own HUD. With no fight or a planning fight the fury bar
        // is drawn, told through lockedAtAltar whether a fight exists.
        if (fight.isPresent() && fight.get().getPhase() != RuneBossFight.Phase.PLANNING) {
            fight.get().render(matrixStack, vault);
        } else {
            // No fight yet, or still planning
            this.renderFuryBar(vault, matrixStack, fight.isPresent());
        }

        // Bingo-style tab panel while holding the bingo key
        if (isTabPanelShown()) {
            this.renderTabPanel(matrixStack);
        }

        return true;
    }

    /**
     * Static and public, so other HUD code can use the same test as render when deciding whether
     * the panel is showing.
     */
    @OnlyIn(Dist.CLIENT)
    public static boolean isTabPanelShown() {
        // Only with no screen open
        return Minecraft.m_91087_().f_91080_ == null && ModKeybinds.openBingo.m_90857_();
    }

    @OnlyIn(Dist.CLIENT)
    private void renderFuryBar(Vault vault, PoseStack matrixStack, boolean lockedAtAltar) {
        int furyMinimum = this.getFuryMinimum();
        FuryBar.drawHoardHud(matrixStack, this.getHoard(), furyMinimum,
                furyPerTier(vault, furyMinimum), lockedAtAltar, vault.get(Vault.ID));
    }

    /*
      Tab panel cells: item stacks with counts drawn below. Order is fixed (config
      strength order, then sealed insertion order).
     */
    @OnlyIn(Dist.CLIENT)
    private record TabEntry(ItemStack icon, String count, int countRgb) {}

    @OnlyIn(Dist.CLIENT)
    private List<TabEntry> tabEntries() {
        RuneHoard hoard = this.getHoard();
        List<TabEntry> entries = new ArrayList<>();

        for (VaultRuneBossConfig.Strength strength : ModConfigs.RUNE_BOSS.getStrengths()) {
            int count = hoard.count(strength.getKey());

            if (count > 0) {
                entries.add(new TabEntry(FuryRuneItem.create(strength.getKey(), ItemStack.f_41583_),
                        "\u00D7" + count, strength.getRgb()));
            }
        }

        for (RuneHoard.SealedRune sealedRune : hoard.getSealed()) {
            entries.add(new TabEntry(sealedRune.item(), "\u00D7" + sealedRune.item().m_41613_(), SEALED_COUNT_RGB));
        }

        return entries;
    }

    // Bottom edge of the tab panel, derived from the same grid as renderTabPanel
    @OnlyIn(Dist.CLIENT)
    public int tabPanelBottom() {
        // Ceiling division: 10 entries give (10 + 7) / 8 = 2 rows, so the bottom is 52 + 2 * 28 +
        // 4 = 112. No entries give 52, matching renderTabPanel drawing nothing.
        int rows = (tabEntries().size() + TAB_COLUMNS - 1) / TAB_COLUMNS;
        return rows == 0 ? TAB_TOP : TAB_TOP + rows * TAB_ROW_HEIGHT + TAB_PADDING;
    }

    @OnlyIn(Dist.CLIENT)
    private void renderTabPanel(PoseStack matrixStack) {
        Font font = Minecraft.m_91087_().f_91062_;
        List<TabEntry> entries = tabEntries();

        if (entries.isEmpty()) {
            return;
        }

        // Centers the grid on x = 0; for example, 3 entries give 3 columns, 60 pixels wide, with
        // left at -30. From 8 entries upward the width stays at 8 columns.
        int columns = Math.min(TAB_COLUMNS, entries.size());
        int rows = (entries.size() + TAB_COLUMNS - 1) / TAB_COLUMNS;
        int left = -(columns * TAB_CELL_WIDTH) / 2;

        // The background extends TAB_PADDING beyond the cells on the left, right and top, and ends
        // at the bottom of the last row.
        GuiComponent.m_93172_(matrixStack, left - TAB_PADDING, TAB_TOP - TAB_PADDING,
                left + columns * TAB_CELL_WIDTH + TAB_PADDING, TAB_TOP + rows * TAB_ROW_HEIGHT, TAB_BACKGROUND_ARGB);

        for (int i = 0; i < entries.size(); i++) {
            TabEntry entry = entries.get(i);
            // Entry i sits in column i % 8 and row i / 8; for example, i = 9 gives cellLeft = left
            // + 20 and cellTop = 52 + 28 = 80. The icon is inset (20 - 16) / 2 = 2 pixels.
            int cellLeft = left + (i % TAB_COLUMNS) * TAB_CELL_WIDTH;
            int cellTop = TAB_TOP + (i / TAB_COLUMNS) * TAB_ROW_HEIGHT;
            int iconLeft = cellLeft + (TAB_CELL_WIDTH - TAB_ICON_SIZE) / 2;

            InventoryHudHelper.renderScaledGuiItem(matrixStack, entry.icon(), iconLeft, cellTop, false, 1.0F);

            // Count centered below the stack
            Component countLine = new TextComponent(entry.count())
                    .m_130938_(style -> style.m_131148_(TextColor.m_131266_(entry.countRgb())));
            // Centers the text on the cell's midpoint using its measured width, and places it
            // TAB_COUNT_GAP below the 16-pixel icon, at cellTop + 18.
            this.drawPanelText(font, matrixStack, countLine, cellLeft + TAB_CELL_WIDTH / 2
                    - font.m_92852_(countLine) / 2, cellTop + TAB_ICON_SIZE + TAB_COUNT_GAP);
        }
    }

    // Draws shadowed, full-bright text into an immediate buffer
    @OnlyIn(Dist.CLIENT)
    private void drawPanelText(Font font, PoseStack matrixStack, Component component, int x, int y) {
        // Each call creates its own buffer source over the shared Tesselator builder and finishes
        // it with m_109911_ before returning, so one panel draw issues one such batch per cell.
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(
                Tesselator.m_85913_().m_85915_());

        font.m_92733_(component.m_7532_(), x, y, -1, true,
                matrixStack.m_85850_().m_85861_(), buffer, false, 0,
                LightmapHelper.getPackedFullbrightCoords());

        buffer.m_109911_();
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Reports active for every objective passed in, without looking at world or vault state.
        return true;
    }
}

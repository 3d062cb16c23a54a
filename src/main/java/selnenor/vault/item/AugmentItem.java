/*
 * Augment stacks carry either a "series" string tag or an older "theme" string tag, and vault loot
 * can also add a "pool" tag. The name, tooltip and colour methods read the series first, taking it
 * from the series tag or from the series the theme belongs to, and fall back to the theme.
 * normalize swaps a theme tag for its series tag when the theme belongs to a series. It runs from
 * the per-tick override when m_5776_ is false, and again on every stack convertStack produces.
 * initializeVaultLoot writes the pool tag that convertStack later resolves into a generated
 * augment, a series augment, or f_41583_.
 */
package selnenor.vault.item;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataTransferItem;
import selnenor.vault.item.core.VaultLevelItem;
import selnenor.vault.item.gear.RecyclableItem;
import selnenor.vault.world.theme.ThemeMobGroups;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AugmentItem extends Item implements VaultLevelItem, DataTransferItem, RecyclableItem {
    /**
     * Fixed id that getUuid returns for every augment stack, whatever its tags hold.
     */
    private static final UUID RECYCLE_ID = UUID.fromString("5f3c9a2e-7b41-4d8e-9c06-2a8e1b4f7d53");
    private static final String SERIES_KEY = "series";
    private static final String THEME_KEY = "theme";
    private static final String POOL_KEY = "pool";
    private static final String SERIES_NAME_KEY = "item.the_vault.augment.series";
    /**
     * RGB colour used only for the "Seasonal theme" tooltip line.
     */
    private static final int SEASONAL_COLOR = 0xFFAA00;

    public AugmentItem(CreativeModeTab group, ResourceLocation id) {
        super(new Item.Properties().m_41491_(group));

        this.setRegistryName(id);
    }

    @Override
    public Component m_7626_(@Nonnull ItemStack stack) {
        // Resolves the series from an explicit series tag or from the stack's theme; when neither
        // gives a known series, the superclass result is used unchanged.
        Optional<ThemeSeries> series = getSeries(stack).flatMap(ThemeSeries::byId);

        if (series.isEmpty()) {
            return super.m_7626_(stack);
        }

        return new TranslatableComponent(
                SERIES_NAME_KEY,
                series.get().displayName()
        ).m_130938_(style -> style.m_131148_(TextColor.m_131266_(series.get().readableColor())));
    }

    @Override
    public void m_7373_(@Nonnull ItemStack stack, @Nullable Level world, @Nonnull List<Component> tooltip, @Nonnull TooltipFlag advanced) {
        super.m_7373_(stack, world, tooltip, advanced);

        Optional<ThemeSeries> series = getSeries(stack).flatMap(ThemeSeries::byId);

        if (series.isPresent()) {
            addSeriesText(series.get(), tooltip);

            // The hint appears only while the stack still holds a theme tag with no series tag, so
            // it stops showing once normalize has rewritten the stack.
            if (hasConvertibleTheme(stack)) {
                tooltip.add(new TextComponent("Turns into a " + series.get().displayName() + " Augment in your inventory")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }

            // Returning here keeps series stacks from also printing the theme and legacy lines
            // below.
            return;
        }

        getTheme(stack).ifPresent(key -> {
            tooltip.add(new TextComponent("Theme: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(key.getName()).m_130940_(ChatFormatting.WHITE)));

            // isLegacy repeats the series check, and it is empty on this path anyway, so only the
            // theme's legacy status decides.
            if (isLegacy(stack)) {
                tooltip.add(new TextComponent("Legacy Item").m_130940_(ChatFormatting.RED));
                tooltip.add(new TextComponent("This theme is retired and can no longer be applied")
                        .m_130940_(ChatFormatting.GRAY));
            }
        });
    }

    /** Tooltip lines for an augment series, headed by its coloured name. */
    public static List<Component> seriesText(ThemeSeries series) {
        List<Component> lines = new ArrayList<>();

        lines.add(new TextComponent(series.displayName())
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(series.readableColor()))));
        // The header line is added only here, because the item tooltip already shows the coloured
        // series name as the stack name.
        addSeriesText(series, lines);

        return lines;
    }

    /**
     * Shared by the item tooltip and seriesText, so both list biomes, mob groups, perk and
     * seasonal flag in the same order.
     */
    private static void addSeriesText(ThemeSeries series, List<Component> tooltip) {
        tooltip.add(labelled("Biomes: ", new TextComponent(String.join(", ", series.biomeNames()))
                .m_130940_(ChatFormatting.WHITE)));

        // Mob groups depend on the static VaultBarOverlay.vaultLevel, so the listed families can
        // change with that level rather than with the stack.
        ThemeMobGroups.of(series.id(), VaultBarOverlay.vaultLevel).ifPresent(mobs -> {
            for (ThemeMobGroups.GroupStock stock : mobs.groups()) {
                // Groups with no families are skipped, so no label is printed with an empty value.
                if (stock.families().isEmpty()) continue;

                tooltip.add(labelled(stock.group().displayName() + ": ", new TextComponent(
                        String.join(", ", stock.families())).m_130940_(ChatFormatting.WHITE)));
            }
        });

        // An empty perk string means the series has no perk line.
        if (!series.perk().isEmpty()) {
            tooltip.add(labelled("Perk: ", new TextComponent(series.perk())
                    .m_130938_(style -> style.m_131148_(TextColor.m_131266_(series.readableColor())))));
        }

        if (series.seasonal()) {
            tooltip.add(new TextComponent("Seasonal theme")
                    .m_130938_(style -> style.m_131148_(TextColor.m_131266_(SEASONAL_COLOR))));
        }
    }

    private static MutableComponent labelled(String label, Component value) {
        return new TextComponent(label).m_130940_(ChatFormatting.GRAY).m_7220_(value);
    }

    @Override
    public void m_6883_(@Nonnull ItemStack stack, @Nonnull Level level, @Nonnull Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);

        // The stack's own tag is rewritten in place, and only when m_5776_ is false.
        if (!level.m_5776_()) normalize(stack);
    }

    @Override
    public void m_6787_(@Nonnull CreativeModeTab category, @Nonnull NonNullList<ItemStack> items) {
        if (!this.m_41389_(category)) {
            return;
        }

        // One stack per series comes first. The loop then adds theme stacks only for themes that
        // belong to no series and are not retired, so no series is listed twice.
        ThemeSeries.all().forEach(series -> items.add(createSeries(series.id())));

        for (ThemeKey key : VaultRegistry.THEME.getKeys()) {
            if (ThemeSeries.ofTheme(key.getId()).isPresent() || ModConfigs.THEME_AUGMENT_LORE.isRetiredTheme(key.getId())) {
                continue;
            }

            items.add(AugmentItem.create(key.getId()));
        }
    }

    public static int getColor(ItemStack stack) {
        Optional<ThemeSeries> series = getSeries(stack).flatMap(ThemeSeries::byId);

        if (series.isPresent()) {
            return series.get().color();
        }

        // Without a series the theme key's colour is used, and a stack with neither falls back to
        // white 0xFFFFFF.
        return getTheme(stack).map(ThemeKey::getColor).orElse(0xFFFFFF);
    }

    public static int getFrameColor(ItemStack stack) {
        Optional<ThemeSeries> series = getSeries(stack).flatMap(ThemeSeries::byId);

        if (series.isPresent()) {
            return series.get().color();
        }

        return getTheme(stack)
                .flatMap(theme -> ModConfigs.THEME_AUGMENT_LORE.getAugmentLore(theme.getId()))
                .map(lore -> lore.colour != 0 ? lore.colour : 0xFFFFFF)
                .orElse(0xFFFFFF);
    }

    public static Optional<String> getSeries(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();

        if (nbt == null) {
            return Optional.empty();
        }

        // 8 is the string tag type
        if (nbt.m_128425_(SERIES_KEY, 8)) {
            return Optional.of(nbt.m_128461_(SERIES_KEY))
                    .filter(id -> ThemeSeries.byId(id).isPresent());
        }

        // Without a series tag, the series is derived from the theme, so theme-era stacks report a
        // series before normalize has run.
        return getThemeId(stack).flatMap(ThemeSeries::ofTheme).map(ThemeSeries::id);
    }

    public static Optional<ThemeKey> getTheme(ItemStack stack) {
        return getThemeId(stack).map(VaultRegistry.THEME::getKey);
    }

    /** True when the stack has no series and its theme is a legacy theme. */
    public static boolean isLegacy(ItemStack stack) {
        return getSeries(stack).isEmpty()
                && getThemeId(stack).map(ThemeSeries::isLegacyTheme).orElse(false);
    }

    /**
     * Moves a theme-era augment onto the series key, so long as its theme is part of a series.
     *
     * @return {@code true} when the stack was rewritten.
     */
    public static boolean normalize(ItemStack stack) {
        // Passes only stacks with no series tag whose theme maps to a series. A second call
        // therefore returns false, because the series tag now exists.
        if (!hasConvertibleTheme(stack)) return false;

        Optional<String> series = getSeries(stack);

        if (series.isEmpty()) return false;

        CompoundTag nbt = stack.m_41784_();

        // The theme tag is removed so the stack holds only the series key afterwards.
        nbt.m_128473_(THEME_KEY);
        nbt.m_128359_(SERIES_KEY, series.get());

        return true;
    }

    /**
     * Builds a theme-keyed stack. If that theme belongs to a series, normalize later turns it into
     * a series stack.
     */
    public static ItemStack create(ResourceLocation theme) {
        ItemStack stack = new ItemStack(ModItems.AUGMENT);
        stack.m_41784_().m_128359_(THEME_KEY, theme.toString());
        return stack;
    }

    @Override public Optional<UUID> getUuid(ItemStack stack) { return Optional.of(RECYCLE_ID); }
    @Override public boolean isValidInput(ItemStack input) { return !input.m_41619_(); }
    /**
     * Any non-empty stack recycles at full yield, for example 1.0 for a single augment, and an
     * empty one gives 0.0.
     */
    @Override public float getResultPercentage(ItemStack input) { return input.m_41619_() ? 0.0F : 1.0F; }

    public static ItemStack createSeries(String seriesId) {
        ItemStack stack = new ItemStack(ModItems.AUGMENT);
        stack.m_41784_().m_128359_(SERIES_KEY, seriesId);
        return stack;
    }

    private static boolean hasConvertibleTheme(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();

        // A stack with no tag or with a series tag is never convertible, even when its theme
        // belongs to a series.
        return nbt != null
                && !nbt.m_128425_(SERIES_KEY, 8)
                && getThemeId(stack).flatMap(ThemeSeries::ofTheme).isPresent();
    }

    private static Optional<ResourceLocation> getThemeId(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();

        if (nbt != null && nbt.m_128425_(THEME_KEY, 8)) {
            // A null result from m_135820_ becomes empty instead of an exception, so malformed
            // theme strings read as "no theme".
            return Optional.ofNullable(ResourceLocation.m_135820_(nbt.m_128461_(THEME_KEY)));
        }

        return Optional.empty();
    }

    @Override
    public void initializeVaultLoot(int vaultLevel, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        // With no vault, or a vault without a world, the stack is left untouched and convertStack
        // later returns it unchanged.
        Optional.ofNullable(vault)
                .flatMap(v -> v.getOptional(Vault.WORLD))
                .map(world -> world.get(WorldManager.THEME))
                .ifPresent(theme -> stack.m_41784_().m_128359_(POOL_KEY, theme.toString()));
    }

    @Override
    public ItemStack convertStack(ItemStack stack, RandomSource random) {
        CompoundTag nbt = stack.m_41783_();

        // Stacks without a pool tag come back unchanged.
        if (nbt == null || !nbt.m_128425_(POOL_KEY, 8)) {
            return stack;
        }

        ResourceLocation pool = ResourceLocation.parse(nbt.m_128461_(POOL_KEY));

        // The configured generator is tried first. If it yields nothing, the pool theme's series
        // gives a series augment, and a theme outside any series ends in f_41583_.
        ItemStack generated = ModConfigs.AUGMENT.generate(pool, random)
                .or(() -> ThemeSeries.ofTheme(pool).map(series -> createSeries(series.id())))
                .orElse(ItemStack.f_41583_);

        // Moves a theme-keyed result onto its series key.
        normalize(generated);

        return generated;
    }
}

/*
 * Handles a scroll item that names one player title by an id and an affix stored in the stack's
 * tag. setTitle and setColor write that tag, and the private getters read it back. getText
 * resolves the pair against the loaded player-titles config for the tooltip and the public text
 * getters. On use, the server checks DiscoveredTitlesData, records the title for the reader and
 * uses up the scroll. The display name takes its colour from the stored colour string.
 */
package selnenor.vault.item;

import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.DiscoveredTitlesData;
import selnenor.vault.world.data.PlayerTitlesData;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A scroll naming one player title (a prefix or a suffix of the title config). Read, it teaches
 * its reader the title and is used up. A dye on the anvil gives the scroll a colour.
 */
public class TitleScrollItem extends BasicItem {
    /**
     * These keys are shared by the setters and readers below, and existing scrolls carry them, so
     * renaming one makes older scrolls read as empty.
     */
    private static final String TITLE_ID = "titleId";
    private static final String AFFIX = "affix";
    private static final String COLOR = "color";

    public TitleScrollItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    /**
     * Writes the affix by its enum name, because getAffix matches the stored text against
     * Affix.name(). Calling this again overwrites both entries.
     */
    public static void setTitle(ItemStack stack, String titleId, PlayerTitlesConfig.Affix affix) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TITLE_ID, titleId);
        tag.m_128359_(AFFIX, affix.name());
    }

    /** The colour the scroll was dyed ("#RRGGBB"). */
    public static void setColor(ItemStack stack, String hexColor) {
        stack.m_41784_().m_128359_(COLOR, hexColor);
    }

    /**
     * Empty when the stack has no tag or when m_128425_ rejects the TITLE_ID entry, so an
     * unwritten scroll never yields an id.
     */
    private static Optional<String> getTitleId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(TITLE_ID, 8) ? Optional.of(tag.m_128461_(TITLE_ID)) : Optional.empty();
    }

    /**
     * Compares the stored text with each Affix name in turn. A missing tag or a text that matches
     * no constant gives empty.
     */
    private static Optional<PlayerTitlesConfig.Affix> getAffix(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return Optional.empty();
        }
        for (PlayerTitlesConfig.Affix affix : PlayerTitlesConfig.Affix.values()) {
            if (affix.name().equals(tag.m_128461_(AFFIX))) {
                return Optional.of(affix);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns "" in four cases: no title id, no affix, no loaded config (PLAYER_TITLES is null),
     * or a config lookup that finds no such title. For example, a scroll written as PREFIX with an
     * id the config lacks gives "", so callers never receive null.
     */
    private static String getText(ItemStack stack, PlayerTitlesData.Type type) {
        Optional<String> titleId = getTitleId(stack);
        Optional<PlayerTitlesConfig.Affix> affix = getAffix(stack);
        if (titleId.isEmpty() || affix.isEmpty() || ModConfigs.PLAYER_TITLES == null) {
            return "";
        }
        return ModConfigs.PLAYER_TITLES.get(affix.get(), titleId.get())
            .map(title -> title.getDisplay(type))
            .map(PlayerTitlesConfig.Display::getText)
            .orElse("");
    }

    /** The title's text in the tab list, empty when the scroll names no known title. */
    public static String getTabText(ItemStack stack) {
        return getText(stack, PlayerTitlesData.Type.TAB_LIST);
    }

    /** The title's text in chat, empty when the scroll names no known title. */
    public static String getChatText(ItemStack stack) {
        return getText(stack, PlayerTitlesData.Type.CHAT);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        Optional<String> titleId = getTitleId(stack);
        Optional<PlayerTitlesConfig.Affix> affix = getAffix(stack);
        // A scroll without both entries does nothing and is returned unchanged, on either side.
        if (titleId.isEmpty() || affix.isEmpty()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The discovery check and the change run only for a ServerPlayer. Other players skip to
        // the final return with the stack untouched.
        if (player instanceof ServerPlayer serverPlayer) {
            DiscoveredTitlesData data = DiscoveredTitlesData.get(serverPlayer.f_8924_);
            // Checking first means a known title costs nothing: the player gets a red action-bar
            // message and the scroll stays.
            if (data.hasDiscoveredTitle(serverPlayer.m_142081_(), affix.get(), titleId.get())) {
                serverPlayer.m_5661_(new TextComponent("You already know this title").m_130940_(ChatFormatting.RED), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Records and announces the title before taking the scroll, so the scroll is only
            // spent on a successful discovery. When m_7500_ is true, the scroll is kept.
            data.discoverTitleAndBroadcast(serverPlayer, affix.get(), titleId.get());
            if (!serverPlayer.m_7500_()) {
                stack.m_41774_(1);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        MutableComponent name = new TextComponent("Title Scroll");
        CompoundTag tag = stack.m_41783_();
        // The colour applies only when a COLOR entry passes m_128425_ and TextColor.m_131268_ can
        // parse it. A value it returns null for leaves the name uncoloured.
        if (tag != null && tag.m_128425_(COLOR, 8)) {
            TextColor color = TextColor.m_131268_(tag.m_128461_(COLOR));
            if (color != null) {
                name.m_6270_(Style.f_131099_.m_131148_(color));
            }
        }
        return name;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Any affix other than PREFIX is labelled "Suffix: ". The text comes from getTabText, so
        // an unknown title shows the label with nothing after it. A scroll with no affix gets only
        // the usage hint.
        getAffix(stack).ifPresent(affix -> tooltip.add(new TextComponent(
            (affix == PlayerTitlesConfig.Affix.PREFIX ? "Prefix: " : "Suffix: ") + getTabText(stack)).m_130940_(ChatFormatting.GRAY)));
        tooltip.add(new TextComponent("Use to learn the title").m_130940_(ChatFormatting.DARK_GRAY));
    }
}

package selnenor.vault.core.vault.influence;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.StringRepresentable;

/**
 * The four gods of the vault, each with its name and colours.
 */
public enum VaultGod implements StringRepresentable {
    VELARA("Velara", ChatFormatting.GREEN, 0x55FF55),
    TENOS("Tenos", ChatFormatting.AQUA, 0x55FFFF),
    WENDARR("Wendarr", ChatFormatting.GOLD, 0xFFAA00),
    IDONA("Idona", ChatFormatting.RED, 0xFF5555);

    private final String name;
    private final ChatFormatting chatColor;
    private final int color;

    VaultGod(String name, ChatFormatting chatColor, int color) {
        this.name = name;
        this.chatColor = chatColor;
        this.color = color;
    }

    public String getName() {
        return this.name;
    }

    public ChatFormatting getChatColor() {
        return this.chatColor;
    }

    /**
     * As 0xRRGGBB.
     */
    public int getColor() {
        return this.color;
    }

    /**
     * What chat shows when the god's name is hovered: the name in its colour, over the line
     * "Vault God".
     */
    public Component getHoverChatComponent() {
        return new TextComponent(this.name).m_130940_(this.chatColor)
                .m_7220_(new TextComponent("\nVault God").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The god of the name (serialized or display, any case), or null for an unknown name.
     */
    public static VaultGod fromName(String name) {
        for (VaultGod god : values()) {
            if (god.m_7912_().equalsIgnoreCase(name) || god.name.equalsIgnoreCase(name)) {
                return god;
            }
        }

        return null;
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.CommonComponents (only what the mod uses).
package net.minecraft.network.chat;

public class CommonComponents {
    /** GUI_DONE */
    public static final Component f_130655_ = new TranslatableComponent("gui.done");
    /** GUI_CANCEL */
    public static final Component f_130656_ = new TranslatableComponent("gui.cancel");
    /** OPTION_ON */
    public static final Component f_130653_ = new TranslatableComponent("options.on");
    /** OPTION_OFF */
    public static final Component f_130654_ = new TranslatableComponent("options.off");
    /** GUI_YES */
    public static final Component f_130657_ = new TranslatableComponent("gui.yes");
    /** GUI_NO */
    public static final Component f_130658_ = new TranslatableComponent("gui.no");

    /** optionNameValue */
    public static MutableComponent m_178393_(Component name, Component value) {
        return new TranslatableComponent("options.generic_value", name, value);
    }
}

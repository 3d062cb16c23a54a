// Stand-in for Minecraft 1.18.2: net.minecraft.commands.CommandSource (only what the mod uses).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.UUID;

public interface CommandSource {
    /** NULL: swallows everything */
    CommandSource f_80164_ = new CommandSource() {
        @Override
        public void m_6352_(Component message, UUID sender) {
        }

        @Override
        public boolean m_6999_() {
            return false;
        }

        @Override
        public boolean m_7028_() {
            return false;
        }

        @Override
        public boolean m_6102_() {
            return false;
        }
    };

    /** sendMessage */
    void m_6352_(Component message, UUID sender);

    /** acceptsSuccess */
    boolean m_6999_();

    /** acceptsFailure */
    boolean m_7028_();

    /** shouldInformAdmins */
    boolean m_6102_();
}

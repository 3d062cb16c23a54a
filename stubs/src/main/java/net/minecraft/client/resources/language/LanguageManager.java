// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.language.LanguageManager (only what the mod uses).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private LanguageInfo currentCode;

    public LanguageManager(String code) {
        this.currentCode = new LanguageInfo(code, "US", "English", false);
    }

    public LanguageInfo m_118983_() {
        return this.currentCode;
    }
}

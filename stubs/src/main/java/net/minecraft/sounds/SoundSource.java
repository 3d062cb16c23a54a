// Stand-in for Minecraft 1.18.2: net.minecraft.sounds.SoundSource (only what the mod uses).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"),
    MUSIC("music"),
    RECORDS("record"),
    WEATHER("weather"),
    BLOCKS("block"),
    HOSTILE("hostile"),
    NEUTRAL("neutral"),
    PLAYERS("player"),
    AMBIENT("ambient"),
    VOICE("voice");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

}

/*
 * Crystal layout entry that, when a vault is configured, installs a Vault Royale grid layout built
 * from its tunnel span, radius and boss room pool. The three fields come from a constructor or
 * from the read methods, and the write methods store them unchanged. The tooltip shows a fixed
 * Vault Royale label whatever their values.
 */
package selnenor.vault.item.crystal.layout;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.GridLayout;
import selnenor.vault.core.world.generator.layout.VaultRoyaleLayout;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

public class ClassicVaultRoyaleCrystalLayout extends CrystalLayout {
    /**
     * Both ints default to 0. Radius is set only by readNbt or readJson, because no constructor
     * takes it.
     */
    protected int tunnelSpan;
    protected int radius;

    /**
     * Null when no pool was read. The write methods add the boss_room_pool key only if the
     * identifier adapter yields a value.
     */
    protected ResourceLocation bossRoomPool;

    public ClassicVaultRoyaleCrystalLayout() {
    }

    public ClassicVaultRoyaleCrystalLayout(int tunnelSpan) {
        this.tunnelSpan = tunnelSpan;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // Nothing changes unless the vault has a world and that world's generator is a
        // GridGenerator. Any other generator keeps its current layout.
        vault.getOptional(Vault.WORLD)
                .map(world -> world.get(WorldManager.GENERATOR))
                .ifPresent(generator -> {
                    if (generator instanceof GridGenerator grid) {
                        grid.set(GridGenerator.LAYOUT, (GridLayout) new VaultRoyaleLayout(tunnelSpan, radius)
                                .set(VaultRoyaleLayout.BOSS_ROOM_POOL, VaultRegistry.TEMPLATE_POOL.getKey(bossRoomPool))
                        );
                    }
                });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Layout: ")
                .m_7220_(new TextComponent("Vault Royale").m_130940_(ChatFormatting.GOLD)));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("tunnel_span", this.tunnelSpan);
        nbt.m_128405_("radius", this.radius);
        Adapters.IDENTIFIER.writeNbt(this.bossRoomPool).ifPresent(tag -> nbt.m_128365_("boss_room_pool", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.tunnelSpan = nbt.m_128451_("tunnel_span");
        this.radius = nbt.m_128451_("radius");
        this.bossRoomPool = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("boss_room_pool")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("tunnel_span", this.tunnelSpan);
        json.addProperty("radius", this.radius);
        Adapters.IDENTIFIER.writeJson(this.bossRoomPool).ifPresent(tag -> json.add("boss_room_pool", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Unlike the NBT path, these keys must be present. Gson's get returns null for an absent
        // key, and calling getAsInt on that null throws.
        this.tunnelSpan = json.get("tunnel_span").getAsInt();
        this.radius = json.get("radius").getAsInt();
        this.bossRoomPool = Adapters.IDENTIFIER.readJson(json.get("boss_room_pool")).orElse(null);
    }
}

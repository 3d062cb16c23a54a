package selnenor.vault.aura;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The auras active on the server. A source keeps its aura alive by providing it again before it
 * runs out (each provision lasts the given ticks and moves the aura to the source).
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AuraManager {

    private static final AuraManager INSTANCE = new AuraManager();

    private final Map<String, ActiveAura> auras = new ConcurrentHashMap<>();

    public static AuraManager getInstance() {
        return INSTANCE;
    }

    public void provideAura(Entity source, AuraConfig aura, int durationTicks) {
        String key = source.m_142081_() + "/" + aura.getId();
        ActiveAura active = this.auras.get(key);

        if (active == null) {
            this.auras.put(key, new ActiveAura(source, aura, durationTicks));
        } else {
            active.update(source, durationTicks);
        }
    }

    public void removeAuras(Entity source) {
        this.auras.values().removeIf(aura -> aura.getSourceId().equals(source.m_142081_()));
    }

    /**
     * The auras the entity stands in, its own included.
     */
    public List<ActiveAura> getAurasAffecting(Entity entity) {
        List<ActiveAura> affecting = new ArrayList<>();

        for (ActiveAura aura : this.auras.values()) {
            if (aura.isAffected(entity)) {
                affecting.add(aura);
            }
        }

        return affecting;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            Iterator<ActiveAura> it = INSTANCE.auras.values().iterator();

            while (it.hasNext()) {
                if (!it.next().tick()) {
                    it.remove();
                }
            }
        }
    }
}

/*
 * Answers whether a player is a companion leader, keeping one cached answer per player UUID in a
 * HashMap guarded by the instance lock. A cache miss stores false at once and starts a daemon
 * thread that downloads the leader list as JSON and parses it into CompanionLeaderResponse
 * entries. The thread's callback later overwrites that entry under the same lock. So the first
 * call for a player returns false, and calls after the download see the fetched answer until
 * clearCache drops it.
 */
package selnenor.vault.www.companions;

import com.google.gson.Gson;

import selnenor.vault.VaultMod;
import selnenor.vault.util.SelnenorDevs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.commons.io.IOUtils;

public class CompanionAPIManager {
    private static final CompanionAPIManager INSTANCE = new CompanionAPIManager();

    private static final String DEMO_URL_BASE = "https://lists.example/companion-leaders-demo.json";
    private static final String PROD_URL_BASE = "https://lists.example/companion-leaders.json";

    private static final Gson GSON = new Gson();

    private final Map<UUID, Boolean> cache;

    private CompanionAPIManager() {
        this.cache = new HashMap<>();
    }

    public static CompanionAPIManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearCache() {
        this.cache.clear();
    }

    public synchronized void clearCache(UUID playerId) {
        this.cache.remove(playerId);
    }

    public synchronized boolean getIsCompanionLeader(String playerName, UUID playerId) {
        if (SelnenorDevs.isDeveloper(playerName)) {
            return true;
        }

        Boolean foundCompanion = this.cache.get(playerId);
        if (foundCompanion != null) return foundCompanion;

        // Cache a negative result until the request completes, so only one request is made
        this.cache.put(playerId, false);

        // The callback normally runs on the worker thread, so it takes this object's lock again
        // before writing the HashMap. For a developer UUID it runs at once on the calling thread,
        // which already holds the lock.
        this.requestVIP(playerName, playerId, (isFoundCompanion) -> {
            synchronized (this) {
                this.cache.put(playerId, isFoundCompanion);
            }
        });

        return false;
    }

    private void requestVIP(String playerName, UUID playerId, Consumer<Boolean> onLoad) {
        // This check is by UUID, while the public method checks developers by name, so a developer
        // UUID with another name still caches true here.
        if (SelnenorDevs.isDeveloper(playerId)) {
            onLoad.accept(true);
            return;
        }

        Thread tr = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The production flag from the Forge loader picks between the two list URLs.
                String urlPart = FMLEnvironment.production ? PROD_URL_BASE : DEMO_URL_BASE;
                URL url = new URL(urlPart);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");

                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.connect();

                if (connection.getResponseCode() != 200) {
                    VaultMod.LOGGER.error("Fetching Companion Leaders list failed! Response code: " + connection.getResponseCode());
                    onLoad.accept(false);
                    return;
                }
                String response;
                try (InputStream in = connection.getInputStream()) {
                    response = IOUtils.toString(in, StandardCharsets.UTF_8);
                }

                CompanionLeaderResponse[] responseObj = GSON.fromJson(response, CompanionLeaderResponse[].class);

                boolean isCompanionLeader = Arrays.stream(responseObj)
                        .anyMatch((leader) -> leader.name.equalsIgnoreCase(playerName) || UUID.fromString(leader.uuid).equals(playerId));

                onLoad.accept(isCompanionLeader);
            } catch (Exception e) {
                VaultMod.LOGGER.error("Fetching Companion Leaders failed!", e);
                onLoad.accept(false);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "Companion Leaders - " + playerName);
        // As a daemon thread, it does not keep the JVM from exiting while a request is pending.
        tr.setDaemon(true);
        tr.start();
    }
}

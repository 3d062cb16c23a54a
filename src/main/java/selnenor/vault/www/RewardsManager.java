/*
 * Keeps a per-player cache of Reward objects and fills it from an HTTP endpoint on a background
 * thread. On a hit, getRewardData returns the cached entry. On a miss it inserts an empty
 * placeholder, starts requestRewards and returns an empty Reward at once; the request's callback
 * later swaps the placeholder for the parsed result. Every cache read and write happens under the
 * instance lock, because the callback runs on the request thread.
 */
package selnenor.vault.www;

import com.google.gson.Gson;

import selnenor.vault.VaultMod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class RewardsManager {
    private static final RewardsManager INSTANCE = new RewardsManager();

    private static final String DEMO_URL_BASE = "https://rewards.modpack.example/";
    private static final String PROD_URL_BASE = "https://rewards.modpack.example/";

    private static final Gson GSON = new Gson();

    /**
     * Lookups scan this list linearly by player id.
     */
    private final List<Reward> cachedRewards = new ArrayList<>();

    public static RewardsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearCache() {
        this.cachedRewards.clear();
    }

    /**
     * Dropping a player's entry makes the next getRewardData call for that player start a fresh
     * request.
     */
    public synchronized void clearCache(UUID uuid) {
        this.cachedRewards.removeIf(reward -> reward.getId().equals(uuid));
    }

    public Reward getRewardData(UUID playerId) {
        return getRewards(playerId);
    }

    private synchronized Reward getRewards(UUID playerId) {
        Reward existingCached = this.cachedRewards.stream()
                .filter(existing -> existing.getId().equals(playerId))
                .findFirst()
                .orElse(null);

        if (existingCached != null) {
            return existingCached;
        }

        // The placeholder goes in before the request starts, so calls made during the fetch find
        // it and start no further requests.
        this.cachedRewards.add(new Reward(playerId, new HashMap<>()));
        this.requestRewards(playerId, loadedTiers -> {
            // Runs on the request thread; guard the cache like getRewards does
            synchronized (this) {
                this.cachedRewards.removeIf(reward -> reward.getId().equals(playerId));
                // A null result, from a non-200 reply or any exception, is stored as an empty
                // Reward. The player is then not fetched again until the cache is cleared.
                this.cachedRewards.add(Objects.requireNonNullElseGet(loadedTiers, () -> new Reward(playerId, new HashMap<>())));
            }
        });

        // The caller gets a separate empty Reward, not the cached placeholder, so the first call
        // for a player never shows loaded data.
        return new Reward(playerId, new HashMap<>());
    }

    private void requestRewards(UUID playerId, Consumer<Reward> onLoad) {
        // Runs as a daemon thread, so a hanging request cannot keep the JVM from exiting; the
        // connection is disconnected on every path.
        Thread tr = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = getHttpURLConnection(playerId);

                if (connection.getResponseCode() != 200) {
                    VaultMod.LOGGER.error("Fetching Player Rewards failed! Response code: {}", connection.getResponseCode());
                    onLoad.accept(null);
                    return;
                }

                String response;
                try (InputStream in = connection.getInputStream()) {
                    response = IOUtils.toString(in, StandardCharsets.UTF_8);
                }
                onLoad.accept(GSON.fromJson(response, Reward.class));
            } catch (Exception e) {
                VaultMod.LOGGER.error("Fetching Player rewards failed!", e);
                onLoad.accept(null);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "Player Rewards Request - " + playerId.toString());
        tr.setDaemon(true);
        tr.start();
    }

    @NotNull
    private static HttpURLConnection getHttpURLConnection(UUID playerId) throws IOException {
        // Both environments build the URL the same way, with the hyphenated UUID as the minecraft
        // query parameter; connect and read each time out after 10 seconds.
        String urlPart = FMLEnvironment.production ? PROD_URL_BASE : DEMO_URL_BASE;
        URL url = new URL(urlPart + "rewards?minecraft=" + playerId.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.connect();
        return connection;
    }
}

/*
 * Reports a client start to a remote endpoint, then checks whether the player holds the CHAMPION
 * tier, and keeps the answer in a flag read through isChampion. authenticate runs
 * authenticateBlocking on a daemon thread and returns at once. authenticateBlocking posts the
 * start notice first, then fetches the tier list and stores the outcome. Network failures are
 * logged and turned into false rather than thrown.
 */
package selnenor.vault.www.auth;

import com.google.gson.Gson;

import selnenor.vault.VaultMod;
import selnenor.vault.util.SelnenorDevs;
import selnenor.vault.www.patreon.PatreonTier;
import selnenor.vault.www.patreon.RewardResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class AuthenticationManager {

    private static final AuthenticationManager INSTANCE = new AuthenticationManager();

    private static final String CLIENT_START_URL = "https://rewards.modpack.example/pre-release/client_start";
    private static final String PATREON_REWARD_URL = "https://api.modpack.example/users/reward?uuid=";

    private static final Gson GSON = new Gson();

    /**
     * Volatile because it is written on the VH-Auth thread and read from others; it stays false
     * until a fetch finishes.
     */
    private volatile boolean champion;

    private AuthenticationManager() {
    }

    public static AuthenticationManager getInstance() {
        return INSTANCE;
    }

    public boolean isChampion() {
        return champion;
    }

    /**
     * A null id starts no thread.
     */
    public void authenticate(UUID playerId) {
        if (playerId == null) {
            return;
        }

        Thread tr = new Thread(() -> authenticateBlocking(playerId), "VH-Auth");
        tr.setDaemon(true);
        tr.start();
    }

    public boolean authenticateBlocking(UUID playerId) {
        // Developers return true before any request and without writing champion, so isChampion
        // keeps whatever value it already held.
        if(SelnenorDevs.isDeveloper(playerId)) {
            return true;
        }

        if (playerId == null) {
            return false;
        }

        // The post's outcome is only logged, so a failed post does not stop the tier fetch below.
        postClientStart(playerId);

        // Each call overwrites the flag, so a later failed fetch turns an earlier true back to
        // false.
        this.champion = fetchChampionStatus(playerId);
        return this.champion;
    }

    private void postClientStart(UUID uuid) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(CLIENT_START_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Needed before getOutputStream so the body can be written; getResponseCode then
            // completes the exchange.
            connection.setDoOutput(true);

            // The body is a single-field JSON object holding the hyphenated UUID under the key
            // uuid.
            String json = GSON.toJson(Map.of("uuid", uuid.toString()));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            if (code != 200) {
                VaultMod.LOGGER.warn("Client start post responded with {}", code);
            }
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to post client start", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean fetchChampionStatus(UUID uuid) {
        HttpURLConnection connection = null;
        try {
            String urlStr = PATREON_REWARD_URL + uuid;

            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.connect();

            // A non-200 reply counts as not champion, and the body is not read.
            if (connection.getResponseCode() != 200) {
                VaultMod.LOGGER.warn("Fetching Patreon tiers failed with code {}", connection.getResponseCode());
                return false;
            }

            String response;
            try (InputStream in = connection.getInputStream()) {
                response = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            // Gson returns null for an empty body, and the NullPointerException from convertTiers
            // falls into the catch, giving false.
            RewardResponse resp = GSON.fromJson(response, RewardResponse.class);
            List<PatreonTier> tiers = resp.convertTiers();
            VaultMod.LOGGER.info("Fetched {} Patreon tiers for player {}", tiers.size(), uuid);
            return tiers.contains(PatreonTier.CHAMPION);
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to fetch Patreon tiers", e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

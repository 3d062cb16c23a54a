/*
 * Answers whether a player UUID appears in a downloaded list of gold kappa UUIDs, caching one
 * Boolean per UUID under the instance lock. On a miss, isGoldKappa stores false and starts a
 * daemon thread through requestGoldKappa. When the JSON string array has been fetched and
 * searched, the thread's callback replaces that entry with the real result. Until then, and after
 * any failure, callers get false.
 */
package selnenor.vault.www.goldkappa;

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

public class GoldKappaManager {

	private static final GoldKappaManager INSTANCE = new GoldKappaManager();
	
	private static final String DEMO_URL_BASE = "https://lists.example/golden_kappa.json";
	private static final String PROD_URL_BASE = "https://lists.example/golden_kappa.json";

	private static final Gson GSON = new Gson();
	
	private final Map<UUID, Boolean> cache;
	
	private GoldKappaManager() {
		this.cache = new HashMap<>();
	}
	
	public static GoldKappaManager getInstance() {
		return INSTANCE;
	}
	
	public synchronized void clearCache() {
		this.cache.clear();
	}
	
	public synchronized void clearCache(UUID playerId) {
		this.cache.remove(playerId);
	}
	
	public synchronized boolean isGoldKappa(UUID playerId) {
		if (SelnenorDevs.isDeveloper(playerId)) {
			return true;
		}

		Boolean foundCompanion = this.cache.get(playerId);
		if (foundCompanion != null) return foundCompanion;
	
		// Cache a negative result until the request completes, so only one request is made
		this.cache.put(playerId, false);
			
		// The callback locks again because it normally runs on the worker thread, and the HashMap
		// is not thread-safe.
		this.requestGoldKappa(playerId, (isFoundCompanion) -> {
			synchronized (this) {
				this.cache.put(playerId, isFoundCompanion);
			}
		});
		
		return false;
	}
	
	private void requestGoldKappa(UUID playerId, Consumer<Boolean> onLoad) {
		if (SelnenorDevs.isDeveloper(playerId)) {
			onLoad.accept(true);
			return;
		}
		
		// The network work runs on a separate thread, so isGoldKappa returns without waiting on
		// the connect and read timeouts of 10000 ms each.
		Thread tr = new Thread(() -> {
			HttpURLConnection connection = null;
			try {
				String urlPart = FMLEnvironment.production ? PROD_URL_BASE : DEMO_URL_BASE;
				URL url = new URL(urlPart);
				
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/json");
				
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				
				connection.connect();
				
				if (connection.getResponseCode() != 200) {
					VaultMod.LOGGER.error("Fetching Gold Kappa Shield list failed! Response code: " + connection.getResponseCode());
					onLoad.accept(false);
					return;
				}
				
				String response;
				try (InputStream in = connection.getInputStream()) {
					response = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
				
				// The body must be a JSON array of UUID strings. Any entry that UUID.fromString
				// rejects before a match is found throws and lands in the catch, which gives false
				// for this player.
				String[] responseObj = GSON.fromJson(response, String[].class);
				
				boolean isGoldKappa = Arrays.stream(responseObj)
					.anyMatch((uuid) -> UUID.fromString(uuid).equals(playerId));

				onLoad.accept(isGoldKappa);
			} catch (Exception e) {
				VaultMod.LOGGER.error("Fetching Gold Kappa Shield failed!", e);
				onLoad.accept(false);
			} finally {
				if (connection != null) connection.disconnect();
			}
		}, "Gold Kappa Shield - " + playerId);
		// As a daemon thread, it does not hold the JVM open while a request is pending.
		tr.setDaemon(true);
		tr.start();
	}
	
}

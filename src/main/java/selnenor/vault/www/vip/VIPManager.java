/*
 * Answers whether a player UUID is listed as VIP, keeping only positive answers in a list guarded
 * by the instance lock. getIsVIP returns true for a cached UUID. Otherwise it starts a daemon
 * thread through requestVIP and returns false, and the callback adds the UUID if the downloaded
 * VIPResponse contains it. A player not on the list is never cached, so each call for that player
 * starts a new request.
 */
package selnenor.vault.www.vip;

import com.google.gson.Gson;

import selnenor.vault.util.SelnenorDevs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.commons.io.IOUtils;

public class VIPManager {

	private static final VIPManager INSTANCE = new VIPManager();
	
	private static final String DEMO_URL_BASE = "https://lists.example/vip-demo.json";
	private static final String PROD_URL_BASE = "https://lists.example/vip.json";

	private static final Gson GSON = new Gson();
	
	private final List<UUID> cache;
	
	private VIPManager() {
		this.cache = new ArrayList<>();
	}
	
	public static VIPManager getInstance() {
		return INSTANCE;
	}
	
	public synchronized void clearCache() {
		this.cache.clear();
	}
	
	public synchronized void clearCache(UUID playerId) {
		this.cache.remove(playerId);
	}
	
	public synchronized boolean getIsVIP(UUID playerId) {
		if (SelnenorDevs.isDeveloper(playerId)) {
			return true;
		}

		if (this.cache.contains(playerId)) return true;
		
		this.requestVIP(playerId, (isVIP) -> {
			synchronized (this) {
				// The contains check keeps the list free of duplicates. This matters because
				// clearCache(UUID) removes only the first occurrence.
				if (isVIP && !this.cache.contains(playerId)) this.cache.add(playerId);
			}
		});
		
		return false;
	}
	
	private void requestVIP(UUID playerId, Consumer<Boolean> onLoad) {
		if (SelnenorDevs.isDeveloper(playerId)) {
			onLoad.accept(true);
			return;
		}
		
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
				
				// Non-200 responses and any exception below report false without logging and leave
				// the player uncached.
				if (connection.getResponseCode() != 200) {
					onLoad.accept(false);
					return;
				}
				
				String response;
				try (InputStream in = connection.getInputStream()) {
					response = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
				
				VIPResponse responseObj = GSON.fromJson(response, VIPResponse.class);
				
				// convertData turns the parsed strings into UUIDs. A missing list or a malformed
				// string throws into the catch.
				List<UUID> entries = responseObj.convertData();

				boolean isVIP = entries.stream().anyMatch((entry) -> 
						entry.equals(playerId));

				onLoad.accept(isVIP);
			} catch (Exception e) {
				onLoad.accept(false);
			} finally {
				if (connection != null) connection.disconnect();
			}
		}, "VIP Request - " + playerId.toString());
		// As a daemon thread, a pending request does not hold the JVM open.
		tr.setDaemon(true);
		tr.start();
	}
	
}

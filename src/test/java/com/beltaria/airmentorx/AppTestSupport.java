package com.beltaria.airmentorx;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;

import com.beltaria.services.BeltariaService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup for tests that run the app against the cloud service stand-in. */
public class AppTestSupport {

	public static final String PORTAL = "https://www.device-portal.example/iotService/portalA2/html/";

	/** The demo account of the stand-in's data file: email, password, name, status, accessToken. */
	public static JSONObject demoAccount() throws Exception {
		return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/accounts.json")), StandardCharsets.UTF_8)).getJSONObject(0);
	}

	/** The account as ProfileActivity stores it after a sign-in, with the first run done. */
	public static String signIn(Context ctx) throws Exception {
		JSONObject a = demoAccount();
		ctx.getSharedPreferences("Account", Context.MODE_MULTI_PROCESS).edit()
				.putString("email", a.getString("email")).putString("name", a.getString("name"))
				.putString("status", a.getString("status")).putString("accessToken", a.getString("accessToken")).apply();
		ctx.getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", false).apply();
		return a.getString("accessToken");
	}

	/** A device bound as DeviceNewActivity stores it. */
	public static SharedPreferences bindDevice(Context ctx, String mac, Class<?> deviceClass, String name) {
		SharedPreferences sensors = ctx.getSharedPreferences("A2Sensors", Context.MODE_MULTI_PROCESS);
		Set<String> macs = new HashSet<String>(sensors.getStringSet("BleAddresses", new HashSet<String>()));
		macs.add(mac);
		sensors.edit().putStringSet("BleAddresses", macs).apply();
		SharedPreferences device = ctx.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
		device.edit().putString("name", name).putBoolean("bind", true).putString("deviceClass", deviceClass.getCanonicalName())
				.putBoolean("needPushWifiCong2Server", true).apply();
		return device;
	}

	/** Lets BroadcastUtils.resumeScan go ahead: location permission granted, location on. */
	public static void allowScanning(Context ctx) {
		shadowOf((android.app.Application) ctx.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Idles the main looper until done holds, up to 20 s. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	/** Registers (status y) or drops (n) a device of the account on the server, through BeltariaService. */
	public static void saveOnServer(Context ctx, String token, String mac, String status, String type, String name) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		params.put("deviceType", type);
		params.put("name", name);
		final String[] reply = { null };
		BeltariaService.saveDeviceParam(ctx, token, mac, params, (code, body) -> reply[0] = code + " " + body);
		waitFor("device.php", () -> reply[0] != null);
		assertTrue(reply[0], reply[0].startsWith("200") && reply[0].contains("RET_OK"));
	}

	/** The account's devices as query.php lists them, through BeltariaService. */
	public static JSONArray serverDevices(Context ctx, String token, String mac) throws Exception {
		final String[] reply = { null };
		BeltariaService.queryDevice(ctx, token, mac, (code, body) -> reply[0] = code == 200 ? body : "" + code);
		waitFor("query.php", () -> reply[0] != null);
		return new JSONObject(reply[0]).getJSONArray("data");
	}

	/** A plain HTTPS request (a form POST when form is not null) to the stand-in, body as text. */
	public static String https(String url, String form, String accessToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (accessToken != null)
			c.setRequestProperty("accessToken", accessToken);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The app://beltariaX address a portal page links to. */
	public static String bridge(String page) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(app://[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1).replace("&amp;", "&");
	}
}

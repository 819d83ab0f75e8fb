package com.beltaria.airmentorx;

import com.beltaria.services.BeltariaService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brings up the cloud service stand-in (stubs/server/CloudServer.java) in its own process when
 * nothing listens on the loopback port 443 yet, and stops it when the test JVM exits. The key
 * store comes from the build (server.p12 beside the trust store, same password).
 * Use as a {@code @Rule}, or call {@link #ensureStarted()}.
 */
public class CloudServerRule extends ExternalResource {

	/**
	 * Static, so one process serves every test class in the JVM; it is written only inside the
	 * synchronized ensureStarted.
	 */
	private static Process server;

	/**
	 * Every request of the app goes through BeltariaService's one loopj client, and loopj gives all of that
	 * client's requests one shared HttpContext: with two in flight at once, one can read the other's connection
	 * just as it is released and fail with "Connection has been shut down". The tests send them one at a time.
	 */
	private static final ExecutorService ONE_REQUEST_AT_A_TIME = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "cloud requests");
		// A daemon thread, so an idle or queued request thread never keeps the JVM from exiting.
		thread.setDaemon(true);
		return thread;
	});

	@Override
	protected void before() throws Throwable {
		ensureStarted();
	}

	public static synchronized void ensureStarted() throws Exception {
		// Set before the listening check, so the single request thread is installed on every call,
		// also when the server is already up.
		BeltariaService.getServer(RuntimeEnvironment.getApplication()).setThreadPool(ONE_REQUEST_AT_A_TIME);
		if (listening())
			return;
		// javax.net.ssl.trustStore must be set; server.p12 is read from its directory and
		// server.log is written there.
		File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
		File log = new File(dir, "server.log");
		// Runs the server as a single-file source program with this JVM's java. The relative paths
		// need the project root as working directory, and the log is appended to, so earlier runs'
		// output stays.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/CloudServer.java",
				new File(dir, "server.p12").getPath(), System.getProperty("javax.net.ssl.trustStorePassword"), "stubs/server/data")
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log))
				.start();
		// A final copy for the hook, so the hook destroys this process whatever the field holds
		// later.
		final Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				started.destroy();
			}
		});
		// Up to 300 rounds of 100 ms, about 30 s plus any connect timeouts. A server process that
		// exits ends the wait at once.
		for (int i = 0; i < 300 && !listening(); i++) {
			if (!server.isAlive())
				throw new IllegalStateException("cloud server stopped, see " + log.getAbsolutePath());
			Thread.sleep(100);
		}
		if (!listening())
			throw new IllegalStateException("cloud server not listening, see " + log.getAbsolutePath());
	}

	private static boolean listening() {
		// Any failure to connect within 500 ms, refused or timed out, counts as not listening.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

package it.velreza.sproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import proxycheck.ProxyCheck;

// Each test starts the server stand-in (stubs/) on the plugin jar as built and types at its console.
class MainTest {

	static String service;

	@TempDir
	Path dir;
	String api = service;

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed on return, so
	 * nothing listens there afterwards.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void startProxyCheck(@TempDir Path lists) throws Exception {
		Files.writeString(lists.resolve("proxies.txt"), "203.0.113.7\n");
		int port = freePort();
		// The service keeps running on its own threads after main returns.
		ProxyCheck.main(new String[] { "" + port, lists.resolve("proxies.txt").toString() });
		// The URL ends in "ip=" so that the player's address can be appended to it.
		service = "http://127.0.0.1:" + port + "/algo4.php?ip=";
	}

	Process start() throws Exception {
		Files.createDirectories(dir.resolve("plugins"));
		// The jar must already be built; the path is relative to the folder the tests run in,
		// while the server below runs in dir, which is why its own jar path is made absolute.
		Files.copy(Path.of("target/stopproxy-2.2.jar"), dir.resolve("plugins/StopProxy.jar"), StandardCopyOption.REPLACE_EXISTING);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		String server = Path.of("stubs/target/server-stand-in-1.0.jar").toAbsolutePath().toString();
		// Merging stderr into stdout means stack traces show up in the asserted output too.
		return new ProcessBuilder(java, "-Dstopproxy.api=" + api, "-jar", server).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	String run(String... lines) throws Exception {
		Process server = start();
		try (Writer in = new OutputStreamWriter(server.getOutputStream())) {
			// The stream closes at the end of this block, after the last line, so the server sees
			// end of input, disables the plugin and exits, and readAllBytes can then return.
			in.write(String.join("\n", lines) + "\n");
		}
		return new String(server.getInputStream().readAllBytes());
	}

	String config() throws Exception {
		return Files.readString(dir.resolve("plugins/StopProxy/config.yml"));
	}

	@Test
	void enableWritesDefaultConfigAndStopDisablesOnce() throws Exception {
		// No commands are sent, so the output holds only enabling and the shutdown after end of
		// input.
		String out = run();
		assertTrue(out.contains("Status: ENABLED"));
		// The -1 limit keeps a trailing empty piece, so the count is pieces minus one: "x Status:
		// DISABLED" splits into 2 and gives 1.
		assertEquals(1, out.split("Status: DISABLED", -1).length - 1);
		assertTrue(config().contains("protection: true"));
	}

	@Test
	void joinWelcomesAndHidejoinHidesJoinAndQuit() throws Exception {
		// Bob joins before hidejoin is turned on and Alex after it.
		String out = run("connect Bob 127.0.0.1", "sproxy hidejoin on", "connect Alex 127.0.0.1", "disconnect Alex");
		assertTrue(out.contains("This server is protected by"), out);
		assertTrue(out.contains("Bob joined the game"));
		assertFalse(out.contains("Alex joined the game"));
		assertFalse(out.contains("Alex left the game"));
	}

	@Test
	void maintenanceKicksAllButOperators() throws Exception {
		// Admin is an operator before connecting, so the login check sees it.
		String out = run("sproxy maintenance on", "op Admin", "connect Steve 127.0.0.1", "connect Admin 127.0.0.1");
		assertTrue(out.contains("Steve was kicked"), out);
		assertTrue(out.contains("The server is in maintenance, come back later!"));
		assertTrue(out.contains("Admin joined the game"));
	}

	@Test
	void settingCommandsAnswerLogAndSave() throws Exception {
		// Each pair is the subcommand and the config key it writes, such as notify and notify-op.
		String[][] settings = { { "protection", "protection" }, { "maintenance", "maintenance" }, { "notify", "notify-op" },
				{ "autoban", "autoban-mode" }, { "welcomemsg", "welcomemsg" }, { "hidejoin", "hidejoin" } };
		for (String value : new String[] { "on", "off" }) {
			String[] lines = new String[settings.length];
			for (int i = 0; i < settings.length; i++) {
				lines[i] = "sproxy " + settings[i][0] + " " + value;
			}
			// Both runs share dir, so the "off" run starts from the config the "on" run saved.
			run(lines);
			for (String[] setting : settings) {
				// The boolean prints as true or false, as in "notify-op: true".
				assertTrue(config().contains(setting[1] + ": " + value.equals("on")), setting[1]);
			}
		}
		String out = run("sproxy protection off", "sproxy hidejoin on", "sproxy autoban maybe");
		// Each ".." stands for a two-character colour code, such as the section sign and "c", and
		// (?s) lets "." cross line ends.
		assertTrue(out.matches("(?s).*Protection: ..Disabled!.*Protection disabled.*"), out);
		assertTrue(out.contains("Join / left messages set to hidden!"));
		assertTrue(out.contains("/sproxy autoban [ON/OFF] - Enable or Disable autoban"));
	}

	@Test
	void bareHelpAndGetconfigPrint() throws Exception {
		String out = run("sproxy maintenance on", "sproxy", "sproxy help", "sproxy getconfig");
		assertTrue(out.contains("Use /sproxy help for the list of commands!"), out);
		assertTrue(out.contains("/sproxy reload - Reload plugin."));
		assertTrue(out.matches("(?s).*Protection: ..true.*Maintenance: ..true.*Autoban-Mode: ..false.*"));
	}

	@Test
	void reloadReadsHandEdits() throws Exception {
		Process server = start();
		Writer in = new OutputStreamWriter(server.getOutputStream());
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		in.write("sproxy getconfig\n");
		in.flush();
		// Waiting for the last getconfig line means the server is up and the config exists before
		// it is edited.
		while (!out.readLine().contains("Hidejoin")) {
		}
		// Steve connects before the reload and still gets in; Alex connects after it and must be
		// kicked.
		Files.writeString(dir.resolve("plugins/StopProxy/config.yml"), config().replace("maintenance: false", "maintenance: true"));
		in.write("connect Steve 127.0.0.1\nsproxy reload\nconnect Alex 127.0.0.1\n");
		in.close();
		String rest = String.join("\n", out.lines().toList());
		assertTrue(rest.contains("Steve joined the game"), rest);
		assertTrue(rest.contains("Config reloaded!"));
		assertTrue(rest.contains("Alex was kicked"));
	}

	@Test
	void refusesPlayersAndUnknownSubCommands() throws Exception {
		String out = run("connect Steve 127.0.0.1", "as Steve sproxy help", "sproxy bogus", "sproxy bogus x");
		assertTrue(out.matches("(?s).*\\[Steve\\] ..You don't have permission to use this command!.*"), out);
		assertFalse(out.contains("Reload plugin."));
		// Three pieces means two matches, one for each bogus line.
		assertEquals(3, out.split("Invalid command!", -1).length);
	}

	@Test
	void proxyIsKickedAndReported() throws Exception {
		// The default config has autoban off, so the ban list stays empty.
		String out = run("op Admin", "connect Admin 127.0.0.1", "connect Mallory 203.0.113.7", "banlist");
		assertTrue(out.contains("Mallory was kicked"), out);
		assertTrue(out.contains("Proxies and VPNs are not allowed on this server!"));
		// The leading newline matches the line that starts with the name, not the copy sent to
		// Admin.
		assertTrue(out.contains("\nMallory (203.0.113.7) is using a proxy and was kicked."));
		assertTrue(out.matches("(?s).*\\[Admin\\] ..Mallory \\(203.0.113.7\\) is using a proxy.*"));
		assertTrue(out.contains("There are 0 IP ban(s)"));
	}

	@Test
	void autobanBansTheProxyAddress() throws Exception {
		String out = run("sproxy autoban on", "connect Mallory 203.0.113.7", "banlist");
		assertTrue(out.contains("203.0.113.7 (reason: Banned by StopProxy, source: StopProxy)"), out);
	}

	@Test
	void cleanAddressIsLetInAndReported() throws Exception {
		String out = run("op Admin", "connect Admin 127.0.0.1", "connect Eve 198.51.100.20");
		assertTrue(out.contains("Eve joined the game"), out);
		assertTrue(out.contains("\nEve (198.51.100.20) is not using a proxy."));
		assertTrue(out.matches("(?s).*\\[Admin\\] ..Eve \\(198.51.100.20\\) is not using a proxy.*"));
	}

	@Test
	void operatorsAndEveryoneWithProtectionOffAreNotChecked() throws Exception {
		// Admin, an operator, comes from the listed proxy address; Mallory connects only after
		// protection is off.
		String out = run("op Admin", "connect Admin 203.0.113.7", "sproxy protection off", "connect Mallory 203.0.113.7");
		assertTrue(out.contains("Admin joined the game"), out);
		assertTrue(out.contains("Mallory joined the game"));
		assertFalse(out.contains("proxy"));
	}

	@Test
	void serviceDownLetsPlayersIn() throws Exception {
		// The port was just freed, so connections to it are refused.
		api = "http://127.0.0.1:" + freePort() + "/algo4.php?ip=";
		String out = run("connect Mallory 203.0.113.7");
		assertTrue(out.contains("Mallory joined the game"), out);
	}

	@Test
	void silentServiceDoesNotHoldTheServer() throws Exception {
		// The socket stays open without ever being read from, so the request gets no answer; it is
		// closed only after the run.
		try (ServerSocket silent = new ServerSocket(0)) {
			api = "http://127.0.0.1:" + silent.getLocalPort() + "/algo4.php?ip=";
			// This fails if the join waits on the service for more than 30 seconds.
			String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("connect Mallory 203.0.113.7"));
			assertTrue(out.contains("Mallory joined the game"), out);
		}
	}
}

/*
 * Stand-in for the monitoring server the client logs in to. The real server is not rebuilt here: this
 * small program answers only the requests the client itself makes, each answer computed from its
 * settings file and the request, as KEY:VALUE text lines. It listens on 127.0.0.1 only, on one
 * plain HTTP port and one HTTPS port (with a self-signed certificate it makes at start).
 *
 * Run: java stubs/server/StandInServer.java stubs/server/server.properties
 * Prints READY once both ports listen, then "REQUEST <method> <path> <user or ->" per request.
 * Its licence always refuses (expired); no setting makes it valid.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final List<String> STATES = List.of("running", "notRunning", "startingUp", "shuttingDown");
	private static final String[] KEYS = { "http.port", "https.port", "server.version", "server.build",
			"server.minGuiVersion", "server.state", "server.mac", "server.grade", "server.serial", "server.hostname",
			"server.address", "security.fips", "license.trial", "license.overLimit", "license.expiredEventDelay",
			"email.smtpServer1", "backup.passwordSet", "backup.names", "support.passwordSet" };

	/** A user of the server, from a `user.<id>` line of the settings. */
	static class User {
		final int id;
		String name;
		String password;
		final boolean admin;
		final String email;
		final boolean deviceAccess;
		final List<String> permissions;

		User(int id, String line) {
			String[] f = line.split("\\s*,\\s*", -1);
			if (f.length != 6) {
				throw new IllegalArgumentException("user." + id + " needs 6 fields: " + line);
			}
			this.id = id;
			name = f[0].trim();
			password = f[1];
			admin = Boolean.parseBoolean(f[2]);
			email = f[3];
			deviceAccess = Boolean.parseBoolean(f[4]);
			permissions = split(f[5].trim(), ";");
		}
	}

	private final Properties settings;
	private final Map<Integer, User> users = new TreeMap<>();
	private final Map<String, Queue<String>> eventSessions = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	StandInServer(Properties settings) {
		this.settings = settings;
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("user.")) {
				int id = Integer.parseInt(key.substring(5));
				users.put(id, new User(id, settings.getProperty(key)));
			}
		}
		for (String key : KEYS) {
			if (settings.getProperty(key) == null) {
				throw new IllegalArgumentException("missing setting " + key);
			}
		}
		if (!STATES.contains(get("server.state"))) {
			throw new IllegalArgumentException("server.state must be one of " + STATES);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/server/server.properties"))) {
			settings.load(in);
		}
		StandInServer server = new StandInServer(settings);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ExecutorService pool = Executors.newCachedThreadPool();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(server.get("http.port"))), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(server.get("https.port"))), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(server.makeSslContext()));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", server::handle);
			s.setExecutor(pool);
			s.start();
		}
		System.out.println("READY");
		System.out.flush();
	}

	private String get(String key) {
		return settings.getProperty(key).trim();
	}

	private boolean flag(String key) {
		return Boolean.parseBoolean(get(key));
	}

	/** Makes a self-signed certificate with the JDK's keytool in a temp keystore and loads it. */
	private SSLContext makeSslContext() throws Exception {
		Path dir = Files.createTempDirectory("standin");
		Path store = dir.resolve("server.p12");
		char[] pass = UUID.randomUUID().toString().toCharArray();
		try {
			Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=" + get("server.hostname"), "-validity", "30",
					"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(pass))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed making the certificate");
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(store.toFile(), pass), pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} finally {
			Files.deleteIfExists(store);
			Files.deleteIfExists(dir);
		}
	}

	/** The user whose Basic credentials the request carries, or null. */
	private User authenticate(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			synchronized (users) {
				for (User u : users.values()) {
					if (u.name.equals(pair.substring(0, colon)) && u.password.equals(pair.substring(colon + 1))) {
						return u;
					}
				}
			}
		} catch (RuntimeException e) {
			// not Base64, or no colon: no user
		}
		return null;
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			User user = authenticate(ex);
			System.out.println("REQUEST " + method + " " + path + " " + (user == null ? "-" : user.name));
			System.out.flush();
			if (user == null && !path.equals("/") && !path.equals("/bcinfo.txt") && !path.equals("/startup.html")) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"server\"");
				send(ex, 401, "ERROR:unauthorized\n");
				return;
			}
			answer(ex, method + " " + path, user, body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void answer(HttpExchange ex, String request, User user, String body) throws Exception {
		StringBuilder out = new StringBuilder();
		switch (request) {
		case "GET /":
			reply(ex, 200, "text/html", "<html><head><title>Server</title></head><body>\n<h1>The server</h1>\n<p>Version "
					+ get("server.version") + " (build " + get("server.build") + ") at "
					+ get("server.hostname") + "</p>\n</body></html>\n");
			return;
		case "GET /startup.html":
			String state = get("server.state");
			reply(ex, 200, "text/html", "<html><head><title>Server</title></head><body>\n"
					+ (state.equals("running") ? "" : "<!-- NBC msg:nbc." + state + "{0}-->\n")
					+ "<p>Server state: " + state + "</p>\n</body></html>\n");
			return;
		case "GET /bcinfo.txt":
			line(out, "SERVER_VERSION", get("server.version"));
			line(out, "SERVER_BUILD", get("server.build"));
			line(out, "MIN_GUI_VERSION", get("server.minGuiVersion"));
			break;
		case "GET /login":
			if (!user.deviceAccess) {
				send(ex, 403, "MEMO:login.device.access.error\n");
				return;
			}
			line(out, "ID", user.id);
			line(out, "USERNAME", user.name);
			line(out, "ADMIN", user.admin);
			line(out, "EMAIL", user.email);
			line(out, "MAC", get("server.mac"));
			line(out, "GRADE", get("server.grade"));
			break;
		case "GET /about":
			line(out, "VERSION", get("server.version"));
			line(out, "BUILD", get("server.build"));
			line(out, "MAC", get("server.mac"));
			line(out, "MODEL", get("server.grade"));
			line(out, "SERIAL", get("server.serial"));
			line(out, "HOSTNAME", get("server.hostname"));
			line(out, "ADDRESS", get("server.address"));
			break;
		case "GET /users":
			synchronized (users) {
				for (User u : users.values()) {
					line(out, "USER", u.id + "," + u.name + "," + u.admin + "," + u.email);
				}
			}
			break;
		case "POST /users/save":
			int status = saveUser(fields(body));
			send(ex, status, status == 200 ? "OK:true\n" : "ERROR:" + status + "\n");
			return;
		case "GET /permissions":
			for (String p : user.permissions) {
				line(out, "PERMISSION", p);
			}
			break;
		case "GET /license":
			line(out, "TRIAL", flag("license.trial"));
			line(out, "EXPIRED", true);
			line(out, "OVERLIMIT", flag("license.overLimit"));
			break;
		case "GET /email":
			line(out, "SMTP_SERVER1", get("email.smtpServer1"));
			break;
		case "GET /backup":
			line(out, "PASSWORD_SET", flag("backup.passwordSet"));
			for (String name : split(get("backup.names"), ",")) {
				line(out, "BACKUP", name);
			}
			break;
		case "GET /support":
			line(out, "PASSWORD_SET", flag("support.passwordSet"));
			break;
		case "GET /securitypolicy":
			line(out, "FIPS", flag("security.fips"));
			break;
		case "POST /events/open":
			String id = UUID.randomUUID().toString();
			eventSessions.put(id, new ConcurrentLinkedQueue<>());
			long delay = Long.parseLong(get("license.expiredEventDelay"));
			if (delay >= 0) {
				timer.schedule(() -> eventSessions.computeIfPresent(id, (k, q) -> {
					q.add("licenseExpired");
					return q;
				}), delay, TimeUnit.SECONDS);
			}
			line(out, "SESSION", id);
			break;
		case "GET /events":
			Queue<String> queue = eventSessions.get(sessionOf(ex));
			if (queue == null) {
				send(ex, 404, "ERROR:no such event session\n");
				return;
			}
			for (String event; (event = queue.poll()) != null;) {
				line(out, "EVENT", event);
			}
			break;
		case "POST /events/close":
			if (eventSessions.remove(sessionOf(ex)) == null) {
				send(ex, 404, "ERROR:no such event session\n");
				return;
			}
			line(out, "OK", true);
			break;
		case "POST /logout":
			line(out, "OK", true);
			break;
		default:
			send(ex, 404, "ERROR:no such request: " + request + "\n");
			return;
		}
		send(ex, 200, out.toString());
	}

	/** Renames a user and sets its password (kept when the body has no PASSWORD line); gives the status. */
	private int saveUser(Map<String, String> f) {
		String id = f.getOrDefault("ID", "");
		String name = f.getOrDefault("USERNAME", "");
		if (!id.matches("\\d{1,9}") || name.isEmpty() || name.contains(",")) {
			return 400;
		}
		synchronized (users) {
			User target = users.get(Integer.parseInt(id));
			if (target == null) {
				return 404;
			}
			for (User u : users.values()) {
				if (u != target && u.name.equals(name)) {
					return 409;
				}
			}
			target.name = name;
			if (f.containsKey("PASSWORD")) {
				target.password = f.get("PASSWORD");
			}
		}
		return 200;
	}

	private static String sessionOf(HttpExchange ex) {
		String query = ex.getRequestURI().getQuery();
		if (query != null) {
			for (String part : query.split("&")) {
				if (part.startsWith("session=")) {
					return part.substring(8);
				}
			}
		}
		return "";
	}

	/** Reads KEY:VALUE lines, split at the first colon and trimmed. */
	private static Map<String, String> fields(String body) {
		Map<String, String> map = new HashMap<>();
		for (String l : body.split("\r?\n")) {
			int colon = l.indexOf(':');
			if (colon > 0) {
				map.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
			}
		}
		return map;
	}

	private static void line(StringBuilder out, String key, Object value) {
		out.append(key).append(':').append(value).append('\n');
	}

	/** The non-blank items of a list, trimmed. */
	private static List<String> split(String list, String separator) {
		List<String> items = new ArrayList<>();
		for (String item : list.split(separator)) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static void send(HttpExchange ex, int status, String text) throws Exception {
		reply(ex, status, "text/plain", text);
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}

/*
 * Stand-in for the two web services that the HS602 stream settings call, which cannot be had here:
 * Twitch's API (api.twitch.tv: the ingest list and a channel's stream key by access token) and
 * Ustream's API (api.ustream.tv: an account's channels; rgw.ustream.tv: a channel's RTMP server and
 * token by login). Plain HTTP on 127.0.0.1 port 80 and TLS on 127.0.0.1 port 443, routed on the
 * Host header, one request per connection. Every answer comes from the data file given as the
 * first argument (see services.txt). TLS uses the default key store: javax.net.ssl.keyStore.
 * Prints "ready" once both ports listen.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLServerSocketFactory;

public class WebServices {
	private final List<String[]> ingests = new ArrayList<>();                 // name, url_template
	private final Map<String, String> streamKeys = new LinkedHashMap<>();      // access token -> key
	private final Map<String, String> passwordHashes = new LinkedHashMap<>(); // account -> SHA-1
	private final Map<String, List<String[]>> channels = new LinkedHashMap<>(); // account -> name, url, token

	public static void main(String[] args) throws Exception {
		WebServices services = new WebServices();
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("ingest")) services.ingests.add(new String[] { line.trim().split("\\s+", 3)[2], f[1] });
			else if (f[0].equals("token")) services.streamKeys.put(f[1], f[2]);
			else if (f[0].equals("account")) services.passwordHashes.put(f[1], f[2].toLowerCase());
			else if (f[0].equals("channel")) services.channels.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] { f[2], f[3], f[4] });
		}
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		services.serve(new ServerSocket(80, 50, loopback));
		services.serve(SSLServerSocketFactory.getDefault().createServerSocket(443, 50, loopback));
		System.out.println("ready");
	}

	private void serve(ServerSocket server) {
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void answer(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
			String target = request[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
			String[] reply = route(request[0], host, path, query, headers.get("authorization"));
			byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
			byte[] head = ("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "; charset=utf-8\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
			OutputStream out = s.getOutputStream();
			out.write(head);
			out.flush();
			for (int i = 0; i < body.length; i += 64) { // the body in pieces, as a server that streams its output
				out.write(body, i, Math.min(64, body.length - i));
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Returns status, content type and body. */
	private String[] route(String method, String host, String path, String query, String authorization) throws Exception {
		if (!method.equals("GET")) return new String[] { "405 Method Not Allowed", "text/plain", "" };
		if (host.equals("api.twitch.tv") && path.equals("/kraken/ingests")) {
			StringBuilder json = new StringBuilder("{\"ingests\":[");
			for (String[] ingest : ingests) {
				if (json.charAt(json.length() - 1) == '}') json.append(',');
				json.append("{\"name\":").append(quote(ingest[0])).append(",\"url_template\":").append(quote(ingest[1])).append('}');
			}
			return json("200 OK", json.append("]}").toString());
		}
		if (host.equals("api.twitch.tv") && path.equals("/kraken/channel")) {
			String token = authorization != null && authorization.startsWith("OAuth ") ? authorization.substring(6) : "";
			String key = streamKeys.get(token);
			if (key == null) return json("401 Unauthorized", "{\"error\":\"Unauthorized\",\"status\":401}");
			return json("200 OK", "{\"stream_key\":" + quote(key) + "}");
		}
		Matcher list = Pattern.compile("/xml/user/([^/]+)/listAllChannels").matcher(path);
		if (host.equals("api.ustream.tv") && list.matches()) {
			// The key (the query's "key") is checked against the account's password hash.
			String account = decode(list.group(1)), key = "";
			for (String pair : query.split("&")) if (pair.startsWith("key=")) key = decode(pair.substring(4));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><results>");
			if (sha1(key).equals(passwordHashes.get(account))) {
				for (String[] channel : channels.getOrDefault(account, new ArrayList<>())) {
					xml.append("<array><urlTitleName>").append(channel[0].replace("&", "&amp;").replace("<", "&lt;")).append("</urlTitleName></array>");
				}
			}
			return new String[] { "200 OK", "text/xml", xml.append("</results></xml>").toString() };
		}
		String login = "/json.php/Ustream.getStreamingServerByLogin/";
		if (host.equals("rgw.ustream.tv") && path.startsWith(login)) {
			String params = decode(path.substring(login.length()));
			String account = field(params, "userName");
			if (field(params, "sha1Password").toLowerCase().equals(passwordHashes.get(account))) {
				for (String[] channel : channels.getOrDefault(account, new ArrayList<>())) {
					if (channel[0].equals(field(params, "channelUrl"))) {
						return json("200 OK", "{\"serverRtmpUrl\":" + quote(channel[1]) + ",\"channelToken\":" + quote(channel[2]) + "}");
					}
				}
				return json("200 OK", "{\"error\":\"no such channel\"}");
			}
			return json("200 OK", "{\"error\":\"login failed\"}");
		}
		return new String[] { "404 Not Found", "text/plain", "" };
	}

	private static String[] json(String status, String body) {
		return new String[] { status, "application/json", body };
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
	}

	private static String decode(String s) throws Exception {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}

	private static String sha1(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1))) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}

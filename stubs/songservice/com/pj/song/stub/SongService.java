// A replacement of the app's web service and file server for runs and tests, not the real service.
// Web service: /WebService.asmx/<Method> on 127.0.0.1:8081; files: 127.0.0.1:8080 (stubs/songservice/files
// and the uploads). The app's host names reach it through stubs/songservice/hosts (-Djdk.net.hosts.file).
// The catalogue is seeded from stubs/songservice/data.json; members, messages, confirmations, song requests,
// uploads, orders and recharges live in memory until stop().
package com.pj.song.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SongService {
	static final Path DIR = Path.of("stubs/songservice");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Set<String> METHODS = Set.of("Login", "IsExistMemberId", "CreateMember", "EditMember", "UploadPic",
			"UploadSong", "GetBanner", "GetRecommendSongListNew", "GetSongList", "SearchSongNew_1", "GetSong",
			"SubmitSerarchResult", "IssueMessage", "GetMessageList", "GetNoticeList", "GetUpdateAlertList",
			"ConfirmMessage", "GetReChargeList", "GetReChargeItemList", "CreateOrder");
	private static SongService running;

	private final List<ServerSocket> sockets = new ArrayList<>();
	private final List<Thread> acceptors = new ArrayList<>();
	private final List<Map<String, Object>> songs, banners, notices, alerts, items;
	private final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final List<Map<String, Object>> messages = new ArrayList<>(), requests = new ArrayList<>(),
			uploads = new ArrayList<>(), orders = new ArrayList<>(), recharges = new ArrayList<>();
	/** "type:member:id" of what a member has confirmed (0 notices, 1 board messages, 2 alerts). */
	private final Set<String> confirmed = new HashSet<>();
	/** Uploaded files by their path on the file server. */
	private final Map<String, byte[]> stored = new HashMap<>();
	private int nextId = 1000;
	private String heldPath;
	private int heldAt;

	@SuppressWarnings("unchecked")
	private SongService() throws IOException {
		Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(DIR.resolve("data.json")));
		songs = (List<Map<String, Object>>) data.get("Songs");
		banners = (List<Map<String, Object>>) data.get("BannerList");
		notices = (List<Map<String, Object>>) data.get("NoticeList");
		alerts = (List<Map<String, Object>>) data.get("UpdateAlertList");
		items = (List<Map<String, Object>>) data.get("ReChargeItemList");
	}

	/** Starts the service on 8081 and 8080 of the address in hosts (127.0.0.1), or returns the one already running. */
	public static synchronized SongService start() throws IOException {
		if (running == null) {
			SongService s = new SongService();
			try {
				s.listen(8081, true);
				s.listen(8080, false);
			} catch (IOException e) {
				s.close();
				throw e;
			}
			running = s;
		}
		return running;
	}

	/** Stops the running service; its stored state is gone, the next start() begins from data.json. */
	public static synchronized void stop() {
		if (running != null)
			running.close();
		running = null;
	}

	private void close() {
		releaseFile();
		for (ServerSocket ss : sockets)
			try {
				ss.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// a closed socket still listens until the accept blocked on it returns: wait, so start() can bind again
		for (Thread t : acceptors)
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}

	// ---- for tests: stored state, and the billing side that the app cannot reach ----

	public synchronized Map<String, Object> member(String memberId) {
		Map<String, Object> m = members.get(memberId);
		return m == null ? null : memberJson(m);
	}

	public synchronized List<Map<String, Object>> boardMessages() { return new ArrayList<>(messages); }

	public synchronized List<Map<String, Object>> songRequests() { return new ArrayList<>(requests); }

	public synchronized List<Map<String, Object>> uploads() { return new ArrayList<>(uploads); }

	public synchronized List<Map<String, Object>> orders() { return new ArrayList<>(orders); }

	/** Adds a song to the catalogue as the service's own staff would: the fields of a data.json Songs entry. */
	public synchronized void addSong(Map<String, Object> song) { songs.add(new LinkedHashMap<>(song)); }

	/**
	 * Records a paid recharge of the given days (the payment a billing service would confirm): the member's
	 * first unpaid order for an item of those days becomes paid, DueDate moves on by the days (from today
	 * if it has passed), and a ReChargeList row is written. Only tests call this; no request can.
	 */
	public synchronized Map<String, Object> recordPaidRecharge(String memberId, int days) {
		Map<String, Object> m = members.get(memberId);
		if (m == null)
			throw new IllegalArgumentException("no member " + memberId);
		Map<String, Object> item = items.stream().filter(i -> num(i.get("Days"), 0) == days).findFirst()
				.orElse(Map.of("KeyId", "", "Name", days + " days", "Payment", ""));
		Object payType = "1";
		for (Map<String, Object> o : orders)
			if (o.get("MemberId").equals(memberId) && o.get("ItemId").equals(item.get("KeyId")) && "0".equals(o.get("IsPaid"))) {
				o.put("IsPaid", "1");
				payType = o.get("PayType");
				break;
			}
		LocalDateTime now = LocalDateTime.now(), old = LocalDateTime.parse((String) m.get("DueDate"), TIME);
		String due = (old.isAfter(now) ? old : now).plusDays(days).format(TIME);
		Map<String, Object> r = row("KeyId", id(), "MemberId", memberId, "Payment", item.get("Payment"), "PayType",
				String.valueOf(payType), "PayName", item.get("Name"), "OldDuedate", m.get("DueDate"), "NewDuedate", due,
				"PayDate", now.format(TIME));
		recharges.add(r);
		m.put("DueDate", due);
		return r;
	}

	/**
	 * A slow network for one file (path as under files/): until releaseFile(), a response of it that starts
	 * before byte `at` sends the bytes up to `at` and then waits. Only tests call this.
	 */
	public synchronized void holdFile(String path, int at) {
		heldPath = path;
		heldAt = at;
	}

	public synchronized void releaseFile() {
		heldPath = null;
		notifyAll();
	}

	// ---- the two servers: raw request line, headers, Content-Length body; one request a connection ----

	/** The address that stubs/songservice/hosts points the app's host names at. */
	private static String address() throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("hosts")))
			if (!line.isBlank() && !line.startsWith("#"))
				return line.trim().split("\\s+")[0];
		return "127.0.0.1";
	}

	private void listen(int port, boolean service) throws IOException {
		ServerSocket ss = new ServerSocket();
		sockets.add(ss);
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(address()), port));
		Thread t = new Thread(() -> {
			while (!ss.isClosed())
				try {
					Socket c = ss.accept();
					Thread h = new Thread(() -> serve(c, service));
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					// closed by stop()
				}
		}, "songservice-" + port);
		t.setDaemon(true);
		t.start();
		acceptors.add(t);
	}

	private void serve(Socket c, boolean service) {
		try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
			String line = new String(readLine(in), UTF_8);
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = new String(readLine(in), ISO_8859_1)).isEmpty();) {
				int k = h.indexOf(':');
				if (k > 0)
					headers.put(h.substring(0, k).trim().toLowerCase(), h.substring(k + 1).trim());
			}
			// Only Content-Length sizes the body. A chunked request body, which an HTTP/1.1 server
			// is required to handle, is not read, and with no Content-Length the body is empty.
			String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
			// target = text between the first space and the last " HTTP/": the app sends raw JSON and spaces
			int sp = line.indexOf(' '), end = line.lastIndexOf(" HTTP/");
			if (sp < 0)
				return;
			String method = line.substring(0, sp), target = line.substring(sp + 1, end > sp ? end : line.length());
			if (service)
				answerService(out, target, body);
			else
				answerFile(out, method, target, headers.get("range"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				b.write(c);
		}
		return b.toByteArray();
	}

	private static void send(OutputStream out, String status, String headers, byte[] body, boolean head) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		if (!head)
			out.write(body);
		out.flush();
	}

	// ---- file server: Content-Length, one Range -> 206, never gzip ----

	private void answerFile(OutputStream out, String method, String target, String range) throws IOException {
		int q = target.indexOf('?');
		String path = decode(q < 0 ? target : target.substring(0, q), false).replaceAll("/+", "/").replaceFirst("^/", "");
		byte[] data = file(path, q < 0 ? "" : target.substring(q + 1));
		boolean head = method.equals("HEAD");
		if (data == null) {
			send(out, "404 Not Found", "", new byte[0], head);
			return;
		}
		String type = "Content-Type: " + type(path) + "\r\nAccept-Ranges: bytes\r\n";
		if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
			sendFile(out, "200 OK", type, data, head, path, 0);
			return;
		}
		String[] r = range.substring(6).split("-", -1);
		int len = data.length, from = r[0].isEmpty() ? Math.max(0, len - Integer.parseInt(r[1].trim())) : Integer.parseInt(r[0].trim());
		int to = r[0].isEmpty() || r[1].isBlank() ? len - 1 : Math.min(len - 1, Integer.parseInt(r[1].trim()));
		if (from >= len || from > to)
			send(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + len + "\r\n", new byte[0], head);
		else
			sendFile(out, "206 Partial Content", type + "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n",
					Arrays.copyOfRange(data, from, to + 1), head, path, from);
	}

	/** send, but a held file (holdFile) starting at `from` stops at the held byte until releaseFile(). */
	private void sendFile(OutputStream out, String status, String headers, byte[] body, boolean head, String path, int from)
			throws IOException {
		int cut;
		synchronized (this) {
			cut = path.equals(heldPath) && from < heldAt ? Math.min(body.length, heldAt - from) : body.length;
		}
		if (head || cut == body.length) {
			send(out, status, headers, body, head);
			return;
		}
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		out.write(body, 0, cut);
		out.flush();
		synchronized (this) {
			while (path.equals(heldPath))
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
		}
		out.write(body, cut, body.length - cut);
		out.flush();
	}

	private synchronized byte[] file(String path, String query) throws IOException {
		if (path.equals("share/share.aspx")) {
			Map<String, String> p = params(query);
			for (Map<String, Object> u : uploads)
				if (u.get("KeyId").equals(p.get("songId")))
					return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + u.get("KeyId")
							+ "</title></head><body><audio controls src=\"/" + u.get("FilePath") + "\"></audio></body></html>")
							.getBytes(UTF_8);
			return null;
		}
		if (stored.containsKey(path))
			return stored.get(path);
		Path root = DIR.resolve("files").toAbsolutePath().normalize(), f = root.resolve(path).normalize();
		return f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
	}

	private static String type(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		return switch (ext) {
		case "mp3" -> "audio/mpeg";
		case "3gp" -> "audio/3gpp";
		case "png" -> "image/png";
		case "jpg" -> "image/jpeg";
		case "aspx", "html" -> "text/html; charset=utf-8";
		default -> "application/octet-stream";
		};
	}

	// ---- web service: parameters, key, envelope ----

	private void answerService(OutputStream out, String target, String body) throws IOException {
		int q = target.indexOf('?');
		String path = decode(q < 0 ? target : target.substring(0, q), false);
		String name = path.startsWith("/WebService.asmx/") ? path.substring(17) : "";
		Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
		p.putAll(params(body));
		Map<String, Object> reply = call(name, p);
		if (reply == null) {
			send(out, "404 Not Found", "", new byte[0], false);
			return;
		}
		System.out.println("songservice: " + name + " -> Status " + reply.get("Status") + " " + reply.get("ErrMsg"));
		// An ASP.NET web service writes '<', '>' and '&' inside the string element as XML
		// entities. Json.write never puts them in the text, so no entity escaping is done here.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">"
				+ Json.write(reply) + "</string>";
		send(out, "200 OK", "Content-Type: text/xml; charset=utf-8\r\n", xml.getBytes(UTF_8), false);
	}

	/**
	 * Query or form parameters, names in any case. jsonStr runs up to the last "&key=" and is percent-decoded
	 * once with '+' kept: that is the text the app hashed. Other values are form-decoded.
	 */
	static Map<String, String> params(String s) {
		Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		int j = s.indexOf("jsonStr="), k = s.lastIndexOf("&key=");
		if (j >= 0) {
			int e = k > j ? k : s.length();
			p.put("jsonStr", decode(s.substring(j + 8, e), false));
			s = s.substring(0, j) + s.substring(e);
		}
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0)
				p.put(kv.substring(0, e), decode(kv.substring(e + 1), true));
		}
		return p;
	}

	/** Percent-decodes UTF-8; with form, '+' is a space. */
	static String decode(String s, boolean form) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && form) {
				b.write(' ');
			} else {
				int cp = s.codePointAt(i);
				b.writeBytes(new String(Character.toChars(cp)).getBytes(UTF_8));
				i += Character.charCount(cp) - 1;
			}
		}
		return b.toString(UTF_8);
	}

	/** The app's key: md5(text + "MusicApp" + yyyy-MM-dd) as HttpParamsUtils forms it, today's or yesterday's. */
	static boolean keyOk(String text, String key) {
		for (int back = 0; back < 2; back++) {
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 86400000L));
			if (md5(text + "MusicApp" + day).replaceFirst("^0+", "").equalsIgnoreCase(key.replaceFirst("^0+", "")))
				return true;
		}
		return false;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized Map<String, Object> call(String name, Map<String, String> p) {
		Map<String, Object> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		in.putAll(p);
		if (p.containsKey("jsonStr"))
			try {
				in.putAll((Map<String, Object>) Json.parse(p.get("jsonStr")));
			} catch (RuntimeException e) {
				return fail("bad jsonStr");
			}
		if (!METHODS.contains(name))
			return null;
		if (!Set.of("GetBanner", "UploadPic", "UploadSong").contains(name)
				&& !keyOk(p.containsKey("jsonStr") ? p.get("jsonStr") : p.getOrDefault("MemberId", ""), p.getOrDefault("key", "")))
			return fail("wrong key");
		String member = str(in, "MemberId");
		Map<String, Object> r = row("Status", 1, "ErrMsg", "");
		switch (name) {
		case "Login": {
			Map<String, Object> m = members.get(str(in, "UserName"));
			if (m == null || !str(in, "PassWord").equalsIgnoreCase(passwords.get(m.get("MemberId"))))
				return fail("Wrong user name or password");
			r.put("Member", memberJson(m));
			r.put("SongTotal", String.valueOf(songs.size()));
			r.put("PfAccTotal", String.valueOf(songs.stream().filter(s -> !str(s, "DownloadUrl").isEmpty()).count()));
			return r;
		}
		case "IsExistMemberId":
			r.put("IsExist", members.containsKey(member) ? 1 : 0);
			return r;
		case "CreateMember": {
			String id = dec(in, "MemberId"), now = LocalDateTime.now().format(TIME);
			if (id.isEmpty() || members.containsKey(id))
				return fail(id.isEmpty() ? "No mobile number" : "This mobile number is already registered");
			String key = id();
			members.put(id, row("KeyId", key, "MemberId", id, "MemberName", dec(in, "MemberName"), "Birthday", "",
					"Email", dec(in, "Email"), "IsValid", "1", "DeviceId", dec(in, "DeviceId"), "DueDate", now, "City", "",
					"InvitationCode", "", "SelfInvitationCode", "M" + key, "WorkPlace", dec(in, "WorkPlace"),
					"CreateTime", now, "ImageUrl", ""));
			passwords.put(id, str(in, "Password"));
			return r;
		}
		case "EditMember": {
			Map<String, Object> m = members.get(dec(in, "MemberId"));
			if (m == null)
				return fail("No such member");
			for (String k : new String[] { "MemberName", "WorkPlace", "Email" })
				m.put(k, dec(in, k));
			if (!str(in, "PassWord").isEmpty())
				passwords.put((String) m.get("MemberId"), str(in, "PassWord"));
			return r;
		}
		case "UploadPic": {
			Map<String, Object> m = members.get(member);
			if (m == null || !str(in, "Password").equalsIgnoreCase(passwords.get(member)))
				return fail("Wrong member or password");
			byte[] img = Base64.getMimeDecoder().decode(str(in, "imgStr"));
			String path = "upload/head/" + member + "_" + id() + (img.length > 0 && img[0] == (byte) 0x89 ? ".png" : ".jpg");
			stored.put(path, img);
			m.put("ImageUrl", path);
			return r;
		}
		case "UploadSong": {
			if (!members.containsKey(member) || !str(in, "Password").equalsIgnoreCase(passwords.get(member)))
				return fail("Wrong member or password");
			String key = id(), path = "share/" + key + ".3gp";
			stored.put(path, Base64.getMimeDecoder().decode(str(in, "songStr")));
			uploads.add(row("KeyId", key, "MemberId", member, "SongId", str(in, "songId"), "FileType", str(in, "fileType"),
					"FilePath", path, "CreateTime", LocalDateTime.now().format(TIME)));
			r.put("KeyId", key);
			return r;
		}
		case "GetBanner":
			r.put("BannerList", banners);
			return r;
		case "GetRecommendSongListNew":
		case "GetSongList":
		case "SearchSongNew_1": {
			String where = dec(in, "Where").toLowerCase();
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> s : songs)
				if (str(s, "ParentSongId").isEmpty() && (!name.equals("GetRecommendSongListNew") || "1".equals(s.get("IsRecommend")))
						&& Arrays.stream(new String[] { "ChineseSongName", "EnglishSongName", "SearchSongName", "TeachingMaterialName" })
								.anyMatch(k -> str(s, k).toLowerCase().contains(where)))
					found.add(s);
			int size = Math.max(1, num(in.get("PageSize"), 20)), from = (Math.max(1, num(in.get("Page"), 1)) - 1) * size;
			List<Object> page = new ArrayList<>();
			for (Map<String, Object> s : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())))
				page.add(songItem(s));
			if (name.equals("SearchSongNew_1") && found.isEmpty())
				r.put("Status", 0);
			if (!name.equals("GetSongList"))
				r.put("SongNewExtList", page);
			if (!name.equals("GetRecommendSongListNew"))
				r.put("SongExtList", page);
			return r;
		}
		case "GetSong":
			for (Map<String, Object> s : songs)
				if (s.get("KeyId").equals(str(in, "SongId"))) {
					r.putAll(songItem(s));
					return r;
				}
			return fail("No such song");
		case "SubmitSerarchResult":
			requests.add(row("KeyId", id(), "MemberId", member, "SearchKey", dec(in, "SearchKey"), "ChineseSongName",
					dec(in, "ChineseSongName"), "CreateTime", LocalDateTime.now().format(TIME)));
			return r;
		case "IssueMessage":
			messages.add(row("KeyId", id(), "Sender", str(in, "Sender"), "Content", dec(in, "Content"), "SubmitTime",
					LocalDateTime.now().format(TIME), "Status", 0, "Receiver", "0", "Type", 0));
			return r;
		case "GetMessageList": {
			List<Map<String, Object>> mine = new ArrayList<>();
			for (Map<String, Object> m : messages)
				if (member.equals(m.get("Sender")) || member.equals(m.get("Receiver")))
					mine.add(m);
			return inbox(r, 1, member, mine, "MessageList", in);
		}
		case "GetNoticeList":
			return inbox(r, 0, member, notices, "NoticeList", in);
		case "GetUpdateAlertList": {
			List<Map<String, Object>> mine = new ArrayList<>();
			for (Map<String, Object> a : alerts)
				if (str(a, "MemberId").isEmpty() || member.equals(a.get("MemberId"))) {
					Map<String, Object> a2 = new LinkedHashMap<>(a);
					a2.put("MemberId", member);
					mine.add(a2);
				}
			return inbox(r, 2, member, mine, "UpdateAlertList", in);
		}
		case "ConfirmMessage":
			for (String id : str(in, "MessageId").split(","))
				if (!id.isBlank())
					confirmed.add(num(in.get("MessageType"), -1) + ":" + member + ":" + id.trim());
			return r;
		case "GetReChargeList": {
			List<Map<String, Object>> mine = new ArrayList<>();
			for (Map<String, Object> c : recharges)
				if (member.equals(c.get("MemberId")))
					mine.add(c);
			r.put("ReChargeList", mine);
			return r;
		}
		case "GetReChargeItemList":
			r.put("ReChargeItemList", items);
			return r;
		case "CreateOrder":
			for (Map<String, Object> i : items)
				if (i.get("KeyId").equals(str(in, "ItemId")) && members.containsKey(member)) {
					String key = id();
					orders.add(row("KeyId", key, "MemberId", member, "ItemId", i.get("KeyId"), "Payment", i.get("Payment"),
							"PayType", str(in, "PayType"), "IsPaid", "0", "CreateTime", LocalDateTime.now().format(TIME)));
					r.put("ErrMsg", "Order " + key + " created, waiting for payment");
					r.put("KeyId", key);
					r.put("IsPaid", "0");
					return r;
				}
			return fail("No such member or item");
		default:
			throw new IllegalStateException(name);
		}
	}

	// ---- building replies ----

	/** The first PageSize items the member has not confirmed (confirming follows each page), RecordCout all. */
	private Map<String, Object> inbox(Map<String, Object> r, int type, String member, List<Map<String, Object>> all,
			String key, Map<String, Object> in) {
		List<Map<String, Object>> open = new ArrayList<>();
		for (Map<String, Object> m : all)
			if (!confirmed.contains(type + ":" + member + ":" + m.get("KeyId")))
				open.add(m);
		r.put("RecordCout", open.size());
		r.put(key, open.subList(0, Math.min(open.size(), Math.max(1, num(in.get("PageSize"), 20)))));
		return r;
	}

	/** Song, OpernList (pages in order) and TranspositionList (the songs whose ParentSongId is this one). */
	@SuppressWarnings("unchecked")
	private Map<String, Object> songItem(Map<String, Object> s) {
		Map<String, Object> song = new LinkedHashMap<>(s);
		song.remove("ParentSongId");
		List<Object> pages = (List<Object>) song.remove("Pages"), operns = new ArrayList<>(), trans = new ArrayList<>();
		for (int i = 0; i < pages.size(); i++)
			operns.add(row("KeyId", s.get("KeyId") + "0" + (i + 1), "SongId", s.get("KeyId"), "CreateTime", s.get("CreateTime"),
					"Creator", s.get("Creator"), "Page", String.valueOf(i + 1), "DownloadUrl", pages.get(i)));
		for (Map<String, Object> t : songs)
			if (s.get("KeyId").equals(t.get("ParentSongId")))
				trans.add(songItem(t));
		return row("Song", song, "OpernList", operns, "TranspositionList", trans);
	}

	/** The stored member with RemainDay = days from today to DueDate (none once passed). */
	private static Map<String, Object> memberJson(Map<String, Object> m) {
		Map<String, Object> j = new LinkedHashMap<>(m);
		long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDateTime.parse((String) m.get("DueDate"), TIME).toLocalDate());
		j.put("RemainDay", (int) Math.max(0, days));
		return j;
	}

	private static Map<String, Object> fail(String msg) {
		return row("Status", 0, "ErrMsg", msg);
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private String id() {
		return String.valueOf(++nextId);
	}

	private static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	/** A field the app URL-encoded before putting it into the JSON. */
	private static String dec(Map<String, Object> m, String k) {
		return decode(str(m, k), true);
	}

	private static int num(Object v, int dflt) {
		try {
			return v == null ? dflt : (int) Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}

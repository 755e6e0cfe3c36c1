/*
 * Reads stubs/platform.txt once, via start(), into ports, users, nodes and cameras, then serves
 * two loopback HTTP servers and one socket server per stream kind from those maps; log() reads the
 * shared log, so start() must run first. Login answers put a random session id into sessions,
 * which the video.action queries then require. Each commons.apis call is added to log with its
 * nanoTime under the log's lock, and a new stream socket waits up to about a second for a
 * confirmConnect logged since it connected to pick its camera. It then writes one cached video
 * packet and one audio packet every tenth of a second for ten minutes, each packet ending in a
 * three-byte trailer and the row separator.
 */
package me.cyvavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for the video platform, which can't be had here: the directory server, the web server
 * and the forwarding servers, all on 127.0.0.1, serving the users, nodes and cameras of
 * stubs/platform.txt. It answers what ConnectionUtil asks in the fields it reads, keeps the
 * commons.apis calls (confirmConnect, PTZControl) in a log, and streams each camera as solid frames
 * of the camera's colour (H.264 by jcodec, or raw for VSTV) with a Speex tone (javasound-speex).
 */
public final class Platform {
	static final int SIZE_CODE = 3, WIDTH = 352, HEIGHT = 288, FPS = 10, GOP = 10;
	static final byte[] TOKEN = "<!ROW>".getBytes(StandardCharsets.US_ASCII);
	private static Platform running;

	final Map<String, String> users = new HashMap<String, String>();
	final Map<String, String[]> nodes = new LinkedHashMap<String, String[]>();
	final Map<String, String[]> cameras = new LinkedHashMap<String, String[]>();
	final Map<String, Integer> streamPorts = new LinkedHashMap<String, Integer>();
	final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** commons.apis calls, oldest first, e.g. "PTZControl sxtid=c1 type=7 param=1 speed=32 jsessionid=..." */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final List<Long> logTimes = Collections.synchronizedList(new ArrayList<Long>());
	private final Map<String, List<byte[]>> videoCache = new ConcurrentHashMap<String, List<byte[]>>();
	private List<byte[]> audioFrames;
	int webPort;

	/** Starts the stand-in once per class loader and returns it. */
	public static synchronized Platform start() throws IOException {
		if (running == null) {
			Platform p = new Platform();
			p.load("stubs/platform.txt");
			running = p;
		}
		return running;
	}

	public static List<String> log() {
		synchronized (running.log) {
			return new ArrayList<String>(running.log);
		}
	}

	private void load(String file) throws IOException {
		int directoryPort = 0;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f.length < 2) {
				continue;
			}
			switch (f[0]) {
			case "directory": directoryPort = Integer.parseInt(f[1]); break;
			case "web": webPort = Integer.parseInt(f[1]); break;
			case "stream": streamPorts.put(f[1], Integer.parseInt(f[2])); break;
			case "user": users.put(f[1], f[2]); break;
			case "node": nodes.put(f[1], f); break;
			case "camera": cameras.put(f[1], f); break;
			default: break;
			}
		}
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		for (int port : new int[] { directoryPort, webPort }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(lo, port), 16);
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool(daemons()));
			server.start();
		}
		for (Map.Entry<String, Integer> e : streamPorts.entrySet()) {
			final String kind = e.getKey();
			final ServerSocket ss = new ServerSocket(e.getValue(), 16, lo);
			daemons().newThread(() -> {
				while (true) {
					try {
						final Socket s = ss.accept();
						daemons().newThread(() -> stream(kind, s)).start();
					} catch (IOException ex) {
						return;
					}
				}
			}).start();
		}
	}

	private static java.util.concurrent.ThreadFactory daemons() {
		return r -> {
			Thread t = new Thread(r, "platform-stand-in");
			t.setDaemon(true);
			return t;
		};
	}

	// ---- directory and web server ----

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		String method = q.getOrDefault("method", "");
		String body;
		if (path.endsWith("/search.action") && method.equals("userSystemInfo")) {
			body = users.containsKey(q.get("username"))
					? "{\"serverAddress\":\"127.0.0.1\",\"webAddress\":\"127.0.0.1:" + webPort + "\"}"
					: "{\"error\":\"unknown user\"}";
		} else if (path.endsWith("/outside/login.action")) {
			String pwd = users.get(q.get("username"));
			if (pwd != null && pwd.equals(q.get("password"))) {
				String id = UUID.randomUUID().toString().replace("-", "");
				sessions.put(id, q.get("username"));
				body = "{\"success\":\"true\",\"msg\":\"登录成功\",\"sessionId\":\"" + id + "\"}";
			} else {
				body = "{\"success\":\"false\",\"msg\":\"用户名或密码错误\"}";
			}
		} else if (path.endsWith("/outside/video.action")) {
			if (!sessions.containsKey(q.getOrDefault("jsessionid", ""))) {
				body = "{\"error\":\"session timeout\"}";
			} else if (method.equals("getChildrenOfNode")) {
				body = q.containsKey("nodeId") ? children(q.get("nodeId")) : root();
			} else if (method.equals("getVideoAddress")) {
				String[] c = cameras.get(q.get("cameraId"));
				Integer port = c == null ? null : streamPorts.get(c[6]);
				body = port == null ? "{\"success\":false}"
						: "{\"success\":true,\"address\":\"127.0.0.1\",\"port\":" + port + ",\"password\":\"\"}";
			} else {
				body = "{}";
			}
		} else if (path.endsWith("/videoApis/commons.apis")) {
			StringBuilder entry = new StringBuilder(method);
			for (String key : new String[] { "cameraId", "sxtid", "type", "param", "speed", "jsessionid" }) {
				if (q.containsKey(key)) {
					entry.append(' ').append(key).append('=').append(q.get(key));
				}
			}
			synchronized (log) {
				log.add(entry.toString());
				logTimes.add(System.nanoTime());
			}
			body = "";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private String root() {
		StringBuilder sb = new StringBuilder();
		for (String[] n : nodes.values()) {
			if (n[2].equals("-")) {
				sb.append("[{\"nodeId\":\"").append(n[1]).append("\",\"nodeName\":\"").append(n[3])
						.append("\",\"active\":\"").append(n[4].equals("1")).append("\",\"children\":")
						.append(children(n[1])).append("}]");
				break;
			}
		}
		return sb.toString();
	}

	/** A node's child nodes, or else its cameras. */
	private String children(String nodeId) {
		List<String> rows = new ArrayList<String>();
		for (String[] n : nodes.values()) {
			if (n[2].equals(nodeId)) {
				rows.add("{\"type\":\"node\",\"nodeId\":\"" + n[1] + "\",\"nodeName\":\"" + n[3] + "\",\"parentId\":\""
						+ n[2] + "\",\"clubName\":\"" + n[5] + "\",\"active\":\"" + n[4] + "\"}");
			}
		}
		if (rows.isEmpty()) {
			for (String[] c : cameras.values()) {
				if (c[2].equals(nodeId)) {
					rows.add("{\"type\":\"camera\",\"cameraId\":\"" + c[1] + "\",\"nodeId\":\"" + c[2]
							+ "\",\"parentId\":\"" + c[2] + "\",\"cameraName\":\"" + c[3] + "\",\"active\":\"" + c[4]
							+ "\",\"status\":" + c[5] + ",\"delayTime\":0,\"serverIp\":\"127.0.0.1\"}");
				}
			}
		}
		return "[" + String.join(",", rows) + "]";
	}

	// ---- forwarding servers ----

	/**
	 * Streams the camera that the next confirmConnect of this kind names (the first camera of the
	 * kind when none comes within a second), a packet of each of video and audio a frame time.
	 */
	private void stream(String kind, Socket s) {
		long since = System.nanoTime();
		String cameraId = null;
		try (Socket socket = s; OutputStream out = socket.getOutputStream()) {
			for (int wait = 0; cameraId == null && wait < 50; wait++) {
				cameraId = confirmedCamera(kind, since);
				Thread.sleep(20);
			}
			if (cameraId == null) {
				cameraId = firstCamera(kind);
			}
			List<byte[]> video = video(cameraId, kind);
			List<byte[]> audio = audioFrames();
			long end = System.currentTimeMillis() + 10 * 60 * 1000;
			for (int n = 0; System.currentTimeMillis() < end; n++) {
				out.write(video.get(n % video.size()));
				out.write(audioPacket(audio, n));
				out.flush();
				Thread.sleep(1000 / FPS);
			}
		} catch (IOException | InterruptedException e) {
			// the client left
		}
	}

	private String confirmedCamera(String kind, long since) {
		synchronized (log) {
			for (int i = log.size() - 1; i >= 0 && logTimes.get(i) >= since; i--) {
				String entry = log.get(i);
				if (entry.startsWith("confirmConnect cameraId=")) {
					String id = entry.split(" ")[1].substring("cameraId=".length());
					if (cameras.containsKey(id) && cameras.get(id)[6].equals(kind)) {
						return id;
					}
				}
			}
		}
		return null;
	}

	private String firstCamera(String kind) {
		for (String[] c : cameras.values()) {
			if (c[6].equals(kind)) {
				return c[1];
			}
		}
		return null;
	}

	/** A group of pictures of the camera's packets, the first a key frame. */
	private List<byte[]> video(String cameraId, String kind) {
		return videoCache.computeIfAbsent(cameraId, id -> {
			int rgb = Integer.parseInt(cameras.get(id)[7], 16);
			List<byte[]> packets = new ArrayList<byte[]>();
			if (kind.equals("VSTV")) {
				byte[] frame = new byte[28 + WIDTH * HEIGHT * 3];
				System.arraycopy("VSTV".getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 4);
				for (int i = 28; i < frame.length; i += 3) {
					frame[i] = (byte) rgb;
					frame[i + 1] = (byte) (rgb >> 8);
					frame[i + 2] = (byte) (rgb >> 16);
				}
				packets.add(packet(frame, 1));
				return packets;
			}
			Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
			byte[] plane = picture.getPlaneData(0);
			for (int i = 0; i < plane.length; i += 3) {
				plane[i] = (byte) (((rgb >> 16) & 0xff) - 128);
				plane[i + 1] = (byte) (((rgb >> 8) & 0xff) - 128);
				plane[i + 2] = (byte) ((rgb & 0xff) - 128);
			}
			Picture yuv = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
			ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(picture, yuv);
			H264Encoder encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(GOP);
			for (int i = 0; i < GOP; i++) {
				ByteBuffer buf = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
				ByteBuffer data = encoder.encodeFrame(yuv, buf).getData();
				byte[] frame = new byte[4 + data.remaining()];
				System.arraycopy(kind.getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 4);
				data.get(frame, 4, frame.length - 4);
				packets.add(packet(frame, i == 0 ? 1 : 0));
			}
			return packets;
		});
	}

	/** A second of a 440 Hz tone as 8 kHz narrowband Speex frames. */
	private synchronized List<byte[]> audioFrames() {
		if (audioFrames == null) {
			audioFrames = new ArrayList<byte[]>();
			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(0, 4, 8000, 1);
			short[] pcm = new short[encoder.getFrameSize()];
			for (int f = 0, t = 0; f < 50; f++) {
				for (int i = 0; i < pcm.length; i++, t++) {
					pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
				}
				encoder.processData(pcm, 0, pcm.length);
				byte[] frame = new byte[encoder.getProcessedDataByteSize()];
				encoder.getProcessedData(frame, 0);
				audioFrames.add(frame);
			}
		}
		return audioFrames;
	}

	/** The n-th audio packet: a 12-byte header and a frame time of Speex frames. */
	private static byte[] audioPacket(List<byte[]> frames, int n) {
		int perPacket = 50 / FPS;
		int size = 0;
		for (int i = 0; i < perPacket; i++) {
			size += frames.get((n * perPacket + i) % frames.size()).length;
		}
		byte[] data = new byte[12 + size];
		System.arraycopy("VSTA".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
		for (int i = 0, at = 12; i < perPacket; i++) {
			byte[] f = frames.get((n * perPacket + i) % frames.size());
			System.arraycopy(f, 0, data, at, f.length);
			at += f.length;
		}
		return packet(data, 0);
	}

	/** data, the trailing [size code, fps, key flag], then the separator. */
	private static byte[] packet(byte[] data, int key) {
		byte[] p = new byte[data.length + 3 + TOKEN.length];
		System.arraycopy(data, 0, p, 0, data.length);
		p[data.length] = SIZE_CODE;
		p[data.length + 1] = FPS;
		p[data.length + 2] = (byte) key;
		System.arraycopy(TOKEN, 0, p, data.length + 3, TOKEN.length);
		return p;
	}
}

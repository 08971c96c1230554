/*
 * Stand-in for the app's two servers, which can't be had here: the speed-test server (download
 * files, upload sink, HTTP ping, the speed-test config with its server list, the about-page list)
 * and the monitoring backend (core config, task definitions, feedback, and the upload of reports,
 * messages and heartbeats). One small HTTP server on 127.0.0.1 on a free port; the app reaches it
 * through the system property netperform.server set to its URL. It answers what the app's client
 * code parses, encodes what it serves and decodes what it receives with the app's own
 * com.lanberio.util.ByteCipher. What it serves comes from the values a test or the start command
 * hands it, or from its own URL.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanberio.util.ByteCipher;

/**
 * The local server. {@link #start()} runs it; the setters hand it what it serves, the getters
 * tell what it received.
 */
public final class LocalServer {

    /** Where the config, task definitions and about list live (CoreConfig.getCfgUrl() + path). */
    private static final String CONFIG_PATH = "/mobile_clients/configs/";
    private static final String TASK_PATH = "/mobile_clients/tasks/android/";
    private static final String ABOUT_LIST_PATH = "/mobile_clients/misc/vf_netperform_v01/about.txt";
    private static final String ABOUT_PAGE_PATH = "/mobile_clients/misc/vf_netperform_v01/about.html";
    /** AboutUrlLoader's config key for another about-list path. */
    private static final String ABOUT_PATH_KEY = "app.vf_np_pm.about.page.path";
    /** FetchTask posts every message to one of the store urls + "PostPlain". */
    private static final String POST_SUFFIX = "PostPlain";
    /** Key ConfigLoader.decodeConfigBytes descrambles type 0 and 1 with. */
    private static final long CONFIG_KEY = -8526607216885045059L;
    /**
     * Bytes per second each download or upload connection is given, as a network link would: a
     * transfer over the loopback would otherwise end before the engine's first 100 ms bucket.
     */
    private static final long LINK_RATE = 16L * 1024 * 1024;
    private static final Pattern TEST_FILE = Pattern.compile("/testfolder/testvec_(\\d+)(M?)\\.bin");
    private static final Pattern CONFIG_FILE = Pattern.compile("android/(\\d+)\\.cfg");
    private static final Pattern TASK_FILE = Pattern.compile("(\\d+)\\.task");

    /** One message that reached the backend, decoded. */
    public static final class Received {
        /** Arrival time in ms. */
        public final long time;
        /** Request path, e.g. /mobile_clients/store/PostPlain. */
        public final String path;
        /**
         * What the payload's plain header says (version, size, compressed, encryption...), and its
         * body's fields as hex under "body.<id>" (e.g. body.10 the message mode, body.1B the config id).
         */
        public final Map<String, String> fields;
        /** The message as the app built it, or null when it could not be decoded. */
        public final String text;
        /** The posted body as it came. */
        public final String raw;

        Received(long time, String path, Map<String, String> fields, String text, String raw) {
            this.time = time;
            this.path = path;
            this.fields = fields;
            this.text = text;
            this.raw = raw;
        }

        @Override
        public String toString() {
            return time + " " + path + " " + fields + " " + (text != null ? text : raw);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    private final File logFile;

    private final List<Received> received = new ArrayList<Received>();
    private final List<String> requests = new ArrayList<String>();
    private final AtomicLong downloadedBytes = new AtomicLong();
    private final AtomicLong uploadedBytes = new AtomicLong();
    private final AtomicInteger httpPings = new AtomicInteger();

    private final Map<Long, String> configs = new TreeMap<Long, String>();
    private final Map<Long, String> tasks = new TreeMap<Long, String>();
    private final Map<Long, byte[]> rawConfigs = new TreeMap<Long, byte[]>();
    private long configId = 0L;
    private long taskDefId = 0L;
    private Long command = null;
    private JSONObject speedTestConfig = new JSONObject();
    private String aboutPage = null;
    private String feedback = null;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LocalServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (IOException e) {
                    // the client went away (e.g. a download cancelled once it had measured enough)
                } catch (JSONException e) {
                    send(exchange, 500, new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        logFile = new File("target", "server-received.log");
    }

    /**
     * Starts the server, prints its URL and runs until the process ends.
     */
    public static void main(String[] args) throws Exception {
        final LocalServer localServer = start();
        Runtime.getRuntime().addShutdownHook(new Thread(localServer::stop));
        System.out.println(localServer.getUrl());
        Thread.currentThread().join();
    }

    /**
     * Starts a server on 127.0.0.1 on a free port.
     */
    public static LocalServer start() throws IOException {
        LocalServer localServer = new LocalServer();
        localServer.server.start();
        return localServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base URL, http://127.0.0.1:PORT (no trailing slash), the value of netperform.server. */
    public String getUrl() {
        return url;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getLogFile() {
        return logFile;
    }

    // ---------------------------------------------------------------------------------------
    // what it serves

    /**
     * The core config with this id (a JSON object); it is served with "header.id" set to the id,
     * and the backend's answers carry the id as "config" so the app fetches it.
     */
    public synchronized void setConfig(long id, String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        config.put("header.id", id);
        configs.put(id, config.toString());
        configId = id;
    }

    /**
     * A config with this id served as the given bytes as they are (e.g. one the app can't decode);
     * the backend's answers carry its id as "config".
     */
    public synchronized void setRawConfig(long id, byte[] data) {
        rawConfigs.put(id, data);
        configId = id;
    }

    /**
     * Keys of the speed-test config besides the server list (e.g. "speedtest_data_notif"); a
     * "speedtest_server_url" given here replaces the entry pointing at this server.
     */
    public synchronized void setSpeedTestConfig(String json) throws JSONException {
        speedTestConfig = new JSONObject(json);
    }

    /**
     * A task definition (a JSON object with a "tasks" array); the backend's answers carry the
     * highest id as "taskdef" so the app fetches it.
     */
    public synchronized void registerTask(long id, String json) throws JSONException {
        tasks.put(id, new JSONObject(json).toString());
        taskDefId = Math.max(taskDefId, id);
    }

    /**
     * A command the next backend answer carries as "config" (a heartbeat or mode code).
     */
    public synchronized void sendCommand(long code) {
        command = code;
    }

    /**
     * The about page; once set, the about list names it.
     */
    public synchronized void setAboutPage(String html) {
        aboutPage = html;
    }

    /**
     * The feedback service's answer for the speed test, {"res":..,"fbk":[{"t":"d","w":..,"m":..},..]}.
     */
    public synchronized void setFeedback(String json) throws JSONException {
        feedback = new JSONObject(json).toString();
    }

    // ---------------------------------------------------------------------------------------
    // what it received

    /** The messages that reached the backend, in order. */
    public synchronized List<Received> getReceived() {
        return new ArrayList<Received>(received);
    }

    /** Every request served, as "METHOD path?query". */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** Bytes sent by the download files. */
    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    /** Bytes consumed by the upload sink. */
    public long getUploadedBytes() {
        return uploadedBytes.get();
    }

    /** HTTP pings answered. */
    public int getHttpPings() {
        return httpPings.get();
    }

    // ---------------------------------------------------------------------------------------
    // serving

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(method + " " + path + (query != null ? "?" + query : ""));
        }
        Matcher testFile = TEST_FILE.matcher(path);
        if ("GET".equals(method) && testFile.matches()) {
            long size = Long.parseLong(testFile.group(1)) * ("M".equals(testFile.group(2)) ? 1024 * 1024 : 1024);
            sendTestFile(exchange, size);
        } else if ("POST".equals(method) && path.startsWith("/testfolder/") && path.endsWith(".php")) {
            long count = consume(exchange.getRequestBody());
            uploadedBytes.addAndGet(count);
            send(exchange, 200, String.valueOf(count).getBytes(StandardCharsets.US_ASCII));
        } else if ("GET".equals(method) && "/ping".equals(path)) {
            httpPings.incrementAndGet();
            send(exchange, 200, String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
        } else if ("POST".equals(method) && path.endsWith(POST_SUFFIX)) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (receive(path, body)) {
                send(exchange, 200, answer().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 400, new byte[0]);
            }
        } else if ("GET".equals(method) && path.startsWith(CONFIG_PATH)) {
            Matcher configFile = CONFIG_FILE.matcher(path.substring(CONFIG_PATH.length()));
            byte[] raw = null;
            synchronized (this) {
                raw = configFile.matches() ? rawConfigs.get(Long.parseLong(configFile.group(1))) : null;
            }
            if (raw != null) {
                send(exchange, 200, raw);
            } else {
                sendEncoded(exchange, getConfig(path.substring(CONFIG_PATH.length())));
            }
        } else if ("GET".equals(method) && path.startsWith(TASK_PATH)) {
            Matcher taskFile = TASK_FILE.matcher(path.substring(TASK_PATH.length()));
            String task = null;
            if (taskFile.matches()) {
                synchronized (this) {
                    task = tasks.get(Long.parseLong(taskFile.group(1)));
                }
            }
            sendEncoded(exchange, task);
        } else if ("GET".equals(method) && path.equals(getAboutListPath())) {
            sendAboutList(exchange);
        } else if ("GET".equals(method) && path.equals(ABOUT_PAGE_PATH) && getAboutPage() != null) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(exchange, 200, getAboutPage().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && (path.endsWith("/s2") || path.endsWith("/sr2"))) {
            sendFeedback(exchange);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** Streams size bytes at the link rate, made on the fly from one random block. */
    private void sendTestFile(HttpExchange exchange, long size) throws IOException {
        byte[] block = new byte[64 * 1024];
        new Random().nextBytes(block);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        long start = System.nanoTime();
        long left = size;
        while (left > 0) {
            int n = (int) Math.min(block.length, left);
            out.write(block, 0, n);
            downloadedBytes.addAndGet(n);
            left -= n;
            pace(start, size - left);
        }
        out.close();
    }

    /** Waits until count bytes are due at the link rate since start (System.nanoTime()). */
    private static void pace(long start, long count) throws IOException {
        long wait = count * 1000L / LINK_RATE - (System.nanoTime() - start) / 1000000L;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * A core config by its id ("android/<id>.cfg"), or the speed-test config at the path the
     * current core config names (CoreConfig.getSpeedTestCfgPath()).
     */
    private synchronized String getConfig(String name) throws JSONException {
        Matcher configFile = CONFIG_FILE.matcher(name);
        if (configFile.matches() && configs.containsKey(Long.parseLong(configFile.group(1)))) {
            return configs.get(Long.parseLong(configFile.group(1)));
        }
        if (!name.equals(getConfigValue("core.st.cfg.path", "android/speedtest.cfg"))) {
            return null;
        }
        JSONObject config = new JSONObject(speedTestConfig.toString());
        if (!config.has("speedtest_server_url")) {
            // id 0 is taken for any network; the label is the host's country (hostIso), ZZ if unknown
            String country = Locale.getDefault().getCountry();
            String label = country.length() > 0 ? country : "ZZ";
            config.put("speedtest_server_url", new JSONArray().put("0;" + url + ";1;" + label));
        }
        return config.toString();
    }

    /** A value of the current core config, or the default when there is none. */
    private synchronized String getConfigValue(String key, String defaultValue) throws JSONException {
        String config = configs.get(configId);
        return config != null ? new JSONObject(config).optString(key, defaultValue) : defaultValue;
    }

    private String getAboutListPath() throws JSONException {
        String path = getConfigValue(ABOUT_PATH_KEY, "").trim();
        if (path.length() == 0) {
            return ABOUT_LIST_PATH;
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    private synchronized String getAboutPage() {
        return aboutPage;
    }

    /**
     * The about-page list as AboutUrlLoader reads it: URL-safe Base64 of
     * {"vf.netperform.about.urls":["minW;maxW;minH;maxH;lang;url",..]}; the page on this server,
     * for any screen and language, once one is set.
     */
    private void sendAboutList(HttpExchange exchange) throws IOException, JSONException {
        JSONArray urls = new JSONArray();
        if (getAboutPage() != null) {
            urls.put(";;;;;" + url + ABOUT_PAGE_PATH);
        }
        String list = new JSONObject().put("vf.netperform.about.urls", urls).toString();
        send(exchange, 200, Base64.getUrlEncoder().encode(list.getBytes(StandardCharsets.UTF_8)));
    }

    private void sendFeedback(HttpExchange exchange) throws IOException {
        String answer;
        synchronized (this) {
            answer = feedback;
        }
        if (answer == null) {
            send(exchange, 404, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The backend's answer: status 10 (FetchTask takes 10 and 100 as success), the pending
     * command or else the current config id as "config", the newest task definition as "taskdef".
     */
    private synchronized String answer() throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", 10);
        if (command != null) {
            answer.put("config", command.longValue());
            command = null;
        } else if (configId != 0L) {
            answer.put("config", configId);
        }
        if (taskDefId != 0L) {
            answer.put("taskdef", taskDefId);
        }
        return answer.toString();
    }

    /**
     * Serves a config or task definition as ConfigLoader.decodeJson reads it: Base64 of a 4-byte
     * header (type 0: scrambled, no flags) and the JSON scrambled with the app's key.
     */
    private static void sendEncoded(HttpExchange exchange, String json) throws IOException {
        if (json == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = json.getBytes(StandardCharsets.UTF_8);
        ByteCipher.encrypt(content, 0, content.length, CONFIG_KEY);
        byte[] data = new byte[4 + content.length];
        System.arraycopy(content, 0, data, 4, content.length);
        send(exchange, 200, Base64.getEncoder().encode(data));
    }

    /**
     * Decodes one posted message as ServerHelper.buildPayload made it, keeps it and appends it to
     * the log: "payload=", the plain header (version, max payload size, compression flag,
     * encryption flag, "A3", body length in bytes), the encrypted body, the hash, then the message
     * in Base64, compressed, and with encryption flag 2 in AES under an RSA-wrapped key that only
     * the real backend's private key opens. A payload that could not be built has the header
     * 00E00B0000 and its timestamp and error in plain text.
     *
     * @return false when the payload is not in that form
     */
    private boolean receive(String path, String body) {
        String payload = body.startsWith("payload=") ? body.substring("payload=".length()) : body;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String text = null;
        try {
            if (payload.startsWith("00E00B0000")) {
                fields.put("version", payload.substring(0, 4));
                text = payload.substring(10);
            } else {
                fields.put("version", payload.substring(0, 4));
                fields.put("size", String.valueOf(Long.parseLong(payload.substring(4, 12), 16)));
                fields.put("compressed", payload.substring(12, 13));
                fields.put("encryption", payload.substring(13, 14));
                int bodyLength = Integer.parseInt(payload.substring(16, 20), 16) * 2;
                fields.put("bodyLength", String.valueOf(bodyLength / 2));
                // the lengths of the encrypted body and the hash as the app's ByteCipher makes them
                String sampleBody = new String(new char[bodyLength]).replace('\0', '0');
                String sampleHeader = payload.substring(0, 20) + sampleBody;
                int start = 20 + ByteCipher.encrypt(sampleBody, ByteCipher.deriveKey(sampleHeader)).length();
                int end = start + ByteCipher.hash(sampleHeader, 0).length();
                fields.put("hash", payload.substring(start, end));
                // the body's fields (id, length in bytes, hex value), under the key its clear header gives
                String plainBody = ByteCipher.encrypt(payload.substring(20, start), ByteCipher.deriveKey(payload.substring(0, 20)));
                for (int i = 0, length; i + 4 <= plainBody.length(); i += 4 + length) {
                    length = Integer.parseInt(plainBody.substring(i + 2, i + 4), 16) * 2;
                    fields.put("body." + plainBody.substring(i, i + 2), plainBody.substring(i + 4, i + 4 + length));
                }
                byte[] message = Base64.getDecoder().decode(payload.substring(end));
                fields.put("messageLength", String.valueOf(message.length));
                if ("0".equals(fields.get("encryption"))) {
                    if ("1".equals(fields.get("compressed"))) {
                        message = ByteCipher.decompress(message);
                    }
                    text = new String(message, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            fields.put("error", e.toString());
        }
        Received message = new Received(System.currentTimeMillis(), path, fields, text, body);
        synchronized (this) {
            received.add(message);
            logFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(logFile, true)) {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // kept in memory all the same
            }
        }
        return !fields.containsKey("error");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Reads the upload body at the link rate and counts it. */
    private static long consume(InputStream in) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long start = System.nanoTime();
        long count = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            count += read;
            pace(start, count);
        }
        return count;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}

/*
 * Replacement for the Google Drive v3 API (www.googleapis.com), which can't be reached here: a small
 * working server on 127.0.0.1 that keeps each account's files in a temp folder. It serves the calls the
 * app makes through the real Drive client: files.list (the search language of DriveQuery, orderBy,
 * paging), files.get (metadata, and media with Range for MediaHttpDownloader), files.create (metadata
 * only, and resumable media upload), files.update (appProperties, trashed, name), files.delete and
 * about.get (storageQuota). The id root names the account's My Drive folder. Requests carry an access token from the GoogleAuthUtil stand-in.
 */
package replacements;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveServer {

    static final String HOST = "www.googleapis.com";
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final long DEFAULT_QUOTA = 15L * 1024 * 1024 * 1024;
    private static final Map<String, Long> quotas = new ConcurrentHashMap<>();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)");

    /** One file of an account. */
    static final class DriveFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String owner;
        String name = "Untitled";
        String mimeType = "application/octet-stream";
        List<String> parents = new ArrayList<>();
        Map<String, String> appProperties = new HashMap<>();
        boolean trashed;
        long createdTime = System.currentTimeMillis();
        File content;
        long size;
        int[] image;
        long[] video;
    }

    private final HttpServer server;
    private final File store;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, DriveFile> uploads = new HashMap<>();
    private final Map<String, DriveFile> roots = new HashMap<>();

    DriveServer() throws IOException {
        store = Files.createTempDirectory("drive-replacement").toFile();
        store.deleteOnExit();
        server = Exchanges.listen("/", this::handle);
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** The run's part: the storage an account's plan gives it. */
    public static void setQuota(String email, long bytes) {
        quotas.put(email, bytes);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        try {
            JSONObject detail = new JSONObject().put("domain", "global").put("reason", reason).put("message", message);
            Exchanges.sendJson(exchange, code, new JSONObject().put("error",
                    new JSONObject().put("errors", new JSONArray().put(detail)).put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every field is returned whatever the fields parameter asks for, while Drive v3 returns only
     * kind, id, name and mimeType unless fields names more.
     */
    private JSONObject describe(DriveFile f) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name)
                .put("mimeType", f.mimeType).put("parents", new JSONArray(f.parents)).put("trashed", f.trashed)
                .put("createdTime", time(f.createdTime)).put("appProperties", new JSONObject(f.appProperties));
        if (!FOLDER.equals(f.mimeType)) {
            o.put("size", String.valueOf(f.size));
            o.put("webContentLink", "https://" + HOST + "/drive/v3/files/" + f.id + "?alt=media");
            if (f.mimeType.startsWith("image/") || f.mimeType.startsWith("video/"))
                o.put("thumbnailLink", "https://" + HOST + "/drive-thumbnail/" + f.id);
        }
        if (f.image != null) o.put("imageMediaMetadata", new JSONObject().put("width", f.image[0]).put("height", f.image[1]));
        if (f.video != null) o.put("videoMediaMetadata", new JSONObject().put("width", f.video[0])
                .put("height", f.video[1]).put("durationMillis", String.valueOf(f.video[2])));
        return o;
    }

    /** Applies the fields of a files resource that the app sets or changes. */
    private static void apply(DriveFile f, JSONObject meta) throws JSONException {
        if (meta.has("name")) f.name = meta.getString("name");
        if (meta.has("mimeType")) f.mimeType = meta.getString("mimeType");
        if (meta.has("trashed")) f.trashed = meta.getBoolean("trashed");
        if (meta.has("parents")) {
            f.parents = new ArrayList<>();
            JSONArray parents = meta.getJSONArray("parents");
            for (int i = 0; i < parents.length(); i++) f.parents.add(parents.getString(i));
        }
        JSONObject props = meta.optJSONObject("appProperties");
        if (props != null) {
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (props.isNull(key)) f.appProperties.remove(key);
                else f.appProperties.put(key, props.getString(key));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Exchanges.form(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        if (path.startsWith("/drive-thumbnail/")) {
            thumbnail(exchange, path.substring("/drive-thumbnail/".length()));
            return;
        }
        String owner = GoogleAuthUtil.accountForToken(Exchanges.bearer(exchange));
        if (owner == null) {
            error(exchange, 401, "authError", "Invalid Credentials");
            return;
        }
        try {
            if (path.equals("/drive/v3/about")) about(exchange, owner);
            else if (path.equals("/drive/v3/files") && method.equals("GET")) list(exchange, owner, query);
            else if (path.equals("/drive/v3/files") && method.equals("POST")) create(exchange, owner);
            else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) startUpload(exchange, owner, query);
            else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) upload(exchange, owner, query.get("upload_id"));
            else if (path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                DriveFile f;
                synchronized (this) {
                    f = id.equals("root") ? roots.computeIfAbsent(owner, DriveServer::myDrive) : files.get(id);
                }
                if (f == null || !f.owner.equals(owner)) error(exchange, 404, "notFound", "File not found: " + path.substring(16) + ".");
                else if (method.equals("GET") && "media".equals(query.get("alt"))) media(exchange, f);
                else if (method.equals("GET")) Exchanges.sendJson(exchange, 200, describe(f));
                else if (method.equals("PATCH")) update(exchange, f);
                else if (method.equals("DELETE")) delete(exchange, f);
                else error(exchange, 405, "methodNotAllowed", method);
            } else error(exchange, 404, "notFound", "Not Found");
        } catch (JSONException | IllegalArgumentException e) {
            error(exchange, 400, "invalid", e.getMessage());
        }
    }

    /** The account's My Drive folder, which the id root names. */
    private static DriveFile myDrive(String owner) {
        DriveFile f = new DriveFile();
        f.owner = owner;
        f.name = "My Drive";
        f.mimeType = FOLDER;
        return f;
    }

    private synchronized long usage(String owner) {
        long used = 0;
        for (DriveFile f : files.values()) if (f.owner.equals(owner)) used += f.size;
        return used;
    }

    /**
     * The fields parameter is neither read nor required here, while Drive's about.get rejects a
     * request that leaves it out.
     */
    private void about(HttpExchange exchange, String owner) throws IOException, JSONException {
        long usage = usage(owner);
        Long limit = quotas.get(owner);
        Exchanges.sendJson(exchange, 200, new JSONObject().put("kind", "drive#about").put("storageQuota", new JSONObject()
                .put("limit", String.valueOf(limit == null ? DEFAULT_QUOTA : limit))
                .put("usage", String.valueOf(usage)).put("usageInDrive", String.valueOf(usage))));
    }

    private void list(HttpExchange exchange, String owner, Map<String, String> query) throws IOException, JSONException {
        Predicate<DriveFile> match = DriveQuery.parse(query.get("q"));
        List<DriveFile> found = new ArrayList<>();
        synchronized (this) {
            for (DriveFile f : files.values()) if (f.owner.equals(owner) && match.test(f)) found.add(f);
        }
        String orderBy = query.get("orderBy");
        if (orderBy != null && !orderBy.isEmpty()) {
            Comparator<DriveFile> order = null;
            // Only name is told apart here, and every other key, such as modifiedTime or folder,
            // sorts by creation time, while Drive orders by each key it supports.
            for (String key : orderBy.split(",")) {
                String[] parts = key.trim().split("\\s+");
                Comparator<DriveFile> c = parts[0].equals("name") ? Comparator.comparing(f -> f.name)
                        : Comparator.comparingLong(f -> f.createdTime);
                if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            Collections.sort(found, order);
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        // The page token is the plain index of the next file: pageSize 2 over 5 matches answers
        // files 0 and 1 with nextPageToken 2. Drive's tokens are opaque strings.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + pageSize);
        JSONArray page = new JSONArray();
        for (DriveFile f : found.subList(Math.min(from, to), to)) page.put(describe(f));
        JSONObject answer = new JSONObject().put("kind", "drive#fileList").put("files", page);
        if (to < found.size()) answer.put("nextPageToken", String.valueOf(to));
        Exchanges.sendJson(exchange, 200, answer);
    }

    private DriveFile newFile(String owner, JSONObject meta) throws JSONException {
        DriveFile f = new DriveFile();
        f.owner = owner;
        apply(f, meta);
        if (f.parents.isEmpty()) f.parents.add("root");
        return f;
    }

    private void create(HttpExchange exchange, String owner) throws IOException, JSONException {
        DriveFile f = newFile(owner, new JSONObject(new String(Exchanges.body(exchange), "UTF-8")));
        synchronized (this) {
            files.put(f.id, f);
        }
        Exchanges.sendJson(exchange, 200, describe(f));
    }

    private void startUpload(HttpExchange exchange, String owner, Map<String, String> query) throws IOException, JSONException {
        // Drive also takes uploadType media and multipart on this path, but here both get 400.
        if (!"resumable".equals(query.get("uploadType"))) {
            error(exchange, 400, "invalid", "Only resumable uploads are served here");
            return;
        }
        byte[] body = Exchanges.body(exchange);
        JSONObject meta = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, "UTF-8"));
        DriveFile f = newFile(owner, meta);
        String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        if (type != null && !meta.has("mimeType")) f.mimeType = type;
        f.content = File.createTempFile("file", ".bin", store);
        String uploadId = UUID.randomUUID().toString();
        synchronized (this) {
            uploads.put(uploadId, f);
        }
        exchange.getResponseHeaders().set("Location", "https://" + HOST + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        Exchanges.send(exchange, 200, null, new byte[0]);
    }

    private void upload(HttpExchange exchange, String owner, String uploadId) throws IOException, JSONException {
        DriveFile f;
        synchronized (this) {
            f = uploads.get(uploadId);
        }
        if (f == null || !f.owner.equals(owner)) {
            error(exchange, 404, "notFound", "No such upload");
            return;
        }
        byte[] chunk = Exchanges.body(exchange);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : CONTENT_RANGE.matcher(range);
        long total = m != null && m.matches() ? Long.parseLong(m.group(3)) : chunk.length;
        if (chunk.length > 0) Files.write(f.content.toPath(), chunk, StandardOpenOption.APPEND);
        long have = f.content.length();
        if (have < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            Exchanges.send(exchange, 308, null, new byte[0]);
            return;
        }
        Long limit = quotas.get(owner);
        if (usage(owner) + have > (limit == null ? DEFAULT_QUOTA : limit)) {
            error(exchange, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
            return;
        }
        byte[] data = Files.readAllBytes(f.content.toPath());
        f.size = have;
        if (f.mimeType.startsWith("image/")) f.image = MediaInfo.jpegSize(data);
        if (f.mimeType.startsWith("video/")) f.video = MediaInfo.mp4Info(data);
        synchronized (this) {
            uploads.remove(uploadId);
            files.put(f.id, f);
        }
        Exchanges.sendJson(exchange, 200, describe(f));
    }

    private void media(HttpExchange exchange, DriveFile f) throws IOException {
        byte[] data = Files.readAllBytes(f.content.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            Exchanges.send(exchange, 200, f.mimeType, data);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        // A suffix range such as bytes=-500 does not match RANGE here, so it gets the whole file
        // with 200, where HTTP range rules give the last 500 bytes with 206.
        int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
        if (start >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            Exchanges.send(exchange, 416, null, new byte[0]);
            return;
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(data, start, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        Exchanges.send(exchange, 206, f.mimeType, part);
    }

    /**
     * The body's parents replace the file's parents here, while Drive v3 refuses parents in an
     * update and moves files only through addParents and removeParents.
     */
    private void update(HttpExchange exchange, DriveFile f) throws IOException, JSONException {
        JSONObject meta = new JSONObject(new String(Exchanges.body(exchange), "UTF-8"));
        synchronized (this) {
            apply(f, meta);
        }
        Exchanges.sendJson(exchange, 200, describe(f));
    }

    /**
     * Only this file is removed, and files that list it as a parent keep it, while Drive also
     * deletes the descendants of a deleted folder that the user owns.
     */
    private void delete(HttpExchange exchange, DriveFile f) throws IOException {
        synchronized (this) {
            files.remove(f.id);
        }
        if (f.content != null) f.content.delete();
        Exchanges.send(exchange, 204, null, new byte[0]);
    }

    /**
     * The thumbnail link needs no token and answers with the whole original file rather than a
     * reduced image, as Drive's thumbnails are, and only files whose upload set image answer 200.
     */
    private void thumbnail(HttpExchange exchange, String id) throws IOException {
        DriveFile f;
        synchronized (this) {
            f = files.get(id);
        }
        if (f == null || f.image == null) Exchanges.send(exchange, 404, null, new byte[0]);
        else Exchanges.send(exchange, 200, f.mimeType, Files.readAllBytes(f.content.toPath()));
    }
}

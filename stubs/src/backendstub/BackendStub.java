package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the user app's JSON backend (ApiClient.API_BASE), which cannot be had here. A small
 * HTTP server on a loopback port that keeps its state in memory, seeded from stubs/seed.json and
 * the files in stubs/files. Every reply is JSON {ok, message, data}, computed from what it holds
 * and what the app sent. The app reaches it through the system property userapp.api_base.
 */
public final class BackendStub {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM yyyy, hh:mm a", Locale.US);
    private static final List<String> STATUSES = Arrays.asList("planned", "in_progress", "testing", "completed");
    private static final List<String> DIFFICULTIES = Arrays.asList("Easy", "Moderate", "Difficult");
    private static final String[] TYPES = {"images", "videos", "documents", "codings"};

    /** The whole state: the seed as loaded, changed by every request. */
    public final JSONObject data;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final HttpServer server;
    private final String base;
    private int nextId = 1000;

    /** Starts on 127.0.0.1 at port (0 picks a free one), seeded from the folder dir. */
    public BackendStub(File dir, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        File[] seeded = new File(dir, "files").listFiles();
        if (seeded != null) for (File f : seeded) files.put(f.getName(), Files.readAllBytes(f.toPath()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String baseUrl() { return base; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + stub.baseUrl() + " (point the app at it with -Duserapp.api_base=" + stub.baseUrl() + ")");
    }

    /** A refused request: its status and message go back as {ok: false}. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("files/")) { serveFile(ex, path.substring(6)); return; }
            JSONObject reply;
            synchronized (this) { reply = route(ex, path); }
            send(ex, 200, reply.put("ok", true).toString());
        } catch (Refusal refusal) {
            send(ex, refusal.status, refused(refusal.getMessage()));
        } catch (Exception error) {
            send(ex, 500, refused("Server error: " + error));
        }
    }

    private JSONObject route(HttpExchange ex, String path) throws Exception {
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.equals("login.php")) return login(json(ex));
        if (path.equals("app_update.php")) return appUpdate();
        JSONObject student = student(ex);
        switch (path) {
            case "logout.php": tokens.remove(token(ex)); return message("Signed out.");
            case "profile.php": return reply(new JSONObject().put("user", profile(student)));
            case "activity_reports.php": return post ? saveReport(student, json(ex)) : reports(student, query(ex).get("date"));
            case "assignments.php": return post ? submitAssignment(student, form(ex)) : reply(new JSONObject().put("items", newestFirst(student.getJSONArray("assignments"))));
            case "course_modules.php": return post ? updateModule(student, json(ex)) : modules(student);
            case "daily_notes.php": return post ? saveNote(student, form(ex)) : reply(new JSONObject().put("items", newestFirst(student.getJSONArray("notes"))));
            case "hardware_progress.php": return post ? saveHardware(student, form(ex)) : reply(new JSONObject().put("items", newestFirst(student.getJSONArray("hardware"))));
            case "materials.php": return materials(student);
            default: throw new Refusal(404, "Unknown endpoint.");
        }
    }

    // --- sign-in ---

    private JSONObject login(JSONObject body) throws Exception {
        String username = body.optString("username").trim();
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            boolean named = username.equals(s.getString("reg_no")) || username.equalsIgnoreCase(s.getString("email"));
            if (named && s.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, s);
                JSONObject user = new JSONObject().put("name", s.getString("name")).put("reg_no", s.getString("reg_no"))
                        .put("email", s.getString("email")).put("course", s.getString("course"));
                return reply(new JSONObject().put("token", token).put("user", user)).put("message", "Welcome back.");
            }
        }
        throw new Refusal(422, "Invalid register number/email or password.");
    }

    private static String token(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-CaliberAuth");
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        return token == null && bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : token;
    }

    private JSONObject student(HttpExchange ex) throws Refusal {
        String token = token(ex);
        JSONObject s = token == null ? null : tokens.get(token);
        if (s == null) throw new Refusal(401, "Login expired. Please sign in again.");
        return s;
    }

    private JSONObject profile(JSONObject s) throws JSONException {
        JSONObject user = new JSONObject();
        for (String key : new String[]{"name", "reg_no", "email", "phone", "course", "institute", "department", "study_year", "duration"}) user.put(key, s.optString(key));
        return user;
    }

    private JSONObject appUpdate() throws JSONException {
        JSONObject latest = data.getJSONObject("app_update");
        return reply(new JSONObject().put("version_code", latest.getInt("version_code")).put("version_name", latest.getString("version_name"))
                .put("apk_url", base + "files/" + latest.getString("apk")).put("notes", latest.optString("notes")));
    }

    // --- activity reports ---

    private JSONObject reports(JSONObject s, String date) throws Exception {
        LocalDate today = LocalDate.now();
        JSONObject out = new JSONObject().put("server_date", today.toString()).put("server_date_display", DAY.format(today));
        JSONArray items = new JSONArray();
        for (JSONObject r : sorted(s.getJSONArray("reports"), "activity_date")) {
            JSONObject item = reportView(r, today);
            items.put(item);
            if (r.getString("activity_date").equals(today.toString())) out.put("today_report", item);
            if (r.getString("activity_date").equals(date)) out.put("selected_report", item);
        }
        if (date != null) out.put("selected_date", date).put("selected_date_display", DAY.format(parseDate(date)));
        return reply(out.put("items", items));
    }

    private JSONObject reportView(JSONObject r, LocalDate today) throws JSONException {
        return new JSONObject(r.toString()).put("activity_date_display", DAY.format(LocalDate.parse(r.getString("activity_date"))))
                .put("updated_at_display", STAMP.format(LocalDateTime.parse(r.getString("updated_at"))))
                .put("can_edit", r.getString("activity_date").equals(today.toString()));
    }

    private JSONObject saveReport(JSONObject s, JSONObject body) throws Exception {
        JSONArray reports = s.getJSONArray("reports");
        String today = LocalDate.now().toString();
        if ("delete".equals(body.optString("action"))) {
            int index = indexOf(reports, body.optInt("report_id"));
            if (index < 0) throw new Refusal(404, "Report not found.");
            if (!reports.getJSONObject(index).getString("activity_date").equals(today)) throw new Refusal(403, "Only today's report can be deleted.");
            reports.remove(index);
            return message("Today's activity report deleted.");
        }
        if (!"save".equals(body.optString("action"))) throw new Refusal(400, "Unknown action.");
        String title = body.optString("title").trim(), text = body.optString("report_text").trim();
        if (text.isEmpty()) throw new Refusal(422, "Enter activity details.");
        if (title.isEmpty()) title = "Daily Activity Report";
        if (title.length() > 180 || text.length() > 20000) throw new Refusal(422, "Activity report exceeds the allowed length.");
        JSONObject existing = null;
        for (int i = 0; i < reports.length(); i++) if (reports.getJSONObject(i).getString("activity_date").equals(today)) existing = reports.getJSONObject(i);
        JSONObject report = existing != null ? existing : new JSONObject().put("id", nextId++).put("activity_date", today);
        report.put("title", title).put("report_text", text).put("updated_at", LocalDateTime.now().withNano(0).toString());
        if (existing == null) reports.put(report);
        return message(existing == null ? "Today's activity report saved." : "Today's activity report updated.");
    }

    // --- uploads ---

    private JSONObject submitAssignment(JSONObject s, Form form) throws Exception {
        String title = form.field("title");
        List<Part> files = form.files("files[]");
        if (title.isEmpty()) throw new Refusal(422, "Enter assignment title.");
        if (files.isEmpty()) throw new Refusal(422, "Add at least one attachment.");
        if (files.size() > 5) throw new Refusal(422, "Maximum 5 attachments allowed.");
        for (Part p : files) if (p.content.length > 10 * 1024 * 1024) throw new Refusal(422, p.fileName + " is larger than 10 MB.");
        JSONArray attachments = new JSONArray();
        for (Part p : files) attachments.put(new JSONObject().put("name", p.fileName).put("url", store(p)));
        s.getJSONArray("assignments").put(new JSONObject().put("id", nextId++).put("title", title).put("notes", form.field("notes"))
                .put("status", "submitted").put("admin_feedback", "").put("submitted_at_display", STAMP.format(LocalDateTime.now()))
                .put("attachments", attachments));
        return message("Assignment submitted.");
    }

    private JSONObject saveNote(JSONObject s, Form form) throws Exception {
        String title = form.field("title");
        List<Part> images = form.files("note_images[]");
        LocalDate date = parseDate(form.field("note_date"));
        if (title.isEmpty()) throw new Refusal(422, "Enter note title.");
        if (images.isEmpty()) throw new Refusal(422, "Add at least one note photo.");
        if (images.size() > 20) throw new Refusal(422, "Maximum 20 photos per upload.");
        JSONArray pages = new JSONArray();
        for (Part p : images) pages.put(new JSONObject().put("url", store(p)));
        s.getJSONArray("notes").put(new JSONObject().put("id", nextId++).put("title", title).put("subject_name", form.field("subject_name"))
                .put("description", form.field("description")).put("note_date", date.toString()).put("note_date_display", DAY.format(date))
                .put("page_count", pages.length()).put("pages", pages));
        return message("Daily note saved.");
    }

    private JSONObject saveHardware(JSONObject s, Form form) throws Exception {
        String title = form.field("title"), description = form.field("description"), status = form.field("status");
        if (title.isEmpty() || description.isEmpty()) throw new Refusal(422, "Enter task title and description.");
        int percent;
        try { percent = Integer.parseInt(form.field("progress_percent")); } catch (NumberFormatException e) { percent = -1; }
        if (percent < 0 || percent > 100) throw new Refusal(422, "Progress must be between 0 and 100.");
        if (!STATUSES.contains(status)) throw new Refusal(422, "Unknown status.");
        JSONObject row = new JSONObject().put("id", nextId++).put("title", title).put("description", description).put("status", status)
                .put("progress_percent", percent).put("created_at_display", STAMP.format(LocalDateTime.now()));
        List<Part> image = form.files("image");
        if (!image.isEmpty()) row.put("image_url", store(image.get(0)));
        s.getJSONArray("hardware").put(row);
        return message("Hardware progress saved.");
    }

    /** Keeps an uploaded file and gives the url it is served back at. */
    private String store(Part p) {
        String name = "uploads/" + (nextId++) + "-" + p.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, p.content);
        return base + "files/" + name;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = files.get(URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (bytes == null) { send(ex, 404, refused("File not found.")); return; }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // --- course modules ---

    private JSONObject modules(JSONObject s) throws JSONException {
        JSONObject category = data.getJSONObject("categories").optJSONObject(s.optString("category"));
        if (category == null) return reply(new JSONObject().put("assigned", false).put("message", "No course category is assigned to your account yet."));
        JSONArray modules = new JSONArray();
        int completed = 0, feedback = 0;
        JSONArray source = category.getJSONArray("modules");
        for (int i = 0; i < source.length(); i++) {
            JSONObject m = new JSONObject(source.getJSONObject(i).toString());
            JSONObject state = s.getJSONObject("progress").optJSONObject(String.valueOf(m.getInt("id")));
            if (state != null) for (Iterator<String> keys = state.keys(); keys.hasNext(); ) { String key = keys.next(); m.put(key, state.get(key)); }
            if (m.optBoolean("completed")) completed++;
            if (m.optBoolean("feedback_submitted")) feedback++;
            modules.put(m);
        }
        int total = modules.length();
        return reply(new JSONObject().put("assigned", true).put("category_name", category.getString("name")).put("duration", category.optString("duration"))
                .put("completion_percent", total == 0 ? 0 : Math.round(completed * 100f / total)).put("completed_modules", completed)
                .put("total_modules", total).put("feedback_modules", feedback).put("modules", modules));
    }

    private JSONObject updateModule(JSONObject s, JSONObject body) throws Exception {
        JSONObject category = data.getJSONObject("categories").optJSONObject(s.optString("category"));
        if (category == null) throw new Refusal(403, "No course category is assigned to your account yet.");
        int id = body.optInt("module_id");
        if (indexOf(category.getJSONArray("modules"), id) < 0) throw new Refusal(404, "Module not found.");
        JSONObject progress = s.getJSONObject("progress");
        JSONObject state = progress.optJSONObject(String.valueOf(id));
        if (state == null) progress.put(String.valueOf(id), state = new JSONObject());
        String now = STAMP.format(LocalDateTime.now());
        if ("toggle_completion".equals(body.optString("action"))) {
            boolean done = body.optBoolean("completed");
            state.put("completed", done).put("completed_at_display", done ? now : "");
            return message(done ? "Module marked completed." : "Module moved to pending.");
        }
        if (!"save_feedback".equals(body.optString("action"))) throw new Refusal(400, "Unknown action.");
        for (String rating : new String[]{"overall_rating", "understanding_rating", "practical_rating"}) {
            int value = body.optInt(rating);
            if (value < 1 || value > 5) throw new Refusal(422, "Ratings must be from 1 to 5.");
            state.put(rating, value);
        }
        if (!DIFFICULTIES.contains(body.optString("difficulty_level"))) throw new Refusal(422, "Unknown difficulty level.");
        if (body.optString("feedback_text").trim().isEmpty()) throw new Refusal(422, "Please enter your module feedback.");
        state.put("difficulty_level", body.getString("difficulty_level")).put("feedback_text", body.getString("feedback_text").trim())
                .put("suggestion_text", body.optString("suggestion_text").trim()).put("feedback_submitted", true).put("feedback_submitted_at_display", now);
        return message("Feedback saved.");
    }

    // --- materials ---

    private JSONObject materials(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray();
        int[] counts = new int[TYPES.length];
        for (JSONObject m : sorted(data.getJSONArray("materials"), "created_at")) {
            if (!m.getString("course_name").equals(s.optString("course"))) continue;
            JSONObject item = new JSONObject().put("title", m.getString("title")).put("description", m.optString("description"))
                    .put("types", m.getJSONArray("types")).put("file_extension", m.optString("file_extension")).put("course_name", m.getString("course_name"))
                    .put("created_at_display", DAY.format(LocalDate.parse(m.getString("created_at"))));
            if (m.has("file")) item.put("file_url", base + "files/" + m.getString("file"));
            if (m.has("embed")) item.put("embed_url", base + "files/" + m.getString("embed"));
            for (int t = 0; t < TYPES.length; t++) {
                if (!m.getJSONArray("types").toString().contains("\"" + TYPES[t] + "\"")) continue;
                counts[t]++;
                // A coding's preview is the head of its file.
                if (TYPES[t].equals("codings") && files.containsKey(m.optString("file"))) {
                    String[] lines = new String(files.get(m.getString("file")), StandardCharsets.UTF_8).split("\n");
                    item.put("code_preview", String.join("\n", Arrays.copyOf(lines, Math.min(lines.length, 40))));
                }
            }
            out.put(item);
        }
        JSONObject countJson = new JSONObject().put("all", out.length());
        for (int t = 0; t < TYPES.length; t++) countJson.put(TYPES[t], counts[t]);
        return reply(new JSONObject().put("materials", out).put("counts", countJson));
    }

    // --- helpers ---

    private static JSONObject reply(JSONObject payload) throws JSONException { return new JSONObject().put("data", payload); }

    private static JSONObject message(String text) throws JSONException { return new JSONObject().put("message", text); }

    private static LocalDate parseDate(String text) throws Refusal {
        try { return LocalDate.parse(text); } catch (Exception e) { throw new Refusal(422, "Invalid date."); }
    }

    private static int indexOf(JSONArray rows, int id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optInt("id") == id) return i;
        return -1;
    }

    /** Newest first, by the given date field and then by id. */
    private static List<JSONObject> sorted(JSONArray rows, String dateKey) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
        list.sort((a, b) -> {
            int byDate = b.optString(dateKey).compareTo(a.optString(dateKey));
            return byDate != 0 ? byDate : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        return list;
    }

    private static JSONArray newestFirst(JSONArray rows) throws JSONException { return new JSONArray(sorted(rows, "none")); }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static JSONObject json(HttpExchange ex) throws Exception {
        String text = new String(body(ex), StandardCharsets.UTF_8).trim();
        try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (JSONException e) { throw new Refusal(400, "Invalid JSON body."); }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static String refused(String message) { return "{\"ok\":false,\"message\":" + JSONObject.quote(message) + "}"; }

    private static void send(HttpExchange ex, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // --- multipart/form-data ---

    private static final class Part {
        final String name, fileName;
        final byte[] content;
        Part(String name, String fileName, byte[] content) { this.name = name; this.fileName = fileName; this.content = content; }
    }

    private static final class Form {
        final List<Part> parts = new ArrayList<>();
        String field(String name) {
            for (Part p : parts) if (p.name.equals(name) && p.fileName == null) return new String(p.content, StandardCharsets.UTF_8).trim();
            return "";
        }
        List<Part> files(String name) {
            List<Part> out = new ArrayList<>();
            for (Part p : parts) if (p.name.equals(name) && p.fileName != null) out.add(p);
            return out;
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static Form form(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw new Refusal(400, "Expected multipart/form-data.");
        byte[] body = body(ex);
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Form form = new Form();
        int pos = find(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = find(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) throw new Refusal(400, "Malformed multipart body.");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers), fileName = FILE_NAME.matcher(headers);
            if (name.find()) form.parts.add(new Part(name.group(1), fileName.find() ? fileName.group(1) : null, Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            pos = next;
        }
        return form;
    }

    private static int find(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}

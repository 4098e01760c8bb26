/*
 * Serves the app's JSON calls from one in-memory state tree. The constructor loads the accounts
 * resource, gives each account empty WorkTime, ProjectTime and DriveLog entry lists, turns each
 * preset recording's startMinutesBefore into an absolute startTime, and links the task tree. For
 * each request, handle reads the body and then works under the server's lock: it finds the caller
 * from the Authorization header, and call picks a handler by method name. A deep copy of the state
 * is taken first and put back if a runtime exception escapes, so a refused call leaves no partial
 * change. Recording calls move a user's per-kind status object through start, pause, resume,
 * update and stop; stop and create append finished entries, which filter and report later read,
 * and new ids all come from the one nextId counter in the state. account returns the live account
 * object itself, not a copy, and lastPushToken returns the token the last registerDeviceForPush
 * stored.
 */
package replacementserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the time-tracking web service that the app's TimrJsonApi talks to: it serves
 * POST /timr/timrapi/&lt;method&gt; on 127.0.0.1 with Basic auth as user@identifier.worktracker.example,
 * errors as 401, or 500 with {"message": ...}, and dates as epoch milliseconds. Its accounts come
 * from accounts.json; everything recorded is kept in memory and every answer is computed from
 * that state.
 */
public class ReplacementServer {

	private static final String API = "/timr/timrapi/";
	private static final String DOMAIN = ".worktracker.example";
	private static final String WORK = "WorkTime", PROJECT = "ProjectTime", DRIVE = "DriveLog";
	private static final Pattern RECORDING = Pattern.compile(
			"(start|stop|update|delete|pause|resume|create)(WorkTime|ProjectTime|DriveLog|WorkAndProjectTime)(Recording|Record)");
	private static final Gson GSON = new Gson();

	private final HttpServer http;
	private JsonObject state;
	private String lastPushToken;

	/** A refused request: answered with its HTTP status and {"message": ...}. */
	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private ReplacementServer(int port) throws IOException {
		state = JsonParser.parseReader(new InputStreamReader(
				ReplacementServer.class.getResourceAsStream("/accounts.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		long loaded = System.currentTimeMillis();
		for (JsonElement a : state.getAsJsonArray("accounts")) {
			JsonObject entries = new JsonObject();
			for (String kind : new String[] {WORK, PROJECT, DRIVE})
				entries.add(kind, new JsonArray());
			a.getAsJsonObject().add("entries", entries);
			// a recording the file leaves running started a number of minutes before the server did
			for (JsonElement u : a.getAsJsonObject().getAsJsonArray("users"))
				for (String kind : new String[] {WORK, PROJECT, DRIVE})
					if (u.getAsJsonObject().has(statusKey(kind))) {
						JsonObject info = u.getAsJsonObject().getAsJsonObject(statusKey(kind)).getAsJsonObject("info");
						info.addProperty("startTime", loaded - info.remove("startMinutesBefore").getAsLong() * 60000);
					}
			link(a.getAsJsonObject().getAsJsonArray("tasks"), 0);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(API, this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static ReplacementServer start(int port) throws IOException {
		return new ReplacementServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The live state of an account: users (with their recording statuses), tasks, cars, entries. */
	public synchronized JsonObject account(String identifier) {
		for (JsonElement a : state.getAsJsonArray("accounts"))
			if (a.getAsJsonObject().get("identifier").getAsString().equals(identifier))
				return a.getAsJsonObject();
		return null;
	}

	public synchronized String lastPushToken() {
		return lastPushToken;
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Replacement server on http://127.0.0.1:" + server.port() + API);
	}

	// ---------------------------------------------------------------------------------------------
	// Transport
	// ---------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String out;
		try {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = ex.getRequestBody().read(buffer)) > 0; )
				in.write(buffer, 0, n);
			String body = new String(in.toByteArray(), StandardCharsets.UTF_8);
			String method = ex.getRequestURI().getPath().substring(API.length());
			synchronized (this) {
				JsonObject saved = state.deepCopy();
				try {
					JsonObject[] caller = login(ex.getRequestHeaders().getFirst("Authorization"));
					Object result = call(method, caller[0], caller[1],
							body.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body));
					out = result instanceof String ? (String) result : GSON.toJson((JsonElement) result);
				} catch (RuntimeException e) {
					state = saved;
					throw e;
				}
			}
		} catch (Fail e) {
			code = e.code;
			out = message(e.getMessage());
		} catch (RuntimeException e) {
			code = 500;
			out = message("internal server error: " + e);
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				out.startsWith("{") || out.startsWith("[") ? "application/json; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String message(String text) {
		JsonObject m = new JsonObject();
		m.addProperty("message", text);
		return GSON.toJson(m);
	}

	private static Fail refuse(String message) {
		return new Fail(500, message);
	}

	/** Returns {account, user} for "Basic base64(login@identifier.worktracker.example:password)". */
	private JsonObject[] login(String authorization) {
		if (authorization != null && authorization.startsWith("Basic ")) {
			String s = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = s.indexOf(':'), at = s.lastIndexOf('@', colon);
			if (colon > 0 && at > 0 && s.substring(0, colon).endsWith(DOMAIN)) {
				JsonObject account = account(s.substring(at + 1, colon - DOMAIN.length()));
				if (account != null)
					for (JsonElement u : account.getAsJsonArray("users")) {
						JsonObject user = u.getAsJsonObject();
						if (user.get("login").getAsString().equals(s.substring(0, at))
								&& user.get("password").getAsString().equals(s.substring(colon + 1)))
							return new JsonObject[] {account, user};
					}
			}
		}
		throw new Fail(401, "Wrong identifier, user name or password");
	}

	private Object call(String method, JsonObject acc, JsonObject me, JsonElement req) {
		switch (method) {
			case "authenticate":
			case "refresh":
				return sync(acc, me);
			case "saveSetupWizardInfo":
				setup(acc, me, req.getAsJsonObject());
				return sync(acc, me);
			case "registerDeviceForPush":
				lastPushToken = req.getAsJsonObject().get("pushToken").getAsString();
				me.addProperty("pushToken", lastPushToken);
				return new JsonObject();
			case "addTask":
				return addTask(acc, me, req.getAsJsonObject());
			case "filterWorkTimes":
				return filter(acc, me, WORK, req.getAsJsonObject());
			case "filterProjectTimes":
				return filter(acc, me, PROJECT, req.getAsJsonObject());
			case "filterDriveLogs":
				return filter(acc, me, DRIVE, req.getAsJsonObject());
			case "getWorkTimeReport":
				return report(acc, me, WORK, req);
			case "getProjectTimeReport":
				return report(acc, me, PROJECT, req);
			case "getDriveLogReport":
				return report(acc, me, DRIVE, req);
		}
		Matcher m = RECORDING.matcher(method);
		if (m.matches() && m.group(1).equals("create") == m.group(3).equals("Record")
				&& !(m.group(2).equals(DRIVE) && m.group(1).matches("pause|resume"))) {
			if (!m.group(2).equals("WorkAndProjectTime"))
				return record(acc, me, m.group(1), m.group(2), req.getAsJsonObject());
			return both(acc, me, m.group(1), req.getAsJsonObject());
		}
		throw new Fail(404, "unknown method " + method);
	}

	// ---------------------------------------------------------------------------------------------
	// Sign-in, wizard, tasks
	// ---------------------------------------------------------------------------------------------

	/** The answer of authenticate, refresh and saveSetupWizardInfo. */
	private JsonObject sync(JsonObject acc, JsonObject me) {
		if (!has(me, "uuid"))
			me.addProperty("uuid", UUID.randomUUID().toString());
		JsonObject r = new JsonObject();
		r.add("uuid", me.get("uuid"));
		r.add("user", user(acc, me, true));
		JsonArray team = new JsonArray();
		for (JsonObject u : team(acc, me))
			if (u != me)
				team.add(user(acc, u, true));
		r.add("teamMembers", team);
		JsonObject options = acc.getAsJsonObject("options").deepCopy();
		options.addProperty("teamLeader", bool(me, "teamLeader"));
		options.addProperty("editDriveTimeLogAllowed", bool(options, "editDriveTimeLogAllowed"));
		r.add("options", options);
		r.add("workTimeTypes", acc.get("workTimeTypes"));
		r.add("cars", acc.get("cars"));
		JsonArray reportUsers = new JsonArray();
		for (JsonObject u : team(acc, me))
			reportUsers.add(user(acc, u, false));
		r.add("reportUsers", reportUsers);
		r.add("assignedTasks", acc.get("tasks"));
		return r;
	}

	private JsonObject user(JsonObject acc, JsonObject u, boolean statuses) {
		JsonObject o = new JsonObject();
		for (String key : new String[] {"id", "firstName", "lastName"})
			o.add(key, u.get(key));
		if (statuses)
			for (String kind : new String[] {WORK, PROJECT, DRIVE})
				o.add(statusKey(kind), status(acc, u, kind));
		return o;
	}

	/** The caller followed by the members of their team (only the caller for a non-leader). */
	private static List<JsonObject> team(JsonObject acc, JsonObject me) {
		List<JsonObject> users = new ArrayList<>();
		users.add(me);
		if (bool(me, "teamLeader") && me.has("team"))
			for (JsonElement id : me.getAsJsonArray("team"))
				users.add(byId(acc.getAsJsonArray("users"), id.getAsLong()));
		return users;
	}

	private void setup(JsonObject acc, JsonObject me, JsonObject info) {
		JsonObject options = acc.getAsJsonObject("options");
		options.addProperty("workTimeEnabled", bool(info, "workingTimeEnabled"));
		options.addProperty("projectTimeEnabled", bool(info, "projectTimeEnabled"));
		options.addProperty("driveLogEnabled", bool(info, "driveLogEnabled"));
		JsonArray types = acc.getAsJsonArray("workTimeTypes");
		if (has(info, "workingTimeTypes"))
			for (JsonElement name : info.getAsJsonArray("workingTimeTypes")) {
				JsonObject type = new JsonObject();
				type.addProperty("id", nextId());
				type.add("name", name);
				type.addProperty("description", "");
				types.add(type);
			}
		if (has(info, "taskStructure")) {
			JsonArray tree = new JsonArray();
			tree.add(info.get("taskStructure"));
			newIds(tree);
			link(tree, 0);
			acc.getAsJsonArray("tasks").addAll(tree);
		}
		if (has(info, "car")) {
			JsonObject car = info.getAsJsonObject("car");
			car.addProperty("id", nextId());
			car.addProperty("usable", true);
			car.addProperty("lastEntry", 0);
			acc.getAsJsonArray("cars").add(car);
		}
		// today's work time starts at the given time, with the first work time type, on a plan that allows work time
		if (bool(info, "workingTimeEnabled") && has(info, "startTimeToday") && types.size() > 0 && bool(options, "workTimeAllowed")
				&& !status(acc, me, WORK).get("currentlyRecording").getAsBoolean()) {
			JsonObject start = new JsonObject();
			start.add("startTime", info.get("startTimeToday"));
			start.addProperty("startTimeZone", zone(info.get("startTimeToday").getAsLong()));
			start.add("workTimeTypeId", types.get(0).getAsJsonObject().get("id"));
			record(acc, me, "start", WORK, start);
		}
	}

	private JsonObject addTask(JsonObject acc, JsonObject me, JsonObject task) {
		if (!bool(acc.getAsJsonObject("options"), "addTaskAllowed"))
			throw refuse("Adding tasks is not allowed");
		if (!has(task, "name") || task.get("name").getAsString().trim().isEmpty())
			throw refuse("The task needs a name");
		long parentId = num(task, "parentTaskId", 0);
		JsonObject parent = parentId == 0 ? null : byId(tasks(acc.getAsJsonArray("tasks"), new JsonArray()), parentId);
		if (parentId != 0 && parent == null)
			throw refuse("Unknown parent task " + parentId);
		JsonObject t = new JsonObject();
		t.addProperty("id", nextId());
		t.add("name", task.get("name"));
		t.addProperty("description", has(task, "description") ? task.get("description").getAsString() : "");
		t.addProperty("parentTaskId", parentId);
		t.addProperty("billable", bool(task, "billable"));
		t.addProperty("bookable", true);
		t.add("subtasks", new JsonArray());
		(parent == null ? acc.getAsJsonArray("tasks") : parent.getAsJsonArray("subtasks")).add(t);
		JsonObject r = new JsonObject();
		r.add("response", sync(acc, me));
		return r;
	}

	/** Sets each task's parentTaskId from its place in the tree. */
	private static void link(JsonArray tasks, long parentId) {
		for (JsonElement t : tasks) {
			t.getAsJsonObject().addProperty("parentTaskId", parentId);
			if (!t.getAsJsonObject().has("subtasks"))
				t.getAsJsonObject().add("subtasks", new JsonArray());
			link(t.getAsJsonObject().getAsJsonArray("subtasks"), t.getAsJsonObject().get("id").getAsLong());
		}
	}

	private void newIds(JsonArray tasks) {
		for (JsonElement t : tasks) {
			t.getAsJsonObject().addProperty("id", nextId());
			if (t.getAsJsonObject().has("subtasks"))
				newIds(t.getAsJsonObject().getAsJsonArray("subtasks"));
		}
	}

	/** All tasks of a tree, parents before their subtasks. */
	private static JsonArray tasks(JsonArray tree, JsonArray out) {
		for (JsonElement t : tree) {
			out.add(t);
			tasks(t.getAsJsonObject().getAsJsonArray("subtasks"), out);
		}
		return out;
	}

	// ---------------------------------------------------------------------------------------------
	// Recording
	// ---------------------------------------------------------------------------------------------

	/** Acts on each user of the request's users list (the caller when empty); answers the last one's status. */
	private JsonObject record(JsonObject acc, JsonObject me, String op, String kind, JsonObject req) {
		JsonObject status = null;
		for (JsonObject u : targets(acc, me, req))
			status = apply(acc, u, op, kind, req);
		return status.deepCopy();
	}

	private static List<JsonObject> targets(JsonObject acc, JsonObject me, JsonObject req) {
		List<JsonObject> users = new ArrayList<>();
		if (has(req, "users"))
			for (JsonElement u : req.getAsJsonArray("users")) {
				JsonObject user = null;
				for (JsonObject member : team(acc, me))
					if (member.get("id").getAsLong() == u.getAsJsonObject().get("id").getAsLong())
						user = member;
				if (user == null)
					throw refuse("User " + u.getAsJsonObject().get("id") + " is not a member of your team");
				users.add(user);
			}
		if (users.isEmpty())
			users.add(me);
		return users;
	}

	private JsonObject apply(JsonObject acc, JsonObject u, String op, String kind, JsonObject req) {
		JsonObject status = status(acc, u, kind);
		JsonObject info = has(status, "info") ? status.getAsJsonObject("info") : null;
		boolean running = status.get("currentlyRecording").getAsBoolean(), paused = status.get("paused").getAsBoolean();
		String name = kind.equals(WORK) ? "work time" : kind.equals(PROJECT) ? "project time" : "drive";
		String who = u.get("firstName").getAsString() + " " + u.get("lastName").getAsString();
		long now = System.currentTimeMillis();
		if (!op.equals("create") && running == op.equals("start"))
			throw refuse(running ? "A " + name + " of " + who + " is already running" : "No " + name + " of " + who + " is running");
		switch (op) {
			case "start":
				info = info(acc, kind, req);
				info.addProperty("breakTime", num(info, "breakTime", 0));
				info.addProperty("recordingUuid", UUID.randomUUID().toString());
				if (!has(info, "startTime"))
					info.addProperty("startTime", now);
				for (String key : new String[] {"endTime", "endTimeZone", "endPosition", "pausedAt", "pausedAtTimeZone"})
					info.remove(key);
				running = true;
				break;
			case "pause":
				if (paused)
					throw refuse("The " + name + " of " + who + " is already paused");
				info.addProperty("pausedAt", num(req, "dateTime", now));
				info.add("pausedAtTimeZone", req.get("timeZone"));
				paused = true;
				break;
			case "resume":
				if (!paused)
					throw refuse("The " + name + " of " + who + " is not paused");
				addBreak(info, num(req, "dateTime", now));
				paused = false;
				break;
			case "update":
				info = merge(acc, kind, info, req);
				for (String key : new String[] {"endTime", "endTimeZone", "endPosition"})
					info.remove(key);
				// while paused, the break a request carries holds the pause so far: the pause counts on from now
				if (paused && has(req, "breakTime"))
					info.addProperty("pausedAt", now);
				break;
			case "stop":
				long storedBreak = num(info, "breakTime", 0);
				info = merge(acc, kind, info, req);
				if (!has(info, "endTime"))
					info.addProperty("endTime", now);
				// while paused, a break other than the stored one is the whole break, the pause included;
				// the stored break (a team stop from the list alone) gets the pause so far
				if (paused)
					addBreak(info, num(info, "breakTime", 0) != storedBreak ? info.get("pausedAt").getAsLong() : info.get("endTime").getAsLong());
				keep(acc, u, kind, info);
				running = paused = false;
				break;
			case "delete":
				info = lastEntry(acc, u, kind);
				running = paused = false;
				break;
			case "create":
				JsonObject created = new JsonObject();
				created.addProperty("currentlyRecording", false);
				created.addProperty("paused", false);
				info = info(acc, kind, req);
				info.addProperty("breakTime", num(info, "breakTime", 0));
				created.add("info", keep(acc, u, kind, info));
				return created;
		}
		status.addProperty("currentlyRecording", running);
		status.addProperty("paused", paused);
		status.add("info", info);
		return status;
	}

	/**
	 * The combined calls: work time and project time together, each part acting on its own
	 * users; both statuses are answered. Start and create need both parts; the other calls act on
	 * the parts that are in a state for them, and are refused when neither is.
	 */
	private JsonObject both(JsonObject acc, JsonObject me, String op, JsonObject req) {
		String suffix = op.equals("pause") || op.equals("resume") ? "PausingInfo" : "RecordingInfo";
		JsonObject r = new JsonObject();
		int skipped = 0;
		for (String kind : new String[] {WORK, PROJECT}) {
			JsonObject part = req.getAsJsonObject(kind.equals(WORK) ? "workTime" + suffix : "projectTime" + suffix);
			String key = kind.equals(WORK) ? "workTimeRecording" : "projectTimeRecording";
			JsonObject status = status(acc, targets(acc, me, part).get(0), kind);
			boolean running = status.get("currentlyRecording").getAsBoolean(), paused = status.get("paused").getAsBoolean();
			if (!op.equals("start") && !op.equals("create") && (!running || op.equals("pause") && paused || op.equals("resume") && !paused)) {
				skipped++;
				r.add(key, status.deepCopy());
			} else {
				r.add(key, record(acc, me, op, kind, part));
			}
		}
		if (skipped == 2)
			throw refuse("No work time or project time to " + op);
		return r;
	}

	private static String statusKey(String kind) {
		return Character.toLowerCase(kind.charAt(0)) + kind.substring(1) + "RecordingStatus";
	}

	/** The user's live status of a kind: {currentlyRecording, paused, info}. */
	private JsonObject status(JsonObject acc, JsonObject u, String kind) {
		if (!u.has(statusKey(kind))) {
			JsonObject status = new JsonObject();
			status.addProperty("currentlyRecording", false);
			status.addProperty("paused", false);
			status.add("info", lastEntry(acc, u, kind));
			u.add(statusKey(kind), status);
		}
		return u.getAsJsonObject(statusKey(kind));
	}

	/**
	 * A recording info from a request, checked against the account. A work time info always has
	 * workTimeTypeId, a drive log info carId, a project time info neither: the app tells them
	 * apart by these keys.
	 */
	private static JsonObject info(JsonObject acc, String kind, JsonObject req) {
		JsonObject info = req.deepCopy();
		info.remove("users");
		if (kind.equals(WORK) && byId(acc.getAsJsonArray("workTimeTypes"), num(info, "workTimeTypeId", 0)) == null)
			throw refuse("Unknown work time type");
		if (kind.equals(DRIVE) && byId(acc.getAsJsonArray("cars"), num(info, "carId", 0)) == null)
			throw refuse("Unknown car");
		if (kind.equals(PROJECT)) {
			info.remove("workTimeTypeId");
			info.remove("carId");
			JsonObject task = byId(tasks(acc.getAsJsonArray("tasks"), new JsonArray()), num(info, "taskId", 0));
			if (task == null)
				throw refuse("Unknown task");
			if (!bool(task, "bookable"))
				throw refuse("The task " + task.get("name").getAsString() + " cannot be booked");
		}
		return info;
	}

	/** The request's fields over the running recording; its uuid and pause stay the server's. */
	private static JsonObject merge(JsonObject acc, String kind, JsonObject current, JsonObject req) {
		JsonObject info = current.deepCopy();
		for (Map.Entry<String, JsonElement> field : info(acc, kind, req).entrySet())
			if (!field.getKey().matches("recordingUuid|pausedAt|pausedAtTimeZone"))
				info.add(field.getKey(), field.getValue());
		return info;
	}

	private static void addBreak(JsonObject info, long until) {
		long minutes = Math.max(0, (until - info.get("pausedAt").getAsLong()) / 60000);
		info.addProperty("breakTime", info.get("breakTime").getAsLong() + minutes);
		info.remove("pausedAt");
		info.remove("pausedAtTimeZone");
	}

	/** Keeps a finished recording as an entry of the account; a drive moves its car's last mileage. */
	private JsonObject keep(JsonObject acc, JsonObject u, String kind, JsonObject info) {
		if (!has(info, "startTime") || !has(info, "endTime"))
			throw refuse("Start and end time are needed");
		if (info.get("endTime").getAsLong() < info.get("startTime").getAsLong())
			throw refuse("The end time lies before the start time");
		if (kind.equals(DRIVE)) {
			if (num(info, "endMileage", 0) < num(info, "startMileage", 0))
				throw refuse("The end mileage lies below the start mileage");
			JsonObject car = byId(acc.getAsJsonArray("cars"), info.get("carId").getAsLong());
			car.addProperty("lastEntry", Math.max(num(car, "lastEntry", 0), num(info, "endMileage", 0)));
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("id", nextId());
		entry.add("userId", u.get("id"));
		entry.addProperty("status", "CHANGEABLE");
		entry.add("info", info.deepCopy());
		acc.getAsJsonObject("entries").getAsJsonArray(kind).add(entry);
		return info;
	}

	/** The info of the user's latest finished entry of a kind (for the app's next add window), or null. */
	private static JsonObject lastEntry(JsonObject acc, JsonObject u, String kind) {
		JsonObject last = null;
		for (JsonElement e : acc.getAsJsonObject("entries").getAsJsonArray(kind)) {
			JsonObject info = e.getAsJsonObject().getAsJsonObject("info");
			if (e.getAsJsonObject().get("userId").equals(u.get("id"))
					&& (last == null || info.get("endTime").getAsLong() >= last.get("endTime").getAsLong()))
				last = info;
		}
		return last == null ? null : last.deepCopy();
	}

	// ---------------------------------------------------------------------------------------------
	// Filters and reports
	// ---------------------------------------------------------------------------------------------

	private static JsonArray filter(JsonObject acc, JsonObject me, String kind, JsonObject c) {
		Set<Long> users = new HashSet<>(), allowed = new HashSet<>(), tasks = null, cars = ids(c, "cars"), types = ids(c, "workTimeTypes");
		for (JsonObject u : team(acc, me))
			allowed.add(u.get("id").getAsLong());
		users.addAll(ids(c, "users"));
		users.retainAll(allowed);
		if (ids(c, "users").isEmpty())
			users = allowed;
		if (has(c, "task")) {
			JsonObject task = byId(tasks(acc.getAsJsonArray("tasks"), new JsonArray()), num(c.getAsJsonObject("task"), "id", 0));
			tasks = new HashSet<>();
			if (task != null) {
				tasks.add(task.get("id").getAsLong());
				if (!has(c, "includeChildTasks") || bool(c, "includeChildTasks"))
					tasks.addAll(ids(tasks(task.getAsJsonArray("subtasks"), new JsonArray())));
			}
		}
		// the span is taken as whole days: from the start day's midnight to the end day's end
		long from = has(c, "startTime") ? day(c.get("startTime").getAsLong(), 0) : Long.MIN_VALUE;
		long to = has(c, "endTime") ? day(c.get("endTime").getAsLong(), 1) : Long.MAX_VALUE;
		Set<String> statuses = new HashSet<>();
		if (has(c, "statuses"))
			for (JsonElement s : c.getAsJsonArray("statuses"))
				statuses.add(s.getAsString());
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement element : acc.getAsJsonObject("entries").getAsJsonArray(kind)) {
			JsonObject e = element.getAsJsonObject(), info = e.getAsJsonObject("info");
			long start = info.get("startTime").getAsLong();
			if (users.contains(e.get("userId").getAsLong()) && start >= from && start < to
					&& (statuses.isEmpty() || statuses.contains(e.get("status").getAsString()))
					&& (tasks == null || tasks.contains(num(info, "taskId", 0)))
					&& (!has(c, "billable") || bool(c, "billable") == bool(info, "billable"))
					&& (cars.isEmpty() || cars.contains(num(info, "carId", 0)))
					&& (!has(c, "business") || bool(c, "business") == bool(info, "business"))
					&& (types.isEmpty() || types.contains(num(info, "workTimeTypeId", 0))))
				found.add(e);
		}
		found.sort((a, b) -> Long.compare(b.getAsJsonObject("info").get("startTime").getAsLong(),
				a.getAsJsonObject("info").get("startTime").getAsLong()));
		JsonArray out = new JsonArray();
		for (JsonObject e : found)
			out.add(entry(acc, kind, e));
		return out;
	}

	/** An entry as the app's WorkTime, ProjectTime or DriveLog reads it. */
	private static JsonObject entry(JsonObject acc, String kind, JsonObject e) {
		JsonObject info = e.getAsJsonObject("info"), o = new JsonObject();
		JsonObject u = byId(acc.getAsJsonArray("users"), e.get("userId").getAsLong());
		o.add("id", e.get("id"));
		o.add("user", new JsonObject());
		for (String key : new String[] {"id", "firstName", "lastName"})
			o.getAsJsonObject("user").add(key, u.get(key));
		o.add("startTime", info.get("startTime"));
		o.add("endTime", info.get("endTime"));
		o.addProperty("duration", info.get("endTime").getAsLong() - info.get("startTime").getAsLong());
		o.add("breakTime", info.get("breakTime"));
		o.addProperty("changed", bool(info, "changed"));
		o.add("status", e.get("status"));
		if (kind.equals(WORK)) {
			o.add("workTimeType", byId(acc.getAsJsonArray("workTimeTypes"), info.get("workTimeTypeId").getAsLong()));
		} else if (kind.equals(PROJECT)) {
			JsonObject task = byId(tasks(acc.getAsJsonArray("tasks"), new JsonArray()), info.get("taskId").getAsLong());
			o.add("task", new JsonObject());
			o.getAsJsonObject("task").add("id", task.get("id"));
			o.getAsJsonObject("task").add("name", task.get("name"));
			o.addProperty("billable", bool(info, "billable"));
		} else {
			JsonObject car = byId(acc.getAsJsonArray("cars"), info.get("carId").getAsLong());
			o.add("car", car.deepCopy());
			o.addProperty("startMileage", num(info, "startMileage", 0));
			o.addProperty("endMileage", num(info, "endMileage", 0));
			o.addProperty("distance", num(info, "endMileage", 0) - num(info, "startMileage", 0));
			for (String key : new String[] {"route", "purpose", "visited"})
				o.add(key, info.get(key));
			o.addProperty("business", bool(info, "business"));
		}
		if (!kind.equals(DRIVE))
			o.add("description", info.get("description"));
		return o;
	}

	/** Base64 of a PDF listing the entries with the given ids. */
	private static String report(JsonObject acc, JsonObject me, String kind, JsonElement ids) {
		if (!ids.isJsonArray() || ids.getAsJsonArray().size() == 0)
			throw refuse("There are no entries for a report");
		JsonObject all = new JsonObject();
		all.add("statuses", new JsonArray());
		JsonArray entries = filter(acc, me, kind, all);
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy HH:mm"), time = new SimpleDateFormat("HH:mm");
		List<String> lines = new ArrayList<>();
		lines.add((kind.equals(WORK) ? "Work time" : kind.equals(PROJECT) ? "Project time" : "Drive log") + " report");
		lines.add(acc.get("identifier").getAsString() + ", created " + day.format(new Date()));
		lines.add("");
		long total = 0, billable = 0, distance = 0;
		for (JsonElement id : ids.getAsJsonArray()) {
			JsonObject e = byId(entries, id.getAsLong());
			if (e == null)
				throw refuse("Unknown entry " + id);
			long minutes = e.get("duration").getAsLong() / 60000 - e.get("breakTime").getAsLong();
			String line = day.format(new Date(e.get("startTime").getAsLong())) + "-" + time.format(new Date(e.get("endTime").getAsLong()))
					+ "  " + e.getAsJsonObject("user").get("firstName").getAsString() + " " + e.getAsJsonObject("user").get("lastName").getAsString() + "  ";
			total += minutes;
			if (kind.equals(WORK)) {
				line += e.getAsJsonObject("workTimeType").get("name").getAsString() + "  " + hours(minutes);
			} else if (kind.equals(PROJECT)) {
				billable += bool(e, "billable") ? minutes : 0;
				line += e.getAsJsonObject("task").get("name").getAsString() + "  " + hours(minutes) + (bool(e, "billable") ? "  billable" : "");
			} else {
				distance += e.get("distance").getAsLong();
				line += e.getAsJsonObject("car").get("name").getAsString() + "  " + e.get("startMileage") + "-" + e.get("endMileage")
						+ " km (" + e.get("distance") + " km)  " + (bool(e, "business") ? "business" : "private") + "  " + text(e, "route");
			}
			lines.add(kind.equals(DRIVE) ? line : line + "  " + text(e, "description"));
		}
		lines.add("");
		lines.add(ids.getAsJsonArray().size() + " entries, total " + hours(total)
				+ (kind.equals(PROJECT) ? ", billable " + hours(billable) : kind.equals(DRIVE) ? ", " + distance + " km" : ""));
		return Base64.getEncoder().encodeToString(pdf(lines));
	}

	private static byte[] pdf(List<String> text) {
		// the standard font knows Latin-1 only; a line longer than 120 characters goes on in the next
		List<String> lines = new ArrayList<>();
		for (String line : text) {
			String s = line.replaceAll("\\s", " ").replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
			for (int cut; s.length() > 120; s = s.substring(cut).trim()) {
				cut = s.lastIndexOf(' ', 120) > 0 ? s.lastIndexOf(' ', 120) : 120;
				lines.add(s.substring(0, cut));
			}
			lines.add(s);
		}
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (int first = 0; first < lines.size(); first += 60) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(font, 9);
					cs.setLeading(12);
					cs.newLineAtOffset(40, page.getMediaBox().getHeight() - 40);
					for (String line : lines.subList(first, Math.min(lines.size(), first + 60))) {
						cs.showText(line);
						cs.newLine();
					}
					cs.endText();
				}
			}
			doc.save(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------

	private long nextId() {
		long id = state.get("nextId").getAsLong();
		state.addProperty("nextId", id + 1);
		return id;
	}

	private static boolean has(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull();
	}

	private static boolean bool(JsonObject o, String key) {
		return has(o, key) && o.get(key).getAsBoolean();
	}

	private static long num(JsonObject o, String key, long otherwise) {
		return has(o, key) ? o.get(key).getAsLong() : otherwise;
	}

	private static String text(JsonObject o, String key) {
		return has(o, key) ? o.get(key).getAsString() : "";
	}

	private static JsonObject byId(JsonArray a, long id) {
		for (JsonElement e : a)
			if (e.getAsJsonObject().get("id").getAsLong() == id)
				return e.getAsJsonObject();
		return null;
	}

	private static Set<Long> ids(JsonObject o, String key) {
		return has(o, key) ? ids(o.getAsJsonArray(key)) : new HashSet<Long>();
	}

	private static Set<Long> ids(JsonArray a) {
		Set<Long> ids = new HashSet<>();
		for (JsonElement e : a)
			ids.add(e.getAsJsonObject().get("id").getAsLong());
		return ids;
	}

	/** Midnight of the day of time, plus days. */
	private static long day(long time, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	private static String hours(long minutes) {
		return String.format("%d:%02d h", minutes / 60, minutes % 60);
	}

	/** The zone text the app uses, "+HH:MM". */
	private static String zone(long time) {
		String id = ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli(time)).getId();
		return id.equals("Z") ? "+00:00" : id;
	}
}

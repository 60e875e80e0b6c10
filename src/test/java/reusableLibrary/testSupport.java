/*
 * Test scaffolding shared by all test classes. start opens the database connection from config and
 * starts the HTTP server once per JVM, recording its address in base. insert binds any row into a
 * table, and scenario and step build RUNCHART and step rows on top of it. stepStatuses reads back
 * the statuses from the generated Cucumber JSON. pageCalled and the two flags couple the page and
 * API handlers, so a test can make the API answer wait until the page has been fetched.
 */
package reusableLibrary;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the tests: the automation_test database, and a page (/page) and an API (any other
 * path) served on 127.0.0.1. The API answers 201 with the request's name, path, appId and
 * Authorization header, and the fixed id C42 and count 3.
 */
class testSupport {

	/**
	 * Null until start has run, which also makes it the marker that the server is already up.
	 */
	static String base;
	/**
	 * Counted down on every /page request. Tests replace it with a fresh latch before a run that
	 * must wait on it.
	 */
	static CountDownLatch pageCalled = new CountDownLatch(1);
	// When set, the API waits for a /page request first, and apiWaitedForPage tells if one came.
	static volatile boolean holdApiUntilPage, apiWaitedForPage;

	private static final String PAGE = "<html><body><input id='name' name='who' oninput=\"document.getElementById('out')"
			+ ".textContent='Hello '+this.value\"><button id='go' onclick=\"document.getElementById('out')"
			+ ".textContent='Clicked'\">Go</button><div id='out'></div></body></html>";

	/**
	 * Synchronized with an early return, so concurrent or repeated calls share one server and one
	 * connection.
	 */
	static synchronized void start() throws IOException {
		if (base != null) {
			return;
		}
		new dbRepository().init_dbConnection(new configReader().init_prop());
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// has started.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a /page request be served while an API request is blocked on the
		// latch. A single thread would deadlock.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/page", ex -> {
			pageCalled.countDown();
			reply(ex, 200, "text/html", PAGE);
		});
		// HttpServer picks the longest matching context, so every path except /page lands here.
		server.createContext("/", ex -> {
			try {
				if (holdApiUntilPage) {
					// Waits at most 30 seconds. The result is false if the page never came.
					apiWaitedForPage = pageCalled.await(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, Object> answer = new HashMap<>();
			answer.put("id", "C42");
			answer.put("count", 3);
			answer.put("path", ex.getRequestURI().getPath());
			// getFirst gives null for a missing header, and Gson leaves null map values out of the
			// JSON, so the key is then absent.
			answer.put("appId", ex.getRequestHeaders().getFirst("appId"));
			answer.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
			// An empty body means no name. A non-empty body must be a JSON object with a string
			// name, or the handler throws.
			if (!body.isEmpty()) {
				answer.put("name", JsonParser.parseString(body).getAsJsonObject().get("name").getAsString());
			}
			reply(ex, 201, "application/json", new Gson().toJson(answer));
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// The exact body length is sent first, so the response is not chunked.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void clearTables() throws SQLException {
		for (String table : new String[] { "RUNCHART", "SCN_STEPS_AUTOMATION", "API", "RUN_TIME_DATA", "COMMON_DATA" }) {
			// Deletes every row of each table, so each test starts from empty tables.
			dbRepository.conn.createStatement().executeUpdate("DELETE FROM " + table);
		}
	}

	static void insert(String table, String columns, Object... values) throws SQLException {
		// One "?" per value, bound in order. Table and column names are pasted into the SQL as
		// given.
		String marks = String.join(",", Collections.nCopies(values.length, "?"));
		try (PreparedStatement st = dbRepository.conn
				.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")")) {
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	/** A RUNCHART row for user1, marked to execute. */
	static void scenario(String scn, String desc, String tag, String dataset, int seq) throws SQLException {
		insert("RUNCHART", "SCN_ID, SCN_DESCRIPTION, TAG, DATASET_ID, EXECUTE, EXECUTED_BY, EXECUTION_SEQUENCE",
				scn, desc, tag, dataset, "Y", "user1", seq);
	}

	/** A step row of SCN_STEPS_AUTOMATION, in order seq, with its test data in column dataset. */
	static void step(String scn, int seq, String keyword, String type, String locator, String hardAssert,
			String dataset, String data) throws SQLException {
		// The dataset id is used as a column name. FIELD_NAME repeats the locator,
		// ITERATION_SEQUENCE carries the step order, and the skip flags are always N.
		insert("SCN_STEPS_AUTOMATION", "SCN_ID, STEP_ID, STEP_DESCRIPTION, FIELD_NAME, KEYWORD, TYPE, LOCATOR, SKIP_STEP,"
				+ " SKIP_SS, HARD_ASSERT, FUNC_SEQUENCE, SUBFUNC_SEQUENCE, ITERATION, ITERATION_SEQUENCE, " + dataset,
				scn, String.valueOf(seq), keyword + " step " + seq, locator, keyword, type, locator, "N", "N", hardAssert,
				1, 1, 1, seq, data);
	}

	/** The step statuses of each scenario in reports/json_files, by scenario id. */
	static Map<String, List<String>> stepStatuses() throws IOException {
		Map<String, List<String>> statuses = new HashMap<>();
		// reports/json_files must exist, since listFiles returns null otherwise.
		for (File file : new File("reports/json_files").listFiles()) {
			for (JsonElement feature : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
				List<String> list = new ArrayList<>();
				for (JsonElement element : feature.getAsJsonObject().getAsJsonArray("elements")) {
					JsonArray steps = element.getAsJsonObject().getAsJsonArray("steps");
					steps.forEach(s -> list.add(s.getAsJsonObject().getAsJsonObject("result").get("status").getAsString()));
				}
				// Keyed by feature name, so a later file with the same scenario replaces the
				// earlier entry.
				statuses.put(feature.getAsJsonObject().get("name").getAsString(), list);
			}
		}
		return statuses;
	}
}

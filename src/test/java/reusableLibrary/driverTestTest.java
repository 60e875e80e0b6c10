/*
 * Each test fills RUNCHART, SCN_STEPS_AUTOMATION and API rows through testSupport and runs
 * driverTest.trigger_execution with a tag, user and mode. The mode is "s" for serial or "p" for
 * parallel. It then checks the step statuses in the generated Cucumber JSON, the HTML reports, run
 * data and backups. Web steps drive a real browser against testSupport's /page. The API step posts
 * to the same server, which lets the parallel test prove both scenarios run at once.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Runs batches through driverTest.trigger_execution, with Chromium, as the program does.
 */
class driverTestTest {

	/**
	 * WEB1's expected results. Step 3 soft-fails on "Hello Bob" but the run goes on. Step 6
	 * hard-fails, because the text is "Clicked" and not "Wrong", so step 7 is Skipped.
	 */
	static final List<String> WEB_STATUSES = List.of("Passed", "Passed", "Failed", "Passed", "Passed", "Failed",
			"Skipped");

	@BeforeEach
	void setUp() throws Exception {
		testSupport.start();
		testSupport.clearTables();
	}

	/**
	 * API1 (DS1): a POST. WEB1, after it: a soft failure it goes on after, then a hard failure that
	 * skips its last step.
	 */
	void addBatch(String webDataset) throws Exception {
		// API1 runs first (sequence 1) and WEB1 second; webDataset names the column holding WEB1's
		// test data.
		testSupport.scenario("API1", "Create a customer", "smoke,api", "DS1", 1);
		testSupport.scenario("WEB1", "Greet a user", "smoke", webDataset, 2);
		testSupport.step("WEB1", 1, "navigate", "", "", "Y", webDataset, testSupport.base + "/page");
		testSupport.step("WEB1", 2, "entertext", "id", "name", "Y", webDataset, "Bob");
		testSupport.step("WEB1", 3, "verifytext", "id", "out", "N", webDataset, "Hello Nobody");
		testSupport.step("WEB1", 4, "click", "id", "go", "Y", webDataset, "");
		testSupport.step("WEB1", 5, "verifytext", "xpath", "//div[@id='out']", "Y", webDataset, "Clicked");
		testSupport.step("WEB1", 6, "verifytext", "css", "#out", "Y", webDataset, "Wrong");
		testSupport.step("WEB1", 7, "click", "id", "go", "Y", webDataset, "");
		testSupport.step("API1", 1, "api", "", "", "Y", "DS1", "");
		// The verification matches what the server returns, 201 with name Alice and count 3, and
		// the retrieval stores the response id as custId.
		testSupport.insert("API", "SCN_ID, STEP_ID, REQUEST_TYPE, URI, REQUEST_BODY_DATA, RESPONSE_VERIFICATION, RESPONSE_RETRIEVE",
				"API1", "1", "POST", testSupport.base + "/ELCM/customers", "{\"name\":\"Alice\"}",
				"{\"status_code\":201,\"name\":\"Alice\",\"count\":3}", "{\"id\":\"custId\"}");
	}

	@Test
	void serialBatchWritesReportsRunDataAndResponse() throws Exception {
		addBatch("DS1");
		// ERR1's first step has no keyword, so the step throws; NOCOL1's dataset is no column, so it has no steps
		testSupport.scenario("ERR1", "Step without keyword", "smoke", "DS1", 3);
		testSupport.step("ERR1", 1, null, "", "", "Y", "DS1", "");
		testSupport.step("ERR1", 2, "click", "id", "go", "Y", "DS1", "");
		testSupport.scenario("NOCOL1", "Unknown dataset", "smoke", "DS3", 4);
		// earlier.txt stands for a previous run's report and must later be found under
		// reports_backup.
		new File("reports").mkdirs();
		Files.writeString(Path.of("reports/earlier.txt"), "earlier run");
		// Deleted first, so the check below proves this run wrote the response file.
		new File("api_mapping/json-files/API1_1_ELCM.json").delete();

		new driverTest().trigger_execution(new String[] { "smoke", "user1", "s" });

		// NOCOL1 has no steps and so no entry. ERR1's failed first step skips its second.
		assertEquals(Map.of("WEB1", WEB_STATUSES, "API1", List.of("Passed"), "ERR1", List.of("Failed", "Skipped")),
				testSupport.stepStatuses());
		// No chromedriver process may remain as a child of the test JVM.
		assertTrue(ProcessHandle.current().descendants().noneMatch(
				p -> p.info().command().orElse("").contains("chromedriver")), "a browser was left running");
		String summary = Files.readString(Path.of("reports/cucumber-html-reports/TestExecutionReport.html"));
		assertTrue(summary.contains("<th>Scenario ID</th>"));
		File[] scenarioReports = new File("reports/cucumber-html-reports/scenario_wise_reports").listFiles(
				(dir, name) -> name.endsWith(".html"));
		// Three scenario reports, for WEB1, API1 and ERR1, since NOCOL1 produced none.
		assertEquals(3, scenarioReports.length);
		for (File report : scenarioReports) {
			// Summary and scenario reports must link to each other with relative paths.
			assertTrue(summary.contains("href=\"./scenario_wise_reports/" + report.getName() + "\""));
			assertTrue(Files.readString(report.toPath()).contains("href=\"../TestExecutionReport.html\""));
		}
		ResultSet rs = dbRepository.conn.createStatement().executeQuery(
				"SELECT SCN_ID, DATA, EXECUTED_BY, DATASET_ID FROM RUN_TIME_DATA WHERE VARIABLE_NAME = 'custId'");
		assertTrue(rs.next());
		assertEquals("API1 C42 user1 DS1", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
		assertTrue(Files.readString(Path.of("api_mapping/json-files/API1_1_ELCM.json")).contains("\"C42\""));
		assertTrue(FileUtils.listFiles(new File("reports_backup"), null, true).stream()
				.anyMatch(f -> f.getName().equals("earlier.txt")));
	}

	@Test
	void parallelBatchRunsTwoScenariosAtOnceEachOnItsDataset() throws Exception {
		addBatch("DS2");
		// A fresh latch makes the API handler wait until WEB1's navigate fetches /page. That can
		// only happen in time if both scenarios run together. The hold flag is reset in finally so
		// later tests are not blocked.
		testSupport.pageCalled = new CountDownLatch(1);
		testSupport.holdApiUntilPage = true;
		try {
			new driverTest().trigger_execution(new String[] { "smoke", "user1", "p" });
		} finally {
			testSupport.holdApiUntilPage = false;
		}

		assertTrue(testSupport.apiWaitedForPage, "API1 was still waiting for its answer when WEB1 started");
		assertEquals(Map.of("WEB1", WEB_STATUSES, "API1", List.of("Passed")), testSupport.stepStatuses());
		ResultSet rs = dbRepository.conn.createStatement().executeQuery(
				"SELECT DATASET_ID FROM RUN_TIME_DATA WHERE SCN_ID = 'API1' AND VARIABLE_NAME = 'custId'");
		assertTrue(rs.next());
		// API1's run data keeps its own dataset DS1 although WEB1 ran on DS2 in another thread.
		assertEquals("DS1", rs.getString(1));
		assertTrue(new File("reports/cucumber-html-reports/TestExecutionReport.html").exists());
	}

	@Test
	void tagWithNoScenarioLeavesReportsAlone() throws Exception {
		addBatch("DS1");
		new File("reports").mkdirs();
		Files.writeString(Path.of("reports/earlier.txt"), "earlier run");

		// No scenario carries the tag nomatch, so the existing reports must not be moved.
		new driverTest().trigger_execution(new String[] { "nomatch", "user1", "s" });

		assertTrue(new File("reports/earlier.txt").exists());
	}

	@Test
	void testDataComesFromRunDataCommonDataAndFormulas() throws Exception {
		testSupport.scenario("DATA1", "Resolve test data", "data", "DS2", 1);
		testSupport.insert("RUN_TIME_DATA", "SCN_ID, VARIABLE_NAME, DATA, EXECUTED_BY, DATASET_ID",
				"DATA1", "runName", "Carol", "user1", "DS2");
		testSupport.insert("COMMON_DATA", "VARIABLE_NAME, DATA", "commonName", "Alice");
		testSupport.step("DATA1", 1, "navigate", "", "", "Y", "DS2", testSupport.base + "/page");
		// runName exists as run data for DATA1 on DS2, so it resolves to Carol.
		testSupport.step("DATA1", 2, "entertext", "id", "name", "Y", "DS2", "VAR:runName");
		testSupport.step("DATA1", 3, "verifytext", "id", "out", "N", "DS2", "Hello Carol");
		// commonName has no run data, so it falls back to common data Alice. The field is found by
		// name, but it is the same input.
		testSupport.step("DATA1", 4, "entertext", "name", "who", "Y", "DS2", "VAR:commonName");
		testSupport.step("DATA1", 5, "verifytext", "id", "out", "N", "DS2", "Hello Alice");
		// The text inside the brackets reaches addDate as one parameter, and the page is expected
		// to show its result 01/12/2023.
		testSupport.step("DATA1", 6, "entertext", "id", "name", "Y", "DS2", "FORM:addDate(30/11/2023,1)");
		testSupport.step("DATA1", 7, "verifytext", "id", "out", "N", "DS2", "Hello 01/12/2023");

		new driverTest().trigger_execution(new String[] { "data", "user1", "s" });

		assertEquals(Map.of("DATA1", List.of("Passed", "Passed", "Passed", "Passed", "Passed", "Passed", "Passed")),
				testSupport.stepStatuses());
		// Calls formulacalc directly with the single parameter "12" and expects a 12-character
		// result.
		assertEquals(12, new actionKeyword().formulacalc("genRandomAlphaNemeric", "12").length());
	}

	@Test
	void quitBrowserEndsTheSession() throws Exception {
		generic_library genLib = new generic_library();
		// Called before launch_Browser, with a tag that matches no scenario.
		generic_library.init_execution("nomatch", "user1");
		WebDriver driver = genLib.launch_Browser();

		genLib.quitBrowser(driver);

		// A null session id shows quitBrowser ended the session and did not just close a window.
		assertNull(((RemoteWebDriver) driver).getSessionId());
	}
}

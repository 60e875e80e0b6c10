/*
 * Each test inserts API rows for scenario P1 through apiStep, which reads the row back with
 * get_api_steps and passes it with a test-data string to APITesting.apiRequest. The requests go to
 * testSupport's local server, which answers 201 and echoes the request's path, appId header,
 * Authorization header and name. The tests cover placeholder substitution from property files and
 * run data, verification of status and body fields, retrieval into RUN_TIME_DATA, and
 * authorization handling. setUp clears the tables before each test, so rows never leak between
 * tests.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * API steps through APITesting.apiRequest, with their rows read by generic_library.get_api_steps.
 */
class APITestingTest {

	generic_library genLib = new generic_library();

	@BeforeEach
	void setUp() throws Exception {
		testSupport.start();
		testSupport.clearTables();
		// Matches the EXECUTED_BY of the run data rows these tests insert.
		driverTest.executedBy = "user1";
		genLib.get_scenario_steps("P1", "DS1", null, null);
	}

	/**
	 * Every step is a POST with body name Alice. Verification and retrieval are JSON strings; an
	 * empty string means none.
	 */
	boolean apiStep(String step, String authType, String authData, String uri, String header, String verification,
			String retrieval, String testData) throws Exception {
		testSupport.insert("API", "SCN_ID, STEP_ID, REQUEST_TYPE, URI, AUTH_TYPE, AUTH_DATA, HEADER_DATA,"
				+ " REQUEST_BODY_DATA, RESPONSE_VERIFICATION, RESPONSE_RETRIEVE", "P1", step, "POST", uri, authType,
				authData, header, "{\"name\":\"Alice\"}", verification, retrieval);
		ResultSet row = genLib.get_api_steps("P1", step);
		// Moves the cursor onto the single inserted row, which apiRequest reads from.
		row.first();
		return APITesting.apiRequest(row, testData);
	}

	@Test
	void placeholdersComeFromPropertyFilesAndRunData(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("api_mapping"));
		Files.writeString(dir.resolve("api_mapping/CFPM_API_Details.properties"),
				"CFPM_PARTY_URL=" + testSupport.base + "/CFPM/party/{{RD:partyid}}\n"
						+ "CFPM_HEADERS={\"appId\":\"{{PROP:appId}}\"}\nappId=APP\nCFPM_liab_appId=LIAB\n");
		testSupport.insert("RUN_TIME_DATA", "SCN_ID, VARIABLE_NAME, DATA, EXECUTED_BY, DATASET_ID",
				"P1", "partyid2", "P9", "user1", "DS1");
		String userDir = System.getProperty("user.dir");
		// Pointing user.dir at the temporary directory makes the api_mapping path resolve to the
		// file written above. The finally block restores it so later tests use the real directory.
		System.setProperty("user.dir", dir.toString());
		try {
			// VAR:<first>, <second>: the liab rule takes CFPM_liab_appId, and {{RD:partyid}} becomes partyid2
			assertTrue(apiStep("1", "", "", "{{CFPM_PARTY_URL}}", "{{CFPM_HEADERS}}",
					"{\"path\":\"/CFPM/party/P9\",\"appId\":\"LIAB\"}", "", "VAR:liab_01, partyid2"));
			// With dep_01 there is no CFPM_dep_appId key, so the header takes the plain appId
			// value APP.
			assertEquals("{\"appId\":\"APP\"}", APITesting.prepareApiDetails("{{CFPM_HEADERS}}", "dep_01"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// An RD placeholder whose name is not in the given map throws rather than being left in
		// place.
		assertThrows(RuntimeException.class,
				() -> APITesting.replaceVariablesIfPresent("/party/{{RD:other}}", Map.of("partyid2", "P9")));
	}

	@Test
	void verificationChecksStatusAndBodyAndRetrievalStoresRunData() throws Exception {
		String uri = testSupport.base + "/ELCM/customers";
		// status_code is checked against the HTTP status, and the other keys against response
		// fields. The retrieval maps the response's id to run data custId, which is read back as
		// C42 below.
		assertTrue(apiStep("1", "", "", uri, "", "{\"status_code\":201,\"name\":\"Alice\",\"count\":3}",
				"{\"id\":\"custId\"}", ""));
		ResultSet rs = genLib.select_run_data("P1", "custId");
		assertTrue(rs.next());
		assertEquals("C42", rs.getString("DATA"));

		// The server always answers 201 with count 3, so steps 2 to 4 fail on status, value and a
		// missing field. Step 5 fails because the call cannot connect.
		assertFalse(apiStep("2", "", "", uri, "", "{\"status_code\":200}", "", ""));
		assertFalse(apiStep("3", "", "", uri, "", "{\"count\":4}", "", ""));
		assertFalse(apiStep("4", "", "", uri, "", "{\"missing\":\"x\"}", "", ""));
		// nothing listens on port 1, so the call itself fails
		assertFalse(apiStep("5", "", "", "http://127.0.0.1:1/ELCM/customers", "", "{\"status_code\":201}", "", ""));
	}

	@Test
	void authTypeSetsTheRequestAuthorization() throws Exception {
		String uri = testSupport.base + "/ELCM/customers";
		// The expected auth value is the Authorization header the server echoes back for basic
		// auth with user:pw.
		assertTrue(apiStep("1", "basic", "user:pw", uri, "", "{\"auth\":\"Basic dXNlcjpwdw==\"}", "", ""));
		// An unsupported auth type throws instead of returning false.
		assertThrows(RuntimeException.class, () -> apiStep("2", "digest", "user:pw", uri, "", "{}", "", ""));
	}
}

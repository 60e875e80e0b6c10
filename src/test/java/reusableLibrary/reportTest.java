/*
 * Tests the reporting pieces without a browser. CucumberJsonGeneration builds and saves
 * per-scenario JSON, CucumberReportGeneration turns the reports folder into the overview page with
 * a link per scenario, and driverTest.cleanUpOldBackups trims reports_backup by modification time.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The summary page, its Cucumber JSON and the report backups.
 */
class reportTest {

	@Test
	void summaryLinksEachScenarioToItsOwnReport() throws Exception {
		// Starts from an empty reports folder, so only these two scenarios appear.
		FileUtils.deleteDirectory(new File("reports"));
		for (String scn : new String[] { "S1", "S10" }) {
			CucumberJsonGeneration json = new CucumberJsonGeneration();
			json.addScenarioAndTagDetails(scn, "Scenario " + scn, "smoke");
			json.addStepDetails("click", "Press Go", "Passed", 1, "", scn, "");
			json.saveJSONRport();
			Thread.sleep(5);
		}
		File reports = new File("reports/cucumber-html-reports/scenario_wise_reports");
		reports.mkdirs();
		// S1 and S10 share a prefix, so the assertions check that each id links to its own report,
		// not the other's.
		Files.writeString(new File(reports, "S1_ExecutionReport_01-01-2026 10-00-00.html").toPath(), "S1");
		Files.writeString(new File(reports, "S10_ExecutionReport_01-01-2026 10-00-01.html").toPath(), "S10");

		CucumberReportGeneration.generateCucumberReport();

		String summary = Files.readString(Path.of("reports/cucumber-html-reports/overview-features.html"));
		assertTrue(summary.contains("<a href=\"./scenario_wise_reports/S1_ExecutionReport_01-01-2026 10-00-00.html\">S1</a>"));
		assertTrue(summary.contains("<a href=\"./scenario_wise_reports/S10_ExecutionReport_01-01-2026 10-00-01.html\">S10</a>"));
	}

	@Test
	void failedStepKeepsItsErrorAndLocation() {
		CucumberJsonGeneration json = new CucumberJsonGeneration();
		json.addScenarioAndTagDetails("S1", "Scenario S1", (String) null);
		// The location is the scenario id joined by "_" to the description with its space, colon
		// and space each becoming "_", which gives S1_Login_page__open.
		json.addStepDetails("verifytext", "Login page: open", "Failed", 5, "text differs", "S1", "FAIL: text differs");

		JsonObject step = json.elementList.get(0).getAsJsonArray("steps").get(0).getAsJsonObject();
		assertEquals("text differs", step.getAsJsonObject("result").get("error_message").getAsString());
		assertEquals("S1_Login_page__open", step.getAsJsonObject("match").get("location").getAsString());
		// A null tag leaves the tags array empty.
		assertEquals(0, json.elementList.get(0).getAsJsonArray("tags").size());
	}

	@Test
	void backupCleanupKeepsTheNewestBackups() throws Exception {
		FileUtils.deleteDirectory(new File("reports_backup"));
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++) {
			File backup = new File("reports_backup/backup_" + i);
			backup.mkdirs();
			// For i from 1 to 4 the age is 4, 3, 2 and 1 minutes, so backup_4 is newest and
			// backup_1 oldest.
			backup.setLastModified(now - (5 - i) * 60000L);
		}

		// noofreportbackups is 2 in the test settings
		driverTest.cleanUpOldBackups();

		Set<String> left = Arrays.stream(new File("reports_backup").list()).collect(Collectors.toSet());
		assertEquals(Set.of("backup_3", "backup_4"), left);
	}
}

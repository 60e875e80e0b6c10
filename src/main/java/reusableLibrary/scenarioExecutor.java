/*
 * Runs one scenario on its own thread. The constructor captures the scenario's id, dataset,
 * description and tag from the batch row. run then fetches the steps, opens a browser, registers a
 * report test for the thread and runs the steps, then saves the JSON report, flushes the shared
 * report and quits the browser.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;

import java.sql.ResultSet;

import org.openqa.selenium.WebDriver;

public class scenarioExecutor implements Runnable {

	private String sce_id, ds_id, module, sce_desc, tag, executionDay;
	private ExtentTest scenarioTest;
	private ResultSet rs;
	private WebDriver driver;
	private ExtentReports testReport;

	public scenarioExecutor(ResultSet rs, ExtentReports testReport) {

		// The values are read now, so later cursor moves on the shared batch result set don't
		// change what this runner executes.
		try {
			this.sce_id = rs.getString("SCN_ID");
			this.ds_id = rs.getString("DATASET_ID");
			this.sce_desc = rs.getString("SCN_DESCRIPTION");
			this.tag = rs.getString("TAG");
			this.rs = rs;
			this.scenarioTest = null;
			this.driver = null;
			this.testReport = testReport;
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	public void start_execution(String sce_id, String sce_desc, String ds_id, ResultSet rs) {

		ResultSet sce_rs = null;

		generic_library gen_lib = new generic_library();
		stepExecutor step_executor = new stepExecutor();
		CucumberJsonGeneration cucumberJSONGenerator = new CucumberJsonGeneration();
		// Fetching the steps also sets this thread's dataset id, which the run-data lookups made
		// during the steps depend on.
		sce_rs = gen_lib.get_scenario_steps(sce_id, ds_id, module, executionDay);

		try {
			driver = gen_lib.launch_Browser();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			scenarioTest = testReport.createTest(this.sce_id, this.sce_desc);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			// Registers this scenario's report test so stepExecutor logs to it through
			// ExtentFactory.
			ExtentFactory.getInstance().setExtent(scenarioTest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Step execution, JSON save and report flush run only when the steps query returned a
		// result set. The browser is quit in any case.
		try {
		if (sce_rs != null) {
			cucumberJSONGenerator.addScenarioAndTagDetails(this.sce_id, this.sce_desc, tag);

			step_executor.stepExecution(driver, sce_rs, cucumberJSONGenerator, ds_id);

			cucumberJSONGenerator.saveJSONRport();

			ExtentFactory.getInstance().removeExtentObject();

			testReport.flush();

		}
		} finally {
			driver.quit();
		}
	}
	
	public void run() { start_execution(sce_id,sce_desc,ds_id,rs);
	
	  System.out.println("end of thread");


	  }

}

/*
 * Runs a scenario's steps in result-set order, passing each row to actionKeyword and logging the
 * outcome to both the thread's report test from ExtentFactory and the cucumber JSON generator. The
 * status string returned by the keyword library picks the branch. SUCCESS: passes, and SOFTFAIL:
 * fails but lets later steps run. FAIL: fails and turns execution_proceed off, so every later row
 * is logged as skipped. The method returns the text of the most recent failure, or an empty string
 * when none occurred.
 */
package reusableLibrary;

import com.aventstack.extentreports.MediaEntityBuilder;
import com.aventstack.extentreports.Status;
import com.aventstack.extentreports.markuputils.ExtentColor;
import com.aventstack.extentreports.markuputils.MarkupHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openqa.selenium.WebDriver;

public class stepExecutor {

	actionKeyword keywordLib = new actionKeyword();
	util utilLib = new util();

	public String stepExecution(WebDriver webDriver, ResultSet stepdetails, CucumberJsonGeneration cucumberJSONGenerator,
			String ds_id) {

		String overallStepStatus = "";
		String overallStepResult = "";

		String stepStatus = "";
		String scrshot = "";
		String apiStep_id ="";
		String sce_id = "";
		String stp_id = ""; 
		
		ResultSet stepdetails_api = null;
		boolean execution_proceed = true;

		generic_library gen_lib = new generic_library();

		configReader.prop.getProperty("screenshotlevel").toString();

		long duration = 0;

		try {
			// Putting the cursor on row 1 lets the do-while handle that row before calling next().
			// On an empty set, first() returns false and the reads that follow throw.
			stepdetails.first();
			System.out.println(stepdetails.getString("SCN_ID"));
			ExtentFactory.getInstance().getExtent().info(MarkupHelper
					.createLabel("<b><i>Executing Scenario Step --> <i><b>" + stepdetails.getString("SCN_ID"), ExtentColor.GREEN));
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		try {
			do {

				// Per-step values are cleared so a status or screenshot from the previous row is
				// not reused.
				stepStatus = "";
				scrshot = "";
				overallStepResult = "";

				sce_id = stepdetails.getString("SCN_ID");
				// Holds the current row's step id, used for the API lookup and for the message
				// built if an exception ends the loop.
				apiStep_id = stepdetails.getString("STEP_ID");
				stepdetails_api = null;
				
				if (execution_proceed) {
					
					System.out.println("Executing - " + stepdetails.getString("SCN_ID") + ", "
							+ stepdetails.getString("STEP_ID") + ", " + stepdetails.getString("STEP_DESCRIPTION") + ", "
							+ stepdetails.getString(14));

					// Column 14 is the dataset's test data column added by get_scenario_steps.
					if (stepdetails.getString(14) == null) {
						System.out.println("No test data available");
					}
					
					// Determine if step has to be skipped or passed for execution
					if (stepdetails.getString("SKIP_STEP").equalsIgnoreCase("y")) {
						stepStatus = "STEP SKIPPED : " + stepdetails.getString("SCN_ID");

						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"),
								stepdetails.getString("STEP_DESCRIPTION"), "Skipped", 0, "", sce_id, stepStatus);
						ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepStatus + "\n");
					}

					// Else, identify Keyword and execute it
					else {

						long startTime = System.currentTimeMillis();

						// For API keyword the API steps are sent as param along with the step details
						if (stepdetails.getString("KEYWORD").equalsIgnoreCase("api")) {
							
							// API steps get their rows from the API table, positioned on the first
							// row; for other keywords the third argument stays null.
							stepdetails_api = gen_lib.get_api_steps(sce_id,apiStep_id);
							stepdetails_api.first();
							
							stepStatus = keywordLib.step_by_step_executor(webDriver,stepdetails, stepdetails_api);
						} else {
							stepStatus = keywordLib.step_by_step_executor(webDriver,stepdetails,stepdetails_api);
						}

						long endTime = System.currentTimeMillis();

						// Milliseconds times 1,000,000 gives nanoseconds for the JSON report: a
						// 250 ms step is recorded as 250000000.
						duration = (endTime - startTime) * 1000000L;
					}

					// A screenshot is taken only when SKIP_SS is n; the stp_id set here also names
					// the step in later skip messages.
					if (stepdetails.getString("SKIP_SS").equalsIgnoreCase("n")) {
						stp_id = stepdetails.getString("STEP_ID");
						scrshot = utilLib.captureScreenshot(webDriver,sce_id,stp_id);
					}

					// SOFTFAIL: must be tested before FAIL:, because "SOFTFAIL:" contains "FAIL:".
					// A status matching none of the three gets no pass or fail log and no JSON
					// entry.
					if (stepStatus.contains("SUCCESS:")) {

						if (scrshot != null && !scrshot.isEmpty()) {
							ExtentFactory.getInstance().getExtent()
									.log(Status.PASS, String.join("<br/>", stepStatus.split("\n")))
									.pass(MediaEntityBuilder.createScreenCaptureFromPath(scrshot).build());
						} else {
							ExtentFactory.getInstance().getExtent()
									.log(Status.PASS, String.join("<br/>", stepStatus.split("\n")));
						}

						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"),
								stepdetails.getString("STEP_DESCRIPTION"), "Passed", duration, "", sce_id, stepStatus);
					} else if (stepStatus.contains("SOFTFAIL:")) {

						// overallStepResult is reset for each step, so it holds only the current
						// failure, while overallStepStatus keeps the latest one.
						overallStepResult = overallStepResult + "(Soft Assertion Failure) Scenario failed at step "
								+ stepdetails.getString("STEP_ID") + "\n" + stepStatus + "\n";

						if (scrshot != null && !scrshot.isEmpty()) {
							// A new screenshot is captured for the report instead of reusing
							// scrshot.
							ExtentFactory.getInstance().getExtent()
									.log(Status.FAIL, String.join("<br/>", stepStatus.split("\n")))
									.fail(MediaEntityBuilder.createScreenCaptureFromPath(utilLib
											.captureScreenshot(webDriver,sce_id,stp_id)).build());
						} else {
							ExtentFactory.getInstance().getExtent()
									.log(Status.FAIL, String.join("<br/>", stepStatus.split("\n")));
						}

						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"),
								stepdetails.getString("STEP_DESCRIPTION"), "Failed", duration, overallStepResult, sce_id,
								"");
						overallStepStatus = overallStepResult;
					} else if (stepStatus.contains("FAIL:")) {
						
						// Set again so the skip messages of later rows name this step even when no
						// screenshot was taken.
						stp_id = stepdetails.getString("STEP_ID");
						
						overallStepResult = overallStepResult + "(Hard Assertion Failure) Scenario failed at step "
								+ stepdetails.getString("STEP_ID") + "\n" + stepStatus + "\n";

						if (scrshot != null && !scrshot.isEmpty()) {
							ExtentFactory.getInstance().getExtent()
									.log(Status.FAIL,
											MarkupHelper.createLabel("Step Failure -- :( ", ExtentColor.RED))
									.log(Status.FAIL, String.join("<br/>", stepStatus.split("\n"))).fail(
											MediaEntityBuilder.createScreenCaptureFromPath(utilLib.captureScreenshot(webDriver,sce_id,stp_id)).build());
						} else {
							ExtentFactory.getInstance().getExtent()
									.log(Status.FAIL,
											MarkupHelper.createLabel("Step Failure -- :( ", ExtentColor.RED))
									.log(Status.FAIL, String.join("<br/>", stepStatus.split("\n")));
						}

						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"),
								stepdetails.getString("STEP_DESCRIPTION"), "Failed", duration, overallStepResult, sce_id,
								"");
						overallStepStatus = overallStepResult;
						// From here on, every remaining row goes to the else branch below and is
						// reported as skipped.
						execution_proceed = false;
					}
				} else {
					stepStatus = "STEP - '" + stepdetails.getString("STEP_ID")
							+ " :  SKIPPED DUE TO HARD FAILURE IN THE PREVIOUS STEP : " + stp_id;

					cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"),
							stepdetails.getString("STEP_DESCRIPTION"), "Skipped", 0, "", sce_id, stepStatus);
					ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepStatus + "\n");
				}
			} while (stepdetails.next());
		} catch (Exception e) {
			// Any exception ends the loop. The step it came from fails as a hard failure, the
			// remaining steps are reported as skipped, and the failure text is returned. With no
			// step row (sce_id still "") nothing is recorded.
			System.out.println(e);
			if (!sce_id.isEmpty()) {
				// apiStep_id is the step id of the row being handled when the exception was
				// raised.
				overallStepStatus = "(Exception) Scenario failed at step " + apiStep_id + "\n" + e + "\n";
				cucumberJSONGenerator.addStepDetails("", "Step " + apiStep_id, "Failed", 0, overallStepStatus, sce_id, "");
				ExtentFactory.getInstance().getExtent().log(Status.FAIL, String.join("<br/>", overallStepStatus.split("\n")));
				try {
					// Continues from the current cursor, so the failing row is not logged again as
					// skipped.
					while (stepdetails.next()) {
						stepStatus = "STEP - '" + stepdetails.getString("STEP_ID")
								+ " :  SKIPPED DUE TO HARD FAILURE IN THE PREVIOUS STEP : " + apiStep_id;
						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"),
								stepdetails.getString("STEP_DESCRIPTION"), "Skipped", 0, "", sce_id, stepStatus);
						ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepStatus + "\n");
					}
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
			}
		}

		return overallStepStatus;
	}
}

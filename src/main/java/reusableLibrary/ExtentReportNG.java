/*
 * Creates an ExtentReports instance with a Spark HTML reporter for one scenario, writing to
 * scenario_wise_reports as <id>_ExecutionReport_<timestamp>.html, the ID-plus-underscore prefix
 * that CucumberReportGeneration matches. The instance is kept in the static extent, replaced on
 * every call, and returned.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;
import com.aventstack.extentreports.reporter.configuration.Theme;
import com.aventstack.extentreports.reporter.configuration.ViewName;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtentReportNG {
	
	static ExtentReports extent;
	
	public static ExtentReports setupExtentReport(String sce_id) throws IOException {
		
		// The time uses hyphens because it becomes part of a file name; with second precision, two
		// calls for the same ID within one second get the same path.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
		
		Date date = new Date();
		String actualDate = format.format(date);
		String reportPath = "./reports/cucumber-html-reports/scenario_wise_reports/" +sce_id+ "_ExecutionReport_"+actualDate+".html";
		
		ExtentSparkReporter sparkReport = new ExtentSparkReporter(reportPath);
		// Only the test view appears in the report's navigation.
		sparkReport.viewConfigurer().viewOrder().as(new ViewName[] {ViewName.TEST});
		
		extent = new ExtentReports();
		extent.attachReporter(sparkReport);
		
		sparkReport.config().setDocumentTitle("TEST EXECUTION REPORT");
		sparkReport.config().setTheme(Theme.STANDARD);			
		sparkReport.config().setReportName("TEST EXECUTION REPORT");
			
		extent.setSystemInfo("Executed on Environment","UAT");
		extent.setSystemInfo("Executed on Browser","Chrome");
		extent.setSystemInfo("Executed on OS",System.getProperty("os.name"));
		extent.setSystemInfo("Executed on Machine",System.getProperty("user.name"));
					
		return extent;
		}

}

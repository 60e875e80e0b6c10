/*
 * Helpers for the runner: they join a method name with its first annotation, save a browser
 * screenshot under a per-scenario folder and return the path the report uses, and highlight a web
 * element with an inline style.
 */
package reusableLibrary;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Timestamp;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class util {

	String mthname;

	
	//To get the method details
	public String getScenarioDetails(Method callingMethod) {
		try {

			mthname = callingMethod.getName();

			Annotation myAnnotation = callingMethod.getAnnotations()[0];

			mthname = mthname + ":" + myAnnotation.toString().replace("@io.cucumber.java.en.", "");

		} catch (Exception e) {
			System.out.println(e);
		}
		return mthname;
	}

	//To capture the screen shot of the current state of the browser in organized folder(created for each scenario)
	public static String captureScreenshot(WebDriver webDriver,String scnid,String stepid) throws IOException {
		
		File sourceScreenshotFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);

		String baseScreenshotFolder = "./reports/cucumber-html-reports/scenario_wise_reports/embeddings";

		String scenarioScreenshotFolder = baseScreenshotFolder + "/" + scnid;
		
		File scenarioFolder = new File(scenarioScreenshotFolder);
		// mkdirs creates the base and scenario folders as needed and does nothing when they
		// already exist.
		scenarioFolder.mkdirs();

		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// For example, scenario S1 and step 3 give S1_3_<millis>.png.
		String screenshotFileName = scnid + "_" + stepid + "_"+ timestamp.getTime() + ".png";

		File destinationScreenshotFile = new File(scenarioScreenshotFolder, screenshotFileName);
		FileUtils.copyFile(sourceScreenshotFile, destinationScreenshotFile);

		// Replaces the base folder's absolute path with .\embeddings, giving e.g.
		// .\embeddings\S1\S1_3_<millis>.png on Windows.
		String relativePath = destinationScreenshotFile.getAbsolutePath().replace(
				new File(baseScreenshotFolder).getAbsolutePath(), ".\\embeddings");

		return relativePath;
	}

	//Function to high-light the web element
	public void hilite(WebDriver webDriver, WebElement element) throws InterruptedException {

		JavascriptExecutor js = (JavascriptExecutor) webDriver;
		element.getCssValue("background");
		// Overwrites the element's whole inline style attribute with a yellow background and an
		// orange border.
		js.executeScript(
				"arguments[0].setAttribute('style','background: #FFFF00 !important; border: 2px solid #FFA000 !important; color: #000000 !important;');",
				element);
	}

	//Function to high-light the web element - any failure is ignored
	public void hilitebr(WebDriver webDriver, WebElement element) throws InterruptedException {

		try {
			JavascriptExecutor js = (JavascriptExecutor) webDriver;
			element.getCssValue("background");
			js.executeScript(
					"arguments[0].setAttribute('style','background: #FFFF00 !important; border: 2px solid #FFA000 !important; color: #000000 !important;');",
					element);
		} catch (Exception e) {
		}
	}

}

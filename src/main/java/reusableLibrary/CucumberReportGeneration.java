/*
 * Turns the Cucumber JSON files under reports/json_files into the HTML pages of the masterthought
 * ReportBuilder, then edits the overview page in place. The edit swaps feature wording for
 * scenario wording by exact text replacement and trims the navbar and carousel with Jsoup. It also
 * points each scenario's link to the matching per-scenario page in scenario_wise_reports, where
 * ExtentReportNG writes. The edits rely on the exact HTML the report library produces.
 */
package reusableLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.masterthought.cucumber.Configuration;
import net.masterthought.cucumber.ReportBuilder;
import net.masterthought.cucumber.json.support.Status;
import net.masterthought.cucumber.presentation.PresentationMode;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CucumberReportGeneration {
	
	public static void generateCucumberReport() throws IOException 
	{
        File reportOutputDirectory = new File("./reports");
        List<String> jsonFiles = new ArrayList<>();

        File jsonFolder = new File("./reports/json_files");
        // listFiles returns null when the folder is missing, which makes the loop below throw; an
        // existing empty folder just gives an empty list.
        File[] fileList = jsonFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        for (File file : fileList) {
            jsonFiles.add(file.getAbsolutePath());
        }
        	String buildNumber = "1";
	        String projectName = "DEMO Automation Project";
	        Configuration configuration = new Configuration(reportOutputDirectory, projectName);	     
	        
	        configuration.addPresentationModes(PresentationMode.RUN_WITH_JENKINS);  
	        // Set skipped as not failing step
	        configuration.setNotFailingStatuses(Collections.singleton(Status.SKIPPED));
	        configuration.setBuildNumber(buildNumber);
	        // The Suite classification comes from the static driverTest.tagRun.
	        configuration.addClassifications("Suite",driverTest.tagRun);
	        configuration.addClassifications("Platform", System.getProperty("os.name"));
	        configuration.addClassifications("Browser", "Chrome");
	        configuration.addClassifications("Executed on Machine", System.getProperty("user.name"));
	        
	        List<String> classificationFiles = new ArrayList<>();
	        configuration.addClassificationFiles(classificationFiles);
	        configuration.addPresentationModes(PresentationMode.PARALLEL_TESTING);
	        configuration.setQualifier("cucumber-report-1", "First report");
 
	        // generateReports writes its pages under ./reports/cucumber-html-reports, which is
	        // where the overview page is read from below.
	        ReportBuilder reportBuilder = new ReportBuilder(jsonFiles, configuration);
	        reportBuilder.generateReports();
	        
        try {
    	      TimeUnit.SECONDS.sleep(3);
    	    } catch (InterruptedException e) {
    	      e.printStackTrace();
    	    }
		String htmlFilesDirectory = "./reports/cucumber-html-reports/";
		String htmlReportPath = htmlFilesDirectory+"overview-features.html";
		String reportContent = FileUtils.readFileToString(new File(htmlReportPath), StandardCharsets.UTF_8);
		
		// Each replace works only if the page holds that exact text; text that is not found is
		// left unchanged without error.
		reportContent = reportContent.replace("<title>Cucumber Reports (no 1) - Features Overview</title>",
				"<title>Execution Report Overview</title>");
		reportContent = reportContent.replace("<p class=\"navbar-text navbar-left\">Cucumber Report</p>",
				"<p class=\"navbar-text navbar-left\">Execution Report</p>");
		reportContent = reportContent.replace("<a href=\"overview-features.html\">Features</a>", "<a href=\"overview-features.html\">Scenarios</a>");
		reportContent = reportContent.replace("<h2>Features Statistics</h2>", "<h2>Scenarios Statistics</h2>");
		reportContent = reportContent.replace("<p>The following graphs show passing and failing statistics for features</p>", "<p>The following graphs show passing and failing statistics for scenarios</p>");
		reportContent = reportContent.replace("<th colspan=\"3\">Scenarios</th>", "<th colspan=\"3\">Scenarios Status</th>");
		reportContent = reportContent.replace("<th colspan=\"2\">Features</th>", "<th colspan=\"2\"></th>");
		reportContent = reportContent.replace("<th>Feature</th>", "<th>Scenario ID</th>"); 
		
		// Remove the navigation links in html document using JSoup
		
		// Parse the HTML content
        Document doc = Jsoup.parse(reportContent);
        
        	 // Remove the unwanted li elements
			    Elements liElements = doc.select("ul.nav.navbar-nav.navbar-right li"); // Select all li elements within the specified ul
			    if (liElements != null) {
			    	for (Element li : liElements) {
			            li.remove(); // Remove each selected li element
			        }
			    }
			    
			 // remove active from indicator class
			    Elements activeLiElements = doc.select("ol.carousel-indicators li.active");
			    // The carousel edits need an active indicator and item plus at least one other
			    // item; with no active item, first() returns null and remove() throws.
			    activeLiElements.remove();
	
	            // Indicators are renumbered from zero after the active one is removed: with
	            // indicators 0, 1, 2 and 0 active, the remaining two become 0 and 1.
	            Elements liChartElements = doc.select("ol.carousel-indicators li");
	            for (int i = 0; i < liChartElements.size(); i++) {
	            	Element li = liChartElements.get(i);
	                li.attr("data-slide-to", String.valueOf(i));
	            }
	            
	          //remove active div in the carousel inner
	            Element activeDivElement = doc.select("div.carousel-inner div.item.active").first();
	            activeDivElement.remove();	   
	            
	            Element itemDivElement = doc.select("div.carousel-inner div.item").first();
	            // The first remaining slide is marked active so the carousel still has a slide to
	            // show.
	            itemDivElement.addClass("active");
	            
	       
        // Convert the Document back to HTML string
        reportContent = doc.toString();
        
		//href with new link in cucumber report overview page.
		String scnHtmlFilesDirectory = "./reports/cucumber-html-reports/scenario_wise_reports/";
			
		File directory = new File(scnHtmlFilesDirectory);
		// When the folder is missing, listFiles returns null and no links are changed.
		File[] htmlFiles = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".html"));
		
		if (htmlFiles != null) {
			
				for (File htmlFile : htmlFiles) {
					
					 // Group 2 is the scenario ID shown in the cell. A file matches when its name
					 // starts with that ID and "_", as ExtentReportNG names it.
					 String patternString = "<td class=\"tagname\"><a href=\"(.*?)\">(.*?)</a></td>";
		             Pattern pattern = Pattern.compile(patternString);
		             // The matcher runs on the content as it stands.
		             Matcher matcher = pattern.matcher(reportContent);
		             
		           // String.replace swaps every occurrence of the old href, and the next file
		           // scans the updated text, so when several files start with the same ID, such as
		           // runs at different times, the link ends on the last one in listFiles order,
		           // which is unsorted.
		           while (matcher.find()) {
			                String currentHref = matcher.group(1); // Capture the current href
			                String scenarioId = matcher.group(2); // Capture the scenario ID
			                
			                if (htmlFile.getName().startsWith(scenarioId + "_")) {
			                	
			                	String newHrefLink = "./scenario_wise_reports/" + htmlFile.getName();
			                	reportContent = reportContent.replace(currentHref, newHrefLink);
			                }
			          }
				}
		}			
		
		// Overwrites the overview page with the edited content.
		FileUtils.writeStringToFile(new File(htmlReportPath), reportContent, StandardCharsets.UTF_8);
	}
}

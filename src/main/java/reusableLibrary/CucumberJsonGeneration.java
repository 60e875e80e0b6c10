/*
 * Builds one Cucumber-format JSON report in memory and writes it to disk. addScenarioAndTagDetails
 * appends a scenario element and sets the top-level name, and addStepDetails adds a step to the
 * most recently added scenario. saveJSONRport wraps the feature object and all scenarios in a
 * one-item array and writes it under reports/json_files. A scenario must be added before any step,
 * because steps always go to the last element.
 */
package reusableLibrary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CucumberJsonGeneration {

    /**
     * Top-level feature object; each addScenarioAndTagDetails call overwrites its name, so the
     * saved file carries the last scenario name.
     */
    public  JsonObject jsonObject = new JsonObject();
    /**
     * Scenarios in call order; they are copied into the feature's elements array only when the
     * report is saved.
     */
    public  List<JsonObject> elementList = new ArrayList<>();
    
    //Scenario and Tag details
    public void addScenarioAndTagDetails (String scenarioName, String scenarioDesc, String... tags) {
    	
    	JsonObject elementObject = new JsonObject();
    	JsonArray tagArray = new JsonArray();
    	// Tags are skipped when none are passed or the first is null, which leaves an empty tags
    	// array.
    	if (tags.length > 0 && tags[0] != null) {
    		for (String tag : tags) {
                JsonObject tagObj = new JsonObject();
                tagObj.addProperty("name", tag);
                tagArray.add(tagObj);
          }
        	
    	}    	  
    	elementObject.add("tags", tagArray); 
	    elementObject.addProperty("id", "");
	    elementObject.addProperty("name", scenarioDesc);
	    elementObject.addProperty("keyword", "Scenario");
	    elementObject.addProperty("type", "scenario");
	    elementObject.add("steps", new JsonArray()); // steps array
	    elementList.add(elementObject);
	    
	 // Create the overall JSON object
     jsonObject.addProperty("keyword", "Scenario"); // "keyword" element
     jsonObject.addProperty("name", scenarioName); // scenario Name
     jsonObject.addProperty("id", ""); //  id
     jsonObject.addProperty("uri", ""); // uri property
     	    
    }
    /**
     * Needs at least one earlier addScenarioAndTagDetails call, otherwise elementList.get(-1)
     * throws. status must be non-null and is compared case-insensitively with "failed" to decide
     * whether errorMessage is written.
     */
    public void addStepDetails(String stepKeyword, String stepName, String status,long duration, String errorMessage, String scnid, String textContent) {
    	
    	JsonObject stepObject = new JsonObject();
    	

        JsonArray argArray = new JsonArray(); // "arguments" array
        stepObject.add("arguments", argArray);
        
        stepObject.addProperty("name", stepName); // "name" property
        stepObject.addProperty("keyword", stepKeyword); // "keyword" property
        
     // Add the output array with the provided text content
        if (textContent != null && !textContent.isEmpty()) {
            JsonArray outputArray = new JsonArray();
            JsonArray outputDataArray = new JsonArray();
            // Each line of textContent becomes one string in a single inner array, so "a\nb" is
            // stored as output [["a","b"]].
            String[] outputLines = textContent.split("\\n");
            for(String line:outputLines) {
            	outputDataArray.add(line);
            }
            outputArray.add(outputDataArray);
            stepObject.add("output", outputArray);
        }

        // Add result object to the "result" element
        JsonObject resultObject = new JsonObject();
        resultObject.addProperty("status", status);
        resultObject.addProperty("duration", duration);
        if (status.equalsIgnoreCase("failed")) {
            resultObject.addProperty("error_message", errorMessage);
        }
        stepObject.add("result", resultObject);

        // Add match object to the "match" element
        JsonObject locationObject = new JsonObject();
        // Every character other than letters, digits, dot and hyphen becomes "_", and the scenario
        // ID is prefixed: scnid S1 and "Open home page!" give "S1_Open_home_page_".
        stepName = stepName.replaceAll("[^a-zA-Z0-9.-]", "_");
        stepName = scnid+"_"+stepName;
        locationObject.addProperty("location", stepName); // Set location value
        stepObject.add("match", locationObject);

       JsonObject lastElementObject = elementList.get(elementList.size() - 1);
       JsonArray stepsArray = lastElementObject.getAsJsonArray("steps");
       stepsArray.add(stepObject);
        
    }
    
    /**
     * Each call rebuilds the elements array from elementList and writes a new file named with the
     * current milliseconds, so repeated saves produce separate files, each holding all scenarios
     * so far; a write failure is only printed.
     */
    public void saveJSONRport() {
    	
    	Gson gson = new GsonBuilder().setPrettyPrinting().create();
    	
    	JsonArray elementsArray = new JsonArray();
        for (JsonObject elementObject : elementList) {
            elementsArray.add(elementObject);}
        jsonObject.add("elements", elementsArray);
        
        ArrayList<JsonObject> jsonListArray = new ArrayList<>();
	    jsonListArray.add(jsonObject);
	    String json = gson.toJson(jsonListArray);
	       
	    File folder = new File("reports/json_files");
        if (!folder.exists()) {
        	 folder.mkdirs();
        }

	    String fileName = "cucumber_report_" + System.currentTimeMillis() + ".json";
	    File file = new File(folder, fileName);
	    try (FileWriter fileWriter = new FileWriter(file)) {
	        fileWriter.write(json);
	        fileWriter.flush();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    System.out.println(" file - "+fileName);
    }
    
}

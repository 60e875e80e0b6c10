/*
 * Runs one REST step described by a database row. It resolves placeholders in the URL, headers,
 * body and checks from a properties file and from per-scenario run data, then sends the request
 * with REST Assured. It checks the response against a JSON map of expected values, can store one
 * response field as run data, and saves the body to a JSON file. apiRequest drives this flow and
 * calls the other public methods. prepareApiDetails and get_prop share the static prop, while
 * apiRequest and verifyApiResponse share responseData, so each call replaces the previous call's
 * state.
 */
package reusableLibrary;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.restassured.RestAssured;
import io.restassured.builder.RequestSpecBuilder;
import io.restassured.http.ContentType;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class APITesting {
	
	private static final generic_library genLib = new generic_library();
	/**
	 * Rebuilt at the start of each apiRequest call with JSON content type; authentication and
	 * headers are added to it, and it is then merged into a fresh RestAssured.given() for sending.
	 */
	private static RequestSpecification requestSpec;
	/**
	 * Replaced by a new map on every apiRequest call, so it holds only the latest step: the
	 * Response under "response", the resolved verification text, and the actual/expected pair of
	 * the last key verifyApiResponse checked, because each key overwrites the pair before it.
	 */
	private static Map<String, Object> responseData;
	
	/**
	 * Every column read here must be non-null, because later steps call isEmpty() or contains() on
	 * them. Returns true only when a verification block ran, all its checks passed and a retrieval
	 * could read the body. An empty or "{}" verification always yields false.
	 */
	public static boolean apiRequest(ResultSet stepdetails_api, String testData) throws SQLException, IOException {
 		
		String scnId = stepdetails_api.getString("SCN_ID");
		String stepId = stepdetails_api.getString("STEP_ID");
		String requestMethod = stepdetails_api.getString("REQUEST_TYPE");
		String url = stepdetails_api.getString("URI");
		stepdetails_api.getString("VARIABLES");
		String authType = stepdetails_api.getString("AUTH_TYPE"); 
		String authData = stepdetails_api.getString("AUTH_DATA"); 
		String headerData = stepdetails_api.getString("HEADER_DATA"); 
		String requestBodyData = stepdetails_api.getString("REQUEST_BODY_DATA"); 
		String responseVerifications = stepdetails_api.getString("RESPONSE_VERIFICATION"); 
		String responseRetrievals = stepdetails_api.getString("RESPONSE_RETRIEVE");
		
		boolean stepStatus=false;
		
		responseData = new HashMap<>();

				
		// Any URL containing "CFPM" (case-sensitive) counts as CFPM and every other URL as ELCM;
		// the choice decides which run-data placeholder is renamed below and goes into the saved
		// file name.
		String appName = url.contains("CFPM") ? "CFPM" : "ELCM";
	 
		String[] valuesArray = null;
		try {
			// Only test data marked with "VAR:" is split on commas, e.g. "VAR:liabAcct, cust7"
			// becomes ["liabAcct", "cust7"]; the first item feeds prepareApiDetails and the second
			// renames a run-data placeholder.
			if (testData.contains("VAR:")) {
				testData = testData.replace("VAR:", "");
				valuesArray = testData.split(",\\s*");  					
			} 
					
			// Ensure valuesArray has the required elements
			if (valuesArray != null && valuesArray.length >= 2) {
				url = prepareApiDetails(url,valuesArray[0]);
				headerData = prepareApiDetails(headerData,valuesArray[0]);
				
				if(appName.equalsIgnoreCase("CFPM")) {
					// This renames the run-data key rather than inserting a value:
					// "{{RD:partyid}}" becomes "{{RD:cust7}}", so replaceVariablesIfPresent later
					// looks up cust7 in the scenario's run data.
					url = url.replace("{{RD:partyid}}","{{RD:"+valuesArray[1]+"}}");
				}else if (appName.equalsIgnoreCase("ELCM")) {
					url = url.replace("{{RD:extcustno}}","{{RD:"+valuesArray[1]+"}}");
				}
			} else {
				System.out.println("Error: Invalid testData format");
			}
				
		} catch (Exception e) {
			// A failure while resolving properties, such as an unknown placeholder, is only
			// printed; url or headerData keeps the value it held before the failing call and the
			// step goes on.
			System.out.println("Error: An exception occurred while splitting test data- "+e.getMessage());
			e.printStackTrace();
		}
		
		// API Details (URL, request header, payload) replacing variable data (Run time, properties)
		System.out.println("URL : "+url);
		System.out.println("headerData : "+headerData);
		
		// When the scenario has no run-time values, every {{RD:...}} placeholder stays in the
		// text. When it has some, all four strings must be non-null, and a placeholder without a
		// value throws out of this method.
		Map<String, String> variableValues = genLib.get_run_data(scnId);
		
		if(!variableValues.isEmpty()) {
			url = replaceVariablesIfPresent(url, variableValues);
			headerData = replaceVariablesIfPresent(headerData, variableValues);
			requestBodyData = replaceVariablesIfPresent(requestBodyData, variableValues);
			responseVerifications = replaceVariablesIfPresent(responseVerifications, variableValues);
		}
		
		System.out.println("URL : "+url);
		System.out.println("headerData : "+headerData);
		System.out.println("requestBodyData : "+requestBodyData);
		System.out.println("responseVerifications : "+responseVerifications);
		
		// Common code for all request type
		RequestSpecBuilder requestSpecBuilder = new RequestSpecBuilder();
		requestSpecBuilder.setContentType(ContentType.JSON);
		RestAssured.enableLoggingOfRequestAndResponseIfValidationFails();
		requestSpec = requestSpecBuilder.build();
		
		// Handling authentication based on auth_type
		if (!authType.isEmpty() && !authType.equals("{}") && !authData.isEmpty() && !authData.equals("{}")) {
			
			// Auth is set only when both columns hold something other than empty or "{}"; an
			// unknown type throws out of the method before any request is sent.
			switch (authType.toLowerCase()) {
			case "basic":
				// Basic auth data must be "user:password"; only the parts before the first and
				// second colons are used, so a password containing a colon is cut short and data
				// without a colon throws ArrayIndexOutOfBoundsException.
				requestSpec.auth().preemptive().basic(authData.split(":")[0], authData.split(":")[1]);
				break;
			case "oauth2":
			case "token":
				requestSpec.auth().oauth2(authData);
				break;
			case "none":
				requestSpec.auth().none();
				break;
			default:
				throw new RuntimeException("Invalid authentication type: " + authType);
			} 
		}
 
		// Handling headers if provided
		if (!headerData.isEmpty() && !headerData.equals("{}")) {
			// Headers are parsed by hand, not as JSON: '{"Accept":"application/json"}' gives name
			// Accept and value application/json. A value with a comma is split into separate
			// entries, a value with a colon keeps only the part before it, and an entry without a
			// colon throws.
			String headers = headerData.replaceAll("[{}]", ""); // Remove curly braces
			String[] headerArr = headers.split(","); // Split by comma
			for (String header : headerArr) {
				String[] headerParts = header.split(":"); // Split by colon
				String headerName = headerParts[0].replaceAll("\"", "").trim(); // Remove quotes and trim
				String headerValue = headerParts[1].replaceAll("\"", "").trim(); // Remove quotes and trim
				requestSpec.header(headerName, headerValue);
			}
		}

		// Performing request based on request method
		RequestSpecification requestSpec = RestAssured.given().spec(APITesting.requestSpec);
		System.out.println("Request : ");
		System.out.println(requestSpec.log().all());
		Response response = null;
		// If the call throws, the exception is printed and the step fails.
		try {
		// Method names match case-insensitively. GET and DELETE send no body, while POST and PUT
		// send the resolved body text as is. Any other name throws inside this try and so lands in
		// the same catch.
		switch (requestMethod.toUpperCase()) {
			case "GET":
				response = requestSpec.when().get(url);
				break;
			case "POST":
				response = requestSpec.body(requestBodyData).when().post(url);
				break;
			case "PUT":
				response = requestSpec.body(requestBodyData).when().put(url);
				break;
			case "DELETE":
				response = requestSpec.when().delete(url);
				break;
			default:
				throw new IllegalArgumentException("Invalid request method: " + requestMethod);
		}
		responseData.put("response", response);
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		// Reaching here means the switch assigned response, since every failure above returns
		// false.
		System.out.println("Response :"+response.asPrettyString());
		System.out.println("status code :"+response.statusCode());
		
		// Response Verification		
		if (!responseVerifications.isEmpty() && !responseVerifications.equals("{}")) {
			
			// This block is the only place stepStatus can become true, so skipping it also skips
			// the retrieval below.
			responseData.put("responseVerifications", responseVerifications);
			Objects.requireNonNull(response, "Response object should not be null");
			stepStatus = verifyApiResponse(response, responseVerifications);
		}

		// Response Retrieval
		if (response!=null && stepStatus && !responseRetrievals.isEmpty() && !responseRetrievals.equals("{}")) {

			// Retrieval text such as '{"id":"partyId"}' becomes "id:partyId": the field id is read
			// from the response JSON and saved as run data named partyId.
			responseRetrievals = responseRetrievals.replaceAll("[{}\"]", ""); // Remove curly braces and double quotes
		String[] parts = responseRetrievals.split(":");
		String variableName = "";
		String data="";
		
		try {
		// Only a single tag:name pair is handled; text with more colons, such as two pairs, stores
		// nothing and leaves stepStatus unchanged.
		if (parts.length == 2) {
		    String tagName = parts[0];
		    variableName = parts[1].trim();
		    
		    JsonNode rootNode = new ObjectMapper().readTree(response.asString());
		    // path() reads only a top-level field. A missing field leaves data as "", which is
		    // still stored, and asText() gives "" for an object or array node.
		    JsonNode responseNode = rootNode.path(tagName);
		  
		    if (!responseNode.isMissingNode()) {
		         data = responseNode.asText();
		    }
			
			System.out.println("Variable Name"+variableName);
			System.out.println("data: "+data);
					
			// Keyed by the same scenario ID that get_run_data is called with above.
			genLib.insert_run_data(scnId,variableName,data);
		}
		
		}catch(Exception e) {
			// A body that is not JSON, or a failed insert, ends here and fails the step.
			System.out.println("Response is null or No data inserted to RUN_TIME_DATA table");
			e.printStackTrace();
			stepStatus = false;
		}
		}
		
		// The body is saved whether the step passed or not, under a name like S1_3_CFPM.json, so a
		// rerun of the same step overwrites it; the folder must already exist, and a write failure
		// is only printed without changing the result.
		String responseBody = response.getBody().asString();  		
	    String filePath = "./api_mapping/json-files/";	    
	    String fileName = scnId+"_"+stepId+"_"+appName+".json";
	    File file = new File(filePath+fileName);
 
	    try (FileWriter writer = new FileWriter(file)) {
	        writer.write(responseBody);     
	        writer.flush();
	        System.out.println("Response saved successfully.");
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		System.out.println("Response data saved to: " + filePath + "/" + fileName);

	    return stepStatus;
	}
	
	/**
	 * Parses the verification text as a JSON object and checks every key, continuing after
	 * failures. "status_code" is compared as an integer with the HTTP status, and any other key is
	 * read as a REST Assured JsonPath from the body. It needs responseData created by apiRequest
	 * first. It returns true only if no check failed, so an object with no keys returns true.
	 */
	public static boolean verifyApiResponse(Response response, String responseVerifications) throws JsonProcessingException {
	    ObjectMapper objectMapper = new ObjectMapper();
	    Map<String, Object> expectedResponse = objectMapper.readValue(responseVerifications, new TypeReference<Map<String, Object>>() {});

	    boolean allAssertionsPassed = true;

	    for (String key : expectedResponse.keySet()) {
	        Object expectedValue = expectedResponse.get(key);
	        if (key.equals("status_code")) {
	            try {
	            	int actualStatus = response.getStatusCode();
	            	// Add actual and expected values to the responseData map
	            	responseData.put("actualStatus", actualStatus);
	            	responseData.put("expectedStatus", expectedValue.toString());
	            	
	                // A non-numeric expected status throws NumberFormatException out of the
	                // method, since only AssertionError is caught here.
	                MatcherAssert.assertThat(actualStatus, Matchers.equalTo(Integer.parseInt(expectedValue.toString())));
	                
	            } catch (AssertionError e) {
	                allAssertionsPassed = false;
	                System.out.println("Status code verification failed with error: " + e.getMessage());
	                
	            }
	        } else {
	        	if (!key.equals("status_code")) {
	        	    try {
	        	    	
	        	    	// Keys are JsonPath expressions such as "data.id"; for a path absent from
	        	    	// the body, toString throws, and the catch below turns that into a failed
	        	    	// check.
	        	    	Object actualValue = response.jsonPath().get(key).toString();
	        	    	// Add actual and expected values to the responseData map
	        	        responseData.put("actualValue", actualValue);
	        	        responseData.put("expectedValue", expectedValue.toString());
	        	    	System.out.println("actualValue: "+actualValue);
	        	    	System.out.println("expectedValue: "+expectedValue);
	        	        if (actualValue == null) {
	        	            allAssertionsPassed = false;
	        	            System.out.println("Tag " + key + " is not present in the actual response.");	
	        	            
	        	        } else {
	        	            // The actual value is always a String, so it is compared with the
	        	            // expected value's string form: {"count":3} and {"count":"3"} both pass.
	        	            MatcherAssert.assertThat(actualValue, Matchers.equalTo(expectedValue.toString()));    	            
	        	        }
	        	    } catch (Exception | AssertionError e) {
	        	        allAssertionsPassed = false;
	        	        System.out.println("Tag " + key + " verification failed with error: " + e.getMessage());
	        	    }
	        	}
	        }
	    }

	    return allAssertionsPassed;
	}
	/**
	 * Replaces each {{RD:name}} with variableValues.get(name) using a non-greedy match, so
	 * "/p/{{RD:pid}}/{{RD:acc}}" with pid=42 and acc=9 gives "/p/42/9". quoteReplacement keeps $
	 * and \ in values literal. A name with no value throws RuntimeException, input must be
	 * non-null, and other {{...}} forms are left alone.
	 */
	public static String replaceVariablesIfPresent(String input, Map<String, String> variableValues) {
        Pattern pattern = Pattern.compile("\\{\\{RD:(.*?)\\}\\}");
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String variableName = matcher.group(1);
            String variableValue = variableValues.get(variableName);

            if (variableValue == null) {
                throw new RuntimeException("Variable " + variableName + " not found");
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(variableValue));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }
	/**
	 * Shared by prepareApiDetails and get_prop, and replaced by each get_prop call; a placeholder
	 * naming neither CFPM nor ELCM is looked up in whichever file was loaded last, or throws
	 * NullPointerException if none has been loaded.
	 */
	public static Properties prop;
	private static String baseDir;
	/**
	 * Resolves placeholders from the CFPM or ELCM properties file in two passes. The first pass
	 * replaces every {{...}} in input, using the whole text inside the braces as the key, so the
	 * second pass only runs when substituted values themselves contain {{PROP:name}}. There, a key
	 * containing appId is prefixed with CFPM_liab_ when testData contains "liab" in any case:
	 * {{PROP:appId}} with testData "LiabAcct" looks up CFPM_liab_appId. Any missing key throws
	 * RuntimeException.
	 */
	public static String prepareApiDetails(String input, String testData) {
		// Getting properties from the appropriate property file
		Pattern mPattern = Pattern.compile("\\{\\{(.*?)\\}\\}");
		Matcher mMatcher = mPattern.matcher(input);
		StringBuffer sb = new StringBuffer();

		while (mMatcher.find()) {
			String variableName = mMatcher.group(1);
			
			if(variableName.contains("CFPM")) { 
				prop = get_prop("CFPM");
			}else if (variableName.contains("ELCM")) {
				prop = get_prop("ELCM");
			}
		    
			String variableValue = prop.getProperty(variableName);

			if (variableValue == null) {
				throw new RuntimeException("Variable " + variableName + " not found");
			}

			mMatcher.appendReplacement(sb, Matcher.quoteReplacement(variableValue));
		}
		mMatcher.appendTail(sb);
 
		if (sb.toString().contains("{{PROP:")) {
			Pattern sPattern = Pattern.compile("\\{\\{PROP:(.*?)\\}\\}");
			Matcher sMatcher = sPattern.matcher(sb.toString());
			StringBuffer finalSb = new StringBuffer();

			while (sMatcher.find()) {
				String variableName = sMatcher.group(1);
				
				if(variableName.contains("appId") && testData.toLowerCase().contains("liab")) {
					variableName = "CFPM_liab_"+variableName; 
				} 
				
				if(variableName.contains("CFPM")) {
					prop = get_prop("CFPM");
				}else if (variableName.contains("ELCM")) {
					prop = get_prop("ELCM");
				}
				
				String variableValue = prop.getProperty(variableName);
				if (variableValue == null) {
					throw new RuntimeException("Variable " + variableName + " not found");
				}

				sMatcher.appendReplacement(finalSb, Matcher.quoteReplacement(variableValue));
			}
			sMatcher.appendTail(finalSb);

			return finalSb.toString();
		} else {
			return sb.toString();
		}
	}

	/**
	 * Loads the CFPM or ELCM file from api_mapping under the working directory into a new
	 * Properties, which also replaces the shared prop. A missing file is only printed and an empty
	 * Properties is returned, so each later lookup fails with "not found". A name containing
	 * neither word leaves the stream null, and load then throws NullPointerException.
	 */
	public static Properties get_prop(String fileName) {
		prop = new Properties();
		FileInputStream ip = null;
		try {
			baseDir = System.getProperty("user.dir");
			if (fileName.contains("CFPM")) {
				ip = new FileInputStream(baseDir + "/api_mapping/CFPM_API_Details.properties");
			} else if(fileName.contains("ELCM")) {
				ip = new FileInputStream(baseDir + "/api_mapping/ELCM_API_Details.properties");
			}
			prop.load(ip);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ip != null) {
				try {
					ip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return prop;
	}

	// Method to get the stored responseData
    public static Map<String, Object> getResponseData() {
        return responseData;
    }
}

/*
 * Runs one scenario step from its database rows and turns every outcome into a status string
 * instead of throwing. Web keywords resolve their test data through resolveTestData, which reads
 * run data or common data via generic_library, or calls a formulas method via formulacalc. They
 * then locate the element with findElement and act through Selenium. The "api" keyword hands the
 * raw test data and the API row to APITesting and builds its message from APITesting's response
 * data. Every failure path, including exceptions, goes through failStatus, so HARD_ASSERT alone
 * decides between FAIL and SOFTFAIL.
 */
package reusableLibrary;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Runs one step row by its KEYWORD (api, navigate, click, entertext, verifytext) and returns its
 * status text: "SUCCESS: ", or on any failure "FAIL: " when HARD_ASSERT is Y, else "SOFTFAIL: ".
 */
public class actionKeyword {

	generic_library genLib = new generic_library();
	util utilLib = new util();

	public String step_by_step_executor(WebDriver webDriver, ResultSet stepdetails, ResultSet stepdetails_api) {
		// Starts as "Y" so that if reading HARD_ASSERT itself throws, the catch still reports a
		// hard FAIL.
		String hardAssert = "Y";
		try {
			// A null HARD_ASSERT is not "Y", so that step's failures become SOFTFAIL.
			hardAssert = stepdetails.getString("HARD_ASSERT");
			String keyword = stepdetails.getString("KEYWORD");
			String fieldName = stepdetails.getString("FIELD_NAME");
			// Column 14 is the dataset column named by RUNCHART.DATASET_ID
			String testData = stepdetails.getString(14);

			// A null KEYWORD throws a NullPointerException here, which the catch turns into a
			// failure status. Api steps skip resolveTestData, so VAR: and FORM: values reach
			// APITesting unchanged.
			if (keyword.equalsIgnoreCase("api")) {
				boolean apiStatus = APITesting.apiRequest(stepdetails_api, testData);
				// Must be read after apiRequest, since the expected and actual values come from
				// APITesting's state after the request.
				Map<String, Object> responseData = APITesting.getResponseData();
				String values = "Expected status: " + responseData.get("expectedStatus") + ", actual status: "
						+ responseData.get("actualStatus") + "\nExpected value: " + responseData.get("expectedValue")
						+ ", actual value: " + responseData.get("actualValue");
				return apiStatus ? "SUCCESS: API step passed\n" + values
						: failStatus(hardAssert, "API step failed\n" + values);
			}

			// Resolved once before the switch, so navigate, entertext and verifytext all see the
			// final value. Click ignores it.
			testData = resolveTestData(stepdetails.getString("SCN_ID"), testData);
			WebElement element;
			switch (keyword.toLowerCase()) {
			case "navigate":
				webDriver.get(testData);
				return "SUCCESS: Navigated to " + testData;
			case "click":
				element = findElement(webDriver, stepdetails);
				utilLib.hilitebr(webDriver, element);
				element.click();
				return "SUCCESS: Clicked " + fieldName;
			case "entertext":
				element = findElement(webDriver, stepdetails);
				utilLib.hilitebr(webDriver, element);
				// Clearing first makes the field hold exactly testData instead of text appended to
				// what was there.
				element.clear();
				element.sendKeys(testData);
				return "SUCCESS: Entered '" + testData + "' in " + fieldName;
			case "verifytext":
				element = findElement(webDriver, stepdetails);
				utilLib.hilitebr(webDriver, element);
				String actualText = element.getText();
				// The comparison is exact and case-sensitive. A null testData never matches, so
				// the step fails.
				if (actualText.equals(testData)) {
					return "SUCCESS: " + fieldName + " shows '" + testData + "'";
				}
				return failStatus(hardAssert, fieldName + " shows '" + actualText + "', expected '" + testData + "'");
			default:
				// An unknown keyword is reported like any other failure rather than thrown.
				return failStatus(hardAssert, "Unknown keyword " + keyword);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null". Only the first line of a multi-line
			// driver message is kept.
			return failStatus(hardAssert, String.valueOf(e.getMessage()).split("\n")[0]);
		}
	}

	private String failStatus(String hardAssert, String reason) {
		// Any value other than a case-insensitive "Y", including "N" and null, gives SOFTFAIL.
		return ("Y".equalsIgnoreCase(hardAssert) ? "FAIL: " : "SOFTFAIL: ") + reason;
	}

	// TYPE is the locator kind and LOCATOR its value
	private WebElement findElement(WebDriver webDriver, ResultSet stepdetails) throws SQLException {
		String locator = stepdetails.getString("LOCATOR");
		String type = stepdetails.getString("TYPE");
		// A null TYPE throws a NullPointerException. An unknown TYPE throws
		// IllegalArgumentException; both end in step_by_step_executor's catch.
		switch (type.toLowerCase()) {
		case "id":
			return webDriver.findElement(By.id(locator));
		case "name":
			return webDriver.findElement(By.name(locator));
		case "xpath":
			return webDriver.findElement(By.xpath(locator));
		case "css":
			return webDriver.findElement(By.cssSelector(locator));
		default:
			throw new IllegalArgumentException("Unknown locator type " + type);
		}
	}

	/**
	 * "VAR:name" is the scenario's run data, or else the common data, of that name.
	 * "FORM:name(p1|p2)" is the value of that formula. Anything else is used as written.
	 */
	private String resolveTestData(String scnId, String testData) throws SQLException {
		if (testData != null && testData.startsWith("VAR:")) {
			String varName = testData.substring(4);
			ResultSet rs = genLib.select_run_data(scnId, varName);
			// Run data for the scenario wins. Common data is queried only when the scenario has no
			// such variable, and the first matching row's DATA is used.
			if (!rs.next()) {
				rs = genLib.select_common_data(varName);
				if (!rs.next()) {
					throw new SQLException("No run or common data for " + varName);
				}
			}
			return rs.getString("DATA");
		}
		if (testData != null && testData.startsWith("FORM:")) {
			String formula = testData.substring(5);
			// For "FORM:addDate(30/11/2023,1)" the formula is "addDate(30/11/2023,1)" and open is
			// 7. That gives the name "addDate" and the parameter text "30/11/2023,1", which stays
			// one parameter because only "|" separates parameters.
			int open = formula.indexOf('(');
			if (open < 0) {
				return formulacalc(formula, null);
			}
			return formulacalc(formula.substring(0, open), formula.substring(open + 1, formula.lastIndexOf(')')));
		}
		return testData;
	}

	/**
	 * Calls the public method of formulas named mthName that takes as many parameters as formpar
	 * has "|"-separated values. Returns null when there is no such method.
	 */
	public String formulacalc(String mthName, String formpar) {
		// "12" gives one parameter and "a|b" gives two. Null or empty gives none, and trailing
		// empty pieces are dropped by split.
		String[] params = (formpar == null || formpar.isEmpty()) ? new String[0] : formpar.split("\\|");
		for (Method method : formulas.class.getMethods()) {
			// The first public method, inherited ones included, with this name and parameter count
			// is used. Every argument is passed as a String, so a method with other parameter
			// types fails in invoke and the result is null.
			if (method.getName().equals(mthName) && method.getParameterCount() == params.length) {
				try {
					// Instance methods get a fresh formulas object on every call, so no state
					// carries over between formula calls.
					Object target = Modifier.isStatic(method.getModifiers()) ? null : new formulas();
					// A method that returns null yields the text "null", not null.
					return String.valueOf(method.invoke(target, (Object[]) params));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		System.out.println("No formula " + mthName + " with " + params.length + " parameters");
		return null;
	}
}

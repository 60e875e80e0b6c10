/*
 * Runs the database side of a test run and opens browsers. init_execution loads the properties,
 * sets up the database connection and returns the scenario batch for one runner and tag. For each
 * scenario, get_scenario_steps fetches its ordered steps and sets this thread's dataset id. The
 * run-data methods then use that id, together with the runner name from driverTest, to read and
 * upsert variables in RUN_TIME_DATA. All queries are prepared on the shared dbRepository.conn, and
 * most return an open scrollable ResultSet for the caller to read.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.openqa.selenium.WebDriver;

/**
 * Holds the database queries and browser launch used by the runner. executedBy is static, so every
 * instance and thread sees the value last written; dataSetID is kept per scenario thread.
 */
public class generic_library {

	public static String scenario_name, scenario_desc;
	private static String executedBy;
	private static final ThreadLocal<String> dataSetID = new ThreadLocal<>();
	/**
	 * Static, so every thread sees the value written by the most recent get_scenario_steps call on
	 * any thread.
	 */
	public static String exeDay;
	public static int stepCnt;
	public static String stepDesc;
	/**
	 * Assigned in init_execution; launchBrowser reads the browser name through it.
	 */
	private static configReader configReader;
	public static Properties prop;

	/**
	 * Replaced by a new factory on each launchBrowser call.
	 */
	private driverFactory driverFactory;
	public WebDriver driver;
	
	public ExtentReports testReport;

	/**
	 * Returns the batch result set with its cursor on the first row. The executedBy parameter
	 * shadows the static field and only filters the query; the field is not set here.
	 */
	public static ResultSet init_execution(String tag, String executedBy) throws IOException {

		configReader = new configReader();
		prop = configReader.init_prop();

		ResultSet exe_bat_rs = null;

		dbRepository dbConnect = new dbRepository();
		System.out.println("startup - creating DB connection");
		dbConnect.init_dbConnection(prop);

		exe_bat_rs = prepare_testbatch(tag, executedBy);

		try {
			// Counting rows this way needs a scrollable set, which prepare_testbatch requests. For
			// 5 selected scenarios, last() moves to row 5 and getRow() returns 5; for none it
			// returns 0.
			exe_bat_rs.last();
			int rCnt = exe_bat_rs.getRow();

			if (rCnt > 0) {

				// Old reports are cleared only when at least one scenario is selected, so an empty
				// batch leaves them in place.
				driverTest.reportFolderCleanup();

				System.out.println("TOTAL NO.OF SCENARIOS SELECTED FOR EXECUTION : " + rCnt);
			}
			// Moves back to row 1, leaving the cursor on a row rather than before it.
			exe_bat_rs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return exe_bat_rs;
	}

	// Prepare list of scenarios to be executed per the standard sequence
	public static ResultSet prepare_testbatch(String tag, String executedBy) {
		PreparedStatement st = null;

		// Selects only rows flagged EXECUTE = 'Y' for this runner, in EXECUTION_SEQUENCE order.
		String sce_exe_lst = "select * from RUNCHART where EXECUTE = 'Y' and EXECUTED_BY = ?"
				+ " and TAG LIKE ? ORDER BY EXECUTION_SEQUENCE";

		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		ResultSet rs = null;

		try {
			st.setString(1, executedBy);
			// Wrapping the tag in % makes a substring match: tag smoke matches a TAG value of
			// regression,smoke. Any % or _ inside the tag also acts as a LIKE wildcard.
			st.setString(2, "%" + tag + "%");
			// If executeQuery throws, the exception is printed and null is returned.
			rs = st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;
	}

	// Function to get the steps for each scenario using scenario ID
	public ResultSet get_scenario_steps(String sce_id, String ds_id, String module, String executionDay) {
		PreparedStatement st = null;

		// The run-data methods key on this thread's dataset id. Call this method first so they use
		// the current dataset.
		dataSetID.set(ds_id);
		exeDay = executionDay;

		// ds_id is the name of the test data column to select
		String sce_exe_lst = "SELECT SCN_ID, FUNC_NAME, SUBFUNC_NAME, STEP_ID, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, TYPE, LOCATOR, SKIP_STEP, SKIP_SS, HARD_ASSERT,"
				+ ds_id
				+ " FROM SCN_STEPS_AUTOMATION WHERE SCN_ID = ?"
				+ " AND SKIP_STEP='N' ORDER BY SCN_ID ASC, FUNC_SEQUENCE ASC, SUBFUNC_SEQUENCE ASC, ITERATION ASC, ITERATION_SEQUENCE ASC, STEP_ID ASC";

		try {
			// The dataset column is appended after HARD_ASSERT, making it column 14 of the result,
			// and stepExecutor reads the step's test data by that index. Only rows with SKIP_STEP
			// = 'N' are returned, ordered by function, subfunction, iteration and step.
			st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		ResultSet rs = null;

		try {
			st.setString(1, sce_id);
			rs = st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;
	}

	public ResultSet get_api_steps(String sce_id, String step_id) {
		PreparedStatement st = null;

		// Returns the API rows for one scenario step; stepExecutor calls first() on the result,
		// which the scrollable type allows.
		String sce_exe_lst = "select * from API where SCN_ID = ?"
				+ " and STEP_ID = ?";

		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		ResultSet rs = null;

		try {
			st.setString(1, sce_id);
			st.setString(2, step_id);
			rs = st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;
	}

	public void insert_run_data(String scn_id, String variable_name, String data) {

		// Upsert keyed on scenario, variable, runner and this thread's dataset id; the count
		// decides between update and insert.
		String selectQuery = "SELECT COUNT(*) FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
		String insertQuery = "INSERT INTO RUN_TIME_DATA (SCN_ID, VARIABLE_NAME, DATA, EXECUTED_BY, DATASET_ID) VALUES (?, ?, ?, ?, ?)";
		String updateQuery = "UPDATE RUN_TIME_DATA SET DATA = ? WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
		// Copies the runner name from driverTest into the shared static field before binding it.
		executedBy = driverTest.executedBy;

		// All three statements are closed by try-with-resources, though each call runs only two of
		// them.
		try (PreparedStatement selectStatement = dbRepository.conn.prepareStatement(selectQuery);
				PreparedStatement insertStatement = dbRepository.conn.prepareStatement(insertQuery);
				PreparedStatement updateStatement = dbRepository.conn.prepareStatement(updateQuery)) {

			selectStatement.setString(1, scn_id);
			selectStatement.setString(2, variable_name);
			selectStatement.setString(3, executedBy);
			selectStatement.setString(4, dataSetID.get()); 
			ResultSet resultSet = selectStatement.executeQuery();

			// A count above zero updates every matching row, so duplicates get the same value;
			// otherwise one new row is inserted.
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				
				// Values are trimmed before storing, e.g. " 1234 " is saved as "1234".
				updateStatement.setString(1, data.trim());
				updateStatement.setString(2, scn_id);
				updateStatement.setString(3, variable_name);
				updateStatement.setString(4, executedBy);
				updateStatement.setString(5, dataSetID.get()); 

				updateStatement.executeUpdate();
			} else {
				
				insertStatement.setString(1, scn_id);
				insertStatement.setString(2, variable_name);
				insertStatement.setString(3, data.trim());
				insertStatement.setString(4, executedBy);
				insertStatement.setString(5, dataSetID.get()); 

				insertStatement.executeUpdate();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	// To get the variables from runtime data
	public Map<String, String> get_run_data(String sce_id) {
		// Maps VARIABLE_NAME to DATA; the map is empty when no rows match or the query fails
		// before reading.
		Map<String, String> variableValues = new HashMap<>();

		PreparedStatement st = null;

		String sce_exe_lst = "select * from RUN_TIME_DATA where SCN_ID = ? AND EXECUTED_BY = ?"
				+ " AND DATASET_ID = ?";

		try {
			st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		executedBy = driverTest.executedBy;

		System.out.println("Inside get_run_data :" + executedBy + " - " + dataSetID.get());

		ResultSet rs = null;

		try {
			st.setString(1, sce_id);
			st.setString(2, executedBy);
			st.setString(3, dataSetID.get());
			rs = st.executeQuery();
			while (rs.next()) {
				String variableName = rs.getString("VARIABLE_NAME");
				String variableValue = rs.getString("DATA");
				// If two rows share a variable name, the row read later overwrites the earlier
				// one.
				variableValues.put(variableName, variableValue);
			}
			// Closing the statement closes its result set too
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return variableValues;
	}

	public ResultSet select_run_data(String sce_id, String var_name) {
		PreparedStatement st = null;

		// Unlike get_run_data, the statement is left open so the caller can still read the
		// returned DATA result set.
		String exec = "SELECT DATA FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ?"
				+ " AND EXECUTED_BY = ? AND DATASET_ID = ?";

		try {
			st = dbRepository.conn.prepareStatement(exec, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		executedBy = driverTest.executedBy;

		System.out.println("Inside get_run_data :" + executedBy + " - " + dataSetID.get());

		ResultSet rs = null;
		try {
			st.setString(1, sce_id);
			st.setString(2, var_name);
			st.setString(3, executedBy);
			st.setString(4, dataSetID.get());
			rs = st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;
	}

	public ResultSet select_common_data(String var_name) {
		PreparedStatement st = null;

		// Common data is keyed only by variable name, not by runner or dataset, so every thread
		// and scenario reads the same value.
		String exec = "SELECT DATA FROM COMMON_DATA WHERE VARIABLE_NAME = ?";

		try {
			st = dbRepository.conn.prepareStatement(exec, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		ResultSet rs = null;
		try {
			st.setString(1, var_name);
			rs = st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rs;
	}

	// Function to launch Browser instance
	public WebDriver launch_Browser() {

		// Alias that delegates to launchBrowser.
		return launchBrowser();
	}

	// Function to launch Browser instance
	public WebDriver launchBrowser() {

		// Reads the browser name from the configuration's browser property;
		// driverFactory.init_driver builds the matching driver.
		String browserName = configReader.prop.getProperty("browser");
		driverFactory = new driverFactory();

		return driverFactory.init_driver(browserName);
	}

	public void quitBrowser(WebDriver driver) {
		// Quits the driver passed in; the public driver field is not touched.
		driver.quit();
	}
}

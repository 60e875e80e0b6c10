/*
 * init_dbConnection opens a connection from the dbUrl, dbUser and dbPassword properties into the
 * static conn, replacing any earlier one. On SQLException it only prints the error, leaving conn
 * unchanged, which is null before the first success.
 */
package reusableLibrary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds the one database connection that generic_library's queries use.
 */
public class dbRepository {

	public static Connection conn;

	public void init_dbConnection(Properties prop) {
		try {
			conn = DriverManager.getConnection(prop.getProperty("dbUrl"), prop.getProperty("dbUser"),
					prop.getProperty("dbPassword"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

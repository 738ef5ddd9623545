/*
 * Runs a SQL script file against an embedded Derby database: executeScripts opens a connection for
 * the given URL, reads the whole file and hands it to ScriptRunner, then closes the connection
 * even if reading or running fails. shutDownDerbyDatabase is a separate call that stops the
 * engine.
 */
package net.taldatec.rc.executor.tg.script;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SqlScriptExecutor {

    private final String driver = "org.apache.derby.jdbc.EmbeddedDriver";
    private final String user = "";
    private final String password = "";

    public void executeScripts(String url, File scriptFile) throws IOException, SQLException, ClassNotFoundException {
        Connection connection = null;
        try {
            connection = getConnection(driver, url, user, password);
            connection.setAutoCommit(true);
            ScriptRunner scriptRunner = new ScriptRunner();
            String script = readScriptFile(scriptFile);
            scriptRunner.runScript(connection, script);
        } finally {
            closeConnection(connection);
        }
    }

    private String readScriptFile(File sqlFile) throws IOException {
        // The lines are rejoined with the platform line separator, so the script keeps its line
        // breaks.
        return String.join(System.lineSeparator()
                , Files.readAllLines(sqlFile.toPath()));
    }

    public void shutDownDerbyDatabase() {
        // With no database name in the URL, Derby stops the whole embedded engine rather than one
        // database.
        final String shutDownUrl = "jdbc:derby:;shutdown=true";
        try {
            getConnection(driver, shutDownUrl, user, password);
        } catch (ClassNotFoundException | SQLException ignored) {
            // Embedded Derby throws SQLException on successful shutdown
        }
    }

    private Connection getConnection(String driver, String url, String user, String password) throws SQLException, ClassNotFoundException {
        // Loading the driver class registers it with DriverManager before the connection request.
        Class.forName(driver);
        Connection conn = DriverManager.getConnection(url, user, password);
        conn.setAutoCommit(true);
        return conn;
    }

    private void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                // Close failures are swallowed so they cannot mask an exception from the script
                // run.
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }
}

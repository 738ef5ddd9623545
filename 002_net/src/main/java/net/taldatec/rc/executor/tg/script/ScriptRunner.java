/*
 * Runs a SQL script over JDBC, one statement at a time. Quote state is tracked per character
 * across lines, so a ';' or a line starting with "--" inside quotes stays part of the statement. A
 * "--" after code on the same line is not stripped. For example, "insert into t values('a;b');"
 * runs once with a;b intact, and a doubled quote '' flips the state twice, leaving it unchanged.
 */
package net.taldatec.rc.executor.tg.script;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a SQL script statement by statement: statements end with ';' outside quotes, and lines
 * starting with "--" are comments.
 */
public class ScriptRunner {

    public void runScript(Connection connection, String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        boolean quoted = false;
        for (String line : script.split("\\R")) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (char c : line.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == ';' && !quoted) {
                    execute(connection, statement.toString());
                    statement.setLength(0);
                } else {
                    statement.append(c);
                }
            }
            // Restores the line break dropped by split, so the last word of one line does not run
            // into the first word of the next.
            statement.append('\n');
        }
        // Runs any text after the last ';', so a final statement without a terminator still
        // executes.
        execute(connection, statement.toString());
    }

    private void execute(Connection connection, String sql) throws SQLException {
        // Trims and skips blank pieces, so ";;" or whitespace after the last ';' sends no empty
        // statement.
        if (!sql.trim().isEmpty()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql.trim());
            }
        }
    }
}

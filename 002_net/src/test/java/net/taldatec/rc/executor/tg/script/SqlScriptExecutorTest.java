/*
 * Runs a small SQL script through SqlScriptExecutor against an embedded Derby database in a
 * temporary directory and reads the rows back over plain JDBC. It then checks that a failing
 * statement surfaces as an SQLException, and that the database lock file stays until
 * shutDownDerbyDatabase is called.
 */
package net.taldatec.rc.executor.tg.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlScriptExecutorTest {

	@TempDir
	File dir;

	@BeforeEach
	void derbyHome() {
		// Derby puts its own files, such as derby.log, under this directory, so nothing lands in
		// the working directory.
		System.setProperty("derby.system.home", dir.getPath());
	}

	private File script(String text) throws Exception {
		File file = new File(dir, "script.sql");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	void runsEachStatementReportsAFailureThenStopsDerby() throws Exception {
		String url = "jdbc:derby:" + new File(dir, "db").getPath() + ";create=true";
		SqlScriptExecutor executor = new SqlScriptExecutor();
		// The comment line holds a semicolon, and the first INSERT holds one inside a string
		// literal. The last statement spans two lines and has no closing semicolon. The rows read
		// below match only if none of those semicolons split a statement and the final one still
		// runs.
		executor.executeScripts(url, script("-- items; of the till\n"
				+ "CREATE TABLE item (id INT, name VARCHAR(40));\n"
				+ "INSERT INTO item VALUES (1, 'a;b');\n"
				+ "INSERT INTO item\n  VALUES (2, 'c')"));
		try (Connection connection = DriverManager.getConnection(url);
				ResultSet rs = connection.createStatement().executeQuery("SELECT name FROM item ORDER BY id")) {
			assertTrue(rs.next());
			assertEquals("a;b", rs.getString(1));
			assertTrue(rs.next());
			assertEquals("c", rs.getString(1));
			assertFalse(rs.next());
		}
		// The first statement of this script succeeds and the second names an unknown table. Derby
		// upper-cases unquoted names, hence MISSING in the message.
		SQLException failure = assertThrows(SQLException.class,
				() -> executor.executeScripts(url, script("INSERT INTO item VALUES (3, 'd');\nINSERT INTO missing VALUES (1);")));
		assertTrue(failure.getMessage().contains("MISSING"), failure.getMessage());
		// db.lck exists while Derby has the database booted, so seeing it here and not after the
		// shutdown shows that the executor keeps the database open until shutDownDerbyDatabase.
		assertTrue(new File(dir, "db/db.lck").exists());
		executor.shutDownDerbyDatabase();
		assertFalse(new File(dir, "db/db.lck").exists());
	}
}

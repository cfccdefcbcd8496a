package org.ifmc.qms.database;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL script split into its statements: each ends with a ';' at the end of a line; lines starting with
 * "--" are comments.
 */
public class SQLResource {

	private final List<String> statements = new ArrayList<String>();

	public SQLResource(String script) {
		StringBuilder statement = new StringBuilder();
		for (String line : script.split("\r?\n")) {
			if (line.trim().startsWith("--")) {
				continue;
			}
			statement.append(line).append('\n');
			if (line.trim().endsWith(";")) {
				String s = statement.toString().trim();
				statements.add(s.substring(0, s.length() - 1));
				statement.setLength(0);
			}
		}
		if (statement.toString().trim().length() > 0) {
			statements.add(statement.toString().trim());
		}
	}

	public List<String> getStatement() {
		return statements;
	}
}

package com.eldano.hospice.tests.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.mysql.client.RemoteDatabase;
import org.ifmc.qms.session.SessionManager;

import com.eldano.hospice.dao.dt.User;

/**
 * What the dao tests share: the user of the session that the DAOs stamp records with, and plain JDBC reads of the
 * database that the start created.
 */
public class Store {

	static void actAs(String userId) {
		User user = null;
		if (userId != null) {
			user = new User();
			user.setId(userId);
		}
		SessionManager.newInstance().getCurrentSession().setAttribute("USER", user);
	}

	/** The first column of the first row of the query, or null without a row. */
	public static String value(String sql, String parameter) throws Exception {
		RemoteDatabase database = (RemoteDatabase) DatabasePlugin.getDefault().getEmbeddedDatabase("com.eldano.app.perspective");
		try (Connection con = database.createConnection(); PreparedStatement s = con.prepareStatement(sql)) {
			s.setString(1, parameter);
			try (ResultSet rs = s.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}

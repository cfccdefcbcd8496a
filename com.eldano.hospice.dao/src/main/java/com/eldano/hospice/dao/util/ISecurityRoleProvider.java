/*
 * Single-method contract for any object able to supply a SecurityRole.
 */
package com.eldano.hospice.dao.util;

import com.eldano.hospice.dao.dt.SecurityRole;

/**
 * Supplies a SecurityRole.
 * 
 */
public interface ISecurityRoleProvider {
	public SecurityRole getSecurityRole();
}

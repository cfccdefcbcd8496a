/*
 * Persists UserLT records with String ids, using only the inherited DAO behaviour.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.UserLT;

public class UserLTDAO extends CARTGenericDAO<UserLT, String>
{

}

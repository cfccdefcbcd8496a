package com.eldano.hospice.database.mysql.client.utils;

public class MySqlUpgrader {

    public MySqlUpgrader() {
    }
    
    public void restoreUserDb() {
    }

    
    /**
     * Returns the version supported by this class.

     * @return the version
     */
    public String getVersion() {
        // Returned as a constant, never read from a running server.
        return "5.5.9";
    }
    
}

/*
 * The states a migration can be in. toString gives display text, writing the two underscored
 * states with spaces instead.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.util;

public enum MigrationState {
    
    Success, Failure,
    
    In_Progress,
    
    Pending,    
        
    Not_Required;
    
    
    @Override
    public String toString() {
        switch (this) {
            case In_Progress:
                return "In Progress";
            case Not_Required:
                return "Not Required";
            // Success, Failure and Pending print their constant names unchanged.
            default:
                return name();
        }
    }

}

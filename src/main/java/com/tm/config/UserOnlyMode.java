/*
 * Mode record of type USER_ONLY that adds no fields and no log details.
 */
package com.tm.config;

public class UserOnlyMode extends ModeConfig {

    public UserOnlyMode() {
        type = ModeConfig.Type.USER_ONLY;
    }

    @Override
    protected final void appendDetails(StringBuilder sb) {
    }
}

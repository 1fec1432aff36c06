package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the unisdk host's registry of channel applications: each SdkApplication registers
 * itself under its channel when it is made.
 */
public class ApplicationHandler {
    private static final Map<String, SdkApplication> applications = new HashMap<String, SdkApplication>();

    static void register(SdkApplication application) {
        applications.put(application.getChannel(), application);
    }

    public static SdkApplication getSdkApplication(String channel) {
        return applications.get(channel);
    }
}

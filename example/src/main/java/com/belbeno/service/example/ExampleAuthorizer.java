/*
 * Decides whether a service may run by checking its id against a comma-separated list in a system
 * property.
 */
package com.belbeno.service.example;

import com.belbeno.service.common.api.IServiceAuthorizer;

import java.util.Arrays;
import java.util.List;

/**
 * The host's service authorizer: enables the service ids listed in the example.services setting
 * (comma separated), DHCP-1 and SONAR-1 by default.
 */
public class ExampleAuthorizer implements IServiceAuthorizer {
    @Override
    public boolean isEnabled(String serviceName) {
        // The property is read on every call, so changing it takes effect at once. Entries are not
        // trimmed, so a space after a comma becomes part of the next id.
        List<String> enabled = Arrays.asList(System.getProperty("example.services", "DHCP-1,SONAR-1").split(","));
        return enabled.contains(serviceName);
    }
}

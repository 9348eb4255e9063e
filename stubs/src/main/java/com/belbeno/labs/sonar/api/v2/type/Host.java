/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in 005_sonar and 006_common. */
package com.belbeno.labs.sonar.api.v2.type;

public class Host {
}

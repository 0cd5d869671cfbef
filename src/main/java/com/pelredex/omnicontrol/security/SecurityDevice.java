/*
 * Supplies a device's UUID, which security policy keys include alongside its position.
 */
package com.pelredex.omnicontrol.security;

import java.util.UUID;

public interface SecurityDevice {
    UUID securityDeviceId();
}

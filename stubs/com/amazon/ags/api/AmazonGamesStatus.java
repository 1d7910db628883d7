// Stand-in for Amazon GameCircle's service status: why the service is not ready (no active network).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_INITIALIZE
}

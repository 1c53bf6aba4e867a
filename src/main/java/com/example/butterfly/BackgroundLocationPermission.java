/*
 * Names three levels of background location permission: always, while using, or never.
 */
package com.example.butterfly;

public enum BackgroundLocationPermission {
    ALWAYS,
    WHILE_USING,
    NEVER
}

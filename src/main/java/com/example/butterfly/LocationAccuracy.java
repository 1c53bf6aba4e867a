/*
 * Names the location accuracy states: precise, reduced, or unknown.
 */
package com.example.butterfly;

public enum LocationAccuracy {
    PRECISE,
    REDUCED,
    UNKNOWN
}

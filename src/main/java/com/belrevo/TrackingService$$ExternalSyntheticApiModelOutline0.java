/*
 * An empty final class with no fields, methods or state.
 */
package com.belrevo;

public final class TrackingService$$ExternalSyntheticApiModelOutline0 {
}

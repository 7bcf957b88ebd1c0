/*
 * Declares an empty public final class with no fields, methods or constructors.
 */
package com.belrevo;

public final class NativeTasks$15$$ExternalSyntheticApiModelOutline2 {}

/*
 * Declares an empty final class with no fields or methods.
 */
package com.melrolin;

public final class PlaceholderHolder {}

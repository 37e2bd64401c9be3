/*
 * Empty interface that declares no members for implementers to provide.
 */
package com.sollanor.bitsToGo.utils;

public interface ObjectFactory {
}

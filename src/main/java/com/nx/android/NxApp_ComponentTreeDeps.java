/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.nx.android;

public final class NxApp_ComponentTreeDeps {
}

package com.galberio.util;

/**
 * A place to keep a call stack, for debugging.
 */
public class CallStack {
}

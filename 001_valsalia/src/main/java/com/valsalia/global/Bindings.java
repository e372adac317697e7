package com.valsalia.global;

/**
 * The parameter values a result sink runs with (ResultSink.execute); temporary indexes take none.
 */
public class Bindings {
}

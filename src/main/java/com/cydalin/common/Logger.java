package com.cydalin.common;

/** A log tag holder; each object that logs keeps one, tagged with its class name and hash. */
public class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }
}

/*
 * Takes a tag at construction; the class declares no fields or other members.
 */
package com.cydalin.common;

/** A log tag holder; each object that logs makes one, named by its class name and hash. */
public class Logger {

    public Logger(String tag) {
    }
}

/*
 * Holds a single compile-time flag, TRIAL, fixed to false.
 */
package com.garbenia.strongestwifi;

@SuppressWarnings("unused")
public class Version {
    public final static boolean TRIAL = false;
}

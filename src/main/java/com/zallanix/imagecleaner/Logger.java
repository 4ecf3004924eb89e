package com.zallanix.imagecleaner;

public class Logger
{
    public static final boolean DEBUG = false;
    public static final String TAG = "image";

    // Logging is disabled in this build.
    public static void l(String str)
    {
    }

    /**
     * Like the String overload, this ignores its argument.
     */
    public static void l(Exception e)
    {
    }
}

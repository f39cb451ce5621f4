/*
 * Integer result codes: 10 and 11 for message success and error, and 12 to 15 for operation
 * errors.
 */
package com.ss.android.newmedia;

public class AbsConstants
{
    public static final int MSG_OK = 10;
    public static final int MSG_ERROR = 11;

    public static final int OP_ERROR_NETWORK_ERROR = 14;
    public static final int OP_ERROR_NETWORK_TIMEOUT = 13;
    public static final int OP_ERROR_NO_CONNECTION = 12;

    public static final int OP_ERROR_UNKNOWN = 15;
    
}

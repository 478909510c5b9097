/* Stand-in for Fast Android Networking's error type (see AndroidNetworking). */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}

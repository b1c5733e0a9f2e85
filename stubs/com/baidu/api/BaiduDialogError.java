/*
 * Stand-in for the Baidu OAuth SDK's BaiduDialogError: the sign-in page redirected with an error.
 */
package com.baidu.api;

public class BaiduDialogError extends Exception {
    public BaiduDialogError(String message) {
        super(message);
    }
}

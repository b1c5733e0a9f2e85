/*
 * Stand-in for the Baidu OAuth SDK's BaiduException: an error answer from a cloud drive or sign-in request.
 */
package com.baidu.api;

public class BaiduException extends Exception {
    public BaiduException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the xUtils library's HttpException: the error handed to RequestCallBack.onFailure
 * for a non-2xx status (exception code = the status) or an I/O error (exception code 0).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}

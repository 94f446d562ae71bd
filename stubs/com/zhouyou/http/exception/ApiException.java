// Stand-in for the RxEasyHttp library's ApiException, written for this project.
package com.zhouyou.http.exception;

/**
 * 请求失败：HTTP 状态码 >= 400 时 code 为状态码；请求没有得到回应（连接、超时等 I/O 错误）时 code 为 -1，
 * message 以异常类名开头，如 "java.net.ConnectException: ..."。
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

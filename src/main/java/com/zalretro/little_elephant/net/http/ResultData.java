package com.zalretro.little_elephant.net.http;

/**
 * HTTP 接口统一返回：code 200 表示成功，data 为数据，message 为提示信息
 */
public class ResultData<T> {
    public int code;
    public T data;
    public String message;
}

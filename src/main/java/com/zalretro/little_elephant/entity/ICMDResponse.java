package com.zalretro.little_elephant.entity;

/**
 * 指令执行成功，失败回调
 */
public interface ICMDResponse {
    /**
     * 指令执行成功
     *
     * @param cmdEntity 需执行的指令
     */
    void success(BMSCommandEntity cmdEntity, int status);

    /**
     * 指令执行失败
     *
     * @param status    响应状态
     * @param cmdEntity 需执行的指令
     */
    void fail(BMSCommandEntity cmdEntity, int status);
}

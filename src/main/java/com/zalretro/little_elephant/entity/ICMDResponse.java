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
    void success(BMSCommandEntity cmdEntity, int cmdId);

    /**
     * 指令执行失败
     *
     * @param cmdId     执行的指令Uuid
     * @param cmdEntity 需执行的指令
     */
    void fail(BMSCommandEntity cmdEntity, int cmdId);
}

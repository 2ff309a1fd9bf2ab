/*
 * Netty encoder that turns any outbound object into the bytes of its toString(), in the platform
 * default charset, with no framing, so the server receives raw JSON text back to back.
 */
package com.zalretro.little_elephant.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * socket 写操作处理类
 */

class ClientEncoder extends MessageToByteEncoder<Object> {

    private static final String TAG = ClientEncoder.class.getSimpleName();

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) throws Exception {
        byteBuf.writeBytes(o.toString().getBytes());
    }

}

/*
 * Owns the one TCP connection to the server and the map of requests awaiting replies. connect
 * builds a Netty pipeline of idle detection, ClientEncoder and ClientHandler, blocks until the
 * connection is up, then stores the channel and shuts down the previous event loop group;
 * doConnect runs it on a new thread. sendDatas files each PkgDataBean under its txnNo before
 * writing, so ClientHandler can match the reply; with no channel it only starts a connect. A
 * failed write schedules a reconnect five minutes later.
 */
package com.zalretro.little_elephant.socket;

import android.util.Log;

import com.zalretro.little_elephant.app.Constant_xx;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Netty 长连接客户端
 */

public class NettyClient {
    private static final String TAG = "NettyClient";
    private static NettyClient nettyClient;
    /**
     * Keyed by txnNo; filled by sendDatas and ClientHandler's heartbeat, emptied entry by entry as
     * ClientHandler reads replies.
     */
    private HashMap<String, PkgDataBean> requestMap = new HashMap<>();
    /**
     * Set only after a connect succeeds; after a disconnect it keeps pointing at the closed
     * channel until the next connect succeeds.
     */
    private Channel channel;
    /**
     * Event loop group of the current channel, replaced on each successful connect.
     */
    private NioEventLoopGroup eventLoopGroup;

    /**
     * 单例模式
     */
    public static NettyClient getInstance() {
        if (nettyClient == null) {
            nettyClient = new NettyClient();
        }
        return nettyClient;
    }

    /**
     * 私有化默认的构造函数
     */
    private NettyClient() {

    }

    /**
     * 启动异步线程连接,避免阻塞主线程
     */
    public void doConnect() {
        // A live channel makes reconnecting pointless; otherwise connect runs off the caller's
        // thread because it blocks.
        if (channel != null && channel.isActive()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }).start();
    }

    /**
     * 获取channel
     */
    public static Channel getChannel() {
        if (nettyClient == null) {
            return null;
        }
        return nettyClient.channel;
    }

    public HashMap<String, PkgDataBean> getRequestMap() {
        return requestMap;
    }

    /**
     * 发送数据到服务器
     */
    public void sendDatas(PkgDataBean pkgDataBean) {
        // Filed even when nothing is written: with no channel the bean stays in the map and only a
        // connect is started.
        requestMap.put(pkgDataBean.getTxnNo(), pkgDataBean);
        // Only null is tested; a non-null closed channel still gets the write, and its failure is
        // handled by the listener below.
        if (nettyClient.channel == null) {
            Log.d(TAG, "连接断开，进行重连");
            doConnect();
            return;
        }
        Log.d(TAG, "send datas:" + pkgDataBean.getData());
        nettyClient.channel.writeAndFlush(pkgDataBean.getData()).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                Log.d(TAG, "send state:" + future.isSuccess() + "  isdone:" + future.isDone());
                if (future.isDone()) {
                    if (!future.isSuccess()) {
                        // Calls connect directly, not doConnect, on the failed channel's event
                        // loop after five minutes.
                        future.channel().eventLoop().schedule(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }, 5, TimeUnit.MINUTES);
                    }
                }
            }
        });
    }

    /**
     * 服务器地址: 系统属性 little_elephant.server ("host:port"), 默认 Constant_xx.URL_HOST:URL_PORT
     */
    public static InetSocketAddress getServerAddress() {
        String server = System.getProperty(Constant_xx.KEY_SERVER_ADDRESS, Constant_xx.URL_HOST + ":" + Constant_xx.URL_PORT);
        int index = server.lastIndexOf(':');
        // Split at the last colon: "host:8080" gives host "host" and port 8080.
        return new InetSocketAddress(server.substring(0, index), Integer.parseInt(server.substring(index + 1)));
    }

    /**
     * 具体的连接方法
     */
    public void connect() {
        NioEventLoopGroup group = null;
        try {
            // A fresh group per attempt; the catch shuts it down if the attempt fails.
            group = new NioEventLoopGroup();

            Bootstrap bootstrap = new Bootstrap()
                    .channel(NioSocketChannel.class)
                    .group(group)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // Times are in seconds: reader idle 30, writer idle 10, all idle 10;
                            // ClientHandler acts only on reader idle.
                            pipeline.addLast(new IdleStateHandler(30, 10, 10));// 处理超时类
                            // 设置编码
                            pipeline.addLast(new ClientEncoder());// 消息编码
                            pipeline.addLast(new ClientHandler());// 消息处理
                        }
                    });
            InetSocketAddress inetSocketAddress = getServerAddress();
            Log.i(TAG, "inetSocketAddress" + inetSocketAddress.toString());
            // sync() blocks until the connect completes and throws on failure, leaving channel
            // unchanged.
            channel = bootstrap.connect(inetSocketAddress).addListener(future -> {
                if (future.isSuccess()) {
                    Log.i(TAG, "连接成功!");
                } else {
                    Log.i(TAG, "连接失败!");
                }
            }).sync().channel();
            // The new channel is stored before the old group goes down, so when the old channel
            // closes and its handler calls doConnect, the new active channel makes that call
            // return.
            if (eventLoopGroup != null) {
                eventLoopGroup.shutdownGracefully();
            }
            eventLoopGroup = group;
        } catch (Exception e) {
            if (group != null) {
                group.shutdownGracefully();
            }
            Log.e(TAG, "连接失败：" + e.getMessage());
            e.printStackTrace();
        }
    }




}

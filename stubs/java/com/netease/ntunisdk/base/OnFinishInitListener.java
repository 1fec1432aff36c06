package com.netease.ntunisdk.base;

/**
 * Stand-in for the unisdk host's init listener: 0 when the channel is ready, otherwise a failure.
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}

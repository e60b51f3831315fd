/*
 * Callbacks through which ZRIRDevice reports send results, learning results and receiving state;
 * ZRIRDevice makes each call from a newly started thread, not from the caller's thread.
 */
package com.solvadex.zmartremote.pro.domain;

public interface ZRIRDeviceDelegate {
    /**
     * 回调函数
     * */
    void IRDeviceSendDidFinished(ZRIRCode IRCode);

    /**
     * 回调函数
     * */
    void IRDeviceSendDidFail(ZRIRCode IRCode);

    /**
     * 回调函数
     * */
    void IRDeviceLearnedDidSuccessful(ZRIRCode IRCode);

    /**
     * 回调函数
     * */
    void IRDeviceLearnedDidFail(Error error);

    /**
     * 回调函数
     * */
    void IRDeviceIsReceivingSignal(boolean isReceiving);

    void IRDeviceSendDidFail(ZRIRCode ircode, String errStr);
}

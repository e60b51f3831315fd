/*
 * Listener for a ZRRemote: learning and sending results, whether the device is receiving a signal,
 * and a request for a Context.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.Context;

public interface ZRRemoteDelegate
{
	public void remoteLearnedDidSuccessful(ZRIRCode IRCode);

	public void remoteLearnedDidFail(Error error);

	public void remoteSendDidFinished(ZRIRCode IRCode);

	public void remoteSendDidFail(ZRIRCode IRCode);
	
	public Context requestContext();
	
	public void irDeviceIsReceivingSignal(boolean isReceivingSignal);
}

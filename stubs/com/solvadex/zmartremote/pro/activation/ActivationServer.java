// Stand-in for the licence (activation) server the activation screen asks. It makes no network
// call and always refuses: every activation request is answered INVALID_ACTIVATION_CODE.
package com.solvadex.zmartremote.pro.activation;

/**
 * Asks whether an e-mail and activation code may activate this device; the answer arrives
 * through the listener.
 */
public class ActivationServer {
	public static final int ACTIVATED = 0;
	public static final int INVALID_ACTIVATION_CODE = 1;
	public static final int ACTIVATION_CODE_ALREADY_ACTIVATED = 2;
	public static final int ACTIVATION_CODE_ALREADY_REGISTERED = 3;
	public static final int EMAIL_ALREADY_USED = 4;
	public static final int NETWORK_FAILURE = 5;

	public void activate(String email, String activationCode, Listener listener) {
		listener.onAnswer(INVALID_ACTIVATION_CODE);
	}

	public interface Listener {
		public void onAnswer(int answer);
	}
}

package com.solvadex.zmartremote.pro.rgIRLearnEngine;

/**
 * Protocol that is implemented by irLearnEngine delegates
 */
public interface rgIRL_IRLearnEngineDelegate {


    //
    //  One of the engine is finished the signal learning, without checking the return code,
    //  the delegate can retrieve the learned signal from getLearnedCode()
    //
    void irLearnDidFinishedLearning(String learnedCode, boolean readyToSendSignal);

    //
    // Not learned
    //
    void irLearnDidReceiveSignal(boolean signalValid);
}

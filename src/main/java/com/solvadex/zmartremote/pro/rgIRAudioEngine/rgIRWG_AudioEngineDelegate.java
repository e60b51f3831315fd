package com.solvadex.zmartremote.pro.rgIRAudioEngine;

/**
 * Protocol that is implemented by rgIRWG_AudioEngine delegates: the engine reports a written wav
 * file, ready PCM samples or a failure through it.
 */
public interface rgIRWG_AudioEngineDelegate {

    //
    // The wav file at wavFileURL has been written
    //
    void irWavGenFinished(String wavFileURL);

    //
    // 16-bit stereo PCM samples (left, right, left, ...) at 44100 Hz are ready to be played
    //
    void irWavDataReady(short[] data);

    //
    // Rendering or converting failed, whyStr tells why
    //
    void irWavGenFailed(String whyStr);
}

/*
 * Switches the phone's audio into call mode for the length of a stream and restores it after.
 * start saves the current mode, speakerphone and mute state, takes transient audio focus, and
 * routes sound to a wired headset if one is plugged in, otherwise to the speaker, then reports
 * that choice once. stop puts back the saved values and releases focus. The running flag pairs the
 * two calls, so repeated start or stop calls do nothing.
 */
package com.alderex.android;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Puts the phone's audio in call mode for a live stream and gives it back afterwards. Sound goes to
 * a wired headset when one is plugged in, otherwise to the speaker.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE}

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * Without this guard a second start would overwrite the saved values with the call-mode ones,
     * and stop would then restore call mode.
     */
    private boolean running;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    @SuppressWarnings("deprecation")
    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) return;
        running = true;
        // Read before any change, so stop can put back exactly what was set before.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // Transient focus on the voice-call stream; with a null listener, later focus changes from
        // other apps are not followed.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // The speaker is always offered, and a headset is added only when one is plugged in;
        // EARPIECE and BLUETOOTH are never chosen here.
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) available.add(AudioDevice.WIRED_HEADSET);
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // A chosen headset turns the speakerphone off, and the speaker turns it on.
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (audioManagerEvents != null) audioManagerEvents.onAudioDeviceChanged(selected, available);
    }

    @SuppressWarnings("deprecation")
    public void stop() {
        if (!running) return;
        running = false;
        // The speaker and mute states go back first, then the audio mode, and audio focus is
        // released last.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
    }
}

package com.mivorio.dev230101.app279735;

/**
 * The audio service that the soundboard activity binds; it plays as AudioService does.
 */
public class SoundboardService extends AudioService {
}

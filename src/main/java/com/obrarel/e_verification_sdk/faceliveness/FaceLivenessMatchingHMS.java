package com.obrarel.e_verification_sdk.faceliveness;

/**
 * The liveness screen for devices with HMS Core only: the same flow, with the frames analysed by
 * vision.face.FaceAnalyzer.
 */
public class FaceLivenessMatchingHMS extends FaceLivenessMatchingAuto {
}

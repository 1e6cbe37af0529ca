package com.sencha.licenses.update;

/**
 * STAND-IN for the outside licensing SDK's update ping. The ping service cannot be had
 * here, so every ping is refused: nothing is sent and no update is ever offered.
 */
public class UpdatePing {

    public static void pingWithInterval(LicenseDetails details) {
        throw new IllegalStateException("Update ping refused: no licence service is available");
    }
}

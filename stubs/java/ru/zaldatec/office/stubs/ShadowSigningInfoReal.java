// Stand-in for the Android host: Robolectric's own SigningInfo shadow answers only signers a test
// set, so a parsed APK's signers would be null and any signer would match. With no
// @Implementation methods, this shadow lets the framework's SigningInfo run as it is. Registered
// in robolectric.properties.
package ru.zaldatec.office.stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(value = SigningInfo.class, minSdk = 28)
public class ShadowSigningInfoReal {
}

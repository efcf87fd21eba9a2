// Stand-in for the Android host: the APK parser reads a file by memory-mapping it, which needs a
// DirectByteBuffer constructor a JDK does not open, unless the descriptor is "incremental"; then it
// reads with Os.pread, which Robolectric shadows. This claims every descriptor is, so
// getPackageArchiveInfo parses APKs under Robolectric. Registered in robolectric.properties.
package ru.zaldatec.office.stubs;

import android.os.incremental.IncrementalManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManagerReadFd {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}

// Stand-in for the Android host: Robolectric leaves libcore.io.Linux.rename unshadowed, so
// android.system.Os.rename does nothing there. This shadow renames for real. Registered for every
// run in robolectric.properties.
package ru.zaldatec.office.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RenamingShadowLinux extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}

/*
 * Runs one Robolectric test from a plain main method: main hands the class to JUnitCore, prints
 * failure traces and exits 0 or 1. run() installs the signing certificate, launches Office,
 * advances the clock 1.7 s, and polls up to 15 s while updates.busy. It then prints every shown,
 * non-empty text of the window and of each dialog still showing.
 */
package ru.zaldatec.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import ru.zaldatec.office.stubs.StandInSigner;
import ru.zaldatec.office.stubs.StubServer;

/**
 * The start (README): launches Office under Robolectric as the launcher does, with the stand-in
 * servers running, lets the resume-time update check run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.serve(StubServer.WWW);
        // Installs the certificate from stubs/keys/apk.p12, the same one UpdatesTest uses.
        StandInSigner.install(RuntimeEnvironment.getApplication(), StandInSigner.certificate("stubs/keys/apk.p12", "apk"));
        Office office = OfficeTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        // 300 rounds of 50 ms bound the wait at 15 s; each round idles the looper so results
        // posted by background work appear.
        for (int wait = 0; office.updates.busy && wait < 300; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen:");
        print(office.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown but have since been dismissed are skipped.
            if (!dialog.isShowing()) continue;
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        StubServer.stop();
    }

    static void print(View root) {
        // Only visible, non-empty texts are printed, each indented by two spaces.
        for (View view : OfficeTest.views(root, new ArrayList<>()))
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
    }
}

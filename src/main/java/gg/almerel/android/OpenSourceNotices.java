package gg.almerel.android;

import android.app.Activity;
import android.app.AlertDialog;

/** The third-party notices dialog. Opening or closing it changes no game or account state. */
final class OpenSourceNotices {
    private OpenSourceNotices() {}

    static void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Open Source Notices")
                .setMessage("Kolo includes the following open-source libraries:\n\n"
                        + "OkHttp · Copyright Square, Inc.\n"
                        + "Okio · Copyright Square, Inc.\n"
                        + "Kotlin Standard Library · Copyright JetBrains s.r.o. and Kotlin contributors\n\n"
                        + "Each is licensed under the Apache License, Version 2.0; you may obtain a copy at "
                        + "https://www.apache.org/licenses/LICENSE-2.0. They are distributed on an "
                        + "\"AS IS\" basis, without warranties or conditions of any kind.")
                .setPositiveButton("Close", null).show();
    }
}

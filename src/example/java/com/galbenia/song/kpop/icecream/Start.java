package com.galbenia.song.kpop.icecream;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app's services under Robolectric, which stands in for Android.
 *
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart="SERVICE ACTION EXTRA=VALUE ... ; SERVICE ..."
 *
 * Each intent names its service, then its action and extras. A name that starts with '.' is in
 * the app's package. An extra is NAME=text, NAME:bool=true, NAME:long=0, NAME:int=5, or
 * NAME:res=android:array/phoneTypes (a resource id). Intents are separated by ';'; each runs until
 * its work is done before the next starts.
 * The device's storage is the folder start.device (target/device): its files/ are the app's
 * private files, sdcard/ is its external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        File device = new File(System.getProperty("start.device", "target/device")).getAbsoluteFile();

        ShadowEnvironment.setExternalStorageDirectory(new File(device, "sdcard").toPath());

        Host host = new Host();
        host.log = System.out;

        copy(new File(device, "files"), host.app.getFilesDir());

        for (Intent intent : parse(host, System.getProperty("start", ""))) {
            host.start(intent);
            host.run();
        }

        copy(host.app.getFilesDir(), new File(device, "files"));
    }

    static List<Intent> parse(Host host, String line) {
        List<Intent> intents = new ArrayList<Intent>();
        Intent intent = null;

        for (String token : line.trim().split("\\s+")) {
            if (token.isEmpty())
                continue;

            if (intent == null) {
                intent = new Intent().setClassName(host.app, name(token));
                intents.add(intent);
            }
            else if (token.equals(";"))
                intent = null;
            else if (token.indexOf('=') < 0)
                intent.setAction(name(token));
            else {
                String key = token.substring(0, token.indexOf('='));
                String value = token.substring(token.indexOf('=') + 1);
                String type = (key.indexOf(':') < 0 ? "" : key.substring(key.indexOf(':') + 1));

                key = name(key.indexOf(':') < 0 ? key : key.substring(0, key.indexOf(':')));

                if (type.equals("bool"))
                    intent.putExtra(key, Boolean.parseBoolean(value));
                else if (type.equals("long"))
                    intent.putExtra(key, Long.parseLong(value));
                else if (type.equals("int"))
                    intent.putExtra(key, Integer.parseInt(value));
                else if (type.equals("res"))
                    intent.putExtra(key, host.app.getResources().getIdentifier(value, null, null));
                else
                    intent.putExtra(key, value);
            }
        }

        return intents;
    }

    private static String name(String token) {
        return (token.startsWith(".") ? Host.PACKAGE + token : token);
    }

    /**
     * Leaves in to just the files that from holds: each is copied, and one that from lacks is deleted.
     */
    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        File[] old = to.listFiles();

        for (int i = 0; old != null && i < old.length; i++) {
            if (old[i].isFile() && !new File(from, old[i].getName()).isFile())
                old[i].delete();
        }

        to.mkdirs();

        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile())
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                           StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}

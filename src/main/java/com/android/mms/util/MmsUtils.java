package com.android.mms.util;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import java.io.File;

/**
 * The app's folder for MMS PDU files: downloaded messages and messages being sent. MmsContentProvider
 * serves the files in it to the phone process.
 */
public class MmsUtils {

    public static File getMmsDirectory() {
        File dir = new File(CallsAutoresponderApplication.getStorageContext(CallsAutoresponderApplication.getAppContext()).getFilesDir(), "mms");
        dir.mkdirs();
        return dir;
    }

    public static String getDirPath() {
        return getMmsDirectory().getPath();
    }
}

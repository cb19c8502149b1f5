package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.util.FileUtils;

/**
 * One part of an MMS message (table "attachments"). Types: 1 video, 2 image, 3 audio, 4 text file.
 * The file path is the stored url: a "file:" or "content:" URI, or an absolute path for text parts.
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Marks an asset file name inside a default message text: "Hello $$picture.jpg$$ bye". */
    private static final String TAG = "$$";

    private int id;
    private String filePath;
    private String fileName;
    private int type;

    public Attachment(int id, String filePath, String fileName, int type) {
        this.id = id;
        this.filePath = filePath;
        this.fileName = fileName;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getType() {
        return type;
    }

    /** MIME type for a file extension ("jpg" gives "image/jpeg"); null when unknown. */
    public static String getMimeType(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        String ext = extension.toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null && "txt".equals(ext)) {
            mime = "text/plain";
        }
        return mime;
    }

    public static String getExtensionByMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /** Attachment type for a MIME type: 1 video, 2 image, 3 audio, 4 anything else (text). */
    private static int getTypeByMimeType(String mimeType) {
        if (mimeType == null) return 4;
        if (mimeType.startsWith("video/")) return 1;
        if (mimeType.startsWith("image/")) return 2;
        if (mimeType.startsWith("audio/")) return 3;
        return 4;
    }

    /**
     * Splits a default message text at the "$$" tags. Text runs become text file attachments
     * (type 4) written to the attachments folder; a tagged name is an asset file that is copied
     * to the attachments folder. Parts that cannot be written are left out.
     */
    public static ArrayList<Attachment> parseAttachments(Context context, long messageId, String text) {
        ArrayList<Attachment> result = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        String[] parts = text.split(java.util.regex.Pattern.quote(TAG), -1);
        int textIndex = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (i % 2 == 0) {
                File dir = FileUtils.getAppStorageDir("attachments", -1);
                if (dir == null) {
                    continue;
                }
                String name = FileUtils.createAttachmentFileName(messageId, textIndex++);
                String path = FileUtils.writeStringToFile(dir, name, part);
                if (path != null) {
                    result.add(new Attachment(-1, path, name, 4));
                }
            } else {
                String assetName = part.trim();
                Uri uri = FileUtils.copyAssetToAppDir(context, assetName);
                if (uri != null) {
                    int type = getTypeByMimeType(getMimeType(FileUtils.parseFileExtension(assetName)));
                    result.add(new Attachment(-1, uri.toString(), assetName, type));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Attachment{id=" + id + " type=" + type + " name=" + fileName + " path=" + filePath + "}";
    }
}

/*
 * Builds the intent that lets the user pick files, optionally with camera capture. `build` turns
 * the accepted types into an open-document intent and wraps it in a system chooser. When the
 * camera is allowed and available, it adds photo and video capture intents. It returns a `Request`
 * holding the chooser and the Uri the photo capture will write to, so the caller can read the
 * photo after the chooser returns. `wantsCamera` and `wantsVideo` classify the accepted list by
 * MIME prefix.
 */
package com.renrivio.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FileChooserHelper {
    private FileChooserHelper() {
    }

    /**
     * Pairs the chooser with the photo output Uri; `cameraUri` is null when the camera was not
     * allowed or no capture Uri could be made.
     */
    static final class Request {
        final Intent intent;
        final Uri cameraUri;

        Request(Intent intent, Uri cameraUri) {
            this.intent = intent;
            this.cameraUri = cameraUri;
        }
    }

    /**
     * True for a null or empty list, for any entry starting with image/ or video/ in any case, or
     * when every entry is null or blank; {"application/pdf"} gives false, {" ", null} gives true,
     * and an entry like ".jpg" counts as a type that does not match.
     */
    static boolean wantsCamera(String[] accepted) {
        boolean hasType = false;
        if (accepted == null || accepted.length == 0) return true;
        for (String raw : accepted) {
            if (raw == null || raw.trim().isEmpty()) continue;
            hasType = true;
            String value = raw.trim().toLowerCase(Locale.ROOT);
            if (value.startsWith("image/") || value.startsWith("video/")) return true;
        }
        return !hasType;
    }

    /**
     * Unlike `wantsCamera`, a non-null blank entry returns true at once while null entries are
     * skipped, so {null} gives false and {""} gives true.
     */
    private static boolean wantsVideo(String[] accepted) {
        if (accepted == null || accepted.length == 0) return true;
        for (String raw : accepted) {
            if (raw == null) continue;
            String value = raw.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) return true;
            if (value.startsWith("video/")) return true;
        }
        return false;
    }

    static Request build(Context context,
                         String[] accepted,
                         boolean allowMultiple,
                         boolean allowCamera) {
        List<String> mime = new ArrayList<>();
        if (accepted != null) {
            for (String raw : accepted) {
                if (raw == null) continue;
                String value = raw.trim();
                // Only entries containing a slash are kept, so extension-style entries such as
                // ".pdf" play no part in the document filter.
                if (value.contains("/")) mime.add(value);
            }
        }

        Intent docs = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        docs.addCategory(Intent.CATEGORY_OPENABLE);
        docs.setType(mime.size() == 1 ? mime.get(0) : "*/*");
        if (mime.size() > 1) {
            docs.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
        }
        docs.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        Uri cameraUri = null;
        List<Intent> initial = new ArrayList<>();
        if (allowCamera) {
            // If the capture Uri cannot be made, the photo option is dropped but video recording
            // can still be offered.
            cameraUri = newCaptureUri(context);
            if (cameraUri != null) {
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // The camera app writes into the FileProvider Uri, so it needs write permission on
                // it.
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Capture intents are only offered when some activity can handle them.
                if (capture.resolveActivity(context.getPackageManager()) != null) {
                    initial.add(capture);
                }
            }
            if (wantsVideo(accepted)) {
                Intent record = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Recordings are limited to 30 seconds.
                record.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                if (record.resolveActivity(context.getPackageManager()) != null) {
                    initial.add(record);
                }
            }
        }
        // The capture intents appear beside the document picker through EXTRA_INITIAL_INTENTS.
        Intent chooser = Intent.createChooser(docs, context.getString(R.string.pick_file));
        if (!initial.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Intent[0]));
        }
        return new Request(chooser, cameraUri);
    }

    /**
     * Places the file under app-specific external Pictures/captures, named to the second, so two
     * captures in the same second share a name. Only a Uri is returned; the file itself is not
     * created here. The authority must match a FileProvider declared as package name plus
     * ".fileprovider", and any exception yields null.
     */
    private static Uri newCaptureUri(Context context) {
        try {
            File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "captures");
            if (!dir.exists() && !dir.mkdirs()) return null;
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(dir, "EF_" + stamp + ".jpg");
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
        } catch (Exception ignored) {
            return null;
        }
    }
}

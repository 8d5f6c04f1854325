/*
 * Launches the system camera app from a fragment to record a photo or a video into a new file.
 * Both wrappers pass a MIME type and a capture action to startCameraAction. That method picks the
 * kind of file from the MIME prefix and returns the file, which tells the caller where the camera
 * was asked to write.
 */
package co.zenvafen.messenger.messages;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import co.zenvafen.messenger.util.ImageUtil;

import java.io.File;
import java.io.IOException;

public class FragmentMediaActionHandler {

    public static File startPhotoCaptureAction(Fragment fragment, int requestCode) throws IOException {
        return startCameraAction(fragment, requestCode, "image/jpeg", MediaStore.ACTION_IMAGE_CAPTURE);
    }

    public static File startVideoCaptureAction(Fragment fragment, int requestCode) throws IOException {
        return startCameraAction(fragment, requestCode, "video/mp4", MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public static File startCameraAction(Fragment fragment, int requestCode, String mimeType, String action) throws IOException {
        File file = null;
        Intent takePictureIntent = new Intent(action);
        // When no installed activity handles the action, no file is created and null is returned.
        if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            if (mimeType.startsWith("video/")) {
                file = ImageUtil.createVideoFileForCamera(mimeType);
            }
            else {
                file = ImageUtil.createImageFileForCamera(mimeType);
            }
            if (file != null) {
                // The file URI is passed as EXTRA_OUTPUT so the camera app writes there. Nothing
                // is started if ImageUtil returned null, and any IOException it throws reaches the
                // caller.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                fragment.startActivityForResult(takePictureIntent, requestCode);
            }
        }
        return file;
    }

}

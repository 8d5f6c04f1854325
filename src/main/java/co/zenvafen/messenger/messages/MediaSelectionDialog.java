/*
 * Shows the attachment action sheet and forwards the picked item to a MediaActionHandler. The item
 * list is rebuilt each time the dialog is created, based on device features, and a tapped row
 * index is resolved against that same list. Camera items appear only when the device reports a
 * camera. Every selection except video capture, and every cancel, also sends an analytics event.
 */
package co.zenvafen.messenger.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class MediaSelectionDialog extends DialogFragment {
    public final static String TAG = "MediaSelection";

    /**
     * Each item carries the string resource used as its row label.
     */
    private enum Choice {
        PHOTO_LIBRARY(R.string.dialog_attachment_select_from_library),
        IMAGE_CAMERA(R.string.dialog_attachment_picture_with_camera),
        VIDEO_CAPTURE(R.string.dialog_attachment_video_with_camera),
        LOCATION(R.string.dialog_attachment_location);

        private final int label;

        Choice(int label) {
            this.label = label;
        }
    };
    /**
     * Set through getInstance before the dialog is shown; the click handler calls it without a
     * null check.
     */
    private MediaActionHandler mediaActionHandler;

    public static MediaSelectionDialog getInstance(MediaActionHandler mediaActionHandler) {
        MediaSelectionDialog mediaSelectionDialog = new MediaSelectionDialog();
        mediaSelectionDialog.setMediaActionHandler(mediaActionHandler);
        return mediaSelectionDialog;
    }

    public void setMediaActionHandler(MediaActionHandler mediaActionHandler) {
        this.mediaActionHandler = mediaActionHandler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstancedState) {
        App.sendAnalyticsShownEvent("image picker action sheet");

        final PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        final List<Choice> choices = new ArrayList<>();

        // The order of these adds is the on-screen order, with the library always first and
        // location always last.
        choices.add(Choice.PHOTO_LIBRARY);

        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera) {
            choices.add(Choice.IMAGE_CAMERA);
        } else {
            App.sendAnalyticsEvent("no camera available");
        }
        // A device without a camera shows only two rows, PHOTO_LIBRARY and LOCATION, so tapping
        // row 1 selects LOCATION.
        if (hasCamera) {
            choices.add(Choice.VIDEO_CAPTURE);
        }

        choices.add(Choice.LOCATION);

        List<String> choiceStrings = new ArrayList<>();
        for (Choice choice : choices) {
            choiceStrings.add(getResources().getString(choice.label));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_attachment_title)
                .setItems(choiceStrings.toArray(new String[choiceStrings.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the row index, and choices holds the items in the same
                                // order as the labels array.
                                Choice choice = choices.get(which);
                                switch (choice) {
                                    case IMAGE_CAMERA:
                                        App.sendAnalyticsTap("image picker camera chosen");
                                        mediaActionHandler.handlePhotoCaptureAction();
                                        break;
                                    case PHOTO_LIBRARY:
                                        App.sendAnalyticsTap("image picker photo library chosen");
                                        mediaActionHandler.handleDiskMediaAction();
                                        break;
                                    case VIDEO_CAPTURE:
                                        mediaActionHandler.handleVideoCaptureAction();
                                        break;
                                    case LOCATION:
                                        App.sendAnalyticsTap("share location chosen");
                                        mediaActionHandler.handleSendLocationAction();
                                        break;
                                    default:
                                        // Unreachable with the four current values; a new Choice
                                        // without a case here fails loudly.
                                        throw new AssertionError("Unknown media choice");
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() rather than dismiss(), so onCancel below runs and logs the
                        // cancel.
                        dialog.cancel();
                    }
                })
                .setCancelable(true);

        Dialog dialog = builder.create();
        // Touching outside the dialog also cancels it, which likewise reaches onCancel.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Records the cancel, whether it came from the Cancel button, the back key or a touch
        // outside.
        App.sendAnalyticsTap("image picker cancel");
    }
}

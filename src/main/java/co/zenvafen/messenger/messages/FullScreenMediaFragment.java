/*
 * Shows one media message full screen: a streamed video with playback controls, an animated GIF,
 * or a downsampled still image with pinch-zoom, drag panning and inertial flings. newInstance
 * packs the message into the arguments and onCreate unpacks it. onCreateView builds the views and
 * an ImageViewport from the media size, and onActivityCreated sets the action bar title and time.
 * Every gesture changes the viewport and then calls updateImage, which copies the viewport's
 * matrix into the image view. The state field keeps panning off during a pinch, and a fling
 * animation runs until the next touch cancels it.
 */
package co.zenvafen.messenger.messages;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.MediaController;
import android.widget.VideoView;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.core.CoreObject;
import co.zenvafen.messenger.core.Message;
import co.zenvafen.messenger.photo.ImageViewport;
import co.zenvafen.messenger.util.Log;
import co.zenvafen.messenger.view.ErrorToast;
import co.zenvafen.messenger.view.ResizeImageView;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class FullScreenMediaFragment extends Fragment {
    public static final String TAG = FullScreenMediaFragment.class.getSimpleName();
    public static final String NAME = FullScreenMediaFragment.class.getSimpleName();
    public static final String ARG_MESSAGE = "MESSAGE";
    /**
     * The largest zoom, passed as the last argument to each ImageViewport constructor.
     */
    private static final float MAX_SCALE = 3f;

    private ResizeImageView fullScreenImageView;
    private Message message;
    private GifDrawable gifDrawable;

    private ImageViewport imageViewport;
    /**
     * updateImage reuses this matrix, so each gesture frame fills an existing matrix instead of
     * allocating a new one.
     */
    private Matrix tmpMatrix;

    /**
     * READY between gestures. onScaleBegin sets SCALING, and onScroll sets PANNING unless a pinch
     * is active. The touch listener resets it to READY on up or cancel.
     */
    private State state = State.READY;
    private enum State { READY, PANNING, SCALING };

    /**
     * The running inertial pan, kept so cancelFling can stop it; null when no fling is running.
     */
    private Animation flingAnimation;


    /**
     * Returns null, after logging, when canHandleMessage rejects the message, so callers get no
     * fragment for a message without media data.
     */
    public static FullScreenMediaFragment newInstance(Message message) {
        FullScreenMediaFragment instance = null;

        if (!canHandleMessage(message)) {
            Log.d(FullScreenMediaFragment.class.getSimpleName(), "Must be a media message");
        }
        else {
            instance = new FullScreenMediaFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_MESSAGE, message);
            instance.setArguments(args);
        }

        return instance;
    }

    /**
     * Accepts the message if any one of these is set: a remote URL, a local URI, a file location,
     * both dimensions, or an image MIME type.
     */
    private static boolean canHandleMessage(Message message) {
        return message.getRemoteMediaUrl() != null
                || message.getLocalMediaUri() != null
                || message.getMediaLocation() != null
                || (message.getMediaWidth() != CoreObject.UNPOPULATED_VALUE
                && message.getMediaHeight() != CoreObject.UNPOPULATED_VALUE)
                || (message.getMediaMimeType() != null && message.getMediaMimeType().startsWith("image/"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message comes only from the arguments, so the fragment must be created through
        // newInstance.
        message = getArguments().getParcelable(ARG_MESSAGE);
        setHasOptionsMenu(true);
        tmpMatrix = new Matrix();
    }

    /**
     * The gesture handlers and the size listener call this after each viewport change, because the
     * view does not read the viewport on its own.
     */
    private void updateImage() {
        imageViewport.getMatrix(tmpMatrix);
        fullScreenImageView.setImageMatrix(tmpMatrix);
    }

    @SuppressLint("NewApi")
    private static void setVideoURI(VideoView vv, Uri uriSrc, Map<String, String> headers) {
        vv.setVideoURI(uriSrc, headers);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        String authorOrYou;
        // The title says "you" when the author matches the signed-in account name. Otherwise the
        // author's contact is looked up and its display name is used.
        if (message.getAuthor().equals(App.getAccount().name)) {
            authorOrYou = "you";
        }
        else {
            Contact contact = Contact.fetchSingleContactByAuthor(getActivity().getContentResolver(), message.getAuthor());
            authorOrYou = contact.getDisplayName();
        }
        actionBar.setTitle("Message from " + authorOrYou);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm a, EEEE, MMMM d, yyyy", Locale.getDefault());
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // Replaces the locale's AM and PM markers with lowercase am and pm in the subtitle time.
        symbols.setAmPmStrings(new String[] { "am", "pm" });
        dateFormatter.setDateFormatSymbols(symbols);

        actionBar.setSubtitle(dateFormatter.format(message.getTimestampAsDate()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // TODO: this fragment doesn't deal with message.getType() or media.getMediaType();
        // it should support VCARDS, et al.
        View root = inflater.inflate(R.layout.full_screen_media, container, false);
        fullScreenImageView = (ResizeImageView) root.findViewById(R.id.image);

        // A video gets through even without a valid media location. Any other message with an
        // invalid location only logs, and the layout comes back without media or gesture handling.
        if (!message.isVideo() && !message.isMediaLocationValid()) {
            Log.e(this, "Routed to FullImageFragment without a valid image media location");
        }
        else {

            // The viewport must learn the view size before the transform is correct. The first
            // layout triggers this listener and applies the initial matrix. A still image that
            // failed to decode has no viewport, and its view still lays out.
            ResizeImageView.OnSizeChangedListener onSizeChangedListener = new ResizeImageView.OnSizeChangedListener() {
                @Override
                public void onSizeChanged(ResizeImageView view, int w, int h, int oldw, int oldh) {
                    if (imageViewport == null) {
                        return;
                    }
                    imageViewport.onResize(w, h);
                    updateImage();
                }
            };
            fullScreenImageView.setOnSizeChangedListener(onSizeChangedListener);

            // When isGiphy is true, the source attribution view is made visible.
            if (message.isGiphy()) {
                root.findViewById(R.id.source_attribution).setVisibility(View.VISIBLE);
            }


            // Only a video with a stream URI plays here. A video without one falls through to the
            // GIF or still-image branches.
            if (message.isVideo() && message.getVideoStreamUri() != null) {
                VideoView videoView = (VideoView) root.findViewById(R.id.video);
                MediaController mediaController = new MediaController(container.getContext());
                videoView.setMediaController(mediaController);
                videoView.setVisibility(View.VISIBLE);
                // The image view is hidden so the video view takes its place.
                fullScreenImageView.setVisibility(View.GONE);
                Map<String,String> headers = new HashMap<String,String>();
                String host = message.getVideoStreamUri().getHost();
                // Account credentials are sent only to zenvafen.co or its subdomains, never to
                // other stream hosts.
                if (host.equals("zenvafen.co") || host.endsWith(".zenvafen.co")) {
                    headers.put("Authorization", App.getAccountPassword());
                }
                setVideoURI(videoView, message.getVideoStreamUri(), headers);
                videoView.start();
            }
            else if (message.isGif()) {
                try {
                    // If loading fails, gifDrawable stays null and the view gets no drawable. A
                    // viewport is still built, so gestures keep working.
                    gifDrawable = new GifDrawable(message.getMediaLocation());
                }
                catch (IOException ioe) {
                    Log.e(this, "Failed to load fullscreen animated gif", ioe);
                }
                fullScreenImageView.setImageDrawable(gifDrawable);
                // The GIF viewport uses the dimensions stored on the message. The still-image
                // branch instead uses the size of the decoded bitmap.
                imageViewport = new ImageViewport(message.getMediaWidth(),
                        message.getMediaHeight(), 1, 1, MAX_SCALE);
            }
            else {

                // Prescale the image so that its memory footprint in fullscreen
                // mode stays within a percentage of the VM memory class.
                ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // This is in bytes. For example, a 64 MB class with a percentage of 25 gives a cap
                // of 16,777,216 bytes. It is a long, so a 128 MB class times 25 does not overflow.
                long memoryCap = am.getMemoryClass() * 1024L * 1024;
                memoryCap *= getResources().getInteger(R.integer.image_viewer_memory_percentage);
                memoryCap /= 100;
                // Divides the estimated decoded size by the cap and takes the square root, because
                // sampling shrinks both sides. For a 4000 by 3000 image and a 16,777,216-byte cap:
                // 32 times 12,000,000 is 384,000,000, integer division gives 22, and its root of
                // about 4.69 truncates to 4. A result of 0 or 1 means no downsampling.
                int inSampleSize = (int)Math.sqrt(4 * 8 * message.getMediaWidth() * message.getMediaHeight() / memoryCap);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = inSampleSize;
                Bitmap sourceBitmap = BitmapFactory.decodeFile(message.getMediaLocation(), opts);

                if (sourceBitmap != null) {
                    fullScreenImageView.setImageBitmap(sourceBitmap);
                    // The viewport is sized from the bitmap as decoded, so a sampled image is
                    // smaller than the message's stated dimensions.
                    imageViewport = new ImageViewport(sourceBitmap.getWidth(), sourceBitmap.getHeight(), 1, 1, MAX_SCALE);
                }
                else {
                    ErrorToast.show(R.string.unable_to_show_fullscreen);
                    // Leaves this screen when the file cannot be decoded. imageViewport stays null
                    // in that case.
                    getFragmentManager().popBackStack();
                }
            }

            // Touches land on a separate overlay view, which feeds both detectors below.
            final View gestureOverlay = root.findViewById(R.id.gesture_overlay);

            final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(root.getContext(),
                    new ScaleGestureDetector.OnScaleGestureListener() {
                        // The scale factor from the previous callback, so onScale can use only the
                        // change since then.
                        private float lastScaleFactor;

                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector) {
                            state = State.SCALING;
                            // Marks a pinch in progress, so onScroll stops panning until the touch
                            // listener sees the finger lift.
                            lastScaleFactor = detector.getScaleFactor();
                            return true;
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector) {
                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float currentScaleFactor = detector.getScaleFactor();
                            float deltaScaleFactor = currentScaleFactor - lastScaleFactor;
                            // Passes 1 minus the change in scale factor since the last callback.
                            // For example, a factor moving from 1.00 to 1.05 gives a delta of 0.05
                            // and passes 0.95.
                            imageViewport.scale(1 - deltaScaleFactor);
                            updateImage();
                            lastScaleFactor = currentScaleFactor;
                            return false; // don't eat this event
                        }
                    }
            );

            final GestureDetector gestureDetector = new GestureDetector(
                    getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                        // Equals e^6, so Math.log(FRICTION) is 6: under V = V0 * f^(-t), speed
                        // drops by a factor of e^6 each second.
                        private final float FRICTION = (float) Math.pow(Math.E, 6);
                        // If inertial scrolling speed is less than this threshold, don't start the animation
                        private static final float VELOCITY_EPSILON = .1f;

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            final boolean processed;
                            if (state == State.SCALING) {
                                // When scaling, don't pan at the same time.
                                processed = false;
                            } else {
                                state = State.PANNING;
                                // The detector supplies the scroll distance since its previous
                                // scroll event, so each call moves the viewport by one step.
                                imageViewport.translate(distanceX, distanceY);
                                updateImage();
                                processed = true;
                            }
                            return processed;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            // A new fling replaces any fling still running.
                            cancelFling();

                            // Splits the fling velocity into a speed and a unit direction, and the
                            // animation moves the viewport along that direction.
                            final float vTotal = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                            final float vxNorm = velocityX / vTotal;
                            final float vyNorm = velocityY / vTotal;

                            // duration for the inertial animation, in seconds.
                            // Derive from V=V0*f^(-t).
                            final float duration = (float) (Math.log(vTotal / VELOCITY_EPSILON) / Math.log(FRICTION));

                            final boolean processed;
                            if (duration <= 0) {
                                // don't bother with a boring animation
                                processed = false;
                            } else {
                                // The start viewport is captured once, and each frame offsets from
                                // it rather than from the previous frame.
                                final RectF srcVP = imageViewport.getViewport();
                                flingAnimation = new Animation() {
                                    final RectF tmp = new RectF();

                                    @Override
                                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        // interpolatedTime means t/duration. We should use it to avoid overshoot
                                        final float tCurrentSeconds = interpolatedTime * duration;
                                        // The distance so far is the integral of the decaying
                                        // speed, vTotal * (1 - f^(-t)) / ln f, divided by the
                                        // viewport's x scale. At the end of a 1000 px/s fling,
                                        // f^(-t) is 0.1 / 1000, so the total is about 166.65
                                        // before that division.
                                        final float tCurrentDeltaS = (float) (vTotal * (1 - Math.pow(FRICTION, -tCurrentSeconds)) / Math.log(FRICTION)) / imageViewport.getScaleX();
                                        tmp.set(srcVP);
                                        // The offset is negated, so the viewport moves against the
                                        // fling's direction.
                                        tmp.offset(-vxNorm * tCurrentDeltaS, -vyNorm * tCurrentDeltaS);
                                        imageViewport.setViewport(tmp);
                                        updateImage();
                                    }
                                };
                                // Linear interpolation keeps interpolatedTime proportional to
                                // elapsed time, which the distance formula relies on.
                                flingAnimation.setInterpolator(new LinearInterpolator());
                                // The duration is in seconds and is converted to milliseconds
                                // here.
                                flingAnimation.setDuration((long) (duration * 1000));
                                fullScreenImageView.startAnimation(flingAnimation);
                                processed = true;
                            }
                            return processed;
                        }
                    }
            );

            gestureOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!message.isVideo()) { // don't support pan/zoom when video controls are active.  simple.
                        // On an image, every touch event stops a running fling before either
                        // detector sees the event.
                        cancelFling();
                        scaleDetector.onTouchEvent(event);
                        gestureDetector.onTouchEvent(event);

                        // record state condition
                        final int action = event.getActionMasked();
                        switch (action) {
                            // The end of a touch sequence resets the state, so the next scroll can
                            // pan again after a pinch.
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                state = State.READY;
                                break;
                        }
                    }
                    // The overlay consumes every event, including for videos, where the detectors
                    // are skipped.
                    return true;
                }
            });

        }
        return root;
    }

    private void cancelFling() {
        // clearAnimation stops the animation on the view, while cancel and the null reset also
        // drop the fragment's reference to it.
        fullScreenImageView.clearAnimation();
        if (flingAnimation != null) {
            flingAnimation.cancel();
            flingAnimation = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests focus for the image view on every resume.
        fullScreenImageView.requestFocus();
    }
}

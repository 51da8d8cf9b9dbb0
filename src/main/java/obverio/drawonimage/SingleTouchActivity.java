/*
 * Lets the user pick a picture from the gallery, scales it to the display and into a fixed 1280 by
 * 720 frame, and passes the results to the drawing screen through static fields. The gallery
 * button starts the picker. onActivityResult then reads the file path from the media store and
 * decodes the scaled picture into selected_image. It builds the framed copy and a display-sized
 * preview, stores them in imagefileBitmap and previewImage, and starts TransitionActivity. A later
 * onResume calls processImageFileBitmap, which shows the preview, hands imagefileBitmap to
 * SingleTouchEventView and clears it, while onDestroy resets the stroke lists shared with that
 * view.
 */
package obverio.drawonimage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.List;

public class SingleTouchActivity extends Activity {
    /**
     * Request code given to the picker and matched in onActivityResult to recognise its result.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * Framed picture waiting to be handed to SingleTouchEventView; it is set only after a pick
     * fully succeeds and is cleared again by processImageFileBitmap.
     */
    public static Bitmap imagefileBitmap = null;
    /**
     * Display-sized preview that processImageFileBitmap puts into galleryImg.
     */
    public static Bitmap previewImage = null;
    /**
     * Picture scaled to the display; SingleTouchEventView reads it in its constructor and on every
     * draw, so it has to be set before that view is created.
     */
    public static Bitmap selected_image = null;
    ImageButton galleryBtn;
    ImageView galleryImg;
    AdView mAdView;
    /**
     * Receives this activity's resume, pause and back-press events in the methods below.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * The button is disabled before the picker starts so another tap cannot open a second picker;
     * it comes back only when onResume inflates the layout again.
     */
    private View.OnClickListener galleryHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SingleTouchActivity.this.galleryBtn.setEnabled(false);
                SingleTouchActivity.this.galleryBtn.setClickable(false);
                // Requests an image from external media storage; the answer arrives in
                // onActivityResult under SELECT_PHOTO.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                SingleTouchActivity.this.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            } catch (Exception e) {
                Log.e("SingleTouch", e.toString());
                Log.e("SingleTouch", "Cannot take picture");
            }
        }
    };

    /**
     * Inflates the screen and wires the gallery button, swapping in the icon of an installed image
     * picker when one is found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "207168711", true);
        setContentView(R.layout.activity_single_touch);
        this.galleryBtn = findViewById(R.id.gallary_button);
        Drawable gi = getGalleryIcon();
        if (gi != null) {
            this.galleryBtn.setImageDrawable(gi);
        }
        this.galleryBtn.setOnClickListener(this.galleryHandler);
        this.galleryImg = findViewById(R.id.galleryImg);
        // The preview keeps its layout space but shows nothing
        // until a picture is loaded.
        this.galleryImg.setVisibility(View.INVISIBLE);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Repeats the onCreate setup on every resume, then applies any picture still waiting from a
     * pick.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.startAppAd.onResume();
        // The layout is inflated again on every resume, which also re-enables the gallery button
        // after returning from the picker or TransitionActivity, until processImageFileBitmap
        // shows a newly picked picture in its place.
        setContentView(R.layout.activity_single_touch);
        this.galleryBtn = findViewById(R.id.gallary_button);
        Drawable gi = getGalleryIcon();
        if (gi != null) {
            this.galleryBtn.setImageDrawable(gi);
        }
        this.galleryBtn.setOnClickListener(this.galleryHandler);
        this.galleryImg = findViewById(R.id.galleryImg);
        this.galleryImg.setVisibility(View.INVISIBLE);
        processImageFileBitmap();
    }

    /**
     * Returns the icon of the first activity that answers an image pick request with a non-null
     * icon, or null when there is none; callers then keep the layout's own button image.
     */
    private Drawable getGalleryIcon() {
        Intent namedIntent = new Intent(Intent.ACTION_PICK);
        namedIntent.setType("image/*");
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(namedIntent, 0);
        Drawable drawable = null;
        for (ResolveInfo ri : resolveInfos) {
            drawable = ri.loadIcon(getPackageManager());
            if (drawable != null) {
                return drawable;
            }
        }
        return drawable;
    }

    /**
     * Applies a pending pick once: with no pending bitmap it returns at once, otherwise it shows
     * previewImage, gives imagefileBitmap to SingleTouchEventView and hides the gallery button so
     * only the preview remains.
     */
    void processImageFileBitmap() {
        try {
            if (imagefileBitmap == null) {
                return;
            }
            this.galleryImg.setImageBitmap(previewImage);
            this.galleryImg.setVisibility(View.VISIBLE);
            SingleTouchEventView.imagefileBitmap = imagefileBitmap;
            Log.e("Single", "Inside Start Intent");
            this.galleryBtn.setEnabled(false);
            this.galleryBtn.setClickable(false);
            this.galleryBtn.setVisibility(View.INVISIBLE);
        } catch (OutOfMemoryError e) {
            if (imagefileBitmap != null) {
                SingleTouchEventView.imagefileBitmap = imagefileBitmap;
            }
        }
        // Clearing the field makes the hand-off happen once, so later resumes show the plain
        // gallery button again.
        imagefileBitmap = null;
    }

    /**
     * Builds a display-sized bitmap filled with translucent black and places b on it, returning
     * null if memory runs out. A picture larger than the display on either side is stretched over
     * the whole display; otherwise it is drawn at its own size in the centre. For example, a 1280
     * by 720 picture on a 1920 by 1080 display is drawn from 320,180; on a 1080 by 1920 display it
     * is wider than the screen and fills all 1080 by 1920.
     */
    private Bitmap previewBitmap(Bitmap b) {
        Bitmap b1 = null;
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            b1 = Bitmap.createBitmap(width, height, b.getConfig());
            b1.eraseColor(Color.argb(196, 0, 0, 0));
            int W = b1.getWidth();
            int H = b1.getHeight();
            int O_X = 0;
            int O_Y = 0;
            Canvas canvas = new Canvas(b1);
            if (b.getHeight() > H || b.getWidth() > W) {
                Rect S = new Rect(0, 0, b.getWidth(), b.getHeight());
                Rect D = new Rect(O_X, O_Y, O_X + W, O_Y + H);
                canvas.drawBitmap(b, S, D, null);
            } else {
                Rect S2 = new Rect(0, 0, b.getWidth(), b.getHeight());
                Rect D2 = new Rect(O_X, O_Y, b.getWidth() + O_X, b.getHeight() + O_Y);
                int deltaX = (W - S2.width()) / 2;
                int deltaY = (H - S2.height()) / 2;
                D2.left += deltaX;
                D2.right += deltaX;
                D2.top += deltaY;
                D2.bottom += deltaY;
                canvas.drawBitmap(b, S2, D2, null);
            }
        } catch (OutOfMemoryError e) {
            b1 = null;
        }
        return b1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        String filePath;
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick falls through to return, leaving the
                // button state to onResume.
                if (resultCode == RESULT_OK) {
                    this.galleryBtn.setEnabled(false);
                    this.galleryBtn.setClickable(false);
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The DATA column holds the file path. An empty result
                    // leaves the path empty, so decoding fails later.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Looks up the picked item's DATA column through the content resolver; a null
                    // cursor ends the pick.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor == null) {
                        return;
                    }
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } else {
                        filePath = "";
                    }
                    cursor.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // This decode only reads the bounds into options, and the sizes below come
                    // from them.
                    options.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeFile(filePath, options);
                    } catch (Exception e) {
                        return;
                    }
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    int width = displaymetrics.widthPixels;
                    int shortdisplay = height < width ? height : width;
                    int longdisplay = height > width ? height : width;
                    int heightImagePixels = options.outHeight;
                    int widthImagePixels = options.outWidth;
                    int shortpixels = heightImagePixels < widthImagePixels ? heightImagePixels : widthImagePixels;
                    int longpixels = heightImagePixels > widthImagePixels ? heightImagePixels : widthImagePixels;
                    // Pairs the picture's long side with the display's long side and short with
                    // short, then takes the smaller ratio so the picture fits in either
                    // orientation. A picture smaller than the display is scaled up. For example,
                    // 4000 by 3000 on a 1080 by 1920 display gives 1920/4000 = 0.48 and 1080/3000
                    // = 0.36, so 0.36 is used and the target is 1440 by 1080.
                    float longratio = (float) longdisplay / longpixels;
                    float shortratio = (float) shortdisplay / shortpixels;
                    float actualratio = longratio < shortratio ? longratio : shortratio;
                    int reqheight = (int) (heightImagePixels * actualratio);
                    int reqwidth = (int) (widthImagePixels * actualratio);
                    // Cleared first so that a failed decode below does not leave the previous
                    // picture in place.
                    selected_image = null;
                    try {
                        // The full file is decoded and then scaled to the target size; a decode
                        // failure or lack of memory ends the pick here.
                        selected_image = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath), reqwidth, reqheight, false);
                    } catch (Exception | OutOfMemoryError e) {
                        return;
                    }
                    if (selected_image != null) {
                        // copyPictureBitmap and previewBitmap each return null when memory runs
                        // out, and the framed copy is recycled if no preview can be made.
                        Bitmap b = copyPictureBitmap(selected_image);
                        if (b != null) {
                            Bitmap preview = previewBitmap(b);
                            if (preview == null) {
                                if (!b.isRecycled()) {
                                    b.recycle();
                                    return;
                                }
                                return;
                            }
                            // Both statics are set before TransitionActivity starts, so a later
                            // onResume can pass them on through processImageFileBitmap.
                            imagefileBitmap = b;
                            previewImage = preview;
                            Intent intent = new Intent(this, TransitionActivity.class);
                            startActivity(intent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Places b, keeping its aspect ratio, in the centre of a fixed 1280 by 720 frame filled with
     * translucent black, returning null if memory runs out. The drawn height is capped by the
     * frame height, by the frame width times the aspect ratio and by b's own height, so b is
     * shrunk to fit but never enlarged.
     */
    private Bitmap copyPictureBitmap(Bitmap b) {
        Bitmap b1 = null;
        try {
            b1 = Bitmap.createBitmap(1280, 720, b.getConfig());
            b1.eraseColor(Color.argb(196, 0, 0, 0));
            int W = b1.getWidth();
            int H = b1.getHeight();
            int O_X = 0;
            int O_Y = 0;
            Canvas canvas = new Canvas(b1);
            // For a 1440 by 1080 picture, aspect_ratio is 0.75, h = min(720, 960, 1080) = 720 and
            // w = 960, so D becomes 160,0 to 1120,720; a 400 by 300 picture keeps its size and
            // lands at 440,210.
            float aspect_ratio = (b.getHeight() * 1.0f) / b.getWidth();
            float h = Math.min(H, W * aspect_ratio);
            Rect S = new Rect(0, 0, b.getWidth(), b.getHeight());
            h = Math.min(h, b.getHeight());
            int w = (int) (h / aspect_ratio);
            Rect D = new Rect(O_X, O_Y, O_X + w, O_Y + (int) h);
            int deltaX = (W - D.width()) / 2;
            int deltaY = (H - D.height()) / 2;
            D.left += deltaX;
            D.right += deltaX;
            D.top += deltaY;
            D.bottom += deltaY;
            canvas.drawBitmap(b, S, D, null);
        } catch (OutOfMemoryError e) {
            b1 = null;
        }
        return b1;
    }

    /**
     * Forwards the pause to the ad object, matching the resume call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.startAppAd.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drawing state is static and outlives the view, so it is reset here.
        SingleTouchEventView.undonePaths = new ArrayList<>();
        SingleTouchEventView.paths = new ArrayList<>();
        SingleTouchEventView.penColors = new ArrayList<>();
        SingleTouchEventView.penColor = Color.BLACK;
    }

    @Override
    public void onBackPressed() {
        this.startAppAd.onBackPressed();
        super.onBackPressed();
    }
}

/*
 * Drives the gallery-pick and drawing screens under Robolectric. A fake media provider returns a
 * 400x300 green PNG as the picked picture and records inserted images. Helpers click the gallery
 * button, deliver the pick result and build the drawing activity from the intent that the pick
 * starts. setUp resets the static drawing state on SingleTouchEventView, SingleTouchActivity and
 * TransitionActivity before each test, because those statics are shared across tests. Tests
 * dispatch synthetic touches and clicks, then check the static path and colour lists, pixels of
 * the drawn and saved bitmaps, started intents and view visibility.
 */
package obverio.drawonimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawOnImageTest {
    /**
     * A colour outside the pen palette, so pixel checks can tell picture pixels from stroke
     * pixels.
     */
    private static final int PICTURE_COLOR = Color.rgb(0, 160, 0);

    /** Plays the media store: answers _data with the picture file and stores inserted images. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set in setUp; query answers every request with this file's path.
         */
        File picture;
        /**
         * Grows by one per insert, so the size after an insert is the id given to the new item.
         */
        List<Uri> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The single row holds one value, which matches a projection of one column such as
            // _data, whatever the selection is.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{this.picture.getPath()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri item = Uri.withAppendedPath(uri, String.valueOf(this.inserted.size() + 1));
            this.inserted.add(item);
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The item id maps to a file in the cache directory, so item 1 is read and written
                // as 1.jpg there.
                File file = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg");
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // Wraps the failure so the override needs no throws clause, and a failed open
                // stops the calling test.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without storing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is typed as JPEG.
            return "image/jpeg";
        }
    }

    private MediaStoreProvider media;
    private ActivityController<SingleTouchActivity> main;

    @Before
    public void setUp() throws Exception {
        // The drawing state is static and outlives the sandbox's activities.
        SingleTouchEventView.paths = new ArrayList<>();
        SingleTouchEventView.undonePaths = new ArrayList<>();
        SingleTouchEventView.penColors = new ArrayList<>();
        SingleTouchEventView.penColor = Color.BLACK;
        SingleTouchActivity.selected_image = null;
        SingleTouchActivity.imagefileBitmap = null;
        TransitionActivity.orientation = 0;
        // Registration has to come before the activity is built, so the app's queries already find
        // this provider.
        this.media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A new temp file per test, filled below with a solid PICTURE_COLOR image.
        this.media.picture = File.createTempFile("picture", ".png");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        try (FileOutputStream out = new FileOutputStream(this.media.picture)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setup takes the main activity through create, start and resume, so its views exist
        // before each test.
        this.main = Robolectric.buildActivity(SingleTouchActivity.class).setup();
    }

    /**
     * Clicks the gallery button and returns the pick request that it started.
     */
    private ShadowActivity.IntentForResult clickGallery() {
        this.main.get().findViewById(R.id.gallary_button).performClick();
        // Pauses and stops the main screen, as the system does when the picker covers it, so the
        // later restart and resume match a real return.
        this.main.pause().stop();
        ShadowActivity shadow = shadowOf(this.main.get());
        // The picker stays in the list of results to come; it leaves the list of started ones.
        shadow.getNextStartedActivity();
        // Peeks rather than takes, so the request is still there when receiveResult matches the
        // result to it.
        return shadow.peekNextStartedActivityForResult();
    }

    /** Picks the picture in the gallery and opens the drawing screen that the pick starts. */
    private ActivityController<TransitionActivity> pickPicture() {
        Intent pick = clickGallery().intent;
        // The returned uri is under the media authority, so the app's lookup of the picture path
        // reaches MediaStoreProvider.query.
        shadowOf(this.main.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Runs the work that the result posted to the main looper before the activity comes back.
        shadowOf(Looper.getMainLooper()).idle();
        this.main.restart().resume();
        // Taking the started intent also removes it, so later checks in the test see only newer
        // starts.
        Intent next = shadowOf(this.main.get()).getNextStartedActivity();
        assertEquals(TransitionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TransitionActivity.class, next).setup();
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event with equal down and event times and no meta state, sent through the activity's
        // dispatch so the views get it as a real touch.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Draws a horizontal line; 50 to 150 at y 100 covers pixel (100, 100) and leaves (100, 200)
     * untouched.
     */
    private static void stroke(Activity activity, float fromX, float toX, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, fromX, y);
        touch(activity, MotionEvent.ACTION_MOVE, toX, y);
        touch(activity, MotionEvent.ACTION_UP, toX, y);
    }

    private static void assertColor(int expected, int actual) {
        // Sums channel differences and ignores alpha; expected (0, 160, 0) against (3, 150, 4)
        // gives 17 and passes, and the limit of 60 absorbs drift from scaling and JPEG
        // compression.
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected %08x, got %08x", expected, actual), distance < 60);
    }

    @Test
    public void openShowsEnabledGalleryButtonAndHiddenPreview() {
        SingleTouchActivity activity = this.main.get();
        assertTrue(activity.findViewById(R.id.gallary_button).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.galleryImg).getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        // The main window has to keep the screen on.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void galleryButtonStartsPickerAndCancelReenablesIt() {
        View button = this.main.get().findViewById(R.id.gallary_button);
        ShadowActivity.IntentForResult pick = clickGallery();
        // The button stays disabled while the picker is open.
        assertFalse(button.isEnabled());
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The app's request code for the pick.
        assertEquals(100, pick.requestCode);
        // A cancel comes with no data intent.
        shadowOf(this.main.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        this.main.restart().resume();
        assertNull(shadowOf(this.main.get()).getNextStartedActivity());
        assertTrue(this.main.get().findViewById(R.id.gallary_button).isEnabled());
    }

    @Test
    public void pickWithoutPicturePathOrCursorLeavesGalleryUsable() {
        // An empty _data value, then a reference that no provider answers, so no cursor comes back.
        this.media.picture = new File("");
        for (String picked : new String[]{"content://media/external/images/media/1", "content://unknown/1"}) {
            Intent pick = clickGallery().intent;
            shadowOf(this.main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
            shadowOf(Looper.getMainLooper()).idle();
            this.main.restart().resume();
            // Neither the empty path nor the missing cursor may start the drawing screen.
            assertNull(shadowOf(this.main.get()).getNextStartedActivity());
            assertTrue(this.main.get().findViewById(R.id.gallary_button).isEnabled());
        }
    }

    @Test
    public void pickedPictureOpensDrawingScreenScaledToDisplay() {
        pickPicture();
        // 400x300 into the 320x470 display: min(470/400, 320/300) gives 426x320.
        assertEquals(426, SingleTouchActivity.selected_image.getWidth());
        assertEquals(320, SingleTouchActivity.selected_image.getHeight());
        // (200, 150) lies inside the 426x320 result, away from its edges.
        assertColor(PICTURE_COLOR, SingleTouchActivity.selected_image.getPixel(200, 150));
    }

    @Test
    public void pickedPicturePreviewShowsUntilDrawingScreenIsLeft() {
        ActivityController<TransitionActivity> drawing = pickPicture();
        // Lets the preview load what the pick posted before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = this.main.get().findViewById(R.id.galleryImg);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // The centre of the drawn preview has to show the picture.
        assertColor(PICTURE_COLOR, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(View.INVISIBLE, this.main.get().findViewById(R.id.gallary_button).getVisibility());
        this.main.pause().stop();
        // Destroying the drawing screen while the main one is stopped models leaving it with back.
        drawing.pause().stop().destroy();
        this.main.restart().resume();
        View button = this.main.get().findViewById(R.id.gallary_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        assertEquals(View.INVISIBLE, this.main.get().findViewById(R.id.galleryImg).getVisibility());
    }

    @Test
    public void touchDrawsStrokeInPenColor() {
        TransitionActivity drawing = pickPicture().get();
        stroke(drawing, 50, 150, 100);
        // One stroke leaves two entries in paths, each with a matching entry in penColors.
        assertEquals(2, SingleTouchEventView.paths.size());
        assertEquals(List.of(Color.BLACK, Color.BLACK), SingleTouchEventView.penColors);
        Bitmap shown = TransitionActivity.myDrawView.getBitmap();
        // (100, 100) lies on the stroke and (100, 200) lies below it.
        assertColor(Color.BLACK, shown.getPixel(100, 100));
        assertColor(PICTURE_COLOR, shown.getPixel(100, 200));
        // After destroy the next strokes take the pen colour of their own time.
        TransitionActivity.myDrawView.destroy();
        SingleTouchEventView.penColor = Color.RED;
        stroke(drawing, 50, 150, 100);
        assertEquals(List.of(Color.RED, Color.RED), SingleTouchEventView.penColors);
    }

    @Test
    public void penColorChosenInDialogColorsNextStroke() {
        TransitionActivity drawing = pickPicture().get();
        // Opens the colour dialog.
        drawing.findViewById(R.id.button1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ColorPickerDialog);
        // The first child of the dialog's content frame is the swatch row.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Black is the starting pen colour, so it is the first swatch.
        assertEquals(Color.BLACK, ((ColorDrawable) swatches.getChildAt(0).getBackground()).getColor());
        for (int i = 0; i < swatches.getChildCount(); i++) {
            if (((ColorDrawable) swatches.getChildAt(i).getBackground()).getColor() == Color.RED) {
                // Clicks the red swatch wherever it sits in the row.
                swatches.getChildAt(i).performClick();
            }
        }
        assertFalse(dialog.isShowing());
        stroke(drawing, 50, 150, 100);
        // The second entry belongs to the stroke drawn after red was chosen.
        assertEquals(Color.RED, (int) SingleTouchEventView.penColors.get(1));
        assertColor(Color.RED, TransitionActivity.myDrawView.getBitmap().getPixel(100, 100));
    }

    @Test
    public void undoRemovesLastStrokeAndItsColor() {
        TransitionActivity drawing = pickPicture().get();
        View undo = drawing.findViewById(R.id.button3);
        // Undo with no paths has to do nothing and not throw.
        undo.performClick();
        assertTrue(SingleTouchEventView.paths.isEmpty());
        stroke(drawing, 50, 150, 100);
        // Out of the two entries one stroke adds, one undo removes one path and its colour and
        // moves the path to undonePaths.
        undo.performClick();
        assertEquals(1, SingleTouchEventView.paths.size());
        assertEquals(1, SingleTouchEventView.penColors.size());
        assertEquals(1, SingleTouchEventView.undonePaths.size());
    }

    @Test
    public void reloadStartsOverWithWorkingButtons() {
        TransitionActivity drawing = pickPicture().get();
        SingleTouchEventView.penColor = Color.RED;
        stroke(drawing, 50, 150, 100);
        // Reload clears the paths and colours and sets the pen back to black.
        drawing.findViewById(R.id.button2).performClick();
        assertTrue(SingleTouchEventView.paths.isEmpty());
        assertTrue(SingleTouchEventView.penColors.isEmpty());
        assertEquals(Color.BLACK, SingleTouchEventView.penColor);
        // Lets the new drawing view be laid out, as the next frame would.
        shadowOf(Looper.getMainLooper()).idle();
        stroke(drawing, 50, 150, 100);
        assertColor(Color.BLACK, TransitionActivity.myDrawView.getBitmap().getPixel(100, 100));
        // The undo button still works on the new view: of the 2 new entries, 1 is left.
        drawing.findViewById(R.id.button3).performClick();
        assertEquals(1, SingleTouchEventView.paths.size());
    }

    @Test
    public void saveWritesJpegOfDrawing() {
        TransitionActivity drawing = pickPicture().get();
        stroke(drawing, 50, 150, 100);
        // Save writes the current drawing.
        drawing.findViewById(R.id.button4).performClick();
        // The app saves into a DrawImage folder under external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DrawImage").listFiles();
        // Exactly one file was written for one save.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The decoded JPEG shows the stroke and, under it, the picture.
        assertColor(Color.BLACK, image.getPixel(100, 100));
        assertColor(PICTURE_COLOR, image.getPixel(100, 200));
        assertEquals("Image Saved in DrawImage Folder, can be accessed from Photos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotateRequestsLandscapeThenPortraitAndKeepsDrawing() {
        ActivityController<TransitionActivity> controller = pickPicture();
        TransitionActivity drawing = controller.get();
        stroke(drawing, 50, 150, 100);
        // The first click requests landscape; the second, further down, requests portrait.
        drawing.findViewById(R.id.button5).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, drawing.getRequestedOrientation());
        Configuration portrait = drawing.getResources().getConfiguration();
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swaps the width and height in dp, as a real rotation would.
        landscape.screenWidthDp = portrait.screenHeightDp;
        landscape.screenHeightDp = portrait.screenWidthDp;
        controller.configurationChange(landscape);
        // The strokes are static, so they outlive the configuration change.
        assertEquals(2, SingleTouchEventView.paths.size());
        drawing.findViewById(R.id.button5).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, drawing.getRequestedOrientation());
    }

    @Test
    public void shareInsertsDrawingAndOffersItToSend() {
        TransitionActivity drawing = pickPicture().get();
        // Share inserts the drawing into the media provider and starts a chooser.
        drawing.findViewById(R.id.button6).performClick();
        assertEquals(1, this.media.inserted.size());
        Intent chooser = shadowOf(drawing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream sent is the uri that insert returned.
        assertEquals(this.media.inserted.get(0), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void backLeavesDrawingScreenAndLeavingResetsState() {
        ActivityController<TransitionActivity> drawing = pickPicture();
        SingleTouchEventView.penColor = Color.RED;
        stroke(drawing.get(), 50, 150, 100);
        // Draws the view once with the red stroke before leaving.
        TransitionActivity.myDrawView.invalidate();
        drawing.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back finishes the drawing screen instead of being consumed.
        assertTrue(drawing.get().isFinishing());
        drawing.pause().stop().destroy();
        // Destroying the drawing screen clears the paths and resets the pen to black.
        assertTrue(SingleTouchEventView.paths.isEmpty());
        assertEquals(Color.BLACK, SingleTouchEventView.penColor);
        SingleTouchEventView.penColor = Color.RED;
        // Adds a path so that destroying the main screen has something to clear.
        SingleTouchEventView.undonePaths.add(new android.graphics.Path());
        this.main.pause().stop().destroy();
        // Destroying the main screen clears undonePaths and resets the pen colour again.
        assertTrue(SingleTouchEventView.undonePaths.isEmpty());
        assertEquals(Color.BLACK, SingleTouchEventView.penColor);
    }
}

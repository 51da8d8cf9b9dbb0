/*
 * Shows a drawing screen: a SingleTouchEventView fills the window and the transition_activity
 * layout is laid over it. The public methods that take a View have the button click-handler shape.
 * The strokes, undone strokes, stroke colors and current pen color are static fields of
 * SingleTouchEventView, so undo, reload and onDestroy change them directly and every instance sees
 * the same drawing. Save and share both read the view's drawing cache, switching it on before and
 * off after. The static orientation counter picks the next rotation, and saveMode decides whether
 * the back key leaves the screen.
 */
package obverio.drawonimage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class TransitionActivity extends Activity {



    private Paint mPaint;
    /**
     * Static and replaced in onCreate and onReloadImage, so it always points at the view most
     * recently set as content.
     */
    static SingleTouchEventView myDrawView;
    // Defines a Context to access resources
    Activity context;
    /**
     * Counts only successful saves, because it is incremented after the JPEG has been written.
     */
    static int fileCounter = 0;
    static int orientation = 0;
    /**
     * Set to 1 only between a successful write and the end of onSaveImage. onKeyDown ignores Back
     * while it is non-zero.
     */
    static int saveMode = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Drawing view with the button layout laid over it



        myDrawView = new SingleTouchEventView(this);



        setContentView(myDrawView);

        this.context = this;


        LayoutInflater ltInflater = getLayoutInflater();

        // addContentView is called after setContentView so that the button layout sits on top of
        // the drawing view rather than replacing it.
        getWindow().addContentView(ltInflater.inflate(R.layout.transition_activity, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

    }

    public void showPenColor(View v)
    {

        // The dialog opens with black as its initial color. The picked color goes into the shared
        // static penColor, not into this view instance.
        ColorPickerDialog dialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener()  {
            @Override
            public void colorChanged(int color) {
                SingleTouchEventView.penColor = color;

            }
        }, Color.BLACK);
        dialog.show();

    }

    // Reset the shared drawing state
    @Override
    public void onDestroy() {

        super.onDestroy();
        // These fields are static and would outlive this activity, so they are reset here so that
        // the next instance starts with an empty drawing.
        SingleTouchEventView.undonePaths = new ArrayList<>();
        SingleTouchEventView.paths = new ArrayList<>();
        SingleTouchEventView.penColors = new ArrayList<>();
        SingleTouchEventView.penColor = Color.BLACK;

    }

    public void onReloadImage(View v)
    {

        myDrawView = new SingleTouchEventView(this);



        // setContentView discards the overlay added earlier, so the button layout is inflated and
        // added again below.
        setContentView(myDrawView);
        SingleTouchEventView.undonePaths = new ArrayList<>();
        SingleTouchEventView.paths = new ArrayList<>();
        SingleTouchEventView.penColors = new ArrayList<>();
        SingleTouchEventView.penColor = Color.BLACK;
        LayoutInflater ltInflater = getLayoutInflater();

        getWindow().addContentView(ltInflater.inflate(R.layout.transition_activity, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

    }
    public void undoPath(View v)
    {

        if(SingleTouchEventView.paths.size()>0) {
            // The last stroke moves to undonePaths and its color is dropped, which keeps paths and
            // penColors the same length and index-aligned.
            SingleTouchEventView.undonePaths.add(SingleTouchEventView.paths.remove(SingleTouchEventView.paths.size() - 1));

            SingleTouchEventView.penColors.remove(SingleTouchEventView.penColors.size() - 1);
        }

        // Called even when nothing was undone. Redrawing an unchanged view does no harm.
        myDrawView.invalidate();

    }

    public void onSaveImage(View v)
    {
        saveMode = 0;


        myDrawView.setDrawingCacheEnabled(true);

        try {

            String path = Environment.getExternalStorageDirectory() + "/DrawImage/";

            File f = new File(path);

            if(!f.exists())
            {
                f.mkdirs();
            }

            // The file name is the current time in milliseconds, so saves in different
            // milliseconds never overwrite each other.
            try (FileOutputStream out = new FileOutputStream(
                    new File(f,System.currentTimeMillis() + ".jpg"))) {
                // Quality 100 is the highest JPEG quality. The drawing cache is only available
                // because it was enabled above.
                myDrawView.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            saveMode = 1;
            fileCounter++;
            Toast.makeText(getApplicationContext(), "Image Saved in DrawImage Folder, can be accessed from Photos", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Image could not be saved", Toast.LENGTH_LONG).show();
        }

        // Runs after both success and failure, so the cache never stays enabled after a save.
        myDrawView.setDrawingCacheEnabled(false);
        saveMode = 0;

    }

    public void onRotateImage(View v)
    {
        // Even counts request landscape and odd counts request portrait. For example, 0 gives
        // landscape, then 1 gives portrait, then 2 gives landscape. The increment comes after both
        // checks, so only one branch runs per call.
        if(orientation%2==0)
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }
        if(orientation%2==1)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        orientation++;

    }

    public void onShareImage(View v)
    {

        myDrawView.setDrawingCacheEnabled(true);
        myDrawView.buildDrawingCache(true);
        // Copies the cache into a separate bitmap so that it remains usable after the cache is
        // disabled below.
        Bitmap cs = Bitmap.createBitmap(myDrawView.getDrawingCache());

        Canvas canvas = new Canvas(cs);
        myDrawView.draw(canvas);

        canvas.save();

        myDrawView.setDrawingCacheEnabled(false);

        // Stores the bitmap in the media store, titled with the current date string, and returns a
        // content URI string for the share intent.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                cs, new Date().toString(), null);
        // insertImage returns null when the image could not be stored
        if (path == null) {
            return;
        }


        Uri file = Uri.parse(path);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, file);
        startActivity(Intent.createChooser(sharingIntent, "Share Image"));

    }





    @Override
    public boolean onKeyDown(int iKeyCode,
                             KeyEvent event) {
        boolean bResult;
        switch (iKeyCode)
        {

            case KeyEvent.KEYCODE_BACK:
                // Back leaves the screen only when no save is in progress. Either way the key
                // counts as handled, because bResult is true.
                if (saveMode == 0)
                {

                    onBackPressed();
                }  bResult = true;
                break;
            default:
                bResult = super.onKeyDown(iKeyCode, event);
        }
        return bResult;
    }


}

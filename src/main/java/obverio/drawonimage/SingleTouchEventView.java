/*
 * Draws the picked picture with the user's finger strokes on top, and records those strokes from
 * touch events. Strokes live in the static lists paths and penColors, which hold the same number
 * of entries and are read by the same index. Being static, they outlive any one view;
 * SingleTouchActivity resets them in onDestroy and destroy clears them. The background comes from
 * SingleTouchActivity.selected_image, read in the constructor and on every draw, so it has to be
 * set before the view is created.
 */
package obverio.drawonimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SingleTouchEventView extends View {
    private static final float TOUCH_TOLERANCE = 4.0f;
    private Bitmap mBitmap;
    private Paint mBitmapPaint;
    private Context mCtx;
    private Path mPath;
    private Canvas mCanvas = null;
    private Paint paint = new Paint();
    private Path path = new Path();
    private float mX = 0.0f;
    private float mY = 0.0f;
    private float eventX = 0.0f;
    private float eventY = 0.0f;
    /**
     * True from ACTION_DOWN until ACTION_UP; while it is set, onDraw marks the touch point with a
     * circle.
     */
    private boolean fingerDown = false;
    /**
     * Strokes taken off by undo and waiting to be redone; within this view it is only emptied when
     * a new stroke starts.
     */
    public static ArrayList<Path> undonePaths = new ArrayList<>();
    /**
     * Drawn strokes in drawing order; penColors holds the color of each at the same index.
     */
    public static ArrayList<Path> paths = new ArrayList<>();
    /**
     * Color attached to each stroke as it is stored, so a change affects only later strokes.
     */
    public static int penColor = Color.BLACK;
    public static List<Integer> penColors = new ArrayList<>();
    File root = Environment.getExternalStorageDirectory();
    public static Bitmap imagefileBitmap = null;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap.createBitmap(SingleTouchActivity.selected_image.getWidth(), SingleTouchActivity.selected_image.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap.createBitmap(SingleTouchActivity.selected_image);
    }

    /**
     * Sets up an anti-aliased, round-joined 6 px stroke paint and takes selected_image as the
     * background bitmap.
     */
    public SingleTouchEventView(Context c) {
        super(c);
        this.mCtx = c;
        // The filter flag smooths the background bitmap when it is drawn.
        this.mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(6.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.mBitmap = Bitmap.createBitmap(SingleTouchActivity.selected_image.getWidth(), SingleTouchActivity.selected_image.getHeight(), Bitmap.Config.ARGB_8888);
        this.mBitmap = Bitmap.createBitmap(SingleTouchActivity.selected_image);
        this.mPath = new Path();
        this.mCanvas = new Canvas();
    }

    /**
     * Empties the shared stroke lists, which affects every view that reads them, and recycles this
     * view's background bitmap.
     */
    public void destroy() {
        paths.clear();
        penColors.clear();
        if (this.mBitmap != null) {
            this.mBitmap.recycle();
        }
    }

    public static void refresh() {
    }

    /**
     * Captures what the view shows, picture and strokes, by building the drawing cache and making
     * a bitmap from it before the cache is switched off again.
     */
    public Bitmap getBitmap() {
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
        return bmp;
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        this.mBitmap = Bitmap.createBitmap(SingleTouchActivity.selected_image);
        canvas.drawBitmap(this.mBitmap, 0.0f, 0.0f, this.mBitmapPaint);
        for (int i = 0; i < paths.size(); i++) {
            this.paint.setColor(penColors.get(i));
            canvas.drawPath(paths.get(i), this.paint);
        }
        if (this.fingerDown) {
            canvas.drawCircle(this.eventX, this.eventY, 20.0f, this.paint);
        }
        canvas.drawPath(this.mPath, this.paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The latest point is kept in fields so onDraw can place the touch circle there.
        this.eventX = event.getX();
        this.eventY = event.getY();
        switch (event.getAction()) {
            // A new stroke discards the redo history in undonePaths.
            case MotionEvent.ACTION_DOWN:
                undonePaths.clear();
                this.mPath.reset();
                this.mPath.moveTo(this.eventX, this.eventY);
                this.fingerDown = true;
                invalidate();
                // Returning true for the down event makes the view receive the move and up events
                // of the same gesture.
                return true;
            // The finished path is stored with the current pen color, keeping both
            // lists the same length.
            case MotionEvent.ACTION_UP:
                this.fingerDown = false;
                paths.add(this.mPath);
                this.mPath = new Path();
                penColors.add(penColor);
                invalidate();
                break;
            // Each segment is restarted at the current point so the next segment
            // connects to it.
            case MotionEvent.ACTION_MOVE:
                // each move segment is stored as its own path with the current pen color
                this.mPath.lineTo(this.eventX, this.eventY);
                paths.add(this.mPath);
                penColors.add(penColor);
                this.mPath = new Path();
                this.mPath.moveTo(this.eventX, this.eventY);
                invalidate();
                break;
            // Other actions, such as a cancel, are not handled, and nothing is stored for them.
            default:
                return false;
        }
        invalidate();
        return true;
    }
}

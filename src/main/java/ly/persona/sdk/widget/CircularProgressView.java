/*
 * Draws a ring inset by half the stroke width so it fits the view. In determinate mode the arc's
 * sweep comes from progress over the maximum. In indeterminate mode each draw paints a 90-degree
 * arc, moves it on 6 degrees and requests the next animation frame, so it keeps turning.
 */
package ly.persona.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring that shows progress / maxProgress as a clockwise arc from the top, or a turning quarter
 * arc while indeterminate.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean indeterminate;
    private int maxProgress = 100;
    private int progress;
    /**
     * Start angle of the turning arc in degrees, kept in 0..354 by the modulo; it changes only
     * while indeterminate frames are drawn.
     */
    private float spinAngle;

    public CircularProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setThickness(int thickness) {
        paint.setStrokeWidth(thickness);
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside the arc's path, so insetting by it keeps the ring from
        // being clipped; with width 4 the oval runs from 2 to width minus 2.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (indeterminate) {
            canvas.drawArc(bounds, spinAngle, 90, false, paint);
            spinAngle = (spinAngle + 6) % 360;
            // Requesting another frame from inside onDraw keeps the loop going while indeterminate
            // is true; once it is false the next draw stops it.
            postInvalidateOnAnimation();
        } else if (maxProgress > 0) {
            // The ratio is clamped, so 150 of 100 draws a full circle and negative progress draws
            // nothing; 25 of 100 sweeps 90 degrees clockwise from -90, the top. A maximum of zero
            // or less skips drawing.
            float fraction = Math.max(0, Math.min(1, progress / (float) maxProgress));
            canvas.drawArc(bounds, -90, 360 * fraction, false, paint);
        }
    }
}

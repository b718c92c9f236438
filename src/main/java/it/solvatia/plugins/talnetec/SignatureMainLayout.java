/*
 * Builds the signature screen from a layout resource and wires its two buttons. Confirm snapshots
 * the drawn strokes into a bitmap, stores it in SignatureCache, then sets RESULT_OK with a confirm
 * intent. Decline sets RESULT_CANCELED with no data. Both then finish the hosting activity, which
 * works only when the view's context is that activity.
 */
package it.solvatia.plugins.talnetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import it.solvatia.scontrinosemplice.R;

/**
 * A pad on which the signature is drawn, with confirm and decline buttons. Confirm keeps the
 * drawn bitmap in {@link SignatureCache}; both end the hosting activity.
 */
public class SignatureMainLayout extends FrameLayout {

    public SignatureMainLayout(Context context) {
        super(context);
        // Attaching the inflated layout to this view lets the findViewById calls below find the
        // buttons and the pad.
        LayoutInflater.from(context).inflate(R.layout.activity_signature, this, true);

        final SignatureView signatureView = (SignatureView) findViewById(R.id.signature_view);

        findViewById(R.id.confirm_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache is filled before the activity finishes, so the code handling the
                // result can already read the signature.
                SignatureCache.getInstance().setSignature(signatureView.getBitmap());
                finishActivity(Activity.RESULT_OK, new Intent(SignatureActivity.ACTION_CONFIRM));
            }
        });

        findViewById(R.id.decline_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(Activity.RESULT_CANCELED, null);
            }
        });
    }

    private void finishActivity(int resultCode, Intent data) {
        // When the context is not an Activity, neither button ends anything and no result is set.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * Draws the finger's strokes in black on white.
     */
    public static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view;
            // any other action, such as an extra pointer, is left unhandled.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo opens a new subpath, so a new stroke is not joined to the end of the
                    // last one.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        /**
         * The pad's content at its current size.
         */
        public Bitmap getBitmap() {
            // Size is clamped to 1 because Bitmap.createBitmap rejects a zero width or height, as
            // happens before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background is not part of this canvas, so it is filled here; a new
            // RGB_565 bitmap would otherwise start black.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}

package so.nice.pro.http.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoundedBitmapDisplayer implements BitmapDisplayer {

    private final int cornerRadius;
    private final int margin;

    public RoundedBitmapDisplayer(int cornerRadius) {
        this(cornerRadius, 0);
    }

    public RoundedBitmapDisplayer(int cornerRadius, int margin) {
        this.cornerRadius = cornerRadius;
        this.margin = margin;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin, (float) imageAware.getWidth() / imageAware.getHeight()));
    }

    public static class RoundedDrawable extends Drawable {
        private final float cornerRadius;
        private final int margin;
        private final RectF bitmapRect;
        private final RectF drawRect = new RectF();
        private final BitmapShader bitmapShader;
        private final Paint paint;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin, float ratio) {
            this.cornerRadius = cornerRadius;
            this.margin = margin;

            Bitmap cropped;

            // Crop the bitmap around its centre to the target aspect ratio.
            if ((float)bitmap.getWidth() / bitmap.getHeight() > ratio) {
              int height = bitmap.getHeight();
              int width = (int)(height * ratio);
              cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, 0, width, height);
            } else {
              int width = bitmap.getWidth();
              int height = (int)(width / ratio);
              cropped = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, width, height);
            }

            bitmapShader = new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapRect = new RectF(margin, margin, cropped.getWidth() - margin, cropped.getHeight() - margin);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            drawRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

            Matrix shaderMatrix = new Matrix();
            shaderMatrix.setRectToRect(bitmapRect, drawRect, Matrix.ScaleToFit.FILL);
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }
}

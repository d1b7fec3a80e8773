package so.nice.pro.Activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

class BlurHandler
        extends Handler {

    final Bitmap bitmap;
    final BlurLoadListener loadListener;

    BlurHandler( BlurLoadListener loadListener,  Bitmap bitmap) {
        this.loadListener = loadListener;
        this.bitmap = bitmap;
    }

    @Override
    public void handleMessage( Message msg) {
        super.handleMessage(msg);
        Drawable blurDrawable = (Drawable) msg.obj;
        loadListener.imageView.setImageDrawable(blurDrawable);
        bitmap.recycle();
    }

}

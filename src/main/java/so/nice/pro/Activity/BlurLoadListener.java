package so.nice.pro.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import e.d.a.b.j.b;
import e.d.a.b.o.a_2;

import so.nice.pro.util.FastBlur;

/**
 * 处理模糊化图片
 */
class BlurLoadListener
        implements a_2 {

    final ImageView imageView;

    BlurLoadListener( PresentationActivity presentationActivity,  ImageView imageView) {
        this.imageView = imageView;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void a(String imageUri,  View view,  Bitmap loadedImage) {
        if (loadedImage != null) FastBlur.blurAsync(loadedImage, new BlurHandler(this, loadedImage));
    }

    @Override
    public void b(String imageUri,  View view) {

    }

    @Override
    public void c(String imageUri,  View view,  b failReason) {

    }

    @Override
    public void d(String imageUri,  View view) {

    }

}

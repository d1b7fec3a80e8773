package so.nice.pro.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import so.nice.pro.util.FastBlur;

/**
 * 处理模糊化图片
 */
class BlurLoadListener
        implements ImageLoadingListener {

    final ImageView imageView;

    BlurLoadListener( PresentationActivity presentationActivity,  ImageView imageView) {
        this.imageView = imageView;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onLoadingComplete(String imageUri,  View view,  Bitmap loadedImage) {
        if (loadedImage != null) FastBlur.blurAsync(loadedImage, new BlurHandler(this, loadedImage));
    }

    @Override
    public void onLoadingStarted(String imageUri,  View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri,  View view,  FailReason failReason) {

    }

    @Override
    public void onLoadingCancelled(String imageUri,  View view) {

    }

}

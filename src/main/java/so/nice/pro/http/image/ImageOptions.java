package so.nice.pro.http.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;

import so.nice.pro.R;

public class ImageOptions {
  public static DisplayImageOptions getDefaultOptions(){
    return buildOptions(LoadingStyle.TRANSPARENT,new SimpleBitmapDisplayer());
  }
  public static DisplayImageOptions getOptions(LoadingStyle style){
    return buildOptions(style,new SimpleBitmapDisplayer());
  }
  private static DisplayImageOptions buildOptions(LoadingStyle style, BitmapDisplayer displayer) {
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    int loadingRes = 0, errorRes = 0;
    switch (style) {
      case CIRCLE:
        loadingRes = R.drawable.ic_loading_circle;
        errorRes = R.drawable.ic_loading_error_circle;
        break;
      case VERTICAL:
        loadingRes = R.drawable.ic_loading_vertical;
        errorRes = R.drawable.ic_loading_error_vertical;
        break;
      case HORIZONTAL:
        loadingRes = R.drawable.ic_loading_horizontal;
        errorRes = R.drawable.ic_loading_error_horizontal;
        break;
    }
    builder.showImageOnLoading(loadingRes);
    builder.showImageForEmptyUri(errorRes);
    builder.showImageOnFail(errorRes);
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
    builder.bitmapConfig(Bitmap.Config.RGB_565);
    if(displayer != null)
      builder.displayer(displayer);
    return builder.build();
  }

  public static DisplayImageOptions getPlainOptions(){
    return buildOptions(LoadingStyle.TRANSPARENT,null);
  }
  public static DisplayImageOptions getRoundedOptions(int cornerRadius) {
    return buildOptions(LoadingStyle.TRANSPARENT,new RoundedBitmapDisplayer(cornerRadius));
  }
  public static DisplayImageOptions getStyleOptions(LoadingStyle style) {
    return buildOptions(style,null);
  }
  public static DisplayImageOptions getRoundedStyleOptions(LoadingStyle style, int cornerRadius) {
    return buildOptions(style,new RoundedBitmapDisplayer(cornerRadius));
  }

  public static ImageLoaderConfiguration createImageLoaderConfig(Context context){
    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
    builder.memoryCacheExtraOptions(480,800);
    builder.threadPoolSize(5);
    builder.threadPriority(3);
    builder.denyCacheImageMultipleSizesInMemory();
    builder.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
    builder.memoryCacheSize(2 * 1024 * 1024);
    builder.diskCacheSize(50 * 1024 * 1024);
    File cacheDir = new File(context.getApplicationContext().getCacheDir(),
      "Image");
    builder.diskCache(new UnlimitedDiskCache(cacheDir));
    builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
    builder.tasksProcessingOrder(QueueProcessingType.FIFO);
    builder.diskCacheFileCount(102);
    builder.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
    builder.writeDebugLogs();
    return builder.build();
  }
  public enum LoadingStyle {
    TRANSPARENT,
    CIRCLE,
    VERTICAL,
    HORIZONTAL
  }
}

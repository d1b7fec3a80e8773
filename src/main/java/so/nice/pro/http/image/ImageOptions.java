package so.nice.pro.http.image;

import android.content.Context;
import android.graphics.Bitmap;

import e.d.a.b.c_2;
import e.d.a.b.e_2;
import e.d.a.b.j.d_2;
import e.d.a.b.j.g_2;

import java.io.File;

import so.nice.pro.R;

public class ImageOptions {
  public static c_2 getDefaultOptions(){
    return buildOptions(LoadingStyle.TRANSPARENT,new e.d.a.b.l.b());
  }
  public static c_2 getOptions(LoadingStyle style){
    return buildOptions(style,new e.d.a.b.l.b());
  }
  private static c_2 buildOptions(LoadingStyle style, e.d.a.b.l.a_2 dis) {
    c_2.b builder = new c_2.b();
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
    builder.C(loadingRes);
    builder.A(errorRes);
    builder.B(errorRes);
    builder.v(true);
    builder.w(true);
    builder.z(d_2.IN_SAMPLE_INT);
    builder.t(Bitmap.Config.RGB_565);
    if(dis != null)
      builder.y(dis);
    return builder.u();
  }

  public static c_2 getPlainOptions(){
    return buildOptions(LoadingStyle.TRANSPARENT,null);
  }
  public static c_2 getRoundedOptions(int round) {
    return buildOptions(LoadingStyle.TRANSPARENT,new RoundedBitmapDisplayer(round));
  }
  public static c_2 getStyleOptions(LoadingStyle style) {
    return buildOptions(style,null);
  }
  public static c_2 getRoundedStyleOptions(LoadingStyle style, int round) {
    return buildOptions(style,new RoundedBitmapDisplayer(round));
  }

  public static e_2 createImageLoaderConfig(Context context){
    e_2.b builder = new e_2.b(context);
    builder.G(480,800);
    builder.J(5);
    builder.K(3);
    builder.v();
    builder.F(new e.d.a.a.b.d.c_2(2 * 1024 * 1024));
    builder.H(2 * 1024 * 1024);
    builder.z(50 * 1024 * 1024);
    File file = new File(context.getApplicationContext().getCacheDir(),
      "Image");
    builder.w(new e.d.a.a.a.b.b(file));
    builder.y(new e.d.a.a.a.c.c_2());
    builder.I(g_2.FIFO);
    builder.x(102);
    builder.u(c_2.t());
    builder.L();
    return builder.t();
  }
  public enum LoadingStyle {
    TRANSPARENT,
    CIRCLE,
    VERTICAL,
    HORIZONTAL
  }
}

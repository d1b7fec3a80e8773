package so.nice.pro.Widget.DKVideoPlayer.component;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.TextView;

import so.nice.pro.R;

/**
 * The title of the video, with the setting button and the speed-mode switch, shown with the controls.
 */
public class TitleBarView extends ControlComponent {

    private final TextView title;

    public TitleBarView(Context context) {
        super(context, R.layout.dkplayer_title_bar);
        title = findViewById(R.id.title);
        setVisibility(GONE);
    }

    /**
     * May be called while the bar is hidden; the text stays for when it shows.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // Follows the controls' visibility, with their animation.
        toggle(this, isVisible, anim);
    }
}

/*
 * Exercises the cast screen under Robolectric. castTo starts UpnPActivity with a URL and a
 * duration, expects exactly one device in its list and clicks it. The tests then read the state
 * and time labels and query the renderer's AV transport through the shared control point. One test
 * walks through play, pause, seek and stop. Another shows that a provider holding no device yields
 * no service, and a third shows that a null URL puts the renderer's failure text on screen.
 */
package so.nice.pro.Widget.Dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.nice.pro.R;
import so.nice.pro.Widget.Dlna.service.manager.DlnaManager;
import so.nice.pro.Widget.dlna.device.DeviceItem;
import so.nice.pro.Widget.dlna.util.DlnaHelper;

@RunWith(RobolectricTestRunner.class)
public class UpnPActivityTest {

    private UpnPActivity castTo(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpnPActivity.class)
                .putExtra("url", url).putExtra("duration", 600000);
        UpnPActivity activity = Robolectric.buildActivity(UpnPActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.device_list);
        // Exactly one renderer must be found in this environment; clicking position 0 selects it,
        // and the tests then see the cast state.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        return activity;
    }

    /** What the renderer says it is playing and where, read back over the control point. */
    private PositionInfo rendererPosition() {
        // A one-slot array lets the anonymous callback pass its answer out. The value is read
        // right after execute, so the tests rely on received having run by then; failure leaves
        // the slot null.
        PositionInfo[] info = new PositionInfo[1];
        DlnaHelper.getControlPoint().execute(new GetPositionInfo(DlnaHelper.findDeviceService(UpnPActivity.AV_TRANSPORT)) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                info[0] = positionInfo;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        return info[0];
    }

    @Test
    public void castsTheUrlAndControlsTheRenderer() {
        UpnPActivity activity = castTo("http://127.0.0.1:8080/movie.m3u8");
        TextView state = activity.findViewById(R.id.upnp_state);
        TextView time = activity.findViewById(R.id.upnp_time);
        assertEquals("正在播放", state.getText().toString());
        assertEquals("http://127.0.0.1:8080/movie.m3u8", rendererPosition().getTrackURI());

        // The play button toggles, so clicking it while playing pauses.
        activity.findViewById(R.id.upnp_play).performClick();
        assertEquals("已暂停", state.getText().toString());

        SeekBar seekBar = activity.findViewById(R.id.upnp_seek);
        // The seek is sent from onStopTrackingTouch, so it is called directly after setting the
        // progress; 61000 ms formats as 00:01:01.
        seekBar.setProgress(61000);
        activity.onStopTrackingTouch(seekBar);
        assertEquals("00:01:01", rendererPosition().getRelTime());
        assertEquals("00:01:01 / 00:10:00", time.getText().toString());

        activity.findViewById(R.id.upnp_stop).performClick();
        assertEquals("已停止", state.getText().toString());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void aProviderWithoutADeviceHasNoService() {
        // A DeviceItem built with a null device leaves findDeviceService nothing to search, and
        // the assertion shows it returns null instead of throwing.
        DlnaManager.getManager().setDeviceProvider(new DeviceItem(null));
        assertNull(DlnaHelper.findDeviceService(UpnPActivity.AV_TRANSPORT));
    }

    @Test
    public void aFailedCastShowsTheRenderersMessage() {
        // With no URL the cast fails, and the state label shows the renderer's error message,
        // which carries 716.
        UpnPActivity activity = castTo(null);
        TextView state = activity.findViewById(R.id.upnp_state);
        assertTrue(state.getText().toString(), state.getText().toString().contains("716"));
    }
}

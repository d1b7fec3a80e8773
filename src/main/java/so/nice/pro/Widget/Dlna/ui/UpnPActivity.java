/*
 * Casts a URL to a UPnP renderer and controls it remotely. onCreate registers this screen as the
 * device listener and starts discovery, and each add or remove rebuilds the list from DeviceList.
 * Picking a row stores the device in DlnaManager, sends SetAVTransportURI and, on success, Play.
 * Each successful play, pause or stop updates the state text and asks for the position, and
 * showPosition polls again every second while playing. The seek bar works in milliseconds, with
 * its max taken from the "duration" extra.
 */
package so.nice.pro.Widget.Dlna.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.PositionInfo;

import so.nice.pro.R;
import so.nice.pro.Widget.Dlna.service.manager.DlnaManager;
import so.nice.pro.Widget.dlna.control.DeviceHandler;
import so.nice.pro.Widget.dlna.device.DeviceItem;
import so.nice.pro.Widget.dlna.device.DeviceList;
import so.nice.pro.Widget.dlna.device.DeviceProvider;
import so.nice.pro.Widget.dlna.util.CollectionUtils;
import so.nice.pro.Widget.dlna.util.DlnaHelper;
import so.nice.pro.Widget.dlna.util.TimeUtils;

/**
 * Cast screen: lists the renderers in DeviceList; choosing one casts the "url" extra to it, then
 * play/pause, stop and a seek bar over the "duration" extra (ms) control it. Cling answers on its
 * own threads, so answers reach the views through runOnUiThread.
 */
public class UpnPActivity extends Activity implements DeviceHandler, SeekBar.OnSeekBarChangeListener {

    /**
     * Service id looked up on the selected device for every transport action.
     */
    public static final ServiceId AV_TRANSPORT = new ServiceId("upnp-org", "AVTransport");

    /**
     * Main-thread handler for the one-second position poll. positionTask is a single Runnable, so
     * removeCallbacks can cancel a pending poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTask = this::updatePosition;
    /**
     * Kept parallel to the adapter's rows: row i of the list maps to devices.get(i).
     */
    private final ArrayList<DeviceItem> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View controlPanel;
    private TextView stateText, timeText;
    private Button playButton;
    private SeekBar seekBar;
    private String url;
    /**
     * playing mirrors the last successful play, pause or stop. tracking is true while the user
     * drags the seek bar.
     */
    private boolean playing, tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upnp);
        url = getIntent().getStringExtra("url");
        controlPanel = findViewById(R.id.upnp_control);
        stateText = findViewById(R.id.upnp_state);
        timeText = findViewById(R.id.upnp_time);
        playButton = findViewById(R.id.upnp_play);
        seekBar = findViewById(R.id.upnp_seek);
        // Without the extra, the max is 0 and the seek bar has no range.
        seekBar.setMax(getIntent().getIntExtra("duration", 0));
        seekBar.setOnSeekBarChangeListener(this);
        ListView deviceList = findViewById(R.id.device_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> cast(devices.get(position)));
        // Registered before discovery starts; refreshDevices then shows devices that DeviceList
        // already holds.
        DlnaManager.getManager().getDeviceListener().setListener(this);
        DlnaManager.getManager().start();
        refreshDevices();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this screen and drops any queued poll, so later device events and the timed
        // poll no longer reach it.
        DlnaManager.getManager().getDeviceListener().setListener(null);
        handler.removeCallbacks(positionTask);
        super.onDestroy();
    }

    @Override
    public void onAdded(DeviceProvider device) {
        // Called on Cling's threads, so the list is rebuilt on the UI thread.
        runOnUiThread(this::refreshDevices);
    }

    @Override
    public void onRemoved(DeviceProvider device) {
        runOnUiThread(this::refreshDevices);
    }

    private void refreshDevices() {
        // Both lists are cleared and refilled together, which keeps rows and devices aligned.
        devices.clear();
        adapter.clear();
        Collection<DeviceItem> items = DeviceList.getInstance().getItems();
        if (!CollectionUtils.isEmpty(items)) {
            devices.addAll(items);
        }
        for (DeviceItem item : devices) {
            adapter.add(item.get().getDisplayString());
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upnp_play:
                if (playing) {
                    pause();
                } else {
                    play();
                }
                break;
            case R.id.upnp_stop:
                stop();
                break;
        }
    }

    /**
     * Looked up afresh for each action from the device last stored in DlnaManager.
     */
    private Service avTransport() {
        return DlnaHelper.findDeviceService(AV_TRANSPORT);
    }

    private void execute(ActionCallback callback) {
        DlnaHelper.getControlPoint().execute(callback);
    }

    private void cast(DeviceItem device) {
        DlnaManager.getManager().setDeviceProvider(device);
        controlPanel.setVisibility(View.VISIBLE);
        // The renderer must accept the URL before Play is sent, so play runs from the success
        // callback.
        execute(new SetAVTransportURI(avTransport(), url) {
            @Override
            public void success(ActionInvocation invocation) {
                play();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showFailure(defaultMsg);
            }
        });
    }

    private void play() {
        execute(new Play(avTransport()) {
            @Override
            public void success(ActionInvocation invocation) {
                showState(R.string.upnp_playing, true);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showFailure(defaultMsg);
            }
        });
    }

    private void pause() {
        execute(new Pause(avTransport()) {
            @Override
            public void success(ActionInvocation invocation) {
                showState(R.string.upnp_paused, false);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showFailure(defaultMsg);
            }
        });
    }

    private void stop() {
        execute(new Stop(avTransport()) {
            @Override
            public void success(ActionInvocation invocation) {
                showState(R.string.upnp_stopped, false);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showFailure(defaultMsg);
            }
        });
    }

    private void updatePosition() {
        // Drops any queued poll first, so a read triggered by an action or a seek does not start a
        // second chain alongside the timed one.
        handler.removeCallbacks(positionTask);
        execute(new GetPositionInfo(avTransport()) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                // TimeUtils.parseDuration converts the renderer's relative time string into the
                // millisecond value the seek bar uses.
                runOnUiThread(() -> showPosition(TimeUtils.parseDuration(positionInfo.getRelTime())));
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showFailure(defaultMsg);
            }
        });
    }

    private void showState(int state, boolean nowPlaying) {
        runOnUiThread(() -> {
            // playing is written on the UI thread, where showPosition also reads it to decide
            // whether to poll again.
            playing = nowPlaying;
            stateText.setText(state);
            playButton.setText(playing ? R.string.upnp_pause : R.string.upnp_play);
        });
        // Each state change reads the position once. After a pause or stop, playing is false, so
        // that single read ends the poll chain.
        updatePosition();
    }

    /**
     * Shows the renderer's position (ms) and, while it plays, reads it again a second later.
     */
    private void showPosition(int position) {
        // While a drag is in progress the thumb stays where the user put it; only the label
        // updates.
        if (!tracking) {
            seekBar.setProgress(position);
        }
        timeText.setText(TimeUtils.formatDuration(position) + " / " + TimeUtils.formatDuration(seekBar.getMax()));
        if (playing) {
            // Schedules the next poll in 1 s. updatePosition cancels any queued one first, so at
            // most one poll is pending.
            handler.postDelayed(positionTask, 1000);
        }
    }

    private void showFailure(String message) {
        // A failure of any action replaces the state text with the renderer's message; playing
        // keeps its last value.
        runOnUiThread(() -> stateText.setText(message));
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        tracking = false;
        // Sends the dragged position in ms, formatted by TimeUtils as a time string, as the seek
        // target.
        execute(new Seek(avTransport(), TimeUtils.formatDuration(bar.getProgress())) {
            @Override
            public void success(ActionInvocation invocation) {
                // A successful seek reads the new position at once rather than waiting for the
                // next poll.
                updatePosition();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showFailure(defaultMsg);
            }
        });
    }
}

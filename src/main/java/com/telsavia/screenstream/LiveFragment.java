/*
 * Shows the live-stream screen inside HomeActivity and forwards its button presses. The activity
 * is captured in onAttach. onCreate then registers the fragment with it under the position taken
 * from its arguments. The view built in onCreateView reads the activity's service to label the
 * stream and set the camera icon, so both later steps depend on onAttach having run first.
 */
package com.telsavia.screenstream;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class LiveFragment extends Fragment implements View.OnClickListener
{
    TextView streamTimeText;
    HomeActivity activity;
    String statusText;
    int position;
    ImageButton cameraToggle;

    public static LiveFragment newInstance(int position, boolean isStreaming)
    {
        LiveFragment fragment = new LiveFragment();
        // Kept in the arguments bundle, so a fragment the system recreates keeps it.
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any activity other than
        // HomeActivity; every later call goes through this field.
        this.activity = (HomeActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        statusText = null;
        // Reads the value stored by newInstance; getArguments() is null for a fragment created any
        // other way, and this line would then throw.
        position = getArguments().getInt("position");
        activity.setSection(this, position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_core_live, container, false);

        streamTimeText = (TextView) rootView.findViewById(R.id.stream_time_text);
        rootView.findViewById(R.id.open_app_launcher).setOnClickListener(this);
        rootView.findViewById(R.id.b_rotate_screen).setOnClickListener(this);
        rootView.findViewById(R.id.b_open_controls).setOnClickListener(this);

        cameraToggle = (ImageButton) rootView.findViewById(R.id.id_button_camera_toggle);
        cameraToggle.setOnClickListener(this);

        StringBuilder status = new StringBuilder();
        // The mode label and camera icon are set only while the service is previewing; otherwise
        // the icon keeps its layout default and the label stays empty.
        if (activity.service.isPreviewing())
        {
            updateCameraIcon(activity.service.hasVideoSource());
            if (activity.service.isDefaultMode())
                status.append(activity.getString(R.string.screen_stream));
            else
                status.append(activity.getString(R.string.camera_stream));
        }
        // statusText is cleared in onCreate, so text is added here only if the field is assigned
        // before this call; a newline separates it from the mode label when both are present.
        if (statusText != null && statusText.length() > 0)
        {
            if (status.length() > 0)
            {
                status.append("\n");
            }
            status.append(statusText);
        }
            ((TextView) rootView.findViewById(R.id.stream_host_text)).setText(status.toString());
        return rootView;
    }

    public void updateCameraIcon(boolean isCameraPaused)
    {
        // A true argument shows the no-camera drawable and false the regular camera drawable;
        // cameraToggle is assigned in onCreateView, so a call before the view exists throws
        // NullPointerException.
        cameraToggle.setImageResource(isCameraPaused ? R.drawable.ic_no_camera : R.drawable.ace_ic_camera);
    }

    @Override
    public void onClick(View view)
    {
        // Each of the four buttons wired in onCreateView lands in one case; any other view id is
        // ignored.
        switch (view.getId())
        {
            case R.id.open_app_launcher:
                activity.startActivity(new Intent(activity, AppLauncherActivity.class));
                break;
            case R.id.b_rotate_screen:
                activity.handleEvent(33);
                break;
            case R.id.b_open_controls:
                activity.service.sendServiceMessage(24);
                break;
            case R.id.id_button_camera_toggle:
                activity.service.toggleCamera();
                break;
        }
    }
}

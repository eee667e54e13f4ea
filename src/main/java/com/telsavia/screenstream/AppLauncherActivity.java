package com.telsavia.screenstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Lists the launchable apps and starts the tapped one (opened from LiveFragment).
public class AppLauncherActivity extends Activity {

    // Launchable apps, their labels added to labels in the same order.
    static List<ResolveInfo> loadAppList(Context context, ArrayList<String> labels) {
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(main, 0));
        for (ResolveInfo ri : apps)
            labels.add(ri.loadLabel(pm).toString());
        return apps;
    }

    // One row per app: icon and label; an entry without an activity (TwitchStatusUpdater's first
    // row) shows "IRL".
    static class AppListAdapter extends BaseAdapter {
        final Context context;
        final List<ResolveInfo> apps;

        AppListAdapter(Context context, List<ResolveInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            ResolveInfo ri = apps.get(position);
            PackageManager pm = context.getPackageManager();
            if (ri.activityInfo == null) {
                row.setText("IRL");
                row.setCompoundDrawables(null, null, null, null);
            } else {
                row.setText(ri.loadLabel(pm));
                android.graphics.drawable.Drawable icon = ri.loadIcon(pm);
                icon.setBounds(0, 0, 6 * pad, 6 * pad);
                row.setCompoundDrawables(icon, null, null, null);
            }
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<ResolveInfo> apps = loadAppList(this, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(new AppListAdapter(this, apps));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo ri = apps.get(position);
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
                finish();
            }
        });
        setContentView(list);
    }
}

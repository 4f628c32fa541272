/*
 * Feeds a ListView from the caller's Vector of HostIpPort, which is kept rather than copied, so
 * later changes to it show once the list is refreshed.
 */
package com.welrorel.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorel.transport.HostIpPort;

import java.util.Vector;

/**
 * Lists servers, a row each with the server's name and IP address.
 */
public class HostListAdapter extends BaseAdapter {
    private Vector<HostIpPort> mHosts;
    private Context mContext;

    public HostListAdapter(Vector<HostIpPort> hosts, Context context) {
        mHosts = hosts;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mHosts.size();
    }

    @Override
    public Object getItem(int position) {
        return mHosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not follow an entry when the Vector changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row the list passes back is reused; the two-line platform layout is inflated only when
        // none is given.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HostIpPort hostIpPort = mHosts.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(hostIpPort.getHostname());
        ((TextView) view.findViewById(android.R.id.text2)).setText(hostIpPort.getIp());
        return view;
    }
}

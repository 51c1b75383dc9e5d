/*
 * An ArrayAdapter that draws each NetworkEntry of its list as a row inflated from layoutId and
 * fills three text views with the entry's name, ip and device. Rows handed back by the list for
 * reuse are refilled rather than inflated again.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Fills the rows of the players found on the network: name, address and device.
 */
class NetworkAdapter extends ArrayAdapter<NetworkEntry> {

	/**
	 * The same list passed to the superclass, so the positions the superclass counts index
	 * straight into it.
	 */
	private List<NetworkEntry> items;
	private int layoutId;
	Context context;

	public NetworkAdapter(Context context, int layoutId, List<NetworkEntry> items) {
		super(context, layoutId, items);
		this.items = items;
		this.layoutId = layoutId;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row already holds the layout's views, so only its texts are replaced; a new
		// row is inflated only when none is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the root layout parameters from the XML are not
			// resolved against the list.
			v = vi.inflate(layoutId, null);
		}
		NetworkEntry entry = items.get(position);
		// A null entry leaves the row unchanged, showing whatever texts a recycled view last held.
		if (entry != null) {
			((TextView) v.findViewById(R.id.row_player_name)).setText(entry.name);
			((TextView) v.findViewById(R.id.row_player_ip)).setText(entry.ip);
			((TextView) v.findViewById(R.id.row_player_device)).setText(entry.device);
		}

		return v;
	}
}

/*
 * Binds a list of Server entries to two-line rows. Each row shows an uppercased name, the server
 * id, a signal icon picked from the speed value, a flag loaded with Glide, and a check mark when
 * its index equals selectedId. Taps go to one static ServerListener that every adapter instance
 * shares. A country row saves its index under current_server in app_pref and sends a JSON payload
 * with img and text, a telegram row sends its raw address, and the index -1 row sends a fixed
 * Auto/SMART payload. The progress bar passed in is hidden once rows are attached.
 */
package net.belbefen.free.ui.vpn.servers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.plus.vpn.free.R;

import java.util.List;
import java.util.Locale;

import net.belbefen.free.util.JsonConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

	private final List<Server> servers;
	private final Context context;
	private final int selectedId;
	private final ProgressBar progressBar;
	/**
	 * Static, so it outlives any one adapter and is shared by all of them; every click handler
	 * calls it directly, so it has to be set while rows can be tapped.
	 */
	private static ServerListener listener;
	/**
	 * Prefix for flag image URLs, read from the JsonConfig key flags in onCreateViewHolder, which
	 * runs before any bind that uses it.
	 */
	private String flagBaseUrl;

	/**
	 * Keeps the caller's list by reference, so getItemCount and binding always read its current
	 * contents.
	 */
	public ServerAdapter(Context ctx, List<Server> servers, int selectedId, ProgressBar bar) {
		this.servers = servers;
		context = ctx;
		this.selectedId = selectedId;
		progressBar = bar;
	}

	public static void clearListener() {
		listener = null;
	}

	public static void setListener(ServerListener serverListener) {
		listener = serverListener;
	}

	@NonNull
	@Override
	public final ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		// Re-read on every holder creation; since each position is its own view type, this runs
		// before the first bind of each position.
		flagBaseUrl = JsonConfig.getAppString("flags");
		View view = LayoutInflater.from(context).inflate(R.layout.two_line_item, parent, false);
		return new ServerViewHolder(view);
	}

	@Override
	public final void onViewRecycled(@NonNull ServerViewHolder holder) {
		// Detaches the checked-change listener so a recycled checkbox can't fire a listener left
		// from its earlier row.
		holder.checkBox.setOnCheckedChangeListener(null);
		super.onViewRecycled(holder);
	}

	@Override
	public final void onBindViewHolder(@NonNull final ServerViewHolder holder, final int position) {
		Server server = servers.get(position);

		View.OnClickListener clickListener = null;
		ImageView iconView = holder.iconView;
		holder.nameText.setText(server.name.toUpperCase());
		holder.secondaryText.setText(server.serverId.equals("AUTO") ? "AUTO" : server.serverId.toUpperCase());
		holder.secondaryText.setEnabled(false);

		try {
			int signal;
			// Maps speed 0 to 4 onto s0 to s4; any other value, negative or above 4, falls through
			// to s5, so speed 7 shows s5.
			switch (server.speed) {
				case 0:
					signal = R.drawable.s0;
					break;
				case 1:
					signal = R.drawable.s1;
					break;
				case 2:
					signal = R.drawable.s2;
					break;
				case 3:
					signal = R.drawable.s3;
					break;
				case 4:
					signal = R.drawable.s4;
					break;
				default:
					signal = R.drawable.s5;
			}
			Glide.with(context).load(signal).into(holder.signalView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Index -1 marks the automatic entry, which gets a location icon and the SMART payload
		// instead of a flag.
		if (server.index != -1) {
			String countryCode = "";
			// Looks for the ISO code whose English country name equals the server's country,
			// ignoring case. For example, Germany gives de, so the URL becomes flagBaseUrl +
			// de.png; with no match the code stays empty and the URL ends in just .png.
			for (String iso : Locale.getISOCountries()) {
				if (server.country.equalsIgnoreCase(new Locale("en", iso).getDisplayCountry())) {
					countryCode = iso.toLowerCase();
					break;
				}
			}
			// Spinning placeholder shown in the icon view while the flag downloads.
			CircularProgressDrawable drawable = new CircularProgressDrawable(context);
			drawable.setStrokeWidth(5F);
			drawable.invalidateSelf();

			drawable.setCenterRadius(30F);
			drawable.invalidateSelf();

			drawable.start();
			Glide.with(context).load(flagBaseUrl + countryCode + ".png").placeholder(drawable).into(iconView);

			final String finalCountryCode = countryCode;
			clickListener = view -> {
				// A country of telegram skips saving the selection and hands the listener the
				// plain address instead of JSON.
				if (server.country.equalsIgnoreCase("telegram")) {
					listener.onEvent(server.address);
				} else {
					// The chosen index is written with apply, which is asynchronous, before the
					// listener is told about the choice.
					SharedPreferences.Editor editor = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit();
					editor.putInt("current_server", server.index);
					editor.apply();
					JSONObject data = new JSONObject();
					try {
						data.put("img", flagBaseUrl + finalCountryCode + ".png");
						data.put("text", server.name);
						listener.onEvent(data.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		} else {
			Glide.with(context).load(R.drawable.ic_location).into(iconView);
			clickListener = view -> {
				JSONObject data = new JSONObject();
				try {
					data.put("img", "Auto");
					data.put("text", "SMART");
					listener.onEvent(data.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}
		holder.itemLayout.setOnClickListener(clickListener);

		// Only the selected row is changed here; its box is checked and disabled, so it shows the
		// choice without being toggled.
		if (server.index == selectedId) {
			holder.checkBox.setChecked(true);
			holder.checkBox.setEnabled(false);
			holder.checkBox.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final void onViewAttachedToWindow(@NonNull ServerViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// Sets the loading bar to GONE whenever any row is attached; after the first time this has
		// no visible effect.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final int getItemCount() {
		return servers.size();
	}

	@Override
	public final int getItemViewType(int position) {
		// Returning the position makes every row its own view type, so a holder is only ever
		// reused for the same position.
		return position;
	}

	public final class ServerViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public TextView secondaryText;
		public ImageView iconView;
		public ImageView signalView;
		public MaterialCheckBox checkBox;
		public RelativeLayout itemLayout;

		/**
		 * Looks up the row's views once, by id, from the two_line_item layout.
		 */
		public ServerViewHolder(View tempView) {
			super(tempView);
			nameText = tempView.findViewById(R.id.mtrl_list_item_text);
			secondaryText = tempView.findViewById(R.id.mtrl_list_item_secondary_text);
			iconView = tempView.findViewById(R.id.mtrl_list_item_icon);
			signalView = tempView.findViewById(R.id.signal);
			checkBox = tempView.findViewById(R.id.checkBox);
			itemLayout = tempView.findViewById(R.id.list_item);
		}
	}
}

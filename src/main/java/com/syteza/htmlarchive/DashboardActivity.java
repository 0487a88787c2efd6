/*
 * Lists the app's screens from two parallel string arrays and opens the one tapped. The class
 * names in dashboard_classes and the titles in dashboard_titles are read in onCreate and matched
 * by index. A fresh adapter is attached in onStart. Each row's click passes its adapter position
 * to openEntry, which finds the class by name.
 */
package com.syteza.htmlarchive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** The app's start: lists the screens and starts the chosen one. */
public class DashboardActivity extends AppCompatActivity {

	private String[] classNames;
	private String[] titles;
	private DetachingRecyclerView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		classNames = getResources().getStringArray(R.array.dashboard_classes);
		titles = getResources().getStringArray(R.array.dashboard_titles);
		list = findViewById(R.id.dashboard_list);
		list.setLayoutManager(new LinearLayoutManager(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// DetachingRecyclerView drops its adapter when detached: set it again each time.
		list.setAdapter(new EntryAdapter());
	}

	/** Opens entry i: the Market entry runs its store intent, the others are started. */
	void openEntry(int position) {
		Class<?> cls;
		try {
			// A name in dashboard_classes that does not resolve is rethrown unchecked instead of
			// being skipped.
			cls = Class.forName(classNames[position]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The Market entry is matched by class identity and is not started as an activity; a new
		// instance runs its intent with this activity as the context.
		if (cls == Market62538.class) {
			new Market62538().runIntent(this);
		} else {
			startActivity(new Intent(this, cls));
		}
	}

	private class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
		@Override
		public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false));
		}

		@Override
		public void onBindViewHolder(EntryHolder holder, int position) {
			String name = classNames[position];
			holder.title.setText(titles[position]);
			// Example: a name ending in Market62538 gets the market tile even if it also contains
			// .Audio, because that test comes first. A name such as com.syteza.htmlarchive.AudioX
			// gets the audio tile, and any other name gets the page tile.
			int tile = name.endsWith("Market62538") ? R.drawable.tile_market
					: name.contains(".Audio") ? R.drawable.tile_audio : R.drawable.tile_page;
			Glide.with(DashboardActivity.this).load(tile).into(holder.tile);
		}

		@Override
		public int getItemCount() {
			// The row count comes from classNames alone, so titles must have at least as many
			// entries or binding throws.
			return classNames.length;
		}
	}

	private class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final ImageView tile;
		final TextView title;

		EntryHolder(View view) {
			super(view);
			tile = view.findViewById(R.id.dashboard_tile);
			title = view.findViewById(R.id.dashboard_title);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// A holder that is being removed or laid out reports NO_POSITION, and a tap on it is
			// ignored.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				openEntry(position);
			}
		}
	}
}

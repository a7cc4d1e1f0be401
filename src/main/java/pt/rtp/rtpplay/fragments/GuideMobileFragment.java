/*
 * Shows one channel's TV or radio schedule for a single day, with buttons that step back and forth
 * between days. When the activity is created, the fragment sets the current day and its navigation
 * window, wires up the views, draws the header and starts a background fetch. The fetch keeps
 * guides in a shared map keyed by guide type and day, and fetches again when an entry is missing
 * or outdated. The result is stored in the guide field, and the list is rebuilt from the
 * programmes of the channel whose name matches this fragment's channel. Tapping an item hands it
 * to the activity for details.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.adapters.GuideListAdapter;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GuideMobileFragment extends Fragment {
	final String TAG = "GuideFragment";
	RTPPlay act;
	Context ctx;

	private int guideType;
	private Channel channel;
	private Guide guide;

	private LinearLayout layout;
	private LinearLayout main, details_main;
	private ProgressBar loading;
	private TextView info_title;
	private ImageButton prevDayBtn, nextDayBtn;
	ListView guidelist;
	private TextView channeltext, daytext;

	private Date selectedDate;
	/**
	 * Both limits are fixed again from the first day shown, in onActivityCreated, not when a day
	 * is picked. Navigation is allowed from 7 days back to 4 days ahead of it.
	 */
	private Date downLimit = Utils.addDays(new Date(), -7), 
					upLimit = Utils.addDays(new Date(), 4);

	public GuideMobileFragment(Channel channel) {
		this.channel = channel;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D.log(TAG, "onAttach");
		act = (RTPPlay) getActivity();
		// Kept for buildUi, which uses it to set the title typeface.
		ctx = act.getBaseContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D.log(TAG, "onCreate");
		// Requires the fragment to have been given an arguments bundle; with no arguments,
		// getArguments returns null and this line fails.
		guideType = getArguments().getInt("GUIDE");
		D.log(TAG, "GUIDE TYPE: " + guideType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG, "onCreateView");
		this.layout = (LinearLayout) inflater.inflate(
				R.layout.details_guide_layout, container, false);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG, "onActivityCreated");
		
		selectedDate = Calendar
				.getInstance(new Locale("pt", "PT")).getTime();
		downLimit = Utils.addDays(selectedDate, -7);
		upLimit = Utils.addDays(selectedDate, 4);
	
		// Order matters: buildUi finds the views that renderHeader writes to and that GetGuide's
		// onPreExecute shows and hides.
		buildUi();
		renderHeader();
		new GetGuide().execute();
	}

	void buildUi() {
		details_main = (LinearLayout) layout.findViewById(R.id.details_main);
		loading = (ProgressBar) layout.findViewById(R.id.loading);

		info_title = (TextView) layout.findViewById(R.id.guide_details_title);
		// Only the radio constant gives "Rádio"; any other guide type is labelled TV.
		info_title.setText("Programação " + ((guideType == Utils.GUIDE_RADIO) ? "Rádio" : "TV"));
		Utils.setTypeface(info_title, ctx, R.string.lato_regular);

		prevDayBtn = (ImageButton) layout.findViewById(R.id.prev_day_btn);
		prevDayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate(-1);
			}
		});
		
		nextDayBtn = (ImageButton) layout.findViewById(R.id.next_day_btn);
		nextDayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate(1);
			}
		});

		channeltext = (TextView) layout.findViewById(R.id.channel_text);
		daytext = (TextView) layout.findViewById(R.id.day_text);

		guidelist = (ListView) layout.findViewById(R.id.guidelist);	
	}

	void loadContent() {
		D.log(TAG, "GUIDE: " + guide);
		renderList();
	}

	void renderHeader() {
		channeltext.setText(channel.getName());
		String today = Utils.dateToString(new Date()), 
			selectedDateString = Utils.dateToString(selectedDate);
		// Compares formatted strings, so the label reads "HOJE" whenever the selected day formats
		// the same as the current day, and shows the formatted date otherwise.
		daytext.setText(today.equals(selectedDateString) ? "HOJE" : selectedDateString);
	}

	void renderList() {
		// Runs on every render, including when the fetch failed and the list ends up empty.
		Utils.tracker.trackGuideView(guideType, channel.getName(), selectedDate);

		D.log(TAG, "NAME: " + channel.getName());
		// guide is null when the fetch threw; ch is then null too and the empty branch below runs.
		final Guide.Channel ch = guide != null ? guide.getChannelByName(channel.getName()) : null;
		D.log(TAG, "GUIDE: " + guide);
		D.log(TAG, "CH: " + ch);

		// An empty adapter still replaces the previous day's list, so an earlier day's programmes
		// are not left on screen.
		if (ch == null || ch.getPrograms().isEmpty())
			guidelist.setAdapter(new GuideListAdapter(act,
					R.layout.guide_list_item, new ArrayList<Guide.Prog>()));
		else {
			guidelist.setAdapter(new GuideListAdapter(act,
					R.layout.guide_list_item, ch.getPrograms()));
			guidelist
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// position indexes the same list that was given to the adapter, so the
							// tapped row and the program passed on agree.
							showDetails(ch, ch.getPrograms().get(position));
						}
					});
		}
	}
	
	/**
	 * dif is -1 or +1 from the day buttons.
	 */
	void setDate(int dif) {
		Date d = Utils.addDays(selectedDate, dif);
		// Both checks are strict, so a day equal to a limit is accepted. A step past a limit is
		// ignored silently: the header does not change and nothing is reloaded.
		if(d.before(downLimit) || d.after(upLimit))
			return;
		
		selectedDate = d;
		renderHeader();
		new GetGuide().execute();
	}

	void showDetails(Guide.Channel ch, Guide.Prog program) {
		Utils.tracker.trackGuideDetailsView(guideType, ch.getChannelTitle(), program.getTitle(), selectedDate);
		act.showGuideDetails(ch, program, guideType);
	}

	private class GetGuide extends AsyncTask<Void, Void, Guide> {
		@Override
		protected void onPreExecute() {
			toogleLoading(true);
		}

		@Override
		protected Guide doInBackground(Void... params) {
			try {
				// Read once, so the cache key and the fetched day agree when the day changes
				// meanwhile.
				Date date = selectedDate;
				String selString = Utils.dateToString(date);
				
				// The map is created lazily on the first fetch and lives in Utils, so cached days
				// outlive this fragment. A key looks like guideType, "-", then the formatted day.
				if (Utils.mapGuide == null) {
					Utils.mapGuide = new HashMap<String, Guide>();
					Utils.mapGuide.put(guideType + "-" + selString, new Guide(
							Utils.connector.getGuide(guideType, date), date,
							guideType));
				}
				else if (!Utils.mapGuide.containsKey(guideType + "-" + selString)
						|| Utils.mapGuide.get(guideType + "-" + selString).isOutdated())
						Utils.mapGuide.put(guideType + "-" + selString, new Guide(
								Utils.connector.getGuide(guideType, date), date,
								guideType));
				
				// Both branches above leave an entry under this key, so the lookup returns the
				// cached or freshly fetched guide.
				return Utils.mapGuide.get(guideType + "-" + selString);
			} catch (Exception e) {
				// Any failure in the fetch or in building the Guide is logged, and null reaches
				// onPostExecute, which then shows an empty list.
				D.log(TAG, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Guide result) {
			// AsyncTask runs this on the main thread, so the views can be updated here.
			guide = result;
			loadContent();
			toogleLoading(false);
		}
	}

	/**
	 * true shows the progress bar and hides the list; false does the reverse.
	 */
	void toogleLoading(boolean b) {
		if (b) {
			loading.setVisibility(View.VISIBLE);
			guidelist.setVisibility(View.GONE);
		} else {
			loading.setVisibility(View.GONE);
			guidelist.setVisibility(View.VISIBLE);
		}
	}

}

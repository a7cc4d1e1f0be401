/*
 * Shows a TV or radio programme grid for one chosen day. A fixed column of channel logos sits
 * beside horizontally scrolling rows of programme cells, under a header of half-hour slots.
 * onActivityCreated looks up the views, draws a seven-day selector and starts a background load;
 * the load fills the guide field, and renderGrid then lays out cells whose widths come from
 * programme durations. Picking a day updates selectedDate and the selector, clears the grid and
 * starts another load, while the page buttons scroll the rows in screen-sized steps.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GuideFragment extends Fragment {

    final String TAG = "GuideFragment";

    /**
     * Both are set in onAttach; ctx is the activity's base context, used for typefaces, dp
     * conversion, the image loader config and text styles.
     */
    Context ctx;
    RTPPlay act;

    /**
     * 2 -> Radio
     * anything else -> TV
     */
    private int guideType;

    // General fragment layout
    private LinearLayout layout, details_main;
    /**
     * Hidden while a load runs and shown again afterwards, in turn with the progress bar, by
     * toogleLoading.
     */
    private ScrollView scrollView;

    // Horizontal scroll properties
    private HorizontalScrollView scrollable;


    private TextView info_title;

    private ProgressBar loading;

    // Days selection
    private Date selectedDate;
    /**
     * Its width is used as the visible page width in scrollPage and currentPage.
     */
    private LinearLayout daysSection;
    private ImageButton prevDayBtn, nextDayBtn;
    /**
     * Seven date labels, one for each entry of days, in the same order.
     */
    private TextView dayOneText, dayTwoText, dayThreeText, dayFourText, dayFiveText, daySixText, daySevenText;
    private TextView[] daysTextViews ;
    /**
     * downLimit and upLimit are exclusive bounds on day offsets from today, so the window can span
     * -7 up to 3. selectedDayIndex holds the chosen day's offset, not a position in days; 0 means
     * today.
     */
    private int downLimit = -8, upLimit = 4, selectedDayIndex=0;
    /**
     * Window of seven day offsets from today shown in the selector; daysNavigation shifts it by
     * one and keeps its size at seven.
     */
    private ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(-3, -2, -1, 0, 1, 2, 3));

    /**
     * staticColumn and rowsContainer each gain one child per drawn channel, so their child counts
     * move together; resetGrid relies on this when it clears both by one count.
     */
    private LinearLayout staticColumn;
    private LinearLayout hours_header;
    private LinearLayout rowsContainer;
    private ImageButton prevPageBtn, nextPageBtn;

    /**
     * Written by GetGuide in the background and read by renderGrid; it is null after a failed
     * load, which makes renderGrid draw nothing.
     */
    private Guide guide;

    private ImageLoader imageLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        D.log(TAG, "onAttach");

        // The host must be an RTPPlay activity, or this cast throws ClassCastException.
        act = (RTPPlay) getActivity();
        ctx = act.getBaseContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        D.log(TAG, "onCreate");
        // getArguments must be non-null; a missing "GUIDE" key yields 0, which is drawn as TV.
        // guideType is also part of the cache key in GetGuide.
        guideType = getArguments().getInt("GUIDE");
        D.log(TAG, "GUIDE TYPE: " + guideType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        D.log(TAG, "onCreateView");
        // Setup layout
        layout = (LinearLayout) inflater.inflate(R.layout.details_guide_layout, container, false);
        // Return guide layout
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        D.log(TAG, "onActivityCreated");
        // Construct date objects
        selectedDate = Calendar.getInstance(new Locale("pt", "PT")).getTime();
        // The loader is configured before the grid is drawn, since renderGrid uses imageLoader for
        // the channel logos.
        ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
        imageLoader = ImageLoader.getInstance();
        // buildUi must come first: renderDaySelector needs daysTextViews, and GetGuide's
        // onPreExecute needs loading and scrollView.
        buildUi();
        renderDaySelector();
        new GetGuide().execute();
    }

    /**
     * Looks up views in the inflated layout and wires the day arrows; resetGrid calls it again,
     * which rebinds the same views and listeners.
     */
    void buildUi(){
        // Get layout reference
        details_main = (LinearLayout) layout.findViewById(R.id.details_main);
        scrollView = (ScrollView) layout.findViewById(R.id.verticalScroll);
        loading = (ProgressBar) layout.findViewById(R.id.loading);
        info_title = (TextView) layout.findViewById(R.id.guide_details_title);
        info_title.setText("Programação " + (guideType == Utils.GUIDE_RADIO ? "Rádio" : "TV"));
        Utils.setTypeface(info_title, ctx, R.string.lato_regular);

        daysSection = (LinearLayout) layout.findViewById(R.id.days_section);
        prevDayBtn = (ImageButton) layout.findViewById(R.id.prev_day_btn);
        prevDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows only slide the visible window of dates; they neither change the
                // selected day nor reload the guide.
                daysNavigation(-1);
            }
        });

        nextDayBtn = (ImageButton) layout.findViewById(R.id.next_day_btn);
        nextDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                daysNavigation(1);
            }
        });

        dayOneText = (TextView) layout.findViewById(R.id.day_one_date_text);
        dayTwoText = (TextView) layout.findViewById(R.id.day_two_date_text);
        dayThreeText = (TextView) layout.findViewById(R.id.day_three_date_text);
        dayFourText = (TextView) layout.findViewById(R.id.day_four_date_text);
        dayFiveText = (TextView) layout.findViewById(R.id.day_five_date_text);
        daySixText = (TextView) layout.findViewById(R.id.day_six_date_text);
        daySevenText = (TextView) layout.findViewById(R.id.day_seven_date_text);
        // Array order ties each label to the same position in days, which setDaySelector relies on
        // when it indexes both.
        daysTextViews = new TextView[]{dayOneText, dayTwoText, dayThreeText, dayFourText, dayFiveText, daySixText, daySevenText};

        scrollable = (HorizontalScrollView) layout.findViewById(R.id.scrollable);

        // Looked up here too, so a day can be picked after a first load that drew nothing.
        staticColumn = (LinearLayout) layout.findViewById(R.id.static_column);
        hours_header = (LinearLayout) layout.findViewById(R.id.hours_header);
        rowsContainer = (LinearLayout) layout.findViewById(R.id.rows_container);
    }

    /**
     * Runs on the main thread from GetGuide.onPostExecute.
     */
    void loadContent(){
        renderGrid();
    }

    /**
     * Slides the window by one day: -1 prepends the day before the first and drops the last, and
     * any other value appends the day after the last and drops the first. A move that reaches
     * downLimit or upLimit is ignored, but the selector is still redrawn. Example: from -3..3
     * going back gives -4..2; four presses reach -7..-1, and a fifth computes -8, which is not
     * above -8, so nothing moves.
     */
    void daysNavigation(int dif){
        if(dif == -1){
            int newIndex = days.get(0) - 1;
            if(newIndex > downLimit) {
                days.add(0, newIndex);
                days.remove(days.size() - 1);
            }
        }else{
            int newIndex = days.get(days.size()-1) + 1;
            // With the initial window ending at 3, going forward computes 4, which is not below
            // upLimit, so the window only moves forward after it has first gone back.
            if(newIndex < upLimit) {
                days.add(newIndex);
                days.remove(0);
            }
        }
        renderDaySelector();
    }

    /**
     * Keeps the first child of staticColumn and rowsContainer and removes the rest from both,
     * using the static column's count for both. The hours header is cleared fully, since every one
     * of its cells is generated.
     */
    void resetGrid(){
        int childs = staticColumn.getChildCount();
        D.log(TAG, "CHILDS: " + childs);
        staticColumn.removeViews(1, childs-1);
        rowsContainer.removeViews(1, childs-1);
        hours_header.removeAllViews();

        // Rebinds views and listeners before the new load is started.
        buildUi();

        new GetGuide().execute();
    }

    /**
     * Draws guide between its lower and higher bounds: first the header cells, then for each
     * channel a logo cell and a row of programme cells, with spacers that align the row to the
     * header's time scale.
     */
    void renderGrid() {
        if (guide ==null) return;

        Utils.tracker.trackGuideView(guideType, null, selectedDate);

        LayoutInflater inf = act.getLayoutInflater();

        // The page buttons are bound here, so paging only responds once a guide has loaded.
        prevPageBtn = (ImageButton) layout.findViewById(R.id.prev_page_btn);
        prevPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.tracker.trackEvent("Guia","Button Hour backward");
                scrollPage(0);
            }
        });
        nextPageBtn = (ImageButton) layout.findViewById(R.id.next_page_btn);
        nextPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.tracker.trackEvent("Guia","Button Hour forward");
                scrollPage(1);
            }
        });

        staticColumn = (LinearLayout) layout.findViewById(R.id.static_column);
        hours_header = (LinearLayout) layout.findViewById(R.id.hours_header);

        rowsContainer = (LinearLayout) layout.findViewById(R.id.rows_container);

        // now highlights the current half-hour cell and any programme airing now.
        Date now = Calendar.getInstance().getTime();
        Date initTime, endTime;
        initTime = guide.getLower();
        endTime = guide.getHigher();
        Date tmpTime = initTime;

        // Null bounds stop drawing after the page buttons are bound but before any cell is added.
        if(initTime == null || endTime == null){
            return;
        }

        // Hours header, one cell per half hour
        while(tmpTime.before(endTime)){
            FrameLayout f = (FrameLayout) inf.inflate(R.layout.guide_hour, null);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Utils.dpToPx(ctx, 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            f.setLayoutParams(lparams);
            TextView v = (TextView) f.findViewById(R.id.hour_txt);
            v.setText(Utils.getTime("HH:mm", tmpTime));

            Date endDate = Utils.addTime(tmpTime, 30);
            if(Utils.isBetween(now, tmpTime, endDate)){
                f.setBackgroundResource(R.color.ten_alpha_black);
            }

            hours_header.addView(f);

            tmpTime = endDate;
        }

        D.log(TAG, "Channels: " + guide.getChannels().size());

        // Render Channels
        for (int i = 0; i < guide.getChannels().size(); i++) {
            Guide.Channel ch = guide.getChannels().get(i);

            /**
             * Static column elements
             */
            FrameLayout chEl = (FrameLayout) inf.inflate(R.layout.guide_channel, null);
            TextView chtxt = (TextView) chEl.findViewById(R.id.ch_name);
            ImageView chImg = (ImageView) chEl.findViewById(R.id.channel_icon);
            String src = ch.getLogo();
            // When there is a logo, the name text is hidden and only the image shows; the name is
            // still set for the case of an empty logo.
            if(Utils.notEmptyString(src)) {
                chtxt.setVisibility(View.GONE);
            }
            chImg.setTag(src);
            imageLoader.displayImage(src, chImg, Utils.getImageLoaderOptions());
            chtxt.setText(ch.getChannelTitle());

            staticColumn.addView(chEl);

            /**
             * Scrollable column elements
             */
            FrameLayout rowFrame = (FrameLayout) inf.inflate(R.layout.guide_row, null);
            LinearLayout row = (LinearLayout)rowFrame.findViewById(R.id.row);
            rowsContainer.addView(rowFrame);
            // start and end are the first and last programme positions. With one programme they
            // are equal and the else branch handles it; with none, end is -1, the loop adds
            // nothing and the row stays empty.
            int start = 0, end = ch.getPrograms().size()-1;
            for (int j = 0; j < ch.getPrograms().size(); j++) {
                Guide.Prog p = ch.getPrograms().get(j);
                // item width
                long d;
                int w = 0;
                // Widths clip the row to the grid bounds: the first programme is cut at initTime
                // or preceded by a spacer, and the last is cut at endTime.
                if(start != end) {
                    // start
                    if(j == start && p.getStartDate().before(initTime)){
                        d = p.getEndDate().getTime() - initTime.getTime();
                        w = (int) getItemWidth(d);
                    }else if(j == start){
                        long ed =  p.getStartDate().getTime() - initTime.getTime();
                        int ew = (int) getItemWidth(ed);
                        FrameLayout empty = getEmptyItem(ew);
                        row.addView(empty);

                        d = p.getEndDate().getTime() - p.getStartDate().getTime();
                        w = (int) getItemWidth(d);
                    }else if(j != start && j != end && p.getStartDate().after(initTime) && p.getEndDate().before(endTime)) {
                        // middle
                        d = p.getEndDate().getTime() - p.getStartDate().getTime();
                        w = (int) getItemWidth(d);
                    }else if(j == end) {
                        // end, cut at the end of the grid
                        d = Math.min(p.getEndDate().getTime(), endTime.getTime()) - p.getStartDate().getTime();
                        w = (int) getItemWidth(d);
                    }

                }else{
                    D.log(TAG, "ONE");
                    // A single programme may cover the whole grid, start before initTime, or start
                    // inside it after a spacer; in the last two cases it is then clipped at
                    // endTime.
                    if(p.getStartDate().before(initTime) && p.getEndDate().after(endTime)){
                        d = endTime.getTime() - initTime.getTime();
                        w = (int) getItemWidth(d);
                    }else{
                        if(p.getStartDate().before(initTime)){
                            d = p.getEndDate().getTime() - initTime.getTime();
                            w = (int) getItemWidth(d);
                        }
                        else {
                            long ed =  p.getStartDate().getTime() - initTime.getTime();int ew = (int) getItemWidth(ed);
                            FrameLayout empty = getEmptyItem(ew);
                            row.addView(empty);

                            d = p.getEndDate().getTime() - p.getStartDate().getTime();
                            w = (int) getItemWidth(d);
                        }

                        // Cut at the end of the grid; a program ending before it gets its spacer
                        // after the item, below.
                        if(p.getEndDate().after(endTime)){
                            d = endTime.getTime() - p.getStartDate().getTime();
                            w = (int) getItemWidth(d);
                        }
                    }
                }

                // The cell is marked active when now falls between the programme's start and end.
                FrameLayout item = getItem(w, p, ch, Utils.isBetween(now, p.getStartDate(), p.getEndDate()));
                row.addView(item);

                // After the last programme, a trailing spacer fills up to endTime when the
                // programme ends at or before it; ending at 07:40 with endTime 08:00 adds 20
                // minutes, which gives 69 dp.
                if(j == end){
                    if(!p.getEndDate().after(endTime)){
                        long ed = endTime.getTime() - p.getEndDate().getTime();int ew = (int) getItemWidth(ed);
                        FrameLayout empty = getEmptyItem(ew);
                        row.addView(empty);
                    }
                }

            }

        }
    }

    /**
     * Labels the view at index with the date days[index] days from today, or "HOJE" when its
     * string equals today's, and highlights it when that offset equals selectedDayIndex. Its click
     * listener captures the offset and the today instant taken when the label was drawn.
     */
    private void setDaySelector(int index){
        int dindex = days.get(index);
        Date today = new Date();
        TextView txtv = daysTextViews[index];
        String todayStr = Utils.dateToString(today), dateStr= Utils.dateToString(Utils.addDays(today, dindex));
        dateStr = (todayStr.equals(dateStr)) ? "HOJE" : dateStr;

        txtv.setText(dateStr);
        if(dindex == selectedDayIndex){
            txtv.setBackgroundResource(R.color.gray_selector);
            txtv.setTextAppearance(ctx, R.style.guide_text_active);
        }else{
            txtv.setBackgroundResource(0);
            txtv.setTextAppearance(ctx, R.style.guide_text);
        }

        txtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDayIndex = dindex;
                // The date is derived from the today captured when this label was drawn, not from
                // the moment of the click.
                selectedDate = Utils.addDays(today, dindex);
                // The selector is redrawn before resetGrid, so the highlight moves before the load
                // begins.
                renderDaySelector();
                resetGrid();
            }
        });
    }

    /**
     * Redraws all seven labels; this runs after each window move and each day pick.
     */
    private void renderDaySelector(){
        for(int i=0; i < days.size(); i++){
            setDaySelector(i);
        }
    }

    /**
     * Builds a programme cell width dp wide that shows the title and the start and end times,
     * shaded when active, and opens the details dialog on click.
     */
    private FrameLayout getItem(int width, final Guide.Prog prog, final Guide.Channel ch, boolean active){
        FrameLayout item = (FrameLayout) act.getLayoutInflater().inflate(R.layout.guide_item, null);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Utils.dpToPx(ctx, width),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(lparams);

        TextView text = (TextView) item.findViewById(R.id.guide_item_text);
        text.setText(prog.getTitle());
        text.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView hours = (TextView) item.findViewById(R.id.guide_item_hours);
        hours.setText(Utils.getTime("HH:mm", prog.getStartDate()) + " - " + Utils.getTime("HH:mm", prog.getEndDate()));
        hours.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        ImageView playIcon = (ImageView) item.findViewById(R.id.guide_item_icon);
        // The play icon shows only when getRtpPlayProgramId returns a value; otherwise the
        // layout's own visibility stays.
        if(prog.getRtpPlayProgramId() != null)
            playIcon.setVisibility(View.VISIBLE);

        if(active){
            item.setBackgroundResource(R.color.ten_alpha_black);
        }

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D.log(TAG, "ITEM CLICK");
                // The start time passed to the dialog is formatted here as HH:mm.
                showDetails(prog, ch, Utils.getTime("HH:mm", prog.getStartDate()));
            }
        });
        return item;
    }

    /**
     * Spacer cell: it uses the same layout as a programme cell but has no text and no click
     * listener, and offsets or pads a row.
     */
    private FrameLayout getEmptyItem(int width){
        FrameLayout item = (FrameLayout) act.getLayoutInflater().inflate(R.layout.guide_item, null);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Utils.dpToPx(ctx, width),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(lparams);
        return item;
    }

    // Width in dp: 100 per 30 minutes
    private float getItemWidth(long duration){
        // Milliseconds become whole minutes by integer division, so seconds are dropped, and then
        // 0.7 minute is added before scaling. For example, 30 minutes gives 30.7 * 100 / 30, about
        // 102.3, which callers truncate to 102.
        int block = 100;
        float minutes = (duration / 1000) / 60;
        minutes += 0.7;
        return block * minutes / 30;
    }

    /**
     * Reports the view to the tracker, then opens a GuideDialog through the activity's fragment
     * manager under the tag "guideDialog".
     */
    void showDetails(Guide.Prog prog, Guide.Channel ch, String startTime){
        Utils.tracker.trackGuideDetailsView(guideType, ch.getChannelTitle(), prog.getTitle(), selectedDate);
        FragmentManager fm = act.getFragmentManager();
        GuideDialog guideDialog = new GuideDialog(prog, ch, startTime, guideType);
        guideDialog.show(fm, "guideDialog");
    }

    /**
     * Moves the rows by one page, where a page is the rows' total width divided by the whole
     * number of visible widths needed to cover it. dir 0 goes back unless already on page 0, dir 1
     * goes forward, and any other value does nothing. Example: rows 2500 px and visible 1000 px
     * give 3 pages of about 833 px, so going forward from page 1 scrolls to 1666.
     */
    private void scrollPage(int dir) {
        long currentPage = currentPage();
        int scrollWidth = rowsContainer.getWidth();
        int clientWidth = daysSection.getWidth();
        int scrl;

        switch (dir) {
            case 0:
                if (currentPage-1 >= 0){
                    scrl = (int) ((double) scrollWidth / Math.ceil((double) scrollWidth/(double) clientWidth) * (currentPage - 1));
                    D.log(TAG, "PREV: " + scrl);
                    scrollable.smoothScrollTo(scrl, 0);
                }
                break;
            case 1:
                scrl = (int) ((double) scrollWidth / Math.ceil((double) scrollWidth/(double) clientWidth) * (currentPage + 1));
                D.log(TAG, "NEXT: " + scrl);
                scrollable.smoothScrollTo(scrl, 0);
                break;
        }
    }

    /**
     * Rounds the scroll offset to the nearest page; scrollX 900 with pages of about 833 px gives
     * 1.08, which rounds to page 1.
     */
    private long currentPage() {
        int scrollWidth = rowsContainer.getWidth();
        int clientWidth = daysSection.getWidth();
        int scrollLeft = scrollable.getScrollX();
        long result = Math.round(scrollLeft / ((double) scrollWidth / Math.ceil((double) scrollWidth/(double) clientWidth)));
        D.log(TAG, "currentPage: " + result);
        return result;
    }

    void toogleLoading(boolean show){
        if(show){
            loading.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }else{
            loading.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the guide for guideType and selectedDate off the main thread and then draws it; when
     * the fetch fails, nothing is drawn.
     */
    private class GetGuide extends AsyncTask<Void, Void, String> {
        /**
         * Runs on the main thread before the background work, so the spinner replaces the grid at
         * once.
         */
        @Override
        protected void onPreExecute() {
            toogleLoading(true);
        }
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Read once, so the cache key and the fetched day agree when another day is
                // picked meanwhile.
                Date date = selectedDate;
                D.log(TAG, "SELECTED DATE: " + date.toString());
                String selString = Utils.dateToString(date);
                // Utils.mapGuide is a static cache keyed by guide type, a dash and the date
                // string. A guide is fetched only when its key is absent or the cached one reports
                // isOutdated.
                if(Utils.mapGuide == null){
                    Utils.mapGuide = new HashMap<String, Guide>();
                    Utils.mapGuide.put(guideType + "-" + selString, new Guide(Utils.connector.getGuide(guideType, date), date, guideType));
                } else {
                    if(!Utils.mapGuide.containsKey(guideType + "-" + selString) || Utils.mapGuide.get(guideType + "-" + selString).isOutdated())
                        Utils.mapGuide.put(guideType + "-" + selString, new Guide(Utils.connector.getGuide(guideType, date), date, guideType));
                }
                // guide is written on the background thread here and read later in onPostExecute
                // on the main thread.
                guide = Utils.mapGuide.get(guideType + "-" + selString);
            } catch (Exception e) {
                D.log(TAG, e);
                // Nothing is drawn rather than the guide of the day shown before.
                guide = null;
            }

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            loadContent();
            toogleLoading(false);
        }
    }

}

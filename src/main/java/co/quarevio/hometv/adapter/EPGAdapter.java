/*
 * Feeds the EPG grid one column per channel. prepareData filters EPGData.channelMap by each
 * channel's show flag for mDay and by its parent state into mChannels, and shows or hides the
 * table's error overlay. getView builds or recycles a ChannelColumn and fills its header, its
 * first-programme slot in today mode, its lock state and its programme list. resetAdapter and
 * changeChannelMap re-run prepareData without notifying the table; the PIN-unlock callback does
 * both. mDay and mToday decide which day's programmes every column shows.
 */
package co.quarevio.hometv.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.EPGActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.ChannelColumn;
import co.quarevio.hometv.widget.EPGTable;
import co.quarevio.hometv.widget.ProgrammeList;
import co.quarevio.hometv.widget.ProgrammeRow;
import co.quarevio.hometv.widget.base.LockView;
import co.quarevio.hometv.widget.base.OverlayLayout;

import com.koushikdutta.urlimageviewhelper.PictureTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the {@link EPGTable}
 */
public class EPGAdapter extends BaseAdapter
{
	
	/**
	 * Column views looked up once when a ChannelColumn is inflated and kept as the column's plain
	 * tag, so recycled columns skip findViewById.
	 */
	public static class ViewHolder
	{
		public ProgrammeRow firstProgramme;
		public OverlayLayout overlay;
		public LockView lock;
		public ProgrammeList programmesList;
	}

    /**
     * Static, so it counts columns inflated by every EPGAdapter instance together; it is only
     * logged.
     */
    static int inflatedColumnCount = 0;

    /**
     * Channels that passed prepareData's filter, in ChannelMap array order; getView positions
     * index this list.
     */
    private List<Channel> mChannels = new ArrayList<Channel>();

    private EPGTable mEPGTable;

    private Context mContext;
	
	private List<PictureTask> mImageTasks = new ArrayList<PictureTask>();
	
	private ChannelMap mChannelMap;
	
	/**
	 * When true, getView shows the channel's current programme apart from the list and may skip it
	 * in the list.
	 */
	private boolean mToday;

    private Day mDay;
	
	/**
	 * Cover size in pixels, fixed in the constructor.
	 */
	final int imageWidth;
	final int imageHeight;


    public EPGAdapter(Context context, ChannelMap channelMap, Day day, EPGTable table, boolean today)
	{
        Log.d("Stack trace", Log.getStackTraceString(new Exception()));
        Thread.currentThread().getStackTrace();
		mContext = context;
        mChannelMap = channelMap;
		mEPGTable = table;
        mToday = today;
        mDay = day;
		int w = context.getResources().getDimensionPixelOffset(R.dimen.epg_channel_column_width);
		// Height comes from the column width, e.g. w = 355 gives 355 / 1.775 = 200.
		int h = (int) (w / 1.775f);
		// A width within 10 px of JustData.homeImgWidth snaps to the home image size, e.g. w = 355
		// and homeImgWidth = 360 give 360 by homeImgHeight.
		if(Math.abs(w - JustData.homeImgWidth) < 10){
			w = JustData.homeImgWidth;
			h = JustData.homeImgHeight;
		}	
	    imageWidth = w;
	    imageHeight = h;
	    
		// prepareData looks up the table's parent, so the EPGTable must already sit in a ViewGroup
		// holding R.id.error_overlay.
		prepareData();
	}

    /**
     * Cancels pending image downloads and refilters for the new day, but does not notify the
     * table.
     */
    public void resetAdapter(Day day, boolean today){
        mToday = today;
        mDay = day;
		clearImageTasks();
        prepareData();
    }
	
	public void changeChannelMap(ChannelMap channelMap) 
	{
		mChannelMap = channelMap;
		// prepareData reloads mChannelMap from EPGData.channelMap and filters that map.
		prepareData();
	}
	
	/**
	 * Prefers the first programme's image; an empty or missing one falls back to the channel's
	 * live image URL, which may itself be null.
	 */
	private String getCoverImage(Channel channel){
		String imgSrc = null;

        if(channel.programmes != null){
            ProgrammeItem p = channel.programmes.safeGet(0);
            if(p != null)
                imgSrc = p.getImageUri();
        }

		if (imgSrc == null || imgSrc.length() <= 0)
		{
			imgSrc = channel.liveImageUrl;
		}
		return imgSrc;
	}
	
	public void prepareImages(Channel channel)
	{
	}

	/**
	 * Cancels each task with interruption allowed; the tasks stay in mImageTasks.
	 */
	public void clearImageTasks()
	{
		for(PictureTask task : mImageTasks)
		{
			AsyncTask imageDownload = task.asyncOperation; 
			if(imageDownload != null) 
            {
				imageDownload.cancel(true);
            } 
		}
	}
	
	public void prepareData(){
		// A background refresh replaces EPGData.channelMap, which the filters work on.
		mChannelMap = EPGData.channelMap;
		ViewGroup parent = (ViewGroup) mEPGTable.getParent();
		View overlay = parent.findViewById(R.id.error_overlay);
		
		// Returning here leaves mChannels as it was, so the previous channel list stays in the
		// adapter.
		if(mChannelMap == null || mChannelMap.size() == 0){
			overlay.setVisibility(View.VISIBLE);
			return;
		}
		mChannels.clear();
		
		Channel[] channels = mChannelMap.toArray();

		for(Channel ch : channels){
			// Channels not shown on mDay are skipped and only logged.
			if(!ch.show.get(mDay))
			{
				Log.d("MyDebug:", ch.name);
			}
			else
			{
		        // VISIBLE adds the channel unlocked, LOCKED adds it with hide set so getView draws
		        // a lock, HIDDEN drops it; a state not listed adds it with hide unchanged.
		        switch (ch.getParentState())
		        {
		            case VISIBLE:       ch.hide = false;
		            break;
		            
		            case LOCKED: ch.hide = true;
		            break;
		            
		            case HIDDEN: continue;            
		        }	        
		        Log.d("EPGAdapter DEBUG:", ch.name);
		        mChannels.add(ch);
		        prepareImages(ch);
			}
		}
		
		// The overlay stays up when every channel was filtered out.
		if(mChannels.size() == 0)
			overlay.setVisibility(View.VISIBLE);
		else
			overlay.setVisibility(View.GONE);
	}
    @Override
    public int getCount()
    {
        return mChannels.size();
    }

    @Override
    public Channel getItem(int position)
    {
        return mChannels.get(position);
    }

	@Override
	public long getItemId(int position)	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		// The parent must be an EPGTable and any recycled view a ChannelColumn, or these casts
		// throw.
		return getView(position, (ChannelColumn) convertView, (EPGTable)parent);
	}
	
    private View getView(int position, ChannelColumn channelColumn, EPGTable parent) {

        ViewHolder viewHolder;
        if (channelColumn == null) {
            inflatedColumnCount = inflatedColumnCount + 1;
            Log.d("testing", "number: "+ inflatedColumnCount);
            channelColumn = (ChannelColumn) LayoutInflater.from(mContext).inflate(R.layout.epg_channel_column, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.programmesList = (ProgrammeList) channelColumn.findViewById(R.id.epg_channel_programmes_list);
            viewHolder.overlay = (OverlayLayout) channelColumn.findViewById(R.id.channel_overlay);
            viewHolder.lock = (LockView) channelColumn.findViewById(R.id.lockView);
            viewHolder.lock.setOnClickListener(lockCLickListener);
            channelColumn.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) channelColumn.getTag();
        }
        // Tags the column with its current channel on every bind, replacing the one from its last
        // position.
        channelColumn.setTag(R.id.attached_item, getItem(position));
        channelColumn.setEPGTable(parent);
        Log.d("EPGAdapter DEBUG:", "" + position);
        Log.d("EPGAdapter DEBUG:","" + getItem(position).logoUrl);
        viewHolder.programmesList.addChannelHeader(getItem(position), getItem(position).id, getItem(position).logoUrl);
        int programmesIndex = 0;

        if(mToday){
            ProgrammeItem item = Utilities.getFirstProgrammeItem(getItem(position).programmesMap.get(mDay));
            // the first programme is shown separately, so the list starts after it unless it hasn't started yet
            programmesIndex = 1;
            if(item == null)
                viewHolder.overlay.setVisibility(View.VISIBLE);
            else{
                viewHolder.overlay.setVisibility(View.GONE);
                viewHolder.programmesList.addFirstProgramme(item, channelColumn, getItem(position).showPrevious);

                // start is in seconds, hence the division of the millisecond clock by 1000.
                if(item.start > System.currentTimeMillis()/1000)
                    programmesIndex = 0;
            }
        }else{
            viewHolder.programmesList.hideFirstProgramme();
            // programmesMap must hold a list for mDay; its first slot decides the empty overlay.
            if(getItem(position).programmesMap.get(mDay).safeGet(0) == null)
                viewHolder.overlay.setVisibility(View.VISIBLE);
            else
                viewHolder.overlay.setVisibility(View.GONE);
        }

        if(getItem(position).hide)
            viewHolder.lock.showLock();
        else
            viewHolder.lock.showProgram();



        for (Channel ch : EPGData.channelMap.toArray())
        {
            if (ch.name.equalsIgnoreCase("PINK MOVIES"))
                Log.d("EPGAdapter DEBUG", ""+ch.todayProgrammes.size());
        }

        ArrayList<ProgrammeItem> programs = new ArrayList<ProgrammeItem>();

        // Collects only programmes whose show flag is set, starting after the first one when it is
        // shown apart.
        for(int i = programmesIndex; i < getItem(position).programmesMap.get(mDay).size(); i++)
        {
            // Clears StaticsHelper.activeProgramme when its id matches any programme in range,
            // whether shown or not.
            if(StaticsHelper.activeProgramme != null && StaticsHelper.activeProgramme.id.equals(getItem(position).programmesMap.get(mDay).get(i).id))
                StaticsHelper.activeProgramme = null;

            if(getItem(position).programmesMap.get(mDay).get(i).show){
                programs.add(getItem(position).programmesMap.get(mDay).get(i));
             }

        }
        // A ListView with header views wraps its adapter in HeaderViewListAdapter, so the
        // ChannelAdapter is unwrapped and its data replaced instead of building a new adapter.
        if(viewHolder.programmesList.getAdapter() != null)
        {
            Log.d("Programmes DEBUG", "THIS IS CALLED 1");
            if(viewHolder.programmesList.getAdapter() instanceof HeaderViewListAdapter)
            {
                ChannelAdapter adapter = (ChannelAdapter)((HeaderViewListAdapter)viewHolder.programmesList.getAdapter()).getWrappedAdapter();
                adapter.resetData(programs, channelColumn, getItem(position).showPrevious);
            }
            else if(viewHolder.programmesList.getAdapter() instanceof ChannelAdapter)
            {
                ChannelAdapter adapter = (ChannelAdapter)viewHolder.programmesList.getAdapter();
                adapter.resetData(programs, channelColumn, getItem(position).showPrevious);
            }
        }
        else
        {
            Log.d("Programmes DEBUG", "THIS IS CALLED 2");
            viewHolder.programmesList.setAdapter(new ChannelAdapter(mContext, programs, channelColumn, getItem(position).showPrevious));
        }
        // Scrolls a recycled list back to the top for the new channel.
        viewHolder.programmesList.setSelection(0);

        // Removes a details column left open from the column's previous channel and stops its
        // animation.
        if(channelColumn.getDetailsColumn() != null) {
            channelColumn.removeView(channelColumn.getDetailsColumn());
            channelColumn.cancelCurrentAnimation();
        }

		return channelColumn;
    }

	/**
	 * Always switches to today mode for the given day before notifying.
	 */
	public void notifyDataSetChanged(Day day) 
	{	
		mToday = true;
        mDay = day;
		super.notifyDataSetChanged();
	}

    /**
     * mContext must be a BaseActivity; the PIN prompt gets 5 as its first argument.
     */
    private View.OnClickListener lockCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((BaseActivity) mContext).enterPin(5, new BaseActivity.PopupCallback() {
                @Override
                public void onSuccess() {
                    // After a correct PIN the channels are refiltered, the current activity, which
                    // must be an EPGActivity, refilters programmes, and the table is redrawn.
                    prepareData();
                    ((EPGActivity) App.getCurrentActivity()).filterProgrammes();
                    getCount();
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure() {

                }
            });
        }
    };
}

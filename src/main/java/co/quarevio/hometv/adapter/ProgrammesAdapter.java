/*
 * Binds a list of ProgrammeItem to programme_item rows showing start time, title and category
 * icon. A locked programme shows only its lock view. Each row keeps its ProgrammeViewHolder as its
 * tag so a recycled row is rebound without new lookups.
 */
package co.quarevio.hometv.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.quarevio.hometv.LocalizedLayoutInflater;
import co.quarevio.hometv.R;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.LockView;
import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class ProgrammesAdapter extends ArrayAdapter<ProgrammeItem>
{
	private Context mContext;
	
	private List<ProgrammeItem> mProgrammes;
		
	public ProgrammesAdapter(Context context, List<ProgrammeItem> objects)
	{
		// Resource 0 because getView inflates its own layout; the same list goes to the
		// superclass, which uses it for the count.
		super(context, 0, objects);
		mContext = context;
		mProgrammes = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LinearLayout view = (LinearLayout) convertView;
		ProgrammeViewHolder viewHolder;
		if(view == null)
		{
			// Inflated with no parent, so layout attributes on the layout's root are not applied.
			view = (LinearLayout) LocalizedLayoutInflater.from(mContext).inflate(R.layout.programme_item, null);            	                                               
            viewHolder = new ProgrammeViewHolder();
            viewHolder.timestamp = (TextField) view.findViewById(R.id.programme_duration);
            viewHolder.name = (TextField) view.findViewById(R.id.programme_title);
            viewHolder.icon = (ImageView) view.findViewById(R.id.programme_icon);
            viewHolder.lockView = (LockView) view.findViewById(R.id.lockView);
            // The lock view handles its own clicks.
            viewHolder.lockView.setOnClickListener(viewHolder.lockView);
            
        }
		else
		{
            viewHolder = (ProgrammeViewHolder) view.getTag();
        }
 
		// Reads the list given to the constructor, the same one the superclass counts.
		ProgrammeItem programme = mProgrammes.get(position);
		viewHolder.timestamp.setText(Utilities.getLocalTime(programme.start, "HH:mm"));
        Log.d("ProgrammAdapter DEBUG:", "" + programme.title);
		viewHolder.name.setText(programme.title);
		UrlImageViewHelper.setUrlDrawable(viewHolder.icon, programme.getCategoryIconUrl());
		
		// Locked programmes hide time, title and icon; all others show them again, as a recycled
		// row may have hidden them.
		if(programme.getParentState() == ParentState.LOCKED)
		{
			viewHolder.lockView.showLock();
			viewHolder.timestamp.setVisibility(View.GONE);
			viewHolder.name.setVisibility(View.GONE);
			viewHolder.icon.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.lockView.showProgram();
			viewHolder.timestamp.setVisibility(View.VISIBLE);
			viewHolder.name.setVisibility(View.VISIBLE);
			viewHolder.icon.setVisibility(View.VISIBLE);
		}
		
		// Set on every bind, so the getTag in the recycle branch always finds a holder.
		view.setTag(viewHolder);
        return view;
	}
}

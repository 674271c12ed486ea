package co.quarevio.hometv.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the adapters over typed items; subclasses keep the items and count them.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {

	protected Context mContext;

	public ItemAdapter(Context context, List<T> items) {
		mContext = context;
	}

	@Override
	public abstract T getItem(int position);

	@Override
	public long getItemId(int position) {
		return position;
	}
}

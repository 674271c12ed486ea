/*
 * Binds MyListItem rows to list views, showing each channel's logo at a height and padding taken
 * once from SetupElements in the constructor. refreshItems swaps in a new list and reloads the
 * adapter's own contents. getView reads rows from mItems, reuses converted views and hides the
 * rows above a computed starting position.
 */
package co.quarevio.hometv.davor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.quarevio.hometv.R;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

public class MyListAdapter extends ArrayAdapter {

  private Context mContext;
  private LayoutInflater vi;
  private ArrayList mItems;
  private int imagePadding, leftPadding, fromTop;
  private AbsListView.LayoutParams params;
  private RelativeLayout.LayoutParams channelBackParams, imageParams;

  /**
   * One set of LayoutParams is created here and handed to every row, so all rows share identical
   * sizes.
   */
  @SuppressWarnings({ "unchecked", "deprecation" })
  public MyListAdapter(Context context, ArrayList items) {
    super(context, 0, items);
    mContext = context;
    mItems = items;
    vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    SetupElements se = new SetupElements(mContext);
    int height = se.getElementHeight();
    imagePadding = se.getImagePadding();
    leftPadding = se.getLeftPadding();
    fromTop = se.getNumberFromTop();

    imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
    channelBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
    params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height);
  }

  @SuppressWarnings("unchecked")
  public void refreshItems(ArrayList items) {
    mItems = items;
    // The count comes from the list given to ArrayAdapter, so it takes the new rows too.
    clear();
    addAll(items);
    getCount();
    notifyDataSetChanged();
    getCount();
    notifyDataSetChanged();
  }

  @SuppressWarnings("deprecation")
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    MyListItem item = null;
    // A position outside mItems leaves item null, and the row is then returned untouched.
    try {
      item = (MyListItem) mItems.get(position);
    } catch (Exception e) {
    }

    if (item != null) {
      if (v == null) {
        // Inflated without a parent; the shared LayoutParams set below define the sizes instead.
        v = vi.inflate(R.layout.item, null);
      }

      ImageView icon = (ImageView) v.findViewById(R.id.icon);
      View channelBack = v.findViewById(R.id.channel_back);
      channelBack.setLayoutParams(channelBackParams);
      icon.setLayoutParams(imageParams);
      UrlImageViewHelper.setUrlDrawable(icon, item.icon);
      icon.setPadding(leftPadding, imagePadding, leftPadding, imagePadding);

      // The position is stored on the view so the row can be identified later.
      v.setTag(position);

      // Rows before fromTop - 1 are fully transparent, e.g. fromTop 3 hides positions 0 and 1;
      // alpha is set both ways because views are recycled.
      if (position < (fromTop - 1)) {
        v.setAlpha(0f);
      } else {
        v.setAlpha(1f);
      }
    }
    return v;
  }

  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  public void setNotifyOnChange(boolean notifyOnChange) {
    super.setNotifyOnChange(notifyOnChange);
  }
}

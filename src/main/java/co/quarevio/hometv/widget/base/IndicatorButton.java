/*
 * A FrameLayout button built from the indicator_button layout, whose first three children are an
 * indicator light, an icon and a text label. It is built either from code (drawable id,
 * colour-state-list id, label, icon URL) or from XML attributes. Both paths fill a Properties
 * holder and pass it to create, which inflates and binds the views. Selection dims the icon.
 * Parsed colour state lists are kept in one static LRU cache shared by all instances.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.quarevio.hometv.R;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class IndicatorButton extends FrameLayout {

    public static final String TAG = "IndicatorButton";
    /**
     * Keyed by resource id and limited to 6 entries; entries are ColorStateList objects cast back
     * on read.
     */
    private static LruCache<Integer, Object> sResourceCache = new LruCache<Integer, Object>(6);

    /**
     * A cache hit returns at once. On a miss the XML resource is parsed and cached. Any failure,
     * such as an id of 0 from a missing attribute, returns null without caching, and create then
     * keeps the label's default colour.
     */
    private ColorStateList getColorStateList(int id) {
        ColorStateList res = (ColorStateList) sResourceCache.get(id);
        if (res == null) {
            try {
                XmlResourceParser colorsXml = getResources().getXml(id);
                res = ColorStateList.createFromXml(getResources(), colorsXml);
                colorsXml.close();
                sResourceCache.put(id, res);
            } catch (Exception e) {
                res = null;

            }
        }
        return res;
    }

    private Drawable getImage(int id) {
        return getResources().getDrawable(id);
    }


    protected ImageView mLightIndicator;
    protected ImageView mIcon;
    protected TextField mLabel;

    /**
     * An empty or null url hides the icon.
     */
    public IndicatorButton(Context ctx, int indicatorImage, int colorStates, String text, String url) {
        super(ctx);
        Properties props = new Properties();
        props.indicatorImage = getImage(indicatorImage);
        props.icon = url;
        props.labelColors = getColorStateList(colorStates);
        props.labelText = text;
        create(ctx, props);
    }

    public IndicatorButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        create(ctx, collectAttrs(ctx, attrs));

    }

    public IndicatorButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        create(ctx, collectAttrs(ctx, attrs));
    }

    /**
     * XML buttons never get an icon.
     */
    private Properties collectAttrs(Context ctx, AttributeSet attrs) {
        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.IndicatorButton);
        final Properties props = new Properties();
        props.indicatorImage = attributes.getDrawable(R.styleable.IndicatorButton_indicator);
        props.labelText = attributes.getString(R.styleable.IndicatorButton_label);
        // 0 when labelColor is absent, which makes the lookup below return null.
        int colorsId = attributes.getResourceId(R.styleable.IndicatorButton_labelColor, 0);
        props.labelColors = getColorStateList(colorsId);
        attributes.recycle();
        return props;
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Unselected buttons show the icon at 35% opacity.
        mIcon.setAlpha(isSelected ? 1.0f : 0.35f);
        super.setSelected(isSelected);
    }

    protected void create(Context ctx, Properties props) {
        // Inflated without attaching and added at the end, so the children can be read by index. A
        // layout with fewer than three children makes getChildAt return null and triggers the
        // exception below.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.indicator_button, this, false);
        mLightIndicator = (ImageView) layout.getChildAt(0);
        mIcon = (ImageView) layout.getChildAt(1);
        mLabel = (TextField) layout.getChildAt(2);
        if (mLightIndicator == null || mLabel == null || mIcon == null) {
            throw new RuntimeException("Widget layout is invalid!");
        }
        mLightIndicator.setImageDrawable(props.indicatorImage);
        if (!TextUtils.isEmpty(props.icon)) {
            mIcon.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(mIcon, props.icon);
        } else {
            mIcon.setVisibility(View.GONE);
        }
        mLabel.setText(props.labelText);
        if (props.labelColors != null) {
            mLabel.setTextColor(props.labelColors);
        }
        addView(layout);
    }

    public void setTextSize(float size) {
        // The size is taken as dp, not the sp that TextView uses by default.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * An inner, non-static class, so every instance belongs to an IndicatorButton; the protected
     * constructor keeps creation within this package and its subclasses.
     */
    public class Properties {
        public Drawable indicatorImage;
        public String labelText;
        public ColorStateList labelColors;
        public String icon;


        protected Properties() {

        }
    }

}

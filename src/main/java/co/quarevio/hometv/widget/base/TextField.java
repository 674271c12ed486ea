/*
 * A TextView that swaps in a typeface from the app's assets. It reads the font attribute from
 * AppTheme's TextField style, a "family|extension" string such as "Roboto|ttf". Only the
 * constructors with attributes apply a font; the one with just a Context keeps the default. Loaded
 * typefaces go into a static LRU cache of 12 shared by all instances.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.widget.TextView;

import co.quarevio.hometv.R;

public class TextField extends TextView {

    private static String TAG = "TextField";

    // font-name|container_extension
    private static String PATTERN = getNamePattern();
    private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

    public TextField(Context context) {
        super(context);
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public TextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context, attrs);
    }

    private static String getNamePattern() {
        String word = "[A-Za-z0-9_-]*";
        String space = "\\s*";
        String word_space = word + space;
        String container = "(?:otf|ttf)";
        // Allows optional spaces, then one word of letters, digits, _ or -, then optional spaces,
        // a pipe, and otf or ttf. "Roboto | ttf" matches; "Roboto Light|ttf" does not, because a
        // second word is not allowed.
        return space + word_space + "\\|" + space + container + space;
    }

    private void setFont(final Context ctx, final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray stylize = ctx.getTheme().obtainStyledAttributes(
                    R.style.AppTheme, R.styleable.TextField);
            String font_info = stylize.getString(R.styleable.TextField_font);
            TypedArray attr = ctx.obtainStyledAttributes(attrs, R.styleable.TextField);
            String custom_font_info = attr.getString(R.styleable.TextField_font);
            stylize.recycle();
            attr.recycle();
            // A value that does not match logs an error and leaves the default typeface.
            if (!font_info.matches(PATTERN)) {
                Log.e(TAG,
                        "Invalid value for typeface parameter! Must be in form: "
                                + "\"<font family>|<variant>|<container>\"");
            } else {
                // Splits on the literal pipe and trims each part: "Roboto | ttf" gives the asset
                // path fonts/Roboto.ttf.
                String[] font_data = font_info.split("\\|");
                String family = font_data[0].trim();
                String container = font_data[1].trim();
                String pathname = "fonts/" + family + "." + container;
                // Keyed by family only, so the asset is loaded only on the first use of each
                // family.
                Typeface typeface = sTypefaceCache.get(family);
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(ctx.getAssets(), pathname);
                    sTypefaceCache.put(family, typeface);
                }
                setTypeface(typeface);
                // Adds subpixel text positioning to the existing paint flags rather than replacing
                // them.
                setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        }
    }

}

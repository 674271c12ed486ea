/*
 * Inflates a layout through the platform inflater, then walks the resulting view tree depth-first.
 * Each text view whose text is an L10N key gets that key's text. Any other text view keeps its
 * text as written.
 */
package co.quarevio.hometv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Inflates layouts whose texts may name L10N keys ("group/id"): such a text shows that key's text
 * in the selected language once it is loaded.
 */
public class LocalizedLayoutInflater {

    private final LayoutInflater mInflater;

    private LocalizedLayoutInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public static LocalizedLayoutInflater from(Context context) {
        return new LocalizedLayoutInflater(LayoutInflater.from(context));
    }

    public View inflate(int resource, ViewGroup root) {
        View view = mInflater.inflate(resource, root);
        localize(view);
        return view;
    }

    private static void localize(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The text as written is itself the key. A null default means "no text for this key",
            // so ordinary labels, and every label before the language's texts load, stay
            // unchanged.
            String target = L10N.getTarget(textView.getText().toString(), null);
            if (target != null) {
                textView.setText(target);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                localize(group.getChildAt(i));
            }
        }
    }
}

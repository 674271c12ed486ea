/*
 * Builds the credits view from a programme's writer, director and actor lists, adding two
 * TextViews per non-empty role: a localized label, then the names joined one per line. fill clears
 * earlier rows through reset first. The list shows only if some role added rows, so a programme
 * with no credits leaves it gone.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.model.ProgrammeItem;

import java.util.List;

/**
 * Vertical list of a programme's writers, directors and actors, each under its label.
 */
public class Credits extends LinearLayout {

    public Credits(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Removes the shown credits; hide also takes the list out of the layout until fill.
     */
    public void reset(boolean hide) {
        removeAllViews();
        if (hide) {
            setVisibility(View.GONE);
        }
    }

    public void fill(ProgrammeItem programme) {
        reset(false);
        // Roles are added in a fixed order: writers, then directors, then actors.
        addRole(L10N.getTarget("video/lbl_writer", "Scenarist"), programme.writers);
        addRole(L10N.getTarget("video/lbl_director", "Redatelj"), programme.directors);
        addRole(L10N.getTarget("video/lbl_actors", "Glumci"), programme.actors);
        setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addRole(String label, List<String> names) {
        // A null or empty list adds nothing, so neither the label nor an empty names row appears.
        if (names != null && names.size() > 0) {
            addText(label);
            addText(TextUtils.join("\n", names));
        }
    }

    private void addText(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.white));
        addView(tv);
    }
}

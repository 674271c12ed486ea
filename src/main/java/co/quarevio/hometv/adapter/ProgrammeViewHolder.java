/*
 * Caches a programme row's views, kept as the row's tag by ProgrammesAdapter.
 */
package co.quarevio.hometv.adapter;

import android.widget.ImageView;

import co.quarevio.hometv.widget.base.LockView;
import co.quarevio.hometv.widget.base.TextField;

class ProgrammeViewHolder
{
	TextField timestamp;
	TextField name;
	ImageView icon;
	LockView lockView;
}

package co.quarevio.hometv.adapter;

import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.widget.ProgrammeRow;

/**
 * The programme selected in the EPG and the row that shows it, shared by the EPG's adapters and
 * rows.
 */
public class StaticsHelper {
	public static ProgrammeItem activeProgramme;
	public static ProgrammeRow usedView;
}

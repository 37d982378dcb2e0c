package attrs;

import com.pritavo.mainControllerDosing.R;

/**
 * The attribute set of CircleWaveView: 0 front wave colour, 1 ring colour, 2 back wave colour,
 * 3 track colour, 4 progress (declare-styleable CircleWaveView in values/attrs_changewater.xml).
 */
public final class CircleWaveViewStyleable
{
	public static final int[] styleableIds = R.styleable.CircleWaveView;
}

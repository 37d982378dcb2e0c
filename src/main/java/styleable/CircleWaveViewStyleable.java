package styleable;

/**
 * The attribute set of CircleWaveViewRemote: the same array as attrs.CircleWaveViewStyleable.
 */
public final class CircleWaveViewStyleable
{
	public static final int[] ATTRS = attrs.CircleWaveViewStyleable.styleableIds;
}

package app.index;

/**
 * An app action, the thing that {@link AppIndexApi#startAction} and {@link AppIndexApi#endAction}
 * report. Nothing in the app builds one yet.
 */
public final class IndexAction {
}

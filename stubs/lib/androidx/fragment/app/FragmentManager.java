// Stand-in for androidx FragmentManager: only a parameter type of DialogFragment.p1 (show) in code
// that nothing in the app reaches.
package androidx.fragment.app;

public abstract class FragmentManager {
}

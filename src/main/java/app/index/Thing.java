/*
 * Holds key-value data in a Bundle filled through the nested Builder. Put calls write into the
 * builder's bundle, and build wraps that same bundle in a Thing. A nested Thing is stored as its
 * bundle, so a tree of Things becomes nested Bundles.
 */
package app.index;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A thing whose data is held in a bundle.
 */
public class Thing {

    final Bundle bundle;

    Thing(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the bundle data for this thing.
     *
     * @return the bundle data for this thing.
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * A builder that collects values into a bundle and produces a {@link Thing}.
     */
    public static class Builder {
        /**
         * build passes this bundle on without copying it, so puts made after build also change
         * Things already built.
         */
        final Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        /**
         * Returns a Thing from the data previously given to the Builder.
         *
         * @return a Thing from the data previously given to the Builder
         */
        public Thing build() {
            return new Thing(bundle);
        }

        public Builder putString(String key, String value) {
            // A null key fails the check. A null value is skipped silently, which leaves any
            // earlier value for that key in place.
            Preconditions.checkNotNull(key);
            if (value != null) {
                bundle.putString(key, value);
            }
            return this;
        }

        public Builder putThing(String key, Thing value) {
            Preconditions.checkNotNull(key);
            if (value != null) {
                // The child's own bundle is stored, so later changes to the child's builder show
                // up here too.
                bundle.putParcelable(key, value.getBundle());
            }
            return this;
        }

        public Builder setName(String name) {
            // setName and setUrl reject null, unlike putString, which ignores a null value.
            Preconditions.checkNotNull(name);
            return putString("name", name);
        }

        public Builder setUrl(Uri url) {
            Preconditions.checkNotNull(url);
            return putString("url", url.toString());
        }
    }
}

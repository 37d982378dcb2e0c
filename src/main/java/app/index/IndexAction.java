package app.index;

import android.os.Bundle;

/**
 * An app action: a Thing with a type, an object and a status, the thing that
 * {@link AppIndexApi#startAction} and {@link AppIndexApi#endAction} report.
 */
public final class IndexAction extends Thing {

    IndexAction(Bundle bundle) {
        super(bundle);
    }

    public static class Builder extends Thing.Builder {

        public Builder(String type) {
            putString("type", type);
        }

        public Builder setObject(Thing object) {
            return (Builder) putThing("object", object);
        }

        public Builder setActionStatus(String status) {
            return (Builder) putString("actionStatus", status);
        }

        @Override
        public IndexAction build() {
            return new IndexAction(bundle);
        }
    }
}

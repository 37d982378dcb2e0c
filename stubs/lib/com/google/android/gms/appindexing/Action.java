// Stand-in for App Indexing's Action: holds the tree's app.index.IndexAction; Builder (over IndexAction.Builder) with setObject, setActionStatus and build.
package com.google.android.gms.appindexing;

import app.index.IndexAction;

public final class Action {

	final IndexAction action;

	Action(IndexAction action) {
		this.action = action;
	}

	public static class Builder {

		private final IndexAction.Builder builder;

		public Builder(String type) {
			builder = new IndexAction.Builder(type);
		}

		public Builder setObject(Thing object) {
			builder.setObject(object.thing);
			return this;
		}

		public Builder setActionStatus(String actionStatus) {
			builder.setActionStatus(actionStatus);
			return this;
		}

		public Action build() {
			return new Action(builder.build());
		}
	}
}

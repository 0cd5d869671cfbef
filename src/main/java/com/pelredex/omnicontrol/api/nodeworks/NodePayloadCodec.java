/*
 * Migrates node payloads from an older schema version and validates them; PASSTHROUGH returns a
 * deep copy and accepts any payload.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.google.gson.JsonObject;

public interface NodePayloadCodec {
	JsonObject migrate(JsonObject payload, int from);
	void validate(JsonObject payload);

	NodePayloadCodec PASSTHROUGH = new NodePayloadCodec() {
		@Override public JsonObject migrate(JsonObject payload, int from) { return payload.deepCopy(); }
		@Override public void validate(JsonObject payload) {}
	};
}

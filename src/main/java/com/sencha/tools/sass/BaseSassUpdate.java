/*
 * Root of all update messages: each instance gets a fresh random UUID, which Gson serializes as
 * "id".
 */
package com.sencha.tools.sass;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public abstract class BaseSassUpdate {
	@SerializedName("id")
	private String _id;

	public BaseSassUpdate() {
		_id = UUID.randomUUID().toString();
	}

	public String getId() {
		return _id;
	}
}

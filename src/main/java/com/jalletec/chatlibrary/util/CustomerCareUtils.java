/*
 * Parses JSON strings into a CustomerCarePoll or a SessionData with Gson, building a new Gson
 * instance on every call; a null string gives null.
 */
package com.jalletec.chatlibrary.util;

import com.google.gson.Gson;
import com.jalletec.chatlibrary.model.CustomerCarePoll;
import com.jalletec.chatlibrary.model.SessionData;

public class CustomerCareUtils {

	public static CustomerCarePoll getCustomerCarePollFromJson(String data) {
		Gson gson = new Gson();
		return gson.fromJson(data, CustomerCarePoll.class);
	}

	public static SessionData getSessionDataFromJson(String data) {
		Gson gson = new Gson();
		return gson.fromJson(data, SessionData.class);
	}

}

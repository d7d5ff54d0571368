package com.jalletec.chatlibrary.util;

import com.google.gson.Gson;
import com.jalletec.chatlibrary.model.CustomerCarePoll;
import com.jalletec.chatlibrary.model.SessionData;

public class CustomerCareUtils {

	/**
	 * Returns null for null or empty input; malformed JSON makes Gson throw.
	 */
	public static CustomerCarePoll getCustomerCarePollFromJson(String data) {
		Gson gson = new Gson();
		CustomerCarePoll poll = gson.fromJson(data, CustomerCarePoll.class);
		return poll;
	}

	public static SessionData getSessionDataFromJson(String data) {
		Gson gson = new Gson();
		SessionData session = gson.fromJson(data, SessionData.class);
		return session;
	}

}

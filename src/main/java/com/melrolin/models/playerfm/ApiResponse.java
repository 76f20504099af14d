/*
 * Holds the result of one API call: the response code, the URL that was called, and either the raw
 * JSON text or a deserialized object, depending on which constructor built it. Fields have getters
 * only.
 */
package com.melrolin.models.playerfm;

public class ApiResponse {

	private String jsonAsString;
	/**
	 * Stays -1 when the no-argument constructor is used, so no code was recorded.
	 */
	private int responseCode = -1;
	private Object responseObject;
   
	private String callUrl;

	public ApiResponse() {
	}

	public String getCallUrl() {
		return callUrl;
	}

	public String getJsonAsString() {
		return jsonAsString;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public Object getResponseObject() {
		return responseObject;
	}

	public ApiResponse(int responseCode, String callUrl) {
	
		this.responseCode = responseCode;
		this.callUrl = callUrl;
	}

	public ApiResponse(int responseCode, String jsonAsString, String callUrl) {
	
		this.responseCode = responseCode;
		this.jsonAsString = jsonAsString;
		this.callUrl = callUrl;
	}
	
	public ApiResponse(int responseCode, Object responseObject, String callUrl) {
	
		this.responseCode = responseCode;
		this.responseObject = responseObject;
		this.callUrl = callUrl;
	}
}

package com.jalletec.directlineclient.model;

/**
 * The Direct Line 3.0 schema type ErrorResponse. JsonUtil names it; this program reads none of its
 * members, so it has none.
 */
public class ErrorResponse {
}

package com.jalletec.directlineclient.model;

/**
 * A common base type that JsonUtil names. No model class needs a shared member, so it has none.
 */
public class ModelObject {
}

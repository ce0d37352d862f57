package com.welleren.android.client3.rest.model;

/**
 * An empty request body: Gson writes it as {}.
 */
public class VoidRequest {
}

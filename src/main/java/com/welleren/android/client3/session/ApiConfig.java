package com.welleren.android.client3.session;

/**
 * Settings for the API client that UserRepository builds. App passes none (null), and the
 * repository then uses ApiFactory's app server client.
 */
public class ApiConfig {
}

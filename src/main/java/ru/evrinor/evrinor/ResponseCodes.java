package ru.evrinor.evrinor;

/** Codes of the messages MyHttpClient sends to its handler. */
public final class ResponseCodes {
    public static final int RESPONSE_AVAILABLE = 1;
}

/*
 * Maps the integer status codes of the streaming client to fixed English descriptions for logs and
 * messages. Zero is success and most failures run negative from -1 to -23, while two codes sit
 * outside that run: 3 for already initialized and 99 for reconnecting. toString looks a code up in
 * a switch and toLogString appends the raw number in brackets; nothing is stored, so both can be
 * called from any thread.
 */
package com.velnorel.playersdk;

public class ZixiError {
    public static final int ZIXI_ERROR_OK = 0;
    public static final int ZIXI_ERROR_FAILED = -1;
    public static final int ZIXI_ERROR_TIMEOUT = -2;
    public static final int ZIXI_ERROR_NOT_INITIALIZED = -3;
    /**
     * Positive unlike its neighbours, so a caller that treats code < 0 as failure will count this
     * code as a non-failure.
     */
    public static final int ZIXI_ERROR_ALREADY_INITIALIZED = 3;
    public static final int ZIXI_ERROR_NOT_CONNECTED = -4;
    public static final int ZIXI_ERROR_DLL_NOT_FOUND = -5;
    public static final int ZIXI_ERROR_FUNCTION_NOT_FOUND = -6;
    public static final int ZIXI_ERROR_AUTHORIZATION_FAILED = -7;
    public static final int ZIXI_ERROR_LICENSING_FAILED = -8;
    public static final int ZIXI_ERROR_NETWORK_ERRORS = -9;
    public static final int ZIXI_ERROR_VERSION = -10;
    public static final int ZIXI_ERROR_SERVER_FULL = -11;
    public static final int ZIXI_ERROR_EOF = -12;
    public static final int ZIXI_ERROR_NOT_SUPPORTED = -13;
    public static final int ZIXI_ERROR_TEST_FAILED = -14;
    public static final int ZIXI_ERROR_RESOLVING_FAILED = -15;
    public static final int ZIXI_ERROR_CACHE_TO_SMALL = -16;
    public static final int ZIXI_ERROR_NETWORK = -17;
    public static final int ZIXI_ERROR_NOT_FOUND = -18;
    public static final int ZIXI_ERROR_BAD_URL = -19;
    public static final int ZIXI_ERROR_FILE_LOCAL = -20;
    public static final int ZIXI_ERROR_FILE_REMOTE = -21;
    /**
     * Despite the WARNING name it sits in the same negative range as the errors, so a sign test
     * cannot tell it apart from a failure.
     */
    public static final int ZIXI_WARNING_REMOTE_FILE_EXISTS = -22;

    /**
     * -23 continues the negative run after the warning code; its text is declared after the
     * reconnecting text below.
     */
    public static final int ZIXI_ERROR_STREAM_HAS_CODEC_NOT_SUPPORTED = -23;

    /**
     * Set apart at 99; like 0 and 3 it is not negative.
     */
    public static final int ZIXI_ERROR_RECONNECTING = 99;

    /**
     * Each *_STR text is what toString returns for the code of the same name, so editing one
     * changes every string toString and toLogString build for that code.
     */
    public static final String ZIXI_ERROR_OK_STR = "Ok";
    public static final String ZIXI_ERROR_FAILED_STR = "Failed";
    public static final String ZIXI_ERROR_TIMEOUT_STR = "Timeout";
    public static final String ZIXI_ERROR_NOT_INITIALIZED_STR = "Not initialized";
    public static final String ZIXI_ERROR_ALREADY_INITIALIZED_STR = "Already initialized";
    public static final String ZIXI_ERROR_NOT_CONNECTED_STR = "Not connected";
    public static final String ZIXI_ERROR_DLL_NOT_FOUND_STR  = ".so not found";
    public static final String ZIXI_ERROR_FUNCTION_NOT_FOUND_STR  = "Function not found";
    public static final String ZIXI_ERROR_AUTHORIZATION_FAILED_STR  = "Authorization failed";
    public static final String ZIXI_ERROR_LICENSING_FAILED_STR  = "Licensing failed";
    public static final String ZIXI_ERROR_NETWORK_ERRORS_STR  = "Network errors";
    public static final String ZIXI_ERROR_VERSION_STR  = "Version";
    public static final String ZIXI_ERROR_SERVER_FULL_STR  = "Server full";
    public static final String ZIXI_ERROR_EOF_STR  = "End of file";
    public static final String ZIXI_ERROR_NOT_SUPPORTED_STR  = "Not supported";
    public static final String ZIXI_ERROR_TEST_FAILED_STR  = "Test Failed";
    public static final String ZIXI_ERROR_RESOLVING_FAILED_STR  = "Resolving failed";
    public static final String ZIXI_ERROR_CACHE_TO_SMALL_STR  = "Cache to small";
    public static final String ZIXI_ERROR_NETWORK_STR  = "Network";
    public static final String ZIXI_ERROR_NOT_FOUND_STR  = "Not found";
    public static final String ZIXI_ERROR_BAD_URL_STR  = "Bad URL";
    public static final String ZIXI_ERROR_FILE_LOCAL_STR  = "Error in local file";
    public static final String ZIXI_ERROR_FILE_REMOTE_STR  = "Error in remote file";
    public static final String ZIXI_WARNING_REMOTE_FILE_EXISTS_STR  = "Remote file can not be written without overwrite permissions";
    public static final String ZIXI_ERROR_RECONNECTING_STR  = "Reconnecting";

    public static final String ZIXI_ERROR_STREAM_HAS_CODEC_NOT_SUPPORTED_STR = "Stream contains an unsupported codec";

    /**
     * Returns the description for a known code and the literal ERROR NOT FOUND for anything else,
     * so it never returns null; for example -15 gives Resolving failed and 7 gives ERROR NOT
     * FOUND.
     */
    public static String toString(int error_code) {
        String str_error = "ERROR NOT FOUND";
        // Case labels must be distinct constants, so a new code reusing an existing value fails to
        // compile instead of shadowing the older entry; a new constant also needs its own case
        // here, or it falls through to the default text.
        switch (error_code) {
            // Labels appear both qualified and unqualified; both forms name the same constants of
            // this class.
            case ZixiError.ZIXI_ERROR_OK:
                str_error = ZIXI_ERROR_OK_STR;
                break;
            case ZixiError.ZIXI_ERROR_FAILED:
                str_error = ZIXI_ERROR_FAILED_STR;
                break;
            case ZixiError.ZIXI_ERROR_TIMEOUT:
                str_error = ZIXI_ERROR_TIMEOUT_STR;
                break;
            case ZixiError.ZIXI_ERROR_NOT_INITIALIZED:
                str_error = ZIXI_ERROR_NOT_INITIALIZED_STR;
                break;

            case ZixiError.ZIXI_ERROR_ALREADY_INITIALIZED:
                str_error = ZIXI_ERROR_ALREADY_INITIALIZED_STR;
                break;
            case ZixiError.ZIXI_ERROR_NOT_CONNECTED:
                str_error = ZIXI_ERROR_NOT_CONNECTED_STR;
                break;
            case ZixiError.ZIXI_ERROR_DLL_NOT_FOUND:
                str_error = ZIXI_ERROR_DLL_NOT_FOUND_STR;
                break;
            case ZixiError.ZIXI_ERROR_FUNCTION_NOT_FOUND:
                str_error = ZIXI_ERROR_FUNCTION_NOT_FOUND_STR;
                break;
            case ZIXI_ERROR_AUTHORIZATION_FAILED:
                str_error = ZIXI_ERROR_AUTHORIZATION_FAILED_STR;
                break;
            case ZIXI_ERROR_LICENSING_FAILED:
                str_error = ZIXI_ERROR_LICENSING_FAILED_STR;
                break;
            case ZIXI_ERROR_NETWORK_ERRORS:
                str_error = ZIXI_ERROR_NETWORK_ERRORS_STR;
                break;
            case ZIXI_ERROR_VERSION:
                str_error = ZIXI_ERROR_VERSION_STR;
                break;
            case ZIXI_ERROR_SERVER_FULL:
                str_error = ZIXI_ERROR_SERVER_FULL_STR;
                break;
            case ZIXI_ERROR_EOF:
                str_error = ZIXI_ERROR_EOF_STR;
                break;
            case ZIXI_ERROR_NOT_SUPPORTED:
                str_error = ZIXI_ERROR_NOT_SUPPORTED_STR;
                break;
            case ZIXI_ERROR_TEST_FAILED:
                str_error = ZIXI_ERROR_TEST_FAILED_STR;
                break;
            case ZIXI_ERROR_RESOLVING_FAILED:
                str_error = ZIXI_ERROR_RESOLVING_FAILED_STR;
                break;
            case ZIXI_ERROR_CACHE_TO_SMALL:
                str_error = ZIXI_ERROR_CACHE_TO_SMALL_STR;
                break;
            case ZIXI_ERROR_NETWORK:
                str_error = ZIXI_ERROR_NETWORK_STR;
                break;
            case ZIXI_ERROR_NOT_FOUND:
                str_error = ZIXI_ERROR_NOT_FOUND_STR;
                break;
            case ZIXI_ERROR_BAD_URL:
                str_error = ZIXI_ERROR_BAD_URL_STR;
                break;
            case ZIXI_ERROR_FILE_LOCAL:
                str_error = ZIXI_ERROR_FILE_LOCAL_STR;
                break;
            case ZIXI_ERROR_FILE_REMOTE:
                str_error = ZIXI_ERROR_FILE_REMOTE_STR;
                break;
            case ZIXI_WARNING_REMOTE_FILE_EXISTS:
                str_error = ZIXI_WARNING_REMOTE_FILE_EXISTS_STR;
                break;
            // Cases need not follow numeric order; 99 and -23 come last and the lookup does not
            // depend on position.
            case ZIXI_ERROR_RECONNECTING:
                str_error = ZIXI_ERROR_RECONNECTING_STR;
                break;
            case ZIXI_ERROR_STREAM_HAS_CODEC_NOT_SUPPORTED:
                str_error = ZIXI_ERROR_STREAM_HAS_CODEC_NOT_SUPPORTED_STR;
                break;
        }
        return str_error;
    }

    /**
     * Joins the description with the raw code in brackets, so an unknown value keeps its number:
     * -2 gives Timeout [-2], 42 gives ERROR NOT FOUND [42].
     */
    public static String toLogString(int error_code) {
        String str_error = toString(error_code) + " [" + error_code + "]";
        return str_error;
    }
}

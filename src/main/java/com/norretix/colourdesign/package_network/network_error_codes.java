/*
 * Names each numeric error code, grouped by number range, and keeps its number in mErrorCode.
 * network_error_code_handler uses that number to map a raw code back to a constant.
 */
package com.norretix.colourdesign.package_network;

public enum network_error_codes {
    //general network errors
    INVALID_COMMAND(1000),
    UNIMPLEMENTED_COMMAND(1001),
    MISSING_PARAMETERS(1002),
    INCORRECT_STRUCTURE(1003),

    //internationalisation errors
    INVALID_COUNTRY(2000),
    INVALID_REVISION(2001),
    INVALID_LANGUAGE(2002),
    INVALID_JSON_BUNDLE(2010),

    //file upload errors
    INVALID_FILE_TYPE(2100),
    FILE_SIZE_EXCEEDED(2201),
    FORM_SIZE_EXCEEDED(2202),
    PARTIAL_UPLOAD(2203),
    NO_TEMP_DIR(2206),
    CANNOT_WRITE_TO_TEMP(2207),
    PHP_EXTENSION(2208),

    //file errors
    FILE_NOT_FOUND(2404),

    //other errors
    SERVER_ERROR(3),

    //authentication errors
    INCORRECT_AUTH_DETAILS(4000),
    INCORRECT_EMAIL_PASSWORD(4001),
    INCORRECT_EMAIL(4002),
    INCORRECT_DETAILS(4003),

    //registration errors
    EMAIL_ALREADY_REGISTERED(4010),
    PASSWORD_TOO_SHORT(4011),
    CONF_PASSWORD_DOESNT_MATCH(4012),
    INVALID_FIELD(4013),
    INVALID_PASSWORD(4014),

    //password reset errors
    RESET_TOKEN_INVALID(4030),
    RESET_PASSWORD_TOO_SHORT(4031),
    RESET_CONF_PASSWORD_DOESNT_MATCH(4032),

    //other errors
    MUST_BE_LOGGED_IN(4050),
    MUST_BE_LOGGED_OUT(4051),
    ACCESS_DENIED(4052),
    INVALID_DEVICE_PLATFORM(4090),
    INVALID_DEVICE_TOKEN(4091),
    INVALID_DAVICE(4092),

    //social login errors
    INVALID_FACEBOOK_LOGIN(4100),
    INVALID_TWITTER_LOGIN(4101),
    GENERIC_FACEBOOK_ERROR(4110),
    GENERIC_TWITTER_ERROR(4111),
    SOCIAL_ACCOUNT_ALREADY_IN_USE(4120),

    //favourites errors
    INVALID_FAVOURITE_TYPE(5501),
    USER_ALREADY_FAV_UNFAV(5502);

    /**
     * Must stay unique across constants. The handler's scan keeps the last constant whose number
     * matches, so a duplicate would hide the earlier one.
     */
    public final int mErrorCode;

    network_error_codes(int passedError)
    {
        mErrorCode = passedError;
    }
}

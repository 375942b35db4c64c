package com.solritor.main.mybuddyapp.utils;

/**
 * Result of an APIHelper call, delivered on the main thread. onFailure gets the HTTP status of a
 * refused call, or one of the APIHelper.ERROR_* codes.
 */
public interface MyCallback {

    void onSuccess(String result);

    void onFailure(int code, String message);
}

/*
 * Repeats one error toast every two seconds until it is cleared, using static state shared across
 * the app. showErrorMessage records the error type and, unless a toast is already showing, posts a
 * self-reposting runnable on a main-looper Handler. hideErrorMessage, called directly or through
 * processErrorResolved, stops the loop, cancels the toast and clears the type.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ErrorMessage {

    public static ErrorType currentErrorType = null;
    public static boolean errorIsShown = false;
    static Handler errHandler;
    static Runnable errRunnable;
    static boolean isShowError = true;
    private static int iter = 0;
    private static boolean retry = false;
    private static List<String> robotsName = new ArrayList<>();

    public ErrorMessage() {
    }

    public static void showErrorMessage(Context context, String message, ErrorType errorType) {
        setCurrentErrorType(errorType);
        isShowError = true;
        retry = true;
        iter = 0;

        // errorIsShown becomes true only after the first toast runs, so a call made while one
        // shows updates the type and flags but keeps the old runnable and its message.
        if (!errorIsShown) {
            isShowError = true;
            retry = true;

            errRunnable = new Runnable() {

                @Override
                public void run() {
                    if (isShowError) {
                        iter = iter + 1;

                        if (iter > 0) {
                            Toaster.get().showErrorToast(context, message);
                            errorIsShown = true;
                        }
                        // The queue is cleared before reposting, so only one repeat is pending at
                        // a time.
                        if (retry) {
                            errHandler.removeCallbacksAndMessages(null);
                            errHandler.removeCallbacks(this);
                            errHandler.postDelayed(this, 1000 * 2);
                        } else {
                            isShowError = false;
                            iter = 0;
                            retry = false;
                            Toaster.get().cancelToast();
                            errHandler.removeCallbacksAndMessages(null);
                            errHandler.removeCallbacks(errRunnable);
                            errHandler = null;
                        }
                    }
                }
            };

            if (isShowError) {
                iter = 0;
                // The main Looper lets any thread report an error while the toast still runs on
                // the UI thread.
                errHandler = new Handler(Looper.getMainLooper());
                errHandler.post(errRunnable);
            }
        }
    }

    public static void hideErrorMessage() {
        isShowError = false;
        iter = 0;
        retry = false;
        Toaster.get().cancelToast();
        if (errHandler != null) {
            Toaster.get().cancelToast();
            errHandler.removeCallbacksAndMessages(null);
            errHandler.removeCallbacks(errRunnable);
            errHandler = null;
        }

        // Cleared before the type is reset; otherwise setCurrentErrorType would keep a held
        // RTM_CLIENT_NULL or AGORA_ACCOUNT_NOT_SET type and ignore the null.
        errorIsShown = false;
        setCurrentErrorType(null);
    }

    public static void processErrorResolved(ErrorType errorType) {
        // A different resolved type leaves the current toast running; a matching type, or no
        // recorded type, hides it.
        if (getCurrentErrorType() != null && errorType.equals(getCurrentErrorType())) {
            hideErrorMessage();
        } else if (getCurrentErrorType() == null) {
            hideErrorMessage();
        }
    }

    public static ErrorType getCurrentErrorType() {
        return currentErrorType;
    }

    public static void setCurrentErrorType(ErrorType errorType) {
        boolean first = false;


        // While a toast shows and the current type is RTM_CLIENT_NULL or AGORA_ACCOUNT_NOT_SET,
        // the new type is not stored, so those stay current until hideErrorMessage. In every other
        // case the new type replaces the old one.
        if (currentErrorType != null && (currentErrorType.equals(ErrorType.RTM_CLIENT_NULL) || currentErrorType.equals(ErrorType.AGORA_ACCOUNT_NOT_SET)))
            first = true;

        if (errorIsShown && first) {
            if (errorIsShown && !first) {
                currentErrorType = errorType;
                return;
            }
        } else
            currentErrorType = errorType;
    }

    public static List<String> getRobotsName() {
        return robotsName;
    }

    public static void setRobotsName(List<String> robotsName) {
        ErrorMessage.robotsName = robotsName;
    }

    public enum ErrorType {
        AGORA_ACCOUNT_NOT_SET("Le compte agora n'est pas défini dans la gestion de flotte"), ORGANISEM_NOT_SET("L'organisme n'est pas défini dans la gestion de flotte"), RTM_CLIENT_NULL("Le client RTM est null"), INCOMING_PARAM_NULL("Un ou plusieurs paramètres récupèrés est null");

        private String detail;

        ErrorType(String detail) {
            this.detail = detail;
        }
    }
}

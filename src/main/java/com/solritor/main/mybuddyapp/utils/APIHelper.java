package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.LogTablette;
import com.solritor.main.mybuddyapp.models.Organisme;
import com.solritor.main.mybuddyapp.models.Tablette;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the fleet server (setting api_url) and of its logs server (setting logs_url). Each
 * secured call first fetches an access token (getAccessToken with the stored refresh_token,
 * client_id and client_secret), then sends "Bearer <token>" as Authorization. A criteria query is
 * a JSON object of field -> value, e.g. {"uid":"..."}; the server returns the records whose fields
 * all equal those values. Results reach MyCallback on the main thread: onFailure gets the HTTP
 * status of a refused call, or one of the ERROR_* codes below.
 */
public class APIHelper {
    private static final String TAG = APIHelper.class.getSimpleName();

    /** No answer: network error, or api_url / logs_url is not a valid URL. */
    public static final int ERROR_NETWORK = -1;
    /** The server accepted the call but its answer lacks what the caller needs. */
    public static final int ERROR_BAD_ANSWER = -2;
    /** The request could not be built from the arguments (e.g. a null ID). */
    public static final int ERROR_BAD_REQUEST = -3;
    /** userConnect: no user with this identifier and password. */
    public static final int ERROR_UNKNOWN_USER = 3000;
    /** isTabletExist: the tablet is not registered on the fleet server. */
    public static final int ERROR_UNKNOWN_TABLET = 3100;

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;
    /** Sent in batches; the rows of a batch are deleted once the server took them. */
    private static final int LOGS_BATCH = 200;
    private static final String SQL_LOGS_BATCH = "SELECT * FROM log ORDER BY id LIMIT " + LOGS_BATCH;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final BuddyApp app;

    public APIHelper(Context ctx) {
        app = (BuddyApp) ctx.getApplicationContext();
    }

    /** Makes the call of an endpoint, given the Authorization value when it is secured. */
    private interface Request {
        Call<JsonObject> make(ApiEndpointInterface api, String authorization);
    }

    /** Turns a 2xx answer into the text passed to onSuccess, or refuses it. */
    private interface Answer {
        String read(JsonObject body) throws Refused;
    }

    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Success passes the whole answer, {"data":[{user and organisme fields}]}. */
    public void userConnect(String identifier, String password, MyCallback cb) {
        JsonObject criteria = new JsonObject();
        criteria.addProperty("identifiant", identifier);
        criteria.addProperty("mot_de_passe", password);
        secured(api(), "user_connect_v3", cb,
                (api, token) -> api.userConnect(token, criteria.toString()),
                body -> {
                    if (data(body).size() == 0) {
                        throw new Refused(ERROR_UNKNOWN_USER, "unknown identifier or wrong password");
                    }
                    return body.toString();
                });
    }

    /**
     * Success passes the ID of the organisme the tablet belongs to, which may differ from
     * organismeId; ERROR_UNKNOWN_TABLET when no tablet has this uid. The tablet is looked up by
     * uid alone, so that a tablet of another organisme is reported as such. A tablet of
     * organismeId is stored in the local tablette table when that table is empty.
     */
    public void isTabletExist(String uid, String organismeId, MyCallback cb) {
        JsonObject criteria = new JsonObject();
        criteria.addProperty("uid", uid);
        secured(api(), "tablet_check_v3", cb,
                (api, token) -> api.checkTablet(token, criteria.toString()),
                body -> {
                    JsonArray tablets = data(body);
                    if (tablets.size() == 0) {
                        throw new Refused(ERROR_UNKNOWN_TABLET, "tablet " + uid + " unknown (organisme " + organismeId + ")");
                    }
                    JsonObject record = tablets.get(0).getAsJsonObject();
                    String organisme = text(record, "Organisme");
                    LocalDBManager dbManager = new LocalDBManager(app);
                    if (dbManager.isTabletEmpty() && organisme.equals(organismeId)) {
                        Tablette tablette = new Tablette();
                        tablette.setID_tablette(text(record, "ID"));
                        tablette.setNom(record.get("Nom").getAsString());
                        tablette.setPrenom(record.get("Prenom").getAsString());
                        tablette.setUid(uid);
                        tablette.setEtat(record.get("Etat").getAsString());
                        dbManager.addTablette(tablette);
                    }
                    dbManager.close();
                    return organisme;
                });
    }

    /**
     * The robots of the organisme as the tablet sees them (none while the tablet is not registered
     * there). Success passes the whole answer, {"data":[{uid, nom, organisme (its name), statut,
     * channel, rtc_token, liaison_RTM, liaison_channel, Type_Streaming_device}]}; liaison_channel
     * is the tablet's RTM user id for that robot and liaison_RTM its token.
     */
    public void getDevices(String tabletUid, String organismeId, MyCallback cb) {
        JsonObject criteria = new JsonObject();
        criteria.addProperty("organisme", organismeId);
        criteria.addProperty("tablette", tabletUid);
        secured(api(), "robot_list_v3", cb,
                (api, token) -> api.getDevices(token, criteria.toString()),
                body -> {
                    data(body);
                    return body.toString();
                });
    }

    /** Not secured. Success passes the answer, {"RTM_Token":"..."}, a token for the RTM user id. */
    public void getAgoraTokens(String id, String appID, String appCertificate, MyCallback cb) {
        ApiEndpointInterface api = api();
        if (api == null) {
            failLater(cb, "gettoken", ERROR_NETWORK, "invalid api_url setting");
            return;
        }
        send(api.getAgoraTokens(id, appID, appCertificate, null), "gettoken", cb, body -> {
            text(body, "RTM_Token");
            return body.toString();
        });
    }

    /** Success passes the answer, {"data":{"ID":"<new account ID>"}}. */
    public void createAgoraAccount(Organisme organisme, String appID, String appCertificate, MyCallback cb) {
        JsonObject account = new JsonObject();
        account.addProperty("AppID", appID);
        account.addProperty("AppCERTIFICATE", appCertificate);
        account.addProperty("Organisme", organisme.getID());
        secured(api(), "Comptes_Agora_Io", cb,
                (api, token) -> api.createAgoraAccount(token, json(account)), APIHelper::createdId);
    }

    public void updateAgoraAccount(String agoraAccountId, String appID, String appCertificate, String organismeId, MyCallback cb) {
        JsonObject account = new JsonObject();
        account.addProperty("AppID", appID);
        account.addProperty("AppCERTIFICATE", appCertificate);
        account.addProperty("Organisme", organismeId);
        secured(api(), "user_update_agora_v3", cb,
                (api, token) -> api.updateAgoraAccount(token, agoraAccountId, json(account)), JsonObject::toString);
    }

    /** Registers this tablet. Success passes the answer, {"data":{"ID":"<new tablet ID>"}}. */
    public void createTablette(String uid, String organismeId, String nom, String prenom, MyCallback cb) {
        JsonObject tablet = new JsonObject();
        tablet.addProperty("uid", uid);
        tablet.addProperty("Organisme", organismeId);
        tablet.addProperty("Nom", nom);
        tablet.addProperty("Prenom", prenom);
        tablet.addProperty("Etat", "AVAILABLE");
        secured(api(), "Device", cb,
                (api, token) -> api.addTablet(token, json(tablet)), APIHelper::createdId);
    }

    public void updateTablette(String idTablette, String nom, String prenom, MyCallback cb) {
        JsonObject tablet = new JsonObject();
        tablet.addProperty("Nom", nom);
        tablet.addProperty("Prenom", prenom);
        secured(api(), "tablet_update_v3", cb,
                (api, token) -> api.updateTablet(token, idTablette, json(tablet)), JsonObject::toString);
    }

    /**
     * Uploads the log table to logs_url in batches and deletes each batch the server took. It
     * stops once as many rows as the table held at the start were sent, so rows logged meanwhile
     * cannot keep it going. Progress goes through the param
     * progressSendLogs and the messages startProgressSendLogs, then endProgressSendLogs, or
     * APILogTokenError (token refused) / APILogException (any other failure).
     */
    public void sendLogs(Context ctx) {
        app.storeparam("progressSendLogs", "true");
        app.notifyObservers("startProgressSendLogs");
        LocalDBManager dbManager = new LocalDBManager(ctx.getApplicationContext());
        try {
            sendLogBatch(dbManager, dbManager.countLogs());
        } catch (RuntimeException e) {
            endSendLogs("APILogException", "Envoi des logs impossible : " + e);
        }
    }

    private void sendLogBatch(LocalDBManager dbManager, long remaining) {
        List<LogTablette> rows = remaining > 0 ? dbManager.getLogs(SQL_LOGS_BATCH) : null;
        if (rows == null || rows.isEmpty()) {
            endSendLogs("endProgressSendLogs", null);
            return;
        }
        JsonArray batch = new JsonArray();
        StringBuilder ids = new StringBuilder();
        for (LogTablette row : rows) {
            JsonObject log = new JsonObject();
            log.addProperty("uuidDevice", row.getUuidDevice());
            log.addProperty("date", row.getDate());
            log.addProperty("libelle", row.getLibelle());
            log.addProperty("severite", row.getSeverite());
            log.addProperty("type", row.getType());
            log.addProperty("version_os", row.getVersion_os());
            log.addProperty("tag", row.getTag());
            batch.add(log);
            ids.append(ids.length() == 0 ? "" : ",").append(row.getId());
        }
        secured(client(app.getStoredParams(BuddyApp.ParamType.logs_url)), "insertLog", new MyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    dbManager.open();
                    dbManager.deleteSpecifiedLogs(ids.toString());
                    dbManager.close();
                    sendLogBatch(dbManager, remaining - rows.size());
                } catch (RuntimeException e) {
                    endSendLogs("APILogException", "Envoi des logs interrompu : " + e);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (code == HTTP_UNAUTHORIZED || code == HTTP_FORBIDDEN) {
                    endSendLogs("APILogTokenError", null);
                } else {
                    endSendLogs("APILogException", null);
                }
            }
        }, (api, token) -> api.postLogs(json(batch), token), JsonObject::toString);
    }

    private void endSendLogs(String message, String logText) {
        app.storeparam("progressSendLogs", "false");
        if (logText != null) {
            app.insertLog(logText, "-9", "System", "SystemError");
        }
        app.notifyObservers(message);
    }

    // ---- calls

    private ApiEndpointInterface api() {
        return client(app.getStoredParams(BuddyApp.ParamType.api_url));
    }

    /** A client on baseUrl, or null when it is not an http(s) URL. */
    private static ApiEndpointInterface client(String baseUrl) {
        String url = baseUrl.trim().endsWith("/") ? baseUrl.trim() : baseUrl.trim() + "/";
        try {
            return new Retrofit.Builder()
                    .baseUrl(url)
                    .client(HTTP)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(ApiEndpointInterface.class);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Fetches an access token from the server of api, then makes the request with it. */
    private void secured(ApiEndpointInterface api, String what, MyCallback cb, Request request, Answer answer) {
        if (api == null) {
            failLater(cb, what, ERROR_NETWORK, "invalid server URL setting");
            return;
        }
        Call<JsonObject> tokenCall = api.getAccessToken(
                app.getStoredParams(BuddyApp.ParamType.refresh_token),
                app.getStoredParams(BuddyApp.ParamType.client_id),
                app.getStoredParams(BuddyApp.ParamType.client_secret),
                "refresh_token");
        send(tokenCall, what + " (token)", new MyCallback() {
            @Override
            public void onSuccess(String accessToken) {
                send(request.make(api, "Bearer " + accessToken), what, cb, answer);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        }, body -> text(body, "access_token"));
    }

    private void send(Call<JsonObject> call, String what, MyCallback cb, Answer answer) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    fail(cb, what, response.code(), errorText(response));
                    return;
                }
                String result;
                try {
                    if (response.body() == null) {
                        throw new Refused(ERROR_BAD_ANSWER, "empty answer");
                    }
                    result = answer.read(response.body());
                } catch (Refused r) {
                    fail(cb, what, r.code, r.getMessage());
                    return;
                } catch (RuntimeException e) {
                    fail(cb, what, ERROR_BAD_ANSWER, "unexpected answer: " + e);
                    return;
                }
                cb.onSuccess(result);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                fail(cb, what, t instanceof IOException ? ERROR_NETWORK : ERROR_BAD_REQUEST, String.valueOf(t));
            }
        });
    }

    /** Logs the failure and reports it; called on the main thread. */
    private void fail(MyCallback cb, String what, int code, String message) {
        Log.i(TAG, "----" + what + " : onFailure ==> code " + code + " -- message : " + message);
        if (code != ERROR_UNKNOWN_USER && code != ERROR_UNKNOWN_TABLET) {
            app.insertLog("Échec de la requête " + what + " : " + code + " " + message,
                    code == ERROR_NETWORK ? "-1" : "-8", "Fleet", what.endsWith("(token)") ? "FleetTokenResp" : "FleetApiResp");
        }
        cb.onFailure(code, message);
    }

    /** A failure found before any request: reported later on the main thread, like the others. */
    private void failLater(MyCallback cb, String what, int code, String message) {
        new Handler(Looper.getMainLooper()).post(() -> fail(cb, what, code, message));
    }

    // ---- JSON

    private static RequestBody json(JsonElement body) {
        return RequestBody.create(JSON, body.toString());
    }

    private static JsonArray data(JsonObject body) throws Refused {
        JsonElement data = body.get("data");
        if (data == null || !data.isJsonArray()) {
            throw new Refused(ERROR_BAD_ANSWER, "no data list in the answer");
        }
        return data.getAsJsonArray();
    }

    private static String createdId(JsonObject body) throws Refused {
        JsonElement data = body.get("data");
        if (data == null || !data.isJsonObject()) {
            throw new Refused(ERROR_BAD_ANSWER, "no data in the answer");
        }
        text(data.getAsJsonObject(), "ID");
        return body.toString();
    }

    /** The non-empty text of the field, or refused. */
    private static String text(JsonObject o, String key) throws Refused {
        JsonElement value = o.get(key);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
            throw new Refused(ERROR_BAD_ANSWER, "no " + key + " in the answer");
        }
        return value.getAsString();
    }

    private static String errorText(Response<?> response) {
        String text = "HTTP " + response.code();
        try {
            if (response.errorBody() != null) {
                text += " " + response.errorBody().string();
            }
        } catch (IOException e) {
            // the status alone tells what happened
        }
        return text;
    }
}

/*
 * Groups shared string constants into three sets: type names, event tags, and severity codes
 * stored as numeric strings, where negative values are errors, "0" is OK and positive values are
 * warnings. The class is final and holds only static final compile-time constants, which Java
 * inlines into the code that uses them, so changing a value needs those callers recompiled.
 */
package com.solritor.main.mybuddyapp.utils;

public final class Constants {
    //Types
    public static final String TYPE_CONNEXION = "Connexion";
    /**
     * The type values are plain capitalised words, so comparisons must match case exactly when
     * using equals.
     */
    public static final String TYPE_STRAEMING = "Streaming";
    public static final String TYPE_TOKEN = "Token";
    public static final String TYPE_SYSTEM = "System";
    public static final String TYPE_FLEET = "Fleet";
    public static final String TYPE_ACTION = "Action";
    public static final String TYPE_MENU = "Menu";
    public static final String TYPE_MESSAGE = "Message";


    // TAG
    public static final String TAG_PING_CHECK_NETWORK = "PingCheckNetwork";
    /**
     * Each tag value is the constant's name written in mixed case, and no two tags share a value,
     * so any value maps back to exactly one constant.
     */
    public static final String TAG_AVAILABILITY = "Availability";
    public static final String TAG_RTM_CNX_STATE = "RtmCnxState";
    public static final String TAG_INIT_AGORA = "InitAgora";
    public static final String TAG_LOGIN_OR_LOGOUT_AGORA = "LoginOrLogoutAgora";
    public static final String TAG_TOKEN_AGORA_EXPIRE = "TokenAgoraExpire";
    public static final String TAG_JOIN_CHANNEL = "JoinChannel";
    public static final String TAG_REMOTE_VIDEO_STATE = "RemoteVideoState";
    public static final String TAG_PING_QUALITY_CNX = "PingQualityCnx";
    public static final String TAG_SYSTEM_ERROR = "SystemError";
    public static final String TAG_MODE_DURATION = "ModeDuration";
    public static final String TAG_CONNECTED = "Connected";
    public static final String TAG_DISCONNECTED = "Disconnected";
    public static final String TAG_BATTERY_LEVEL = "BatteryLevel";
    public static final String TAG_FLEET_TOKEN_REQ = "FleetTokenReq";
    public static final String TAG_FLEET_TOKEN_RESP = "FleetTokenResp";
    public static final String TAG_API_LOG_TOKEN_RESP = "ApiLogTokenResp";
    public static final String TAG_APP_START = "AppStart";
    public static final String TAG_APP_STOP = "AppStop";
    public static final String TAG_FLEET_API_REQ = "FleetApiReq";
    public static final String TAG_FLEET_API_RESP = "FleetApiResp";
    public static final String TAG_SEND_CALL_REQ = "SendCallReq";
    public static final String TAG_SEND_CANCEL_CALL_REQ = "SendCancelCallReq";
    public static final String TAG_SEND_HANG_UP = "SendHangUp";
    public static final String TAG_SEND_MSG_RTM = "SendMsgRTM";
    public static final String TAG_RECEIVE_CALL_RESP = "ReceiveCallResp";
    public static final String TAG_RECEIVE_CALL_REQ = "ReceiveCallReq";
    public static final String TAG_RECEIVE_CANCEL_CALL_REQ = "ReceiveCancelCallReq";
    public static final String TAG_RECEIVE_HANG_UP = "ReceiveHangUp";
    public static final String TAG_RECEIVE_MSG_RTM = "ReceiveMsgRTM";
    public static final String TAG_SEND_CALL_RESP = "SendCallResp";

    //SEVERITE
    public static final String SEVERITE_ERROR_PAS_DE_RESEAU = "-1";
    /**
     * The errors count down by one from -1 to -17 with no gaps or repeats, so the next free value
     * is -18.
     */
    public static final String SEVERITE_ERROR_PEER_MESSAGE_ERR_PEER_UNREACHABLE = "-2";
    public static final String SEVERITE_ERROR_PEER_MESSAGE_ERR_SENT_TIMEOUT = "-3";
    public static final String SEVERITE_ERROR_RETURNED_JSON_DO_NOT_CONTAIN_TOKEN = "-4";
    public static final String SEVERITE_ERROR_RETURNED_JSON_IS_NULL = "-5";
    public static final String SEVERITE_ERROR_TOKEN_EXPIRED = "-6";
    public static final String SEVERITE_ERROR_NEED_PERMISSIONS = "-7";
    /**
     * -8 (SEVERITE_ERROR_AUTRE) and -9 (the code for Exception) are separate codes, so the two
     * cases can be told apart.
     */
    public static final String SEVERITE_ERROR_AUTRE = "-8";
    public static final String SEVERITE_ERROR_Exception = "-9";
    /**
     * The codes are strings, so sorting them as text misplaces them ("-10" sorts before "-2");
     * parse them first to compare them as numbers.
     */
    public static final String SEVERITE_ERROR_ParseException = "-10";
    public static final String SEVERITE_ERROR_IOException = "-11";
    public static final String SEVERITE_ERROR_NullPointerException = "-12";
    public static final String SEVERITE_ERROR_NameNotFoundException = "-13";
    public static final String SEVERITE_ERROR_ExecutionException = "-14";
    public static final String SEVERITE_ERROR_InterruptedException = "-15";
    /**
     * These two codes continue the negative sequence but lack the SEVERITE_ prefix that the other
     * codes carry.
     */
    public static final String ERR_INVALID_ARGUMENT = "-16";
    public static final String ERR_NOT_INITIALIZED = "-17";

    /**
     * Zero splits the scale, with errors below it and warnings above it.
     */
    public static final String SEVERITE_OK = "0";
    /**
     * The warnings run from 1 to 4 with no gaps.
     */
    public static final String SEVERITE_WARNING_WIFI = "1";
    public static final String SEVERITE_WARNING_4G = "2";
    public static final String SEVERITE_WARNING_TOKEN_WILL_EXPIRE = "3";
    public static final String SEVERITE_WARNING_REMOTE_VIDEO_STATE_CHANGED = "4";
}

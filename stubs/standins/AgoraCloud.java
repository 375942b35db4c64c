/*
 * Stand-in, not the vendor's code: the part of the Agora cloud that the fleet replacement and the RTM
 * replacement share. It knows each Agora project (app ID -> its real certificate), mints RTM tokens
 * for a uid as the vendor's token builder would be asked to, and checks them at login: a token passes
 * only for the app ID and uid it was minted for, and only if it was signed with that app ID's real
 * certificate. The projects are read from stubs/fleet-seed.json (agoraProjects) or registered by code.
 */
package standins;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AgoraCloud {

    private static final Map<String, String> PROJECTS = new ConcurrentHashMap<>();

    private AgoraCloud() {
    }

    public static void registerProject(String appId, String certificate) {
        PROJECTS.put(appId, certificate);
    }

    public static boolean isKnownApp(String appId) {
        return appId != null && PROJECTS.containsKey(appId);
    }

    /** A token for uid in the project appId, signed with the certificate the caller gives. */
    public static String mintToken(String appId, String certificate, String uid) {
        return "006" + appId + "." + sign(certificate, appId + ":" + uid);
    }

    /** True when token was minted for this app ID and uid with the project's real certificate. */
    public static boolean verify(String appId, String uid, String token) {
        String certificate = appId == null ? null : PROJECTS.get(appId);
        return certificate != null && uid != null && token != null
                && token.equals(mintToken(appId, certificate, uid));
    }

    private static String sign(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in, not the vendor's code: the robots (devices) of the fleet. Each robot of
 * stubs/fleet-seed.json logs in to the RTM replacement under its channel (its RTM user id), with a
 * token minted for its organisme's Agora project with the project's real certificate. It records
 * every message it receives and answers the app's requests from its own state (the switches of
 * Robot): one line per request in answer(). Robot -> tablet messages are
 * {"propertyName":P,"propertyValue":V}; a call request also carries "channelId" (the tablet's link).
 */
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMediaOperationProgress;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.RtmRequestId;
import io.agora.rtm.SendMessageOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class RobotStandIn {

    /** One robot: its switches (tests may set them at any time) and what it received. */
    public static final class Robot {
        public final String channel;
        public volatile boolean available = true;            // askAvailable: free unless false or in a call
        public volatile boolean acceptsCalls = true;         // startcall: accepted when true and free
        public volatile boolean autoConnectAllowed = true;
        public volatile boolean dockingEnabled = true;
        public volatile boolean photoAllowed = true;
        public volatile boolean switchSteeringAllowed = true;
        public volatile boolean showHeartsAllowed = true;
        public volatile boolean staticSteering = true;       // askStaticSteering: static, else dynamic
        public volatile String docking = "STOPPED";          // SEARCHING its base, CHARGING on it, or STOPPED
        public volatile int battery = 64;                    // its battery level (%), sent after each docking state
        public volatile String version = "1.7.2";            // its OS version
        /** Its behaviours, full name -> {number, category}: askBiListFullNames lists them, moodBI plays one. */
        public final Map<String, String[]> behaviours = Collections.synchronizedMap(new LinkedHashMap<>());
        volatile String playing;                             // the behaviour it plays
        volatile boolean hyperLinkDetection;                 // it reports the links it shows
        volatile String callPeer;                            // the tablet it is calling or in a call with
        volatile String lastPeer;                            // the last tablet that wrote to it
        volatile boolean online;
        /** Its Mintti devices in reach, "name&mac&rssi" each; a scan finds them, a connection needs one. */
        public final List<String> minttis = new CopyOnWriteArrayList<>();
        public volatile long minttiScanMillis = 300;         // how long a Mintti scan takes
        public volatile long measureMillis = 200;            // how long a health measure takes
        /** The last value it measured and sent, per result ("hrMeasureResult" -> "72"). */
        public final Map<String, String> measured = new ConcurrentHashMap<>();
        volatile String mintti;                              // the MAC of the Mintti device it is connected to
        final Map<String, Future<?>> running = new ConcurrentHashMap<>(); // the scan and measures under way
        final List<String> received = new CopyOnWriteArrayList<>();
        final List<byte[]> images = new CopyOnWriteArrayList<>();
        private final String token;
        private RtmClient client;

        Robot(String channel, String token) {
            this.channel = channel;
            this.token = token;
            String id = String.format("%02X", channel.hashCode() & 0xFF);
            minttis.add("Mintti-Vision&C4:7F:51:" + id + ":3B:12&-58");
            minttis.add("Mintti-Vision&C4:7F:51:" + id + ":7E:45&-71");
            for (String[] b : BEHAVIOURS) behaviours.put(b[2], new String[]{b[0], b[1]});
        }

        public String playing() {
            return playing;
        }

        public String callPeer() {
            return callPeer;
        }

        public boolean isOnline() {
            return online;
        }

        /** The MAC of the Mintti device it is connected to, or null. */
        public String mintti() {
            return mintti;
        }

        boolean free() {
            return available && callPeer == null;
        }
    }

    /** number, category, full name of the behaviours a robot has; the first ones are the movements. */
    static final String[][] BEHAVIOURS = {
            {"01", "Emotions", "SCARED"}, {"02", "Emotions", "THINKING"}, {"03", "Emotions", "SLEEP"},
            {"04", "Emotions", "HAPPY"}, {"05", "Emotions", "LOVE"}, {"06", "Emotions", "SURPRISED"},
            {"07", "Emotions", "ANGRY"}, {"08", "Emotions", "GRUMPY"}, {"09", "Emotions", "NEUTRAL"},
            {"10", "Emotions", "SICK"}, {"11", "Emotions", "LISTENING"}, {"12", "Emotions", "SAD"},
            {"13", "Danses", "Danse de la joie"}, {"14", "Danses", "Valse lente"}, {"15", "Danses", "Madison"},
            {"16", "Jeux", "Quiz musical"}, {"17", "Jeux", "Devinettes"}, {"18", "Jeux", "Jeu des couleurs"},
            {"19", "Gym", "Gym douce"}, {"20", "Gym", "Etirements"}, {"21", "Gym", "Respiration"},
            {"22", "Histoires", "Le petit chaperon rouge"}, {"23", "Histoires", "Les trois petits cochons"}};

    private final Map<String, Robot> robots = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "robot-mintti");
        t.setDaemon(true);
        return t;
    });

    private RobotStandIn() {
    }

    /** Reads the seed, registers its Agora projects and logs every seeded robot in. */
    public static RobotStandIn start(Path seed) throws IOException {
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Map<String, String> certificates = new HashMap<>();
        for (JsonElement p : root.getAsJsonArray("agoraProjects")) {
            certificates.put(text(p, "appId"), text(p, "certificate"));
            if (!AgoraCloud.isKnownApp(text(p, "appId"))) {
                AgoraCloud.registerProject(text(p, "appId"), text(p, "certificate"));
            }
        }
        Map<String, String> appIdOfAccount = new HashMap<>();
        for (JsonElement a : root.getAsJsonArray("agoraAccounts")) {
            appIdOfAccount.put(text(a, "ID"), text(a, "AppID"));
        }
        Map<String, String> appIdOfOrganisme = new HashMap<>();
        for (JsonElement o : root.getAsJsonArray("organismes")) {
            appIdOfOrganisme.put(text(o, "ID"), appIdOfAccount.get(text(o, "Comptes_Agora_Io_Organisme")));
        }
        RobotStandIn fleet = new RobotStandIn();
        for (JsonElement r : root.getAsJsonArray("robots")) {
            String channel = text(r, "channel");
            String appId = appIdOfOrganisme.get(text(r, "organisme"));
            Robot robot = new Robot(channel, AgoraCloud.mintToken(appId, certificates.get(appId), channel));
            try {
                robot.client = RtmClient.createInstance(null, appId, fleet.listener(robot));
            } catch (Exception e) {
                throw new IllegalStateException("robot " + channel + ": " + e.getMessage(), e);
            }
            fleet.robots.put(channel, robot);
            fleet.setOnline(channel, true);
        }
        return fleet;
    }

    /** Logs every robot out. */
    public void stop() {
        timer.shutdownNow();
        robots.keySet().forEach(channel -> setOnline(channel, false));
    }

    public Robot robot(String channel) {
        Robot robot = robots.get(channel);
        if (robot == null) {
            throw new IllegalArgumentException("no robot " + channel);
        }
        return robot;
    }

    /** The raw texts the robot received, oldest first (a live view). */
    public List<String> received(String channel) {
        return Collections.unmodifiableList(robot(channel).received);
    }

    /** The images the robot received, downloaded from the media store. */
    public List<byte[]> images(String channel) {
        return Collections.unmodifiableList(robot(channel).images);
    }

    /** Logs the robot in or out, and waits for it. */
    public void setOnline(String channel, boolean online) {
        Robot r = robot(channel);
        if (r.online != online) {
            await(channel + (online ? " login" : " logout"),
                    cb -> { if (online) r.client.login(r.token, channel, cb); else r.client.logout(cb); });
            r.online = online;
        }
    }

    /**
     * Makes the robot send {"propertyName":P,"propertyValue":V} to toPeer (null: the last tablet that
     * wrote to it), with offline messaging, and waits for the send. "callRequest" (V = the caller's
     * user name) also carries "channelId" and starts a call; "stopCall" ends it; "dockingState" is the
     * robot's docking state changing (e.g. it reached its base: CHARGING), followed by its battery
     * level; "closeMinttiActivity" ends its health session (its Mintti device disconnected).
     */
    public void send(String channel, String toPeer, String propertyName, String value) {
        Robot r = robot(channel);
        String peer = toPeer != null ? toPeer : r.lastPeer;
        JsonObject m = message(propertyName, value);
        if ("callRequest".equals(propertyName)) {
            m.addProperty("channelId", peer);
            r.callPeer = peer;
        } else if ("stopCall".equals(propertyName)) {
            r.callPeer = null;
        } else if ("dockingState".equals(propertyName)) {
            r.docking = value;
        } else if ("closeMinttiActivity".equals(propertyName)) {
            r.mintti = null;
        }
        SendMessageOptions options = new SendMessageOptions();
        options.enableOfflineMessaging = true;
        CompletableFuture<Void> sent = new CompletableFuture<>();
        r.client.sendMessageToPeer(peer, textMessage(r, m), options, callback(() -> sent.complete(null)));
        sent.orTimeout(5, TimeUnit.SECONDS).join();
        if ("dockingState".equals(propertyName)) {
            send(channel, peer, "batteryLevel", String.valueOf(r.battery));
        }
    }

    /**
     * Makes the robot upload the image file and send it as an image message to toPeer (null: the last
     * tablet that wrote to it), with offline messaging, and waits for the send.
     */
    public void sendImage(String channel, String toPeer, Path image) {
        Robot r = robot(channel);
        String peer = toPeer != null ? toPeer : r.lastPeer;
        CompletableFuture<Void> sent = new CompletableFuture<>();
        r.client.createImageMessageByUploading(image.toString(), new RtmRequestId(), new ResultCallback<RtmImageMessage>() {
            @Override public void onSuccess(RtmImageMessage message) {
                SendMessageOptions options = new SendMessageOptions();
                options.enableOfflineMessaging = true;
                r.client.sendMessageToPeer(peer, message, options, callback(() -> sent.complete(null)));
            }
            @Override public void onFailure(ErrorInfo e) {
                sent.completeExceptionally(new IllegalStateException("upload: " + e.getErrorDescription()));
            }
        });
        sent.orTimeout(5, TimeUnit.SECONDS).join();
    }

    /** The robot's behaviour comes to its end: it tells the last tablet that wrote to it. */
    public void endBi(String channel) {
        Robot r = robot(channel);
        String name = r.playing;
        r.playing = null;
        send(channel, null, "informEndBi", name + ":SUCCESS");
    }

    /** The robot shows a link: it reports it to the last tablet that wrote to it if detection is on. */
    public void showLink(String channel, String link) {
        if (robot(channel).hyperLinkDetection) {
            send(channel, null, "hyperLink", link);
        }
    }

    /** One line per request the app sends (notes A.3); anything else is only recorded. */
    private void answer(Robot r, String from, String text) {
        r.received.add(text);
        r.lastPeer = from;
        JsonObject m;
        try {
            m = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException notJson) {
            return;
        }
        String p = m.has("propertyName") ? text(m, "propertyName") : m.has("callType") ? "startcall" : "";
        String v = m.has("propertyValue") ? text(m, "propertyValue") : "";
        switch (p) {
            case "ping": reply(r, from, "pong", v); break;
            case "askAvailable": reply(r, from, "available", tf(r.free())); break;
            case "askAutoConnectAllowed": reply(r, from, "autoConnectAllowed", tf(r.autoConnectAllowed)); break;
            case "askDockingEnabled": reply(r, from, "dockingEnabled", tf(r.dockingEnabled)); break;
            case "askPhotoAllowed": reply(r, from, "photoAllowed", tf(r.photoAllowed)); break;
            case "askSwitchSteeringAllowed": reply(r, from, "switchSteeringAllowed", tf(r.switchSteeringAllowed)); break;
            case "askShowHeartsAllowed": reply(r, from, "showHeartsAllowed", tf(r.showHeartsAllowed)); break;
            case "askStaticSteering": reply(r, from, "staticSteering", tf(r.staticSteering)); break;
            case "startcall": reply(r, from, "startCallAnswer", tf(startCall(r, from))); break;
            case "cancelCall": endCall(r, from); break;
            case "callRequestAnswer": if (!"true".equalsIgnoreCase(v)) endCall(r, from); break;
            case "askDocking": replyDocking(r, from); break;
            case "startDocking": if (r.dockingEnabled) r.docking = "true".equalsIgnoreCase(v) ? "SEARCHING" : "STOPPED"; replyDocking(r, from); break;
            case "askVersionBuddyOS": reply(r, from, "versionBuddyOS", r.version); break;
            case "activateDynamicSteering": if (r.switchSteeringAllowed) r.staticSteering = !"true".equalsIgnoreCase(v); reply(r, from, "staticSteering", tf(r.staticSteering)); break;
            case "minttiScan": later(r, "minttiScan", "True".equals(v), r.minttiScanMillis, () -> reply(r, from,
                    "endOfMinttiScan", r.minttis.isEmpty() ? "empty" : String.join("/", r.minttis))); break;
            case "connectToMinttiDevice": connectMintti(r, from, v); break;
            case "minttiDisconnect": if (r.mintti != null) { r.mintti = null; reply(r, from, "minttiConnected", "False"); } break;
            case "bloodPressure": case "heartRate": case "sPO2": case "temperature": case "breathingRate":
                later(r, p, "True".equals(v) && r.mintti != null, r.measureMillis, () -> measure(r, from, p)); break;
            case "stopMeasures": r.running.forEach((what, f) -> { if (!what.equals("minttiScan")) f.cancel(false); }); break;
            case "askBiListFullNames": reply(r, from, "biListFullNames", behaviourList(r)); break;
            case "moodBI": if (!playBi(r, v)) reply(r, from, "informEndBi", v + ":ERROR_FILE_NOT_FOUND"); break;
            case "stopBi": r.playing = null; break;
            case "hyperLinkDetection": r.hyperLinkDetection = "true".equalsIgnoreCase(v); break;
            default: break;
        }
    }

    private static boolean startCall(Robot r, String from) {
        boolean accepted = r.acceptsCalls && r.free();
        if (accepted) {
            r.callPeer = from;
        }
        return accepted;
    }

    /** Starts (after millis) or, when start is false, stops the robot's task of that name. */
    private void later(Robot r, String what, boolean start, long millis, Runnable task) {
        Future<?> before = start ? r.running.put(what, timer.schedule(task, millis, TimeUnit.MILLISECONDS))
                : r.running.remove(what);
        if (before != null) {
            before.cancel(false);
        }
    }

    /** Connects the Mintti device of that MAC if it is in reach. */
    private void connectMintti(Robot r, String from, String mac) {
        boolean inReach = r.minttis.stream().anyMatch(d -> d.split("&")[1].equals(mac));
        if (inReach) {
            r.mintti = mac;
            reply(r, from, "minttiConnected", "True");
        } else {
            reply(r, from, "minttiConnectionFailed", mac);
        }
    }

    /** Takes the measure with its Mintti device and sends the value. */
    private void measure(Robot r, String from, String what) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String result, value;
        switch (what) {
            case "bloodPressure": result = "bpMeasureResult"; value = random.nextInt(105, 146) + ":" + random.nextInt(60, 91); break;
            case "heartRate": result = "hrMeasureResult"; value = String.valueOf(random.nextInt(55, 96)); break;
            case "sPO2": result = "spo2MeasureResult"; value = String.valueOf(random.nextInt(94, 100)); break;
            case "temperature": result = "btMeasureResult"; value = String.format(Locale.ROOT, "%.1f", 36.1 + random.nextInt(14) / 10.0); break;
            default: result = "rrMeasureResult"; value = String.valueOf(random.nextInt(12, 21)); break;
        }
        r.measured.put(result, value);
        reply(r, from, result, value);
    }

    private static String behaviourList(Robot r) {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        synchronized (r.behaviours) {
            r.behaviours.forEach((name, b) -> {
                JsonObject o = new JsonObject();
                o.addProperty("number", b[0]);
                o.addProperty("category", b[1]);
                o.addProperty("fullName", name);
                list.add(o);
            });
        }
        return list.toString();
    }

    /** Plays the behaviour if the robot has it. */
    private static boolean playBi(Robot r, String name) {
        if (!r.behaviours.containsKey(name)) {
            return false;
        }
        r.playing = name;
        return true;
    }

    private static void endCall(Robot r, String from) {
        if (from.equals(r.callPeer)) {
            r.callPeer = null;
        }
    }

    /** Its docking state, then its battery level. */
    private void replyDocking(Robot r, String to) {
        reply(r, to, "dockingState", r.docking);
        reply(r, to, "batteryLevel", String.valueOf(r.battery));
    }

    private void reply(Robot r, String to, String propertyName, String value) {
        r.client.sendMessageToPeer(to, textMessage(r, message(propertyName, value)), new SendMessageOptions(),
                callback(() -> { }));
    }

    private RtmClientListener listener(Robot r) {
        return new RtmClientListener() {
            @Override public void onConnectionStateChanged(int state, int reason) { }
            @Override public void onMessageReceived(RtmMessage message, String peerId) {
                answer(r, peerId, message.getText());
            }
            @Override public void onImageMessageReceivedFromPeer(RtmImageMessage message, String peerId) {
                r.client.downloadMediaToMemory(message.getMediaId(), new RtmRequestId(), new ResultCallback<byte[]>() {
                    @Override public void onSuccess(byte[] bytes) { r.images.add(bytes); }
                    @Override public void onFailure(ErrorInfo errorInfo) { }
                });
            }
            @Override public void onFileMessageReceivedFromPeer(RtmFileMessage message, String peerId) { }
            @Override public void onMediaUploadingProgress(RtmMediaOperationProgress progress, long requestId) { }
            @Override public void onMediaDownloadingProgress(RtmMediaOperationProgress progress, long requestId) { }
            @Override public void onTokenExpired() { }
            @Override public void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus) { }
        };
    }

    private static void await(String what, Consumer<ResultCallback<Void>> call) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        call.accept(new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { done.complete(null); }
            @Override public void onFailure(ErrorInfo e) {
                done.completeExceptionally(new IllegalStateException(what + ": " + e.getErrorDescription()));
            }
        });
        done.orTimeout(5, TimeUnit.SECONDS).join();
    }

    /** A send callback that runs done whatever the outcome (a failed reply is the tablet's concern). */
    private static ResultCallback<Void> callback(Runnable done) {
        return new ResultCallback<Void>() {
            @Override public void onSuccess(Void v) { done.run(); }
            @Override public void onFailure(ErrorInfo e) { done.run(); }
        };
    }

    private static RtmMessage textMessage(Robot r, JsonObject m) {
        RtmMessage message = r.client.createMessage();
        message.setText(m.toString());
        return message;
    }

    private static JsonObject message(String propertyName, String value) {
        JsonObject m = new JsonObject();
        m.addProperty("propertyName", propertyName);
        m.addProperty("propertyValue", value);
        return m;
    }

    private static String tf(boolean b) {
        return b ? "True" : "False";
    }

    private static String text(JsonElement o, String name) {
        JsonElement e = o.getAsJsonObject().get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}

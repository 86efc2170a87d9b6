/*
 * Connects a Cordova web view to a native media player and an optional remote control. JavaScript
 * calls reach execute with an action name. Command actions forward to the shared player or remote,
 * and query actions answer once. Subscription actions store their CallbackContext in a static
 * field and reply NO_RESULT with keepCallback set. The player and remote call the listener
 * methods, which push OK results through those stored contexts, so the JavaScript handler hears
 * every later occurrence of its event. All state is static and shared by every plugin instance.
 * initPlayer or initPlayerAndRemote must run before any action that uses player or remote, because
 * those actions dereference the fields without a null check.
 */
package com.syvolio.cordovaplugins;

import android.content.Context;
import android.util.Log;

import com.syvolio.androidplayer.AndroidCacheType;
import com.syvolio.androidplayer.AndroidLocalMedia;
import com.syvolio.androidplayer.AndroidPlayerFactory;
import com.syvolio.androidplayer.PlayerAndRemote;
import com.syvolio.player.IPlayer;
import com.syvolio.player.PlayerListener;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.network.INetwork;
import com.syvolio.remote.IRemote;
import com.syvolio.remote.RemoteListener;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that one object can be registered with the player and
 * with the remote. Events are delivered through static fields, so they reach the latest subscriber
 * no matter which plugin instance registered itself.
 */
public class CCMPlayerPlugin extends CordovaPlugin implements PlayerListener, RemoteListener {
    private static final String TAG = "CCMPlayerPlugin";
    /**
     * Set once by initPlayer or by initPlayerAndRemote, and never cleared in this class, so a
     * later init call reuses it.
     */
    private static IPlayer player;
    /**
     * Only initPlayerAndRemote assigns this. After a plain initPlayer it stays null, so the remote
     * actions need initPlayerAndRemote first.
     */
    private static IRemote remote;

    /**
     * Each event field holds the context from the most recent subscription action of the same
     * name. A new subscription replaces the old one, so only the newest JavaScript handler gets
     * that event. While a field is null, its events are only logged and then dropped.
     */
    private static CallbackContext expired;
    private static CallbackContext forbidden;
    private static CallbackContext inactivePlayer;
    private static CallbackContext mediaPlayRequested;
    private static CallbackContext mediaPlaying;
    private static CallbackContext networkError;
    private static CallbackContext paused;
    private static CallbackContext silence;
    private static CallbackContext volumeChanged;
    private static CallbackContext waitingOnQueueChanges;
    private static CallbackContext remoteReady;
    private static CallbackContext remoteNotReady;

    @Override
    public void mediaPlayRequested(IMediaMetadata metadata) {
        // Logging uses the metadata's toString, which is called even when no one has subscribed.
        Log.d(TAG, String.format("mediaPlayRequested: %s", metadata));
        if (mediaPlayRequested != null) {
            JSONObject jsonMetadata = new JSONObject();
            // If any put throws, the fields after it are skipped, but the partly filled object is
            // still sent. Android's org.json put removes the key when the value is null, so null
            // metadata fields are left out of the object.
            try {
                jsonMetadata.put("type", metadata.getType());
                jsonMetadata.put("title", metadata.getTitle());
                jsonMetadata.put("background", metadata.getBackground());
                jsonMetadata.put("artist", metadata.getArtist());
                jsonMetadata.put("album", metadata.getAlbum());
                jsonMetadata.put("daypart", metadata.getDaypart());
                jsonMetadata.put("mix", metadata.getMix());
                jsonMetadata.put("playlist", metadata.getPlaylist());
                jsonMetadata.put("playlistid", metadata.getPlaylistId());
                jsonMetadata.put("duration", metadata.getDuration());
                jsonMetadata.put("mediaid", metadata.getMediaId());
                jsonMetadata.put("liked", metadata.isLiked());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonMetadata);
            // keepCallback keeps the JavaScript context registered, so the next event can reuse
            // it. Without it, Cordova would drop the callback after the first result and later
            // events would go nowhere.
            pluginResult.setKeepCallback(true);
            mediaPlayRequested.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void waitingOnQueue(boolean isWaitingOnQueue) {
        Log.d(TAG, "WAITING_ON_QUEUE: " + isWaitingOnQueue);
        if (waitingOnQueueChanges != null) {
            // The boolean itself is the payload, so JavaScript gets true when queue waiting starts
            // and false when it ends.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isWaitingOnQueue);
            pluginResult.setKeepCallback(true);
            waitingOnQueueChanges.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void mediaPlaying() {
        Log.d(TAG, "mediaPlaying");
        if (mediaPlaying != null) {
            // This event carries no payload; the OK status alone marks that playback has started.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            mediaPlaying.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void inactivePlayer() {
        Log.d(TAG, "inactivePlayer");
        if (inactivePlayer != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            inactivePlayer.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void paused(boolean isPaused) {
        Log.d(TAG, "PAUSED: " + isPaused);
        if (paused != null) {
            // The payload tells the two states apart: true means paused and false means resumed.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isPaused);
            pluginResult.setKeepCallback(true);
            paused.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void silence() {
        Log.d(TAG, "silence");
        if (silence != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            silence.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void forbidden() {
        Log.d(TAG, "forbidden");
        if (forbidden != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            forbidden.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void expired() {
        Log.d(TAG, "expired");
        if (expired != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            expired.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void networkError() {
        Log.d(TAG, "networkError");
        if (networkError != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            networkError.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void ready() {
        Log.d(TAG, "remoteReady");
        if (remoteReady != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            remoteReady.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void notReady() {
        Log.d(TAG, "remoteNotReady");
        if (remoteNotReady != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            remoteNotReady.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void volumeChanged(float full) {
        Log.d(TAG, "volumeChanged: " + full);
        if (volumeChanged != null) {
            // The float volume level is sent as the result's numeric payload.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, full);
            pluginResult.setKeepCallback(true);
            volumeChanged.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("echo")) {
            // echo only logs its first argument and sends nothing back.
            String message = args.getString(0);
            Log.d(TAG, message);
        } else if (action.equals("getFullVolume")) {
            Log.d(TAG, "getFullVolume");
            // Answers once, without keepCallback, and reads the player directly, so initialization
            // must have happened first.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, player.getFullVolume()));
        } else if (action.equals("initPlayer")) {
            // This guard makes repeated calls harmless, but the channelKey of any later call is
            // ignored.
            if (player == null) {
                Log.d(TAG, "Initializing CCMPlayerPlugin");
                String channelKey = args.getString(0);
                // The application context outlives the activity, which matters because the player
                // is held in a static field.
                Context context = this.cordova.getActivity().getApplicationContext();
                AndroidLocalMedia localMedia = new AndroidLocalMedia(context.getAssets());
                CCMPlayerPlugin.player = AndroidPlayerFactory.createPlayer(context, channelKey, INetwork.ApiType.COMMON, AndroidCacheType.MEMORY, localMedia, 1, 1);
                // Registering here routes player events into the listener methods above.
                player.addListener(this);
                Log.d(TAG, "Initialized CCMPlayerPlugin");
            } else {
                Log.d(TAG, "Already initialized CCMPlayerPlugin");
            }
        } else if (action.equals("initPlayerAndRemote")) {
            // Initialization runs while no remote exists. If initPlayer ran first, its player is
            // kept and a remote is built beside it.
            if (remote == null) {
                Log.d(TAG, "Initializing CCMPlayerPlugin");
                String channelKey = args.getString(0);
                Context context = this.cordova.getActivity().getApplicationContext();
                // With no player yet, the factory builds the player and remote together. Otherwise
                // the existing player is kept and only a remote is created for the same
                // channelKey.
                if (player == null) {
                    AndroidLocalMedia localMedia = new AndroidLocalMedia(context.getAssets());
                    PlayerAndRemote playerAndRemote = AndroidPlayerFactory.createPlayerAndRemote(context, channelKey, INetwork.ApiType.COMMON, AndroidCacheType.MEMORY, localMedia, 1, 1);
                    CCMPlayerPlugin.player = playerAndRemote.getPlayer();
                    player.addListener(this);
                    CCMPlayerPlugin.remote = playerAndRemote.getRemote();
                } else {
                    CCMPlayerPlugin.remote = AndroidPlayerFactory.createRemote(context, channelKey);
                }
                // The remote is registered in both branches, so ready and notReady can fire
                // whichever way it was created.
                remote.addListener(this);
                Log.d(TAG, "Initialized CCMPlayerPlugin");
            } else {
                Log.d(TAG, "Already initialized CCMPlayerPlugin");
            }
        } else if (action.equals("startSession")) {
            Log.d(TAG, String.format("startSession: %s, %s, %s, %s", args.getString(0), args.getString(1), args.getString(2), args.getString(3)));
            // Needs at least five string arguments. getString throws JSONException for any missing
            // index, and that happens before the player is called.
            player.startSession(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4));
        } else if (action.equals("stopSession")) {
            Log.d(TAG, "stopSession");
            player.stopSession();
        } else if (action.equals("startRemote")) {
            Log.d(TAG, String.format("startRemote: %s, %s", args.getString(0), args.getString(1)));
            // Takes two string arguments, read by index just as startSession reads its five.
            remote.start(args.getString(0), args.getString(1));
        } else if (action.equals("stopRemote")) {
            Log.d(TAG, "stopRemote");
            remote.stop();
        } else if (action.equals("maySkip")) {
            Log.d(TAG, "may skip?");
            // Answers the skip question once, with a boolean payload.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, player.maySkip()));
        } else if (action.equals("play")) {
            Log.d(TAG, "play requested");
            player.play();
        } else if (action.equals("restart")) {
            Log.d(TAG, "restart requested");
            player.restart();
        } else if (action.equals("remoteAdjustVolume")) {
            Log.d(TAG, "remote adjust volume");
            // getDouble accepts a number or a numeric string, and otherwise throws JSONException
            // before the remote is called.
            remote.adjustVolume(args.getDouble(0));
        } else if (action.equals("remotePause")) {
            Log.d(TAG, "remote pause");
            remote.pause();
        } else if (action.equals("remoteUnpause")) {
            Log.d(TAG, "remote unpause");
            remote.unpause();
        } else if (action.equals("remoteSkip")) {
            Log.d(TAG, "remote skip");
            remote.skip();
        } else if (action.equals("remoteSkipNolimit")) {
            Log.d(TAG, "remote skip no limit");
            remote.skipNoLimit();
        } else if (action.equals("remoteSetVolume")) {
            Log.d(TAG, "remote set volume");
            // Reads its single numeric argument the same way as remoteAdjustVolume.
            remote.setVolume(args.getDouble(0));
        } else if (action.equals("skip")) {
            Log.d(TAG, "skip requested");
            player.skip();
        } else if (action.equals("skipNoLimit")) {
            Log.d(TAG, "skipNoLimit requested");
            player.skipNoLimit();
        } else if (action.equals("stop")) {
            Log.d(TAG, "stop requested");
            player.stop();
        } else if (action.equals("togglePause")) {
            Log.d(TAG, "toggle pause requested");
            player.togglePause();
        } else if (action.equals("pause")) {
            Log.d(TAG, "pause requested");
            player.pause();
        } else if (action.equals("unpause")) {
            Log.d(TAG, "unpause requested");
            player.unpause();
        } else if (action.equals("expired")) {
            // The subscription pattern: NO_RESULT with keepCallback acknowledges the call without
            // invoking the JavaScript handler and keeps the context open. Storing the context is
            // what later lets expired() reach it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            expired = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("forbidden")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            forbidden = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("inactivePlayer")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            inactivePlayer = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("mediaPlaying")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            mediaPlaying = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("mediaPlayRequested")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            // The same subscription pattern. This is the only event whose result carries a JSON
            // object, which mediaPlayRequested builds from the metadata.
            mediaPlayRequested = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("networkError")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            networkError = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("paused")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            paused = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("silence")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            silence = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("volumeChanged")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            // The same subscription pattern. Its later results carry the volume float.
            volumeChanged = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("waitingOnQueueChanges")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            // The same subscription pattern. Its results carry the waiting-on-queue boolean.
            waitingOnQueueChanges = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("remoteReady")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            // The same subscription pattern, for events that come from the remote rather than the
            // player.
            remoteReady = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("remoteNotReady")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            remoteNotReady = callbackContext;
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("getDate")) {
            // Returns the device's current time as Date.toString renders it in the default time
            // zone. No player is needed for this action.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new Date().toString()));
        } else {
            // An unknown action name is reported as not handled, so Cordova answers it as an
            // invalid action.
            return false;
        }
        // Reached by every handled action, including those that sent no result, so Cordova treats
        // each of them as accepted.
        return true;
    }

}

/*
 * Bridges a Socket.IO connection to JavaScript. socket() stores the token, drops any earlier
 * connection, builds a client for the URL, registers listeners and connects. On connect the client
 * emits join with the token. Each incoming message event is forwarded to JS as a socketMessage
 * device event. Unless its message type is factoryReset, it is then acknowledged to the server
 * with confirmRecept carrying its roomId and msgId. Those ids stay in sentData, so JS can send the
 * acknowledgment again through sendToServer.
 */
package com.pritebex.message;

import android.util.Log;

import com.pritebex.baba.util.ArgumentUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketModule extends ReactContextBaseJavaModule {
  public static final String EVENT_SOCKET_MESSAGE = "message";
  public static final String EVENT_SOCKET_JOIN = "join";
  public static final String EVENT_SOCKET_JOINED = "joined";
  public static final String EVENT_DEVICE_SOCKET_MESSAGE = "socketMessage";
  public static final String EVENT_SOCKET_CONFIRM_RECEIVED = "confirmRecept";
  private static final String TAG = "SocketModule";
  /**
   * Current client, replaced by each socket() call; it is null when the URL was invalid.
   */
  private Socket mSocket;
  private String mToken;
  /**
   * Ids of the last received message; null until one arrives, and sendToServer sends whatever it
   * holds.
   */
  private JSONObject sentData = null;

  public SocketModule(ReactApplicationContext reactContext){
    super(reactContext);
  }

  @ReactMethod
  public void socket(String url, String token) {
    mToken = token;
    // Disconnects the previous client before mSocket is replaced.
    disconnect();
    try {
      mSocket = IO.socket(url);
    } catch (URISyntaxException e) {
      Log.e(TAG, "Invalid socket server uri");
      mSocket = null;
    }
    if (null != mSocket) {
      mSocket.on(Socket.EVENT_CONNECT, onConnect);
      mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
      mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
      // Timeouts go to the same handler as connect errors.
      mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
      mSocket.on(EVENT_SOCKET_JOINED, onJoined);
      mSocket.on(EVENT_SOCKET_MESSAGE, onMessage);
      // Listeners are registered before connect so the first connect event reaches onConnect.
      mSocket.connect();
    }
  }

  @ReactMethod
  public void disconnect() {
    if (null != mSocket) {
      mSocket.disconnect();
    }
  }


  /**
   * Converts the JSON through ArgumentUtil and emits the result; if conversion fails, map stays
   * null and nothing is emitted.
   */
  public void sendToJs(JSONObject object) {
    WritableMap map = null;
    try {
      map = ArgumentUtil.fromJsonObject(object);
    } catch (JSONException e) {
      Log.e(TAG, "Could not convert JSONObject: " + object.toString());
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    if (null != map) {
      this.getReactApplicationContext()
        .getJSModule(
          DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EVENT_DEVICE_SOCKET_MESSAGE, map);
    }
  }

  private void attemptSendToServer(String event, JSONObject data) {
    // While disconnected, sends are dropped with a warning and nothing is queued.
    if (mSocket == null || !mSocket.connected()) {
      Log.w(TAG, "attemptSendToServer but not connected");
    } else {
      mSocket.emit(event, data);
    }
  }

  @ReactMethod
  public void sendToServer() {
    attemptSendToServer(EVENT_SOCKET_CONFIRM_RECEIVED, sentData);
  }

  private Emitter.Listener onConnect = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      Log.i(TAG, "onConnect");
      JSONObject data = null;
      try {
        data = new JSONObject().put("token",SocketModule.this.mToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // If building the payload failed, join is emitted with null data.
      mSocket.emit(EVENT_SOCKET_JOIN,data);
    }
  };
  private Emitter.Listener onDisconnect = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      if (args.length > 0) {
        Log.i(TAG, "onDisconnect: " + args[0]);
      }
      Log.i(TAG, "onDisconnect");
    }
  };
  private Emitter.Listener onConnectError = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      String msg = "onConnectError";
      if (args.length > 0) {
        msg += ": " + args[0];
      }
      Log.e(TAG, msg);
    }
  };
  private Emitter.Listener onJoined = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject object = null;
      if (args.length > 0) {
        // The first argument is cast to JSONObject, so any other payload type throws
        // ClassCastException.
        object = (JSONObject) args[0];
      }
      Log.i(TAG, "onJoined: " + object);
    }
  };
  private Emitter.Listener onMessage = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      if (args.length <= 0) {
        Log.i(TAG, "onMessage: args.length == 0");
        return;
      }
      JSONObject object = (JSONObject) args[0];
      Log.i(TAG, "onMessage: " + object);
      // Forwarding happens before the ids are read, so a message missing roomId, msgId or
      // message.type still reaches JS but is not acknowledged.
      sendToJs(object);
      try {
        // sentData is replaced before the type check, so a factoryReset message also updates it
        // and can still be acknowledged later through sendToServer.
        sentData = new JSONObject()
          .put("roomId", object.getString("roomId"))
          .put("msgId", object.getString("msgId"));
        JSONObject message = object.getJSONObject("message");
        String type = message.getString("type");
        if (!type.equals("factoryReset")) {
          attemptSendToServer(EVENT_SOCKET_CONFIRM_RECEIVED, sentData);
        }
      } catch (JSONException e) {
        Log.i(TAG, "Socket attemptSendToServer error: " + e);
        e.printStackTrace();
      }
    }
  };

  @Override
  public String getName() {
    return "SocketModule";
  }
}

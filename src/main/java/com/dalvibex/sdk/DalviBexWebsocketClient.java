/*
 * WebSocket client that passes each binary message, a transport stream, to native code and sends
 * touch input to the server as JSON text frames. onOpen sets the connected flag and onClose clears
 * it; both send methods do nothing while it is false. An abnormal close sets error code -1 on the
 * DalviBexClient given to the constructor.
 */
package com.dalvibex.sdk;

import com.dalvibex.client.DalviBexClient;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class DalviBexWebsocketClient extends WebSocketClient {
	private boolean connected = false;
	private DalviBexClient client = null;

	public DalviBexWebsocketClient( URI serverURI , DalviBexClient client) {
		super( serverURI );

		DalviBexLog.log("DalviBexWebsocketClient", "new websocketclient");
		this.client = client;
	}

	@Override
	public void onOpen( ServerHandshake handshakedata ) {
		DalviBexLog.log("DalviBexWebsocketClient", "Connection websocket");
		connected = true;
	}

	@Override
	public void onMessage( ByteBuffer message ) {
		/* put ts stream into decoder */
		int length = message.remaining();
		// Copies the remaining bytes into a new array, since the native method takes an array and
		// a length; get advances the buffer's position to its limit.
		byte[] msg = new byte[length];
		message.get(msg);
		sendTSStream(msg, length);
	}

	@Override
	public void onClose( int code, String reason, boolean remote ) {
		DalviBexLog.log("DalviBexWebsocketClient", "You have been disconnected from: " + getURI() + "; Code: " + code + " " + reason);
		connected = false;
		// ABNORMAL_CLOSE is the WebSocket code for a connection lost without a close frame; a
		// normal close leaves the client's error code alone.
		if(code == CloseFrame.ABNORMAL_CLOSE && client !=null){
			client.setErrorCode(-1);
		}
	}

	@Override
	public void onError( Exception ex ) {
		DalviBexLog.logError("DalviBexWebsocketClient", "onError ", ex);
	}

	@Override
	public void onMessage(String s) {
		DalviBexLog.log("DalviBexWebsocketClient", "onMessage " + s);
	}

	/**
	 * Only the type and the x and y coordinates are sent; w, h, id and valid do not reach the
	 * server.
	 */
	public void sendTouchMove(int x, int y, int w, int h, int id, boolean valid){
		if(connected){
            JSONObject root = new JSONObject();

            try {
            	root.put("type", "TouchMove");
            	root.put("canvas_x",x);
            	root.put("canvas_y",y);
            } catch (Exception e) {
                // A failed put is logged and the partly filled object is still sent.
                DalviBexLog.logException(e);
                DalviBexLog.logWarning("DalviBexWebsocketClient", "Exception:" + e.toString());
            }

            try{
            	send( root.toString() );
            }catch (Exception e) {
                DalviBexLog.logException(e);
                DalviBexLog.logWarning("DalviBexWebsocketClient", "Exception:" + e.toString());
            }
		}
	}

	public void sendTouchEvent(boolean touch, int trackingID, int x, int y){
		if(connected) {
            JSONObject root = new JSONObject();

            try {
            	// true sends TouchStart and false sends TouchEnd, with the same coordinate fields
            	// as a move; trackingID is not sent.
            	if (touch) {
                    root.put("type", "TouchStart");
                } else {
                    root.put("type", "TouchEnd");
                }

                root.put("canvas_x", x);
                root.put("canvas_y", y);
            } catch (Exception e) {
                DalviBexLog.logException(e);
                DalviBexLog.logWarning("DalviBexWebsocketClient", "Exception:" + e.toString());
            }
			try{
				send( root.toString() );
			}catch (Exception e) {
                DalviBexLog.logException(e);
                DalviBexLog.logWarning("DalviBexWebsocketClient", "Exception:" + e.toString());
            }
        }
	}
	
	/**JNI interface**/
	private native void sendTSStream(byte[] data, int length);
	
}

/*
 * Wraps the callbacks for one request: a JSON object or JSON array listener, a failure listener,
 * and an optional shared list of pending handlers. When a request ends, the network tasks call
 * exactly one of onSuccess(JSONObject), onSuccess(JSONArray) or onFailure. The matching listener
 * runs and the handler removes itself from the owner list. Then clear drops every reference, so
 * any later callback, including one after cancel, finds no listener and does nothing.
 */
package com.ralvotro.es.network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler {
    private OnJsonObjectListener    mOnJsonObjectListener;
    private OnJsonArrayListener     mOnJsonArrayListener;
    private OnFailureListener       mOnFailureListener;
    /**
     * Optional list of pending handlers; a handler takes itself out only after its listener has
     * run, so inside the listener it is still in the list.
     */
    private ArrayList<ApiResponseHandler> mOwner;

    public ApiResponseHandler() {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = null;
        mOnFailureListener = null;
        mOwner = null;
    }
    public ApiResponseHandler(OnJsonObjectListener onJsonObjectListener, OnFailureListener onFailureListener) {
        mOnJsonObjectListener = onJsonObjectListener;
        mOnJsonArrayListener = null;
        mOnFailureListener = onFailureListener;
        mOwner = null;
    }
    public ApiResponseHandler(OnJsonArrayListener onJsonArrayListener, OnFailureListener onFailureListener) {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = onJsonArrayListener;
        mOnFailureListener = onFailureListener;
        mOwner = null;
    }
    public ApiResponseHandler(OnJsonObjectListener onJsonObjectListener, OnFailureListener onFailureListener, ArrayList<ApiResponseHandler> owner) {
        mOnJsonObjectListener = onJsonObjectListener;
        mOnJsonArrayListener = null;
        mOnFailureListener = onFailureListener;
        mOwner = owner;
    }
    public ApiResponseHandler(OnJsonArrayListener onJsonArrayListener, OnFailureListener onFailureListener, ArrayList<ApiResponseHandler> owner) {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = onJsonArrayListener;
        mOnFailureListener = onFailureListener;
        mOwner = owner;
    }

    /**
     * Cancelling only detaches the listeners; the request itself keeps running, and its later
     * result reaches no callback.
     */
    public void cancel() {
        clear();
    }

    public void onSuccess(JSONObject json) {
        if (null != mOnJsonObjectListener) {
            mOnJsonObjectListener.onJsonObject(json);
            if (null != mOwner) {
                mOwner.remove(this);
            }
        } else {
            // A handler built for arrays that gets an object reports a failure.
            onFailure();
        }
        // Runs on both branches, so the handler fires at most once; when onFailure has already
        // cleared, this second clear changes nothing.
        clear();
    }

    public void onSuccess(JSONArray json) {
        if (null != mOnJsonArrayListener) {
            mOnJsonArrayListener.onJsonArray(json);
            if (null != mOwner) {
                mOwner.remove(this);
            }
        } else {
            onFailure();
        }
        clear();
    }

    public void onFailure() {
        if (null != mOnFailureListener) {
            mOnFailureListener.onFailure();
            if (null != mOwner) {
                mOwner.remove(this);
            }
        }
        clear();
    }

    private void clear() {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = null;
        mOnFailureListener = null;
        mOwner = null;
    }

    public interface OnJsonObjectListener {
        void onJsonObject(JSONObject json);
    }
    public interface OnJsonArrayListener {
        void onJsonArray(JSONArray json);
    }
    public interface OnFailureListener {
        void onFailure();
    }
}

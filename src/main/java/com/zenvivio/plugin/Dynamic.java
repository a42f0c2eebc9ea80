/*
 * Cordova plugin that posts a user's text, topic and optional pictures to a caller-given URL
 * through the app's CacheManager. execute checks the action and the argument count. sendDynamic
 * then builds the form values and file parts and starts the load. mCallback later answers the
 * matching caller with the server JSON or an error, looking up its callback context in
 * mCallbackContexts by the request's CacheParams.
 */
package com.zenvivio.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.selnotro.api.RootData;
import com.selnotro.cache.CacheManager;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.network.FilePair;
import com.selnotro.cache.network.Netpath;
import com.selnotro.cache.network.ParamPair;
import com.lanvenix.myxmppdemo.app.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.camera.FileHelper;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Dynamic extends CordovaPlugin {

    private static final String ACTION_DYNAMIC = "dynamic";

    private static final int CALLBACK_UPLOAD = 1;

    /**
     * Holds the caller of the latest execute; sendDynamic copies it into mCallbackContexts, so it
     * must be set before sendDynamic runs.
     */
    private CallbackContext mCallbackContext;

    // Each post answers its own caller, even when another starts before it finishes.
    private Map<CacheParams, CallbackContext> mCallbackContexts = Collections.synchronizedMap(new IdentityHashMap<CacheParams, CallbackContext>());

    private CacheManager.Callback mCallback = new CacheManager.Callback() {

        @Override
        public void dataLoaded(int action, CacheParams cacheParams, ICacheInfo cacheInfo) {
            // Lookup is by reference, so only the very CacheParams instance passed to load finds
            // its context; removing the entry means each caller is answered once.
            CallbackContext callbackContext = mCallbackContexts.remove(cacheParams);
            // Success needs both loaded data and a RootData reporting success; the whole JSON is
            // then returned as a string.
            if (cacheInfo != null) {
                RootData rootData = (RootData) cacheInfo.getData();
                if (rootData.isSuccess()) {
                    String result = rootData.getJson().toString();
                    callbackContext.success(result);
                    return;
                }
            }

            callbackContext.error("");
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        Context context = cordova.getActivity();
        if (!TextUtils.isEmpty(action)) {
            if (ACTION_DYNAMIC.equals(action)) {
                // Expected arguments: userId, content, topicId, comma-separated picture paths,
                // then the upload URL. Fewer than five shows a toast and rejects the call.
                if (args.length() < 5) {
                    Toast.makeText(context, "参数有误", Toast.LENGTH_SHORT).show();
                    return false;
                }

                sendDynamic(args);
            }
        }

        // Unknown actions return false.
        return ACTION_DYNAMIC.equals(action);
    }

    private void sendDynamic(JSONArray args) {
        try {
            String userId = args.getString(0);
            String content = args.getString(1);
            String topicId = args.getString(2);
            String dynamicPics = args.getString(3);
            String url = args.getString(4);

            List<FilePair> filePairs = null;
            // An empty dynamicPics leaves filePairs null. Otherwise each non-empty path has its
            // file protocol stripped and is attached as "dynamicPics" only if the file exists, so
            // "a.jpg,,b.jpg" with only a.jpg present yields one part.
            if (!TextUtils.isEmpty(dynamicPics)) {
                String[] paths = dynamicPics.split(",");
                filePairs = new ArrayList<FilePair>();
                for (String fp : paths) {
                    if (!TextUtils.isEmpty(fp)) {
                        fp = FileHelper.stripFileProtocol(fp);
                        File file = new File(fp);
                        if (file.exists()) {
                            filePairs.add(new FilePair("dynamicPics", file));
                        }
                    }
                }
            }

            App app = (App) cordova.getActivity().getApplication();
            CacheManager cacheManager = app.getCacheManager();
            List<NameValuePair> postValues = new ArrayList<NameValuePair>();
            postValues.add(new ParamPair("userId", userId));
            postValues.add(new ParamPair("content", content));
            postValues.add(new ParamPair("topicId", topicId));

            NetworkPath path = new Netpath(url, postValues, filePairs);
            CacheParams params = new CacheParams(path);
            mCallbackContexts.put(params, mCallbackContext);
            cacheManager.load(CALLBACK_UPLOAD, params, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

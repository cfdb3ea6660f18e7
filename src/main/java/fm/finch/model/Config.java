/*
 * Fetches a JSON configuration from the URL in the config_link string resource through AQuery and
 * keeps the first response it gets. A single shared instance is used, and each getInstance call
 * replaces the static Screen source that later responses are checked against. A later fetch
 * compares its configVersion with the source's version. If they differ and MainActivity.mActivity
 * is set, it passes the new JSON to the source's init, starts MainActivity again and finishes the
 * current activity. The request is asynchronous, so the result appears only after the callback
 * runs.
 */
package fm.finch.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.finch.agentapp.R;
import fm.finch.thtclub.MainActivity;

import org.json.JSONObject;

public class Config
{    
    private AQuery mAq = null;
    private JSONObject mResult = null;
    private static Screen mSource = null;
    
    private static Config instance = null;
    
    /**
     * Starts a fetch only while nothing is stored. The first call therefore returns null, and
     * every call made before the response arrives starts another request.
     */
    public JSONObject getResult(Context ctx) {
		if (mResult == null) {
            if (Screen.isDebug) {
                Log.d("configg","getResult");
            }
            executeForResult(ctx);
		}
		return mResult;
    }
    
    /**
     * Always sends a request, even when a result is already stored; this is the path that reaches
     * the version comparison in the callback.
     */
    public void reExecute(Context context) {
        executeForResult(context);
    }
    
    /**
     * mSource is overwritten even when the instance already exists, so callbacks use the Screen
     * passed most recently.
     */
    public static Config getInstance(Context context, Screen source) {       
        mSource = source;
        if (instance == null) {
            instance = new Config(context);
        }
        return instance;
    }
    
    private Config(Context context) {
        if (Screen.isDebug) {
            Log.d("configg","Конструктор конфига");
        }
        mAq = new AQuery(context);
    }
    
    protected void executeForResult(final Context context) {
        String configUrl = context.getString(R.string.config_link);
        if (Screen.isDebug) {
            Log.d("configg","Execute for result");
        }
        mAq.ajax(configUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback (String url, JSONObject result, AjaxStatus status) {
                if (result != null) {
                    // Only the first non-null response is stored; later ones never replace mResult
                    // and only go to mSource.init.
                    if (mResult == null) {
                        mResult = result;
                    } else {
                        try {
                            String currConfigVersion = mSource.getConfigVersion();
                            if (currConfigVersion == null) 
                                return;
                            String newConfigVersion = result.getString("configVersion");
                            
                            // For example, a current version "3" and a new version "4" lead to
                            // init and an activity restart, while "3" and "3" change nothing.
                            if (!newConfigVersion.equals(currConfigVersion)) {
                                if (MainActivity.mActivity != null) {
                                    mSource.init(result);
                                    Intent intent = new Intent(MainActivity.mActivity, MainActivity.class);
                                    MainActivity.mActivity.startActivity(intent);
                                    MainActivity.mActivity.finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        super.callback(url,result,status);
                    }
                }
            }
        }); 
    }

}

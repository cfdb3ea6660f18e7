/*
 * Shared base for the app's web-view fragments. It requires the host activity to implement
 * ContentFragment.onChangeTab, and it reports the result of an in-app purchase back to the page. A
 * subclass sets mViewver to its web view and mBuyPointsUri to the page command that started a
 * purchase. onProductPurchased then answers that command through performJS: the receipt and
 * signature on success, or an empty failure reply otherwise.
 */
package fm.finch.fragments;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import com.anjlab.android.iab.v3.TransactionDetails;

import fm.finch.widgets.ObservableWebView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;


public abstract class BaseFragment extends Fragment {

    private static final String LOG = "";

    /**
     * Command Uri of the pending purchase; while it is null, purchase results are not sent to the
     * page.
     */
    protected Uri mBuyPointsUri;
    protected ObservableWebView mViewver;

    public ContentFragment.onChangeTab changeTabListener;

    public void onProductPurchased(String productId, TransactionDetails details) {
        if (productId != null && details != null) {
            Log.d("","\u0413\u2018\u0413\u00ae\u0413\u045e\u0413\u0490\u0413\u00b0\u0413\u0451\u0413\u0490\u0413\u00ad\u0413\u00a0 \u0413\u0407\u0413\u00ae\u0413\u0404\u0413\u0456\u0413\u0407\u0413\u0404\u0413\u00a0: "+productId);

            if (mBuyPointsUri != null) {
                String result = details.purchaseInfo.responseData;
                JSONObject jsonResult = new JSONObject();
                // Only valid JSON responses are wrapped with the receipt and signature
                try {
                    new JSONObject(result);
                    byte[] data = null;
                    try {
                        data = details.purchaseInfo.responseData.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }
                    // Base64.DEFAULT wraps lines every 76 characters, so CR and LF are stripped to
                    // keep the receipt one unbroken string.
                    String reciept = Base64.encodeToString(data, Base64.DEFAULT).replaceAll("(\\r|\\n)", "");
                    jsonResult.put("receipt", reciept);
                    jsonResult.put("sign", details.purchaseInfo.signature);
                    result = jsonResult.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent with success true whether or not the wrapping succeeded; a JSONException
                // leaves result as the raw responseData.
                mViewver.performJS(mBuyPointsUri, result, true);
            }
        } else {
            Log.d("","\u0413\u2018\u0413\u00ae\u0413\u045e\u0413\u0490\u0413\u00b0\u0413\u0451\u0413\u0490\u0413\u00ad\u0413\u00a0 \u0413\u0407\u0413\u00ae\u0413\u0404\u0413\u0456\u0413\u0407\u0413\u0404\u0413\u00a0? \u0413\u040c\u0413\u0490\u0413\u0406!!! \u0413\u040c\u0413\u0490\u0413\u0456\u0413\u00a4\u0413\u00a0\u0413\u00b7\u0413\u00ad\u0413\u00ae(");
            if (mBuyPointsUri != null) {
                mViewver.performJS(mBuyPointsUri, "", false);
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        try {
            // Casting before super.onAttach fails fast, with a clearer message, when the activity
            // lacks the interface.
            changeTabListener = (ContentFragment.onChangeTab) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
        super.onAttach(activity);
    }
}

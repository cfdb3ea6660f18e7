/*
 * Shows one onboarding page whose whole content is the layout resource passed to newInstance. The
 * id travels in the arguments, so the page can be rebuilt after re-creation, and onCreateView
 * inflates it each time the view is made.
 */
package fm.finch.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OnBoardingOneFragment extends Fragment {

    private static final String RES_PARAM = "residparam";
    private int resId;

    public OnBoardingOneFragment() {
    }

    public static Fragment newInstance(int resId) {
        Bundle args = new Bundle();
        args.putInt(RES_PARAM, resId);
        Fragment fragment = new OnBoardingOneFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        resId = getArguments().getInt(RES_PARAM);
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(resId, container, false);
        return view;
    }

}

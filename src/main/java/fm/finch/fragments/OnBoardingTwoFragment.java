/*
 * Inflates the static layout of the second onboarding page; it has no listeners or state, so it
 * only displays what the layout holds.
 */
package fm.finch.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.finch.agentapp.R;

public class OnBoardingTwoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_two, container, false);
    }
}

/*
 * Inflates the final onboarding page, whose start button ends the hosting activity.
 */
package fm.finch.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.finch.agentapp.R;

/**
 * The last page of the onboarding: its button closes the onboarding.
 */
public class OnBoardingSixFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_six, container, false);
        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host closes the whole onboarding at once and sets no result.
                getActivity().finish();
            }
        });
        return view;
    }
}

/*
 * Base activity that puts one NewPostCameraFragment into the fragment container and keeps it in
 * the protected field for subclasses.
 */
package fm.finch.thtclub;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import fm.finch.agentapp.R;
import fm.finch.fragments.NewPostCameraFragment;

public abstract class SingleFragmentActivity extends FragmentActivity {
    protected NewPostCameraFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        fragment = (NewPostCameraFragment) fm
                .findFragmentById(R.id.fragmentContainer);

        // A fragment already in the container, as after the activity is recreated, is reused; only
        // when none exists is a new one made by createFragment and added.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }

    protected abstract NewPostCameraFragment createFragment();
}

package com.renvino.connectandroidclient;

import androidx.fragment.app.Fragment;

/**
 * Placeholder that holds R.id.viewSpace until the first real screen replaces it. It has no view.
 */
public class ChildViewController extends Fragment {

}

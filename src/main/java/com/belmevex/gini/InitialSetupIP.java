/*
 * Setup-wizard fragment that shows an IP address in an editable text field. The address may be set
 * before or after the view exists. A click tells the host activity, through SetupFragmentListener,
 * that this step is done.
 */
package com.belmevex.gini;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class InitialSetupIP extends Fragment implements SetupFragment
{
    private SetupFragmentListener mListener = null;

    private String mIpAddress;

    private EditText mIPTextField;

    private boolean mViewSetUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_initial_setup_ip, container, false);
        mIPTextField = (EditText) myView.findViewById(R.id.ipTextField);
        // Marks the field as ready, so later setIpAddress calls write through, and applies any
        // address that was set before the view existed.
        mViewSetUp = true;
        internalSetValues();
        return myView;
    }

    /**
     * Stores the address; if the view is not built yet, onCreateView applies it later.
     */
    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
        if (mViewSetUp) {
            internalSetValues();
        }
    }

    private void internalSetValues() {
        mIPTextField.setText(mIpAddress);
    }

    @Override
    public void onClick(View v) {
        mListener.ipSetupDone();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SetupFragmentListener, or attaching throws.
        if (context instanceof SetupFragmentListener) {
            mListener = (SetupFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SetupFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach, so onClick must only run while the fragment is
        // attached.
        mListener = null;
    }

}

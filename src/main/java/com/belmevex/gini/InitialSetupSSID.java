/*
 * Collects a Wi-Fi network name and password in a form, checks them when clicked and hands valid
 * values to the hosting activity through SetupFragmentListener.ssidSetupDone. The host activity is
 * captured in onAttach and also serves as the Context for the alert dialogs. Values pushed in
 * through setValues are kept in fields, and mViewSetUp records whether onCreateView has found the
 * text fields. Values that arrive before the view exists are applied by onCreateView, and later
 * ones are applied at once.
 */
package com.belmevex.gini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SetupFragmentListener} interface
 * to handle interaction events.
 */
public class InitialSetupSSID extends Fragment implements SetupFragment {
    /**
     * Set in onAttach to the host activity and cleared in onDetach, so onClick relies on the
     * fragment being attached.
     */
    private SetupFragmentListener mListener;

    private EditText mSSIDTextField;
    private EditText mPasswordTextField;
    private EditText mMACTextField;

    private String mSSID;
    private String mPassword;
    private String mMAC;

    /**
     * Guards internalSetValues, which would dereference null text fields if it ran before
     * onCreateView.
     */
    private boolean mViewSetUp = false;

    public InitialSetupSSID() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_initial_setup_ssid, container, false);

        mSSIDTextField = (EditText) view.findViewById(R.id.ssidTextField);
        mPasswordTextField = (EditText) view.findViewById(R.id.passwordTextField);
        mMACTextField = (EditText) view.findViewById(R.id.macTextField);

        mViewSetUp = true;

        // Applies any values delivered by setValues before the view existed.
        internalSetValues();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mListener is the attached Context, because onAttach only accepts a Context that
            // implements the listener, so this cast holds while the fragment is attached.
            alert = new AlertDialog.Builder((Context) mListener, android.R.style.Theme_Material_Light_Dialog);
        } else {
            alert = new AlertDialog.Builder((Context) mListener);
        }
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setCancelable(false);
        // The checks run in order and only the first failure is reported: empty name, then empty
        // password, then length. The OK button only closes the non-cancelable dialog.
        if (mSSIDTextField.length() == 0) {
            alert.setTitle(R.string.no_network_name_entered)
                    .setMessage(R.string.please_enter_network_name).show();
        } else if (mPasswordTextField.length() == 0) {
            alert.setTitle(R.string.no_password_entered)
                    .setMessage(R.string.please_enter_password).show();
        } else if (mPasswordTextField.length() < 8 &&
                !mPasswordTextField.getText().toString().equals("****")) {
            alert.setTitle(R.string.password_too_short)
                    .setMessage(R.string.password_must_be_min_8_chars_long).show();
        } else {
            mListener.ssidSetupDone(mSSIDTextField.getText().toString(),
                    mPasswordTextField.getText().toString());

        }
    }

    private void internalSetValues() {
        mMACTextField.setText(mMAC);
    }

    public void setValues(String ssid, String password, String mac) {
        mSSID = ssid;
        mPassword = password;
        mMAC = mac;

        if (mViewSetUp) {
            internalSetValues();
        }
    }
}

/*
 * Shows a server URL field, checks its text against a regular expression when clicked and passes a
 * matching URL to the host activity through SetupFragmentListener.serverSetupDone. A mismatch
 * shows a non-cancelable alert instead. The host activity is captured in onAttach and is also the
 * Context for that alert, while setValues coordinates with onCreateView through mViewSetUp.
 */
package com.belmevex.gini;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SetupFragmentListener} interface
 * to handle interaction events.
 */
public class InitialSetupServer extends Fragment implements SetupFragment {
    private SetupFragmentListener mListener;

    private EditText mURLTextField;

    private String mURL;

    private boolean mViewSetUp = false;

    public InitialSetupServer() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_initial_setup_server, container, false);

        mURLTextField = (EditText) view.findViewById(R.id.serverTextField);

        mViewSetUp = true;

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
        final Pattern urlPattern = Pattern.compile("^(http://)?[-a-zA-Z0-9@%._+~#=]+"+ // subdomains, domain name
                "(?::[1-9][0-9]{1,4})?"+
                "(?:" +
                "(?:$)|"+                            // no path (IP:port)
                "(?:/$)|"+                           // path slash only
                "(?:/[-a-zA-Z0-9@:%_+.~#?&/=]*)"+    // path
                ")");

        // matches() requires the whole text to fit, so any character outside the allowed classes,
        // such as a space, makes the URL invalid.
        if (!urlPattern.matcher(mURLTextField.getText().toString()).matches()) {
            AlertDialog.Builder alert;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alert = new AlertDialog.Builder((Context) mListener, android.R.style.Theme_Material_Light_Dialog);
            } else {
                alert = new AlertDialog.Builder((Context) mListener);
            }
            alert.setTitle(R.string.invalid_url)
                    .setMessage(R.string.enter_valid_url).setCancelable(false)
                    .setPositiveButton(R.string.ok, null).show();
        } else {
            mListener.serverSetupDone(mURLTextField.getText().toString());
        }

    }

    private void internalSetValues() {
        mURLTextField.setText(mURL);
    }

    /**
     * May be called before the view exists; the URL is kept and shown once onCreateView runs.
     */
    public void setValues(String url) {
        mURL = url;

        // Once onCreateView has found the field, a new URL is written straight into it.
        if (mViewSetUp) {
            internalSetValues();
        }
    }
}

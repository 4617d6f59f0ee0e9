/*
 * Fragment for entering a server URL, which is checked before it is passed on. setValues keeps the
 * URL and writes it into the field either at once or when onCreateView runs. onClick matches the
 * field against a pattern and either reports the text through serverSetupDone or shows a
 * non-cancelable alert built on the attached activity.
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

public class DeviceServerSettings extends Fragment implements SetupFragment {
  
  private boolean mViewSetUp;
  private String mURL;
  private SetupFragmentListener mListener;
  private EditText mURLTextField;
  
  public DeviceServerSettings() {
    mViewSetUp = false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_device_server_settings, container, false);
    mURLTextField = (EditText) view.findViewById(R.id.serverTextField);
    mViewSetUp = true;
    internalSetValues();
    return view;
  }
  
  public void setValues(String url) {
    mURL = url;
    
    if (mViewSetUp) {
      internalSetValues();
    }
  }
  
  private void internalSetValues() {
    mURLTextField.setText(mURL);
  }
  
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if(!(context instanceof SetupFragmentListener)) {
      throw new RuntimeException(context.toString() + " must implement SetupFragmentListener");
    }
    mListener = (SetupFragmentListener) context;
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }
  
  @Override
  public void onClick(View v) {
    if (Pattern.matches("^(http://)?[-a-zA-Z0-9@%._+~#=]+(?::[1-9][0-9]{1,4})?(?:(?:$)|(?:/$)|(?:/[-a-zA-Z0-9@:%_+.~#?&/=]*))",
            mURLTextField.getText().toString())) {
      mListener.serverSetupDone(mURLTextField.getText().toString());
    }
    else {
      final AlertDialog.Builder builder;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The listener is cast to Context because onAttach stored the attached context under the
        // listener type; on Lollipop and later the Material light dialog theme is used.
        builder = new AlertDialog.Builder((Context) mListener, android.R.style.Theme_Material_Light_Dialog);
      } else {
        builder = new AlertDialog.Builder((Context) mListener);
      }
      builder.setTitle(R.string.invalid_url)
              .setMessage(R.string.enter_valid_url)
              .setCancelable(false)
              .setPositiveButton(R.string.ok, null).show();
    }
  }
}

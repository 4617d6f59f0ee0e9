/*
 * Fragment for editing Wi-Fi credentials: network name, password and a MAC field. setValues stores
 * the three strings and writes them into the edit fields either at once or when onCreateView has
 * found them. onClick checks the input in order, shows a non-cancelable German alert for the first
 * problem it finds, and only when every check passes hands SSID and password to ssidSetupDone.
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

public class DeviceWiFiSettings extends Fragment implements SetupFragment {
  
  private boolean mViewSetUp;
  private String mSSID;
  private String mPassword;
  private String mMAC;
  private SetupFragmentListener mListener;
  private EditText mSSIDTextField;
  private EditText mPasswordTextField;
  private EditText mMACTextField;
  
  public DeviceWiFiSettings() {
    mViewSetUp = false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_device_wi_fi_settings, container, false);
    mSSIDTextField = (EditText) view.findViewById(R.id.ssidTextField);
    mPasswordTextField = (EditText) view.findViewById(R.id.passwordTextField);
    mMACTextField = (EditText) view.findViewById(R.id.macTextField);
    mViewSetUp = true;
    internalSetValues();
    return view;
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
  
  private void internalSetValues() {
    mSSIDTextField.setText(mSSID);
    mPasswordTextField.setText(mPassword);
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
  
  @Override
  public void onClick(View v) {
    AlertDialog.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder = new AlertDialog.Builder((Context) mListener, android.R.style.Theme_Material_Light_Dialog);
    } else {
      builder =new AlertDialog.Builder((Context) mListener);
    }
    // The positive button's listener does nothing, so pressing it just dismisses the alert, which
    // is the only way out because it cannot be cancelled.
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .setCancelable(false);
    
    // The checks run in order and stop at the first failure, so an empty network name hides any
    // password problem.
    if (mSSIDTextField.length() == 0) {
        builder.setTitle("Kein Netzwerkname angegeben")
            .setMessage("Bitte geben Sie einen Netzwerknamen ein.")
            .show();
    }
    else if (mPasswordTextField.length() == 0) {
      builder.setTitle("Kein Passwort angegeben")
          .setMessage("Bitte geben Sie ein Passwort ein.")
          .show();
    }
    else if (mPasswordTextField.length() < 8 && !mPasswordTextField.getText().toString().equals("****")) {
      builder.setTitle("Passwort zu kurz")
          .setMessage("Das Passwort muss mindestens 8 Zeichen lang sein.")
          .show();
    }
    else {
      // The MAC field is not passed on; only SSID and password reach the listener.
      mListener.ssidSetupDone(mSSIDTextField.getText().toString(), mPasswordTextField.getText().toString());
    }
  }
}

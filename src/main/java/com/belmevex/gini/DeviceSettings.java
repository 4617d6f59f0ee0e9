/*
 * Fragment for the settings overview: it shows the device name, can hide the server row, and
 * routes taps on its rows to the hosting activity. setName and allowServerChanges store their
 * values, and internalSetValues pushes both into the view, either at once or after onCreateView
 * has located the views. onClick dispatches on the tapped view's id, asking the listener to show
 * one of the SetupActivity sub-screens or, after confirmation, to erase and reboot.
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
import android.widget.TableRow;
import android.widget.TextView;

public class DeviceSettings extends Fragment implements SetupFragment {
  
  private boolean mViewSetUp;
  private String mName;
  /**
   * Defaults to false, so the server row stays hidden until allowServerChanges(true) is called.
   */
  private boolean mServerVisible;
  private SetupFragmentListener mListener;
  private TextView mNameTextField;
  private TableRow mServerRow;
  
  public DeviceSettings() {
    mViewSetUp = false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_device_settings, container, false);
    mNameTextField = (TextView) view.findViewById(R.id.nameLabel);
    mServerRow = (TableRow) view.findViewById(R.id.serverRow);
    mViewSetUp = true;
    internalSetValues();
    return view;
  }
  
  public void setName(String name) {
    mName = name;
    
    if (mViewSetUp) {
      internalSetValues();
    }
  }
  
  /**
   * Writes both stored values on each call, so a call from either setter refreshes the name and
   * the row visibility together.
   */
  private void internalSetValues() {
    mNameTextField.setText(mName);
    if (mServerVisible) {
      mServerRow.setVisibility(View.VISIBLE);
    }
    else {
      // GONE rather than INVISIBLE takes the row out of the layout, so no empty gap is left.
      mServerRow.setVisibility(View.GONE);
    }
  }
  
  public void allowServerChanges(boolean allow) {
    mServerVisible = allow;
    
    if (mViewSetUp) {
      internalSetValues();
    }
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
    // Ids that match no branch are ignored.
    if (v.getId() == R.id.nameRow) {
      mListener.showFragment(SetupActivity.SETTINGS_NAME_FRAGMENT);
    }
    else if (v.getId() == R.id.wifiRow) {
      mListener.showFragment(SetupActivity.SETTINGS_SSID_FRAGMENT);
    }
    else if (v.getId() == R.id.serverRow) {
      mListener.showFragment(SetupActivity.SETTINGS_SERVER_FRAGMENT);
    }
    else if (v.getId() == R.id.deleteRow) {
      final AlertDialog.Builder builder;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder = new AlertDialog.Builder((Context) mListener, android.R.style.Theme_Material_Light_Dialog);
      } else {
        builder = new AlertDialog.Builder((Context) mListener);
      }
      builder.setTitle(R.string.dialog_btn_delete_title)
              .setMessage(R.string.dialog_btn_delete_message)
              .setCancelable(false)
          .setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Runs only when the user confirms; the negative button has a null listener and just
              // dismisses the dialog.
              mListener.eraseAndReboot();
            }
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
    }
  }
}

/*
 * Fragment that shows an editable name and hands the edited text back to the hosting activity. A
 * name can be set before or after the view exists: setName stores it, and the stored value is
 * copied into the text field either at once or later when onCreateView has found the field.
 * onClick forwards the field's current text through nameSetupDone on the listener captured in
 * onAttach.
 */
package com.belmevex.gini;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class DeviceNameSettings extends Fragment implements SetupFragment {
  
  /**
   * Becomes true only once onCreateView has assigned mNameTextField, so setName calls
   * internalSetValues only when the field exists.
   */
  private boolean mViewSetUp;
  private String mName;
  private SetupFragmentListener mListener;
  private EditText mNameTextField;
  
  public DeviceNameSettings() {
    mViewSetUp = false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_device_name_settings, container, false);
    mNameTextField = (EditText) view.findViewById(R.id.nameTextField);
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
  
  private void internalSetValues() {
    mNameTextField.setText(mName);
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
    mListener.nameSetupDone(mNameTextField.getText().toString());
  }
}
